package com.npaw.youbora.lib6.media3

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part: builds an ExoPlayer, wraps it in a Media3Adapter, prints each fired event with the
 * figures and plays -Dmedia=<uri> (default: the shipped WAV) to its end or its error.
 * Run with `mvn -B test -Dtest=Media3AdapterExample`.
 */
@RunWith(RobolectricTestRunner::class)
class Media3AdapterExample {
    @Test
    fun run() {
        val adapter = newAdapter()
        play(adapter, System.getProperty("media") ?: SHIPPED_WAV)
        adapter.unregisterListeners()
        adapter.player.release()
    }

    companion object {
        val SHIPPED_WAV: String = Media3AdapterExample::class.java.getResource("/tone.wav")!!.toString()

        fun newAdapter() = Media3Adapter(ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build())

        /** Plays [media] on the adapter's player to its end or its error; returns the printed lines. */
        fun play(adapter: Media3Adapter, media: String): List<String> {
            val lines = mutableListOf<String>()
            adapter.addEventListener { event, params ->
                val figures = adapter.analyticsListener
                val line = "$event $params urlToParse=${figures.urlToParse} droppedFrames=${figures.droppedFrames}" +
                    " bytes=${figures.totalBytesAccumulated} bitrate=${figures.bitrateEstimate}" +
                    " audioCodec=${figures.audioCodec} videoCodec=${figures.videoCodec}"
                println(line)
                lines.add(line)
            }
            val player = adapter.player
            player.setMediaItem(MediaItem.fromUri(media))
            player.prepare()
            player.play()
            val looper = shadowOf(Looper.getMainLooper())
            val begin = SystemClock.elapsedRealtime()
            // Robolectric's clock only moves when the main looper is idled; 5 s of it past the
            // media's length covers a missing file's error, which comes after about 3 s.
            while (player.playbackState != Player.STATE_ENDED && player.playerError == null &&
                SystemClock.elapsedRealtime() - begin < 5000 + maxOf(player.duration, 0L)
            ) {
                looper.idleFor(Duration.ofMillis(10))
                Thread.sleep(2)
            }
            looper.idle()
            return lines
        }
    }
}

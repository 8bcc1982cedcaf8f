/*
 * Feeds PlayerAnalyticsListener callbacks and event batches by hand, with no playback, and checks
 * the figures it keeps, what reset leaves, the errors it passes on, and when an audio enable makes
 * the adapter skip a buffer.
 */
package com.npaw.youbora.lib6.media3

import android.net.Uri
import android.os.SystemClock
import android.util.SparseArray
import androidx.media3.common.C
import androidx.media3.common.FlagSet
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.npaw.youbora.lib6.media3.Media3AdapterExample.Companion.newAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerAnalyticsListenerTest {
    private val adapter = newAdapter()
    private val listener = adapter.analyticsListener
    /**
     * The same event time, with an empty timeline and zero positions, serves every callback.
     */
    private val eventTime = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0)
    private val events = mutableListOf<Pair<String, Map<String, String>>>()

    init {
        // Records each fired event with its params, in order.
        adapter.addEventListener { event, params -> events.add(event to params) }
    }

    @After
    fun release() = adapter.player.release()

    private fun load(uri: String) = LoadEventInfo(1, DataSpec(Uri.parse(uri)), 0)

    @Test
    fun collectsTheFiguresAndResetsThem() {
        val data = MediaLoadData(C.DATA_TYPE_MEDIA)
        listener.onDroppedVideoFrames(eventTime, 3, 100)
        listener.onDroppedVideoFrames(eventTime, 2, 100)
        listener.onBandwidthEstimate(eventTime, 10, 500, 8000)
        listener.onBandwidthEstimate(eventTime, 10, 700, 6000)
        listener.onLoadStarted(eventTime, load("file:/media/first.ts"), data)
        listener.onLoadStarted(eventTime, load("file:/media/retry.ts"), data, 1)
        listener.onAudioInputFormatChanged(eventTime, Format.Builder().setCodecs("mp4a.40.2").build(), null)
        listener.onVideoInputFormatChanged(eventTime, Format.Builder().setCodecs("avc1.64001f").build(), null)
        // Dropped frames add up: 3 + 2 = 5.
        assertEquals(5, listener.droppedFrames)
        // Bytes add up, 500 + 700 = 1200, while the bitrate is the latest estimate, 6000, not the
        // first, 8000.
        assertEquals(1200L, listener.totalBytesAccumulated)
        assertEquals(6000L, listener.bitrateEstimate)
        // The first load's URL stays; the second load, a retry, does not replace it.
        assertEquals("file:/media/first.ts", listener.urlToParse)
        assertEquals("mp4a.40.2", listener.audioCodec)
        assertEquals("avc1.64001f", listener.videoCodec)

        listener.onVideoInputFormatChanged(eventTime, Format.Builder().build(), null)
        // The codec follows the latest format, so a format without codecs clears it.
        assertNull(listener.videoCodec)

        listener.reset()
        // After reset, dropped frames read -1 rather than 0, while bytes and bitrate return to 0
        // and the URL and codecs to null.
        assertEquals(-1, listener.droppedFrames)
        assertEquals(0L, listener.totalBytesAccumulated)
        assertEquals(0L, listener.bitrateEstimate)
        assertNull(listener.urlToParse)
        assertNull(listener.audioCodec)
    }

    @Test
    fun audioSinkErrorsReachFireErrorWithTheCauseClassName() {
        // The error code is the cause's class name, and the message is the outer exception's.
        listener.onAudioSinkError(eventTime, Exception("sink failed", IllegalStateException("track")))
        // Without a cause the event has no errorCode key, as fireError leaves out null values.
        listener.onAudioSinkError(eventTime, Exception("no cause"))
        assertEquals(listOf(
            "error" to mapOf("errorCode" to "java.lang.IllegalStateException", "errorMessage" to "sink failed"),
            "error" to mapOf("errorMessage" to "no cause"),
        ), events)
    }

    @Test
    fun audioEnabledAfterJoinSkipsTheNextBufferInsideThePeriod() {
        // A batch holding only EVENT_AUDIO_ENABLED with its event time, passed to onEvents as the
        // player would pass it.
        val audioEnabled = AnalyticsListener.Events(
            FlagSet.Builder().add(AnalyticsListener.EVENT_AUDIO_ENABLED).build(),
            SparseArray<AnalyticsListener.EventTime>().apply { put(AnalyticsListener.EVENT_AUDIO_ENABLED, eventTime) })
        // Before join the audio enable skips nothing, so this buffer is reported.
        listener.onEvents(adapter.player, audioEnabled)
        adapter.fireStart()
        adapter.fireJoin()
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        adapter.onPlaybackStateChanged(Player.STATE_READY)

        // After join it opens the skip window: this buffer goes unreported, and READY fires no
        // bufferEnd because none began.
        listener.onEvents(adapter.player, audioEnabled)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        adapter.onPlaybackStateChanged(Player.STATE_READY)

        listener.onEvents(adapter.player, audioEnabled)
        // SystemClock.sleep moves Robolectric's clock past the window, so this buffer is reported.
        SystemClock.sleep(Media3Adapter.SKIP_BUFFER_PERIOD_MS + 1)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd", "bufferBegin"), events.map { it.first })
    }
}

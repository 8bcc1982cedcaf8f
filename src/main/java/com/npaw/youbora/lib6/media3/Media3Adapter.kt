package com.npaw.youbora.lib6.media3

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.npaw.youbora.lib6.adapter.BaseAdapter

/**
 * Watches an ExoPlayer: playback states and player errors are handled here, while the figures are
 * collected by the [PlayerAnalyticsListener] that this adapter owns.
 */
open class Media3Adapter(val player: ExoPlayer) : BaseAdapter(), Player.Listener {
    /**
     * Registered on the player together with this adapter; the host reads the figures from it.
     */
    val analyticsListener = PlayerAnalyticsListener(this)

    /**
     * A buffer beginning before this time (SystemClock.elapsedRealtime) is not reported.
     */
    private var skipBufferUntil = 0L

    init {
        player.addListener(this)
        player.addAnalyticsListener(analyticsListener)
    }

    override fun unregisterListeners() {
        player.removeListener(this)
        player.removeAnalyticsListener(analyticsListener)
        super.unregisterListeners()
    }

    /**
     * The next buffer that begins within [SKIP_BUFFER_PERIOD_MS] from now is not reported.
     */
    fun skipNextBufferInsideTimePeriod() {
        skipBufferUntil = SystemClock.elapsedRealtime() + SKIP_BUFFER_PERIOD_MS
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Checked here too: a subclass's fireStart (Media3StreamrootAdapter) starts work on each call.
        if (playWhenReady && !flags.isStarted) fireStart()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) fireJoin()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> if (flags.isJoined) {
                if (SystemClock.elapsedRealtime() < skipBufferUntil) skipBufferUntil = 0L else fireBufferBegin()
            }
            Player.STATE_READY -> fireBufferEnd()
            Player.STATE_ENDED, Player.STATE_IDLE -> fireStop()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        fireError(error.errorCodeName, error.message)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // After the listeners have read the figures, so the next view starts from scratch.
        analyticsListener.reset()
    }

    companion object {
        const val SKIP_BUFFER_PERIOD_MS = 2000L
    }
}

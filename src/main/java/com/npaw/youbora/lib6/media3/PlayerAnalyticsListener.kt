/*
 * Collects playback statistics from Media3 analytics callbacks for one adapter: dropped video
 * frames, bytes loaded, the latest bandwidth estimate, the URI of the latest load start, and the
 * audio and video codec strings. Each callback either overwrites a field or adds to it. The
 * setters are private, so other code can only read these values through the getters, and reset()
 * returns every field to its starting value. Only two callbacks reach the adapter directly. An
 * audio sink error goes to fireError, and an audio enable seen in onEvents after join asks the
 * adapter to skip its next buffer. Every other override is empty.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import com.npaw.youbora.lib6.YouboraLog

import java.io.IOException

/**
 * This class is designed to listen to media events.
 * Methods that are NOT overridden means we don't care about them end are not used for plugin development.
 */
open class PlayerAnalyticsListener(private val adapter: Media3Adapter) : AnalyticsListener {
    /**
     * the number of dropped video frames since user seeing a loss in quality or broken quality playback
     */
    var droppedFrames = -1
        /**
         * Starts at -1 so that a reader can tell "no drop report yet" apart from "a report of zero
         * drops". Only onDroppedVideoFrames and reset() change it.
         */
        private set

    /**
     * The total bytes collected while the user is watching the video
     */
    var totalBytesAccumulated: Long = 0
        /**
         * Sum of totalBytesLoaded across every bandwidth report since construction or the last
         * reset(). It is never decreased in between.
         */
        private set

    /**
     * reflects the connection speed of the user towards host URL
     */
    var bitrateEstimate: Long = 0
        /**
         * Holds only the most recent estimate, not an average. It is 0 until the first bandwidth
         * report arrives and again after reset().
         */
        private set

    /**
     * The fetched url which played most recently/currently
     */
    var urlToParse: String? = null
        /**
         * Replaced at each three-argument onLoadStarted call, so it holds whatever URI was
         * requested last. It is null before the first load and after reset().
         */
        private set

    /**
     * codecs of video
     */
    var videoCodec: String? = null
        /**
         * Set from Format.codecs of the latest video input format. It is overwritten even when the
         * new format carries no codecs string, which leaves it null.
         */
        private set

    /**
     * codecs of audio
     */
    var audioCodec: String? = null
        /**
         * Set from Format.codecs of the latest audio input format, with the same
         * overwrite-with-null behaviour as videoCodec.
         */
        private set

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        // The adapter receives the class name of the exception's cause rather than of the
        // exception itself. When there is no cause, the first argument is null and only the
        // message describes the error.
        adapter.fireError(audioSinkError.cause?.javaClass?.name, audioSinkError.message)
    }

    /**
     * elapsedMs is ignored, so the stored value is a running count of frames and not a rate.
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // Media3 reports only the frames dropped since its previous report, so the total is kept
        // by adding each report, the first to 0 rather than to the -1 that means no report yet.
        // It grows until reset() puts it back to -1.
        this.droppedFrames = maxOf(this.droppedFrames, 0) + droppedFrames
    }

    /**
     * totalLoadTimeMs is unused. For example, reports of (200000 bytes, estimate 1500000) then
     * (300000 bytes, estimate 2000000) leave totalBytesAccumulated at 500000 and bitrateEstimate
     * at 2000000.
     */
    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        this.totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    /**
     * The URI is converted to a string and replaces the previous value, even if the new load
     * belongs to a different media item.
     */
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        this.urlToParse = loadEventInfo.uri.toString()
    }

    /**
     * Left empty, so urlToParse is updated only through the three-argument overload above.
     */
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, retryCount: Int) {
    }

    /**
     * The decoder reuse evaluation is ignored. Only the codecs string of the new input format is
     * kept.
     */
    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        audioCodec = format.codecs
    }

    /**
     * Handled the same way as audio: the latest video input format's codecs string replaces the
     * stored value.
     */
    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        videoCodec = format.codecs
    }

    /**
     * Media3 hands this method a batch of events after their individual callbacks. Only the
     * audio-enabled flag is inspected here.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        // The test runs once per batch, so several audio enables in one batch lead to a single
        // skip request.
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED)) {
            // Before join, an audio enable is only ignored, and no skip is requested.
            if (adapter.flags.isJoined) {
                YouboraLog.debug("onEvents: EVENT_AUDIO_ENABLED")

                adapter.skipNextBufferInsideTimePeriod()
            }
        }
    }

    /**
     * Nothing in this class calls reset() itself, so the caller decides when the counters restart.
     * droppedFrames goes back to -1 rather than 0, so the next drop report is added to 0 again.
     */
    fun reset() {
        droppedFrames = -1
        totalBytesAccumulated = 0L
        bitrateEstimate = 0L
        urlToParse = null
        videoCodec = null
        audioCodec = null
    }

    /**
     * unused Listeners
     */
    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: AudioAttributes) {}

    /**
     * Codec errors are not forwarded to the adapter; only onAudioSinkError calls fireError.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {}

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {}

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {}

    /**
     * Left empty because audio enabling is handled in onEvents, where the join flag can be
     * checked.
     */
    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {}

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {}

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {}

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {}

    override fun onAvailableCommandsChanged(eventTime: AnalyticsListener.EventTime, availableCommands: Player.Commands) {}

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {}

    override fun onDeviceInfoChanged(eventTime: AnalyticsListener.EventTime, deviceInfo: DeviceInfo) {}

    override fun onDeviceVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Int, muted: Boolean) {}

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {}

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {}

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {}

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {}

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {}

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {}

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {}

    /**
     * Loading changes are not tracked; urlToParse changes only when a load starts.
     */
    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {}

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {}

    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {}

    /**
     * Load errors leave urlToParse unchanged, so it still holds the URI of the load that failed.
     */
    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {}

    override fun onMaxSeekToPreviousPositionChanged(eventTime: AnalyticsListener.EventTime, maxSeekToPreviousPositionMs: Long) {}

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {}

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {}

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {}

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {}

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {}

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {}

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {}

    /**
     * This listener does not report player errors; the adapter gets errors from here only through
     * onAudioSinkError.
     */
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {}

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {}

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {}

    override fun onPlaylistMetadataChanged(eventTime: AnalyticsListener.EventTime, playlistMetadata: MediaMetadata) {}

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {}

    /**
     * The first rendered frame is not recorded, and no timing from renderTimeMs is kept.
     */
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {}

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {}

    override fun onSeekBackIncrementChanged(eventTime: AnalyticsListener.EventTime, seekBackIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(eventTime: AnalyticsListener.EventTime, seekForwardIncrementMs: Long) {}

    override fun onTrackSelectionParametersChanged(eventTime: AnalyticsListener.EventTime, trackSelectionParameters: TrackSelectionParameters) {}

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {}

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {}

    /**
     * Track changes are ignored. Codec strings come only from the input-format callbacks.
     */
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {}

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {}

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {}

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {}

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {}

    /**
     * Video enabling triggers nothing, unlike audio enabling as seen in onEvents.
     */
    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {}

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {}

    /**
     * Video size is not stored anywhere in this class.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {}

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {}

    /**
     * deprecated methods
     */
    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {}
    /**
     * These deprecated overloads are overridden as empty methods, so no state here depends on
     * whether Media3 still calls them.
     */
    override fun onCues(eventTime: AnalyticsListener.EventTime, cues: MutableList<Cue>) {}
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {}
    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {}
    /**
     * Player state changes are not followed here; onEvents looks only at the audio-enabled flag.
     */
    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {}
    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {}
    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {}
    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializationDurationMs: Long) {}
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

    /**
     * unused Listeners
     */
    override fun onAudioTrackInitialized(eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig) {}
    /**
     * Empty like the other unused listeners. Of all the overrides, only the ones above this block
     * change fields or call the adapter.
     */
    override fun onAudioTrackReleased(eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig) {}
    /**
     * Renderer readiness is ignored, and no per-renderer state is kept.
     */
    override fun onRendererReadyChanged(eventTime: AnalyticsListener.EventTime, rendererIndex: Int, rendererTrackType: Int, isRendererReady: Boolean) {}
}

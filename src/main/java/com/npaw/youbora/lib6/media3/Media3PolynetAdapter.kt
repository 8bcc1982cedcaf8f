/*
 * Reports peer-to-peer and CDN traffic from a PolyNet session for a Media3 player. The constructor
 * registers its own listener on the given PolyNet. Each metrics callback sets the fields that the
 * overridden getters then return as they are.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.PolyNetListener
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.system73.polynet.android.sdk.exception.PolyNetException

class Media3PolynetAdapter(player: ExoPlayer, polyNet: PolyNet) : Media3Adapter(player) {
    /**
     * Stays false until the first metrics callback, and nothing resets it.
     */
    var isP2pEnabled: Boolean = false
    var lastCDNTraffic: Long? = null
    var lastP2PTraffic: Long? = null

    val listener: PolyNetListener =
        object : PolyNetListener {
            override fun onMetrics(metrics: PolyNetMetrics?) {
                isP2pEnabled = true
                // A null metrics object stores null in both fields, and toLong truncates
                // fractional values.
                lastP2PTraffic = metrics?.accumulatedP2pDownThroughput?.toLong()
                lastCDNTraffic = metrics?.accumulatedCdnDownThroughput?.toLong()
            }

            // All other PolyNet callbacks are ignored.
            override fun onPlayBackStartedRequest(polyNet: PolyNet?) {}

            override fun onBufferHealthRequest(polyNet: PolyNet?) {}

            override fun onError(
                polyNet: PolyNet?,
                exception: PolyNetException?,
            ) {}

            override fun onDroppedFramesRequest(polyNet: PolyNet?) {}
        }

    init {
        polyNet.setListener(listener)
    }

    override fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    override fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    /**
     * Returns false, never null, before any metrics arrive.
     */
    override fun getIsP2PEnabled(): Boolean? {
        return isP2pEnabled
    }
}

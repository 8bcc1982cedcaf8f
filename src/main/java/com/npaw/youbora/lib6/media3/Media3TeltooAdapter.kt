/*
 * Reports peer-to-peer delivery data from a Teltoo factory through the Media3 adapter. A listener
 * registered during construction caches the connection state and the latest byte counts, and the
 * getters return those cached values. unregisterListeners removes that listener before running the
 * base cleanup.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import com.npaw.youbora.lib6.YouboraLog
import com.teltoo.exoplayer.TeltooExoplayer
import com.teltoo.sdk.TeltooPlayerInterface

class Media3TeltooAdapter(val teltooFactory: TeltooExoplayer.Factory, player: ExoPlayer): Media3Adapter(player) {

    var teltooListener : TeltooPlayerInterface.EventListener

    var isP2pEnabled : Boolean = false
    var lastP2PTraffic : Long? = null
    var lastCDNTraffic : Long? = null

    init {
        this.teltooListener = object : TeltooPlayerInterface.EventListener {
            override fun onError(description: String?) {
                // Teltoo errors go to the adapter's error event, with the description as the only
                // non-null argument.
                fireError(null, description, null)
            }

            override fun onState(connected: Boolean) {
                // getIsP2PEnabled reports this flag, so it stays false until Teltoo signals a
                // connection.
                isP2pEnabled = connected
            }

            override fun onMessage(message: String?) {
                YouboraLog.debug("Teltoo message: $message")
            }

            override fun onStats(
                connectedPeers: Int,
                totalBytesReceived: Int,
                p2pBytesReceived: Int,
                p2pBytesSent: Int,
                requestWithoutTeltoo: Int,
                secondsWithoutTeltoo: Int
            ) {
                // Both traffic getters return null until the first stats callback; for example, a
                // total of 1000 with 600 P2P bytes gives a CDN value of 400.
                lastP2PTraffic = p2pBytesReceived.toLong()
                // CDN traffic is whatever was received but not through P2P
                lastCDNTraffic = totalBytesReceived.toLong() - p2pBytesReceived.toLong()
            }

        }
        teltooFactory.addListener(this.teltooListener)
    }

    override fun unregisterListeners() {
        teltooFactory.removeListener(this.teltooListener)
        super.unregisterListeners()
    }

    override fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    override fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    override fun getIsP2PEnabled(): Boolean? {
        return isP2pEnabled
    }
}

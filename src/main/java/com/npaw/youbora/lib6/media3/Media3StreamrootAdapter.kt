/*
 * Reports peer-to-peer, CDN and upload traffic for an ExoPlayer session from a
 * LumenDeliveryClient. fireStart starts a timer that copies the client's stats into fields, and
 * the overridden getters return those fields; fireStop clears the fields and cancels the timer.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import io.streamroot.lumen.delivery.client.core.LumenDeliveryClient
import java.util.Timer

class Media3StreamrootAdapter(
    val deliveryClient: LumenDeliveryClient,
    player: ExoPlayer
) : Media3Adapter(player) {
    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var lastUploadTraffic: Long? = null

    var isP2pEnabled : Boolean = false
    var statsTimer : Timer? = null

    override fun getP2PTraffic() : Long?
    {
        return lastP2PTraffic
    }
    override fun getCdnTraffic() : Long?
    {
        return lastCDNTraffic
    }
    override fun getIsP2PEnabled(): Boolean?{
        return isP2pEnabled
    }

    override fun getUploadTraffic(): Long? {
        return lastUploadTraffic
    }
    override fun fireStart(params: MutableMap<String, String>) {
        // Polls the delivery client's mesh stats once per second
        statsTimer = kotlin.concurrent.timer("infoTimer", false, 0, 1000) {
            val stats = deliveryClient.stats
            // A null result leaves earlier values and the enabled flag unchanged.
            if (stats != null) {
                lastP2PTraffic = stats.p2p
                lastCDNTraffic = stats.cdn
                lastUploadTraffic = stats.upload
                isP2pEnabled = true
            }
        }
        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // Getters return null until the next session's first non-null poll.
        lastP2PTraffic = null
        lastCDNTraffic = null
        lastUploadTraffic = null
        isP2pEnabled= false
        statsTimer?.purge()
        statsTimer?.cancel()
        statsTimer = null
    }
}

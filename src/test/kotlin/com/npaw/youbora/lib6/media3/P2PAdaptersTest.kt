/*
 * Drives each P2P adapter by playing its SDK's part by hand, through the listener or client the
 * adapter uses, and checks the traffic getters: P2P and CDN bytes, whether P2P is on and, for
 * Streamroot, upload.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.teltoo.exoplayer.TeltooExoplayer
import io.streamroot.lumen.delivery.client.core.LumenDeliveryClient
import io.streamroot.lumen.delivery.client.core.LumenStats
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class P2PAdaptersTest {
    private val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()

    @After
    fun release() = player.release()

    /**
     * Bundles the three getters so that one assert checks them in order.
     */
    private fun traffic(adapter: Media3Adapter) =
        listOf(adapter.getP2PTraffic(), adapter.getCdnTraffic(), adapter.getIsP2PEnabled())

    @Test
    fun polynetMetricsGiveTheTrafficAndTurnP2POn() {
        val polyNet = PolyNet()
        val adapter = Media3PolynetAdapter(player, polyNet)
        val listener = polyNet.getListener()!!
        // The adapter has set its own listener on the SDK.
        assertSame(adapter.listener, listener)
        // Before any metrics the traffic is null and P2P is off, not null.
        assertEquals(listOf(null, null, false), traffic(adapter))

        listener.onMetrics(PolyNetMetrics(1500.7, 300.2))
        // Throughputs are cut to whole numbers: 1500.7 gives 1500 and 300.2 gives 300.
        assertEquals(listOf(1500L, 300L, true), traffic(adapter))

        listener.onMetrics(null)
        // Null metrics clear the traffic but leave P2P on.
        assertEquals(listOf(null, null, true), traffic(adapter))
    }

    @Test
    fun streamrootPollsTheStatsFromStartUntilStop() {
        val client = LumenDeliveryClient()
        val adapter = Media3StreamrootAdapter(client, player)
        adapter.fireStart()
        Thread.sleep(200)
        assertEquals(listOf(null, null, false), traffic(adapter))

        client.stats = LumenStats(100, 200, 30)
        val deadline = System.currentTimeMillis() + 1500
        // The stats are taken up by polling, so this waits up to 1.5 s for them.
        while (adapter.getUploadTraffic() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(100L, 200L, true, 30L), traffic(adapter) + adapter.getUploadTraffic())

        adapter.fireStop()
        client.stats = LumenStats(1, 2, 3)
        // Nulls rather than 1, 2, 3 after 1.2 s show that stop cleared the values and no poll took
        // the new stats.
        Thread.sleep(1200)
        assertEquals(listOf(null, null, false, null), traffic(adapter) + adapter.getUploadTraffic())
    }

    @Test
    fun teltooReportsStatsStateAndErrorsUntilUnregistered() {
        val factory = TeltooExoplayer.Factory()
        val adapter = Media3TeltooAdapter(factory, player)
        val errors = mutableListOf<Map<String, String>>()
        adapter.addEventListener { event, params -> if (event == "error") errors.add(params) }
        val listener = factory.listeners.single()

        listener.onStats(2, 5000, 3000, 0, 0, 0)
        listener.onState(true)
        listener.onError("peer lost")
        // P2P is the 3000 P2P bytes and CDN the rest of the 5000 received: 5000 - 3000 = 2000.
        assertEquals(listOf(3000L, 2000L, true), traffic(adapter))
        // The error event holds the description as errorMessage and has no errorCode.
        assertEquals(listOf(mapOf("errorMessage" to "peer lost")), errors)

        adapter.unregisterListeners()
        // Unregistering removes the adapter's listener from the factory.
        assertEquals(emptyList<Any>(), factory.listeners)
    }
}

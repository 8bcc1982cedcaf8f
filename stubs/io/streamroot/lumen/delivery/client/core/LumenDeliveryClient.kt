// Stand-in for the Lumen delivery client, which no registry serves here: holds the stats that a test
// or the host sets in its place.
package io.streamroot.lumen.delivery.client.core

class LumenStats(val p2p: Long, val cdn: Long, val upload: Long)

class LumenDeliveryClient {
    /** Null until stats exist; read from the adapter's polling thread. */
    @Volatile
    var stats: LumenStats? = null
}

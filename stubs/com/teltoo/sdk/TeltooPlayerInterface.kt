// Stand-in for the Teltoo SDK's listener type, which no registry serves here.
package com.teltoo.sdk

interface TeltooPlayerInterface {
    interface EventListener {
        fun onError(description: String?)

        fun onState(connected: Boolean)

        fun onMessage(message: String?)

        fun onStats(
            connectedPeers: Int,
            totalBytesReceived: Int,
            p2pBytesReceived: Int,
            p2pBytesSent: Int,
            requestWithoutTeltoo: Int,
            secondsWithoutTeltoo: Int
        )
    }
}

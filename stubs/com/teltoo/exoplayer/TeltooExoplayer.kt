// Stand-in for the Teltoo SDK's player factory, which no registry serves here: keeps the listeners
// that are added, so that a test or the host plays the SDK's part through them.
package com.teltoo.exoplayer

import com.teltoo.sdk.TeltooPlayerInterface

class TeltooExoplayer {
    class Factory {
        val listeners = mutableListOf<TeltooPlayerInterface.EventListener>()

        fun addListener(listener: TeltooPlayerInterface.EventListener) {
            listeners.add(listener)
        }

        fun removeListener(listener: TeltooPlayerInterface.EventListener) {
            listeners.remove(listener)
        }
    }
}

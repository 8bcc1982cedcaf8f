// Stand-in for the PolyNet SDK, which no registry serves here: holds the listener that is set, so
// that a test or the host plays the SDK's part through it.
package com.system73.polynet.android.sdk

class PolyNet {
    private var listener: PolyNetListener? = null

    fun setListener(listener: PolyNetListener?) {
        this.listener = listener
    }

    fun getListener(): PolyNetListener? = listener
}

// Stand-in for the PolyNet SDK's listener type, which no registry serves here.
package com.system73.polynet.android.sdk

import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.system73.polynet.android.sdk.exception.PolyNetException

interface PolyNetListener {
    fun onMetrics(metrics: PolyNetMetrics?)

    fun onPlayBackStartedRequest(polyNet: PolyNet?)

    fun onBufferHealthRequest(polyNet: PolyNet?)

    fun onError(polyNet: PolyNet?, exception: PolyNetException?)

    fun onDroppedFramesRequest(polyNet: PolyNet?)
}

// Stand-in for the PolyNet SDK's metrics, which no registry serves here.
package com.system73.polynet.android.sdk.core.metrics

class PolyNetMetrics(
    val accumulatedP2pDownThroughput: Double?,
    val accumulatedCdnDownThroughput: Double?,
)

// Stand-in for the PolyNet SDK's exception, which no registry serves here.
package com.system73.polynet.android.sdk.exception

class PolyNetException(message: String?) : Exception(message)

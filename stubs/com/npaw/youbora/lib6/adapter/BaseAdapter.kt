// Stand-in for the analytics library's base player adapter, which no registry serves here: keeps the
// playback flags and hands each fired event with its params to the listeners that the host registers.
package com.npaw.youbora.lib6.adapter

open class BaseAdapter {
    class Flags {
        var isStarted = false
        var isJoined = false
        var isBuffering = false
    }

    fun interface EventListener {
        fun onEvent(event: String, params: Map<String, String>)
    }

    val flags = Flags()
    private val eventListeners = mutableListOf<EventListener>()

    fun addEventListener(listener: EventListener) {
        eventListeners.add(listener)
    }

    private fun fire(event: String, params: Map<String, String>) {
        eventListeners.forEach { it.onEvent(event, params) }
    }

    open fun fireStart(params: MutableMap<String, String> = mutableMapOf()) {
        if (!flags.isStarted) {
            flags.isStarted = true
            fire("start", params)
        }
    }

    open fun fireJoin() {
        if (flags.isStarted && !flags.isJoined) {
            flags.isJoined = true
            fire("join", emptyMap())
        }
    }

    open fun fireBufferBegin() {
        if (flags.isJoined && !flags.isBuffering) {
            flags.isBuffering = true
            fire("bufferBegin", emptyMap())
        }
    }

    open fun fireBufferEnd() {
        if (flags.isBuffering) {
            flags.isBuffering = false
            fire("bufferEnd", emptyMap())
        }
    }

    open fun fireStop(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isStarted) {
            flags.isStarted = false
            flags.isJoined = false
            flags.isBuffering = false
            fire("stop", params)
        }
    }

    open fun fireError(code: String?, message: String?, metadata: String? = null) {
        val params = mutableMapOf<String, String>()
        code?.let { params["errorCode"] = it }
        message?.let { params["errorMessage"] = it }
        metadata?.let { params["errorMetadata"] = it }
        fire("error", params)
    }

    /** The player's listeners are the subclass's to remove. */
    open fun unregisterListeners() {}

    open fun getP2PTraffic(): Long? = null

    open fun getCdnTraffic(): Long? = null

    open fun getUploadTraffic(): Long? = null

    open fun getIsP2PEnabled(): Boolean? = null
}

// Stand-in for the analytics library's logger, which no registry serves here: prints debug lines.
package com.npaw.youbora.lib6

object YouboraLog {
    fun debug(message: String) {
        println("[Youbora] $message")
    }
}

package com.xiaomi.aiservice.autotest.model

import ai.runtime.Logger

/**
 * A message of the autotest module: what a job triggered (update or uninstall), its text and
 * time. AIJobService posts them; the newest [MAX] are kept in [messages] for the autotest screen.
 */
data class AITest(val type: String, val msg: String, val time: Long = System.currentTimeMillis()) {
    companion object {
        const val TYPE_UPDATE = "update"
        const val TYPE_UNINSTALL = "uninstall"
        private const val MAX = 100

        @JvmStatic
        val messages = ArrayList<AITest>()

        @JvmStatic
        fun postUpdateMsg(msg: String) = post(AITest(TYPE_UPDATE, msg))

        @JvmStatic
        fun postUninstallMsg(msg: String) = post(AITest(TYPE_UNINSTALL, msg))

        private fun post(message: AITest) {
            Logger.info("AITest", "${message.type}: ${message.msg}")
            synchronized(messages) {
                messages.add(message)
                if (messages.size > MAX) messages.removeAt(0)
            }
        }
    }
}

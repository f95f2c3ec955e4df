package com.xiaomi.aiservice.autotest.model

import ai.runtime.Logger

/**
 * A message of the autotest module: what a test job triggered (update or uninstall) and its text.
 * AIJobService posts them; they go to the log.
 */
data class AITest(val type: String, val msg: String) {
    companion object {
        const val TYPE_UPDATE = "update"
        const val TYPE_UNINSTALL = "uninstall"

        @JvmStatic
        fun postUpdateMsg(msg: String) = post(AITest(TYPE_UPDATE, msg))

        @JvmStatic
        fun postUninstallMsg(msg: String) = post(AITest(TYPE_UNINSTALL, msg))

        private fun post(message: AITest) {
            Logger.info("AITest", "${message.type}: ${message.msg}")
        }
    }
}

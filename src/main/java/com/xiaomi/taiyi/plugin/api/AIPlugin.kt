/*
 * Base lifecycle shared by AI plugins. onCreate with an IPluginContext sets up the logger, so it
 * must run before any other method that logs. onCreate with an AIContext then moves the state to
 * created and starts the idle clock. Each process call marks the plugin active and resets that
 * clock. canDestroy reports true after five idle minutes, or once onDestroy has set the destroyed
 * state. Attach and detach events climb the parent chain, and the depth rises by one at each
 * level.
 */
package com.xiaomi.taiyi.plugin.api

import android.os.SystemClock
import com.xiaomi.taiyi.sdk.transfer.data.AIPackage
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import org.json.JSONObject

abstract class AIPlugin : IAIPlugin {
    companion object {
        const val STATE_CREATE = 0
        const val STATE_ACTIVE = 1
        const val STATE_DESTROY = 2

        // idle time after which the plugin may be destroyed
        private const val IDLE_DURATION = 60000 * 5L
    }

    val TAG: String = javaClass.simpleName

    private lateinit var aiContext: AIContext
    private lateinit var pluginContext: IPluginContext
    lateinit var logger: PluginLogger
        private set

    private var parent: IAIPlugin? = null

    /**
     * Starts as destroyed, so isActive returns false until onCreate with an AIContext runs.
     */
    var state = STATE_DESTROY
    private var lastProcessTime: Long = 0

    final override fun onCreate(context: IPluginContext) {
        this.pluginContext = context
        this.logger = PluginLogger(context.property.identifier())
        logger.iMask(TAG, "onCreate ${context.property}")
    }

    override fun onCreate(context: AIContext, parent: IAIPlugin?) {
        this.aiContext = context
        this.parent = parent
        this.state = STATE_CREATE
        logger.i(TAG, "onCreate ${context.config}")
        lastProcessTime = SystemClock.elapsedRealtime()
    }

    override fun onDestroy() {
        logger.i(TAG, "onDestroy")
        this.state = STATE_DESTROY
    }

    override fun process(request: AIRequest, response: AIResponse) {
        logger.i(TAG, "process")
        setActive()
    }

    open fun canDestroy(): Boolean {
        // Uses elapsedRealtime, so changes to the wall clock have no effect. For example, a last
        // process at 1,000 ms and a current time of 301,000 ms give 300,000 ms, which meets the
        // limit.
        return SystemClock.elapsedRealtime() - lastProcessTime >= IDLE_DURATION || isDestroy()
    }

    override fun onBind(request: AIRequest) {}

    override fun onUnbind(request: AIRequest) {}

    override fun onAttach(pack: AIPackage, depth: Int) {
        logger.i(TAG, "onAttach $depth")
        // Depth counts hops from the plugin where the event started: a plugin called with depth 0
        // passes 1 to its parent.
        parent?.onAttach(pack, depth + 1)
    }

    override fun onDetach(pack: AIPackage, depth: Int) {
        parent?.onDetach(pack, depth + 1)
    }

    final override fun getAIContext(): AIContext {
        return aiContext
    }

    final override fun getPluginContext(): IPluginContext {
        return pluginContext
    }

    final override fun getParent(): IAIPlugin? {
        return parent
    }

    fun getId(): String {
        return pluginContext.property.id
    }

    fun getVersion(): Long {
        return pluginContext.property.version
    }

    open fun getParams(): JSONObject {
        val obj = JSONObject()
        obj.put("plugin_id", getId())
        obj.put("plugin_version", getVersion())
        obj.put("ai_api_level", apiLevel())
        obj.put("ai_sdk_code", sdkCode())
        obj.put("ai_sdk_name", sdkName())
        return obj
    }

    override fun toString(): String {
        return TAG
    }

    open fun isActive(): Boolean {
        // Both the created and active states count as active; only the destroyed state does not.
        return state != STATE_DESTROY
    }

    open fun isDestroy(): Boolean {
        return state == STATE_DESTROY
    }

    fun setActive() {
        logger.d(TAG, "setActive")
        this.state = STATE_ACTIVE
        this.lastProcessTime = SystemClock.elapsedRealtime()
    }
}

/*
 * Links ability wrappers into a singly linked chain through next, and each call runs at this node
 * and then passes on to the next. Bind and unbind adjust this node's per-app reference count
 * before calling the plugin, and a thrown error stops the walk with a node-specific code. process
 * runs every node in turn on one shared response and stops early only when a node fails and the
 * request asks to interrupt. getLoader builds and caches a loader that chains this plugin's loader
 * with the loaders of the nodes after it.
 */
package com.xiaomi.aiservice.runtime

import android.os.SystemClock
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import app.ai.format.TextHelper
import ai.runtime.Logger

class AbilityFilter(val ability: AbilityInstance) {
    val logTag: String = TextHelper.joinThree("AbilityFilter(", ability.config.identifier(), ")")
    var next: AbilityFilter? = null
    private var loader: DelegatingClassLoader? = null

    /**
     * Built once per node; the recursion builds the tail's loader first and uses it as the parent,
     * so every loader down the chain is also cached.
     */
    fun getLoader(): DelegatingClassLoader {
        if (loader != null) return loader!!
        val parent = next?.getLoader()
        val instanceLoader = ability.classLoader
        loader = DelegatingClassLoader(instanceLoader, parent)
        return loader!!
    }

    /**
     * `!= false` treats a missing next as active, so the last node decides only by its own plugin.
     */
    fun isActive(): Boolean {
        return ability.plugin.isActive() && (next?.isActive() != false)
    }

    fun unregisterApp(appId: String) {
        ability.refCounts.remove(appId)
        next?.unregisterApp(appId)
    }

    fun dispatchBind(request: AIRequest, appId: String): Int {
        val id = ability
        // The count goes up even if onBind then throws; for example, a first bind from app "a"
        // stores 1.
        val count = id.refCounts.getOrDefault(appId, 0) + 1
        id.refCounts.put(appId, count)
        val clientId = request.getHeaders().getClientId()
        val rc = id.refCounts.get(appId)
        Logger.debug(id.logTag, "onBind $appId $clientId -> $rc")
        val code = try {
            id.plugin.onBind(request)
            0
        } catch (t: Throwable) {
            TextHelper.logToAiLog("onBind err. ", t.message, id.logTag)
            10801
        }
        // A non-zero code from this node is returned at once, so later nodes are never bound; the
        // end of the chain yields 0.
        return if (code != 0) code else (next?.dispatchBind(request, appId) ?: 0)
    }

    fun dispatchUnbind(request: AIRequest, appId: String): Int {
        val id = ability
        val count = id.refCounts.getOrDefault(appId, 0)
        // The count never drops below zero; for an app that was never bound, nothing is stored and
        // the logged count is null.
        if (count > 0) {
            id.refCounts.put(appId, count - 1)
        }
        val clientId = request.getHeaders().getClientId()
        val rc = id.refCounts.get(appId)
        Logger.debug(id.logTag, "onUnbind $appId $clientId -> $rc")
        val code = try {
            id.plugin.onUnbind(request)
            0
        } catch (t: Throwable) {
            TextHelper.logToAiLog("onUnbind err. ", t.message, id.logTag)
            10802
        }
        return if (code != 0) code else (next?.dispatchUnbind(request, appId) ?: 0)
    }

    fun process(request: AIRequest, response: AIResponse) {
        var id = ability
        val tag = id.logTag
        val start = SystemClock.elapsedRealtime()
        try {
            // Params are appended before the plugin runs, so each node adds one entry even when it
            // skips processing or fails.
            id.appendParams(response)
            // The acquire_params method only collects params and never reaches the plugin's
            // process.
            if (request.getHeaders().getMethod() != "ai:method:acquire_params") {
                id.plugin.process(request, response)
            } else {
                Logger.debug(tag, "process ai:method:acquire_params")
            }
        } catch (t: Throwable) {
            Logger.error(tag, "process err. " + t.message)
            response.setCode(10800)
        }
        Logger.info(tag, "process cost " + (SystemClock.elapsedRealtime() - start))
        // A failed response still goes to the next node unless the request sets
        // interrupt_when_fail.
        if (!response.isSuccessful() && request.getHeaders().getBoolean("interrupt_when_fail", false)) {
            val msg = TextHelper.appendIntAndString(response.getCode(), "process failed ", " so interrupt!")
            Logger.error(logTag, msg)
        } else {
            next?.process(request, response)
        }
    }

    override fun toString(): String {
        return this.logTag
    }
}

/*
 * Serves one ability to one app client through a binder stub and keeps a RemoteAIMemory per client
 * id. bind and unbind maintain those sessions, re-arm the runtime's delayed release timers, and
 * forward to the filter chain to adjust reference counts. execute prepares the request body and
 * response headers, runs the whole filter chain, stamps pre-processing, run and post-processing
 * timestamps, and at times posts a process-tracking event. post runs the same work asynchronously
 * on a shared executor, while query returns only the config JSON.
 */
package com.xiaomi.aiservice.runtime

import android.content.Context
import android.os.SystemClock
import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.track.TrackSettings
import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import app.ai.format.TextHelper
import app.ai.track.DeviceUtil
import app.ai.track.ThreadUtil
import ai.runtime.Logger
import ai.runtime.ThreadPools
import aievent.AppProcTrack
import ai.connect.TaskRunnable
import app.ai.task.TaskRunnable2
import java.util.concurrent.ConcurrentHashMap

class AppAbility(val context: Context,
                 @JvmField val config: AIConfig,
                 @JvmField val appClient: AppClient,
                 @JvmField val filter: AbilityFilter) :
    IAIAbility.Stub() {

    @JvmField
    val logTag = "AppAbility(${appClient.key}|${filter})"
    val sessions = ConcurrentHashMap<String, RemoteAIMemory>()

    private val trackSettings: TrackSettings = TrackSettings(1, 1, 2000)
    /**
     * period is multiplied by 60000, so it is read as minutes.
     */
    private var reportIntervalMs: Long = trackSettings.period * 60000L

    @Volatile
    @JvmField
    var requestCount: Int = 0
    @JvmField
    var lastReportTime: Long = 0
    var runtime: RuntimeComponent? = null

    override fun api(): String = config.api

    override fun bind(client: IAIClient, request: AIRequest): Int {
        val sessionId = client.getId()
        // A known client id is a rebind: the session keeps its state but takes the new client and
        // memory pool, and its count goes up.
        var memory = sessions.get(sessionId)
        if (memory == null) {
            SdkLog.i(logTag, "bind $sessionId")
            memory = RemoteAIMemory(sessionId, client)
            reportIntervalMs = trackSettings.period * 60000L
            sessions.put(sessionId, memory)
        } else {
            memory.client = client
            memory.pool = client.getMemory()?.get()
            val sessionCount = ++memory.count
            SdkLog.w(logTag, "bind ${sessionId} newSession $sessionCount")
        }
        // The runtime is optional; when it is set, each bind pushes back the release timers for
        // this ability's name.
        val rt = runtime
        if (rt != null) {
            val name = config.name
            val aiRuntime = rt as AIRuntime
            Logger.info("AIRuntime", "onAbilityBind ${appClient.key} -> $name")
            aiRuntime.scheduleRelease(name)
        }
        return filter.dispatchBind(request, appClient.key)
    }

    override fun execute(request: AIRequest): AIResponse {
        val t0 = SystemClock.elapsedRealtime()
        var body = request.getBody()
        // The chain's combined loader is installed on the body before collect() reads it.
        body.setClassLoader(filter.getLoader())
        val stats = body.collect(false)
        SdkLog.i(logTag, TextHelper.concatWithInts("preProcess ", stats.first, stats.second.size, ". "))
        val sessionId = request.getHeaders().getClientId()
        val response = AIResponse.CREATOR.create(context, request)
        response.getHeaders().setAbilityApi(config.api)
        response.getHeaders().setAbilityName(config.name)
        response.getHeaders().setAbilityVersion(config.version)
        response.getHeaders().putLong("track:start_service_pre_proc", t0)
        // Memory sync and the end_service_pre_proc stamp happen only for a client that has a bound
        // session.
        var memory = sessions.get(sessionId)
        if (memory != null) {
            var body = request.getBody()
            val memoryPool = body.memoryPool
            if (memoryPool != null) {
                memory.sync(memoryPool)
            }
            val pool = memory.pool
            if (pool != null) {
                response.getBody().setMemoryPool(pool)
            }
            response.getHeaders().putLong("track:end_service_pre_proc", SystemClock.elapsedRealtime())
        }
        response.getHeaders().putLong("track:run_start", SystemClock.elapsedRealtime())
        filter.process(request, response)
        response.getHeaders().putLong("track:run_end", SystemClock.elapsedRealtime())
        // A report fires if type is 0, if enough requests have built up, or if the interval has
        // passed; with num 3, counts 0 and 1 only increment, and the third request sees 2, reports
        // a count of 3 and resets to 0. lastReportTime starts at 0, so the first request reports
        // once uptime is past the interval.
        if (trackSettings.type == 0
            || requestCount >= trackSettings.num - 1
            || SystemClock.elapsedRealtime() - lastReportTime >= reportIntervalMs) {
            lastReportTime = SystemClock.elapsedRealtime()
            val proc = AppProcTrack()
            proc.count = requestCount + 1
            val header = response.getHeaders()
            val execStartTime = header.getLong("track:run_start", 0)
            var execCost: Long = 0
            // The run cost stays 0 if either stamp is missing or the end comes before the start.
            if (execStartTime != 0L) {
                val execEndTime = header.getLong("track:run_end", 0)
                if (execEndTime >= execStartTime) {
                    execCost = execEndTime - execStartTime
                }
            }
            proc.runCost = execCost
            proc.method = request.getHeaders().getMethod()
            requestCount = 0
            proc.memoryUsage = DeviceUtil.getTotalPss()
            response.getBody().putInt("track:proc_service_mem", proc.memoryUsage)
            proc.updateFrom(request, response)
            ThreadPools.getMainHandler().post(TaskRunnable2(20, proc))
        } else {
            requestCount++
        }
        response.getHeaders().putLong("track:start_service_post_proc", SystemClock.elapsedRealtime())
        response.getHeaders().setTid(ThreadUtil.getThreadId())
        response.getBody().distribute()
        // Frames released from the request body are handed to the response body.
        for (frame in request.getBody().free()) {
            response.getBody().freeFrame(frame)
        }
        // Service info is filled into the response body after the plugins have run, so it is
        // present in every response.
        var serviceInfo = appClient.service.getServiceInfo(this.context)
        serviceInfo.fill(response.getBody())
        // The request headers are stamped with this ability's name and version after processing.
        request.getHeaders().setAbilityName(config.name)
        request.getHeaders().setAbilityVersion(config.version)
        response.getHeaders().putLong("track:end_service_post_proc", SystemClock.elapsedRealtime())
        return response
    }

    override fun getMemory(sid: String): IAIMemory? = sessions.get(sid)

    override fun hasSession(): Boolean = sessions.isNotEmpty()

    override fun isAlive(): Boolean = filter.isActive()

    override fun isInternal(): Boolean = false

    override fun isLLM(): Boolean = config.isLLM

    override fun name(): String = config.name

    override fun post(request: AIRequest, callback: IAICallback) {
        // Runs on the shared executor, so the caller gets the result through the callback.
        ThreadPools.executor.execute(TaskRunnable(this, callback, request, 6))
    }

    override fun query(request: AIRequest): AIResponse {
        val response = AIResponse.CREATOR.create(context, request)
        // Returns the raw config JSON without touching the plugin or the filter chain.
        response.getBody().putString("ai_config_json", config.jsonSource)
        return response
    }

    override fun type(): Int = config.type

    override fun unbind(sid: String, request: AIRequest): Int {
        val memory = sessions.get(sid)
        if (memory != null) {
            SdkLog.i(logTag, "unbind $sid -> $memory")
            memory.pool?.closeAndClear()
            sessions.remove(sid)
        } else {
            SdkLog.w(logTag, "unbind $sid not found")
        }
        // Once the last session is gone, this ability's 100 message is re-armed at 30,000 ms and a
        // 102 is posted at 120,000 ms, shorter than the delays a bind sets.
        if (sessions.isEmpty()) {
            val rt = runtime
            if (rt != null) {
                val name = config.name
                val aiRuntime = rt as AIRuntime
                val id = aiRuntime.getOrAssignId(name)
                val handler = aiRuntime.handler
                handler.removeMessages(100, id)
                handler.sendMessageDelayed(handler.obtainMessage(100, id), 30_000)
                handler.sendMessageDelayed(handler.obtainMessage(102), 120_000)
            }
        }
        // The filter chain is unbound even when the session id was not found.
        return filter.dispatchUnbind(request, appClient.key)
    }

    override fun version(): Long = config.version
}

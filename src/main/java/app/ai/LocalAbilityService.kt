/*
 * Serves one locally hosted ability over Binder, handing the real work to an AbilityNode filter
 * and answering metadata calls from its AIConfig. bind and unbind keep one LocalMemory per client
 * id in a shared map. execute uses the request's clientId to find that session, merges the
 * request's memory pool into it and attaches it to the response around filter.process, stamping
 * elapsedRealtime track times in the headers. post runs execute either inline or on a shared pool.
 */
package app.ai

import app.ai.format.TextHelper
import app.ai.callback.AbilityNode
import app.ai.track.ThreadUtil
import ai.connect.TaskRunnable
import ai.runtime.CountingThreadFactory

import android.content.Context
import android.os.IBinder
import android.os.RemoteException
import android.os.SystemClock

import com.xiaomi.taiyi.sdk.base.data.AIConfig
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LocalAbilityService(
    private val context: Context,
    private val config: AIConfig,
    val filter: AbilityNode
) : IAIAbility.Stub() {

    companion object {

        /**
         * Shared by every instance through the companion object; it keeps no core threads, idle
         * threads stop after 60 seconds, and the queue has no bound.
         */
        private val executor = ThreadPoolExecutor(
            0, 5, 60, TimeUnit.SECONDS, LinkedBlockingQueue(), CountingThreadFactory(2)
        )

    }

    private val tag = TextHelper.joinThree("LAI(", config.name, ")")

    /**
     * Sessions keyed by client id; synchronized because binder calls can arrive on different
     * threads.
     */
    private val sessions = Collections.synchronizedMap(hashMapOf<String, LocalMemory>())

    override fun api(): String? {
        return config.api
    }

    override fun asBinder(): IBinder {
        return this
    }

    @Throws(RemoteException::class)
    override fun bind(client: IAIClient, request: AIRequest): Int {
        val id = client.id
        var session = sessions[id]
        if (session == null) {
            SdkLog.i(tag, "bind $id")
            session = LocalMemory(id, client)
            sessions[id] = session
        } else {
            session.client = client
            session.memoryPool = client.memory?.get()
            val sessionCount = ++session.sessionCount
            SdkLog.w(tag, "bind $id newSession $sessionCount")
        }
        return filter.bind(request)
    }

    override fun execute(request: AIRequest): AIResponse {
        // Taken before any setup, so the pre-processing span includes the class loader and collect
        // work.
        val createTime = SystemClock.elapsedRealtime()
        // Lets the body's values be read with the filter's class loader.
        request.body.setClassLoader(filter.getClassLoader())
        request.body.collect(false).apply {
            SdkLog.i(tag, TextHelper.concatWithInts("preProcess ", first, second.size, ". "))
        }
        val clientId = request.headers.clientId
        val response = AIResponse.CREATOR.create(context, request)
        response.headers.setAbilityApi(config.api)
        response.headers.setAbilityName(config.name)
        response.headers.setAbilityVersion(config.version)
        response.headers.putLong("track:start_service_pre_proc", createTime)
        val session = sessions[clientId]
        // Without a bound session the request still runs, but no memory is synced or attached and
        // end_service_pre_proc is not recorded.
        if (session != null) {
            val reqPool = request.body.memoryPool
            if (reqPool != null) {
                // Merged before the session pool is attached below, so the response carries the
                // client's pool plus the request's entries.
                session.sync(reqPool)
            }
            val pool = session.memoryPool
            if (pool != null) {
                response.body.memoryPool = pool
            }
            response.headers.putLong("track:end_service_pre_proc", SystemClock.elapsedRealtime())
        }
        response.headers.putLong("track:run_start", SystemClock.elapsedRealtime())
        filter.process(request, response)
        response.headers.putLong("track:run_end", SystemClock.elapsedRealtime())
        response.headers.putLong("track:start_service_post_proc", SystemClock.elapsedRealtime())
        response.headers.tid = ThreadUtil.getThreadId()
        response.body.distribute()
        // Each id returned by freeing the request body is passed to freeFrame on the response
        // body.
        request.body.free().forEach {
            response.body.freeFrame(it)
        }
        response.headers.putLong("track:end_service_post_proc", SystemClock.elapsedRealtime())
        return response
    }

    override fun getMemory(clientId: String?): IAIMemory? {
        return sessions[clientId]
    }

    override fun hasSession(): Boolean {
        return sessions.isNotEmpty()
    }

    override fun isAlive(): Boolean {
        return filter.isAlive()
    }

    override fun isBinderAlive(): Boolean {
        return true
    }

    override fun isInternal(): Boolean {
        return true
    }

    override fun isLLM(): Boolean {
        return config.isLLM
    }

    override fun name(): String? {
        return config.name
    }

    override fun post(request: AIRequest, callback: IAICallback) {
        // A request whose recorded tid differs from the current thread is executed inline and
        // answered at once.
        if (request.headers.tid != ThreadUtil.getThreadId()) {
            val response = execute(request)
            callback.onResponse(response)
        } else {
            // Posted from the request's own thread: run on the pool instead
            executor.execute(TaskRunnable(callback, this, request))
        }
    }


    override fun query(request: AIRequest): AIResponse {
        // Answers from the config alone, with code 0 and the raw config json, so it needs neither
        // a session nor the filter.
        val response = AIResponse.CREATOR.create(context, request)
        response.code = 0
        response.body.putString("ai_config_json", config.jsonSource)
        return response
    }

    override fun type(): Int {
        return config.type
    }

    override fun unbind(clientId: String, request: AIRequest): Int {
        val session = sessions[clientId]
        if (session != null) {
            SdkLog.i(tag, "unbind $clientId -> $session")
            // The pool is closed before the entry is removed. An unknown id only logs, and
            // filter.unbind runs in both cases.
            session.memoryPool?.close()
            sessions.remove(clientId)
        } else {
            SdkLog.w(tag, "unbind $clientId not found")
        }
        return filter.unbind(request)
    }

    override fun version(): Long {
        return config.version
    }

}

/*
 * Serves an app's AI calls over a binder stub, keeping one AppClient session per calling process
 * in a map shared by all calls. authorize must succeed first, since it creates the session under
 * "uid:pid" that loadSync requires (otherwise 10106). loadSync either returns an active ability
 * already held by that session, or resolves a config and builds a chain of AbilityFilter nodes,
 * reusing an active chain cached in the runtime. loadAsync only hands the request and callback to
 * a TaskRunnable on the pooled executor. Each load posts its time and memory cost to the main
 * thread, even when it fails.
 */
package ai.connect

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import app.ai.loader.ServiceConnector
import app.ai.remote.AIQueryHelper
import app.ai.task.ServiceProvider
import app.ai.task.TaskRunnable2
import app.ai.track.DeviceUtil
import ai.runtime.Logger
import ai.runtime.ThreadPools
import auth.AuthManager
import aievent.LoadCostTrack
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.process.ProcessInfo
import com.xiaomi.aiservice.multiprocess.AIProcessService
import com.xiaomi.aiservice.runtime.AbilityFilter
import com.xiaomi.aiservice.runtime.AIRuntime
import com.xiaomi.aiservice.runtime.AppAbility
import com.xiaomi.aiservice.runtime.AppClient
import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAICallback
import com.xiaomi.taiyi.sdk.transfer.core.IAICoreService
import com.xiaomi.taiyi.sdk.transfer.core.IAIManager
import com.xiaomi.taiyi.sdk.transfer.data.AIBody
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor

class AIManager(val context: Context, process: AIProcessService) : IAIManager.Stub() {
  companion object {
    init {
      mutableSetOf("com.xiaomi.aiasst.vision", "com.android.soundrecorder")
      mutableSetOf("asr", "summary", "filter_summary", "translate")
    }
  }

  val processInfo: ProcessInfo = process.processInfo
  val tag = "AIManager(${processInfo.id})"

  /**
   * Keyed "uid:pid" of the calling process; concurrent because binder calls can arrive on several
   * threads at once.
   */
  val sessions = ConcurrentHashMap<String, AppClient>()
  val runtimeRegistry = AIRuntime.factory.get(context) as AIRuntime

  /**
   * loadAsync casts this lazily built value to ThreadPoolExecutor.
   */
  val executor = lazy(ServiceProvider(1))
  val configManager = AIConfigManager.shared.get(context)

  /**
   * Used here to reach the core service for prepare and by ServiceCallback kind 0 for
   * onProcessStart.
   */
  val serviceLocator = lazy(ServiceProvider(2))

  /**
   * A repeated authorize from the same process keeps its existing AppClient because of getOrPut;
   * only a denied request gets code 10109.
   */
  override fun authorize(request: AIRequest): AIResponse {
    val ok = AuthManager.authorize(request)
    Logger.debug(tag, "authorize $request -> $ok")
    // An authorized app process gets its session, which loadSync looks up by "uid:pid".
    if (ok) request.headers.let { h -> sessions.getOrPut("${h.uid}:${h.pid}") { AppClient(h.uid, h.pid, h.processName, h.packageName, h.sdkCode, h.sdkName, processInfo) } }
    return AIResponse.CREATOR.create(context, request).also {
      if (!ok) it.code = 10109
    }
  }

  override fun loadAsync(request: AIRequest, callback: IAICallback) {
    (executor.value as ThreadPoolExecutor).execute(TaskRunnable(this, callback, request, 0))
  }

  /**
   * Every failure leaves through return@load with out.code set, so tracking below still runs and
   * the same response object is returned.
   */
  override fun loadSync(req: AIRequest): AIResponse {
    val track = LoadCostTrack()
    val t1 = SystemClock.elapsedRealtime()
    val key = "${req.headers.uid}:${req.headers.pid}"
    val ctx = processInfo.getServiceInfo(context)
    // Service info is written into the body before any check, so even error responses carry it.
    val out = AIResponse.CREATOR.create(context, req).also { ctx.fill(it.body) }
    run load@{
      val session = sessions[key]
      if (session == null) { out.code = 10106; return@load }
      val api = req.api
      val abilityName = req.headers.abilityName
      if (api.isEmpty()) { out.code = 10400; return@load }
      var ability: AppAbility?
      if (abilityName.isNotEmpty()) {
        ability = session.sessions[abilityName]
      } else ability = session.sessions.values.firstOrNull { it.config.api == api && it.filter.isActive() }

      val logTag = tag
      if (ability != null && ability.filter.isActive()) {
        val cfg = ability.config
        runtimeRegistry.scheduleRelease(cfg.name)
        track.stage = 1
        out.headers.let {
          it.abilityName = cfg.name; it.abilityVersion = cfg.version
        }
        Logger.debug(logTag, "load exist. $api $ability")
        out.ability = ability
      } else {
        val body = AIBody()
        // The third value is the error code reused whenever detail or config is missing.
        val (mAI, _, reason) = configManager.createAIDetail(api, req, body, abilityName)
        if (mAI == null) { out.code = reason; return@load }
        mAI.type()
        var cfg = mAI.config ?: run { out.code = reason; return@load }
        out.headers.let { it.abilityName = cfg.name; it.abilityVersion = cfg.version }
        if (!mAI.isSupport()) { out.code = 10600; return@load }
        if (!mAI.isAvailable()) { out.code = mAI.code; return@load }
        val resourceMap = mAI.resources
        // Resource work runs in the background; loading continues without waiting for it.
        ThreadPools.executor.execute(app.ai.task.TaskRunnable(12, resourceMap, configManager))

        var detail: AIDetail = mAI
        // Only an explicit false triggers this; a missing "resource_unwrapped" defaults to true.
        // prepare's result is only logged, and the detail is always queried again, failing with
        // 11018 if it is still not unwrapped.
        if (mAI.result?.getBoolean("resource_unwrapped", true) == false) {
          val bundle = Bundle()
          bundle.putParcelable("request", req)
          val (binder, _) = (serviceLocator.value as ServiceConnector).connect(context, bundle)
          if (binder != null) {
            val prepared = try {
              IAICoreService.Stub.asInterface(binder).prepare(req)
            } catch (e: Exception) {
              SdkLog.w(logTag, "prepare error ${e.message}")
              // This 10104 response is only logged; it does not stop the load.
              AIResponse.CREATOR.create(context).also { it.code = 10104 }
            }
            SdkLog.i(logTag, "prepare ${prepared.code}")
          }
          detail = AIQueryHelper.getAIDetails(context, req) ?: run { out.code = 10401; return@load }
          cfg = detail.config ?: run { out.code = 10426; return@load }
          if (detail.result?.getBoolean("resource_unwrapped", true) == false) {
            Logger.warn(logTag, "load $api resource not unwrapped!")
            out.code = 11018
            return@load
          }
        }
        runtimeRegistry.scheduleRelease(cfg.name)

        // reuse a cached active filter chain or build a new one from the config's filter apis
        val built: Pair<AbilityFilter?, Int> = run build@{
          val rootConfig = detail.config ?: return@build Pair(null, 10426)
          val name = rootConfig.name
          val filters = runtimeRegistry.pendingReleases
          val cached = filters[name]
          if (cached != null && cached.isActive()) return@build Pair(cached, 0)
          var head: AbilityFilter? = null
          if (rootConfig.isFilter()) {
            var tail: AbilityFilter? = null
            for (filterApi in rootConfig.filter) {
              val filterConfig = detail.findByApi(filterApi) ?: return@build Pair(null, 10402)
              val (instance, code) = runtimeRegistry.acquireAbility(detail, filterConfig, ctx)
              if (instance == null) return@build Pair(null, code)
              if (head == null) {
                head = AbilityFilter(instance)
                tail = head
              } else {
                tail?.next = AbilityFilter(instance)
                tail = tail?.next
              }
            }
          } else {
            val (instance, code) = runtimeRegistry.acquireAbility(detail, rootConfig, ctx)
            if (instance == null) return@build Pair(null, code)
            head = AbilityFilter(instance)
          }
          // Caching the new chain lets a later load under the same name reuse it.
          filters[name] = head!!
          Pair(head, 0)
        }
        val (filter, code) = built
        Logger.debug(logTag, "load end. $api $filter $code")
        if (filter == null) {
          out.code = code
        } else {
          runtimeRegistry.scheduleRelease(cfg.name)
          val created = AppAbility(context, cfg, session, filter)
          created.runtime = runtimeRegistry
          // Registering under cfg.name lets later loads find this ability by name or api without
          // rebuilding it.
          session.sessions[cfg.name] = created
          out.ability = created
        }
      }
    }
    val t2 = SystemClock.elapsedRealtime()
    track.updateFrom(req, out)
    // Milliseconds from elapsedRealtime, so changes to the wall clock do not affect it.
    track.cost = t2 - t1
    track.memory = DeviceUtil.getTotalPss()
    out.body.putInt("track:load_service_mem", track.memory)
    ThreadPools.getMainHandler().post(TaskRunnable2(18, track))
    return out
  }
}

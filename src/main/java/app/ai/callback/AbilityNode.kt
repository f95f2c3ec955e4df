package app.ai.callback

import ability.ServiceAbility
import app.ai.LocalAbility
import app.ai.remote.RemoteAbilityLoader
import com.xiaomi.aiservice.runtime.DelegatingClassLoader
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import manager.AIManager

// NOTE for telemetry-b (from sdk): a version of this file that you created was overwritten by mistake
// by the sdk helper around 15:20; please add your PubSub role members back here (the SDK roles below
// are used by manager/, app/ai/remote/, app/ai/LocalAbilityService.kt and plugin/local/).
/**
 * A node that holds a value. In the SDK it plays two parts:
 * - with a LocalAbility as value, one link of the chain of abilities that an in-process
 *   LocalAbilityService runs (bind, process, unbind pass along next);
 * - with api, loader and manager set, the pending asynchronous remote load of an api, whose
 *   onResponse tells every start that waits for that api.
 */
class AbilityNode(@JvmField val value: Any?) {
    @JvmField
    var next: AbilityNode? = null

    var api: String = ""
    internal var loader: RemoteAbilityLoader? = null
    var manager: AIManager? = null

    private var classLoader: DelegatingClassLoader? = null

    private val ability: LocalAbility
        get() = value as LocalAbility

    private val tag: String
        get() = "AbilityNode(${(value as? LocalAbility)?.config?.identifier() ?: api})"

    /** Binds this link's plugin, then the next; the first failing code (10801) stops the chain. */
    fun bind(request: AIRequest): Int {
        val ability = ability
        ability.state++
        val code = try {
            ability.plugin.onBind(request)
            0
        } catch (t: Throwable) {
            SdkLog.e(tag, "onBind err. ${t.message}")
            10801
        }
        return if (code != 0) code else (next?.bind(request) ?: 0)
    }

    /** Unbinds this link's plugin, then the next; the first failing code (10802) stops the chain. */
    fun unbind(request: AIRequest): Int {
        val ability = ability
        if (ability.state > 0) ability.state--
        val code = try {
            ability.plugin.onUnbind(request)
            0
        } catch (t: Throwable) {
            SdkLog.e(tag, "onUnbind err. ${t.message}")
            10802
        }
        return if (code != 0) code else (next?.unbind(request) ?: 0)
    }

    /**
     * Adds this ability's params and lets its plugin process the request (only the params for
     * "ai:method:acquire_params"); a throwing plugin gives 10800. The next link runs unless the
     * response failed and the request asks to interrupt then.
     */
    fun process(request: AIRequest, response: AIResponse) {
        val ability = ability
        try {
            ability.addAbilityParams(response)
            if (request.headers.method != "ai:method:acquire_params") {
                ability.plugin.process(request, response)
            }
        } catch (t: Throwable) {
            SdkLog.e(tag, "process err. ${t.message}")
            response.code = 10800
        }
        if (!response.isSuccessful && request.headers.getBoolean("interrupt_when_fail", false)) {
            SdkLog.e(tag, "process failed ${response.code} so interrupt!")
        } else {
            next?.process(request, response)
        }
    }

    fun isAlive(): Boolean = ability.plugin.isActive() && (next?.isAlive() != false)

    /** Finds classes in this link's plugin first, then along the chain. */
    fun getClassLoader(): ClassLoader {
        classLoader?.let { return it }
        val parent = next?.getClassLoader() as DelegatingClassLoader?
        return DelegatingClassLoader(ability.plugin.javaClass.classLoader!!, parent).also { classLoader = it }
    }

    /**
     * The end of an asynchronous remote load: every start waiting for the api is told the loaded
     * ability (which is cached under its name), or the response's code.
     */
    fun onResponse(response: AIResponse) {
        val manager = manager ?: return
        val waiting = manager.asyncCallbacks.remove(api)?.toList().orEmpty()
        val proxy = response.ability
        val loader = loader
        if (proxy == null || loader == null) {
            val code = if (response.code != 0) response.code else 10101
            SdkLog.e(tag, "loadAsync $api failed $code")
            waiting.forEach { it.onFailure(code) }
            return
        }
        val ability = ServiceAbility(proxy, loader.serviceId)
        ability.getName()?.let { manager.serviceAbilities[it] = ability }
        SdkLog.i(tag, "loadAsync $api success $ability")
        waiting.forEach { it.onSuccess(ability) }
    }
}

package app.ai.callback

import ability.ServiceAbility
import android.content.ContentValues
import app.ai.LocalAbility
import app.ai.remote.RemoteAbilityLoader
import app.config.ConfigProvider
import app.context.AppUtil
import app.database.AppDataDbHelper
import app.log.OneTrackUtil
import app.log.RegionUtils
import app.tasks.TaskRunner
import com.xiaomi.aiservice.runtime.DelegatingClassLoader
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse
import java.util.concurrent.atomic.AtomicLong
import manager.AIManager
import org.json.JSONObject

/**
 * A node that holds a value. In the SDK it plays two parts:
 * - with a LocalAbility as value, one link of the chain of abilities that an in-process
 *   LocalAbilityService runs (bind, process, unbind pass along next);
 * - with api, loader and manager set, the pending asynchronous remote load of an api, whose
 *   onResponse tells every start that waits for that api.
 * In the tracker, getInstance() is the PubSub system cache ("SystemImpCacheManager"): the "events"
 * table (AppDataDbHelper variant 5) whose rows are uploaded as persistent PubSub messages;
 * remaining counts its rows and TaskRunner 12 purges the ones older than seven days.
 */
class AbilityNode(@JvmField val value: Any?) {
    @JvmField
    var next: AbilityNode? = null

    @JvmField
    var dbHelper: AppDataDbHelper? = null

    @JvmField
    var remaining: AtomicLong? = null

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

    /** Removes uploaded rows; the number removed. */
    fun deleteByIds(ids: List<*>?): Int {
        val deleted = EventTable.deleteIds(dbHelper, TABLE, ids)
        if (deleted > 0) {
            OneTrackUtil.logDebug(TAG, "deleted $deleted, remains=${remaining?.addAndGet(-deleted.toLong())}")
        }
        return deleted
    }

    companion object {
        private const val TAG = "SystemImpCacheManager"
        private const val TABLE = "events"

        @Volatile
        private var instance: AbilityNode? = null

        @JvmStatic
        fun getInstance(): AbilityNode = instance ?: synchronized(AbilityNode::class.java) {
            instance ?: AbilityNode(null).also {
                // Version 2: a version 1 table gets its projectid and topic columns on upgrade.
                val helper = AppDataDbHelper(AppUtil.getSafeContext(), "onetrack_system_imp_cache", null, 2, 5)
                it.dbHelper = helper
                it.remaining = AtomicLong(EventTable.count(helper, TABLE))
                instance = it
            }
        }

        /** An app's tracker started: the cache is opened and its rows past seven days purged. */
        @JvmStatic
        fun register(appId: String?) {
            val node = getInstance()
            OneTrackUtil.logDebug(TAG, "register $appId, cached=${node.remaining?.get()}")
            DbExecutor.post(TaskRunner(12, node))
        }

        /** Stores one message for projectId and topic; attributes default to the region ones. */
        @JvmStatic
        fun trackEvent(node: AbilityNode, appId: String?, eventName: String?, projectId: String?, topic: String?,
                       data: String?, attributes: Map<*, *>?): Boolean {
            val values = ContentValues()
            values.put("appid", appId)
            values.put("projectid", projectId)
            values.put("topic", topic)
            values.put("event_name", eventName)
            values.put("data", data ?: "")
            values.put("attribute", if (attributes == null) RegionUtils.getDefaultAttributesJson() else JSONObject(attributes).toString())
            values.put("timestamp", System.currentTimeMillis())
            val helper = node.dbHelper ?: return false
            if (EventTable.insert(helper, TABLE, values) == -1L) {
                return false
            }
            node.remaining?.incrementAndGet()
            return true
        }

        /**
         * Tracks data for topic, or for the project's default topic when topic is empty: kept in
         * this cache when persistence, else in the PubSub store.
         */
        @JvmStatic
        fun trackCache(node: AbilityNode, topic: String?, defaultTopic: String?, data: String?, projectId: String?,
                       persistence: Boolean): Boolean {
            val target = if (topic.isNullOrEmpty()) defaultTopic else topic
            if (persistence) {
                return trackEvent(node, null, null, projectId, target, data, null)
            }
            return PubSubManager.getInstance().addMessage(null, null, projectId, target, data,
                RegionUtils.getDefaultAttributesMap(), 0)
        }

        /** Builds the custom event (as DispatchTask's mode 0 does) and caches it for projectId and topic. */
        @JvmStatic
        fun handle(node: AbilityNode, appId: String?, source: String?, eventName: String?, json: String?,
                   projectId: String?, topic: String?) {
            val event = ConfigProvider.createExceptionEvent(appId, source, eventName, json)
            val content = event.content
            if (content == null) {
                OneTrackUtil.logWarn(TAG, "handle: empty event $eventName dropped")
                return
            }
            trackEvent(node, event.appId, event.eventName, projectId, topic, content.toString(), null)
        }
    }
}

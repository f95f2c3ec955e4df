package com.xiaomi.taiyi.plugin.testing

import ai.runtime.ThreadPools
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.aiservice.core.AICoreService
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Future

/**
 * Shared test pieces for abilities: database rows for a plugin ability, the services bound, off-main
 * calls. The app's singletons (runtime, plugin registry, config caches, database) outlive a test
 * under Robolectric, so each test gives its abilities their own apis and plugin ids.
 */
object AbilityFixture {

    /** Runs block on the app's executor (Room and ServiceConnector refuse the main thread), idling the main looper meanwhile. */
    fun <T> offMain(block: () -> T): T = await(ThreadPools.executor.submit(block))

    fun <T> await(future: Future<T>): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < deadline) idle()
        return future.get()
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /**
     * Puts the config row of api (named api, version 1) as the updater would: an atom with plugin
     * pluginId version 1 and its entry class, or a filter chain of other apis. A file given becomes
     * the local plugin resource row: an APK (unwrapped, in its dir), or a packed plugin
     * (PluginApk.wrap; wrapped, as the system partition holds it). Then tells the app that configs
     * changed (the open provider's onConfigChanged).
     */
    fun seed(app: Application, api: String, pluginId: String?, file: File? = null, entry: String = PluginApk.ENTRY,
             unwrapped: Boolean = true, filter: List<String> = emptyList()) = offMain {
        val db = AIDatabase.dbMigration.getDatabase(app)
        val json = JSONObject().put("api", api).put("name", api).put("version", 1).put("filter", JSONArray(filter))
        if (pluginId != null) json.put("plugin", JSONObject().put("id", pluginId).put("version", 1).put("entry", entry))
        db.getAiConfigDao().addConfig(AiConfigEntity(api, api, 1, false).apply { jsonSource = json.toString() })
        if (pluginId != null && file != null) {
            val scheme = if (unwrapped) ResScheme.SANDBOX else ResScheme.SYSTEM
            db.getLocalResourceDao().addResource(LocalResourceEntity(pluginId, 1, ResType.PLUGIN, scheme, unwrapped).apply {
                jsonSource = JSONObject().put("id", pluginId).put("version", 1).put("path", file.parent)
                    .put("apkPath", if (file.name.endsWith(".apk")) file.path else "").toString()
            })
        }
        app.contentResolver.call(Uri.parse("content://com.xiaomi.aiservice.authority.open"), "onConfigChanged", null, null)
    }

    /**
     * Builds the real core service and hands its onBind binder to every bind that no intent is
     * set for (ServiceConnector stamps each bind with its own identifier), as the AI_CORE binding
     * of the process services.
     */
    fun startCoreService(app: Application) {
        val intent = Intent("com.xiaomi.aiservice.AI_CORE").setClass(app, AICoreService::class.java)
            .putExtra("request", AIRequest.CREATOR.createServiceRequest(app))
        val binder = Robolectric.buildService(AICoreService::class.java, intent).create().get().onBind(intent)!!
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, binder)
    }

    /**
     * Lets each bind that no hook is set for reach the real service that the manifest names for its
     * component (Robolectric's robolectric.bindRealServices): the SDK's stamped binds of the AI
     * process services and, from those, of AI_CORE. Not with startCoreService, whose default hook
     * would take them all.
     */
    fun bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true")
    }

    /**
     * The binder as another process sees it: no local interface, so Stub.asInterface gives the
     * Proxy and every call is written to and read from parcels through onTransact.
     */
    fun remote(binder: IBinder): IBinder = object : IBinder by binder {
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }

    /** Builds the real process service and hands its onBind binder to a bind of action; returns the intent to bind. */
    fun <T : Service> startProcessService(app: Application, cls: Class<T>, action: String): Intent {
        val intent = Intent(action).setPackage(app.packageName)
        val binder = Robolectric.buildService(cls, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), binder)
        return intent
    }
}

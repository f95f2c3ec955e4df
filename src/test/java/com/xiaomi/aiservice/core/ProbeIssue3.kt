package com.xiaomi.aiservice.core

import android.os.Looper
import ai.runtime.ThreadPools
import app.ai.remote.AIQueryHelper
import app.resource.RemoteResource
import app.storage.dao.AiConfigEntity
import app.storage.dao.LocalResourceEntity
import com.xiaomi.aiservice.configuration.AIConfigManager
import com.xiaomi.aiservice.configuration.base.ResScheme
import com.xiaomi.aiservice.configuration.base.ResType
import com.xiaomi.aiservice.configuration.db.AIDatabase
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProbeIssue3 {
    init { ShadowLog.stream = System.out }

    fun dump(o: Any): String { val f = com.xiaomi.taiyi.sdk.transfer.data.AIPackage::class.java.getDeclaredField("bundle"); f.isAccessible = true; val b = f.get(o) as android.os.Bundle; return b.keySet().joinToString { k -> "$k=${b.get(k).let { v -> if (v is Array<*>) v.joinToString(prefix="[", postfix="]") { x -> if (x is com.xiaomi.taiyi.sdk.transfer.data.AIResponse) dump(x.body) else x.toString() } else v }}" } }

    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        org.robolectric.shadows.ShadowBuild.setTags("")
        val m = AIConfigManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 10_000
        while (!m.ready && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("READY ${m.ready} tags=[${android.os.Build.TAGS}] display=[${android.os.Build.DISPLAY}] fp=[${android.os.Build.FINGERPRINT}] rom=[${ai.runtime.AiEnvironment.ROM_VERSION}]")
        ThreadPools.executor.submit {
            val db = AIDatabase.dbMigration.getDatabase(app)
            db.getRecordDao().addConfig(AiConfigEntity("ocr", "ocr_v1", 3, false).apply {
                jsonSource = """{"api":"ocr","name":"ocr_v1","version":3,"plugin":{"id":"ocr_plugin","version":2}}"""
            })
            db.getConfigDao().addResource(LocalResourceEntity("ocr_plugin", 2, ResType.PLUGIN, ResScheme.SANDBOX, true).apply {
                jsonSource = """{"id":"ocr_plugin","version":2}"""
            })
        }.get()
        for (sub in listOf("x", "onConfigChanged")) {
            val r = runCatching { ThreadPools.executor.submit<Any?> { app.contentResolver.call("content://com.xiaomi.aiservice.authority.open".let { android.net.Uri.parse(it) }, sub, null, android.os.Bundle()) }.get() }
            println("METHOD $sub -> $r")
        }
        for (sub in listOf("getAIConfig", "getAIConfigs", "getAIVariantConfigs", "getAIDetail", "getAIDetails", "getAIVariantDetails", "getAIInfo", "getPrivacyStatus", "setPrivacyStatus", "isTSBSupport", "get_translate_authenticate_state", "requestPrivacy", "uninstallAsync", "bogus")) {
            val req = AIRequest.createProviderRequest(app, "ocr")
            req.body.putStringArray("ai_api_array", arrayOf("ocr"))
            req.body.putBoolean("privacyStatus", true)
            val r = runCatching { ThreadPools.executor.submit<Any> { AIQueryHelper.queryByCall(app, req, sub).let { "${it.code} ${dump(it.body)}" } }.get() }
            println("SUB $sub -> $r")
        }
    }
}

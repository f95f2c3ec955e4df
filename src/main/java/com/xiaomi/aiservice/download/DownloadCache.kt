package com.xiaomi.aiservice.download

import ai.runtime.AiEnvironment
import android.content.Context
import app.resource.RemoteResource
import java.io.File

/** Where downloaded files wait until they are installed (the app's download cache directory). */
class DownloadCache(context: Context) {
    val dir = File(AiEnvironment.cacheSettings.value as String? ?: File(context.filesDir, "download").path)

    fun pathOf(resource: RemoteResource): String = File(dir, "${resource.id}_${resource.version}_${resource.fileName}").path
}

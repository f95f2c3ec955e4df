package com.xiaomi.aiservice.download

import ai.runtime.AiEnvironment
import android.content.Context
import app.resource.RemoteResource
import java.io.File

/** Where downloaded files wait until they are installed (the app's download cache directory). */
class DownloadCache(context: Context) {
    val dir = File(AiEnvironment.cacheSettings.value as String? ?: File(context.filesDir, "download").path)

    /** dir/<id>/<version>/<fileName>: the file keeps its own name, as the receiver checks. */
    fun pathOf(resource: RemoteResource): String =
        File(File(dir, "${resource.id}/${resource.version}").apply { mkdirs() }, resource.fileName).path
}

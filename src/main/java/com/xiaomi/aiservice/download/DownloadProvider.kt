/*
 * Content provider exposing download control through call only; its CRUD methods do nothing. Each
 * call reads an AIRequest from the extras and authorizes it. It then routes "cancel", "pause" and
 * "query" to the shared SceneDownloadManager from DownloadManager.holder. Results travel in a
 * fresh Bundle: cancel and pause return it empty, and query puts the engine's answer under
 * "response". A missing request yields null. An unauthorized request gets code 10109 in a response
 * built from a new provider request rather than the caller's. An unknown method gets code 10209 in
 * a response built from the caller's request.
 */
package com.xiaomi.aiservice.download

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import ai.runtime.Logger
import auth.AuthManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

class DownloadProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val extras2 = Bundle()
        val context = requireContext()
        // Set before reading the Parcelable so AIRequest can be resolved while unparcelling.
        extras?.classLoader = DownloadProvider::class.java.classLoader
        val request =
            extras?.getParcelable("request", AIRequest::class.java) ?: return null
        // The also block only logs a failure; the boolean passes through unchanged and picks the
        // branch.
        if (AuthManager.authorize(request).also {
                if (!it) {
                    Logger.error("DownloadProvider", "call $request failed, not authorized!")
                }
            }) {
            val downloadManager = DownloadManager.holder.get(context).engine
            when (method) {
                "cancel" -> {
                    val scene = request.headers.getString("ai_scene", "")
                    downloadManager.cancel(request, scene ?: "")
                    return extras2
                }

                "pause" -> {
                    val scene = request.headers.getString("ai_scene", "")
                    downloadManager.pause(request, scene ?: "")
                    return extras2
                }

                "query" -> {
                    extras2.putParcelable("response", downloadManager.query(request))
                    return extras2
                }

                else -> {}
            }
        } else {
            // Unauthorized callers get a response built from a fresh provider request
            AIResponse.CREATOR.create(context, AIRequest.CREATOR.createProviderRequest(context)).apply {
                code = 10109
                extras2.putParcelable("response", this)
            }
            return extras2
        }
        // Reached only when an authorized request names a method other than cancel, pause or
        // query.
        AIResponse.CREATOR.create(context, request).apply {
            code = 10209
            extras2.putParcelable("response", this)
            return extras2
        }
    }

}

/*
 * Content provider whose only working entry point is call; the CRUD methods do nothing. call reads
 * an AIRequest from the extras and checks it with AuthManager. For method "app_proc_track" it then
 * posts a TaskRunnable, carrying the request's "app_track" bundle, to the main handler. call
 * returns null in every case, so callers get no result back and the work runs later on the main
 * thread.
 */
package com.xiaomi.aiservice.datacenter

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import ai.connect.TaskRunnable
import ai.runtime.Logger
import ai.runtime.ThreadPools
import auth.AuthManager
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest

class AIDataProvider : ContentProvider() {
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
        // The class loader must be set before the Parcelable is read, or the AIRequest class may
        // not resolve while unparcelling.
        extras?.classLoader = AIDataProvider::class.java.classLoader
        val request =
            extras?.getParcelable("request", AIRequest::class.java) ?: return null
        if (!AuthManager.authorize(request)) {
            Logger.error("AIDataProvider", "call $request failed, not authorized!")
            return null
        }
        // Unknown methods fall through to the same null result without logging.
        when(method) {
            "app_proc_track" -> {
                // A missing "app_track" bundle ends the call with no task posted.
                val track = request.body.getBundle("app_track", null) ?: return null
                ThreadPools.getMainHandler().post(
                    TaskRunnable(
                        request,
                        track,
                        requireContext(),
                        9
                    )
                )
            } else -> {}
        }
        return null
    }

}

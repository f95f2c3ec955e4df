/*
 * Identity record for a client process bound to the download service, plus a mutable listener
 * slot. Equality and hash cover all six constructor fields but not the listener. clientKey uses
 * only uid and pid, so two unequal clients can share one key.
 */
package com.xiaomi.aiservice.download

import com.xiaomi.taiyi.sdk.download.IDownloadListener

class DownloadClient(
    val uid: Int,
    val pid: Int,
    val processName: String,
    val packageName: String,
    val sdkCode: Int,
    val sdkName: String
) {

    /**
     * Volatile so a listener set on one thread is visible to other threads without locking.
     */
    @Volatile
    var listener: IDownloadListener? = null

    /**
     * For example, uid 10123 and pid 4567 give "10123:4567"; DownloadService keys its client map
     * by this.
     */
    val clientKey = "$uid:$pid"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadClient) return false
        if (uid != other.uid) return false
        if (pid != other.pid) return false
        if (processName != other.processName) return false
        if (packageName != other.packageName) return false
        if (sdkCode != other.sdkCode) return false
        if (sdkName != other.sdkName) return false
        return true
    }

    override fun hashCode(): Int {
        var result = uid
        result = 31 * result + pid
        result = 31 * result + processName.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + sdkCode
        result = 31 * result + sdkName.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadClient(uid=$uid, pid=$pid, processName=$processName, packageName=$packageName, sdkCode=$sdkCode, sdkName=$sdkName)"
    }


}

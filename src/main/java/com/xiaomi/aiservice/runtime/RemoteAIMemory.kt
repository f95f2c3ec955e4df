/*
 * Serves a client's shared memory over binder: it adopts the client's pool at construction, merges
 * pools sent through sync into it, exposes it through get and frees memory ids on request, logging
 * each change.
 */
package com.xiaomi.aiservice.runtime

import android.os.RemoteException
import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.core.track.TrackSettings
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.ShareMemoryPool

class RemoteAIMemory @Throws(RemoteException::class) constructor(id: String, var client: IAIClient) :
    IAIMemory.Stub() {
    var count = 0

    /**
     * 共享内存服务端内存池
     */
    var pool: ShareMemoryPool? = null
    private val tag: String = "RemoteAIClient($id)"

    init {
        // The pool stays null when the client reports no memory, so sync and free do nothing and
        // get returns null.
        this.pool = client.memory?.get()

        TrackSettings(client.info)
    }

    override fun sync(pool: ShareMemoryPool?) {
        pool ?: return
        this.pool?.add(pool.all())
        SdkLog.i(tag, "sync $pool -> ${this@RemoteAIMemory.pool}")
    }

    override fun get(): ShareMemoryPool? {
        return pool
    }

    override fun free(shmIds: MutableList<Int>) {
        val result = pool?.free(shmIds)
        SdkLog.i(tag, "free $shmIds -> $result")
    }
}

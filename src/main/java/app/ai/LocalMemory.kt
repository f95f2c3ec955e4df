/*
 * Holds one client's session for a local ability and serves it as IAIMemory, wrapping the memory
 * pool taken from the client. The service swaps the client and pool on rebind.
 */
package app.ai

import android.os.RemoteException

import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.ShareMemoryPool

import app.ai.format.TextHelper

/**
 * Per-client session of a local ability, sharing the client's memory pool.
 */
class LocalMemory @Throws(RemoteException::class) constructor(
    id: String,
    var client: IAIClient,
) : IAIMemory.Stub() {

    private val tag = TextHelper.joinThree("LocalAIClient(", id, ")")

    /**
     * Null when the client has no memory; sync and free then change nothing and only log.
     */
    var memoryPool = client.memory?.get()

    /**
     * Starts at 0, and the service raises it on each rebind of the same id.
     */
    var sessionCount = 0

    override fun get(): ShareMemoryPool? {
        return memoryPool
    }

    override fun sync(pool: ShareMemoryPool?) {
        if (pool == null) return
        memoryPool?.add(pool.all())
        SdkLog.i(tag, "sync $pool -> $memoryPool")
    }

    override fun free(shmIds: MutableList<Int>) {
        val ret = memoryPool?.free(shmIds)
        SdkLog.i(tag, "free $shmIds -> $ret")
    }

}

/*
 * Binder-side memory interface for an AIClientStub: free, sync and get all act on the client's one
 * lazily built ShareMemoryPool, so the first call of any of them creates it.
 */
package app.ai.remote

import com.xiaomi.taiyi.sdk.base.utils.SdkLog
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.ShareMemoryPool

/**
 * 共享内存池
 */
internal class SharedMemoryStub(private val client: AIClientStub) : IAIMemory.Stub() {

    override fun free(shmIds: MutableList<Int>) {
        val availables = client.memoryLazy.value.free(shmIds)
        SdkLog.i(client.tag, "free $shmIds -> $availables")
    }

    override fun sync(pool: ShareMemoryPool?) {
        if (pool == null) return
        // Entries of the incoming pool are added to the local one; nothing already held is
        // removed.
        client.memoryLazy.value.add(pool.all())
        SdkLog.i(client.tag, "sync $pool -> ${client.memoryLazy.value}")
    }

    override fun get(): ShareMemoryPool {
        return client.memoryLazy.value
    }
}

/*
 * Exposes one AIAbility over binder: its id, the headers of a freshly built request on every
 * getInfo call, and a memory interface whose calls all go to a single ShareMemoryPool built from
 * the ability's settings.
 */
package app.ai.remote

import com.xiaomi.taiyi.sdk.core.AIAbility
import com.xiaomi.taiyi.sdk.transfer.core.IAIClient
import com.xiaomi.taiyi.sdk.transfer.core.IAIMemory
import com.xiaomi.taiyi.sdk.transfer.data.AIHeaders
import com.xiaomi.taiyi.sdk.transfer.data.ShareMemoryPool

internal class AIClientStub(val ability: AIAbility) : IAIClient.Stub() {

    val tag = "AIClient(${ability.getId()})"
    val abilityId = ability.getId()

    override fun getId(): String {
        return ability.getId()
    }

    override fun getInfo(): AIHeaders {
        return ability.createRequest().headers
    }

    val memoryPool = ability.settings.memoryPool
    /**
     * Built on first access, not at construction; SharedMemoryStub reads it on every call, so the
     * pool exists only once a remote caller uses memory.
     */
    val memoryLazy: Lazy<ShareMemoryPool> = lazy {
        ShareMemoryPool(abilityId, memoryPool)
    }
    private val memory = SharedMemoryStub(this)

    override fun getMemory(): IAIMemory {
        return memory
    }
}

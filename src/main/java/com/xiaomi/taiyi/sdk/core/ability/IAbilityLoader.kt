package com.xiaomi.taiyi.sdk.core.ability

import com.xiaomi.taiyi.sdk.base.data.AIDetail
import com.xiaomi.taiyi.sdk.transfer.data.AIRequest
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse

/** Loads abilities into the calling process (the response carries the ability) and destroys them by config name. */
interface IAbilityLoader {
    fun loadSync(request: AIRequest, detail: AIDetail): AIResponse

    fun destroySync(name: String)
}

package com.xiaomi.taiyi.sdk.core

import ability.ServiceAbility

/** Told the outcome of an asynchronous start: the loaded ability, or the failure code. */
interface AIAbilityStartAsync {
    fun onSuccess(ability: ServiceAbility)

    fun onFailure(code: Int)
}

typealias StartAsyncCallback = AIAbilityStartAsync

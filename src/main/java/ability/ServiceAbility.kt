/*
 * Wraps an ability proxy together with the ServiceInfo it came from, and caches the proxy's api
 * and name strings. The init block reads both once. If that throws, the fields stay null, and
 * getApi or getName retry the remote call on later use and store what they get. isAvailable and
 * isBinderAlive2 answer liveness through remote calls; their failures are logged rather than
 * thrown.
 */
package ability

import android.os.DeadObjectException
import com.xiaomi.taiyi.sdk.base.data.ServiceInfo
import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility
import app.ai.format.TextHelper

class ServiceAbility(
    @JvmField val ability: IAIAbility,
    @JvmField val service: ServiceInfo
) {

    @JvmField
    var apiName: String? = null

    @JvmField
    var abilityName: String? = null

    init {
        try {
            apiName = ability.api()
            abilityName = ability.name()
        } catch (e: Throwable) {
            TextHelper.logSdkError(
                "init api or name err! ",
                e.message,
                TAG
            )
        }
    }

    fun getApi(): String? {
        // A null from the proxy is stored as well, so the next call asks the remote side again.
        return apiName ?: run {
            try {
                ability.api().also { apiName = it }
            } catch (e: Throwable) {
                TextHelper.logSdkError("api get err! ", e.message, TAG)
                null
            }
        }
    }

    fun getName(): String? {
        return abilityName ?: run {
            try {
                ability.name().also { abilityName = it }
            } catch (e: Throwable) {
                TextHelper.logSdkError("name get err! ", e.message, TAG)
                null
            }
        }
    }

    // Errors while asking the remote side are treated as alive.
    fun isAvailable(): Boolean = try {
        isBinderAlive2() && ability.isAlive()
    } catch (e: DeadObjectException) {
        TextHelper.logSdkError("isAlive DeadObjectException! ", e.message, TAG)
        true
    } catch (e: Throwable) {
        TextHelper.logSdkError("isAlive Throwable! ", e.message, TAG)
        true
    }

    /**
     * Checks the local binder flag, then makes a name() round trip to show that the remote side
     * still answers. A dead binder or any exception yields false, so the catches in isAvailable
     * only see failures from ability.isAlive().
     */
    fun isBinderAlive2(): Boolean {
        val name = ability
        try {
            return if (name.asBinder().isBinderAlive) {
                name.name()
                true
            } else {
                false
            }
        } catch (e: DeadObjectException) {
            TextHelper.logSdkError("isBinderAlive DeadObjectException! ", e.message, TAG)
        } catch (e: Throwable) {
            TextHelper.logSdkError("isBinderAlive Throwable! ", e.message, TAG)
        }
        return false
    }

    companion object {
        private const val TAG = "ServiceAbility"
    }
}

/*
 * Gives shared access to four SharedPreferences files, each opened on first use through
 * LazyValueProvider indexes 24 to 27 and kept by its Lazy. setCtaSwitch stores the flag as 1 or 0
 * under "cta_switch" and the current time under "cta_switch_time".
 */
package ai.runtime

import android.content.SharedPreferences

object CtaPreferences {
    @JvmField
    val commonPrefs = lazy { LazyValueProvider(24).invoke() as SharedPreferences } // 通用偏好
    @JvmField
    val updateRecordsPrefs = lazy { LazyValueProvider(25).invoke() as SharedPreferences } // 更新记录偏好
    val authorizePrefs = lazy(LazyValueProvider(26)) // 授权偏好
    @JvmField
    val processListPrefs = lazy { LazyValueProvider(27).invoke() as SharedPreferences } // 进程列表偏好

    fun getCommonPrefs(): SharedPreferences = commonPrefs.value

    fun getUpdateRecordsPrefs(): SharedPreferences = updateRecordsPrefs.value

    fun getProcessListPrefs(): SharedPreferences = processListPrefs.value

    /**
     * The two values go through separate editors and apply calls rather than one batch, so they
     * are not written as a single unit.
     */
    fun setCtaSwitch(enabled: Boolean) {
        val editor: SharedPreferences.Editor = (commonPrefs.value as SharedPreferences).edit()
        editor.putInt("cta_switch", if (enabled) 1 else 0)
        editor.apply()
        val timeEditor: SharedPreferences.Editor =
            (CtaPreferences.commonPrefs.value as SharedPreferences).edit()
        timeEditor.putLong("cta_switch_time", System.currentTimeMillis())
        timeEditor.apply()
    }
}

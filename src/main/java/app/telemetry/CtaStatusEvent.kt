/*
 * Telemetry event "ai_cta_status" that records a consent state, version and scene, fills the app
 * fields from a Bundle of extras and flattens itself to a map for reporting.
 */
package app.telemetry

import android.os.Bundle
import baseevent.AppInfoEvent

class CtaStatusEvent : AppInfoEvent("ai_cta_status") {
    @JvmField var state: Int = 0
    @JvmField var ctaVersion: String = ""
    @JvmField var ctaScene: String = ""

    /**
     * Builds a fresh map with only these three fields; the base event's fields are not added here.
     */
    override fun toMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["state"] = state
        map["ctaVersion"] = ctaVersion
        map["ctaScene"] = ctaScene
        return map
    }

    fun readExtras(extras: Bundle) {
        this.appPackage = extras.getString("package_name", "")
        this.appVersionName = extras.getString("app_version_name", "")
        this.appVersionCode = extras.getLong("app_version_code", 0L)
        this.appSdkName = extras.getString("ai_sdk_name", "")
        this.appSdkCode = extras.getInt("ai_sdk_code", 0)
        this.appProcess = extras.getString("process_name", "")
        // An absent scene is reported as "default", while the other strings fall back to empty.
        this.ctaScene = extras.getString("privacyScene", "default")
    }
}

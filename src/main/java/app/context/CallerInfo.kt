package app.context

/**
 * Who asked for a config update or a download: the calling app's SDK and app versions, package
 * and process.
 */
open class CallerInfo(
    val sdkCode: Int,
    val versionCode: Long,
    val packageName: String,
    val processName: String,
    val versionName: String,
    val sdkName: String,
) {

    /** The tracker's event role (EventDataBuilder, AdEvent): an event being built. */
    constructor() : this(0, 0L, "", "", "", "")

    @JvmField
    var appId: String? = null
    @JvmField
    var eventName: String? = null
    @JvmField
    var source: String? = null
    @JvmField
    var timestamp: Long = 0
    @JvmField
    var content: org.json.JSONObject? = null
    @JvmField
    var level: Int = 0

    override fun toString(): String {
        return "CallerInfo($packageName, $processName, $versionName, $versionCode, $sdkName, $sdkCode)"
    }

    companion object {
        /**
         * The "H" object of an event the tracker builds: the common device fields of the event
         * (EventDataBuilder.createCommonData) for the tracking app, and the plugin it came from.
         */
        @JvmStatic
        fun buildHeader(eventName: String?, appInfo: app.model.AppInfo, pluginId: String?, config: app.log.TrackConfig): org.json.JSONObject {
            val builder = app.event.EventDataBuilder()
            builder.eventName = eventName
            val header = builder.createCommonData(null)
            header.put("app_id", appInfo.appId)
            header.put("pkg", appInfo.packageName)
            if (!pluginId.isNullOrEmpty()) {
                header.put("plugin_id", pluginId)
            }
            return header
        }
    }
}

/*
 * Holds one tracker's settings and turns them into a flat JSON string for storage beside each
 * cached event, then back again. toJson writes the fields, fromJson reads them into a fresh
 * instance, and matchesAppId compares restored settings with a live tracker by appId alone.
 * accessKey and secretKey are not written, so they are null after a round trip.
 */
package app.model;

import com.xiaomi.onetrack.OneTrack;

import org.json.JSONException;
import org.json.JSONObject;

import android.text.TextUtils;

/**
 * The tracker's app settings: who the events are tracked for and what the tracker may do. Stored
 * with each cached event as JSON (toJson/fromJson), so a restored event finds its tracker again.
 */
public final class AppInfo {
    public String appId;
    public String secondaryAppId;
    public String appKey;
    public String channel;
    public String packageName;
    public String accountKey;
    public String reportName;
    public String region;
    public String accessKey;
    public String secretKey;
    public String customHost;
    /**
     * New instances start in APP mode, but fromJson sets this to null when the stored JSON has no
     * "mode" key.
     */
    public OneTrack.Mode mode = OneTrack.Mode.APP;
    public boolean autoTrackActivityAction;
    public boolean enableLog;
    public boolean enableUpload;
    public boolean enableCache;
    public boolean enableAccount;
    public boolean enableEncryption;
    public boolean useCustomHost;

    public static String toJson(AppInfo info) {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null string field or a null
            // mode is left out of the output rather than written as JSON null.
            json.put("appId", info.appId).put("secondaryAppId", info.secondaryAppId).put("appKey", info.appKey)
                    .put("channel", info.channel).put("packageName", info.packageName).put("accountKey", info.accountKey)
                    .put("reportName", info.reportName).put("region", info.region).put("customHost", info.customHost)
                    .put("mode", info.mode == null ? null : info.mode.name())
                    .put("autoTrackActivityAction", info.autoTrackActivityAction).put("enableLog", info.enableLog)
                    .put("enableUpload", info.enableUpload).put("enableCache", info.enableCache)
                    .put("enableAccount", info.enableAccount).put("enableEncryption", info.enableEncryption)
                    .put("useCustomHost", info.useCustomHost);
            return json.toString();
        } catch (JSONException e) {
            // Only a JSONException from building lands here; the caller then gets null instead of
            // a string.
            return null;
        }
    }

    public static AppInfo fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            AppInfo info = new AppInfo();
            // The null fallback pairs with toJson leaving out null fields: a field that was null
            // before saving is missing from the JSON and comes back as null, not as an empty
            // string.
            info.appId = json.optString("appId", null);
            info.secondaryAppId = json.optString("secondaryAppId", null);
            info.appKey = json.optString("appKey", null);
            info.channel = json.optString("channel", null);
            info.packageName = json.optString("packageName", null);
            info.accountKey = json.optString("accountKey", null);
            info.reportName = json.optString("reportName", null);
            info.region = json.optString("region", null);
            info.customHost = json.optString("customHost", null);
            String mode = json.optString("mode", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException, and the catch
            // below then returns null for the whole object.
            info.mode = mode == null ? null : OneTrack.Mode.valueOf(mode);
            // A missing boolean key reads as false.
            info.autoTrackActivityAction = json.optBoolean("autoTrackActivityAction");
            info.enableLog = json.optBoolean("enableLog");
            info.enableUpload = json.optBoolean("enableUpload");
            info.enableCache = json.optBoolean("enableCache");
            info.enableAccount = json.optBoolean("enableAccount");
            info.enableEncryption = json.optBoolean("enableEncryption");
            info.useCustomHost = json.optBoolean("useCustomHost");
            return info;
        } catch (Exception e) {
            // Null or malformed text also ends here: fromJson(null) fails in the JSONObject
            // constructor and returns null.
            return null;
        }
    }

    /** A stored event belongs to a tracker when both name the same appId. */
    public static boolean matchesAppId(AppInfo a, AppInfo b) {
        // Two settings objects that both have a null appId still match, because TextUtils.equals
        // treats two nulls as equal; a null AppInfo never matches.
        return a != null && b != null && TextUtils.equals(a.appId, b.appId);
    }
}

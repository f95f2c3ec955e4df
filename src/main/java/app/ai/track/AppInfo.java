/*
 * Holds an app's identity (package name, version name and code, and three ai_* strings) and
 * flattens it into an Android Bundle under fixed snake_case keys. DEFAULT is a shared instance
 * whose strings are all empty and whose version code stays 0.
 */
package app.ai.track;

import android.os.Bundle;

public final class AppInfo {

    public static final AppInfo DEFAULT;
    public static volatile boolean initialized = false;
    public String packageName;
    public String appVersionName;
    public long appVersionCode;
    public String aiAppCode;
    public String aiProductCode;
    public String aiAppSignature;

    static {
        AppInfo info = new AppInfo();
        info.packageName = "";
        info.appVersionName = "";
        info.aiAppCode = "";
        info.aiProductCode = "";
        info.aiAppSignature = "";
        DEFAULT = info;
    }

    /** The tracker's app id, which the crash hook reports under (see ValueProvider's reporter). */
    public static String getAppKey() {
        return "YOUR_ONETRACK_APP_ID";
    }

    /**
     * Each field goes in under its own key: null strings stay null in the Bundle, and the version
     * code is stored as a long.
     */
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("package_name", this.packageName);
        b.putString("app_version_name", this.appVersionName);
        b.putLong("app_version_code", this.appVersionCode);
        b.putString("ai_app_code", this.aiAppCode);
        b.putString("ai_product_code", this.aiProductCode);
        b.putString("ai_app_signature", this.aiAppSignature);
        return b;
    }
}

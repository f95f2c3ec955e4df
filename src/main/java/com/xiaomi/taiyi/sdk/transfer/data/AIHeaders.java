/*
 * Holds request and response headers as "ai_" keys in the inherited bundle, with a typed getter
 * and setter for each. The Context constructor fills in the sender's identity: package and process
 * name, uid, pid, app version, SDK code and name, product and the time since boot. Each getter
 * returns a fixed default when its key is absent: "" for strings, -1 for uid, pid and tid, and 0
 * for most numbers. copy() gives a separate headers object, which responses use so they can change
 * fields without touching the request's headers.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;

import com.xiaomi.taiyi.sdk.common.AIVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The headers of a request or response: who sends it (package, process, uid, pid, app and SDK
 * versions), which ability it is for, and the tracking stamps ("track:*") that both sides add.
 */
public class AIHeaders extends AIPackage {
    /**
     * Sender and receiver must use the same key strings, and a value stored under any other key
     * reads as the getter's default.
     */
    private static final String PACKAGE_NAME = "ai_package_name";
    private static final String PROCESS_NAME = "ai_process_name";
    private static final String UID = "ai_uid";
    private static final String PID = "ai_pid";
    private static final String TID = "ai_tid";
    private static final String APP_VERSION_NAME = "ai_app_version_name";
    private static final String APP_VERSION_CODE = "ai_app_version_code";
    private static final String SDK_CODE = "ai_sdk_code";
    private static final String SDK_NAME = "ai_sdk_name";
    private static final String PRODUCT_CODE = "ai_product_code";
    private static final String METHOD = "ai_method";
    private static final String CLIENT_ID = "ai_client_id";
    private static final String ABILITY_API = "ai_ability_api";
    private static final String ABILITY_NAME = "ai_ability_name";
    private static final String ABILITY_VERSION = "ai_ability_version";
    private static final String API_LEVEL = "ai_api_level";
    private static final String TIME = "ai_time";
    private static final String SYS_BOOT_MILLS = "ai_sys_boot_mills";
    private static final String LOCAL_AFFINITY = "ai_local_affinity";

    public AIHeaders() {
        super();
    }

    /** Headers that carry the identity of the given context's app and process. */
    public AIHeaders(Context context) {
        super();
        String packageName = context.getPackageName();
        putString(PACKAGE_NAME, packageName);
        String processName = Application.getProcessName();
        // When getProcessName gives null, the package name stands in for the process name.
        putString(PROCESS_NAME, processName == null ? packageName : processName);
        putInt(UID, Process.myUid());
        putInt(PID, Process.myPid());
        // If the package lookup throws, the version fields are still written as "" and 0, so they
        // are never absent.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            putString(APP_VERSION_NAME, info.versionName == null ? "" : info.versionName);
            putLong(APP_VERSION_CODE, info.getLongVersionCode());
        } catch (Exception e) {
            putString(APP_VERSION_NAME, "");
            putLong(APP_VERSION_CODE, 0L);
        }
        putInt(SDK_CODE, AIVersion.SDK_INT);
        putString(SDK_NAME, AIVersion.SDK_NAME);
        putString(PRODUCT_CODE, Build.PRODUCT);
        // Only the boot-time stamp is set here, so getTime stays 0 until setTime is called.
        putLong(SYS_BOOT_MILLS, SystemClock.elapsedRealtime());
    }

    protected AIHeaders(Parcel in) {
        super(in);
    }

    public static final Creator<AIHeaders> CREATOR = new Creator<AIHeaders>() {
        @Override
        public AIHeaders createFromParcel(Parcel in) {
            return new AIHeaders(in);
        }

        @Override
        public AIHeaders[] newArray(int size) {
            return new AIHeaders[size];
        }
    };

    /** A copy with the same entries. */
    public AIHeaders copy() {
        AIHeaders copy = new AIHeaders();
        // The new object has its own bundle, so setters called on the copy leave the original's
        // entries as they were.
        copy.putAll(bundle);
        return copy;
    }

    public String getPackageName() {
        return getString(PACKAGE_NAME, "");
    }

    public String getProcessName() {
        return getString(PROCESS_NAME, "");
    }

    public int getUid() {
        // The -1 default keeps a missing uid apart from a real uid of 0.
        return getInt(UID, -1);
    }

    public int getPid() {
        return getInt(PID, -1);
    }

    public long getTid() {
        // Only setTid writes this key, so headers built from a Context report -1 until it is set.
        return getLong(TID, -1L);
    }

    public void setTid(long tid) {
        putLong(TID, tid);
    }

    public String getAppVersionName() {
        return getString(APP_VERSION_NAME, "");
    }

    public long getAppVersionCode() {
        return getLong(APP_VERSION_CODE, 0L);
    }

    public int getSdkCode() {
        return getInt(SDK_CODE, AIVersion.VERSION_CODES.INVALID);
    }

    public String getSdkName() {
        return getString(SDK_NAME, "");
    }

    public String getProductCode() {
        return getString(PRODUCT_CODE, "");
    }

    public String getMethod() {
        return getString(METHOD, "");
    }

    public void setMethod(String method) {
        putString(METHOD, method);
    }

    public String getClientId() {
        return getString(CLIENT_ID, "");
    }

    public void setClientId(String clientId) {
        putString(CLIENT_ID, clientId);
    }

    public String getAbilityApi() {
        return getString(ABILITY_API, "");
    }

    public void setAbilityApi(String api) {
        putString(ABILITY_API, api);
    }

    public String getAbilityName() {
        return getString(ABILITY_NAME, "");
    }

    public void setAbilityName(String name) {
        putString(ABILITY_NAME, name);
    }

    public long getAbilityVersion() {
        return getLong(ABILITY_VERSION, 0L);
    }

    public void setAbilityVersion(long version) {
        putLong(ABILITY_VERSION, version);
    }

    public int getApiLevel() {
        return getInt(API_LEVEL, 0);
    }

    public void setApiLevel(int level) {
        putInt(API_LEVEL, level);
    }

    /** Stamps the wall-clock time and the elapsed time since boot of now. */
    public void setTime() {
        // Both stamps are written together, so TIME and SYS_BOOT_MILLS describe the same moment.
        putLong(TIME, System.currentTimeMillis());
        putLong(SYS_BOOT_MILLS, SystemClock.elapsedRealtime());
    }

    public long getTime() {
        return getLong(TIME, 0L);
    }

    /** The stamped wall-clock time, e.g. "2024-05-01 10:20:30.456". */
    public String getFormatTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; an
        // unset time of 0 formats as the epoch in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(getTime()));
    }

    /** SystemClock.elapsedRealtime when these headers were made or last stamped. */
    public long getSysBootMills() {
        return getLong(SYS_BOOT_MILLS, 0L);
    }

    /** Asks to run the ability in the calling process when the detail allows it. */
    public void enableLocalAffinity() {
        // The key is written only here, so headers that never call this method read as false.
        putBoolean(LOCAL_AFFINITY, true);
    }

    public boolean isLocalAffinity() {
        return getBoolean(LOCAL_AFFINITY, false);
    }
}

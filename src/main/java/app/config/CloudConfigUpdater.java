/*
 * Fetches a cloud-controlled ad-monitor policy from a server and applies it, throttled by a
 * persisted next-update time. canRequest allows a request only on non-international builds with a
 * network connection, and only when the next update time has passed or lies more than four days
 * ahead. requestCloudData sends app, device and region parameters in a GET request, hands the
 * response to saveCloudData, and always reschedules the next update for one to four days later.
 * saveCloudData either hands the "adm" policy to AdMonitorExceptionControl or clears it.
 * nextUpdateTime is the state these methods share.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.context.AppUtil;
import app.database.AdMonitorExceptionControl;
import app.log.OaidCache;
import app.log.ConfigHelper;
import app.log.DisableFlags;
import app.log.OneTrackUtil;
import app.log.RegionRules;
import app.log.StorageUtils;
import app.net.HttpClient;
import app.util.Base64Util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 定时更新 云控 客户端配置
 */
public abstract class CloudConfigUpdater {
    static {
        new ConcurrentHashMap<>();
    }

    public static final AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Epoch milliseconds before which canRequest refuses a request; -1 means it has not yet been
     * loaded from preferences or set by a request.
     */
    public static final AtomicLong nextUpdateTime = new AtomicLong(-1);

    public static void saveCloudData(String str) {
        if (!TextUtils.isEmpty(str)) {
            String optString;
            try {
                JSONObject jSONObject = new JSONObject(str);
                // optInt returns 0 for a missing code, so an envelope without a code is accepted
                // like success; any other code leaves the current policy untouched.
                if (jSONObject.optInt("code") != 0) {
                    return;
                }
                optString = jSONObject.optString("result");
                // An empty or "{}" result clears the policy.
                if (TextUtils.isEmpty(optString) || android.text.TextUtils.equals("{}", optString)) {
                    AdMonitorExceptionControl.getInstance().clearPolicy();
                }
            } catch (JSONException e) {
                OneTrackUtil.logWarn("CloudControlClawConfigUpdater", "saveCloudData error: " + e.toString());
                return;
            }
            try {
                if (OneTrackUtil.isValidString(optString) && !DisableFlags.isInternationalBuild()) {
                    JSONObject jSONObject2 = new JSONObject(optString);
                    // The top-level dl value is copied into the adm object so that the policy
                    // parser receives it together with the policy.
                    String optString2 = jSONObject2.optString("dl");
                    JSONObject optJSONObject = jSONObject2.optJSONObject("adm");
                    if (optJSONObject != null) {
                        optJSONObject.put("dl", optString2);
                    }
                    AdMonitorExceptionControl instance = AdMonitorExceptionControl.getInstance();
                    // A result without an adm object clears the existing policy instead of keeping
                    // it.
                    if (optJSONObject != null) {
                        instance.parseAdmPolicy(optJSONObject.toString());
                    } else {
                        instance.clearPolicy();
                    }
                }
            } catch (Exception e2) {
                // Parse or policy errors are logged and swallowed, so the caller never sees them.
                OneTrackUtil.logWarn("CloudControlClawConfigUpdater", "opt net cloud e: " + e2.getMessage());
            }
        }
    }

    public static boolean canRequest() {
        boolean isInternationalBuild = DisableFlags.isInternationalBuild();
        if (isInternationalBuild) {
            OneTrackUtil.logDebug("CloudControlClawConfigUpdater", "isInternationalBuild , return false");
            return false;
        }
        if (!AppUtil.isNetworkConnected()) {
            OneTrackUtil.logError("CloudControlClawConfigUpdater", "net is not connected!");
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        AtomicLong atomicLong = nextUpdateTime;
        // On the first call in a process, the persisted time fills the in-memory value, so the
        // throttle survives a restart; a stored value of -1 leaves it unloaded, and the next call
        // reads preferences again.
        if (atomicLong.get() == -1) {
            long prefLong = OneTrackUtil.getPrefLong("next_update_caught_exception_conf_time");
            if (prefLong != -1) {
                atomicLong.set(prefLong);
            }
        }
        // Example with now = 1,000,000: j = -1 or 900,000 allows a request; j = now + 86,400,000
        // blocks it; j = now + 400,000,000 is above 345,600,000 and allows it.
        long j = atomicLong.get();
        OneTrackUtil.logDebug("CloudControlClawConfigUpdater", "canRequest nextUpdateTime=" + j);
        // A next update time more than four days ahead is treated as stale
        return j < currentTimeMillis || (j - currentTimeMillis) > 345600000L;
    }


    /*
        执行网络请求，获取服务器信息，然后根据国家码，把数据写入本地缓存
     */
    public static void requestCloudData() {
        String str2 = "CloudControlClawConfigUpdater";
        // Does nothing at all, not even rescheduling, when isNotProvisioned returns true.
        if (!DisableFlags.isNotProvisioned(str2)) {
            HashMap<String, String> hashMap = new HashMap<>();
            AtomicLong atomicLong = nextUpdateTime;
            try {
                Context context = AppUtil.getSafeContext();
                hashMap.put("cv", AppUtil.versionName);
                hashMap.put("p", AppUtil.packageName);
                String iDByContext = OaidCache.getOaid(context);
                if (OneTrackUtil.isValidString(iDByContext)) {
                    // The OAID is sent Base64-encoded, and only when it is a valid string.
                    hashMap.put("i", Base64Util.encode(iDByContext));
                }
                // 国家码
                String iso = DisableFlags.getRegion();
                hashMap.put("r", iso);
                Method method = StorageUtils.reflectMethod;
                hashMap.put("m", Build.MODEL);
                hashMap.put("d", Build.VERSION.RELEASE);
                hashMap.put("v", Build.VERSION.INCREMENTAL);
                // The carrier region parameter is derived from the same region code sent as "r".
                hashMap.put("cr", DisableFlags.getCarrierRegion(iso));
                String str3 = ConfigHelper.prefix;
                RegionRules.rules.getClass();
                String sb = ConfigHelper.buildUrl(ConfigHelper.getBaseUrl(), "/api/ex/lastUseful");
                // A GET to /api/ex/lastUseful under the configured base URL, with the map above as
                // parameters.
                String c = HttpClient.request("GET", sb, hashMap, true);
                OneTrackUtil.logDebug(str2, "url:" + sb + " response:" + c);
                // A null or empty response is ignored by saveCloudData.
                saveCloudData(c);
            } catch (Exception e2) {
                OneTrackUtil.logWarn(str2, "requestCloudData error: " + e2.toString());
            } finally {
                try {
                    // Runs in finally, so success and failure alike set the next attempt to now
                    // plus 24 hours plus a random part under 72 hours, from 86,400,000 up to just
                    // under 345,600,000 ms; that stays below canRequest's four-day limit, so a
                    // fresh schedule is not treated as stale.
                    long currentTimeMillis = System.currentTimeMillis() + 86400000 + ((long) (Math.random() * 2.592E8d));
                    atomicLong.set(currentTimeMillis);
                    // Persisted so that canRequest's lazy load picks up the schedule after a
                    // restart.
                    OneTrackUtil.putPrefLong("next_update_caught_exception_conf_time", currentTimeMillis);
                } catch (Exception e3) {
                    OneTrackUtil.logWarn(str2, "nextUpdateTime error: " + e3.toString());
                }
            }
        }
    }
}

/*
 * Builds the JSON bodies attached to monitoring events. A static builder describes a failed ad
 * monitoring record with its error code, message and stack trace. An instance builder collects
 * device, build, app, network and identifier attributes. Both read fields of an AdMonitorRecord
 * and skip the record-specific keys when it is null. The error builder logs failures through
 * OneTrackUtil and returns null, while the common builder lets JSONException reach its caller.
 */
package app.event;

import app.context.AppUtil;
import app.context.CallerInfo;

import app.log.DisableFlags;
import app.log.OaidCache;
import app.log.OneTrackUtil;
import app.log.StorageUtils;
import app.log.SwitchConfig;

import app.model.AdMonitorRecord;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDataBuilder extends CallerInfo {
    /**
     * Returns null instead of throwing when a put fails, so callers must handle a null result. On
     * success, type is adm and retry is 0 in every payload, whatever the input.
     */
    public static JSONObject createErrorData(AdMonitorRecord baseEvent, int code, String msg, Exception e) {
        JSONObject jSONObject;
        try {
            jSONObject = new JSONObject();
            jSONObject.put("type", "adm");
            if (baseEvent != null) {
                jSONObject.put("ad_event", baseEvent.eventName);
                jSONObject.put("ad_pkg", baseEvent.packageName);
                // Stays empty when the url is empty or cannot be parsed, so e_host is still
                // written in those cases.
                String str = "";
                try {
                    try {
                        String str2 = baseEvent.url;
                        if (!TextUtils.isEmpty(str2)) {
                            str = new URL(str2).getHost();
                        }
                    } catch (Exception e2) {
                        OneTrackUtil.logErrorWithThrowable("CaughtAdMExceptionEvent", "getHost error", e2);
                    }
                    jSONObject.put("e_host", str);
                    jSONObject.put("url_index", baseEvent.urlIndex);
                } catch (JSONException e3) {
                    OneTrackUtil.logErrorWithThrowable("CaughtAdMExceptionEvent", "createBusinessData error", e3);
                    return null;
                }
            }
            jSONObject.put("retry", 0);
            jSONObject.put("err_code", code);
            jSONObject.put("err_body", msg);
            if (e != null) {
                // The stack trace is rendered into a string. If that fails, it is only logged, and
                // message below is still written.
                try {
                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    jSONObject.put("exception", stringWriter.toString());
                } catch (Throwable unused) {
                    OneTrackUtil.logError("CaughtAdMExceptionEvent", "printStackTrace error");
                }
                // getMessage can return null, and org.json put with a null value removes the key,
                // so message may be absent from the result.
                jSONObject.put("message", e.getMessage());
            }
        } catch (JSONException e4) {
            OneTrackUtil.logErrorWithThrowable("CaughtAdMExceptionEvent", "createBusinessData error", e4);
            return null;
        }
        return jSONObject;
    }

    /**
     * This is an instance method because it reads the inherited eventName field. Unlike
     * createErrorData, it does not catch JSONException.
     */
    public JSONObject createCommonData(AdMonitorRecord baseEvent) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        Context safeContext = AppUtil.getSafeContext();
        jSONObject.put("event", eventName);
        // Advertising identifiers are included only when logging is enabled: gaid on international
        // builds, oaid otherwise.
        if (OneTrackUtil.logEnabled) {
            if (DisableFlags.isInternationalBuild()) {
                jSONObject.put("gaid", StorageUtils.getGaid(safeContext));
            } else {
                jSONObject.put("oaid", OaidCache.getOaid(safeContext));
            }
        }
        jSONObject.put("instance_id", SwitchConfig.getInstance().getInstanceId());
        Method cachedMethod = StorageUtils.cachedMethod;
        jSONObject.put("mfrs", Build.MANUFACTURER);
        jSONObject.put("model", Build.MODEL);
        jSONObject.put("platform", "Android");
        Class cachedClass = DisableFlags.cachedClass;
        jSONObject.put("miui", Build.VERSION.INCREMENTAL);
        jSONObject.put("ot_mi_os", OneTrackUtil.getSystemProperty("ro.mi.os.version.incremental"));
        jSONObject.put("build", DisableFlags.getBuild());
        jSONObject.put("os_ver", Build.VERSION.RELEASE);
        jSONObject.put("app_ver", AppUtil.versionName);
        // The timestamp is taken in epoch milliseconds when this payload is built, not when it is
        // sent.
        jSONObject.put("e_ts", System.currentTimeMillis());
        jSONObject.put("tz", DisableFlags.getTimeZone());
        jSONObject.put("net", AppUtil.getNetworkType(safeContext).toString());
        jSONObject.put("region", DisableFlags.getRegion());
        jSONObject.put("app_id", "001");
        jSONObject.put("pkg", AppUtil.packageName);
        jSONObject.put("market_name", StorageUtils.getProperty("ro.product.marketname"));
        jSONObject.put("ot_xms_os", StorageUtils.getXmsOs());
        // Record identifiers are added only when a record is supplied.
        if (baseEvent != null) {
            jSONObject.put("ot_event_id", baseEvent.otEventId);
            jSONObject.put("ot_url_count", baseEvent.urlCount);
        }
        return jSONObject;
    }
}

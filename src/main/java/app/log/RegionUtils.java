/*
 * Builds region-related telemetry values from DisableFlags. The attribute builders return the
 * device region and, for codes found in euRegions, an "area" of "EU". The topic builders join a
 * prefix, the given name and the DisableFlags topic suffix. The JSON and map builders apply the
 * same region rules but fail differently: the JSON one returns an empty string, while the map one
 * returns whatever it had filled.
 */
package app.log;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public abstract class RegionUtils {
    public static final HashSet euRegions = new HashSet<>(Arrays.asList(new String[]{"AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "EL", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL",
            "PT", "RO", "SK", "SI", "ES", "SE", "UK", "GB"}));
    public static final HashSet restrictedRegions = new HashSet<>(Arrays.asList(new String[]{"CN", "RU", "CU", "IR", "KP", "SD", "SY",
            "TR"}));

    public static String getDefaultAttributesJson() {
        try {
            String region = DisableFlags.getRegion();
            JSONObject jSONObject = new JSONObject();
            if (!TextUtils.isEmpty(region)) {
                jSONObject.put("region", region);
                // Membership is tested on the upper-cased code while the stored region keeps its
                // original case, so region "fr" gives {"region":"fr","area":"EU"}.
                if (euRegions.contains(region.toUpperCase())) {
                    jSONObject.put("area", "EU");
                }
            }
            return jSONObject.toString();
        } catch (Exception e) {
            OneTrackUtil.logDebug("Constants", "getDefaultAttributes exception:" + e.getMessage());
            return "";
        }
    }

    public static String getDefaultTopic(String str) {
        if (OneTrackUtil.logEnabled) {
            OneTrackUtil.logDebug("Constants", "getDefaultTopic\uff1aot_" + str + "_" + DisableFlags.getTopicSuffix());
        }
        // With str "crash" the topic is "ot_crash_" followed by the suffix, and a null str becomes
        // the text "null" through string concatenation.
        return "ot_" + str + "_" + DisableFlags.getTopicSuffix();
    }

    public static String getPhoneTopic(String str) {
        return "phone_" + str + "_" + DisableFlags.getTopicSuffix();
    }

    public static HashMap getDefaultAttributesMap() {
        HashMap hashMap = new HashMap();
        try {
            String region = DisableFlags.getRegion();
            if (!TextUtils.isEmpty(region)) {
                hashMap.put("region", region);
                // The same upper-case test as in getDefaultAttributesJson applies here, so both
                // forms agree for any region code.
                if (euRegions.contains(region.toUpperCase())) {
                    hashMap.put("area", "EU");
                }
            }
            return hashMap;
        } catch (Exception e) {
            OneTrackUtil.logDebug("Constants", "getDefaultAttributes exception:" + e.getMessage());
            return hashMap;
        }
    }
}

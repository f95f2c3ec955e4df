package app.log;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The per-region server rules. The built-in rule sets are not part of this source, so their
 * sources are empty; rules saved from the cloud config (pref "region_rul", region -> rules
 * object) are loaded over them.
 */
public final class RegionServerRules {
    public static final String firstRulesSource = "";
    public static final String secondRulesSource = "";
    public static final String thirdRulesSource = "";
    public static final String fourthRulesSource = "";
    public static final String fifthRulesSource = "";
    public static final String sixthRulesSource = "";
    public static final String seventhRulesSource = "";
    public static final String eighthRulesSource = "";
    public static final String ninthRulesSource = "";
    public static final String tenthRulesSource = "";
    public static ConcurrentHashMap<String, String> firstRules, secondRules, thirdRules, fourthRules, fifthRules,
            sixthRules, seventhRules, eighthRules, ninthRules, tenthRules;
    public static final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> rulesByRegion = new ConcurrentHashMap<>();

    /** A rules object (name -> value) as a map; empty for empty or malformed text. */
    public static ConcurrentHashMap<String, String> parseRules(String source) {
        ConcurrentHashMap<String, String> rules = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(source)) {
            return rules;
        }
        try {
            JSONObject json = new JSONObject(source);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                rules.put(key, json.optString(key));
            }
        } catch (Exception e) {
            OneTrackUtil.logDebug("RegionServerRules", "parseRules error: " + e.getMessage());
        }
        return rules;
    }

    public void loadRules(JSONObject json) {
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String region = it.next();
            JSONObject rules = json.optJSONObject(region);
            if (rules != null) {
                rulesByRegion.put(region, parseRules(rules.toString()));
            }
        }
    }
}

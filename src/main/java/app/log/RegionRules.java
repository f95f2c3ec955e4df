/*
 * Builds one shared RegionServerRules instance when the class loads. Ten rule tables are parsed
 * from their sources, and two of them are put into the shared rulesByRegion map under the region
 * codes "IN" and "RU". Any rules saved in preferences under "region_rul" are then loaded into the
 * instance, which is published through the static field rules only after all these steps.
 */
package app.log;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegionRules {
    public static final RegionServerRules rules;

    static {
        RegionServerRules serverRules = new RegionServerRules();
        RegionServerRules.firstRules = RegionServerRules.parseRules(RegionServerRules.firstRulesSource);
        RegionServerRules.secondRules = RegionServerRules.parseRules(RegionServerRules.secondRulesSource);
        RegionServerRules.thirdRules = RegionServerRules.parseRules(RegionServerRules.thirdRulesSource);
        RegionServerRules.fourthRules = RegionServerRules.parseRules(RegionServerRules.fourthRulesSource);
        RegionServerRules.fifthRules = RegionServerRules.parseRules(RegionServerRules.fifthRulesSource);
        RegionServerRules.sixthRules = RegionServerRules.parseRules(RegionServerRules.sixthRulesSource);
        RegionServerRules.seventhRules = RegionServerRules.parseRules(RegionServerRules.seventhRulesSource);
        RegionServerRules.eighthRules = RegionServerRules.parseRules(RegionServerRules.eighthRulesSource);
        RegionServerRules.ninthRules = RegionServerRules.parseRules(RegionServerRules.ninthRulesSource);
        RegionServerRules.tenthRules = RegionServerRules.parseRules(RegionServerRules.tenthRulesSource);
        ConcurrentHashMap rulesByRegion = RegionServerRules.rulesByRegion;
        rulesByRegion.put("IN", RegionServerRules.fourthRules);
        rulesByRegion.put("RU", RegionServerRules.thirdRules);
        // Load rules saved under "region_rul", if any
        try {
            String prefString = OneTrackUtil.getPrefString("region_rul");
            if (!TextUtils.isEmpty(prefString)) {
                // If the saved string cannot be parsed, the JSONException is caught and printed,
                // and initialization still finishes with rules assigned.
                serverRules.loadRules(new JSONObject(prefString));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Because rules is assigned last, code that reads the field sees the instance only after
        // the saved rules have been applied.
        rules = serverRules;
    }

    /**
     * The server that a component's encoded default address stands for: the configured telemetry
     * server (ConfigHelper). The encoded default itself is not read.
     */
    public static String getConfig(byte[] encodedDefault) {
        return ConfigHelper.getBaseUrl();
    }
}

package app.log;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RegionRules {
    public static final TrackManager rules;

    static {
        TrackManager trackManager = new TrackManager();
        // All ten rule sets are parsed before any region is mapped, so the map never holds an
        // unparsed set.
        TrackManager.firstRules = TrackManager.parseRules(TrackManager.firstRulesSource);
        TrackManager.secondRules = TrackManager.parseRules(TrackManager.secondRulesSource);
        TrackManager.thirdRules = TrackManager.parseRules(TrackManager.thirdRulesSource);
        TrackManager.fourthRules = TrackManager.parseRules(TrackManager.fourthRulesSource);
        TrackManager.fifthRules = TrackManager.parseRules(TrackManager.fifthRulesSource);
        TrackManager.sixthRules = TrackManager.parseRules(TrackManager.sixthRulesSource);
        TrackManager.seventhRules = TrackManager.parseRules(TrackManager.seventhRulesSource);
        TrackManager.eighthRules = TrackManager.parseRules(TrackManager.eighthRulesSource);
        TrackManager.ninthRules = TrackManager.parseRules(TrackManager.ninthRulesSource);
        TrackManager.tenthRules = TrackManager.parseRules(TrackManager.tenthRulesSource);
        ConcurrentHashMap rulesByRegion = TrackManager.rulesByRegion;
        rulesByRegion.put("IN", TrackManager.fourthRules);
        rulesByRegion.put("RU", TrackManager.thirdRules);
        // Load rules saved under "region_rul", if any
        try {
            String prefString = OneTrackUtil.getPrefString("region_rul");
            if (!TextUtils.isEmpty(prefString)) {
                trackManager.loadRules(new JSONObject(prefString));
            }
        } catch (JSONException e) {
            // Malformed saved JSON is only printed, which leaves the built-in rules in place.
            e.printStackTrace();
        }
        rules = trackManager;
    }

    /**
     * The server that a component's encoded default address stands for: the configured telemetry
     * server (ConfigHelper). The encoded default itself is not read.
     */
    public static String getConfig(byte[] encodedDefault) {
        return ConfigHelper.getBaseUrl();
    }
}

package com.xiaomi.taiyi.sdk.base.data;

import com.xiaomi.taiyi.sdk.transfer.data.AIBody;
import com.xiaomi.taiyi.sdk.transfer.data.AIResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What an ability needs to be loaded: its config, the configs that it chains or inherits
 * (by name), the installed resources (by id), the code of its state, whether it may run in the
 * caller's process, and the service that runs it. The app fills it into a response body; the SDK
 * parses it back.
 */
public class AIDetail {
    private static final String CONFIG = "ai_config_json";
    private static final String CONFIGS = "ai_detail_config_list";
    private static final String RESOURCES = "ai_detail_resource_list";
    private static final String CODE = "ai_detail_code";
    private static final String NAME = "ai_detail_name";
    private static final String ALLOW_INTERNAL = "ai_allow_internal";
    private static final String AVAILABLE = "ai_available";

    public final String api;
    public String name = "";
    public AIConfig config;
    public Map<String, AIConfig> configs = new HashMap<>();
    public HashMap<String, AIResource> resources = new HashMap<>();
    public int code;
    public boolean allowInternal;
    /** The body that this detail was written into, or read from. */
    public AIBody result;
    public ServiceInfo service;

    public AIDetail(String api) {
        this.api = api == null ? "" : api;
    }

    /** The api has a config, or a reason why it has none yet. */
    public boolean isSupport() {
        return config != null || code != 0;
    }

    /** The app marked the ability ready to load (enabled, resources in place). */
    public boolean isAvailable() {
        return result != null && result.getBoolean(AVAILABLE, false);
    }

    public int type() {
        return config == null ? AIConfig.TYPE_UNKNOWN : config.getType();
    }

    /** The config of this detail, or of its chained configs, that serves api. */
    public AIConfig findByApi(String api) {
        if (config != null && config.getApi().equals(api)) return config;
        for (AIConfig one : configs.values()) {
            if (one.getApi().equals(api)) return one;
        }
        return null;
    }

    /** Writes this detail into body, where parse reads it back. */
    public void fill(AIBody body) {
        if (config != null) body.putString(CONFIG, config.getJsonSource());
        ArrayList<String> configList = new ArrayList<>();
        for (AIConfig one : configs.values()) configList.add(one.getJsonSource());
        body.putStringArrayList(CONFIGS, configList);
        ArrayList<String> resourceList = new ArrayList<>();
        for (AIResource one : resources.values()) resourceList.add(one.toJson());
        body.putStringArrayList(RESOURCES, resourceList);
        body.putInt(CODE, code);
        body.putString(NAME, name);
        body.putBoolean(ALLOW_INTERNAL, allowInternal);
        if (service != null) service.fill(body);
    }

    /**
     * The detail that the app wrote into the response, or null when the provider could not be
     * asked or refused the caller (codes 10100 to 10299).
     */
    public static AIDetail parse(String api, AIResponse response) {
        int responseCode = response.getCode();
        if (responseCode >= 10100 && responseCode < 10300) return null;
        AIBody body = response.getBody();
        AIDetail detail = new AIDetail(api);
        detail.result = body;
        detail.code = responseCode != 0 ? responseCode : body.getInt(CODE, 0);
        String json = body.getString(CONFIG, "");
        if (json != null && !json.isEmpty()) detail.config = AIConfig.fromJson(json);
        ArrayList<String> configList = body.getStringArrayList(CONFIGS, new ArrayList<>());
        for (String one : configList) {
            AIConfig parsed = AIConfig.fromJson(one);
            if (parsed != null) detail.configs.put(parsed.getName(), parsed);
        }
        ArrayList<String> resourceList = body.getStringArrayList(RESOURCES, new ArrayList<>());
        for (String one : resourceList) {
            AIResource parsed = AIResource.fromJson(one);
            if (parsed != null) detail.resources.put(parsed.getId(), parsed);
        }
        detail.name = body.getString(NAME, detail.config == null ? "" : detail.config.getName());
        detail.allowInternal = body.getBoolean(ALLOW_INTERNAL, false);
        detail.service = ServiceInfo.parse(body);
        return detail;
    }

    @Override
    public String toString() {
        return "AIDetail(" + api + ", " + name + ", " + code + ", " + config + ")";
    }
}

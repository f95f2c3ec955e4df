package widget;

import org.json.JSONObject;

/**
 * A PubSub access token as the token server answers it: {"code":0,"data":{"access_token":..,
 * "expires_in":<seconds>}} (the fields may also stand at the top level). localTime is when it was
 * received; json is the answer with that time added, which is what gets stored.
 */
public final class PubSubToken {
    public int code = -1;
    public String token;
    public int expiresIn;
    public long localTime;
    public String json;
    /** Set after the server refused the token (401). */
    public boolean tokenInvalid;

    public String getAccessToken() {
        return token;
    }

    public static PubSubToken parse(String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(response);
            JSONObject data = root.optJSONObject("data");
            JSONObject source = data != null ? data : root;
            PubSubToken config = new PubSubToken();
            config.code = root.optInt("code", -1);
            config.token = source.optString("access_token", null);
            config.expiresIn = source.optInt("expires_in", 0);
            config.localTime = root.optLong("local_time", System.currentTimeMillis());
            root.put("local_time", config.localTime);
            config.json = root.toString();
            return config;
        } catch (Exception e) {
            return null;
        }
    }
}

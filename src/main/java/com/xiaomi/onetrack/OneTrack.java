package com.xiaomi.onetrack;

/**
 * Names the tracker sends with its events.
 */
public final class OneTrack {
    /** How the tracker is used; this app tracks as an app. */
    public enum Mode {
        APP
    }

    /** The network an event was tracked on ("net" of the header). */
    public enum NetType {
        NOT_CONNECTED, UNKNOWN, WIFI, ETHERNET, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G
    }
}

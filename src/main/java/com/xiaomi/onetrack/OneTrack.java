package com.xiaomi.onetrack;

/**
 * Names the tracker sends with its events.
 */
public final class OneTrack {
    /** The network an event was tracked on ("net" of the header). */
    public enum NetType {
        NOT_CONNECTED, UNKNOWN, WIFI, ETHERNET, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G
    }
}

package com.xiaomi.onetrack;

/**
 * How the tracker is used; this app tracks as an app.
 */
public enum OneTrack$Mode {
    APP
}

/*
 * Mutable pair of a BaseOneTrackImp and an AppInfo, held in cacheTasks.
 */
package com.xiaomi.onetrack.cache;

import app.model.AppInfo;
import app.runtime.BaseOneTrackImp;

public final class TaskHolder {
    public BaseOneTrackImp eventCache;
    public AppInfo eventStore;
}

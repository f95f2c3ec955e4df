/*
 * Subclass of AIAbility that only forwards a context and a package name to its parent constructor.
 */
package com.xiaomi.aiservice.download;

import android.content.Context;

import com.xiaomi.taiyi.sdk.core.AIAbility;

public final class DownloadAbility extends AIAbility {
    public DownloadAbility(Context context, String packageName) {
        super(context, packageName);
    }
}

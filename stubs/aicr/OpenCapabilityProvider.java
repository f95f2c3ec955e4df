// Stand-in for the AICR app's OpenCapabilityProvider (another app: package com.xiaomi.aicr, authority
// com.xiaomi.aicr.provider.OpenCapabilityProvider), which keeps the user's consent to the privacy terms
// of the AI capabilities (CTA). "check_cta_agreed" answers check_cta_switch: whether the user agreed.
// "common_request_cta" asks the user when they have not agreed yet and answers "Status": 0 once they
// agree, 1 when they refuse. The real app asks with a dialog; here the answer the user gives is set
// beforehand (answer). Registered by the tests (Robolectric.setupContentProvider) with the package
// installed at a version of 200 or more, as SystemUtils.callProvider requires.
package aicr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class OpenCapabilityProvider extends ContentProvider {
    public static final String AUTHORITY = "com.xiaomi.aicr.provider.OpenCapabilityProvider";

    /** What the user answers when asked. */
    public volatile boolean answer;
    private volatile boolean agreed;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "check_cta_agreed":
                result.putBoolean("check_cta_switch", agreed);
                return result;
            case "common_request_cta":
                if (!agreed) {
                    agreed = answer;
                }
                result.putInt("Status", agreed ? 0 : 1);
                return result;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

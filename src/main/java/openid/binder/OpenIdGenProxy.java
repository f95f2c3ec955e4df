/*
 * Wraps a remote IBinder as an OpenIdV2, returning it from asBinder.
 */
package openid.binder;

import android.os.IBinder;

public final class OpenIdGenProxy implements OpenIdV2 {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}

/*
 * Wraps a remote IBinder as an OpenIdService, returning it from asBinder.
 */
package openid.binder;

import android.os.IBinder;

public final class OpenIdProxy implements OpenIdService {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}

/*
 * Converts an IBinder into an OpenIdService: a same-process OpenIdService under the descriptor is
 * returned as is, otherwise a fresh proxy wraps the binder; a null binder throws on the lookup.
 */
package openid.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class OpenIdStub extends Binder implements OpenIdService {
    public static OpenIdService asInterface(IBinder binder) {
        IInterface iInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
        if (iInterface != null && iInterface instanceof OpenIdService) {
            return (OpenIdService) iInterface;
        }
        OpenIdProxy proxy = new OpenIdProxy();
        proxy.remote = binder;
        return proxy;
    }
}

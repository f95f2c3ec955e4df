/*
 * Converts an IBinder into an OpenIdV2: a same-process OpenIdV2 registered under the descriptor is
 * returned as is, otherwise a new proxy wraps the binder.
 */
package openid.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class OpenIdGenStub extends Binder implements OpenIdV2 {
    public static OpenIdV2 asInterface(IBinder binder) {
        IInterface iInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
        if (iInterface != null && iInterface instanceof OpenIdV2) {
            return (OpenIdV2) iInterface;
        }
        OpenIdGenProxy proxy = new OpenIdGenProxy();
        proxy.remote = binder;
        return proxy;
    }
}

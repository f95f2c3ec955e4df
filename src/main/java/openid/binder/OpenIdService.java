package openid.binder;

import android.os.IInterface;

/**
 * The open-id service ("com.heytap.openid.IOpenID") as this app sees it: a binder interface whose
 * calls are made by hand on the proxy's remote binder.
 */
public interface OpenIdService extends IInterface {
}

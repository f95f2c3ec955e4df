/*
 * Declares no methods beyond IInterface, so implementors only supply asBinder.
 */
package openid.binder;

import android.os.IInterface;

public interface OpenIdV2 extends IInterface {
}

package app.ipc;

import android.os.Binder;

/**
 * An abstract Binder that is also a binder interface (IInterface); subclasses supply the behaviour.
 */
public abstract class IdProviderStub extends Binder implements android.os.IInterface {
    public static final int transactionCode = 0;

}

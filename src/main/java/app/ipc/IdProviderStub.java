package app.ipc;

import android.os.Binder;

/**
 * An abstract Binder that is also a TrackTask; subclasses supply the behaviour.
 */
public abstract class IdProviderStub extends Binder implements TrackTask {
    public static final int transactionCode = 0;

}

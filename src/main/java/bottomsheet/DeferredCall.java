/*
 * Packages a call and its arguments as a Runnable so it can run later, either on a
 * BottomSheetBehavior or on a profile-installer diagnostics callback.
 */
package bottomsheet;

import android.view.View;

import java.io.Serializable;

import miuix.bottomsheet.BottomSheetBehavior;

public final class DeferredCall implements Runnable {
    public final Object target;
    public final Object argument;
    public final int index;
    public final int kind;

    /**
     * Kind 0 calls q on the behavior with the view and the index.
     */
    public DeferredCall(int index, View argument, BottomSheetBehavior target) {
        kind = 0;
        this.target = target;
        this.argument = argument;
        this.index = index;
    }

    /**
     * Kind 1 passes index and argument to the diagnostics callback target (onResult).
     */
    public DeferredCall(androidx.profileinstaller.ProfileInstallDiagnostics target, int index, Serializable argument) {
        kind = 1;
        this.target = target;
        this.index = index;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Any kind other than 0 takes the diagnostics branch.
        switch (kind) {
            case 0:
                ((BottomSheetBehavior) target).q((View) argument, index);
                break;
            default:
                ((androidx.profileinstaller.ProfileInstallDiagnostics) target).onResult(index, (Serializable) argument);
                break;
        }
    }
}

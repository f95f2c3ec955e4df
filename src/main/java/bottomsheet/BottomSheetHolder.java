/*
 * Immutable bundle of a bottom sheet behavior, its view and an enabled flag, set once in the
 * constructor.
 */
package bottomsheet;

import android.view.View;

import miuix.bottomsheet.BottomSheetBehavior;

public final class BottomSheetHolder {

    public final BottomSheetBehavior behavior;
    public final View view;
    public final boolean enabled;

    public BottomSheetHolder(BottomSheetBehavior behavior, View view, boolean enabled) {
        this.behavior = behavior;
        this.view = view;
        this.enabled = enabled;
    }
}

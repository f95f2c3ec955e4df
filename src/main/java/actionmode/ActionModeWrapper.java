package actionmode;

import android.content.Context;

import androidx.appcompat.view.SupportActionModeWrapper;

/** A framework ActionMode in front of one of the app's action modes, kept as wrappedMode. */
public class ActionModeWrapper extends SupportActionModeWrapper {
    public final SupportActionMode wrappedMode;

    public ActionModeWrapper(Context context, SupportActionMode mode) {
        super(context, mode);
        this.wrappedMode = mode;
    }
}

package ui.popup;

import android.content.Context;

/** Popup helper of a list popup, made for the (possibly themed) context the popup shows in. */
public class PopupHelper {
    public final Context context;

    public PopupHelper(Context context) {
        this.context = context;
    }
}

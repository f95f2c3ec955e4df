/*
 * Adds nothing to BaseDialog and passes the context and flag through.
 */
package contextmenu;

import dialog.BaseDialog;

import android.content.Context;

public final class MenuDialog extends BaseDialog {
    public MenuDialog(Context context, boolean flag) {
        super(context, flag);
    }
}

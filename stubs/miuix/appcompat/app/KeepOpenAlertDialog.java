// Stand-in for miuix.appcompat.app.KeepOpenAlertDialog, the miuix AlertDialog (MIUI UI library, not served): a
// platform AlertDialog filled by the builder AlertDialogBuilder (title, message, custom view, two buttons). As in the
// miuix dialog, a button click only calls its listener; the listener dismisses the dialog if it wants.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

public class KeepOpenAlertDialog extends android.app.AlertDialog {
    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

    public KeepOpenAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Sets a button (BUTTON_POSITIVE/NEGATIVE/NEUTRAL) whose click leaves dismissing to the listener. */
    void setButtonKeepOpen(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        buttonListeners[-which - 1] = listener;
        setButton(which, text, (DialogInterface.OnClickListener) null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (int i = 0; i < buttonListeners.length; i++) {
            final int which = -i - 1;
            final DialogInterface.OnClickListener listener = buttonListeners[i];
            Button button = getButton(which);
            if (button != null) {
                button.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClick(this, which);
                    }
                });
            }
        }
    }
}

/*
 * Turns a dialog button click into a host callback chosen by kind. Kinds 0, 2 and 5 dismiss the
 * dialog and then call onCancel. Kind 3 calls onConfirm and leaves the dialog open, and every
 * other kind dismisses and then calls onConfirm. The which argument is never read, so an instance
 * reacts the same way whichever button it is attached to.
 */
package app.download.dialog;

import app.config.PubSubConfigManager;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PubSubConfigManager host;

    public DialogButtonListener(PubSubConfigManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // The null check skips only the dismiss, so the host callback still runs when no
                // dialog is passed.
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onCancel();
                return;
            case 1:
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onConfirm();
                return;
            case 2:
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onCancel();
                return;
            // Kind 3 leaves the dialog showing, so closing it is left to the host's onConfirm.
            case 3:
                this.host.onConfirm();
                return;
            case 4:
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onConfirm();
                return;
            case 5:
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onCancel();
                return;
            default:
                if (dialog != null) {
                    dialog.dismiss();
                }
                this.host.onConfirm();
                return;
        }
    }
}

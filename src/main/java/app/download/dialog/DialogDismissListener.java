/*
 * Forwards a dialog dismissal to host.onDismiss. Every kind, the default included, makes that same
 * call and the dialog argument is never read, so kind does not change what happens.
 */
package app.download.dialog;

import app.config.PubSubConfigManager;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final PubSubConfigManager host;

    public DialogDismissListener(PubSubConfigManager host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                this.host.onDismiss();
                return;
            case 1:
                this.host.onDismiss();
                return;
            case 2:
                this.host.onDismiss();
                return;
            default:
                this.host.onDismiss();
                return;
        }
    }
}

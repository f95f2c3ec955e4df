// Stand-in for miuix.appcompat.app.k_2, the miuix AlertDialog.Builder (MIUI UI library, not served):
// collects title (l/m), message (f/g), custom view (n), negative (h) and positive (k) buttons and the
// dismiss listener (i); c() makes the dialog non-cancelable; a() creates the KeepOpenAlertDialog dialog. The callers
// give h the button that cancels and k the one that goes on (a one-button dialog has only k).
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class k_2 {
    private final Context context;
    private final int themeResId;
    private CharSequence title;
    private CharSequence message;
    private View view;
    private boolean cancelable = true;
    private CharSequence positiveText;
    private DialogInterface.OnClickListener positiveListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnDismissListener dismissListener;

    public k_2(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public k_2 l(int titleId) {
        this.title = context.getText(titleId);
        return this;
    }

    public k_2 m(CharSequence title) {
        this.title = title;
        return this;
    }

    public k_2 f(int messageId) {
        this.message = context.getText(messageId);
        return this;
    }

    public k_2 g(CharSequence message) {
        this.message = message;
        return this;
    }

    public k_2 n(View view) {
        this.view = view;
        return this;
    }

    public k_2 c() {
        this.cancelable = false;
        return this;
    }

    public k_2 h(int textId, DialogInterface.OnClickListener listener) {
        this.negativeText = context.getText(textId);
        this.negativeListener = listener;
        return this;
    }

    public k_2 k(int textId, DialogInterface.OnClickListener listener) {
        this.positiveText = context.getText(textId);
        this.positiveListener = listener;
        return this;
    }

    public k_2 i(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public KeepOpenAlertDialog a() {
        KeepOpenAlertDialog dialog = new KeepOpenAlertDialog(context, themeResId);
        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (view != null) {
            dialog.setView(view);
        }
        if (positiveText != null) {
            dialog.setButtonKeepOpen(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        }
        if (negativeText != null) {
            dialog.setButtonKeepOpen(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }
}

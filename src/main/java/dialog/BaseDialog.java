package dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog; cancelable tells whether back and outside taps may close it.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }
}

// Stand-in for miuix.internal.widget.ActionSheetRootView (MIUI UI library, not served): the root view of an action sheet popup.
package miuix.internal.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionSheetRootView extends FrameLayout {
    public ActionSheetRootView(Context context) {
        super(context);
    }
}

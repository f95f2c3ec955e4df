// Stand-in for miuix.appcompat.widget.ListPopupWindow (MIUI UI library, not served): the miuix list popup window; C and E are its
// outside-touch and animation switches, contentFrame the content view that gets accessibility events.
package miuix.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class ListPopupWindow extends PopupWindow {
    public boolean C;
    public boolean E;
    public View contentFrame;

    public ListPopupWindow(Context context, View anchor) {
        super(context);
        contentFrame = new FrameLayout(context);
        setContentView(contentFrame);
    }
}

// Stand-in for miuix.appcompat.internal.app.widget.ActionBarOverlayLayout (MIUI UI library, not served): the root layout of a miuix
// activity: j is the window callback, I and H the open submenu dialog and its menu; o(top, left)
// moves the content to the given top.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import panelmenu.SubMenuDialog;

public class ActionBarOverlayLayout extends FrameLayout {
    public Window.Callback j;
    public SubMenuDialog I;
    public Object H;

    public ActionBarOverlayLayout(Context context) {
        super(context);
    }

    public ActionBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the content child to top, offset by left, and lays out again. */
    public void o(int top, int left) {
        View content = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        if (content != null) {
            content.setTranslationY(top - content.getTop());
            content.setTranslationX(left);
        }
    }
}

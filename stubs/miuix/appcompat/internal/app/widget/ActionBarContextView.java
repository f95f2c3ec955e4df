// Stand-in for miuix.appcompat.internal.app.widget.ActionBarContextView (MIUI UI library, not served): the action-mode bar; p(view)
// closes it (hides it).
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ActionBarContextView extends FrameLayout {
    public ActionBarContextView(Context context) {
        super(context);
    }

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void p(ActionBarContextView view) {
        view.setVisibility(View.GONE);
    }
}

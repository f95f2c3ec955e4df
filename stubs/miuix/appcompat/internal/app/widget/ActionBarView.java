// Stand-in for miuix.appcompat.internal.app.widget.ActionBarView (MIUI UI library, not served): the action bar; r0 is set while its
// collapse animation runs.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ActionBarView extends FrameLayout {
    public boolean r0;

    public ActionBarView(Context context) {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

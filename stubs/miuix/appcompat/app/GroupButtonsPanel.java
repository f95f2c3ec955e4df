// Stand-in for miuix.appcompat.app.GroupButtonsPanel (MIUI UI library, not served): the button bar of
// a miuix dialog; h keeps the runnable that pads it above the navigation bar.
package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GroupButtonsPanel extends LinearLayout {
    public Runnable h;

    public GroupButtonsPanel(Context context) {
        super(context);
    }

    public GroupButtonsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

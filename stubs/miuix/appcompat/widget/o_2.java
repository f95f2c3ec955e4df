// Stand-in for miuix.appcompat.widget.o_2 (MIUI UI library, not served): the miuix list popup window; C and E are its
// outside-touch and animation switches, R the content view that gets accessibility events.
package miuix.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class o_2 extends PopupWindow {
    public boolean C;
    public boolean E;
    public View R;

    public o_2(Context context, View anchor) {
        super(context);
        R = new FrameLayout(context);
        setContentView(R);
    }
}

// Stand-in for c2.a_2, an obfuscated miuix layout policy (MIUI UI library, not served): where an
// action sheet or bottom sheet sits (f its anchor view, g its arrow, p its position) and how much room
// the window insets leave it (i and n the start/end and top/bottom paddings, j the usable width).
package c2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import miuix.internal.widget.ActionSheet;
import miuix.internal.widget.ActionSheetRootView;

public interface a_2 {
    View f();

    ActionSheet.ArrowMode g();

    int[] i(Context context, WindowInsets insets);

    int j(Context context, int width, WindowInsets insets);

    int[] n(Context context, WindowInsets insets);

    Point p(Rect displayFrame, Point anchorPoint, Point arrowSize, ActionSheetRootView rootView);
}

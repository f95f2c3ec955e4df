// Stand-in for c2.SheetLayoutPolicy, an obfuscated miuix layout policy (MIUI UI library, not served): where an
// action sheet or bottom sheet sits (anchorView, its arrowMode, its position) and how much room
// the window insets leave it (sidePaddings and verticalPaddings the start/end and top/bottom
// paddings, contentWidth the width left after the side paddings).
package c2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import miuix.internal.widget.ActionSheet;
import miuix.internal.widget.ActionSheetRootView;

public interface SheetLayoutPolicy {
    View anchorView();

    ActionSheet.ArrowMode arrowMode();

    int[] sidePaddings(Context context, WindowInsets insets);

    int contentWidth(Context context, int width, WindowInsets insets);

    int[] verticalPaddings(Context context, WindowInsets insets);

    Point position(Rect displayFrame, Point anchorPoint, Point arrowSize, ActionSheetRootView rootView);
}

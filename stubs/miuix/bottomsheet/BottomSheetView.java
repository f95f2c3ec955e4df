// Stand-in for miuix.bottomsheet.BottomSheetView (MIUI UI library, not served): the sheet panel; p holds its material tokens, u the
// dark-mode override (1 dark, other positive light, else the theme), m and r the light and dark
// backgrounds.
package miuix.bottomsheet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import miuix.core.util.MaterialTokenHolder;

public class BottomSheetView extends FrameLayout {
    public MaterialTokenHolder p;
    public int u;
    public Drawable m;
    public Drawable r;

    public BottomSheetView(Context context) {
        super(context);
    }

    public BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

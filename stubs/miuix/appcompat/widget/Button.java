// Stand-in for miuix.appcompat.widget.Button (MIUI UI library, not served): the miuix button; h holds its material tokens, d whether it
// follows the dark theme, k whether it is dimmed (background alpha 0).
package miuix.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import miuix.core.util.MaterialTokenHolder;

public class Button extends android.widget.Button {
    public MaterialTokenHolder h;
    public boolean d;
    public boolean k;

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

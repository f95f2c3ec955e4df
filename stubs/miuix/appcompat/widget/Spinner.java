// Stand-in for miuix.appcompat.widget.Spinner (MIUI UI library, not served): the miuix spinner; b is the
// position to restore once the adapter is set.
package miuix.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner extends android.widget.Spinner {
    public int b = -1;

    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for miuix.appcompat.internal.view.ColorTransitionTextView (MIUI UI library, not served): a title text view of the action
// bar whose colour follows the bar's expand state.
package miuix.appcompat.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColorTransitionTextView extends TextView {
    public ColorTransitionTextView(Context context) {
        super(context);
    }

    public ColorTransitionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

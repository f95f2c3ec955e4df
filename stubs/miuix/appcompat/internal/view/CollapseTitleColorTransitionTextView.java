// Stand-in for miuix.appcompat.internal.view.CollapseTitleColorTransitionTextView (MIUI UI library, not served): the collapsed title
// of the action bar.
package miuix.appcompat.internal.view;

import android.content.Context;
import android.util.AttributeSet;

public class CollapseTitleColorTransitionTextView extends ColorTransitionTextView {
    public CollapseTitleColorTransitionTextView(Context context) {
        super(context);
    }

    public CollapseTitleColorTransitionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for miuix.appcompat.internal.app.widget.ActionBarContainer (MIUI UI library, not served): the action bar's container; in search
// mode it follows the coordinated Y offset of the content.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ActionBarContainer extends FrameLayout {
    public ActionBarContainer(Context context) {
        super(context);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCoordinatedOffsetYInSearchModeAnimation(int offset) {
        setTranslationY(offset);
    }
}

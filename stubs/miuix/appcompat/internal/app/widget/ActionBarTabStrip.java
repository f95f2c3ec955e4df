// Stand-in for miuix.appcompat.internal.app.widget.ActionBarTabStrip (MIUI UI library, not served): an action bar tab strip; scrollToSelectedTab() scrolls it to the
// selected tab.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ActionBarTabStrip extends HorizontalScrollView {
    public int selected;

    public ActionBarTabStrip(Context context) {
        super(context);
    }

    public void scrollToSelectedTab() {
        if (getChildCount() > 0 && getChildAt(0) instanceof android.view.ViewGroup) {
            android.view.ViewGroup strip = (android.view.ViewGroup) getChildAt(0);
            if (selected >= 0 && selected < strip.getChildCount()) {
                android.view.View tab = strip.getChildAt(selected);
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }
}

// Stand-in for miuix.appcompat.internal.app.widget.CollapsingBarState (MIUI UI library, not served): the scroll state of a collapsing action bar: barView
// is the bar view, lastOffsetY and lastHeight the last offset and height, expandedHeight the expanded height, scaledOffsetY the scaled offset.
package miuix.appcompat.internal.app.widget;

import android.view.View;

public class CollapsingBarState {
    public View barView;
    public int lastOffsetY;
    public int lastHeight;
    public float expandedHeight;
    public int scaledOffsetY;

    public CollapsingBarState(View bar) {
        this.barView = bar;
    }
}

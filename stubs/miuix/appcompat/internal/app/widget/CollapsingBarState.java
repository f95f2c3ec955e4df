// Stand-in for miuix.appcompat.internal.app.widget.CollapsingBarState (MIUI UI library, not served): the scroll state of a collapsing action bar: f
// is the bar view, E and F the last offset and height, G the expanded height, D the scaled offset.
package miuix.appcompat.internal.app.widget;

import android.view.View;

public class CollapsingBarState {
    public View f;
    public int E;
    public int F;
    public float G;
    public int D;

    public CollapsingBarState(View bar) {
        this.f = bar;
    }
}

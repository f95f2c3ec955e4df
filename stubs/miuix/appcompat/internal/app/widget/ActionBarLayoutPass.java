// Stand-in for miuix.appcompat.internal.app.widget.ActionBarLayoutPass (MIUI UI library, not served): a posted layout pass of an action bar; bar is the
// bar, which lays out its title at (titleX, titleY) with moveTitle(titleX, titleY).
package miuix.appcompat.internal.app.widget;

import android.view.View;

public class ActionBarLayoutPass {
    public final Bar bar;

    public ActionBarLayoutPass(Bar bar) {
        this.bar = bar;
    }

    /** The bar part that moveTitle(x, y) moves its title to. */
    public static class Bar {
        public final View title;
        public int titleX;
        public int titleY;

        public Bar(View title) {
            this.title = title;
        }

        public void moveTitle(int x, int y) {
            title.setTranslationX(x);
            title.setTranslationY(y);
        }
    }
}

// Stand-in for miuix.appcompat.internal.app.widget.k_2 (MIUI UI library, not served): a posted layout pass of an action bar; b is the
// bar, which lays out its title at (g, h) with n(g, h).
package miuix.appcompat.internal.app.widget;

import android.view.View;

public class k_2 {
    public final Bar b;

    public k_2(Bar bar) {
        this.b = bar;
    }

    /** The bar part that n(x, y) moves its title to. */
    public static class Bar {
        public final View title;
        public int g;
        public int h;

        public Bar(View title) {
            this.title = title;
        }

        public void n(int x, int y) {
            title.setTranslationX(x);
            title.setTranslationY(y);
        }
    }
}

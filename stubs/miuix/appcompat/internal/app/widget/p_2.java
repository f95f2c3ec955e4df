// Stand-in for miuix.appcompat.internal.app.widget.p_2 (MIUI UI library, not served): the action bar implementation; c holds its
// views (c.b is the container).
package miuix.appcompat.internal.app.widget;

public class p_2 {
    public final Views c = new Views();

    public static final class Views {
        public ActionBarContainer b;
    }
}

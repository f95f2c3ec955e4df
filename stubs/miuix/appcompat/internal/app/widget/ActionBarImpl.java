// Stand-in for miuix.appcompat.internal.app.widget.ActionBarImpl (MIUI UI library, not served): the action bar implementation; views holds its
// views (views.container is the container).
package miuix.appcompat.internal.app.widget;

public class ActionBarImpl {
    public final Views views = new Views();

    public static final class Views {
        public ActionBarContainer container;
    }
}

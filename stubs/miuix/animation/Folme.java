// Stand-in for miuix.animation.Folme (MIUI animation library "Folme", not served): useAt(view) gives
// the view's state animator (state()) and hover effect (hover()), built on platform ValueAnimators.
package miuix.animation;

import android.view.View;

import java.util.WeakHashMap;

public final class Folme {
    private static final WeakHashMap<View, IFolme> FOLMES = new WeakHashMap<>();

    private Folme() {
    }

    public static synchronized IFolme useAt(View... views) {
        View view = views[0];
        IFolme folme = FOLMES.get(view);
        if (folme == null) {
            folme = new IFolme(view);
            FOLMES.put(view, folme);
        }
        return folme;
    }

    /** Ends the animations running on the views and forgets them. */
    public static synchronized void clean(View... views) {
        for (View view : views) {
            IFolme folme = FOLMES.remove(view);
            if (folme != null) {
                folme.state().cancel();
            }
        }
    }

    /** The animators of one view. */
    public static final class IFolme {
        private final FolmeStyle state;
        private final IHoverStyle hover;

        IFolme(View view) {
            this.state = new FolmeStyle(view);
            this.hover = new IHoverStyle(view);
        }

        public FolmeStyle state() {
            return state;
        }

        public IHoverStyle hover() {
            return hover;
        }
    }
}

// Stand-in for miuix.animation.ViewTarget (MIUI animation library "Folme", not served): the view an
// animation runs on; a(target) ends and forgets the view's animations (once it leaves the window).
package miuix.animation;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewTarget {
    public final WeakReference<View> view;

    public ViewTarget(View view) {
        this.view = new WeakReference<>(view);
    }

    public static void a(ViewTarget target) {
        View view = target.view.get();
        if (view != null) {
            Folme.clean(view);
        }
    }
}

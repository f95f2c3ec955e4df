// Stand-in for miuix.view.DarkModeCallback (MIUI UI library, not served): the token and dark-mode callbacks of a miuix view: a(dark)
// gives the view's material token slot, i() whether it follows dark mode, j(dark)/n(dark) apply a
// dark-mode change to its effects and background.
package miuix.view;

import android.graphics.drawable.Drawable;

import app.util.UploadLogTaskManager;

public interface DarkModeCallback {
    UploadLogTaskManager a(boolean dark);

    default Drawable c() {
        return null;
    }

    boolean i();

    void j(boolean dark);

    void n(boolean dark);
}

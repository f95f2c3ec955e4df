// Stand-in for miuix.appcompat.app.floatingactivity.g, the miuix floating-window animations (MIUI UI
// library, not served): c(kind) gives the animation config (0 slide, 1 show, 2 dismiss), a(view, config)
// plays the open animation of a content view, b(view) puts it back at rest.
package miuix.appcompat.app.floatingactivity;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.property.ViewProperty;

public final class g {
    private g() {
    }

    public static AnimConfig c(int kind) {
        AnimConfig config = new AnimConfig(kind == 0 ? 250L : 350L);
        if (kind == 2) {
            config.ease = new AccelerateInterpolator(1.5f);
        }
        return config;
    }

    public static void a(View view, AnimConfig config) {
        Folme.useAt(view).state()
                .setTo(ViewProperty.TRANSLATION_Y, view.getHeight() / 4f, ViewProperty.ALPHA, 0f)
                .to(new AnimState("open").add(ViewProperty.TRANSLATION_Y, 0).add(ViewProperty.ALPHA, 1), config);
    }

    public static void b(View view) {
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, 0, ViewProperty.TRANSLATION_Y, 0,
                ViewProperty.ALPHA, 1);
    }
}

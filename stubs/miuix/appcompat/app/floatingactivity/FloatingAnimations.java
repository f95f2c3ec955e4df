// Stand-in for miuix.appcompat.app.floatingactivity.FloatingAnimations, the miuix floating-window animations (MIUI UI
// library, not served): config(kind) gives the animation config (0 slide, 1 show, 2 dismiss), playOpen(view, config)
// plays the open animation of a content view, reset(view) puts it back at rest.
package miuix.appcompat.app.floatingactivity;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.property.ViewProperty;

public final class FloatingAnimations {
    private FloatingAnimations() {
    }

    public static AnimConfig config(int kind) {
        AnimConfig config = new AnimConfig(kind == 0 ? 250L : 350L);
        if (kind == 2) {
            config.ease = new AccelerateInterpolator(1.5f);
        }
        return config;
    }

    public static void playOpen(View view, AnimConfig config) {
        Folme.useAt(view).state()
                .setTo(ViewProperty.TRANSLATION_Y, view.getHeight() / 4f, ViewProperty.ALPHA, 0f)
                .to(new AnimState("open").add(ViewProperty.TRANSLATION_Y, 0).add(ViewProperty.ALPHA, 1), config);
    }

    public static void reset(View view) {
        Folme.useAt(view).state().setTo(ViewProperty.TRANSLATION_X, 0, ViewProperty.TRANSLATION_Y, 0,
                ViewProperty.ALPHA, 1);
    }
}

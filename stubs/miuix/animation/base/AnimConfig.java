// Stand-in for miuix.animation.base.AnimConfig (MIUI animation library "Folme", not served): the
// duration, easing and listeners of one animation.
package miuix.animation.base;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miuix.animation.listener.TransitionListener;

public class AnimConfig {
    public long duration = 300L;
    public TimeInterpolator ease = new DecelerateInterpolator(1.5f);
    public final List<TransitionListener> listeners = new ArrayList<>();

    public AnimConfig() {
    }

    public AnimConfig(long duration) {
        this.duration = duration;
    }

    public AnimConfig addListeners(TransitionListener... added) {
        Collections.addAll(listeners, added);
        return this;
    }
}

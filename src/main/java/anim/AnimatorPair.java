/*
 * Holds a fixed pair of animators; nothing here starts them or checks either for null.
 */
package anim;

import android.animation.Animator;

/** Two animators started together. */
public class AnimatorPair {
    public final Animator first;
    public final Animator second;

    public AnimatorPair(Animator first, Animator second) {
        this.first = first;
        this.second = second;
    }
}

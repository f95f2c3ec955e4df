package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * The end of a fragment view's animation: the container ends the view's transition (container, view) and the
 * effect is reported complete (completion).
 */
public class FragmentAnimationEnd {
    public ViewGroup container;
    public View view;
    public Completion completion;

    public interface Completion {
        void onComplete();
    }
}

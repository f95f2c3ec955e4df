package animation;

import android.view.View;

/** Slides in from the left. */
public final class LeftViewTransition extends ViewTransition {
    @Override
    protected int startOffset(View container) {
        return -container.getWidth();
    }
}

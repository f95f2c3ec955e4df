package animation;

import android.view.View;

/** Slides in from the right. */
public final class RightViewTransition extends ViewTransition {
    @Override
    protected int startOffset(View container) {
        return container.getWidth();
    }
}

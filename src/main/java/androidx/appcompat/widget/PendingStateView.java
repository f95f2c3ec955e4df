package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

/**
 * A view whose drawable state follows a pending state source (pendingState); clearing the source and
 * refreshing shows the plain state again.
 */
public class PendingStateView extends View {
    public Object pendingState;

    public PendingStateView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}

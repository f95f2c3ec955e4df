package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

/**
 * A view whose drawable state follows a pending state source (l); clearing the source and
 * refreshing shows the plain state again.
 */
public class i0_2 extends View {
    public Object l;

    public i0_2(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}

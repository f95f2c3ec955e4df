package androidx.fragment.app;

import android.view.View;

import java.util.ArrayList;

/** Sets the visibility of the views of a fragment transition. */
public class TransitionVisibility {
    public static void setVisibility(ArrayList views, int visibility) {
        if (views == null) {
            return;
        }
        for (int i = views.size() - 1; i >= 0; i--) {
            ((View) views.get(i)).setVisibility(visibility);
        }
    }
}

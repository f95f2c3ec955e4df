package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * The end of a fragment view's animation: the container ends the view's transition (b, c) and the
 * effect is reported complete (d).
 */
public class g {
    public ViewGroup b;
    public View c;
    public Completion d;

    public interface Completion {
        void a();
    }
}

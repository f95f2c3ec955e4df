package insets;

import android.view.Window;
import android.view.WindowInsets;

/** Applies a window's current root insets again to its view tree. */
public class InsetsApplier {
    public final Window window;

    public InsetsApplier(Window window) {
        this.window = window;
    }

    public void applyInsets(WindowInsets insets) {
        window.getDecorView().dispatchApplyWindowInsets(insets);
    }
}

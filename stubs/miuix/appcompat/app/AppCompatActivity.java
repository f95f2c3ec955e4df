// Stand-in for miuix.appcompat.app.AppCompatActivity (MIUI UI library, not served): an AndroidX
// AppCompatActivity with the miuix members the code calls, q() (finish for real) and the delegate D.
package miuix.appcompat.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    /** The activity's delegate; m() tells whether the activity shows in a floating window. */
    public final Delegate D = new Delegate(this);

    /** Finishes the activity without any floating exit animation. */
    public void q() {
        super.finish();
    }

    public static final class Delegate {
        private final android.app.Activity activity;

        Delegate(android.app.Activity activity) {
            this.activity = activity;
        }

        /** True when the window is floating (dialog-like) rather than full screen. */
        public boolean m() {
            android.view.Window window = activity.getWindow();
            return window != null && window.isFloating();
        }
    }
}

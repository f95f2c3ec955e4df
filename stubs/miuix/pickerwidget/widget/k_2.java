// Stand-in for miuix.pickerwidget.widget.k_2 (MIUI UI library, not served): a posted inset update of a bottom sheet: pads the view's
// top with b px.
package miuix.pickerwidget.widget;

import android.view.View;

public class k_2 implements Runnable {
    private final View view;
    public int b;

    public k_2(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setPadding(view.getPaddingLeft(), b, view.getPaddingRight(), view.getPaddingBottom());
    }
}

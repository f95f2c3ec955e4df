// Stand-in for miuix.pickerwidget.widget.TopPaddingUpdate (MIUI UI library, not served): a posted inset update of a bottom sheet: pads the view's
// top with topPadding px.
package miuix.pickerwidget.widget;

import android.view.View;

public class TopPaddingUpdate implements Runnable {
    private final View view;
    public int topPadding;

    public TopPaddingUpdate(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
    }
}

// Stand-in for miuix.appcompat.internal.app.widget.SecondaryExpandTabContainer (MIUI UI library, not served): a tab container of the action
// bar; only loaded ahead of time (Class.forName) by the app.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class SecondaryExpandTabContainer extends HorizontalScrollView {
    public SecondaryExpandTabContainer(Context context) {
        super(context);
    }
}

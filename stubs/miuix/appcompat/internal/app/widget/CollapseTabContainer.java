// Stand-in for miuix.appcompat.internal.app.widget.CollapseTabContainer (MIUI UI library, not served): a tab container of the action
// bar; only loaded ahead of time (Class.forName) by the app.
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class CollapseTabContainer extends HorizontalScrollView {
    public CollapseTabContainer(Context context) {
        super(context);
    }
}

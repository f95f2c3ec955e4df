// Stand-in for miuix.bottomsheet.BottomSheetDragHandleView (MIUI UI library, not served): the drag handle bar on top of a sheet.
package miuix.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BottomSheetDragHandleView extends View {
    public BottomSheetDragHandleView(Context context) {
        super(context);
    }

    public BottomSheetDragHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

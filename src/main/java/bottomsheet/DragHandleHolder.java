/*
 * Holds one drag handle view, set once in the constructor.
 */
package bottomsheet;

import miuix.bottomsheet.BottomSheetDragHandleView;

public final class DragHandleHolder {
    public final BottomSheetDragHandleView dragHandle;

    public DragHandleHolder(BottomSheetDragHandleView dragHandle) {
        this.dragHandle = dragHandle;
    }
}

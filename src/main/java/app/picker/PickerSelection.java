/*
 * Holds a selected index: -1 from the no-argument constructor and 0 from the int one.
 */
package app.picker;

import miuix.pickerwidget.widget.g;

public final class PickerSelection implements g {
    public int selectedIndex;

    public PickerSelection() {
        this.selectedIndex = -1;
    }

    public PickerSelection(int i) {
    }
}

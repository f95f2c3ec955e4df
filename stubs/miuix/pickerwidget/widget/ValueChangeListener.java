// Stand-in for miuix.pickerwidget.widget.ValueChangeListener (MIUI UI library, not served): the value-change listener of a miuix NumberPicker.
package miuix.pickerwidget.widget;

public interface ValueChangeListener {
    void onValueChange(NumberPicker picker, int oldVal, int newVal);
}

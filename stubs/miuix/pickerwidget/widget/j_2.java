// Stand-in for miuix.pickerwidget.widget.j_2 (MIUI UI library, not served): the value-change listener of a miuix NumberPicker.
package miuix.pickerwidget.widget;

public interface j_2 {
    void m(NumberPicker picker, int oldVal, int newVal);
}

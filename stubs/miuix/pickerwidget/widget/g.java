// Stand-in for miuix.pickerwidget.widget.g (MIUI UI library, not served): the selection of a picker (marker type).
package miuix.pickerwidget.widget;

public interface g {
}

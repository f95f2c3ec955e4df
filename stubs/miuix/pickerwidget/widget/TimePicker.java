// Stand-in for miuix.pickerwidget.widget.TimePicker (MIUI UI library, not served): the miuix time picker: an hour, a minute and an
// am/pm picker; a is true in 24-hour mode, b while the time is before noon; a() reports a time
// change, b() shows the am/pm state; k is the listener that ignores changes.
package miuix.pickerwidget.widget;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

public class TimePicker extends LinearLayout {
    /** A listener that ignores every change. */
    public static final Listener k = (picker, hour, minute) -> { };

    public interface Listener {
        void onTimeChanged(TimePicker picker, int hour, int minute);
    }

    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker amPmPicker;
    public boolean a;
    public boolean b = true;
    public Listener listener = k;

    public TimePicker(Context context) {
        super(context);
        hourPicker = new NumberPicker(context);
        minutePicker = new NumberPicker(context);
        amPmPicker = new NumberPicker(context);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        addView(hourPicker);
        addView(minutePicker);
        addView(amPmPicker);
    }

    /** Tells the listener the current time and announces the change. */
    public void a() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        int hour = hourPicker.getValue() % 12 + (a || b ? 0 : 12);
        listener.onTimeChanged(this, a ? hourPicker.getValue() : hour, minutePicker.getValue());
    }

    /** Shows the am/pm state in its picker. */
    public void b() {
        amPmPicker.setValue(b ? 0 : 1);
    }
}

// Stand-in for miuix.pickerwidget.widget.DateTimePicker (MIUI UI library, not served): the miuix date and time picker: a the day
// picker, b the hour picker, c the minute picker; g the calendar it edits, h the minute step, i the
// day picker's last value; b()/g()/h() refresh the day, hour and minute pickers, f(anim) the shown
// date.
package miuix.pickerwidget.widget;

import android.content.Context;
import android.widget.LinearLayout;

import miuix.pickerwidget.date.Calendar;

public class DateTimePicker extends LinearLayout {
    public final NumberPicker a;
    public final NumberPicker b;
    public final NumberPicker c;
    public final Calendar g = new Calendar();
    public int h = 1;
    public int i;

    public DateTimePicker(Context context) {
        super(context);
        a = new NumberPicker(context);
        b = new NumberPicker(context);
        c = new NumberPicker(context);
        a.setMinValue(0);
        a.setMaxValue(4);
        b.setMinValue(0);
        b.setMaxValue(23);
        c.setMinValue(0);
        c.setMaxValue(59);
        addView(a);
        addView(b);
        addView(c);
        g.setTimeInMillis(System.currentTimeMillis());
    }

    /** Shows the calendar's day of month on the day picker. */
    public void b() {
        a.setContentDescription(String.valueOf(g.get(9)));
    }

    /** Announces the selected date. */
    public void f(boolean animate) {
        setContentDescription(android.text.format.DateFormat.format("yyyy-MM-dd HH:mm", g.getTimeInMillis()));
    }

    /** Shows the calendar's hour on the hour picker. */
    public void g() {
        b.setValue(g.get(18));
    }

    /** Shows the calendar's minute, in steps of h, on the minute picker. */
    public void h() {
        c.setValue(Math.min(c.getMaxValue(), g.get(20) / Math.max(1, h)));
    }
}

// Stand-in for miuix.pickerwidget.date.Calendar (MIUI UI library, not served): the picker calendar over
// java.util.Calendar. Field numbers: 1 year, 5 month, 9 day of month, 12 day of year, 14 day of week,
// 17 am/pm, 18 hour of day, 20 minute, 21 second, 22 millisecond. format(...) writes the date through
// a java.text.SimpleDateFormat pattern.
package miuix.pickerwidget.date;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Calendar {
    private final GregorianCalendar calendar = new GregorianCalendar();

    private static int field(int field) {
        switch (field) {
            case 1: return java.util.Calendar.YEAR;
            case 5: return java.util.Calendar.MONTH;
            case 9: return java.util.Calendar.DAY_OF_MONTH;
            case 12: return java.util.Calendar.DAY_OF_YEAR;
            case 14: return java.util.Calendar.DAY_OF_WEEK;
            case 17: return java.util.Calendar.AM_PM;
            case 18: return java.util.Calendar.HOUR_OF_DAY;
            case 20: return java.util.Calendar.MINUTE;
            case 21: return java.util.Calendar.SECOND;
            case 22: return java.util.Calendar.MILLISECOND;
            default: throw new IllegalArgumentException("unknown calendar field " + field);
        }
    }

    public int get(int field) {
        return calendar.get(field(field));
    }

    public Calendar set(int field, int value) {
        calendar.set(field(field), value);
        return this;
    }

    public Calendar add(int field, int amount) {
        calendar.add(field(field), amount);
        return this;
    }

    /** null means the default time zone. */
    public Calendar setTimeZone(TimeZone zone) {
        calendar.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return this;
    }

    public Calendar setTimeInMillis(long millis) {
        calendar.setTimeInMillis(millis);
        return this;
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    /** Appends this date, formatted with pattern (java.text.SimpleDateFormat letters), to out. */
    public StringBuilder format(Context context, StringBuilder out, CharSequence pattern) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern.toString(), java.util.Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        out.append(format.format(calendar.getTime()));
        return out;
    }
}

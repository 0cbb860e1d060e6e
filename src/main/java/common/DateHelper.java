/*
 * Compares dates by calendar day and formats them with the device's time and date formats, shown
 * in a chosen time zone.
 */
package common;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public static boolean isSameDay(Date a, Date b) {
        // Year and day-of-year are compared in the default time zone, so 23:50 and 00:10 the next
        // morning are different days.
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** The clock time in the device's time format (12 or 24 hours). */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getTimeFormat(context), date, timeZone);
    }

    /** The date in the device's short date format. */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return format(android.text.format.DateFormat.getDateFormat(context), date, timeZone);
    }

    private static String format(DateFormat format, Date date, TimeZone timeZone) {
        // The formatter shows the date in the given zone, not the device's.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}

package net.dalmevia.android.libs.datetime;

import java.util.Calendar;

import net.dalmevia.android.libs.string.TimeStr;

/**
 * Date strings for the logs (yyyy/MM/dd, with @HH:mm or @HH:mm:ss), under the name the callers use;
 * the formatting is TimeStr's.
 */
public final class DateFormatter {

    public static void appendDate(StringBuilder sb, Calendar cal) {
        sb.append(TimeStr.strDate(cal));
    }

    /** Date and time with seconds, from a time in milliseconds. */
    public static String format(long millis) {
        return TimeStr.strDateAndTimeHMS(millis);
    }

    /** Date only, from a time in milliseconds. */
    public static String formatDate(long millis) {
        return TimeStr.strDate(millis);
    }

    /** Date, hours and minutes, from a time in milliseconds. */
    public static String formatDateTime(long millis) {
        return TimeStr.strDateAndTimeHM(millis);
    }
}

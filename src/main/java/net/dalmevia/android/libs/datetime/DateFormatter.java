package net.dalmevia.android.libs.datetime;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date strings for the logs, in the default time zone: yyyy/MM/dd, and with the time
 * yyyy/MM/dd@HH:mm or yyyy/MM/dd@HH:mm:ss, zero padded.
 */
public final class DateFormatter {

    public static void appendDate(StringBuilder sb, Calendar cal) {
        sb.append(String.format(Locale.US, "%04d/%02d/%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
    }

    /** Date and time with seconds, from a time in milliseconds. */
    public static String format(long millis) {
        Calendar cal = calendarOf(millis);
        StringBuilder sb = new StringBuilder();
        appendDate(sb, cal);
        sb.append(String.format(Locale.US, "@%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
        return sb.toString();
    }

    /** Date only, from a time in milliseconds. */
    public static String formatDate(long millis) {
        StringBuilder sb = new StringBuilder();
        appendDate(sb, calendarOf(millis));
        return sb.toString();
    }

    /** Date, hours and minutes, from a time in milliseconds. */
    public static String formatDateTime(long millis) {
        Calendar cal = calendarOf(millis);
        StringBuilder sb = new StringBuilder();
        appendDate(sb, cal);
        sb.append(String.format(Locale.US, "@%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)));
        return sb.toString();
    }

    private static Calendar calendarOf(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }
}

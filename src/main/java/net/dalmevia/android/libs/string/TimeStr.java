/*
 * Formats times as text by appending zero-padded fields to a StringBuilder: dates as year/MM/dd,
 * clock times as HH:mm:ss or HH:mm on a 24-hour clock, joined by '@' in the combined forms. Each
 * public pair takes either epoch milliseconds, turned into a new Calendar, or a Calendar, and both
 * routes end in the private append helpers. A null Calendar yields '#' placeholders of the same
 * shape instead of failing. Durations go through appendRemainingHMS, which works on the raw
 * millisecond count, not a Calendar.
 */
package net.dalmevia.android.libs.string;

import java.util.Calendar;

public class TimeStr {


    public static String strDateAndTimeHMS(long timemillis) {
        // Each long overload builds its own Calendar from getInstance, so fields are read in the
        // default time zone.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timemillis);
        return strDateAndTimeHMS(cal);
    }
    public static String strDateAndTimeHMS(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        appendDate(sb, cal);
        sb.append('@');
        appendHMS(sb, cal);
        return sb.toString();
    }

    public static String strDateAndTimeHM(long timemillis) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timemillis);
        return strDateAndTimeHM(cal);
    }
    public static String strDateAndTimeHM(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        appendDate(sb, cal);
        sb.append('@');
        appendHM(sb, cal);
        return sb.toString();
    }

    public static String strDate(long timemillis) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timemillis);
        return strDate(cal);
    }
    public static String strDate(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        appendDate(sb, cal);
        return sb.toString();
    }

    public static String strTimeHMS(long timemillis) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timemillis);
        return strTimeHMS(cal);
    }
    public static String strTimeHMS(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        appendHMS(sb, cal);
        return sb.toString();
    }

    public static String strTimeHM(long timemillis) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timemillis);
        return strTimeHM(cal);
    }
    public static String strTimeHM(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        appendHM(sb, cal);
        return sb.toString();
    }

    /**
     * All fields are always shown: 125000 ms gives 00:02:05.
     */
    public static String strRemaining_HMS(long timemillis) {
        StringBuilder sb = new StringBuilder();
        appendRemainingHMS(sb, timemillis, true, true, true);
        return sb.toString();
    }

    /**
     * The hour is dropped when zero: 125000 ms gives 02:05, while 3725000 ms still gives 01:02:05.
     */
    public static String strRemaining_hMS(long timemillis) {
        StringBuilder sb = new StringBuilder();
        appendRemainingHMS(sb, timemillis, false, true, true);
        return sb.toString();
    }

    public static void appendRemainingHMS(StringBuilder sb,
                                          long timemillis,
                                          boolean appendHour_when0,
                                          boolean appendMins_when0,
                                          boolean appendAll0Secs) {
        // Dividing before abs truncates toward zero, so the fraction of a second is lost and the
        // sign is tracked separately: -1500 gives time 1 and prints "-00:00:01", and -500 gives
        // time 0 yet still prints a leading '-'.
        boolean negative = (timemillis < 0);
        long time = Math.abs(timemillis / 1000);
        final long s = time % 60;
        // Worked: 3725 s gives s = 5, m = 125/60 = 2, h = 1; hours are not capped at 24, so 100
        // hours prints as 100.
        final long m = (time % 3600)/60;
        final long h = (time) / 3600;
        if (negative) sb.append('-');
        if (h > 0  ||  appendHour_when0) {
            if (h < 10) sb.append('0');
            sb.append(h).append(':');
        }
        // Minutes are forced whenever the hour field was written, so the output never shows hours
        // without minutes.
        if (m > 0 || appendMins_when0 || h > 0 || appendHour_when0) {
            if (m < 10) sb.append('0');
            sb.append(m);
            if (appendAll0Secs) sb.append(':');
        }
        // When appendAll0Secs is false, seconds are left out whatever their value, and no colon
        // follows the minutes.
        if (appendAll0Secs) {
            if (s < 10) sb.append('0');
            sb.append(s);
        }
    }

    private static void appendDate(StringBuilder sb, Calendar cal) {
        if (null == cal) {
            sb.append("####/##/##");
        } else {
            final int y = cal.get(Calendar.YEAR);
            final int m = cal.get(Calendar.MONTH) +1; // January = 0
            final int d = cal.get(Calendar.DAY_OF_MONTH);
            // The year is not padded; month and day get a leading zero below 10.
            sb.append(y).append('/');
            if (m < 10) sb.append('0');
            sb.append(m).append('/');
            if (d < 10) sb.append('0');
            sb.append(d);
        }
    }
    private static void appendHMS(StringBuilder sb, Calendar cal) {
        if (null == cal) {
            // The placeholder keeps the HH:mm:ss width so columns still line up when no Calendar
            // is given.
            sb.append("##:##:##");
        } else {
            final int h = cal.get(Calendar.HOUR_OF_DAY);
            final int m = cal.get(Calendar.MINUTE);
            final int s = cal.get(Calendar.SECOND);
            if (h < 10) sb.append('0');
            sb.append(h).append(':');
            if (m < 10) sb.append('0');
            sb.append(m).append(':');
            if (s < 10) sb.append('0');
            sb.append(s);
        }
    }
    private static void appendHM(StringBuilder sb, Calendar cal) {
        if (null == cal) {
            sb.append("##:##");
        } else {
            final int h = cal.get(Calendar.HOUR_OF_DAY);
            final int m = cal.get(Calendar.MINUTE);
            if (h < 10) sb.append('0');
            sb.append(h).append(':');
            if (m < 10) sb.append('0');
            sb.append(m);
        }
    }

}

package net.dalmevia.android.clockworktomato.timeutil;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.utils.TimeFormat;

/**
 *	Small library of date handling methods.
 */
public final class DateUtils {

    /**
     * Each marker is one character, because styleMarkup reads its input one character at a time
     * and compares each against these markers.
     */
    public static final String DAYS_MARKER = "∆";
    public static final String HOURS_MARKER = "«";
    public static final String MINUTES_MARKER = "§";
    public static final String DAYMONTH_MARKER = "ø";

    /**
     *	Returns the number of months elapsed between two dates.
     *	
     *	@param time1. Start date time in milliseconds.
     *	@param time2. End date time in milliseconds.
     *	@return The number of months between time1 and time2, truncated to integer
     *	If time2 is later than time1, the output is positive. If time2 is
     *	smaller than time1, this returns a negative number.
     */
    public static int monthsBetween(long time1, long time2) {
        // Both ends move to the 1st of their month at 00:00:01.000, so the day within the month
        // does not count. Example: Jan 31 to Mar 2 gives Jan 1 to Mar 1, two steps, result 2.
        Calendar c1 = DateUtils.startOfPeriod(time1, Calendar.MONTH);
        Calendar c2 = DateUtils.startOfPeriod(time2, Calendar.MONTH);
        int result = 0;
        int lastMonth = -1;

        // Equal inputs skip both loops and return 0.
        if (c1.before(c2)) {
            while (c1.before(c2)) {
                lastMonth = c1.get(Calendar.MONTH);
                c1.add(Calendar.MONTH, 1);
                ++result;
            }
            if (lastMonth > -1 && lastMonth == c2.get(Calendar.MONTH)) {
                --result;
            }
        } else {
            while (c1.after(c2)) {
                lastMonth = c1.get(Calendar.MONTH);
                c1.add(Calendar.MONTH, -1);
                --result;
            }
            if (lastMonth > -1 && lastMonth == c2.get(Calendar.MONTH)) {
                ++result;
            }
        }

        return result;
    }

    /**
     *	Turns a string containing marker characters into a single SpannableString.
     *	The text between two markers gets the style of the opening marker:
     *	- minutes marker: reduced, grey
     *	- hours marker: superscript, reduced
     *	- day/month marker: subscript, reduced
     *	- days marker: bold
     *	Any marker met while a style is open closes that style.
     */
    public static SpannableString styleMarkup(String original) {
        SpannableStringBuilder output = new SpannableStringBuilder("");
        StringBuilder chunk = new StringBuilder("");
        int currentStyle = 0;
        // Text is read one character at a time, so only single-character markers are recognised.
        for (int position = 0; position < original.length(); ++position) {
            int newStyle = 0;
            String currentTag = original.substring(position, position + 1);
            if (currentTag.equals(MINUTES_MARKER)) {
                newStyle = 1;
            }
            if (currentTag.equals(HOURS_MARKER)) {
                newStyle = 2;
            }
            if (currentTag.equals(DAYMONTH_MARKER)) {
                newStyle = 3;
            }
            if (currentTag.equals(DAYS_MARKER)) {
                newStyle = 4;
            }
            // Markers toggle and do not nest. A marker opens a style only when none is open, and
            // any marker closes the open style, whichever one it is.
            if (newStyle != 0) {
                if (currentStyle == 0) {
                    if (chunk.length() > 0) {
                        // Text before an opening marker is added without a span.
                        output.append(chunk.toString());
                    }
                    chunk.setLength(0);
                    currentStyle = newStyle;
                } else {
                    int oldLength = output.length();
                    output.append(chunk.toString());
                    applyStyle(output, oldLength, output.length(), currentStyle);
                    chunk.setLength(0);
                    currentStyle = 0;
                }
            } else {
                chunk.append(currentTag);
            }
        }
        // Text after the last marker keeps the style that is still open. With no open style (0),
        // applyStyle adds no span. Example: "12§:34" gives a plain "12" and a reduced grey ":34".
        // Empty input gives an empty result.
        if (chunk.length() > 0) {
            int oldLength = output.length();
            output.append(chunk.toString());
            applyStyle(output, oldLength, output.length(), currentStyle);
        }
        return new SpannableString(output);
    }
    
    /**
     * Every occurrence is replaced, and the marker goes on both sides of the match. Example:
     * ("h:mm a", "a", "«") gives "h:mm «a«".
     */
    public static String surroundOccurrences(String subject, String original, String with) {
        return subject.replace(original, new StringBuilder(with).append(original).append(with).toString());
    }

    public static Calendar newCalendar() {
        Calendar result = Calendar.getInstance();
        // The stored preference is passed on unchanged, because -1 and +1 cancel. It is used as a
        // Calendar day-of-week constant.
        result.setFirstDayOfWeek(ProfilePrefs.IntPref.mFirstDayOfWeek.value - 1 + 1);
        return result;
    }

    /**
     *	Returns a Calendar object representing a time moment.
     *	
     *	@param timestamp Time, in milliseconds since January 1, 1970
     *	@return Calendar object representing the time and date of
     *	the time moment
     */
    public static Calendar calendarAt(long timestamp) {
        Calendar result = newCalendar();
        result.setTimeInMillis(timestamp);
        return result;
    }

    /**
     *	Period codes: 0 = day, 1 = week, 2 = month.
     */
    private static Calendar startOfPeriod(long timestamp, int calendarField) {
        // Every period starts at 00:00:01.000. Code 0, or any code other than 1 and Calendar.MONTH
        // (2), only clears the time of day.
        Calendar result = calendarAt(timestamp);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 1);
        result.set(Calendar.MILLISECOND, 0);

        switch (calendarField) {
            case 1: // Week
                // Moves to the first day of the same week, as set by getFirstDayOfWeek(), which
                // newCalendar takes from the profile.
                result.set(Calendar.DAY_OF_WEEK, result.getFirstDayOfWeek());
                break;
            case Calendar.MONTH:
                result.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        
        return result;
    }

    /**
     * Style codes match styleMarkup: 1 minutes, 2 hours, 3 day/month, 4 days. Any other code adds
     * no span. Exclusive spans do not spread onto text appended later.
     */
    private static void applyStyle(SpannableStringBuilder target, int oldLength, int newLength, int style) {
        switch (style) {
            case 4: // Days
                target.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 3: // DayMonth
                target.setSpan(new RelativeSizeSpan(0.65f), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                target.setSpan(new SubscriptSpan(), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 2: // Hours
                target.setSpan(new RelativeSizeSpan(0.65f), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                target.setSpan(new SuperscriptSpan(), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 1: // Minutes
                target.setSpan(new RelativeSizeSpan(0.8f), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // ARGB: fully opaque grey.
                target.setSpan(new ForegroundColorSpan(0xFFA0A0A0), oldLength, newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
    }

    /**
     *	Period codes: 0 = day, 1 = week, 2 = month.
     */
    public static void truncateToPeriod(Calendar c, int calendarField) {
        // Same truncation as startOfPeriod, but it changes the given Calendar in place. Keep the
        // two in step.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 1);
        c.set(Calendar.MILLISECOND, 0);

        switch (calendarField) {
            case 1: // Week
                c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                break;
            case Calendar.MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
    }

    /**
     *	Returns the number of weeks elapsed between two dates.
     *	
     *	@param time1. Start date time in milliseconds.
     *	@param time2. End date time in milliseconds.
     *	@return The number of weeks between time1 and time2, using
     *	the user's preference as far as the first day of the first week
     *	of the year is concerned, and truncated to integer
     *	If time2 is later than time1, the output is positive. If time2 is
     *	smaller than time1, this returns a negative number.
     */
    public static int weeksBetween(long time1, long time2) {
        // Code 1 moves both ends to the first day of their week, using the profile's first day of
        // the week. Example: with Monday first, a Sunday and the next Monday land on consecutive
        // Mondays, giving 1.
        Calendar c1 = DateUtils.startOfPeriod(time1, 1);
        Calendar c2 = DateUtils.startOfPeriod(time2, 1);
        int result = 0;
        int lastWeek = -1;

        if (c1.before(c2)) {
            while (c1.before(c2)) {
                lastWeek = c1.get(Calendar.WEEK_OF_YEAR);
                c1.add(Calendar.WEEK_OF_YEAR, 1);
                ++result;
            }
            if (lastWeek > -1 && lastWeek == c2.get(Calendar.WEEK_OF_YEAR)) {
                --result;
            }
        } else {
            while (c1.after(c2)) {
                lastWeek = c1.get(Calendar.WEEK_OF_YEAR);
                c1.add(Calendar.WEEK_OF_YEAR, -1);
                --result;
            }
            if (lastWeek > -1 && lastWeek == c2.get(Calendar.WEEK_OF_YEAR)) {
                ++result;
            }
        }

        return result;
    }

    /**
     *	Returns a date formatted according to the user's date settings.
     */
    public static String formatDate(long timestamp) {
        // Follows the device's date format settings through the application context.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(AppData.getAppContext());
        return df.format(new java.util.Date(timestamp));
    }

    /**
     *	Returns a Calendar object representing today's at 00:00:01.000
     */
    public static Calendar todayStart() {
        // Same 00:00:01.000 time of day as startOfPeriod, so values from both compare
        // consistently.
        Calendar result = newCalendar();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 1);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     *	Returns the number of days elapsed between two dates.
     *	
     *	@param time1. Start date time in milliseconds.
     *	@param time2. End date time in milliseconds.
     *	@return The number of days between time1 and time2.
     *	If time2 is later than time1, the output is positive. If time2 is
     *	smaller than time1, this returns a negative number.
     */
    public static int daysBetween(long time1, long time2) {
        // Code 0 clears only the time of day, so this counts calendar-day boundaries, not 24-hour
        // spans. Example: 23:59 to 00:01 the next day gives 1.
        Calendar c1 = DateUtils.startOfPeriod(time1, 0);
        Calendar c2 = DateUtils.startOfPeriod(time2, 0);
        int result = 0;

        if (c1.before(c2)) {
            while (c1.before(c2)) {
                // Adding DAY_OF_YEAR keeps the wall-clock time, so 23- or 25-hour days still count
                // as one. The loop runs once per day between the dates.
                c1.add(Calendar.DAY_OF_YEAR, 1);
                ++result;
            }
        } else {
            while (c1.after(c2)) {
                c1.add(Calendar.DAY_OF_YEAR, -1);
                --result;
            }
        }

        return result;
    }

    /**
     *	Returns the long localized date of a time moment, with the
     *	day-of-week, the separators and the year styled by markers.
     *	
     *	@param timestamp Time, in milliseconds since January 1, 1970
     *	@return SpannableString containing the styled date
     */
    @SuppressLint("SimpleDateFormat")
	public static SpannableString formatLongDate(long timestamp) {
        java.util.Date target = new java.util.Date(timestamp);
        // The cast requires the platform to return a SimpleDateFormat.
        java.text.SimpleDateFormat df = (java.text.SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(AppData.getAppContext());
        String pattern = df.toPattern();
        // Mark the separators and the day-of-week
        pattern = DateUtils.surroundOccurrences(pattern, ", ", MINUTES_MARKER);
        pattern = DateUtils.surroundOccurrences(pattern, "EEEE", MINUTES_MARKER);
        // Mark the year
        pattern = pattern.replaceAll("y+", MINUTES_MARKER + "$0" + MINUTES_MARKER);
        // Marker characters are not pattern letters, so SimpleDateFormat copies them into the
        // output, where styleMarkup turns them into spans. The formatter uses the default locale.
        java.text.SimpleDateFormat newFormat = new java.text.SimpleDateFormat(pattern);
        return styleMarkup(newFormat.format(target));
    }

    public static String isoToday() {
        // Locale.US keeps ASCII digits, so the yyyy-MM-dd text sorts as a date on any device. The
        // default time zone applies.
        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        return df.format(new java.util.Date());
    }
    
    /**
     *	Returns a string formatted as time, 24-hour or 12-hour according to
     *	local preferences.
     *	
     *	@param timestamp Time, in milliseconds since January 1, 1970
     *	@return String representing the time
     */
    @SuppressLint("SimpleDateFormat")
	public static String formatTime(long timestamp) {
        // Follows the device's 12- or 24-hour setting.
        java.text.SimpleDateFormat df = (java.text.SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(AppData.getAppContext());
        String pattern = df.toPattern();
        java.text.SimpleDateFormat newFormat = new java.text.SimpleDateFormat(pattern);
        java.util.Date target = new java.util.Date(timestamp);
        return newFormat.format(target);
    }

    /**
     *	Returns a SpannableString containing a time in the style of a ticking clock
     *	
     *	@param timestamp The clock time to display, in seconds since January 1, 1970
     *	@return Resulting SpannableString containing the clock readout
     */
    @SuppressLint("SimpleDateFormat")
	public static SpannableString formatClockTime(long timestamp) {
        // This timestamp is in seconds, unlike the other methods, hence the multiplication by 1000
        // below.
        java.text.SimpleDateFormat df = (java.text.SimpleDateFormat) DateFormat.getTimeFormat(AppData.getAppContext());
        String pattern = df.toPattern();
        // A 12-hour pattern contains the AM/PM letter, which gets the hours style. Otherwise the
        // seconds are greyed. A 24-hour pattern without "ss" is returned unstyled.
        if (pattern.contains("a")) { // AM/PM marker
            pattern = DateUtils.surroundOccurrences(pattern, "a", HOURS_MARKER);
        } else {
            pattern = DateUtils.surroundOccurrences(pattern, "ss", MINUTES_MARKER);
        }
        
        java.text.SimpleDateFormat newFormat = new java.text.SimpleDateFormat(pattern);
        String result = newFormat.format(new java.util.Date(timestamp * 1000));
        return DateUtils.styleMarkup(result);
    }

    public static SpannableString formatDateHighlighted(long timestamp) {
        // Requires the formatted text to have at least three characters, since its last three get
        // the minutes style.
        String input = TimeFormat.formatDurationWithHours(timestamp);
        SpannableStringBuilder output = new SpannableStringBuilder(input);
        // Style the last three characters
        applyStyle(output, input.length() - 3, input.length(), 1);
        return new SpannableString(output);
    }

    @SuppressLint("SimpleDateFormat")
	public static String formatLongDatePlain(long timestamp) {
        java.text.SimpleDateFormat df = (java.text.SimpleDateFormat) android.text.format.DateFormat.getLongDateFormat(AppData.getAppContext());
        String pattern = df.toPattern();
        // Remove the target year, with the quoted word that follows it in some locales. Example:
        // "d MMMM y 'г'." becomes "d MMMM ".
        pattern = pattern.replaceAll("y+ *('[^']*'\\.?)?", "");
        // Drops a trailing " 'de' " left once the year is gone. Example: "d 'de' MMMM 'de' y"
        // becomes "d 'de' MMMM".
        pattern = pattern.replaceAll(" 'de' $", "");
        // Trims leftover commas and spaces at both ends. Example: "EEEE, MMMM d, y" becomes "EEEE,
        // MMMM d".
        pattern = pattern.replaceAll("[, ]*$", "");
        pattern = pattern.replaceAll("^[, ]*", "");
        pattern = DateUtils.surroundOccurrences(pattern, ", ", MINUTES_MARKER);
        // Mark the day-of-week
        pattern = DateUtils.surroundOccurrences(pattern, "EEEE", MINUTES_MARKER);
        // The returned text still holds the marker characters; nothing here turns them into spans.
        java.text.SimpleDateFormat newFormat = new java.text.SimpleDateFormat(pattern);
        java.util.Date target = new java.util.Date(timestamp);
        return newFormat.format(target);
    }
}

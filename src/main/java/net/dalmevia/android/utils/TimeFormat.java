/*
 * Formats second counts as zero-padded clock-style strings, either as durations or as a time of
 * day that follows the device's 12/24-hour setting.
 */
package net.dalmevia.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public final class TimeFormat {

    /**
     * Hours appear only when non-zero: 3725 s gives 1 h, 2 min, 5 s, so "01:02:05", while 125 s
     * gives "02:05". A negative value gets a leading minus and its magnitude is formatted, e.g.
     * -65 gives "-01:05".
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long secs) {
	// 10 minutes and 10 seconds become "10:10"
	// 10 hours, 10 minutes and 10 seconds become "10:10:10"
	StringBuilder sb = new StringBuilder();
	if (secs<0L) {
	   sb.append('-');
	   secs = -secs;
	}
	final int hours   = (int) (secs / 3600L);
	final int minutes = (int) ((secs - hours*3600) / 60L);
	final int seconds = (int) (secs - hours*3600 - minutes*60);
	if (hours>0) {
	    if (hours<10) sb.append("0");
	    sb.append(hours).append(':');
	}
	if (minutes<10)  sb.append('0');
	sb.append(minutes).append(':');
	if (seconds<10)  sb.append('0');
	sb.append(seconds);
	return sb.toString();
    }
    
    /**
     * secs counts seconds since the epoch and is scaled to milliseconds for Date; the result uses
     * the default time zone and locale, and the 12-hour pattern adds an AM/PM marker.
     */
    @SuppressLint("DefaultLocale")
    public static String formatClockTime(Context context, long secs) {
	String tformat24h = "HH:mm:ss";
	String tformat = "hh:mm:ss aa";
	String tfmt = DateFormat.is24HourFormat(context) ? tformat24h : tformat;
	Date date = new Date(1000L * secs);
	SimpleDateFormat dformat = new SimpleDateFormat(tfmt, Locale.getDefault());
	String msg = dformat.format(date);
	return msg;
    }
    
    /**
     * Same arithmetic as formatDuration but hours are always printed, so 125 s gives "00:02:05";
     * hours past 99 print all their digits.
     */
    public static String formatDurationWithHours(long secs) {
	// eg. "00:00:05" is 5 seconds o "00:20:15" is 20 min and 15 seconds
	StringBuilder sb = new StringBuilder();
	if (secs<0L) {
	   sb.append('-');
	   secs = -secs;
	}
	final int hours   = (int) (secs / 3600L);
	final int minutes = (int) ((secs - hours*3600) / 60L);
	final int seconds = (int) (secs - hours*3600 - minutes*60);
	if (hours<10) sb.append("0");
	sb.append(hours).append(':');
	if (minutes<10)  sb.append('0');
	sb.append(minutes).append(':');
	if (seconds<10)  sb.append('0');
	sb.append(seconds);
	return sb.toString();
    }

}

/*
 * Static fan-out point for log calls: each level method (v, d, i, w, e, wtf) maps to an
 * android.util.Log priority constant and forwards to log. log hands the level, indent, throwable,
 * format and arguments to every registered BaseLogger in registration order. Registration keeps
 * two shared static fields: a mutable list that addLogger and removeLogger edit, and an array
 * snapshot rebuilt from it that log and the indentation helper iterate. With no logger registered,
 * every call does nothing.
 */
package net.dalmevia.android.libs.slogger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Logger {


    /**
     * Registration list behind the snapshot; it keeps duplicates, so adding the same logger twice
     * makes it receive each message twice.
     */
    private static List<BaseLogger> mLoggerList = new ArrayList<BaseLogger>();
    /**
     * Array copy of mLoggerList read by log and incAndClampIndentation; it is replaced rather than
     * edited in place, so a loop that already read it keeps walking the old array.
     */
    private static BaseLogger[] mLoggers = new BaseLogger[]{};

    public static void addLogger(BaseLogger logger) {
        mLoggerList.add(logger);
        // Rebuilt after every add so the dispatch loops see the new logger.
        mLoggers = mLoggerList.toArray(new BaseLogger[mLoggerList.size()]);
    }
    public static void removeLogger(BaseLogger logger) {
        // List.remove drops only the first matching entry and returns false when the logger is
        // absent, in which case the snapshot is left untouched.
        if (mLoggerList.remove(logger)) {
            mLoggers = mLoggerList.toArray(new BaseLogger[mLoggerList.size()]);
        }
    }

// V

    public static void v(String fmt, Object... args) {
        // Overloads without an indent or throwable pass 0 and null; the same pattern repeats for
        // every level below.
        log(Log.VERBOSE, 0, null, fmt, args);
    }

    public static void v(int indent, String fmt, Object... args) {
        log(Log.VERBOSE, indent, null, fmt, args);
    }

    public static void v(Throwable t, String fmt, Object... args) {
        log(Log.VERBOSE, 0, t, fmt, args);
    }

    public static void v(int indent, Throwable t, String fmt, Object... args) {
        log(Log.VERBOSE, indent, t, fmt, args);
    }


// D

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, 0, null, fmt, args);
    }

    public static void d(int indent, String fmt, Object... args) {
        log(Log.DEBUG, indent, null, fmt, args);
    }

    public static void d(Throwable t, String fmt, Object... args) {
        log(Log.DEBUG, 0, t, fmt, args);
    }

    public static void d(int indent, Throwable t, String fmt, Object... args) {
        log(Log.DEBUG, indent, t, fmt, args);
    }


// I

    public static void i(String fmt, Object... args) {
        log(Log.INFO, 0, null, fmt, args);
    }

    public static void i(int indent, String fmt, Object... args) {
        log(Log.INFO, indent, null, fmt, args);
    }

    public static void i(Throwable t, String fmt, Object... args) {
        log(Log.INFO, 0, t, fmt, args);
    }

    public static void i(int indent, Throwable t, String fmt, Object... args) {
        log(Log.INFO, indent, t, fmt, args);
    }


// W

    public static void w(String fmt, Object... args) {
        log(Log.WARN, 0, null, fmt, args);
    }

    public static void w(int indent, String fmt, Object... args) {
        log(Log.WARN, indent, null, fmt, args);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        log(Log.WARN, 0, t, fmt, args);
    }

    public static void w(int indent, Throwable t, String fmt, Object... args) {
        log(Log.WARN, indent, t, fmt, args);
    }


// E

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, 0, null, fmt, args);
    }

    public static void e(int indent, String fmt, Object... args) {
        log(Log.ERROR, indent, null, fmt, args);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        log(Log.ERROR, 0, t, fmt, args);
    }

    public static void e(int indent, Throwable t, String fmt, Object... args) {
        log(Log.ERROR, indent, t, fmt, args);
    }


// wtf

    public static void wtf(String fmt, Object... args) {
        log(Log.ASSERT, 0, null, fmt, args);
    }

    public static void wtf(int indent, String fmt, Object... args) {
        log(Log.ASSERT, indent, null, fmt, args);
    }

    public static void wtf(Throwable t, String fmt, Object... args) {
        log(Log.ASSERT, 0, t, fmt, args);
    }

    public static void wtf(int indent, Throwable t, String fmt, Object... args) {
        log(Log.ASSERT, indent, t, fmt, args);
    }


// ----------------

    public static void log(int level, int indent, Throwable t, String fmt, Object... args) {
        // Length is read once from the current snapshot; indent and level are passed through
        // unchanged, with no filtering here.
        final int len = mLoggers.length;
        for (int i = 0; i<len; i++) {
            mLoggers[i].handleLog(level, indent, t, fmt, args);
        }
    }



// behaviors used by BaseLogger have static methods in Logger

    public static void unindent() {
        // Sends a change of -1 to every registered logger; any clamping is left to each
        // BaseLogger.
        incAndClampIndentation(-1);
    }

    private static void incAndClampIndentation(int incValue) {
        final int len = mLoggers.length;
        for (int i = 0; i<len; i++) {
            mLoggers[i].incAndClampIndentation(incValue);
        }
    }
}

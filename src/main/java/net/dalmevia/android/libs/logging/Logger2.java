package net.dalmevia.android.libs.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple Log utility class.
 * 
 * <p>Main differences with the Android Logger are the depth tracing from 
 * a single flow of execution, the file capture and the stack trace reporting.
 * 
 */
public final class Logger2  {

    /**
     * listenerArray is a snapshot rebuilt on each add, and logging iterates over it. With no
     * listener every call does nothing, and a listener sees only messages logged after it was
     * added.
     */
    private static List<LogBase> listeners = new ArrayList<LogBase>();
    private static LogBase[] listenerArray = new LogBase[0];

    /**
     * Decreases the indentation level.
     * The decrease applies to the next log message.
     */
    public static void outdent() {
        // Applies to every listener regardless of level, without printing anything.
        for (LogBase logger: listenerArray) {
            logger.adjustIndent(-1);
        }
    }

    /**
     * Updates the indentation level, -1 to follow a "branch" (ends at 0
     * with no indent), +1 for a log that is related to the following ones,
     * belonging to a sequential flow.
     */
    private static void log(int level, int indentDelta, Throwable throwable,
                    String message, Object... args) {
        // Each listener formats the message itself and keeps its own per-thread depth.
        for (LogBase logger: listenerArray) {
            logger.log(level, indentDelta, throwable, message, args);
        }
    }
    
    /**
     * An indentDelta of +1 indents the messages that follow, and -1 draws this one as a branch end
     * and then outdents. Other values shift the depth by that amount, clamped to 0..15.
     */
    public static void debugIndented(int indentDelta, String message, Object... args) {
        log(Log.DEBUG, indentDelta, null, message, args);
    }
    
    /**
     * Logs a debug message.
     * Allows the simplest usage as the debug message allow a 
     * formatting string and the list of the actual parameters
     * (similar to System.out.printf()).
     * 
     * @param message the output message, possibly containing formatting info
     * @param args the parameters for formatting the message
     */
    public static void debug(String message, Object... args) {
        log(Log.DEBUG, 0, null, message, args);
    }
    
    /**
     * Logs a debug throwable and a message.
     * The reported throwable includes its direct cause, if any.
     * 
     * @param throwable the throwable to log
     * @param message the output message, may contain formatting info
     * @param args the parameters for formatting the message
     */
    public static void debug(Throwable throwable, String message, Object... args) {
        log(Log.DEBUG, 0, throwable, message, args);
    }
    
    /**
     * Adds a new listener to this logger.
     */
    public static void addLogger(LogBase lg) {
        listeners.add(lg);
        listenerArray = listeners.toArray(new LogBase[listeners.size()]);
    }
    
    public static void infoIndented(int indentDelta, String message, Object... args) {
        log(Log.INFO, indentDelta, null, message, args);
    }
    
    /**
     * Logs an information message.
     */
    public static void info(String message, Object... args) {
        log(Log.INFO, 0, null, message, args);
    }
    
    /**
     * Logs a warning message and the throwable.
     */
    public static void warn(Throwable throwable, String message, Object... args) {
        log(Log.WARN, 0, throwable, message, args);
    }
    
    public static void warnIndented(int indentDelta, String message, Object... args) {
        log(Log.WARN, indentDelta, null, message, args);
    }
    
    /**
     * Logs a warning message.
     */
    public static void warn(String message, Object... args) {
        log(Log.WARN, 0, null, message, args);
    }
    
    /**
     * Logs an error message and the Throwable.
     */
    public static void error(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, 0, throwable, message, args);
    }
    
    /**
     * Logs an error message.
     */
    public static void error(String message, Object... args) {
        log(Log.ERROR, 0, null, message, args);
    }
    
    /**
     * Logs an error message and the Throwable, without indentation.
     * Useful when reporting errors from branches.
     */
    public static void errorUnindented(Throwable throwable, String message, Object... args) {
        // Works like a -1 branch: this line is drawn one level out, and the depth drops by one
        // afterwards.
        log(Log.ERROR, -1, throwable, message, args);
    }

    
}

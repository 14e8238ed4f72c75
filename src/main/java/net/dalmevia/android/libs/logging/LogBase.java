package net.dalmevia.android.libs.logging;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogBase {

    /**
     * Strips trailing anonymous-class suffixes, so "a.b.Foo$Bar$1" becomes "Foo$Bar" after the
     * last dot.
     */
    private static final Pattern anonSuffixPattern = Pattern.compile("(\\$\\d+)+$");
    private static final CharSequence indentGuide =
                    "| | | | | | | | | | | | | | | | ";
    private static final CharSequence branchMarker =
                    "\\--";
    private static final int nameWidth = 23;
    /**
     * Depth is kept per thread. The constructor sets it only for the constructing thread, so other
     * threads start unset.
     */
    private ThreadLocal<Integer> depth;

    protected final int stackDepth = 4;

    public LogBase() {
        depth = new ThreadLocal<Integer>();
        depth.set(0);
    }

    /** Returns the Class simple name (that is, after the last dot),
     * without any possible inner anomymous class specification.
     */
    @SuppressWarnings("synthetic-access")
    private static String getSimpleClassName(StackTraceElement elem) {
        String className = elem.getClassName();
        Matcher m = anonSuffixPattern.matcher(className);
        if (m.find()) {
            className = m.replaceAll("");
        }
        int lastDot = className.lastIndexOf('.');
        return className.substring(lastDot + 1);
    }


    /**
     * Writes the throwable stack trace.
     * Uses a given StringBuilder as a buffer.
     */
    @SuppressWarnings("synthetic-access")
    private void appendStackTrace(StringBuilder sb, int level, String tag,
                    Throwable throwable, boolean isCause) {
        if (throwable != null) {
            String msg = String.format("%s%s: %s", isCause ? "Caused by: " : "",
                            throwable.getClass().getName(), throwable.getMessage());
            println(level, tag, msg);
            for (StackTraceElement elem : throwable.getStackTrace()) {
                sb.setLength(0);
                sb.append("    ");
                sb.
                    append(elem.getClassName()).append('.').
                    append(elem.getMethodName()).append("(").
                    append(elem.getFileName()).append(":").
                    append(elem.getLineNumber()).append(')');
                println(level, tag, sb.toString());
            }
        }
    }

    protected final void adjustIndent(int delta) {
        if (delta != 0) {
            Integer d = depth.get();
            if (d == null) {
                depth.set(0);
            }
            d = depth.get() + delta;
            if (d < 0) {
                d = 0;
            }
            if (d > 15) {
                d = 15;
            }
            depth.set(d);
        }
           
    }
    
    protected void println(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }
    
    /**
     * Actually logs the message.
     * If the message is formatted, it is done before the call to println().
     * If there is a throwable, its stack trace and the one of its cause are
     * logged after the message.
     * After the log, it adjusts the indentation as requested.
     *
     * @param level log level
     * @param indentDelta +1 indent after the log, -1 outdent before it
     * @param throwable the throwable (or null) to log
     * @param message the message to log, may contain formatting info
     * @param args the arguments for formatting the message
     */
    @SuppressWarnings("synthetic-access")
    protected final void log(int level, int indentDelta, Throwable throwable,
                    String message, Object... args) {

        StringBuilder sb = new StringBuilder("");
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String className = null;

        // to be quick, just skip a given amount of stack frames
        final int stackBlind = 3;
        // Frame 0 is this method. A fixed number of wrapper frames is skipped, so adding or
        // removing a layer between the caller and here changes which class names the tag. A
        // shorter trace falls back to its outermost frame.
        if (stackTrace.length <= stackBlind) {
            className = getSimpleClassName(stackTrace[stackTrace.length - 1]);
        } else {
            final StackTraceElement element = stackTrace[stackBlind];
            className = getSimpleClassName(element);
        }
        String tag = "_______________________";
        if (className != null) {
            sb.setLength(0);
            sb.append(className);
            // Tags are always exactly nameWidth characters long. "Logger2" gets 16 underscores,
            // and longer names are cut.
            int l = sb.length();
            if (l >= nameWidth) {
                sb.setLength(nameWidth);
            } else {
                sb.append(tag.substring(0, nameWidth - l));
            }
            tag = sb.toString(); 
        }

        sb.setLength(0);
        Integer d = depth.get();
        // A thread that has never logged has no value yet. It starts at 0, and this message gets
        // no indent or marker.
        if (d == null) {
            depth.set(0);
        } else {
            int depth = d;
            if (depth < 0) {
                depth = 0;
            }
            if (depth > 15) {
                depth = 15;
            }
            // Depth is capped at 15 so depth * 2 (at most 30) stays within the 32-character guide.
            // A -1 message is drawn one level out with a branch marker: depth 3 gives "| | \--".
            if (indentDelta >= 0) {
                    sb.append(indentGuide, 0, depth * 2);
            } else {
                if (depth > 1) {
                    sb.append(indentGuide, 0, (depth - 1) * 2);
                }
                sb.append(branchMarker);
            }
        }
        // The message is formatted only when args are given, so a '%' with no args prints as is.
        sb.append((args.length != 0) ?
                        String.format(message, args) : message);

        println(level, tag, sb.toString());

        if (throwable != null) {
            appendStackTrace(sb, level, ">>>", throwable, false);
            // Only the direct cause is printed; deeper causes are not followed. A null cause
            // prints nothing.
            appendStackTrace(sb, level, ">>>", throwable.getCause(), true);
        }

        // The delta is applied only after printing, so +1 indents the following messages, not this
        // one.
        adjustIndent(indentDelta);
    }

}

package net.dalmevia.android.libs.slogger;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Neat android logger wrapping the basic functionalities of Android Log,
 * adding optional call stack info and indentation to the logs
 */
public class BaseLogger {

    // Matches anonymous class suffixes such as $1, to be used in createStackElementTag
    private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * Two characters per level, so 15 levels use 30 of the 32 characters in INDENTER. Raising
     * MAX_INDENT past 16 needs a longer INDENTER.
     */
    private static final int MAX_INDENT = 15;
	private static final CharSequence INDENTER = "| | | | | | | | | | | | | | | | ";
	private static final CharSequence INDENT_END = "\\--";

    // Padding that gives tags a fixed width
	private static final String TAG_INSERT = "_______________________";
    /**
     * Every tag is padded or cut to exactly TAG_SIZE characters, so messages line up in a column.
     */
    private static final int TAG_SIZE = TAG_INSERT.length();

    // Bound to call stack in handleLog(), don't change anything here if you don't know what this is for
    protected final int CALL_STACK_INDEX = 4;

    // Indentation level, per thread
    private ThreadLocal<Integer> mIndent = new ThreadLocal<>();

    /**
     * Only the constructing thread starts at 0. Other threads start with null, which
     * appendIndentSpace and incAndClampIndentation treat as level 0.
     */
    public BaseLogger() {
        mIndent.set(0);
    }

    @SuppressWarnings("WeakerAccess")
    protected String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        return tag.substring(tag.lastIndexOf('.') + 1);
    }

    /**
     * Subclasses that add wrapper calls between the caller and getTag must raise this index, or
     * the tag names a logger class.
     */
    protected int getCallStackIndex() {
        return CALL_STACK_INDEX;
    }

    // finds the calling class from a fresh stack trace
    protected String getTag() {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        // On a stack shorter than the index, the outermost frame is used instead of throwing.
        if (stackTraceElements.length <= getCallStackIndex()) {
            return createStackElementTag(stackTraceElements[stackTraceElements.length - 1]);
        } else {
            return createStackElementTag(stackTraceElements[getCallStackIndex()]);
        }
    }

	/**
	 * sb is cleared and reused. A tag of length 3 gets TAG_SIZE - 3 underscores. A null tag gives
	 * the bare padding.
	 */
	protected String addTagTrail(StringBuilder sb, String tag) {
        if (tag == null) {
            return TAG_INSERT;
        }
		sb.setLength(0);
		sb.append(tag);
		int len = sb.length();
		if (len >= TAG_SIZE) {
			sb.setLength(TAG_SIZE);
		} else {
            sb.append(TAG_INSERT.substring(0, TAG_SIZE - len));
		}
		return sb.toString();
	}

    protected void handleLog(int level, int indentDelta, Throwable t, String format, Object... args) {
        StringBuilder sb = new StringBuilder("");

        String tag = addTagTrail(sb, getTag());
        sb.setLength(0);

        // indentDelta > 0 indents the lines that follow, indentDelta < 0 prints an end marker and
        // dedents, and 0 keeps the level.
        appendIndentSpace(sb, indentDelta);

        // Formats only when there are args, so a literal '%' in a message without args is printed
        // rather than parsed.
        sb.append(args.length == 0 ? format : String.format(format, args));

        outputLog(level, tag, sb.toString());
        if (t != null) {
            handleStackTrace(sb, level, ">>>", t, false);
            handleStackTrace(sb, level, ">>>", t.getCause(), true);
        }
        // The level changes after the line is printed, so a line that opens or closes a block
        // stays at the outer level.
        incAndClampIndentation(indentDelta);
    }

    @SuppressWarnings("SameParameterValue")
    protected void handleStackTrace(StringBuilder sb, int level, String tag, Throwable t, boolean cause) {
        if (t == null) {
            return;
        }
        String line = String.format("%s%s: %s", cause ? "Caused by: " : "", t.getClass().getName(), t.getMessage());

        outputLog(level, tag, line);
        for (StackTraceElement ste : t.getStackTrace()) {
            sb.setLength(0);
            sb.append("    ");
            sb.append(ste.getClassName()).append('.');
            sb.append(ste.getMethodName()).append("(");
            sb.append(ste.getFileName()).append(":");
            sb.append(ste.getLineNumber()).append(')');
            outputLog(level, tag, sb.toString());
        }
    }

    protected void appendIndentSpace(StringBuilder sb, int indentDelta) {
        // The first use on a thread prints no indent and no end marker, even when indentDelta is negative.
        if (mIndent.get() == null) {
            mIndent.set(0);
        } else {
            int cnt = mIndent.get();
            if (cnt < 0) {
                cnt = 0;
            }
            if (cnt > MAX_INDENT) {
                cnt = MAX_INDENT;
            }

            // Example at level 3: indentDelta >= 0 gives "| | | ", and indentDelta < 0 gives "| | "
            // followed by "\--".
            if (indentDelta >= 0) {
                // Indent for "normal" logging
                sb.append(INDENTER, 0, cnt * 2);
            } else {
                // Deindent with an end marker
                if (cnt > 1) {
                    sb.append(INDENTER, 0, (cnt - 1) * 2);
                }
                sb.append(INDENT_END);
            }
        }
    }

    /**
     * Adds value to the level, clamped to 0..MAX_INDENT. For example, level 14 plus 3 gives 15,
     * and level 1 minus 4 gives 0.
     */
    protected void incAndClampIndentation(int value) {
        if (value != 0) {
            if (mIndent.get() == null) {
                mIndent.set(0);
            }
            value += mIndent.get();
            if (value < 0) {
                value = 0;
            }
            if (value > MAX_INDENT) {
                value = MAX_INDENT;
            }
            mIndent.set(value);
        }
    }

    protected void outputLog(int level, String tag, String line) {
        //noinspection WrongConstant
        Log.println(level, tag, line);
    }

    @SuppressWarnings("unused, WeakerAccess")
    public void dbgPrintRecordedLogs() {
        //pass - To be overridden
    }

}

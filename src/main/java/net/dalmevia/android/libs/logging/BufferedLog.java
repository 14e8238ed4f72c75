package net.dalmevia.android.libs.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A Logger that retains the last entries for later recall.
 * <p>
 * Messages are always retained in an ArrayList, and are also sent
 * to the Android log when verbose or at least a warning.
 *
 */
public final class BufferedLog extends LogBase {

    public static final class LogEntry {
        public long timestamp = System.currentTimeMillis();
        public int level;
        public String tag;
        public String message;

        public LogEntry(int level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
        }
    }

    static private final Calendar calendar = Calendar.getInstance();

    private final ArrayList<LogEntry> entries = new ArrayList<LogEntry>();
    private static final int maxEntries = 1000;
    private int lastIndex = -1;

    protected boolean verbose = false;

    /** Disables verbose if it was active. */
    public final void clearVerbose() {
        verbose = false;
    }

    /** Logs the message and immediately returns.
     * If the message has a log level lower than WARN,
     * and the verbose flag isn't set, it is only retained in
     * the memory buffer.
     * All messages are retained in memory.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected final void println(int level, String tag, String message) {
        // Below WARN, messages reach the Android log only in verbose mode. All messages are kept
        // in memory.
        if (verbose || level >= Log.WARN) {
            super.println(level, tag, message);
        }
        if (entries.size() < maxEntries) {
            entries.add(new LogEntry(level, tag, message));
            lastIndex = entries.size()-1;
        }
        else {
            // Once full, the buffer is a ring. The oldest entry is overwritten in place and its
            // timestamp reset.
            lastIndex = (lastIndex + 1) % maxEntries;
            LogEntry l = entries.get(lastIndex);
            l.timestamp = System.currentTimeMillis();
            l.level = level;
            l.tag = tag;
            l.message = message;
        }
    }

    /** Returns a CSV-like list of appended log messages.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("");
        sb.append("Time, ");
        sb.append("Level, ");
        sb.append("Tag, ");
        sb.append("Message"); sb.append("\r");
        // When full, the oldest entry sits just after lastIndex. After 1005 messages lastIndex is
        // 4, so output starts at 5 and wraps around to 4.
        int firstEntry = entries.size() < maxEntries ? 0 : lastIndex + 1;
        for (int i = 0; i < entries.size(); i++) {
            int index = (firstEntry + i) % maxEntries;
            LogEntry entry = entries.get(index);
            calendar.setTimeInMillis(entry.timestamp);
            int h = calendar.get(Calendar.HOUR_OF_DAY);
            int m = calendar.get(Calendar.MINUTE);
            int s = calendar.get(Calendar.SECOND);
            int ms = calendar.get(Calendar.MILLISECOND);
            if (h < 10) { sb.append("0"); }
            sb.append(h).append(':');
            if (m < 10) { sb.append('0'); }
            sb.append(m).append(':');
            if (s < 10) { sb.append('0'); }
            sb.append(s).append('.');
            // Milliseconds are zero-padded to three digits: 9 h 5 min 3 s 7 ms gives
            // "09:05:03.007".
            if (ms < 100) { sb.append('0'); }
            if (ms < 10) { sb.append('0'); }
            sb.append(ms);
            sb.append(", ");
            // The level is written as the numeric Android priority, such as 3 for DEBUG.
            sb.append(entry.level).append(", ");
            // Commas become semicolons so each row keeps four columns. Rows end with "\r".
            sb.append(entry.tag.replace(',', ';')).append(", ");
            sb.append(entry.message.replace(',', ';')).append("\r");
        }
        return sb.toString();
    }

}

/*
 * Records a stack of entries, each a logs type with a date, for navigating back through views.
 * pushState appends only while recording is enabled, and resetStack empties the stack.
 * restoreState rebuilds the stack from a delimited string stored in a Bundle.
 */
package net.dalmevia.android.clockworktomato;

import android.os.Bundle;

import java.util.ArrayList;

import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.libs.logging.Logger2;

public final class BackstackState {

    public ArrayList<BackstackEntry> stack;

    /**
     * When false, pushState logs and drops the entry, so replaying navigation doesn't record it
     * again.
     */
    public boolean recordingEnabled = true;

    // key of the serialized backstack in the saved state bundle
    private final String backstackKey = "backstack_list";


    /**
     * Immutable pair: both fields are final and set only by the constructor.
     */
    public final class BackstackEntry {
        public final int logsType;
        public final long date;

        public BackstackEntry(int logsType, long date) {
            this.logsType = logsType;
            this.date = date;
        }
    }

    public BackstackState() {
        this.stack = new ArrayList<>();
    }

    public final void resetStack() {
        Logger2.debug("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA resetStackState()");
        stack.clear();
    }

    public final void pushState(int logsType, long dateMs) {
        Logger2.debug("pushStackState logsType:%d, date=%s (stack size:%d)", logsType, DateUtils.formatDate(dateMs), stack.size());
        if (recordingEnabled) {
            stack.add(new BackstackEntry(logsType, dateMs));
        } else {
            Logger2.debug("(record not made)");
        }
    }

    /**
     * A null bundle or a missing key leaves the current stack as it is. Otherwise the stack is
     * replaced, not appended to.
     */
    public final void restoreState(Bundle savedState) {
        Logger2.debugIndented(1, "onRestoreInstanceState()");
        if (savedState != null) {
            String backstackSerializedString = savedState.getString(backstackKey);
            if (backstackSerializedString != null) {
                Logger2.debug("buildStackFromSerializedString (%s)", backstackSerializedString);

                // A fresh list, so a reference to the previous stack held elsewhere keeps its old
                // entries.
                stack = new ArrayList<>();

                // entries are separated by \u25ca, fields within an entry by \u00ba
                String[] serializedEntries = backstackSerializedString.split("\u25ca");
                for (String serial : serializedEntries) {

                    Logger2.debug("  serie (%s)", serial);
                    // Empty segments, such as the one a trailing separator leaves, are skipped.
                    if (serial.length() > 0) {
                        Logger2.debug("    splitting (%s)", serial);
                        String[] fields = serial.split("\u00ba");
                        if (0 < fields.length) {
                            // The first field is the logs type and the second is the date in
                            // milliseconds.
                            int logsType = Integer.valueOf(fields[0]);
                            long date = Long.valueOf(fields[1]);

                            stack.add(new BackstackEntry(logsType, date));
                        }
                    }
                }
            }
        }
        Logger2.outdent();
    }

}

package net.dalmevia.android.libs.slogger;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Records every message into a ring of at most MAXIMUM_LOG_LINES entries and forwards only some of
 * them to the parent output. toString() exports the ring as CSV.
 */
public class StealthLogger extends BaseLogger {
    private static final String TAG = "(DBG)";
    private static final String CSV_SEPARATOR = ", ";
    private static final String CSV_ENDLINE = "\r";
    private static final int MAXIMUM_LOG_LINES = 1000;
    /**
     * One Calendar is shared by all instances and reused for every timestamp. It keeps the default
     * time zone that was in effect when the class loaded.
     */
    private static final Calendar CAL_INSTANCE = Calendar.getInstance();


    private final ArrayList<LogRecord> mRecords = new ArrayList<LogRecord>();
    /**
     * This is -1 while empty; otherwise it is the slot holding the newest record.
     */
    private int mRecordsLineIndex = -1;

    protected boolean mForceOutputLog = false;

    /**
     * If enabled, all logs are output.
     * When disabled, only levels WARN and above are output; all levels are recorded
     * @param forced
     */
    public void setForceOutputLog(boolean forced) {
        mForceOutputLog = forced;
    }


    @Override
    protected void outputLog(int level, String tag, String msg) {
        // The filter only decides output; the record below is added at every level.
        if (mForceOutputLog || level >= Log.WARN) {
            super.outputLog(level, tag, msg);
        }

        addRecord(level, tag, msg);
    }

    /**
     * Build CSV data for an export.<br>
     * Appears in the following order : date, level, tag, message<br>
     * Values are separated with comma<br>
     * Commas inside tag and message are replaced with ';'<br>
     * each line is separated by CSV_ENDLINE = "\r"<br>
     * The first line is the columns names.
     * @return the csv data
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("");

        sb.append("Time") .append(CSV_SEPARATOR);
        sb.append("Level").append(CSV_SEPARATOR);
        sb.append("Tag")  .append(CSV_SEPARATOR);
        sb.append("Message")            .append(CSV_ENDLINE);

        final int startIndex;
        // Once full, the oldest record sits just after the newest. For example, newest at slot 4
        // gives start 5, so slots 5..999 and then 0..4 are read through the modulo.
        if (mRecords.size() < MAXIMUM_LOG_LINES) {
            startIndex = 0;
        } else {
            // actually record list is as a ring buffer
            startIndex = mRecordsLineIndex + 1;
        }

        final int size = mRecords.size();
        for (int i = 0; i<size; i++) {
            final int index = (startIndex + i) % MAXIMUM_LOG_LINES;
            LogRecord rec = mRecords.get(index);
            insertPreciseTimeStringFromEpochTimeMillis(sb, rec.dateMillis);
            sb.append(CSV_SEPARATOR);

            // The level is written as its raw int, for example 5 for Log.WARN.
            sb.append(rec.level)  .append(CSV_SEPARATOR);
            // Commas are swapped because the separator is ", ". Other characters, including line
            // breaks, are written as they are.
            sb.append(rec.tag.replace(',', ';'))      .append(CSV_SEPARATOR);
            sb.append(rec.message.replace(',', ';'))  .append(CSV_ENDLINE);
        }
        return sb.toString();
    }

    @Override
    public void dbgPrintRecordedLogs() {
        // CSV is not good for logcat, but here is how to release a csv data to logcat,
        // one log line per record.

        final int startIndex;
        if (mRecords.size() < MAXIMUM_LOG_LINES) {
            startIndex = 0;
        } else {
            // actually record list is as a ring buffer
            startIndex = mRecordsLineIndex + 1;
        }

        final int size = mRecords.size();
        final StringBuilder sb = new StringBuilder("");

        for (int i = 0; i<size; i++) {
            // read first oldest and go to newest logs
            final int index = (startIndex + i) % MAXIMUM_LOG_LINES;
            final LogRecord rec = mRecords.get(index);

            // One builder is cleared and reused per record; each logcat line still ends with "\r".
            sb.setLength(0);
            insertPreciseTimeStringFromEpochTimeMillis(sb, rec.dateMillis);
            sb.append(CSV_SEPARATOR);

            sb.append(rec.level)  .append(CSV_SEPARATOR);
            sb.append(rec.tag.replace(',', ';'))      .append(CSV_SEPARATOR);
            sb.append(rec.message.replace(',', ';'))  .append(CSV_ENDLINE);

            Log.i(TAG, sb.toString());
        }

    }

    /**
     * Writes the time of day only, as HH:mm:ss.SSS. For example, 9 h 5 min 3 s 7 ms gives
     * "09:05:03.007".
     */
    private static void insertPreciseTimeStringFromEpochTimeMillis(StringBuilder sb, long fullTimeInMillis) {
        CAL_INSTANCE.setTimeInMillis(fullTimeInMillis);
        final int h = CAL_INSTANCE.get(Calendar.HOUR_OF_DAY);
        final int m = CAL_INSTANCE.get(Calendar.MINUTE);
        final int s = CAL_INSTANCE.get(Calendar.SECOND);
        final int ms = CAL_INSTANCE.get(Calendar.MILLISECOND);

        if (h<10) sb.append("0");
        sb.append(h).append(':');
        if (m<10) sb.append('0');
        sb.append(m).append(':');
        if (s<10) sb.append('0');
        sb.append(s).append('.');
        if (ms<100) sb.append('0');
        if (ms<10) sb.append('0');
        sb.append(ms);
    }


    /**
     * Add a record to the array which is used as a ring buffer.<br>
     * Use mRecordsLineIndex (initial value = -1) to navigate into records
     */
    private void addRecord(int level, String tag, String msg) {
        if (mRecords.size() < MAXIMUM_LOG_LINES) {
            mRecords.add(new LogRecord(level, tag, msg));
            mRecordsLineIndex = mRecords.size()-1;
        } else {
            // Wraps 999 to 0 and overwrites that slot in place, so no LogRecord is allocated once
            // the ring is full.
            mRecordsLineIndex = (mRecordsLineIndex + 1) % MAXIMUM_LOG_LINES;
            mRecords.get(mRecordsLineIndex).set(level, tag, msg);
        }
    }


    public static class LogRecord {
        /**
         * Stamped at construction; set() restamps it when a slot is reused.
         */
        public long dateMillis = System.currentTimeMillis();
        public int level;
        public String tag;
        public String message;

        public LogRecord(int level, String tag, String msg) {
            this.level = level;
            this.tag = tag;
            this.message = msg;
        }
        public void set(int level, String tag, String msg) {
            this.dateMillis = System.currentTimeMillis();
            this.level = level;
            this.tag = tag;
            this.message = msg;
        }
    }

}

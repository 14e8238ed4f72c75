/*
 * Reads and writes the "stats" SQLite table of timed records, whose start and end times are kept
 * in seconds. It also converts those records to and from JSON and creates or upgrades the table
 * schema. Every method goes through AppDatabase.getInstance(); when that is null they return -1,
 * null, false, an empty string or an empty array instead of touching the database. insert, update
 * and deleteById stamp AppData.statsChangedSeconds and add a JournalTable entry. An import runs
 * through fromJson, then mergeSummary and/or mergeRecords, which both drop records already stored
 * before mergeRecords inserts the rest in one transaction.
 */
package net.dalmevia.android.clockworktomato.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.DeviceIdProvider;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.libs.datetime.DateFormatter;
import net.dalmevia.android.libs.logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsTable {

    // Definitions of the colums of the stats table
    static final String[] columns = {
            "_id",
            "taskid",
            "taskcontent",
            "intinterrupt",
            "extinterrupt",
            "starttime",
            "endtime",
            "initialendtime",
            "deviceuid"
    };

    /**
     * Queries return every column. readRecord finds each value by column name, so the order here
     * need not match the order in tableDefinition.
     */
    static final String[] projection = columns;

    // Database creation sql statement
    private static final String tableDefinition = String.format(
            "("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + "starttime integer, "
                    + "endtime integer, "
                    + "initialendtime integer DEFAULT 0, "
                    + "taskid integer DEFAULT -1, "
                    + "taskcontent text NOT NULL DEFAULT '', "
                    + "intinterrupt integer DEFAULT 0, "
                    + "extinterrupt integer DEFAULT 0, "
                    + "deviceuid integer DEFAULT %d"
                    + ") ",
            DeviceIdProvider.getDeviceId(AppData.getAppContext()));

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Insert a new time range in the Stats table
     *
     * @return the new row id, or -1 if there is no database
     */
    public static long insert(TimerRecord timerRecord) {

        // The indent opened here is closed by the debugIndented(-1, ...) call after the insert.
        Logger2.debugIndented(1, "insertLog");
        // The stamp is taken before the database check, so it moves even when nothing is written.
        AppData.statsChangedSeconds = System.currentTimeMillis() / 1000;
        long result = -1;
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            ContentValues values = new ContentValues();
            values.put(StatsTable.columns[8], timerRecord.deviceUid);
            values.put(StatsTable.columns[5], timerRecord.startTime);
            // initialendtime receives getEffectiveEndTime() while endtime gets the raw endTime.
            // readRecord later reads a stored 0 here as "not set" and falls back to endtime.
            values.put(StatsTable.columns[7], timerRecord.getEffectiveEndTime());
            values.put(StatsTable.columns[6], timerRecord.endTime);
            values.put(StatsTable.columns[1], timerRecord.taskId);
            values.put(StatsTable.columns[2], timerRecord.getLabel());
            values.put(StatsTable.columns[3], timerRecord.internalInterruptions);
            values.put(StatsTable.columns[4], timerRecord.externalInterruptions);
            // SQLiteDatabase.insert returns -1 when the row cannot be added. That value is stored
            // as the record id and returned as well.
            result = appDatabase.database.insert("stats", null, values);
            timerRecord.id = result;
            Logger2.debugIndented(-1, "+DB insert Stat #%d: start=%d - end=%d", result, timerRecord.startTime, timerRecord.endTime);
            // The journal entry is keyed by the record's own device and start time, not by the
            // current clock.
            JournalTable.addEntry(timerRecord.deviceUid, timerRecord.startTime, JournalTable.JournalAction.CreateLog, "");
        }
        return result;
    }

    /**
     * Get cursor for all entries covering a given time range.
     *
     * @param startT      start of time range
     * @param endT        end of time range
     * @param onlyProfile restrict to the records of the local device
     * @return the cursor
     */

    public static Cursor queryByTimeRange(long startT, long endT, boolean onlyProfile) {
        Cursor result = null;
        Logger2.debugIndented(1, "getCursorByTimeRange " + startT + " - " + endT);
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            // This is an overlap test with strict bounds. For the range 100..200, a record 50..100
            // is excluded, 50..101 is included, and 200..300 is excluded.
            String selection = "(" + StatsTable.columns[5] + "<" + endT + " AND " +
                    StatsTable.columns[6] + ">" + startT + ")";
            if (onlyProfile) {
                // Appended only when onlyProfile is set, using the local device id.
                selection += " AND (" + StatsTable.columns[8] + "==" + DeviceIdProvider.getDeviceId(AppData.getAppContext()) + ")";
            }
            // Rows are sorted by starttime ascending. The caller owns the cursor and must close
            // it.
            result = appDatabase.database.query("stats", StatsTable.projection,
                    selection, null, null, null, StatsTable.columns[5]);
            // With a database present the cursor is non-null, so getCount is reached only on a
            // real result.
            Logger2.debugIndented(-1, "  got: " + result.getCount() + " record(s)");
        }
        return result;
    }

    /**
     * Summarize the merge of an array of log records into the database.
     * <p>
     * Records of the array having the same start and end time as an existing record
     * are removed from the array, so that inserting them later creates no duplicates.
     *
     * @return the number of entries in the array, the date span and the number of entries to be added
     */
    public static String mergeSummary(ArrayList<TimerRecord> timerRecordArray, Context context) {

        // Stays empty when the array is empty or there is no database.
        String result = "";
        Logger2.debugIndented(1, "mergeStatArray()");

        if (timerRecordArray.size() == 0) {
            Logger2.debugIndented(-1, "Empty stats array, skipping");
        }
        else {
            AppDatabase appDatabase = AppDatabase.getInstance();
            if (appDatabase != null) {

                int initial;

                // The sentinels are replaced by the first record's times, so after the loop they
                // hold the smallest start and the largest end of the array.
                long firstTime = Long.MAX_VALUE;
                long endTime = Long.MIN_VALUE;

                initial = timerRecordArray.size();

                // Get min starttime, max endtime
                for (TimerRecord timerRecord : timerRecordArray) {
                    firstTime = Math.min(firstTime, timerRecord.startTime);
                    endTime = Math.max(endTime, timerRecord.endTime);
                }

                // No device filter is used, so stored records from any device can count as
                // duplicates.
                Cursor existingRecords = queryByTimeRange(firstTime, endTime,false);
                if (existingRecords != null) {
                    // For every existing record, remove the matching new record
                    for (existingRecords.moveToFirst(); !existingRecords.isAfterLast(); existingRecords.moveToNext()) {
                        // A stored record matches an imported one only when both start and end are
                        // exactly equal.
                        long eStartTime = existingRecords.getInt(existingRecords.getColumnIndex(StatsTable.columns[5]));
                        long eEndTime = existingRecords.getInt(existingRecords.getColumnIndex(StatsTable.columns[6]));
                        // Each stored row removes at most one array entry. If two identical
                        // imported records match one stored row, one of them stays and is counted
                        // as remaining.
                        int ii, ll = timerRecordArray.size();
                        for (ii = 0; ii < ll; ii++) {
                            TimerRecord timerRecord = timerRecordArray.get(ii);
                            if (timerRecord.startTime == eStartTime  &&
                                    timerRecord.endTime == eEndTime) {
                                // This mutates the caller's list. The break stops the loop right
                                // after the removal, so the shifted indices and the stale size ll
                                // are never used.
                                timerRecordArray.remove(ii);
                                break;
                            }
                        }
                    }
                    existingRecords.close();
                }

                // Summarize the task to be done
                int remaining = timerRecordArray.size();
                // The summary receives the original count, the first start and last end as dates,
                // and the count left after dropping duplicates. Example: 5 records with 2 already
                // stored gives 5 and 3. Seconds are multiplied by 1000 for formatDate.
                result = context.getString(R.string.stats_import_summary, initial, DateUtils.formatDate(firstTime * 1000), DateUtils.formatDate(endTime * 1000), remaining);

                // Closes the indent from the start of the method; the empty-array branch closes it
                // with debugIndented(-1, ...) instead.
                Logger2.outdent();
            }
        }
        return result;
    }

    /**
     * Builds TimerRecords from objects using the keys written by toJson. A missing or wrongly
     * typed key throws JSONException, which is logged; only that entry is skipped and later ones
     * are still read. The database instance is only checked: with none, the list comes back empty.
     */
    public static ArrayList<TimerRecord> fromJson(JSONArray jsonArray) {

        Logger2.debugIndented(1, "JSONArraytoStatArray()");
        ArrayList<TimerRecord> timerRecordArray = new ArrayList<>();

        // Verify the database
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            int ll = jsonArray.length();
            for (int ii = 0; ii < ll; ii++) {
                try {
                    JSONObject jso = jsonArray.getJSONObject(ii);
                    TimerRecord rec = new TimerRecord();
                    rec.deviceUid = jso.getLong("DevUId");
                    rec.startTime = jso.getLong("startT");
                    rec.endTime = jso.getLong("endT");
                    rec.taskId = jso.getLong("tskId");
                    String s = jso.getString("tskTitle");
                    // Keeps the label non-null before it is assigned.
                    if (s == null) {
                        s = "";
                    }
                    rec.label = s;
                    rec.color = jso.getInt("tskColor");
                    rec.internalInterruptions = jso.getInt("iInt");
                    rec.externalInterruptions = jso.getInt("eInt");

                    // All OK, store the record
                    timerRecordArray.add(rec);
                }
                catch (JSONException e) {
                    Logger2.error(e, "Error getting JSONArray item #" + ii);
                }
            }
            Logger2.outdent();
        }
        return timerRecordArray;
    }

    public static TimerRecord getLatest() {
        // Stays null when there is no database or the table is empty.
        TimerRecord result = null;
        Logger2.debugIndented(1, "getLatestLogRecord()");
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            // Sorted by starttime descending, so the first row is the record with the latest
            // start.
            Cursor cursor = appDatabase.database.query("stats", StatsTable.projection, null,
                    null, null, null, StatsTable.columns[5] + " DESC");
            if (!cursor.moveToFirst()) {
                Logger2.debugIndented(-1, "returned cursor is empty");
                cursor.close();
            }
            else {
                result = fromCursor(cursor);
                cursor.close();
                Logger2.debugIndented(-1, "=DB getting Stat #%d: start=%d - end=%d", result.id, result.startTime, result.endTime);
            }
        }
        return result;
    }

    public static TimerRecord getById(long id) {
        TimerRecord result = null;
        Logger2.debugIndented(1, "getLogRecordById() id= " + id);
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            // The id is concatenated into the selection. At most one row can match the primary
            // key, and only the first row is read.
            String where = "(_id==" + id + ")";
            Cursor cursor = appDatabase.database.query("stats", StatsTable.projection, where,
                    null, null, null, StatsTable.columns[5]);
            if (cursor.moveToFirst()) {
                result = fromCursor(cursor);
            }
            Logger2.debugIndented(-1, "  got: " + cursor.getCount() + " record(s)");
            cursor.close();
        }
        return result;
    }

    /**
     * Read a Timer Record bean from a Cursor.
     *
     * @param cursor a valid cursor on Stats, positioned on the record to read.
     */
    public static TimerRecord fromCursor(Cursor cursor) {
        // Each call returns a fresh record, unlike toJson, which reuses one instance.
        TimerRecord timerRecord = new TimerRecord();
        readRecord(cursor, timerRecord);
        return timerRecord;
    }

    /**
     * Get an array of Stats, in a time range as JSONArray
     *
     * @param startT start time
     * @param endT   end time
     */
    public static JSONArray toJson(long startT, long endT)
            throws JSONException {

        // startT and endT are seconds; they are scaled to milliseconds only for the log text.
        Logger2.debugIndented(1, "toJSONArray()from %s to %s", DateFormatter.format(startT * 1000), DateFormatter.format(endT * 1000));

        JSONArray jsonArray = new JSONArray();
        // One record is reused for every row. readRecord overwrites each field it reads before the
        // row's JSON object is built.
        TimerRecord rec = new TimerRecord();

        // Verify the database
        if (AppDatabase.getInstance() != null) {

            // Passing true limits the export to records of the local device.
            Cursor cursor = queryByTimeRange(startT, endT, true);
            // A null cursor only logs a warning, and the array is returned empty.
            if (cursor == null) {
                Logger2.warnIndented(-1, "BAD kind_of_stats value !");
            }
            else {
                // For all exisiting records, add a jsonobject item

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    readRecord(cursor, rec);
                    JSONObject jso = new JSONObject();
                    // These keys must stay identical to the ones fromJson reads, or exported files
                    // cannot be imported.
                    jso.put("DevUId", rec.deviceUid);
                    jso.put("startT", rec.startTime);
                    jso.put("endT", rec.endTime);
                    jso.put("tskId", rec.taskId);
                    jso.put("tskTitle", rec.label == null ? "" : rec.label);
                    // readRecord does not set color, so this writes whatever the reused record
                    // already holds.
                    jso.put("tskColor", rec.color);
                    jso.put("iInt", rec.internalInterruptions);
                    jso.put("eInt", rec.externalInterruptions);
                    jsonArray.put(jso);
                }
                cursor.close();
                Logger2.outdent();
            }
        }
        return jsonArray;
    }

    /**
     * Read a Timer Record from database.
     *
     * @param cursor      a valid cursor on Stats, positioned on the record to read.
     * @param timerRecord the Timer Record to get the values.
     */
    public static void readRecord(Cursor cursor, TimerRecord timerRecord) {
        // The cursor must already be positioned on a row. Every value is found by column name.
        timerRecord.id = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[0]));
        timerRecord.deviceUid = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[8]));
        timerRecord.startTime = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[5]));
        timerRecord.endTime = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[6]));

        // An initial end time of 0 means it was not set; the row's end time is used instead.
        long eeTime = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[7]));
        // Example: initialendtime 0 with endtime 1500 gives actualEndTime 1500, while
        // initialendtime 1400 gives 1400.
        if (eeTime == 0) {
            timerRecord.actualEndTime = timerRecord.endTime;
        }
        else {
            timerRecord.actualEndTime = eeTime;
        }

        timerRecord.taskId = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[1]));
        // The label goes through setLabel rather than the field that fromJson assigns directly.
        timerRecord.setLabel(cursor.getString(cursor.getColumnIndex(StatsTable.columns[2])));
        timerRecord.internalInterruptions = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[3]));
        timerRecord.externalInterruptions = cursor.getInt(cursor.getColumnIndex(StatsTable.columns[4]));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DATABASE METHODS

    public static void createTable(SQLiteDatabase db) {
        Logger2.debug("createTable() stats");
        // The table name "stats" is repeated as a literal in every query in this class.
        db.execSQL(String.format("CREATE TABLE %s %s;", "stats", tableDefinition));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Upgrade the stats table from an older database version.
     * Each step falls through to the following ones.
     *
     * @param db         to upgrade.
     * @param fromRev    old database version.
     */
    @SuppressLint("DefaultLocale")
    public static void upgradeTable(SQLiteDatabase db, int fromRev) {

        Logger2.debugIndented(1, "updateTable() stats");

        // An upgrade rewrites stored times, so the change stamp is moved as well.
        AppData.statsChangedSeconds = System.currentTimeMillis() / 1000;

        // Get current offset, in seconds; the SQL suffix subtracts it
        Calendar now = Calendar.getInstance();
        // The offset is taken from the current moment, so the daylight saving state at upgrade
        // time is applied to every record. Both values are milliseconds.
        int zoneOffset = now.get(Calendar.ZONE_OFFSET);
        int dstOffset = now.get(Calendar.DST_OFFSET);
        // Example: UTC+1 with daylight saving gives 3600000 + 3600000 = 7200000 ms, which is 7200
        // s.
        long offset = (zoneOffset + dstOffset) / 1000;
        // The sign is flipped so the SQL suffix subtracts the offset. 7200 becomes "-7200", and
        // -18000 (UTC-5) becomes "+18000", giving starttime=starttime-7200 or
        // starttime=starttime+18000.
        String strOffset = offset < 0 ? "+" + String.valueOf(-offset) : "-" + String.valueOf(offset);

        // Get local device id
        long localDeviceId = DeviceIdProvider.getDeviceId(AppData.getAppContext());

        // Apply only subsequent upgrades
        String sql;
        // No case ends with break, so starting at fromRev runs that step and every later one in
        // order. A fromRev of 7 or above matches no case and falls straight to default.
        switch (fromRev) {
            case (1):
                // Revision 1->2: convert db from local time to real time
                sql = "UPDATE stats SET " + StatsTable.columns[5] + "=" + StatsTable.columns[5] + strOffset;
                sql += ", " + StatsTable.columns[6] + "=" + StatsTable.columns[6] + strOffset;
                sql += ";";
                Logger2.debug("SQLite command: " + sql);
                db.execSQL(sql);
            case (2):
                // Revision 2->3: records prior to epoch 1360697460 have to be fixed for negative offsets
                if (fromRev == 2 && offset < 0) {
                    long epoch = offset + 1360697460L;
                    Logger2.debug("Upgrade only negative timezones and records prior to epochTime " + epoch);
                    // convert db from local time to real time
                    sql = "UPDATE stats SET " + StatsTable.columns[5] + "=" + StatsTable.columns[5] + strOffset;
                    sql += ", " + StatsTable.columns[6] + "=" + StatsTable.columns[6] + strOffset;
                    sql += " WHERE " + StatsTable.columns[5] + "<" + epoch;
                    sql += ";";
                    Logger2.debug("SQLite command: " + sql);
                    db.execSQL(sql);
                }
            // The table is rebuilt with only _id, starttime and endtime, and the other columns are
            // then re-added with defaults. This keeps every row's id.
            case (3):
                // Revision 3->4: backup data, drop table, recreate root table,
                // restore data, create new columns with defaults
                for (String command : (
                        "CREATE TEMPORARY TABLE temp_table(" + BaseColumns._ID + " integer primary key autoincrement, starttime integer, endtime integer);" +
                                "INSERT INTO temp_table SELECT " + BaseColumns._ID + ",starttime,endtime FROM stats;" +

                                "DROP TABLE stats;" +
                                "CREATE TABLE stats(" + BaseColumns._ID + " integer primary key autoincrement, starttime integer, endtime integer);" +
                                "INSERT INTO stats SELECT " + BaseColumns._ID + ",starttime,endtime FROM temp_table;" +
                                "DROP TABLE temp_table;" +

                                // Add the new columns
                                "ALTER TABLE stats ADD COLUMN " + StatsTable.columns[7] + " integer DEFAULT 0;" +
                                "ALTER TABLE stats ADD COLUMN " + StatsTable.columns[1] + " integer DEFAULT -1;" +
                                "ALTER TABLE stats ADD COLUMN " + StatsTable.columns[3] + " integer DEFAULT 0;" +
                                "ALTER TABLE stats ADD COLUMN " + StatsTable.columns[4] + " integer DEFAULT 0;" +
                                "").split(";")) {
                    // String.split drops trailing empty strings, so the final empty piece after
                    // the last ';' does not run as a command. Each piece gets its ';' back before
                    // execution.
                    Logger2.debug("(exec): " + command);
                    db.execSQL(command + ";");
                }

            // Rows added in the previous step have initialendtime 0. They now get their endtime,
            // matching the fallback in readRecord.
            case (4):
                // Revision 4->5: copy endtime into initialendtime
                sql = "UPDATE stats SET " + StatsTable.columns[7] + "=" + StatsTable.columns[6];
                sql += " WHERE " + StatsTable.columns[7] + "=0";
                sql += ";";
                Logger2.debug("SQLite command: " + sql);
                db.execSQL(sql);
            // The default is the local device id, so every existing row becomes a record of this
            // device.
            case (5):
                // Revision 5->6 add device id, set to local device
                sql = String.format("ALTER TABLE %s ADD COLUMN %s integer DEFAULT %d;", "stats", StatsTable.columns[8], localDeviceId);
                Logger2.debug("SQLite command: " + sql);
                db.execSQL(sql);
            // NOT NULL DEFAULT '' fills existing rows with an empty label, which
            // getFirstTitledTimeMillis treats as untitled.
            case (6):
                // Revision 6->7 add task label
                sql = String.format("ALTER TABLE %s ADD COLUMN %s text NOT NULL DEFAULT '';", "stats", StatsTable.columns[2]);
                Logger2.debug("SQLite command: " + sql);
                db.execSQL(sql);
            default:
                break;
        }

        Logger2.outdent();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Merge an array of log records into the database.
     *
     * @param timerRecordArray Array of new records to insert into database.
     * @return true if the records were merged or there was nothing to merge
     */
    public static boolean mergeRecords(ArrayList<TimerRecord> timerRecordArray) {
        // Uses the same duplicate removal as mergeSummary on the same list. If mergeSummary
        // already ran, those entries are gone and the scan removes nothing more.
        Logger2.debugIndented(1, "mergeStatArray()");
        if (timerRecordArray.size() == 0) {
            Logger2.debugIndented(-1, "Empty stats array, skipping");
            // An empty list returns true before the database is checked; with entries but no
            // database the result is false.
            return true;  // same as success but means nothing to merge
        }

        boolean success = false;
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {

            // Get min starttime, max endtime
            long firstTime = Long.MAX_VALUE;
            long endTime = Long.MIN_VALUE;

            for (TimerRecord timerRecord : timerRecordArray) {
                firstTime = Math.min(firstTime, timerRecord.startTime);
                endTime = Math.max(endTime, timerRecord.endTime);
            }

            // No device filter is used, so duplicates from any device are dropped.
            Cursor existingRecords = queryByTimeRange(firstTime, endTime, false);
            if (existingRecords != null) {
                // For each exisiting record, remove the matching new record
                for (existingRecords.moveToFirst(); !existingRecords.isAfterLast(); existingRecords.moveToNext()) {
                    long startTime = existingRecords.getInt(existingRecords.getColumnIndex(StatsTable.columns[5]));
                    long eEndTime = existingRecords.getInt(existingRecords.getColumnIndex(StatsTable.columns[6]));
                    int ii, ll = timerRecordArray.size();
                    for (ii = 0; ii < ll; ii++) {
                        TimerRecord timerRecord = timerRecordArray.get(ii);
                        // A match needs both the start and the end equal. Each stored row removes
                        // at most one entry, and the break avoids reading shifted indices.
                        if (timerRecord.startTime == startTime &&
                                timerRecord.endTime == eEndTime) {
                            timerRecordArray.remove(ii);
                            break;
                        }
                    }
                }
                existingRecords.close();
            }

            SQLiteDatabase db = appDatabase.database;
            if (db != null) {
                // Begin transaction
                Logger2.debug("   (begin transaction)");
                // All inserts share one transaction on this connection. Each insert also adds its
                // own journal entry and change stamp.
                db.beginTransaction();
                try {
                    for (TimerRecord timerRecord : timerRecordArray) {
                        // SQLiteDatabase.insert reports a failed row as -1 instead of throwing, so
                        // such a row leaves success true.
                        insert(timerRecord);
                    }
                    Logger2.debug("   (commit transaction)");
                    // Marking success before endTransaction commits the inserts. If an exception
                    // skips this line, endTransaction rolls them all back and success stays false.
                    db.setTransactionSuccessful();
                    success = true;
                }
                catch (Exception e) {
                    Logger2.warn("  ERROR in sql execution", e);
                }
                finally {
                    Logger2.debug("   (end transaction)");
                    db.endTransaction();
                }
                // Closes the indent opened at the start, only on this path.
                Logger2.outdent();
            }
        }
        return success;

    } // mergeRecords()

    /**
     * Update a given entry in the Stats table.
     */
    public static int update(TimerRecord timerRecord) {

        // The indent opened here is closed by the debugIndented(-1, ...) call before the update.
        Logger2.debugIndented(1, "updateLog");
        // The stamp is taken before the database check, so it moves even when nothing is written.
        AppData.statsChangedSeconds = System.currentTimeMillis() / 1000;
        int result = -1;
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            ContentValues values = new ContentValues();
            // deviceuid is not written, so the row keeps the device it was inserted with.
            values.put(StatsTable.columns[5], timerRecord.startTime);
            values.put(StatsTable.columns[7], timerRecord.getEffectiveEndTime());
            values.put(StatsTable.columns[6], timerRecord.endTime);
            values.put(StatsTable.columns[1], timerRecord.taskId);
            values.put(StatsTable.columns[2], timerRecord.getLabel());
            values.put(StatsTable.columns[3], timerRecord.internalInterruptions);
            values.put(StatsTable.columns[4], timerRecord.externalInterruptions);

            Logger2.debugIndented(-1, "~DB updating Stat #%d: start=%d - end=%d", timerRecord.id, timerRecord.startTime, timerRecord.endTime);
            // The journal entry is added before the update runs and whatever its outcome.
            JournalTable.addEntry(timerRecord.deviceUid, timerRecord.startTime, JournalTable.JournalAction.ChangeLogGeneric, "");

            String whereClause = "_id=?";
            String[] whereArgs = new String[]{"" + timerRecord.id};

            // The id is passed as a bound argument, and the call returns the number of rows
            // changed.
            result = appDatabase.database.update("stats", values, whereClause, whereArgs);

            // Example: an id that no longer exists updates 0 rows, logs these warnings, and
            // returns 0.
            if (result != 1) {
                Logger2.warn("######### !!!!!!!!!! #########");
                Logger2.warn("######### DB row update: the number of updated rows is not 1");
                Logger2.warn("~DB updating Stat #%d: start=%d - end=%d", timerRecord.id, timerRecord.startTime, timerRecord.endTime);
                Logger2.warn("######### !!!!!!!!!! #########");
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The time ten days after the first record with a non-blank title.
     *
     * @return The time in *milliseconds*, or -1 if there is no such record.
     */
    public static long getFirstTitledTimeMillis() {
        Logger2.debugIndented(1, "getTimeMillisOfFirstRecordWithTitle()");
        long result = -1;
        AppDatabase appDatabase = AppDatabase.getInstance();

        if (appDatabase != null) {
            Cursor cursor = appDatabase.database.query("stats", StatsTable.projection,
                    "(" + StatsTable.columns[2] + "!='')",
                    null, null, null, StatsTable.columns[5] + " ASC");
            if (!cursor.moveToFirst()) {
                Logger2.debugIndented(-1, "returned cursor is empty");
                cursor.close();
            }
            else {
                TimerRecord rec = fromCursor(cursor);
                // Ten days is 10 * 24 * 3600 = 864000 s, added before scaling to milliseconds.
                // Example: start 1000 gives (1000 + 864000) * 1000 = 865000000.
                result = (rec.startTime + 10 * 24 * 3600) * 1000;
                cursor.close();
                Logger2.debugIndented(-1, "1st log entry with title: %d, %d, %s", rec.id, rec.startTime, rec.getLabel());
            }
        }
        return result;
    }

    public static boolean deleteById(long id) {
        Logger2.debug("deleteRecordById");

        // The stamp is taken before the lookup, so it moves even when no row is deleted.
        AppData.statsChangedSeconds = System.currentTimeMillis() / 1000;

        boolean result = false;
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            // The row is read first so the journal entry can carry its device and start time. An
            // unknown id returns false without any journal entry.
            TimerRecord rec = getById(id);
            if (rec != null) {
                JournalTable.addEntry(rec.deviceUid, rec.startTime, JournalTable.JournalAction.DeleteLog, "");
                int count = appDatabase.database.delete("stats", "_id=?", new String[]{Long.toString(id)});
                // True only when at least one row was removed.
                result = (count > 0);
            }
        }
        return result;
    }

    /**
     * Get cursor for all entries.
     */
    public static Cursor getAll() {
        Logger2.debugIndented(1, "getCursorAll");
        Cursor result = null;
        AppDatabase appDatabase = AppDatabase.getInstance();
        if (appDatabase != null) {
            // Returns every row sorted by starttime ascending. The caller must close the cursor,
            // and gets null when there is no database.
            result = appDatabase.database.query("stats", StatsTable.projection,
                    null, null, null, null, StatsTable.columns[5]);
            Logger2.debugIndented(-1, "  got: " + result.getCount() + " record(s)");
        }
        return result;
    }

}

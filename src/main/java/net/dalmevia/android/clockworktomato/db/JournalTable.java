/*
 * Appends change entries to a "journal" table, each row holding a target device id, a target time
 * in seconds, a numeric command code, the recording time in milliseconds and optional text.
 * addEntry takes the shared connection from AppDatabase.getInstance and inserts one row. It
 * returns the new row id, or -1 when there is no database or the insert fails. The database helper
 * calls createTable2 at creation and when upgrading from below version 6. It calls updateTable2 on
 * every upgrade.
 */
package net.dalmevia.android.clockworktomato.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.dalmevia.android.libs.logging.Logger2;

/** Journal of changes made to logs, task labels and tasks. Each entry records
 * the target device and time, a command code and optional extra data.
 */
public final class JournalTable {
	
	/////////////////////////////////////////////////////////////////////////
	/** Table definition */
	private static final String[] journalColumns = 
		{ "_id", "targetdeviceuid", "targettimeseconds", "cmd", "cmdtimemillis", "cmdextra" } ;

	/**
	 * AUTOINCREMENT makes new ids larger than any used before, so ids of deleted rows are not
	 * reused.
	 */
	private static final String createTableSql = String.format("CREATE TABLE %s %s;",
			"journal",
			"(_id integer primary key autoincrement, targetdeviceuid integer, targettimeseconds integer, cmd integer, cmdtimemillis integer, cmdextra text)" );
	
	/** Commands */
	public enum JournalAction {
		/**
		 * Codes are grouped by hundreds: logs below 100, task labels from 100, tasks from 200.
		 * Within each group, changes start at 10.
		 */
		CreateLog(0),
		DeleteLog(1),
		ChangeLogGeneric(10),
		ChangeLogStartTime(11),
		ChangeLogEndTime(12),
		ChangeLogTaskId(13),
		ChangeLogNumIInt(14),
		ChangeLogNumEInt(15),
		
		CreateTaskLabel(100),
		DeleteTaskLabel(101),
		ChangeTaskLabel(110),
		
		CreateTask(200),
		DeleteTask(201),
		ChangeTaskGeneric(210),
		ChangeTaskName(211),
		ChangeTaskColor(212),
		ChangeTaskCompletedFlag(213),
		ChangeTaskParent(214);
		
		/**
		 * The cmd column stores this code, not the ordinal, so reordering constants leaves stored
		 * rows meaning the same; changing a number does not.
		 */
		private final int code;
		
		private JournalAction(int c) {
			this.code = c;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Adding items
	
	public static long addEntry(long duid, 
			long targetTimeSeconds,
			JournalAction cmd,
			String cmdExtra) {
		Logger2.debugIndented(1, "addJournalEntry() ");
		AppDatabase appDB = AppDatabase.getInstance();
		// -1 here matches the value insert returns on failure, so callers test one value.
		if(appDB==null) return -1;
		
		ContentValues cvItem = new ContentValues();
		long rowId;
		
		cvItem.put("targetdeviceuid", duid);
		cvItem.put("targettimeseconds", targetTimeSeconds);
		cvItem.put("cmd", cmd.code);
		// Milliseconds at the moment of recording, unlike targettimeseconds, which is in seconds.
		cvItem.put("cmdtimemillis", System.currentTimeMillis());
		cvItem.put("cmdextra", cmdExtra);
		
		// SQLiteDatabase.insert reports errors by returning -1 instead of throwing.
		rowId = appDB.database.insert("journal", null, cvItem);
		
		Logger2.outdent();
		return rowId;
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	@SuppressLint("DefaultLocale")
	public static void updateTable2() {
		// Only logs. It is still called on each upgrade, between the journal creation and the
		// labels step.
		Logger2.debugIndented(1, "updateTable() journal");
		
		Logger2.outdent();
	}

	/////////////////////////////////////////////////////////////////////////
	
	public static void createTable2(SQLiteDatabase db) {
		Logger2.debug("createTable() journal");
		// The SQL has no IF NOT EXISTS, so it throws if journal already exists; onUpgrade calls it
		// only when oldVersion is below 6.
		db.execSQL(createTableSql);
	}

 
}

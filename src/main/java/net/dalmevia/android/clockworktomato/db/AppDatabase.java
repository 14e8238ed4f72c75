/*
 * Lazily builds one process-wide holder for the "clockworktomato" SQLite database at schema
 * version 7 and opens it for writing. getInstance creates the holder under a class lock, then
 * retries the open on any call where it is still closed, and returns null when there is no
 * application context or the open keeps failing. The nested helper creates the stats, journal and
 * labels tables in one transaction for a new database. On upgrade it runs the stats upgrade and
 * adds whichever of the journal and labels tables the old version lacked. Callers read the public
 * database field only after getInstance returns non-null.
 */
package net.dalmevia.android.clockworktomato.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.libs.logging.Logger2;

public class AppDatabase
{
	/**
	 * Owned by this instance; open() is its only user, and its version drives onCreate or
	 * onUpgrade.
	 */
	private final DatabaseHelper helper;
	/**
	 * Null until an open succeeds, and reset to null when an open fails.
	 */
	public SQLiteDatabase database;
	public static final int DATABASE_VERSION = 7;

	/**
	 * Kept in step with database by open(), and checked by getInstance on each call.
	 */
	public boolean opened = false;
	
	/**
	 * Volatile, so a thread that sees it non-null outside the lock also sees the fully built
	 * object.
	 */
	private static volatile AppDatabase instance = null;

	/** Assumes we are called within a synchronized block */
	private AppDatabase(Context androidContext) {
		Logger2.debug("AppDB constructor");
		helper = new DatabaseHelper(androidContext, "clockworktomato");
	}
	
	/** Returns an opened singleton instance, or null if it cannot be created or opened */
	public static AppDatabase getInstance() {
		Context androidContext = null;
		
		if(instance==null)
		{
			// The context is only needed, and only fetched, when the holder must still be built.
			androidContext = AppData.getAppContext();
			if(androidContext==null)
			{
				Logger2.debug("Context null, cannot get appDB !");
				return null;
			}

			synchronized(AppDatabase.class) {

				// Checked again under the lock, so two threads racing past the first test build
				// only one instance.
				if (instance == null)
				{
					instance = new AppDatabase(androidContext);
					instance.open();
				}
			}
		}
		// An open that failed at creation or later is retried here on each call; a second failure
		// yields null rather than a closed holder.
		if(!instance.opened)
		{
			instance.open();
			if(!instance.opened)
			{
				Logger2.warn("ERROR: open has no effect on database");
				return null;
			}
		}
		return instance;
	}

	public final void open() {
		if(!opened) {
			try {
				// getWritableDatabase runs onCreate or onUpgrade first when the stored schema
				// version differs from DATABASE_VERSION.
				database = helper.getWritableDatabase();
				opened = true;
			} catch (Exception e) {
				Logger2.warn(e,"Error opening DB");
				database = null;
				opened = false;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	
	public final class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);

		}
		
		/** Creates all tables */
		@Override
		public final void onCreate(SQLiteDatabase db) {
			Logger2.debugIndented(1, "++ onCreate()");
			try {
				Logger2.debug("(begin transaction)");
				// The three tables are committed together or not at all.
				db.beginTransaction();
				try {
					StatsTable.createTable(db);
					JournalTable.createTable2(db);
					LabelsTable.createTable(db);
					db.setTransactionSuccessful();
				} finally {
					Logger2.debug("(end transaction)");
					db.endTransaction();
				}
			} catch (Exception e) {
				Logger2.error(e, "ERROR in creation");
			}
			Logger2.outdent();			
		}

		/** Verifies and if necessary updates the stats, journal and labels tables
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger2.debugIndented(1, "++ onUpgrade(), version %d to %d", oldVersion, newVersion);
			try {
				Logger2.debug("(begin transaction)");
				db.beginTransaction();
				try {
					StatsTable.upgradeTable(db, oldVersion);
					// Upgrading from 5 creates both journal and labels; from 6 only labels; from 7
					// or later neither, since both already exist.
					if(oldVersion < 6)
						JournalTable.createTable2(db);
					// These two calls run on every upgrade, whatever oldVersion is.
					JournalTable.updateTable2();
					if(oldVersion < 7)
						LabelsTable.createTable(db);
					LabelsTable.ensureLoaded();
					db.setTransactionSuccessful();
				} finally {
					Logger2.debug("(end transaction)");
					db.endTransaction();
				}
			} catch (Exception e) {
				Logger2.error(e, "ERROR in creation");
			}
			Logger2.outdent();
		}

	}
}

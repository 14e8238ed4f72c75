package net.dalmevia.android.clockworktomato.db;

import android.database.Cursor;

import net.dalmevia.android.clock.SweepShadow.SweepMark;
import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.libs.datetime.DateFormatter;
import net.dalmevia.android.libs.logging.Logger2;

/** Throttled reader providing buoys for the interface.
 * The display may ask often, but the database is only queried again once
 * AppData.statsChangedSeconds has moved past the last read time; otherwise the
 * previously loaded buoys are returned.
 */
public final class BuoyReader {
	private static long lastReadTime = -1L;
	private static SweepMark[] buoys = null;

	public static SweepMark[] getBuoys() {
		Logger2.debugIndented(1, "readBuoysDB()");
	
		// A zero statsChangedSeconds is set to the current time in seconds, so the first call always
		// reads.
		if(AppData.statsChangedSeconds==0) {
			AppData.statsChangedSeconds = System.currentTimeMillis()/1000;
		}
		// lastReadTime starts at -1, so the first check passes. After that, the database is read
		// again only when statsChangedSeconds rises above the last value.
		if(lastReadTime < AppData.statsChangedSeconds) {
			
			Logger2.debug("readBuoysDB needs an update.");
			lastReadTime = AppData.statsChangedSeconds;
			
			// One record object is reused for every row. Only its two times are copied into each
			// SweepMark.
			TimerRecord t = new TimerRecord();

			// we won't display/return buoys for more than 12h
			long endTime = (System.currentTimeMillis()/1000);
			// 43200 seconds is 12 hours, so the window covers the last 12 hours up to now.
			long startTime = endTime - 43200;
			
			AppDatabase appDB = AppDatabase.getInstance();
			if(appDB==null)
			{
				Logger2.debug("\\\\\\ (appDB is null)");
				// A failed read leaves buoys null until statsChangedSeconds moves again.
				buoys = null;
			} else {
				Cursor cursor = StatsTable.queryByTimeRange(startTime, endTime, false);
				if(cursor==null)
				{
					Logger2.debug("\\\\\\ (cursor is null)");
					buoys = null;
				} else {
					
					Logger2.debugIndented(1, "Found %d matching record(s)", cursor.getCount());
					// The array is sized to the row count, so no matching rows gives an empty
					// array, not null.
					buoys = new SweepMark[cursor.getCount()]; int i=0;
					cursor.moveToFirst();
					while(!cursor.isAfterLast())
					{
						StatsTable.readRecord(cursor, t);
						long ts = t.startTime;
						long te = t.endTime;
						// Times are stored in seconds, so they are multiplied by 1000 for
						// formatting.
						Logger2.debug("Record %s > %s", DateFormatter.format(ts*1000), DateFormatter.format(te*1000));
						
						buoys[i] = new SweepMark(ts,te); i++;
						cursor.moveToNext();
					}
					cursor.close();
					Logger2.outdent();
				}
			}
		}
		Logger2.outdent();
		return buoys;
	}
}

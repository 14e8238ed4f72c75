package net.dalmevia.android.clockworktomato.db;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.DeviceIdProvider;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;

/**
 * A single timer record, as read from the stats table.
 */
public final class TimerRecord {
	
	/** database row ID used to retrieve it later */
	public long id;

	long deviceUid;
	
	/** time at which the log first appeared, in seconds. */
	public long startTime;
	
	/** end time sort of, according to the application. Usually matching
	 * startTime + predetermined duration, but nor necessarily the actual
	 * time at which the log ended */
	public long endTime;
	
	/** the ID of the task that was selected */
	long taskId;
	
	/** the text of the task that was selected */
	String label;

	/** color of timer */
	public int color;
	
	int internalInterruptions;
	
	int externalInterruptions;
	
	/** time at which the logged ended, typically when the user stopped the
	 * timer. */
	public long actualEndTime;
	
	/**
	 * Record for this device with all times zero.
	 */
	public TimerRecord()
	{
		this(DeviceIdProvider.getDeviceId(AppData.getAppContext()), 0,0,0);
	}
	
	public TimerRecord(long start, long actualEnd, long end) {
		this(DeviceIdProvider.getDeviceId(AppData.getAppContext()), start, actualEnd, end);
	}

	/**
	 * The third argument is stored in actualEndTime and the fourth in endTime.
	 */
	private TimerRecord(long deviceUid, long start, long actualEnd, long end) {
		id =  0;
		this.deviceUid =  deviceUid;
		startTime = start;
		actualEndTime = actualEnd;
		endTime = end;
		taskId = 0;
		label = "";
		// Takes the current value of the simple-logs color when the record is built.
		color = ProfilePrefs.IntPref.mColorSimpleLogs.value;
	}
	
	/** Gets the task label */
	public final String getLabel() {
		// The label is never handed out as null; null reads as "".
		return label!=null ? label : "";
	}
	
	/** Sets the task label */	
	public final void setLabel(String l) {
		label = l==null ? "" : l;
	}
	
	/** Returns effective endTime - the actual end time if one was set,
	 * otherwise the planned endTime */
	public final long getEffectiveEndTime() {
		// Zero means no actual end was set. For example, actualEndTime 0 with endTime 1500 gives
		// 1500.
		return actualEndTime!=0 ? actualEndTime :endTime;
	}
}

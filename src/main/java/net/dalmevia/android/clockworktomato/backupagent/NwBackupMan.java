/*
 * Android backup agent that sends the app's profiles and timer log to the platform backup service
 * and merges them back on restore. onBackup reads the version and date from the previous state
 * file and deletes chunk keys recorded by the last restore. It then writes all profiles as one
 * JSON entity and the log as one JSON entity per calendar month, and finally records a new state.
 * onRestore walks the incoming entities, restores the profiles, merges log chunks into the stats
 * table, and stores legacy chunk keys for removal.
 */
package net.dalmevia.android.clockworktomato.backupagent;

import android.Manifest;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.clockworktomato.backup.JsonBackup;
import net.dalmevia.android.clockworktomato.profiles.DeviceIdProvider;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.libs.datetime.DateFormatter;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.TextDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup agent storing profiles and DB chunks
 */
public class NwBackupMan extends BackupAgent {
	private static final int[] EMPTY_IDS = {};

	static public String getBackupRoot() {
		// FIXME: protect for null SD
		return Environment.getExternalStorageDirectory()+ TextDecoder.decode(EMPTY_IDS);
	}
	
	static public String getStorageRoot(final Context context) {
		return GlobalSettings.getStorageRoot(context);
	}

	public static final int[] NO_IDS = {};
	
	/**
	 * Advances input to the next readable entity and returns it, or returns null when the stream
	 * ends or a failing header cannot be skipped. A header error is logged and that entity's data
	 * skipped before the next header is tried, so one bad entity does not stop a restore.
	 */
	private static BackupDataInput nextValidEntry(BackupDataInput input) {
		BackupDataInput ret = null;
		boolean headerReady = false;
		boolean canContinue = true;
		// loop to catch all exceptions
		while( canContinue ) {
			try {
				canContinue = input.readNextHeader();
				headerReady = true;
			} catch (Exception e) {
				Logger2.warn(e, "(!!) getNextInputEntity: readNextHeader raised an error, trying to skip" );
				try {
					input.skipEntityData();
				} catch (Exception ee) {
					Logger2.warn(e, "(!!) getNextInputEntity: cannot skip, aborting" );
					canContinue = false;
				}
			}
			if( canContinue && headerReady ) {
				ret = input;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Deletes each stored chunk key from the backup set, since a header with size -1 tells
	 * BackupDataOutput to remove that key. A failed write is logged and the remaining keys still
	 * proceed. The stored names are then cleared, so each key is tried only once.
	 */
	private static void removeUselessChunks(BackupDataOutput output) {
		Logger2.debugIndented( 1, "removeUselessDataChunks" );
		String chunks = GlobalSettings.getOldBackupChunkNames();
		String[] items = chunks.split("");
		int n = items.length;
		if( n > 0 ) {
			for( int i=0; i<n; i++ ) {
				if( items[i].length() != 0 ) {
					Logger2.info("removing chunk ID:%s",items[i]);
					try {
						output.writeEntityHeader(items[i], -1);
					} catch (IOException e) {
						Logger2.warn(e,"Could not remove old backup chunk");
					}
				}
			}
			GlobalSettings.setOldBackupChunkNames( "" );
		}
		Logger2.outdent();
	}
	
	private boolean storagePermitted = false;

// ----- data state handling
	private int lastVersion = -1;
	/**
	 * Together with lastVersion, this is filled from the old state file at the start of onBackup;
	 * backupDatabase2 restarts its month segments from it when the state is version 2.
	 */
	private long lastBackupDate = 0;
	
	/**
	 * Writes the state record that onBackup reads next time: the int version 2, followed by the
	 * current time in milliseconds. The same time is saved in GlobalSettings, and nothing happens
	 * when newState is null.
	 */
	private static void writeNewState2( ParcelFileDescriptor newState ) throws IOException {
		if (newState != null) {
			long newDate = System.currentTimeMillis();
			Logger2.debug("writeNewState() newDate=%s",DateFormatter.formatDateTime(newDate));
			FileOutputStream fs = new FileOutputStream(newState.getFileDescriptor());
			DataOutputStream out = new DataOutputStream(fs);
			out.writeInt(2);
			out.writeLong(newDate);
			out.close();
			GlobalSettings.setLastDataBackupDate(newDate);
		}
	}

	/**
	 * Saves the given keys as one string in GlobalSettings, where removeUselessChunks picks them
	 * up on the next onBackup; an empty list overwrites any earlier names.
	 */
	private static void storeUselessChunkNames( List<String> chunks ) {
		String names = "";
		StringBuilder buf = new StringBuilder();
		if( chunks.size() > 0 ) {
			String sep = "";
			for( int i=0, n=chunks.size(); i<n; i++ ) {
				buf.append( sep ).append( chunks.get(i) );
				sep = sep.length()==0? "" : sep;
			}
			names = buf.toString();
		}
		Logger2.debug("storeUselessDataChunkNames %s", names );
		GlobalSettings.setOldBackupChunkNames( names );
	}
	
	@Override
	public void onCreate() {
		AppData.loadConfiguration(this);
		// runtime permissions from API level 23 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			storagePermitted = (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED);
		} else {
			storagePermitted = true;
		}
	}

	/**
	 * Writes json under key and returns false only if the backup stream throws. A copy is first
	 * saved as a UTF-8 file named by key under the storage root, and the result of that file write
	 * is not checked.
	 */
	private boolean writeJsonToBackup(final BackupDataOutput output, String key, JSONObject json) {
		Logger2.debugIndented( 1, "writeJsonToBackupData(), key=" + key );
		boolean ret = true;
		String jsonString = json.toString();
		FileUtils.writeUTF8TextFile(getStorageRoot(this)+"/"+key+"", jsonString);
		
		try {
			// The header size must be the byte count, not the character count; for example, a
			// 10-character string holding one 'é' encodes to 11 bytes.
			byte[] buf = jsonString.getBytes("UTF-8");
			int len = buf.length;
			output.writeEntityHeader(key, len);
			output.writeEntityData(buf, len);
		} catch (IOException e) {
			Logger2.warn(e, "Error:");
			ret = false;
		}
		Logger2.outdent();
		return ret;
	}
	
	/**
	 * Reads the current entity's whole payload, decodes it as UTF-8 and parses it, returning null
	 * when reading or parsing fails. It must run after nextValidEntry has positioned the input and
	 * before the next header is read.
	 */
	private static JSONObject readJsonFromBackup(BackupDataInput input) {
		JSONObject ret=null;
		int size = input.getDataSize();
		Logger2.debugIndented( 1, "readJsonFromBackupData(), key=%s size:%d",  input.getKey(), input.getDataSize() );
		byte[] buf = new byte[size];
		try {
			input.readEntityData(buf, 0, size);
		
			String jsonString = new String( buf, "UTF-8");
			ret = new JSONObject(jsonString);
		} catch (IOException e) {
			Logger2.warn(e, "IOException Error:");
		} catch (JSONException e) {
			Logger2.warn(e, "JSONException Error:");
		}
		
		Logger2.outdent();
		return ret;
	}


/////////////////////////////////////////// onBackup /////////////////////////////////////////////////////
	
	public static void markDataChanged(final Context context) {
	    Logger2.debug("setDataNeedBackup()");
	    BackupManager bm = new BackupManager(context);
	    bm.dataChanged();
	}

	// json db chunk backup
	private boolean backupDatabase2(final BackupDataOutput output) {
		// Writes the timer log as one entity per calendar month, with times in epoch seconds;
		// months without items are not written, and the method always returns true.
		Logger2.debugIndented( 1, "backupDatabase()" );
		
		// log segments are taken month by month
		// static old date 01.09.2012
		java.util.Calendar cal = Calendar.getInstance();
		// Calendar months count from 0, so 8 is September.
		cal.set(2012,8,1,0,0,0);
		long startLog = cal.getTimeInMillis()/1000;	
		
		// When the old state is version 2, the log restarts at the first second of the month of
		// the last backup, so that month is sent again in full. For example, a last backup on 15
		// March starts at 1 March 00:00:00 and covers March through the current month.
		if( lastBackupDate != -1 && lastVersion == 2 ) {
			cal = DateUtils.calendarAt(lastBackupDate);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0); 
			// create an aligned time marker for 'last' month
			startLog = (int)(cal.getTimeInMillis()/1000);
		}
		// ensure output time has the same format as starTime
		int endLog = (int)(System.currentTimeMillis()/1000);
		// loop log segments
		long endSegment;
		while( startLog < endLog ) {
			// Each pass covers the range from startLog up to the start of the next month: the key
			// uses the segment's year and 1-based month, and adding one month gives endSegment.
			cal.setTimeInMillis(startLog*1000);
			String key2 = String.format("", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1 );
			cal.add(Calendar.MONTH, 1);
			endSegment = cal.getTimeInMillis()/1000;
			JSONObject json = new JSONObject();
			int nItems = JsonBackup.putLogItems( json, startLog, endSegment); 
			Logger2.debug("Log segment from %s to %s > %d entries", 
					DateFormatter.formatDate(startLog*1000), DateFormatter.formatDate(endSegment*1000), nItems );
			if( nItems > 0 ) {
				writeJsonToBackup( output, String.format("", "", DeviceIdProvider.getDeviceId(this), key2), json);
				Logger2.outdent();
			}
			// loop move to next segment
			startLog = endSegment;
			Logger2.outdent();
		}
		
		Logger2.outdent();
		return true;
	}
	

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {

	    Logger2.debugIndented( 1, "(*) onBackup()"  );

	    boolean allOk = false;
	    // These are reset on each call, so a missing old state, or one whose version cannot be
	    // read, leaves lastVersion at -1 and the whole log is sent from its 2012 start.
	    lastVersion = -1;
	    lastBackupDate = 0;
	    if( oldState != null ) {
		    FileInputStream instream;
		    try {
			    instream = new FileInputStream(oldState.getFileDescriptor());
		    	DataInputStream in = new DataInputStream(instream);
		    	lastVersion = in.readInt();
		    	lastBackupDate = in.readLong();
		    	in.close();
		    } catch (IOException e) {
		    	Logger2.warn(e, "old state may be un-initialized");
			}
		    Logger2.debug("readOldBackupState() lastVersion:%d, lastDate:%s", lastVersion, DateFormatter.formatDateTime(lastBackupDate) ); 
	    }
	    // remove useless data chunks from last version
	    removeUselessChunks(data);

    	// write profiles
    	Logger2.debugIndented( 1, "backupProfiles() " );
    	JSONObject json = new JSONObject();
    	allOk = JsonBackup.putProfiles(json, this, storagePermitted);
    	if( allOk ) {
    		allOk = writeJsonToBackup( data, "profiles", json );
		}
    	Logger2.outdent();

    	// The log is written whether or not the profiles succeeded, and its return value is not
    	// checked.
    	backupDatabase2(data);

		// The new state is recorded only after a successful profiles write; otherwise the last
		// backup date in GlobalSettings is left unchanged.
		if (allOk) {
			writeNewState2(newState);
		}

	    Logger2.outdent();
	}


/////////////////////////// onRestore //////////////////////////////

	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,	ParcelFileDescriptor newState) throws IOException {
		// Restores every entity in the stream, and any entity that fails to read, parse or merge
		// sets ok to false so that the new state is not written.
		Logger2.debugIndented( 1, "(*) onRestore()"  );
		JSONObject json;
		// prepare for data resources state clear up
		List<String> oldChunkNames = new ArrayList<String>();

	    BackupDataInput next;
	    boolean ok = true;
		boolean subOk;
		
		try {
			while( (next=nextValidEntry(data)) != null ) {
				String key = next.getKey();
				Logger2.debug("Getting data with key %s",key);
				if( key.equals("profiles") ) {
					// 'profiles' single chunk (all profiles in one)
					Logger2.debugIndented( 1, "restoreProfiles()");
					json = readJsonFromBackup(next);
					subOk = json != null; 
					if( subOk ) {
						JsonBackup.getPreferencesVersion( json );
						JsonBackup.restoreFromJson( json, this, storagePermitted );
						Logger2.outdent();
					}
					if( !subOk ) ok = false;
				} else {
					
					boolean isLegacyLogChunk = false;
					boolean isLegacyJournalChunk = false;
					boolean isDbChunk = false;

					// db chunks can have these keys
					if( key.startsWith("") ) {
						isDbChunk = true;
					}
					if( key.startsWith("idaml_") ) {
						isLegacyLogChunk = true;
						isDbChunk = true;
					}
					if( key.startsWith("jrnal_") ) {
						isLegacyJournalChunk = true;
						isDbChunk = true;
					}
					// Legacy chunks are still merged below, then listed so that the next onBackup
					// deletes them.
					if( isLegacyLogChunk || isLegacyJournalChunk ) {
						oldChunkNames.add( key );
					}


					if( isDbChunk ) {
						Logger2.debugIndented( 1, "restoreDbChunk() key=%s", next.getKey());
						json = readJsonFromBackup(next);
						subOk = json != null;

						if (subOk && isDbChunk) {
							Logger2.debug("logs conversion");
							ArrayList<TimerRecord> timerRecords = JsonBackup.parseLogItems(json);
							if (timerRecords != null) {
								// now DB merging
								Logger2.debug("DB merging");
								subOk = StatsTable.mergeRecords( timerRecords);
							} else {
								subOk = false;
							}
						}

						Logger2.outdent();
						if( !subOk ) ok = false;
					} else {
						Logger2.debug("Skipped DB chunk %s",key);
					}
				}
			}
		} catch (Exception e) {
			// An unexpected error ends the walk, but the legacy keys collected so far are still
			// stored, and the new state is still written if ok is still true.
			Logger2.warn( e, "(!!) Could not list all data chunks");
		}
			
		// remember legacy chunk names so the next backup removes them
		storeUselessChunkNames(oldChunkNames);
		
		// Keys that were skipped do not count as failures here.
		if( ok ) {
	    	writeNewState2(newState);
	    }
		
		Logger2.outdent();
	}
}

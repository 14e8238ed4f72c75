package net.dalmevia.android.clockworktomato.io;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.data.DbHelper;
import net.dalmevia.android.clockworktomato.data.TimeUtils;
import net.dalmevia.android.clockworktomato.format.DateFormats;
import net.dalmevia.android.clockworktomato.profiles.ProfileSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileUid;
import net.dalmevia.android.utils.ArrayUtils;
import net.dalmevia.android.utils.Logger;
import net.dalmevia.android.utils.ParseUtils;

import org.json.JSONObject;

/**
 * application backup agent (instanciated by the system when data 
 * backup/restore needs to be applied); its static functions also back up 
 * and restore profiles, logs and journal through JSON files
 */

public class BackupMan extends BackupAgent {

  public static final int[] EMPTY_INT_ARRAY = {};

  private static final int[] storageSuffix = {   } ;
  
  /**
   * loading backup date on previous backup run (from backup file)<br/>
   * returns First backup time (2012/09/01) if the saved state cannot be read.
   */
  private static long readOldState2(ParcelFileDescriptor oldState) {

    Logger.log( "readOldState()", 1 );

    int backupVersion = 0;
    long lastBackup;
    Calendar cal = Calendar.getInstance();
    cal.set( 2012, 8, 1, 0, 0 );
    lastBackup = cal.getTimeInMillis();
    
    if( oldState == null ) {
      Logger.log( "** first backup **" );
      lastBackup = ProfileSettings.firstBackupDate( cal.getTimeInMillis() );
    } else {
      try {
        FileInputStream instream = new FileInputStream( oldState.getFileDescriptor() );
        DataInputStream in = new DataInputStream( instream );
        backupVersion = in.readInt();
        lastBackup = in.readLong();
        //all good, load completed
        in.close();
      } catch( Exception e ) {
        Logger.error( "(1st backup ?) Could not read backup date", e );
      }
      Logger.log( String.format( "Backup version %d, Last backup: %s",
          backupVersion, DateFormats.format( lastBackup ) ));
    }
    
    Logger.end();

    return lastBackup;
  }

  /**
   * @return the backup folder for full backup
   */
  public static String getBackupDirectory() {
   return  Environment.getExternalStorageDirectory() +  ArrayUtils.toPathString( storageSuffix );
  }
  
  /**
   * @param context
   * @return profile backups folder
   */
  public static String getProfilesFolder( Context context ) {
    return ProfileSettings.folderFor( context )+""; //$NON-NLS-1$
  }
  
  /**
   * writes the new final state, ie. last backup datetime (breakpoint)
   */
  private static void writeNewState2( ParcelFileDescriptor newState, long newBackupDate ) 
      throws IOException {

    Logger.log( "writeNewState() newDate=" + DateFormats.format( newBackupDate ), 1 );

    if( newState != null ) {
      // Create buffer stream and data output stream for our data
      FileOutputStream outstream = new FileOutputStream( newState.getFileDescriptor() );
      DataOutputStream out = new DataOutputStream( outstream );
      out.writeInt( 1 );
      out.writeLong( newBackupDate );
      out.close();
      ProfileSettings.markBackupDate( newBackupDate );
    } else {
      ProfileSettings.saveBackupDate( newBackupDate );
    }
    
    Logger.end();
    
  }

  public static void setDataNeedBackup2( boolean yes ) {

    Logger.log( "setDataNeedBackup() "+ yes, 1 );
    ProfileSettings.setBackupNeeded( yes );
    if( yes ) {
      Logger.log( "(call to BackupManager.dataChanged())" );
      new BackupManager( AppData.getContext() ).dataChanged();
    }
    
    Logger.end();

  }

  /**
   * backups the logs month by month, from the month of periodStart up to now
   */
  private static boolean backupUnsavedLogs2( BackupDataOutput data, long periodStart ) {

    Logger.log( "backupUnsavedLogs()", 1 );

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis( periodStart );
    // snap to beginning of month
    cal.set(  Calendar.DAY_OF_MONTH,  1 );
    cal.set(  Calendar.HOUR_OF_DAY,   0 );
    cal.set(  Calendar.MINUTE,        0 );
    cal.set(  Calendar.SECOND,        1 );
    Calendar now = Calendar.getInstance();
    boolean ok;
    do {
      ok = BackupMan.backupMonthData2( data, cal, BackupType.LOGS );
      cal.add( Calendar.MONTH, 1 );
    } while( ok && cal.before( now ) );
    
    Logger.end();
    
    return ok;
  }

  /**
   * backups the logs or the journal entries of the given month, into the 
   * backup data (when given) and into a JSON file.
   * @param start first day of the considered month
   */
  @SuppressLint("DefaultLocale")
  private static boolean backupMonthData2( BackupDataOutput data, Calendar start, int type ) {

    final long profileId = ProfileUid.getUid( AppData.getContext() );
    int recordCount = 0;
    String dataKey;

    dataKey = String.format( 
        "", //$NON-NLS-1$
        start.get(  Calendar.YEAR  ),
        start.get(  Calendar.MONTH ) + 1 ); // convert to 1-12 instead of 0-11

    Calendar end = (Calendar) start.clone();
    end.add( Calendar.MONTH, 1 );
    
    long from = start.getTimeInMillis() / 1000L;
    long to = end.getTimeInMillis() / 1000L;
    JSONObject json = new JSONObject();
    String prefix = ""; //$NON-NLS-1$
    switch( type ) {
    case BackupType.JOURNAL:
      prefix = "jrnal_"; //$NON-NLS-1$
      recordCount = BackupJsonHelper.countJournal( json, start.getTimeInMillis(), end.getTimeInMillis() );
      break;
    case BackupType.LOGS:
      prefix = "idaml_"; //$NON-NLS-1$
      recordCount = BackupJsonHelper.countLogs( json, from, to );
      break;
    }
    dataKey = String.format( "", prefix, profileId, dataKey ); //$NON-NLS-1$

    Logger.log( "backupMonthData() data_key:" + dataKey, 1 );

    Logger.log( "# entries: " + recordCount );

    boolean ok = recordCount >= 0;
    if( recordCount > 0) {
      if( data != null ) {
        BackupJsonHelper.writeJson( data, dataKey, json );
      }
      ok = BackupJsonHelper.writeJsonFile( BackupMan.getProfilesFolder( AppData.getContext() ), 
          dataKey+"", json ); //$NON-NLS-1$
    }
    Logger.end();
    return ok;
  }



  /**
   * to backup data into a file when not on the "Android auto" backup 
   * paradigm
   * @return true when profiles and logs were backed up
   */
  public static boolean onFileBackup2( 
      ParcelFileDescriptor oldState, 
      BackupDataOutput data,
      ParcelFileDescriptor newState 
      ) 
      throws IOException {

    Logger.log( "onFileBackup()", 1 );

    boolean ok;
    Calendar limitDate = Calendar.getInstance();
    limitDate.set( 2012, 8, 1, 0, 0 );
    long oldBackupDate = readOldState2( oldState );
    
    // backup profile list:
    Logger.log( "putProfilesId() ", 1 );
    JSONObject json = new JSONObject();
    ok = BackupJsonHelper.fillProfiles( json );
    if( ok ) {
      if( data != null ) {
        BackupJsonHelper.writeJson( data, "profiles", json ); //$NON-NLS-1$
      }
      ok = BackupJsonHelper.writeJsonFile( BackupMan.getProfilesFolder( AppData.getContext() ), "", json ); //$NON-NLS-1$
    }
    Logger.end();
    
    long periodStart = TimeUtils.toPeriodStart( oldBackupDate );
    // backup data from last backup
    if( ok ) {
      ok = backupUnsavedLogs2( data, periodStart );
      if( ok ) {
        // backup the task journal to files:
        ok = backupJournal2( data, oldBackupDate );
      }
    }
    
    if( ok) {
      writeNewState2( newState, System.currentTimeMillis() );
    }
    
    Logger.end();
    return ok;

  }

  /**
   * to restore data from files when not considering an "Android auto" 
   * restore paradigm (that is local)
   */
  public static int onFileRestore2() {

    Logger.log( "onFileRestore()", 1 );
    String folder = getProfilesFolder( AppData.getContext() );
    BackupFileFilter filter = new BackupFileFilter();
    
    File f;
    File[] children = null;
    Logger.debug( "getFolderContent(): "+ folder );
    f = new File( folder );
    if( f.exists() && f.isDirectory() ) {
      children = f.listFiles( filter );
    }
    String filename;
    String parent;
    int profileId = -1;
    JSONObject data;
    ArrayList logs;
    if( children != null ) {
      for( File file : children ) {
        filename = file.getName();
        long uid;
        String[] parts;
        if( filename.equals( "" ) ) { //$NON-NLS-1$
          parent = file.getParentFile().getAbsolutePath();
          filename = file.getName();
          Logger.log( String.format( "restoreFileProfiles() %s / %s", parent, filename),
              1);
          data = BackupJsonHelper.readJsonFile( parent, filename );
          if( data != null ) {
            profileId = BackupJsonHelper.restoreProfiles( data );
            BackupJsonHelper.applyJson( data );
          } else {
            profileId = -1;
          }
          Logger.end();
        }
        if( filename.startsWith( "idaml_" ) ) { //$NON-NLS-1$
          parent = file.getParentFile().getAbsolutePath();
          filename = file.getName();
          Logger.log( String.format( "restoreFileLogs() %s / %s", parent, filename),
              1);
          parts = filename.split( "-" ); //$NON-NLS-1$
          uid = ParseUtils.parseLong( parts.length > 1 ? parts[parts.length-2] : "0" ); //$NON-NLS-1$
          if( uid == ProfileUid.getUid( AppData.getContext() ) ) {
            // skip own backup files
            Logger.log( "(Skipped, same uid)", -1 );
          } else {
            data = BackupJsonHelper.readJsonFile( parent, filename );
            if( data != null ) {
              Logger.log( "logs conversion" );
              logs = BackupJsonHelper.parseLogs( data );
              if( logs != null ) {
                Logger.log( "DB merging" );
                DbHelper.mergeLogs( logs );
              }
            }
            Logger.end();
          }
        }
      }
    }
    
    Logger.end();
    return profileId;
    
  }

  /**
   * backups journal data month by month, from the month of periodStart up 
   * to now
   * @param data
   * @param periodStart
   * @return always true
   */
  private static boolean backupJournal2( BackupDataOutput data, long periodStart ) {

    Logger.log( "backupJournal() ", 1 );

    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis( periodStart );
    // snap to beginning of month
    cal.set(  Calendar.DAY_OF_MONTH,  1 );
    cal.set(  Calendar.HOUR_OF_DAY,   0 );
    cal.set(  Calendar.MINUTE,        0 );
    cal.set(  Calendar.SECOND,        1 );
    Calendar now = Calendar.getInstance();
    boolean ok;
    do {
      ok = backupMonthData2( data, cal, BackupType.JOURNAL );
      cal.add( Calendar.MONTH, 1 );
    } while( ok && cal.before( now ) );
    Logger.end();
    return true;
  }

  @Override
  public void onBackup( 
      ParcelFileDescriptor oldState, 
      BackupDataOutput data,
      ParcelFileDescriptor newState 
      ) 
      throws IOException {
      
    Logger.log( "onBackup()", 1 );

    AppData.setContext( this );
    onFileBackup2( oldState, data, newState );
    Logger.end();

  }
  
  @Override
  public void onRestore( 
      BackupDataInput data, 
      int appVersionCode,
      ParcelFileDescriptor newState 
      ) 
      throws IOException {

    Logger.log( "onRestore()", 1 );

      AppData.setContext( this );

      // data parsing loop
      try {
        while( data.readNextHeader() ) {
          final String key = data.getKey();
  
          Logger.log( "Getting data with key "+key );
          
          if( key.equals( "profiles" ) ) { //$NON-NLS-1$
            Logger.log( "restoreDataProfiles()", 1);
            JSONObject json = BackupJsonHelper.readJson( data );
            if( json != null ) {
              BackupJsonHelper.applyJson( json );
            }
            Logger.end();
          } else if( key.startsWith( "idaml_" ) ) { //$NON-NLS-1$
            Logger.log( "restoreDataLogs()", 1);
            if( data != null ) {
              JSONObject json = BackupJsonHelper.readJson( data );
              if( json != null ) {
                Logger.log( "logs conversion" );
                ArrayList logs = BackupJsonHelper.parseLogs( json );
                if( logs != null ) {
                  Logger.log( "DB merging" );
                  DbHelper.mergeLogs( logs );
                }
              }
              Logger.end();
            }
          }
        } 
      } catch( Exception e ) {
        Logger.error( "!!Restore may be not fully completed", e );
      }
      writeNewState2( newState, System.currentTimeMillis() );
    Logger.end();

  }

}

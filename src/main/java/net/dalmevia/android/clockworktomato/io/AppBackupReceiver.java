/*
 * Runs an on-device file backup when this receiver gets a broadcast and auto backup is on; after
 * success, or when auto backup is off, it cancels the matching alarm and clears the backup-needed
 * flag.
 */
package net.dalmevia.android.clockworktomato.io;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.ProfileSettings;
import net.dalmevia.android.utils.Logger;

/**
 * backup alarm handler: runs a file backup when auto backup is enabled, then
 * cancels the backup alarm once nothing is left to back up
 */
public class AppBackupReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Starts true so that, with auto backup off, the alarm is still cancelled and the flag
    // cleared.
    boolean backuped = true;
    
    Logger.log("################# onReceive", 1);

    AppData.setContext( context );
    if( ProfileSettings.isAutoBackupEnabled() ) {
      try {
        // With null arguments, the last backup date comes from ProfileSettings and is saved there,
        // and only JSON files are written.
        backuped = BackupMan.onFileBackup2( null, null, null);
      } catch( IOException e ) {
        Logger.error( "Error raised in onFileBackup()", e );
        backuped = false;
      }
    }
    if( backuped ) {
      Logger.log( "forgetBackupAlarm()" );
      Intent alarmIntent = new Intent( context, AppBackupReceiver.class );
      // FLAG_NO_CREATE returns null unless a pending intent with this request code and an equal
      // intent already exists, so nothing new is created just to cancel it.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 
          1701, 
          alarmIntent, 
          PendingIntent.FLAG_NO_CREATE);
      if( pendingIntent != null ) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarmManager.cancel( pendingIntent );
      }
      BackupMan.setDataNeedBackup2( false );
    }
    Logger.end();
  }

}

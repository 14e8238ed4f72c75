package net.dalmevia.android.clockworktomato.sync;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;

public final class LocalSyncState {

    public static long getLastSyncDate(Context context, String fileType) {
        String key = fileType + "Date_" + ProfilePrefs.StringPref.mTasklistFilename.value;
        return context.getSharedPreferences("localtasklistsync", Context.MODE_PRIVATE).getLong(key, -1);
    }

    public static String remoteTasklistPath() {
        return "/todo/" + ProfilePrefs.StringPref.mTasklistFilename.value;
    }

    public static String getTodoDir(Context context) {
        // getDir creates the directory if it does not exist, so the returned path can be written
        // to.
        return context.getDir("todo", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static void setLastSyncDate(Context context, String fileType, long newDate) {
        String key = fileType + "Date_" + ProfilePrefs.StringPref.mTasklistFilename.value;
        // commit() writes synchronously, so the value is stored before a later sync step reads it.
        context.getSharedPreferences("localtasklistsync", Context.MODE_PRIVATE).edit().putLong(key, newDate).commit();
    }

    public static long getLastSyncSize(Context context, String fileType) {
        String key = fileType + "Size_" + ProfilePrefs.StringPref.mTasklistFilename.value;
        return context.getSharedPreferences("localtasklistsync", Context.MODE_PRIVATE).getLong(key, -1);
    }

    public static String getExternalTodoDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/" + context.getPackageName() + "/todo";
    }

    public static void setLastSyncSize(Context context, String fileType, long newSize) {
        String key = fileType + "Size_" + ProfilePrefs.StringPref.mTasklistFilename.value;
        context.getSharedPreferences("localtasklistsync", Context.MODE_PRIVATE).edit().putLong(key, newSize).commit();
    }

    public static String getLocalTasklistPath(Context context) {
        return getExternalTodoDir(context) + "/" + ProfilePrefs.StringPref.mTasklistFilename.value;
    }

    public static String getWorkingFilePath(Context context) {
        String todoDir = LocalSyncState.getTodoDir(context);
        String wrkFilename = ProfilePrefs.StringPref.mTasklistFilename.value + ".wrk";
        return todoDir + "/" + wrkFilename;
    }

    public static boolean hasLocalChanged(Context context) {
        long lastDate = -1L;
        long lastSize = -1L;
        
        // A missing file is measured as -1 for both date and size, the same as an unset record, so
        // a file that never existed and was never recorded reads as unchanged.
        File localTaskList = new File(getLocalTasklistPath(context));
        if (localTaskList.exists()) {
            lastDate = localTaskList.lastModified();
            lastSize = localTaskList.length();
        }

        return getLastSyncDate(context, "LocalFile") != lastDate
            || getLastSyncSize(context, "LocalFile") != lastSize;
    }

    /**
     * Snapshots the file after it has been consumed, so the next hasLocalChanged compares against
     * this state; a missing file records -1 for both values.
     */
    public static void recordLocalState(Context context) {
        long lastDate = -1L;
        long lastSize = -1L;
        
        File localTaskList = new File(getLocalTasklistPath(context));
        if (localTaskList.exists()) {
            lastDate = localTaskList.lastModified();
            lastSize = localTaskList.length();
        }        
        setLastSyncDate(context, "LocalFile", lastDate);
        setLastSyncSize(context, "LocalFile", lastSize);
    }
}

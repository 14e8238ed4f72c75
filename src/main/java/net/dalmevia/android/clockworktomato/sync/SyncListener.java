/*
 * Callbacks that SyncTask delivers on the UI thread during a task list sync.
 */
package net.dalmevia.android.clockworktomato.sync;

import net.dalmevia.android.clockworktomato.model.TaskDiff;

public interface SyncListener {
    void onTasklistLoaded();
    void onSyncComplete(TaskDiff diff, boolean syncAborted);
    void onSyncStarted();
}

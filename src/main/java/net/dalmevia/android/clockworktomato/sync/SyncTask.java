/*
 * Runs one task list sync off the UI thread and reports to a SyncListener. The background step
 * reloads the shared TaskList from the working copy when the list is empty or the chosen filename
 * has changed, and it can pull the Dropbox copy onto the local task list. If the local file then
 * differs from its recorded state, it is reparsed and saved as the working copy. When Dropbox
 * reports the remote file deleted or missing, the local file is created if needed and pushed.
 * Progress codes become listener calls, and any error text is shown as a toast before
 * onSyncComplete.
 */
package net.dalmevia.android.clockworktomato.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxFileTransfer;
import net.dalmevia.android.clockworktomato.model.TaskDiff;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.libs.logging.Logger2;

public final class SyncTask extends AsyncTask<Void, Integer, Void> {

    private final boolean    useDropbox;
    private final SyncListener listener;
    TaskDiff                 tasklist     = new TaskDiff();
    /**
     * Empty means no error; onPostExecute shows only a non-empty message.
     */
    String                   errorMessage = "";
    long                     startTime;

    public SyncTask(final boolean dropboxSyncEnabled, SyncListener listener) {
        useDropbox = dropboxSyncEnabled;
        this.listener = listener;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        startTime = System.currentTimeMillis();
        // Reaches onProgressUpdate on the UI thread, which calls onSyncStarted.
        publishProgress(0);

        final Context context = AppData.getAppContext();
        TaskListIo validator = new TaskListIo();
        TaskList taskList = TaskList.getInstance();

        final String  localWrkFile = LocalSyncState.getWorkingFilePath(context);
        final String  localOrigFile = LocalSyncState.getLocalTasklistPath(context);
        final String  remoteOrigFile = LocalSyncState.remoteTasklistPath();

        String activeFileName = GlobalSettings.getActiveTodoFilename();
        // GlobalSettings records which file the in-memory list came from; clearing the list forces
        // the reload below from the new file's working copy.
        if (!ProfilePrefs.StringPref.mTasklistFilename.value.equals(activeFileName)) {
            // Todo file was changed in preferences, reset the task lists
            taskList.tasks.clear();
            GlobalSettings.setActiveTodoFilename(ProfilePrefs.StringPref.mTasklistFilename.value);
        }

        // An empty list, whether never loaded or just cleared, is read from the working copy; a
        // missing working file gives an empty list.
        if (taskList.tasks.size() == 0) {
            // Load the working file
            List<TaskItem> newTasksList = TaskListIo.loadTaskList(localWrkFile);
            taskList.tasks = newTasksList;
            publishProgress(1);
        }

        // SUCCESS is the default, so a disabled sync or a null pull result never reaches the
        // recreate-and-push branch.
        int remoteFetchStatus = DropboxFileTransfer.SUCCESS;
        if (useDropbox) {
            // Pull remote file
            DropboxFileTransfer pullResult = DropboxSync.pullFromDropbox2(context, localOrigFile, remoteOrigFile);
            if (pullResult != null) {
                remoteFetchStatus = pullResult.status;
            }
        }

        // A changed local task list wins over the in-memory list, and its contents are written out
        // as the new working copy.
        if (LocalSyncState.hasLocalChanged(context)) {
            final List<TaskItem> newTasksList = TaskListIo.loadTaskList(localOrigFile);
            taskList.tasks = newTasksList;

            // Save the file
            TaskListIo.saveTaskList(localWrkFile, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
        }

        // Recording after the reparse marks the current file as consumed, so the next run does not
        // reload it unless it changes again.
        LocalSyncState.recordLocalState(context);

        // The remote file has disappeared from Dropbox, or was never there:
        // recreate it and push it to the cloud
        if (useDropbox && (remoteFetchStatus == DropboxFileTransfer.DELETED
                || remoteFetchStatus == DropboxFileTransfer.NONE)) {
            final File origFile = new File(localOrigFile);
            // A missing local file is first written from the in-memory list, so there is something
            // to upload.
            boolean fileExists = origFile.exists();
            Logger2.info("fileExists (%s): %b", localOrigFile, fileExists);
            if (!fileExists) {
                TaskListIo.saveTaskList(localOrigFile, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
            }

            DropboxFileTransfer pushResult = DropboxSync.pushToDropbox2(context, localOrigFile, remoteOrigFile);
            // A null result means there was no client or the metadata fetch failed; a non-null
            // result with a failed status means the upload itself failed.
            if (pushResult == null) {
                // Something went wrong with the dropbox fetch - show an error
                errorMessage = context.getString(net.dalmevia.android.clockworktomato.R.string.bad_dropbox_communication);
            } else if (pushResult.status != DropboxFileTransfer.SUCCESS) {
                // Something went wrong with the push to Dropbox
                errorMessage = context.getString(net.dalmevia.android.clockworktomato.R.string.bad_dropbox_communication);
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(final Void result) {
        super.onPostExecute(result);

        if (errorMessage.length() > 0) {
            Toast.makeText(AppData.getAppContext(), errorMessage, Toast.LENGTH_LONG).show();
        }

        if (listener != null) {
            // syncAborted is passed as false on every completion.
            listener.onSyncComplete(tasklist, false);
        }
    }

    @Override
    protected final void onProgressUpdate(final Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is read, and every publishProgress call in this class passes
        // exactly one.
        final int step = values[0];
        if (listener != null) {
            switch (step) {
            case 0:
                listener.onSyncStarted(); break;
            case 1:
                listener.onTasklistLoaded(); break;
            }
        }
    }
}

/*
 * Moves the task list file between local storage and Dropbox and records what each transfer saw.
 * Both transfer methods go through getRemoteFile, which takes the shared client from
 * DropboxClientHolder and fetches the remote metadata. After a successful transfer, the remote
 * file's modified time and size are stored through LocalSyncState under the "RemoteFile" keys. A
 * pull downloads only when the remote values differ from those stored ones.
 */
package net.dalmevia.android.clockworktomato.sync;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dropbox.core.v2.DbxClientV2;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxClientHolder;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxFileTransfer;
import net.dalmevia.android.libs.logging.Logger2;

public final class DropboxSync {

    /**
     * Returns null when no client is available or the metadata fetch fails. A remote file reported
     * deleted or not found is still uploaded.
     */
    public static DropboxFileTransfer pushToDropbox2(Context context, String localPath, String remotePath) {
        // The debugIndented calls with 1 and -1 bracket this method's log output, and no branch
        // returns early, so the pair stays matched.
        Logger2.debugIndented(1, "pushToDropbox()");
        DropboxFileTransfer dbfile = getRemoteFile(localPath, remotePath);
        if (dbfile != null) {
            if (dbfile.upload() == DropboxFileTransfer.SUCCESS) {
                Logger2.debug("Pushed file to Dropbox: ok");
                // Storing the values read after the upload sets the baseline pullFromDropbox2
                // compares against, so the next pull does not download the file that was just
                // pushed.
                LocalSyncState.setLastSyncDate(context, "RemoteFile", dbfile.getModifiedTime());
                LocalSyncState.setLastSyncSize(context, "RemoteFile", dbfile.getSize());
            } else {
                Logger2.debug("Push remote file error");
            }
        } else {
            Logger2.debug("dbfile error");
        }
        Logger2.debugIndented(-1, "~(pushToDropbox())");
        // When the upload fails, the transfer is still returned non-null, so callers must check
        // its status as well as null.
        return dbfile;
    }

    /**
     * DELETED and NONE (not found) count as usable so callers can create the remote file. Any other
     * failure, or a null client, yields null.
     */
    private static DropboxFileTransfer getRemoteFile(String localPath, String remotePath) {
        DropboxFileTransfer result = null;
        // If there is no client, result stays null and no transfer object is created.
        DbxClientV2 client = DropboxClientHolder.getClient();
        if (client != null) {
            DropboxFileTransfer dbFile = new DropboxFileTransfer(client, localPath, remotePath);
            int fetchStatus = dbFile.fetchMetadata();
            if (fetchStatus == DropboxFileTransfer.SUCCESS || fetchStatus == DropboxFileTransfer.DELETED
                    || fetchStatus == DropboxFileTransfer.NONE) {
                result = dbFile;
            } else {
                Logger2.debug("Dropbox remote file status: nok");
            }
        }

        return result;
    }

    public static boolean isNetworkConnected(Context appContext) {
    	ConnectivityManager connMgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Returns true only when an active network exists and reports connected; the null check
    	// keeps isConnected from being called on missing network info.
    	if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected()) {
    		return true;
    	} else {
    		return false;
    	}
	}

    /**
     * Returns null when there is no client, the metadata fetch fails or the download fails.
     * Otherwise it returns the transfer, whether or not anything was downloaded.
     */
    public static DropboxFileTransfer pullFromDropbox2(Context context, String localFilePath, String remoteFilePath) {
        Logger2.debugIndented(1, "pullFromDropbox()");
        boolean fetchRemoteFile = false;
        DropboxFileTransfer dbfile = getRemoteFile(localFilePath, remoteFilePath);
        if (dbfile != null) {
            // A DELETED or NONE status leaves fetchRemoteFile false, so nothing is downloaded.
            if (dbfile.fetchMetadata() == DropboxFileTransfer.SUCCESS) {
                final long newModifiedDate = dbfile.getModifiedTime();
                final long newFileSize = dbfile.getSize();
                // Values that were never stored read back as -1, so on a first pull any real
                // remote time or size differs and the file is downloaded.
                final long lastModifiedDate = LocalSyncState.getLastSyncDate(context, "RemoteFile");
                final long lastFileSize = LocalSyncState.getLastSyncSize(context, "RemoteFile");

                // A difference in either field is enough, so a changed size with an unchanged time
                // still triggers a download.
                if (newModifiedDate != lastModifiedDate || newFileSize != lastFileSize) {
                    fetchRemoteFile = true;
                }
            }

            if (fetchRemoteFile) {
                Logger2.debug("Remote file has changed, pull");
                if (dbfile.download() == DropboxFileTransfer.SUCCESS) {
                    Logger2.debug("Pull ok");
                    LocalSyncState.setLastSyncDate(context, "RemoteFile", dbfile.getModifiedTime());
                    LocalSyncState.setLastSyncSize(context, "RemoteFile", dbfile.getSize());
                } else {
                    Logger2.debug("Pull remote file error");
                    context.getString(R.string.bad_dropbox_communication);
                    // Nulling dbfile makes a failed download look like a failed fetch, so SyncTask
                    // keeps its default SUCCESS status in that case.
                    dbfile = null;
                }
            }
        } else {
            Logger2.debug("dbfile error");
            context.getString(R.string.bad_dropbox_communication);
        }
        Logger2.debugIndented(-1, "~(pullFromDropbox())");
        return dbfile;
    }
}

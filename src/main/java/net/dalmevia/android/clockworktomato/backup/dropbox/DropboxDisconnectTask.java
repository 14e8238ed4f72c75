/*
 * Revokes the Dropbox access token of the shared client on a background thread, then runs an
 * optional callback on the UI thread.
 */
package net.dalmevia.android.clockworktomato.backup.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * Asynchronous disconnection from Dropbox:
 * revokes the access token, then runs the callback.
 */

public final class DropboxDisconnectTask extends AsyncTask {

    private Runnable callback;

    public DropboxDisconnectTask(Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The callback runs whether or not revocation succeeded, since a DbxException is only
        // logged.
        if (this.callback != null) {
            this.callback.run();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {

        Logger2.debug("Dbx - disconnect_from_dropbox (step2a)");
        try {
            // Uses the client that DropboxBaseActivity stores in DropboxClientHolder on resume.
            DropboxClientHolder.getClient().auth().tokenRevoke();
        } catch (DbxException e) {
            Logger2.error(e, "Error when revoking Dbx token");
        }

        Logger2.debug("Dbx - disconnect_from_dropbox (step2b)");
        // The raw AsyncTask returns no result; onPostExecute receives null.
        return null;
    }
}

package net.dalmevia.android.clockworktomato.backup.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.f;
import com.dropbox.core.h;
import com.dropbox.core.n;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * Asynchronous disconnection from Dropbox:
 * revokes the access token, then runs the callback.
 */

public final class DropboxDisconnectTask extends AsyncTask {

    /**
     * May be null. When set, it runs on the UI thread after doInBackground, whether or not the
     * revoke succeeded.
     */
    private Runnable callback;

    public DropboxDisconnectTask(Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected final void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (this.callback != null) {
            this.callback.run();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {

        Logger2.debug("Dbx - disconnect_from_dropbox (step2a)");
        try {
            com.dropbox.core.e.a.b_2 test = DropboxClientHolder.getClient().b;
            try {
                test.a.a(test.a.a.b, "2/auth/token/revoke", null, com.dropbox.core.c.c.i.a,
                        com.dropbox.core.c.c.i.a, com.dropbox.core.c.c.i.a);
            } catch (n e) {
                // An error response is rethrown with the endpoint named in the message.
                throw new f(e.b, e.c, "Unexpected error response for \"token/revoke\":" + e.a);
            }
        } catch (h e) {
            // A failed revoke is only logged, so the callback still runs.
            Logger2.error(e, "Error when revoking Dbx token");
        }

        Logger2.debug("Dbx - disconnect_from_dropbox (step2b)");
        return null;
    }
}

package net.dalmevia.android.clockworktomato.backup.dropbox;

import com.dropbox.core.v2.DbxClientV2;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * Singleton instance of DbxClient used to send files to Dropbox
 */

public final class DropboxClientHolder {

    /**
     * DropboxBaseActivity.onResume sets this once a token exists. It stays null until then.
     */
    public static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            Logger2.error("DbxClientV2: Client not initialized");
        }
        return client;
    }
}

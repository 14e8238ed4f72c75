package net.dalmevia.android.clockworktomato.backup.dropbox;

import net.dalmevia.android.libs.logging.Logger2;

/**
 * Singleton instance of DbxClient used to send files to Dropbox
 */

public final class DropboxClientHolder {

    /**
     * DropboxBaseActivity.onResume sets this once a token exists. It stays null until then.
     */
    public static com.dropbox.core.e.a_2 client;

    public static com.dropbox.core.e.a_2 getClient() {
        if (client == null) {
            Logger2.error("DbxClientV2: Client not initialized");
        }
        return client;
    }
}

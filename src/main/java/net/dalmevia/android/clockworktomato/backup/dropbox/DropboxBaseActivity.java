package net.dalmevia.android.clockworktomato.backup.dropbox;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.activities.DrawerActivity;

/**
 * Once the Dropbox authentication is finished, an instance of DbxClient is instantiated
 * and globally accessible.
 */

public abstract class DropboxBaseActivity extends DrawerActivity {

    private final String appKey = "YOUR_DROPBOX_APP_KEY";

    /**
     * Only checks that a token is stored in "dbprefs". It is not validated with Dropbox.
     */
    protected final boolean isLinked() {
        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        String oauth2AccessToken = prefs.getString("ACCESS_SECRET", null);
        return oauth2AccessToken != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeDropbox();
        onResumeRefresh();
    }

    /**
     * Runs at the end of every resume, once the Dropbox client is set up (when it can be).
     */
    protected void onResumeRefresh() {
    }

    private void resumeDropbox() {
        // Without premium, no token is read and no client is created.
        if (!GlobalSettings.isPremiumAvailable()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        String accessToken = prefs.getString("ACCESS_SECRET", null);
        if (accessToken == null) {
            // Attempt to get a new accessToken from the authentication result
            accessToken = Auth.getOAuth2Token();
            if (accessToken == null) return;
            // The new token is stored in shared prefs.
            prefs.edit().putString("ACCESS_SECRET", accessToken).apply();
        }

        // Create a DbxClientV2
        if (DropboxClientHolder.client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("Clockwork Tomato API2").build();
            DbxClientV2 dbxClient = new DbxClientV2(requestConfig, accessToken);
            // This instance will be available to other Dropbox activities
            DropboxClientHolder.client = dbxClient;
        }
    }

}

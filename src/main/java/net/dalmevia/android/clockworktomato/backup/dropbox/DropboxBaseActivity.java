package net.dalmevia.android.clockworktomato.backup.dropbox;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.j;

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

        // Without premium, no token is read and no client is created.
        if (!GlobalSettings.isPremiumAvailable()) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("dbprefs", MODE_PRIVATE);
        String accessToken = prefs.getString("ACCESS_SECRET", null);
        if (accessToken == null) {
            // Attempt to get a new accessToken from the authentication result
            Intent result = AuthActivity.a;
            if (result != null) {
                String token = result.getStringExtra("ACCESS_TOKEN");
                accessToken = result.getStringExtra("ACCESS_SECRET");
                String uid = result.getStringExtra("UID");
                // All three extras must be non-empty. Otherwise nothing is stored and no client is
                // created.
                if (token == null || token.equals("") || accessToken == null || accessToken.equals("")
                        || uid == null || uid.equals("")) {
                    accessToken = null;
                }
            } else {
                accessToken = null;
            }
            if (accessToken == null) return;
            // The new token is stored in shared prefs.
            prefs.edit().putString("ACCESS_SECRET", accessToken).apply();
        }

        // Create a DbxClientV2
        if (DropboxClientHolder.client == null) {
            j.a_2 configBuilder = new j.a_2("Clockwork Tomato API2", (byte) 0);
            configBuilder.c = new com.dropbox.core.a.b_2(com.dropbox.core.a.b_2.a());
            j requestConfig = new j(configBuilder.a, configBuilder.b, configBuilder.c, configBuilder.d, (byte) 0);
            com.dropbox.core.e.a_2 dbxClient = new com.dropbox.core.e.a_2(requestConfig, accessToken);
            // This instance will be available to other Dropbox activities
            DropboxClientHolder.client = dbxClient;
        }
    }

}

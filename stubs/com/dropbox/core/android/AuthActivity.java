/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.android.AuthActivity, the sign-in screen. The stand-in signs the user
 * of the local folder in at once: it hands out a new token (see DbxRawClientV2), puts it in
 * AuthActivity.result and closes.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.v2.DbxRawClientV2;

public class AuthActivity extends Activity {
    static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";

    /** The result of the last sign-in: extras ACCESS_TOKEN, ACCESS_SECRET (the token) and UID. */
    public static Intent result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        if (getIntent().getStringExtra(EXTRA_CONSUMER_KEY) != null) {
            try {
                String token = DbxRawClientV2.issueToken();
                data.putExtra("ACCESS_TOKEN", "oauth2:");
                data.putExtra("ACCESS_SECRET", token);
                data.putExtra("UID", Integer.toHexString(DbxRawClientV2.getRoot().getAbsolutePath().hashCode()));
            } catch (java.io.IOException e) {
                // sign-in failed: the result has no token
            }
        }
        result = data;
        finish();
    }
}

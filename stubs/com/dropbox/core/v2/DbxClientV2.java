/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.DbxClientV2, the client of one signed-in user (an access token).
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.auth.DbxUserAuthRequests;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {
    private final DbxUserFilesRequests files;
    private final DbxUserAuthRequests auth;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        DbxRawClientV2 client = new DbxRawClientV2(accessToken);
        files = new DbxUserFilesRequests(client);
        auth = new DbxUserAuthRequests(client);
    }

    public DbxUserFilesRequests files() {
        return files;
    }

    public DbxUserAuthRequests auth() {
        return auth;
    }
}

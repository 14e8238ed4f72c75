/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.DbxRawClientV2, which carries the requests: here it finds the
 * folder and checks the access token. Tokens handed out by the sign-in stand-in
 * (com.dropbox.core.android.AuthActivity) are listed, one a line, in <folder>/.tokens; a revoked
 * token is removed from it, and a request with a token not listed fails.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DbxRawClientV2 {
    private final String accessToken;

    public DbxRawClientV2(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The folder that holds the files. */
    public static File getRoot() {
        return new File(System.getProperty("dropbox.standin.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "dropbox-standin"));
    }

    private static File tokensFile() {
        return new File(getRoot(), ".tokens");
    }

    private static synchronized List<String> readTokens() throws IOException {
        File f = tokensFile();
        return f.exists() ? new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) : new ArrayList<String>();
    }

    /** Signs a user in: a new token, listed as valid. */
    public static synchronized String issueToken() throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        getRoot().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tokensFile(), true)) {
            out.write((token + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return token;
    }

    /** Fails as the service does when the token is not (or no longer) valid. */
    public void checkToken() throws DbxException {
        try {
            if (accessToken == null || !readTokens().contains(accessToken)) {
                throw new DbxException("invalid_access_token");
            }
        } catch (IOException e) {
            throw new DbxException("network error", e);
        }
    }

    public synchronized void revokeToken() throws DbxException {
        checkToken();
        try {
            List<String> tokens = readTokens();
            tokens.remove(accessToken);
            Files.write(tokensFile().toPath(), tokens, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DbxException("network error", e);
        }
    }
}

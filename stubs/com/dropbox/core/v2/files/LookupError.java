/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.LookupError, why a path could not be looked up.
 */
package com.dropbox.core.v2.files;

public enum LookupError {
    /** there is nothing at the path */
    NOT_FOUND;

    public boolean isNotFound() {
        return this == NOT_FOUND;
    }

    @Override
    public String toString() {
        return "not_found";
    }
}

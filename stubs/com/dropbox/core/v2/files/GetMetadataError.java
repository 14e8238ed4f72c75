/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.GetMetadataError, why a metadata request failed: a lookup
 * error on the path.
 */
package com.dropbox.core.v2.files;

public class GetMetadataError {
    private final LookupError pathValue;

    public GetMetadataError(LookupError pathValue) {
        this.pathValue = pathValue;
    }

    public boolean isPath() {
        return pathValue != null;
    }

    public LookupError getPathValue() {
        return pathValue;
    }

    @Override
    public String toString() {
        return "path/" + pathValue;
    }
}

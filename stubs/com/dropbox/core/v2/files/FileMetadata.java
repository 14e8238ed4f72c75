/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.FileMetadata: revision, size and modification date of a file.
 * The revision is 16 lower-case hex digits of the SHA-1 of the content.
 */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final String rev;
    private final long size;
    private final Date serverModified;

    public FileMetadata(String rev, long size, Date serverModified) {
        this.rev = rev;
        this.size = size;
        this.serverModified = serverModified;
    }

    public String getRev() {
        return rev;
    }

    public long getSize() {
        return size;
    }

    public Date getServerModified() {
        return serverModified;
    }
}

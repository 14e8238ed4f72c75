/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.UploadBuilder. Without a mode an upload onto an existing
 * file fails (conflict); with WriteMode.OVERWRITE it replaces it.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {
    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        File target = files.fileOf(path);
        if (target.exists() && mode != WriteMode.OVERWRITE) {
            throw new DbxException("path/conflict/file: " + path);
        }
        target.getParentFile().mkdirs();
        File tmp = new File(target.getParentFile(), "." + target.getName() + ".upload");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new DbxException("could not write " + path);
        }
        return (FileMetadata) files.getMetadata(path);
    }
}

/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.DbxUserFilesRequests: metadata, upload and download by
 * revision. Each revision seen is kept under <folder>/.revisions/<rev>, so an older revision can
 * still be downloaded after the file changed.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxRawClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

public class DbxUserFilesRequests {
    private final DbxRawClientV2 client;

    public DbxUserFilesRequests(DbxRawClientV2 client) {
        this.client = client;
    }

    File fileOf(String path) {
        if (path == null || !path.startsWith("/") || path.contains("/../")) {
            throw new IllegalArgumentException("String 'path' does not match pattern");
        }
        return new File(DbxRawClientV2.getRoot(), path.substring(1));
    }

    private static File revisionFile(String rev) {
        return new File(new File(DbxRawClientV2.getRoot(), ".revisions"), rev);
    }

    public Metadata getMetadata(String path) throws DbxException {
        client.checkToken();
        File file = fileOf(path);
        if (!file.isFile()) {
            throw new GetMetadataErrorException(path, new GetMetadataError(LookupError.NOT_FOUND));
        }
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            StringBuilder rev = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                rev.append(String.format("%02x", digest[i] & 0xff));
            }
            File copy = revisionFile(rev.toString());
            if (!copy.exists()) {
                copy.getParentFile().mkdirs();
                Files.write(copy.toPath(), content);
            }
            return new FileMetadata(rev.toString(), content.length, new Date(file.lastModified()));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new DbxException("network error", e);
        }
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    /** Downloads the file at the given revision; a null rev is the latest one. */
    public DbxDownloader<FileMetadata> download(String path, String rev) throws DbxException {
        if (rev != null) {
            if (rev.length() < 9) {
                throw new IllegalArgumentException("String 'rev' is shorter than 9");
            }
            if (!Pattern.matches("[0-9a-f]+", rev)) {
                throw new IllegalArgumentException("String 'rev' does not match pattern");
            }
        }
        Metadata latest = getMetadata(path);
        if (!(latest instanceof FileMetadata)) {
            throw new DbxException("path/not_found: " + path);
        }
        FileMetadata meta = (FileMetadata) latest;
        File source = revisionFile(rev == null ? meta.getRev() : rev);
        if (!source.exists()) {
            throw new DbxException("path/not_found: " + path + " at rev " + rev);
        }
        if (rev != null && !rev.equals(meta.getRev())) {
            meta = new FileMetadata(rev, source.length(), new Date(source.lastModified()));
        }
        try {
            return new DbxDownloader<>(meta, new FileInputStream(source));
        } catch (IOException e) {
            throw new DbxException("network error", e);
        }
    }
}

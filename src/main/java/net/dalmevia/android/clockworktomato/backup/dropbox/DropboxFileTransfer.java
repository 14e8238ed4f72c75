package net.dalmevia.android.clockworktomato.backup.dropbox;

import com.dropbox.core.e.f.ad;
import com.dropbox.core.e.f.e;
import com.dropbox.core.e.f.h;
import com.dropbox.core.e.f.l;
import com.dropbox.core.e.f.s;
import com.dropbox.core.e.f.v;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Pattern;

import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.libs.logging.Logger2;

public final class DropboxFileTransfer {

    /**
     * The codes are distinct, so callers can tell a deleted remote file apart from a failure.
     */
    public static int FAILURE = -1;
    public static int NONE = -2;
    public static int DELETED = -3;
    public static int SUCCESS = 1;

    private static String logTag = "DropboxFile";

    String localPath;
    String remotePath;
    com.dropbox.core.e.a_2 client;
    String revision = "";
    h metadata = null;
    /**
     * Starts as SUCCESS before any operation runs. Each operation overwrites it.
     */
    public int status = SUCCESS; //SUCCESS

    public DropboxFileTransfer(com.dropbox.core.e.a_2 client, String localPath, String remotePath) {
        this.client = client;
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    /**
     *
     * @return 1 for a metadata, -1 for a failure, -3 for deleted
     */
    public final int fetchMetadata() {
        Logger2.debugIndented(1, "Dbx - Getting file metadata (%s)", remotePath);
        try {
            s meta = client.c.a(new l(remotePath));
            // This branch sets DELETED and leaves metadata holding its previous value.
            if (meta instanceof com.dropbox.core.e.f.c) {
                // Does not exist (any more)
                Logger2.debugIndented(-1, "(previously deleted >>) not found");
                status = DELETED;
            } else {
                // The file exists (and is not deleted)
                Logger2.debugIndented(-1, "success");
                metadata = (h) meta;
                status = SUCCESS;
            }
        } catch (com.dropbox.core.h e) {
            Logger2.error(e, "Dbx - Could not get file metadata (%s)", remotePath);
            status = FAILURE;
        }
        return status;
    }

    public final long getModifiedTime() {
        // Returns 0 until a fetch has stored metadata.
        return metadata == null ? 0L : metadata.a().getTime();
    }

    public final long getSize() {
        return metadata == null ? 0L : metadata.c();
    }

    /**
     * Uploads the local file to the remote path, overwriting the remote file.
     * @return SUCCESS if successful, FAILURE if not
     */
    public final int upload() {
        Logger2.debugIndented(1, "pushFile() ovrw:true " + remotePath);

        File srcFile = new File(localPath);
        if (!srcFile.exists()) {
            // A missing local file throws instead of returning FAILURE.
            throw new RuntimeException("File does not exist: " + localPath);
        }

        // Only FAILURE stops the upload. A DELETED remote path still proceeds.
        if (fetchMetadata() == FAILURE) {
            Logger2.outdent();
            status = FAILURE;
            return status;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            com.dropbox.core.e.f.b_2 files = client.c;
            com.dropbox.core.e.f.a_2.a_3 commitInfo = com.dropbox.core.e.f.a_2.a(remotePath);
            v uploader = new v(files, commitInfo);
            // overwrite the remote file
            uploader.a.a(ad.b);
            uploader.a().a(inputStream);

        } catch (Exception e) {
            Logger2.errorUnindented(e, "Dbx - pushFile ERROR:");
            status = FAILURE;
            return status;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {}
        }
        Logger2.debugIndented(-1, "success");
        status = SUCCESS;
        return status;
    }


    /**
     * Downloads the remote file, at the revision of its metadata, into the local path
     * @return SUCCESS if successful, FAILURE if not
     */
    public final int download() {
        Logger2.debugIndented(1, "Dbx - pullFile() ovrw:true " + remotePath);
        // The result is not checked. If no metadata was ever stored, metadata.b() below throws and
        // the generic catch returns FAILURE.
        fetchMetadata();
        // create file if necessary and open it
        FileOutputStream outputStream = null;
        try {
            File dstFile = new File(localPath);
            FileUtils.ensureFolder(dstFile.getParent());
            // Opening truncates the local file, so a failed download leaves it empty or partial.
            outputStream = new FileOutputStream(dstFile);

            com.dropbox.core.e.f.b_2 files = client.c;
            String rev = metadata.b();
            // A null rev skips these checks. Otherwise it must have at least 9 characters, all
            // lowercase hex, or the download returns FAILURE.
            if (rev != null) {
                if (rev.length() < 9) {
                    throw new IllegalArgumentException("String 'rev' is shorter than 9");
                }
                if (!Pattern.matches("[0-9a-f]+", rev)) {
                    throw new IllegalArgumentException("String 'rev' does not match pattern");
                }
            }
            files.a(new e(remotePath, rev), Collections.emptyList()).a(outputStream);

        } catch (com.dropbox.core.h e) {
            Logger2.errorUnindented(e, "Dbx - Could not download file %s", remotePath);
            status = FAILURE;
            return status;
        } catch (Exception e) {
            Logger2.errorUnindented(e, "Dbx - Could not download file %s", remotePath);
            status = FAILURE;
            return status;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {  }
        }
        // Refreshing the metadata makes getModifiedTime and getSize describe the remote file after
        // the download.
        fetchMetadata();
        Logger2.debugIndented(-1, "success");
        status = SUCCESS;
        return status;
    }

}

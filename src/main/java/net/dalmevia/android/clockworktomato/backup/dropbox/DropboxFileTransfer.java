package net.dalmevia.android.clockworktomato.backup.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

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
    DbxClientV2 client;
    String revision = "";
    FileMetadata metadata = null;
    /**
     * Starts as SUCCESS before any operation runs. Each operation overwrites it.
     */
    public int status = SUCCESS; //SUCCESS

    public DropboxFileTransfer(DbxClientV2 client, String localPath, String remotePath) {
        this.client = client;
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    /**
     *
     * @return 1 for a metadata, -1 for a failure, -2 for not found, -3 for deleted
     */
    public final int fetchMetadata() {
        Logger2.debugIndented(1, "Dbx - Getting file metadata (%s)", remotePath);
        try {
            Metadata meta = client.files().getMetadata(remotePath);
            // This branch sets DELETED and leaves metadata holding its previous value.
            if (meta instanceof DeletedMetadata) {
                // Does not exist (any more)
                Logger2.debugIndented(-1, "(previously deleted >>) not found");
                status = DELETED;
            } else {
                // The file exists (and is not deleted)
                Logger2.debugIndented(-1, "success");
                metadata = (FileMetadata) meta;
                status = SUCCESS;
            }
        } catch (GetMetadataErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                Logger2.debugIndented(-1, "not found");
                status = NONE;
            } else {
                Logger2.error(e, "Dbx - Could not get file metadata (%s)", remotePath);
                status = FAILURE;
            }
        } catch (DbxException e) {
            Logger2.error(e, "Dbx - Could not get file metadata (%s)", remotePath);
            status = FAILURE;
        }
        return status;
    }

    public final long getModifiedTime() {
        // Returns 0 until a fetch has stored metadata.
        return metadata == null ? 0L : metadata.getServerModified().getTime();
    }

    public final long getSize() {
        return metadata == null ? 0L : metadata.getSize();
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

        // Only FAILURE stops the upload. A DELETED or not found (NONE) remote path still proceeds.
        if (fetchMetadata() == FAILURE) {
            Logger2.outdent();
            status = FAILURE;
            return status;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);
            // overwrite the remote file
            client.files().uploadBuilder(remotePath).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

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
        // A failed or not-found lookup, or no stored metadata, returns FAILURE before the local file
        // is opened.
        int fetched = fetchMetadata();
        if (fetched == FAILURE || fetched == NONE || metadata == null) {
            Logger2.outdent();
            status = FAILURE;
            return status;
        }
        // create file if necessary and open it
        FileOutputStream outputStream = null;
        try {
            File dstFile = new File(localPath);
            FileUtils.ensureFolder(dstFile.getParent());
            // Opening truncates the local file, so a failed download leaves it empty or partial.
            outputStream = new FileOutputStream(dstFile);

            String rev = metadata.getRev();
            // A rev shorter than 9 characters or not all lowercase hex is refused by the SDK, and
            // the download returns FAILURE.
            client.files().download(remotePath, rev).download(outputStream);

        } catch (DbxException e) {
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

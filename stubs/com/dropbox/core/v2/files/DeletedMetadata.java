/*
 * Stand-in for the Dropbox Core SDK v2 (com.dropbox.core:dropbox-core-sdk), whose servers and sign-in
 * cannot be reached here. Only the classes and members this app calls, under their real names.
 * The "Dropbox" is a local folder: the system property dropbox.standin.dir, or, when it is not set,
 * <java.io.tmpdir>/dropbox-standin. A remote path /a/b.txt is the file <folder>/a/b.txt.
 * Written from the app's calls, not from the SDK's source.
 * This file: com.dropbox.core.v2.files.DeletedMetadata, the metadata of a deleted file. A plain
 * metadata request never answers it: a path with no file fails with GetMetadataErrorException.
 */
package com.dropbox.core.v2.files;

public class DeletedMetadata extends Metadata {
}

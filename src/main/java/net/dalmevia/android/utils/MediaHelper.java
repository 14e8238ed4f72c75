/*
 * Helpers around Android media: copying a raw resource to a file, mapping between audio titles and
 * media store content URIs, and adding files to the media store one after another.
 * getTitleFromMediaPath calls getMediaPathFromTitle, which runs queryMediaUri on the internal and
 * optionally the external audio table, so a title is kept only if it maps back to a media store
 * row. ScanChain keeps a flat list of path, MIME type and title triples and steps through it from
 * the scanner's callbacks, reporting each file and the end of the chain to a listener.
 */
package net.dalmevia.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import net.dalmevia.android.clockworktomato.backup.FileUtils;
import net.dalmevia.android.libs.logging.Logger2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.ArrayList;

public final class MediaHelper {

    /**
     * Returns filePath when the copy succeeds and an empty string when the parent folder cannot be
     * created or the file cannot be opened or written, so callers test the result rather than
     * catch exceptions.
     */
    public static String saveRawResourceToFile(Context context, int binaryResourceId, String filePath) {
	Logger2.debug("saveBinaryResourceToExternalStorageFile "+binaryResourceId+" > "+filePath);

	String path = "";

	File f = new File(filePath);
	path = f.getParentFile().getAbsolutePath();
	if (!FileUtils.ensureFolder(path)) {
	    Logger2.warn("Invalid creation path "+path);
	    filePath = "";
	} else {

	    // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop, and a read
	    // of 0 bytes writes nothing and loops again.
	    byte[] temp_buffer = new byte[ 8192 ];
	    int len;
	    FileOutputStream out = null;
	    BufferedOutputStream bout = null;

	    InputStream in = context.getResources().openRawResource(binaryResourceId);
	    try {
		out = new FileOutputStream( filePath );
		bout = new BufferedOutputStream(out);
		for( len=0; len>=0; ) {
		    len = in.read(temp_buffer, 0, 8192);
		    if( len > 0 )
			bout.write(temp_buffer, 0, len);
		}
		in.close();
		bout.close();			
	    } catch (FileNotFoundException ex) {
		Logger2.error(ex, "Could not create file:");
		filePath = "";
	    } catch (IOException ex) {
		Logger2.error(ex, "Could not write to file:");
		filePath = "";
	    } finally {
		// Closing again here covers the error paths; BufferedOutputStream.close also closes the
		// FileOutputStream under it, so out is closed directly only when the buffered stream was
		// never created.
		try {
		    in.close();
		} catch (IOException ignored) {
		}
		try {
		    if (bout != null)
			bout.close();
		    else if (out != null)
			out.close();
		} catch (IOException ignored) {
		}
	    }
	}
	return filePath;
    }	

    /**
     * Looks up audio rows whose TITLE equals title exactly and builds a content URI from the first
     * row's _ID, e.g. ID 42 gives mediaRoot with /42 appended. With no cursor or no matching row,
     * the Uri parsed at the start is returned as a string, and callers treat its zero length as
     * not found.
     */
    private static String queryMediaUri(Context context, Uri mediaRoot, String title) {
	final String MEDIA_ID = MediaStore.Audio.Media._ID;
	final String MEDIA_TITLE = MediaStore.Audio.Media.TITLE;
	Uri contentUri = Uri.parse("");

	ContentResolver cr = context.getContentResolver();
	Cursor cursor = cr.query(mediaRoot,
		new String[]{MEDIA_ID},
		MEDIA_TITLE + "=?",
		new String[]{title},
		MEDIA_TITLE + " ASC");
	Logger2.debug("getFirstAudioMediaPathFromTitle provider:'%s' (path:%s), title:'%s'", mediaRoot.toString(), mediaRoot.getPath(), title);
	// ContentResolver.query can return null, so the cursor is checked before use.
	if (cursor!=null) {
	    if (cursor.moveToNext()) {
		final long mediaId = cursor.getLong(cursor.getColumnIndex( MEDIA_ID ));
		contentUri = Uri.withAppendedPath(mediaRoot, String.valueOf(mediaId));
	    }
	    cursor.close();
	}
	return contentUri.toString();
    }

    @SuppressWarnings("deprecation")
    public static String getMediaPathFromTitle(Context context, String title, boolean search_ext) {
	// The internal table is searched first; the external one only when search_ext is set and the
	// internal search found nothing.
	String uri = queryMediaUri(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, title);
	if (uri.length()==0 && search_ext)
	    uri = queryMediaUri(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, title);
	Logger2.debug("getAudioMediaPathFromTitle '%s' > '%s'", title, uri);
	return uri;
    }

    /**
     * Resolves a URI to its ringtone title, then keeps the title only if getMediaPathFromTitle
     * finds a media store entry with that title; each failure path returns an empty string instead
     * of null.
     */
    @SuppressWarnings("deprecation")
    public static String getTitleFromMediaPath(Context context, String uri, boolean search_ext) {

	Logger2.debug("getTitleFromMediaPath '%s' internal:%b external:%b", uri, true, search_ext);
	String title = "";

	if ( (uri!=null) && (uri.length()!=0) ) {
	    Uri u = Uri.parse(uri);
	    if ( u!=null ) {
		Ringtone r = RingtoneManager.getRingtone(context, u);
		if ( r!=null ) {
		    r.stop();
		    title = r.getTitle(context);
		    Logger2.debug("Ringtone title '%s' for uri '%s'", title, u.toString());
		    if (title==null) {
			title = "";
		    } else {
			// The reverse lookup may hit a different row with the same title, so a non-empty
			// result confirms only that the title exists in the media store, not that it maps back
			// to uri.
			String reverse_uri = MediaHelper.getMediaPathFromTitle(context, title, search_ext);
			if (reverse_uri.length()==0)
			    title = "";
			Logger2.debug("getTitleFromMediaPath path:'%s' > uri:'%s'", uri, u.toString());
			Logger2.debug("    >> reversePath:'%s' > title:'%s'", reverse_uri, title);
		    }
		} else {
		    Logger2.debug("Ringtone not found for uri '%s'", u.toString());
		}
	    } else {
		Logger2.debug("Parsing path '%s' got null", uri);
	    }
	}

	return title;
    }

    // Scans files one after the other; paths holds triples of (path, mime type, title)
    public static final class ScanChain implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * onFileScanned is called once per completed file with the title stored for it;
	 * onChainFinished is called when the list is exhausted or a completed path cannot be matched.
	 */
	public static interface ScanListener {
	    public void onFileScanned(String mediatitle, String mediapath, Uri mediauri);
	    public void onChainFinished();
	};

	/**
	 * Offset of the next triple to scan; it stays a multiple of 3 because scanNext advances it by
	 * 3.
	 */
	public int index;
	/**
	 * Flat list of triples, path then MIME type then title; it must hold whole triples and be
	 * filled before connection.connect() is called, because scanning starts in
	 * onMediaScannerConnected.
	 */
	public final ArrayList<String> paths;
	public final MediaScannerConnection connection;
	public final ScanListener listener;

	public ScanChain(Context context, ScanListener listener) {
	    index = 0;
	    this.listener = listener;
	    this.paths = new ArrayList<String>();
	    this.connection = new MediaScannerConnection(context, this);
	}

	/**
	 * Starts one scan per call; the next begins only from onScanCompleted, so files are scanned
	 * one at a time. Once index passes the last triple it disconnects and reports the end, which
	 * with an empty list happens right after connecting.
	 */
	private void scanNext() {
	    if (index<paths.size()) {
		final String path = paths.get(index);
		final String mimetype = paths.get(index+1);
		Logger2.debug("MSCR::chainScans() index:%d, file:%s", index, path);
		connection.scanFile(path, mimetype);
		index += 3;
	    } else {
		Logger2.debug("MSCR::chainScans() (* end *)");
		connection.disconnect();
		if (listener!=null)
		    listener.onChainFinished();
	    }
	}

	@Override
	public final void onMediaScannerConnected() {
	    Logger2.debug("MSCR::onMediaScannerConnected()");
	    scanNext();
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
	    int found_idx = -1; 
	    // Linear search over the path slot of each triple; with duplicate paths the first triple's
	    // title is used.
	    final int len = paths.size()/3;
	    for (int i=0; i<len; i++) {
		if (paths.get(i*3).equals(path)) {
		    found_idx = i*3;
		    break;
		}
	    }
	    Logger2.debug("MSCR::onScanCompleted() mediaPath:%s, found_idx:%d", path, found_idx);
	    // An unmatched path ends the whole chain instead of continuing with the remaining files.
	    if (found_idx==-1) {
		Logger2.warn("MSCR::onScanCompleted() ERROR: media not found in arraylist ?!!!!? %s", path);
		connection.disconnect();
		if (listener!=null)
		    listener.onChainFinished();
	    } else {
		final String title = paths.get(found_idx+2);
		if (listener!=null)
		    listener.onFileScanned(title, path, uri);
		scanNext(); //just waiting for one "current" scan to finish before chaining the next one
	    }
	}

    }
}

/*
 * Copies plain text to the system clipboard through whichever clipboard API the running platform
 * level offers and reports success as a boolean.
 */
package net.dalmevia.android.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public final class ClipboardHelper {
    
    @SuppressLint("NewApi")
    public static boolean copyText(Context context, String label, String text) {
	boolean success = false;
	
	// Any exception, such as a failed cast or a null service, is swallowed and turns into a false
	// result.
	try {
	    // Below Honeycomb the older text ClipboardManager takes a bare string, so label is ignored
	    // there.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
			 context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	    } else {
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
			 context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clip);
	    }
	    success = true;
	} catch (Exception ex) {
	    success = false;
	}
	
	return success;
    }

}

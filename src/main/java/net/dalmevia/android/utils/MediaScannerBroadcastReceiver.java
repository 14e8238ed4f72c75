/*
 * Tracks in the static scanning flag whether the system media scanner is running, setting it on
 * the scanner-started broadcast and clearing it on the scanner-finished one; other actions leave
 * it unchanged.
 */
package net.dalmevia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaScannerBroadcastReceiver extends BroadcastReceiver {
	
	public static boolean scanning = false;
	public interface ScannerListener {
	}
	
	private static ScannerListener listener = null; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			scanning = true;
			if (listener!=null) {
				intent.getDataString();
			}
		}
		if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			scanning = false;
			if (listener!=null) {
				intent.getDataString();
			}
		}
	}

}

/*
 * Keeps at most one wake lock in a static field: each acquire first releases the current lock,
 * then takes a new one that a timer drops after 1.5 seconds.
 */
package net.dalmevia.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import net.dalmevia.android.libs.logging.Logger2;

public class WakeLockHelper {

	private static PowerManager.WakeLock wakeLock = null;

	public static void acquireWakeLock(Context context, boolean ensureScreenON) {
		Logger2.debug("Acquiring wakelock, screenON:%b", ensureScreenON);
		releaseWakeLock();
		int flags = PowerManager.PARTIAL_WAKE_LOCK;
		if (ensureScreenON) {
			// Screen-on mode replaces the partial flag rather than adding to it, and
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
			flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(flags, WakeLockHelper.class.getName());
		wakeLock.acquire();
		final PowerManager.WakeLock acquiredLock = wakeLock;
		// the lock is released again after 1.5 seconds
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger2.debugIndented(1, "Wakelock timeout");
				// The identity check stops an old timer from releasing a newer lock taken by a
				// later acquire; that lock's own timer releases it instead.
				if (wakeLock == acquiredLock)
					releaseWakeLock();
				Logger2.outdent();
			}
		}, 1500);
	}

	/**
	 * With no lock held this only logs and leaves the field null.
	 */
	private static void releaseWakeLock() {
		if (wakeLock!=null)
			wakeLock.release(); 
		Logger2.debug("Wakelock released");
		wakeLock = null;
	}

}

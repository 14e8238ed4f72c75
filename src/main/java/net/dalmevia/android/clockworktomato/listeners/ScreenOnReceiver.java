/*
 * Tracks whether the screen is on and forwards each change to UpdateScheduler. ScreenOnService
 * registers a ScreenOnReceiver at runtime for screen on/off broadcasts and keeps the latest state
 * in its static screenOn field. The receiver turns each broadcast into a start command carrying
 * the new state and a TRIGGER flag, and the service then calls
 * UpdateScheduler.onScreenStateChanged.
 */
package net.dalmevia.android.clockworktomato.listeners;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * 
 * keep track of the screen state and asks for regular update when it's "on"
 * 
 */
public final class ScreenOnReceiver extends BroadcastReceiver {

	public static class ScreenOnService extends Service {
		public static boolean screenOn = false;
		/**
		 * Registered receiver, held statically so onDestroy can unregister it and a second start
		 * command does not register another.
		 */
		public static ScreenOnReceiver receiver;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onDestroy() {
			Logger2.debug("onDestroy()");
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Logger2.debug("checScreenOnReceiver()");
			if (receiver == null) {
				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				receiver = new ScreenOnReceiver();
				registerReceiver(receiver, filter);
			}
			// A null intent comes from the system restarting the sticky service, so the state is
			// then read from the screen checker instead of an extra.
			screenOn = (intent != null) ? intent.getBooleanExtra(
					"UPD_SCREEN_STATE", true) : ScreenUtils
					.getScreenChecker().isScreenActive(this);
			Logger2.debug("Service onStartCommand, screenON:%b", screenOn);
			// Only starts sent by the receiver set TRIGGER to true; the start from UpdateScheduler
			// and a sticky restart with a null intent just record the state.
			if (intent != null ? intent.getBooleanExtra("TRIGGER", false)
					: false) {
				UpdateScheduler.onScreenStateChanged(this, screenOn);
			}
			return START_STICKY;
		}

	}

	// called for screen ON/OFF events
	@Override
	public final void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Logger2.debug("(*) Received brodcast message: %s", action);
		// Any action other than SCREEN_ON yields false.
		boolean screenOn = (action.equals(Intent.ACTION_SCREEN_OFF)) ? false
				: (action.equals(Intent.ACTION_SCREEN_ON)) ? true : false;

		Intent i = new Intent(context, ScreenOnService.class);
		i.putExtra("UPD_SCREEN_STATE", screenOn);
		i.putExtra("TRIGGER", true);

		context.startService(i);

	}
}

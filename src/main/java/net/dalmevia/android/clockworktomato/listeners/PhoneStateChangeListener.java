/*
 * Broadcast receiver that turns phone call state changes into the timer's ongoing-call flag. When
 * the phone-state permission is held and the action is a phone state change, it makes sure profile
 * preferences are loaded, reads the current call state from TelephonyManager and tells the app's
 * TomatoTimer engine whether a call is active.
 */
package net.dalmevia.android.clockworktomato.listeners;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.libs.logging.Logger2;

public class PhoneStateChangeListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Without the phone-state permission the broadcast is ignored and the timer's flag is left
		// untouched.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			// When no profile preferences are loaded, the loaded flag is cleared and the
			// configuration is reloaded before the engine is fetched.
			if (ProfilePrefs.getPrefs() == null) {
				AppData.configLoaded = false;
				AppData.loadConfiguration(AppData.getAppContext());
			}
			TomatoTimer timer = AppData.getEngine();

			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			int callState = telephony.getCallState();
			switch (callState) {
			case TelephonyManager.CALL_STATE_IDLE:
				Logger2.debug("{{{{{ Phone sate: IDLE }}}}}");
				timer.setOngoingCall(false);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Logger2.debug("{{{{{ Phone sate: OFFHOOK }}}}}");
				timer.setOngoingCall(true);
				break;
			// Ringing counts as an ongoing call just like off-hook; only IDLE clears the flag.
			case TelephonyManager.CALL_STATE_RINGING:
				Logger2.debug("{{{{{ Phone sate: RINGING }}}}}");
				timer.setOngoingCall(true);
				break;

			}
		}
	}

}

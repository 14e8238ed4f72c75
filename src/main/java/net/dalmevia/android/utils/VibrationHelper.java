/*
 * Gives a 40 ms vibration as feedback, only when the long-click vibration preference is on,
 * through the application context's vibrator service.
 */
package net.dalmevia.android.utils;

import android.content.Context;
import android.os.Vibrator;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;

public final class VibrationHelper {

    public static void vibrate2() { if (ProfilePrefs.BoolPref.mLongClicksVibrate.value) {
	Vibrator vibe = (Vibrator) AppData.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	vibe.vibrate(40L); 
    }}

}

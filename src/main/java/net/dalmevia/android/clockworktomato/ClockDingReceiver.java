package net.dalmevia.android.clockworktomato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.WakeLockHelper;

/**
 * Handles timer alarms: wakes the device, may bring up the activity, then hands the intent to the
 * engine.
 */
public class ClockDingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debugIndented(1, "##### onReceive");

        boolean wasPrealarm = false;
        if (intent != null) {
            wasPrealarm = intent.getBooleanExtra("net.dalmevia.android.clockworktomato.EXTRA_PREALARM", false);
        }

        // Sampled before the wake lock is taken, since a screen-waking lock would turn the screen
        // on.
        boolean screenWasAlreadyOn = ScreenUtils.getScreenChecker().isScreenActive(context);

        // The receiver can run in a fresh process, so state and profile prefs are loaded before
        // the wake-up setting is read and the engine handles the alarm.
        AppData.loadConfiguration(context);

        // A prealarm never wakes the screen.
        boolean mustWakeScreen = (ProfilePrefs.BoolPref.mWakeupLocked.value) && (!wasPrealarm);
        WakeLockHelper.acquireWakeLock(context, mustWakeScreen);
        Logger2.debug("screenWasOn:%b wakeScreenUp:%b", screenWasAlreadyOn, mustWakeScreen);

        // bring up the activity when the screen has to be woken and the app isn't in the foreground
        if (mustWakeScreen && !(screenWasAlreadyOn) && !(AppData.inForeground)) {
            Logger2.debug("Starting the activity.");
            Intent activityIntent = new Intent(context, MotherActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("WAKEUP", true);
            context.startActivity(activityIntent);
        }

        TomatoTimer engine = AppData.getEngine();
        engine.handleAlarm(intent);

        Logger2.debugIndented(-1, "~(onReceive)");
    }
}

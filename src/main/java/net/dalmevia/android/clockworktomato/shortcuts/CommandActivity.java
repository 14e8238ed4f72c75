/*
 * Turns a small integer command into one timer or profile action for activities that have no user
 * interface. Each call first binds the app context and reloads the stored engine state and
 * preferences, then acts only when the current running state allows it.
 */
package net.dalmevia.android.clockworktomato.shortcuts;

import android.app.Activity;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.libs.logging.Logger2;

public class CommandActivity extends Activity {
	public final void respondToCommand(int command) {
		Logger2.infoIndented(1, "respondToCommand %d", command);
		
		AppData.setAppContext(this);
		AppData.loadEngineState2();
		AppData.loadUserPreferences2();
		
		TomatoTimer engine = AppData.getEngine();
		// Read once before the switch. Start acts only from STOPPED, skip and abort only when not
		// STOPPED, and unknown codes do nothing.
		TomatoTimer.TimerState oldTimerState = AppData.runningState;
		
		// 1: start, 2: skip, 3: abort, 10..14: select profile 1..5
		switch (command) {
		case 1:
			if (oldTimerState == TomatoTimer.TimerState.STOPPED) {
				engine.startTimer2(true);
			}
			break;
		case 2:
			if (oldTimerState != TomatoTimer.TimerState.STOPPED) {
				engine.skipTimer2();
			}
			break;
		case 3:
			if (oldTimerState != TomatoTimer.TimerState.STOPPED) {
				engine.stopTimer2(true);
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			if (GlobalSettings.isPremiumAvailable()) {
				// For example, command 12 gives 12 - 10 + 1 = 3.
				MotherActivity.applyProfile(command - 10 + 1);
				if (MotherActivity.currentInstance != null) {
					MotherActivity.currentInstance.navigationViews.setProfileIcon(ProfilePrefs.IntPref.mProfileIconResId.value);
					MotherActivity.currentInstance.forceAllPagesUpdate();
				}
			}
			break;
		default:
			break;
		}
		
		Logger2.outdent();
	}
}

/*
 * Maps settings-screen control ids to the stored preferences of three display types (phone clock
 * 0, widget 1, watch 2) and uses that mapping for two jobs. copySettings2 snapshots every checkbox
 * and slider/button value of one display type into static arrays, and pasteSettings2 writes that
 * snapshot into another type's preferences. updateFaceRenderer reads one type's values and pushes
 * them into an AnalogClockView. getPrefValue is the lookup all of them go through, and the saved
 * arrays are indexed in parallel with checkboxIds and sliderAndButtonIds.
 */
package net.dalmevia.android.clockworktomato.profiles;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * 
 * handles the copy paste feature for display settings
 * 
 * also handles the reflection of display settings changes to the face renderer
 * 
 */
public final class DisplaySettingsCopier {

	// booleans display options
	public static final int[] checkboxIds = {
			// clock options
			R.id.prefclock_chkBigClock, R.id.prefclock_chkReflect,
			R.id.prefclock_chkRim, R.id.prefclock_chkMarks15,
			R.id.prefclock_chkMarks5, R.id.prefclock_chkMarks1,
			R.id.prefclock_chkShadows, R.id.prefclock_chkFollowingTimer,
			R.id.prefclock_chkBuoys, R.id.prefclock_chkSecondHand,
			R.id.prefclock_chkCountdown,
			// widget and watch elements
			R.id.prefclock_chkWidgetButtons };

	// color and slider options
	public static final int[] sliderAndButtonIds = {
			// clock sliders and buttons
			R.id.prefclock_btnColWall, R.id.prefclock_btnGradleft,
			R.id.prefclock_btnGradRight, R.id.prefclock_btnPom,
			R.id.prefclock_btnBreak, R.id.prefclock_btnLBreak,
			R.id.prefclock_sliderRoundness, R.id.prefclock_sliderGradRotation

	};

	/**
	 * Parallel to checkboxIds: entry i holds the copied state of checkboxIds[i]; sized from that
	 * array, so adding an id keeps them aligned.
	 */
	private static boolean[] savedCheckStates = new boolean[checkboxIds.length];
	/**
	 * Parallel to sliderAndButtonIds, holding copied colors and slider positions.
	 */
	private static int[] savedButtonValues = new int[sliderAndButtonIds.length];
	/**
	 * Set by copySettings2 and never cleared here; pasteSettings2 does nothing until it is true.
	 */
	public static boolean settingsCopied = false;

	/**
	 * Returns the color configured for a timer phase on the given display type, looked up through
	 * the Pom, Break or LBreak button ids; a phase not listed leaves the value at 0.
	 */
	public static int getButtonValue(TomatoTimer.TimerPhase timerPhase, int displayType) {
		int value = 0;
		switch (timerPhase) {
		case POMODORO:
			value = ((IntPref) getPrefValue(R.id.prefclock_btnPom, displayType)).value;
			break;
		case BREAK:
			value = ((IntPref) getPrefValue(R.id.prefclock_btnBreak, displayType)).value;
			break;
		case LONGBREAK:
			value = ((IntPref) getPrefValue(R.id.prefclock_btnLBreak, displayType)).value;
			break;

		}
		return value;
	}

	/**
	 * handle the various possible controllers
	 * 
	 * @param id
	 *            id of the checkbox, button or slider
	 * @param displayType
	 *            0 for the phone clock, 1 for the widget, 2 for the watch
	 * @return the matching pref, or null
	 */
	public static Object getPrefValue(int id, int displayType) {
		// return pref, or null if unknown id
		switch (displayType) {
		// Phone clock: most checkboxes map to Clock prefs; big clock, second hand, countdown,
		// following timer, widget buttons and the wall color are shared with the widget.
		case 0: // phone clock
			switch (id) {
			case R.id.prefclock_chkBigClock:
				return BoolPref.mShowBigClock;
			case R.id.prefclock_chkSecondHand:
				return BoolPref.mShowSecondHand;
			case R.id.prefclock_chkCountdown:
				return BoolPref.mShowCountdown;
			case R.id.prefclock_chkBuoys:
				return BoolPref.mClockShowBuoys;
			case R.id.prefclock_chkFollowingTimer:
				return BoolPref.mShowNextTimer;
			case R.id.prefclock_chkMarks1:
				return BoolPref.mClockShow1mn;
			case R.id.prefclock_chkMarks5:
				return BoolPref.mClockShow5mn;
			case R.id.prefclock_chkMarks15:
				return BoolPref.mClockShow15mn;
			case R.id.prefclock_chkRim:
				return BoolPref.mClockShowFrame;
			case R.id.prefclock_chkShadows:
				return BoolPref.mClockShowShadows;
			case R.id.prefclock_chkReflect:
				return BoolPref.mClockShowReflect;
			case R.id.prefclock_chkWidgetButtons:
				return BoolPref.mWidgetShowControls;

			case R.id.prefclock_btnColWall:
				return IntPref.mColorWall;
			case R.id.prefclock_btnGradleft:
				return IntPref.mColorClockLeft;
			case R.id.prefclock_btnGradRight:
				return IntPref.mColorClockRight;
			case R.id.prefclock_btnPom:
				return IntPref.mColorPomodoro;
			case R.id.prefclock_btnBreak:
				return IntPref.mColorBreak;
			case R.id.prefclock_btnLBreak:
				return IntPref.mColorLongBreak;
			case R.id.prefclock_sliderGradRotation:
				return IntPref.mPhoneGradRotation;
			case R.id.prefclock_sliderRoundness:
				return IntPref.mPhoneRoundRatio;
			}
			break;
		// Widget: besides the prefs shared with the phone, it has its own buoys, tick, rim,
		// shadow, reflect, color, rotation and roundness prefs.
		case 1: // widget
			switch (id) {
			case R.id.prefclock_chkBigClock:
				return BoolPref.mShowBigClock;
			case R.id.prefclock_chkSecondHand:
				return BoolPref.mShowSecondHand;
			case R.id.prefclock_chkCountdown:
				return BoolPref.mShowCountdown;
			case R.id.prefclock_chkBuoys:
				return BoolPref.mWidgetShowBuoys;
			case R.id.prefclock_chkFollowingTimer:
				return BoolPref.mShowNextTimer;
			case R.id.prefclock_chkMarks1:
				return BoolPref.mWidgetShow1mn;
			case R.id.prefclock_chkMarks5:
				return BoolPref.mWidgetShow5mn;
			case R.id.prefclock_chkMarks15:
				return BoolPref.mWidgetShow15mn;
			case R.id.prefclock_chkRim:
				return BoolPref.mWidgetShowFrame;
			case R.id.prefclock_chkShadows:
				return BoolPref.mWidgetShowShadows;
			case R.id.prefclock_chkReflect:
				return BoolPref.mWidgetShowReflect;
			case R.id.prefclock_chkWidgetButtons:
				return BoolPref.mWidgetShowControls;

			case R.id.prefclock_btnColWall:
				return IntPref.mColorWall;
			case R.id.prefclock_btnGradleft:
				return IntPref.mWidgetColorLeft;
			case R.id.prefclock_btnGradRight:
				return IntPref.mWidgetColorRight;
			case R.id.prefclock_btnPom:
				return IntPref.mColorWidgetPomodoro;
			case R.id.prefclock_btnBreak:
				return IntPref.mColorWidgetBreak;
			case R.id.prefclock_btnLBreak:
				return IntPref.mColorWidgetLongBreak;
			case R.id.prefclock_sliderGradRotation:
				return IntPref.mWidgetGradRotation;
			case R.id.prefclock_sliderRoundness:
				return IntPref.mWidgetRoundRatio;
			}
			break;

		// Watch: only the big clock and wall color prefs are shared; every other control maps to a
		// Watch-specific pref.
		case 2: // watch
			switch (id) {
			case R.id.prefclock_chkCountdown:
				return BoolPref.mWatchShowCountdown;
			case R.id.prefclock_chkBigClock:
				return BoolPref.mShowBigClock;
			case R.id.prefclock_chkSecondHand:
				return BoolPref.mWatchShowSecondHand;
			case R.id.prefclock_chkBuoys:
				return BoolPref.mWatchShowBuoys;
			case R.id.prefclock_chkFollowingTimer:
				return BoolPref.mWatchShowNextTimer;
			case R.id.prefclock_chkMarks1:
				return BoolPref.mWatchShow1mn;
			case R.id.prefclock_chkMarks5:
				return BoolPref.mWatchShow5mn;
			case R.id.prefclock_chkMarks15:
				return BoolPref.mWatchShow15mn;
			case R.id.prefclock_chkRim:
				return BoolPref.mWatchShowFrame;
			case R.id.prefclock_chkShadows:
				return BoolPref.mWatchShowShadows;
			case R.id.prefclock_chkReflect:
				return BoolPref.mWatchShowReflect;
			case R.id.prefclock_chkWidgetButtons:
				return BoolPref.mWatchShowControls;

			case R.id.prefclock_btnColWall:
				return IntPref.mColorWall;
			case R.id.prefclock_btnGradleft:
				return IntPref.mColorWatchLeft;
			case R.id.prefclock_btnGradRight:
				return IntPref.mColorWatchRight;
			case R.id.prefclock_btnPom:
				return IntPref.mColorWatchPomodoro;
			case R.id.prefclock_btnBreak:
				return IntPref.mColorWatchBreak;
			case R.id.prefclock_btnLBreak:
				return IntPref.mColorWatchLongBreak;
			case R.id.prefclock_sliderGradRotation:
				return IntPref.mWatchGradRotation;
			case R.id.prefclock_sliderRoundness:
				return IntPref.mWatchRoundRatio;
			}
			break;
		}

		// Reached for a display type other than 0 to 2, or an id not listed under it.
		return null;

	}

	/**
	 * Copies through the shared arrays, so a later copy overwrites the earlier snapshot; copying
	 * from the widget, for example, stores mWidgetShowBuoys's value at the index of
	 * prefclock_chkBuoys in checkboxIds.
	 */
	public static void copySettings2(int fromDisplayType) {
		Logger2.debug("copySettings() fromDisplayType:%d", fromDisplayType);
		for (int i = 0; i < checkboxIds.length; i++) {
			int id = checkboxIds[i];
			BoolPref cb = (BoolPref) getPrefValue(id, fromDisplayType);
			savedCheckStates[i] = cb.value;
		}
		for (int i = 0; i < sliderAndButtonIds.length; i++) {
			int id = sliderAndButtonIds[i];
			// buttons and seekbars are both IntPref
			IntPref btn = (IntPref) getPrefValue(id, fromDisplayType);
			savedButtonValues[i] = btn.value;
		}
		settingsCopied = true;

	}

	/**
	 * Reads the preferences of the renderer's own displayMode and copies them into its fields,
	 * setting layoutDirty for changes that affect the drawn layout.
	 */
	public static void updateFaceRenderer(AnalogClockView clockRenderer) {
		Logger2.debugIndented(1, "update_face_renderer()");
		int displayType = clockRenderer.displayMode;

		for (int id : sliderAndButtonIds) {
			// buttons and seekbars are both IntPref
			IntPref btn = (IntPref) getPrefValue(id, displayType);
			// getPrefValue returns null here only for a display mode outside 0 to 2, in which case
			// no slider or button is applied.
			if (btn == null)
				continue;
			// Only the Pom color, right gradient, rotation and roundness ids act here; wall, left
			// gradient, break and long-break ids are skipped, the left color being read together
			// with the right one.
			switch (id) {
			case R.id.prefclock_btnPom:
				clockRenderer.handColor = btn.value;

				clockRenderer.layoutDirty = true;
				break;

			// Both gradient ends are set in one step at the right button, so the left id needs no
			// case of its own.
			case R.id.prefclock_btnGradRight:
				// take care to get the left gradient color too..
				int colorLeft = ((IntPref) getPrefValue(
						R.id.prefclock_btnGradleft, displayType)).value;
				int colorRight = btn.value;
				clockRenderer.gradientStartColor = colorLeft;
				clockRenderer.gradientEndColor = colorRight;
				clockRenderer.layoutDirty = true;
				break;

			case R.id.prefclock_sliderGradRotation:

				clockRenderer.gradientRotation = btn.value;
				clockRenderer.layoutDirty = true;
				break;

			case R.id.prefclock_sliderRoundness:
				// Roundness is stored in thousandths: a slider value of 750 gives a tilt of 0.75,
				// and a locked roundness overrides it with .9999.
				clockRenderer.tilt = btn.value / 1000f;
				if (clockRenderer.roundnessLocked)
					clockRenderer.tilt = .9999f;
				clockRenderer.layoutDirty = true;
				break;

			}
		}

		for (int id : checkboxIds) {

			// check if the box is meaningful
			BoolPref cb = (BoolPref) getPrefValue(id, displayType);

			if (cb == null)
				continue; // unknown id

			// Big clock and widget buttons have no case and do not touch the renderer.
			switch (id) {

			// Rim, reflect and all three tick options are read and applied together under the
			// 1-minute id, so the other four ids need no case.
			case R.id.prefclock_chkMarks1:
				// rim, reflect and tick marks are applied together

				boolean subDials = ((BoolPref) getPrefValue(
						R.id.prefclock_chkRim, displayType)).value;
				boolean reflect = ((BoolPref) getPrefValue(
						R.id.prefclock_chkReflect, displayType)).value;
				boolean showTicks1 = ((BoolPref) getPrefValue(
						R.id.prefclock_chkMarks1, displayType)).value;
				boolean showTicks5 = ((BoolPref) getPrefValue(
						R.id.prefclock_chkMarks5, displayType)).value;
				boolean showTicks15 = ((BoolPref) getPrefValue(
						R.id.prefclock_chkMarks15, displayType)).value;

				clockRenderer.subdialsEnabled = subDials;
				clockRenderer.showGlow = reflect;

				clockRenderer.showMinorTicks = showTicks1;
				clockRenderer.showMajorTicks = showTicks5;
				clockRenderer.showQuarterTicks = showTicks15;

				clockRenderer.layoutDirty = true;

				break;

			// Second hand and countdown go through renderer setters rather than fields, and leave
			// layoutDirty alone.
			case R.id.prefclock_chkSecondHand:
				clockRenderer.setShowSecondHand(cb.value);

				break;

			case R.id.prefclock_chkCountdown:
				clockRenderer.setShowTimerText(cb.value);

				break;

			case R.id.prefclock_chkFollowingTimer:

				clockRenderer.secondaryCountdown.enabled = cb.value;
				break;

			case R.id.prefclock_chkShadows:
				clockRenderer.shadowsEnabled = cb.value;
				clockRenderer.layoutDirty = true;
				break;
			// Buoys toggle the renderer's sweep display without marking the layout dirty.
			case R.id.prefclock_chkBuoys:
				clockRenderer.showSweep = cb.value;
				break;

			}
		}
		Logger2.outdent();
	}

	/**
	 * Writes the snapshot index by index into the target display type's preferences; booleans are
	 * assigned to the value field directly while ints go through setValue. Example: copying phone
	 * settings and pasting to the watch sets mWatchShowBuoys from mClockShowBuoys.
	 */
	public static void pasteSettings2(int toDisplayType) {
		Logger2.debug("pasteSettings() toDisplayType:%d", toDisplayType);
		// Without a prior copySettings2 the call does nothing.
		if (settingsCopied) {
			for (int i = 0; i < checkboxIds.length; i++) {
				int id = checkboxIds[i];
				BoolPref cb = (BoolPref) getPrefValue(id, toDisplayType);
				if (cb != null) {
					cb.value = savedCheckStates[i];
				}
			}
			for (int i = 0; i < sliderAndButtonIds.length; i++) {
				int id = sliderAndButtonIds[i];
				// buttons and seekbars are both IntPref
				IntPref btn = (IntPref) getPrefValue(id, toDisplayType);
				if (btn != null) {
					btn.setValue(savedButtonValues[i]);
				}
			}
		}
	}
}

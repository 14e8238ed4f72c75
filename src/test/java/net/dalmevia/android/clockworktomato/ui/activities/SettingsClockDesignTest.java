/*
 * Drives the clock design screen with native graphics, so the preview bitmaps on the radio buttons
 * are really drawn and can be compared. The single test picks a gradient colour from the swatch
 * dialog, taps the roundness slider and toggles the five-minute marks. It then copies the app
 * clock's design and pastes it onto the widget clock. Each step is checked in the static IntPref
 * and BoolPref holders, in the active profile's SharedPreferences, and finally in an
 * AnalogClockView filled by DisplaySettingsCopier. This follows one setting from the screen to
 * storage and on to the renderer.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.dialog;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.utils.widgets.BaseSlider;
import net.dalmevia.android.utils.widgets.TintableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The clock design screen (app and widget clocks), opened from the preferences screen's entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsClockDesignTest {

    private static Bitmap preview(RadioButton radio) {
        // getCompoundDrawables returns left, top, right, bottom, so index 3 is the drawable under
        // the text where the preview sits, and the cast expects a BitmapDrawable there.
        return ((BitmapDrawable) radio.getCompoundDrawables()[3]).getBitmap();
    }

    @Test
    public void colourSliderAndMarksAreSavedDrawnAndPastedOntoTheWidget() {
        SettingsTestSupport.appStarted();
        SharedPreferences file = ProfileManager.getProfilePreferences(GlobalSettings.getActiveProfileName());
        // Written to both the file and the in-memory pref so the two agree before the screen
        // opens.
        file.edit().putBoolean("mWidgetShowControls", true).commit();
        BoolPref.mWidgetShowControls.value = true;
        Intent intent = SettingsTestSupport.fromPreferences("open_clockdesign");
        ActivityController<PrefsClockDesignActivity> c = Robolectric.buildActivity(PrefsClockDesignActivity.class, intent).setup();
        PrefsClockDesignActivity activity = c.get();
        // the app clock hides the widget's buttons option, whose stored value stays
        assertTrue(file.getBoolean("mWidgetShowControls", false));
        RadioButton app = (RadioButton) activity.findViewById(R.id.prefclock_radApp);
        // A copy is kept as the "before" state because the drawable's bitmap could be redrawn in
        // place.
        Bitmap before = preview(app).copy(Bitmap.Config.ARGB_8888, false);

        // left gradient colour: the 6th swatch of the picker
        activity.findViewById(R.id.prefclock_btnGradleft).performClick();
        Dialog picker = dialog();
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        // getView builds the swatch view for position 5, the sixth swatch, and performItemClick
        // passes that same position and id.
        View swatch = grid.getAdapter().getView(5, null, grid);
        grid.performItemClick(swatch, 5, 5);
        picker.findViewById(R.id.idlg_btn_right).performClick();
        // The expected colour comes from the array the picker shows, at the same index.
        int chosen = activity.getResources().getIntArray(R.array.clock_color_set)[5];
        assertEquals(chosen, IntPref.mColorClockLeft.value);
        assertEquals(chosen, ((TintableImageView) activity.findViewById(R.id.prefclock_btnGradleft)).getTintColor());

        // a tap in the middle of the roundness track stores about half of its range (1..999)
        BaseSlider roundness = (BaseSlider) activity.findViewById(R.id.prefclock_sliderRoundness);
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            roundness.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, roundness.getWidth() / 2f, 5, 0));
        activity.findViewById(R.id.prefclock_chkMarks5).performClick();
        // The new marks value is read back rather than assumed, because its starting state depends
        // on the profile.
        boolean marks5 = BoolPref.mClockShow5mn.value;
        int round = file.getInt("mPhoneRoundRatio", 0);
        // The midpoint of 1..999 is 500, and the delta of 2 absorbs rounding in the slider's
        // position-to-value mapping.
        assertEquals(500, round, 2.0);
        // The default is the opposite of marks5, so the check fails if the key was never written.
        assertEquals(marks5, file.getBoolean("mClockShow5mn", !marks5));
        // the preview is redrawn by the clock renderer with the new design
        assertTrue(!before.sameAs(preview(app)));

        // copy the app design, paste it onto the widget clock
        activity.findViewById(R.id.prefclock_btnCopySettings).performClick();
        // Copying reveals the paste button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prefclock_btnPasteSettings).getVisibility());
        ((RadioButton) activity.findViewById(R.id.prefclock_radWidget)).setChecked(true);
        // Before the paste the widget's left colour differs, so the equalities below show that the
        // paste set them.
        assertNotEquals(chosen, IntPref.mWidgetColorLeft.value);
        activity.findViewById(R.id.prefclock_btnPasteSettings).performClick();
        assertEquals(IntPref.mColorClockLeft.value, IntPref.mWidgetColorLeft.value);
        assertEquals(IntPref.mColorClockRight.value, IntPref.mWidgetColorRight.value);
        assertEquals(IntPref.mColorPomodoro.value, IntPref.mColorWidgetPomodoro.value);
        assertEquals(IntPref.mPhoneRoundRatio.value, IntPref.mWidgetRoundRatio.value);
        assertEquals(BoolPref.mClockShow5mn.value, BoolPref.mWidgetShow5mn.value);
        assertEquals(BoolPref.mClockShowFrame.value, BoolPref.mWidgetShowFrame.value);
        // With the widget selected, the left-colour button now shows the pasted colour.
        assertEquals(chosen, ((TintableImageView) activity.findViewById(R.id.prefclock_btnGradleft)).getTintColor());

        // The widget values reach the profile file once the screen is paused.
        c.pause();
        assertEquals(chosen, file.getInt("mWidgetColorLeft", 0));
        // the widget's clock reads the pasted design
        AnalogClockView widgetClock = new AnalogClockView();
        // displayMode 1 makes DisplaySettingsCopier fill the view from the widget settings.
        widgetClock.displayMode = 1;
        DisplaySettingsCopier.updateFaceRenderer(widgetClock);
        assertEquals(chosen, widgetClock.gradientStartColor);
        // Roundness is stored per mille, so a stored 500 becomes a tilt of 0.5.
        assertEquals(round / 1000f, widgetClock.tilt, 0.0001f);
        assertEquals(marks5, widgetClock.showMajorTicks);
    }
}

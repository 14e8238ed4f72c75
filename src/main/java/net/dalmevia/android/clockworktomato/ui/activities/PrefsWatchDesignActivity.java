/*
 * Watch-face design settings screen built on the setup hooks of ClockSettingsActivity. It keeps a
 * single AnalogClockView renderer at profile index 0 and draws it into the BaseFaceView with id
 * swatchface. On each display update it reapplies that profile's colours and redraws the view.
 * Tint buttons take their colour from the preference mapped to their view id.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.libs.ui.Views.BaseFaceView;
import net.dalmevia.android.utils.widgets.TintableImageView;

public class PrefsWatchDesignActivity extends ClockSettingsActivity {
    //-------------------------------------------------------------------------
    // ------ Members
    //-------------------------------------------------------------------------

    // swatch face view
    BaseFaceView faceView;

    //-------------------------------------------------------------------------
    // ------ Constructor & initializers
    //-------------------------------------------------------------------------

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_swatchdesign;
    }

    @Override
    protected final int getToolbarResId() {
        return -1;
    }

    @Override
    protected final void setupTexts() {
        // The screen has one profile, so the index is pinned to 0 here and again in setupSliders.
        currentProfile = 0;
    }

    @Override
    protected final void setupTimes() {
        // displayTypes and timerSets must stay the same length. updateClockDisplay indexes timerSets by
        // profileId, so any id other than 0 goes out of bounds.
        displayTypes = new int[] { 2 };
        timerSets = new AnalogClockView[1];
        timerSets[0] = new AnalogClockView();
        // displayMode matches the single entry of displayTypes.
        timerSets[0].displayMode = 2;
        timerSets[0].layoutDirty = true;
        applyTimerSettings(timerSets[0]);
    }

    @Override
    protected final void setupSliders() {
        // display views
        faceView =   (BaseFaceView)findViewById(R.id.swatchface);

        if (faceView != null) {
            // Uses timerSets[0], so setupTimes must have run first; when the layout lacks the face
            // view, nothing is bound.
            faceView.setRenderer( timerSets[0] );
            faceView.setTime(baseTime);
        }

        currentProfile = 0;
    }

    @Override
    protected final void initOptions() {

    }

    //-------------------------------------------------------------------------
    // ------ UI handling
    //-------------------------------------------------------------------------

    @Override
    protected final void updateClockDisplay( int profileId ) {
        applyTimerColors( profileId, timerSets[profileId] );
        // Invalidating the face view redraws it with the renderer's updated colours.
        faceView.invalidate();
    }

    @Override
    protected final TintableImageView bindTintableImage( int buttonViewId ) {
        TintableImageView imageView = (TintableImageView) findViewById(buttonViewId);
        if ( imageView != null) {
            // The tint is the int preference that DisplaySettingsCopier maps to this button id
            // under the display type of currentProfile.
            imageView.setTintColor(((ProfilePrefs.IntPref) DisplaySettingsCopier.getPrefValue(buttonViewId,
                    getDisplayType(currentProfile))).value);
        }
        return imageView;
    }

}

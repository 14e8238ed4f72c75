package net.dalmevia.android.clockworktomato.ui.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;

public class PrefsClockDesignActivity extends ClockSettingsActivity {

    /** size in px for the selected clock thumbnail */
    protected int thumbnailSize;
    protected int smallThumbnailSize;
    private RadioButton[] radioButtons;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_clockdesign;
    }

    @Override
    protected final int getToolbarResId() {
        return -1;
    }

    @Override
    protected final void initOptions() {
        /*
         * we will show 2 clock views in the radiobuttons
         * fit those in the screen width, capped at 240dp
         */
        int w = ScreenUtils.getScreenWidth(this);
        int h = ScreenUtils.getScreenHeight(this);
        thumbnailSize = (int)(Math.min(w, h) / 2.2f);                   // px
        // The first size is in px; multiplying by 160/xdpi turns it into dp so the 240dp cap can
        // apply, then it is converted back to px. Example: 1080x1920 px at xdpi 480 gives 1080/2.2
        // = 490 px, then 490*160/480 = 163 dp, which is under the cap, so the size stays about 490
        // px.
        thumbnailSize = (int)ScreenUtils.dpToPixelsX(this,
                Math.min(thumbnailSize * 160.0f / getResources().getDisplayMetrics().xdpi, 240.0f));
        // The unselected thumbnail is two thirds of the selected one, e.g. 490 px gives 326 px.
        smallThumbnailSize = (thumbnailSize * 2) / 3;

        Logger2.debug("i1_setupThumbnailSizes() screen:%dx%d dim=%d", w, h, thumbnailSize);
    }

    @Override
    protected final void setupSliders() {
        radioButtons = new RadioButton[2];
        radioButtons[0] = (RadioButton)findViewById(R.id.prefclock_radApp);
        radioButtons[1] = (RadioButton)findViewById(R.id.prefclock_radWidget);

        // Must run after both radio buttons are looked up, since it reads their checked state to
        // set currentProfile.
        setupTexts();

        ((RadioGroup)findViewById(R.id.prefclock_radioGroup)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Listeners are disabled while texts, views and bitmaps are rebuilt for
                        // the new selection, then enabled again.
                        listenersEnabled = false;
                        setupTexts();
                        updateViews();
                        updateBitmaps();
                        listenersEnabled = true;
                    }
        });
    }

    @Override
    protected final void setupTimes() {
        displayTypes = new int[] { 0, 1 };

        int count = displayTypes.length;

        timerSets = new AnalogClockView[count];

        // create the timer clocks
        for (int i = 0; i < count; i++) {
            timerSets[i] = new AnalogClockView();

            // apply the current settings
            applyTimerSettings(timerSets[i]);
        }

        timerSets[0].displayMode = 0;
        timerSets[0].layoutDirty = true;
        // Index 0 is the app clock, drawn over the wall color; index 1 is the widget clock, shown
        // in ambient mode on a transparent background.
        timerSets[1].enterAmbientMode();
    }


    /**
     * Find the checked radio button
     */
    @Override
    protected final void setupTexts() {

        // find the checked one
        for (int i = 0; i < 2; i++)
            if (radioButtons[i].isChecked()) currentProfile = i;
    }

    /**
     * Render the thumbnail of the specified clock into its radio button
     * bitmap display: full app page background, or widget with a transparent background
     */
    @Override
    protected final void updateClockDisplay(int clockIdx) {
        AnalogClockView clock = timerSets[clockIdx];

        applyTimerColors(clockIdx, clock);

        // set the size
        int dim = (clockIdx == currentProfile) ? thumbnailSize : smallThumbnailSize;
        // The checked clock is drawn at full size and the other at the small size.
        clock.setSize(dim, dim);

        // allocate the emulation background
        Bitmap thumbnailBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
        // A new bitmap is made on every call, so the thumbnail is always redrawn at the current
        // size.
        Canvas c = new Canvas(thumbnailBitmap);

        // draw the background
        if (displayTypes[clockIdx] == 0)
            // full background for the App
            c.drawColor(IntPref.mColorWall.value);
        else
            // widget: transparent background
            c.drawColor(0x00ffffff, PorterDuff.Mode.CLEAR);

        // draw the clock
        clock.draw(c, baseTime);

        // unselected clock: draw the overlay color over it
        if (clockIdx != currentProfile)
            c.drawColor(wallColor);

        // apply the new bitmap to the radio
        BitmapDrawable bg = new BitmapDrawable(getResources(), thumbnailBitmap);
        // setCompoundDrawables uses the drawable's own bounds, so without them the thumbnail would
        // be laid out at zero size.
        bg.setBounds(0, 0, dim, dim);

        radioButtons[clockIdx].setCompoundDrawables(null, null, null, bg);
        radioButtons[clockIdx].invalidate();
    }

}

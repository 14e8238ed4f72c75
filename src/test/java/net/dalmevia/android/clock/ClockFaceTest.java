/*
 * Robolectric tests with native graphics start MotherActivity, take the clock screen's ClockView
 * and its AnalogClockView renderer, draw the view into bitmaps and sample pixels at clock
 * positions. Positions come from the renderer's own polar helper, scale, center and dial radius,
 * so the samples follow its layout. launch() must run first in each test, because the drawing and
 * sampling helpers read the fields it sets.
 */
package net.dalmevia.android.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.utils.widgets.ClockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The clock screen: Start draws the running phase's arc and countdown; sweep marks; task line, profile button; window flags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockFaceTest {

    MotherActivity activity;
    View root;
    ClockView clockView;
    AnalogClockView render;

    private void launch() {
        GlobalSettings.saveLastRunVersion();
        activity = Robolectric.buildActivity(MotherActivity.class).setup().get();
        // Runs the tasks posted during setup before the fragment's views and the renderer are
        // read.
        idle();
        root = activity.clockScreenFragment.getView();
        clockView = (ClockView) root.findViewById(R.id.clock);
        render = (AnalogClockView) clockView.getRenderer();
    }

    /**
     * Advances the main looper's clock by one second and runs the tasks due in that time.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Bitmap draw() {
        // The bitmap is sized from the laid-out view, so the view needs a non-zero size, which the
        // first test checks before drawing.
        Bitmap bitmap = Bitmap.createBitmap(clockView.getWidth(), clockView.getHeight(), Bitmap.Config.ARGB_8888);
        clockView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixel at a clock angle (0 at twelve) and a radius in the face's 200-unit scale. */
    private int pixel(Bitmap bitmap, float clockAngle, float radius) {
        // 90 - clockAngle turns the clock angle into the helper's angle: twelve (0) becomes 90 and
        // three (90) becomes 0. The radius is scaled from face units to pixels, and result[1] and
        // result[2] are read as x and y.
        render.polar.computePoint(90 - clockAngle, radius * render.scale);
        return bitmap.getPixel((int) render.polar.result[1], (int) render.polar.result[2]);
    }

    private static boolean near(int a, int b) {
        // Alpha is ignored, and up to 39 per channel is allowed for anti-aliasing and blending at
        // the sampled pixel.
        return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
                && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /** White pixels where the countdown digits go. */
    private int digitPixels(Bitmap bitmap) {
        int count = 0;
        // The band is centered 0.52 dial radii below the center and is 0.72 dial radii wide. It
        // covers the quarter width of rows just above that line, and only pixels that are exactly
        // white are counted.
        int cy = (int) (render.centerY + render.dialRadius * 0.52f);
        int half = (int) (render.dialRadius * 0.36f);
        for (int x = (int) render.centerX - half; x < render.centerX + half; x++)
            for (int y = cy - half / 2; y < cy; y++)
                if (bitmap.getPixel(x, y) == Color.WHITE) count++;
        return count;
    }

    private static float gap(float a, float b) {
        // Shortest distance between two angles: a=10, b=350 gives (-340 % 360 + 360) % 360 = 20,
        // and min(20, 340) = 20.
        float d = Math.abs(((a - b) % 360 + 360) % 360);
        return Math.min(d, 360 - d);
    }

    @Test
    public void startDrawsRunningArcAndCountdown() {
        launch();
        assertTrue(clockView.getWidth() > 0);
        // The count with the timer stopped is the baseline, so the later check measures only what
        // Start adds.
        int stoppedDigits = digitPixels(draw());

        root.findViewById(R.id.btn_start).performClick();
        idle();
        assertEquals(TomatoTimer.TimerState.RUNNING, AppData.runningState);
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_stop).getVisibility());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.btn_start).getVisibility());

        long now = System.currentTimeMillis() / 1000;
        Bitmap bitmap = draw();
        int phaseColor = DisplaySettingsCopier.getButtonValue(AppData.currentType, 0);
        float nowAngle = Countdown.minuteAngle(now);
        // Ten seconds per degree on the minute ring: 1500 seconds left spans 150 degrees, and the
        // sample sits halfway along it.
        float span = (AppData.currentEndTime - now) / 10f;
        // the remaining part of the phase is drawn in its colour, the part already gone is not
        assertTrue(near(pixel(bitmap, nowAngle + span / 2, 175), phaseColor));
        assertTrue(!near(pixel(bitmap, nowAngle - 20, 175), phaseColor));
        // The margin of 20 pixels keeps small drawing differences from passing.
        assertTrue(digitPixels(bitmap) > stoppedDigits + 20);
    }

    @Test
    public void sweepMarksShadeTheRingBehindTheHourHand() {
        launch();
        long now = System.currentTimeMillis() / 1000;
        Bitmap before = draw();
        render.setSweepMarks(new SweepShadow.SweepMark[] { new SweepShadow.SweepMark(now - 3000, now - 600) });
        Bitmap after = draw();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now * 1000);
        int daySecs = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        // The hour hand moves one degree every 120 seconds: 15:00 gives 54000 % 43200 / 120 = 90,
        // at three.
        float hand = (daySecs % 43200) / 120f;
        float minute = Countdown.minuteAngle(now);
        // the mark spans 25 to 5 degrees behind the hour hand: sample away from the minute hand
        float angle = hand - 8;
        // Among the three angles inside the mark, the one farthest from the minute hand is kept.
        for (float a : new float[] { hand - 15, hand - 22 })
            if (gap(a, minute) > gap(angle, minute)) angle = a;
        assertNotEquals(pixel(before, angle, 125), pixel(after, angle, 125));
        assertTrue(near(pixel(after, angle, 125), render.handColor));
        // outside the mark the ring is unchanged
        assertEquals(pixel(before, hand - 60, 125), pixel(after, hand - 60, 125));
    }

    @Test
    public void trialTaskLineProfileButtonAndWindowFlags() {
        // These settings are written before launch(), so the screen shows them as it starts.
        GlobalSettings.writeBackupTimestamp();
        GlobalSettings.setCurrentTask("Write the report");
        ProfilePrefs.BoolPref.mBypassLockscreen.value = true;
        launch();
        assertEquals("Write the report", ((TextView) root.findViewById(R.id.tvCurrentTask)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btRemoveTask).getVisibility());
        // the billing query fails here; its failure branch opens the profiles for the trial
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_profile).getVisibility());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}

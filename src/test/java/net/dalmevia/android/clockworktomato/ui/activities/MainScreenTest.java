/*
 * Drives MotherActivity in Robolectric to check its ViewPager, where the clock fragment sits on
 * the last page and log pages come before it. The bottom bar's buttons switch the log type, and
 * each switch is pushed on the activity's backstack. launch stores the last-run version before
 * building the activity, then idles the main looper so queued page changes settle before the pager
 * is read. The helpers read the shown fragment through the adapter and send a back key release,
 * idling after each so the assertions see the settled state.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.fragments.ClockScreenFragment;
import net.dalmevia.android.clockworktomato.ui.fragments.LogsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen: the logs pager with the clock as its last page, the bottom bar, the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    MotherActivity activity;
    ViewPager pager;

    @Before
    public void launch() {
        // Stored before the activity is built, so the launch finds a last-run version already
        // saved.
        GlobalSettings.saveLastRunVersion();
        activity = Robolectric.buildActivity(MotherActivity.class).setup().get();
        idle();
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    private void idle() {
        // Runs every main-looper message that falls due within two seconds of looper time,
        // including delayed ones posted by page changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int last() {
        return pager.getAdapter().getCount() - 1;
    }

    private Object currentPage() {
        // Reads the fragment at the current index through the adapter instead of searching the
        // view tree.
        return pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private void back() {
        // Only the key release is sent, because onKeyUp is the handler this test drives.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void opensOnClockPageAndBottomBarSwitchesPages() {
        assertEquals(last(), pager.getCurrentItem());
        assertTrue(currentPage() instanceof ClockScreenFragment);
        assertNotNull(activity.clockScreenFragment);
        View bar = activity.findViewById(R.id.mother_bar_bottom);
        // On the clock page the bar may be either invisible or gone, and both pass.
        assertFalse(bar.getVisibility() == View.VISIBLE);

        // swiping to the logs shows the bar on this week's page
        pager.setCurrentItem(last() - 1, false);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(currentPage() instanceof LogsFragment);
        // Opening the logs selects type 1, which the loop below pairs with btn_logs_week.
        assertEquals(1, activity.pagerController.getSelectedType());

        // day, month, week: each type ends on its current period's page
        int[] buttons = { R.id.btn_logs_day, R.id.btn_logs_month, R.id.btn_logs_week };
        // Matched to buttons by index: day gives 0, month gives 2 and week gives 1.
        int[] types = { 0, 2, 1 };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(types[i], activity.pagerAdapter.logType);
            // Every switch lands on last() - 1, the page just before the clock.
            assertEquals(last() - 1, pager.getCurrentItem());
            assertTrue(currentPage() instanceof LogsFragment);
        }
        // Three button presses push three backstack entries.
        assertEquals(3, activity.backstack.stack.size());

        activity.findViewById(R.id.btn_clockscreen).performClick();
        idle();
        assertEquals(last(), pager.getCurrentItem());
        // The clock button selects type 3.
        assertEquals(3, activity.pagerController.getSelectedType());
        assertTrue(currentPage() instanceof ClockScreenFragment);
    }

    @Test
    public void backKeyPopsTypesThenClockThenFinishes() {
        pager.setCurrentItem(last() - 1, false);
        idle();
        activity.findViewById(R.id.btn_logs_day).performClick();
        idle();
        activity.findViewById(R.id.btn_logs_month).performClick();
        idle();
        assertEquals(2, activity.pagerAdapter.logType);

        // Each back press pops the latest type: month goes back to day, then day goes back to
        // week, the type the logs opened on.
        back();
        assertEquals(0, activity.pagerAdapter.logType);
        back();
        assertEquals(1, activity.pagerAdapter.logType);
        assertEquals(0, activity.backstack.stack.size());
        assertFalse(activity.isFinishing());

        // first entry reached: back goes to the clock page, then leaves
        back();
        // Once the stack is empty, back moves to the clock page instead of finishing, and only the
        // next back press finishes.
        assertEquals(last(), pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}

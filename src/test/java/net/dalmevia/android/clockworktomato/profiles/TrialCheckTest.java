package net.dalmevia.android.clockworktomato.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The expansion pack is available only when purchased or while its trial runs. */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void trialRunsOnceForSevenDaysAndNoEarlierClockPassesIt() {
        SharedPreferences trial = RuntimeEnvironment.getApplication().getSharedPreferences("expPack", 0);

        assertEquals(0, GlobalSettings.getBackupState());
        assertFalse(GlobalSettings.isPremiumAvailable());

        GlobalSettings.writeBackupTimestamp();
        assertEquals(1, GlobalSettings.getBackupState());
        assertTrue(GlobalSettings.isRegistered());

        // eight days later; starting the trial again does not renew it
        trial.edit().putLong("gBackupTimestamp", System.currentTimeMillis() - 8 * DAY).commit();
        GlobalSettings.writeBackupTimestamp();
        assertEquals(2, GlobalSettings.getBackupState());
        assertFalse(GlobalSettings.isPremiumAvailable());

        // a clock set back before the trial start
        trial.edit().putLong("gBackupTimestamp", System.currentTimeMillis() + DAY).commit();
        assertFalse(GlobalSettings.isPremiumVersion());

        GlobalSettings.setExpPackPurchased(true);
        assertTrue(GlobalSettings.isPremiumAvailable());
    }
}

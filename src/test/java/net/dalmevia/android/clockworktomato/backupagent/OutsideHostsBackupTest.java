/*
 * Tests a backup and restore round trip through the NwBackupMan agent. The test inserts a labelled
 * log record and sets a profile string, runs onBackup into a shadow output, and keeps the
 * key/value entities it captures. It then wipes the record and the profile and restarts the app.
 * Next it replays the entities into onRestore on a new agent and checks that both values are back.
 * Last, it opens the preferences and checks that the recent-changes row toasts the stored backup
 * date.
 */
package net.dalmevia.android.clockworktomato.backupagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.clickRow;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.fragmentOf;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.appStarted;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowToast;

/** The backup agent: profiles and log segments out as key/value entities, and back into a fresh app. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsBackupTest {

    /**
     * Holds the started application, whose files directory stores the backup state files.
     */
    private Application app;

    @Before
    public void setUp() {
        app = appStarted();
    }

    /**
     * Opens or creates a read-write state file under the app's files directory, as the backup API
     * expects for its state descriptors.
     */
    private ParcelFileDescriptor state(String name) throws Exception {
        return ParcelFileDescriptor.open(new File(app.getFilesDir(), name),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    /**
     * Counts matching rows across the whole time range, from 0 up to `Long.MAX_VALUE / 2`.
     */
    private static int logsLabelled(String label) {
        Cursor c = StatsTable.queryByTimeRange(0, Long.MAX_VALUE / 2, false);
        int n = 0;
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) n += label.equals(StatsTable.fromCursor(c).getLabel()) ? 1 : 0;
        c.close();
        return n;
    }

    @Test
    public void backupIsRestoredIntoAFreshAppAndTheScreenShowsItsDate() throws Exception {
        // Times are in seconds, so the record starts an hour ago and lasts 1500 s.
        long now = System.currentTimeMillis() / 1000;
        TimerRecord record = new TimerRecord(now - 3600, now - 2100, now - 2100);
        record.setLabel("Write report");
        long id = StatsTable.insert(record);
        // `commit()` writes synchronously, so the value is already stored when the backup reads
        // the profile.
        ProfileManager.getProfilePreferences(1).edit().putString("mTaskerBreakEnd", "Stretch").commit();

        NwBackupMan agent = BackupAgentController.of(new NwBackupMan()).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // Passes no previous state.
        agent.onBackup(null, output, state("new-state"));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
        List<String> keys = new ArrayList<>();
        for (BackupDataEntity e : entities) keys.add(e.key());
        assertTrue(keys.toString(), keys.contains("profiles"));
        // Besides "profiles", at least one more entity is expected: the log segment for the month.
        assertTrue(keys.toString(), entities.size() >= 2);   // and the month's log segment
        // Running the backup records its date, which the final toast check reads.
        assertTrue(GlobalSettings.getLastDataBackupDate() > 0);

        // a fresh install: no logs, default profiles
        StatsTable.deleteById(id);
        ProfileManager.getProfilePreferences(1).edit().clear().commit();
        assertEquals(0, logsLabelled("Write report"));
        // The app is started again so the restore runs against the cleared state.
        appStarted();

        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        // Replays the captured entities in the same order they were written.
        for (BackupDataEntity e : entities) input.addEntity(e);
        // A new agent instance makes sure nothing carries over in memory from the backup run.
        agent = BackupAgentController.of(new NwBackupMan()).create().get();
        agent.onRestore(input.build(), 1, state("restored-state"));
        assertEquals(1, logsLabelled("Write report"));
        // The profile string proves that "profiles" was restored, not only the logs.
        assertEquals("Stretch", ProfileManager.getProfilePreferences(1).getString("mTaskerBreakEnd", null));

        clickRow(fragmentOf(Robolectric.buildActivity(PreferencesActivity.class).setup().get()), "infos_recent_changes");
        // The toast text must format the same stored date that the backup wrote.
        assertEquals("Last BackupAgent event: " + DateUtils.formatDate(GlobalSettings.getLastDataBackupDate()),
                ShadowToast.getTextOfLatestToast());
    }
}

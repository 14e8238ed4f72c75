/*
 * Tests the logs screen's CSV export and import, which are reached through the share button's
 * popup menu. setUp seeds two 25-minute records an hour apart and then launches the activity.
 * menu() opens the popup and picks an item, rows() reads the stats table back as a list, and
 * importFile() writes a CSV into the import folder. The tests check the exported lines and the
 * send intent, a full export-then-import round trip into an emptied table, a merge that skips an
 * unreadable line and a row already present, and the help shown when no file exists.
 */
package net.dalmevia.android.clockworktomato.backup;

import static net.dalmevia.android.clockworktomato.LogsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;

/** LOGS area: CSV export and import through the share button's popup menu of the launched pager. */
@RunWith(RobolectricTestRunner.class)
public class LogsCsvTest {

    /**
     * Start times of the seeded records in seconds, as the `* 1000` conversions before
     * `DateUtils.formatDate` show.
     */
    long s1, s2;
    MotherActivity a;

    @Before
    public void setUp() throws Exception {
        reset();
        s1 = at(-1, 9, 0);
        s2 = at(-1, 10, 0);
        // Each record lasts 1500 s (25 minutes), so the export checks expect each end to be start
        // + 1500.
        addRecord(s1, s1 + 1500, "Write report +work");
        addRecord(s2, s2 + 1500, "Run +sport");
        // The activity is launched only after both records are in the table.
        a = launch();
    }

    private void menu(int itemId) {
        a.findViewById(R.id.btn_share).performClick();
        // Lets the click's work run so the popup exists before one of its items is clicked.
        idle();
        clickPopupItem(itemId);
    }

    /**
     * Tests index this list by position, so they depend on the order in which `getAll` returns
     * rows.
     */
    private static List<TimerRecord> rows() {
        List<TimerRecord> out = new ArrayList<>();
        Cursor c = StatsTable.getAll();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            out.add(StatsTable.fromCursor(c));
        }
        c.close();
        return out;
    }

    private File importFile(String... lines) {
        // The header and every row are terminated with a bare carriage return rather than `\n`.
        String text = "Year, Month, Day, Time, Duration, Start, End\r" + String.join("\r", lines) + "\r";
        String path = CsvLogs.getImportDir(a) + "/logs.csv";
        assertTrue(FileUtils.writeUTF8TextFile(path, text));
        return new File(path);
    }

    private static String line(long start, long end) {
        // Every line carries the same date, time and duration text, so rows differ only in the
        // Start and End columns.
        return "2026, 1, 1, 09:00:00, 25:00, " + start + ", " + end;
    }

    @Test
    public void exportWritesTheRowsAndSendsTheFile() throws Exception {
        menu(R.id.csv_menu_id_share_csv);

        File file = new File(GlobalSettings.getStorageRoot(a) + "/export/logs.csv");
        String[] lines = FileUtils.readUTF8TextFile(file.getPath()).split("\n");
        // Three lines means the header plus one line for each seeded record.
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].endsWith(", " + s1 + ", " + (s1 + 1500)));
        assertTrue(lines[2], lines[2].endsWith(", " + s2 + ", " + (s2 + 1500)));

        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + file.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void importedExportBringsTheRowsBackIntoAnEmptyTable() throws Exception {
        // Labels are written to the CSV only with this flag set, and the label checks below depend
        // on them.
        GlobalSettings.setExpPackPurchased(true);   // labels are exported with premium
        // Starts 300 s after the second record ends, and its label contains a comma, so it tests a
        // field that holds the separator.
        addRecord(s2 + 1800, s2 + 3300, "Call Bob, Alice +home");
        menu(R.id.csv_menu_id_share_csv);
        File exported = new File(CsvLogs.getExportDir(a) + "/logs.csv");
        // `renameTo` needs the import folder to exist already.
        new File(CsvLogs.getImportDir(a)).mkdirs();
        assertTrue(exported.renameTo(new File(CsvLogs.getImportDir(a) + "/logs.csv")));
        for (TimerRecord r : rows()) {
            StatsTable.deleteById(r.id);
        }

        // Nothing is imported until the dialog is confirmed, as the empty-table check before the
        // click shows.
        menu(R.id.csv_menu_id_import_csv);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(allText(confirm.getWindow().getDecorView()).contains(a.getString(R.string.stats_import_verif)));
        assertEquals(0, rows().size());
        confirm.findViewById(R.id.idlg_btn_right).performClick();
        idle();

        List<TimerRecord> back = rows();
        // Rows come back in their original order, and the comma label survives intact.
        assertEquals(3, back.size());
        assertEquals(s1, back.get(0).startTime);
        assertEquals(s2 + 1500, back.get(1).endTime);
        assertEquals("Write report +work", back.get(0).getLabel());
        assertEquals("Call Bob, Alice +home", back.get(2).getLabel());
    }

    @Test
    public void importSkipsABadLineAndMergesOnlyNewRows() {
        long s3 = at(-1, 11, 0);
        // The middle line has too few fields to parse, so only two of the three lines are
        // readable.
        importFile(line(s1, s1 + 1500), "2026, 1, 1, oops", line(s3, s3 + 1500));

        menu(R.id.csv_menu_id_import_csv);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // two readable lines, one of them already in the table
        String summary = a.getString(R.string.stats_import_summary, 2, DateUtils.formatDate(s1 * 1000), DateUtils.formatDate((s3 + 1500) * 1000), 1);
        assertTrue(allText(confirm.getWindow().getDecorView()).contains(summary));
        confirm.findViewById(R.id.idlg_btn_right).performClick();
        idle();

        List<TimerRecord> all = rows();
        // Only the s3 row is new, so two seeded rows plus one gives 3.
        assertEquals(3, all.size());
        assertEquals(s3, all.get(2).startTime);
        assertEquals("Import Ok.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importWithoutAFileExplainsWhereToPutIt() {
        menu(R.id.csv_menu_id_import_csv);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The CSV file does not exist"));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(allText(help.getWindow().getDecorView()).contains("/Android/data/" + a.getPackageName() + "/import"));
        // A missing file leaves the table untouched, with the two seeded rows still present.
        assertEquals(2, rows().size());
    }
}

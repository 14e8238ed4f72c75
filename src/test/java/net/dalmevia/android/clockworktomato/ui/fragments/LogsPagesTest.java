/*
 * Robolectric tests for the app's log pages (day, week and month) and for editing and deleting a
 * record from them. Every test starts from the two records that setUp stores. The tests launch the
 * main activity, optionally pick a log type with its button, and move the view pager by index.
 * They then read the text views of the page now shown by their ids. Editing and deleting are
 * driven through the real editor activity and dialogs, and the result is checked both in
 * StatsTable and on the refreshed page.
 */
package net.dalmevia.android.clockworktomato.ui.fragments;

import static net.dalmevia.android.clockworktomato.LogsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.ui.activities.EditRecordActivity;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.utils.widgets.PieChartDrawable;
import net.dalmevia.android.utils.widgets.TimelineDrawable;

/** LOGS area: the day, week and month pages of the launched pager, editing and deleting a record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LogsPagesTest {

    /**
     * Ids that addRecord returns for the two seeded records. Edit and delete tests use work to
     * read the stored record back from StatsTable.
     */
    long work, sport;

    /**
     * reset runs before any record is added. The two records, 9:00 to 9:25 and 10:00 to 10:25
     * today, give the day 2 pomodoros and 00:50:00 in total, which is the baseline the assertions
     * count from.
     */
    @Before
    public void setUp() throws Exception {
        reset();
        work = addRecord(at(0, 9, 0), at(0, 9, 25), "Write report +work");
        sport = addRecord(at(0, 10, 0), at(0, 10, 25), "Run +sport");
    }

    /**
     * Launches the activity, clicks the log-type button given by buttonId and lets the main looper
     * run. The page the button selects is then current before the caller reads it.
     */
    private static MotherActivity showType(int buttonId) throws Exception {
        MotherActivity a = launch();
        a.findViewById(buttonId).performClick();
        idle();
        return a;
    }

    private static void page(MotherActivity a, int delta) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // The false argument turns off smooth scrolling, so the pager lands on the new item at
        // once. A delta of -1 moves one page back in time: from today's day page it shows
        // yesterday.
        pager.setCurrentItem(pager.getCurrentItem() + delta, false);
        idle();
    }

    @Test
    public void dayPageListsRecordsWithRecapsAndPagesBack() throws Exception {
        // This record is on the previous day, so today's page keeps the seeded 2 records and only
        // the page one step back shows it.
        addRecord(at(-1, 14, 0), at(-1, 14, 25), "Read +work");
        MotherActivity a = showType(R.id.btn_logs_day);
        View p = currentPage(a);

        // Two 25-minute records give 2 pomodoros and 00:50:00. Split evenly between +work and
        // +sport, they give the 50/50 project percentages checked below.
        assertEquals(Arrays.asList("2"), texts(p, R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList("00:50:00"), texts(p, R.id.summary_lbl_total_time));
        assertTrue(find(p, R.id.summary_lbl_pomodoros).getBackground() instanceof PieChartDrawable);
        assertTrue(find(p, R.id.day_summary_graph_dayline).getBackground() instanceof TimelineDrawable);
        assertEquals(Arrays.asList(DateUtils.formatClockTime(at(0, 9, 0)).toString(), DateUtils.formatClockTime(at(0, 10, 0)).toString()),
                texts(p, R.id.taskrecap_lbl_starttime));
        assertEquals(Arrays.asList("00:25:00", "00:25:00"), texts(p, R.id.taskrecap_lbl_duration));
        assertTrue(texts(p, R.id.taskrecap_lbl_task).get(0).contains("Write report"));
        List<String> projects = texts(p, R.id.projectrecap_lbl_name);
        assertEquals(2, projects.size());
        assertTrue(projects.toString(), projects.toString().toLowerCase().contains("work") && projects.toString().toLowerCase().contains("sport"));
        assertEquals(Arrays.asList("50", "50"), texts(p, R.id.projectrecap_lbl_percentage));

        // Yesterday's page holds only the "Read +work" record added at the start of this test.
        page(a, -1);
        p = currentPage(a);
        assertEquals(Arrays.asList("1"), texts(p, R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList(DateUtils.formatClockTime(at(-1, 14, 0)).toString()), texts(p, R.id.taskrecap_lbl_starttime));
        // a single project gives no project recap
        assertEquals(0, texts(p, R.id.projectrecap_lbl_name).size());
    }

    @Test
    public void dayWithNoRecordShowsOnlyTheHeader() throws Exception {
        MotherActivity a = showType(R.id.btn_logs_day);
        // setUp adds nothing to yesterday, so the page one step back is empty. It shows zero
        // counts, no timeline view and no task rows.
        page(a, -1);
        View p = currentPage(a);
        assertEquals(Arrays.asList("0"), texts(p, R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList("00:00:00"), texts(p, R.id.summary_lbl_total_time));
        assertNull(find(p, R.id.day_summary_graph_dayline));
        assertEquals(0, texts(p, R.id.taskrecap_lbl_duration).size());
    }

    @Test
    public void recordCrossingMidnightCountsOnlyItsPartOfTheDay() throws Exception {
        // The record runs 23:30 yesterday to 00:30 today. Yesterday's page counts only the 30
        // minutes up to midnight, but its end-time label shows the record's real end, 00:30.
        addRecord(at(-1, 23, 30), at(0, 0, 30), "Late +work");
        MotherActivity a = showType(R.id.btn_logs_day);
        page(a, -1);
        View p = currentPage(a);
        assertEquals(Arrays.asList("00:30:00"), texts(p, R.id.taskrecap_lbl_duration));
        assertEquals(Arrays.asList(DateUtils.formatClockTime(at(0, 0, 30)).toString()), texts(p, R.id.taskrecap_lbl_endtime));
        // today lists it too, as the first of three records
        page(a, 1);
        // Today's two seeded records plus the overnight one give 3.
        assertEquals(Arrays.asList("3"), texts(currentPage(a), R.id.summary_lbl_pomodoros));
    }

    @Test
    public void weekPageHasTheDayRowsAndTotals() throws Exception {
        // the app opens on the clock page, with the week pages to its left
        MotherActivity a = launch();
        // One page left of the clock page is the current week, which holds today's seeded records.
        page(a, -1);
        View p = currentPage(a);
        assertEquals(Arrays.asList("2"), texts(p, R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList("00:50:00"), texts(p, R.id.summary_lbl_total_time));
        List<String> days = texts(p, R.id.week_summary_tablerow_lbl_day);
        List<String> durations = texts(p, R.id.week_summary_tablerow_lbl_duration);
        assertEquals(7, days.size());
        // The day rows are labelled with the day of the month. So only the row whose label equals
        // today's date may carry 00:50:00, and each of the other six rows must be empty.
        String today = "" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < 7; i++) {
            assertEquals(days.get(i), days.get(i).equals(today) ? "00:50:00" : "", durations.get(i));
        }
        assertEquals(Arrays.asList("50", "50"), texts(p, R.id.projectrecap_lbl_percentage));

        // a day row opens that day's page
        List<View> rows = new java.util.ArrayList<>();
        // The row index is taken from the day labels, which assumes findAll and texts walk the
        // page in the same order.
        findAll(p, R.id.week_summary_tablerow, rows);
        rows.get(days.indexOf(today)).performClick();
        idle();
        // The day page opened from the row lists the two seeded 25-minute records.
        assertEquals(Arrays.asList("00:25:00", "00:25:00"), texts(currentPage(a), R.id.taskrecap_lbl_duration));

        // the week's dates drop the year, and the word that some locales put after it
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        RuntimeEnvironment.setQualifiers("+ru");
        try {
            // at returns seconds, hence the times 1000 for Date. In a Russian locale,
            // formatLongDatePlain must give exactly day and month name, with no year and no
            // trailing word.
            assertEquals(new SimpleDateFormat("d MMMM").format(new Date(at(0, 9, 0) * 1000)), DateUtils.formatLongDatePlain(at(0, 9, 0) * 1000));
        } finally {
            // Only the default Locale is put back here; the qualifiers set above stay as they are.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void monthPageHasTheWeekRowsAndRecap() throws Exception {
        MotherActivity a = showType(R.id.btn_logs_month);
        View p = currentPage(a);
        assertEquals(Arrays.asList("2"), texts(p, R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList("00:50:00"), texts(p, R.id.summary_lbl_total_time));
        // month_summary_day6 appears exactly once on the month page.
        assertEquals(1, texts(p, R.id.month_summary_day6).size());
        List<String> weeks = texts(p, R.id.month_summary_tablerow_lbl_count);
        assertTrue(weeks.contains("00:50:00"));
        assertEquals(2, texts(p, R.id.projectrecap_lbl_name).size());

        // a week row opens that week's page
        List<View> rows = new java.util.ArrayList<>();
        findAll(p, R.id.month_summary_week_background, rows);
        // The background row is picked by the index of the week whose total label reads 00:50:00.
        // As with the week page, this relies on both lists coming out in the same order.
        rows.get(weeks.indexOf("00:50:00")).performClick();
        idle();
        // A week page has seven day rows, and this one holds both seeded records.
        assertEquals(7, texts(currentPage(a), R.id.week_summary_tablerow_lbl_day).size());
        assertEquals(Arrays.asList("2"), texts(currentPage(a), R.id.summary_lbl_pomodoros));
    }

    /** Opens the editor of the day's first record, as its edit button does. */
    private static ShadowActivity.IntentForResult openEditor(MotherActivity a) {
        find(currentPage(a), R.id.logrecord_edit_task).performClick();
        // Returns the intent the edit button started for a result. The editor can then be built
        // from that intent, and its answer later fed back to the main activity.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void editingARecordUpdatesTheRowAndThePage() throws Exception {
        MotherActivity a = showType(R.id.btn_logs_day);
        ShadowActivity.IntentForResult started = openEditor(a);
        assertEquals(EditRecordActivity.class.getName(), started.intent.getComponent().getClassName());

        EditRecordActivity editor = Robolectric.buildActivity(EditRecordActivity.class, started.intent).setup().get();
        editor.findViewById(R.id.recordedit_starttime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Moves the first record's start from 9:00 to 8:30. Its end stays at 9:25, so the duration
        // becomes 00:55:00.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right dialog button saves. The editor then finishes with RESULT_OK, and the new
        // start is already stored.
        editor.findViewById(R.id.idlg_btn_right).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(at(0, 8, 30), StatsTable.getById(work).startTime);

        // Hands the editor's result back to the main activity as Android would. Once the looper is
        // idle, the refreshed day page shows the new start time and duration.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        assertEquals(DateUtils.formatClockTime(at(0, 8, 30)).toString(), texts(currentPage(a), R.id.taskrecap_lbl_starttime).get(0));
        assertEquals("00:55:00", texts(currentPage(a), R.id.taskrecap_lbl_duration).get(0));
    }

    @Test
    public void taskLabelComesFromTheTaskListOnlyWhenPremium() throws Exception {
        MotherActivity a = showType(R.id.btn_logs_day);
        Intent edit = openEditor(a).intent;
        EditRecordActivity editor = Robolectric.buildActivity(EditRecordActivity.class, edit).setup().get();
        // Without the purchase flag, the task row of the editor is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.recordedit_task).getVisibility());

        // The flag is global, so the finally block clears it again for the tests that follow.
        net.dalmevia.android.clockworktomato.profiles.GlobalSettings.setExpPackPurchased(true);
        try {
            // A new editor is built from the same intent, because the row's visibility is decided
            // when the editor is set up.
            editor = Robolectric.buildActivity(EditRecordActivity.class, edit).setup().get();
            assertEquals(View.VISIBLE, editor.findViewById(R.id.recordedit_task).getVisibility());
            editor.findViewById(R.id.recordedit_task).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
            // Answers the task picker with a picked task label. The editor shows its text, and
            // saving stores the whole label, project tag included.
            shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_PICKED_TASK", "Call Bob +home"));
            assertTrue(((android.widget.TextView) editor.findViewById(R.id.recordedit_task_lbl)).getText().toString().contains("Call Bob"));
            editor.findViewById(R.id.idlg_btn_right).performClick();
            assertEquals("Call Bob +home", StatsTable.getById(work).getLabel());
        } finally {
            net.dalmevia.android.clockworktomato.profiles.GlobalSettings.setExpPackPurchased(false);
        }
    }

    @Test
    public void deletingARecordAsksThenRemovesIt() throws Exception {
        MotherActivity a = showType(R.id.btn_logs_day);
        // a long press on the row slides its actions open
        find(currentPage(a), R.id.logrecord_bg).performLongClick();
        find(currentPage(a), R.id.logrecord_delete_record).performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Before the dialog is confirmed, the record is still stored.
        assertTrue(StatsTable.getById(work) != null);

        // Confirming removes the 9:00 record, leaving the 10:00 record as the only one on the
        // page.
        ask.findViewById(R.id.idlg_btn_right).performClick();
        idle();
        assertNull(StatsTable.getById(work));
        assertEquals(Arrays.asList("1"), texts(currentPage(a), R.id.summary_lbl_pomodoros));
        assertEquals(Arrays.asList(DateUtils.formatClockTime(at(0, 10, 0)).toString()), texts(currentPage(a), R.id.taskrecap_lbl_starttime));
    }
}

package net.dalmevia.android.clockworktomato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.StatsTable;
import net.dalmevia.android.clockworktomato.db.TimerRecord;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.clockworktomato.ui.activities.StartActivity;

/** Shared steps of the logs tests (LOGS area): a fresh stats table, records, the launched pager host. */
public final class LogsTestSupport {

    /** Drops the database singleton of an earlier test and runs the pages' LoadTask in line. */
    public static void reset() throws Exception {
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Seconds of today (or days later/earlier) at the given clock time. */
    public static long at(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    public static long addRecord(long start, long end, String label) {
        TimerRecord r = new TimerRecord(start, end, end);
        r.setLabel(label);
        return StatsTable.insert(r);
    }

    /**
     * Starts the app as the launcher does on a later run (this version already ran, so no upgrade step), then opens
     * the MotherActivity that StartActivity starts.
     */
    public static MotherActivity launch() throws Exception {
        GlobalSettings.saveLastRunVersion();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        MotherActivity a = Robolectric.buildActivity(MotherActivity.class, next).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root view of the pager's current page. */
    public static View currentPage(MotherActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        Object f = a.pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        return ((android.support.v4.app.Fragment) f).getView();
    }

    /** The texts of the given label id in the visible rows of a page, in row order. */
    public static List<String> texts(View page, int id) {
        List<View> views = new ArrayList<>();
        findAll(page, id, views);
        List<String> out = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && v.isShown()) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    /** All texts under a view, joined by newlines. */
    public static String allText(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(allText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Picks the item of the popup menu shown last (e.g. csv_popup_menu on the share button). */
    public static void clickPopupItem(int itemId) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the popup menu");
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    public static View find(View page, int id) {
        List<View> out = new ArrayList<>();
        findAll(page, id, out);
        return out.isEmpty() ? null : out.get(0);
    }

    public static void findAll(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findAll(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}

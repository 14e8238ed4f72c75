/*
 * Robolectric tests of where the preferences screen's watch entry leads. A routing activity starts
 * either a store page or the watch face designer, depending on which packages the shadow package
 * manager reports as installed, and then finishes. The designer test checks that a tick-mark
 * toggle reaches both the stored profile and the renderer. A subclass of the contributors screen
 * feeds it a raw file with an extra first line, to check that the bad line is skipped.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref;
import net.dalmevia.android.libs.ui.Views.BaseFaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch screens, reached through the preferences screen's watch entry, and the contributors list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWatchAboutTest {

    /** The watch entry's router, run once; returns what it starts. */
    private static Intent watchEntry() {
        // The router gets its intent from the preferences row, so the test also covers the entry
        // point.
        PrefsWatchStarterActivity starter = Robolectric.buildActivity(PrefsWatchStarterActivity.class,
                SettingsTestSupport.fromPreferences("open_watch")).setup().get();
        // The router finishes at once, so what it started is the only result to check.
        assertTrue(starter.isFinishing());
        return shadowOf(starter).getNextStartedActivity();
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers a bare PackageInfo, which is enough for the package to count as installed when
        // the router looks it up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void withoutTheWatchAppsTheStorePageOpens() {
        SettingsTestSupport.appStarted();
        Intent intent = watchEntry();
        assertEquals(PrefsWatchToTheStoreActivity.class.getName(), intent.getComponent().getClassName());
        PrefsWatchToTheStoreActivity store = Robolectric.buildActivity(PrefsWatchToTheStoreActivity.class, intent).setup().get();
        // The button fires an ACTION_VIEW intent whose data is the app's store details address.
        store.findViewById(R.id.watchToStoreBtn).performClick();
        Intent market = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.dalmevia.android.cwtwear", market.getDataString());
    }

    @Test
    public void withTheWatchAppsTheFaceDesignOpensAndSavesForTheWatch() {
        SettingsTestSupport.appStarted();
        // Both packages must be present before the design screen is chosen over the store page.
        install("com.google.android.wearable.app");
        install("net.dalmevia.android.cwtwear");
        Intent intent = watchEntry();
        assertEquals(PrefsWatchDesignActivity.class.getName(), intent.getComponent().getClassName());
        PrefsWatchDesignActivity design = Robolectric.buildActivity(PrefsWatchDesignActivity.class, intent).setup().get();
        BaseFaceView face = (BaseFaceView) design.findViewById(R.id.swatchface);
        // The preview face draws with the design screen's first timer set, the same object.
        assertSame(design.timerSets[0], face.getRenderer());

        boolean before = BoolPref.mWatchShow5mn.value;
        design.findViewById(R.id.prefclock_chkMarks5).performClick();
        // The default passed to getBoolean is the old value, so the check fails unless the click
        // actually wrote the flipped value to the profile.
        assertEquals(!before, ProfileManager.getProfilePreferences(GlobalSettings.getActiveProfileName())
                .getBoolean("mWatchShow5mn", before));
        // The same toggle updates the preview's renderer at once.
        assertEquals(!before, design.timerSets[0].showMajorTicks);
    }

    /** The contributors screen, whose raw file is read with a bad line in front. */
    public static class ContributorsWithABadLine extends ExternalContributorsActivity {
        /**
         * Built on first use and then reused, so each call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                // The original Resources is kept so the wrapper can share its assets, metrics and
                // configuration, and so it can still open the real raw file.
                final Resources real = super.getResources();
                resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        // SequenceInputStream reads the extra line to its end, then the real file,
                        // so the reader sees the bad line first. The bytes use the platform
                        // default charset.
                        return new SequenceInputStream(new ByteArrayInputStream("Italian,C. Translator\n".getBytes()),
                                real.openRawResource(id));
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void contributorsAreListedFromTheRawFileSkippingABadLine() {
        // The activity is built from the subclass, so its reader goes through the wrapped
        // resources.
        ExternalContributorsActivity activity = Robolectric.buildActivity(ContributorsWithABadLine.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // the bad line has two fields and is left out; the file's three lines are listed
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out the list at 480 by 800 creates the view holders;
        // findViewHolderForAdapterPosition returns null for views that were never laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView user = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_external_contrib_user);
        TextView lang = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_external_contrib_language);
        // The user text ends with a space as the screen shows it, so the comparison includes it.
        assertEquals("A. Translator ", user.getText().toString());
        assertEquals("French", lang.getText().toString());
    }
}

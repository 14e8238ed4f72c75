/*
 * Lets the user pick the current profile's icon from a grid and offers reset and copy buttons plus
 * a spinner for copying. onCreate runs loadProfiles first, which records each profile's stored
 * icon and the current profile's position, then initViews, which finds the saved icon in the grid
 * and selects that position in the spinner. The adapters and listeners receive this activity, so
 * they see these fields. fitGridHeight sizes the grid to its content once its width is known.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.dialogs.SettingsStore;
import net.dalmevia.utils.DebugLog;

public class PrefsProfileSettingsActivity extends Activity {
    SettingsStore dialog;

    final int maxProfiles = 30;
    /**
     * Sizes in dp, turned into the pixel fields padding and iconSpacing by initViews.
     */
    final int defaultPaddingDp = 10;
    final int defaultSpacingDp = 12;

    int padding;
    int iconSpacing;

    final int[] iconResIds = {
            R.drawable.ic_pref_book,
            R.drawable.ic_pref_stats,
            R.drawable.ic_pref_rocket,
            R.drawable.ic_pref_calc,
            R.drawable.ic_pref_plants,
            R.drawable.ic_pref_chemistry,
            R.drawable.ic_pref_filer,
            R.drawable.ic_pref_calendar,
            R.drawable.ic_pref_bag,
            R.drawable.ic_pref_write,
            R.drawable.ic_pref_brush,
            R.drawable.ic_pref_photo,
            R.drawable.ic_pref_monitor,
            R.drawable.ic_pref_tvset,
            R.drawable.ic_pref_meteo,
            R.drawable.ic_pref_saturn,
            R.drawable.ic_pref_lightbulb,
            R.drawable.ic_pref_shirt,
            R.drawable.ic_pref_cheese,
            R.drawable.ic_pref_cooking,
            R.drawable.ic_pref_home,
            R.drawable.ic_pref_transports,
            R.drawable.ic_pref_dogprint,
            R.drawable.ic_pref_balloon,
            R.drawable.ic_pref_chess,
            R.drawable.ic_pref_pacman,
            R.drawable.ic_pref_swim,
            R.drawable.ic_pref_bike,
            R.drawable.ic_pref_dumbbell,
            R.drawable.ic_pref_running,
            R.drawable.ic_pref_headset,
            R.drawable.ic_pref_microphone,
            R.drawable.ic_pref_guitar,
            R.drawable.ic_pref_phone,
            R.drawable.ic_pref_social,
            R.drawable.ic_pref_chat
    };

    /**
     * Index in iconResIds of the saved icon; stays -1 when the saved id matches none of them.
     */
    int selectedGridPosition = -1;
    private int savedIconResId = -1; // no icon res id was saved

    GridView iconGrid;
    ProfileIconAdapter iconAdapter;

    /**
     * One slot per profile name after the first, so slot i-1 holds the icon of names[i]; names
     * must have at least one entry or the array size is negative.
     */
    final int[] profileIconIds = new int[ProfileNames.names.length - 1];  //  first entry is skipped
    /**
     * Zero-based position of the current profile among names[1..]; stays 0 if it is not found.
     */
    int currentProfileIndex;
    Spinner copySpinner;
    ProfileCopyAdapter copyAdapter;

    private final net.dalmevia.utils.Logger logger = net.dalmevia.utils.Loggers.get();

    private void initViews() {
        padding = (int) net.dalmevia.android.lib.display.DisplayUtils.dpToPx(this, defaultPaddingDp);
        iconSpacing = (int) net.dalmevia.android.lib.display.DisplayUtils.dpToPx(this, defaultSpacingDp);

        savedIconResId = ColorSettings.mProfileIconResId.getInt();
        // The loop does not stop at the first match, so with duplicate ids the last one wins.
        for (int i=0;i<iconResIds.length;i++) {
            if (iconResIds[i]==savedIconResId) selectedGridPosition = i;
        }
        DebugLog.log("ProfilePrefs",String.format("init mSelectedGridPosition:%d",selectedGridPosition));

        {
            iconGrid = (GridView)findViewById(R.id.idlg_prof_grid);
            iconAdapter = new ProfileIconAdapter( this, this);
            iconGrid.setAdapter(iconAdapter);
            iconGrid.setOnItemClickListener(new IconItemClickListener(this));
            // post queues the grid fitting behind pending UI work, so it can run after the grid
            // has been laid out.
            iconGrid.post(new GridFitRunnable(this));
        }

        {
            copySpinner = (Spinner)findViewById(R.id.spn_profile_copy);
            copyAdapter = new ProfileCopyAdapter(this, this);
            copySpinner.setAdapter(copyAdapter);
            copySpinner.setSelection(currentProfileIndex);
        }

        {
            ((Button) findViewById(R.id.btn_profile_reset)).setOnClickListener(resetClickListener);
            ((Button) findViewById(R.id.btn_profile_copy)).setOnClickListener(resetClickListener);
        }
    }

    /**
     * The reset and copy buttons both use this one listener.
     */
    View.OnClickListener resetClickListener = new ProfileButtonClickListener(this);

    final void logPreferenceName() {

        // getString returns the fixed fallback when the key is absent.
        DebugLog.log( "ProfilePrefs", 	String.format("test_preferences() prefName:%s",TimerNotification.getPreferences().getString("mThisProfileName","trululu")));
    }

    // reads each profile's icon by making its preferences current in turn,
    // then restores the preferences that were current before

    private void loadProfiles() {
        // The preferences current on entry are kept so they can be restored after the loop.
        SharedPreferences mainPrefs = TimerNotification.getPreferences();
        String currentProfile = AppData.getCurrentProfile();
        for (int i=1;i<ProfileNames.names.length;i++) {
            String profileName = ProfileNames.names[i];
            // names[3] being current gives currentProfileIndex 2, matching the shifted slot in
            // profileIconIds.
            if (profileName.equals(currentProfile)) currentProfileIndex=i-1;
            SharedPreferences profilePrefs = ProfileNames.getPreferences(profileName);
            TimerNotification.setPreferences(profilePrefs);
            profileIconIds[i-1] = ColorSettings.mProfileIconResId.getInt(profilePrefs);
        }
        // Restores the preferences current on entry, since the loop left the last profile's
        // preferences set.
        TimerNotification.setPreferences(mainPrefs);
    }

    /**
     * Sizes the grid to show every item: columns = width / 50dp in px, rows = 1 +
     * (count-1)/columns, height = rows times the first item's height. If 50dp is 150 px, 36 icons
     * in a 1080 px grid give 7 columns and 1 + 35/7 = 6 rows.
     */
    public void fitGridHeight(GridView g) {
        ListAdapter adapter = g.getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            int dp60PxWidth = (int) net.dalmevia.android.lib.display.DisplayUtils.dpToPx(this, 50);
            int numColumns = g.getWidth() / dp60PxWidth;
            // Zero columns occur when the width is under one cell, for example before layout; the
            // guard keeps the division below from failing.
            if (numColumns != 0) {
                g.setNumColumns(numColumns);
                // Measuring item 0 with unspecified specs gives its natural height, which is used
                // for every row; the adapter must hold at least one item.
                View v = adapter.getView(0, null, g);
                v.measure(0,0);
                int itemHeight = v.getMeasuredHeight();
                int rows = 1 + ((count-1) / numColumns);
                int newHeight = rows * itemHeight;
                ViewGroup.LayoutParams layoutParams = g.getLayoutParams();
                layoutParams.height = newHeight;
                g.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_profilesettings);
        loadProfiles();
        initViews();

    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("ProfilePrefs","onPause()");
        // Any open dialog is dismissed and dropped whenever the activity is paused.
        if (dialog!=null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}

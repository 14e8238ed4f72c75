/*
 * Lets the user pick an icon for the active profile from a grid, and either reset the active
 * profile to its predefined defaults or copy another profile's settings into it. onCreate reads
 * every listed profile's stored icon by pointing ProfilePrefs at each profile in turn, then points
 * it back at the active one, and resizes the grid once it has been laid out. Both adapters draw
 * from fields shared with the activity: selectedGridPosition, selectedProfileIndex and
 * spinnerIconResIds. The reset and copy buttons open a confirmation dialog tagged with the clicked
 * view id, and onDialogActionWithData carries out the action that id names.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfileManager;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.MessageDialog;
import net.dalmevia.android.utils.widgets.TintableImageView;

public class PrefsProfileSettingsActivity extends DialogHostActivity {

    /** size of the icons in the main "profile" grid */
    final int iconSizeDp = 30;
    /**
     * Pixel padding applied on all four sides of each grid icon, converted once from paddingDp in
     * onCreate before any adapter view is built.
     */
    private int gridPadding;

    /** padding of the icons in the main "profile" grid, in dp */
    final int paddingDp = 10;
    /**
     * Pixel padding for each spinner icon, converted from spacingDp in onCreate.
     */
    private int spinnerPadding;

    /** padding of the icons in the "copy profile" spinner, in dp */
    final int spacingDp = 12;

    /** list of icons used for the profile picker grid */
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
            R.drawable.ic_pref_chat,
    };

    /** icons of each profile for the "copy profile" spinner, read from each profile's preferences */
    final int[] spinnerIconResIds = new int[ProfileManager.profileNames.length - 1];

    /** index of the main profile grid selector within the icon list */
    int selectedGridPosition = 0;

    /** index of the active profile within the profile list */
    int selectedProfileIndex;

    /** icon resource of the active profile */
    private int selectedIconResId = 0;

    /**
     * Grid and adapter are kept as fields because the click listener and the posted sizing
     * Runnable both reach them after onCreate returns.
     */
    GridView iconGrid;
    IconGridAdapter gridAdapter;

    private Spinner profileSpinner;
    IconSpinnerAdapter spinnerAdapter;


    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_profilesettings;
    }

    @Override
    protected final int getToolbarResId() {
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loop below repoints ProfilePrefs at other profiles, so the active profile's
        // preferences are saved here and restored after the loop.
        SharedPreferences cur = ProfilePrefs.getPrefs();

        /*
        * Read the preferences for the profiles in the list, starting from index 1
        * - find the index of the selected profile in the list
        * - read the icons for each profile to display them in the spinner
        */
        String curProfile = GlobalSettings.getActiveProfileName();

        // Starts at 1, so profileNames[0] is not listed; spinner index is always i - 1. With four
        // names the spinner holds three entries, and the name at i = 2 sits at spinner index 1. If
        // no name matches the active one, selectedProfileIndex keeps its default of 0.
        for (int i = 1; i < ProfileManager.profileNames.length; i++) {
            String pname = ProfileManager.profileNames[i];

            if (pname.equals(curProfile))
                // remember the selected profile so the spinner displays the right one
                selectedProfileIndex = i - 1;

            // get the preferences for the profile
            SharedPreferences pn = ProfileManager.getProfilePreferences(pname);
            ProfilePrefs.setPrefs(pn);
            spinnerIconResIds[i - 1] = IntPref.mProfileIconResId.readValue(pn);
        }
        // Restores the active profile so the IntPref read just below and the later setAndSave,
        // resetAll and saveAll calls act on the active profile, not on the last one read in the
        // loop.
        ProfilePrefs.setPrefs(cur);

        gridPadding = (int)ScreenUtils.dpToPixelsX(this, paddingDp);
        spinnerPadding = (int)ScreenUtils.dpToPixelsX(this, spacingDp);

        // initialize the main profile grid
        selectedIconResId = IntPref.mProfileIconResId.value;

        // If the stored icon matches no entry, selectedGridPosition stays 0 and the first icon is
        // shown as selected; with matches, the last matching index wins.
        for (int i = 0; i < iconResIds.length; i++)
            if (iconResIds[i] == selectedIconResId) selectedGridPosition = i;

        Logger2.debug("init mSelectedGridPosition:%d", selectedGridPosition);

        iconGrid = (GridView)findViewById(R.id.idlg_prof_grid);
        gridAdapter = new IconGridAdapter(this);
        iconGrid.setAdapter(gridAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // put back the unselected icon color
                gridAdapter.setItemColorized(selectedGridPosition, false);

                // change the selection
                selectedGridPosition = position;

                // display the selected icon colorized
                gridAdapter.setItemColorized(selectedGridPosition, true);

                // update the icon of the active profile in the spinner
                spinnerIconResIds[selectedProfileIndex] = iconResIds[position];
                // Makes the spinner redraw so the active profile's entry shows the newly picked
                // icon at once.
                spinnerAdapter.notifyDataSetChanged();

                // commit the change to the active profile
                IntPref.mProfileIconResId.setAndSave(iconResIds[position]);
            }
        });
        // Posted so it runs after the grid has been laid out; before that getWidth() would not yet
        // report the grid's real width.
        iconGrid.post(new Runnable() {
            @Override
            public void run() {
                Context ctx = PrefsProfileSettingsActivity.this;
                ListAdapter adapt = iconGrid.getAdapter();
                if(adapt == null)
                    return;

                // determine number of possible columns
                int itemCount = adapt.getCount();
                // One cell is the icon plus padding on both sides: 30 + 2 * 10 = 50dp, converted
                // to pixels.
                int iconSizePx = (int)ScreenUtils.dpToPixelsX(ctx, iconSizeDp + 2 * paddingDp);
                // Integer division drops any partial cell: a 1000px grid with 150px cells gives 6
                // columns. If the grid is narrower than one cell the result is 0 and the Runnable
                // returns, leaving the layout's own column setting.
                int numColumns = (iconGrid.getWidth() / iconSizePx);
                if(numColumns == 0)
                    return;

                iconGrid.setNumColumns(numColumns);

                // determine height of items (use 1st item as sample)
                View sample = adapt.getView(0, null, iconGrid);
                // Both specs are 0, which is MeasureSpec.UNSPECIFIED with size 0, so the sample
                // reports its natural height of image plus padding.
                sample.measure(0, 0);
                iconSizePx = sample.getMeasuredHeight();

                // extrapolate number of rows
                itemCount = ((itemCount - 1) / numColumns) + 1;

                ViewGroup.LayoutParams params = iconGrid.getLayoutParams();
                // Fixes the grid height to rows times one item's height so that every row of icons
                // gets room in the layout.
                params.height = itemCount * iconSizePx;
                iconGrid.setLayoutParams(params);
            }
        });

        // setup the "copy profile" section of the dialog
        profileSpinner = (Spinner)findViewById(R.id.spn_profile_copy);

        spinnerAdapter = new IconSpinnerAdapter(this);
        profileSpinner.setAdapter(spinnerAdapter);
        // The spinner opens on the active profile, which the copy button then refuses as a source.
        profileSpinner.setSelection(selectedProfileIndex);

        findViewById(R.id.btn_profile_reset).setOnClickListener(buttonClickListener);
        findViewById(R.id.btn_profile_copy).setOnClickListener(buttonClickListener);
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String title, message;

            // The default label shares the copy branch, so any other view id runs the copy checks
            // and text.
            switch(v.getId()) {

                // simple prompt
                default:
                // Copying a profile onto itself is refused with a short toast, and no dialog is
                // opened.
                case R.id.btn_profile_copy:
                    // special case: If copying the same selected profile, warn the user
                    if (selectedProfileIndex == profileSpinner.getSelectedItemPosition()) {
                        Toast.makeText(PrefsProfileSettingsActivity.this,
                                getResources().getString(R.string.prefsProfileCopyNotPossible),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    title = getResources().getString(R.string.prefsProfileCopyTitle);
                    message = getResources().getString(R.string.prefsProfileCopyConfirmation);
                    break;

                // confirmation prompt
                case R.id.btn_profile_reset:
                    title = getResources().getString(R.string.prefsProfileResetTitle);
                    message = getResources().getString(R.string.prefsProfileResetConfirmation);
                    break;
            }

            MessageDialog dlg = new MessageDialog(PrefsProfileSettingsActivity.this, title, message);
            dlg.setButtonType(ButtonDialog.ButtonType.CANCEL_OK);
            // The clicked view id travels with the dialog so onDialogActionWithData can tell reset
            // from copy when the dialog reports back.
            dlg.putInt("viewId", v.getId());
            dlg.listener = PrefsProfileSettingsActivity.this;

            // The dialog is shown through the host activity, with this activity as its listener
            // for the result.
            showDialog(dlg);
        }
    };

    // ---------------------------------------------------------------------------------------------
    // IButtonDialogListener implementation
    // ---------------------------------------------------------------------------------------------

    @Override
    public final void onDialogAction(ButtonDialog dlg) {
        // ignore
    }

    /**
     * Reads the view id that buttonClickListener stored on the dialog and runs the matching action
     * on the active profile; the success toast at the end is shown for every id, including ones
     * that match no case.
     */
    @Override
    public final void onDialogActionWithData(ButtonDialog dlg, Bundle data) {

        // A bundle without "viewId" yields 0, which matches neither case and falls to default.
        final int viewId = data.getInt("viewId");

        Logger2.debug("test_preferences() prefName:%s", ProfilePrefs.getPrefs().getString("mThisProfileName", "trululu"));

        // now process the action
        switch(viewId) {

            case R.id.btn_profile_reset:
                Logger2.debugIndented(1, "onClick profile_reset #%d", selectedProfileIndex);

                // reset ALL prefs and reapply default prefs for this profile
                ProfilePrefs.resetAll();
                // Adds 1 to turn the spinner index back into a profileNames index, undoing the i -
                // 1 used in onCreate.
                ProfileManager.Defaults.applyPredefinedDefaults(selectedProfileIndex + 1);
                // Set after the defaults so the reset keeps the icon chosen in the grid instead of
                // the default's icon; saveAll then writes everything at once.
                IntPref.mProfileIconResId.setValue(iconResIds[selectedGridPosition]);
                ProfilePrefs.saveAll();
                Logger2.outdent();
                break;

            case R.id.btn_profile_copy:
                Logger2.debug("onClick profile_copy");

                // use the spinner selection to resolve the source profile
                ProfilePrefs.saveAllFrom(ProfileManager.getProfilePreferences(
                        ProfileManager.profileNames[profileSpinner.getSelectedItemPosition() + 1]));
                // The copied settings include the source's icon, so the grid's icon is written
                // back afterwards and the active profile keeps its own icon.
                IntPref.mProfileIconResId.setAndSave(iconResIds[selectedGridPosition]);
                break;

            default:
                break;
        }

        // inform the user
        Toast.makeText(this, getResources().getString(R.string.operation_completed_successfully), Toast.LENGTH_SHORT).show();

    }

    // ---------------------------------------------------------------------------------------------
    // IconGridAdapter
    // ---------------------------------------------------------------------------------------------

    final class IconGridAdapter extends BaseAdapter {

        private final Context context;

        public IconGridAdapter(Context c){
            context = c;
        }

        /**
         * Tints the grid child at itemIndex; getChildAt returns null for an index with no attached
         * child, and then nothing is tinted, while getView applies the right tint when that item
         * is next built.
         */
        public final void setItemColorized(int itemIndex, boolean colorized) {
            if(itemIndex < 0 || itemIndex > getCount())
                return;
            Logger2.debug("colorizeItem position:%d", itemIndex);

            TintableImageView iv = (TintableImageView)iconGrid.getChildAt(itemIndex);
            if(iv != null) {
                if (colorized)
                    iv.setTintColor(getResources().getColor(R.color.colorPrimary));
                else
                    iv.setTintColor(Color.WHITE);
            }
        }

        @Override
        public final int getCount() {
            // One grid item per entry of iconResIds; getItem and getItemId just return the
            // position.
            return iconResIds.length;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            TintableImageView imageView;

            // A new view gets padding only when created; recycled views keep the padding they
            // already have.
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new TintableImageView(context);
                imageView.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);

            } else {
                imageView = (TintableImageView) convertView;
            }
            imageView.setImageResource(iconResIds[position]);
            // The tint is reapplied on every bind so a recycled view never keeps the tint of the
            // item it showed before.
            imageView.setTintColor((position == selectedGridPosition) ? getResources().getColor(R.color.colorPrimary) : Color.WHITE);

            return imageView;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // IconSpinnerAdapter
    // ---------------------------------------------------------------------------------------------

    final class IconSpinnerAdapter extends BaseAdapter {

        private final Context context;

        public IconSpinnerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            // One spinner entry per listed profile, that is profileNames.length - 1.
            return spinnerIconResIds.length;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Each item highlights itself if it is the active profile.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            TintableImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new TintableImageView(context);
                imageView.setPadding(spinnerPadding, spinnerPadding, spinnerPadding, spinnerPadding);

            } else {
                imageView = (TintableImageView) convertView;
            }
            // Icons come from spinnerIconResIds, so an icon change from the grid shows here after
            // notifyDataSetChanged.
            imageView.setImageResource(spinnerIconResIds[position]);
            // The active profile's entry is tinted 0xffaaaaaa and every other entry white, set on
            // every bind for recycled views.
            imageView.setTintColor((position == selectedProfileIndex) ? 0xffaaaaaa : Color.WHITE);

            return imageView;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {

            TintableImageView imageView;

            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new TintableImageView(context);
                imageView.setPadding(spinnerPadding, spinnerPadding, spinnerPadding, spinnerPadding);
                // The drop-down rows get a solid background colour, set once when the view is
                // created and kept on reuse.
                imageView.setBackgroundColor(0xff666666);

            } else {
                imageView = (TintableImageView) convertView;
            }
            imageView.setImageResource(spinnerIconResIds[position]);
            imageView.setTintColor((position == selectedProfileIndex) ? 0xffaaaaaa : Color.WHITE);

            return imageView;
        }

    }

}

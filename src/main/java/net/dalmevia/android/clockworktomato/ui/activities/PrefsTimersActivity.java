/*
 * Lets the user edit the current profile's timer settings (durations, ticking volume, long-break
 * frequency, alert sounds and end actions), writing each choice into ProfilePrefs and redrawing
 * the views that show it. onCreate makes sure preferences are loaded and asks for storage access.
 * The granted or denied callback records the outcome and calls initUi, which fills the views with
 * the radio listener muted and then attaches touch, click, long-click and radio listeners. A click
 * opens one of three things: a time picker or list dialog, whose result returns through
 * onDialogActionWithData keyed by the dialog tag, or the system ringtone picker, whose result
 * returns through onActivityResult keyed by the request code. Every resume starts SoundCheckTask
 * to refresh the six sound paths off the UI thread, and every pause saves all preferences and
 * broadcasts a widget update; the collapsible sections share the static rowIdPairs and
 * rowTopPositions arrays with RowPositionUpdater and ScrollToRowRunnable.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.anim.MarginSlideAnimation;
import net.dalmevia.android.clockworktomato.anim.ViewColorAnimation;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.upgrade.SoundFiles;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.TimeFormat;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.ListChoiceDialog;
import net.dalmevia.android.utils.dialogs.TimePickerDialog2;
import net.dalmevia.android.utils.permissions.PermissionManager;
import net.dalmevia.android.utils.widgets.TintableImageView;

/**
 * Receives dialog results through ButtonDialog.ActionListener; the tag set on each dialog before
 * showDialog tells onDialogActionWithData which setting the result belongs to.
 */
public class PrefsTimersActivity extends DialogHostActivity implements ButtonDialog.ActionListener {

    final private String logTag = "TimerPrefsActivity";

    // constants for request activity
    private static final int CALLBACK_POM_PRE_ALERT = 1;
    private static final int CALLBACK_BREAK_PRE_ALERT = 2;
    private static final int CALLBACK_LBREAK_PRE_ALERT = 3;
    /**
     * Each code is passed to startActivityForResult in chooseNotificationSound and mapped back to
     * one sound preference in onActivityResult. A code missing from that mapping leaves the picked
     * sound unsaved, so a new alert needs an entry in both switches.
     */
    private static final int CALLBACK_POM_END_ALERT = 4;
    private static final int CALLBACK_BREAK_END_ALERT = 5;
    private static final int CALLBACK_LBREAK_END_ALERT = 6;

    /**
     * Pairs of (collapsed header row, expandable table) at even and odd indices.
     * collapseExpandedTables walks the array in steps of two, so the entries must stay paired and
     * in this order.
     */
    final static int[] rowIdPairs = {
            R.id.prefsTimerRowCollapsedPom, R.id.prefsTimerTableExpandedPom,
            R.id.prefsTimerRowCollapsedBreak, R.id.prefsTimerTableExpandedBreak,
            R.id.prefsTimerRowCollapsedLongBreak, R.id.prefsTimerTableExpandedLongBreak,
            R.id.prefsTimerRowCollapsedExtendedTimer, R.id.prefsTimerTableExpandedExtendedTimer,
            R.id.prefsTimerRowCollapsedPreEndSegment, R.id.prefsTimerTableExpandedPreEndSegment
    };

    /**
     * Pairs of (row id, top position in pixels). The odd slots start at 0, RowPositionUpdater
     * overwrites them after layout, and ScrollToRowRunnable reads them. Because the array is
     * static, the values outlive this activity instance and are shared by every instance.
     */
    final static int[] rowTopPositions = {
        R.id.prefsTimerRowCollapsedPom, 0,
            R.id.prefsTimerRowCollapsedBreak, 0,
            R.id.prefsTimerRowCollapsedLongBreak, 0,
            R.id.prefsTimerRowCollapsedExtendedTimer, 0,
            R.id.prefsTimerRowCollapsedPreEndSegment, 0
    };


    /**
     * Filled at the end of initUi from R.color.prftmr_headerbackground; the touch listener fades
     * collapsed rows back to this color after a press.
     */
    int headerColor;
    /**
     * Created in onCreate with two registrations: code 1 for external storage with callbacks, and
     * code 10 for phone state without callbacks.
     */
    PermissionManager permissionHelper;
    /**
     * Set by the permission callbacks and by initUi, and read on SoundCheckTask's background
     * thread, which passes it to SoundFiles.refreshSoundPath.
     */
    private boolean storagePermitted = false;


    /**
     * Results without data are ignored; the three dialogs of this screen are acted on in
     * onDialogActionWithData.
     */
    @Override
    public final void onDialogAction(ButtonDialog dialog) {
        // nop
    }

    @Override
    public final void onDialogActionWithData(ButtonDialog dialog, Bundle data) {
        // Tags match those set in clickListener: 1 is the time picker shared by all five
        // durations, 2 the ticking-volume list and 3 the long-break frequency list. Any other tag
        // does nothing.
        int d = dialog.tag;
        switch (d) {
            case 1:
                int timerLength = data.getInt("DTP_timerlength");
                Logger2.debug("Time picker result: " + timerLength);
                // clickListener stores the collapsed-row text as viewId0 and the tapped expanded
                // text as viewId1; for the break picker these are prefsTimerTxtBreakDuration1 and
                // prefsTimerTxtBreakDuration2. The right-hand id alone selects the preference.
                int viewIdLeft = data.getInt("viewId0");
                int viewIdRight = data.getInt("viewId1");
                // Falls back to the pomodoro length if the right-hand id matches none of the cases
                // below.
                ProfilePrefs.IntPref pref = ProfilePrefs.IntPref.mLengthPomodoro;
                switch (viewIdRight) {
                    case R.id.prefsTimerTxtPomDuration2:
                        pref = ProfilePrefs.IntPref.mLengthPomodoro;
                        break;
                    case R.id.prefsTimerTxtBreakDuration2:
                        pref = ProfilePrefs.IntPref.mLengthBreak;
                        break;
                    case R.id.prefsTimerTxtLongBreakDuration2:
                        pref = ProfilePrefs.IntPref.mLengthLongBreak;
                        break;
                    case R.id.prefsTimerTxtExtendedDuration2:
                        pref = ProfilePrefs.IntPref.mLengthExtended;
                        break;
                    case R.id.prefsTimerTxtPreEndDuration2:
                        pref = ProfilePrefs.IntPref.mPreEndAlertLength;
                        break;
                }
                pref.setValue(timerLength);
                // Both texts are redrawn so the collapsed summary and the expanded value show the
                // same duration.
                updateDurationText(viewIdRight, pref);
                updateDurationText(viewIdLeft, pref);
                break;
            case 2:
                // The dialog returns the chosen entry of arrTictacPercentValue as a string; for
                // example "25" is parsed to 25.
                String percentStr = data.getString("DLS_currentvalue");
                int percent = NumberUtils.parseIntSafe(percentStr);
                // Stores the percentage and may start or stop the running tick sound. Both tic-tac
                // icons and the volume label are then redrawn from the stored value.
                setTickingVolume2(permissionHelper, percent);
                updateTintColor(R.id.prefsTimerIconTicTac1, ProfilePrefs.IntPref.mTictacPercent);
                updateTintColor(R.id.prefsTimerIconTicTac2, ProfilePrefs.IntPref.mTictacPercent);
                updateTickingVolumeText(ProfilePrefs.IntPref.mTictacPercent);
                break;
            case 3:
                String countStr = data.getString("DLS_currentvalue");
                // The chosen entry of mFrequencyLongBreakValue comes back as a string and is
                // parsed before storing; the label then shows the stored number as it is.
                ProfilePrefs.IntPref.mFrequencyLongBreak.setValue(NumberUtils.parseIntSafe(countStr));
                updateFrequencyText(ProfilePrefs.IntPref.mFrequencyLongBreak);
                break;
        }
    }

    /**
     * Static, so it can be called with or without this screen; a null manager skips the permission
     * request. Stores the percentage, asks for permission 10 when the value is positive, and
     * adjusts the tick sound only while the current phase is POMODORO.
     */
    public static void setTickingVolume2(PermissionManager permissionManager, int percent) {
        Logger2.debugIndented(1, "setTickingVolume() " + percent);
        ProfilePrefs.IntPref.mTictacPercent.setValue(percent);
        boolean shouldPlay;
        // Any percentage above 0 means ticking should play; 0 or a negative value means silence.
        if (percent > 0) {
            shouldPlay = true;
        } else {
            shouldPlay = false;
        }
        if (shouldPlay && permissionManager != null) {
            // Code 10 is the phone-state permission that onCreate registers on this activity's
            // manager.
            permissionManager.requestPermission(10);
        }
        Logger2.debug("  should play: " + shouldPlay);
        TomatoTimer.TimerState runState = AppData.runningState;
        TomatoTimer timer = AppData.getEngine();
        Logger2.debug("  current timer: " + AppData.currentType);
        // In any phase other than POMODORO the tick sound is left untouched; the stored value is
        // simply kept.
        if (AppData.currentType == TomatoTimer.TimerPhase.POMODORO) {
            Logger2.debug("  running: " + runState);
            // Any state other than STOPPED counts as active. Setting 0 while a pomodoro runs stops
            // ticking and redraws the notification, while setting 60 starts ticking. A stopped
            // pomodoro has ticking stopped whatever the value.
            if (runState != TomatoTimer.TimerState.STOPPED) {
                if (shouldPlay) {
                    Logger2.debug("  > starting tictac");
                    timer.startTicTac2(true, true);
                } else {
                    Logger2.debug("  > stopping tictac");
                    timer.stopTicTac();
                    timer.showNotification(true, true);
                }
            } else {
                Logger2.debug("  > stopping tictac");
                timer.stopTicTac();
            }
        }
        // Closes the indent opened at the top; the method has no early return, so every path
        // reaches it.
        Logger2.outdent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.debugIndented(1, "onActivityResult req.code:%d rest.code:%d", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        ProfilePrefs.StringPref pref = null;

        // A cancelled picker leaves the stored sound as it was.
        if (resultCode == Activity.RESULT_OK) {
            // Picking Silent in the ringtone picker returns no URI. That case, and a missing
            // Intent, are both stored as an empty string.
            Uri selectedSound = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String selectedSoundStr = (selectedSound == null) ? "" : selectedSound.toString();
            Logger2.debug("Sound picker result, soundUri:'%s'", selectedSoundStr);

            // Request codes other than the six used by chooseNotificationSound leave pref null, so
            // nothing is written.
            switch (requestCode) {
                case CALLBACK_POM_PRE_ALERT: pref = ProfilePrefs.StringPref.mSoundPomodoroPreEndPath; break;
                case CALLBACK_BREAK_PRE_ALERT: pref = ProfilePrefs.StringPref.mSoundBreakPreEndPath; break;
                case CALLBACK_LBREAK_PRE_ALERT: pref = ProfilePrefs.StringPref.mSoundLBreakPreEndPath; break;
                case CALLBACK_POM_END_ALERT: pref = ProfilePrefs.StringPref.mSoundPomodoroEndPath; break;
                case CALLBACK_BREAK_END_ALERT: pref = ProfilePrefs.StringPref.mSoundBreakEndPath; break;
                case CALLBACK_LBREAK_END_ALERT: pref = ProfilePrefs.StringPref.mSoundLBreakEndPath; break;
            }

            if (pref != null) {
                pref.value = selectedSoundStr;
                // Redraws the two volume icons and the sound name tied to this preference only.
                updateSoundUi(pref);
            }
        }
        Logger2.outdent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debugIndented(1, "onCreate()");

        super.onCreate(savedInstanceState);

        // ensure the stored prefs are loaded
        if (ProfilePrefs.getPrefs() == null) {
            // When nothing is loaded yet, this activity becomes the app context and the user
            // preferences are loaded, before any ProfilePrefs value is read below or in initUi.
            AppData.setAppContext(this);
            AppData.loadUserPreferences2();
        }

        permissionHelper = new PermissionManager(this);

        String s1 = getString(R.string.permission_scan_storage_for_sounds);
        // Both outcomes of the storage request call initUi, so the screen is built whether or not
        // access is granted; only storagePermitted differs.
        permissionHelper.register(
                1,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                s1,
                onPermissionGranted,
                onPermissionDenied);

        String s2 = getString(R.string.permission_read_phone_state);
        // Registered without callbacks; setTickingVolume2 requests it when a positive ticking
        // volume is chosen.
        permissionHelper.register(
                10,
                Manifest.permission.READ_PHONE_STATE,
                s2,
                null,
                null
        );

        // The UI is not built here. initUi runs from the storage callbacks or from the
        // request-code 255 path in onRequestPermissionsResult.
        permissionHelper.requestPermission(1);
        Logger2.outdent();


    }

    @Override
    protected void onPause() {
        Logger2.debugIndented(1, "onPause()");
        super.onPause();
        // Preferences are saved before the widget update broadcast is sent.
        ProfilePrefs.saveAll();
        TomatoWidget.sendUpdateBroadcast();
        Logger2.outdent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        Logger2.debug("onRequestResult code:%d", requestCode);
        // Code 255 builds the UI directly without going through the permission manager; initUi
        // then reads the storage grant itself.
        if (requestCode == 255) {
            initUi();
        } else {
            // Other codes go to the permission manager, which runs the registered callbacks; codes
            // it does not claim are passed on to the parent.
            boolean handled = permissionHelper.onRequestPermissionsResult(requestCode, permission, grantResults);
            if (!handled) {
                Logger2.debug("  code:%d not handled, calling parent method.", requestCode);
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger2.debugIndented(1, "onResume()");
        Logger2.debug("checkAllSounds()");
        // A new task is created each time because an AsyncTask instance can run only once. It uses
        // whatever storagePermitted holds at this moment, which is still false on the first resume
        // if the storage callback has not run yet.
        new SoundCheckTask().execute();

        // The negative indent closes the one opened above.
        Logger2.debugIndented(-1, "~(onResume())");
    }

    private void initUi() {
        Logger2.debug("init_UI()");

        // Re-read here because initUi can be reached through code 255 without either storage
        // callback having set the flag.
        this.storagePermitted = permissionHelper.isGranted(1);

        // initially hide all sub tables
        {
            // Every section starts collapsed; after that, a row click closes any open section
            // before opening its own.
            findViewById(R.id.prefsTimerTableExpandedPom).setVisibility(View.GONE);
            findViewById(R.id.prefsTimerTableExpandedBreak).setVisibility(View.GONE);
            findViewById(R.id.prefsTimerTableExpandedLongBreak).setVisibility(View.GONE);
            findViewById(R.id.prefsTimerTableExpandedExtendedTimer).setVisibility(View.GONE);
            findViewById(R.id.prefsTimerTableExpandedPreEndSegment).setVisibility(View.GONE);
            // Posted rather than run now, so row positions are read after layout. Until it runs,
            // rowTopPositions holds zeros or the values left by an earlier instance.
            findViewById(R.id.prefsTimerRowCollapsedPom).post(new RowPositionUpdater(this));
        }

        // initialize values, without triggering listeners
        {
            // While the flag is false, radioCheckedListener ignores check changes, so setting
            // radios from stored values cannot write back into the preferences.
            radioListenerEnabled = false;

            // pomodoro
            {
                updateDurationText(R.id.prefsTimerTxtPomDuration1, ProfilePrefs.IntPref.mLengthPomodoro);
                updateDurationText(R.id.prefsTimerTxtPomDuration2, ProfilePrefs.IntPref.mLengthPomodoro);
                updateTintColor(R.id.prefsTimerIconTicTac1, ProfilePrefs.IntPref.mTictacPercent);
                updateTintColor(R.id.prefsTimerIconTicTac2, ProfilePrefs.IntPref.mTictacPercent);
                updateTickingVolumeText(ProfilePrefs.IntPref.mTictacPercent);
                updateSoundUi(ProfilePrefs.StringPref.mSoundPomodoroPreEndPath);
                updateSoundUi(ProfilePrefs.StringPref.mSoundPomodoroEndPath);
                // Checks the radio at index pref.value in the group, matching the values
                // radioCheckedListener writes: 0 stop, 1 start next, 2 extend.
                checkEndActionRadio(R.id.prefsTimerEndRadioPom, ProfilePrefs.IntPref.mTimerEndActionPomodoro);
                updateEndActionIcon(R.id.prefsTimerIconEndAction1, ProfilePrefs.IntPref.mTimerEndActionPomodoro);
            }
            radioListenerEnabled = true;
            radioListenerEnabled = false;

            // break
            {
                updateDurationText(R.id.prefsTimerTxtBreakDuration1, ProfilePrefs.IntPref.mLengthBreak);
                updateDurationText(R.id.prefsTimerTxtBreakDuration2, ProfilePrefs.IntPref.mLengthBreak);
                updateSoundUi(ProfilePrefs.StringPref.mSoundBreakPreEndPath);
                updateSoundUi(ProfilePrefs.StringPref.mSoundBreakEndPath);
                checkEndActionRadio(R.id.prefsTimerEndRadioBreak, ProfilePrefs.IntPref.mTimerEndActionBreak);
                updateEndActionIcon(R.id.prefsTimerIconEndAction3, ProfilePrefs.IntPref.mTimerEndActionBreak);
            }
            radioListenerEnabled = true;
            radioListenerEnabled = false;

            // long break
            {
                updateDurationText(R.id.prefsTimerTxtLongBreakDuration1, ProfilePrefs.IntPref.mLengthLongBreak);
                updateDurationText(R.id.prefsTimerTxtLongBreakDuration2, ProfilePrefs.IntPref.mLengthLongBreak);
                // Only the long-break section shows a frequency, drawn from mFrequencyLongBreak.
                updateFrequencyText(ProfilePrefs.IntPref.mFrequencyLongBreak);
                updateSoundUi(ProfilePrefs.StringPref.mSoundLBreakPreEndPath);
                updateSoundUi(ProfilePrefs.StringPref.mSoundLBreakEndPath);
                checkEndActionRadio(R.id.prefsTimerEndRadioLongBreak, ProfilePrefs.IntPref.mTimerEndActionLBreak);
                updateEndActionIcon(R.id.prefsTimerIconEndAction5, ProfilePrefs.IntPref.mTimerEndActionLBreak);
            }
            radioListenerEnabled = true;
            radioListenerEnabled = false;

            // extended
            {
                updateDurationText(R.id.prefsTimerTxtExtendedDuration1, ProfilePrefs.IntPref.mLengthExtended);
                updateDurationText(R.id.prefsTimerTxtExtendedDuration2, ProfilePrefs.IntPref.mLengthExtended);
            }
            radioListenerEnabled = true;
            radioListenerEnabled = false;

            // pre-end
            {
                updateDurationText(R.id.prefsTimerTxtPreEndDuration1, ProfilePrefs.IntPref.mPreEndAlertLength);
                updateDurationText(R.id.prefsTimerTxtPreEndDuration2, ProfilePrefs.IntPref.mPreEndAlertLength);
            }
            radioListenerEnabled = true;
        }

        // register listeners
        {

            // Collapsed rows get the press highlight and open their section on click.
            setTouchAndClickListeners(
                    R.id.prefsTimerRowCollapsedPom,
                    R.id.prefsTimerRowCollapsedBreak,
                    R.id.prefsTimerRowCollapsedLongBreak,
                    R.id.prefsTimerRowCollapsedExtendedTimer,
                    R.id.prefsTimerRowCollapsedPreEndSegment
            );

            // The expanded duration texts open the time picker for their own duration.
            setTouchAndClickListeners(
                    R.id.prefsTimerTxtPomDuration2,
                    R.id.prefsTimerTxtBreakDuration2,
                    R.id.prefsTimerTxtLongBreakDuration2,
                    R.id.prefsTimerTxtExtendedDuration2,
                    R.id.prefsTimerTxtPreEndDuration2
            );

            // Opens the ticking-volume list dialog.
            setTouchAndClickListeners(R.id.prefsTimerTxtTicTacVolume);

            setTouchAndClickListeners(R.id.prefsTimerTxtLongBreakFrequency);

            // Pre-end and end alert texts open the ringtone picker through
            // chooseNotificationSound.
            setTouchAndClickListeners(
                    R.id.prefsTimerTxtPomPreEndAlert,
                    R.id.prefsTimerTxtBreakPreEndAlert,
                    R.id.prefsTimerTxtLongBreakPreEndAlert);

            setTouchAndClickListeners(
                    R.id.prefsTimerTxtPomEndAlert,
                    R.id.prefsTimerTxtBreakEndAlert,
                    R.id.prefsTimerTxtLongBreakEndAlert);

            // The end-action radio buttons get the highlight, but the click listener has no case
            // for them; the group's radioCheckedListener handles their changes.
            setTouchAndClickListeners(
                    R.id.prefsTimerEndActionStop1,
                    R.id.prefsTimerEndActionStop2,
                    R.id.prefsTimerEndActionStop3);

            setTouchAndClickListeners(
                    R.id.prefsTimerEndActionStartNext1,
                    R.id.prefsTimerEndActionStartNext2,
                    R.id.prefsTimerEndActionStartNext3);

            setTouchAndClickListeners(
                    R.id.prefsTimerEndActionExtend1,
                    R.id.prefsTimerEndActionExtend2,
                    R.id.prefsTimerEndActionExtend3);

            // describe targets of long-clicks
            {
                // Long-pressing any of these views shows its content description as a toast.
                setLongClickListeners(
                        R.id.prefsTimerIconDuration1,
                        R.id.prefsTimerIconDuration2,
                        R.id.prefsTimerIconDuration3,
                        R.id.prefsTimerIconDuration4,
                        R.id.prefsTimerIconDuration5
                );

                setLongClickListeners(
                        R.id.prefsTimerIconEndAction2,
                        R.id.prefsTimerIconEndAction4,
                        R.id.prefsTimerIconEndAction6,
                        R.id.prefsTimerIconEndAction7
                );

                setLongClickListeners(R.id.prefsTimerIconEndAlert2, R.id.prefsTimerIconEndAlert4, R.id.prefsTimerIconEndAlert6);

                setLongClickListeners(
                        R.id.prefsTimerIconPreEndAlert2,
                        R.id.prefsTimerIconPreEndAlert4,
                        R.id.prefsTimerIconPreEndAlert6,
                        R.id.prefsTimerIconPreEndAlert7
                );

                setLongClickListeners(R.id.prefsTimerIconTicTac2, R.id.prefsTimerIconTicTac3);

                setLongClickListeners(R.id.prefsTimerLBreakFrequency1);
                setLongClickListeners(R.id.prefsTimerIconPreEndDuration);

                // The end-action radio buttons also show their description on long press.
                setLongClickListeners(
                        R.id.prefsTimerEndActionStop1,
                        R.id.prefsTimerEndActionStop2,
                        R.id.prefsTimerEndActionStop3
                );

                setLongClickListeners(
                        R.id.prefsTimerEndActionStartNext1,
                        R.id.prefsTimerEndActionStartNext2,
                        R.id.prefsTimerEndActionStartNext3
                );

                setLongClickListeners(
                        R.id.prefsTimerEndActionExtend1,
                        R.id.prefsTimerEndActionExtend2,
                        R.id.prefsTimerEndActionExtend3
                );

            }

            // Radio groups
            {
                // The three groups share one listener, which tells the sections apart by the
                // checked button's id.
                RadioGroup rg = (RadioGroup)findViewById(R.id.prefsTimerEndRadioPom);
                rg.setOnCheckedChangeListener(radioCheckedListener);

                rg = (RadioGroup)findViewById(R.id.prefsTimerEndRadioBreak);
                rg.setOnCheckedChangeListener(radioCheckedListener);

                rg = (RadioGroup)findViewById(R.id.prefsTimerEndRadioLongBreak);
                rg.setOnCheckedChangeListener(radioCheckedListener);
            }
        }

        {
            headerColor = getResources().getColor(R.color.prftmr_headerbackground);
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_timers;
    }

    @Override
    protected final int getToolbarResId() {
        return -1;
    }

    /**
     * Every id must exist in the layout, because the result of findViewById is used without a null
     * check.
     */
    private void setLongClickListeners(int... viewId) {
        for (int id: viewId) {
            View v = findViewById(id);
            v.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Gives each view both the press highlight and the shared click handler; every id must exist
     * in the layout here too.
     */
    private void setTouchAndClickListeners(int... viewIds)
    {
        for (int viewId: viewIds) {
            View v = findViewById(viewId);
            v.setOnTouchListener(touchListener);
            v.setOnClickListener(clickListener);
        }
    }

    /**
     * Closes any open section: each table that is currently VISIBLE is animated without scrolling,
     * and hidden tables are skipped.
     */
    private void collapseExpandedTables() {
        for (int i = 0; i < rowIdPairs.length; i+=2) {
            View row2 = findViewById(rowIdPairs[i + 1]);
            if (row2.getVisibility() == View.VISIBLE) {
                animateTableRow(rowIdPairs[i], rowIdPairs[i+1], false);
            }
        }
    }

    /**
     * Uses the stored value as a child index, so 0, 1 and 2 select the first three children. The
     * buttons' order in the layout must therefore follow the stop, start next, extend mapping of
     * radioCheckedListener.
     */
    private void checkEndActionRadio(int viewId, ProfilePrefs.IntPref pref) {
        int endActionValue = pref.value;
        RadioGroup rg = (RadioGroup)findViewById(viewId);
        if (rg != null) {
            View v = rg.getChildAt(endActionValue);
            RadioButton rb = (RadioButton)v;
            rb.setChecked(true);
        }
    }

    /**
     * Formats the stored length with TimeFormat.formatDurationWithHours; a view that is not found
     * is skipped.
     */
    private void updateDurationText(int textViewId, ProfilePrefs.IntPref pref) {
        TextView tv = (TextView)findViewById(textViewId);
        if (tv != null) {
            String s = TimeFormat.formatDurationWithHours(pref.value);
            tv.setText(s);
        }
    }

    /**
     * Values 0, 1 and 2 choose the stop, continue and extend icons, the same mapping the radio
     * groups write.
     */
    private void updateEndActionIcon(int viewId, ProfilePrefs.IntPref pref) {
        ImageView iv = (ImageView)findViewById(viewId);
        if (iv != null) {
            Resources r = getResources();
            int icon = 0;
            int p = pref.value;
            switch(p) {
                case 0: icon = R.drawable.ic_prf_end_stop; break;
                case 1: icon = R.drawable.ic_prf_end_continue; break;
                case 2: icon = R.drawable.ic_prf_end_extend; break;
            }

            iv.setImageDrawable(r.getDrawable(icon));
        }
    }

    /**
     * The tint reflects the ticking volume: 0 gives the 0xFFC0C0C0 tint, the listed values 10, 25,
     * 60 and 100 give black, and any other value, such as 50, stays red.
     */
    private void updateTintColor(int viewId, ProfilePrefs.IntPref pref) {
        TintableImageView iv = (TintableImageView)findViewById(viewId);
        if (iv != null) {
            int value = pref.value;
            int tintColor = Color.RED;
            switch (value) {
                case 0: tintColor = 0xFFC0C0C0; break;
                case 10:
                case 25:
                case 60:
                case 100: tintColor = Color.BLACK; break;
            }
            iv.setTintColor(tintColor);
        }
    }

    /**
     * Finds the stored value in arrTictacPercentValue and shows the caption at the same index of
     * arrTictacPercent, so the two arrays must be parallel. If "25" sits at index 2, the caption
     * at index 2 is shown; a value not in the list shows the first caption.
     */
    private void updateTickingVolumeText(ProfilePrefs.IntPref pref) {
        TextView tv = (TextView)findViewById(R.id.prefsTimerTxtTicTacVolume);
        if (tv != null) {

            final String[] valueList = this.getResources().getStringArray(R.array.arrTictacPercentValue);
            final String sPercent = String.valueOf(pref.value);
            int found = 0;
            for (int i = 0; i < valueList.length; i++) {
                if (sPercent.equals(valueList[i])) {
                    found = i;
                    break;
                }
            }

            final String[] labelList = this.getResources().getStringArray(R.array.arrTictacPercent);
            tv.setText(labelList[found]);
        }
    }

    private void updateFrequencyText(ProfilePrefs.IntPref pref) {
        TextView tv = (TextView)findViewById(R.id.prefsTimerTxtLongBreakFrequency);
        if (tv != null) {
            tv.setText("" + pref.value);
        }
    }

    /**
     * For the tapped text, chooses the current sound path, a title of the form timer name, " | ",
     * alert kind, and the request code. It then starts the system ringtone picker, whose result
     * arrives in onActivityResult.
     */
    private void chooseNotificationSound(int viewId) {
        Logger2.debug("chooseNotificationSound");
        Intent intent = null;
        Resources r = getResources();
        int intentId = 0;
        String sound = "";
        String title = "";
        switch (viewId) {
            case R.id.prefsTimerTxtPomPreEndAlert:
                sound = ProfilePrefs.StringPref.mSoundPomodoroPreEndPath.value;
                title = r.getString(R.string.prefsTimerNamePomodoro) + " | " +
                        r.getString(R.string.prefsTimerPreEndAlert);
                intentId = CALLBACK_POM_PRE_ALERT;
                break;

            case R.id.prefsTimerTxtBreakPreEndAlert:
                sound = ProfilePrefs.StringPref.mSoundBreakPreEndPath.value;
                title = r.getString(R.string.prefsTimerNameBreak) + " | " +
                        r.getString(R.string.prefsTimerPreEndAlert);
                intentId = CALLBACK_BREAK_PRE_ALERT;
                break;

            case R.id.prefsTimerTxtLongBreakPreEndAlert:
                sound = ProfilePrefs.StringPref.mSoundLBreakPreEndPath.value;
                title = r.getString(R.string.prefsTimerNameLongBreak) + " | " +
                        r.getString(R.string.prefsTimerPreEndAlert);
                intentId = CALLBACK_LBREAK_PRE_ALERT;
                break;

            case R.id.prefsTimerTxtPomEndAlert:
                sound = ProfilePrefs.StringPref.mSoundPomodoroEndPath.value;
                title = r.getString(R.string.prefsTimerNamePomodoro) + " | " +
                r.getString(R.string.prefsTimerEndAlert);
                intentId = CALLBACK_POM_END_ALERT;
                break;

            case R.id.prefsTimerTxtBreakEndAlert:
                sound = ProfilePrefs.StringPref.mSoundBreakEndPath.value;
                title =  r.getString(R.string.prefsTimerNameBreak) + " | " +
                        r.getString(R.string.prefsTimerEndAlert);
                intentId = CALLBACK_BREAK_END_ALERT;
                break;

            case R.id.prefsTimerTxtLongBreakEndAlert:
                sound = ProfilePrefs.StringPref.mSoundLBreakEndPath.value;
                title = r.getString(R.string.prefsTimerNameLongBreak) + " | " +
                        r.getString(R.string.prefsTimerEndAlert);
                intentId = CALLBACK_LBREAK_END_ALERT;
                break;
        }
        // Asks for notification sounds, with no Default entry but with a Silent entry, and with
        // the current sound preselected through EXTRA_RINGTONE_EXISTING_URI.
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        Uri oldValue = Uri.parse(sound);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, oldValue);
        // intentId comes back as requestCode in onActivityResult.
        startActivityForResult(intent, intentId);
    }

    /**
     * Each sound preference drives two volume icons and one name text in its section.
     * onActivityResult, initUi and SoundCheckTask all call this after a value may have changed.
     */
    private void updateSoundUi(ProfilePrefs.StringPref pref) {
        Logger2.debugIndented(1, "updateSoundUiElement %s", pref.name());

        switch (pref) {
            case mSoundPomodoroPreEndPath:
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert1, pref);
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert2, pref);
                updateSoundName(R.id.prefsTimerTxtPomPreEndAlert, pref);
                break;

            case mSoundBreakPreEndPath:
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert3, pref);
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert4, pref);
                updateSoundName(R.id.prefsTimerTxtBreakPreEndAlert, pref);
                break;

            case mSoundLBreakPreEndPath:
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert5, pref);
                updateVolumeIcon(R.id.prefsTimerIconPreEndAlert6, pref);
                updateSoundName(R.id.prefsTimerTxtLongBreakPreEndAlert, pref);
                break;

            case mSoundPomodoroEndPath:
                updateVolumeIcon(R.id.prefsTimerIconEndAlert1, pref);
                updateVolumeIcon(R.id.prefsTimerIconEndAlert2, pref);
                updateSoundName(R.id.prefsTimerTxtPomEndAlert, pref);
                break;

            case mSoundBreakEndPath:
                updateVolumeIcon(R.id.prefsTimerIconEndAlert3, pref);
                updateVolumeIcon(R.id.prefsTimerIconEndAlert4, pref);
                updateSoundName(R.id.prefsTimerTxtBreakEndAlert, pref);
                break;

            case mSoundLBreakEndPath:
                updateVolumeIcon(R.id.prefsTimerIconEndAlert5, pref);
                updateVolumeIcon(R.id.prefsTimerIconEndAlert6, pref);
                updateSoundName(R.id.prefsTimerTxtLongBreakEndAlert, pref);
                break;
        }

        Logger2.outdent();
    }

    /**
     * Shows the off icon when the resolved path is empty and the on icon otherwise.
     */
    private void updateVolumeIcon(int viewId, ProfilePrefs.StringPref pref) {
        ImageView iv = (ImageView)findViewById(viewId);
        if (iv != null) {
            Resources r = getResources();
            int icon = R.drawable.ic_volume_on_blk;
            if (pref.getResolvedPath(this).length() == 0) {
                icon = R.drawable.ic_volume_off_blk;
            }
            iv.setImageDrawable(r.getDrawable(icon));
        }
    }

    /**
     * Shows pref.extra, or the prefsNoSound text when that is empty.
     */
    private void updateSoundName(int textViewId, ProfilePrefs.StringPref pref) {
        TextView tv = (TextView)findViewById(textViewId);
        if (tv != null) {
            String s = pref.extra;
            if (s.length() == 0) {
                s = this.getResources().getString(R.string.prefsNoSound);
            }
            tv.setText(s);
        }
    }

    /**
     * Used both to open and to close a section; scrollToRow matters only while the table is not
     * yet visible.
     */
    private void animateTableRow(int rowviewId, int tableviewId, boolean scrollToRow)
    {
        View viewTable = this.findViewById(tableviewId);

        // compute the top position and scroll to it before starting animation
        if (viewTable.getVisibility() != View.VISIBLE) {
            if (scrollToRow) {
                // The scroll is posted to a Handler so it runs after the current click handling,
                // and it uses the positions stored in rowTopPositions.
                new Handler().post(new ScrollToRowRunnable(this, rowviewId));
            }
        }

        // The same MarginSlideAnimation arguments are used whether the table is being opened or
        // closed.
        viewTable.startAnimation(new MarginSlideAnimation(viewTable, 350, 1, false));
    }

    /********************************************************************************************************
     * Setting all listeners up
     ********************************************************************************************************/

    private final RadioGroup.OnCheckedChangeListener radioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(RadioGroup group, int checkedId) {
            // False during initUi's value setup, so programmatic checks are not written back.
            if (radioListenerEnabled) {
                // Each section writes 0 for stop, 1 for start next and 2 for extend, then redraws
                // that section's end-action icon.
                switch (checkedId) {
                    // pomodoro
                    case R.id.prefsTimerEndActionStop1:
                        ProfilePrefs.IntPref.mTimerEndActionPomodoro.setValue(0);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction1, ProfilePrefs.IntPref.mTimerEndActionPomodoro);
                        break;
                    case R.id.prefsTimerEndActionStartNext1:
                        ProfilePrefs.IntPref.mTimerEndActionPomodoro.setValue(1);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction1, ProfilePrefs.IntPref.mTimerEndActionPomodoro);
                        break;
                    case R.id.prefsTimerEndActionExtend1:
                        ProfilePrefs.IntPref.mTimerEndActionPomodoro.setValue(2);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction1, ProfilePrefs.IntPref.mTimerEndActionPomodoro);
                        break;

                    // break
                    case R.id.prefsTimerEndActionStop2:
                        ProfilePrefs.IntPref.mTimerEndActionBreak.setValue(0);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction3, ProfilePrefs.IntPref.mTimerEndActionBreak);
                        break;
                    case R.id.prefsTimerEndActionStartNext2:
                        ProfilePrefs.IntPref.mTimerEndActionBreak.setValue(1);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction3, ProfilePrefs.IntPref.mTimerEndActionBreak);
                        break;
                    case R.id.prefsTimerEndActionExtend2:
                        ProfilePrefs.IntPref.mTimerEndActionBreak.setValue(2);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction3, ProfilePrefs.IntPref.mTimerEndActionBreak);
                        break;

                    // long-break
                    case R.id.prefsTimerEndActionStop3:
                        ProfilePrefs.IntPref.mTimerEndActionLBreak.setValue(0);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction5, ProfilePrefs.IntPref.mTimerEndActionLBreak);
                        break;
                    case R.id.prefsTimerEndActionStartNext3:
                        ProfilePrefs.IntPref.mTimerEndActionLBreak.setValue(1);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction5, ProfilePrefs.IntPref.mTimerEndActionLBreak);
                        break;
                    case R.id.prefsTimerEndActionExtend3:
                        ProfilePrefs.IntPref.mTimerEndActionLBreak.setValue(2);
                        updateEndActionIcon(R.id.prefsTimerIconEndAction5, ProfilePrefs.IntPref.mTimerEndActionLBreak);
                        break;
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {

            // Masking drops the pointer-index bits, so only the kind of action is compared.
            final int action = event.getAction() & MotionEvent.ACTION_MASK;

            final int viewId = v.getId();
            // touchBackground and releaseBackground share their RGB part; releaseBackground has
            // alpha 0, so views other than rows fade to transparent.
            final int touchBackground = 0x50FF8400;
            final int releaseBackground = 0x00FF8400;
            final int rowReleaseBackground = headerColor;

            int toColor = 0;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    switch (viewId) {
                        case R.id.prefsTimerRowCollapsedPom:
                        case R.id.prefsTimerRowCollapsedBreak:
                        case R.id.prefsTimerRowCollapsedLongBreak:
                        case R.id.prefsTimerRowCollapsedExtendedTimer:
                        case R.id.prefsTimerRowCollapsedPreEndSegment:
                            // Collapsed rows fade to headerColor instead, so they keep their
                            // header look.
                            toColor = rowReleaseBackground;
                            break;

                        default:
                            toColor = releaseBackground;
                    }
                    // On press the view starts at the touch color and fades to the chosen end
                    // color over 350.
                    final ViewColorAnimation animation = new ViewColorAnimation(v, touchBackground, toColor, 350);
                    v.startAnimation(animation);
                    break;

                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // still fire.
            return false;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            final Resources r = getResources();
            final int viewId = v.getId();
            switch (viewId) {
                case R.id.prefsTimerTxtPomDuration2:
                    final String timePickerTitle = getResources().getString(R.string.prefsTimerDuration) + " | " + getResources().getString(R.string.prefsTimerNamePomodoro);
                    // Opened with the current length. The two view ids travel in the dialog data,
                    // and tag 1 routes the result to the duration case of onDialogActionWithData.
                    final TimePickerDialog2 tpd = new TimePickerDialog2(PrefsTimersActivity.this, timePickerTitle, ProfilePrefs.IntPref.mLengthPomodoro.value);
                    tpd.putInt("viewId0", R.id.prefsTimerTxtPomDuration1);
                    tpd.putInt("viewId1", R.id.prefsTimerTxtPomDuration2);
                    tpd.setTag(1);
                    showDialog(tpd);
                    break;
                case R.id.prefsTimerTxtBreakDuration2:
                    final String timePickerTitle2 = getResources().getString(R.string.prefsTimerDuration) + " | " + getResources().getString(R.string.prefsTimerNameBreak);
                    final TimePickerDialog2 tpd2 = new TimePickerDialog2(PrefsTimersActivity.this, timePickerTitle2, ProfilePrefs.IntPref.mLengthBreak.value);
                    tpd2.putInt("viewId0", R.id.prefsTimerTxtBreakDuration1);
                    tpd2.putInt("viewId1", R.id.prefsTimerTxtBreakDuration2);
                    tpd2.setTag(1);
                    showDialog(tpd2);
                    break;
                case R.id.prefsTimerTxtLongBreakDuration2:
                    final String timePickerTitle3 = getResources().getString(R.string.prefsTimerDuration) + " | " + getResources().getString(R.string.prefsTimerNameLongBreak);
                    final TimePickerDialog2 tpd3 = new TimePickerDialog2(PrefsTimersActivity.this, timePickerTitle3, ProfilePrefs.IntPref.mLengthLongBreak.value);
                    tpd3.putInt("viewId0", R.id.prefsTimerTxtLongBreakDuration1);
                    tpd3.putInt("viewId1", R.id.prefsTimerTxtLongBreakDuration2);
                    tpd3.setTag(1);
                    showDialog(tpd3);
                    break;
                case R.id.prefsTimerTxtExtendedDuration2:
                    final String timePickerTitle4 = getResources().getString(R.string.prefsTimerDuration) + " | " + getResources().getString(R.string.prefsTimerNameExtendedTimer);
                    final TimePickerDialog2 tpd4 = new TimePickerDialog2(PrefsTimersActivity.this, timePickerTitle4, ProfilePrefs.IntPref.mLengthExtended.value);
                    tpd4.putInt("viewId0", R.id.prefsTimerTxtExtendedDuration1);
                    tpd4.putInt("viewId1", R.id.prefsTimerTxtExtendedDuration2);
                    tpd4.setTag(1);
                    showDialog(tpd4);
                    break;
                case R.id.prefsTimerTxtPreEndDuration2:
                    final String timePickerTitle5 = getResources().getString(R.string.prefsTimerDuration) + " | " + getResources().getString(R.string.prefsTimerNamePreEndSegment);
                    final TimePickerDialog2 tpd5 = new TimePickerDialog2(PrefsTimersActivity.this, timePickerTitle5, ProfilePrefs.IntPref.mPreEndAlertLength.value);
                    tpd5.putInt("viewId0", R.id.prefsTimerTxtPreEndDuration1);
                    tpd5.putInt("viewId1", R.id.prefsTimerTxtPreEndDuration2);
                    tpd5.setTag(1);
                    showDialog(tpd5);
                    break;

                case R.id.prefsTimerTxtTicTacVolume:
                    String listTitle = r.getString(R.string.prefsTimerTickingSoundVolume);
                    String[] arrCaptions = r.getStringArray(R.array.arrTictacPercent);
                    String[] arrValues = r.getStringArray(R.array.arrTictacPercentValue);
                    String currentValue = String.valueOf(ProfilePrefs.IntPref.mTictacPercent.value);
                    // Shows the captions with their parallel values and preselects the current
                    // percentage; tag 2 routes the choice to setTickingVolume2.
                    final ListChoiceDialog lcd1 = new ListChoiceDialog(PrefsTimersActivity.this, listTitle, arrCaptions, arrValues, currentValue);
                    lcd1.setTag(2);
                    showDialog(lcd1);
                    break;

                case R.id.prefsTimerTxtLongBreakFrequency:
                    listTitle = r.getString(R.string.prefsTimerLongBreakFrequency);
                    arrCaptions = r.getStringArray(R.array.mFrequencyLongBreak);
                    arrValues = r.getStringArray(R.array.mFrequencyLongBreakValue);
                    currentValue = String.valueOf(ProfilePrefs.IntPref.mFrequencyLongBreak.value);
                    // Same dialog type for the frequency, routed back by tag 3.
                    final ListChoiceDialog lcd2 = new ListChoiceDialog(PrefsTimersActivity.this, listTitle, arrCaptions, arrValues, currentValue);
                    lcd2.setTag(3);
                    showDialog(lcd2);
                    break;

                case R.id.prefsTimerRowCollapsedPom:
                    // Any open section is closed first, then the tapped section is animated with
                    // scrolling.
                    collapseExpandedTables();
                    animateTableRow(R.id.prefsTimerRowCollapsedPom, R.id.prefsTimerTableExpandedPom, true);
                    break;
                case R.id.prefsTimerRowCollapsedBreak:
                    collapseExpandedTables();
                    animateTableRow(R.id.prefsTimerRowCollapsedBreak, R.id.prefsTimerTableExpandedBreak, true);
                    break;
                case R.id.prefsTimerRowCollapsedLongBreak:
                    collapseExpandedTables();
                    animateTableRow(R.id.prefsTimerRowCollapsedLongBreak, R.id.prefsTimerTableExpandedLongBreak, true);
                    break;
                case R.id.prefsTimerRowCollapsedExtendedTimer:
                    collapseExpandedTables();
                    animateTableRow(R.id.prefsTimerRowCollapsedExtendedTimer, R.id.prefsTimerTableExpandedExtendedTimer, true);
                    break;
                case R.id.prefsTimerRowCollapsedPreEndSegment:
                    collapseExpandedTables();
                    animateTableRow(R.id.prefsTimerRowCollapsedPreEndSegment, R.id.prefsTimerTableExpandedPreEndSegment, true);
                    break;

                case R.id.prefsTimerTxtPomPreEndAlert:
                case R.id.prefsTimerTxtBreakPreEndAlert:
                case R.id.prefsTimerTxtLongBreakPreEndAlert:
                case R.id.prefsTimerTxtPomEndAlert:
                case R.id.prefsTimerTxtBreakEndAlert:
                case R.id.prefsTimerTxtLongBreakEndAlert:
                    // All six sound texts share chooseNotificationSound, which tells them apart by
                    // view id.
                    chooseNotificationSound(viewId);
                    break;

                // Radio buttons and other views without a case land here and do nothing.
                default:
                    // nop
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View v) {
            // Consumes the long press only when a content description exists; otherwise it returns
            // false.
            boolean handled = false;
            if (v.getContentDescription() != null) {
                String s = v.getContentDescription().toString();
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                handled = true;
            }
            return handled;

        }
    };

    /** A flag, that is disabled while initializing the radio states, prevents values from being overwritten */
    boolean radioListenerEnabled = true;

    /********************************************************************************************************
     * SoundCheckTask is used to validate the existing paths for the sounds used by timer events
     ********************************************************************************************************/
    private final class SoundCheckTask extends AsyncTask<Void, ProfilePrefs.StringPref, Void> {

        /**
         * The same six sound preferences that updateSoundUi and onActivityResult handle.
         */
        final ProfilePrefs.StringPref[] soundSettings = {
                ProfilePrefs.StringPref.mSoundPomodoroPreEndPath,
                ProfilePrefs.StringPref.mSoundBreakPreEndPath,
                ProfilePrefs.StringPref.mSoundLBreakPreEndPath,

                ProfilePrefs.StringPref.mSoundPomodoroEndPath,
                ProfilePrefs.StringPref.mSoundBreakEndPath,
                ProfilePrefs.StringPref.mSoundLBreakEndPath
        };

        @Override
        protected final Void doInBackground(Void... voids) {
            Void result = null;
            // Each setting is refreshed inside its own try, so a failure on one does not stop the
            // others.
            for (ProfilePrefs.StringPref param: soundSettings) {
                Logger2.debugIndented(1, "Checking sound parameter %s", param.name());
                try {
                    SoundFiles.refreshSoundPath(PrefsTimersActivity.this, param, storagePermitted);
                    // Published only after a successful refresh, so a setting that failed keeps
                    // its previous display.
                    publishProgress(param);
                } catch (Exception e) {
                    Logger2.warn(e, "Checking sound parameter");
                }
                Logger2.outdent();
            }
            return result;
        }

        @Override
        protected final void onProgressUpdate(ProfilePrefs.StringPref... values) {
            for (ProfilePrefs.StringPref v: values) {
                Logger2.debugIndented(1, "onProgressUpdate parameter %s", v.name());
                updateSoundUi(v);
                Logger2.outdent();
            }
        }
    }

    /** This object will be called once permission to READ_EXTERNAL STORAGE is granted */
    Runnable onPermissionGranted = new Runnable() {
        @Override
        public final void run() {
            // Records the grant and builds the UI; initUi then re-reads the grant from the
            // permission manager.
            storagePermitted = true;
            initUi();
        }
    };

    /** This object will be called once permission to READ_EXTERNAL STORAGE is denied */
    Runnable onPermissionDenied = new Runnable() {
        @Override
        public final void run() {
            // Records the denial and still builds the UI, so sounds are checked without storage
            // access.
            storagePermitted = false;
            initUi();
        }
    };
}

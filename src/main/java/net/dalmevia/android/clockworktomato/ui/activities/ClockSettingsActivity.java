/*
 * Lets the user edit the clock display settings for the current profile's display type and
 * previews them on analog clock views. Each edit follows one path: a slider, checkbox or color
 * picker callback looks up the preference mapped to the view ID and display type through
 * DisplaySettingsCopier, saves it, and calls the subclass's updateClockDisplay to redraw. For
 * display type 2, persistAndRefreshWidget also saves all preferences and broadcasts the state to
 * wear. onCreate fixes sample arc times, runs the subclass hooks and binds the controls. onResume
 * reloads the controls from preferences with listenersEnabled cleared, then redraws every clock.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import java.util.Calendar;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clock.ClockArc;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.timeutil.DateUtils;
import net.dalmevia.android.clockworktomato.wear2.WearBroadcaster;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.dialogs.ButtonDialog;
import net.dalmevia.android.utils.dialogs.ColorPickerDialog;
import net.dalmevia.android.utils.widgets.BaseSlider;
import net.dalmevia.android.utils.widgets.TintableImageView;

/**
 * Base activity to display & configure the settings of the clock displays.
 */
public abstract class ClockSettingsActivity extends DialogHostActivity
        implements BaseSlider.SliderChangeListener {

    /**
     * One preview clock per index; updateBitmaps passes each index as timerNo to
     * updateClockDisplay.
     */
    protected AnalogClockView[] timerSets;
    /**
     * Display type per profile index, read here only through currentProfile or timerNo. It must be
     * filled by the time onCreate binds controls, which happens after initOptions, setupTimes and
     * setupSliders.
     */
    protected int[] displayTypes;
    protected int currentProfile = 0;
    /**
     * Cleared only while the gradient rotation slider is dragged; applyTimerColors copies it onto
     * the visible flag of every arc.
     */
    private boolean arcsVisible  = true;
    
    // times used by clock views
    private long timeTenTwenty;
    /**
     * Arc times are in seconds (milliseconds divided by 1000), unlike baseTime; the long break arc
     * spans timeTenThirty to timeTenFortyFive.
     */
    private long timeTenThirty;
    private long timeTenFortyFive;
    private long timeNineFifty;
    private long timeTenFifteen;
    /**
     * Holds the same value as timeTenFifteen, so the break arc starts exactly where the pomodoro
     * arc ends.
     */
    private long timeTenFifteenAlt;
    // time base for initializing clocks
    protected long baseTime;
    
    protected int wallColor;
    /**
     * Both sliders are found in onCreate and must be non-null before updateViews runs from
     * onResume or a paste.
     */
    BaseSlider roundnessSlider;
    BaseSlider gradRotationSlider;
    
    /** click listener for copy & paste buttons */
    private final View.OnClickListener copyPasteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int resId = view.getId();
            Logger2.debug("mOnButtonClickListener.onClick() displayType:%d"
                    , getDisplayType(currentProfile));
            switch (resId) {
                case R.id.prefclock_btnPasteSettings:
                    DisplaySettingsCopier.pasteSettings2(getDisplayType(currentProfile));
                    // Pasting overwrites the stored values, so listeners are off while updateViews
                    // moves the checkboxes to them; otherwise each setChecked would write a value
                    // back through checkChangeListener.
                    listenersEnabled = false;
                    updateViews();
                    persistAndRefreshWidget();
                    updateClockDisplay(currentProfile);
                    listenersEnabled = true;
                    break;
                case R.id.prefclock_btnCopySettings:
                    DisplaySettingsCopier.copySettings2(getDisplayType(currentProfile));
                    // Shows paste once something is copied; onResume decides the same visibility
                    // from DisplaySettingsCopier.settingsCopied.
                    findViewById(R.id.prefclock_btnPasteSettings).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /** enables the checkbox change listener; cleared while the UI widgets are updated from
     * the preferences (otherwise spurious callbacks occur).
     */
    boolean listenersEnabled = true;

    /** listener for all checkbox state changes.
     * <p></p>Stores the new checkbox state in the preference linked to the checkbox
     * and saves it.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean b) {
            // Changes are stored only while listenersEnabled is true; false means updateViews is
            // setting the state.
            if (listenersEnabled) {
                int resId = checkBox.getId();
                Logger2.debug("onCheckedChange() " +b);
                boolean value = b;
                // Assumes every checkbox ID maps to a BoolPref for the current display type; the
                // value goes to the current profile's preferences and is committed immediately.
                ProfilePrefs.BoolPref pref = (ProfilePrefs.BoolPref)
                        DisplaySettingsCopier.getPrefValue(resId, getDisplayType(currentProfile));
                pref.value = value;
                SharedPreferences.Editor prefsEditor = ProfilePrefs.getCurrentPrefs().edit();
                pref.save(prefsEditor);
                ProfilePrefs.commit2(prefsEditor);
                persistAndRefreshWidget();
                updateClockDisplay(currentProfile);
            }
        }
    };//new OnCheckedChangeListener


    /** Click listener for the color buttons: opens a {@link ColorPickerDialog} for the
     * color preference linked to the clicked button.
     */
  private final View.OnClickListener colorClickListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
          int buttonViewId = v.getId();
          int displayType = getDisplayType(currentProfile);
          ProfilePrefs.IntPref pref = (ProfilePrefs.IntPref)
                  DisplaySettingsCopier.getPrefValue(buttonViewId, displayType);
	      // The picker offers the clock_color_set palette and starts at the preference's current
	      // color.
	      int[] colorSet = getResources().getIntArray(R.array.clock_color_set);
          String title = v.getContentDescription().toString();
	      ColorPickerDialog cpd = new ColorPickerDialog(ClockSettingsActivity.this
	              , title
                  , colorSet
                  , pref.value);
          // The view ID rides along in the dialog so onDialogActionWithData can tell which button
          // and preference the chosen color belongs to.
          cpd.putInt("viewId", buttonViewId);
          cpd.listener = ClockSettingsActivity.this;
          // Alpha is offered only for the two gradient buttons and only when the display type is
          // not 2; e.g. the left gradient button under type 0 shows alpha, under type 2 it does
          // not.
          cpd.setShowAlpha((buttonViewId == R.id.prefclock_btnGradleft
                           || buttonViewId == R.id.prefclock_btnGradRight) && displayType != 2);
	      showDialog(cpd);
      }
  };


    // In response to a ColorPickerDialog exit with 'OK' action button click. Use the
    // calling view ID to determine which color variable is updated. THe ColorPickerDialog
    // updates its DCP_current_color value.
    @Override public final void onDialogAction(ButtonDialog dialog) { }


    /**
     * Receives the picker result: data carries the chosen color and the viewId stored in
     * colorClickListener. The button is tinted, the preference of the current display type saved,
     * then wear is refreshed and the preview redrawn.
     */
    @Override
    public final void onDialogActionWithData(ButtonDialog dialog, Bundle data) {
        int color = data.getInt("DCP_current_color");
        int buttonViewId = data.getInt("viewId");
        View widgetView = findViewById(buttonViewId);
        TintableImageView tintableImageView = (TintableImageView)widgetView;
        tintableImageView.setTintColor(color);
        ProfilePrefs.IntPref pref = (ProfilePrefs.IntPref)
                DisplaySettingsCopier.getPrefValue(buttonViewId, displayTypes[currentProfile]);
        pref.setAndSave(color);
        persistAndRefreshWidget();
        updateClockDisplay(currentProfile);
    }


    /**
     * Redraws the preview clock at index timerNo; called with currentProfile after every edit and
     * with each index by updateBitmaps.
     */
    protected abstract void updateClockDisplay(int timerNo);

    /* ******************* Slider Change Listener handling **************************/

    /** Change listener to handle user interaction with all sliders
     */
    @Override
    public final void onValueChanged(BaseSlider slider) {
        int resId = slider.getId();
        int value = slider.getValue();
        ProfilePrefs.IntPref pref = (ProfilePrefs.IntPref)
                DisplaySettingsCopier.getPrefValue(resId, displayTypes[currentProfile]);
        Logger2.debug("onValueChanged (slider) id:%d, value:%d > %s"
                , resId, value, pref.name());
        // Each step of a drag saves and redraws, but the wear broadcast waits for onStopTracking,
        // so one drag sends a single broadcast rather than one per step.
        pref.setAndSave(value);
        updateClockDisplay(currentProfile);
    }

    @Override public final void onStartTracking(BaseSlider slider) {
        // Only the gradient rotation slider hides the arcs, and the clock is redrawn at once so
        // the hidden arcs take effect during the drag.
        if (slider.getId() == R.id.prefclock_sliderGradRotation) {
            arcsVisible = false;
            updateClockDisplay(currentProfile);
        }
    }

    protected final int getDisplayType(int profileIndex) {
        return displayTypes[profileIndex];
    }

    @Override
    public final void onStopTracking(BaseSlider slider) {
        // Reset for any slider; only gradient rotation needs a redraw here, since the other slider
        // already redrew on each value change.
        arcsVisible = true;
        if (slider.getId() == R.id.prefclock_sliderGradRotation) {
            updateClockDisplay(currentProfile);
        }
        persistAndRefreshWidget();
    }


    /** Set the tint of the specified image button to its current preference value
     * @return The view object for the image button or null if none found for specified
     * resource ID
     */
    protected TintableImageView bindTintableImage(int resId) {
        // Returns null when the view or its preference is missing; bindImageButton checks for
        // that, while updateViews ignores the result.
        TintableImageView tintableImage = (TintableImageView)findViewById(resId);
        if (tintableImage == null) return null;
        
        ProfilePrefs.IntPref pref = ((ProfilePrefs.IntPref)DisplaySettingsCopier.getPrefValue(resId, displayTypes[currentProfile]));
        if (pref == null) return null;
        tintableImage.setTintColor(pref.value);
        
        // The wall color button and its icon appear only for display type 0; INVISIBLE keeps their
        // layout space.
        if (resId == R.id.prefclock_btnColWall) {
            int visibility = displayTypes[currentProfile] == 0
                    ? View.VISIBLE : View.INVISIBLE;
            tintableImage.setVisibility(visibility);
            findViewById(R.id.prefclock_icnColWall).setVisibility(visibility);
        }

        return tintableImage;
    }


    private View bindImageButton(int resId) {
        View view = bindTintableImage(resId);
        if (view == null) return null;
        view.setOnClickListener(colorClickListener);
        view.setOnLongClickListener(longClickListener);
        return view;
    }


    private View bindButton(int resId) {
        View view = findViewById(resId);
        view.setOnClickListener(copyPasteListener);
        view.setOnLongClickListener(longClickListener);
        return view;
    }

    
    private CheckBox createCheckBox(int resId) {
        CheckBox checkBox = (CheckBox)findViewById(resId);
        ProfilePrefs.BoolPref pref = (ProfilePrefs.BoolPref)
                DisplaySettingsCopier.getPrefValue(resId, displayTypes[currentProfile]);
        // Returns null if either the checkbox or its preference is missing; bindCheckBox
        // dereferences the result, so every ID bound in onCreate needs both.
        if (checkBox == null || pref == null) return null;
        checkBox.setChecked(pref.value);
        if (resId == R.id.prefclock_chkWidgetButtons) {
            boolean hideOption = displayTypes[currentProfile] == 0;
            // For type 0 the widget-buttons box is forced unchecked and hidden, but the stored
            // preference is untouched: in onCreate the listener is not attached yet, and
            // updateViews runs with listenersEnabled false.
            checkBox.setChecked(!hideOption && pref.value);
            checkBox.setVisibility(hideOption ? View.INVISIBLE : View.VISIBLE);
        } else if (resId == R.id.prefclock_chkBigClock
                || resId == R.id.prefclock_chkSecondHand
                || resId == R.id.prefclock_chkCountdown) {
            // For type 1 the big clock, second hand and countdown boxes are forced unchecked and
            // GONE, which removes them from the layout.
            boolean hideOption = displayTypes[currentProfile] == 1;
            checkBox.setChecked(!hideOption && pref.value);
            checkBox.setVisibility(hideOption ? View.GONE : View.VISIBLE);
        }
        return checkBox;
    }
    
    
    private CheckBox bindCheckBox(int resId) {
        CheckBox checkBox = createCheckBox(resId);
        // The listener is attached after createCheckBox sets the initial state, so that first
        // setChecked never saves anything.
        checkBox.setOnCheckedChangeListener(checkChangeListener);
        checkBox.setOnLongClickListener(longClickListener);
        return checkBox;
    }


    /**
     * Long-click handler showing the content description of the view as a help toast.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Every bound view needs a content description, which becomes the toast text; big
            // clock and widget buttons get an extra line from prefsOptionEffectNotDepicted.
            String ttText = v.getContentDescription().toString();
            int id = v.getId();
            if (id == R.id.prefclock_chkBigClock || id == R.id.prefclock_chkWidgetButtons) {
                ttText = ttText + "\n"
                        + getResources().getString(R.string.prefsOptionEffectNotDepicted);
            }
            Toast toast = Toast.makeText(getApplicationContext(), ttText, Toast.LENGTH_SHORT);
            toast.show();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    };


    /**
     * Optional hook, the first one run in onCreate, before setupTimes and setupSliders.
     */
    protected void initOptions() { }
    protected abstract void setupSliders();
    protected abstract void setupTimes();
    protected abstract void setupTexts();

    /** Update the sliders, color buttons and checkboxes so that they reflect the values of
     * the underlying preference data for the current display type.
     */
    protected final void updateViews() {
        // Of these IDs, only the two slider IDs set slider positions; every other ID is treated as
        // a color button and re-tinted.
        int[] buttonViewIds = DisplaySettingsCopier.sliderAndButtonIds;
        for (int resId : buttonViewIds) {
            switch (resId) {
                case R.id.prefclock_sliderRoundness:
                    ProfilePrefs.IntPref pref = (ProfilePrefs.IntPref)
                            DisplaySettingsCopier.getPrefValue(resId, displayTypes[currentProfile]);
                    roundnessSlider.setValue(pref.value);
                    break;
                case R.id.prefclock_sliderGradRotation:
                    pref = (ProfilePrefs.IntPref)
                            DisplaySettingsCopier.getPrefValue(resId, displayTypes[currentProfile]);
                    gradRotationSlider.setValue(pref.value);
                    break;
                default:
                    bindTintableImage(resId);
                    break;
            }
        }
        // First sets every checkbox from its preference; the four boxes below are then rebuilt and
        // their visibility overwritten.
        int[] idArray = DisplaySettingsCopier.checkboxIds;
        for (int resId : idArray)
            createCheckBox(resId);

        CheckBox ckboxx = createCheckBox(R.id.prefclock_chkBigClock);
        // This overrides createCheckBox: e.g. for type 2 createCheckBox leaves big clock VISIBLE,
        // then this line makes it INVISIBLE, because only type 0 shows it here.
        ckboxx.setVisibility(displayTypes[currentProfile] == 0
                ? View.VISIBLE : View.INVISIBLE);

        ckboxx = createCheckBox(R.id.prefclock_chkWidgetButtons);
        ckboxx.setVisibility(displayTypes[currentProfile] == 0
                ? View.INVISIBLE : View.VISIBLE);
        ckboxx = createCheckBox(R.id.prefclock_chkSecondHand);
        // Here type 1 hides second hand and countdown as INVISIBLE, replacing the GONE set by
        // createCheckBox.
        ckboxx.setVisibility(displayTypes[currentProfile] == 1
                ? View.INVISIBLE : View.VISIBLE);
        ckboxx = createCheckBox(R.id.prefclock_chkCountdown);
        ckboxx.setVisibility(displayTypes[currentProfile] == 1
                ? View.INVISIBLE : View.VISIBLE);
    }//updateViews()


    /** Render the contents of the clocks based on current preference settings and redraw
     * the clock views.
     */
    protected final void updateBitmaps() {
        // Indentation opened here is closed by outdent after the loop, so log lines of the redraws
        // nest under this one.
        Logger2.debugIndented(1, "update_bitmaps()");
        // Each index is passed as timerNo to updateClockDisplay.
        int numClocks = timerSets.length;
        for (int idx = 0; idx < numClocks; idx++)
            updateClockDisplay(idx);
        Logger2.outdent();
    }
 
    
    protected final void persistAndRefreshWidget() {
        // Only display type 2 does anything here; other types rely on each preference's own save
        // and on onPause.
        if (displayTypes[currentProfile] == 2) {
            ProfilePrefs.saveAll();
            WearBroadcaster.broadcastState2(this);
        }
    }

    
    /** Apply the display settings to the clock view and color its pomodoro, break and
     * long break arcs with the colors of the given profile's display type
     */
    protected final void applyTimerColors(int timerNo, AnalogClockView clockView) {
        DisplaySettingsCopier.updateFaceRenderer(clockView);
        int[] arcButtonIds = {R.id.prefclock_btnPom, R.id.prefclock_btnBreak, R.id.prefclock_btnLBreak};
        for (int resId : arcButtonIds) {
            ProfilePrefs.IntPref pref = (ProfilePrefs.IntPref)
                    DisplaySettingsCopier.getPrefValue(resId, displayTypes[timerNo]);
            switch (resId) {
                case R.id.prefclock_btnPom:
                    clockView.pomodoroArc.setColor(pref.value);
                    break;
                case R.id.prefclock_btnBreak:
                    clockView.breakArc.setColor(pref.value);
                    break;
                case R.id.prefclock_btnLBreak:
                    // the long break arc is created on first use
                    if (clockView.longBreakArc == null) {
                        clockView.longBreakArc = new ClockArc(clockView.context);
                        clockView.longBreakArc.visible = true;
                        clockView.longBreakArc.secondary = true;
                    }
                    clockView.longBreakArc.setColor(pref.value);
                    clockView.longBreakArc.setTimeSpan(timeTenThirty, timeTenFortyFive);
                    break;
            }
        }
        // arcs are hidden while the gradient rotation slider is tracked
        clockView.pomodoroArc.visible = arcsVisible;
        clockView.breakArc.visible = arcsVisible;
        ClockArc longBreakArc = clockView.longBreakArc;
        if (longBreakArc != null) {
            longBreakArc.visible = arcsVisible;
        }
    }

    /** Set the time spans of the pomodoro and break arcs of the clock view and show them
     */
    protected final void applyTimerSettings(AnalogClockView clockView) {
        // Pomodoro runs 9:50–10:15 and break 10:15–10:20; both are shown, but if applyTimerColors
        // runs afterwards, arcsVisible decides their visibility.
        ClockArc pomodoroArc = clockView.pomodoroArc;
        pomodoroArc.setTimeSpan(timeNineFifty, timeTenFifteen);
        pomodoroArc.visible = true;
        ClockArc breakArc = clockView.breakArc;
        breakArc.setTimeSpan(timeTenFifteenAlt, timeTenTwenty);
        breakArc.visible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debugIndented(1, "onCreate()");
        super.onCreate(savedInstanceState);
        
        // Opens the active profile's preferences only when none are open yet; onResume repeats the
        // same check.
        if (ProfilePrefs.getPrefs() == null) {
            ProfilePrefs.openPrefs(GlobalSettings.getActiveProfileName());
            ProfilePrefs.loadAll();
        }

        // baseTime is 10:09:37 on the calendar's date, kept in milliseconds.
        Calendar calendar = DateUtils.newCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 9);
        calendar.set(Calendar.SECOND, 37);
        baseTime = calendar.getTimeInMillis();

        // The calendar is reused, so the seconds cleared here stay 0 for the later times; e.g.
        // setting only the hour and minute next yields 10:15:00.
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 50);
        calendar.set(Calendar.SECOND, 0);
        timeNineFifty = calendar.getTimeInMillis() / 1000;
        
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 15);
        timeTenFifteen = calendar.getTimeInMillis() / 1000;
        timeTenFifteenAlt = calendar.getTimeInMillis() / 1000;

        calendar.set(Calendar.MINUTE, 20);
        timeTenTwenty = calendar.getTimeInMillis() / 1000;
        
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        timeTenThirty = calendar.getTimeInMillis() / 1000;
        
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 45);
        calendar.set(Calendar.SECOND, 0);
        timeTenFortyFive = calendar.getTimeInMillis() / 1000;

        // The hooks run before any control is looked up, so their work must not depend on the
        // sliders or buttons bound below.
        initOptions();
        setupTimes();
        setupSliders();

        // resolve & initialize the control components
        wallColor = getResources().getColor(R.color.colorVoile);

        // get sliders and assign listeners to them
        roundnessSlider = (BaseSlider)findViewById(R.id.prefclock_sliderRoundness);
        roundnessSlider.setOnSliderChangeListener(this);
        gradRotationSlider = (BaseSlider)findViewById(R.id.prefclock_sliderGradRotation);
        gradRotationSlider.setOnSliderChangeListener(this);
        
        // get the buttons/icons and bind them to color picker dialogs with color list
        bindImageButton(R.id.prefclock_btnColWall);
        bindImageButton(R.id.prefclock_btnGradleft);
        bindImageButton(R.id.prefclock_btnGradRight);
        bindImageButton(R.id.prefclock_btnPom);
        bindImageButton(R.id.prefclock_btnBreak);
        bindImageButton(R.id.prefclock_btnLBreak);
        
        // bind the various options checkboxes
        bindCheckBox(R.id.prefclock_chkBigClock);
        bindCheckBox(R.id.prefclock_chkReflect);
        bindCheckBox(R.id.prefclock_chkRim);
        bindCheckBox(R.id.prefclock_chkMarks15);
        bindCheckBox(R.id.prefclock_chkMarks5);
        bindCheckBox(R.id.prefclock_chkMarks1);
        bindCheckBox(R.id.prefclock_chkShadows);
        bindCheckBox(R.id.prefclock_chkFollowingTimer);
        bindCheckBox(R.id.prefclock_chkBuoys);
        bindCheckBox(R.id.prefclock_chkSecondHand);
        bindCheckBox(R.id.prefclock_chkCountdown);
        bindCheckBox(R.id.prefclock_chkWidgetButtons);

        // bind the copy & paste buttons
        bindButton(R.id.prefclock_btnCopySettings);
        bindButton(R.id.prefclock_btnPasteSettings);

        Logger2.outdent();
    }//onCreate()
    

    /**
     * Saves all preferences, refreshes wear for type 2, then asks the home screen widget to update
     * with the new settings.
     */
    @Override protected void onPause() {
        Logger2.debugIndented(1, "onPause()");
        super.onPause();
        ProfilePrefs.saveAll();
        persistAndRefreshWidget();
        TomatoWidget.sendUpdateBroadcast();
        Logger2.outdent();
    }

    
    @Override
    protected void onResume() {
        Logger2.debugIndented(1, "onResume()");
        super.onResume();

        if (ProfilePrefs.getPrefs() == null) {
            ProfilePrefs.openPrefs(GlobalSettings.getActiveProfileName());
            ProfilePrefs.loadAll();
        }

        // Paste stays hidden until a copy has happened; GONE removes it from the layout.
        findViewById(R.id.prefclock_btnPasteSettings).setVisibility(
                DisplaySettingsCopier.settingsCopied ?
                View.VISIBLE : View.GONE);

        setupTexts();
        // The controls are filled from preferences with listeners off so this does not write
        // anything back, then every preview clock is redrawn.
        listenersEnabled = false;
        updateViews();
        listenersEnabled = true;
        updateBitmaps();
        Logger2.outdent();
    } // onResume()


}

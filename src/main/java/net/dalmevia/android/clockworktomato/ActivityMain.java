/*
 * Runs the main clock screen of a pomodoro timer: it binds the buttons and clock view, applies
 * settings from AppData to the layout and background, and passes button presses, dialog picks and
 * profile changes on to the shared PomodoroTimer. Each control action calls resetUiState, which
 * stamps the time of the last action and shows all controls again. Each redraw runs
 * checkIdleTimeouts, which uses that stamp to drop the screen-on flag, hide controls, go immersive
 * and dim in steps as idle time grows. onResume reloads preferences, rebuilds the layout and
 * starts refreshTask on the Handler; onPause dismisses dialogs, cancels refreshTask and undoes the
 * idle steps.
 */
package net.dalmevia.android.clockworktomato;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

import net.dalmevia.android.clockworktomato.colorpicker.ColorChangeListener;
import net.dalmevia.android.clockworktomato.dialogs.DialogHelper;
import net.dalmevia.android.clockworktomato.dialogs.OnItemSelectedListener;
import net.dalmevia.android.clockworktomato.dialogs.OnPickerRequestedListener;
import net.dalmevia.android.clockworktomato.dialogs.OnProfileSelectedListener;
import net.dalmevia.android.clockworktomato.dialogs.PickerDialog;
import net.dalmevia.android.clockworktomato.dialogs.PopupDialog;
import net.dalmevia.android.clockworktomato.widgets.ClockView;
import net.dalmevia.utils.SystemUiHelper;

public class ActivityMain extends Activity implements OnPickerRequestedListener, OnItemSelectedListener,
        OnProfileSelectedListener, ColorChangeListener {
    /**
     * Idle thresholds in milliseconds, measured from lastActionTime. In time order: screen-on
     * release at 3 s, hide controls at 15 s, immersive at 16 s, dim at 17 s.
     */
    private static final int IDLE_TIMEOUT_SCREEN = 3000;
    private static final int IDLE_TIMEOUT_DIM_SCREEN = 17000;
    private static final int IDLE_TIMEOUT_HIDE_CONTROLS = 15000;
    private static final int IDLE_TIMEOUT_IMMERSIVE_TIMEOUT = 16000;
    private ImageView btnProfile;
    private ImageView btnPreferences;
    private ImageView btnStartTimer;
    private ImageView btnStopTimer;
    private ImageView btnStats;
    private ImageView btnSkipInterval;
    private ClockView clockView;
    private LinearLayout layoutProfileAndPref;
    /**
     * Locale most recently forced by applyLocale; it stays null until a change is first needed.
     */
    private Locale savedLocale = null;
    Handler handler = new Handler();
    long lastTick = 0;
    private Window window;
    TransitionDrawable transitionBackground;
    boolean transitioning = false;
    private BitmapDrawable bitmapBackground;
    Context appContext;
    /**
     * Shared timer from AppData.getTimer(). All start, stop, skip and pause requests from this
     * screen go through it.
     */
    private PomodoroTimer timerController;
    // IDLE CONTROLS TIMEOUTS
    private long lastActionTime;
    /**
     * These three flags record which idle steps have already run, so that checkIdleTimeouts
     * applies each step once. resetUiState and onPause clear them.
     */
    private boolean dimmed;
    private boolean controlsHidden;
    private boolean immersiveMode;
    private final float smallClockScale = 0.72f;
    private final float largeClockScale = 0.92f;
    /**
     * Placeholder until bindViews sets it to the shorter screen side in pixels. It is used both as
     * the clock base size and as the gradient radius.
     */
    private float clockSize = 240.0f;
    private boolean screenOnFlag;
    private PopupDialog popupDialog;
    private PickerDialog pickerDialog;

    /**
     * A fade-in plays only when the view was INVISIBLE, and a fade-out only when it was VISIBLE.
     * Repeated calls with the same value therefore start no new animation, and a GONE view appears
     * without fading.
     */
    private void setViewVisible(View v, boolean visible) {
        if (visible) {
            if (v.getVisibility() == View.INVISIBLE) {
                v.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            }
            v.setVisibility(View.VISIBLE);
            return;
        }
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Like setViewVisible, but with useGone the view is removed from layout with no fade-out
     * animation.
     */
    private void setViewVisibleOrGone(View v, boolean visible, boolean useGone) {
        if (visible) {
            if (v.getVisibility() == View.INVISIBLE) {
                v.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            }
            v.setVisibility(View.VISIBLE);
            return;
        }
        if (v.getVisibility() == View.VISIBLE && !useGone) {
            v.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        v.setVisibility(useGone ? View.GONE : View.INVISIBLE);
    }

	/**
	 * Toggles a window flag and hides or shows the system bars through SystemUiHelper on the decor
	 * view. Calling it with false reverses both steps made by calling it with true.
	 */
	private void setImmersive(boolean isOn) {
        if (isOn) {
            getWindow().setFlags(1024, 1024);
            final View decorView = getWindow().getDecorView();
            SystemUiHelper.getInstance().hideSystemUi(decorView);
        } else {
            getWindow().clearFlags(1024);
            final View decorView = getWindow().getDecorView();
            SystemUiHelper.getInstance().showSystemUi(decorView);
        }
    }

    private void onProfileIndexChanged(int newIndex) {
    }

	/**
	 * Must run after setContentView. It casts the mainLayout background to a LayerDrawable whose
	 * layer 0 is a TransitionDrawable of two GradientDrawables and whose layer 1 is a
	 * BitmapDrawable; any other layer-list shape throws ClassCastException.
	 */
	private void bindViews() {
        clockView = (ClockView) this.findViewById(R.id.clock);
        btnPreferences = (ImageView) this.findViewById(R.id.btn_config);
        btnSkipInterval = (ImageView) this.findViewById(R.id.btn_skip);
        btnStartTimer = (ImageView) this.findViewById(R.id.btn_start);
        btnStopTimer = (ImageView) this.findViewById(R.id.btn_stop);
        btnStats = (ImageView) this.findViewById(R.id.btn_stats);
        layoutProfileAndPref = (LinearLayout) this.findViewById(R.id.lyt_profile_and_pref);
        layoutProfileAndPref.setBackgroundColor(0);
        btnProfile = (ImageView) this.findViewById(R.id.btn_profile);
        btnProfile.setVisibility(View.GONE);
        btnPreferences.setOnClickListener(new PreferencesClickListener(this));
        btnSkipInterval.setOnClickListener(new SkipClickListener(this));
        btnStartTimer.setOnClickListener(new StartClickListener(this));
        btnStopTimer.setOnClickListener(new StopClickListener(this));
        btnStats.setOnClickListener(new StatsClickListener(this));
        btnPreferences.setOnLongClickListener(longClickListener);
        btnStartTimer.setOnLongClickListener(longClickListener);
        btnSkipInterval.setOnLongClickListener(longClickListener);
        btnStopTimer.setOnLongClickListener(longClickListener);
        btnStats.setOnLongClickListener(longClickListener);
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float height = metrics.heightPixels;
        final float width = metrics.widthPixels;
        // Takes the shorter screen side so the clock fits both orientations. For example,
        // 1080x1920 gives 1080.
        this.clockSize = (height > width) ? width : height;
        final View mainLayout = this.findViewById(R.id.mainLayout);
        final LayerDrawable backgroundLayers = (LayerDrawable) mainLayout.getBackground();
        this.transitionBackground = (TransitionDrawable) backgroundLayers.getDrawable(0);
        this.bitmapBackground = (BitmapDrawable) backgroundLayers.getDrawable(1);
        this.bitmapBackground.setColorFilter(AppData.backgroundColor, PorterDuff.Mode.MULTIPLY);
        // Both gradients of the transition are centred slightly below middle and sized to
        // clockSize, so the crossfade between them stays aligned.
        for (int i = 0; i < 2; ++i) {
            final GradientDrawable grad = (GradientDrawable) this.transitionBackground.getDrawable(i);
            grad.setGradientCenter(0.5f, 0.59f);
            grad.setGradientRadius(this.clockSize);
            grad.invalidateSelf();
        }
        this.transitionBackground.setCrossFadeEnabled(true);
        // resetTransition shows the first gradient, which matches transitioning being false.
        this.transitionBackground.resetTransition();
        this.transitioning = false;
    }

    private void loadSettings() {
        AppData.loadPreferences();
        AppData.updateProfile();
    }

    /**
     * Each click action below first checks suppressClick; when it is set, that one click is
     * swallowed and the flag is cleared. Otherwise the idle state is reset before the action runs.
     */
    final void openPreferences() {
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        resetUiState();
        startActivity(new Intent().setClass(this, ActivityPreferences.class));
    }

    final void startTimer() {
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        resetUiState();
        timerController.start(true);
    }

    final void skipTimer() {
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        resetUiState();
        timerController.skip();
    }

    final void stopTimer() {
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        resetUiState();
        timerController.stop(true);
    }

    final void openStats() {
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        resetUiState();
        startActivity(new Intent().setClass(this, ActivityStats.class));
    }

    /**
     * applyLocale runs first because it may finish and restart the activity. layoutUpdated is set
     * before updateLayout re-applies every appearance setting.
     */
    private void resetTimerState() {
        applyLocale();
        btnStartTimer.setImageResource(DialogHelper.getStartIcon());
        timerController.reloadSettings();
        timerController.refresh();
        AppData.layoutUpdated = true;
        updateLayout();
    }

    /**
     * When hiding is enabled and the controls are currently hidden, the buttons are left alone so
     * a refresh does not bring them back.
     */
    final void updateClockView() {
        final boolean timerActive = AppData.timerState != TimerState.STOPPED;
        if (!AppData.hideControlsEnabled || !controlsHidden) {
        	setViewVisible(btnStopTimer, timerActive);
        	setViewVisible(btnStartTimer, !timerActive);
            setViewVisible(btnSkipInterval, timerActive);
        }
        this.clockView.pause();
        this.clockView.setCountdownEnd(AppData.quadrantEnd);
        this.clockView.setQuadrantVisible(timerActive);
        this.clockView.setQuadrantAngles(AppData.quadrantStart, AppData.quadrantEnd);
        this.clockView.setQuadrantColor(AppData.getQuadrantColor());
        this.clockView.setNextQStartAngle(AppData.getNextQStartAngle());
        this.clockView.setNextQEndAngle(AppData.getNextQEndAngle());
        this.clockView.setNextQColor(AppData.getNextQColor());
        this.clockView.resume();
        this.redrawClock();
    }

    /**
     * Every redraw also moves the idle state machine forward, so idle steps happen only as often
     * as redraws.
     */
    final void redrawClock() {
        this.checkIdleTimeouts();
        this.clockView.setCountdownEnabled(AppData.countdownEnabled, false);
        this.clockView.invalidate();
    }

	/**
	 * Unlike updateClockView, button visibility is set directly here with no fade, since this is a
	 * full rebuild.
	 */
	private void updateLayout() {
        GradientDrawable grad = (GradientDrawable) this.transitionBackground.getDrawable(0);
        grad.setColorFilter(AppData.backgroundColor, PorterDuff.Mode.MULTIPLY);
        grad.invalidateSelf();
        this.bitmapBackground.setColorFilter(AppData.backgroundColor, PorterDuff.Mode.MULTIPLY);
        this.bitmapBackground.invalidateSelf();
        boolean timerActive = AppData.timerState != TimerState.STOPPED;
        btnStopTimer.setVisibility(timerActive ? View.VISIBLE : View.INVISIBLE);
        btnStartTimer.setVisibility(timerActive ? View.INVISIBLE : View.VISIBLE);
        btnSkipInterval.setVisibility(timerActive ? View.VISIBLE : View.INVISIBLE);
        final ViewGroup.LayoutParams clockParams = this.clockView.getLayoutParams();
        // The side length is scale times clockSize, truncated. With clockSize 1080, a large clock
        // is (int) 993.6 = 993 pixels and a small one is 777.
        clockParams.width = clockParams.height = (int)((AppData.largeClock ? largeClockScale : smallClockScale) * this.clockSize);
        this.clockView.setLayoutParams(clockParams);
        this.clockView.pause();
        this.clockView.setGradientColors(AppData.gradientStartColor, AppData.gradientEndColor);
        this.clockView.setNextQVisible(AppData.showNextQuadrant && !AppData.hideNextQuadrant);
        this.clockView.setNextQFill(AppData.fillNextQuadrant);
        this.clockView.setCountdownShow(AppData.showCountdown);
        this.clockView.setShowSecondHand(AppData.showSecondHand);
        this.clockView.setTicksVisible(AppData.showHourTicks, AppData.showMinuteTicks, AppData.showQuarterTicks,
                AppData.showHourNumbers, AppData.showMinuteNumbers);
        this.clockView.setShowShadows(AppData.showShadows);
        this.clockView.setCountdownStyle(true, AppData.countdownStyle);
        this.clockView.resume();
        this.clockView.invalidate();
        // This ends by resetting idle state, refreshing the clock, and setting the window flags
        // again, which checkIdleTimeouts may later release.
        this.resetUiState();
        this.updateClockView();
        this.addDisplayFlags();
        this.keepScreenOn();
    }

    private void addDisplayFlags() {
        this.window.addFlags(0x680000);
    }

	private void keepScreenOn() {
        this.window.addFlags(128);
        this.screenOnFlag = true;
    }

	/**
	 * Clears the flag only if keepScreenOn set it, so repeated idle checks do nothing after the
	 * first.
	 */
	private void releaseScreenOn() {
        if (this.screenOnFlag) {
            this.window.clearFlags(128);
            this.screenOnFlag = false;
        }
    }

    /**
     * Jumps to the second gradient within 1 ms, then reverses to the first over 250 ms, giving a
     * brief crossfade flash.
     */
    final void startTransition() {
        this.transitionBackground.startTransition(1);
        this.transitionBackground.reverseTransition(250);
        this.transitioning = true;
    }

    /**
     * The target is English when forceEnglish is set, and otherwise the system language. Only a
     * difference in language code causes a change, which updates the default locale and
     * configuration and then restarts the activity so the resources reload.
     */
    private void applyLocale() {
        boolean newLocale = false;
        Resources resources = this.getBaseContext().getResources();
        Configuration config = resources.getConfiguration();
        if (AppData.forceEnglish) {

        	if (!config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            	savedLocale = Locale.ENGLISH;
            	newLocale = true;
            }
        } else {
        	String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            if (!config.locale.getLanguage().equals(lang)) {
            	savedLocale = new Locale(lang);
                newLocale = true;
            }
        }
        if (newLocale) {
            Locale.setDefault(savedLocale);
            config.locale = savedLocale;
            resources.updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
            this.restartActivity();
        }
    }

    /**
     * finish comes before the new start, so the restarted instance replaces this one rather than
     * stacking on top of it.
     */
    private void restartActivity() {
        finish();
        startActivity(new Intent(this, ActivityMain.class));
    }

    /**
     * One-shot flag checked and cleared by each click action; while it is set, the next click is
     * ignored.
     */
    boolean suppressClick = false;

    View.OnLongClickListener longClickListener = new ButtonLongClickListener(this);
    private Dialog dialog;

    /**
     * Cancels any queued refreshTask before showing the picker. The picker reports back through
     * onItemSelected, because this activity is its listener.
     */
    @Override
    public void onPickerRequested() {
        this.resetUiState();
        handler.removeCallbacks(refreshTask);
        pickerDialog = new PickerDialog(this, DialogHelper.getEntries(this));
        pickerDialog.setListener(this);
        pickerDialog.show();
    }

    /**
     * In WindowManager.LayoutParams, a negative value such as -1 returns control to the system
     * brightness, and 0 to 1 overrides it.
     */
    public void setScreenBrightness(final float brightnessValue) {
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightnessValue;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onColorChanged(int which) {
        resetUiState();
        handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    /**
     * For this particular which value, option 0 restores the default profile, and any other option
     * applies ProfileSettings.presets at that index. The index must be within the array bounds.
     */
    @Override
    public void onItemSelected(int which, int selectedItem, int selectedOption) {
        if (which == 305135634) {
            if (selectedOption == 0) {
                ProfileSettings.restoreProfile(ProfileSettings.getDefaultProfile());
            }
            else {
                ProfileSettings.applyPreset(ProfileSettings.presets[selectedOption], ProfileSettings.getCurrentProfile());
                onProfileIndexChanged(selectedOption);
            }
        }
        // The selection is stored in AppData and also committed synchronously to preferences, so
        // it survives a restart even if the activity is killed straight away.
        AppData.selectedItem = selectedItem;
        final SharedPreferences.Editor editor = ProfileSettings.getEditor();
        ProfileSettings.putSelectedItem(editor, selectedItem);
        editor.commit();
        AppData.updateProfile();
        resetTimerState();
        handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    /**
     * Pause state is read before switching, so the branch below compares the new profile's
     * pauseEnabled with what the old profile was doing.
     */
    @Override
    public void onProfileSelected(String key) {
        final boolean timerPaused = timerController.isPaused();
        ProfileSettings.selectProfile(key);
        resetTimerState();
        PomodoroTimer.onProfileChanged();
        // Only a running pomodoro is adjusted. If the new profile allows pauses and the timer was
        // running, it is paused; if it forbids pauses and the timer was paused, the pause is
        // cleared and the timer resumes.
        if (AppData.timerState != TimerState.STOPPED && AppData.timerMode == TimerMode.POMODORO) {
            if (AppData.pauseEnabled) {
                if (!timerPaused) {
                    timerController.pause(true, true);
                }
            }
            else {
                if (timerPaused) {
                    timerController.clearPause();
                    timerController.resume(true, true);
                }
            }
        }
        resetUiState();
        handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    /**
     * Called on every user action. It restarts the idle clock, brings back the matching start or
     * stop and skip buttons with preferences and stats, leaves immersive mode, and, if dimming is
     * enabled, restores system brightness.
     */
    public void resetUiState() {
        lastActionTime = System.currentTimeMillis();
        boolean timerActive = AppData.timerState != TimerState.STOPPED;
        setViewVisible(this.btnStopTimer, timerActive);
        setViewVisible(this.btnStartTimer, !timerActive);
        setViewVisible(this.btnSkipInterval, timerActive);
        controlsHidden = false;
        setViewVisibleOrGone(btnPreferences, true, false);
        setViewVisibleOrGone(btnStats, true, false);
        setImmersive(false);
        immersiveMode = false;
        clockView.resumed = true;
        if (AppData.dimIdleScreen) {
            setScreenBrightness(-1f);
            dimmed = false;
        }
    }

    /**
     * Each step is guarded by its flag, so it fires once per idle period. For example, after 15.5
     * s idle the screen-on flag is released and the controls are hidden, but immersive mode (16 s)
     * and dimming (17 s) have not yet run.
     */
    public void checkIdleTimeouts() {
        long idleTime = System.currentTimeMillis() - lastActionTime;
        if (idleTime > IDLE_TIMEOUT_SCREEN && !AppData.alwaysScreenOn) {
            releaseScreenOn();
        }
        if (idleTime > IDLE_TIMEOUT_DIM_SCREEN && AppData.dimIdleScreen && !dimmed) {
            // 3/255 is about 0.012, close to the lowest brightness the override allows.
            setScreenBrightness(3 / 255f);
            dimmed = true;
        }
        if (idleTime > IDLE_TIMEOUT_HIDE_CONTROLS && AppData.hideControlsEnabled && !controlsHidden) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            }
            setViewVisibleOrGone(this.btnStopTimer, false, false);
            setViewVisibleOrGone(this.btnStartTimer, false, false);
            setViewVisibleOrGone(this.btnSkipInterval, false, false);
            setViewVisibleOrGone(btnPreferences, false, false);
            setViewVisibleOrGone(btnStats, false, false);
            clockView.resumed = true;
            controlsHidden = true;
        }
        if (idleTime > IDLE_TIMEOUT_IMMERSIVE_TIMEOUT && AppData.immersiveEnabled && !immersiveMode) {
            setImmersive(true);
            immersiveMode = true;
        }
    }

    /**
     * Runnable behind the clock refresh. Callers always remove pending posts of it from handler
     * before running it directly, so a queued run never overlaps the immediate one.
     */
    private Runnable refreshTask = new ClockRefreshRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a launcher MAIN intent reaches a task that already has this app below, this
        // instance finishes at once, so the existing screen shows instead of a second copy.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        appContext = AppData.getContext();
        this.timerController = AppData.getTimer();
        this.window = this.getWindow();
        // The window format is set before setContentView so the gradient background draws in
        // 32-bit colour.
        this.window.setFormat(PixelFormat.RGBA_8888);
        this.setContentView(R.layout.activity_main);
        this.bindViews();
    }

    /**
     * The menu key acts like the preferences button, including the suppressClick check. Any other
     * key resets idle state and then gets default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openPreferences();
            retValue = true;
        }
        else {
            resetUiState();
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Dialogs are dismissed so none stays attached to a paused window. The idle flags are cleared
     * so every idle step can fire again after onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (popupDialog != null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        handler.removeCallbacks(refreshTask);
        setScreenBrightness(-1f);
        dimmed = false;
        controlsHidden = false;
        immersiveMode = false;
    }

    /**
     * Reloads preferences, rebuilds the timer and layout, then restarts refreshTask, dropping any
     * copy still queued.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        resetTimerState();
        handler.removeCallbacks(refreshTask);
        refreshTask.run();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Timer data is saved each time the screen stops being visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppData.getDataStore().save();
    }

    /**
     * Touches are consumed while controls are hidden or the screen is dimmed, so a tap that wakes
     * the screen does not also reach the views underneath. Masking with ACTION_MASK removes
     * pointer-index bits so that ACTION_UP matches; lifting a finger ends the idle state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        if (controlsHidden || dimmed) {
            retValue = true;
        }
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            resetUiState();
        }
        return retValue ? true : super.onTouchEvent(event);
    }

    @Override
    protected void onUserLeaveHint() {
        resetUiState();
        super.onUserLeaveHint();
    }
}

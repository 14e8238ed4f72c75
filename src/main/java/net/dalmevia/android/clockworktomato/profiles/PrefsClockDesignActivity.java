/*
 * Edits clock appearance settings for either the app clock or the widget, chosen by two radio
 * buttons. getPreference maps each colour button or checkbox id to its setting object for a mode,
 * and the refresh and setup methods copy those settings into the views, with listeners attached in
 * initUi. Two ClockView previews render a fixed sample time into bitmaps used as the radios'
 * bottom drawables, and updateBitmaps redraws them, putting the full-size one under the selected
 * radio. onCreate finds the radios, builds the previews and binds the controls in that order;
 * onResume draws the first previews.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.dialogs.SettingsStore;
import net.dalmevia.android.clockworktomato.time.CalendarProvider;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.clockworktomato.widgets.ClockView;
import net.dalmevia.android.lib.colorwidgets.TintableImageView;
import net.dalmevia.utils.DebugLog;

public class PrefsClockDesignActivity extends Activity
{
    private final String logTag = "ClockPrefsActivity";
    /**
     * True while the app clock radio is checked; initUi, refreshCheckBoxes and updateBitmaps each
     * re-read it from the radio before using it.
     */
    boolean mAppMode;
    /**
     * Mode for which the radio drawables were last assigned; updateBitmaps reassigns them only
     * when this differs from mAppMode.
     */
    private boolean mLastAppMode;
    /**
     * Dismissed and cleared in onPause when non-null.
     */
    SettingsStore mDialog;

    /**
     * getPreference() returns the Preference related to each UI Element,
     * either the app clock's or the widget's one depending on the mode.
     *
     * @param viewId the res Id of the view related to the target Preference.
     * @param app_mode true for the app clock's Preference, false for the widget's.
     */
    public static Object getPreference(int viewId, boolean app_mode)
    {
        // Ids not listed fall through to null, so callers that cast the result must pass only
        // mapped ids. Six ids ignore app_mode and return the same setting in both modes: wall
        // colour, big clock, following timer, countdown, second hand and widget buttons.
        switch (viewId) {
            case R.id.prefclock_btnGradleft:
                return app_mode ? ColorSettings.mColorClockLeft : ColorSettings.mWidgetColorLeft;
            case R.id.prefclock_btnGradRight:
                return app_mode ? ColorSettings.mColorClockRight : ColorSettings.mWidgetColorRight;
            case R.id.prefclock_btnColWall:
                return ColorSettings.mColorWall;
            case R.id.prefclock_btnBreak:
                return app_mode ? ColorSettings.mColorBreak : ColorSettings.mColorWidgetBreak;
            case R.id.prefclock_btnLBreak:
                return app_mode ? ColorSettings.mColorLongBreak : ColorSettings.mColorWidgetLongBreak;
            case R.id.prefclock_btnPom:
                return app_mode ? ColorSettings.mColorPomodoro : ColorSettings.mColorWidgetPomodoro;
            case R.id.prefclock_chkBigClock:
                return ToggleSettings.mShowBigClock;
            case R.id.prefclock_chkFollowingTimer:
                return ToggleSettings.mShowNextTimer;
            case R.id.prefclock_chkCountdown:
                return ToggleSettings.mShowCountdown;
            case R.id.prefclock_chkMarks15:
                return app_mode ? ToggleSettings.mClockShow15mn : ToggleSettings.mWidgetShow15mn;
            case R.id.prefclock_chkMarks5:
                return app_mode ? ToggleSettings.mClockShow5mn : ToggleSettings.mWidgetShow5mn;
            case R.id.prefclock_chkMarks1:
                return app_mode ? ToggleSettings.mClockShow1mn : ToggleSettings.mWidgetShow1mn;
            case R.id.prefclock_chkBuoys:
                return app_mode ? ToggleSettings.mClockShowBuoys : ToggleSettings.mWidgetShowBuoys;
            case R.id.prefclock_chkShadows:
                return app_mode ? ToggleSettings.mClockShowShadows : ToggleSettings.mWidgetShowShadows;
            case R.id.prefclock_chkSecondHand:
                return ToggleSettings.mShowSecondHand;
            case R.id.prefclock_chkReflect:
                return app_mode ? ToggleSettings.mClockShowReflect : ToggleSettings.mWidgetShowReflect;
            case R.id.prefclock_chkRim:
                return app_mode ? ToggleSettings.mClockShowFrame : ToggleSettings.mWidgetShowFrame;
            case R.id.prefclock_chkWidgetButtons:
                return ToggleSettings.mWidgetShowControls;
        }
        return null;
    }

    /**
     * Sample instants for the previews: mClockTime is in milliseconds for render, while mStartTime
     * and mTapTime are in seconds for setLongBreakQuadrant.
     */
    private long mClockTime, mStartTime, mTapTime;
    /**
     * mBackgroundColor is the translucent overlay drawn over the small preview; mClockViewDim is
     * the side in pixels of the large preview bitmap, the small one being half of it.
     */
    private int mBackgroundColor, mClockViewDim;

    /**
     * mClockView draws into mClockCanvas, whose bitmap backs mClockIcon at full size;
     * mWidgetClockView draws into mWidgetCanvas and mWidgetIcon at half size.
     */
    private ClockView mClockView, mWidgetClockView;
    private Canvas mClockCanvas, mWidgetCanvas;
    private BitmapDrawable mClockIcon, mWidgetIcon;
    private RadioButton mClockRadio, mWidgetRadio;

    /**
     * Reused to fill the wall colour behind whichever preview shows the app clock settings.
     */
    final Paint mPaint = new Paint();
    boolean mFirstUpdate = true;

    /**
     * Tints the button with the colour setting for the current mode; the cast means viewId must
     * map to a ColorSettings. Returns the view so bindColorButton can attach listeners.
     */
    private TintableImageView refreshColorButton(int viewId) {
        TintableImageView v = (TintableImageView) findViewById(viewId);
        v.setTintColor(((ColorSettings)getPreference(viewId,mAppMode)).getInt());
        if (viewId == R.id.prefclock_btnColWall) {
            // The wall colour has no widget variant, so in widget mode its button and icon become
            // INVISIBLE, which keeps their layout space.
            int vis = mAppMode ? View.VISIBLE : View.INVISIBLE;
            v.setVisibility(vis);
            findViewById(R.id.prefclock_icnColWall).setVisibility(vis);
        }
        return v;
    }

    private void initUi()
    {
        DebugLog.log(logTag,"init_UI()");
        // The radio must already be found in onCreate, and the mode is read before any control is
        // filled, because every setup call picks settings through mAppMode.
        mAppMode = mClockRadio.isChecked();
        bindColorButton(R.id.prefclock_btnColWall);
        bindColorButton(R.id.prefclock_btnGradleft);
        bindColorButton(R.id.prefclock_btnGradRight);
        bindColorButton(R.id.prefclock_btnPom);
        bindColorButton(R.id.prefclock_btnBreak);
        bindColorButton(R.id.prefclock_btnLBreak);

        setupCheckBoxListeners(R.id.prefclock_chkBigClock);
        setupCheckBoxListeners(R.id.prefclock_chkReflect);
        setupCheckBoxListeners(R.id.prefclock_chkRim);
        setupCheckBoxListeners(R.id.prefclock_chkMarks15);
        setupCheckBoxListeners(R.id.prefclock_chkMarks5);
        setupCheckBoxListeners(R.id.prefclock_chkMarks1);
        setupCheckBoxListeners(R.id.prefclock_chkShadows);
        setupCheckBoxListeners(R.id.prefclock_chkFollowingTimer);
        setupCheckBoxListeners(R.id.prefclock_chkBuoys);
        setupCheckBoxListeners(R.id.prefclock_chkSecondHand);
        setupCheckBoxListeners(R.id.prefclock_chkCountdown);
        setupCheckBoxListeners(R.id.prefclock_chkWidgetButtons);

        bindSettingsButton(R.id.prefclock_btnCopySettings);
        bindSettingsButton(R.id.prefclock_btnPasteSettings);

        ((RadioGroup) findViewById(R.id.prefclock_radioGroup)).setOnCheckedChangeListener(new RadioCheckedListener(this));
        // GONE removes the paste button from the layout when ClipboardSupport.canPaste is false.
        findViewById(R.id.prefclock_btnPasteSettings).setVisibility(ClipboardSupport.canPaste ? View.VISIBLE : View.GONE);
    }

    /**
     * Configures both previews, swapping which view gets which settings: with is_clock true
     * mClockView takes the app clock settings and mWidgetClockView the widget ones, otherwise the
     * reverse. Because mClockView is the full-size preview, the selected mode is always the large
     * one. The widget settings always switch off the second hand and countdown and pass true to
     * setBuoys; the app settings use their toggles and pass false.
     */
    private void setClockParams2(boolean is_clock) {
        DebugLog.log(logTag, String.format("setClockParams() appClock:%b",is_clock));
        // The following-timer toggle has one shared setting, so it is applied to both views before
        // the branch.
        mClockView.setNextQVisible(ToggleSettings.mShowNextTimer.getBoolean());
        mWidgetClockView.setNextQVisible(ToggleSettings.mShowNextTimer.getBoolean());
        if (is_clock) {
            mClockView.setGradientColors(ColorSettings.mColorClockLeft.getInt(), ColorSettings.mColorClockRight.getInt());
            mClockView.setQuadrantColor(ColorSettings.mColorPomodoro.getInt());
            mClockView.setNextQColor(ColorSettings.mColorBreak.getInt());
            mClockView.setLongBreakQuadrant(true, mStartTime, mTapTime, ColorSettings.mColorLongBreak.getInt());
            mClockView.setAccent(true, ColorSettings.mColorPomodoro.getInt());
            mClockView.setShowSecondHand(ToggleSettings.mShowSecondHand.getBoolean());
            mClockView.setCountdownShow(ToggleSettings.mShowCountdown.getBoolean());
            mClockView.setDecorations(
                    ToggleSettings.mClockShowFrame.getBoolean(),
                    ToggleSettings.mClockShowReflect.getBoolean(),
                    ToggleSettings.mClockShow1mn.getBoolean(),
                    ToggleSettings.mClockShow5mn.getBoolean(),
                    ToggleSettings.mClockShow15mn.getBoolean());
            mClockView.setShowShadows(ToggleSettings.mClockShowShadows.getBoolean());
            mClockView.setBuoys(ToggleSettings.mClockShowBuoys.getBoolean(),false);
            mWidgetClockView.setGradientColors(ColorSettings.mWidgetColorLeft.getInt(), ColorSettings.mWidgetColorRight.getInt());
            mWidgetClockView.setQuadrantColor(ColorSettings.mColorWidgetPomodoro.getInt());
            mWidgetClockView.setNextQColor(ColorSettings.mColorWidgetBreak.getInt());
            mWidgetClockView.setLongBreakQuadrant(true, mStartTime, mTapTime, ColorSettings.mColorWidgetLongBreak.getInt());
            mWidgetClockView.setAccent(true, ColorSettings.mColorWidgetPomodoro.getInt());
            mWidgetClockView.setShowSecondHand(false);
            mWidgetClockView.setCountdownShow(false);
            mWidgetClockView.setDecorations(
                    ToggleSettings.mWidgetShowFrame.getBoolean(),
                    ToggleSettings.mWidgetShowReflect.getBoolean(),
                    ToggleSettings.mWidgetShow1mn.getBoolean(),
                    ToggleSettings.mWidgetShow5mn.getBoolean(),
                    ToggleSettings.mWidgetShow15mn.getBoolean());
            mWidgetClockView.setShowShadows(ToggleSettings.mWidgetShowShadows.getBoolean());
            mWidgetClockView.setBuoys(ToggleSettings.mWidgetShowBuoys.getBoolean(), true);
        } else {
            mClockView.setGradientColors(ColorSettings.mWidgetColorLeft.getInt(), ColorSettings.mWidgetColorRight.getInt());
            mClockView.setQuadrantColor(ColorSettings.mColorWidgetPomodoro.getInt());
            mClockView.setNextQColor(ColorSettings.mColorWidgetBreak.getInt());
            mClockView.setLongBreakQuadrant(true, mStartTime, mTapTime, ColorSettings.mColorWidgetLongBreak.getInt());
            mClockView.setAccent(true, ColorSettings.mColorWidgetPomodoro.getInt());
            mClockView.setShowSecondHand(false);
            mClockView.setCountdownShow(false);
            mClockView.setDecorations(
                    ToggleSettings.mWidgetShowFrame.getBoolean(),
                    ToggleSettings.mWidgetShowReflect.getBoolean(),
                    ToggleSettings.mWidgetShow1mn.getBoolean(),
                    ToggleSettings.mWidgetShow5mn.getBoolean(),
                    ToggleSettings.mWidgetShow15mn.getBoolean());
            mClockView.setShowShadows(ToggleSettings.mWidgetShowShadows.getBoolean());
            mClockView.setBuoys(ToggleSettings.mWidgetShowBuoys.getBoolean(),true);
            mWidgetClockView.setGradientColors(ColorSettings.mColorClockLeft.getInt(), ColorSettings.mColorClockRight.getInt());
            mWidgetClockView.setQuadrantColor(ColorSettings.mColorPomodoro.getInt());
            mWidgetClockView.setNextQColor(ColorSettings.mColorBreak.getInt());
            mWidgetClockView.setLongBreakQuadrant(true, mStartTime, mTapTime, ColorSettings.mColorLongBreak.getInt());
            mWidgetClockView.setAccent(true, ColorSettings.mColorPomodoro.getInt());
            mWidgetClockView.setShowSecondHand(ToggleSettings.mShowSecondHand.getBoolean());
            mWidgetClockView.setCountdownShow(ToggleSettings.mShowCountdown.getBoolean());
            mWidgetClockView.setDecorations(
                    ToggleSettings.mClockShowFrame.getBoolean(),
                    ToggleSettings.mClockShowReflect.getBoolean(),
                    ToggleSettings.mClockShow1mn.getBoolean(),
                    ToggleSettings.mClockShow5mn.getBoolean(),
                    ToggleSettings.mClockShow15mn.getBoolean());
            mWidgetClockView.setShowShadows(ToggleSettings.mClockShowShadows.getBoolean());
            mWidgetClockView.setBuoys(ToggleSettings.mClockShowBuoys.getBoolean(),false);
        }
    }

    /**
     * Loads the checked state from the setting for the current mode; the cast means viewId must
     * map to a ToggleSettings. When refreshCheckBoxes calls this, listeners are already attached,
     * so any state change here reaches mCheckedListener.
     */
    private CheckBox setupCheckBox(int viewId) {
        CheckBox cb = (CheckBox) findViewById(viewId);
        ToggleSettings thisSetting = (ToggleSettings) getPreference(viewId,mAppMode);
        cb.setChecked(thisSetting.getBoolean());
        // App-only options (big clock, countdown, second hand) show unchecked and GONE in widget
        // mode, and the widget-buttons option shows unchecked and INVISIBLE in app mode, whatever
        // their stored value.
        switch (viewId) {
            case R.id.prefclock_chkBigClock:
            case R.id.prefclock_chkCountdown:
            case R.id.prefclock_chkSecondHand:
                cb.setChecked(thisSetting.getBoolean() && mAppMode);
                cb.setVisibility(mAppMode?View.VISIBLE:View.GONE);
                break;
            case R.id.prefclock_chkWidgetButtons:
                cb.setChecked(thisSetting.getBoolean() && !mAppMode);
                cb.setVisibility(mAppMode?View.INVISIBLE:View.VISIBLE);
                break;
        }
        return cb;
    }

    // builds the app and widget preview clocks and the bitmaps they are drawn into

    private void prepareBitmaps()
    {
        long startTime, endTime;
        int w = net.dalmevia.android.lib.display.DisplayUtils.getScreenWidth(this);
        int h = net.dalmevia.android.lib.display.DisplayUtils.getScreenHeight(this);

        // The side starts as the shorter screen side divided by 2.1, truncated: a 1080x1920 screen
        // gives 1080 / 2.1 = 514.28, so 514 px.
        mClockViewDim = (int) (Math.min(w, h) / 2.1f);
        // The side is then converted with pxToDp, limited to 240 and converted back with dpToPx.
        mClockViewDim = (int) net.dalmevia.android.lib.display.DisplayUtils.dpToPx(this, Math.min(net.dalmevia.android.lib.display.DisplayUtils.pxToDp(this,mClockViewDim),240));

        DebugLog.log(logTag, String.format("prepare_bitmaps() screen:%dx%d dim=%d", w, h, mClockViewDim));

        Calendar c;
        mClockView = new ClockView(this);
        // Each view's square bounds match the side of the bitmap it is later rendered into, full
        // for the app preview and half for the widget preview.
        mClockView.setSquareBounds(new Rect(0, 0, mClockViewDim - 1, mClockViewDim - 1));
        mClockView.setQuadrantVisible(true);
        mClockView.setNextQFill(true);
        mWidgetClockView = new ClockView(this);
        mWidgetClockView.setSquareBounds(new Rect(0, 0, mClockViewDim / 2 - 1, mClockViewDim / 2 - 1));
        mWidgetClockView.setQuadrantVisible(true);
        mWidgetClockView.setNextQFill(true);

        c = Calendar.getInstance();
        c = CalendarProvider.getCalendar();
        // Fixed sample moment 10:09:37 on the calendar's date; only mClockTime stays in
        // milliseconds, every later instant is divided by 1000 into seconds.
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 9);
        c.set(Calendar.SECOND, 37);
        mClockTime = c.getTimeInMillis();
        // Seconds are zeroed here and stay zero for every instant below; the current quadrant runs
        // 09:50 to 10:15 and so contains the sample time.
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 50);
        c.set(Calendar.SECOND, 0);
        startTime = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 15);
        endTime = c.getTimeInMillis() / 1000;
        // startBt equals endTime, so the next quadrant (10:15 to 10:20) begins exactly where the
        // current one and the countdown end.
        long startBt = c.getTimeInMillis() / 1000;
        c.set(Calendar.MINUTE, 20);
        long endBt = c.getTimeInMillis() / 1000;
        // Long-break instants 10:30 and 10:45, passed to setLongBreakQuadrant on each redraw.
        c.set(Calendar.HOUR_OF_DAY,10);
        c.set(Calendar.MINUTE,30);
        c.set(Calendar.SECOND,0);
        mStartTime = c.getTimeInMillis() / 1000;
        c.set(Calendar.HOUR_OF_DAY,10);
        c.set(Calendar.MINUTE,45);
        c.set(Calendar.SECOND,0);
        mTapTime = c.getTimeInMillis() / 1000;

        mClockView.setQuadrant(startTime, endTime);
        mClockView.setNextQuadrant(startBt, endBt);
        mClockView.setCountdownEnd(endTime);
        mWidgetClockView.setQuadrant(startTime, endTime);
        mWidgetClockView.setNextQuadrant(startBt, endBt);
        mWidgetClockView.setCountdownEnd(endTime);

        // create a bitmap and a canvas drawing into it
        Bitmap clockBitmap = Bitmap.createBitmap(mClockViewDim, mClockViewDim, Bitmap.Config.ARGB_8888);
        // Integer division rounds an odd side down, so a side of 515 gives a 257 px small bitmap.
        Bitmap widgetBitmap = Bitmap.createBitmap(mClockViewDim / 2, mClockViewDim / 2, Bitmap.Config.ARGB_8888);

        mClockCanvas = new Canvas(clockBitmap);
        mWidgetCanvas = new Canvas(widgetBitmap);

        // create drawables to relate bitmaps as radio buttons icons drawables
        mClockIcon = new BitmapDrawable(getResources(), clockBitmap);
        // setCompoundDrawables uses a drawable's existing bounds, so the bounds must be set before
        // the icons are placed on the radios.
        mClockIcon.setBounds(0, 0, mClockViewDim, mClockViewDim);
        mWidgetIcon = new BitmapDrawable(getResources(), widgetBitmap);
        mWidgetIcon.setBounds(0, 0, mClockViewDim / 2, mClockViewDim / 2);
    }

    /**
     * Applies the tint and visibility, then attaches the long-click listener and the click
     * listener shared by all six colour buttons.
     */
    private View bindColorButton(int viewId) {
        TintableImageView v = refreshColorButton(viewId);
        v.setOnClickListener(mClickListener);
        v.setOnLongClickListener(mLongClickListener);
        return v;
    }

    /**
     * Re-syncs every colour button and checkbox with the mode read from the radio; unlike initUi
     * it does not attach listeners again.
     */
    final void refreshCheckBoxes() {
        mAppMode = mClockRadio.isChecked();
        refreshColorButton(R.id.prefclock_btnColWall);
        refreshColorButton(R.id.prefclock_btnGradleft);
        refreshColorButton(R.id.prefclock_btnGradRight);
        refreshColorButton(R.id.prefclock_btnPom);
        refreshColorButton(R.id.prefclock_btnBreak);
        refreshColorButton(R.id.prefclock_btnLBreak);

        setupCheckBox(R.id.prefclock_chkBigClock).setVisibility(mAppMode?View.VISIBLE:View.GONE);
        setupCheckBox(R.id.prefclock_chkReflect);
        setupCheckBox(R.id.prefclock_chkRim);
        setupCheckBox(R.id.prefclock_chkMarks15);
        setupCheckBox(R.id.prefclock_chkMarks5);
        setupCheckBox(R.id.prefclock_chkMarks1);
        setupCheckBox(R.id.prefclock_chkShadows);
        setupCheckBox(R.id.prefclock_chkFollowingTimer);
        setupCheckBox(R.id.prefclock_chkBuoys);
        setupCheckBox(R.id.prefclock_chkSecondHand).setVisibility(mAppMode?View.VISIBLE:View.GONE);
        setupCheckBox(R.id.prefclock_chkCountdown).setVisibility(mAppMode?View.VISIBLE:View.GONE);
        setupCheckBox(R.id.prefclock_chkWidgetButtons).setVisibility(mAppMode?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * The copy and paste buttons share one click listener and the same long-click listener as the
     * other controls.
     */
    private View bindSettingsButton(int id) {
        View v = findViewById(id);
        v.setOnClickListener(mSettingsClickListener);
        v.setOnLongClickListener(mLongClickListener);
        return v;
    }

    /**
     * Redraws both previews from the current settings each time, but swaps the radio drawables
     * only when the mode changed since the last swap.
     */
    final void updateBitmaps() {
        DebugLog.logEnter(logTag,"update_bitmaps()",1);
        // examine radio button state
        mAppMode = mClockRadio.isChecked();

        // the selected mode gets the big preview icon
        if (mLastAppMode != mAppMode) {
            if (mAppMode) {
                mClockRadio.setCompoundDrawables(null, null, null, mClockIcon);
                mWidgetRadio.setCompoundDrawables(null, null, null, mWidgetIcon);
            } else {
                mClockRadio.setCompoundDrawables(null, null, null, mWidgetIcon);
                mWidgetRadio.setCompoundDrawables(null, null, null, mClockIcon);
            }
            mLastAppMode = mAppMode;
        }
        setClockParams2(mAppMode);

        mPaint.setColor(ColorSettings.mColorWall.getInt());

        // update bitmaps resources
        if (mAppMode) {
            // draw both clocks on canvas
            mClockCanvas.drawColor((int) 0x00ffffff, PorterDuff.Mode.CLEAR);
            // mPaint holds the wall colour set just above, filled under the app clock preview.
            mClockCanvas.drawRect(0, 0, mClockViewDim, mClockViewDim, mPaint);
            mClockView.render(mClockCanvas, false, mClockTime);

            mWidgetCanvas.drawColor((int) 0x00ffffff, PorterDuff.Mode.CLEAR);
            // The render flag is true whenever the view carries the widget settings and false for
            // the app settings.
            mWidgetClockView.render(mWidgetCanvas, true, mClockTime);

        } else {
            // the app clock preview always gets the wall background
            mWidgetCanvas.drawColor((int) 0x00ffffff, PorterDuff.Mode.CLEAR);
            // The rectangle spans the full side while this bitmap is half size; the canvas clips
            // what falls outside it.
            mWidgetCanvas.drawRect(0, 0, mClockViewDim, mClockViewDim, mPaint);
            mWidgetClockView.render(mWidgetCanvas, false, mClockTime);

            mClockCanvas.drawColor((int) 0x00ffffff, PorterDuff.Mode.CLEAR);
            mClockView.render(mClockCanvas, true, mClockTime);
        }
        // dim the small preview, which belongs to the unselected mode
        mWidgetCanvas.drawColor(mBackgroundColor);
        // Drawing into the bitmaps does not redraw the radios, so both are invalidated to show the
        // new images.
        mClockRadio.invalidate();
        mWidgetRadio.invalidate();
        DebugLog.logExit();
    }

    /**
     * setupCheckBox runs before the listener is attached, so the initial setChecked does not reach
     * mCheckedListener.
     */
    private CheckBox setupCheckBoxListeners(int viewId) {
        CheckBox cb = setupCheckBox(viewId);
        cb.setOnCheckedChangeListener(mCheckedListener);
        cb.setOnLongClickListener(mLongClickListener);
        return cb;
    }

    /**
     * The listeners are built during field initialisation, before onCreate, and each receives this
     * activity.
     */
    private final CompoundButton.OnCheckedChangeListener mCheckedListener = new ToggleCheckedListener(this);
    private final View.OnClickListener mClickListener = new ColorButtonClickListener(this);

    private final View.OnLongClickListener mLongClickListener = new PrefsLongClickListener(this);

    private final View.OnClickListener mSettingsClickListener = new SettingsButtonClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DebugLog.logEnter(logTag, "onCreate()",1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_clockdesign);
        // Keeps the colour's RGB and caps its alpha at 0xcc: an opaque 0xff202020 becomes
        // 0xcc202020, about 80% opaque.
        mBackgroundColor = getResources().getColor(R.color.colorBackground) & 0xccffffff;
        mClockRadio = (RadioButton) findViewById(R.id.prefclock_radApp);
        mWidgetRadio = (RadioButton) findViewById(R.id.prefclock_radWidget);
        // Builds the previews, canvases and icons that updateBitmaps draws into and places on the
        // radios.
        prepareBitmaps();
        initUi();
        DebugLog.logExit();
    }

    @Override
    protected void onPause() {
        DebugLog.logEnter(logTag, "onPause()",1);
        super.onPause();
        // Any open dialog is dismissed and dropped whenever the activity is paused.
        if (mDialog!=null) {
            mDialog.dismiss();
            mDialog=null;
        }

        // TimerNotification.commit() and TomatoWidget.refreshAll() run on every pause, after any
        // edits made on this screen.
        TimerNotification.commit();
        TomatoWidget.refreshAll();
        DebugLog.logExit();
    }

    @Override
    protected void onResume() {
        DebugLog.logEnter(logTag, "onResume()",1);
        super.onResume();
        // Forcing mLastAppMode to differ makes updateBitmaps assign the radio drawables; on the
        // first resume they have none, and without this a widget-mode start would leave them
        // empty.
        mLastAppMode = !mAppMode;
        updateBitmaps();
        DebugLog.logExit();
    }
}

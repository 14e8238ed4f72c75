/*
 * Activity screen for editing the timer settings of five timer kinds: pomodoro, break, long break,
 * extended timer and the pre-end segment. onCreate inflates the layout, and initUi then fills
 * every row from the static ColorSettings and SoundSetting fields before binding the listener
 * objects the constructor built. Each timer kind has a collapsed row and an expanded table, which
 * are animated open or shut. Sound rows open the system ringtone picker with the tapped view id as
 * request code, and onActivityResult maps that code back to the matching setting and redraws its
 * views. onPause closes any open dialog, saves the profile store and refreshes the widgets.
 */
package net.dalmevia.android.clockworktomato.profiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TimerController;
import net.dalmevia.android.clockworktomato.TimerState;
import net.dalmevia.android.clockworktomato.TimerType;
import net.dalmevia.android.clockworktomato.anim.ExpandAnimation;
import net.dalmevia.android.clockworktomato.ui.SettingsStore;
import net.dalmevia.android.clockworktomato.ui.TimerEventListener;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.lib.colorwidgets.TintableImageView;
import net.dalmevia.utils.DebugLog;
import net.dalmevia.utils.RingtoneNames;
import net.dalmevia.utils.TimeFormat;

public class PrefsTimersActivity extends Activity {
  private final String logTag = "TimerPrefsActivity";

  final TimerEventListener timerListener;

  /**
   * False only while one of the populate methods is writing settings into views, and true the rest
   * of the time.
   */
  boolean updatesEnabled = true;
  /**
   * Read from resources at the end of initUi, after the views are populated and the listeners are
   * bound.
   */
  int headerColor;

  // collapsed row ids on the even positions, the odd positions stay 0
  static final int[] collapsedRowIds =
      { R.id.prefsTimerRowCollapsedPom, 0, R.id.prefsTimerRowCollapsedBreak, 0, R.id.prefsTimerRowCollapsedLongBreak, 0,
          R.id.prefsTimerRowCollapsedExtendedTimer, 0, R.id.prefsTimerRowCollapsedPreEndSegment, 0 };

  // pairs of collapsed row id and expanded table id
  static final int[] rowAndTableIds =
      { R.id.prefsTimerRowCollapsedPom, R.id.prefsTimerTableExpandedPom, R.id.prefsTimerRowCollapsedBreak,
          R.id.prefsTimerTableExpandedBreak, R.id.prefsTimerRowCollapsedLongBreak,
          R.id.prefsTimerTableExpandedLongBreak, R.id.prefsTimerRowCollapsedExtendedTimer,
          R.id.prefsTimerTableExpandedExtendedTimer, R.id.prefsTimerRowCollapsedPreEndSegment,
          R.id.prefsTimerTableExpandedPreEndSegment, };
  /**
   * Each listener is a single instance, created in the constructor with this activity and shared
   * by every view it is bound to.
   */
  private final View.OnClickListener clickListener;
  private final View.OnTouchListener touchListener;
  private final View.OnLongClickListener longClickListener;
  private final RadioGroup.OnCheckedChangeListener checkedChangeListener;

  SettingsStore dialog;

  /**
   * The listeners are built here, before onCreate, so the final fields already exist when
   * bindListeners attaches them.
   */
  public PrefsTimersActivity() {
    this.clickListener = new RowClickListener(this);
    this.timerListener = new TimerChangeListener(this);
    this.touchListener = new RowTouchListener(this);
    this.longClickListener = new RowLongClickListener(this);
    this.checkedChangeListener = new EndActionCheckListener(this);
  }

  /**
   * Populating runs before binding, so the setChecked calls made while populating happen before
   * any checked-change listener is attached to the radio groups.
   */
  private void initUi() {
    DebugLog.log(this.logTag, "init_UI()");
    this.populateValues();
    this.bindListeners();
    this.headerColor = this.getResources().getColor(R.color.prftmr_headerbackground);
  }

  /**
   * Posts the initial layout task to the first collapsed row.
   */
  private void postInitialLayout() {
    // view.post queues the task on the UI thread, so InitLayoutTask runs only after populateValues
    // has finished hiding the tables and filling in the values.
    View view = this.findViewById(R.id.prefsTimerRowCollapsedPom);

    view.post(new InitLayoutTask(this));
  }

  /**
   * Show a default-style dialog for choosing a notification sound.
   * 
   * @param aId
   *          resource id of the sender, also used as request code
   */
  private void chooseNotificationSound(final int aId) {
    // Both strings stay empty for an id that no case matches, and the picker is then opened with
    // an empty title and an empty existing uri.
    String tTitle = "", tPath = "";

    DebugLog.log(this.logTag, "chooseNotificationSound");
    Resources res = this.getResources();

    // path to the ringtone and title of the picker
    switch (aId) {
    // Pom:
      case R.id.prefsTimerTxtPomPreEndAlert:
        tPath = SoundSetting.mSoundPomodoroPreEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNamePomodoro) + " | " + res.getString(R.string.prefsTimerPreEndAlert);
        break;
      case R.id.prefsTimerTxtPomEndAlert:
        tPath = SoundSetting.mSoundPomodoroEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNamePomodoro) + " | " + res.getString(R.string.prefsTimerEndAlert);
        break;
      // Break:
      case R.id.prefsTimerTxtBreakPreEndAlert:
        tPath = SoundSetting.mSoundBreakPreEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNameBreak) + " | " + res.getString(R.string.prefsTimerPreEndAlert);
        break;
      case R.id.prefsTimerTxtBreakEndAlert:
        tPath = SoundSetting.mSoundBreakEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNameBreak) + " | " + res.getString(R.string.prefsTimerEndAlert);
        break;
      // LongBreak:
      case R.id.prefsTimerTxtLongBreakPreEndAlert:
        tPath = SoundSetting.mSoundLBreakPreEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNameLongBreak) + " | " + res.getString(R.string.prefsTimerPreEndAlert);
        break;
      case R.id.prefsTimerTxtLongBreakEndAlert:
        tPath = SoundSetting.mSoundLBreakEndPath.getPath();
        tTitle = res.getString(R.string.prefsTimerNameLongBreak) + " | " + res.getString(R.string.prefsTimerEndAlert);
        break;

    }

    // The picker lists notification sounds, hides the Default entry, offers Silent, and preselects
    // the sound currently stored for the setting.
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, tTitle);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
    // use the existing uri
    Uri uri = Uri.parse(tPath);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);

    // The view id doubles as the request code, and onActivityResult switches on the same ids to
    // know which setting the picked sound belongs to.
    this.startActivityForResult(intent, aId);
  }

  /**
   * A RowAnimationTask is posted for the row only when the table is not yet visible and
   * aScheduleReset is true. The ExpandAnimation is started on the table in every case.
   */
  private void animateRowExpansion(final int rowId, final int tableId, boolean aScheduleReset) {
    View view;

    view = this.findViewById(tableId);

    if (view.getVisibility() != View.VISIBLE) {
      if (aScheduleReset) {
        this.scheduleRowAnimation(rowId);
      }
    }
    // The same call is used both to open a hidden table and to animate a visible one, as
    // collapseExpandedRows does.
    view.startAnimation(new ExpandAnimation(view, 350, 1, false, null));

  }

  private void setDurationText(final int aId, final ColorSettings aField) {
    TextView tText = (TextView) this.findViewById(aId);
    // TimeFormat.formatDuration turns the stored value into the displayed text.
    tText.setText(TimeFormat.formatDuration(aField.getValue()));
  }

  private void updateSoundIcon(final int aId, final SoundSetting aField) {
    ImageView image = (ImageView) this.findViewById(aId);
    // An empty path counts as no sound and shows the volume-off icon. Any other path shows the
    // volume-on icon.
    image.setImageDrawable(this.getResources().getDrawable(
        aField.getPath().length() == 0 ? R.drawable.ic_volume_off_blk : R.drawable.ic_volume_on_blk));
  }

  private void setNumberText(final int aId, final ColorSettings aField) {
    TextView tText = (TextView) this.findViewById(aId);
    // Concatenating with "" turns the int into its decimal text, so 4 is shown as "4".
    tText.setText("" + aField.getValue());
  }

  private void setSoundNameText(final int aId, final SoundSetting aField) {
    TextView tText = (TextView) this.findViewById(aId);
    String selection = aField.getPath();
    // An empty path shows the no-sound string. Otherwise RingtoneNames resolves the stored uri to
    // a title.
    tText.setText(selection.length() == 0 ? this.getResources().getString(R.string.prefsNoSound)
        : RingtoneNames.getTitle(this, selection));
  }

  /**
   * Tints the icon by volume: 0 gives opaque light grey, the listed values 10, 25, 60 and 100 give
   * opaque black, and any other value gives opaque red. For example, 25 is drawn black and 30 is
   * drawn red.
   */
  final void setTintForValue(final int aId, final ColorSettings aField) {
    TintableImageView tImage = (TintableImageView) this.findViewById(aId);
    int tValue = aField.getValue();
	int tTint;
	switch (tValue) {
	case 0:
		tTint = 0xFFC0C0C0;
		break;
	case 10:
	case 25:
	case 60:
	case 100:
		tTint = 0xFF000000;
		break;
	default:
		tTint = 0xFFFF0000;
		break;
	}

    tImage.setTintColor(tTint);
  }

  /**
   * The stored value must be a valid child index of the group. With value 1 the second button is
   * checked, and an index with no child makes getChildAt return null.
   */
  private void checkRadioForValue(final int aId, final ColorSettings aField) {
    RadioGroup tRadios = (RadioGroup) this.findViewById(aId);
    int value = aField.getValue();
    // the value is the index of the radio button
    RadioButton tButton = (RadioButton) tRadios.getChildAt(value);
    // Checking a button also notifies the group's OnCheckedChangeListener if one is already bound.
    tButton.setChecked(true);
  }

  /**
   * arrTictacPercentValue and arrTictacPercent are parallel arrays. The value is looked up as text
   * in the first, and the label at the same index in the second is shown.
   */
  final void setTictacPercentText(final int aId, final ColorSettings mColorSettings) {
    TextView tText = (TextView) this.findViewById(aId);
    String[] percentsFlat = this.getResources().getStringArray(R.array.arrTictacPercentValue);
    String percent = String.valueOf(mColorSettings.getValue());
    int index = 0;
    for (; index < percentsFlat.length; index++) {
      // For example, a stored 25 matches the entry "25", and the label at that entry's index is
      // displayed.
      if (percent.equals(percentsFlat[index])) {
        break;
      }
    }
    // unknown values fall back to the first entry
    if (index >= percentsFlat.length) {
      index = 0;
    }
    String selection = this.getResources().getStringArray(R.array.arrTictacPercent)[index];
    tText.setText(selection);
  }

  /**
   * Shows the icon of the given end action setting.
   */
  final void setEndActionIcon(final int aId, final ColorSettings aSetting) {
    ImageView tImage = (ImageView) this.findViewById(aId);
    Resources tRes = this.getResources();
    int tResId = 0;
    switch (aSetting.getValue()) {
      case 0:
        tResId = R.drawable.ic_prf_end_stop;
        break;
      case 1:
        tResId = R.drawable.ic_prf_end_continue;
        break;
      case 2:
        tResId = R.drawable.ic_prf_end_extend;
        break;
    }
    tImage.setImageDrawable(tRes.getDrawable(tResId));
  }

  /**
   * Every given view gets the same touch and click listener instances.
   */
  private void setRowListeners(final int... aViews) {
    for (int ids : aViews) {
      View view = this.findViewById(ids);
      view.setOnTouchListener(this.touchListener);
      view.setOnClickListener(this.clickListener);
    }
  }

  /**
   * Every given view gets the shared long-click listener.
   */
  private void setLongClickListeners(final int... aViews) {
    for (int ids : aViews) {
      View view = this.findViewById(ids);
      view.setOnLongClickListener(this.longClickListener);
    }
  }

  /**
   * Each value is drawn into both views that show it, the ones numbered 1 and 2, so the two copies
   * stay in step.
   */
  private void populatePomodoroSettings() {
    this.updatesEnabled = false;

    this.setDurationText(R.id.prefsTimerTxtPomDuration1, ColorSettings.mLengthPomodoro);
    this.setDurationText(R.id.prefsTimerTxtPomDuration2, ColorSettings.mLengthPomodoro);
    this.setTintForValue(R.id.prefsTimerIconTicTac1, ColorSettings.mTictacPercent);
    this.setTintForValue(R.id.prefsTimerIconTicTac2, ColorSettings.mTictacPercent);
    this.setTictacPercentText(R.id.prefsTimerTxtTicTacVolume, ColorSettings.mTictacPercent);

    // pom pre end sound
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert1, SoundSetting.mSoundPomodoroPreEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert2, SoundSetting.mSoundPomodoroPreEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtPomPreEndAlert, SoundSetting.mSoundPomodoroPreEndPath);
    // pom end sound
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert1, SoundSetting.mSoundPomodoroEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert2, SoundSetting.mSoundPomodoroEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtPomEndAlert, SoundSetting.mSoundPomodoroEndPath);

    this.checkRadioForValue(R.id.prefsTimerEndRadioPom, ColorSettings.mTimerEndActionPomodoro);
    this.setEndActionIcon(R.id.prefsTimerIconEndAction1, ColorSettings.mTimerEndActionPomodoro);
    this.updatesEnabled = true;
  }

  /**
   * Same steps as the pomodoro rows, except that the break has no tic-tac volume.
   */
  private void populateBreakSettings() {
    this.updatesEnabled = false;
    this.setDurationText(R.id.prefsTimerTxtBreakDuration1, ColorSettings.mLengthBreak);
    this.setDurationText(R.id.prefsTimerTxtBreakDuration2, ColorSettings.mLengthBreak);

    // break pre end sound
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert3, SoundSetting.mSoundBreakPreEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert4, SoundSetting.mSoundBreakPreEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtBreakPreEndAlert, SoundSetting.mSoundBreakPreEndPath);
    // break end sound
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert3, SoundSetting.mSoundBreakEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert4, SoundSetting.mSoundBreakEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtBreakEndAlert, SoundSetting.mSoundBreakEndPath);

    this.checkRadioForValue(R.id.prefsTimerEndRadioBreak, ColorSettings.mTimerEndActionBreak);
    this.setEndActionIcon(R.id.prefsTimerIconEndAction3, ColorSettings.mTimerEndActionBreak);
    this.updatesEnabled = true;
  }

  /**
   * Like the break rows, plus the long-break frequency shown as a plain number.
   */
  private void populateLongBreakSettings() {
    this.updatesEnabled = false;
    this.setDurationText(R.id.prefsTimerTxtLongBreakDuration1, ColorSettings.mLengthLongBreak);
    this.setDurationText(R.id.prefsTimerTxtLongBreakDuration2, ColorSettings.mLengthLongBreak);
    this.setNumberText(R.id.prefsTimerTxtLongBreakFrequency, ColorSettings.mFrequencyLongBreak);

    // long break pre end sound
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert5, SoundSetting.mSoundLBreakPreEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert6, SoundSetting.mSoundLBreakPreEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtLongBreakPreEndAlert, SoundSetting.mSoundLBreakPreEndPath);
    // long break end sound
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert5, SoundSetting.mSoundLBreakEndPath);
    this.updateSoundIcon(R.id.prefsTimerIconEndAlert6, SoundSetting.mSoundLBreakEndPath);
    this.setSoundNameText(R.id.prefsTimerTxtLongBreakEndAlert, SoundSetting.mSoundLBreakEndPath);

    this.checkRadioForValue(R.id.prefsTimerEndRadioLongBreak, ColorSettings.mTimerEndActionLBreak);
    this.setEndActionIcon(R.id.prefsTimerIconEndAction5, ColorSettings.mTimerEndActionLBreak);
    this.updatesEnabled = true;
  }

  /**
   * The extended timer has only a duration.
   */
  private void populateExtendedSettings() {
    this.updatesEnabled = false;
    this.setDurationText(R.id.prefsTimerTxtExtendedDuration1, ColorSettings.mLengthExtended);
    this.setDurationText(R.id.prefsTimerTxtExtendedDuration2, ColorSettings.mLengthExtended);
    this.updatesEnabled = true;
  }

  /**
   * The pre-end segment has only the length of the pre-end alert.
   */
  private void populatePreEndSettings() {
    this.updatesEnabled = false;
    this.setDurationText(R.id.prefsTimerTxtPreEndDuration1, ColorSettings.mPreEndAlertLength);
    this.setDurationText(R.id.prefsTimerTxtPreEndDuration2, ColorSettings.mPreEndAlertLength);
    this.updatesEnabled = true;
  }

  /**
   * Every expanded table starts hidden, so the screen opens with only the collapsed rows.
   */
  private void populateValues() {
    // Make sure all expanded rows are gone:
    this.findViewById(R.id.prefsTimerTableExpandedPom).setVisibility(View.GONE);
    this.findViewById(R.id.prefsTimerTableExpandedBreak).setVisibility(View.GONE);
    this.findViewById(R.id.prefsTimerTableExpandedLongBreak).setVisibility(View.GONE);
    this.findViewById(R.id.prefsTimerTableExpandedExtendedTimer).setVisibility(View.GONE);
    this.findViewById(R.id.prefsTimerTableExpandedPreEndSegment).setVisibility(View.GONE);

    // Posted before populating but run after it, since the task waits in the UI thread's queue.
    this.postInitialLayout();

    this.populatePomodoroSettings();
    this.populateBreakSettings();
    this.populateLongBreakSettings();
    this.populateExtendedSettings();
    this.populatePreEndSettings();
  }

  /**
   * Stores the tic tac volume and starts or stops the tic tac of a running
   * pomodoro accordingly.
   */
  final void setTickingVolume(final int aTictacPercent) {
    // The new volume is stored in all cases, and the running timer is affected only when the
    // current timer is a pomodoro.
    DebugLog.enter(this.logTag, "setTickingVolume() " + aTictacPercent, 1);

    boolean tPlayTictac = aTictacPercent > 0;
    ColorSettings.mTictacPercent.setValue(aTictacPercent);

    DebugLog.log(this.logTag, "  should play: " + tPlayTictac);

    TimerState timerState = AppData.timerState;
    TimerController clockWork = AppData.getController();

    DebugLog.log(this.logTag, "  current timer: " + AppData.currentTimer);
    if (AppData.currentTimer == TimerType.POMODORO) {
      DebugLog.log(this.logTag, "  running: " + timerState);
      // If the pomodoro is not stopped, a volume above 0 starts the tic-tac, while 0 stops it and
      // refreshes the controller. For example, setting 0 during a running pomodoro silences it
      // immediately.
      if (timerState != TimerState.STOPPED) {
        if (tPlayTictac) {
          DebugLog.log(this.logTag, "  > starting tictac");
          clockWork.startTictac(true, true);
        } else {
          DebugLog.log(this.logTag, "  > stopping tictac");
          clockWork.stopTictac();
          clockWork.refresh(true, true);

        }
      } else {
        // If the pomodoro is stopped, the tic-tac is stopped whatever the volume.
        DebugLog.log(this.logTag, "  > stopping tictac");
        clockWork.stopTictac();
      }
    }
    DebugLog.leave();
  }

  /**
   * Posts an animation task for the given row.
   */
  private void scheduleRowAnimation(final int aRowId) {
    // A Handler created without a looper binds to the current thread's looper, which is the UI
    // thread here, so the task runs after the current event is handled.
    Handler tHandler = new Handler();
    tHandler.post(new RowAnimationTask(this, aRowId));
  }

  /**
   * Collapse all expanded rows.
   */
  final void collapseExpandedRows() {
    // Walks the pairs of row and table ids: the even index is the row and the next index is its
    // table, so i = 2 gives the break row and table.
    for (int i = 0; i < rowAndTableIds.length; i += 2) {
      if (this.findViewById(rowAndTableIds[i + 1]).getVisibility() == View.VISIBLE) {
        // Only visible tables are animated, and false is passed so that no row animation task is
        // posted.
        this.animateRowExpansion(rowAndTableIds[i], rowAndTableIds[i + 1], false);
      }
    }

  }

  /**
   * Must run after setContentView, because every id is looked up in the inflated layout.
   */
  private void bindListeners() {
    // collapsed rows
    this.setRowListeners(R.id.prefsTimerRowCollapsedPom, R.id.prefsTimerRowCollapsedBreak,
        R.id.prefsTimerRowCollapsedLongBreak, R.id.prefsTimerRowCollapsedExtendedTimer,
        R.id.prefsTimerRowCollapsedPreEndSegment);

    // Set clicklisteners for collapsed rows on their second (value) columns
    this.setRowListeners(R.id.prefsTimerTxtPomDuration2, R.id.prefsTimerTxtBreakDuration2,
        R.id.prefsTimerTxtLongBreakDuration2, R.id.prefsTimerTxtExtendedDuration2, R.id.prefsTimerTxtPreEndDuration2);

    // The tic-tac volume text and the long-break frequency text use the same touch and click
    // listeners as the rows.
    this.setRowListeners(R.id.prefsTimerTxtTicTacVolume);

    this.setRowListeners(R.id.prefsTimerTxtLongBreakFrequency);

    // set click listeners for the sound names, which show the picker dialog:
    this.setRowListeners(R.id.prefsTimerTxtPomPreEndAlert, R.id.prefsTimerTxtBreakPreEndAlert, // timer pre end sound
        R.id.prefsTimerTxtLongBreakPreEndAlert);
    this.setRowListeners(R.id.prefsTimerTxtPomEndAlert, R.id.prefsTimerTxtBreakEndAlert, // timer end sound
        R.id.prefsTimerTxtLongBreakEndAlert);

    // Set action listeners for the end actions radios:
    this.setRowListeners(R.id.prefsTimerEndActionStop1, R.id.prefsTimerEndActionStop2, R.id.prefsTimerEndActionStop3);
    // The end-action radio buttons get the shared click and touch listeners, and are also given
    // long-click listeners further down.
    this.setRowListeners(R.id.prefsTimerEndActionStartNext1, R.id.prefsTimerEndActionStartNext2,
        R.id.prefsTimerEndActionStartNext3);
    this.setRowListeners(R.id.prefsTimerEndActionExtend1, R.id.prefsTimerEndActionExtend2, R.id.prefsTimerEndActionExtend3);

    // long click listeners for the icons
    this.setLongClickListeners(R.id.prefsTimerIconDuration1, R.id.prefsTimerIconDuration2, R.id.prefsTimerIconDuration3,
        R.id.prefsTimerIconDuration4, R.id.prefsTimerIconDuration5);
    this.setLongClickListeners(R.id.prefsTimerIconEndAction2, R.id.prefsTimerIconEndAction4, R.id.prefsTimerIconEndAction6,
        R.id.prefsTimerIconEndAction7);
    this.setLongClickListeners(R.id.prefsTimerIconEndAlert2, R.id.prefsTimerIconEndAlert4, R.id.prefsTimerIconEndAlert6);
    this.setLongClickListeners(R.id.prefsTimerIconPreEndAlert2, R.id.prefsTimerIconPreEndAlert4,
        R.id.prefsTimerIconPreEndAlert6, R.id.prefsTimerIconPreEndAlert7);
    this.setLongClickListeners(R.id.prefsTimerIconTicTac2, R.id.prefsTimerIconTicTac3);

    this.setLongClickListeners(R.id.prefsTimerLBreakFrequency1);
    this.setLongClickListeners(R.id.prefsTimerIconPreEndDuration);

    // end action radios
    this.setLongClickListeners(R.id.prefsTimerEndActionStop1, R.id.prefsTimerEndActionStop2, R.id.prefsTimerEndActionStop3);
    this.setLongClickListeners(R.id.prefsTimerEndActionStartNext1, R.id.prefsTimerEndActionStartNext2,
        R.id.prefsTimerEndActionStartNext3);
    this.setLongClickListeners(R.id.prefsTimerEndActionExtend1, R.id.prefsTimerEndActionExtend2, R.id.prefsTimerEndActionExtend3);

    // checked change listener for the end action radio groups
    ((RadioGroup) this.findViewById(R.id.prefsTimerEndRadioPom)).setOnCheckedChangeListener(this.checkedChangeListener);
    ((RadioGroup) this.findViewById(R.id.prefsTimerEndRadioBreak)).setOnCheckedChangeListener(this.checkedChangeListener);
    ((RadioGroup) this.findViewById(R.id.prefsTimerEndRadioLongBreak)).setOnCheckedChangeListener(this.checkedChangeListener);

  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    DebugLog.enter(this.logTag, String.format("onActivityResult req.code:%d rest.code:%d", requestCode, resultCode), 1);
    super.onActivityResult(requestCode, resultCode, data);
    // Only an OK result changes anything, so cancelling the picker keeps the old sound.
    if (resultCode == Activity.RESULT_OK) {
      // Missing data or a null picked uri, which is what choosing Silent returns, becomes an empty
      // path, and that is then shown as no sound.
      Uri soundUri = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      String tPath = soundUri == null ? "" : soundUri.toString();
      DebugLog.log(this.logTag, String.format("Sound picker result, soundUri:'%s'", tPath));
      // Uses the same view-id request codes as chooseNotificationSound. For each one it stores the
      // path and redraws both icons and the name text. Unknown codes are ignored.
      switch (requestCode) {
      // Pom:
        case R.id.prefsTimerTxtPomPreEndAlert:
          SoundSetting.mSoundPomodoroPreEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert1, SoundSetting.mSoundPomodoroPreEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert2, SoundSetting.mSoundPomodoroPreEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtPomPreEndAlert, SoundSetting.mSoundPomodoroPreEndPath);
          break;
        case R.id.prefsTimerTxtPomEndAlert:
          SoundSetting.mSoundPomodoroEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert1, SoundSetting.mSoundPomodoroEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert2, SoundSetting.mSoundPomodoroEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtPomEndAlert, SoundSetting.mSoundPomodoroEndPath);
          break;
        // Break:
        case R.id.prefsTimerTxtBreakPreEndAlert:
          SoundSetting.mSoundBreakPreEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert3, SoundSetting.mSoundBreakPreEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert4, SoundSetting.mSoundBreakPreEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtBreakPreEndAlert, SoundSetting.mSoundBreakPreEndPath);
          break;
        case R.id.prefsTimerTxtBreakEndAlert:
          SoundSetting.mSoundBreakEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert3, SoundSetting.mSoundBreakEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert4, SoundSetting.mSoundBreakEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtBreakEndAlert, SoundSetting.mSoundBreakEndPath);
          break;
        // LongBreak:
        case R.id.prefsTimerTxtLongBreakPreEndAlert:
          SoundSetting.mSoundLBreakPreEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert5, SoundSetting.mSoundLBreakPreEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconPreEndAlert6, SoundSetting.mSoundLBreakPreEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtLongBreakPreEndAlert, SoundSetting.mSoundLBreakPreEndPath);
          break;
        case R.id.prefsTimerTxtLongBreakEndAlert:
          SoundSetting.mSoundLBreakEndPath.setPath(tPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert5, SoundSetting.mSoundLBreakEndPath);
          this.updateSoundIcon(R.id.prefsTimerIconEndAlert6, SoundSetting.mSoundLBreakEndPath);
          this.setSoundNameText(R.id.prefsTimerTxtLongBreakEndAlert, SoundSetting.mSoundLBreakEndPath);
          break;
      }
    }
    DebugLog.leave();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    DebugLog.enter(this.logTag, "onCreate()", 1);
    super.onCreate(savedInstanceState);

    // The layout must be set before initUi, since initUi looks up views by id.
    this.setContentView(R.layout.prefs_timers);

    this.initUi();
    DebugLog.leave();
  }

  @Override
  protected void onPause() {
    DebugLog.enter(this.logTag, "onPause()", 1);
    super.onPause();

    // An open dialog is dismissed and dropped here so it does not outlive the paused activity.
    if (this.dialog != null) {
      this.dialog.dismiss();
      this.dialog = null;
    }

    // Saving the profile store and refreshing every widget on pause makes changes made on this
    // screen take effect when the user leaves it.
    ProfileStore.save();
    TomatoWidget.updateAll();
    DebugLog.leave();
  }

  @Override
  protected void onResume() {
    // Only logs the call. Values are not reloaded on resume; they are filled in only once, from
    // onCreate.
    DebugLog.enter(this.logTag, "onResume()", 1);

    super.onResume();
    DebugLog.leave();
  }


}

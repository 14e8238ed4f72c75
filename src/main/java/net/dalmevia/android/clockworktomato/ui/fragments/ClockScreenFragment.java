package net.dalmevia.android.clockworktomato.ui.fragments;

import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mColorizeNavigationBar;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mFlashBefore;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mFlashExtended;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mHideControls;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mHideNotifications;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mScreenDimmer;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mScreenWakelock;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mShowBigClock;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.BoolPref.mShowNextTimer;
import static net.dalmevia.android.clockworktomato.profiles.ProfilePrefs.IntPref.mColorWall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clock.Countdown;
import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.TomatoTimer.TimerListener;
import net.dalmevia.android.clockworktomato.TomatoTimer.TimerState;
import net.dalmevia.android.clockworktomato.db.BuoyReader;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.sync.TaskListIo;
import net.dalmevia.android.clockworktomato.ui.activities.MotherActivity;
import net.dalmevia.android.clockworktomato.ui.activities.PrefsPurchaseActivity;
import net.dalmevia.android.clockworktomato.ui.activities.TasklistNavDrawerActivity;
import net.dalmevia.android.clockworktomato.ui.activities.ToolbarActivity;
import net.dalmevia.android.libs.screen.ScreenUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.AndroidCompat;
import net.dalmevia.android.utils.widgets.ClockView;

/**
 * The main clock screen
 * 
 * Receives state updates from the timer via the TimerListener interface
 */
public final class ClockScreenFragment extends BaseFragment implements TimerListener
{
	/** Background transition drawable */
	public TransitionDrawable backgroundTransition;
	private ClockView clockView;

	/** root view */
	private View rootView;

	private Window window;

	/**
	 * Radius of the background gradient, computed from the screen size.
	 */
	public float gradientRadius = 240;

	/** Handler driving the periodic tick runnable */
	private final Handler uiHandler = new Handler();

	/** The last second handled by the tick runnable. */
	private long lastSecond = 0;

	/** Are we flashing because we approached the end of a timer? */
	private boolean flashing = false;

	/** True if we set the window's FLAG_KEEP_SCREEN_ON */
	private boolean wakelockHeld;

	/** True if we made the control buttons invisible */
	private boolean controlsHidden;

	/** True if we made the notifications invisible */
	private boolean notificationsHidden;

	/** True if we lowered the screen brightness */
	private boolean screenDimmed;

	/** Timestamp of last user event */
	private long lastActivityTime;

	/** Start button on screen */
	private ImageView startButton;

	/** Stop button on screen */
	private ImageView stopButton;

	/** Skip button on screen */
	private ImageView skipButton;

	/** button for opening the assign-task screen */
	public ImageView assignTaskButton;

	/** button for removing the current assigned task */
	public ImageView removeTaskButton;

	/** Text view with the current assigned task description */
	public TextView currentTaskText;

	/** Icon to help user understand swipe gesture */
	private ImageView swipeLogsIcon;

	public ClockScreenFragment() {
		Logger2.debug("(cstruct) ClockScreenFragment()");
	}

	private void applyWindowFlags() {
		Logger2.debug("setWindowFlags");
		acquireWakelock();
	}

	private void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams layout = window.getAttributes();
		layout.screenBrightness = brightness;
		window.setAttributes(layout);
	}

	private void animateVisibility(View view, boolean visible) {
		if (view == null) {
			return;
		}
		if (visible) {
			// The animation only runs on a real visibility change, so repeated calls with the same
			// value do nothing. Clickable and focusable follow 500 ms later, after the fade has
			// finished.
			if (view.getVisibility() != View.VISIBLE) {
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				view.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new ViewEnabledRunnable(view, true), 500);
			}
		}
		else {
			if (view.getVisibility() == View.VISIBLE) {
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				view.setVisibility(View.INVISIBLE);
				new Handler().postDelayed(new ViewEnabledRunnable(view, false), 500);
			}
		}
	}

	final class ViewEnabledRunnable implements Runnable
	{
		private final View targetView;
		private final boolean enabled;

		public ViewEnabledRunnable(View targetView, boolean enabled) {
			this.targetView = targetView;
			this.enabled = enabled;
		}

		@Override
		public void run() {
			if (targetView != null) {
				targetView.setClickable(enabled);
				targetView.setFocusable(enabled);
			}
		}
	};

	/**
	 * Generic OnLongClickListener for generic views found in the menu
	 * so that we can show some info text on the screen
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Toast.makeText(getActivity(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
			return true;
		}
	};

	private void setFullscreen(boolean fullscreen) {
		MotherActivity activity = (MotherActivity) getActivity();
		if (fullscreen) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View root = activity.getWindow().getDecorView();
			AndroidCompat.createUiVisibility().hide(root);
		}
		else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View root = activity.getWindow().getDecorView();
			AndroidCompat.createUiVisibility().show(root);
		}
	}

	/** Unlocks touch after a short delay, posted from showControls() */
	private final Runnable unlockTouchDelayedRunnable = new Runnable() {
		@Override
		public void run() {
			touchLocked = false;
		}
	};

	/** On-click listener that just dispatches the request by view ID */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {

			// The first click after the controls were hidden is consumed here. It does not reach
			// the switch below.
			if (touchLocked) {
				// unlock as soon as we get again a click
				touchLocked = false;

				return;
			}

			view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

			switch (view.getId()) {

			case R.id.tvCurrentTask:
				openTaskList();
				break;

			case R.id.btAssignTask:
				// Unregistered users get the purchase screen instead of the task list.
				// openTaskList() itself also refuses them.
				if (GlobalSettings.isRegistered() == false) {
					startActivity(new Intent(getActivity(), PrefsPurchaseActivity.class));
					break;
				}
				openTaskList();
				break;

			case R.id.btRemoveTask:
				// Removing a task is a no-op when unregistered.
				if (GlobalSettings.isRegistered() == true) {
					// empty assigned task
					GlobalSettings.setCurrentTask("");
					refreshCurrentTask();
				}
				break;

			case R.id.btn_skip:
				Logger2.debug("click Skip");
				showControls();
				AppData.getEngine().skipTimer2();
				break;

			case R.id.btn_stop:
				Logger2.debug("click Abort");
				showControls();
				AppData.getEngine().stopTimer2(true);
				break;

			case R.id.btn_start:
				Logger2.debug("click Start");
				showControls();
				AppData.getEngine().startTimer2(true);
				break;
			}
		}
	};
	private boolean userVisible;

	/** When touchLocked is true, no UI event is taken into account */
	private boolean touchLocked = false;

	/** Runnable to unlock touch */
	Runnable unlockTouchRunnable = new Runnable() {
		@Override
		public void run() {
			touchLocked = false;
		}
	};

	/** Show controls */
	Runnable showControlsRunnable = new Runnable() {
		@Override
		public void run() {
			showControls();
		}
	};

	/** Default delay between 2 screen updates */
	private static final long TICK_DELAY = 125;

	/**
	 * Visual tick runnable.
	 * Used to generate the visual alerts when a timer approaches its end or is extended.
	 */
	final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			// The runnable is posted every 125 ms, so it runs about 8 times a second. Only the
			// first run in each new second does any work, so a flash starts at most once per
			// second.
			long now = System.currentTimeMillis() / 1000;
			if (now != lastSecond) {

				// A flash lasts only until the next second. It is cleared before deciding whether
				// this second flashes again.
				if (flashing) {
					backgroundTransition.resetTransition();
					// reset to default
					flashing = false;
				}

				// timed visual alert

				if (AppData.runningState != TimerState.STOPPED) {

					boolean showVisualAlert = false;

					// 1 [required enabled] alert if time remaining between 3 and 1 seconds
					long end = AppData.currentEndTime;
					// Flashes on the ticks where 3, 2 or 1 whole seconds remain; at 0 or past the
					// end it never fires. Times here are in seconds, not milliseconds.
					if (mFlashBefore.value && end - now <= 3 && end - now > 0) {
						showVisualAlert = true;
					}
					// 2 [required enabled] visual alerts during extended period
					if (AppData.runningState == TimerState.EXTENDED) {
						long start = AppData.currentStartTime;
						// During the extended period this flashes every tenth second after the
						// start, skipping the first 5 seconds and the last 2 before the end. With
						// start=100 it flashes at 110, 120 and so on.
						if (mFlashExtended.value && now - start > 5 && (now - start) % 10 == 0 && end - now > 2) {
							showVisualAlert = true;
						}
					}

					if (showVisualAlert) {
						Logger2.debug("showVisualAlert");
						// Jumps straight to layer 1 (the gradient) and then fades back to layer 0
						// over 250 ms. That gives a short flash without leaving the transition in
						// its reversed state.
						backgroundTransition.startTransition(1);
						backgroundTransition.reverseTransition(250);
						flashing = true;
					}
				}

				if (now != lastSecond) {
					lastSecond = now;
				}
				applyTimedEffects();
			}
			uiHandler.postDelayed(this, TICK_DELAY);
		}
	};

	/**
	 * Updates the controls and the clock from the current timer state
	 */
	private void refreshState() {
		// Nothing can be drawn before init_interface() has found the clock view.
		if (clockView == null) {
			return;
		}
		Logger2.debugIndented(1, "onStateUpdate()");

		boolean isRunning = (AppData.runningState != TimerState.STOPPED);
		// While the controls are hidden by the idle timer, a state change must not reveal them.
		// Only showControls() brings them back.
		if (mHideControls.value == false || controlsHidden == false) {
			// show based on state
			animateVisibility(stopButton, isRunning);
			animateVisibility(startButton, !isRunning);
			animateVisibility(skipButton, isRunning);
		}

		AnalogClockView render = (AnalogClockView) clockView.getRenderer();

		// update current timer
		Countdown primary = render.primaryCountdown;

		primary.setTimes(AppData.currentStartTime, AppData.currentEndTime);
		primary.active = isRunning;
		primary.setColor(AppData.getColorForCurrentType(0));

		// update upcoming timer
		boolean showStartAngle = mShowNextTimer.value && (AppData
				.getTimerEndAction() != 0);

		Countdown secondary = render.secondaryCountdown;
		secondary.active = showStartAngle;
		secondary.autoStart = AppData.getTimerEndAction() == 1;
		secondary.setTimes(AppData.getNextStartTime(), AppData.getNextEndTime());
		secondary.setColor(AppData.getColorForUpcomingType(0));

		// update sweep buoys
		render.setSweepMarks(BuoyReader.getBuoys());

		// update all non-canvas UI
		applyTimedEffects();

		Logger2.outdent();
	}

	/**
	 * Timed application of effects on the UI.
	 *
	 * Effects include:
	 * - releasing the screen wakelock
	 * - lowering screen brightness
	 * - hiding control buttons
	 * - hiding the notifications
	 * 
	 * This method is called from refreshState() and from the tick runnable.
	 */
	private void applyTimedEffects() {
		// Idle thresholds are staggered on purpose. The wakelock is dropped after 3 s, the
		// controls hide at 15 s, the notifications hide at 16 s and the screen dims at 17 s. Each
		// boolean guard makes every effect apply only once until showControls() or onPause() resets it.
		long idleTime = System.currentTimeMillis() - lastActivityTime;
		// the screen wakelock
		if (idleTime > 3000 && !mScreenWakelock.value) {
			// release wakelock
			releaseWakelock();
		}

		if (userVisible && ((MotherActivity) getActivity()).pagerActive) {

			if (idleTime > 17000 && mScreenDimmer.value && !screenDimmed) {
				// dim the screen
				setScreenBrightness(3f / 255f);
				screenDimmed = true;
			}
			if (idleTime > 15000 && mHideControls.value && !controlsHidden) {
				// Once the controls are hidden, the next click only unlocks touch and is otherwise
				// swallowed. An invisible button can't be triggered by accident.
				touchLocked = true;

				// hide all controls
				controlsHidden = true;
				animateVisibility(stopButton, false);
				animateVisibility(startButton, false);
				animateVisibility(skipButton, false);
				if (GlobalSettings.showSwipeToLogs()) {
					animateVisibility(swipeLogsIcon, false);
				}
				animateVisibility(assignTaskButton, false);
				animateVisibility(removeTaskButton, false);

				((MotherActivity) getActivity()).animateNavigation(false);
			}
			if (idleTime > 16000 && mHideNotifications.value && !notificationsHidden) {
				setFullscreen(true);
				notificationsHidden = true;
			}
		}

		clockView.invalidate();
	}

	/**
	 * View is created for the first time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger2.debugIndented(1, "onCreateView");

		rootView = inflater.inflate(R.layout.fragment_clock_screen2, container, false);

		init_interface();

		Logger2.outdent();
		return rootView;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Implement onActivityResult() for the Fragment
	/////////////////////////////////////////////////////////////////////////////////////

	/** Activity request codes */
	static final private int REQ_PICK_TASK = 1;

	private void init_interface() {
		Logger2.debug("init_interface");

		clockView = (ClockView) rootView.findViewById(R.id.clock);
		// initialize buttons
		skipButton = (ImageView) bindButton(R.id.btn_skip);
		startButton = (ImageView) bindButton(R.id.btn_start);
		stopButton = (ImageView) bindButton(R.id.btn_stop);

		GlobalSettings.isRegistered();

		assignTaskButton = (ImageView) bindButton(R.id.btAssignTask);
		removeTaskButton = (ImageView) bindButton(R.id.btRemoveTask);
		// Starts hidden. refreshCurrentTask() shows it only when a task parses.
		removeTaskButton.setVisibility(View.GONE);
		currentTaskText = (TextView) bindButton(R.id.tvCurrentTask);
		currentTaskText.setText("");

		// swipe-to-logs icon
		swipeLogsIcon = (ImageView) rootView.findViewById(R.id.img_swipe_to_logs);
		swipeLogsIcon.setVisibility(GlobalSettings.showSwipeToLogs() ? View.VISIBLE : View.GONE);

		// initialize transition background
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final float screenHeight = displayMetrics.heightPixels;
		final float screenWidth = displayMetrics.widthPixels;

		// set radius to 1/2 diagonal, with the height stretched by 1.18
		final double pixelDiagonalSquared = screenHeight * screenHeight * 1.18 * 1.18 + screenWidth * screenWidth;
		final double pixelDiagonal = Math.sqrt(pixelDiagonalSquared);
		gradientRadius = (float) (pixelDiagonal / 2);

		// The root layout's background must be a TransitionDrawable whose layer 1 is a
		// GradientDrawable. Otherwise these casts throw.
		backgroundTransition = (TransitionDrawable) rootView.getBackground();

		GradientDrawable gradient = (GradientDrawable) backgroundTransition.getDrawable(1);

		// set the properties
		gradient.setGradientCenter(0.5f, 0.5f);
		gradient.setGradientRadius(gradientRadius);
		gradient.invalidateSelf();
		// start flash resetted to default
		backgroundTransition.setCrossFadeEnabled(true);
		backgroundTransition.resetTransition();
		flashing = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger2.debug("onActivityResult() req.code:%d", requestCode);

		// Only a RESULT_OK answer to REQ_PICK_TASK is handled. The returned intent is expected to
		// carry the EXTRA_PICKED_TASK extra.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQ_PICK_TASK:
				String taskLine = data.getExtras().getString("EXTRA_PICKED_TASK");
				GlobalSettings.setCurrentTask(taskLine);
				refreshCurrentTask();
				break;
			}
			break;
		default:
			// other resultCode, do nothing
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger2.debug("onCreate()");
		// The window is cached here. applyWindowFlags(), setScreenBrightness() and the wakelock
		// methods need it set first.
		window = getActivity().getWindow();
		applyWindowFlags();
		userVisible = false;
	}

	protected void openTaskList() {
		if (GlobalSettings.isRegistered() == false) {
			// not registered
			return;
		}

		startActivityForResult(ToolbarActivity.createIntent(getActivity(), TasklistNavDrawerActivity.class), REQ_PICK_TASK);
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		MotherActivity activity = (MotherActivity) getActivity();
		// A null getActivity() counts as not visible. In that case the wakelock is left untouched, because
		// nothing can be released through it.
		userVisible = (activity != null) && visible;
		Logger2.debug("**- setUserVisibleHint, visible=%b", userVisible);
		if (userVisible) {
			acquireWakelock();
		}
		else {
			if (activity != null) {
				Logger2.debug("    (MainScreen is now hidden)");

				releaseWakelock();
			}
		}
	}

	@Override
	public void onStop() {
		Logger2.debug("onStop");
		super.onStop();
		MotherActivity act = (MotherActivity) getActivity();
		// Drops the activity's reference so nothing reaches this fragment after it stops.
		act.clockScreenFragment = null;
	}

	@Override
	public void onTimersChanged() {
		Logger2.debug("onStateChanged()");
		refreshState();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger2.debugIndented(1, "onResume");

		lastActivityTime = System.currentTimeMillis();
		AppData.statsChangedSeconds = System.currentTimeMillis() / 1000;
		MotherActivity act = (MotherActivity) getActivity();

		// These activity hooks are cleared again in onPause(), so they only point here while the
		// fragment is resumed.
		act.userClickRunnable = showControlsRunnable;
		act.backKeyRunnable = unlockTouchRunnable;
		act.clockScreenFragment = this;

		TomatoTimer.addListener(this);
		// restart the tick runnable
		uiHandler.removeCallbacks(tickRunnable);
		tickRunnable.run();

		// apply UI settings
		Logger2.debugIndented(1, "applyPreferencesSettings()");

		// Background color
		backgroundTransition.getDrawable(0).setColorFilter(mColorWall.value, PorterDuff.Mode.MULTIPLY);

		// Color navigation bar
		MotherActivity act2 = (MotherActivity) getActivity();
		act2.applyBarColors(act2.getNavigationColor(), mColorizeNavigationBar.value);

		// Big clock?
		DisplayMetrics metrics = act2.getResources().getDisplayMetrics();
		// Pixels divided by dpi gives inches. For example, a 5-inch diagonal gives
		// diagonalTenthsOfInch = 50.
		float heightInches = metrics.heightPixels / metrics.ydpi;
		float widthInches = metrics.widthPixels / metrics.xdpi;

		// screen diagonal in inches, times 10
		float diagonalTenthsOfInch = (float) Math.sqrt(heightInches * heightInches + widthInches * widthInches) * 10;
		// The int cast binds before the division. With diagonalTenthsOfInch = 50 the padding is
		// 50/3 = 16 dp for the big clock and 50 dp otherwise.
		int padding = (int) ScreenUtils.dpToPixelsX(act2, mShowBigClock.value ? (int)diagonalTenthsOfInch / 3 : (int) diagonalTenthsOfInch);

		clockView.setPadding(padding, padding, padding, padding);

		// Face renderer
		AnalogClockView render = (AnalogClockView) clockView.getRenderer();
		DisplaySettingsCopier.updateFaceRenderer(render);

		boolean showStartAngle = mShowNextTimer.value && (AppData.getTimerEndAction() != 0);
		Countdown secondary = render.secondaryCountdown;
		secondary.active = showStartAngle;
		secondary.autoStart = AppData.getTimerEndAction() == 1;
		clockView.invalidate();

		// initialize buttons
		showControls();

		refreshState();
		Logger2.outdent();

		applyWindowFlags();
		refreshCurrentTask();

		Logger2.debugIndented(-1, "onResume");
	}

	@Override
	public void onPause() {
		Logger2.debug("onPause");
		super.onPause();

		TomatoTimer.removeListener(this);

		MotherActivity activity = (MotherActivity) getActivity();
		activity.userClickRunnable = null;
		activity.backKeyRunnable = null;

		// stop the tick runnable
		uiHandler.removeCallbacks(tickRunnable);

		// cancel changes requested for the timed effects
		setScreenBrightness(-1f);
		screenDimmed = false;
		controlsHidden = false;
		notificationsHidden = false;
	}

	private View bindButton(int viewId) {
		View view = rootView.findViewById(viewId);
		view.setOnClickListener(buttonClickListener);
		view.setOnLongClickListener(longClickListener);
		return view;
	}

	/** refresh current task UI */
	final void refreshCurrentTask() {
		boolean isRegistered = GlobalSettings.isRegistered();
		if (isRegistered == false) {
			assignTaskButton.setImageResource(R.drawable.ic_tasklist_faded);
			assignTaskButton.setVisibility(View.VISIBLE);
			currentTaskText.setText("");
			return;
		}
		String line = GlobalSettings.getCurrentTask();
		TaskItem task = null;
		// An empty task string skips parsing, and so does a parse that yields null. Both fall
		// through to the no-task layout.
		if (line.length() > 0) {
			TaskListIo io = new TaskListIo();
			task = io.parseTask(line);
		}
		if (task != null) {
			int colorWall = mColorWall.value;
			// Rec. 709 luma of the wall color, from 0 to 255. Pure red gives 54, which is below
			// 130, so a shadow is applied. Pure green gives 182, which lies between 140 and 210,
			// so it counts as mid-tone.
			int luminance = (int) (0.2126f * Color.red(colorWall) + 0.7152f * Color.green(colorWall) + 0.0722f
					* Color.blue(colorWall));
			boolean applyShadow = (luminance < 130);
			boolean isMidTone = ((luminance < 210) && (luminance > 140));
			Logger2.debug("Background color:0x%08x value=%d", colorWall, luminance);
			task.applyStyle(applyShadow, isMidTone);
			currentTaskText.setText(task.displayText);
			assignTaskButton.setVisibility(View.GONE);
			removeTaskButton.setVisibility(View.VISIBLE);
		}
		else {
			currentTaskText.setText("");
			assignTaskButton.setImageResource(R.drawable.ic_tasklist);
			assignTaskButton.setVisibility(View.VISIBLE);
			removeTaskButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Acquire a wakelock for the screen, so that it stays on even when
	 * there's no user activity
	 */
	public void acquireWakelock() {
		// The wakelockHeld flag makes repeated acquire or release calls add or clear
		// FLAG_KEEP_SCREEN_ON only once.
		if (!wakelockHeld) {
			Logger2.debug("acquireScreenWakelock");
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			wakelockHeld = true;
		}
	}

	/**
	 * Perform the operation the reverts acquireWakelock(). This involves disabling
	 * the window's FLAG_KEEP_SCREEN_ON. After this operation, the screen will
	 * be allowed to turn off/dim at the default timeout.
	 */
	public void releaseWakelock() {
		if (wakelockHeld) {
			Logger2.debug("releaseScreenWakelock");
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			wakelockHeld = false;
		}
	}


	/**
	 * As soon as we get a chance:
	 * - make the controls visible
	 * - restore the screen brightness
	 */
	public void showControls() {
		lastActivityTime = System.currentTimeMillis();

		// show based on state
		boolean isRunning = AppData.runningState != TimerState.STOPPED;
		animateVisibility(stopButton, isRunning);
		animateVisibility(startButton, !isRunning);
		animateVisibility(skipButton, isRunning);
		if (GlobalSettings.showSwipeToLogs()) {
			animateVisibility(swipeLogsIcon, true);
		}

		MotherActivity act = (MotherActivity) getActivity();
		act.animateNavigation(true);

		String taskLine = GlobalSettings.getCurrentTask();
		boolean hasTask = GlobalSettings.isRegistered() && taskLine.length() != 0
				&& TaskListIo.parseTask(taskLine) != null;
		animateVisibility(assignTaskButton, !hasTask);
		// The remove button is never shown to unregistered users, even when a task string is
		// stored.
		if (GlobalSettings.isRegistered()) {
			animateVisibility(removeTaskButton, hasTask);
		}
		controlsHidden = false;
		// Showing the controls always leaves fullscreen and restores brightness. Any user activity
		// therefore undoes every timed effect at once.
		setFullscreen(false);
		notificationsHidden = false;
		if (mScreenDimmer.value) {
			setScreenBrightness(-1f);
			screenDimmed = false;
		}

		// unlock touch after a short delay
		Handler h = new Handler();
		h.removeCallbacks(unlockTouchDelayedRunnable);
		// Touch stays locked for 250 ms after the controls reappear. This keeps the tap that
		// revealed them from also pressing a button.
		h.postDelayed(unlockTouchDelayedRunnable, 250);
	}
}

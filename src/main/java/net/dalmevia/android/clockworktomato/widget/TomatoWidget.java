/*
 * Home-screen and lock-screen widget that draws the tomato timer as an analog clock bitmap with
 * start, skip and stop buttons. Per-instance state lives in the static configs list, created
 * lazily by ensureConfigs and backed by WidgetPrefs, so size and keyguard placement are restored
 * when the list is rebuilt. Resizes, the app's CLOCKWORK_WIDGET_UPDATE broadcast and system
 * updates all end in onUpdate, which rebuilds the RemoteViews for each id from the current AppData
 * timer state. The buttons broadcast actions back to onReceive, which drives the timer engine.
 * onDisabled wipes stored state, turns off periodic updates and closes the database.
 */
package net.dalmevia.android.clockworktomato.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import net.dalmevia.android.clock.AnalogClockView;
import net.dalmevia.android.clock.Countdown;
import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.db.AppDatabase;
import net.dalmevia.android.clockworktomato.db.BuoyReader;
import net.dalmevia.android.clockworktomato.listeners.UpdateScheduler;
import net.dalmevia.android.clockworktomato.profiles.DisplaySettingsCopier;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;
import net.dalmevia.android.clockworktomato.ui.activities.StartActivity;
import net.dalmevia.android.libs.NumberUtils;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * Tomato widget update.
 */
public class TomatoWidget extends AppWidgetProvider {

	// list of currently active configurations (one per widget instance)
	private static WidgetConfigList configs;

	private static boolean widgetsEnabled = true;
	
	// --------
    public static void sendUpdateBroadcast() {
		// onReceive matches this action and redraws every widget id of this provider.
		Intent i = new Intent("CLOCKWORK_WIDGET_UPDATE");
		AppData.getAppContext().sendBroadcast(i);
	}
	/**
	 * configs is created on demand because onDisabled sets it to null; callers run this before
	 * touching the list.
	 */
	private static void ensureConfigs() {
		if (configs == null) {
			configs = new WidgetConfigList();
		}
	}
	// --------
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		ensureConfigs();
		
		int minW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		int maxW = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
		int maxH = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// AppWidgetManager counts in DIP units, so these aren't pixels -- convert
		minW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minW, dm);
		minH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minH, dm);
		maxW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxW, dm);
		maxH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxH, dm);
		// Keyguard hosting is recorded so onUpdate can force the dim level to 0 on the lock
		// screen.
		boolean locked = (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);

		int h;
		int orientation = context.getResources().getConfiguration().orientation;
		// In portrait the real widget is minWidth wide and maxHeight tall, in landscape maxWidth
		// wide and minHeight tall; the smaller side bounds the square face, e.g. minW 300 px and
		// maxH 500 px gives 300.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			h = Math.min(minW, maxH);	// flip
		} else {
			h = Math.min(maxW, minH);
		}

		WidgetConfig c = configs.configFor(context, appWidgetId);
		c.locked = locked;
		// cap to 720
		c.height = h > 720 ? 720 : h;
		// Persisted at once so configFor can restore this size if the list is rebuilt later.
		WidgetPrefs.save(c.appWidgetId, c.height, c.locked);

        // Redraws only this instance at the new size.
        onUpdate(context, appWidgetManager, new int[]{ appWidgetId });
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        // clean up widget state
        Arrays.sort(appWidgetIds);
        // Ids are sorted and walked from the highest down; each config is looked up and removed,
        // and WidgetConfigList.remove also wipes its stored prefs.
        for (int i = appWidgetIds.length - 1; i >= 0; i--) {
			int appWidgetId = appWidgetIds[i];
			WidgetConfig c = configs.configFor(context, appWidgetId);
			configs.remove(c);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
    public void onDisabled(Context context) {
		// Each instance's stored keys are reset before the list is dropped, so configFor later
		// finds no Stored_ flag and starts from defaults.
		for (WidgetConfig c : configs) {
			WidgetConfigList.clearStored(c);
			WidgetConfig.reset();
		}
		configs.clear();
		configs = null;
		// With no widgets left the periodic update is switched off and the shared database is
		// closed and marked not opened.
		UpdateScheduler.setWidgetUpdateEnabled(context, false);
		AppDatabase db = AppDatabase.getInstance();
		if (db != null) {
			Logger2.debug("(really) close DB");
			db.database.close();
			db.opened = false;
		}
		super.onDisabled(context);
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

		// Runs before any branch so both the engine calls and the prefs read by onUpdate see the
		// app's latest state.
		AppData.loadConfiguration(context);			// pick up changes
        TomatoTimer engine = AppData.getEngine();
        ensureConfigs();

        if (action.equals("CLOCKWORK_WIDGET_UPDATE")) {
			// implicit intent used by the app to tell widget to update itself
            ComponentName cn = new ComponentName(context.getPackageName(), TomatoWidget.class.getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(cn));
        } else if (action.equals("CLOCKWORK_WBUTTON_START")) {
            engine.startTimer2(true);
        } else if (action.equals("CLOCKWORK_WBUTTON_SKIP")) {
            engine.skipTimer2();
        } else if (action.equals("CLOCKWORK_WBUTTON_STOP")) {
            engine.stopTimer2(true);
        } else {
            // Anything not matched here goes to the base class, which dispatches the standard
            // widget callbacks such as onUpdate and onDeleted.
            super.onReceive(context, intent);
        }
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ensureConfigs();
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

			// process of redrawing this ID
			WidgetConfig wStatus = configs.configFor(context, appWidgetId);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			
			// click on background > start the main app
			Intent clickActivity = new Intent(context, StartActivity.class);
			clickActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			// Request code 0 with FLAG_UPDATE_CURRENT makes one PendingIntent per distinct intent;
			// the three button intents differ by action, which keeps them apart.
			PendingIntent pActivity =  PendingIntent.getActivity(context, 0, clickActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widgetBackground, pActivity);
			
			// whereas clicking on buttons are driven by intents broadcasted back to this widget
			Intent bActivity = new Intent(context, TomatoWidget.class);
			bActivity.setAction("CLOCKWORK_WBUTTON_START");
			pActivity = PendingIntent.getBroadcast(context, 0, bActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.wbStart, pActivity);
			bActivity = new Intent(context, TomatoWidget.class);
			bActivity.setAction("CLOCKWORK_WBUTTON_SKIP");
			pActivity = PendingIntent.getBroadcast(context, 0, bActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.wbSkip, pActivity);
			bActivity = new Intent(context, TomatoWidget.class);
			bActivity.setAction("CLOCKWORK_WBUTTON_STOP");
			pActivity = PendingIntent.getBroadcast(context, 0, bActivity, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.wbStop, pActivity);
			
			System.currentTimeMillis();
			boolean showButtons = ProfilePrefs.BoolPref.mWidgetShowControls.value;
			// Controls are hidden entirely when the profile disables them; otherwise start shows
			// while stopped and skip and stop while running.
			if (showButtons) {
				boolean running = AppData.runningState != TomatoTimer.TimerState.STOPPED;
				if (running) {
					views.setViewVisibility(R.id.wbStart, View.INVISIBLE);
					views.setViewVisibility(R.id.wbSkip, View.VISIBLE);
					views.setViewVisibility(R.id.wbStop, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.wbStart, View.VISIBLE);
					views.setViewVisibility(R.id.wbSkip, View.INVISIBLE);
					views.setViewVisibility(R.id.wbStop, View.INVISIBLE);
				}
			} else {
				views.setViewVisibility(R.id.wbStart, View.INVISIBLE);
				views.setViewVisibility(R.id.wbSkip, View.INVISIBLE);
				views.setViewVisibility(R.id.wbStop, View.INVISIBLE);
			}

			// A non-positive height falls back to 422, then any height is clamped to 32..720; e.g.
			// 1000 becomes 720 and 10 becomes 32.
			if (wStatus.height <= 0)
				wStatus.height = 422;	// default size
			wStatus.height = NumberUtils.clamp(32, wStatus.height, 720);

			int curSize = wStatus.height;
			if (ProfilePrefs.BoolPref.mWidgetTweakSize.value) {
				// With the size tweak on, the face is drawn at half size, e.g. 422 becomes 211.
				curSize /= 2;
			}

			// create a clock face each time we update the widget
			AnalogClockView clockFace = new AnalogClockView();
			clockFace.setSize(curSize-1, curSize-1);
			clockFace.enterAmbientMode();
            DisplaySettingsCopier.updateFaceRenderer(clockFace);

			// primary timer is the currently active one
			Countdown timer = clockFace.primaryCountdown;
			timer.setTimes(AppData.currentStartTime, AppData.currentEndTime);
			timer.active = (AppData.runningState != TomatoTimer.TimerState.STOPPED);
			timer.setColor(AppData.getColorForCurrentType(1));
			// pre-configured secondary shows the one "up next"
			boolean showNext = ProfilePrefs.BoolPref.mShowNextTimer.value && (AppData.getTimerEndAction() != 0);
			// The upcoming period is shown only if the profile enables it and the timer end action
			// is non-zero; end action 1 marks it as auto-starting.
			timer = clockFace.secondaryCountdown;
			timer.active = showNext;
			timer.autoStart = (AppData.getTimerEndAction() == 1);
			timer.setTimes(AppData.getNextStartTime(), AppData.getNextEndTime());
			timer.setColor(AppData.getColorForUpcomingType(1));
			clockFace.setSweepMarks(BuoyReader.getBuoys());
			// setup face to draw
		    if (wStatus.locked) {
				// On the keyguard the margin setting is ignored and the dim level is forced to 0.
				clockFace.setDimLevel(0);
			} else {
				// apply "margin" from settings
				clockFace.setDimLevel(ProfilePrefs.IntPref.mWidgetMargin.value);
			}
		    
			// render face using Canvas onto our Bitmap object
			Bitmap faceImage = Bitmap.createBitmap(curSize, curSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(faceImage);
			clockFace.draw(canvas, System.currentTimeMillis());
			if (faceImage != null) {
				if (ProfilePrefs.BoolPref.mWidgetTweakFile.value) {
					// In file mode the PNG goes to widget.png or widget_A.png in the app's files
					// directory, and the RemoteViews carries only its file Uri.
					String resourceFilename = "widget" + (wStatus.alternate ? "_A" : "") + ".png";
					// write bitmap to a file so the widget can load it by Uri
					String fullPath = context.getFilesDir() + File.separator + resourceFilename;
					FileOutputStream out = null;
					try {
						out = context.openFileOutput(resourceFilename, Context.MODE_WORLD_READABLE); 
						faceImage.compress(WidgetConfig.pngFormat, 100, out);
						out.flush();
						out.close();
						
						// Set only after the write completes; on failure imageUri stays null and
						// the background image is not replaced in this update.
						wStatus.imageUri = Uri.parse("file://" + fullPath);
					} catch (Exception e) {
						if (out != null) {
							try { out.close(); } catch (Exception ignored) { }
						}
						Toast.makeText(context, context.getString(R.string.stats_shareError) + "\n" + fullPath, Toast.LENGTH_LONG).show();
						e.printStackTrace();
						wStatus.imageUri = null;
					}
					wStatus.alternate = !wStatus.alternate;		// alternate file names so the Uri changes on each write
					if (wStatus.imageUri != null) {
						views.setUri(R.id.widgetBackground, "setImageURI", wStatus.imageUri);
					}
				} else {
					// Otherwise the bitmap travels inside the RemoteViews itself.
					views.setImageViewBitmap(R.id.widgetBackground, faceImage);
				}
			}

			// Fully transparent, so only the drawn face shows behind the buttons.
			views.setInt(R.id.widgetLayout, "setBackgroundColor", 0x00ffffff);
			System.currentTimeMillis();
			appWidgetManager.updateAppWidget(appWidgetId, views);
        }
		// there's only one register for all widget instances
		UpdateScheduler.setWidgetUpdateEnabled(context, !(configs.size() == 0));
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
}

/*
 * Wraps Android calls whose API differs by platform level behind small strategy classes, so
 * callers pick one implementation and then call it the same way on every device. Alarms go through
 * an AlarmScheduler subclass that the caller chooses. System UI hiding and view backgrounds get
 * their implementation from createUiVisibility and createBackgroundSetter, which read
 * Build.VERSION.SDK_INT on each call and return a new object each time. The strategy classes hold
 * no fields, so an instance can be kept and reused.
 */
package net.dalmevia.android.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import net.dalmevia.android.libs.logging.Logger2;

public final class AndroidCompat {

    /**
     * Schedules through setAlarmClock, which the platform treats as a user-visible alarm clock and
     * lets fire while the device is in Doze; the same PendingIntent serves as the alarm's show
     * intent and as the operation.
     */
    public static final class DozeAlarmScheduler extends AlarmScheduler {
	@TargetApi(Build.VERSION_CODES.M)
	@Override
        public final void schedule(AlarmManager alarm, long triggerTimeElapsed, PendingIntent operation) {
	    Logger2.info("Blocking Doze mode for AlarmManager");
	    // setAlarmClock() takes a wall-clock time, so convert from the elapsed-realtime base
	    long timeCurrent = triggerTimeElapsed - SystemClock.elapsedRealtime() + System.currentTimeMillis();
	    AlarmManager.AlarmClockInfo alarmInfo = new AlarmManager.AlarmClockInfo(timeCurrent, operation);
	    alarm.setAlarmClock(alarmInfo, operation);
	}
    }

    /**
     * Uses setExact on the elapsed-realtime clock with the WAKEUP type, so the alarm wakes the
     * device at the given time, but unlike DozeAlarmScheduler it can still be deferred while the
     * device dozes.
     */
    public static final class ExactAlarmScheduler extends AlarmScheduler {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
        public final void schedule(AlarmManager alarm, long triggerTimeElapsed, PendingIntent operation) {
	    alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeElapsed, operation);
	}
    }

    public static final class InexactAlarmScheduler extends AlarmScheduler {
	@Override
        public final void schedule(AlarmManager alarm, long triggerTimeElapsed, PendingIntent operation) {
	    // Plain set() on the same clock; from KitKat on the system may batch such alarms and
	    // deliver them later than the given time.
	    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeElapsed, operation);
	}
    }

    /**
     * triggerTimeElapsed is on the SystemClock.elapsedRealtime() base, which each subclass either
     * passes on directly or converts.
     */
    public static abstract class AlarmScheduler {
	public abstract void schedule(AlarmManager alarm, long triggerTimeElapsed, PendingIntent operation);
    };

    public static final class ImmersiveVisibility extends UiVisibility {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public final void hide(View view) {
	    // Hides the navigation bar; SYSTEM_UI_FLAG_IMMERSIVE keeps it hidden while the user
	    // interacts with the view, until they swipe in from the screen edge.
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public final void show(View view) {
	    // Setting only SYSTEM_UI_FLAG_VISIBLE clears every other system UI flag, which undoes
	    // hide(); the show() methods of the other classes work the same way.
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
    }

    public static final class LowProfileVisibility extends UiVisibility {
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public final void hide(View view) {
	    // This level can only dim the status and navigation bars, not remove them.
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public final void show(View view) {
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
    }

    public static final class HoneycombVisibility extends UiVisibility {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void hide(View view) {
	    // Resets the flags to the visible state first, then sets low profile.
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void show(View view) {
	    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
    }

    /**
     * Used below Honeycomb, where setSystemUiVisibility does not exist, so both methods do
     * nothing.
     */
    public static final class NoOpVisibility extends UiVisibility {
	@Override
	public final void hide(View view) {
	}
	
	@Override
	public final void show(View view) {
	}
    }

    public static abstract class UiVisibility {
	public abstract void hide(View view);
	public abstract void show(View view);
    }

    /**
     * Tests levels from newest to oldest and returns the first match, e.g. API 16 fails the KitKat
     * test (19), passes Ice Cream Sandwich (14) and gets LowProfileVisibility.
     */
    public static UiVisibility createUiVisibility() {
	final int api = Build.VERSION.SDK_INT;
	if (api >= Build.VERSION_CODES.KITKAT) {
	    return new ImmersiveVisibility();
	} else if (api >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    return new LowProfileVisibility();
	} else if (api >= Build.VERSION_CODES.HONEYCOMB) {
	    return new HoneycombVisibility();
	}
	return new NoOpVisibility();
    }

    public static final class JellyBeanBackgroundSetter extends BackgroundSetter {
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public final void apply(View view, Drawable bg) {
	    view.setBackground(bg);
	}
    }

    public static final class LegacyBackgroundSetter extends BackgroundSetter {
	@SuppressWarnings("deprecation")
	@Override
	public final void apply(View view, Drawable bg) {
	    view.setBackgroundDrawable(bg);
	}
    }

    public static abstract class BackgroundSetter {
	public abstract void apply(View view, Drawable bg);
    }

    /**
     * View.setBackground exists from Jelly Bean on; older levels fall back to the deprecated
     * setBackgroundDrawable, which takes the same Drawable.
     */
    public static BackgroundSetter createBackgroundSetter() {
	final int api = Build.VERSION.SDK_INT;
	if (api >= Build.VERSION_CODES.JELLY_BEAN) {
	    return new JellyBeanBackgroundSetter();
	} else {
	    return new LegacyBackgroundSetter();
	}
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static final class GingerbreadCompatBase extends CompatBase {

    }

    public static final class DefaultCompatBase extends CompatBase {
	
    }

    public static abstract class CompatBase {

    }
    
}

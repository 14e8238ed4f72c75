/*
 * Drives periodic redraws of the widget and the timer notification, but only while the screen is
 * on and the matching global setting is enabled. Two self-rescheduling runnables share one lazily
 * created Handler: the widget task fires on each minute boundary and the notification task every
 * 30 seconds. Each reposts itself only after rechecking its setting and ScreenOnService.screenOn.
 * Screen-on events restart both chains, and the enable setters store the setting, start or stop
 * ScreenOnService to match, and start a chain when its setting turns on.
 */
package net.dalmevia.android.clockworktomato.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.listeners.ScreenOnReceiver.ScreenOnService;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.clockworktomato.widget.TomatoWidget;
import net.dalmevia.android.libs.notification.NotificationBuilder;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.services2.ServiceChecker;

/**
 *
 * This class handles various Runnable that update the display when needed
 *
 * - support to turn them on and off using the PREFS
 *
 * - updates are only scheduled while the screen is on
 *
 */
public final class UpdateScheduler {

    /**
     * Created on first use by getHandler, so it posts to the looper of the thread that first
     * needed it.
     */
    private static Handler handler = null;

    private static Runnable widgetUpdateTask = new Runnable() {
        @Override
        public final void run() {

            updateWidget();
        }
    };

    /**
     * Sends the widget update broadcast, then posts the next run; once widget updates or the
     * screen are off, the chain ends here.
     */
    public static void updateWidget() {
        Logger2.debug("updateWidget");
        TomatoWidget.sendUpdateBroadcast();
        scheduleWidgetUpdate();
    }

    private static Runnable notifsUpdateTask = new Runnable() {
        @Override
        public final void run() {
            UpdateScheduler.updateNotifs();
        }
    };

    /**
     * Starts ScreenOnService if widget or notification updates are enabled and stops it when both
     * are off; the start intent sets TRIGGER to false so the service only records the screen state
     * without firing updates.
     */
    private static void ensureScreenService(Context ctx) {

        boolean checkServiceNeed = GlobalSettings.getUpdateNotifs()
                || GlobalSettings.getUpdateWidget();

        Logger2.debug("checkServiceNeed: %b", checkServiceNeed);
        if (checkServiceNeed) {
            if (!ServiceChecker.isServiceRunning2(ctx,
                    ScreenOnService.class.getName())) {
                Logger2.debug("startService()");
                Intent i = new Intent(ctx, ScreenOnService.class);
                i.putExtra("TRIGGER", false);
                ctx.startService(i);
            }
        } else {
            if (ServiceChecker.isServiceRunning2(ctx,
                    ScreenOnService.class.getName())) {
                Logger2.debug("stopService()");
                ctx.stopService(new Intent(ctx, ScreenOnService.class));
            }
        }

    }

    public static void onScreenStateChanged(Context ctx, boolean screenOn) {
        Logger2.debug("screenStateGotUpdated() screen is:%b", screenOn);
        // A screen-off event does nothing here: pending tasks still fire once, then fail the
        // screenOn check and stop rescheduling.
        if (screenOn) {

            ensureScreenService(ctx);

            boolean updateWidget = GlobalSettings.getUpdateWidget();
            boolean updateNotifs = GlobalSettings.getUpdateNotifs();

            if (updateWidget) {
                updateWidget();
            }

            if (updateNotifs) {
                updateNotifs();
            }
        }
    }

    public static void stopNotifsUpdate() {
        final Handler handler = getHandler();
        try {
            handler.removeCallbacks(notifsUpdateTask);
        } catch (Exception x) {
            Logger2.warn(x, "noMoreNotifsUpdate ()");
        }
    }

    public static void setWidgetUpdateEnabled(Context ctx, boolean enable) {
        Logger2.debug("registerWidgetUpdate %b", enable);
        final boolean current = GlobalSettings.getUpdateWidget();
        GlobalSettings.setUpdateWidget(enable);

        ensureScreenService(ctx);
        // Only a false-to-true change starts the chain, so a running one is not doubled; disabling
        // leaves the pending task to fire once and stop.
        if (enable && !current) {
            scheduleWidgetUpdate();
        }
    }

    public static void setNotifsUpdateEnabled(Context ctx, boolean enable) {
        Logger2.debug("registerNotifsUpdate %b", enable);
        final boolean current = GlobalSettings.getUpdateNotifs();

        GlobalSettings.setUpdateNotifs(enable);
        ensureScreenService(ctx);
        // Same transition rule as the widget setter.
        if (enable && !current) {
            scheduleNotifsUpdate();
        }
    }

    private static Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }

    private static void scheduleWidgetUpdate() {
        Logger2.debug("setNextWidgetUpdate %b & %b",
                GlobalSettings.getUpdateWidget(), ScreenOnService.screenOn);
        // Example: at 12:00:45.000 the remainder is 45000 ms, so the delay is 15000 and the widget
        // redraws at 12:01:00; exactly on a minute the delay is a full 60000.
        if (GlobalSettings.getUpdateWidget() && ScreenOnService.screenOn) {
            // compute delay to next minute
            long delay = 60 * 1000
                    - System.currentTimeMillis() % (60 * 1000);

            final Handler handler = getHandler();
            // Removing before posting keeps at most one widget task queued even when updates are
            // scheduled from several paths.
            handler.removeCallbacks(widgetUpdateTask);
            handler.postDelayed(widgetUpdateTask, delay);

        }
    }

    private static void updateNotifs() {
        Logger2.debugIndented(1, "updateNotifs");

        TomatoTimer timer = AppData.getEngine();

        long now = System.currentTimeMillis();

        // The notification is skipped when one was posted or an alarm is due within 10 ms of now,
        // but the next update is still scheduled.
        boolean noNotifUpdNeeded = Math.abs(now - timer.lastNotifyMillis) < 10
                || Math.abs(now - timer.scheduledAlarmMillis) < 10;

        if (!noNotifUpdNeeded) {
            NotificationBuilder nb = timer.buildNotification(true, true);
            nb.vibrateMode = -1;
            nb.priority = -1;
            // set the "only once" flag to true
            nb.onlyAlertOnce = true;
            nb.setSound(-1, "", 5);
            TomatoTimer.postNotification(nb);
            timer.postWatchNotification(nb);
        }
        scheduleNotifsUpdate();
        Logger2.outdent();
    }

    private static void scheduleNotifsUpdate() {

        Logger2.debug("setNextNotifsUpdate %b & %b",
                GlobalSettings.getUpdateNotifs(), ScreenOnService.screenOn);
        if (GlobalSettings.getUpdateNotifs() && ScreenOnService.screenOn) {
            // 30 seconds
            long delay = 30 * 1000;

            final Handler handler = getHandler();
            handler.removeCallbacks(notifsUpdateTask);
            handler.postDelayed(notifsUpdateTask, delay);

        }

    }

}

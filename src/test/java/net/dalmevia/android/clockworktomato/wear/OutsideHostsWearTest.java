/*
 * Robolectric tests for the phone side of the watch link. Starting the timer sends a "fullconfig"
 * service intent to the relay package and puts a notification data item on the Wearable data
 * layer. watchNotification polls the data layer until that item is newer than a given time.
 * pressOnWatch rebuilds the item's first button as a PendingIntent, passes it through a
 * WearIntentRelay, and creates the activity this starts so that the command runs. The tests check
 * the timer phase and state afterwards, including that a notification read before the timer
 * stopped does not change anything.
 */
package net.dalmevia.android.clockworktomato.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.dalmevia.android.clockworktomato.ui.activities.SettingsTestSupport.appStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.TomatoTimer;
import net.dalmevia.android.clockworktomato.TomatoTimer.TimerPhase;
import net.dalmevia.android.clockworktomato.TomatoTimer.TimerState;
import net.dalmevia.android.libs.intents2.IntentUtils;
import net.dalmevia.android.libs.notifications.WearIntentRelay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The watch companion: timer state to the relay app, the watch notification on the data layer, and its buttons back. */
@RunWith(RobolectricTestRunner.class)
public class OutsideHostsWearTest {

    private Application app;
    private TomatoTimer engine;

    @Before
    public void setUp() {
        app = appStarted();
        // The engine is the same timer whose state AppData reports; the tests drive it and then
        // read AppData.
        engine = AppData.getEngine();
    }

    /** Waits up to two seconds for the sender's background thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 200 tries, about two seconds. On timeout it returns
        // without failing, so the caller's next read or assertion fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(10);
    }

    /** The watch notification the timer put on the data layer since the given time. */
    private DataMap watchNotification(long since) throws InterruptedException {
        // The callbacks do nothing because every call below blocks on await() for its result.
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override public void onConnected(Bundle hint) { }
            @Override public void onConnectionSuspended(int cause) { }
        };
        GoogleApiClient client = new GoogleApiClient.Builder(app, callbacks, result -> { }).addApi(Wearable.API).build();
        client.connect();
        String node = Wearable.NodeApi.getLocalNode(client).await().getNode().getId();
        // The item lives under the local node at CWT_NOTIFICATION/CREATE_NOTIFICATION, the same
        // base path the relay below uses.
        Uri uri = Uri.parse("wear://" + node + "/CWT_NOTIFICATION/CREATE_NOTIFICATION");
        await(() -> {
            DataItem item = Wearable.DataApi.getDataItem(client, uri).await().getDataItem();
            // The timestamp check skips any notification item written before the timer was started
            // in this test.
            return item != null && DataMap.fromByteArray(item.getData()).getLong("KEY_LON_TIMESTAMP") >= since;
        });
        // Reads the item once more after the wait. If the wait timed out with no item, this line
        // throws.
        return DataMap.fromByteArray(Wearable.DataApi.getDataItem(client, uri).await().getDataItem().getData());
    }

    /** The user taps the first button of that notification on the watch; the watch relays it to the phone. */
    private void pressOnWatch(final DataMap notification) throws Exception {
        // Builds the first button's PendingIntent from the type, URI and relay message stored in
        // the notification, with request code 1, so the phone gets the same intent it would get
        // from the watch.
        PendingIntent button = IntentUtils.createPendingIntent(app, notification.getInt("KEY_INT_ACT1_INTENT_TYPE"),
                notification.getString("KEY_STR_ACT1_INTENT_URI"), 1, notification.getString("KEY_STR_RELAY_BCAST_MSG"));
        new WearIntentRelay() {
            @Override public String getUriBasePath() { return "CWT_NOTIFICATION"; }
            @Override public String getRelayBroadcastMessage() { return notification.getString("KEY_STR_RELAY_BCAST_MSG"); }
        }.onReceive(app, shadowOf(button).getSavedIntent());
        // The activity is started from another thread, so the test waits until one shows up.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent command = shadowOf(app).getNextStartedActivity();   // started by IntentSpawner
        // Creating the started activity is what carries out the command. Until then the timer
        // state does not change.
        Robolectric.buildActivity(Class.forName(command.getComponent().getClassName()).asSubclass(Activity.class), command).create();
    }

    @Test
    public void timerStateGoesToTheRelayAndTheWatchSkipSkips() throws Exception {
        PackageInfo relay = new PackageInfo();
        relay.packageName = "net.dalmevia.android.cwtwear";
        // Installs a package with the relay's name, so the timer's state goes to the relay
        // service.
        shadowOf(app.getPackageManager()).installPackage(relay);

        long since = System.currentTimeMillis();
        engine.startTimer2(true);
        Intent state = null;
        for (Intent i : shadowOf(app).getAllStartedServices())
            if ("fullconfig".equals(i.getAction())) state = i;
        assertEquals("net.dalmevia.android.cwtwear.CwtRelayService", state.getComponent().getClassName());
        assertTrue(state.getStringExtra("EXTRA_CONTENT").contains("\"KEY_INT_RUNNINGSTATE\":" + TimerState.RUNNING.value));

        DataMap notification = watchNotification(since);
        // The running notification uses id 18, and its first button is Skip.
        assertEquals(18, notification.getInt("KEY_INT_NOTIF_ID"));
        assertEquals(app.getString(R.string.ui_imgDescription_Skip), notification.getString("KEY_STR_ACT1_TEXT"));
        assertEquals(TimerPhase.POMODORO, AppData.currentType);
        pressOnWatch(notification);
        // Skip moves the pomodoro to a break and leaves the timer running.
        assertEquals(TimerPhase.BREAK, AppData.currentType);   // skipped
        assertEquals(TimerState.RUNNING, AppData.runningState);
    }

    @Test
    public void aSkipFromAStaleWatchNotificationIsRefusedOnceTheTimerStopped() throws Exception {
        long since = System.currentTimeMillis();
        engine.startTimer2(true);
        // This notification is read while the timer runs, so its Skip button is stale once the
        // timer is stopped.
        DataMap running = watchNotification(since);
        engine.stopTimer2(true);
        TimerPhase phase = AppData.currentType;

        pressOnWatch(running);
        assertEquals(TimerState.STOPPED, AppData.runningState);
        // The press leaves the timer stopped and the phase as it was.
        assertEquals(phase, AppData.currentType);
    }
}

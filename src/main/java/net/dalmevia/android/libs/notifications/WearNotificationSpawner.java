package net.dalmevia.android.libs.notifications;

import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.string.SlashStr;
import net.dalmevia.android.libs.wear.WearLogger;

/**
 * Listener service that antenna that is expected to receive notification requests from the Watch
 * It is expected to receive a datamap which contains the required items to
 * populate a notification through NotifBuilder
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class WearNotificationSpawner extends WearableListenerService {


    public static final String SUBURI_CREATE_NOTIFICATION = "CREATE_NOTIFICATION";
    public static final String SUBURI_CANCEL_NOTIFICATION = "CANCEL_NOTIFICATION";

    // ========================================================================
    // Life cycle
    //
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.d("(*) WearNotificationSpawner onDataChanged()");
        for (DataEvent event : dataEvents) {
            DataItem dataItem = event.getDataItem();
            if (dataItem == null) continue;
            final Uri uri = dataItem.getUri();
            if (uri == null) continue;
            String action = SlashStr.unSlash(SlashStr.extractSubPath(uri.getPath(), getUriBasePath()));
            WearLogger.log(String.format("data item (action:%s)", action), dataItem);

            if (action.equals(SUBURI_CREATE_NOTIFICATION)) {
                DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
                int notifId = dataMap.getInt("KEY_INT_NOTIF_ID");
                NotifBuilder notifBuilder = NotifBuilder.fromDataMap(this, dataMap);
                notifBuilder.notify(notifId);

            } else if (action.equals(SUBURI_CANCEL_NOTIFICATION)) {
                int notifId;
                try {
                    DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
                    notifId = dataMap.getInt("KEY_INT_NOTIF_ID");
                    // create a dummy NotifBuilder just to access its cancelNotification () method
                    NotifBuilder notifBuilder = new NotifBuilder(this);
                    notifBuilder.cancelNotification(notifId);

                } catch (Exception e) {
                    Logger.w(e, "Bad request (cancel notification)");
                }
            }
        }
    }


    /** Expected to return the base path to be used for URI emitted from a watch request
     * Ex: watch_to_phone/notification_spawner/DATAPATH_CREATE_NOTIFICATION
     * @return the said base path
     */
    public abstract String getUriBasePath();


} // class WearNotificationSpawner

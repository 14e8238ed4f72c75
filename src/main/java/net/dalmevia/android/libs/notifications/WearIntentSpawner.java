/*
 * Receives data-layer changes on the phone and turns matching items back into intents. For each
 * item whose path under getUriBasePath() gives SUBURI_INTENT_DATA, it reads an intent type and URI
 * from the item's DataMap and rebuilds the Intent through IntentHelper.genIntent. Depending on the
 * type, it then starts an activity, sends a broadcast or starts a service. The keys are the same
 * constants WearIntentRelay writes into the DataMap it sends, and a subclass must return the base
 * path the sender uses.
 */
package net.dalmevia.android.libs.notifications;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;

import net.dalmevia.android.libs.intents.IntentHelper;
import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.string.SlashStr;
import net.dalmevia.android.libs.wear.WearLogger;

/**
 * Listener service that antenna that is expected to receive intents from the Watch
 * Intent types: 0 starts an activity, 1 sends a broadcast, 2 starts a service
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class WearIntentSpawner extends WearableListenerService {

    // Shared with WearIntentRelay as sub-path and DataMap keys, so renaming any of these changes
    // both ends of the exchange.
    public static final String SUBURI_INTENT_DATA = "SUBURI_INTENT_DATA";
    public static final String INTENT_TYPE = "INTENT_TYPE";
    public static final String INTENT_URI = "INTENT_URI";

    // ========================================================================
    // Life cycle
    //
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.d("(*) WearNotificationSpawner onDataChanged()");
        for (DataEvent event : dataEvents) {
            DataItem dataItem = event.getDataItem();
            if (dataItem == null) continue;
            Uri uri = dataItem.getUri();
            if (uri == null) continue;
            // The item's path has the base path taken off and is passed through SlashStr.unSlash;
            // only an exact match with SUBURI_INTENT_DATA is handled, and every other item is
            // skipped.
            String action = SlashStr.unSlash(SlashStr.extractSubPath(uri.getPath(), getUriBasePath()));
            Logger.d(". event item uri:%s", uri.toString());
            if (action.equals(SUBURI_INTENT_DATA)) {
                WearLogger.log(String.format("data item (action:%s)", action), dataItem);
                int intentType;
                String intentUri;
                try {
                    // Any exception while decoding the payload skips only this item, and the loop
                    // goes on with the next event.
                    DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
                    // A missing type comes back as INTENT_NONE, which the check below rejects just
                    // like an empty or missing URI.
                    intentType = dataMap.getInt(INTENT_TYPE, IntentHelper.INTENT_NONE);
                    intentUri = dataMap.getString(INTENT_URI);
                } catch (Exception e) {
                    Logger.w(e, "No byte array in DataItem");
                    continue;
                }
                //noinspection ConstantConditions
                if (intentType == IntentHelper.INTENT_NONE || intentUri == null || intentUri.length() == 0) {
                    Logger.w("(!!!) WearIntentSpawner: received incorrect intent data, type:%d, uri:%s", intentType, intentUri == null ? "(null)" : intentUri);
                    continue;
                }
                Intent intent = IntentHelper.genIntent(intentUri);
                // A type other than the three handled constants matches no case, so the intent is
                // built but never used.
                switch (intentType) {
                    case IntentHelper.INTENT_ACTIVITY: startActivity(intent); break;
                    case IntentHelper.INTENT_BROADCAST: sendBroadcast(intent); break;
                    case IntentHelper.INTENT_SERVICE: startService(intent); break;
                }
            }
        }
    }


    // ========================================================================
    // API
    //
    /**
     * Expected to return the base path to be used for URI emitted from a watch request
     * @return the said base path
     **/
    public abstract String getUriBasePath();




} // class WearIntentSpawner

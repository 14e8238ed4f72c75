/*
 * A wearable data listener that turns incoming data items into launched intents. For each changed
 * item it takes the part of the path after the subclass's prefix and acts only when that part is
 * SUBURI_INTENT_DATA. It logs the item's data map and asset keys, then reads INTENT_TYPE and
 * INTENT_URI from the data map and starts, broadcasts or services the parsed intent. Items with
 * another path, unreadable data or an INTENT_NONE type are skipped without stopping the loop.
 */
package net.dalmevia.android.libs.notification;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Map;

import net.dalmevia.android.libs.intents.IntentHelper;
import net.dalmevia.android.libs.intents2.IntentUtils;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.libs.string.SlashStr;
import net.dalmevia.android.libs.wear.WearLogger;

/**
 * Listens for data items carrying an intent description and starts, broadcasts
 * or services the described intent.
 */
public abstract class WearIntentListener
    extends WearableListenerService
{

    /**
     * Prefix that item paths must contain. It is passed through SlashStr.preSlash before matching
     * and is read again for every event.
     */
    public abstract String getPathPrefix();


    @Override
    public final void onDataChanged(final DataEventBuffer dataEvents)
    {
        Logger2.debug("(*) WearNotificationSpawner onDataChanged()");
        for (final DataEvent event : dataEvents) {

            final DataItem item = event.getDataItem();
            final Uri uri  = item.getUri();

            // Items without a URI have no path to match and are skipped.
            if (uri == null) {
                continue;
            }

            final String path = uri.getPath();
            final String pathPrefix = SlashStr.preSlash(getPathPrefix());

            String actionSubUri;
            // indexOf matches the prefix anywhere in the path and keeps what follows its first
            // occurrence. If the prefix resolves to "/notif", the path "/notif/SUBURI_INTENT_DATA"
            // leaves "/SUBURI_INTENT_DATA", and stripping the slash below makes it equal the
            // constant.
            int idx = path.indexOf(pathPrefix);
            if (idx == -1) {
                // A missing prefix gives an empty sub path, which fails the check below.
                actionSubUri = "";
            } else {
                actionSubUri = path.substring(idx + pathPrefix.length());

                Logger2.debug("extractSubPath %s (%s) >> %s", path, pathPrefix, actionSubUri);
            }

            if (actionSubUri.startsWith("/")) {
                actionSubUri = actionSubUri.substring(1);
            }

            Logger2.debug(". event item uri:%s", uri.toString());
            if (!actionSubUri.equals(IntentUtils.SUBURI_INTENT_DATA)) {
                continue;
            }

            Logger2.infoIndented(1, "%s uri:%s", String.format("data item (action:%s)", actionSubUri), item.getUri().toString());
            // This block only logs. A failed parse breaks out of the label and skips the map dump,
            // and the second parse below decides whether the event is used.
            dataLog:
                {
                    if (item.getData() != null) {
                        final byte[] content = item.getData();
                        if (content != null) {

                            final DataMap dataMap;
                            try {
                                dataMap = DataMap.fromByteArray(content);
                            } catch (final Exception ex) {
                                Logger2.info("%s > Could not convert byte[] to DataMap: %s", "data:", ex.getMessage());
                                break dataLog;
                            }
                            WearLogger.log("data:" + " > datamap", dataMap);
                        } else {
                            Logger2.info("%s > null", "data:");
                        }
                    }
                }

            final Map<String, DataItemAsset> assets = item.getAssets();
            if (assets.size() > 0) {
                Logger2.infoIndented(1, "Asset map keys");
                final StringBuilder b = new StringBuilder();
                for (final String s : assets.keySet()) {
                    b.append("'").append(s).append("' ");
                }
                Logger2.infoIndented(-1, b.toString());
            }
            // Closes the indent opened by the infoIndented call before the data dump.
            Logger2.outdent();

            final byte[] bytes = item.getData();
            final int  intentType;
            final String intentUri;
            try {
                // Parsed again to read the actual fields. Null or malformed bytes land in the
                // catch and skip this event.
                final DataMap dataMap = DataMap.fromByteArray(bytes);
                intentType = dataMap.getInt(IntentUtils.INTENT_TYPE);
                intentUri  = dataMap.getString(IntentUtils.INTENT_URI);
            } catch (final Exception ex) {
                Logger2.warn(ex, "No byte array in DataItem");
                continue;
            }

            // A type other than INTENT_NONE and a non-empty URI are both needed; anything else is
            // logged as bad data.
            if (intentType != IntentHelper.INTENT_NONE && intentUri != null && intentUri.length() != 0) {
                final Intent intent = IntentUtils.parseIntent(intentUri);

                // Only the three plain types act, and other values are dropped silently. An
                // activity intent must carry FLAG_ACTIVITY_NEW_TASK, since it is started from a
                // service.
                switch (intentType) {
                    case IntentHelper.INTENT_ACTIVITY:
                        startActivity(intent);
                        break;
                    case IntentHelper.INTENT_BROADCAST:
                        sendBroadcast(intent);
                        break;
                    case IntentHelper.INTENT_SERVICE:
                        startService(intent);
                        break;
                }

            } else {
                Logger2.warn("(!!!) WearIntentSpawner: received incorrect intent data, type:%d, uri:%s",
                        intentType, (intentUri == null ? "(null)" : intentUri));
            }
        } // for all events
    }


}

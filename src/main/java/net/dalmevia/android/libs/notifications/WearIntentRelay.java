package net.dalmevia.android.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.wearable.DataMap;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.wear.WearDataMapSender;

/**
 * An abstract class that is to be implemented on the phone side, and which role is to relay the accepted intents
 * as data maps to the wearable data layer.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class WearIntentRelay extends BroadcastReceiver {

    // ========================================================================
    //
    @Override
    public void onReceive (Context context, Intent intent) {

        if (intent == null)
            return;
        String action = intent.getAction();
        Logger.w("(*) WearIntentRelay onReceive () action:%s", action);

        if (! getRelayBroadcastMessage().equals(action)) {
            Logger.w("(!!!) received incorrect intent action: %s", action);
            return;
        }

        int intentType = intent.getIntExtra(WearIntentSpawner.INTENT_TYPE, -1);
        String intentUri = intent.getStringExtra(WearIntentSpawner.INTENT_URI);
        if (intentType == -1 || intentUri == null || intentUri.length() == 0) {
            Logger.w("(!!!) received incorrect command, type:%d, uri:%s", intentType, intentUri == null ? "(null)" : intentUri);
            return;
        }

        Logger.d("  action, type:%d, uri:%s", intentType, intentUri);
        DataMap dataMap = new DataMap();
        dataMap.putInt(WearIntentSpawner.INTENT_TYPE, intentType);
        dataMap.putString(WearIntentSpawner.INTENT_URI, intentUri);
        new WearDataMapSender(context, getUriBasePath()).send(WearIntentSpawner.SUBURI_INTENT_DATA, dataMap);
    }


    /**
     * Expected to return the base path to be used for URI emitted from a watch request
     * Ex: watch_to_phone/intent_proxy
     * @return the said base path
     **/
    public abstract String getUriBasePath();


    /** a Common string to all the intent messages to relay */
    @NonNull
    public abstract String getRelayBroadcastMessage();


} // class WearIntentRelay

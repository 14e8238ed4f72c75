// Stand-in for Google Play services' com.google.android.gms.wearable.WearableListenerService (not
// available here): a Service the in-process data layer (see Wearable) creates to hand it data events
// and messages, as Play services does for the services the manifest declares.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** Gives the service created by the data layer its context, as the system does when it starts one. */
    final void attachToContext(Context base) {
        attachBaseContext(base);
    }
}

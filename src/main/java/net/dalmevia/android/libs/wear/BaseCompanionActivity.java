/*
 * Base activity for a watch-face companion screen. On creation it reads the peer ID and the
 * watch-face component from the launching intent's extras, then asks the subclass for a
 * WearDataLink. That link is connected while the activity is started and disconnected when it
 * stops.
 */
package net.dalmevia.android.libs.wear;

import android.content.ComponentName;
import android.os.Bundle;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.ui.activity.ExtendedAppCompatActivity;

public abstract class BaseCompanionActivity extends ExtendedAppCompatActivity
{
    public String mWatchFacePeerID;
    public ComponentName mWatchFaceComponent;

    private WearDataLink mWearDataLink;

    /**
     * Subclasses supply the link. Null is allowed; onStart and onStop then skip connecting and
     * disconnecting.
     */
    public abstract WearDataLink getWearDataLink();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.d(1, "onCreate()");
        super.onCreate(savedInstanceState);

        // Either extra can be null when the intent does not carry it; String.valueOf keeps the log
        // line working when the component is null.
        mWatchFacePeerID = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");
        mWatchFaceComponent = getIntent().getParcelableExtra("android.support.wearable.watchface.extra.WATCH_FACE_COMPONENT");
        Logger.d("peerID:%s, faceComponent:%s",
            mWatchFacePeerID, String.valueOf(mWatchFaceComponent));

        // Fetched once per onCreate, so the same instance is connected in onStart and disconnected
        // in onStop.
        mWearDataLink = getWearDataLink();

        Logger.d(-1, "(onCreate)");
    }

    @Override
    protected void onStart()
    {
        Logger.d(1, "onStart()");
        super.onStart();

        if (mWearDataLink != null) {
            mWearDataLink.connect();
        }
        Logger.d(-1, "(onStart)");
    }

    @Override
    protected void onStop()
    {
        Logger.d(1, "onStop()");

        // Disconnects before super.onStop, mirroring onStart, which connects after super.onStart.
        if (mWearDataLink != null) {
            mWearDataLink.disconnect();
        }

        Logger.d(-1, "(onStop)");
        super.onStop();
    }
}

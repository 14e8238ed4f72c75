/*
 * Wraps a GoogleApiClient for the Wearable API and passes incoming data events, messages and
 * connection notices on to registered callback pools. After connect(), onConnected first looks up
 * the local node ID asynchronously. Only then does it register the DataApi and MessageApi
 * listeners, each only if its pool has callbacks at that moment, and fire the on-connected
 * callbacks. Outgoing data items and messages use a path built from the prefix set through
 * setUriPathPrefix and a sub-path; static variants take a client and a full path instead.
 */
package net.dalmevia.android.libs.wear;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import net.dalmevia.android.libs.listeners.CallbackT;
import net.dalmevia.android.libs.listeners.CallbackTPool;
import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.string.SlashStr;

public class WearDataLink extends WearableListenerService
    implements
    DataApi.DataListener,
    MessageApi.MessageListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Null until setUriPathPrefix is called; sendData and the instance sendMessage join it with
     * the sub-path.
     */
    private String mUriPathPrefix;
    /**
     * Filled in asynchronously after connecting and left unchanged if the lookup fails;
     * generateUri falls back to it.
     */
    public String mLocalNodeId;

    /**
     * A pool's emptiness is checked only when a connection completes. A data callback added to an
     * empty pool after connecting therefore gets no events until the next connection registers the
     * listener.
     */
    CallbackTPool<DataEvent> mDataChangedCallbackPool =
        new CallbackTPool<>();
    CallbackTPool<MessageEvent> mMessageReceivedCallbackPool =
        new CallbackTPool<>();

    CallbackTPool<Bundle> mOnConnectedCallbackPool =
        new CallbackTPool<>();


    private GoogleApiClient mGoogleApiClient;

    public WearDataLink(Context ctx) {
        // This object receives both the connection callbacks and the connection-failure callback.
        mGoogleApiClient = new GoogleApiClient.Builder(ctx, this, this)
            .addApi(Wearable.API)
            .build();
    }

    public WearDataLink setUriPathPrefix(String uri) {
        mUriPathPrefix = SlashStr.preSlash(uri);
        return this;
    }
    public String getUriPathPrefix() {
        return mUriPathPrefix;
    }

    public WearDataLink addOnConnectedListener(CallbackT<Bundle> cb) {
        mOnConnectedCallbackPool.add(cb);
        return this;
    }
    public WearDataLink addDataListener(CallbackT<DataEvent> cb) {
        mDataChangedCallbackPool.add(cb); return this;
    }
    public WearDataLink removeDataListener(CallbackT<DataEvent> cb) {
        mDataChangedCallbackPool.remove(cb); return this;
    }
    public WearDataLink addMessageListener(CallbackT<MessageEvent> cb) {
        mMessageReceivedCallbackPool.add(cb); return this;
    }
    public WearDataLink removeMessageListener(CallbackT<MessageEvent> cb) {
        mMessageReceivedCallbackPool.remove(cb); return this;
    }

    @Override
    public void onConnected(final Bundle bundle)
    {
        Logger.d(1, "*** onConnected ()");
        // Listener registration and the on-connected callbacks are deferred to this result
        // callback, so they run after onConnected returns. A failed lookup still continues, with
        // mLocalNodeId left as it was.
        Wearable.NodeApi.getLocalNode(mGoogleApiClient).setResultCallback(
            new ResultCallback<NodeApi.GetLocalNodeResult>() {
                @Override
                public void onResult(@NonNull NodeApi.GetLocalNodeResult getLocalNodeResult) {
                    if (getLocalNodeResult.getStatus().isSuccess()) {
                        mLocalNodeId = getLocalNodeResult.getNode().getId();
                        Logger.d("(^) Local node id: %s", mLocalNodeId);
                    } else {
                        Logger.w("getLocalNode: not OK!!! %s",
                            getLocalNodeResult.getStatus().getStatusMessage());
                    }
                    onConnectedContinued(bundle);
                }
            }
        );
        Logger.d(-1, "(onConnected)");
    }

    public void onConnectedContinued(Bundle bundle) {
        // A listener is registered only when its pool has callbacks to deliver to.
        if (!mDataChangedCallbackPool.isEmpty()) {
            Logger.d("add DataApi listener");
            Wearable.DataApi.addListener(mGoogleApiClient, this);
        }
        if (!mMessageReceivedCallbackPool.isEmpty()) {
            Logger.d("add MessageApi listener");
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
        }
        // Each on-connected callback receives the bundle that was passed to onConnected.
        mOnConnectedCallbackPool.fireAll(bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.d("*** onConnectionSuspended ()");
        // Removes listeners under the same emptiness checks used when adding them, based on the
        // pools' current contents.
        if (!mDataChangedCallbackPool.isEmpty()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
        }
        if (!mMessageReceivedCallbackPool.isEmpty()) {
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Failure is only logged; no retry is made and no callback is told.
        Logger.d("*** onConnectionFailed () %s", result.toString());
    }

    public void connect() {
        Logger.d("connect()");
        mGoogleApiClient.connect();
    }
    public void disconnect() {
        Logger.d("disconnect()");
        // Both listeners are removed whether or not they were added; nothing happens at all when
        // the client is not connected.
        if (mGoogleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    public void sendData(String uriSubPath, DataMap dataMap) {
        String fullPath = SlashStr.buildFullPath(mUriPathPrefix, uriSubPath);
        Logger.d("sendData (subPath=%s) > %s", uriSubPath, fullPath);
        WearLogger.log("sendData DataMap:", dataMap);

        // The data item's path is the joined prefix and sub-path, and all entries of dataMap are
        // copied into the request's own map.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(fullPath);
        putDataMapReq.getDataMap().putAll(dataMap);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        // The result is only logged; callers get no status back.
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq)
            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                        Logger.d("sendData: SUCCESS");
                    } else {
                        Logger.w("sendData: not OK!!! %s", dataItemResult.getStatus().getStatusMessage());
                    }
                }
            });
    }
    /**
     * Static form for callers that hold their own client; the path is used exactly as given, not
     * joined with any prefix.
     */
    public static void sendData(
        GoogleApiClient apiClient, String slashedUriFullPath, DataMap dataMap) {
        Logger.d("sendData (uriPath=%s)", slashedUriFullPath);
        WearLogger.log("sendData DataMap:", dataMap);

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(slashedUriFullPath);
        putDataMapReq.getDataMap().putAll(dataMap);
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, putDataReq)
            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                    if (dataItemResult.getStatus().isSuccess()) {
                        Logger.d("sendData: SUCCESS");
                    } else {
                        Logger.w("sendData: not OK!!! %s", dataItemResult.getStatus().getStatusMessage());
                    }
                }
            });
    }

    @Override // DataListener
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        Logger.d(1, "*** onDataChanged ()");

        // Each event in the buffer is passed to every data callback in turn.
        for (DataEvent event : dataEvents) {
            WearLogger.log("onDataChanged", event);
            mDataChangedCallbackPool.fireAll(event);
        }

        Logger.d(-1, "(onDataChanged)");
    }

    /**
     * Send message through the Messaging data link
     */
    public void sendMessage(String targetNodeId, String uriSubPath, @NonNull DataMap dataMap)
    {
        // This overload takes the target before the sub-path and forwards them in swapped order to
        // the byte-array overload, after serializing the map to bytes.
        sendMessage(uriSubPath, targetNodeId, dataMap.toByteArray());
    }
    public void sendMessage(String uriSubPath, String targetNodeId, byte[] data)
    {
        String msgPath = SlashStr.buildFullPath(getUriPathPrefix(), uriSubPath);
        Logger.d("sendMessage (tgt=%s, command=%s)", targetNodeId, msgPath);

        // The result's status message is logged whether or not the send succeeded.
        Wearable.MessageApi.sendMessage(mGoogleApiClient, targetNodeId, msgPath, data)
            .setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                        Logger.d("sent message: %s", sendMessageResult.getStatus().getStatusMessage());
                    }
                }
            );
    }

    public static void sendMessage(GoogleApiClient apiClient,
        String targetNodeId, String slashedUriFullPath, byte[] data)
    {
        Logger.d("sendMessage (tgt=%s, command=%s)", targetNodeId, slashedUriFullPath);

        // Unlike static sendData, this static variant passes the path through SlashStr.preSlash
        // before sending.
        Wearable.MessageApi.sendMessage(
            apiClient, targetNodeId, SlashStr.preSlash(slashedUriFullPath), data)
            .setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(@NonNull MessageApi.SendMessageResult sendMessageResult) {
                        Logger.d("sent message: %s", sendMessageResult.getStatus().getStatusMessage());
                    }
                }
            );

    }

    /**
     * The callbacks attached to the messaging DataLink.
     */
    @Override // MessageListener
    public void onMessageReceived(MessageEvent messageEvent)
    {
        Logger.d(1, "*** onMessageReceived ()");
        WearLogger.log("Message:", messageEvent);
        mMessageReceivedCallbackPool.fireAll(messageEvent);
        Logger.d(-1, "(onMessageReceived)");
    }

    /**
     * Concatenate 3 parts to build a URI.
     */
    public Uri generateUri(String nodeId, String slashedUriPrefix, String subUri) {
        // A null node ID falls back to mLocalNodeId, which is itself null until the
        // post-connection lookup succeeds.
        if (nodeId == null) {
            nodeId = mLocalNodeId;
        }
        // Uses the wear scheme, with the node ID as authority and the joined prefix and sub-path
        // as the path.
        Uri uri =
            new Uri.Builder()
                .scheme(PutDataRequest.WEAR_URI_SCHEME)
                .path(SlashStr.buildFullPath(slashedUriPrefix, subUri))
                .authority(nodeId)
                .build();
        Logger.d("generateUri subUri:%s authority:%s > %s", subUri, nodeId, uri.toString());
        return uri;
    }

    /** The caller sets the result callback that receives the item. */
    public PendingResult<DataApi.DataItemResult> requestDataByUri(Uri uri) {
        // Returns the pending request without a callback attached; the item arrives only after the
        // caller sets one.
        return Wearable.DataApi.getDataItem(mGoogleApiClient, uri);
    }

}

package net.dalmevia.android.libs.wear;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dalmevia.android.libs.slogger.Logger;
import net.dalmevia.android.libs.string.SlashStr;

/**
 * Wear data map sender.
 * <p/>
 * Queues data maps and puts them on the wear data layer,
 * connecting the google api client when needed.
 */
public class WearDataMapSender implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String KEY_LON_TIMESTAMP = "KEY_LON_TIMESTAMP";

    Context mContext;
    GoogleApiClient mGoogleApiClient;
    String mUriBasePath;

    List<DataPair> mPairs = new ArrayList<>();

    /**
     * Initializes the Wear sender using context
     * and base path; the api client is built on first send.
     *
     * @param context ctx
     * @param uriBasePath
     */
    public WearDataMapSender(@NonNull Context context,
                             @NonNull String uriBasePath) {

        mContext = context;
        mUriBasePath = uriBasePath;
    }

    /**
     * Initializes the Wear sender using an existing
     * googleapi client and the base path to use.
     *
     * @param googleApiClient
     * @param uriBasePath
     */
    public WearDataMapSender(@NonNull GoogleApiClient googleApiClient,
                             @NonNull String uriBasePath) {
        this(googleApiClient.getContext(), uriBasePath);
        mGoogleApiClient = googleApiClient;

    }

    /**
     * Queues a data map and sends it to the data layer.
     *
     * @param actionSubUri
     * @param datamap to send
     */
    public void send(String actionSubUri, DataMap datamap) {
        // Overwrites any value the caller already put under this key; the caller's map is changed
        // and queued by reference, not copied.
        datamap.putLong(KEY_LON_TIMESTAMP, System.currentTimeMillis());
        // add data to queue
        synchronized (mPairs){
            // Queued before the client is built or connected, so a connect started below finds
            // this entry when onConnected drains the queue.
            mPairs.add(new DataPair(actionSubUri,datamap));
        }

        // Built once and reused. With the client-taking constructor it is already set, and send
        // never rebuilds it.
        if (mGoogleApiClient==null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext, this, this)
                    .addApi(Wearable.API)
                    .build();
        }

        // If a connect is already in progress, the entry just waits in the queue for onConnected.
        // If connecting fails, entries stay queued until a later send starts a new connect.
        if (mGoogleApiClient.isConnected()) {
            sendDataMap();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    private void sendDataMap() {
        // sending order is by timestamp: oldest first
        // the runnable locks on mPairs

        new Thread(new Runnable() {
          @Override
          public void run() {
            synchronized (mPairs) {
                // Sorts newest first so that walking the list from the end visits the oldest entry
                // first. Example: stamps 100, 300 and 200 sort to 300, 200, 100, and 100 is sent
                // first.
                Collections.sort(mPairs, new Comparator<DataPair>() {
                    @Override
                    public int compare(DataPair lhs, DataPair rhs) {
                        // notice that we invert lhs and rhs to have newer times first in the list
                        return (int) (rhs.timeStamp - lhs.timeStamp);
                    }
                });

                // parse in reverse order, so the oldest goes first and items can be removed on the way
                for (int i = mPairs.size() - 1; i >= 0; i--) {
                    // Walking down from the end means remove(i) never shifts an index still to be
                    // visited.
                    String substr = mPairs.get(i).actionSubUri;
                    DataMap datamap = mPairs.get(i).dataMap;

                    // Construct a DataRequest and send over the data layer
                    String path = SlashStr.buildFullPath(mUriBasePath, substr);
                    PutDataMapRequest putDMR = PutDataMapRequest.create(path);
                    DataMap map = putDMR.getDataMap();
                    // we didn't create a dataMap, just copy
                    map.putAll(datamap);

                    PutDataRequest request = putDMR.asPutDataRequest();

                    PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                            .putDataItem(mGoogleApiClient, request);

                    // check status
                    pendingResult
                            .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                                    // Only failures are reported. The entry has already left the
                                    // queue by then, so a failed put is not retried.
                                    if (!dataItemResult.getStatus().isSuccess()) {
                                        Logger.w("[|] sendDataMap: not OK!!! %s", dataItemResult.getStatus().getStatusMessage());
                                    }
                                }
                            });

                    // remove data from queue
                    mPairs.remove(i);
                    // if we've more pending items, wait a little before the next one
                    if (i>0) {
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            }
        }).start();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // if we asked for connection because we want to send, send...
        sendDataMap();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // nothing to do
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // nothing to do
     }

    static class DataPair{
        String actionSubUri;
        DataMap dataMap;
        long timeStamp;

        DataPair(String actionStr, DataMap datamap){
            actionSubUri = actionStr;
            dataMap = datamap;
            // send always stores the timestamp before building a pair, so the -1 default is not
            // reached through send.
            timeStamp = dataMap.getLong(KEY_LON_TIMESTAMP, -1);
        }
    }
 }

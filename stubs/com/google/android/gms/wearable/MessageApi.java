// Stand-in for Google Play services' com.google.android.gms.wearable.MessageApi (not available here):
// messages of the in-process data layer (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    interface SendMessageResult extends Result {
    }

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener);
}

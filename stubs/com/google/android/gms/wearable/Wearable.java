// Stand-in for Google Play services' com.google.android.gms.wearable.Wearable (not available here).
// Its APIs share one in-process data layer with a single node, this device: data items that are put
// are kept by URI and can be read back; each put is handed as a TYPE_CHANGED data event to the
// listeners added through DataApi and to the app services that the manifest declares for
// com.google.android.gms.wearable.DATA_CHANGED with a matching wear:// URI. Messages are kept too;
// those sent to this node reach the MessageApi listeners, others fail as no watch is connected.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Wearable {

    public static final Api API = new Api("Wearable.API");

    private static final DataLayer LAYER = new DataLayer();

    public static final DataApi DataApi = LAYER;
    public static final NodeApi NodeApi = LAYER;
    public static final MessageApi MessageApi = LAYER;
    public static final CapabilityApi CapabilityApi = LAYER;

    private Wearable() {
    }

    private static final Status OK = new Status(0, "OK");
    private static final Status NOT_CONNECTED = new Status(4, "GoogleApiClient is not connected");

    private static final class LocalNode implements Node {
        /**
         * The id is the fixed string "local", so every data item URI here has that authority; Play
         * services gives each node its own generated id.
         */
        @Override public String getId() { return "local"; }
        @Override public boolean isNearby() { return true; }
        @Override public String toString() { return getId(); }
    }

    private static final class Item implements DataItem {
        final Uri uri;
        final byte[] data;
        Item(Uri uri, byte[] data) { this.uri = uri; this.data = data; }
        @Override public Uri getUri() { return uri; }
        @Override public byte[] getData() { return data; }
        /**
         * Assets are not kept: every item reports an empty asset map, whereas Play services
         * returns the assets an item was put with.
         */
        @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
    }

    private static final class Event implements DataEvent {
        final DataItem item;
        Event(DataItem item) { this.item = item; }
        @Override public int getType() { return TYPE_CHANGED; }
        @Override public DataItem getDataItem() { return item; }
        @Override public boolean isDataValid() { return true; }
    }

    private static final class Message implements MessageEvent {
        final String path; final int requestId; final byte[] data;
        Message(String path, int requestId, byte[] data) { this.path = path; this.requestId = requestId; this.data = data; }
        @Override public String getPath() { return path; }
        @Override public int getRequestId() { return requestId; }
        @Override public String getSourceNodeId() { return LOCAL_NODE.getId(); }
        @Override public byte[] getData() { return data; }
    }

    private static final Node LOCAL_NODE = new LocalNode();

    private static final class DataLayer implements DataApi, NodeApi, MessageApi, CapabilityApi {
        final Map<Uri, DataItem> items = new LinkedHashMap<>();
        final List<MessageEvent> messages = new ArrayList<>();
        final List<DataListener> dataListeners = new ArrayList<>();
        final List<MessageListener> messageListeners = new ArrayList<>();

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            if (!client.isConnected()) {
                return new PendingResult<DataItemResult>(itemResult(NOT_CONNECTED, null));
            }
            Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME)
                    .authority(LOCAL_NODE.getId()).path(request.getPath()).build();
            DataItem item = new Item(uri, request.getData());
            synchronized (items) {
                items.put(uri, item);
            }
            List<DataEvent> events = new ArrayList<>();
            events.add(new Event(item));
            // Data listeners and the services below are called synchronously on the thread that
            // puts the item, before the result is returned; Play services delivers data events
            // asynchronously, and to a WearableListenerService on the service's background thread.
            for (DataListener listener : new ArrayList<>(dataListeners)) {
                listener.onDataChanged(new DataEventBuffer(events));
            }
            for (WearableListenerService service : services(client.getContext(), "com.google.android.gms.wearable.DATA_CHANGED", uri)) {
                service.onDataChanged(new DataEventBuffer(events));
                service.onDestroy();
            }
            return new PendingResult<DataItemResult>(itemResult(OK, item));
        }

        @Override
        public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
            DataItem item;
            synchronized (items) {
                item = items.get(uri);
            }
            return new PendingResult<DataItemResult>(itemResult(client.isConnected() ? OK : NOT_CONNECTED, item));
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            dataListeners.add(listener);
            return new PendingResult<Status>(OK);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
            dataListeners.remove(listener);
            return new PendingResult<Status>(OK);
        }

        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            final Status status = client.isConnected() ? OK : NOT_CONNECTED;
            final Node node = client.isConnected() ? LOCAL_NODE : null;
            return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
                @Override public Node getNode() { return node; }
                @Override public Status getStatus() { return status; }
            });
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final Status status = client.isConnected() ? OK : NOT_CONNECTED;
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override public List<Node> getNodes() { return new ArrayList<Node>(); }
                @Override public Status getStatus() { return status; }
            });
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            final Status status;
            if (!client.isConnected()) {
                status = NOT_CONNECTED;
            } else if (!LOCAL_NODE.getId().equals(nodeId)) {
                status = new Status(4000, "Target node not connected: " + nodeId);
            } else {
                MessageEvent message;
                synchronized (messages) {
                    message = new Message(path, messages.size() + 1, data);
                    messages.add(message);
                }
                status = OK;
                for (MessageListener listener : new ArrayList<>(messageListeners)) {
                    listener.onMessageReceived(message);
                }
                Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(nodeId).path(path).build();
                for (WearableListenerService service : services(client.getContext(), "com.google.android.gms.wearable.MESSAGE_RECEIVED", uri)) {
                    // Each matching service is created, called on the sender's thread and
                    // destroyed for this one message, whereas Play services calls
                    // onMessageReceived on the service's background thread.
                    service.onMessageReceived(message);
                    service.onDestroy();
                }
            }
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
                @Override public Status getStatus() { return status; }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            messageListeners.add(listener);
            return new PendingResult<Status>(OK);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            messageListeners.remove(listener);
            return new PendingResult<Status>(OK);
        }

        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
            final Status status = client.isConnected() ? OK : NOT_CONNECTED;
            // No other node is connected, so no node offers the capability.
            final CapabilityInfo info = new CapabilityInfo() {
                @Override public Set<Node> getNodes() { return new HashSet<Node>(); }
            };
            return new PendingResult<GetCapabilityResult>(new GetCapabilityResult() {
                @Override public CapabilityInfo getCapability() { return info; }
                @Override public Status getStatus() { return status; }
            });
        }

        private static DataItemResult itemResult(final Status status, final DataItem item) {
            return new DataItemResult() {
                @Override public DataItem getDataItem() { return item; }
                @Override public Status getStatus() { return status; }
            };
        }

        /** Creates the app's listener services that the manifest declares for this action and URI. */
        private static List<WearableListenerService> services(Context context, String action, Uri uri) {
            List<WearableListenerService> found = new ArrayList<>();
            Intent intent = new Intent(action, uri).setPackage(context.getPackageName());
            List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0);
            for (ResolveInfo info : infos) {
                try {
                    Object service = Class.forName(info.serviceInfo.name, true, context.getClassLoader()).newInstance();
                    if (service instanceof WearableListenerService) {
                        WearableListenerService listener = (WearableListenerService) service;
                        listener.attachToContext(context.getApplicationContext());
                        listener.onCreate();
                        found.add(listener);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create listener service " + info.serviceInfo.name, e);
                }
            }
            return found;
        }
    }
}

package net.dalmevia.android.libs.wear;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class WearNodeHelper {

    // complements Wearable.MessageApi
    // and helps finding which capable node is in closer proximity

    /**
     * Gets the node id of the current node
     *
     */
    public static String getOwnNodeId(GoogleApiClient googleApiClient) {
        // await() blocks the calling thread until the result arrives. This holds for every lookup
        // in this class.
        NodeApi.GetLocalNodeResult nodeResult =
                Wearable.NodeApi.getLocalNode(googleApiClient)
                        .await();

        // The result status is not checked before reading the node.
        String ownNodeId = nodeResult.getNode().getId();
        return ownNodeId;
    }

    /**
     * Helper to get the connected peers.
     * @return connected nodes id list
     */
    public static Collection<String> getNodesIds(GoogleApiClient googleApiClient) {
        // A set, so duplicate ids collapse and the order is unspecified.
        HashSet<String> results = new HashSet<>();

        NodeApi.GetConnectedNodesResult nodesResult =
                Wearable.NodeApi.getConnectedNodes(googleApiClient).await();

        StringBuilder peers = new StringBuilder();
        for (Node node : nodesResult.getNodes()) {
            results.add(node.getId());
        }
        return results;
    }


    public static List<Node> getNodes(GoogleApiClient googleApiClient) {
        NodeApi.GetConnectedNodesResult nodesResult =
                Wearable.NodeApi.getConnectedNodes(googleApiClient).await();

        return nodesResult.getNodes();
    }

    /**
     * Helper to get the list of reachable nodes having a capability.
     *
     * @param capability capability to list
     * @param onlyNearby if true, keep only those that are "nearby".
     *
     */
    public static List<Node> listCapableNodes(GoogleApiClient googleApiClient, String capability, boolean onlyNearby) {
        // Only reachable nodes come back here. The nearby test below narrows that further.
        CapabilityApi.GetCapabilityResult capResult =
                Wearable.CapabilityApi.getCapability(
                        googleApiClient,
                        capability,
                        CapabilityApi.FILTER_REACHABLE).await();

        List<Node> list = new ArrayList<>();

        StringBuilder str = new StringBuilder();
        // Returns an empty list when no reachable node has the capability.
        for (Node node : capResult.getCapability().getNodes()) {
            if (onlyNearby && !node.isNearby())
                continue;

            list.add(node);
        }
        return list;
    }

 }

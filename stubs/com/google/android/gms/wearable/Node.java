// Stand-in for Google Play services' com.google.android.gms.wearable.Node (not available here).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
    boolean isNearby();
}

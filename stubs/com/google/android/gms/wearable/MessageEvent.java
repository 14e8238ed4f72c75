// Stand-in for Google Play services' com.google.android.gms.wearable.MessageEvent (not available here).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
    int getRequestId();
    String getSourceNodeId();
    byte[] getData();
}

// Stand-in for Google Play services' com.google.android.gms.wearable.PutDataRequest (not available here):
// a data item to put on the in-process data layer (see Wearable).
package com.google.android.gms.wearable;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    private final String path;
    private final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}

// Stand-in for Google Play services' com.google.android.gms.wearable.DataItem (not available here).
package com.google.android.gms.wearable;

import android.net.Uri;

import java.util.Map;

public interface DataItem {
    Uri getUri();
    byte[] getData();
    Map<String, DataItemAsset> getAssets();
}

// Stand-in for Google Play services' com.google.android.gms.wearable.DataEvent (not available here).
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();
    DataItem getDataItem();
    boolean isDataValid();
}

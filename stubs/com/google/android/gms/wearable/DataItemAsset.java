// Stand-in for Google Play services' com.google.android.gms.wearable.DataItemAsset (not available here).
// The in-process data layer carries no assets.
package com.google.android.gms.wearable;

public interface DataItemAsset {
}

// Stand-in for Google Play services' com.google.android.gms.wearable.CapabilityInfo (not available here).
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}

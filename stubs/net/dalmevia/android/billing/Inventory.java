// Stand-in for the in-app billing helper (net.dalmevia.android.billing, Google Play billing v3; not
// available here): the items the user owns, by SKU.
package net.dalmevia.android.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}

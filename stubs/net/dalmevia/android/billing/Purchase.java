// Stand-in for the in-app billing helper (net.dalmevia.android.billing, Google Play billing v3; not
// available here): an item the user owns.
package net.dalmevia.android.billing;

public class Purchase {
    public final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }
}

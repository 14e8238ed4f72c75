// Stand-in for the in-app billing helper (net.dalmevia.android.billing, Google Play billing v3; not
// available here): the background inventory query. Without Google Play nothing is owned, so the
// inventory it reports is empty (unpaid).
package net.dalmevia.android.billing;

import android.os.Handler;

import java.util.List;

public class InventoryWorker implements Runnable {
    private final IabHelper helper;
    private final List<String> skus;
    private final IabHelper.QueryInventoryListener listener;
    private final Handler handler;

    public InventoryWorker(IabHelper helper, List<String> skus, IabHelper.QueryInventoryListener listener, Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        helper.logDebug("Querying owned items: " + skus);
        final Inventory inventory = new Inventory();
        final IabResult result = new IabResult(0, "Inventory refresh successful.");
        helper.flagEndAsync();
        if (!helper.disposed && listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            });
        }
    }
}

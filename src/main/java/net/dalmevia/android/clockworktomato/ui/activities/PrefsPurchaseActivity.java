/*
 * Screen for unlocking the expansion pack through in-app billing or starting a trial instead.
 * onCreate creates a BillingInventory and starts its billing setup; the unlock button, once setup
 * state is 3, queries the owned items asynchronously. queryListener either records an existing
 * purchase and finishes, or starts the purchase flow itself by driving the helper's fields
 * directly: it stores purchaseListener, request code 1001 and the item type on the helper before
 * launching the buy intent. onActivityResult hands results to the helper, and onDestroy disposes
 * of the billing manager.
 */
package net.dalmevia.android.clockworktomato.ui.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import net.dalmevia.android.billing.IabHelper;
import net.dalmevia.android.billing.IabResult;
import net.dalmevia.android.billing.Inventory;
import net.dalmevia.android.billing.Purchase;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.billing.BillingInventory;
import net.dalmevia.android.clockworktomato.profiles.GlobalSettings;
import net.dalmevia.android.libs.logging.Logger2;

/**
 * Activity to manage IAB actions.
 */
public class PrefsPurchaseActivity extends ToolbarActivity implements View.OnClickListener {


    /**
     * Created in onCreate; the click handler, both listeners, onActivityResult and onDestroy all
     * use it, so it must exist before any of them runs.
     */
    BillingInventory billingManager;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_prefs_expansionpack;
    }

    @Override
    protected final int getToolbarResId() {
        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.debug("handleActivityResult: %d, %d", requestCode, resultCode);
        // Results the billing helper does not claim go to the superclass as usual.
        if (!billingManager.helper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {

            // Unlock the expansion pack: start the query inventory action, then perform the actual
            // purchase - if not already done.
            case R.id.bt_expansionpack_unlock:
                // check google play setup state
                if(billingManager.setupState != 3) {
                    Logger2.debug("Cannot query inventory");
                    BillingInventory.showPlayStoreError();
                    break;
                }

                // Reached only when setupState equals 3; any other state shows the Play Store
                // error and no query is made.
                Logger2.debug("Querying");

                String key = BillingInventory.getKey();
                billingManager.queryInventoryAsync(key, queryListener);
                break;

            // Start the trial.
            case R.id.bt_expansionpack_trial:
                // The trial stores a timestamp, returns RESULT_OK to the caller and closes the
                // screen.
                GlobalSettings.writeBackupTimestamp();
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debugIndented(1, "onCreate()");
        super.onCreate(savedInstanceState);

        billingManager = new BillingInventory();

        // start the IAB library
        try {
            // Setup failures are only logged so the screen still opens; the unlock button later
            // checks setupState before querying.
            billingManager.startSetup(null);
        } catch (Exception e) {
            Logger2.warn(e, "@init G.services", e);
        }

        bindListeners(R.id.bt_expansionpack_unlock, this, null);
        bindListeners(R.id.bt_expansionpack_trial, this, null);
        // When the backup state is non-zero the trial button and its text are hidden, leaving only
        // the unlock option.
        if(GlobalSettings.getBackupState() != 0) {
            findViewById(R.id.bt_expansionpack_trial).setVisibility(View.GONE);
            findViewById(R.id.tv_expansionpack_trial).setVisibility(View.GONE);
        }

        Logger2.debugIndented(-1, "(onC)");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.dispose();
    }

    // =============================================================================================
    // IabListeners
    // =============================================================================================


    // Listener that's called when we finish querying the items and subscriptions the user owns
    IabHelper.QueryInventoryListener queryListener = new IabHelper.QueryInventoryListener() {

        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Is it a failure?
            if (result.isFailure()) {
                // A failed query shows the Play Store error and stops; no purchase is attempted.
                Logger2.debug("Query error %d, %s", result.response, result.message);
                BillingInventory.showPlayStoreError();
                return;
            }

            // Check for item ownership
            if (inv.hasPurchase(BillingInventory.getKey())) {
                // the purchase exist!

                Logger2.debug("Already purchased");
                // An existing purchase is recorded in GlobalSettings and the screen finishes with
                // RESULT_OK without a new transaction.
                setResult(RESULT_OK);
                GlobalSettings.setExpPackPurchased(true);
                finish();
                return;
            }

            // no purchase, start the transaction
            Logger2.debug("Not yet purchased");
            String sku = BillingInventory.getKey();
            IabHelper.PurchaseFinishedListener listener = purchaseListener;
            IabHelper helper = billingManager.helper;
            // The helper must be set up and not disposed; flagStartAsync marks a flow in progress,
            // and each error path below calls flagEndAsync to clear that mark.
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");

            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                IabResult error = new IabResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                if (listener != null)
                    listener.onIabPurchaseFinished(error, null);
                return;
            }

            try {
                helper.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
                // Asks the billing service for a buy intent for the pack's key as an "inapp" item.
                Bundle buyIntentBundle = helper.billingService.getBuyIntent(3, helper.context.getPackageName(), sku,
                        "inapp", "");
                int response = helper.getResponseCodeFromBundle(buyIntentBundle);
                // Any non-zero response code is passed to the listener as a failed result, which
                // shows the Play Store error.
                if (response != 0) {
                    helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                    helper.flagEndAsync();
                    IabResult error = new IabResult(response, "Unable to buy item");
                    if (listener != null)
                        listener.onIabPurchaseFinished(error, null);
                    return;
                }

                PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
                helper.logDebug("Launching buy intent for " + sku + ". Request code: 1001");
                // The same request code 1001 is stored on the helper and passed to
                // startIntentSenderForResult, and the listener and item type are stored before the
                // launch.
                helper.requestCode = 1001;
                helper.purchaseListener = listener;
                helper.purchasingItemType = "inapp";
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Both catch blocks clear the async flag and report a failed result to the
                // listener.
                helper.logError("SendIntentException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                helper.flagEndAsync();
                IabResult error = new IabResult(-1004, "Failed to send intent.");
                if (listener != null)
                    listener.onIabPurchaseFinished(error, null);
            } catch (RemoteException e) {
                helper.logError("RemoteException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                helper.flagEndAsync();
                IabResult error = new IabResult(-1001, "Remote exception while starting purchase flow");
                if (listener != null)
                    listener.onIabPurchaseFinished(error, null);
            }
        }
    };

    // Callback when a purchase from the GooglePlay dialog is finished
    IabHelper.PurchaseFinishedListener purchaseListener =
            new IabHelper.PurchaseFinishedListener() {

                // Failures show the Play Store error; success counts only when the purchased SKU
                // equals the pack key, and then the purchase is recorded and the screen finishes
                // with RESULT_OK.
                @Override
                public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    // Is it a failure?
                    if (result.isFailure()) {

                        Logger2.debug("Transaction error %d, %s", result.response, result.message);
                        BillingInventory.showPlayStoreError();
                        return;
                    }

                    // Is it the right SKU?
                    if (purchase.sku.equals(BillingInventory.getKey())) {
                        Logger2.debug("success");
                        setResult(RESULT_OK);
                        GlobalSettings.setExpPackPurchased(true);
                        finish();
                        return;
                    }

                    // Any other SKU is only logged and the screen stays open.
                    Logger2.debug("nxpctdsk");
                }
            };

}

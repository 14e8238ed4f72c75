// Stand-in for the in-app billing helper (net.dalmevia.android.billing, Google Play billing v3; not
// available here): the state of one billing session. It answers unpaid: setup never succeeds without
// Google Play (see ServiceConnectionImpl), and a purchase result is never a purchase.
package net.dalmevia.android.billing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import net.dalmevia.android.clockworktomato.AppData;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** The setup listener under the other name the app uses for it. */
    public interface IabSetupListener extends OnIabSetupFinishedListener {
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public Context context;
    public boolean setupDone = false;
    public boolean disposed = false;
    public boolean subscriptionsSupported = false;
    public ServiceConnection serviceConnection;
    public boolean serviceBound = false;
    public IInAppBillingService billingService;
    public PurchaseFinishedListener purchaseListener;
    public int requestCode;
    public String purchasingItemType;
    boolean asyncInProgress = false;
    String asyncOperation = "";

    public IabHelper(String signatureBase64) {
        // signatureBase64 is ignored, so no purchase signature is ever checked; the billing v3
        // helper keeps this key to verify each purchase.
        this.context = AppData.getAppContext();
    }

    public void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Handles the result of the purchase screen; true when the request code is the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        flagEndAsync();
        IabResult result = data == null
                ? new IabResult(-1002, "Null data in IAB result")
                : new IabResult(getResponseCodeFromBundle(data.getExtras()), "Problem purchasing item.");
        // resultCode is ignored and the listener always gets a null purchase, with an OK reply
        // turned into -1008; the billing v3 helper builds a verified Purchase when the reply is OK
        // and reports a cancel as its own error.
        if (result.isSuccess()) result = new IabResult(-1008, "No purchase data");
        if (purchaseListener != null) purchaseListener.onIabPurchaseFinished(result, null);
        return true;
    }

    /** The RESPONSE_CODE of a billing service reply; a missing code means 0 (OK). */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return 0;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        String[] descs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < descs.length) return descs[code];
        return code + ":Unknown IAB Helper Error";
    }

    public void logDebug(String msg) {
        Log.d("IabHelper", msg);
    }

    public void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }
}

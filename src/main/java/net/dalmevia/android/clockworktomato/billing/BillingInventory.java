/*
 * Wraps an IabHelper for in-app billing setup and queues inventory queries until setup has
 * finished. startSetup creates the helper and binds it to the billing service, giving the service
 * connection a listener. When that listener runs, it records the result in setupResult and
 * setupState, then drains the queue. queryInventoryAsync must come after startSetup: it enqueues a
 * single-SKU query and tries to drain, so queries made during setup wait and later ones run at
 * once. dispose unbinds the service and returns setupState to 0, and after that queries throw
 * until startSetup runs again.
 */
package net.dalmevia.android.clockworktomato.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalmevia.android.billing.IabHelper;
import net.dalmevia.android.billing.IabResult;
import net.dalmevia.android.billing.InventoryWorker;
import net.dalmevia.android.billing.ServiceConnectionImpl;
import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backupagent.NwBackupMan;
import net.dalmevia.android.libs.logging.Logger2;
import net.dalmevia.android.utils.TextDecoder;

@SuppressWarnings("javadoc")
public final class BillingInventory {
  public static final int[] keyCodes = {};
  public static String getKey() { return TextDecoder.decode(keyCodes); }
      public IabHelper helper;

      /*
       * setupState, values :
       *   0 : Library not inited.
       *   1 : Setup started.
       *   2 : Has tried to setup, and failed.
       *   3 : Fully ready
       *  -1 : Billing unavailable on the device
       */
      public int setupState = 0;
      /**
       * Stays null until the setup listener runs; while it is null, drainQueue leaves the queue
       * untouched.
       */
      IabResult setupResult = null;

      private final class PendingQuery {
        String sku;
        IabHelper.QueryInventoryListener listener;
        PendingQuery(String sku, IabHelper.QueryInventoryListener listener) {
          this.sku = sku;
          this.listener = listener;
        }
      }
      /**
       * Queries are held in arrival order, and drainQueue removes each one from the front after
       * handling it.
       */
      List<PendingQuery> pendingQueries = new ArrayList<PendingQuery>();

      private void drainQueue() {
        if (setupResult == null) { return; }
        // Each query either starts an InventoryWorker thread for its single SKU or, if setup
        // failed, gets the setup result and a null inventory straight away.
        while (pendingQueries.size() > 0) {
          PendingQuery pq = pendingQueries.get(0);
          if (setupResult.isSuccess()) {
            String sku = pq.sku;
            IabHelper.QueryInventoryListener listener = pq.listener;
            List<String> SKU_LIST = new ArrayList<String>();
            SKU_LIST.add(sku);
            try {
              IabHelper iabHelper = helper;
              // new Handler() binds to the Looper of the thread running drainQueue, so that thread
              // must have one; the worker receives it along with the helper.
              Handler handler = new Handler();
              iabHelper.checkNotDisposed();
              iabHelper.checkSetupDone("queryInventory");
              // flagStartAsync marks the helper busy before the worker thread starts. If any step
              // here throws, the error is logged, and the query is still dequeued without its
              // listener being called.
              iabHelper.flagStartAsync("refresh inventory");
              new Thread(new InventoryWorker(iabHelper, SKU_LIST, listener, handler)).start();
            } catch (Exception e) {
              Logger2.error(e, "castProductInventoryQuery error:");
            }
          } else {
            pq.listener.onQueryInventoryFinished(setupResult, null);
          }
          pendingQueries.remove(0);
        }
      }

      public final void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        Logger2.debugIndented(1, "iabSetup");
        IabHelper.OnIabSetupFinishedListener l2 = new IabHelper.OnIabSetupFinishedListener() {
          @Override
          public final void onIabSetupFinished(IabResult result) {

            BillingInventory.this.setupResult = result;
            // Response 3 maps to state -1 (billing unavailable), any other failure maps to 2, and
            // success maps to 3; the caller's listener hears the result before the queued queries
            // run.
            if (result.response == 3) {
              setupState = -1;
              Logger2.debug("SetupE. %d, %s", result.response, result.message);
            } else if (! result.isSuccess()) {
              setupState = 2;
              Logger2.debug("SetupE. %d, %s", result.response, result.message);
            } else {
              Logger2.debug("Setup ok");
              setupState = 3;
            }
            if (listener != null) { listener.onIabSetupFinished(result); }

            drainQueue();
          }
        };

        helper = new IabHelper(TextDecoder.decode(keyCodes));
        // State 1 lets queryInventoryAsync accept queries while the bind is still in progress;
        // they wait until the listener fills setupResult.
        setupState = 1;
        IabHelper iabHelper = helper;
        iabHelper.checkNotDisposed();
        // A helper whose setup is already done rejects a second setup with IllegalStateException.
        if (iabHelper.setupDone) {
          throw new IllegalStateException("IAB helper is already set up.");
        }
        iabHelper.logDebug("Starting in-app billing setup.");
        iabHelper.serviceConnection = new ServiceConnectionImpl(iabHelper, l2);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = iabHelper.context.getPackageManager().queryIntentServices(intent, 0);
        // When no service answers the bind intent, l2 runs synchronously with response 3, so
        // setupState is already -1 when startSetup returns.
        if (services != null && !services.isEmpty()) {
          iabHelper.serviceBound = iabHelper.context.bindService(intent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          l2.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
        Logger2.debugIndented(-1, "");

      }

      public final void queryInventoryAsync(String sku, IabHelper.QueryInventoryListener listener) {
        // State 0 means startSetup was never called or dispose has run since; states 1, 2, 3 and
        // -1 accept the query, and drainQueue answers it now or once setup ends.
        if (setupState == 0) {
          throw new RuntimeException("Getting inventory while not properly inited.");
        }
        pendingQueries.add(new PendingQuery(sku, listener));
        drainQueue();
      }

      private static String pendingText = "";

      public static void showPlayStoreError() {
        Toast.makeText(AppData.getAppContext(), R.string.bad_playstore_communication, Toast.LENGTH_LONG).show();
      }

      public final void dispose() {
        if (helper != null) {
          IabHelper iabHelper = helper;
          iabHelper.logDebug("Disposing.");
          iabHelper.setupDone = false;
          // Unbinding needs the bound flag, a connection, and a context to call unbindService on.
          if (iabHelper.serviceBound && iabHelper.serviceConnection != null) {
            iabHelper.logDebug("Unbinding from service.");
            if (iabHelper.context != null) {
              iabHelper.context.unbindService(iabHelper.serviceConnection);
            }
          }
          iabHelper.serviceBound = false;
          iabHelper.disposed = true;
          iabHelper.context = null;
          iabHelper.serviceConnection = null;
          iabHelper.billingService = null;
          iabHelper.purchaseListener = null;
        }
        // Clearing helper and setupState means the next use must begin with startSetup.
        helper = null;
        setupState = 0;
      }

}

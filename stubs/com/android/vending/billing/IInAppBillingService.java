// Stand-in for Google Play's in-app billing v3 service interface
// com.android.vending.billing.IInAppBillingService (an AIDL interface of the Play Store app, which is
// not available here), as a plain interface with the one call the app makes.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;
}

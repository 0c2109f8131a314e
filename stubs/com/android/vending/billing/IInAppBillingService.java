/*
 * Stand-in for the Play Store's in-app billing service (AIDL interface
 * com.android.vending.billing.IInAppBillingService), which only the Play Store app holds. Stub is
 * the service's binder: a test binds it as Android would for the intent
 * "com.android.vending.billing.InAppBillingService.BIND" (package com.android.vending), and
 * getPurchases lists the account's owned in-app purchases of that package (see BillingClient) in
 * one page, with RESPONSE_CODE 0.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder service) {
            // Casts the binder itself, so only a local Stub works; the real method wraps a remote
            // binder in a proxy.
            return (IInAppBillingService) service;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Purchase purchase : BillingClient.owned) {
                if (BillingClient.SkuType.INAPP.equals(type) && purchase.getPackageName().equals(packageName)) {
                    skus.add(purchase.getSku());
                    data.add(purchase.getOriginalJson());
                    signatures.add(purchase.getSignature());
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }
    }
}

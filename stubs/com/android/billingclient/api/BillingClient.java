/*
 * Stand-in for the Play Billing library's BillingClient, which talks to the Play Store; neither
 * can be had here. It plays the Play Store account too, and answers unpaid: the catalogue and the
 * owned purchases are empty until a test's own calls fill them:
 *   BillingClient.addProduct(sku, title, priceAmountMicros, currency) puts an in-app product in
 *   the catalogue;
 *   BillingClient.pay(sku) pays for sku in its next billing flow.
 * A billing flow ends later on the main looper, through the PurchasesUpdatedListener: in
 * ITEM_UNAVAILABLE for a product not in the catalogue, in USER_CANCELED for one not paid for, and
 * in OK with a new purchase for a paid one, which stays owned until consumed (a flow for an owned
 * product answers ITEM_ALREADY_OWNED at once). Everything else answers at once on the calling
 * thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<String> paid = new ArrayList<>();
    /** The account's owned purchases; the billing service stand-in lists them too. */
    public static final List<Purchase> owned = new ArrayList<>();

    public static void addProduct(String sku, String title, long priceAmountMicros, String currency) {
        catalogue.put(sku, new SkuDetails(sku, SkuType.INAPP, title, priceAmountMicros, currency));
    }

    public static void pay(String sku) {
        paid.add(sku);
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds and onBillingServiceDisconnected is never called, whereas the real
        // client can fail setup or lose the service.
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = catalogue.get(sku);
            if (product != null && product.getType().equals(params.type)) details.add(product);
        }
        detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
    }

    public int launchBillingFlow(final Activity activity, BillingFlowParams params) {
        final String sku = params.sku;
        for (Purchase purchase : owned)
            if (purchase.getSku().equals(sku)) return BillingResponse.ITEM_ALREADY_OWNED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!catalogue.containsKey(sku)) {
                    listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
                } else if (!paid.remove(sku)) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    Purchase purchase = new Purchase(activity.getPackageName(), sku);
                    owned.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = SkuType.INAPP.equals(skuType) ? new ArrayList<>(owned) : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}

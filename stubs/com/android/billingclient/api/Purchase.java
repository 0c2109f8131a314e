/*
 * Stand-in for the Play Billing library's Purchase (see BillingClient): a purchase made in a paid
 * billing flow, kept as the purchase data JSON the Play Store gives. The signature is a SHA-256
 * digest of that JSON (Base64) in place of the Play Store's key.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class Purchase {

    private static int orders;

    private final String packageName;
    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String originalJson;
    private final String signature;

    /**
     * The library's Purchase is built from the purchase JSON and its signature and reads its
     * fields from that JSON. This one is built from a package and product and writes the JSON
     * itself, with orderIds numbered from a static counter across the run.
     */
    Purchase(String packageName, String sku) {
        this.packageName = packageName;
        this.sku = sku;
        orderId = "GPA.1000-" + (++orders);
        purchaseToken = UUID.randomUUID().toString();
        purchaseTime = System.currentTimeMillis();
        try {
            originalJson = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseState", 0)
                    .put("purchaseToken", purchaseToken).toString();
            signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}

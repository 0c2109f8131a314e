/*
 * Stand-in for the Play Billing library's SkuDetails (see BillingClient): a catalogue product.
 * In-app products have no trial, introductory price or subscription period: those are "".
 */
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {

    private final String sku;
    private final String type;
    private final String title;
    private final long priceAmountMicros;
    private final String currency;

    SkuDetails(String sku, String type, String title, long priceAmountMicros, String currency) {
        this.sku = sku;
        this.type = type;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gives the title, unlike the library, whose description is its own field.
     */
    public String getDescription() {
        return title;
    }

    /**
     * 1990000 micros in USD gives "USD 1.99"; the library gives the Play Store's formatted price
     * instead.
     */
    public String getPrice() {
        return String.format(Locale.US, "%s %.2f", currency, priceAmountMicros / 1e6);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    public String getFreeTrialPeriod() {
        return "";
    }

    public String getIntroductoryPrice() {
        return "";
    }

    public String getIntroductoryPriceAmountMicros() {
        return "";
    }

    public String getIntroductoryPriceCycles() {
        return "";
    }

    public String getIntroductoryPricePeriod() {
        return "";
    }

    public String getSubscriptionPeriod() {
        return "";
    }
}

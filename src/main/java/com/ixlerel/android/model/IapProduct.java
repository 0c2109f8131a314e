package com.ixlerel.android.model;

/**
 * A purchase record posted to the /v3 invoice, consume and purchase calls. Field names are the
 * JSON keys Gson writes; price is in micros of currency.
 */
public class IapProduct {

    public String aid;
    public String pid;
    public String sid;
    public String user_id;
    public String bundle_name;
    public String product_id;
    public String currency;
    public String order_id;
    public String receipt;
    public String purchase_token;
    public long invoice_time;
    /**
     * Micros of currency: a price of 0.99 is sent as 990000, so a long holds it.
     */
    public long price;
    public int store;

}

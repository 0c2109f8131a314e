/*
 * Connects Google Play Billing for in-app products to a backend payment server over HTTP, through
 * one shared Store instance. init saves the activity and builds the BillingClient on the UI
 * thread; once setup finishes it loads product details and purchase history. A purchase starts
 * with buy: the server issues an invoice, then the Play billing flow is launched. A paid Purchase
 * then runs a chain: consumeRequest posts it to /payment/consume, consume(String) consumes the
 * server-confirmed token with Play, and purchaseRequest posts to /payment/purchase, whose answer
 * goes to BuyCallback. The cached product JSON and the static identity fields are shared by every
 * request, so init and the setters must run before buying.
 */
package com.ixlerel.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.ixlerel.android.model.IapProduct;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    /**
     * Created inside init's UI-thread runnable and handed to the BillingClient, so it receives
     * every purchase result the client reports.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Set by init; used to launch the billing flow and as the Android context for every HTTP post,
     * so it must be set before buy or any request.
     */
    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;
    public static final String TAG = "LCP_IAP";
    /**
     * Product ids registered through addProduct. It is the id list for querySkuDetailsAsync, the
     * loop set for transaction, and the check purchaseRequest uses before reading a cached price.
     */
    private List<String> skuList = null;
    private BillingClient mBillingClient;
    /**
     * SkuDetails from the last product query that returned a list. buy searches it by sku and does
     * nothing when the sku is absent, so it must be filled before buying.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Maps sku to the JSON string built by skuDetailsToJson. getProduct reads it, and
     * consumeRequest and purchaseRequest take priceAmountMicros and priceCurrencyCode from it.
     */
    private HashMap<String, String> skuDetailListJson;
    /**
     * Set once in init. It receives the outcome of purchases from the listener, from buy and from
     * transaction.
     */
    private BuyCallback buyCallback;
    /**
     * These three lists are read together by index in getOwnedPurchaseDataList, so they must stay
     * the same length; transaction replaces all three with empty lists.
     */
    public ArrayList<String> ownedSkus = new ArrayList();
    public ArrayList<String> ownedPurchaseDataList = new ArrayList();
    public ArrayList<String> ownedSignatureList = new ArrayList();
    private boolean testfailcase = false;

    /**
     * Single instance created lazily by getInstance.
     */
    private static Store store = null;

    /**
     * Identity values sent in every request body (aid, pid, user_id) and, for the token and
     * application id, as HTTP headers. The setters below keep these defaults when given a blank
     * value.
     */
    public static String playerId = "0";
    public static String applicationId = "000000000";
    public static String userId = "0";
    public static String playerToken = "";
    /**
     * Replaced with a fresh list each time queryRestore gets a response, and serialized by
     * restore.
     */
    public static List<PurchaseHistoryRecord> historyPurchaseDataList = new ArrayList<>();


    /**
     * Besides creating the instance on first use, it re-creates any null collection on every call,
     * so callers always get non-null skuList, skuDetailListJson and skuDetailsList.
     */
    public static Store getInstance() {
        if (store == null) store = new Store();
        if (store.skuList == null) store.skuList = new ArrayList<>();
        if (store.skuDetailListJson == null) store.skuDetailListJson = new HashMap<>();
        if (store.skuDetailsList == null) store.skuDetailsList = new ArrayList<>();

        return store;
    }

    @Deprecated
    public static String purchaseToJson(Purchase purchase) {
        // Builds a JSON string from six Purchase fields. A JSONException is printed and the fields
        // added before it are still returned.
        JSONObject object = new JSONObject();
        try {
            object.put("orderId", purchase.getOrderId());
            object.put("packageName", purchase.getPackageName());
            object.put("purchaseTime", purchase.getPurchaseTime());
            object.put("purchaseToken", purchase.getPurchaseToken());
            object.put("signature", purchase.getSignature());
            object.put("sku", purchase.getSku());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Null, blank and already-registered ids are ignored. Ids added after billing setup are only
     * queried once queryProduct is called again.
     */
    public void addProduct(String sku) {
        if (!isNullOrEmpty(sku)) {

            if (this.skuList == null) this.skuList = new ArrayList<>();

            if (!this.skuList.contains(sku)) {
                Log.d(Store.TAG, "addProduct " + sku);
                this.skuList.add(sku);
            }
        }
    }

    /**
     * Starts with the server invoice. Only a SUCCESS response reaches onSuccess, so a server
     * refusal or an HTTP failure ends the purchase with no callback.
     */
    public void buy(String sku) {
        invoiceRequest(sku, new InvoiceCallback() {
            @Override
            public void onSuccess(String invoice) {
                Log.d(TAG, "invoiceRequest onSuccess " + invoice);

                SkuDetails skuDetails = null;
                // Exact string match on sku. When the product details were never loaded, the loop
                // finds nothing and the method returns at the next check.
                for (SkuDetails skuDetailItem : skuDetailsList) {
                    if (skuDetailItem.getSku().compareTo(sku) == 0) {
                        skuDetails = skuDetailItem;
                        break;
                    }
                }

                if (skuDetails == null) return;

                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                // Needs init to have set activity and built mBillingClient. The code is the result
                // of launching the flow and is checked against the owned purchases queried just
                // below.
                int flowResponseCode = mBillingClient.launchBillingFlow(activity, flowParams).getResponseCode();
                System.out.println(sku + " flowResponseCode  " + flowResponseCode);

                int purchaseResponseCode = 0;
                Purchase purchase = null;
                // Synchronous query of the in-app purchases the client already knows. It is done
                // before the branch so that both the OK and ITEM_ALREADY_OWNED paths can search
                // it.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases("inapp");
                purchaseResponseCode = result.getResponseCode();

                if (flowResponseCode == BillingClient.BillingResponseCode.OK) {
                    System.out.println(sku + " purchaseResponseCode " + purchaseResponseCode + " size " + result.getPurchasesList().size());

                    // Only the first purchase with this sku is consumed. If none is found, the
                    // method returns without notifying buyCallback.
                    for (Purchase purchase1 : result.getPurchasesList()) {
                        if (purchase1.getSku().compareTo(sku) == 0) {
                            purchase = purchase1;
                            break;
                        }
                    }

                    if (purchase == null) return;

                    consume(purchase, buyCallback);

                } else if (flowResponseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    Log.d(TAG, "onProcess");
                    if (buyCallback != null) buyCallback.onProcess();
                } else if (flowResponseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    System.out.println(" purchaseResponseCode " + purchaseResponseCode + " size " + result.getPurchasesList().size());

                    // Unlike the OK branch, every owned purchase matching the sku is sent through
                    // the consume chain, so each of them is consumed.
                    for (Purchase purchase1 : result.getPurchasesList()) {
                        if (purchase1.getSku().compareTo(sku) == 0) {
                            consume(purchase1, buyCallback);
                        }
                    }
                }
            }
        });
    }

    /**
     * Two steps: the backend records the purchase first, and only its SUCCESS response (the whole
     * server JSON) goes on to the Play consume in consume(String).
     */
    public void consume(Purchase purchase, BuyCallback callback) {
        consumeRequest(purchase, new InvoiceCallback() {
            @Override
            public void onSuccess(String invoice) {
                consume(invoice, callback);
            }
        });
    }

    /**
     * Takes purchase_token and product_id from the top level of the server response. If either key
     * is missing, the JSONException is printed and no callback runs.
     */
    public void consume(String iapResultJson, BuyCallback callback) {
        JSONObject resultObject = null;
        String purchaseToken = null;
        final String finalProductId;
        try {
            resultObject = new JSONObject(iapResultJson);
            purchaseToken = resultObject.getString("purchase_token");
            finalProductId = resultObject.getString("product_id");

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            // A Play consume of OK passes the same server JSON on to purchaseRequest.
            // DEVELOPER_ERROR maps to onProcess, and every other code to onFailed with the product
            // id.
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    int responseCode = result.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseRequest(iapResultJson, callback);
                    } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        Log.d(TAG, "onProcess");
                        if (callback != null) callback.onProcess();
                    } else {
                        if (callback != null) callback.onFailed(finalProductId);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Price and currency come from the cached product details. For a sku that was never queried,
     * getProduct returns "" and the values stay 0 and "". A cached priceAmountMicros of 990000 is
     * sent as price 990000, in micros and unconverted.
     */
    public void consumeRequest(Purchase purchase, InvoiceCallback callback) {
        String product = getProduct(purchase.getSku());
        long priceMicros = 0;
        String CountryCode = "";
        if (product != null && !"".equals(product)) {
            try {
                JSONObject resultObject = new JSONObject(product);
                priceMicros = resultObject.getLong("priceAmountMicros");
                CountryCode = resultObject.getString("priceCurrencyCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Gson g = new Gson();
        IapProduct item = new IapProduct();
        item.aid = applicationId;
        item.pid = playerId;
        // sid is always sent as the string "0"; store is sent as 1, the same as in invoiceRequest.
        item.sid = String.valueOf(0);
        item.user_id = userId;
        item.bundle_name = purchase.getPackageName();
        item.invoice_time = purchase.getPurchaseTime();
        item.product_id = purchase.getSku();
        item.price = priceMicros;
        item.currency = CountryCode;
        item.store = 1;

        item.order_id = purchase.getOrderId();
        // The receipt is the purchase's original JSON from Play, sent next to its order id and
        // token.
        item.receipt = purchase.getOriginalJson();
        item.purchase_token = purchase.getPurchaseToken();

        String json = g.toJson(item);

        String url = Configure.getInstance().getUrl("/payment/consume");
        try {
            Log.d(TAG, "consumeRequest " + json);

            AsyncHttpClient client = new AsyncHttpClient();
            // The same two headers are added to the invoice, consume and purchase requests.
            client.addHeader("PlayerToken", playerToken);
            client.addHeader("ApplicationId", applicationId);

            StringEntity entity = null;
            entity = new StringEntity(json);
            // The post is asynchronous, so this method returns before the server answers; a
            // StringEntity or post failure is only printed by the outer catch.
            client.post(this.activity, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override

                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "HttpClient onSuccess " + url + " post onSuccess " + (new String(responseBody)) + " " + statusCode);
                    String status = "";
                    JSONObject resultObject = null;
                    try {
                        resultObject = (new JSONObject(new String(responseBody)));
                        status = resultObject.getString("status");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        status = "";
                    }
                    // Only a status of exactly "SUCCESS" continues the chain. Any other status, a
                    // body that won't parse, or an HTTP failure (empty onFailure) stops it without
                    // calling the BuyCallback.
                    if ("SUCCESS".equals(status)) {
                        if (callback != null) callback.onSuccess(resultObject.toString());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a JSON array of the stored purchase data strings. An entry that doesn't parse is
     * logged and left out, so the array can be shorter than the list.
     */
    public String getOwnedPurchaseDataList() {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ownedPurchaseDataList.size(); i++) {
            String purchaseData = ownedPurchaseDataList.get(i);
            try {
                result.put(new JSONObject(purchaseData));
            } catch (Exception e) {
                Log.d(TAG, "getOwnedPurchaseDataList exception " + e.getMessage());
            }
            // Reads the signature and sku at the same index as the purchase data. This relies on
            // the three owned lists having equal length.
            String signature = ownedSignatureList.get(i);
            String sku = ownedSkus.get(i);

            Log.d(TAG, "mServiceConn purchaseData " + purchaseData);
            Log.d(TAG, "mServiceConn signature " + signature);
            Log.d(TAG, "mServiceConn sku " + sku);
        }

        return result.toString();
    }

    /**
     * Returns "" rather than null for an unknown sku or a missing map, so callers check for the
     * empty string.
     */
    public String getProduct(String sku) {
        String result = "";
        if (this.skuDetailListJson != null) {
            if (this.skuDetailListJson.containsKey(sku))
                result = this.skuDetailListJson.get(sku);
        }
        return result;
    }

    /**
     * The context, package name and resources all come from the given activity, so it must not be
     * null. mBillingClient stays null until the runnable below has run on the UI thread.
     */
    public void init(Activity activity, BuyCallback callback) {
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.packageName = this.activity.getPackageName();
        this.resources = this.context.getResources();

        this.buyCallback = callback;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
                        int responseCode = result.getResponseCode();

                        Log.d(TAG, "onPurchasesUpdated " + responseCode);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "BillingClient.BillingResponse.OK");
                            if (purchaseList != null) {
                                for (Purchase purchase : purchaseList) {
                                    consume(purchase, buyCallback);
                                }
                            }
                        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Log.d(TAG, "BillingClient.BillingResponse.USER_CANCELED");
                            if (buyCallback != null)
                                buyCallback.onCancel(String.valueOf(responseCode));
                        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Log.d(TAG, "BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                            if (purchaseList != null) {
                                for (Purchase purchase : purchaseList) {
                                    Log.d(TAG, "이미 소유중" + purchase.getSku());
                                }
                            }
                        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            Log.d(TAG, "onProcess");
                            if (buyCallback != null) buyCallback.onProcess();
                        } else {
                            // For other codes, each purchase gets onFailed with its sku. With no
                            // purchase list, onCancel receives the numeric code as a string.
                            if (purchaseList != null) {
                                for (Purchase purchase : purchaseList) {
                                    Log.d(TAG, "OnBuyProductFailed " + purchase.getSku());
                                    if (buyCallback != null) buyCallback.onFailed(purchase.getSku());
                                }
                            } else {
                                if (buyCallback != null) buyCallback.onCancel(String.valueOf(responseCode));
                            }
                        }
                    }
                };


                // The billing library refuses to build a client that has not enabled pending
                // purchases. The listener must be set here because it carries every purchase
                // result.
                mBillingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconnected");
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        int responseCode = result.getResponseCode();
                        Log.d(TAG, "BillingClient onBillingSetupFinished " + responseCode);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "BillingClient.BillingResponse.OK");
                        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                            Log.d(TAG, "onProcess");
                        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Log.d(TAG, "BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                        }

                        // The product query runs only if products were registered before setup
                        // finished, and it passes no completion callback.
                        if (skuList.size() > 0) {
                            queryProduct(null);
                        }
                        queryRestore();
                    }
                });
            }
        });
    }

    /**
     * Asks the server for an invoice. The body has no sid, bundle or price; the callback receives
     * the full response JSON only when status is "SUCCESS".
     */
    public void invoiceRequest(String sku, InvoiceCallback callback) {
        Gson g = new Gson();
        IapProduct item = new IapProduct();
        item.aid = applicationId;
        item.pid = playerId;
        item.user_id = userId;
        item.product_id = sku;
        item.store = 1;
        String json = g.toJson(item);

        String url = Configure.getInstance().getUrl("/payment/invoice");
        try {
            Log.d(TAG, "invoiceRequest " + json);

            StringEntity entity = null;
            entity = new StringEntity(json);
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("PlayerToken", playerToken);
            client.addHeader("ApplicationId", applicationId);
            client.post(this.activity, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override

                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String status = "";
                    JSONObject resultObject = null;
                    try {
                        resultObject = (new JSONObject(new String(responseBody)));
                        status = resultObject.getString("status");
                    } catch (Exception ex) {
                        // Parse or missing-status errors leave status empty, so the else branch
                        // below logs it and no callback runs.
                        Log.d(TAG, ex.getMessage());
                        status = "";
                    }

                    if ("SUCCESS".equals(status)) {
                        if (callback != null) callback.onSuccess(resultObject.toString());
                    } else {
                        Log.d(TAG, status);
                    }
                }

                // HTTP failures are ignored, so the caller's callback never runs for them.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Whitespace counts as empty: "  " trims to "" and gives true.
     */
    public boolean isNullOrEmpty(String text) {
        if (text == null) return true;
        String trim = text.trim();
        return "".equals(trim);
    }

    /**
     * Builds the final purchase report from the server JSON of the consume step. All fields are
     * read in one try, so the first missing key stops parsing. For example, a missing bundle_name
     * leaves product_id and purchase_token null and store 0.
     */
    public void purchaseRequest(String invoice, BuyCallback callback) {
        JSONObject resultObject = null;
        String order_id = null;
        String bundle_name = null;
        String product_id = null;
        String purchase_token = null;
        int store = 0;
        try {
            resultObject = new JSONObject(invoice);
            order_id = resultObject.getString("order_id");
            bundle_name = resultObject.getString("bundle_name");
            product_id = resultObject.getString("product_id");
            purchase_token = resultObject.getString("purchase_token");
            store = resultObject.getInt("store");
            // Read only to require invoice_time; a missing one throws into the catch like the
            // other keys.
            resultObject.getString("invoice_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long price = 0;
        String currency = "";
        try {
            // The cached price is only used for registered skus. A sku that is registered but not
            // yet queried gives "", JSONObject("") throws, and price stays 0 with currency "".
            if (skuList.contains(product_id)) {
                JSONObject resultJson = new JSONObject(getProduct(product_id));
                price = resultJson.getLong("priceAmountMicros");
                currency = resultJson.getString("priceCurrencyCode");
            }
        } catch (Exception e) {
            Log.d(TAG, "consumeAsync " + e.getMessage());
        }

        Gson g = new Gson();
        IapProduct item = new IapProduct();
        item.aid = applicationId;
        item.pid = playerId;
        item.sid = String.valueOf(0);
        item.user_id = userId;
        item.bundle_name = bundle_name;
        item.product_id = product_id;
        item.price = price;
        item.currency = currency;
        // store is copied from the server response here, not fixed at 1 as in the other two
        // requests.
        item.store = store;

        item.order_id = order_id;
        item.purchase_token = purchase_token;

        try {
            String json = g.toJson(item);
            String url = Configure.getInstance().getUrl("/payment/purchase");

            StringEntity entity = null;
            entity = new StringEntity(json);
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("PlayerToken", playerToken);
            client.addHeader("ApplicationId", applicationId);

            client.post(this.activity, url, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.d(TAG, "/payment/purchase Http Post Success " + (new String(responseBody)) + " " + statusCode);
                    String status = "";
                    JSONObject resultObject = null;
                    try {
                        resultObject = (new JSONObject(new String(responseBody)));
                        status = resultObject.getString("status");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        status = "";
                    }

                    // A body that won't parse leaves resultObject null and reports onFailed. Only
                    // "SUCCESS" reports onSuccess with the full response, and any other status is
                    // onFailed.
                    if (resultObject == null) {
                        if (callback != null) callback.onFailed(item.product_id);
                    } else if ("SUCCESS".equals(status)) {
                        if (callback != null) callback.onSuccess(resultObject.toString());
                    } else {
                        if (callback != null) callback.onFailed(item.product_id);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, "onFailure" + item.product_id + " " + statusCode);
                    if (callback != null) callback.onFailed(item.product_id);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads Play details for every registered sku into both caches. With no skus, it completes at
     * once. If the client has not been built yet, nothing is queried and the callback is not
     * called.
     */
    public void queryProduct(QueryProductCallback callback) {
        if (skuList == null) skuList = new ArrayList<>();
        if (skuDetailListJson == null) skuDetailListJson = new HashMap<>();
        if (skuDetailsList == null) skuDetailsList = new ArrayList<>();
        if (skuList.size() > 0) {

            // Set a SkuDetailsParams
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            // Only in-app product details are requested.
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // SkuDetailsResponseListener
            if (mBillingClient != null) {
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                Log.d(TAG, "BillingClient onSkuDetailsResponse " + result.getResponseCode());

                                // A non-null list replaces both caches whole, so skus missing from
                                // the response drop out of them. A null list keeps the old caches.
                                // The callback runs in both cases, whatever the response code.
                                if (skuDetailsList != null) {
                                    Store.this.skuDetailsList = new ArrayList<>();
                                    Store.this.skuDetailListJson = new HashMap<>();
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        Store.this.skuDetailsList.add(skuDetails);
                                        JSONObject json = skuDetailsToJson(skuDetails);
                                        Store.this.skuDetailListJson.put(skuDetails.getSku(), json.toString());
                                        Log.d(TAG, "onSkuDetailsResponse SkuDetails " + json.toString());
                                    }
                                }

                                if (callback != null) callback.onComplete();
                            }
                        });
            }
        } else {
            if (callback != null) callback.onComplete();
        }
    }

    /**
     * Needs the client built by init. The response replaces the static history with a new list,
     * even for an error code; a null list leaves it empty.
     */
    public void queryRestore() {
        if (mBillingClient == null) {
            Log.d(TAG, "BillingClient is null");
            return;
        }

        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> historyPurchaseDataList) {
                        int responseCode = result.getResponseCode();
                        Store.historyPurchaseDataList = new ArrayList<>();
                        Log.d(TAG, "onPurchaseHistoryResponse " + responseCode);
                        if (historyPurchaseDataList != null) {
                            for (PurchaseHistoryRecord item : historyPurchaseDataList) {
                                Store.historyPurchaseDataList.add(item);
                            }
                        }
                    }
                });
    }

    // History Purchase List
    public String restore() {
        // Serializes the cached history as product_id, purchase_token and purchase_time entries.
        // It returns "[]" until queryRestore has received a response.
        JSONArray result = new JSONArray();
        for (PurchaseHistoryRecord item : historyPurchaseDataList) {
            try {
                JSONObject json = new JSONObject();
                json.put("product_id", item.getSku());
                json.put("purchase_token", item.getPurchaseToken());
                json.put("purchase_time", item.getPurchaseTime());
                result.put(json);
            } catch (Exception e) {
                Log.d(TAG, "historyPurchaseDataList exception " + e.getMessage());
            }
        }

        return result.toString();
    }

    /**
     * Blank values are ignored, so the defaults or earlier values stay in place.
     */
    public void setApplicationId(String applicationId) {
        if (!isNullOrEmpty(applicationId)) Store.applicationId = applicationId;
    }

    public void setPlayerId(String playerId) {
        if (!isNullOrEmpty(playerId)) Store.playerId = playerId;
    }

    /**
     * Unlike the other setters, any value is stored, blank included, and it is sent as the
     * PlayerToken header.
     */
    public void setPlayerToken(String playerToken) {
        Store.playerToken = playerToken;
    }

    public void setUserId(String userId) {
        if (!isNullOrEmpty(userId)) Store.userId = userId;
    }

    /**
     * Copies thirteen SkuDetails fields into a JSON object. If one put throws, the remaining keys
     * are skipped and the partial object is still returned, which can leave out priceAmountMicros
     * used later for prices.
     */
    public JSONObject skuDetailsToJson(SkuDetails skuDetails) {
        JSONObject json = new JSONObject();
        try {
            json.put("description", skuDetails.getDescription());
            json.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
            json.put("introductoryPrice", skuDetails.getIntroductoryPrice());
            json.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
            json.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
            json.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
            json.put("price", skuDetails.getPrice());
            json.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
            json.put("sku", skuDetails.getSku());
            json.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
            json.put("title", skuDetails.getTitle());
            json.put("type", skuDetails.getType());
            json.put("priceAmountMicros", skuDetails.getPriceAmountMicros());

        } catch (Exception e) {
            Log.d(TAG, "SkuDetailsToJson exception " + e.getMessage());
        }
        return json;
    }

    /**
     * Resets the three owned-purchase lists, then sends every owned purchase whose sku is
     * registered through the consume chain. Needs mBillingClient from init and a non-null skuList.
     */
    public void transaction() {
        this.ownedSkus = new ArrayList();
        this.ownedPurchaseDataList = new ArrayList();
        this.ownedSignatureList = new ArrayList();

        for (int i = 0; i < this.ownedPurchaseDataList.size(); i++) {
            String purchaseData = this.ownedPurchaseDataList.get(i);
            String signature = this.ownedSignatureList.get(i);
            String sku = this.ownedSkus.get(i);

            Log.d(TAG, "mServiceConn purchaseData " + purchaseData);
            Log.d(TAG, "mServiceConn signature " + signature);
            Log.d(TAG, "mServiceConn sku " + sku);
        }

        for (String sku : this.skuList) {
            // The owned purchases are queried again for each registered sku. Each match starts its
            // own consume chain, reported to buyCallback.
            Purchase.PurchasesResult result = this.mBillingClient.queryPurchases("inapp");
            int purchaseResponseCode = result.getResponseCode();
            Log.d(TAG, "transaction " + sku + " purchaseResponseCode  " + purchaseResponseCode);
            try {
                for (Purchase purchase1 : result.getPurchasesList()) {
                    if (purchase1.getSku().compareTo(sku) == 0) {
                        consume(purchase1, buyCallback);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "transaction " + e.getMessage());
            }
        }
    }
}

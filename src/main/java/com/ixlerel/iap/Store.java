/*
 * Ties the Play Billing client and a backend HTTP service together into one shared store for
 * in-app items. init builds the billing client on the UI thread and, when setup finishes, loads
 * details for the registered product IDs into a JSON cache keyed by SKU. A purchase runs buy, then
 * invoiceRequest (POST /v3/invoice), then launchBillingFlow, then consume(Purchase), then
 * consumeRequest (POST /v3/consume), then consume(String) with Play consumeAsync, then
 * purchaseRequest (POST /v3/purchase), and finally the BuyCallback. transaction reads owned
 * purchases through the older AIDL service and replays the consume chain for owned purchases of
 * registered SKUs. Products should be registered with addProduct before the details query runs,
 * because the server requests take price and currency from that cache.
 */
package com.ixlerel.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.ixlerel.android.billing.BuyCallback;
import com.ixlerel.android.billing.InvoiceCallback;
import com.ixlerel.android.billing.QueryProductCallback;
import com.ixlerel.android.model.IapProduct;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is reached through getInstance, but init also writes its activity data onto
 * that instance, so a separately constructed Store and the shared one post requests with the same
 * activity.
 */
public class Store {

    /**
     * Every Log call in this class uses this tag, so filtering logcat on it shows the whole
     * purchase chain.
     */
    public static final String TAG = "LCP_IAP";

    /**
     * 인 앱 결제 에서 사용중인 API의 버전입니다.
     */
    public static final String apiVersionString = "v3";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Store store;

    /**
     * Besides creating the instance, each call re-creates any of the three collections that is
     * null, so callers of the shared instance never see a null skuList, skuDetailListJson or
     * skuDetailsList.
     */
    public static Store getInstance() {
        if (null == store) {
            store = new Store();
        }

        if (null == store.skuList) {
            store.skuList = new ArrayList<String>();
        }

        if (null == store.skuDetailListJson) {
            store.skuDetailListJson = new HashMap<String, String>();
        }

        if (null == store.skuDetailsList) {
            store.skuDetailsList = new ArrayList<SkuDetails>();
        }

        return store;
    }

    /**
     * These four fields stay null until init runs, and the HTTP posts and billing flow below pass
     * the activity along, so init has to come first.
     */
    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    /**
     * Registered product IDs, without duplicates or blank entries. They serve as the query list
     * for SKU details and as the filter in transaction and purchaseRequest.
     */
    private List<String> skuList = null;

    //Google Play 서비스와 API 버전 3 결제를 관리하는 구글의 인 앱 결제 AIDL.
    public IInAppBillingService mService;


    /**
     * transaction fills these three lists from the same AIDL result bundles in parallel order, so
     * index i in each refers to the same purchase, and getOwnedPurchaseDataList relies on that
     * alignment.
     */
    public ArrayList<String> ownedSkus = new ArrayList<String>();
    public ArrayList<String> ownedPurchaseDataList = new ArrayList<String>();
    public ArrayList<String> ownedSignatureList = new ArrayList<String>();

    /**
     * 결제 콜백 함수 입니다.
     */
    private BuyCallback buyCallback;

    /**
     * 상품 정보를 조회 결과 입니다.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Maps a SKU to the JSON string built by skuDetailsToJson. Each details response that carries
     * a list replaces the whole map, and getProduct reads from it to supply price and currency.
     */
    private HashMap<String, String> skuDetailListJson;

    private boolean testfailcase = false;

    /**
     * 구글 결제 요청 결과 콜백리스너 입니다.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * 구글 결제 클라이언드 서비스 입니다.
     */
    private BillingClient mBillingClient;

    /**
     * 구글 결제 클라이언트를 초기화합니다.
     *
     * @param _buyCallback 구글 결제 콜백 입니다.
     */
    public void init(final BuyCallback _buyCallback) {
        // Reads the activity Unity currently holds, so init has to run after the Unity player has
        // one; a null currentActivity fails on the next line.
        this.activity = UnityPlayer.currentActivity;
        this.context = activity.getApplicationContext();
        this.packageName = activity.getPackageName();
        this.resources = context.getResources();

        // 싱글톤 인스턴스에도 같은 정보를 전달한다.
        Store.getInstance().activity = activity;
        // If init is called on the shared instance these assignments repeat the ones above;
        // otherwise they copy the same activity, context, package name and resources onto the
        // shared instance.
        Store.getInstance().context = Store.getInstance().activity.getApplicationContext();
        Store.getInstance().packageName =  Store.getInstance().activity.getPackageName();
        Store.getInstance().resources =  Store.getInstance().activity.getResources();

        // The listener below reads this field each time it fires, not a captured copy, so calling
        // init again changes which callback receives later purchase updates.
        buyCallback = _buyCallback;

        // The client is created inside this runnable, so mBillingClient can still be null right
        // after init returns. queryProduct skips its request while it is null.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Routes Play purchase results. OK sends each purchase into the server consume
                // chain. USER_CANCELED calls onCancel. ITEM_ALREADY_OWNED is only logged. Any
                // other code calls onFailed for each purchase, or onCancel when there is no
                // purchase list.
                purchasesUpdatedListener = new PurchasesUpdatedListener() {

                    /**
                     * 구매 결과가 갱신되었을 때 호출되는 콜백
                     *
                     * @param responseCode 결제 응답 결과 코드입니다.
                     * @param purchases 구매 상품입니다.
                     */
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        Log.d(TAG, "onPurchasesUpdated " + responseCode);

                        // Purchase 성공
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            Log.d(TAG, "BillingClient.BillingResponse.OK");
                            // A null list under OK calls nothing, so the BuyCallback gets no
                            // result for that update.
                            if (null != purchases) {
                                for (Purchase purchase : purchases) {
                                    // Each purchase goes through consume(Purchase, ...), which
                                    // first posts to /v3/consume and then lets the server response
                                    // drive the Play consume and the final purchase report.
                                    consume(purchase, buyCallback);
                                }
                            }
                        }
                        // 사용자가 purchase를 취소
                        else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            Log.d(TAG, "BillingClient.BillingResponse.USER_CANCELED");
                            if (null != buyCallback) {
                                // onCancel receives the numeric response code as text, not a
                                // product ID.
                                buyCallback.onCancel(String.valueOf(responseCode));
                            }
                        }
                        // 이미 아이템을 소유중
                        else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            Log.d(TAG,"BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                            // The BuyCallback is not called on this path; owned items are consumed
                            // through buy's ITEM_ALREADY_OWNED branch or through transaction.
                            if (null != purchases) {
                                for (Purchase purchase : purchases) {
                                    Log.d(TAG, "이미 소유중" + purchase.getSku());
                                }
                            }
                        }
                        // Purchase 실패
                        else {
                            // onFailed is called once per purchase in the list, each time with
                            // that purchase's SKU.
                            if (null != purchases) {
                                for (Purchase purchase : purchases) {
                                    Log.d(TAG, "OnBuyProductFailed " + purchase.getSku());
                                    if (null != buyCallback) {
                                        buyCallback.onFailed(purchase.getSku());
                                    }
                                }
                            }
                            else if (null != buyCallback) {
                                // Without a purchase list the failure is reported through onCancel
                                // carrying the code, so the caller can tell it apart from a user
                                // cancel only by the code value.
                                buyCallback.onCancel(String.valueOf(responseCode));
                            }
                        }
                    }
                };

                // The listener must be set before build, because every purchase result from
                // launchBillingFlow arrives through it rather than as a return value.
                mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).build();
                // startConnection returns at once; the result comes back in onBillingSetupFinished
                // on a later turn.
                mBillingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingSetupFinished(int responseCode) {
                        Log.d(TAG, "BillingClient onBillingSetupFinished " + responseCode);
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            Log.d(TAG, "BillingClient.BillingResponse.OK");
                        }
                        else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            Log.d(TAG, "BillingClient.BillingResponse.ITEM_ALREADY_OWNED");
                        }

                        // The details query runs for any setup code, not only OK, but only when
                        // products are already registered; with a null callback its completion
                        // goes unreported.
                        if (skuList.size() > 0) {
                            queryProduct(null);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Disconnection is only logged; the client is not restarted here, so later
                        // calls go to the same client object.
                        Log.d(TAG, "onBillingServiceDisconnected");
                    }
                });
            }
        });
    }

    /**
     * Returns true for null, the empty string, or whitespace only; for example "  " trims to ""
     * and counts as empty.
     */
    public boolean isNullOrEmpty (String value) {
        if (null == value) {
            return true;
        }
        if ("".equals(value.trim())) {
            return true;
        }
        return false;
    }

    /**
     * 구매하려는 상품 정보를 추가합니다.
     *
     * @param productId 상품 품목 번호 입니다.
     */
    public void addProduct(String productId) {
        // Blank or null IDs are ignored without notice. The contains check below keeps the list
        // free of duplicates and keeps the order of first registration.
        if (!isNullOrEmpty(productId)) {
            if (null == skuList) {
                skuList = new ArrayList<String>();
            }

            // SKU 정보를 저장
            if (!skuList.contains(productId)) {
                Log.d(TAG, "addProduct " + productId);
                skuList.add(productId);
            }
        }
    }

    /**
     * 구매하려는 상품 정보를 조회하여 JSON 문자열로 반환합니다.
     *
     * @param productId 상품 품목 번호 입니다.
     * @return 상품 정보 JSON 문자열입니다.
     */
    public String getProduct(String productId) {
        // Returns "" when the SKU is unknown or its details have not arrived yet. Stored values
        // come from JSONObject.toString, so a found entry is non-null; consumeRequest checks for
        // "" before parsing.
        if (null != skuDetailListJson) {
            if (skuDetailListJson.containsKey(productId)) {
                return skuDetailListJson.get(productId);
            }
        }
        return "";
    }

    /**
     * 구매하려는 상품 정보를 상품 정보 조회 콜백 호출과 함께 조회합니다.
     *
     * @param queryProductCallback 상품 정보 조회 콜백 함수 입니다.
     */
    public void queryProduct(final QueryProductCallback queryProductCallback) {
        // The same lazy creation as in getInstance, repeated because this method can be called on
        // a separately constructed Store.
        if (null == skuList) {
            skuList = new ArrayList<String>();
        }

        if (null == skuDetailListJson) {
            skuDetailListJson = new HashMap<String, String>();
        }

        if (null == skuDetailsList) {
            skuDetailsList = new ArrayList<SkuDetails>();
        }

        // With no registered products, the callback completes at once and no request is sent.
        if (skuList.size() > 0) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // While the billing client has not been built yet, nothing is sent and the callback is
            // never called, so a caller waiting on onComplete waits indefinitely.
            if (null != mBillingClient) {
                //상품 정보를 조회합니다.
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsParamList) {
                        // The callback below runs for any response code; only a non-null list
                        // changes the caches.
                        Log.d(TAG, "BillingClient onSkuDetailsResponse " + responseCode);

                        // A non-null list replaces both caches with fresh collections, so a SKU
                        // missing from the response also disappears from getProduct. A null list
                        // leaves the previous cache in place.
                        if (skuDetailsParamList != null) {
                            skuDetailsList = new ArrayList<SkuDetails>();
                            skuDetailListJson = new HashMap<String, String>();
                            for (SkuDetails skuDetails : skuDetailsParamList) {
                                skuDetailsList.add(skuDetails);
                                JSONObject json = skuDetailsToJson(skuDetails);
                                // Keyed by the SKU the store returned, so getProduct finds an
                                // entry only when the caller uses the exact same ID string.
                                skuDetailListJson.put(skuDetails.getSku(), json.toString());
                                Log.d(TAG, "onSkuDetailsResponse SkuDetails " + json.toString());
                            }
                        }

                        // onComplete carries no data; the caller reads the results afterwards
                        // through getProduct.
                        if (null != queryProductCallback) {
                            queryProductCallback.onComplete();
                        }
                    }
                });
            }
        }
        else {
            if (null != queryProductCallback) {
                queryProductCallback.onComplete();
            }
        }

    }

    /**
     * 상품 정보를 JSONObject로 바꿉니다.
     *
     * @param details 상품 정보 입니다.
     */
    public JSONObject skuDetailsToJson(SkuDetails details) {
        // Keys mirror the SkuDetails getters. With org.json, putting a null value leaves that key
        // out, and an exception stops the remaining puts and returns the object filled so far.
        JSONObject json = new JSONObject();
        try {
            json.put("description", details.getDescription());
            json.put("freeTrialPeriod", details.getFreeTrialPeriod());
            json.put("introductoryPrice", details.getIntroductoryPrice());
            json.put("introductoryPriceAmountMicros", details.getIntroductoryPriceAmountMicros());
            json.put("introductoryPriceCycles", details.getIntroductoryPriceCycles());
            json.put("introductoryPricePeriod", details.getIntroductoryPricePeriod());
            json.put("price", details.getPrice());
            json.put("priceCurrencyCode", details.getPriceCurrencyCode());
            json.put("sku", details.getSku());
            json.put("subscriptionPeriod", details.getSubscriptionPeriod());
            json.put("title", details.getTitle());
            json.put("type", details.getType());
            // Price in micro-units, that is price × 1,000,000; for example 1.99 becomes 1990000.
            // consumeRequest and purchaseRequest read it back with getLong.
            json.put("priceAmountMicros", details.getPriceAmountMicros());
        }
        catch (Exception exception) {
            Log.d(TAG, "SkuDetailsToJson exception " + exception.getMessage());
        }
        return json;
    }

    /**
     * 영수증 정보를 상품 소비 요청과 함께 처리합니다.
     *
     * @param purchase 영수증 정보 입니다.
     * @param _buyCallback 요청 결과를 반환받을 콜백입니다.
     */
    public void consume(final Purchase purchase, final BuyCallback _buyCallback) {
        /*
          구글과 별개로 서버에서 영수증을 처리하는 절차입니다.
         */
        consumeRequest(purchase, new InvoiceCallback() {
            // Only a server response with status SUCCESS continues the chain. An HTTP failure or
            // any other status ends it here with no BuyCallback call, because consumeRequest calls
            // nothing in those cases.
            @Override
            public void onSuccess(String result) {
                //서버에서 영수증 처리가 완료되었다면, 구글 서버에 상품 소비를 요청합니다.
                consume(result, _buyCallback);
            }
        });
    }

    /**
     * 상품 소비 요청을 진행합니다.
     *
     * @param iapResultJson 영수증 정보 입니다.
     * @param _buyCallback 요청 결과를 반환받을 콜백입니다.
     */
    public void consume(final String iapResultJson, final BuyCallback _buyCallback) {
        // Expects the /v3/consume response JSON to contain purchase_token and product_id. If
        // either is missing, getString throws, the JSONException is caught below, and neither
        // consumeAsync nor the callback runs.
        try {
            JSONObject json = new JSONObject(iapResultJson);
            //구매 정보의 토큰값을 추출합니다.
            String purchaseToken = json.getString("purchase_token");
            //구매 정보의 상품정보를 추출합니다.
            final String finalProductId = json.getString("product_id");
            //아이템이 완전 완료 되었음을 구글 서버에 알립니다.
            mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                    // Order matters here: the server records the purchase, Play consumes it, and
                    // only after Play reports OK is the purchase posted to /v3/purchase. If the
                    // consume fails, the product ID goes to onFailed.
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        //서버에 구글 영수증 처리 정보 요청
                        purchaseRequest(iapResultJson, _buyCallback);
                    }
                    else {
                        if (null != _buyCallback) {
                            _buyCallback.onFailed(finalProductId);
                        }
                    }
                }
            });
        }
        catch (JSONException exception) {
            // Parse errors are only printed, so the purchase stays unconsumed on Play and the
            // caller hears nothing.
            exception.printStackTrace();
        }
    }

    /**
     * 보유 중인 구매 내역을 조회하고, 등록된 상품의 구매를 소비 처리합니다.
     */
    public void transaction() {

        // The owned lists are replaced at the start of each call, so results from a previous call
        // are dropped even if the lookup below fails.
        ownedSkus = new ArrayList<String>();
        ownedPurchaseDataList = new ArrayList<String>();
        ownedSignatureList = new ArrayList<String>();

        // This local skuList shadows the field; the loop at the end uses this.skuList to reach the
        // registered products.
        ArrayList<String> skuList = null;
        ArrayList<String> purchaseDataList = null;
        ArrayList<String> signatureList = null;
        String continuationToken = null;
        int response = BillingClient.BillingResponse.ITEM_UNAVAILABLE;

        // mService has to be assigned before transaction runs; only RemoteException is caught
        // here.
        try {
            // V3 API로 구매 기록을 조회합니다. 기록이 많으면 continuation 토큰으로 다음 페이지를 요청합니다.
            Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", null);

            // 상품 목록 (INAPP_PURCHASE_ITEM_LIST)
            skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // 상품 상세 정보 목록 (INAPP_PURCHASE_DATA_LIST)
            purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            // 서명 목록 (INAPP_DATA_SIGNATURE_LIST)
            signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // 다음 페이지 영수증 및 서명 정보를 얻기 위한 토큰 (INAPP_CONTINUATION_TOKEN)
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            // In the v3 AIDL API a RESPONSE_CODE of 0 means OK; any other value skips both pages.
            response = ownedItems.getInt("RESPONSE_CODE");
            Log.d(TAG, "mServiceConn response code " + response);

            //최초 기록이 성공하였다면
            if (response == 0) {
                Log.d(TAG, "ownedSkus1 " + ownedSkus.size() + "/" + skuList.size());
                Log.d(TAG, "purchaseDataList1 " + ownedPurchaseDataList.size() + "/" + purchaseDataList.size());
                Log.d(TAG, "signatureList1 " + ownedSignatureList.size() + "/" + signatureList.size());

                // The three lists are appended in bundle order, which keeps their indices aligned.
                ownedSkus.addAll(skuList);
                ownedPurchaseDataList.addAll(purchaseDataList);
                ownedSignatureList.addAll(signatureList);

                //만약 아직 구매 기록이 남아 있다면.
                if (continuationToken != null) {
                    // At most two pages are read: any continuation token returned with this second
                    // page is not requested.
                    ownedItems = mService.getPurchases(3, packageName, "inapp", continuationToken);

                    skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    response = ownedItems.getInt("RESPONSE_CODE");
                    Log.d(TAG, "mServiceConn response code " + response);

                    //다음 페이지 기록이 성공하였다면
                    if (response == 0) {
                        Log.d(TAG, "ownedSkus2 " + ownedSkus.size() + "/" + skuList.size());
                        Log.d(TAG, "purchaseDataList2 " + ownedPurchaseDataList.size() + "/" + purchaseDataList.size());
                        Log.d(TAG, "signatureList2 " + ownedSignatureList.size() + "/" + signatureList.size());
                        ownedSkus.addAll(skuList);
                        ownedPurchaseDataList.addAll(purchaseDataList);
                        ownedSignatureList.addAll(signatureList);
                    }
                }
            }
        }
        catch (RemoteException exception) {
            // Whatever was appended before the failure is kept, and the method still goes on to
            // the Play Billing section below.
            Log.d(TAG, "mServiceConn " + exception.getMessage());
        }

        // Logging only. It indexes all three lists by the purchase-data index, so it depends on
        // them having the same length.
        for (int i = 0; i < ownedPurchaseDataList.size(); ++i) {
            String purchaseData = ownedPurchaseDataList.get(i);
            String signature = ownedSignatureList.get(i);
            String sku = ownedSkus.get(i);
            Log.d(TAG, "mServiceConn purchaseData " + purchaseData);
            Log.d(TAG, "mServiceConn signature " + signature);
            Log.d(TAG, "mServiceConn sku " + sku);
        }

        // For each registered product, queryPurchases is called again, once per SKU, and every
        // owned purchase with that exact SKU goes through the full server consume chain. A null
        // purchase list throws inside the try and is logged.
        for (String product : this.skuList) {
            Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.d(TAG, "transaction " + product + " purchaseResponseCode  " + purchaseResult.getResponseCode());
            try {
                List<Purchase> purchaseList = purchaseResult.getPurchasesList();
                for (Purchase purchase : purchaseList) {
                    // compareTo returning 0 means the two strings are equal, so this is an exact,
                    // case-sensitive SKU match.
                    if (purchase.getSku().compareTo(product) == 0) {
                        consume(purchase, buyCallback);
                    }
                }
            }
            catch (Exception exception) {
                Log.d(TAG, "transaction " + exception.getMessage());
            }
        }
    }

    /**
     * 상품 구매 요청을 진행합니다.
     *
     * @param productId 상품 품목 번호입니다.
     */
    public void buy(final String productId) {

        // The Play purchase UI is launched only after the server answers /v3/invoice with status
        // SUCCESS; otherwise buy ends without calling any callback.
        invoiceRequest(productId, new InvoiceCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "invoiceRequest onSuccess " + result);

                //구매 진행 요청
                final BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(productId).setType(BillingClient.SkuType.INAPP).build();

                //구매 플로우 진행
                int flowResponseCode = mBillingClient.launchBillingFlow(activity, flowParams);
                // flowResponseCode reports whether the flow could be launched; the user's actual
                // result arrives later in onPurchasesUpdated.
                System.out.println(productId + " flowResponseCode  " + flowResponseCode);

                //구매한 reponse code를 알기
                Purchase.PurchasesResult purchaseResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // This query returns purchases Play already holds as owned right after the launch
                // call. If none matches productId in the OK branch, the method returns, and a new
                // purchase is handled by onPurchasesUpdated.
                final int purchaseResponseCode = purchaseResult.getResponseCode();
                Purchase purchase = null;

                // In the OK branch only the first matching purchase is consumed, because of the
                // break.
                if (flowResponseCode == BillingClient.BillingResponse.OK) {
                    System.out.println(productId + " purchaseResponseCode " + purchaseResponseCode + " size " + purchaseResult.getPurchasesList().size());
                    List<Purchase> purchaseList = purchaseResult.getPurchasesList();
                    for (Purchase item : purchaseList) {
                        if (item.getSku().compareTo(productId) == 0) {
                            purchase = item;
                            break;
                        }
                    }

                    if (purchase == null) {
                        return;
                    }

                    consume(purchase, buyCallback);
                }
                else
                //해당 아이템을 유저가 소유하고 있다면,
                if (flowResponseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {

                    // In the ITEM_ALREADY_OWNED branch every matching purchase is consumed, with
                    // no break. For any other launch code nothing happens here, and the listener
                    // reports the outcome.
                    System.out.println(" purchaseResponseCode " + purchaseResponseCode + " size " + purchaseResult.getPurchasesList().size());

                    List<Purchase> purchaseList = purchaseResult.getPurchasesList();
                    for (Purchase item : purchaseList) {
                        if (item.getSku().compareTo(productId) == 0) {
                            consume(item, buyCallback);
                        }
                    }

                    //이미 구매한 아이템이기 때문에, consume을 하고 상품 전달을 해주면 된다.
                }

            }
        });

    }

    /**
     * The request body combines the static IDs held by IapActivity with the product ID. store is
     * fixed at 1 here, while purchaseRequest copies it from the server response instead.
     */
    public void invoiceRequest(String product_id, final InvoiceCallback invoiceCallback) {
        Gson gson = new Gson();
        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = IapActivity.applicationId;
        iapProduct.pid = IapActivity.playerId;
        iapProduct.user_id = IapActivity.userId;
        iapProduct.product_id = product_id;
        iapProduct.store = 1;

        String json = gson.toJson(iapProduct);

        // For example, a base URL from Configure followed by "/v3/invoice".
        String path = "/" + apiVersionString + "/invoice";
        final String url = Configure.getInstance().getUrl() + path;

        try {
            Log.d(TAG, "invoiceRequest " + json);
            StringEntity entity = new StringEntity(json);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(
                this.activity,
                url,
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override

                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset before JSON
                        // parsing.
                        String str = new String(responseBody);

                        JSONObject obj;

                        String status = "";
                        // If the body is not JSON or has no status key, status stays "", so the
                        // SUCCESS check below fails and nothing is called.
                        try {
                            obj = new JSONObject(str);
                            status = obj.getString("status");
                        } catch (Exception e) {
                            e.printStackTrace();
                            obj = null;
                        }

                        // obj is non-null whenever status equals SUCCESS, because status is set
                        // only after a successful parse. The callback receives the whole response
                        // object as a string.
                        if ("SUCCESS".equals(status)) {
                            if (null != invoiceCallback) {
                                invoiceCallback.onSuccess(obj.toString());
                            }
                        }
                    }

                    // An HTTP failure calls nothing, so the purchase chain stops silently at this
                    // step.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                }
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Price and currency come from the cached details. If the SKU is not cached, price stays 0 and
     * currency stays "". For example, a cached priceAmountMicros of 1990000 with currency USD is
     * sent as those two values.
     */
    public void consumeRequest(Purchase purchase, final InvoiceCallback invoiceCallback) {
        long price = 0;
        String currency = "";
        String json = getProduct(purchase.getSku());
        if (null != json && !"".equals(json)) {
            try {
                JSONObject object = new JSONObject(json);
                price = object.getLong("priceAmountMicros");
                currency = object.getString("priceCurrencyCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = IapActivity.applicationId;
        iapProduct.pid = IapActivity.playerId;
        // sid is always sent as the string "0".
        iapProduct.sid = String.valueOf(0);
        iapProduct.user_id = IapActivity.userId;
        iapProduct.bundle_name = purchase.getPackageName();
        iapProduct.invoice_time = purchase.getPurchaseTime();
        iapProduct.product_id = purchase.getSku();
        iapProduct.price = price;
        iapProduct.currency = currency;
        iapProduct.store = 1;
        iapProduct.order_id = purchase.getOrderId();
        // The raw purchase JSON is sent as the receipt. consume(String) later reads purchase_token
        // and product_id back from this endpoint's response, so the server has to echo them.
        iapProduct.receipt = purchase.getOriginalJson();
        iapProduct.purchase_token = purchase.getPurchaseToken();

        Gson gson = new Gson();
        json = gson.toJson(iapProduct);

        // Built the same way as the invoice URL, ending in /v3/consume.
        final String url = Configure.getInstance().getUrl() + "/" + apiVersionString + "/consume";

        try {

            Log.d(TAG, "consumeRequest " + json);
            StringEntity entity = new StringEntity(json);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(
                this.activity,
                url,
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded twice here, once for the log line and once for
                        // parsing below.
                        Log.d(TAG, "HttpClient onSuccess " + url + " post onSuccess " + new String(responseBody) + " " + statusCode);

                        String str = new String(responseBody);

                        JSONObject obj;

                        String status = "";

                        try {
                            obj = new JSONObject(str);
                            status = obj.getString("status");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            obj = null;
                        }

                        // Follows the same rule as invoiceRequest: only status SUCCESS forwards
                        // the response, and an HTTP failure below calls nothing.
                        if ("SUCCESS".equals(status)) {
                            if (null != invoiceCallback) {
                                invoiceCallback.onSuccess(obj.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }

                }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are read from the /v3/consume response in order. A missing key stops parsing there
     * and leaves the later fields null or 0; for example, if bundle_name is missing, product_id,
     * purchase_token and store keep their defaults.
     */
    public void purchaseRequest(String iapResultJson, final BuyCallback callback) {
        String product_id = null;
        String bundle_name = null;
        String order_id = null;
        String purchase_token = null;
        int store = 0;

        try {
            JSONObject jso = new JSONObject(iapResultJson);
            order_id = jso.getString("order_id");
            bundle_name = jso.getString("bundle_name");
            product_id = jso.getString("product_id");
            purchase_token = jso.getString("purchase_token");
            store = jso.getInt("store");
            // The invoice_time value is discarded, and because it is the last read, a missing key
            // only prints a stack trace.
            jso.getString("invoice_time");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String currency = "";
        long price = 0;

        try {
            // The price is looked up only for registered products, and contains(null) is false. If
            // the product is registered but its details are not cached, new JSONObject("") throws,
            // and price stays 0 with currency "".
            if (skuList.contains(product_id)) {

                JSONObject object = new JSONObject(getProduct(product_id));
                price = object.getLong("priceAmountMicros");
                currency = object.getString("priceCurrencyCode");
            }
        }
        catch (Exception e) {
            Log.d(TAG, "consumeAsync " + e.getMessage());
        }

        Gson gson = new Gson();
        IapProduct iapProduct = new IapProduct();
        iapProduct.aid = IapActivity.applicationId;
        iapProduct.pid = IapActivity.playerId;
        iapProduct.sid = String.valueOf(0);
        iapProduct.user_id = IapActivity.userId;
        iapProduct.bundle_name = bundle_name;
        iapProduct.product_id = product_id;
        iapProduct.price = price;
        iapProduct.currency = currency;
        // Unlike the other two requests, store comes from the server response here and is 0 when
        // the key was missing.
        iapProduct.store = store;
        iapProduct.order_id = order_id;
        iapProduct.purchase_token = purchase_token;

        final BuyCallback finalBuyCallback = callback;

        try {

            String json = gson.toJson(iapProduct);
            StringEntity entity = new StringEntity(json);

            AsyncHttpClient client = new AsyncHttpClient();
            // This endpoint is the only step whose outcome, success or HTTP failure, is always
            // reported to the BuyCallback when one is given.
            client.post(
                activity,
                Configure.getInstance().getUrl() + "/" + apiVersionString + "/purchase",
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d(TAG, "/v3/purchase Http Post Success " + new String(responseBody) + " " + statusCode);
                        String str = new String(responseBody);

                        JSONObject obj;

                        String status = "";
                        try {
                            obj = new JSONObject(str);
                            status = obj.getString("status");
                        } catch (Exception e) {
                            e.printStackTrace();
                            obj = null;
                        }

                        // There are three outcomes: an unparseable body calls onFailed, status
                        // SUCCESS calls onSuccess with the full response JSON, and any other
                        // status calls onFailed, each with the product ID parsed earlier.
                        if (obj == null) {
                            if (finalBuyCallback != null) {
                                finalBuyCallback.onFailed(iapProduct.product_id);
                            }
                        }
                        else {
                            if ("SUCCESS".equals(status)) {
                                if (finalBuyCallback != null) {
                                    finalBuyCallback.onSuccess(obj.toString());
                                }
                            } else {
                                if (finalBuyCallback != null) {
                                    finalBuyCallback.onFailed(iapProduct.product_id);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // Transport or HTTP-status failures report the product ID, which can be
                        // null if parsing stopped before product_id.
                        Log.d(TAG, "onFailure" + iapProduct.product_id + " " + statusCode);

                        if (finalBuyCallback != null) {
                            finalBuyCallback.onFailed(iapProduct.product_id);
                        }

                    }

                }
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses camelCase keys from the Purchase getters, unlike the snake_case fields posted to the
     * server.
     */
    @Deprecated
    public static String purchaseToJson(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", purchase.getOrderId());
            json.put("packageName", purchase.getPackageName());
            json.put("purchaseTime", purchase.getPurchaseTime());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("signature", purchase.getSignature());
            json.put("sku", purchase.getSku());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Builds a JSON array from the purchase data stored by the last transaction call. Entries that
     * fail to parse are left out but still logged. Before any transaction, or after an empty
     * lookup, it returns "[]".
     */
    public String getOwnedPurchaseDataList() {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < ownedPurchaseDataList.size(); ++i) {
            String purchaseData = ownedPurchaseDataList.get(i);
            try {
                JSONObject json = new JSONObject(purchaseData);
                jsonArray.put(json);
            }
            catch (Exception exception) {
                Log.d(TAG, "getOwnedPurchaseDataList exception " + exception.getMessage());
            }
            // The signature and SKU are read by the same index only for logging, which relies on
            // the three lists being aligned.
            String signature = ownedSignatureList.get(i);
            String sku = ownedSkus.get(i);
            Log.d(TAG, "mServiceConn purchaseData " + purchaseData);
            Log.d(TAG, "mServiceConn signature " + signature);
            Log.d(TAG, "mServiceConn sku " + sku);
        }

        // For example, two parsed purchases produce a string of the form [{...},{...}].
        return jsonArray.toString();
    }
}

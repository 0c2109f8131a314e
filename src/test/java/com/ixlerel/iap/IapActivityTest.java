/*
 * Drives IapActivity through its static calls and checks three things: the replies UnityHost.await
 * returns, the request paths UnityHost.server records, and the purchases BillingClient.owned still
 * holds. Each test starts with host and ends with stop. A billing flow only finishes when the main
 * looper runs. Tests that need a purchase to land at a given moment call idleUntilOwned, and
 * stopServerAfter waits for a given request path before it stops the server, so delivery breaks
 * off at a chosen step.
 */
package com.ixlerel.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;
import com.ixlerel.UnityHost;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * IapActivity as Unity drives it, with the Play Store's billing service bound as Android binds it,
 * against the game server stand-in. The Store and the Play Store account are kept across tests,
 * so each test buys its own product or leaves nothing owned.
 */
@RunWith(RobolectricTestRunner.class)
public class IapActivityTest {

    private static final String GEMS = "gems_100";

    /** The host activity, IapActivity created (binding the billing service) and configured. */
    private static void host(String product) throws Exception {
        UnityHost.start();
        // Action and package must match the intent IapActivity binds, or Robolectric returns no
        // binder for it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registered before onCreate, because onCreate does the binding.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        new IapActivity().onCreate(null);
        IapActivity.configure(UnityHost.config(""));
        IapActivity.setPlayerId("player-1");
        IapActivity.setUserId("user-1");
        // 1990000 micros is 1.99 USD, so getPrice gives "USD 1.99".
        BillingClient.addProduct(product, "Gems " + product, 1990000, "USD");
    }

    @After
    public void stop() {
        UnityHost.server.stop();
    }

    @Test
    public void configure() throws Exception {
        host(GEMS);
        assertEquals(UnityHost.server.url(), Configure.getInstance().getUrl());
        // An empty config leaves the URL from the earlier configure in place.
        IapActivity.configure("");
        assertEquals(UnityHost.server.url(), Configure.getInstance().getUrl());
    }

    @Test
    public void initQueriesProductsAddedBefore() throws Exception {
        host("coins_50");
        // Added before init, so init queries it and getProduct answers without a queryProduct
        // call.
        IapActivity.addProduct("coins_50");
        IapActivity.init();
        assertEquals(1990000, new JSONObject(IapActivity.getProduct("coins_50")).getLong("priceAmountMicros"));
    }

    @Test
    public void queryProductThenGetProduct() throws Exception {
        host(GEMS);
        IapActivity.init();
        IapActivity.addProduct(GEMS);
        IapActivity.addProduct("not_on_sale");
        IapActivity.queryProduct();
        assertEquals("", UnityHost.await("OnQueryProduct"));
        JSONObject gems = new JSONObject(IapActivity.getProduct(GEMS));
        assertEquals("USD 1.99", gems.getString("price"));
        assertEquals(1990000, gems.getLong("priceAmountMicros"));
        assertEquals("USD", gems.getString("priceCurrencyCode"));
        assertEquals("Gems " + GEMS, gems.getString("title"));
        // A product missing from the catalogue gets no details, and getProduct gives "".
        assertEquals("", IapActivity.getProduct("not_on_sale"));
    }

    @Test
    public void buyPaid() throws Exception {
        host(GEMS);
        IapActivity.init();
        IapActivity.addProduct(GEMS);
        IapActivity.queryProduct();
        UnityHost.await("OnQueryProduct");
        // Without pay the flow would end in USER_CANCELED, as in buyUnpaidIsCanceled.
        BillingClient.pay(GEMS);
        IapActivity.buy(GEMS);
        JSONObject reply = new JSONObject(UnityHost.await("OnBuyProductSuccess"));
        assertEquals("SUCCESS", reply.getString("status"));
        assertEquals(GEMS, reply.getString("product_id"));
        assertEquals(1990000, reply.getLong("price"));
        assertEquals("USD", reply.getString("currency"));
        assertEquals("player-1", reply.getString("pid"));
        assertTrue(reply.getString("order_id").startsWith("GPA."));
        // The invoice is requested before the flow; consume and purchase follow once the flow ends
        // OK.
        assertEquals("[/v3/invoice, /v3/consume, /v3/purchase]", paths());
        // Consumed, so later tests can buy GEMS again from the shared account.
        assertFalse(owns(GEMS));
    }

    @Test
    public void buyUnpaidIsCanceled() throws Exception {
        host(GEMS);
        IapActivity.init();
        IapActivity.buy(GEMS);
        // "1" is BillingResponse.USER_CANCELED.
        assertEquals("1", UnityHost.await("OnBuyProductCancel"));
        // The flow was canceled, so nothing after the invoice is requested.
        assertEquals("[/v3/invoice]", paths());
    }

    @Test
    public void purchaseRefusedFails() throws Exception {
        host(GEMS);
        IapActivity.init();
        BillingClient.pay(GEMS);
        IapActivity.buy(GEMS);
        idleUntilOwned(GEMS);
        // The server stops once consume is requested, so the later request fails and the buy is
        // reported failed with its product id.
        stopServerAfter("/v3/consume");
        assertEquals(GEMS, UnityHost.await("OnBuyProductFailed"));
    }

    @Test
    public void transactionConsumesOwnedPurchases() throws Exception {
        host(GEMS);
        IapActivity.init();
        IapActivity.addProduct(GEMS);
        ownUndelivered(GEMS);
        // ownUndelivered stopped the old server, so a new one is made and configured before
        // transaction can deliver.
        UnityHost.server = new GameServer();
        IapActivity.configure(UnityHost.config(""));
        IapActivity.transaction();
        JSONObject reply = new JSONObject(UnityHost.await("OnBuyProductSuccess"));
        assertEquals(GEMS, reply.getString("product_id"));
        // No invoice this time: transaction starts from the already owned purchase.
        assertEquals("[/v3/consume, /v3/purchase]", paths());
        assertFalse(owns(GEMS));
    }

    @Test
    public void restoreListsOwnedPurchaseData() throws Exception {
        // Never added with addProduct, so transaction reads it but leaves it owned.
        host("skin_gold");
        IapActivity.init();
        ownUndelivered("skin_gold");
        IapActivity.transaction();
        JSONArray restored = new JSONArray(IapActivity.restore());
        JSONObject purchase = null;
        for (int i = 0; i < restored.length(); i++)
            if (restored.getJSONObject(i).getString("productId").equals("skin_gold")) purchase = restored.getJSONObject(i);
        // The package name comes from the activity's getPackageName when the purchase was made.
        assertEquals("com.ixlerel.game", purchase.getString("packageName"));
        assertTrue(purchase.getString("purchaseToken").length() > 0);
    }

    /** A paid purchase whose delivery broke off: the server stops once it answered the invoice. */
    private static void ownUndelivered(String sku) throws Exception {
        BillingClient.pay(sku);
        IapActivity.buy(sku);
        // Stopped before the looper is idled, so the purchase lands while the server is down and
        // cannot be delivered.
        stopServerAfter("/v3/invoice");
        idleUntilOwned(sku);
        assertTrue(owns(sku));
    }

    /** Waits without running the main looper, so no answer is handled, until path is answered. */
    private static void stopServerAfter(String path) throws InterruptedException {
        // Polls up to 1000 times 10 ms, about 10 s. After a timeout it stops the server anyway,
        // and the test's later assertions catch the result.
        for (int i = 0; i < 1000 && !paths().contains(path); i++) Thread.sleep(10);
        UnityHost.server.stop();
    }

    private static void idleUntilOwned(String sku) throws InterruptedException {
        for (int i = 0; i < 1000 && !owns(sku); i++) {
            // Runs the posted billing flow so that its purchase is added to owned.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static boolean owns(String sku) {
        for (Purchase purchase : BillingClient.owned)
            if (purchase.getSku().equals(sku)) return true;
        return false;
    }

    private static String paths() {
        StringBuilder paths = new StringBuilder();
        synchronized (UnityHost.server.requests) {
            // Gives the form of List.toString built from each request's first element, e.g.
            // "[/v3/invoice, /v3/consume]".
            for (String[] request : UnityHost.server.requests) paths.append(paths.length() == 0 ? "" : ", ").append(request[0]);
        }
        return "[" + paths + "]";
    }
}

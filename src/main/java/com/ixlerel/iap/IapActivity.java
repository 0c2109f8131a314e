/*
 * Bridges a Unity game to the in-app billing Store. onCreate fills shared static fields from the
 * current Unity activity and binds the Play billing service. It hands the service interface to
 * Store.mService on connect and clears it on disconnect, and onDestroy unbinds. The static entry
 * points forward to the Store singleton. init and queryProduct register callbacks that relay
 * results to the Unity object named LCP through UnitySendMessage. The fields are static, so the
 * values from the latest onCreate win.
 */
package com.ixlerel.iap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.billing.BuyCallback;
import com.ixlerel.android.billing.QueryProductCallback;
import com.unity3d.player.UnityPlayer;

public class IapActivity extends UnityActivityListener {
    public static String TAG = "LCP_IAP";
    public static String packageName;
    public static String playerId;
    public static String applicationId;
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static Intent serviceIntent;
    public static ServiceConnection mServiceConn;

    private static IapActivity iapActivity;

    public static IapActivity getInstance() {
        if (iapActivity == null) {
            iapActivity = new IapActivity();
        }

        return iapActivity;
    }

    /**
     * Gson maps the JSON onto Configure; when it yields null, as for the literal null, setInstance
     * keeps the current configuration.
     */
    public static void configure(String json) {
        Gson gson = new Gson();
        Configure config = gson.fromJson(json, Configure.class);
        Configure.setInstance(config);
        gson.toJson(Configure.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Everything below relies on UnityPlayer.currentActivity already being set; a null
        // activity throws a NullPointerException on the next line.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();
        // If no string resource named application_id exists, getIdentifier returns 0 and getString
        // throws Resources.NotFoundException.
        applicationId = resources.getString(resources.getIdentifier("application_id", "string", packageName));


        serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject binding with an implicit service intent, so the Play Store
        // package is set explicitly.
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "mServiceConn onServiceDisconnected");
                Store.getInstance().mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "mServiceConn onServiceConnected");
                // Store.mService stays null until this callback runs, so billing calls made right
                // after onCreate see no service yet.
                Store.getInstance().mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Guards against onDestroy running without an earlier onCreate, when no connection was
        // created.
        if (mServiceConn != null) {
            activity.unbindService(mServiceConn);
        }
    }

    public static void setPlayerId(String playerId) {
        IapActivity.playerId = playerId;
    }

    public static void init() {
        // Each of the three outcomes maps one to one onto a Unity message, carrying the Store's
        // string unchanged.
        Store.getInstance().init(new BuyCallback() {
            public void onSuccess(String str) {
                Log.d(TAG, "Store onSuccess " + str);
                UnityPlayer.UnitySendMessage("LCP", "OnBuyProductSuccess", str);
            }

            public void onFailed(String str) {
                Log.d(TAG, "Store onFailed " + str);
                UnityPlayer.UnitySendMessage("LCP", "OnBuyProductFailed", str);
            }

            public void onCancel(String str) {
                Log.d(TAG, "Store onCancel " + str);
                UnityPlayer.UnitySendMessage("LCP", "OnBuyProductCancel", str);
            }
        });
    }


    public static void buy(String product_id) {
        Store.getInstance().buy(product_id);
    }

    public static void transaction() {
        Store.getInstance().transaction();
    }

    public static String restore() {
        return Store.getInstance().getOwnedPurchaseDataList();

    }

    public static void addProduct(String productsJson) {
        Store.getInstance().addProduct(productsJson);
    }

    public static String getProduct(String productId) {
        return Store.getInstance().getProduct(productId);
    }

    public static void setUserId(String userId) {
        IapActivity.userId = userId;
    }

    public static String userId;

    public static void queryProduct() {
        Store.getInstance().queryProduct(new QueryProductCallback() {
            @Override
            public void onComplete() {
                // The message carries an empty string, so it only signals completion.
                UnityPlayer.UnitySendMessage("LCP", "OnQueryProduct", "");
                // 这里发送了获取商品信息完毕的消息
            }
        });
    }
}

/*
 * Posts a request body to a server path and reports the outcome through a TokenInfoCallback.
 * onSuccess receives the response text, onFailed receives the HTTP status code as a string, and
 * onError receives the exception message if building the request throws. The three api strings are
 * the paths that callers pass as apiUrl.
 */
package com.ixlerel.android;

import android.content.Context;
import android.util.Log;

import com.ixlerel.android.auth.TokenInfoCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

@SuppressWarnings("ALL")
public class Core {

    public static String TAG = "LCP_CORE";
    public static String apiMigration = "/id/migration";
    public static String apiTokenInfoV1 = "/identity/tokeninfo";
    public static String apiTokenInfoV2 = "/id/tokeninfo";

    public static void tokeninfo(final Context context, String url, final String apiUrl, String idToken, final TokenInfoCallback callback) {
        // The base URL and the path are joined as plain text, so a base URL ending in "/" and the
        // path "/id/tokeninfo" would give a double slash.
        url += apiUrl;
        try {
            // The body is sent exactly as given, with the content type application/json; callers
            // pass JSON text.
            StringEntity entity = new StringEntity(idToken);
            Log.d(TAG, url);
            AsyncHttpClient client = new AsyncHttpClient();
            client.post(context, url, entity , "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String jsonString = new String(responseBody);
                    Log.d(TAG, apiUrl + " onSuccess " + jsonString);
                    // The callback may be null, and then the result is only logged.
                    if(callback!=null) callback.onSuccess(jsonString);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d(TAG, apiUrl + " onFailure " + statusCode);
                    if(callback!=null) callback.onFailed(String.valueOf(statusCode));
                }
            });
        }
        catch(Exception e) {
            Log.d(TAG, apiUrl + " onError Exception " + e.getMessage());
            if(callback!=null) callback.onError(e.getMessage());
        }
    }
}

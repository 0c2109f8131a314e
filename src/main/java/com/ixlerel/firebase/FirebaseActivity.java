/*
 * Bridges a Unity Android game to Firebase. onCreate builds a Firebase app from string resources,
 * registers Crashlytics through Fabric with a hashed device id as user id, enables Analytics,
 * subscribes to a messaging topic and fetches Remote Config. The resulting objects, plus the
 * activity, context, resources and package name, live in static fields so the static methods
 * called from the Unity side can reach them without an instance. init only fills the context
 * fields from Unity's current activity and starts no Firebase service, so Analytics and Remote
 * Config calls depend on onCreate having run; the Analytics wrappers skip silently while their
 * instance is null.
 */
package com.ixlerel.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONObject;

public class FirebaseActivity extends UnityActivityListener {

	public static String TAG = "LCP_FIREBASE";
	
	/**
	 * Shared by onCreate and every static entry point; filled either by onCreate or by init,
	 * whichever runs first.
	 */
	public static Context context;
	public static Activity activity;
	public static Resources resources;
	public static String packageName;
	
	/**
	 * These stay null until onCreate reaches the line that assigns each one.
	 */
	public static FirebaseApp mFirebaseApp;
	public static FirebaseAnalytics mFirebaseAnalytics;
	public static FirebaseMessaging mFirebaseMessaging;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;

	/**
	 * Hashes the platform ANDROID_ID with MD5 and writes each of the 16 digest bytes as two hex
	 * digits, giving 32 lowercase characters; for example byte 10 becomes "0A" and then "0a". If
	 * the id is null or hashing fails, the exception is caught and an empty string is returned.
	 */
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			md.update(androidId.getBytes());
			
			byte[] bytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < bytes.length; j++) {
				sb.append(String.format("%02X", bytes[j]));
			}
			
			return sb.toString().toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		activity = UnityPlayer.currentActivity;
		context = activity.getApplicationContext();
		resources = activity.getResources();
		packageName = activity.getPackageName();
		
		String project_id = "";

		// getIdentifier returns 0 when the resource is absent, so the value then stays empty
		// rather than throwing.
		int project_id_resource = resources.getIdentifier("project_id", "string", packageName);
		if (project_id_resource != 0) {
			project_id = resources.getString(project_id_resource);
		}
	
		Log.d(TAG, "project_id " + project_id);

		String google_app_id = "";

		int google_app_id_resource = resources.getIdentifier("google_app_id", "string", packageName);
		if (google_app_id_resource != 0) {
			google_app_id = resources.getString(google_app_id_resource);
		}

		Log.d(TAG, "google_app_id " + google_app_id);

		String google_api_key = "";

		int google_api_key_resource = resources.getIdentifier("google_api_key", "string", packageName);
		if (google_api_key_resource != 0) {
			google_api_key = resources.getString(google_api_key_resource);
		}

		Log.d(TAG, "googleApiKey " + google_api_key);

		FirebaseOptions options = new FirebaseOptions.Builder()
			.setProjectId(project_id)
			.setApplicationId(google_app_id)
			.setApiKey(google_api_key)
			.build();

		try {
			// The project id doubles as the app's registration name; a failure, such as a second
			// registration under the same name, is only logged.
			mFirebaseApp = FirebaseApp.initializeApp(context, options, project_id);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

		// Called by Crashlytics when the previous run ended in a crash; it only logs that fact.
		CrashlyticsListener myCrashListener = new CrashlyticsListener() {
			@Override
			public void crashlyticsDidDetectCrashDuringPreviousExecution() {
				Log.d(TAG, "CrashlyticsListener crashlyticsDidDetectCrashDuringPreviousExecution");
			}
		};

		CrashlyticsCore core = new CrashlyticsCore.Builder().listener(myCrashListener).build();

		Crashlytics crashlyticsKit = new Crashlytics.Builder().core(core).build();

		Fabric.with(context, crashlyticsKit);
		
		// The hashed id, not the raw one, becomes the Crashlytics user id.
		String androidId = getAndroidId(context);

		FirebaseCrashlytics.getInstance().setUserId(androidId);
		FirebaseCrashlytics.getInstance().log("FirebaseCrashlytics setUserId " + androidId);
		Log.d(TAG, "FirebaseCrashlytics setUserId " + androidId);

		// Get the Analytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseApp.getApplicationContext());

		// Fetch the app instance ID.
		mFirebaseAnalytics.getAppInstanceId();
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

		// Get Messaging instance.
		mFirebaseMessaging = FirebaseMessaging.getInstance();
		// The listener runs on success or failure alike and only logs the instance token and id.
		mFirebaseMessaging.subscribeToTopic("loadcomplete").addOnCompleteListener(new OnCompleteListener <Void> () {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				Log.d(TAG, "FirebaseInstanceId token "  + FirebaseInstanceId.getInstance().getToken());
				Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
			}
		});

 		// Get RemoteConfig instance.
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		// Allow at most one fetch per hour.
		FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(60 * 60)
			.build();
		// Fetches are throttled to one per 3600 seconds (60 * 60); a fetch inside that window is
		// served from the cache.
		mFirebaseRemoteConfig.setConfigSettings(remoteConfigSettings);

		// Passing the activity scopes the listener to it, so the callback is dropped if the
		// activity stops first.
		mFirebaseRemoteConfig.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {
					Log.d(TAG, "FirebaseRemoteConfig Fetch Succeeded");
					// Once the config is successfully fetched it must be activated before newly fetched values are returned.
					mFirebaseRemoteConfig.activate();
				} else {
					Log.d(TAG, "FirebaseRemoteConfig Fetch Failed");
				}
				// Runs after both outcomes, so on failure it reads whatever values were already
				// active.
				displayMessage("WELCOME_MESSAGE_KEY");
			}
		});
	}

	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	/**
	 * Forces a test crash through the Crashlytics kit that onCreate registers with Fabric.
	 */
	public static void crash() {
		Crashlytics.getInstance().crash();
	}
	
	/**
	 * Lets Unity set up the context fields without onCreate; only null fields are filled, so
	 * values onCreate set are kept.
	 */
	public static void init() {
		Log.d(TAG, "firebase initialize start");

		if (activity == null) {
			activity = UnityPlayer.currentActivity;
		}
		
		if (context == null) {
			context = activity.getApplicationContext();
		}
		
		if (resources == null) {
			resources = activity.getResources();
		}

		if (packageName == null) {
			packageName = activity.getPackageName();
		}
		
	}
	
	/**
	 * Reads the same key as both text and flag; the toast appears only when the key's boolean
	 * value is true.
	 */
	public static void displayMessage(String key) {
		if (key == null || "".equals(key)) {
			return;
		}

		String message = mFirebaseRemoteConfig.getString(key);
		boolean show = mFirebaseRemoteConfig.getBoolean(key);

		if (show) {
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	public static String getConfigValue(String key) {
		return FirebaseRemoteConfig.getInstance().getString(key);
	}
	
	/**
	 * Returns null until an instance token has been generated.
	 */
	public static String instanceIdToken(){
		return FirebaseInstanceId.getInstance().getToken();
	}

	/**
	 * A null or empty topic falls back to "test".
	 */
	public static void subscribeToTopic(final String topic) {
		String topicName = "test";

		if (topic != null && !"".equals(topic)) {
			topicName = topic;
		}

		FirebaseMessaging.getInstance().subscribeToTopic(topicName).addOnCompleteListener(new OnCompleteListener <Void> () {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
			}
		});
	}


	public static void setUserId(String id) {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserId(id);
		}
	}

	public static void setUserProperty(String name, String value) {
		if (mFirebaseAnalytics != null && name != null && value != null) {
			mFirebaseAnalytics.setUserProperty(name, value);
		}
	}
	
	/**
	 * Turns a flat JSON object into a Bundle on the UI thread; for
	 * {"level":3,"big":3000000000,"score":12.5,"name":"x"} it puts an int, a long, a double and a
	 * string. Any other value type, such as a boolean or nested object, is stored as its string
	 * form. Nothing is logged when activity is null, and invalid JSON is caught and logged without
	 * an event.
	 */
	public static void logEvent(final String name, final String jsonString) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Bundle bundle = new Bundle();

					try {
						JSONObject jsonObject = new JSONObject(jsonString);

						Iterator<String> iter = jsonObject.keys();

						while (iter.hasNext()) {
							String key = iter.next();

							Object value = jsonObject.get(key);

							if (value instanceof Integer) {
								bundle.putInt(key, jsonObject.getInt(key));
							} else if ((value instanceof Long)) {
								bundle.putLong(key, jsonObject.getLong(key));
							} else if ((value instanceof Float) || (value instanceof Double)) {
								bundle.putDouble(key, jsonObject.getDouble(key));
							} else {
								bundle.putString(key, jsonObject.getString(key));
							}
						}
						
						logEventBundle(name, bundle);
					} catch (Exception e) {
						Log.d(TAG, "LogEvent Exception " + e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Events are dropped while Analytics is uninitialised.
	 */
	public static void logEventBundle(String name, Bundle bundle) {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent(name, bundle);
		}
	}
}

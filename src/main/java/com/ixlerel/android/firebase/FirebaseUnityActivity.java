/*
 * Bridges a Unity game to Firebase on Android. onCreate builds FirebaseOptions from the app's
 * string resources, initializes Firebase, and stores the Crashlytics, Analytics, Messaging and
 * Remote Config instances in static fields. The static methods called from Unity share those
 * fields. Many wrappers do nothing while their field is still null, so calls made before onCreate
 * are dropped. JSON strings from Unity are turned into Bundles or synthetic stack traces, and
 * Remote Config completion is reported back through UnitySendMessage to the object named by
 * gameObject.
 */
package com.ixlerel.android.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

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

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseUnityActivity extends UnityActivityListener {

	public static String TAG =  "LCP_FIREBASE";
	/**
	 * Name of the Unity GameObject that receives UnitySendMessage callbacks; setGameObject can
	 * replace it.
	 */
	public static String gameObject =  "LCP";

	
	/**
	 * Platform handles that onCreate always sets; init only fills the ones still null.
	 */
	public static Activity activity = null;
	public static Context context = null;
	public static Resources resources = null;
	public static String packageName = null;

	public static FirebaseApp mFirebaseApp = null;
	public static FirebaseCrashlytics mFirebaseCrashlytics = null;
	public static FirebaseAnalytics mFirebaseAnalytics = null;
	public static FirebaseMessaging mFirebaseMessaging = null;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig = null;

	/**
	 * Hashes the device's Android ID so it can serve as the Crashlytics user id.
	 */
	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try {
			// MD5 gives 16 bytes, which the loop below turns into 32 hex characters. Any failure,
			// including a null Android ID, ends in the catch and yields "".
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(androidId.getBytes());
			byte[] bytes = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < bytes.length; i++) {
				// %02X pads each byte to two uppercase digits, so byte 0x0A becomes "0A" and then
				// "0a" after the lowercasing below.
				sb.append(String.format("%02X", bytes[i]));
			}
			
			return sb.toString().toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * These getters need mFirebaseRemoteConfig to have been set by onCreate or
	 * remoteConfigActivate beforehand. Values reflect only what the last activation applied.
	 */
	public static boolean getRemoteBoolean(String key) {
		return mFirebaseRemoteConfig.getBoolean(key);
	}

	public static double getRemoteDouble(String key) {
		return mFirebaseRemoteConfig.getValue(key).asDouble();
	}
	
	public static long getRemoteLong(String key) {
		return mFirebaseRemoteConfig.getLong(key);
	}

	public static String getRemoteString(String key) {
		return mFirebaseRemoteConfig.getString(key);
	}
	
	public static void init() {
		Log.d(TAG, "firebase initialize start");
		
		// Each handle is filled only when null, so values already set by onCreate are kept. The
		// activity must be non-null before the later lookups run.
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
	
	public static String instanceIdToken() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	/**
	 * Logging is deferred to the UI thread. If no activity is known yet, the event is skipped
	 * silently.
	 */
	public static void logEvent(final String eventName, final String jsonString) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();

					try {
						JSONObject rec = new JSONObject(jsonString);
			
						Iterator<String> iter = rec.keys();
			
						while (iter.hasNext()) {
							String key = iter.next();
							Object obj = rec.get(key);
							// Maps JSON value types onto Bundle types. For
							// {"level":3,"score":2.5,"name":"x"}, level goes in with putInt, score
							// with putDouble, and name with putString. Booleans and nested values
							// fall to the string branch.
							if (obj instanceof Integer) {
								bundle.putInt(key, rec.getInt(key));
							} else if (obj instanceof Long) {
								bundle.putLong(key, rec.getLong(key));
							} else if (obj instanceof Float || obj instanceof Double) {
								bundle.putDouble(key, rec.getDouble(key));
							} else {
								bundle.putString(key, rec.getString(key));
							}
						}

						logEventBundle(eventName, bundle);
					} catch (Exception ex) {
						Log.d(TAG, "LogEvent Exception " + ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Does nothing until onCreate has created the Analytics instance.
	 */
	public static void logEventBundle(String eventName, Bundle bundle) {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	/**
	 * Expects a JSON array of frames such as [{"class":"A","method":"b","file":"c.cs","line":10}].
	 * It builds an Exception carrying these frames, so Crashlytics groups it by Unity-side code
	 * rather than by this Java call site.
	 */
	public static final void logException(String crashlyticsDataString) {
		if (mFirebaseCrashlytics != null) {
			try {
				JSONArray logs = new JSONArray(crashlyticsDataString);
				Exception e = new Exception();
				List<StackTraceElement> stack = new ArrayList<StackTraceElement>();

				for (int j = 0; j < logs.length(); j++) {
					JSONObject log = logs.getJSONObject(j);

					String className = log.getString("class");
					String method = log.getString("method");
					String file = log.getString("file");
					int line = log.getInt("line");

					// A frame with an empty class, method or file name is left out. Its line
					// number alone is not enough for a StackTraceElement here.
					if ( ! "".equalsIgnoreCase(className) && ! "".equalsIgnoreCase(method) && ! "".equalsIgnoreCase(file)) {
						stack.add(new StackTraceElement( className, method, file, line));
					}
				}

				e.setStackTrace(stack.toArray(new StackTraceElement[stack.size()]));

				mFirebaseCrashlytics.recordException(e);
	
				Log.d(TAG, "crashlytics record");				
			} catch (Exception e) {
				// If the JSON cannot be read, the parse exception itself is recorded, so the
				// report is not lost entirely.
				mFirebaseCrashlytics.recordException(e);
			}
		}
	}

	public static void logMessage(String message) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.log(message);
		}
	}
	
	/**
	 * Fetches and applies Remote Config, creating the instance if onCreate has not.
	 */
	public static void remoteConfigActivate() {
		if (mFirebaseRemoteConfig == null) {
			mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		}

		// The listener is tied to the stored activity. On success, Unity receives
		// OnRemoteConfigCompleteCallback with an empty payload; a failure is only logged and Unity
		// is not notified.
		mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
			@Override
				public void onComplete(Task<Boolean> task) {
				if (task.isSuccessful()) {
					boolean updated = task.getResult();
					Log.d(TAG, "Config params updated: " + updated);
					Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate Succeeded");
					UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigCompleteCallback", "");
				} else {
					Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate Failed");
				}
			}
		});
	}

	public static void setCrashlyticsUserId(String userId) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setUserId(userId);
		}
	}

	/**
	 * Each setCustomKey variant is a no-op until Crashlytics exists, and it echoes the pair to the
	 * log.
	 */
	public static void setCustomKeyBool(String key, boolean value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);

		}
	}

	public static void setCustomKeyDouble(String key, double value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);
		}
	}

	public static void setCustomKeyFloat(String key, float value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);
		}
	}
	
	public static void setCustomKeyInt(String key, int value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);
		}
	}

	public static void setCustomKeyLong(String key, long value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);
		}
	}

	public static void setCustomKeyString(String key, String value) {
		if (mFirebaseCrashlytics != null) {
			mFirebaseCrashlytics.setCustomKey(key, value);
			Log.d(TAG, key + " " + value);
		}
	}

	public static void setGameObject(String name) {
		gameObject = name;
	}

	public static void setUserId(String userId) {
		if (mFirebaseAnalytics != null) {
			mFirebaseAnalytics.setUserId(userId);
		}
	}

	public static void setUserProperty(String name, String value) {
		// A null name or value skips the call entirely instead of reaching Analytics.
		if (mFirebaseAnalytics != null && name != null && value != null) {
			mFirebaseAnalytics.setUserProperty(name, value);
		}
	}

	public static void subscribeToTopic(String topicName) {
		// A null or empty topic is replaced with "test", so the subscribe call always gets a name.
		if (topicName == null || "".equals(topicName)) {
			topicName = "test";
		}

		FirebaseMessaging.getInstance()
	    .subscribeToTopic(topicName)
	    .addOnCompleteListener(new OnCompleteListener<Void>() {
	        @Override
	        public void onComplete(Task<Void> task) {
				Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
	        }
	    });
	}

	/**
	 * Always overwrites the static handles with the current Unity activity, unlike init, which
	 * keeps existing ones.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		Log.d(TAG, "onCreate");
		activity = UnityPlayer.currentActivity;		
		context = activity.getApplicationContext();
		resources = activity.getResources();
		packageName = activity.getPackageName();

		String projectId = "";
		// Resources are looked up by name. getIdentifier returns 0 when the string is absent, and
		// the value then stays "".
		int projectIdResId = resources.getIdentifier("project_id", "string", packageName);
		if (projectIdResId != 0) {
			projectId = resources.getString(projectIdResId);
		}
		Log.d(TAG, "project_id " + projectId);

		String appId = "";
		int appIdResId = resources.getIdentifier("google_app_id", "string", packageName);
		if (appIdResId != 0) {
			appId = resources.getString(appIdResId);
		}

		Log.d(TAG, "google_app_id " + appId);

		String apiKey = "";
		int apiKeyResId = resources.getIdentifier("google_api_key", "string", packageName);
		if (apiKeyResId != 0) {
			apiKey = resources.getString(apiKeyResId);
		}

		Log.d(TAG, "google_api_key " + apiKey);

		// Options come from the three resource strings, so a missing resource yields an empty
		// option value.
		FirebaseOptions options = new FirebaseOptions.Builder()
			.setProjectId(projectId)
			.setApplicationId(appId)
			.setApiKey(apiKey)
			.build();

		try {
			// Initialize the SDK with the passed-in options.
			mFirebaseApp = FirebaseApp.initializeApp(context, options, projectId);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

		mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

		String androidId = getAndroidId(context);
		// The hashed Android ID becomes the Crashlytics user id. setCrashlyticsUserId can
		// overwrite it later.
		mFirebaseCrashlytics.setUserId(androidId);

		Log.d(TAG, "FirebaseCrashlytics setUserId " + androidId);

		// Analytics is obtained through the context of the FirebaseApp created above.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseApp.getApplicationContext());
		mFirebaseAnalytics.getAppInstanceId();
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

		// Every install joins the default topic.
		mFirebaseMessaging = FirebaseMessaging.getInstance();
		mFirebaseMessaging.subscribeToTopic("loadcomplete")
	    .addOnCompleteListener(new OnCompleteListener<Void>() {
	        @Override
	        public void onComplete(Task<Void> task) {
				Log.d(TAG, "FirebaseInstanceId token " + FirebaseInstanceId.getInstance().getToken());
				Log.d(TAG, "FirebaseInstanceId id " + FirebaseInstanceId.getInstance().getId());
	        }
	    });

		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// The 3600-second interval means a fetch within an hour of the last successful one is
		// answered from cached values.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600L)
			.build();
		mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
	}
}

package com.ixlerel.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Handles FCM callbacks. Apart from onMessageReceived, every callback here only logs.
 */
public class MessagingService extends FirebaseMessagingService {

	public static final String TAG = "LCP_FIREBASE";

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived " + remoteMessage.getData());

		// Only the presence of the key counts; its value is never read.
		if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
			SharedPreferences sharedPreferences = 
					PreferenceManager.getDefaultSharedPreferences(this);
			
			// Writes a flag to the app's default preferences, with apply() so the write happens
			// asynchronously. The service is the Context, so no Unity activity is needed.
			sharedPreferences.edit().putBoolean("CONFIG_STALE", true).apply();
		}
	}

	@Override
	public void onDeletedMessages() {
		Log.d(TAG, "onDeletedMessages");
	}

	@Override
	public void onSendError(@NonNull String messageId, @NonNull Exception exception) {
		Log.d(TAG, "onSendError " + messageId + " " + exception.getMessage());
	}

	@Override
	public void onMessageSent(@NonNull String messageId) {
		Log.d(TAG, "onMessageSent " + messageId);
	}
}

package com.ixlerel.android.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives Firebase Cloud Messaging callbacks and marks remote config as stale in the default
 * shared preferences.
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "LCP_FIREBASE";

	@Override
	public void onDeletedMessages() {
		Log.d(TAG, "onDeletedMessages");
	}

	/**
	* Called when the registration token is refreshed.
	*/
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);
	}

	/**
	* Called when message is received.
	*
	* @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	*/
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "onMessageReceived " + remoteMessage.getData());
		// Only the presence of the key matters; its value is never read. The flag is set to true
		// and is not cleared here.
		if (remoteMessage.getData().containsKey("CONFIG_STATE")) {
			// The service is the Context, so this needs no live Unity activity.
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

			sharedPreference.edit().putBoolean("CONFIG_STALE", true).apply();
		}
	}

	@Override
	public void onMessageSent(String messageId) {
		Log.d(TAG, "onMessageSent " + messageId);
	}

	@Override
	public void onSendError(String messageId, Exception exception) {
		Log.d(TAG, "onSendError " + messageId + " " + exception.getMessage());
	}
}

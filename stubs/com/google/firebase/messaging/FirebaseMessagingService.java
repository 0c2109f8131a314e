/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: a Service with
 * the callbacks Firebase Cloud Messaging calls, each doing nothing unless overridden. A test
 * delivers a message as Firebase would, by calling onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }

    public void onNewToken(String token) {
    }
}

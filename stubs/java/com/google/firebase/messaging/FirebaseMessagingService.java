/*
 * Stand-in for Firebase Cloud Messaging (FirebaseMessagingService): the service base class that
 * receives push messages and new registration tokens. Nothing delivers pushes here on its own; the
 * callbacks do nothing until a subclass overrides them, and the service cannot be bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's messaging service.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Called for each push message received.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called when the registration token changes.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

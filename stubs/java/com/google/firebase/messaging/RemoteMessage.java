/*
 * Stand-in for Firebase Cloud Messaging (RemoteMessage): a push message reduced to its data
 * payload; with no Firebase servers here, messages are built from a Map and handed to a
 * FirebaseMessagingService's onMessageReceived by whoever delivers them.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message and its key/value data.
 */
public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Built from a Map; Firebase's RemoteMessage takes a Bundle.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}

/*
 * Stand-in for Firebase Cloud Messaging (FirebaseMessaging): no Firebase servers here. getToken()
 * answers with a task already complete with this device's registration token, made up at random
 * once per process in the shape of a real one ("<22 chars>:APA91b<134 chars>").
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Entry point of push messaging: gives the registration token the server sends pushes to.
 */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging() {
        SecureRandom random = new SecureRandom();
        token = randomText(random, 22) + ":APA91b" + randomText(random, 134);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // This always succeeds with the same token, while the library's getToken can fail.
        return Tasks.forResult(token);
    }

    /**
     * length URL-safe Base64 characters from random bytes.
     */
    private static String randomText(SecureRandom random, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, length);
    }
}

package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import manage.Database;
import manage.Utility;
import manage.Versioning;

/**
 * Receives push messages and registration tokens. The action of a notification (its data "type"
 * and "link") is kept until the main screen takes it with getActions.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String ACTIONS = "notification_action";

    /**
     * Stored as push_token; the main screen sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        Utility.Log("NEW PUSH TOKEN " + token);
        // The service can run before any activity has opened the database.
        Database.createInstance(getApplicationContext());
        Versioning.getIstance().setValue("push_token", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utility.Log("PUSH MESSAGE " + remoteMessage.getData());
        saveAction(this, remoteMessage.getData().get("type"), remoteMessage.getData().get("link"));
    }

    private static void saveAction(Context context, String type, String link) {
        if (type != null) {
            context.getSharedPreferences(ACTIONS, Context.MODE_PRIVATE).edit()
                    .putString("type", type)
                    .putString("link", link)
                    .apply();
        }
    }

    /**
     * The pending notification action ("type", "link"), handed over once; null when there is none.
     */
    public static Map<String, String> getActions(Context context) {
        // A notification tapped while the app was in the background starts the launcher activity
        // with the message's data as extras.
        Intent intent = Utility.mainActivity != null ? Utility.mainActivity.getIntent() : null;
        if (intent != null && intent.hasExtra("type")) {
            saveAction(context, intent.getStringExtra("type"), intent.getStringExtra("link"));
            intent.removeExtra("type");
            intent.removeExtra("link");
        }

        SharedPreferences preferences = context.getSharedPreferences(ACTIONS, Context.MODE_PRIVATE);
        if (!preferences.contains("type")) {
            return null;
        }
        Map<String, String> action = new HashMap<>();
        action.put("type", preferences.getString("type", null));
        action.put("link", preferences.getString("link", null));
        preferences.edit().clear().apply();
        return action;
    }
}

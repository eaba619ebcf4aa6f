/*
 * Turns incoming push messages into notifications whose tap reopens MainActivity carrying the
 * message data, and stores each new push token in Versioning. The tapped data travels as intent
 * extras. getActions moves the "type" and "link" extras into SharedPreferences and then hands them
 * out once, clearing them. A repeated call therefore gets null until another notification is
 * tapped.
 */
package com.dravato.vnp2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import manage.Database;
import manage.Utility;
import manage.Versioning;

/**
 * Receives push messages, shown as notifications, and registration tokens. The action of a tapped
 * notification (its data "type" and "link") is kept until the main screen takes it with getActions.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Used both as the notification channel id and as the name of the SharedPreferences file
     * holding the pending action.
     */
    private static final String ACTIONS = "notification_action";

    /**
     * Stored as push_token; the main screen sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        Utility.Log("NEW PUSH TOKEN " + token);
        // The service can run before any activity has opened the database.
        Database.createInstance(getApplicationContext());
        // Each new token overwrites the one stored before.
        Versioning.getIstance().setValue("push_token", token);
    }

    /**
     * Shows the message as a notification; a tap starts the launcher with the message's data as
     * extras, which getActions hands to the main screen.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Utility.Log("PUSH MESSAGE " + data);
        // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a service, outside
        // any activity task.
        Intent tap = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every data pair becomes an extra, not only type and link.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            tap.putExtra(entry.getKey(), entry.getValue());
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating a channel that already exists leaves it
        // as it is, so this can run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(ACTIONS, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A random id makes each message its own notification instead of replacing the previous
        // one. The message's "link" is shown as its text.
        manager.notify(Utility.getRandomNumber(), new NotificationCompat.Builder(this, ACTIONS)
                .setSmallIcon(R.drawable.startlogo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data.get("link"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    private static void saveAction(Context context, String type, String link) {
        // An action without a type is not saved, while a null link is stored as null.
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
        // Only a "type" extra marks a notification tap. Both extras are removed after saving, so
        // the same intent is not taken again by a later call from the same activity.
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
        // Clearing the whole file after copying makes the next call return null until another tap
        // is saved.
        preferences.edit().clear().apply();
        return action;
    }
}

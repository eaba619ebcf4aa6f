/*
 * Broadcast receiver that works out connectivity again from ConnectivityManager on each broadcast;
 * refreshConnection can also be called directly. Only changes of state are sent through
 * MessageHandlerManager, on the calling thread.
 */
package manage.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import manage.message.MessageHandlerManager;

/**
 * Follows the connectivity broadcasts and keeps isOnline up to date. When the state changes it
 * sends "ConnectionPaused" (went offline) or "ConnectionResumed" (came back online).
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    // Online until the first check says otherwise.
    public static volatile boolean isOnline = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        refreshConnection(context);
    }

    public static void refreshConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        boolean online = info != null && info.isConnected();
        // Repeated broadcasts with the same state send nothing, so receivers get one message per
        // change.
        if (online == isOnline) {
            return;
        }
        isOnline = online;
        MessageHandlerManager.sharedManager().sendMessage(online ? "ConnectionResumed" : "ConnectionPaused", null, null);
    }
}

/*
 * Wraps a single Firebase Analytics instance that logs events, screen views and the logged-in
 * user's id. start must run first: until then mFirebaseAnalytics is null and nothing is sent.
 * Events named "change_page_edition" are held back instead of logged. Each one is stored with its
 * start time and then sent with a "duration" parameter, either when the next such event arrives or
 * when sendPrevious is called.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import manage.UserData;
import manage.Utility;

public class AppEvents {


    private static AppEvents sharedInstance;
    private FirebaseAnalytics mFirebaseAnalytics;
    public static AppEvents getSharedInstance(){
        if( sharedInstance == null ){
            sharedInstance = new AppEvents();
        }
        return sharedInstance;
    }
    public void start(Context context){
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        setUserId();
    }
    public void setUserId( ){
        // Does nothing before start has set the analytics instance or while no user is logged in.
        if( UserData.isLogged() && mFirebaseAnalytics != null) {
            Utility.Log("Analytics user id " + UserData.getId());
            mFirebaseAnalytics.setUserId(UserData.getId());
        }
    }
    private String previous_cmd = null;
    private Bundle previous_bundle = null;
    private long previous_timestamp = -1;
    /**
     * Once analytics is started, params must not be null, because user_id is written into it. A
     * deferred event keeps this same Bundle, not a copy.
     */
    public void action(String cmd, Bundle params){
        Utility.Log("Sending Event " + cmd);
        if( cmd.equalsIgnoreCase("change_page_edition")) {
            // Flushes the pending page event first, so its duration runs up to the start of the
            // next page.
            sendPrevious();
        }
        if( mFirebaseAnalytics != null) {
            Utility.Log(String.valueOf(params));
            if( UserData.isLogged()) {
                params.putString("user_id", UserData.getId());
            }
            if( !cmd.equalsIgnoreCase("change_page_edition")) {
                mFirebaseAnalytics.logEvent(cmd, params);
            } else {
                previous_cmd = cmd;
                previous_bundle = params;
                previous_timestamp = System.currentTimeMillis();
            }
        }
    }
    public void sendPrevious(){
        if( previous_bundle != null){
            long diff = System.currentTimeMillis() - previous_timestamp;
            // The duration is capped at three minutes. For example, a 300000 ms gap is logged as
            // 180000.
            previous_bundle.putLong("duration", Math.min( diff, 3 * 60 * 1000) );
            Utility.Log("Sending Previous - " + diff);
            if( mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent(previous_cmd, previous_bundle);
            }
            // Clearing the fields means each deferred event is sent at most once.
            previous_cmd = null;
            previous_bundle = null;
            previous_timestamp = 0;
        }
    }
    public void screenView(String screenName, String screenClass){
        if( mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}

/*
 * Keeps the signed-in user's state: the profile as a cached JSON entry under the key "user", and
 * the API token as a Versioning value. Login stores the token and refreshes request headers.
 * Logout clears the stored values, web storage and cookies. update calls the "me" endpoint with
 * the current headers.
 */
package manage;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;

import com.google.gson.internal.LinkedTreeMap;
import com.dravato.vnp2.AppEvents;
import com.dravato.vnp2.Configuration;

import java.util.function.Consumer;

import java.net.CookieHandler;
import java.util.Map;

import manage.server.API;

import org.apache.commons.lang3.StringUtils;

public class UserData {

    private static final String userKey = "_private_userdata";
    private static final String userAuthorization = "_private_user_authorization";

    /**
     * Returns null when no profile is cached. The cast to LinkedTreeMap requires the cached JSON
     * to be an object.
     */
    public static LinkedTreeMap get()
    {
        return (LinkedTreeMap) CacheData.getSharedInstance().getSavedJsonData("user");
    }

    /**
     * The write runs on a background thread, so get() called right afterwards may still return the
     * previous profile.
     */
    public static void save(Map map)
    {
        CacheData.getSharedInstance().saveJsonWithData(map, "user");
    }

    public static String getApiToken()
    {
        return Versioning.getIstance().getValue(userAuthorization);
    }

    /**
     * True for any non-blank token, whether or not a profile is cached.
     */
    public static boolean isLogged()
    {
        return StringUtils.isNotBlank(getApiToken());
    }

    public static void saveApiToken(String auth)
    {
        Versioning.getIstance().setValue(userAuthorization, auth);
        // Headers are refreshed after the token is stored, so later requests carry the new token.
        Configuration.shared.refreshHeaders();
        AppEvents.getSharedInstance().action("user_login", new Bundle());
    }

    public static String getId()
    {
        LinkedTreeMap user = get();

        // A non-empty externalId is preferred over id. Returns null when logged out or when no
        // profile is cached.
        if(isLogged() && user != null) {
            if(user.get("externalId") != null && !"".equals(ApiUtils.getString(user.get("externalId"))))
                return ApiUtils.getString(user.get("externalId"));
            else
                return ApiUtils.getString(user.get("id"));
        }

        return null;
    }

    public static void logout()
    {
        AppEvents.getSharedInstance().action("user_logout", new Bundle());

        // The logout event fires first and the clearing runs on the main thread, so "DID LOGOUT?"
        // may be logged before the clearing has run.
        Utility.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Versioning.getIstance().remove(userKey);
                Versioning.getIstance().remove(userAuthorization);
                WebStorage.getInstance().deleteAllData();

                Configuration.shared.refreshHeaders();

                // Cookie removal finishes asynchronously, and flush runs when the callback reports
                // the result.
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean removed) {
                        Utility.Log("Cookie removed: "+removed);
                        CookieManager.getInstance().flush();
                    }
                });
                CookieHandler.setDefault(new java.net.CookieManager());
            }
        });


        Utility.Log("DID LOGOUT?");
    }

    /**
     * Headers are refreshed before the call so that it uses the current token. cbResponse receives
     * only the response.
     */
    public static void update(Consumer<Map> cbResponse)
    {
        Configuration.shared.refreshHeaders();
        API.getSharedInstance().engineCall(Configuration.shared.url("me"), (cmd, id, response) -> cbResponse.accept(response), "me");
    }

}

/*
 * Static helpers that read theme strings and colors from Configuration.shared.theme and show
 * SweetAlertDialog alerts and yes/no questions with localized button labels. They also manage one
 * shared, non-cancelable progress dialog. That dialog lives in a static field, so showLoader does
 * nothing while one exists, and hideLoader must run before another can appear.
 */
package com.dravato.vnp2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.function.Consumer;

import manage.ApiUtils;
import manage.Utility;

public class Theme {
    /**
     * Converts the raw theme entry with ApiUtils.getString; callers such as Updater test the
     * result for null to mean the key is unset.
     */
    public static String get(String key) {
        return ApiUtils.getString(Configuration.shared.theme.get(key));
    }
    /**
     * Logs the key and value on every call, then parses the value as an Android color string such
     * as "#RRGGBB" or "#AARRGGBB"; an unrecognized format makes Color.parseColor throw
     * IllegalArgumentException.
     */
    public static int color( String key) {
        Utility.Log("Getting color " + key + " - " + get(key));
        return Color.parseColor(get(key));
    }

    public static void alert(Context context, String message, String type, String button) {
        Theme.alert(context,message, type,button, null);
    }
    /**
     * type must not be null because equals is called on it. "error" and "warning" select those
     * styles, and any other string gives the success style. The message is used as the title, and
     * confirming dismisses the dialog with animation before running runnable when it is non-null.
     */
    public static void alert(Context context, String message, String type, String button, Runnable runnable) {
        SweetAlertDialog sweetAlertDialog =  new SweetAlertDialog(context).setTitleText(message);
        sweetAlertDialog.setCancelable(true);
        if(type.equals("error")) {
            sweetAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }else if(type.equals("warning")){
            sweetAlertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
        }else{
            sweetAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }
        sweetAlertDialog.setConfirmButton(button, new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                if(runnable!=null){
                    runnable.run();
                }
            }
        });

        sweetAlertDialog.show();
    }

    public static void error(Context context, String message) {
        alert(context, message, "error", Configuration.shared.i18n("action.ok"));
    }

    public static void offline(Context context) {
        alert(context, Configuration.shared.i18n("connection.bar.offline.message"), "error", Configuration.shared.i18n("action.ok"));
    }
    /**
     * cbResponse receives true from the yes button or false from the no button. In each case it is
     * called after the dialog starts its dismiss animation.
     */
    public static void question(Context context, String title, String message, final Consumer<Boolean> cbResponse) {
        SweetAlertDialog sweetAlertDialog =  new SweetAlertDialog(context).setTitleText(message);
        sweetAlertDialog.setCancelable(true);
        sweetAlertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setConfirmButton(Configuration.shared.i18n("action.yes"), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                cbResponse.accept(true);
            }
        });
        sweetAlertDialog.setCancelButton(Configuration.shared.i18n("action.no"), dialog -> {
            sweetAlertDialog.dismissWithAnimation();
            cbResponse.accept(false);
        });

        sweetAlertDialog.show();
    }

    /**
     * The single loader shared by all callers; null means no loader is held.
     */
    private static ProgressDialog progressDialog = null;
    public static void showLoader(Context context , String message) {
        if(progressDialog == null) {
            // ProgressDialog.show creates and displays an indeterminate dialog. When message is
            // null, its content is replaced with the R.layout.progressbar layout.
            progressDialog = ProgressDialog.show(context, null, message, true);
            if(message == null)
                progressDialog.setContentView(R.layout.progressbar);
            // Not cancelable, so only hideLoader takes it down.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static void hideLoader() {
        try {
            // Exceptions from dismissing are swallowed; the loader is dropped either way, so the
            // next showLoader shows a new one.
            if(progressDialog!= null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
        progressDialog = null;
    }

}

/*
 * Full-screen reader activity that hosts a PdfManager as its whole content view and opens one
 * edition, identified by the "url" extra. The static pdfActivity points at the current instance,
 * so overlays and open() can reach its manager. The static NEW_PAGE holds a one-shot page request
 * that onCreate() and onRestart() consume. open() reuses the live reader for the same edition or
 * replaces it. release() tears down the manager and clears the static; finish(), onDestroy() and
 * back press all call it, so it can run more than once per instance.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dravato.vnp2.AppEvents;
import com.dravato.vnp2.AppViewActivity;
import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.MainActivity;
import com.dravato.vnp2.Payment;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.PopupContentView;
import com.dravato.vnp2.Theme;

import java.util.HashMap;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

public class PdfActivity extends Activity {
    private static final int START_BILLING_ACTIVITY = 100;
    /**
     * Set to true just before a purchase flow is launched for a locked edition.
     */
    public boolean forceOpen                = false;
    private static final int START_OUTLINE_ACTIVITY = 101;
    /**
     * Current reader instance, set in onCreate and cleared by release(); null means no reader is
     * open.
     */
    public static PdfActivity pdfActivity;
    /**
     * Pending page index; -1 means no request.
     */
    private static int NEW_PAGE = -1;
    public PdfManager pdfManager;
    private int topOffset = 0;

    /**
     * Creating an instance discards any page request still pending.
     */
    public PdfActivity() {
        Log.d("DRAWER","CREATE NEW PDF ACTIVITY");
        PdfActivity.clearPage();
    }

    /**
     * Read-and-reset, so each requested page is applied at most once.
     */
    public static int getNewPage() {
        int page   = NEW_PAGE;
        NEW_PAGE    = -1;
        return page;
    }

    public String test() {
        return "test";
    }

    public static void clearPage() {
        NEW_PAGE    = -1;
    }

    public static void setNewPage(int page) {
        NEW_PAGE    = page;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdfActivity = this;
        Utility.Log("on Create "+getIntent().getStringExtra("url"));

        // FLAG_SECURE blocks screenshots and screen recording of the window unless the
        // configuration allows them.
        if (!ApiUtils.getBoolean(Configuration.shared.get("allow_screenshots"))) {
            // Block screenshots unless the configuration allows them
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // hide StatusBar
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // On Android P and later, content may extend into the cutout area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        pdfManager = new PdfManager(this);
        pdfManager.pdfActivity = this;


        // On Android Q and later, the top safe inset is passed to the manager only when a cutout
        // with a bounding rect is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DisplayCutout cutout = getWindowManager().getDefaultDisplay().getCutout();
            if (cutout != null && cutout.getBoundingRects().size() > 0) {
                pdfManager.topOffset = cutout.getSafeInsetTop();
            }
        }

        // A pending static request wins over the intent's "page" extra; with neither the page
        // stays -1.
        int page    = getNewPage();

        if (page == -1) {
            // Assume the page number is passed in an int extra with key "page"
            page = getIntent().getIntExtra("page", -1);
        }
        // The "url" extra is the edition id: it fills the issue URL template and becomes the
        // manager's hash.
        String editionId = getIntent().getStringExtra("url");
        HashMap<String,String> args = new HashMap<>();
        args.put("issue",editionId);

        pdfManager.hash = editionId;
        // A reader only opens when the issue file is already downloaded or the device is online;
        // otherwise the activity finishes and the offline message is shown on the app's main view.
        if (!DownloadManager.getInstance().fileIsDownloaded(Configuration.shared.url("issue",args))
                && !NetworkChangeReceiver.isOnline
                ) {
            finish();
            Theme.offline(AppViewActivity.shared);
        }
        else {
            // The content view is set after the window features above, since Android requires
            // features to be requested first.
            setContentView(pdfManager);
            pdfManager.setFitsSystemWindows(false);
            pdfManager.setPadding(0, 0, 0, 0);
            pdfManager.startWithUrl(Configuration.shared.url("issue", args),
                    page);
        }
    }

    public void setCurrentPageForNextOpening() {
        // The first page shown, stored per edition under "openingPage-<hash>". It needs pdfManager
        // and its reader, so it cannot run after release().
        Versioning.getIstance().setValue("openingPage-"+pdfManager.hash,""+pdfManager.pdfReader.getCurrentPage());
    }

    /**
     * Reads back the value stored by setCurrentPageForNextOpening() for this edition, converted by
     * ApiUtils.getInt.
     */
    public Integer getCurrentPageForNextOpening() {
        return ApiUtils.getInt(Versioning.getIstance().getValue("openingPage-"+pdfManager.hash));
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("DRAWER","on Configuration changed");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A page requested while the reader was stopped is applied on return, provided the reader
        // exists.
        int page    = getNewPage();
        if(pdfManager.pdfReader != null && page != -1)
            pdfManager.pdfReader.setDisplayedPage(page);
        Log.d("DRAWER","on Restart.. "+page);
    }

    @Override
    protected void onResume() {
        Log.d("DRAWER","on Resume..");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Runs only for an edition the user cannot read, and only when pdfManager.workstation()
     * returns true. A confirmed question either buys through a purchase link or spends credits;
     * with no network it shows the offline message instead.
     */
    public void doPayments(String hash) {
        Utility.Log("EDITION "+hash);
        if(!pdfManager.canRead()) {
            if(pdfManager.workstation()) {
                String message  = Configuration.shared.i18n("reader.buy_question");
                if(pdfManager.canUseCredit()) {
                    message = Configuration.shared.i18n("reader.buy_with_credits");
                }
                Theme.question(this,Configuration.shared.i18n("reader.buy_message"),message, status->{
                    if(status) {
                        if(NetworkChangeReceiver.isOnline) {

                            // Without usable credits the edition is bought through a purchase link
                            // for productToBuy(), after a "purchase_webview" event.
                            if(!pdfManager.canUseCredit()) {
                                PdfActivity.pdfActivity.forceOpen   = true;
                                Utility.Log("BUYING "+pdfManager.productToBuy());
                                AppEvents.getSharedInstance().action("purchase_webview",pdfManager.eventsFingerprint(new Bundle()));
                                Payment.shared.purchaseEditionLink(this,pdfManager.productToBuy(),hash,"");
                            }
                            else {
                                Theme.showLoader(PdfActivity.pdfActivity,null);
                                // The loader covers the credit request and is hidden before
                                // success or failure is reported.
                                Payment.shared.credits(this,hash,success->{
                                    Theme.hideLoader();
                                    if(success) {
                                        Theme.alert(this,
                                                Configuration.shared.i18n("reader.buy_with_credits_success"),
                                                "success",
                                                Configuration.shared.i18n("action.ok"),
                                                ()->{
                                            // After a successful credit purchase the reader
                                            // closes, and "ProductBuyed" is broadcast with the
                                            // edition hash so other screens can react.
                                            finish();
                                            MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", hash, null);
                                        });
                                    }
                                    else {
                                        Theme.error(this,Configuration.shared.i18n("purchase.error.general"));
                                    }
                                });
                            }

                        }
                        else {
                            Theme.offline(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Dismisses any popup, releases the manager, sends the pending analytics event and clears both
     * references. After this, methods that use pdfManager, such as setCurrentPageForNextOpening(),
     * throw a NullPointerException.
     */
    public void release() {
        Utility.Log("RELEASE ME?");
        PopupContentView.dismiss();
        if(pdfManager != null)
            pdfManager.release();
        AppEvents.getSharedInstance().sendPrevious();
        pdfManager  = null;
        pdfActivity = null;
    }

    @Override
    protected void onDestroy() {
        Log.d("DRAWER","Reload?");
        release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful billing result closes the reader.
        switch(requestCode) {
            case START_BILLING_ACTIVITY:
                if(resultCode==RESULT_OK) {
                    finish();
                }
                break;
        }
        // Request code 0 restarts this activity with the same intent, reopening the same edition.
        if(requestCode==0) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    //Utils

    public static void open(String edition,Integer page) {
        open(edition,page,false);
    }

    /**
     * Clears any edition queued on MainActivity and any popup. A live reader on another edition,
     * or any reader when forceOpen is true, is released and finished, which clears the static; a
     * new activity is then started from the main activity. Otherwise the open reader jumps to the
     * 0-based page.
     */
    public static void open(String edition,Integer page,Boolean forceOpen) {
        MainActivity.openEditionId          = null;
        MainActivity.openEditionPage        = -1;
        PopupContentView.dismiss();
        Activity previous       = null;
        Utility.Log("Opening new edition "+edition);
        if(pdfActivity      != null) {



            if(!pdfActivity.pdfManager.hash.equalsIgnoreCase(edition) || forceOpen) {
                // Kept in previous because release() nulls the static before finish() can be called on
                // it.
                previous = pdfActivity;
                pdfActivity.release();
                previous.finish();
                previous = null;
            }
        }


        if(pdfActivity == null) {
            Intent intent           = new Intent(Utility.mainActivity, PdfActivity.class);
            intent.putExtra("url", edition);
            intent.putExtra("page", page);
            Utility.mainActivity.startActivity(intent);
        }
        else {
            // Same edition and no forced reopen: only the displayed page changes, with no new
            // activity.
            pdfActivity.pdfManager.pdfReader.setDisplayedPage(page);
        }

    }

    @Override
    public void finish() {
        // Releasing before super.finish() makes the static null at once, so open() never reuses a
        // finishing reader.
        release();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        Utility.Log("BACK PRESSED");
        // Back first closes the reader popup; only when no popup is showing does it release and
        // leave the reader.
        if(PopupContentView.isShowing()) {
            PopupContentView.backForDismiss();
        }
        else {
            Utility.Log("RELEASE..");
            release();
            super.onBackPressed();
        }
    }
}

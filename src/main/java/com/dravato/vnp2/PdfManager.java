/*
 * Loads one edition from the server and shows it as a paged PDF reader with a row of overlay
 * controls. startWithUrl shows a spinner and sends the request tagged "init". apiCallBack stores
 * the response, waits for refreshArticles, and then builds one entry per page in several parallel
 * lists (PDF URL, preview, share link, multimedia URL, fluid URL), each indexed by the reader's
 * 0-based page. It also fills the static mediaContent map, whose keys are 1-based page numbers as
 * strings. preparePagesForReader posts load, which builds the reader, adapter and downloader and
 * only then runs create to build the controls. From then on, page changes call checkPagesData to
 * update button visibility and send a page event; release tears the shared state down.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.artifex.mupdfdemo.AbstractDownloader;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.OnChangedPageListener;
import com.artifex.mupdfdemo.PdfActivity;
import com.artifex.mupdfdemo.TapActionListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.components.RelativeHelper;
import manage.downloadmanager.DownloadManager;
import manage.gui.UIView;
import manage.network.NetworkChangeReceiver;
import manage.server.API;

import org.apache.commons.lang3.StringUtils;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Acts as the listener for its own server requests (apiCallBack) and for taps and zoom on the
 * reader (onSingleTap, onDoubleTap, zoomScale).
 */
public class PdfManager extends UIView implements API.APIInterface, TapActionListener {
    /**
     * Gray bar at the bottom that holds the workstation or buy message; create removes it and sets
     * it to null when the edition is readable.
     */
    private RelativeLayout bottom;
    private RelativeLayout top;
    /**
     * Host activity, assigned from outside. Closing the reader, payments, orientation checks and
     * the adapter all go through it, and release sets it to null.
     */
    public PdfActivity pdfActivity;

    private ButtonCircleImage button_close;
    private ButtonCircleImage button_favorite;
    private ButtonCircleImage button_share;
    private ButtonCircleImage button_pages;
    private ButtonCircleImage button_summary;
    private ButtonCircleImage button_multimedia;
    private ButtonCircleImage button_article;
    private ButtonCircleImage button_fluid;

    private LinearLayout bottomView;

    private DoubleProgress progressBar;
    private TextView bottom_pay;
    /**
     * The "init" response map. workstation, canRead, hasArticles and eventsFingerprint read their
     * values from it, so it must be set before any of them runs.
     */
    public HashMap response;
    private PdfCarousel pdfCarousel;

    /**
     * Raw page maps from the response. The lists below are built from it in the same order, so
     * index i in each of them refers to the same page.
     */
    private ArrayList<Map> pages;
    private ArrayList<String> pdfPages;
    private ArrayList<String> previews;
    private ArrayList<String> shareLinks;
    private ArrayList<Map> summary;
    /**
     * Holds null for every page whose "hasMultimedia" is false; button visibility and
     * openCurrentMultimedia test for that null.
     */
    private ArrayList<String> multimediaUrl;
    private ArrayList<Boolean> multimediasPresence;
    String pdf_url;
    /**
     * Holds null where "fluidIssueUrl" is blank, so a non-null entry always holds a non-blank URL.
     */
    private ArrayList<String> fluidUrl;

    /**
     * Edition key, assigned from outside. It is sent as "issue", keys the favorites and edition
     * records, and is passed to the adapter and to the summary app.
     */
    public String hash;

    private ProgressBar pBar;
    /**
     * -1 means "resume at the adapter's last page"; any other value is a 0-based page.
     */
    private int startPage = -1;
    private int downloadedPages;
    private String editionName;
    private String shareImageURL;
    private String shareIssueURL;
    private String enrichmentURL;
    private String label;
    /**
     * Static, so it outlives any one instance until release sets it to null. Keys are "1", "2", …
     * for the pages in order; each value is that page's "enrichments" array.
     */
    private static LinkedHashMap<String, ArrayList> mediaContent;

    /**
     * Built in load. loadedPdfPath does nothing while it is still null.
     */
    AbstractDownloader downloader;
    public MuPDFPageAdapter pdfAdapter;
    public MuPDFReaderView pdfReader;
    private PdfDownloader pdfDownloader;
    /**
     * Starts empty and is replaced by refreshArticles. getArticles and the static getArticle both
     * search it.
     */
    private ArrayList<Map> articles = new ArrayList<>();

    /**
     * Extra top margin for the close button. It is read only in create, so it must be set before
     * load runs.
     */
    public int topOffset = 0;

    /**
     * The page downloader gets this manager so it can report back through loadedPdfPath and
     * refreshProgress.
     */
    public PdfManager(Context context) {
        super(context);
        pdfDownloader = new PdfDownloader(this);
    }

    /**
     * Builds the overlay. It runs at the end of load because it needs both pdfReader (for the
     * carousel link and checkPagesData) and response (for the pay-bar decision). Children added
     * later draw above earlier ones, so the overlay sits above the reader.
     */
    private void create() {
        setBackgroundColor(Theme.color("reader_background"));
        // Button size: 70 on tablets and 45 elsewhere, converted to pixels by each layout call.
        Double icon_size = Utility.isTablet(getContext()) ? 70d : 45d;

        button_close = new ButtonCircleImage(getContext(), "topbar.close", icon_size);

        button_favorite = new ButtonCircleImage(getContext(), "reader.heart", icon_size);
        button_article = new ButtonCircleImage(getContext(), "reader.light_edition", icon_size);
        button_summary = new ButtonCircleImage(getContext(), "reader.summary", icon_size);
        button_multimedia = new ButtonCircleImage(getContext(), "reader.multimedia", icon_size);
        button_pages = new ButtonCircleImage(getContext(), "reader.article", icon_size);
        button_share = new ButtonCircleImage(getContext(), "reader.share", icon_size);
        button_fluid = new ButtonCircleImage(getContext(), "reader.fluid", icon_size);

        this.addView(button_close);
        RelativeHelper.alignTop(button_close);
        RelativeHelper.alignLeft(button_close);
        RelativeHelper.marginLeft(button_close, (Utility.isTablet(getContext()) ? 25 : 10));
        // The top margin adds topOffset, so content above the reader can push the close button
        // down.
        RelativeHelper.marginTop(button_close, Utility.convertPxToDpiInt(Utility.isTablet(getContext()) ? 25f : 10f) + topOffset, true);

        button_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfActivity.finish();
            }
        });

        // Centered horizontal row along the bottom. Its height is the icon size, so every button
        // in it is square.
        bottomView = new LinearLayout(getContext());
        bottomView.setId(Utility.getNextViewId());
        bottomView.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, Utility.convertPxToDpiInt(icon_size.intValue())));
        bottomView.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(bottomView);
        RelativeHelper.alignBottom(bottomView);
        RelativeHelper.centerHorizontal(bottomView);
        RelativeHelper.marginBottom(bottomView, (Utility.isTablet(getContext()) ? 50 : 15));

//        Summary Button
        LinearLayout.LayoutParams rlButton0 = new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue()));

        button_summary.setLayoutParams(rlButton0);
        bottomView.addView(button_summary);
        // showSummary does nothing when the edition has no summary entries. checkPagesData hides
        // this button in that case anyway.
        button_summary.setOnClickListener(c -> showSummary());

//        Light Edition
        rlButton0 = new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue()));
        rlButton0.setMargins(Utility.convertPxToDpiInt(5f), 0, 0, 0);

        button_article.setLayoutParams(rlButton0);
        bottomView.addView(button_article);
        // The open is queued on the view's message queue with post, so it runs after the click
        // handler has returned.
        button_article.setOnClickListener(c -> post(() -> openCurrentArticles()));

//        Fluid Edition
        rlButton0 = new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue()));
        rlButton0.setMargins(Utility.convertPxToDpiInt(5f), 0, 0, 0);

        button_fluid.setLayoutParams(rlButton0);
        bottomView.addView(button_fluid);
        button_fluid.setOnClickListener(c -> post(() -> openCurrentFluid()));

//       Multimedia Content
        rlButton0 = new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue()));
        rlButton0.setMargins(Utility.convertPxToDpiInt(5f), 0, 0, 0);

        button_multimedia.setLayoutParams(rlButton0);
        bottomView.addView(button_multimedia);
        button_multimedia.setOnClickListener(c -> post(() -> openCurrentMultimedia()));

        // Fixed-width gap that separates the content buttons from the pages button. The same gap
        // is added again before favorites and before share.
        bottomView.addView(getSpace(5));

//       pages Button
        button_pages.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue())));
        bottomView.addView(button_pages);
        button_pages.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the carousel only exists for readable editions
                if (pdfCarousel == null) {
                    return;
                }
                if (pdfCarousel.getVisibility() == View.VISIBLE) {
                    button_pages.setSelected(false);
                    pdfCarousel.setVisibility(View.GONE);
                } else {
                    button_pages.setSelected(true);
                    // The carousel scrolls to the page on screen before it is shown, so the
                    // highlighted thumbnail matches the reader.
                    pdfCarousel.showIndex(pdfReader.getCurrentPage());
                    pdfCarousel.setVisibility(View.VISIBLE);
                }
            }
        });

        bottomView.addView(getSpace(5));

//        Favorites
        button_favorite.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue())));
        bottomView.addView(button_favorite);
        button_favorite.setOnClickListener(c -> {
            // Page index from the reader, 0-based. Events report it as currentPage + 1.
            int currentPage = pdfReader.getCurrentPage();

            Bundle bundle = new Bundle();
            bundle.putString("page", ApiUtils.getString(currentPage + 1));
            bundle.putString("parent_section", getSummary(currentPage));
            bundle.putString("section", getSubSummary(currentPage));

            AppEvents.getSharedInstance().action("add_favorite", eventsFingerprint(bundle));

            // A spread counts as a favorite if either of its pages is one. For example,
            // currentPage 3 in landscape checks page 3 and then page 4. If neither is stored, page
            // 3 is added, and page 4 is added as well when 4 < pdfPages.size().
            boolean exists = managePageFavorites.getSharedInstance().exists(hash, currentPage);
            if (!exists && currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                exists = managePageFavorites.getSharedInstance().exists(hash, currentPage + 1);
            }
            if (!exists) {
                button_favorite.setSelected(true);

                managePageFavorites.getSharedInstance().add(hash, currentPage, editionName, label, previews.get(currentPage), pdf_url);
                // In landscape after the cover the right-hand page is on screen too. The last
                // spread can hold a single page, so that page is added only if it exists.
                if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE
                        && currentPage + 1 < pdfPages.size()) {
                    managePageFavorites.getSharedInstance().add(hash, currentPage + 1, editionName, label, previews.get(currentPage + 1), pdf_url);
                }

            } else {
                button_favorite.setSelected(false);
                managePageFavorites.getSharedInstance().removeFromEdition(hash, currentPage);
                if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                    managePageFavorites.getSharedInstance().removeFromEdition(hash, currentPage + 1);
                }
            }
        });

        bottomView.addView(getSpace(5));

//        Share button
        button_share.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(icon_size.intValue()), Utility.convertPxToDpiInt(icon_size.intValue())));
        bottomView.addView(button_share);
        button_share.setOnClickListener(c -> {
            // shareLinks is indexed like the reader, so page 0 shares the first entry of the
            // response's "pages".
            int currentPage = pdfReader.getCurrentPage();

            Bundle bundle = new Bundle();
            bundle.putString("page", ApiUtils.getString(currentPage + 1));
            bundle.putString("parent_section", getSummary(currentPage));
            bundle.putString("section", getSubSummary(currentPage));

            AppEvents.getSharedInstance().action("share_edition", eventsFingerprint(bundle));
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinks.get(currentPage));
            sendIntent.setType("text/plain");

            // A chooser with no title lets the user pick the app that receives the plain-text
            // link.
            Intent shareIntent = Intent.createChooser(sendIntent, null);
            PdfActivity.pdfActivity.startActivity(shareIntent);
        });

//        PAY AREA
        bottom = new RelativeLayout(getContext());
        bottom.setId(Utility.getNextViewId());
        RelativeLayout.LayoutParams payBarParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (int) Utility.convertPxToDpi(60f));
        payBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottom.setLayoutParams(payBarParams);
        bottom.setBackgroundColor(Color.GRAY);
        addView(bottom);

        // When "workstationStatus" is missing or false, only the workstation message is shown. The
        // carousel is not created, so the pages button does nothing.
        if (!workstation()) {
            //        workstation message
            bottom_pay = new TextView(getContext());
            bottom_pay.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            bottom_pay.setPadding((int) (Utility.getScreenWidth(getContext()) * 0.03), 0, (int) (Utility.getScreenWidth(getContext()) * 0.03), 0);
            bottom_pay.setText(Configuration.shared.i18n("reader.workstation_message", null));
            bottom_pay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The listener is empty, but setting it makes the text view clickable, so taps on the
            // bar are consumed here and do not reach the reader beneath.
            bottom_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            bottom_pay.setBackgroundColor(Color.GRAY);
            bottom_pay.setGravity(Gravity.CENTER);
            bottom.addView(bottom_pay);
        } else if (!canRead()) {
            //            PAY MESSAGE
            bottom_pay = new TextView(getContext());
            bottom_pay.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            bottom_pay.setPadding((int) (Utility.getScreenWidth(getContext()) * 0.03), 0, (int) (Utility.getScreenWidth(getContext()) * 0.03), 0);
            bottom_pay.setText(Configuration.shared.i18n("reader.buy_message", null));
            bottom_pay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            bottom_pay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pdfActivity.doPayments(hash);
                }
            });
            bottom_pay.setBackgroundColor(Color.GRAY);
            bottom_pay.setGravity(Gravity.CENTER);
            bottom.addView(bottom_pay);
        } else {
            // Thumbnail sizes are passed as strings: 100×140, or 200×240 on tablets.
            String width = "100";
            String height = "140";

            if (Utility.isTablet(getContext())) {
                width = "200";
                height = "240";
            }

            pdfCarousel = new PdfCarousel(getContext(), previews, width, height);
            pdfCarousel.setId(Utility.getNextViewId());

            // The carousel's height comes from its thumbnail height, and it sits 5 units above the
            // button row.
            pdfCarousel.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, (int) pdfCarousel.getThumbHeight()));
            RelativeHelper.above(pdfCarousel, bottomView);
            RelativeHelper.marginBottom(pdfCarousel, 5);
            // The carousel gets the reader so that tapping a thumbnail can move the reader to that
            // page.
            pdfCarousel.pdfReaderView = pdfReader;

            pdfCarousel.setVisibility(View.GONE);
            addView(pdfCarousel);
            // For a readable edition the pay bar is dropped completely. Setting it to null records
            // that no bar exists.
            bottom.setVisibility(View.GONE);
            removeView(bottom);
            bottom = null;
        }

        // Sets the buttons for the page first shown. addProgressBar runs last so the download bar
        // draws above everything else.
        checkPagesData(pdfReader.getCurrentPage());
        addProgressBar();
    }

    /**
     * Empty view whose width is size passed through Utility.convertPxToDpiInt and whose height
     * fills the button row.
     */
    public Space getSpace(int size) {
        Space v = new Space(getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(Utility.convertPxToDpiInt(size), LinearLayout.LayoutParams.MATCH_PARENT));

        return v;
    }

    /**
     * Returns a new bundle: the caller's values plus "edition_id", "title_id" and "label" from the
     * response. The caller's bundle is left as it was, and response must not be null.
     */
    public Bundle eventsFingerprint(Bundle events) {
        Bundle bundle = new Bundle();
        bundle.putAll(events);

        bundle.putString("edition_id", ApiUtils.getString(response.get("edition_slug")));
        bundle.putString("title_id", ApiUtils.getString(response.get("title_slug")));
        bundle.putString("label", ApiUtils.getString(response.get("label")));

        return bundle;
    }

    /**
     * Loads the local "summary" web app with the edition hash and shows it in a popup. The web
     * view keeps a reference to that popup.
     */
    private void showSummary() {
        if (summary != null && summary.size() > 0) {
            WebAppView webAppView = new WebAppView(getContext());
            webAppView.setLayoutParams(RelativeHelper.fill());

            HashMap<String, String> args = new HashMap<>();
            args.put("edition", hash);

            webAppView.loadLocalApp("summary", args);

            webAppView.popupContentView = showPopup(webAppView);
        }
    }

    /**
     * Finds the top-level summary entry that lists the page among its children and returns that
     * entry's "voce", or "" when no entry lists it. Example: index 4 becomes page 5; if entry A
     * lists pages 1–3 and entry B lists pages 4–6, the result is B's "voce". A match whose "voce"
     * is blank does not stop the search, so a later entry for the same page can still supply the
     * text.
     */
    public String getSummary(Integer index) {
        String tag = "";
        Integer page = index+1;

        for(Map data : summary) {
            String tmpTag = ApiUtils.getString(data.get("voce"));
            // Entries without "children" are skipped.
            ArrayList<LinkedHashMap> childrens = (ArrayList) data.get("children");

            if(childrens != null) {
                for (LinkedHashMap data2 : childrens) {
                    if (ApiUtils.getInt(data2.get("numero_pagina")) == page) {
                        tag = tmpTag;
                        break;
                    }
                }
            }

            if(StringUtils.isNotBlank(tag)) {
                break;
            }
        }

        return tag;
    }

    /**
     * Same search as getSummary, but it returns the matching child's own "voce" rather than its
     * parent's. For page 5 under B, that is the child entry numbered 5.
     */
    public String getSubSummary(Integer index) {
        String tag = "";
        Integer page = index+1;

        for(Map data : summary) {
            ArrayList<LinkedHashMap> childrens = (ArrayList) data.get("children");

            if(childrens != null) {
                for (LinkedHashMap data2 : childrens) {
                    if (ApiUtils.getInt(data2.get("numero_pagina")) == page) {
                        tag = ApiUtils.getString(data2.get("voce"));
                        break;
                    }
                }
            }

            if(StringUtils.isNotBlank(tag)) {
                break;
            }
        }

        return tag;
    }

    /**
     * The popup is added as the last child so it covers the reader and the controls. The caller
     * gets it back to keep a reference.
     */
    public PopupContentView showPopup(View view) {
        PopupContentView popupContentView = new PopupContentView(getContext());
        addView(popupContentView);
        popupContentView.addContent(view);

        return popupContentView;
    }

    public String getLabel() {
        return label;
    }
    /**
     * True while the close button and bottom row are visible. onSingleTap flips it and onDoubleTap
     * clears it.
     */
    boolean controlsShown = true;

    /**
     * Hands a page file that is ready to the downloader's receiver, along with its page index. The
     * call is posted to the view's queue, so it runs on the UI thread whatever thread calls this.
     */
    public void loadedPdfPath(final int page, final String path) {
        if (downloader != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    downloader.getReceiver().onDownloadCompleted(new File(path), page);
                }
            });
        }
    }

    /**
     * Shows the spinner and stores the URL and start page; nothing else is built here. The reply
     * arrives in apiCallBack with id "init". A page of -1 means "resume at the adapter's last
     * page".
     */
    public void startWithUrl(final String pdf_url, int page) {
        showLoading();
        this.pdf_url = pdf_url;

        startPage = page;

        API.getSharedInstance().engineCall(pdf_url, this, "init");
    }

    /**
     * Horizontal bar across the top with a range of 0–100. It starts at 20 and hidden;
     * refreshProgress shows it and updates it.
     */
    private void addProgressBar() {
        progressBar = new DoubleProgress(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(20);

        RelativeLayout.LayoutParams p_bar = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p_bar.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p_bar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(p_bar);
        addView(progressBar);
        progressBar.setVisibility(GONE);
    }

    /**
     * Runs on the UI thread through preparePagesForReader's post. It must run after the "init"
     * response is parsed, because pdfPages, hash and mediaContent are used here and in create.
     */
    public void load(ArrayList<URL> pageUrls) {
        removeLoading();

        pdfReader = new MuPDFReaderView(getContext());
        pdfReader.setTapActionListener(this);
        pdfReader.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Each URL becomes one reader page, in order. The reader's page index is therefore the
        // index used by all the parallel lists.
        pdfAdapter = new MuPDFPageAdapter(getContext(), pageUrls, hash);
        pdfAdapter.setPdfActivity(pdfActivity);
        pdfAdapter.BACKGROUND_COLOR = Theme.color("reader_pdf_background");

        // Pages are not encrypted, so decryptFile is never needed. Each page download goes to
        // pdfDownloader with the page index as a string. The label fills the versioned
        // "pdf_download_label" format with the 1-based page, so page index 0 shows as 1.
        downloader = new AbstractDownloader(pdfAdapter) {
            @Override
            public byte[] decryptFile(File file) {
                return null;
            }

            @Override
            public boolean isEncrypt() {
                return false;
            }

            @Override
            public void startDownloadPage(URL url, int page) {
                pdfDownloader.downloadPage(url.toString(), String.valueOf(page));
            }

            @Override
            public String getDownloadLabel(int page) {
                return String.format(Versioning.getIstance().getValue("pdf_download_label"), page + 1);
            }
        };

        // Enrichments are handed to the adapter before it is attached to the reader, so the first
        // pages shown already have them. mediaContent is null only after release.
        if (mediaContent != null) {
            pdfAdapter.setMediaContents(mediaContent);
        }

        pdfAdapter.setDownloader(downloader);
        pdfReader.setAdapter(pdfAdapter);

        // Example: startPage -1 opens at adapter.getLastPage(), while startPage 7 opens the eighth
        // page.
        if (startPage == -1) {
            pdfReader.setDisplayedPage(pdfAdapter.getLastPage());
        } else {
            pdfReader.setDisplayedPage(startPage);
        }

        addView(pdfReader);
        pdfReader.setBackgroundColor(Theme.color("reader_background"));

        // The bulk download of every page PDF starts 300 ms later, after this method has returned
        // and the reader is in the layout.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                pdfDownloader.downloadPages(pdfPages);
            }
        }, 300l);

        DownloadManager.getInstance().activePause(false);

        // Each page change refreshes button visibility and sends a "change_page_edition" event.
        pdfReader.setOnChangedPageListener(new OnChangedPageListener() {
            @Override
            public void onChangedPage(int currentPage) {
                checkPagesData(pdfReader.getCurrentPage());
            }

            @Override
            public void onScrollToEnd() {

            }
        });

        // Controls are built last so they draw above the reader.
        create();
    }

    /**
     * The articles of the pages on screen: the first page's (1-based currentPage+1) and, in
     * landscape after the cover, the right-hand page's as well.
     */
    private void openCurrentArticles() {
        // Example: currentPage 3 in landscape collects the articles for pages 4 and 5 (1-based).
        // On the cover, or in portrait, only page 4's articles are collected.
        int currentPage = pdfReader.getCurrentPage();

        ArrayList<Map> articles = new ArrayList<>();

        ArrayList<Map> pageArticles = getArticles(currentPage + 1);
        if (pageArticles != null) {
            articles.addAll(pageArticles);
        }

        if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            pageArticles = getArticles(currentPage + 2);
            if (pageArticles != null) {
                articles.addAll(pageArticles);
            }
        }

        // The view is opened even when the list is empty. The article button is hidden in that
        // case by checkPagesData.
        ArticlesView articlesView = new ArticlesView(getContext());
        articlesView.edition_id = hash;
        articlesView.setArticles(articles);

        Utility.Log("ARTICLES " + articles);

        PopupContentView popupContentView = new PopupContentView(getContext());
        addView(popupContentView);
        popupContentView.addContent(articlesView);
        articlesView.popupContentView = popupContentView;
    }

    /**
     * Returns the page's fluid URL. In landscape after the cover, when that is missing, it returns
     * the right-hand page's URL instead, if that page exists. Example: currentPage 3 with entry 3
     * null falls back to entry 4. The result is null when neither page has one.
     */
    public String getFluidPage(int currentPage) {
        String urlFluid = fluidUrl.get(currentPage);
        if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE && (urlFluid == null || urlFluid.isEmpty())
                && currentPage + 1 < fluidUrl.size()) {
            urlFluid = fluidUrl.get(currentPage + 1);
        }

        return urlFluid;
    }

    /**
     * Opens the URL in a separate web view activity. Nothing happens when getFluidPage returns
     * null.
     */
    private void openCurrentFluid() {
        int currentPage = pdfReader.getCurrentPage();
        String urlFluid = this.getFluidPage(currentPage);

        if (urlFluid != null) {
            Intent intent = new Intent(PdfActivity.pdfActivity, WebViewActivity.class);
            intent.putExtra("url", ApiUtils.getString(urlFluid));
            PdfActivity.pdfActivity.startActivity(intent);
        }
    }

    private void openCurrentMultimedia() {
        int currentPage = pdfReader.getCurrentPage();
        // In landscape after the cover: if the left page has a URL, "&pag=" with currentPage + 1
        // is appended (currentPage 3 gives "&pag=4"). Otherwise the right-hand page's URL is used,
        // when that page exists.
        String urlMultimedia = multimediaUrl.get(currentPage);
        if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            if (urlMultimedia != null) {
                urlMultimedia = urlMultimedia + "&pag=" + (currentPage + 1);
            } else if (currentPage + 1 < multimediaUrl.size()) {
                urlMultimedia = multimediaUrl.get(currentPage + 1);
            }

        }

        if (urlMultimedia != null) {
            WebAppView webAppView = new WebAppView(getContext());
            webAppView.setLayoutParams(RelativeHelper.fill());
            // The close button dismisses through PopupContentView's static dismiss, not through
            // the popup instance created below.
            webAppView.showCloseButton(() -> PopupContentView.dismiss());
            webAppView.loadWebApp(urlMultimedia, null);

            Utility.Log("OPENING " + urlMultimedia);

            PopupContentView popupContentView = new PopupContentView(getContext());
            addView(popupContentView);
            popupContentView.addContent(webAppView);
            webAppView.popupContentView = popupContentView;
        }
    }

    /**
     * Both callers pass pdfReader.getCurrentPage(), so newPage and currentPage below hold the same
     * index. The buttons for summary, multimedia, articles, favorite and fluid all depend on the
     * page or spread shown.
     */
    private void checkPagesData(int newPage) {
        Utility.Log("CHECK CURRENT PAGE " + newPage + " - " + summary.size());

        if (summary != null && summary.size() > 0) {
            button_summary.setVisibility(View.VISIBLE);
        } else {
            button_summary.setVisibility(View.GONE);
        }

        Utility.Log("FLUID URL " + fluidUrl);
        // This first fluid decision only checks that the list has entries. The check at the end of
        // this method sets the final visibility.
        if (fluidUrl != null && fluidUrl.size() > 0) {
            button_fluid.setVisibility(View.VISIBLE);
        } else {
            button_fluid.setVisibility(View.GONE);
        }

        int currentPage = pdfReader.getCurrentPage();
        Bundle bundle = new Bundle();
        bundle.putString("page", ApiUtils.getString(currentPage + 1));
        bundle.putString("parent_section", getSummary(currentPage));
        bundle.putString("section", getSubSummary(currentPage));

        AppEvents.getSharedInstance().action("change_page_edition", eventsFingerprint(bundle));

        // Multimedia shows for the page, or in landscape after the cover for either page of the
        // spread. The right-hand page is checked only when it exists.
        boolean existsMultimedia = multimediaUrl.get(currentPage) != null;
        if (!existsMultimedia && currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE
                && currentPage + 1 < multimediaUrl.size()) {
            existsMultimedia = multimediaUrl.get(currentPage + 1) != null;
        }

        if (existsMultimedia) {
            button_multimedia.setVisibility(View.VISIBLE);
        } else {
            button_multimedia.setVisibility(View.GONE);
        }

        // Articles are looked up by 1-based page number. In landscape after the cover, the
        // right-hand page (newPage + 2) is also checked.
        if (getArticles(newPage + 1) != null) {
            button_article.setVisibility(View.VISIBLE);
        } else if (currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            if (getArticles(newPage + 2) != null) {
                button_article.setVisibility(View.VISIBLE);
            } else {
                button_article.setVisibility(View.GONE);
            }
        } else {
            button_article.setVisibility(View.GONE);
        }

        // Uses the same spread rule as the favorite click, so the heart is selected when either
        // visible page is stored.
        boolean exists = managePageFavorites.getSharedInstance().exists(hash, currentPage);
        if (!exists && currentPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            exists = managePageFavorites.getSharedInstance().exists(hash, currentPage + 1);
        }

        button_favorite.setSelected(exists);

        // Both branches give the same result: the fluid button is visible exactly when
        // getFluidPage finds a URL for the page or spread. This overrides the list-size check
        // above.
        if (newPage != 0 && pdfActivity.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            if (getFluidPage(newPage) == null) {
                button_fluid.setVisibility(View.GONE);
            } else {
                button_fluid.setVisibility(View.VISIBLE);
            }
        } else {
            if (getFluidPage(newPage) != null) {
                button_fluid.setVisibility(View.VISIBLE);
            } else {
                button_fluid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Can be called from any thread; the UI update runs on the activity's UI thread. Example: 40
     * shows the bar at 40, while 95 or more hides it. Calls made before addProgressBar are
     * dropped.
     */
    public void refreshProgress(final int progress) {
        Utility.Log("REFRESHING " + progress);
        pdfActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(progress);

                    if (progress >= 95) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Returns the live list of page PDF URLs, not a copy.
     */
    public ArrayList<String> getPdfUrlArray() {
        return pdfPages;
    }

    /**
     * Static lookup in the articles of the manager held by the current PdfActivity. Returns the
     * first article whose "id" equals id_article, or null when none matches.
     */
    public static Map getArticle(int id_article) {
        ArrayList<Map> articles = PdfActivity.pdfActivity.pdfManager.articles;
        for (Map article : articles) {
            if (ApiUtils.getInt(article.get("id")) == id_article) {
                return article;
            }
        }

        return null;
    }

    /**
     * Returns the articles on that page, or null when the page has none. Callers test for null.
     */
    public ArrayList<Map> getArticles(int page) {
        if (!articles.isEmpty()) {
            ArrayList<Map> result = new ArrayList<>();

            for (Map article : articles) {
                // page is 1-based; callers pass currentPage + 1 or currentPage + 2.
                if (ApiUtils.getInt(article.get("page")) == page) {
                    result.add(article);
                }
            }

            return result.isEmpty() ? null : result;
        }

        return null;
    }

    /**
     * Calls d exactly once. The call is immediate when offline, when the edition is not readable,
     * or when it has no articles; otherwise it comes after the "article" request for this hash
     * answers. A null reply keeps the current articles. Because canRead and hasArticles read
     * response, that field must be set first.
     */
    public void refreshArticles(Runnable d) {
        if (NetworkChangeReceiver.isOnline) {
            if (canRead() && hasArticles()) {
                HashMap<String, String> params = new HashMap<>();

                Utility.Log("EDITION ID " + response.get("id"));
                params.put("issue", hash);

                API.getSharedInstance().engineCall(Configuration.shared.url("article", params), (cmd, id, response) -> {
                    articles = response != null ? ApiUtils.array(response.get("articles")) : articles;
                    Utility.Log("ARTICLES " + articles);
                    d.run();
                }, "articles-" + editionId());
            } else {
                d.run();
            }
        } else {
            d.run();
        }
    }

    public String editionId() {
        return hash;
    }

    /**
     * True only when the key exists and ApiUtils.getBoolean reads it as true. A missing key or a
     * null response gives false. canRead and hasArticles follow the same rule for their own keys.
     */
    public boolean workstation() {
        return response != null && response.containsKey("workstationStatus") && ApiUtils.getBoolean(response.get("workstationStatus"));
    }

    public boolean canRead() {
        return response != null && response.containsKey("isReadable") && ApiUtils.getBoolean(response.get("isReadable"));
    }

    public boolean hasArticles() {
        return response != null && response.containsKey("hasArticles") && ApiUtils.getBoolean(response.get("hasArticles"));
    }

    /**
     * Handles two request ids: "init" (the edition) and "enrichment" (page media). Any other id is
     * ignored.
     */
    @Override
    public void apiCallBack(String cmd, String id, HashMap response) {
        Utility.Log("SERVER RESPONSE " + response);
        if (id.equalsIgnoreCase("init")) {
            // With no response or no "pages", an error dialog is shown on the UI thread, and its
            // OK button closes the reader activity. Nothing else is built.
            if (response == null || response.get("pages") == null) {
                post(() -> {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext()).setTitleText(Configuration.shared.i18n("reader.not_available"));
                    sweetAlertDialog.setCancelable(true);
                    sweetAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    sweetAlertDialog.setConfirmButton(Configuration.shared.i18n("action.ok"), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            pdfActivity.finish();
                        }
                    });
                    sweetAlertDialog.show();
                });

                return;
            }

            // Stored before refreshArticles, which reads readability and the article flag from
            // this field.
            this.response = response;

            // All page parsing waits until the articles have been refreshed, so the article button
            // state is correct when the controls are first built.
            refreshArticles(() -> {
                pages = (ArrayList<Map>) response.get("pages");
                summary = ApiUtils.array(response.get("summary"));
                pdfPages = new ArrayList<>();
                previews = new ArrayList<>();
                shareLinks = new ArrayList<>();
                multimediasPresence = new ArrayList<>();
                multimediaUrl = new ArrayList<>();
                fluidUrl = new ArrayList<>();
                mediaContent = new LinkedHashMap<>();

                // 1-based key counter for mediaContent. For example, the third page's enrichments
                // are stored under "3".
                int i = 1;

                for (Map page : pages) {

                    pdfPages.add(ApiUtils.getString(page.get("pdf")));
                    previews.add(ApiUtils.getString(page.get("preview")));
                    shareLinks.add(ApiUtils.getString(page.get("shareLink")));
                    multimediasPresence.add(ApiUtils.getBoolean(page.get("hasMultimedia")));

                    // A page whose "hasMultimedia" is false gets null even if it has a
                    // "urlMultimedia" value.
                    if (ApiUtils.getBoolean(page.get("hasMultimedia"))) {
                        multimediaUrl.add(ApiUtils.getString(page.get("urlMultimedia")));
                    } else {
                        multimediaUrl.add(null);
                    }

                    String furl = ApiUtils.getString(page.get("fluidIssueUrl"));
                    if (StringUtils.isNotBlank(furl)) {
                        fluidUrl.add(furl);
                    } else {
                        fluidUrl.add(null);
                    }

                    mediaContent.put("" + i, ApiUtils.array(page.get("enrichments")));

                    i++;
                }

                Utility.Log("PDF PAGES " + pdfPages);

                shareImageURL = (String) response.get("shareImageURL");
                shareIssueURL = (String) response.get("shareIssueURL");
                enrichmentURL = (String) response.get("enrichmentURL");
                label = (String) response.get("label");
                editionName = "";

                if (response.containsKey("editionName")) {
                    editionName = (String) response.get("editionName");
                }

                Utility.Log("OPENING " + hash + " - " + label + " - " + editionName);

                // A readable edition is recorded with the first page's preview as its image. For
                // an edition that cannot be read, the enrichments just collected are discarded.
                if (response.containsKey("isReadable") && (Boolean) response.get("isReadable")) {
                    manageEditions.getSharedInstance().add(hash, editionName, label, pdf_url, response, previews.get(0));
                } else {
                    mediaContent = new LinkedHashMap<>();
                }

                // Runs only after every list above is filled, because load and create read them.
                preparePagesForReader();

                Bundle bundle = new Bundle();
                // A startPage of -1 is reported as 1; any other value is sent exactly as stored.
                bundle.putInt("initial_page", startPage == -1 ? 1 : startPage);
                bundle.putBoolean("readable", canRead());

                AppEvents.getSharedInstance().action("open_edition", eventsFingerprint(bundle));
            });
        } else if (id.equals("enrichment")) {
            // An enrichment response replaces all page media. It is expected to be keyed by page
            // number like the map built from init. A reader already built lays its pages anew
            // from it at the page shown; else the reader is built from it.
            mediaContent = (LinkedHashMap<String, ArrayList>) response.get("pages");

            Utility.Log("Loading Media ------->>> " + mediaContent.keySet().size());

            if (pdfReader != null) {
                // The page on screen is read first and restored after the adapter is set again
                // with the new media, so the reader returns to where the user was.
                int page = pdfReader.getCurrentPage();
                pdfAdapter.setMediaContents(mediaContent);
                pdfReader.setAdapter(pdfAdapter);
                pdfReader.setDisplayedPage(page);
            } else {
                preparePagesForReader();
            }
        }
    }

    /**
     * Large spinner in the vertical center, shown while the "init" request is pending. load
     * removes it.
     */
    private void showLoading() {
        pBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);

        RelativeLayout.LayoutParams p_bar = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p_bar.addRule(RelativeLayout.CENTER_VERTICAL);
        pBar.setLayoutParams(p_bar);

        addView(pBar);
    }

    /**
     * Safe to call more than once, because the field is cleared after the spinner is removed.
     */
    private void removeLoading() {
        if (pBar != null) {
            removeView(pBar);
            pBar = null;
        }
    }

    /**
     * Each page string becomes a URL. A malformed entry is printed and left out, so the URL list
     * then has fewer entries than pdfPages. load runs later through post on the view's queue.
     */
    private void preparePagesForReader() {
        final ArrayList<URL> urls = new ArrayList<>();
        for (String s : pdfPages) {
            try {
                urls.add(new URL(s));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                load(urls);
            }
        });
    }

    /**
     * Hiding the controls also closes the carousel and deselects the pages button, so the carousel
     * does not stay open with no controls around it.
     */
    private void showAccessory(boolean visible) {
        if (visible) {
            button_close.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
        } else {
            button_close.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);

            button_pages.setSelected(false);

            if (pdfCarousel != null) {
                pdfCarousel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSingleTap() {
        // controlsShown tells whether the controls are shown; they start visible, so the first tap hides
        // them.
        controlsShown ^= true;
        // After the toggle, false means the tap hid the controls and true means it showed them.
        if (!controlsShown) {
            showAccessory(false);
        } else {
            showAccessory(true);
        }
    }

    /**
     * The zoom event is sent only when the scale is exactly 1.0; other scales send nothing.
     */
    @Override
    public void zoomScale(float scale) {
        if (scale == 1.0f) {
            Utility.Log("Sending Zoom Scale Event " + scale);

            int currentPage = pdfReader.getCurrentPage();

            Bundle bundle = new Bundle();
            bundle.putString("page", ApiUtils.getString(currentPage + 1));
            bundle.putString("parent_section", getSummary(currentPage));
            bundle.putString("section", getSubSummary(currentPage));

            AppEvents.getSharedInstance().action("zoom_edition", eventsFingerprint(bundle));
        }
    }

    /**
     * Any double tap hides the controls and clears the flag, so the next single tap shows them
     * again. The zoom event is sent only when the tap zoomed in.
     */
    @Override
    public void onDoubleTap(boolean zoomedIn) {
        controlsShown = false;

        if (zoomedIn) {
            int currentPage = pdfReader.getCurrentPage();
            Bundle bundle = new Bundle();

            Utility.Log("Sending Zoom Scale Event " + (currentPage + 1));

            bundle.putString("page", ApiUtils.getString(currentPage + 1));
            bundle.putString("parent_section", getSummary(currentPage));
            bundle.putString("section", getSubSummary(currentPage));

            AppEvents.getSharedInstance().action("zoom_edition", eventsFingerprint(bundle));
        }

        showAccessory(false);
    }

    /**
     * Product id from the response's "shop" map, which must be present.
     */
    public String productToBuy() {
        return ApiUtils.getString(((Map) response.get("shop")).get("id"));
    }

    public Boolean canUseCredit() {
        return ApiUtils.getBoolean(response.get("hasCredits"));
    }

    /**
     * Clears the static media and page-size caches, the response and the activity reference. It
     * releases the downloader, reader and adapter and sets them to null, then drops this
     * listener's pending API requests. After this, methods that use those fields can no longer
     * run.
     */
    public void release() {
        mediaContent = null;
        MuPDFPageAdapter.pageSizes = null;
        MuPDFCore.pageSize = null;

        response = null;

        if (pdfDownloader != null) {
            pdfDownloader.release();
        }

        pdfDownloader = null;
        pdfActivity = null;

        if (pdfReader != null) {
            pdfReader.release();
        }

        pdfReader = null;

        if (pdfAdapter != null) {
            pdfAdapter.release();
        }

        pdfAdapter = null;

        API.getSharedInstance().removeRequest(this);

        Utility.Log("Release PdfManager");
    }
}

/*
 * Draws one tappable hotspot over a reader page and acts on it when tapped. The data map supplies
 * the box as percentages of the page, plus a type and an action. The constructor turns the box
 * into a LinkInfo and picks the icon and tint from the type. scale() then places the icon inside
 * the box, and contains() tests a screen point against the view. onClick() logs a statistics event
 * chosen by type, then navigates by action through the static PdfActivity.pdfActivity, so a live
 * reader activity must exist when it runs.
 */
package com.artifex.mupdfdemo.Canvas;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.PdfActivity;
import com.dravato.vnp2.AppEvents;
import com.dravato.vnp2.ArticlesView;
import com.dravato.vnp2.Theme;
import com.dravato.vnp2.WebAppView;
import com.dravato.vnp2.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Resources;
import manage.Utility;
import manage.components.RelativeHelper;

import org.apache.commons.lang3.StringUtils;

public class PageOverlay extends RelativeLayout {
    protected PdfActivity pdfActivity;
    private ImageView icon;
    /**
     * Raw overlay description, read again on every scale() and onClick() call: "width", "height"
     * and the optional "iconPosition" for layout, and "id" and the nested "data" map for
     * navigation.
     */
    protected HashMap data;
    /**
     * Page-relative rectangle built from data; rescale() scales it in place once.
     */
    protected LinkInfo linkInfo;

    /**
     * Guards rescale() so that repeated calls do not compound the scaling of linkInfo.
     */
    private boolean scaled              = false;
    private String type                 = "";
    private String action               = "";
    /**
     * Top-left corner of the icon in this view's coordinates, last set by scale().
     */
    private int icon_x                  = 0;
    private int icon_y                  = 0;
    public PageOverlay(Context context, PdfActivity activity, HashMap data) {
        super(context);
        this.pdfActivity = activity;
        this.data        = data;
        // A box of x=10, y=20, width=30, height=40 becomes left 0.1, top 0.2, right 0.4, bottom
        // 0.6.
        linkInfo            = parseRect(data);
        type                = ApiUtils.getString(data.get("type"));
        // A missing type is treated as "article", which only gets an icon when action is also
        // "article".
        if(type == null) type = "article";
        action              = ApiUtils.getString(data.get("action"));


        // The icon must exist before setIcon(), which sizes it, gives it a drawable and adds it as
        // the only child.
        icon                = new ImageView(getContext());
        setIcon();
    }

    public static PageOverlay getCanvas(Context context, PdfActivity activity, HashMap data) {
        return new PageOverlay(context, activity, data);

    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    protected HashMap getData() {
        return data;
    }

    /**
     * Picks a drawable and a theme colour by case-insensitive type; "link" and "externallink"
     * share one look. An unmatched type leaves the drawable null and the colour 0, so the overlay
     * has no icon and no background.
     */
    public void setIcon() {
        int icon_size       = 30;
        RelativeHelper.setSize(icon,icon_size,icon_size);
        Drawable icon_image = null;
        int color           = 0;
        if(type.equalsIgnoreCase("link") || type.equalsIgnoreCase("externallink")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_link");
            color       = Theme.color("reader_overlay_link_color");
        }
        else if(type.equalsIgnoreCase("foto")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_photo");
            color       = Theme.color("reader_overlay_photo_color");
        }
        else if(type.equalsIgnoreCase("video")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_video");
            color       = Theme.color("reader_overlay_video_color");
        }
        else if(type.equalsIgnoreCase("jumppage")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_goto");
            color       = Theme.color("reader_overlay_goto_color");
        }
        else if(type.equalsIgnoreCase("news")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_article");
            color       = Theme.color("reader_overlay_news_color");
        }
        else if(type.equalsIgnoreCase("file")) {
            icon_image  = Resources.shared.getImage("reader.overlay.overlay_file");
            color       = Theme.color("reader_overlay_file_color");
        }
        else if(type.equalsIgnoreCase("") || type.equalsIgnoreCase("article")) {
            if(action.equalsIgnoreCase("article")) {
                icon_image  = Resources.shared.getImage("reader.overlay.overlay_file");
                color       = Theme.color("reader_overlay_article_color");
            }
        }
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(icon_image);
        addView(icon);
        RelativeHelper.center(icon);

        Utility.Log("Reader overlay "+Theme.get("reader_overlay_alpha"));
        // Colour 0 means no style was chosen, so no background is set and the overlay stays
        // transparent.
        if(color != 0) {
            setBackgroundColor(color);
            // reader_overlay_alpha is a percentage mapped to the 0–255 range: 50 gives 0.5 × 255 =
            // 127.5 before ApiUtils.getInt converts it; a blank value falls back to 180.
            if(StringUtils.isNotBlank(Theme.get("reader_overlay_alpha")))
                getBackground().setAlpha(
                        ApiUtils.getInt((ApiUtils.getDouble(Theme.get("reader_overlay_alpha"))/ApiUtils.getDouble("100"))*ApiUtils.getDouble("255"))
                );
            else
                getBackground().setAlpha(180);
        }


    }

    /**
     * Lays out the icon for the given zoom. The box size comes from the shared page size times the
     * width and height percentages. Without iconPosition the icon sits at the top-left corner.
     */
    public void scale(float scale) {


        int iconWidth           = (int)(Utility.convertPxToDpi(30)*scale);
        // For a page 1000 wide, width 20 and scale 1.5: 1000 × 20 / 100 × 1.5 = 300 pixels.
        int containerSizeWidth  = (int)((MuPDFPageAdapter.pageSizes.x*ApiUtils.getDouble(data.get("width")))/100*scale);
        int containerSizeHeight = (int)((MuPDFPageAdapter.pageSizes.y*ApiUtils.getDouble(data.get("height")))/100*scale);
        if(data.get("iconPosition") != null) {
            Map iconPosition    = (Map)data.get("iconPosition");
            // Starts half an icon to the left so that the percentage marks the icon's centre: with
            // an icon 40 wide, a box 200 wide and x=50, the icon lands at -20 + 100 = 80.
            int x               = -(int)((iconWidth/2d));
            if(ApiUtils.getInt(iconPosition.get("x")) != 0) {
                double percentage = ((double)ApiUtils.getInt(iconPosition.get("x")))/100d;
                x               += (int)(containerSizeWidth*percentage);
                // At 100% a further half icon is taken off so the icon ends at the box edge: -20 +
                // 200 - 20 = 160 for the numbers above.
                if(percentage == 1)
                    x -= (iconWidth/2);
            }
            // At 0% the start of -20 is clamped to 0 so the icon is not cut off at the left edge.
            if(x < 0) x = 0;

            int y                   = -(int)((iconWidth/2d));
            if(ApiUtils.getInt(iconPosition.get("y")) != 0) {
                double percentage = ((double)ApiUtils.getInt(iconPosition.get("y")))/100d;
                y                += (int)(containerSizeHeight*percentage);
                if(percentage == 1)
                    y -= (iconWidth/2);
            }
            if(y < 0) y = 0;
            icon_x    = x;
            icon_y    = y;
        }
        else {
            icon_x  = 0;
            icon_y  = 0;
        }
        // Positions the square icon directly with layout() in this view's coordinates.
        icon.layout(icon_x,icon_y,icon_x+iconWidth,icon_y+iconWidth);
    }

    public void onClick() {
        // LINK Statistics
        try {
            // Statistics are chosen by type, and any exception while building them is swallowed so
            // that a malformed data map cannot stop the navigation below.
            if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("foto")) {
                Bundle bundle   = new Bundle();
                bundle.putString("link", ApiUtils.getString(((Map) data.get("data")).get("url")));
                AppEvents.getSharedInstance().action("open_edition_link", pdfActivity.pdfManager.eventsFingerprint(bundle));
            }
            else if(type.equalsIgnoreCase("link")) {
                Bundle bundle   = new Bundle();
                bundle.putString("link", ApiUtils.getString(((Map) data.get("data")).get("url")));
                AppEvents.getSharedInstance().action("open_edition_link", pdfActivity.pdfManager.eventsFingerprint(bundle));
            }
            else if(type.equalsIgnoreCase("article")) {
                Bundle bundle   = new Bundle();
                bundle.putString("article_id", ApiUtils.getString(data.get("id")));
                AppEvents.getSharedInstance().action("open_article_edition", pdfActivity.pdfManager.eventsFingerprint(bundle));
            }
        }
        catch(Exception e) {
        }
        // Navigation is chosen by action, not by type; an action that matches no branch only logs
        // the statistic.
        if(action.equalsIgnoreCase("web") || action.equalsIgnoreCase("external_web")) {
            Intent intent   = new Intent(PdfActivity.pdfActivity, WebViewActivity.class);
            intent.putExtra("url",ApiUtils.getString(((Map)data.get("data")).get("url")));
            PdfActivity.pdfActivity.startActivity(intent);
        }
        else if(action.equalsIgnoreCase("jumppage")) {
            // The stored page is 1-based and PdfActivity.open expects a 0-based index, so page 3
            // opens index 2; this also switches editions when the id differs from the open one.
            PdfActivity.open(ApiUtils.getString(((Map)data.get("data")).get("id")),ApiUtils.getInt(((Map)data.get("data")).get("page")) - 1);
        }
        else if(action.equalsIgnoreCase("article")){
            Utility.Log("CLICK ON "+action+" - "+data);
            String hash                     = PdfActivity.pdfActivity.pdfManager.hash;
            // Articles are looked up by the current edition hash and this overlay's id, then shown
            // in the reader popup, whose view is kept on the controller.
            WebAppView webAppView           = ArticlesView.getArticleController(getContext(),hash,ApiUtils.getString(data.get("id")));
            webAppView.popupContentView     = PdfActivity.pdfActivity.pdfManager.showPopup(webAppView);
        }
    }

    public boolean isScaled() {
        return scaled;
    }

    /**
     * Expects percentage values under "x", "y", "width" and "height" and returns them as
     * fractions, with right and bottom as origin plus size. A missing key or a non-numeric value
     * throws; a non-Map argument returns null.
     */
    public LinkInfo parseRect(Object data) {
        if(data instanceof Map) {
            Map rectMap                = (Map) data;
            return  new LinkInfo(Float.parseFloat(rectMap.get("x").toString())/100f,
                    Float.parseFloat(rectMap.get("y").toString())/100f,
                    (Float.parseFloat(rectMap.get("width").toString())+Float.parseFloat(rectMap.get("x").toString()))/100,
                    (Float.parseFloat(rectMap.get("height").toString())+Float.parseFloat(rectMap.get("y").toString()))/100);
        }
        return null;
    }

    /**
     * Only the first call scales linkInfo; later calls do nothing, even with other factors.
     */
    public void  rescale(float w,float h) {
        if(!scaled) {
            scaled  = true;
            linkInfo.scale(w,h);
        }
    }

    /**
     * Checks a raw screen point against this view's on-screen bounds, edges included.
     */
    public boolean contains(int rx,int ry) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int x   = location[0];
        int y   = location[1];
        int w   = this.getWidth(), h = this.getHeight();

        return rx >= x && rx <= x+w && ry >= y && ry <= y+h;
    }

    /**
     * Drops the icon and the activity reference; onClick() does not use this field, so it keeps
     * working through the static activity.
     */
    public void release() {
        removeAllViews();
        pdfActivity = null;
    }
}

package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.Canvas.PageOverlay;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import manage.Utility;

/**
 * Gives MuPDFReaderView one view per page of an edition. A page view asks the downloader for its
 * file, shows the download label until the file arrives, then draws the page and the page's
 * enrichments as PageOverlay views.
 */
public class MuPDFPageAdapter extends BaseAdapter {
    /**
     * Colour behind a page whose file has not arrived yet.
     */
    public static int BACKGROUND_COLOR = Color.WHITE;
    /**
     * Size in pixels of the page being laid out, fitted to the reader at zoom 1. PageOverlay reads
     * it to size its icon.
     */
    public static Point pageSizes;

    private final Context context;
    private final List<URL> pages;
    PdfActivity pdfActivity;
    AbstractDownloader downloader;
    private LinkedHashMap<String, ArrayList> mediaContents;
    // Files already handed over, by page index, so a page view built later opens at once.
    private final SparseArray<File> files = new SparseArray<>();
    // Page views the reader holds now, by page index.
    private final SparseArray<PageView> views = new SparseArray<>();

    /**
     * hash names the edition; the page saved for it is kept by the PdfActivity.
     */
    public MuPDFPageAdapter(Context context, List<URL> pages, String hash) {
        this.context    = context;
        this.pages      = pages;
    }

    public void setPdfActivity(PdfActivity pdfActivity) {
        this.pdfActivity = pdfActivity;
    }

    /**
     * Enrichments per page, keyed by the 1-based page number as a string ("1", "2"...): each entry
     * is a list of maps that PageOverlay reads.
     */
    public void setMediaContents(LinkedHashMap<String, ArrayList> media) {
        this.mediaContents = media;
    }

    public void setDownloader(AbstractDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * The page the reader opens at when no page is asked: the one saved for this edition.
     */
    public int getLastPage() {
        return pdfActivity.getCurrentPageForNextOpening();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The view of the page at position; the same one while the reader holds it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageView view = views.get(position);
        if (view == null) {
            view = new PageView(context, this, position);
            views.put(position, view);
            view.start();
        }
        return view;
    }

    /**
     * Called by the reader on every page change: the page is kept for the next opening.
     */
    void saveCurrentPage() {
        if (pdfActivity != null) {
            pdfActivity.setCurrentPageForNextOpening();
        }
    }

    /**
     * Called through the downloader's receiver when the file of a page is on disk.
     */
    void setPageFile(int page, File file) {
        files.put(page, file);
        PageView view = views.get(page);
        if (view != null) {
            view.open(file);
        }
    }

    /**
     * Drops the view of a page the reader no longer holds.
     */
    void releasePage(int position) {
        PageView view = views.get(position);
        if (view != null) {
            views.remove(position);
            view.release();
        }
    }

    public void release() {
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).release();
        }
        views.clear();
        files.clear();
        mediaContents   = null;
        downloader      = null;
        pdfActivity     = null;
    }

    /**
     * One page: the rendered bitmap filling the view, the download label in the middle until the
     * file is open, and the enrichments placed by their page fractions.
     */
    static class PageView extends ViewGroup {
        private final MuPDFPageAdapter adapter;
        final int index;
        private final ImageView image;
        private final TextView label;
        private final ArrayList<PageOverlay> overlays = new ArrayList<>();
        private final ArrayList<HashMap> overlaysData = new ArrayList<>();
        private MuPDFCore core;
        private PointF size;
        private Bitmap bitmap;

        PageView(Context context, MuPDFPageAdapter adapter, int index) {
            super(context);
            this.adapter    = adapter;
            this.index      = index;
            setBackgroundColor(BACKGROUND_COLOR);

            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(image);

            label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.GRAY);
            label.setText(adapter.downloader.getDownloadLabel(index));
            addView(label);
        }

        /**
         * Opens the page file if it has arrived, else asks the downloader for it.
         */
        void start() {
            File file = adapter.files.get(index);
            if (file != null) {
                open(file);
            } else {
                adapter.downloader.startDownloadPage(adapter.pages.get(index), index);
            }
        }

        /**
         * Size of the page in points; until the file is open, that of the page opened last (A4
         * before any).
         */
        PointF getPageSize() {
            if (size != null) {
                return size;
            }
            if (MuPDFCore.pageSize != null) {
                return MuPDFCore.pageSize;
            }
            return new PointF(595, 842);
        }

        void open(File file) {
            if (core != null) {
                return;
            }
            try {
                if (adapter.downloader != null && adapter.downloader.isEncrypt()) {
                    core = new MuPDFCore(adapter.downloader.decryptFile(file));
                } else {
                    core = new MuPDFCore(file.getPath());
                }
            } catch (Exception e) {
                Utility.Log("Cannot open page " + (index + 1) + ": " + e.getMessage());
                return;
            }
            size = core.getPageSize(0);

            // Drawn once at the size the page takes when fitted to the screen.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float fit = Math.min(dm.widthPixels / size.x, dm.heightPixels / size.y);
            bitmap = core.drawPage(0, Math.max(1, Math.round(size.x * fit)), Math.max(1, Math.round(size.y * fit)));
            image.setImageBitmap(bitmap);
            label.setVisibility(GONE);

            addOverlays();
            requestLayout();
        }

        private void addOverlays() {
            if (adapter.mediaContents == null) {
                return;
            }
            ArrayList media = adapter.mediaContents.get(String.valueOf(index + 1));
            if (media == null) {
                return;
            }
            for (Object item : media) {
                // Maps parsed from JSON may be of any Map class; PageOverlay takes a HashMap.
                HashMap data = new HashMap((Map) item);
                PageOverlay overlay = PageOverlay.getCanvas(getContext(), adapter.pdfActivity, data);
                overlays.add(overlay);
                overlaysData.add(data);
                addView(overlay);
            }
        }

        /**
         * The enrichment under the screen point (x, y), or null.
         */
        PageOverlay overlayAt(int x, int y) {
            for (PageOverlay overlay : overlays) {
                if (overlay.contains(x, y)) {
                    return overlay;
                }
            }
            return null;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        /**
         * The reader sets pageSizes to this page's size at zoom 1 before laying it out, so the
         * zoom is the width over that size.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;

            image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            image.layout(0, 0, w, h);

            label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int lh = label.getMeasuredHeight();
            label.layout(0, (h - lh) / 2, w, (h - lh) / 2 + lh);

            float zoom = pageSizes != null && pageSizes.x > 0 ? w / (float) pageSizes.x : 1f;
            for (int i = 0; i < overlays.size(); i++) {
                PageOverlay overlay = overlays.get(i);
                LinkInfo rect = overlay.parseRect(overlaysData.get(i));
                rect.scale(w, h);
                int ol = Math.round(rect.left);
                int ot = Math.round(rect.top);
                int ow = Math.max(0, Math.round(rect.right) - ol);
                int oh = Math.max(0, Math.round(rect.bottom) - ot);
                overlay.measure(MeasureSpec.makeMeasureSpec(ow, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(oh, MeasureSpec.EXACTLY));
                overlay.layout(ol, ot, ol + ow, ot + oh);
                // Places the overlay's icon, sized for the zoom.
                overlay.scale(zoom);
            }
        }

        void release() {
            for (PageOverlay overlay : overlays) {
                overlay.release();
            }
            overlays.clear();
            overlaysData.clear();
            removeAllViews();
            image.setImageBitmap(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (core != null) {
                core.onDestroy();
                core = null;
            }
        }
    }
}

/*
 * Builds and caches the reader's page and spread views, and joins them to the downloader and to
 * the enrichment data. The reader calls getView for the view indexes it holds. Each new PageView
 * records itself in views and either opens a file already kept in files or starts its download; a
 * later setPageFile opens it. The reader lays each view out with the static pageSizes set, which
 * SpreadView splits per page and PageView turns into the overlay zoom. releasePage, releaseViews
 * and release free the bitmaps and MuPDFCore instances, so items and views follow the views the
 * reader holds.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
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
 * Gives MuPDFReaderView one view per page of an edition, or in landscape one per spread: view 0
 * shows the cover alone and view v >= 1 shows pages 2v-1 and 2v side by side (the last spread may
 * hold one page). A page view asks the downloader for its file, shows the download label until the
 * file arrives, then draws the page and the page's enrichments as PageOverlay views.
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
    /**
     * Page URLs in order; a page index is a position in this list, and getCount and the last
     * spread are derived from its size.
     */
    private final List<URL> pages;
    /**
     * Gives the saved opening page and is passed to each PageOverlay; null after release.
     */
    PdfActivity pdfActivity;
    /**
     * Must be set before the first getView, as every new PageView reads its label and starts its
     * download through it.
     */
    AbstractDownloader downloader;
    private LinkedHashMap<String, ArrayList> mediaContents;
    // Files already handed over, by page index, so a page view built later opens at once.
    private final SparseArray<File> files = new SparseArray<>();
    // Page views the reader holds now, by page index.
    private final SparseArray<PageView> views = new SparseArray<>();
    // Views the reader holds now (pages or spreads), by view index.
    private final SparseArray<ItemView> items = new SparseArray<>();
    // Whether the views are spreads; follows the orientation through refreshOrientation().
    private boolean spreads;

    /**
     * hash names the edition; the page saved for it is kept by the PdfActivity.
     */
    public MuPDFPageAdapter(Context context, List<URL> pages, String hash) {
        this.context    = context;
        this.pages      = pages;
        // The mode is read once here and afterwards only through refreshOrientation, so getCount
        // stays stable between orientation changes.
        this.spreads    = isLandscape();
    }

    private boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reads the orientation again; when it has changed, drops every view and returns true, so the
     * reader lays out the views of the new orientation.
     */
    boolean refreshOrientation() {
        // The mode already matches the current orientation, so there is nothing to rebuild.
        if (spreads == isLandscape()) {
            return false;
        }
        // Views are dropped before the mode flips, because items is keyed by view index and those
        // indexes mean different pages in the other mode.
        releaseViews();
        spreads = !spreads;
        return true;
    }

    /**
     * The first (left) page shown at a view index.
     */
    int firstPage(int position) {
        // In spreads, view 0 gives max(0, -1) = 0 and view 3 gives page 5, so view v starts at
        // 2v-1 after the cover.
        return spreads ? Math.max(0, position * 2 - 1) : position;
    }

    /**
     * The view index that shows the page.
     */
    int viewOf(int page) {
        // The inverse of firstPage: in spreads, pages 3 and 4 both give view 2 ((3+1)/2 and
        // (4+1)/2), and page 0 gives view 0.
        return spreads ? (page + 1) / 2 : page;
    }

    public void setPdfActivity(PdfActivity pdfActivity) {
        this.pdfActivity = pdfActivity;
    }

    /**
     * Enrichments per page, keyed by the 1-based page number as a string ("1", "2"...): each entry
     * is a list of maps that PageOverlay reads. Views already built are dropped, so that they are
     * built anew with these enrichments.
     */
    public void setMediaContents(LinkedHashMap<String, ArrayList> media) {
        this.mediaContents = media;
        releaseViews();
    }

    public void setDownloader(AbstractDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * The page the reader opens at when no page is asked: the one saved for this edition.
     */
    public int getLastPage() {
        // Requires setPdfActivity to have been called.
        return pdfActivity.getCurrentPageForNextOpening();
    }

    @Override
    public int getCount() {
        // The cover plus the other pages in pairs: 5 pages give 1 + 2 = 3 views, and 4 pages also
        // give 3 views, the last holding page 3 alone. An empty list gives 0 in both modes.
        return spreads && !pages.isEmpty() ? 1 + pages.size() / 2 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        // A spread is represented by the URL of its left page.
        return pages.get(firstPage(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The view of the page or spread at position; the same one while the reader holds it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; views are cached per position in items, so the reader gets back
        // the same object until releasePage or releaseViews drops it.
        ItemView item = items.get(position);
        if (item == null) {
            int first = firstPage(position);
            // With 4 pages, view 2 gives first 3 and last min(4, 3) = 3, so a short final spread
            // becomes a single PageView.
            int last = spreads && position > 0 ? Math.min(first + 1, pages.size() - 1) : first;
            item = first == last ? pageView(first) : new SpreadView(context, pageView(first), pageView(last));
            items.put(position, item);
        }
        return item;
    }

    private PageView pageView(int page) {
        // The view is registered under its page index before start(), so a file delivered while
        // the download starts still reaches it through setPageFile.
        PageView view = new PageView(context, this, page);
        views.put(page, view);
        view.start();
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
        // The file is kept even when no view shows the page, so a view built again later, for
        // instance after an orientation change, opens it without a new download.
        files.put(page, file);
        PageView view = views.get(page);
        if (view != null) {
            // open does nothing when the view already has its core.
            view.open(file);
        }
    }

    /**
     * Drops the view of a page or spread the reader no longer holds.
     */
    void releasePage(int position) {
        // Takes a view index; the page indexes inside it are removed from views before the page
        // views free their bitmaps and cores.
        ItemView item = items.get(position);
        if (item != null) {
            items.remove(position);
            for (PageView view : item.pageViews()) {
                views.remove(view.index);
            }
            item.release();
        }
    }

    private void releaseViews() {
        // Frees every cached view but keeps files, so views built again open without downloading.
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).release();
        }
        items.clear();
        views.clear();
    }

    public void release() {
        // Final teardown: cached files are forgotten and the downloader and activity references
        // dropped, so no view may be built afterwards, since a new PageView reads the downloader.
        releaseViews();
        files.clear();
        mediaContents   = null;
        downloader      = null;
        pdfActivity     = null;
    }

    /**
     * What the reader shows at one view index: a page, or a spread of pages.
     */
    abstract static class ItemView extends ViewGroup {
        ItemView(Context context) {
            super(context);
        }

        /**
         * Size in points of what is shown, the pages side by side.
         */
        abstract PointF getPageSize();

        /**
         * The enrichment under the screen point (x, y), or null.
         */
        abstract PageOverlay overlayAt(int x, int y);

        abstract PageView[] pageViews();

        abstract void release();

        /**
         * Takes the whole size the reader gives; the content is fitted in onLayout.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With 0 as the default, an UNSPECIFIED spec yields a size of 0.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }
    }

    /**
     * Two pages side by side, each fitted to its share of the width, with its own enrichments.
     */
    static class SpreadView extends ItemView {
        /**
         * Left and right page, in that order: onLayout places them left to right and overlayAt
         * tries the left one first.
         */
        private final PageView[] halves;

        SpreadView(Context context, PageView left, PageView right) {
            super(context);
            halves = new PageView[]{left, right};
            addView(left);
            addView(right);
        }

        @Override
        PointF getPageSize() {
            PointF l = halves[0].getPageSize();
            PointF r = halves[1].getPageSize();
            // Widths add and the height is that of the taller page: two A4 pages give 1190 by 842
            // points.
            return new PointF(l.x + r.x, Math.max(l.y, r.y));
        }

        @Override
        PageOverlay overlayAt(int x, int y) {
            PageOverlay overlay = halves[0].overlayAt(x, y);
            // When both halves report an overlay at the point, the left one wins.
            return overlay != null ? overlay : halves[1].overlayAt(x, y);
        }

        @Override
        PageView[] pageViews() {
            return halves;
        }

        /**
         * The reader sets pageSizes to the spread's size at zoom 1; each page is laid out with
         * pageSizes set to its own share of it, so its enrichments are sized for that page.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            // Each half gets the share of the width that its page width has of the total. With
            // 1000 by 708 pixels for two A4 pages, each half is round(1000 * 595 / 1190) = 500
            // wide and the full 708 high. Halves of unequal height are centred vertically.
            PointF total = getPageSize();
            // Saved so that the value the reader set for the whole spread is restored once both
            // halves are laid out.
            Point spreadFit = pageSizes;
            int left = 0;
            for (PageView half : halves) {
                PointF size = half.getPageSize();
                int pw = Math.round(w * size.x / total.x);
                int ph = Math.round(h * size.y / total.y);
                if (spreadFit != null) {
                    // With a spread fit of 1000 by 708, each A4 half sets pageSizes to 500 by 708,
                    // which PageView divides into its laid-out width to get the zoom.
                    pageSizes = new Point(Math.round(spreadFit.x * size.x / total.x), Math.round(spreadFit.y * size.y / total.y));
                }
                half.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ph, MeasureSpec.EXACTLY));
                half.layout(left, (h - ph) / 2, left + pw, (h - ph) / 2 + ph);
                // The right half starts where the left one ends, with no gap.
                left += pw;
            }
            pageSizes = spreadFit;
        }

        @Override
        void release() {
            for (PageView half : halves) {
                half.release();
            }
            removeAllViews();
        }
    }

    /**
     * One page: the rendered bitmap filling the view, the download label in the middle until the
     * file is open, and the enrichments placed by their page fractions.
     */
    static class PageView extends ItemView {
        /**
         * Read for files, pages, mediaContents, downloader and pdfActivity, so a page view is tied
         * to the adapter that built it.
         */
        private final MuPDFPageAdapter adapter;
        final int index;
        private final ImageView image;
        private final TextView label;
        /**
         * Parallel lists: overlays.get(i) was built from overlaysData.get(i), and onLayout relies
         * on that shared index to place each overlay.
         */
        private final ArrayList<PageOverlay> overlays = new ArrayList<>();
        private final ArrayList<HashMap> overlaysData = new ArrayList<>();
        /**
         * Set by the first successful open and cleared by release; while it is set, further open
         * calls do nothing.
         */
        private MuPDFCore core;
        /**
         * Stays null until open succeeds, so getPageSize uses its fallbacks.
         */
        private PointF size;
        /**
         * Owned by this view and recycled in release.
         */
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
            // Needs the adapter's downloader to be set already.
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
                // The 0-based index goes with the URL, so that the receiver can hand the file back
                // to this page.
                adapter.downloader.startDownloadPage(adapter.pages.get(index), index);
            }
        }

        /**
         * Size of the page in points; until the file is open, that of the page opened last (A4
         * before any).
         */
        @Override
        PointF getPageSize() {
            if (size != null) {
                return size;
            }
            if (MuPDFCore.pageSize != null) {
                // Read through the class, so this fallback is shared by every page view.
                return MuPDFCore.pageSize;
            }
            // 595 by 842 points, so a page that has not opened still has an aspect ratio the
            // reader can fit.
            return new PointF(595, 842);
        }

        void open(File file) {
            // Both start and setPageFile can deliver the same file; only the first delivery opens
            // it.
            if (core != null) {
                return;
            }
            try {
                // When the files are encrypted, MuPDFCore gets the decrypted bytes instead of the
                // path.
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
            // A 595 by 842 page on a 1080 by 1920 screen gives fit = min(1.815, 2.280) = 1.815 and
            // a 1080 by 1528 bitmap. The ImageView stretches it to whatever size the layout gives,
            // including when zoomed.
            float fit = Math.min(dm.widthPixels / size.x, dm.heightPixels / size.y);
            // Max(1, ...) keeps both sides of the bitmap at least one pixel for a very small page.
            bitmap = core.drawPage(0, Math.max(1, Math.round(size.x * fit)), Math.max(1, Math.round(size.y * fit)));
            image.setImageBitmap(bitmap);
            label.setVisibility(GONE);

            // Overlays are added only after the page has opened, so a page still downloading shows
            // no enrichments.
            addOverlays();
            // The size is now the page's own, so the reader has to lay the pages out again.
            requestLayout();
        }

        private void addOverlays() {
            // No enrichment data yet; setMediaContents rebuilds the views when the data arrives.
            if (adapter.mediaContents == null) {
                return;
            }
            // The key is the 1-based page number as text: page index 0 reads entry "1".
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

        @Override
        PageOverlay overlayAt(int x, int y) {
            for (PageOverlay overlay : overlays) {
                if (overlay.contains(x, y)) {
                    return overlay;
                }
            }
            return null;
        }

        /**
         * The reader sets pageSizes to this page's size at zoom 1 before laying it out, so the
         * zoom is the width over that size.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;

            // The bitmap is stretched over the whole view, because the reader already gives the
            // view the page's aspect ratio.
            image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            image.layout(0, 0, w, h);

            // The label takes the full width and only the height it needs, and is centred
            // vertically.
            label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            int lh = label.getMeasuredHeight();
            label.layout(0, (h - lh) / 2, w, (h - lh) / 2 + lh);

            // With pageSizes.x at 500 and a laid-out width of 1000, the zoom is 2; without
            // pageSizes, or with a zero width, it is 1.
            float zoom = pageSizes != null && pageSizes.x > 0 ? w / (float) pageSizes.x : 1f;
            for (int i = 0; i < overlays.size(); i++) {
                PageOverlay overlay = overlays.get(i);
                LinkInfo rect = overlay.parseRect(overlaysData.get(i));
                // Fractions become pixels of this view: 0.10 to 0.40 on a view 1000 wide gives 100
                // to 400, so the overlay is placed at 100 with a width of 300.
                rect.scale(w, h);
                int ol = Math.round(rect.left);
                int ot = Math.round(rect.top);
                // Clamped at zero, so a rectangle whose right edge lies left of its left edge gets
                // no width instead of a negative one.
                int ow = Math.max(0, Math.round(rect.right) - ol);
                int oh = Math.max(0, Math.round(rect.bottom) - ot);
                overlay.measure(MeasureSpec.makeMeasureSpec(ow, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(oh, MeasureSpec.EXACTLY));
                overlay.layout(ol, ot, ol + ow, ot + oh);
                // Places the overlay's icon, sized for the zoom.
                overlay.scale(zoom);
            }
        }

        @Override
        PageView[] pageViews() {
            // A single page view is its own only page, which releasePage uses to clear it from
            // views.
            return new PageView[]{this};
        }

        @Override
        void release() {
            // Overlays are released before being detached, the ImageView lets go of the bitmap
            // before it is recycled so it never draws a recycled bitmap, and the core is destroyed
            // last.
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

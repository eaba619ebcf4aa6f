/*
 * Stand-in for MuPDF's native renderer (JNI): opens a one-page PDF, reads the page size from the
 * first /MediaBox in the text of the file (A4, 595x842, when there is none) and draws the page as a
 * blank white bitmap of that size scaled to the requested one. The page content is not drawn.
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    /**
     * Size in points of the page opened last.
     */
    public static PointF pageSize;

    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

    private final PointF size;

    public MuPDFCore(String filename) throws IOException {
        this(FileUtils.readFileToByteArray(new File(filename)));
    }

    /**
     * Opens a document held in memory, for example a decrypted page file.
     */
    public MuPDFCore(byte[] buffer) throws IOException {
        String text = new String(buffer, StandardCharsets.ISO_8859_1);
        // The header may follow up to 1024 bytes of anything else.
        if (!text.substring(0, Math.min(text.length(), 1024)).contains("%PDF")) {
            throw new IOException("Cannot open document: not a PDF");
        }

        // The first /MediaBox anywhere in the file is used. A /CropBox or /Rotate, which MuPDF
        // applies to the page bounds, is ignored. A compressed or indirect box gives the A4
        // default.
        Matcher m = MEDIA_BOX.matcher(text);
        if (m.find()) {
            float x0 = Float.parseFloat(m.group(1));
            float y0 = Float.parseFloat(m.group(2));
            float x1 = Float.parseFloat(m.group(3));
            float y1 = Float.parseFloat(m.group(4));
            size = new PointF(Math.abs(x1 - x0), Math.abs(y1 - y0));
        } else {
            size = new PointF(595, 842);
        }
        pageSize = new PointF(size.x, size.y);
    }

    /**
     * Size of the page in points. The stand-in opens one-page documents, so page is not read.
     */
    public PointF getPageSize(int page) {
        return new PointF(size.x, size.y);
    }

    /**
     * The page drawn at width x height pixels.
     */
    public Bitmap drawPage(int page, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /**
     * Frees the document.
     */
    public void onDestroy() {
    }
}

/*
 * Connects an adapter to the code that fetches its page files. The adapter asks for a page's label
 * and starts its download when it builds that page's view. A subclass reports each finished file
 * through the single Receiver, which stores the file in the adapter and opens it in any view
 * showing that page.
 */
package com.artifex.mupdfdemo;

import java.io.File;
import java.net.URL;

/**
 * Fetches the page files of a MuPDFPageAdapter. Subclasses start the downloads and supply the page
 * label and the decryption; a finished file goes back to the adapter through getReceiver().
 */
public abstract class AbstractDownloader {
    protected MuPDFPageAdapter adapter;
    private final Receiver receiver = new Receiver();

    public AbstractDownloader(MuPDFPageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The decrypted content of a downloaded page file; used only when isEncrypt() is true.
     */
    public abstract byte[] decryptFile(File file);

    public abstract boolean isEncrypt();

    /**
     * Starts the download of the page at this 0-based index.
     */
    public abstract void startDownloadPage(URL url, int page);

    /**
     * The text a page shows while its file is downloading.
     */
    public abstract String getDownloadLabel(int page);

    public Receiver getReceiver() {
        return receiver;
    }

    /**
     * Hands downloaded page files to the adapter, which shows them in the page's view.
     */
    public class Receiver {
        public void onDownloadCompleted(File file, int page) {
            // Reads the adapter field at call time, so a later reassignment of adapter redirects
            // the files that arrive afterwards.
            adapter.setPageFile(page, file);
        }
    }
}

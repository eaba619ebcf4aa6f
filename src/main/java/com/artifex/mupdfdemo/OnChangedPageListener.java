package com.artifex.mupdfdemo;

/**
 * Told by a MuPDFReaderView when the shown page changes.
 */
public interface OnChangedPageListener {
    /**
     * The reader now shows the page at this 0-based index.
     */
    void onChangedPage(int currentPage);

    /**
     * The user swiped forward past the last page.
     */
    void onScrollToEnd();
}

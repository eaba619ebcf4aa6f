package manage.gui;

/**
 * Delegate of the paged scroll views.
 */
public interface ScrollPagingInterface {
    /**
     * Called when the scroll starts moving to a page.
     */
    void scrollPrePagingChangePage(int page);

    /**
     * Called once the current page has changed, debounced so that quick changes report only the
     * last page.
     */
    void scrollPagingChangePage(int page);
}

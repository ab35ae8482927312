// Stands in for the maker's reader page view library: what the BookView asks of its data model.
package com.iflytek.lab.widget.bookview;

public interface BookViewModel {

    /**
     * 0: no page that way, 1: a page can be shown, 2: wait (data on the way).
     */
    int getFlipTypeToNextPage(int flipMode);

    int getFlipTypeToPrevPage(int flipMode);

    /**
     * Called after the view showed the next page; notByUser is true for flips the program asked for.
     */
    void flippedToNextPage(boolean notByUser, int flipMode);

    void flippedToPrevPage(boolean notByUser, int flipMode);

    PageRenderer getCurrPageNode(PageRenderer.IOnPageDataChangedListener listener);

    PageRenderer getNextPageNode(PageRenderer.IOnPageDataChangedListener listener);

    PageRenderer getPrevPageNode(PageRenderer.IOnPageDataChangedListener listener);

    boolean isDataReady();

    void onSizeChanged(int w, int h, int oldw, int oldh, int inset);

    boolean canPlay();
}

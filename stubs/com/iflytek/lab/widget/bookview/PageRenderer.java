// Stands in for the maker's reader page view library: one page that the BookView can draw.
package com.iflytek.lab.widget.bookview;

import com.iflytek.lab.widget.bookview.canvas.HMCanvas;
import com.iflytek.lab.widget.helper.ColorOrBitmapBackground;

public abstract class PageRenderer {

    /**
     * Told when a page's content changed in place (for example a loading page that got its text).
     */
    public interface IOnPageDataChangedListener {
        void onPageDataChanged(PageRenderer renderer);
    }

    private IOnPageDataChangedListener onPageDataChangedListener;

    public void setOnPageDataChangedListener(IOnPageDataChangedListener listener) {
        this.onPageDataChangedListener = listener;
    }

    public void notifyPageDataChanged() {
        if (onPageDataChangedListener != null) {
            onPageDataChangedListener.onPageDataChanged(this);
        }
    }

    /**
     * Draws the page and returns the tappable areas on it (may be null).
     */
    public abstract BookViewEventNode renderPage(HMCanvas canvas, ColorOrBitmapBackground background, BookViewAttrs pageAttrs);

    public String getDebugInfo() {
        return "";
    }
}

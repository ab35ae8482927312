// Stands in for the maker's reader page view library: the size of the page being drawn.
package com.iflytek.lab.widget.bookview;

public class BookViewAttrs {

    public int mScreenWidth;
    public int mScreenHeight;

    public BookViewAttrs() {
    }

    public BookViewAttrs(int width, int height) {
        this.mScreenWidth = width;
        this.mScreenHeight = height;
    }

    public boolean isHorizontal() {
        return mScreenWidth > mScreenHeight;
    }
}

// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.bean;

public class IntTriple {

    public int mFirst;
    public int mSecond;
    public int mThird;

    public IntTriple(int first, int second, int third) {
        this.mFirst = first;
        this.mSecond = second;
        this.mThird = third;
    }

    @Override
    public String toString() {
        return "[" + mFirst + ", " + mSecond + ", " + mThird + "]";
    }
}

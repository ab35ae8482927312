/*
 * Implemented by whatever supplies the size of the page being laid out; that size comes back as an
 * immutable width and height pair.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.core;

/**
 * Gives the size of the page being laid out.
 */
public interface ViewConfig {

    Layout getLayout();

    /**
     * Values are fixed at construction, and no unit or range check is made.
     */
    class Layout {
        private final int width;
        private final int height;

        public Layout(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}

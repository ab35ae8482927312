/*
 * Callback that receives the new count of cells selected in edit mode.
 */
package com.alnedex.hmreader.app.biz.shelf.listener;

/**
 * Told when the number of cells selected in edit mode changes.
 */
public interface ShelfSelectionListener {
    void onSelectedCountChanged(int selectedCount);
}

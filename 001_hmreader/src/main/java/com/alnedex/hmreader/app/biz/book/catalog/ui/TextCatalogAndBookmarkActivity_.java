package com.alnedex.hmreader.app.biz.book.catalog.ui;

/**
 * The launched subclass of TextCatalogAndBookmarkActivity.
 */
public final class TextCatalogAndBookmarkActivity_ extends TextCatalogAndBookmarkActivity {
}

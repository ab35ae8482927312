package com.alnedex.hmreader.app.biz.book.catalog.ui;

/**
 * The launched subclass of AudioCatalogActivity.
 */
public final class AudioCatalogActivity_ extends AudioCatalogActivity {
}

/*
 * Keeps all download records as one JSON list under a single key in the download_records
 * preferences file. Every change reads the whole list, edits it and writes it back with commit.
 * All methods are synchronized on the singleton, so read-modify-write steps from different threads
 * do not interleave. Records stay in insertion order, and their index is how the download list
 * screen addresses them.
 */
package com.alnedex.hmreader.app.biz.user.download.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.bean.AudioDownloadRecord;
import com.alnedex.hmreader.app.bean.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Records of downloads (audio, books), kept as JSON in their own settings file.
 */
public class DownloadRecordStore {

    private static final String KEY_RECORDS = "records";
    private static final DownloadRecordStore INSTANCE = new DownloadRecordStore();
    private final Gson gson = new Gson();

    public static DownloadRecordStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("download_records", Context.MODE_PRIVATE);
    }

    public synchronized List<AudioDownloadRecord> getAll() {
        String json = prefs().getString(KEY_RECORDS, null);
        List<AudioDownloadRecord> records = null;
        if (json != null) {
            try {
                records = gson.fromJson(json, new TypeToken<List<AudioDownloadRecord>>() {
                }.getType());
            } catch (Exception e) {
                // Corrupt JSON counts as no records, and the next write replaces it.
                records = null;
            }
        }
        // Never returns null, so callers can add to or index the list directly.
        return records == null ? new ArrayList<AudioDownloadRecord>() : records;
    }

    public synchronized void add(AudioDownloadRecord record) {
        List<AudioDownloadRecord> records = getAll();
        records.add(record);
        // commit writes synchronously, so the record is on disk before add returns.
        prefs().edit().putString(KEY_RECORDS, gson.toJson(records)).commit();
    }

    /** Records a downloaded book (its file or folder); a book downloaded again keeps one record. */
    public synchronized void add(Book book, File file) {
        List<AudioDownloadRecord> records = getAll();
        // Walks backwards so removing by index does not skip the next entry; every record with the
        // same path is dropped, so downloading a book again leaves one record.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (file.getPath().equals(records.get(i).path)) {
                records.remove(i);
            }
        }
        AudioDownloadRecord record = new AudioDownloadRecord();
        record.outerType = "book";
        record.outerId = book.getBookId();
        record.path = file.getPath();
        record.book = book;
        records.add(record);
        prefs().edit().putString(KEY_RECORDS, gson.toJson(records)).commit();
    }

    public synchronized void remove(int index) {
        List<AudioDownloadRecord> records = getAll();
        // An out-of-range index is ignored and nothing is written.
        if (index >= 0 && index < records.size()) {
            records.remove(index);
            prefs().edit().putString(KEY_RECORDS, gson.toJson(records)).commit();
        }
    }

    public synchronized void clear() {
        // After this getAll finds no JSON and returns an empty list.
        prefs().edit().remove(KEY_RECORDS).commit();
    }
}

/*
 * Keeps one long value per book in a private shared-preferences file, and fetches the list of
 * available music from the server. getInstance builds the single instance lazily under the class
 * lock. The preferences come from the application object, so they are not tied to any screen. Each
 * book's value lives under the key "book_" plus the book id and is written with apply, which does
 * the disk write in the background.
 */
package com.alnedex.hmreader.app.biz.book.backaudio.data.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.alnedex.hmreader.app.biz.book.backaudio.data.BackAudio;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The background music chosen for each book (kept on the device) and the list to choose from.
 */
public class BackAudioManager {

    /**
     * Stored when the user switched the background music off.
     */
    public static final long ID_OFF = -1;

    private static BackAudioManager instance;

    private final SharedPreferences prefs;

    private BackAudioManager() {
        prefs = IflyApplication.getApp().getSharedPreferences("back_audio", Context.MODE_PRIVATE);
    }

    public static synchronized BackAudioManager getInstance() {
        if (instance == null) {
            instance = new BackAudioManager();
        }
        return instance;
    }

    /**
     * Only positive ids name a real track, so both 0 (never chosen) and ID_OFF are rejected.
     */
    public static boolean isValidId(long id) {
        return id > 0;
    }

    /**
     * The music chosen for the book: 0 if none was ever chosen, ID_OFF if switched off.
     */
    public long getBackAudioId(String bookId) {
        return prefs.getLong(key(bookId), 0);
    }

    public void setBackAudioId(String bookId, long id) {
        prefs.edit().putLong(key(bookId), id).apply();
    }

    /**
     * GET api/backaudio/list.
     */
    public void queryBackAudios(ActionCallback<List<BackAudio>> callback) {
        // The TypeToken makes the request parse the body as a List<BackAudio> before the callback
        // receives it.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/backaudio/list"))
                .addCommonParams(true)
                .responseType(new TypeToken<List<BackAudio>>() {
                }.getType())
                .callback(callback));
    }

    private static String key(String bookId) {
        return "book_" + bookId;
    }
}

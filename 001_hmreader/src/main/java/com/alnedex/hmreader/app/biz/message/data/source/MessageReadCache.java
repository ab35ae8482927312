/*
 * Keeps an in-memory set of read msgIds, loaded once from preferences, and writes the whole set
 * back whenever a new id is added. Reporting to the server and saving locally are separate
 * Observables, so the caller decides whether both happen and in what order.
 */
package com.alnedex.hmreader.app.biz.message.data.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.MessageStatus;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Which messages the user has read: reported to the server and kept on the device by msgId.
 */
public class MessageReadCache {

    private static final String KEY_READ_IDS = "read_ids";

    private static MessageReadCache instance;

    private final SharedPreferences prefs;
    private final Set<String> readIds;

    private MessageReadCache() {
        prefs = IflyApplication.getApp().getSharedPreferences("lib_biz_message_read", Context.MODE_PRIVATE);
        // Copied because a set returned by getStringSet must not be changed in place.
        readIds = new HashSet<>(prefs.getStringSet(KEY_READ_IDS, new HashSet<String>()));
    }

    public static synchronized MessageReadCache getInstance() {
        if (instance == null) {
            instance = new MessageReadCache();
        }
        return instance;
    }

    public synchronized boolean isRead(String msgId) {
        return msgId != null && readIds.contains(msgId);
    }

    public Observable<DTO<MessageStatus>> reportRead(MessageStatus status) {
        return MessageApi.reportRead(status);
    }

    public Observable<Boolean> saveRead(final MessageStatus status) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Emits false for a null id or an id already read, and true when the id was newly
                // stored.
                return markRead(status.getMsgId());
            }
        });
    }

    private synchronized boolean markRead(String msgId) {
        if (msgId == null || !readIds.add(msgId)) {
            return false;
        }
        // A fresh copy is stored so that the preferences never hold the live set.
        prefs.edit().putStringSet(KEY_READ_IDS, new HashSet<>(readIds)).apply();
        return true;
    }
}

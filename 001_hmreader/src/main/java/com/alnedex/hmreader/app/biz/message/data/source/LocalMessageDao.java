/*
 * Stores each message type as one JSON string in private preferences. The string is parsed in full
 * on every read and rewritten in full on every save. The lazily created singleton's read and save
 * are synchronized, so within the process one merge cannot interleave with another read or save.
 */
package com.alnedex.hmreader.app.biz.message.data.source;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.IflyApplication;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Messages kept on the device, one JSON list per message type, newest first, at most 100.
 */
public class LocalMessageDao {

    private static final int MAX_MESSAGES = 100;

    private static LocalMessageDao instance;

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private LocalMessageDao() {
        prefs = IflyApplication.getApp().getSharedPreferences("lib_biz_message_local", Context.MODE_PRIVATE);
    }

    public static synchronized LocalMessageDao getInstance() {
        if (instance == null) {
            instance = new LocalMessageDao();
        }
        return instance;
    }

    /**
     * Deferred: the preferences are read when the Observable is subscribed, not when this method
     * is called.
     */
    public Observable<DTO<List<Message>>> queryMessages(final int msgType) {
        return Observable.fromCallable(new Callable<DTO<List<Message>>>() {
            @Override
            public DTO<List<Message>> call() throws Exception {
                DTO<List<Message>> dto = new DTO<>();
                dto.data = getMessages(msgType);
                return dto;
            }
        });
    }

    public synchronized List<Message> getMessages(int msgType) {
        String json = prefs.getString(key(msgType), null);
        List<Message> messages = json == null ? null : gson.<List<Message>>fromJson(json, new TypeToken<List<Message>>() {
        }.getType());
        // A missing key or a stored JSON null gives a new empty list, never null.
        return messages != null ? messages : new ArrayList<Message>();
    }

    /**
     * Adds the messages to the stored ones; a message already stored (same msgId) is replaced.
     */
    public synchronized void saveMessages(int msgType, List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // A LinkedHashMap keyed by msgId lets incoming messages overwrite stored ones. Messages
        // without an id all share the null key, so only the last of them is kept.
        Map<String, Message> byId = new LinkedHashMap<>();
        for (Message message : getMessages(msgType)) {
            byId.put(message.msgId, message);
        }
        for (Message message : messages) {
            byId.put(message.msgId, message);
        }
        List<Message> all = new ArrayList<>(byId.values());
        // Sorts by sendTime, newest first, so the trim below drops the oldest messages.
        Collections.sort(all, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return Long.compare(b.sendTime, a.sendTime);
            }
        });
        // For example, 98 stored plus 5 new ids gives 103, and the three oldest are dropped. The
        // copy separates the list from the subList view before it is serialised.
        if (all.size() > MAX_MESSAGES) {
            all = new ArrayList<>(all.subList(0, MAX_MESSAGES));
        }
        prefs.edit().putString(key(msgType), gson.toJson(all)).apply();
    }

    private static String key(int msgType) {
        return "messages_" + msgType;
    }
}

// Stand-in for the Umeng push SDK: there is no push server here. Registration succeeds with a token made on this
// device; a message that a test or a run hands to dispatchMessage/dispatchClick goes through the handlers that the
// app registered, as a pushed one would.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private String resourcePackageName;
    private boolean pushCheck;
    private int notificationPlaySound;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;
    private String registrationId;
    private long appStarts;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setResourcePackageName(String name) {
        resourcePackageName = name;
    }

    public void setPushCheck(boolean check) {
        pushCheck = check;
    }

    /**
     * Only stored here, so no notification in this stub follows it, while Umeng's agent uses it to
     * decide whether its notifications play a sound.
     */
    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void register(IUmengRegisterCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        registrationId = prefs.getString("device_token", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", registrationId).apply();
        }
        // The callback runs at once on the caller's thread, before register returns, while Umeng's
        // register calls back later from a background thread once its server answers.
        callback.onSuccess(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void onAppStart() {
        appStarts++;
    }

    /** Delivers a message as if pushed. */
    public void dispatchMessage(UMessage message) {
        if (messageHandler != null) {
            messageHandler.handleMessage(context, message);
        }
    }

    /** Delivers a tap on a pushed message's notification. */
    public void dispatchClick(UMessage message) {
        if (clickHandler != null) {
            clickHandler.dealWithCustomAction(context, message);
        }
    }
}

/*
 * Holds two unrelated helpers: the sign-in parameter map, and a SharedPreferences-backed set of
 * activity ids the user removed. saveContents writes the isShow flags into that set, and isHidden
 * reads it for each content during dispatch. Because of this, a removal survives both a reload and
 * an app restart.
 */
package com.alnedex.hmreader.app.biz.oppact.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds what the activity requests send, and keeps which activities the user has removed.
 */
public class OppActRequestBuilder {

    private static final String KEY_HIDDEN_IDS = "hidden_ids";

    /**
     * Parameters of the sign-in: the device and today's date.
     */
    public Map<String, String> build(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", IflyHelper.getDeviceId(context));
        // Eight digits, year then month then day, in the device's default time zone; a new
        // formatter is made on each call.
        params.put("date", new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
        return params;
    }

    /**
     * The content to take part in for an activity type (5 login, 7 recharge, 8 VIP order) that is
     * reached without a content of its own; the server picks the activity by type.
     */
    public static OppContent buildContent(int actType) {
        OppAct act = new OppAct();
        act.type = actType;
        // Empty title and id 0, so only the type identifies the activity to the participation
        // request.
        act.title = "";
        OppContent content = new OppContent();
        content.activity = act;
        return content;
    }

    /**
     * Stores the isShow flags, so a removed activity stays away after the next load.
     */
    public static void saveContents(List<OppContent> contents) {
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // Android forbids modifying the set returned by getStringSet, so it is copied before
        // editing.
        Set<String> hidden = new HashSet<>(prefs().getStringSet(KEY_HIDDEN_IDS, new HashSet<String>()));
        for (OppContent content : contents) {
            if (content == null || content.activity == null) {
                continue;
            }
            String id = String.valueOf(content.activity.id);
            // With ids 3 (isShow false) and 5 (isShow true), "3" is added and "5" removed; ids not
            // in this list keep their stored state.
            if (content.isShow) {
                hidden.remove(id);
            } else {
                hidden.add(id);
            }
        }
        prefs().edit().putStringSet(KEY_HIDDEN_IDS, hidden).apply();
    }

    public static boolean isHidden(OppAct act) {
        // Ids are compared as decimal strings: id 42 matches "42".
        return prefs().getStringSet(KEY_HIDDEN_IDS, new HashSet<String>()).contains(String.valueOf(act.id));
    }

    private static SharedPreferences prefs() {
        return IflyApplication.getApp().getSharedPreferences("oppact_contents", Context.MODE_PRIVATE);
    }
}

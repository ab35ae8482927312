/*
 * Fetches the experiment groups for the statistics uid over HTTP and stores each experiment name
 * with its group in a private preference file. init must run first; until it does, answers are
 * dropped and clearing does nothing. Each successful answer replaces the whole stored set, and a
 * failed request keeps the previous one.
 */
package com.alnedex.hmreader.app.biz.abtest.impl;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.statssdk.Logger;
import com.alnedex.hmreader.app.biz.abtest.IABTestModule;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Asks the server for the experiment groups of the statistics uid and keeps them (experiment
 * name to group) until cleared on exit.
 */
public class ABTestModuleImpl implements IABTestModule {

    private static final String TAG = "ABTestModule";
    private SharedPreferences prefs;

    public ABTestModuleImpl() {
    }

    @Override
    public void init(Application app) {
        // The preference file is named "abtest"; both queryABTest and clearAbTestInfo depend on it
        // being set.
        prefs = app.getSharedPreferences("abtest", Context.MODE_PRIVATE);
    }

    @Override
    public void queryABTest() {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance()
                .newRequest()
                .url(AppConfig.getAbTestUrl())
                .param("uid", Logger.getUid())
                .addCommonParams(true)
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onResponse(String raw) {
                        try {
                            // Reads the "data" object. If it is missing or is not an object, the
                            // stored groups stay untouched.
                            JSONObject groups = new JSONObject(raw).optJSONObject("data");
                            if (groups != null && prefs != null) {
                                // Clears before writing so that experiments missing from this
                                // answer are dropped. For example, stored {a:1, b:2} followed by
                                // an answer {a:2} leaves only a=2.
                                SharedPreferences.Editor editor = prefs.edit().clear();
                                Iterator<String> keys = groups.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Every value is stored as a string, whatever JSON type it
                                    // had.
                                    editor.putString(key, groups.optString(key));
                                }
                                editor.apply();
                            }
                        } catch (Exception e) {
                            // Malformed JSON lands here and is only logged, and the stored groups
                            // are kept.
                            Logging.e(TAG, "ABTEST 解析失败", e);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // A failed request is only logged; no retry is made.
                        Logging.w(TAG, "ABTEST 请求失败: " + exception.getMessage());
                    }
                }));
    }

    @Override
    public void clearAbTestInfo() {
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }
}

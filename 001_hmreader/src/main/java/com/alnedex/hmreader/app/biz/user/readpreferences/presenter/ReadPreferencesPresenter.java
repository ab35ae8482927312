/*
 * Loads the user's preference ids from the server and posts a chosen set back. The attached view
 * receives the loaded ids or an empty notice. detachView clears the view, so answers that arrive
 * after the screen is gone are dropped. save does not use the view and reports only to the
 * caller's callback.
 */
package com.alnedex.hmreader.app.biz.user.readpreferences.presenter;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.readpreferences.view.ReadPreferencesView;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.List;

/**
 * Loads and saves the user's reading preferences on the server.
 */
public class ReadPreferencesPresenter {

    private ReadPreferencesView view;

    public void attachView(ReadPreferencesView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public void load() {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/preferences"))
                .addCommonParams(true)
                .callback(new ActionCallback<List<Integer>>() {
                    @Override
                    public void onResponse(List<Integer> response) {
                        // The view may have been detached while the request was running.
                        if (view == null) {
                            return;
                        }
                        if (response == null) {
                            // A null body and a failed request both end in onPreferencesEmpty, so
                            // the view cannot tell them apart.
                            view.onPreferencesEmpty();
                        } else {
                            view.onPreferences(response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        if (view != null) {
                            view.onPreferencesEmpty();
                        }
                    }
                }));
    }

    public void save(List<Integer> preferenceIds, ActionCallback<String> callback) {
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas, with no separator before the first. For example, [10, 30]
        // gives "10,30", and an empty list sends an empty string.
        for (Integer id : preferenceIds) {
            ids.append(ids.length() == 0 ? "" : ",").append(id);
        }
        // Sent as a POST to the same path that load reads with a plain request. The caller's
        // callback gets the server's answer directly.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/preferences"))
                .addCommonParams(true)
                .param("ids", ids.toString())
                .post()
                .callback(callback));
    }
}

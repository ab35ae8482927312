/*
 * Keeps the registered views and one cached server list of positions. register either hands the
 * cache to the new view when it is less than ten minutes old or starts a load, and every
 * successful load dispatches to all registered views. dispatch filters for each view: same
 * position, activity present, isShow set, not in the removed set, endTime not passed, and for
 * popup views not already recorded.
 */
package com.alnedex.hmreader.app.biz.oppact.impl;

import android.app.Application;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.biz.oppact.IOppActModule;
import com.alnedex.hmreader.app.biz.oppact.OppActRecorder;
import com.alnedex.hmreader.app.biz.oppact.OppActView;
import com.alnedex.hmreader.app.biz.oppact.domain.Opp;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.request.OppActApi;
import com.alnedex.hmreader.app.biz.oppact.request.OppActRequestBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the activities at most every 10 minutes and gives each registered view the ones of its
 * position that are current, not removed by the user and (popups) not accepted before.
 */
public class OppActModuleImpl implements IOppActModule {

    private static final String TAG = "IOppModule";
    private static final long REFRESH_MILLIS = 10 * 60 * 1000;

    private final List<OppActView> views = new ArrayList<>();
    private List<Opp> opps;
    private long loadedAt;
    private boolean loading;

    @Override
    public void init(Application app) {
    }

    @Override
    public void register(OppActView view) {
        if (view == null) {
            return;
        }
        // Registration is by identity, so an equal but distinct view object (same class, position
        // and type) is still added.
        for (OppActView registered : views) {
            if (registered == view) {
                return;
            }
        }
        views.add(view);
        // A view added while a load is running starts no second request, because load returns
        // early; the view receives the list when that load dispatches to all views.
        if (opps != null && System.currentTimeMillis() - loadedAt < REFRESH_MILLIS) {
            dispatch(view);
        } else {
            load();
        }
    }

    @Override
    public void unregister(OppActView view) {
        Iterator<OppActView> iterator = views.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == view) {
                iterator.remove();
                view.release();
            }
        }
    }

    private void load() {
        if (loading) {
            return;
        }
        loading = true;
        OppActApi.queryOpps(new ActionCallback<List<Opp>>() {
            @Override
            public void onResponse(List<Opp> response) {
                // A null answer becomes an empty list so dispatch can iterate; views then get an
                // empty list, which canShow rejects.
                opps = response != null ? response : new ArrayList<Opp>();
                loadedAt = System.currentTimeMillis();
                Logging.d(TAG, "加载运营位成功，共" + opps.size() + "个");
                // Iterates a copy, so a view that registers or unregisters from inside setContents
                // does not disturb the loop.
                for (OppActView view : new ArrayList<>(views)) {
                    dispatch(view);
                }
            }

            @Override
            public void onFailure(IflyException exception) {
                // On failure, opps and loadedAt keep their old values, so the next register only
                // reloads if the old list is stale or was never loaded.
                Logging.e(TAG, "加载运营位失败：" + exception.getMessage());
            }

            @Override
            public void onFinish() {
                loading = false;
            }
        });
    }

    private void dispatch(OppActView view) {
        List<OppContent> contents = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Opp opp : opps) {
            if (opp == null || opp.position != view.getPosition() || opp.posContent == null) {
                continue;
            }
            for (OppContent content : opp.posContent) {
                if (content == null || content.activity == null || !content.isShow
                        || OppActRequestBuilder.isHidden(content.activity)
                        || (content.activity.endTime > 0 && content.activity.endTime < now)
                        || (view.isDialog() && OppActRecorder.getInstance().isRecorded(content.activity))) {
                    continue;
                }
                contents.add(content);
            }
        }
        view.setContents(contents);
    }
}

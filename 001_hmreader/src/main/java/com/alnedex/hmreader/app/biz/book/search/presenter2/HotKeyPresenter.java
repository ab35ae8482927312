/*
 * Requests the hot search keywords and keeps a successful result in a static cache shared by all
 * instances. Later calls answer from memory until release clears the cache. Every answer goes
 * through deliver, which passes the list to the view only if one is attached.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter2;

import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.bean.HotKeyInfo;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Loads the hot search keywords once per app run.
 */
public class HotKeyPresenter extends BasePresenter<HotKeyPresenter.HotKeyView> {

    /**
     * Null means not loaded yet. A loaded list lives for the whole process unless release is
     * called.
     */
    private static List<HotKeyInfo> cachedHotKeys;

    public void loadHotKeys() {
        // A cached result is delivered synchronously, before loadHotKeys returns.
        if (cachedHotKeys != null) {
            deliver(cachedHotKeys);
            return;
        }
        BookApi.<List<HotKeyInfo>>request("api/search/hotkeys", false, new TypeToken<List<HotKeyInfo>>() {
        }.getType()).subscribe(new Consumer<DTO<List<HotKeyInfo>>>() {
            @Override
            public void accept(DTO<List<HotKeyInfo>> dto) throws Exception {
                // Only a successful, non-null list is cached, so an unsuccessful response is
                // requested again on the next call.
                if (dto.success() && dto.data != null) {
                    cachedHotKeys = dto.data;
                }
                // The view is told even when the response is unsuccessful, possibly with a null
                // list then.
                deliver(dto.data);
            }
        }, RxUtils.noThrow());
    }

    private void deliver(List<HotKeyInfo> hotKeys) {
        HotKeyView view = getView();
        if (view != null) {
            view.onHotKeysLoaded(hotKeys);
        }
    }

    /**
     * Drops the cached keywords, so the next search screen asks again.
     */
    public static void release() {
        // Only affects later calls. A view that already received the list keeps it.
        cachedHotKeys = null;
    }

    public interface HotKeyView {
        void onHotKeysLoaded(List<HotKeyInfo> list);
    }
}

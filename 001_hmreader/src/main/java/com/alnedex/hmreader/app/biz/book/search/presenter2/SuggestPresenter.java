/*
 * Fetches search suggestions for the text being typed and passes them to the attached view.
 * currentKey holds the latest text asked for. Every answer is delivered under the text it was
 * asked for and dropped unless that text is still the latest, so a slow answer cannot overwrite
 * the suggestions for newer text.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter2;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.bean.SuggestInfo;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Loads search suggestions for the typed text; answers for an older text are dropped.
 */
public class SuggestPresenter extends BasePresenter<SuggestPresenter.SuggestView> {

    private String currentKey;

    public void loadSuggestions(final String key) {
        // Set before anything else, so any answer still pending for earlier text is dropped from
        // here on.
        currentKey = key;
        // Blank text gets an empty list at once, without a request.
        if (StringUtils.isBlank(key)) {
            deliver(key, new ArrayList<SuggestInfo>());
            return;
        }
        // The server gets the trimmed text, but the answer is matched on the untrimmed key.
        BookApi.<List<SuggestInfo>>request("api/search/suggest", false, new TypeToken<List<SuggestInfo>>() {
        }.getType(), "keyword", key.trim()).subscribe(new Consumer<DTO<List<SuggestInfo>>>() {
            @Override
            public void accept(DTO<List<SuggestInfo>> dto) throws Exception {
                // dto.data is passed on as it stands, whether or not the request succeeded.
                deliver(key, dto.data);
            }
        }, RxUtils.noThrow());
    }

    private void deliver(String key, List<SuggestInfo> list) {
        SuggestView view = getView();
        if (view != null && TextUtils.equals(key, currentKey)) {
            view.onSuggestsLoaded(list);
        }
    }

    public interface SuggestView {
        void onSuggestsLoaded(List<SuggestInfo> suggestInfos);
    }
}

/*
 * Supplies the web search engines. fetchSearchEngines returns the server request for them,
 * getDefaultSearchEngines builds two engines in code for when the server has none, and loadIcon
 * shows an engine's icon. Each built-in engine has a URL template with a {keyword} placeholder, a
 * home domain and one regex that recognises its result URLs.
 */
package com.alnedex.hmreader.app.biz.book.search.website;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The web search engines: from the server, with built-in ones when it has none.
 */
public class SearchEngineRepository {

    public static Observable<DTO<List<SearchEngine>>> fetchSearchEngines() {
        // Only the request is returned; the caller subscribes to it and decides when to fall back
        // to the defaults.
        return BookApi.request("api/search/engines", false, new TypeToken<List<SearchEngine>>() {
        }.getType());
    }

    public static List<SearchEngine> getDefaultSearchEngines() {
        // A new list is built on each call, so callers may change it freely.
        List<SearchEngine> engines = new ArrayList<>();
        engines.add(create("1", "百度", "https://m.baidu.com/s?word={keyword}", "https://m.baidu.com",
                "^https?://(m|www)\\.baidu\\.com/s\\?"));
        engines.add(create("2", "必应", "https://cn.bing.com/search?q={keyword}", "https://cn.bing.com",
                "^https?://cn\\.bing\\.com/search\\?"));
        return engines;
    }

    private static SearchEngine create(String id, String name, String urlPattern, String domain, String urlRegex) {
        SearchEngine engine = new SearchEngine();
        engine.id = id;
        engine.name = name;
        engine.urlPattern = urlPattern;
        engine.domain = domain;
        engine.urlRegex = new String[]{urlRegex};
        engine.status = "1";
        // Built-in engines name one of the app's drawables as their icon, which loadIcon reads.
        engine.iconType = SearchEngine.ICON_TYPE_RES;
        engine.icon = "ic_search_engine";
        return engine;
    }

    /**
     * Shows the engine's icon: a drawable of the app by name, or an image from the net.
     */
    public static void loadIcon(WeakReference<ImageView> imageRef, SearchEngine engine) {
        // The view is held weakly, so a pending call does not keep a closed screen alive; a
        // collected view or a null engine does nothing.
        ImageView imageView = imageRef.get();
        if (imageView == null || engine == null) {
            return;
        }
        if (engine.iconType == SearchEngine.ICON_TYPE_RES) {
            int resId = imageView.getResources().getIdentifier(engine.icon, "drawable", imageView.getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and the view is then left as
            // it was.
            if (resId != 0) {
                imageView.setImageResource(resId);
            }
        } else if (engine.icon != null) {
            // Any other icon type treats icon as an image address; a null icon leaves the view
            // unchanged.
            Glide.with(imageView.getContext()).load(engine.icon).into(imageView);
        }
    }
}

/*
 * Loads and refreshes the website matching rules used by web search. fetchRules builds a
 * WebMatcherWrapper from the downloaded rule JSON kept in ConfigPrefs. When that yields no rules,
 * it uses the bundled raw resource instead, and after the first build it replays the cached
 * wrapper. updateRules asks the server for the config file URL and downloads the rule JSON unless
 * ConfigPrefs.isSearchRuleUrl accepts that URL. It then saves the JSON to ConfigPrefs. The cached
 * wrapper is never rebuilt, so saved rules take effect only while cachedWrapper is still empty,
 * for example in a new process.
 */
package com.alnedex.hmreader.app.biz.book.search.website;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.iflytek.lab.util.FileUtils;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.WebBookSite;
import com.alnedex.hmreader.app.biz.book.bean.model.WebsiteMatcher;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.RequestFactory;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.domain.ConfigFileInfo;
import com.alnedex.hmreader.app.biz.config.ConfigPrefs;
import com.alnedex.hmreader.app.biz.update.repository.remote.AppApi;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.app.rx.RequestObservable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * des   : 网站匹配规则的加载与更新
 */
public class WebsiteRuleManager {

    /**
     * Set once inside the synchronized block and never cleared in this class. volatile lets the
     * unlocked first check see a fully built wrapper.
     */
    private static volatile WebMatcherWrapper cachedWrapper;

    /**
     * 解析本地的配置规则
     */
    public static Observable<DTO<WebMatcherWrapper>> fetchRules() {
        return Observable.create(new ObservableOnSubscribe<DTO<WebMatcherWrapper>>() {
            @Override
            public void subscribe(ObservableEmitter<DTO<WebMatcherWrapper>> emitter) throws Exception {
                // Double-checked locking: once the cache is filled, the fast path skips the lock.
                // The second check under the lock keeps two first subscribers from both parsing.
                if (cachedWrapper != null) {
                    RxUtils.onNextAndComplete(emitter, DTO.success(cachedWrapper));
                } else {
                    synchronized (WebsiteRuleManager.class) {
                        if (cachedWrapper != null) {
                            RxUtils.onNextAndComplete(emitter, DTO.success(cachedWrapper));
                        } else {
                            // Records whether the rules came from the raw resource rather than
                            // from a download.
                            boolean bundle = false;
                            List<WebsiteMatcher> rules = parseRules(ConfigPrefs.getWebSearchRuleConfig());
                            if (ListUtils.isEmpty(rules)) {
                                // 没有下载过的规则时使用内置规则
                                rules = parseRules(FileUtils.readResSilent(HMApp.getApp(), R.raw.rule_config));
                                bundle = true;
                            }
                            // The DTO is built with code 0 and its data is set directly, whereas
                            // the cached paths use DTO.success.
                            DTO<WebMatcherWrapper> data = new DTO<>(0);
                            cachedWrapper = new WebMatcherWrapper(rules, bundle);
                            data.data = cachedWrapper;
                            RxUtils.onNextAndComplete(emitter, data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null for blank or unparseable JSON or an empty list, so callers need only one
     * emptiness check.
     */
    private static List<WebsiteMatcher> parseRules(String sitesJson) {
        if (StringUtils.isBlank(sitesJson)) {
            return null;
        }
        List<WebBookSite> bookSiteList;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // WebBookSite objects rather than maps.
            bookSiteList = new Gson().fromJson(sitesJson, new TypeToken<List<WebBookSite>>() {
            }.getType());
        } catch (JsonParseException e) {
            return null;
        }
        if (ListUtils.isEmpty(bookSiteList)) {
            return null;
        }
        // One matcher per site, in the same order as the JSON array.
        List<WebsiteMatcher> matchers = new ArrayList<>(bookSiteList.size());
        for (WebBookSite bookSite : bookSiteList) {
            matchers.add(new WebsiteMatcher(bookSite));
        }
        return matchers;
    }

    /**
     * 更新网站规则
     */
    @SuppressLint("CheckResult")
    public static void updateRules() {
        Logging.d("WebSitesManager", "开始从服务端请求规则");
        // Only the rule download is explicitly moved to the io scheduler; getConfigFile runs
        // wherever AppApi schedules it.
        AppApi.getConfigFile(1, null).flatMap(new Function<ApiResult<ConfigFileInfo>, ObservableSource<ApiResult<String>>>() {
            @Override
            public ObservableSource<ApiResult<String>> apply(ApiResult<ConfigFileInfo> response) throws Exception {
                return requestRules(response);
            }

            public ObservableSource<ApiResult<String>> requestRules(ApiResult<ConfigFileInfo> response) throws Exception {
                // A response with no data is handled the same as a blank URL.
                String downloadUrl = response.data == null ? null : response.data.url;
                // Blank URLs, and URLs that ConfigPrefs.isSearchRuleUrl accepts, skip the
                // download. An ApiResult built locally with code 3 is emitted instead, and the
                // subscriber saves only when a result reports success and has a non-blank tag.
                if (StringUtils.isBlank(downloadUrl) || ConfigPrefs.isSearchRuleUrl(downloadUrl)) {
                    return Observable.just(new ApiResult(3));
                } else {
                    // The URL is also given as the last constructor argument; onRulesLoaded reads
                    // the URL to save from response.tag.
                    return new RequestObservable<>(downloadUrl, RequestFactory.getInstance(), RequestObservable.defaultConverter(), downloadUrl)
                            .subscribeOn(Schedulers.io());
                }
            }
        }).subscribe(new Consumer<ApiResult<String>>() {
                   @Override
                   public void accept(ApiResult<String> response) throws Exception {
                       onRulesLoaded(response);
                   }

                   public void onRulesLoaded(ApiResult<String> response) throws Exception {
                       if (response.success()) {
                           String url = (String) response.tag;
                           if (!StringUtils.isBlank(url)) {
                               Logging.d("WebSitesManager", "把规则保存到本地：");
                               // The rule text is saved together with its source URL;
                               // cachedWrapper is left as it is.
                               ConfigPrefs.saveWebSearchRuleConfig(url, response.data);
                           }
                       }
                   }
               }
                , RxUtils.noThrow()
        );
    }
}

/*
 * Drives a WebView showing search results and turns each loaded page into a parsed HMWebPage for
 * the screen. Progress reaching 100, page finish, DOM content loaded and a changed URL during
 * resource loads all ask the HTML bridge for the page source. Extracted HTML that differs from the
 * last parse is cached and parsed on a single background thread, then stored as currentPage on the
 * main thread and reported through the callback. The loadSucceeded flag is reset to true by every
 * navigation action and set false by main-frame errors; onPageFinished reads it to choose between
 * showing an error and extracting HTML. A second bridge only forwards HTML to htmlCallback on
 * request.
 */
package com.alnedex.hmreader.app.biz.book.search.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.widget.ProgressWebView;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.SearchEngine;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.catalog2.web.BaseWebClient;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/***
 * 网络搜索结果网页视图
 */
public class WebSearchResultClient extends BaseWebClient implements ProgressWebView.IOnReceivedPageInfoListener, DOMContentLoadedTool.DomLoadedCallback {

    /**
     * Created on the first received title and reused; it is installed again on every title.
     */
    private DOMContentLoadedTool domLoadedTool;
    /**
     * Bridge "HM_HtmlBridge", whose results feed parsePage.
     */
    private ExtractHTMLTool htmlTool;
    /**
     * A separate bridge name keeps its results away from parsing, so they reach only htmlCallback.
     */
    private ExtractHTMLTool legacyHtmlTool;
    /**
     * Set by the matcher callback; pages parsed before that callback fires get null.
     */
    public WebMatcherWrapper matcherWrapper;
    /**
     * Read only in applyPage, where it is passed to dispatchPageState to compute the parse flags.
     */
    public boolean fromNavigation;
    public ExtractHTMLTool.HtmlExtractCallback htmlCallback;

    /**
     * Starts true, so the first onPageFinished extracts HTML unless an error arrives before it.
     */
    private boolean loadSucceeded = true;
    private MatcherPresenter matcherPresenter;
    private WebSearchResultCallback viewCallback;
    private View rootView;
    private List<SearchEngine> searchEngines;
    /**
     * The last parsed page, or null after a failed parse; it is also the reference for skipping
     * duplicate extractions.
     */
    private HMWebPage currentPage;
    private Context context;

    public WebSearchResultClient(Context context, WebView view, View rootView, WebSearchResultCallback callback) {
        this.context = context;
        this.rootView = rootView;
        // webView must be assigned before createHtmlTools, because both tools are built around it.
        this.webView = view;
        this.viewCallback = callback;

        createHtmlTools();
        createMatcherPresenter();

        // Starts loading the matcher that parsePage later passes to HMWebPage.parse.
        matcherPresenter.loadMatcher();
    }

    public void setSearchEngines(List<SearchEngine> engines) {
        this.searchEngines = engines;
    }

    private void installDomLoadedTool() {
        if (domLoadedTool == null) {
            domLoadedTool = new DOMContentLoadedTool();
        }
        // Installs on each call with this client as the callback, so onDomContentLoaded runs for
        // later pages as well.
        domLoadedTool.install(webView, this);
    }

    @Override
    public void onDomContentLoaded(WebView webView) {
        Logging.d("WebSearchResultClient", "onWebViewDomLoaded->queryHtml");
        htmlTool.queryHtml(webView.getUrl());
    }

    private void createHtmlTools() {
        if (htmlTool == null) {
            htmlTool = new ExtractHTMLTool(webView, "HM_HtmlBridge", new ExtractHTMLTool.HtmlExtractCallback() {
                @Override
                public void onHtmlExtracted(String html, String url) {
                    // Extractions without a URL are dropped.
                    if (url != null) {
                        HMWebPage currentPage = WebSearchResultClient.this.currentPage;
                        if (currentPage != null) {
                            String existUrl = currentPage.mUrl;
                            // Several triggers fire for one load. An identical URL and HTML pair
                            // skips the background parse and the repeated callbacks.
                            if (TextUtils.equals(html, currentPage.mHtml) && TextUtils.equals(url, existUrl)) {
                                Logging.d("WebSearchResultClient", "URL和HTML都相同，无需重新解析");
                                return;
                            }
                        }
                        parsePage(WebSearchResultClient.this.matcherWrapper, url, html);
                    }
                }
            });
        }

        if (legacyHtmlTool == null) {
            legacyHtmlTool = new ExtractHTMLTool(webView, "HM_HtmlBridge2", new ExtractHTMLTool.HtmlExtractCallback() {
                @Override
                public void onHtmlExtracted(String html, String url) {
                    if (htmlCallback != null) {
                        htmlCallback.onHtmlExtracted(html, url);
                    }
                }
            });
        }

    }

    public void queryLegacyHtml() {
        // The result goes to htmlCallback and is dropped if that is null.
        legacyHtmlTool.queryHtml(webView.getUrl());
    }

    public void loadPage(String url) {
        webView.loadUrl(url);
        if (viewCallback != null) {
            // The requested URL stands in as the title until onReceivedTitle supplies the real
            // one.
            viewCallback.onTitleChanged(url, null);
        }
        if (viewCallback != null) {
            viewCallback.onLoadErrorChanged(false);
        }
        // Clears any failure from the previous page so the coming onPageFinished is treated as a
        // success.
        loadSucceeded = true;
    }

    /***
     * 后退
     */
    public void goBack() {
        webView.goBack();
        if (viewCallback != null) {
            // canGoBack is read right after goBack and may still reflect the old history position.
            viewCallback.onCanGoBackChanged(webView != null && webView.canGoBack());
            viewCallback.onLoadErrorChanged(false);
        }
        loadSucceeded = true;
    }

    /***
     * 重新加载
     */
    public void reload() {
        webView.reload();
        if (viewCallback != null) {
            viewCallback.onLoadErrorChanged(false);
        }
        loadSucceeded = true;
    }

    /***
     * 解析页面
     */
    private void parsePage(final WebMatcherWrapper matcherWrapper, final String url, final String html) {
        // Schedulers.single runs parses one after another in request order, so results are applied
        // in that order.
        Observable.create(new ObservableOnSubscribe<DTO<HMWebPage>>() {
            @Override
            public void subscribe(ObservableEmitter<DTO<HMWebPage>> emitter) throws Exception {
                try {
                    if (StringUtils.isNotBlank(html)) {
                        // Non-blank HTML is cached under its URL before parsing.
                        BookApi.cacheHtml(url, html);
                    }
                    RxUtils.onNextAndComplete(emitter, DTO.success(HMWebPage.parse(matcherWrapper, url, html)));
                } catch (Throwable e) {
                    // A parse failure becomes a DTO built with code 3 instead of an error, so
                    // applyPage still runs with that DTO's data.
                    RxUtils.onNextAndComplete(emitter, new DTO<HMWebPage>(3));
                }
            }
        }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DTO<HMWebPage>>() {
            @Override
            public void accept(DTO<HMWebPage> dto) throws Exception {
                applyPage(dto.data);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Stream errors clear the current page.
                applyPage(null);
            }
        });
    }

    private void applyPage(HMWebPage hmWebPage) {
        // currentPage is replaced even with null, which also clears the duplicate check so the
        // next extraction parses again.
        this.currentPage = hmWebPage;
        if (viewCallback != null) {
            // Callbacks run in a fixed order: parse flags, then back-button state, then the parsed
            // page.
            SearchResultHelper.dispatchPageState(fromNavigation, this.currentPage, searchEngines, viewCallback);
            viewCallback.onCanGoBackChanged(webView != null && webView.canGoBack());
            viewCallback.onPageParsed(this.currentPage);
        }
    }


    private void createMatcherPresenter() {
        if (matcherPresenter == null) {
            matcherPresenter = new MatcherPresenter();
            matcherPresenter.attachView(new MatcherPresenter.MatcherCallback() {
                @Override
                public void onMatcherLoaded(WebMatcherWrapper wrapper) {
                    matcherWrapper = wrapper;
                }
            });
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        // Runs for every subresource, so the title shown follows the WebView's current URL and
        // title as they change.
        String currentUrl = webView.getUrl();
        if (viewCallback != null) {
            String currentTitle = webView.getTitle();
            viewCallback.onTitleChanged(currentUrl, currentTitle);
        }
        // A URL that differs from the last parsed page triggers a new extraction without waiting
        // for onPageFinished. This happens only once some page has been parsed.
        if (currentPage != null && !TextUtils.equals(currentPage.mUrl, currentUrl)) {
            Logging.d("WebSearchResultClient", "onLoadResource->queryHtml");
            htmlTool.queryHtml(currentUrl);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Logging.d("WebSearchResultClient", "onPageFinished: " + loadSucceeded);
        // After a failure, the error state is shown and no HTML is extracted or checked.
        if (!loadSucceeded) {
            if (viewCallback != null) {
                viewCallback.onLoadErrorChanged(true);
            }
        } else {
            if (viewCallback != null) {
                viewCallback.onLoadErrorChanged(false);
            }
            Logging.d("WebSearchResultClient", "onPageFinished->queryHtml");
            htmlTool.queryHtml(url);
            // Posted through Dispatch, so onPageReady and the back state run after the rest of
            // this method.
            Dispatch.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (viewCallback != null) {
                        viewCallback.onPageReady();
                        viewCallback.onCanGoBackChanged(webView != null && webView.canGoBack());
                    }
                }
            });
            // Whether the finished URL is a known search result page is reported separately from
            // the parse flags.
            boolean isSearchResult = SearchEngine.isSearchResult(url, this.searchEngines);
            if (viewCallback != null) {
                viewCallback.onSearchResultChecked(url, isSearchResult);
            }
        }
        // Automatic image loading is switched on once any page finishes, failed or not.
        if (!webView.getSettings().getLoadsImagesAutomatically()) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
    }

    public HMWebPage getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        // Only full progress triggers an extraction; intermediate values are ignored.
        if (newProgress == 100) {
            Logging.d("WebSearchResultClient", "onProgressChanged->queryHtml");
            this.htmlTool.queryHtml(webView.getUrl());
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (viewCallback != null) {
            String currentUrl = view.getUrl();
            viewCallback.onTitleChanged(currentUrl, title);
        }
        // Each received title reinstalls the DOM-loaded hook.
        installDomLoadedTool();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (viewCallback != null) {
            viewCallback.onLoadErrorChanged(true);
        }
        // Marks the load failed, so onPageFinished shows the error instead of extracting HTML.
        loadSucceeded = false;
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures count; broken subresources leave the page state alone.
        if (request.isForMainFrame()) {
            if (viewCallback != null) {
                viewCallback.onLoadErrorChanged(true);
            }
            loadSucceeded = false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        Logging.d("WebSearchResultClient", "shouldOverrideUrlLoading: " + url);
        // interceptUrl comes from the base client; when it takes the URL, the WebView does not
        // load it.
        if (interceptUrl(webview, url)) {
            //true为拦截出处理，false为应用的代理不处理
            return true;
        } else {
            if (viewCallback != null) {
                viewCallback.onLoadErrorChanged(false);
            }
            // A navigation the WebView will load starts with a clean error state.
            loadSucceeded = true;
            return super.shouldOverrideUrlLoading(webview, url);
        }
    }

    /**
     * Icons and touch icons are ignored.
     */
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {

    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {

    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected View getRootView() {
        return rootView;
    }

    public interface WebSearchResultCallback {
        void onPageParsed(HMWebPage webPage);

        void onLoadErrorChanged(boolean loadError);

        void onSearchResultChecked(String url, boolean isSearchResult);

        void onParseResult(boolean showed, boolean canReadBook);

        void onPageReady();

        void onTitleChanged(String currentUrl, String currentTitle);

        void onCanGoBackChanged(boolean canGoBack);
    }
}

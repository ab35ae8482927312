/*
 * Wraps the server's callback requests and plain page fetches as single-item observables. request
 * builds an HttpRequestBuilder call per subscription and emits exactly one DTO, a success or an
 * error type from toErrorType. fetchPage fetches a url's html through RequestFactory on an io
 * thread, with a 10-entry LRU html cache that cacheHtml also fills from outside. Error types: 0 is
 * success, ERROR_SERVER is 1, ERROR_NETWORK is 2.
 */
package com.alnedex.hmreader.app.biz.book.catalog2.repository.remote;

import android.util.LruCache;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.RequestFactory;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

/**
 * The book server's requests, and the fetching of third-party web pages for web books. Every
 * request runs through HttpClientHolder; the answer comes on the main thread.
 */
public class BookApi {

    /**
     * Callers compare DTO and ApiResult error types against these. Error type 3 is used by
     * CatalogRepository for results with no content.
     */
    public static final int ERROR_SERVER = 1;
    public static final int ERROR_NETWORK = 2;

    /** html of web pages seen lately, by url: a page shown in the browser is not fetched again */
    private static final LruCache<String, String> HTML_CACHE = new LruCache<>(10);

    /**
     * Requests a server path with the common parameters and the given name/value pairs; the
     * "data" of the answer is parsed into type. Emits one DTO: data on success, else error type
     * ERROR_NETWORK or ERROR_SERVER.
     */
    public static <T> Observable<DTO<T>> request(final String path, final boolean post, final Type type, final Object... params) {
        // Nothing is sent until subscription, and every subscription sends the request again.
        return Observable.create(new ObservableOnSubscribe<DTO<T>>() {
            @Override
            public void subscribe(final ObservableEmitter<DTO<T>> emitter) throws Exception {
                HttpRequestBuilder.HttpRequest request = HttpRequestBuilder.getInstance().newRequest()
                        .url(AppConfig.getUrl(path)).addCommonParams(true).responseType(type);
                // Parameters come as name/value pairs; an odd last element is skipped: ("bookId",
                // id, "x") sends only bookId.
                for (int i = 0; i + 1 < params.length; i += 2) {
                    request.param(String.valueOf(params[i]), params[i + 1]);
                }
                if (post) {
                    request.post();
                }
                request.callback(new ActionCallback<T>() {
                    @Override
                    public void onResponse(T response) {
                        // Either callback emits one item and completes, so the observable never
                        // signals an error.
                        emitter.onNext(DTO.success(response));
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        emitter.onNext(new DTO<T>(toErrorType(exception)));
                        emitter.onComplete();
                    }
                });
                HttpClientHolder.getInstance().execute(request);
            }
        });
    }

    public static int toErrorType(IflyException exception) {
        // Only the holder's network error code maps to ERROR_NETWORK; a null exception or any
        // other code maps to ERROR_SERVER.
        return exception != null && HttpClientHolder.ERROR_NETWORK.equals(exception.getCode()) ? ERROR_NETWORK : ERROR_SERVER;
    }

    /**
     * The html of a web page: from the cache when the page was seen lately, else fetched (on an
     * io thread; the result comes on that thread).
     */
    public static Observable<ApiResult<String>> fetchPage(final String url, final Object tag) {
        return Observable.fromCallable(new Callable<ApiResult<String>>() {
            @Override
            public ApiResult<String> call() throws Exception {
                // A blank url fails as ERROR_SERVER without a request.
                if (StringUtils.isBlank(url)) {
                    return result(ERROR_SERVER, null, tag);
                }
                String html = HTML_CACHE.get(url);
                // A cache hit is a success with no network access.
                if (html != null) {
                    return result(0, html, tag);
                }
                try {
                    html = RequestFactory.getInstance().execute(url);
                } catch (IOException e) {
                    Logging.d("BookApi", "网页获取失败: " + url);
                    // Any IOException, including an HTTP error status from RequestFactory, is
                    // reported as ERROR_NETWORK.
                    return result(ERROR_NETWORK, null, tag);
                }
                // cacheHtml skips blank html, so a blank page is fetched again next time.
                cacheHtml(url, html);
                return result(0, html, tag);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * errorType 0 marks success; the tag is passed back unchanged so the caller can match results
     * to requests.
     */
    private static ApiResult<String> result(int errorType, String data, Object tag) {
        ApiResult<String> result = new ApiResult<>(errorType);
        result.data = data;
        result.tag = tag;
        return result;
    }

    public static void cacheHtml(String url, String html) {
        if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(html)) {
            HTML_CACHE.put(url, html);
        }
    }

    /**
     * Drops the cached pages when the app leaves.
     */
    public static void release() {
        // Only the html cache is cleared; requests already running are not affected.
        HTML_CACHE.evictAll();
    }
}

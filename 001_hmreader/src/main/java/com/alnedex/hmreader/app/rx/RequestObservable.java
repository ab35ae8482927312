/*
 * Runs one blocking GET through a RequestFactory for each subscriber and turns every outcome into
 * a single ApiResult. A failed request therefore reaches subscribers as an item, not through
 * onError.
 */
package com.alnedex.hmreader.app.rx;

import com.alnedex.hmreader.app.biz.book.catalog2.repository.RequestFactory;

import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * An Observable that GETs a url when subscribed and emits one {@link ApiResult} with the converted
 * body (error type 2 on a network error, 1 when the body can't be converted). Runs on the
 * subscribing thread.
 */
public class RequestObservable<T> extends Observable<ApiResult<T>> {

    /**
     * Turns a response body into the result's data.
     */
    public interface Converter<T> {
        T convert(String body) throws Exception;
    }

    private final String url;
    private final RequestFactory factory;
    private final Converter<T> converter;
    private final Object tag;

    public RequestObservable(String url, RequestFactory factory, Converter<T> converter, Object tag) {
        this.url = url;
        this.factory = factory;
        this.converter = converter;
        this.tag = tag;
    }

    /**
     * Keeps the body as it is.
     */
    public static Converter<String> defaultConverter() {
        return new Converter<String>() {
            @Override
            public String convert(String body) {
                return body;
            }
        };
    }

    @Override
    protected void subscribeActual(Observer<? super ApiResult<T>> observer) {
        // fromCallable calls request again on every subscription, emits its result once, and then
        // completes.
        Observable.fromCallable(new Callable<ApiResult<T>>() {
            @Override
            public ApiResult<T> call() {
                return request();
            }
        }).subscribe(observer);
    }

    private ApiResult<T> request() {
        ApiResult<T> result;
        try {
            String body = factory.execute(url);
            T data = converter.convert(body);
            result = new ApiResult<>(0);
            result.data = data;
        } catch (IOException e) {
            result = new ApiResult<>(2);
        } catch (Exception e) {
            result = new ApiResult<>(1);
        }
        // The tag is copied on every path, so callers can match failures to their requests as well
        // as successes.
        result.tag = tag;
        return result;
    }
}

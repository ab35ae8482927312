/*
 * Builds HTTP requests for the message list and the read report, and adapts their callback result
 * into a single-item Observable that wraps the response in a DTO. Each request is built when its
 * method is called but sent only when the Observable is subscribed.
 */
package com.alnedex.hmreader.app.biz.message.data.source;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.bean.MessageStatus;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * The message centre's server requests, as Observables that answer on the main thread.
 */
public class MessageApi {

    /**
     * GET api/message/list: one page of the user's messages, newest first.
     */
    public static Observable<DTO<List<Message>>> queryMessages(int msgType, int page, int rows) {
        // page and rows are passed as given; MessageRepository uses page 1 and 10 rows for a
        // refresh.
        HttpRequestBuilder.HttpRequest request = HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/message/list"))
                .param("msgType", msgType)
                .param("page", page)
                .param("rows", rows)
                .addCommonParams(true);
        return call(request, new TypeToken<List<Message>>() {
        }.getType());
    }

    /**
     * POST api/message/read: reports one message as read.
     */
    public static Observable<DTO<MessageStatus>> reportRead(MessageStatus status) {
        HttpRequestBuilder.HttpRequest request = HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/message/read"))
                .param("msgId", status.getMsgId())
                .addCommonParams(true)
                .post();
        return call(request, MessageStatus.class);
    }

    /**
     * type selects what the response body is parsed into, such as a list of Message or one
     * MessageStatus.
     */
    private static <T> Observable<DTO<T>> call(final HttpRequestBuilder.HttpRequest request, final Type type) {
        return Observable.create(new ObservableOnSubscribe<DTO<T>>() {
            @Override
            public void subscribe(final ObservableEmitter<DTO<T>> emitter) throws Exception {
                request.responseType(type).callback(new ActionCallback<T>() {
                    @Override
                    public void onResponse(T response) {
                        DTO<T> dto = new DTO<>();
                        dto.data = response;
                        // One item and then completion: each subscription sends the request once
                        // and emits at most one DTO.
                        emitter.onNext(dto);
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        // tryOnError drops the error instead of raising it globally when the
                        // subscriber has already gone.
                        emitter.tryOnError(exception);
                    }
                });
                // Sending comes last, after the callback has been attached to the request.
                HttpClientHolder.getInstance().execute(request);
            }
        });
    }
}

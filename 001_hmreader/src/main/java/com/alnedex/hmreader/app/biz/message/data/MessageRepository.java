/*
 * Wraps the server message requests so that each emitted page is merged into the local store as it
 * passes through. refreshMessages also attaches the newest locally stored message from before the
 * request.
 */
package com.alnedex.hmreader.app.biz.message.data;

import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.message.data.source.LocalMessageDao;
import com.alnedex.hmreader.app.biz.message.data.source.MessageApi;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * Messages from the server; every page fetched is also stored on the device.
 */
public class MessageRepository {

    private static final int ROWS_PER_PAGE = 10;

    /**
     * Page 1 again. dto.tag is the newest message known before this refresh, where the user
     * stopped reading last time.
     */
    public Observable<DTO<List<Message>>> refreshMessages(final int msgType) {
        // Read before the request, so the page saved below cannot change what counts as the last
        // position. The store is kept newest first, so index 0 is the newest message.
        List<Message> known = LocalMessageDao.getInstance().getMessages(msgType);
        final Message lastPosition = known.isEmpty() ? null : known.get(0);
        return MessageApi.queryMessages(msgType, 1, ROWS_PER_PAGE).doOnNext(new Consumer<DTO<List<Message>>>() {
            @Override
            public void accept(DTO<List<Message>> dto) throws Exception {
                // Runs for each emitted page before subscribers see it. A null or empty page saves
                // nothing.
                LocalMessageDao.getInstance().saveMessages(msgType, dto.data);
                dto.tag = lastPosition;
            }
        });
    }

    public Observable<DTO<List<Message>>> fetchMessages(final int msgType, int page, int rows) {
        return MessageApi.queryMessages(msgType, page, rows).doOnNext(new Consumer<DTO<List<Message>>>() {
            @Override
            public void accept(DTO<List<Message>> dto) throws Exception {
                LocalMessageDao.getInstance().saveMessages(msgType, dto.data);
            }
        });
    }
}

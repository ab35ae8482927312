/*
 * Derives the unread summary from messages already stored on the device. refreshLatestMessages
 * asks the repository to fetch all types, and only once that succeeds rebuilds the summary from
 * the local DAO and posts it. getUnreadSummary can also be called directly and synchronously, as
 * the mine tab's provider does. A message counts when MessageVisibility accepts it and the read
 * cache has no mark for its id.
 */
package com.alnedex.hmreader.app.biz.message.presenter;

import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.message.MessageVisibility;
import com.alnedex.hmreader.app.biz.message.UnreadMessagesEvent;
import com.alnedex.hmreader.app.biz.message.data.MessageRepository;
import com.alnedex.hmreader.app.biz.message.data.source.LocalMessageDao;
import com.alnedex.hmreader.app.biz.message.data.source.MessageReadCache;
import com.alnedex.hmreader.app.biz.message.domain.UnreadBundle;

import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Counts the messages the user has not read: the visible ones on the device not marked read.
 */
public class UnreadMessagePresenter {

    private static final String TAG = "MessageModule";
    private static final int MSG_TYPE_ALL = 0;

    /**
     * Fetches the newest messages, then posts the unread summary (sticky, bus 1) for the mine
     * tab's bubble.
     */
    public void refreshLatestMessages() {
        new MessageRepository().refreshMessages(MSG_TYPE_ALL).subscribe(new Consumer<DTO<List<Message>>>() {
            @Override
            public void accept(DTO<List<Message>> dto) throws Exception {
                // The DTO's list is not used; the count is taken from the local store after the
                // fetch completes.
                UnreadBundle bundle = getUnreadSummary();
                Logging.d(TAG, "未读消息数：" + bundle.count);
                EventBusManager.postSticky(1, new UnreadMessagesEvent(bundle));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On failure nothing is posted, so subscribers keep whatever summary they last
                // received.
                Logging.e(TAG, "查询最新消息失败：" + throwable.getMessage());
            }
        });
    }

    public UnreadBundle getUnreadSummary() {
        List<Message> messages = LocalMessageDao.getInstance().getMessages(MSG_TYPE_ALL);
        int count = 0;
        Message latest = null;
        for (Message message : messages) {
            if (!MessageVisibility.isMessageVisible(message) || MessageReadCache.getInstance().isRead(message.msgId)) {
                continue;
            }
            // The summary's message is the first unread one in the DAO's order; for three unread
            // messages A, B, C it is A, with count 3.
            if (latest == null) {
                latest = message;
            }
            count++;
        }
        return new UnreadBundle(count, latest);
    }
}

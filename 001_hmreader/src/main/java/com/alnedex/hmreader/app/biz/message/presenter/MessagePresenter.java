/*
 * Loads message lists for a MessageView and records read state. Remote pages come from
 * MessageRepository and recent ones from LocalMessageDao, and both pass through the same RxJava
 * chain shape: show loading on subscribe, hide it in doFinally, turn each Message into a
 * MessageListItem with its read flag from MessageReadCache, then route the list to the view's
 * first-page, load-more, no-more or empty callbacks. Every callback fetches the view again and
 * skips work when it is null, so results arriving after the view detaches are dropped. readMessage
 * reports a read and saves it locally when the report returns no data.
 */
package com.alnedex.hmreader.app.biz.message.presenter;

import android.annotation.SuppressLint;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.bean.MessageStatus;
import com.alnedex.hmreader.app.biz.message.MessageVisibility;
import com.alnedex.hmreader.app.biz.message.data.MessageRepository;
import com.alnedex.hmreader.app.biz.message.data.source.LocalMessageDao;
import com.alnedex.hmreader.app.biz.message.data.source.MessageReadCache;
import com.alnedex.hmreader.app.biz.message.model.MessageListItem;
import com.alnedex.hmreader.app.biz.message.callback.MessageView;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import io.reactivex.functions.Action;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

public class MessagePresenter extends BasePresenter<MessageView> {

    private static final String TAG = "MessagePresenter";

    /**
     * Created once in the constructor and used by loadPage and loadMessages.
     */
    private MessageRepository messageRepository;

    public MessagePresenter() {
        super();
        messageRepository = new MessageRepository();
    }

    /**
     * Refreshes from the start and always takes the first-page branches, because it passes page 1.
     */
    public void loadPage(int msgType) {
        subscribeMessages(messageRepository.refreshMessages(msgType), 1);
    }

    /**
     * Passes offset as the page value, so the first-page branches run only when offset is 1; an
     * offset of 20, say, goes through the load-more callbacks.
     */
    public void loadMessages(int msgType, int offset, int rowsPerRequest) {
        subscribeMessages(messageRepository.fetchMessages(msgType, offset, rowsPerRequest), offset);
    }

    @SuppressLint("CheckResult")
    private void subscribeMessages(Observable<DTO<List<Message>>> observable, final int page) {
        observable.doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) throws Exception {
                MessageView messageView = getView();
                // The first-page start hook and the loading UI only appear for page 1; later pages
                // load without a spinner.
                if (messageView != null && page == 1) {
                    messageView.onLoadingFirstPageStart();
                    messageView.showLoading();
                }
            }
        }).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                MessageView messageView = getView();
                if (messageView != null) {
                    messageView.hideLoading();
                }
            }
        }).flatMap(new Function<DTO<List<Message>>, ObservableSource<List<MessageListItem>>>() {
            @Override
            public ObservableSource<List<MessageListItem>> apply(DTO<List<Message>> dto) throws Exception {
                List<Message> msgList = dto.data;
                Message lastPositionMessage = null;
                // When present, dto.tag is cast to Message and its msgId picks the one item
                // flagged as last read.
                if (dto.tag != null) {
                    lastPositionMessage = (Message) dto.tag;
                    Logging.d(TAG, "apply: lastPositionMessage=" + lastPositionMessage.msgId);
                }
                List<MessageListItem> listItems = new ArrayList<>();
                // An empty data list yields an empty item list, which the subscriber turns into
                // showEmpty on page 1 or onNoMoreData on later pages.
                if (ListUtils.isEmpty(msgList)) {
                    return Observable.just(listItems);
                }
                for (int i = 0; i < msgList.size(); i++) {
                    Message msg = msgList.get(i);
                    boolean has = MessageReadCache.getInstance().isRead(msg.msgId);
                    Logging.d(TAG, "apply: id=" + msg.msgId + "; has=" + has);
                    MessageListItem item = new MessageListItem(msg, has);
                    // Only the item whose msgId equals the tag's msgId is flagged; with no tag no
                    // item is.
                    if (lastPositionMessage != null && msg.msgId.equals(lastPositionMessage.msgId)) {
                        item.setLastRead(true);
                        Logging.d(TAG, "上次读到这里: id=" + msg.msgId + "; has=" + has);
                    }
                    // Every item is added whatever its visibility; the flag just travels with the
                    // item to the view.
                    item.visible = MessageVisibility.isMessageVisible(item.message);
                    listItems.add(item);
                }
                return Observable.just(listItems);
            }
        }).subscribe(new Consumer<List<MessageListItem>>() {
            @Override
            public void accept(List<MessageListItem> dataList) throws Exception {
                MessageView messageView = getView();
                if (messageView != null) {
                    // A non-empty page of, say, 7 items calls the success callback and then
                    // onNoMoreData; a page of 10 or more leaves further loading open.
                    if (ListUtils.isNotEmpty(dataList)) {
                        if (page == 1) {
                            messageView.onLoadFirstPageSuccess(dataList);
                        } else {
                            messageView.onLoadMoreSuccess(dataList);
                        }
                        // A short page is the last one.
                        if (dataList.size() < 10) {
                            messageView.onNoMoreData();
                        }
                    } else {
                        // An empty result shows the empty screen on page 1 but only marks the end
                        // of the list on later pages.
                        if (page == 1) {
                            messageView.showEmpty();
                        } else {
                            messageView.onNoMoreData();
                        }
                    }

                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                MessageView messageView = getView();
                if (messageView != null) {
                    // Any error, on any page, shows the empty state.
                    messageView.showEmpty();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadRecentMessages(int msgType) {
        // Loads the locally stored messages for msgType in one go, with no paging or page number.
        LocalMessageDao.getInstance().queryMessages(msgType)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        MessageView messageView = getView();
                        if (messageView != null) {
                            messageView.showLoading();
                        }
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        MessageView messageView = getView();
                        if (messageView != null) {
                            messageView.hideLoading();
                        }
                    }
                })
                .flatMap(new Function<DTO<List<Message>>, ObservableSource<List<MessageListItem>>>() {
                    @Override
                    public ObservableSource<List<MessageListItem>> apply(DTO<List<Message>> dto) throws Exception {
                        List<Message> msgList = dto.data;
                        List<MessageListItem> listItems = new ArrayList<>();
                        if (ListUtils.isEmpty(msgList)) {
                            return Observable.just(listItems);
                        }
                        for (int i = 0; i < msgList.size(); i++) {
                            Message msg = msgList.get(i);
                            boolean has = MessageReadCache.getInstance().isRead(msg.msgId);
                            MessageListItem item = new MessageListItem(msg, has);
                            // Only the first item is flagged as last read, and no visibility check
                            // runs on this path.
                            item.setLastRead(i == 0);
                            listItems.add(item);
                        }
                        return Observable.just(listItems);
                    }
                }).subscribe(new Consumer<List<MessageListItem>>() {
            @Override
            public void accept(List<MessageListItem> msgListItems) throws Exception {
                MessageView messageView = getView();
                if (messageView != null) {
                    if (ListUtils.isEmpty(msgListItems)) {
                        messageView.showEmpty();
                    } else {
                        // The whole local set arrives at once, so success is always followed by
                        // onNoMoreData.
                        messageView.onLoadFirstPageSuccess(msgListItems);
                        messageView.onNoMoreData();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                MessageView messageView = getView();
                if (messageView != null) {
                    messageView.showEmpty();
                }
            }
        });
    }


    @SuppressLint("CheckResult")
    public void readMessage(final Message message) {
        // Only the message id is set on the status that is reported.
        final MessageStatus status = new MessageStatus();
        status.setMsgId(message.getMsgId());
        MessageReadCache.getInstance().reportRead(status).subscribe(new Consumer<DTO<MessageStatus>>() {
            @Override
            public void accept(DTO<MessageStatus> messageStatusDTO) throws Exception {
                // A DTO with null data makes the status be saved through
                // MessageReadCache.saveRead; non-null data skips the local save.
                if (messageStatusDTO.data == null) {
                    MessageReadCache.getInstance().saveRead(status).subscribe();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Failures go to ExceptionHandler and the log, and nothing is saved locally on
                // this path.
                ExceptionHandler.handle(throwable);
                Logging.e(TAG, "readMessage error");
            }
        });
    }

}

/*
 * Sync starts from attachShelf, which keeps the shelf page callback, subscribes to account-change
 * events and syncs once; release undoes both. Each sync sends the ids of the Book entries on the
 * stored shelf as one comma-separated parameter. In the response callback it saves every returned
 * book not yet on the shelf, then tells the attached page whether anything was added. Visitors
 * never reach the network, because syncShelf returns before building the request.
 */
package com.alnedex.hmreader.app.biz.sync.impl;

import android.app.Application;
import android.text.TextUtils;

import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.listener.EditModeCallback;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;
import com.alnedex.hmreader.app.biz.sync.ISyncModule;
import com.alnedex.hmreader.app.event.UserChangedEvent;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs the shelf of a signed-in user with the server (api/shelf/sync): the store books of the
 * stored shelf go up, the server's shelf comes down and its books missing here go on the stored
 * shelf. It syncs when the shelf page is made, when a book goes on the shelf and when the account
 * changes. (Deletes go to the server when they are made.)
 */
public class SyncModuleImpl implements ISyncModule {

    private static final String TAG = "SyncModule";

    /**
     * The page to notify. It is null before attachShelf and after release, and it is checked on
     * each response.
     */
    private EditModeCallback shelf;

    @Override
    public void init(Application app) {
    }

    @Override
    public void attachShelf(EditModeCallback shelf) {
        this.shelf = shelf;
        // Registered here rather than in init, so account changes only trigger syncs while a shelf
        // page is attached.
        EventBusManager.register(this, 0);
        syncShelf();
    }

    @Subscribe
    public void onUserChanged(UserChangedEvent event) {
        syncShelf();
    }

    @Override
    public void syncShelf() {
        if (!AppModule.getUserModule().isLogin()) {
            return;
        }
        List<String> bookIds = new ArrayList<>();
        for (ShelfInfo info : ShelfBookRepository.getInstance().queryShelf(0)) {
            // Only Book entries count; other IBook kinds on the shelf are not sent.
            if (info.book instanceof Book) {
                bookIds.add(info.book.getBookId());
            }
        }
        // Ids a and b are sent as a,b; with no such books the parameter is the empty string.
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/shelf/sync"))
                .addCommonParams(true)
                .param("bookIds", TextUtils.join(",", bookIds))
                .post()
                .callback(new ActionCallback<List<Book>>() {
                    @Override
                    public void onResponse(List<Book> books) {
                        boolean changed = false;
                        ShelfBookRepository store = ShelfBookRepository.getInstance();
                        // A null body is read as an empty list, so the page is still told, with
                        // changed false.
                        for (Book book : books == null ? new ArrayList<Book>() : books) {
                            if (!store.isOnShelf(book.getBookId())) {
                                // a book read here before keeps its progress
                                IBook stored = store.find(book.getBookId());
                                store.save(stored != null ? stored : book, true, false);
                                changed = true;
                            }
                        }
                        // The page hears every successful sync, changed or not. A failure only
                        // logs and tells it nothing.
                        if (shelf != null) {
                            shelf.onShelfSynced(changed);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.w(TAG, "书架同步失败：" + exception.getMessage());
                    }
                }));
    }

    @Override
    public void release() {
        EventBusManager.unregister(this, 0);
        // Cleared so a response arriving after release does not call into a closed page.
        shelf = null;
    }
}

/*
 * Posts the id of an unpublished store book to the server, at most once per book id for the life
 * of the process. Any IBook that is not a Book, or is already published, is ignored, and the reply
 * is not used.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.report.book;

import com.iflytek.lab.callback.ActionCallback;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the server that the user reads an unpublished (pre-release) store book, once per book and
 * run of the app.
 */
public class UnpublishedBookReporter {

    /**
     * Static, so every reporter instance shares one record. It is synchronized so that add calls
     * from different threads do not corrupt the set.
     */
    private static final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());

    /** Reports store books that are not published yet; other books are left alone. */
    public void report(IBook book) {
        if (book instanceof Book && !((Book) book).isPublished()) {
            reportBook((Book) book);
        }
    }

    public void reportBook(Book book) {
        // add returns false for an id already present, and that is what stops a second post. The
        // id is added before the request is sent, so it stays recorded whatever the answer.
        if (book == null || book.getBookId() == null || !reported.add(book.getBookId())) {
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/book/unpublished/report"))
                .addCommonParams(true)
                .param("bookId", book.getBookId())
                .post()
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }));
    }
}

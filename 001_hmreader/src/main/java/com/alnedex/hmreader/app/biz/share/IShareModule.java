package com.alnedex.hmreader.app.biz.share;

import android.content.Context;

import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.IBaseModule;

/**
 * Shares books to social platforms; a finished share is posted as a ShareEvent.
 */
public interface IShareModule extends IBaseModule {

    /** shareParam: the share page's address, or its query parameters. */
    void shareBook(Context context, String userId, IBook book, String shareParam);

    /** Shares a book read aloud with the user's own cloned voice. */
    void shareUserMyVoiceListenBook(Context context, String userId, IBook book, String anchorId, String anchorName,
                                    String shareUrl);
}

/*
 * Reads one web chapter aloud as a queue that holds at most one chapter; when it ends, next()
 * follows the chapter's next-chapter link, fetches and parses that page with the site rules and
 * wraps the result in a new queue. State lives in the parent's chapter and book fields, which this
 * class casts to WebChapter and WebBook. loadChapter, and so next(), block the calling thread
 * until the page and the rules arrive.
 */
package com.alnedex.hmreader.app.biz.book.reading.service;

import android.content.Intent;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.rx.ApiResult;

/**
 * 网络书播放队列：朗读一个网页章节，读完后按“下一章”链接抓取并解析下一页接着读。
 */
public class WebPlayQueue extends PlayQueue {

    WebPlayQueue(WebBook book, WebChapter chapter) {
        super(book, null, chapter);
    }

    @Override
    public WebChapter getChapter() {
        return (WebChapter) chapter;
    }

    public String getUrl() {
        // Null when no chapter is set or the chapter carries no info.
        WebChapterInfo info = chapter == null ? null : getChapter().getChapterInfo();
        return info == null ? null : info.getUrl();
    }

    /** Number of chapters held: 0 before a chapter is set. */
    public int size() {
        return chapter == null ? 0 : 1;
    }

    /** Starts the chapter over from its beginning. */
    public void reset() {
        setPosition(0);
    }

    @Override
    public int getChapterNumber() {
        // Always -1: web queues are told apart by URL in isSameAs, not by a chapter number.
        return -1;
    }

    @Override
    public boolean isSameAs(PlayQueue other) {
        // A queue with a blank URL never matches, not even an equal one.
        return super.isSameAs(other) && StringUtils.isNotBlank(getUrl()) && getUrl().equals(((WebPlayQueue) other).getUrl());
    }

    @Override
    public PlayQueue next() throws Exception {
        WebChapterInfo info = chapter == null ? null : getChapter().getChapterInfo();
        // Either missing step yields null; a blank next URL also gives null inside loadChapter.
        WebChapter next = info == null ? null : loadChapter(info.getNextChapterUrl());
        // A page that loads but has blank content ends the queue instead of being read as an empty
        // chapter.
        return next == null || StringUtils.isBlank(next.getContent()) ? null : new WebPlayQueue((WebBook) book, next);
    }

    /** Fetches and parses one web chapter page; null when it can't be had. Blocks. */
    public static WebChapter loadChapter(String url) throws Exception {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        // blockingFirst waits for the first emitted result; a failed fetch returns null rather
        // than throwing.
        ApiResult<String> page = BookApi.fetchPage(url, null).blockingFirst();
        if (!page.success()) {
            return null;
        }
        // The rules are fetched on every call and the page is parsed against the URL it came from.
        return HMWebPage.parse(WebsiteRuleManager.fetchRules().blockingFirst().data, url, page.data).getWebChapterSync();
    }

    @Override
    void putExtras(Intent intent) {
        super.putExtras(intent);
        WebChapterInfo info = chapter == null ? null : getChapter().getChapterInfo();
        // Both URL extras are written only when chapter info exists, so the receiver sees neither
        // for an empty queue.
        if (info != null) {
            intent.putExtra("text.chapter.url", info.getUrl());
            intent.putExtra("key.text.next.chapter.url", info.getNextChapterUrl());
        }
    }
}

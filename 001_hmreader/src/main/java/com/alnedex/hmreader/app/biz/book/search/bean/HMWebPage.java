/*
 * Turns a loaded web page (its URL plus HTML) into book and chapter data for the reader, driven by
 * configurable per-site rules. parse() finds the first WebsiteMatcher that accepts the URL and the
 * plate within it, then caches the page; when no site matches, it builds an HMWebFallback from the
 * HTML instead. The synchronous getters pull values through rule keys, checking URL extractors
 * before HTML extractors, and fill gaps from BaiduTCX parsing, the cover trace cache and the
 * fallback. The Observable wrappers run those getters off the main thread and, for covers, can
 * snapshot a WebView and save it as a JPEG.
 */
package com.alnedex.hmreader.app.biz.book.search.bean;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.webkit.WebView;

import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.FileUtils;
import com.iflytek.lab.util.HtmlUtils;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.MD5Util;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.util.rx.RxUtils;
import com.alnedex.hmreader.app.bean.BookProgress;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.book.bean.HMExtractor;
import com.alnedex.hmreader.app.biz.book.bean.extractor.UrlExtractor;
import com.alnedex.hmreader.app.biz.book.bean.extractor.XPathExtractor;
import com.alnedex.hmreader.app.biz.book.bean.model.WebPlatePattern;
import com.alnedex.hmreader.app.biz.book.bean.model.WebsiteMatcher;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.common.webview.WebViewCapture;
import com.alnedex.hmreader.common.ScreenSize;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HMWebPage {

    private static final String TAG = "HMWebPage";

    /**
     * XPath on the page's title element; getWebBookSync uses it as the last source for a book name
     * before falling back to the URL itself.
     */
    private static final XPathExtractor TITLE_EXTRACTOR = new XPathExtractor("//title");

    /**
     * Holds at most 10 entries keyed by buildKey(siteId, bookId). traceCoverImage fills it from
     * book detail pages, and getWebBookSync reads it so later pages of the same book can reuse the
     * name and cover.
     */
    private static final LruCache<String, BookDetailTraceInfo> COVER_IMAGE_TRACE = new LruCache<>(10);

    /**
     * Holds the 5 most recently parsed pages. A repeat parse of the same url and html returns the
     * same instance, so any change to its public fields is seen by later callers.
     */
    private static final LruCache<String, HMWebPage> WEBPAGE_CACHE = new LruCache<>(5);

    public final String mUrl;
    public final String mHtml;
    public WebsiteMatcher mBookSiteMatcher;// 该Url匹配到的书籍网站
    public WebPlatePattern mPlatePattern;// 该Url匹配到的书籍网站的版块（目录页、章节页等）
    /**
     * Set only in parse, when no site matcher was found and HtmlUtils.extractHtmlSafe gives a
     * non-null result; otherwise it stays null, and every reader here checks for that.
     */
    public HMWebFallback mWebFallback;

    /**
     * The key covers both the url and the whole html, so the same url with different html is
     * cached as a separate page.
     */
    private static final String buildWebCacheKey(String url, String html) {
        String source = url + " - " + html;
        return MD5Util.getMD5(source);
    }

    /**
     * Returns null only when url is null and no cached page exists. Otherwise it returns a page,
     * even when matching throws; in that case the page holds whatever fields were set before the
     * error.
     */
    public static HMWebPage parse(WebMatcherWrapper matchers, final String url, String html) {
        String key = buildWebCacheKey(url, html);
        // The cache is checked before the null check. A null url is never cached, because the
        // return below happens before the try/finally.
        HMWebPage webpage = WEBPAGE_CACHE.get(key);
        if (webpage != null) {
            return webpage;
        } else if (url == null) {
            return null;
        }
        webpage = new HMWebPage(url, html);
        try {
            // Matching needs a non-empty matcher list and a non-blank url; otherwise control goes
            // straight to the finally block, which may build the fallback.
            if (matchers != null && matchers != null && !ListUtils.isEmpty(matchers.mWebsiteMatchers) && !StringUtils.isBlank(url)) {
                // 找出匹配的网站
                WebsiteMatcher matcher = null;
                // Matchers are tried in list order and the first that accepts the url wins, so the
                // order of mWebsiteMatchers decides which rules apply.
                Iterator<WebsiteMatcher> iterator = matchers.mWebsiteMatchers.iterator();
                while (iterator.hasNext()) {
                    WebsiteMatcher candidate = iterator.next();
                    if (candidate.isMatch(url)) {
                        matcher = candidate;
                        break;
                    }
                }

                if (matcher != null) {
                    webpage.mBookSiteMatcher = matcher;
                    Logging.d(TAG, "网站名称：" + matcher.getName());
                    // selectPlate may return null. The site still counts as matched, so no
                    // fallback is built and every rule lookup then returns null.
                    webpage.mPlatePattern = matcher.selectPlate(url);
                    if (webpage.mPlatePattern != null) {
                        Logging.d(TAG, "板块名称： " + webpage.mPlatePattern.getName());
                    }
                    // 如果是书籍详情页，缓存封面图
                    if (webpage.mPlatePattern != null && webpage.mPlatePattern.isBookDetail()) {
                        // This runs before the page is cached and needs mBookSiteMatcher and
                        // mPlatePattern to be set already, because traceCoverImage reads both.
                        traceCoverImage(webpage);
                    }
                    // The finally block still runs after this return, so a matched page is cached
                    // too.
                    return webpage;
                }
            }
        } catch (Throwable e) {
            // Errors are reported and swallowed; the partly filled page is still cached and
            // returned.
            ExceptionHandler.handle(e);
        } finally {
            if (webpage.mBookSiteMatcher == null && HtmlUtils.extractHtmlSafe(html) != null) {
                webpage.mWebFallback = HMWebFallback.parse(url, html);
            }
            // This runs on every path after construction, including the return inside try and the
            // caught-error path.
            WEBPAGE_CACHE.put(key, webpage);
        }
        return webpage;
    }

    /**
     * A name and cover remembered from a detail page, both possibly blank but never both blank
     * when stored.
     */
    private static class BookDetailTraceInfo {
        public String coverImage;
        public String bookName;

        public BookDetailTraceInfo(String coverImage, String bookName) {
            this.coverImage = coverImage;
            this.bookName = bookName;
        }
    }

    /**
     * For example, siteId s1 and bookId 42 give the key s1:42.
     */
    private static String buildKey(String siteId, String bookId) {
        return siteId + ":" + bookId;
    }

    /**
     * 缓存web的书籍封面图
     */
    private static void traceCoverImage(HMWebPage wp) {
        // The book id comes from URL extractors first and the HTML second, through rule key 10.
        String bookId = wp.getBookIdSync();
        if (StringUtils.isBlank(bookId)) {
            return;
        }
        // Needs mBookSiteMatcher to be non-null; parse calls this only after setting it.
        String siteId = wp.mBookSiteMatcher.getWebSite().siteId;
        String key = buildKey(siteId, bookId);
        // An existing entry is never replaced, so the first detail page traced for a book stays in
        // effect until the LRU evicts it.
        BookDetailTraceInfo traceInfo = COVER_IMAGE_TRACE.get(key);
        if (traceInfo == null) {
            // The value read with key 2 is made absolute against the page url, so relative image
            // paths can be loaded later from any page.
            String coverImage = wp.getStringFromHtmlSync("2");
            coverImage = toABSUrl(wp.mUrl, coverImage);
            String bookName = wp.getStringFromHtmlSync("1");
            // Nothing is stored when both values are blank, which leaves later lookups for this
            // key empty.
            if (StringUtils.isNotBlank(coverImage) || StringUtils.isNotBlank(bookName)) {
                traceInfo = new BookDetailTraceInfo(coverImage, bookName);
                COVER_IMAGE_TRACE.put(key, traceInfo);
            }
        }
    }

    /**
     * Only parse creates instances, so every page passes through site matching and the cache.
     */
    private HMWebPage(String url, String html) {
        mUrl = url;
        mHtml = html;
    }

    /**
     * 更详细的信息
     */
    public String getSimpleInfo() {
        StringBuilder sb = new StringBuilder();
        if (mBookSiteMatcher == null) {
            // A null fallback is shown as empty text, and its content length then shows 0.
            String fallbackContent = mWebFallback == null ? "" : mWebFallback.mContent;
            String fallbackTitle = mWebFallback == null ? "" : mWebFallback.mTitle;
            String fallbackNextUrl = mWebFallback == null ? "" : mWebFallback.mNextPageUrl;
            String fallbackPrevUrl = mWebFallback == null ? "" : mWebFallback.mPrevPageUrl;
            String fallbackCatalogUrl = mWebFallback == null ? "" : mWebFallback.mCatalogUrl;
            sb.append("url: ").append(mUrl)
                    .append("\n网站和板块均为空").append("\n兜底内容长度：").append(StringUtils.length(fallbackContent))
                    .append("\n兜底内容：").append(fallbackContent)
                    .append("\n兜底标题：").append(fallbackTitle)
                    .append("\n兜底上一章：").append(fallbackPrevUrl)
                    .append("\n兜底下一章：").append(fallbackNextUrl)
                    .append("\n兜底目录：").append(fallbackCatalogUrl);
        } else {
            sb.append("url: ").append(mUrl)
                    .append("\n网站：").append(mBookSiteMatcher == null ? "" : mBookSiteMatcher.getName())
                    .append("\n板块：").append(mPlatePattern == null ? "" : mPlatePattern.getName());
            if (mPlatePattern != null) {
                if (mPlatePattern.isBookDetail()) {
                    WebBook webBook = getWebBookSync();
                    if (webBook == null) {
                        sb.append("\n解析书籍信息失败");
                    } else {
                        sb.append("\nthirdBookId: ").append(webBook.thirdBookId);
                        sb.append("\nbookName: ").append(webBook.name);
                        sb.append("\ncover: ").append(webBook.cover);
                        sb.append("\ncatalog-address: ").append(webBook.getCatalogUrl());
                    }
                } else if (mPlatePattern.isBookContent()) {
                    // 打印webbook的部分信息
                    WebBook webBook = getWebBookSync();
                    if (webBook == null) {
                        sb.append("\n解析书籍信息失败");
                    } else {
                        sb.append("\nthirdBookId: ").append(webBook.thirdBookId);
                        sb.append("\n书籍名称: ").append(webBook.name);
                        sb.append("\n目录地址: ").append(webBook.getCatalogUrl());
                    }

                    WebChapter chapter = getWebChapterSync();
                    if (chapter == null) {
                        sb.append("\n解析chapter信息失败");
                    } else {
                        // A fixed placeholder is printed here instead of a parsed chapter id.
                        sb.append("\n章节ID：").append("目前尚未支持");
                        sb.append("\n章节解析出来的书籍ID: ").append(chapter.getBookId());
                        WebChapterInfo info = chapter.getChapterInfo();
                        if (info == null) {
                            sb.append("\n章节chapterInfo解析失败");
                        } else {
                            sb.append("\n章节名称: ").append(info.getName());
                            sb.append("\n上一章地址: ").append(info.getPreChapterUrl());
                            sb.append("\n下一章地址: ").append(info.getNextChapterUrl());
                        }
                        sb.append("\n章节内容: ").append(chapter.getContent());
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Unlike getSimpleInfo, this includes the whole html and runs no extraction.
        StringBuilder sb = new StringBuilder();
        if (mBookSiteMatcher == null) {
            String fallbackContent = mWebFallback == null ? "" : mWebFallback.mContent;
            String fallbackTitle = mWebFallback == null ? "" : mWebFallback.mTitle;
            sb.append("url: ").append(mUrl)
                    .append("\n网站和板块均为空").append("\n兜底内容长度：").append(StringUtils.length(fallbackContent))
                    .append("\n兜底内容：").append(fallbackContent)
                    .append("\n兜底标题：").append(fallbackTitle)
                    .append("\nhtml: ").append(mHtml);
        } else {
            sb.append("url: ").append(mUrl)
                    .append("\n网站：").append(mBookSiteMatcher == null ? "" : mBookSiteMatcher.getName())
                    .append("\n板块：").append(mPlatePattern == null ? "" : mPlatePattern.getName())
                    .append("\nhtml: ").append(mHtml);
        }
        return sb.toString();
    }

    /**
     * Runs getWebBookSync on the io scheduler and delivers a single DTO on the main thread, then
     * completes. errorType is 0 with data set, or 3 with no data.
     */
    public Observable<DTO<WebBook>> getWebBook() {
        return Observable.create(new ObservableOnSubscribe<DTO<WebBook>>() {
            @Override
            public void subscribe(ObservableEmitter<DTO<WebBook>> e) throws Exception {
                WebBook book = getWebBookSync();
                DTO<WebBook> dto = new DTO<>();
                if (book == null) {
                    dto.errorType = 3;
                } else {
                    dto.errorType = 0;
                    dto.data = book;
                }
                RxUtils.onNextAndComplete(e, dto);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * With a WebView, a book that has no extracted cover gets one: first a cover file already on
     * disk for its book id, otherwise a screenshot of the WebView saved to that file. With a null
     * WebView this is the same as getWebBook().
     */
    public Observable<DTO<WebBook>> getWebBook(final WebView webView) {
        if (webView == null) {
            return getWebBook();
        } else {
            // Carries the cover path and the captured bitmap between stages. It is created once
            // per call, so every subscription to the returned Observable shares it.
            // ConcurrentHashMap rejects null values, so each put here stores a non-null value.
            final Map<String, Object> resultCache = new ConcurrentHashMap<>(2);
            return Observable.create(new ObservableOnSubscribe<DTO<WebBook>>() {
                @Override
                public void subscribe(ObservableEmitter<DTO<WebBook>> e) throws Exception {
                    WebBook book = getWebBookSync();
                    DTO<WebBook> dto = new DTO<>();
                    if (book == null) {
                        dto.errorType = 3;
                    } else {
                        // Only a blank extracted cover triggers this. An existing file is reused
                        // at once; otherwise its path is recorded so the later stages capture and
                        // write it.
                        if (StringUtils.isBlank(book.cover)) {
                            File coverFile = AudioStorage.getCoverFile(book.getBookId());
                            if (coverFile.exists()) {
                                book.setCover(coverFile.getAbsolutePath());
                            } else {
                                resultCache.put("cover", coverFile.getAbsolutePath());
                            }
                        }
                        dto.errorType = 0;
                        dto.data = book;
                    }
                    RxUtils.onNextAndComplete(e, dto);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Function<DTO<WebBook>, ObservableSource<DTO<WebBook>>>() {
                        @Override
                        public ObservableSource<DTO<WebBook>> apply(DTO<WebBook> dto) throws Exception {
                            // This stage runs on the main thread because of the observeOn before
                            // it; Android requires WebView to be used on the UI thread.
                            String coverPath = (String) resultCache.get("cover");
                            if (coverPath != null) {
                                int width = ScreenSize.getWidth();
                                int height = ScreenSize.getHeight();
                                // The capture uses the full screen size. A null bitmap leaves no
                                // image entry, so the next stage skips writing.
                                Bitmap bitmap = WebViewCapture.capture(webView, width, height);
                                if (bitmap != null) {
                                    resultCache.put("image", bitmap);
                                }
                            }
                            return Observable.just(dto);
                        }
                    }).observeOn(Schedulers.io())
                    .flatMap(new Function<DTO<WebBook>, ObservableSource<DTO<WebBook>>>() {
                        @Override
                        public ObservableSource<DTO<WebBook>> apply(DTO<WebBook> dto) throws Exception {
                            Bitmap bitmap = (Bitmap) resultCache.get("image");
                            String coverPath = (String) resultCache.get("cover");
                            // A cover path is recorded only when the book was non-null, so
                            // dto.data is set whenever this branch runs.
                            if (bitmap != null && coverPath != null) {
                                // Writes the JPEG at quality 80. The cover is switched to the file
                                // only if the write reports success.
                                if (FileUtils.compressBitmap(bitmap, coverPath, Bitmap.CompressFormat.JPEG, 80)) {
                                    dto.data.setCover(coverPath);
                                }
                                // The bitmap is recycled whether or not the write succeeded, and
                                // it is not used again.
                                bitmap.recycle();
                            }
                            return Observable.just(dto);
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }

    /**
     * Builds a WebBook from the current page by combining rule values, the trace cache, the
     * BaiduTCX parse and the fallback. Every path shown here returns a non-null book.
     */
    public WebBook getWebBookSync() {
        String thirdBookId = getStringFromUrlOrHtmlSync("10");
        String bookId;
        if (StringUtils.isBlank(thirdBookId)) {
            // For example, a blank third-party id gives "webbook_" plus the raw url. Site s1 with
            // id 42 gives webbook_s1_42, and a null site id gives webbook_null_42 through string
            // concatenation.
            bookId = "webbook_" + mUrl;
        } else {
            bookId = "webbook_" + getSiteId() + "_" + thirdBookId;
        }
        BookDetailTraceInfo traceInfo = null;
        // The trace cache is used only when a third-party id and a site matcher both exist,
        // because its key needs both.
        if (StringUtils.isNotBlank(thirdBookId) && mBookSiteMatcher != null) {
            String siteId = mBookSiteMatcher.getWebSite().siteId;
            String key = buildKey(siteId, thirdBookId);
            traceInfo = COVER_IMAGE_TRACE.get(key);
        }
        // Name order: rule key 1 (URL, then HTML), the traced name, the title element, then the
        // page url, so the name is never blank.
        String name = getStringFromUrlOrHtmlSync("1");
        if (StringUtils.isBlank(name) && traceInfo != null) {
            name = traceInfo.bookName;
        }
        if (StringUtils.isBlank(name)) {
            name = TITLE_EXTRACTOR.extract(mHtml);
        }
        if (StringUtils.isBlank(name)) {
            name = mUrl;
        }
        // Cover order: rule key 2 made absolute, then the traced cover. The traced cover is used
        // only when a site matched and a third-party id was found.
        String cover = getStringFromHtmlSync("2");
        cover = toABSUrl(mUrl, cover);
        if (mBookSiteMatcher != null && StringUtils.isBlank(cover) && StringUtils.isNotBlank(thirdBookId) && traceInfo != null) {
            cover = traceInfo.coverImage;
        }
        String catalogUrl;
        // Catalog order: the BaiduTCX result on BaiduTCX content plates, then rule key 3, then the
        // fallback's catalog url.
        if (mPlatePattern != null && mPlatePattern.isBaiduTCX() && mPlatePattern.isBookContent()) {
            BaiduTCXContent.BaiduTCXResult result = BaiduTCXContent.parse(mUrl, mHtml);
            catalogUrl = result == null ? null : result.catalogUrl;
        } else {
            catalogUrl = null;
        }
        if (StringUtils.isBlank(catalogUrl)) {
            catalogUrl = getStringFromHtmlSync("3");
            // Only the first line of the trimmed value is kept, since an extractor may return
            // several lines.
            catalogUrl = catalogUrl == null ? null : StringUtils.getFirstLine(catalogUrl.trim());
            catalogUrl = toABSUrl(mUrl, catalogUrl);
            if (StringUtils.isBlank(catalogUrl)) {
                if (mWebFallback == null) {
                    catalogUrl = null;
                } else {
                    catalogUrl = mWebFallback.mCatalogUrl;
                }
            }
        }
        WebBook book = new WebBook(bookId, name);
        book.parseUrl = mUrl;
        book.siteId = getSiteId();
        if (mBookSiteMatcher != null && mBookSiteMatcher.mWebSite != null) {
            book.isDynamicPlate = String.valueOf(mBookSiteMatcher.mWebSite.isDynamicPlate);
        }
        book.thirdBookId = thirdBookId;
        book.catalogUrl = catalogUrl;
        // On a detail page of a matched site that is not a Baidu novel, a missing catalog url
        // falls back to the page itself.
        if ((mBookSiteMatcher != null && !mBookSiteMatcher.isBaiduNovel()) && StringUtils.isBlank(book.catalogUrl) && mPlatePattern != null && mPlatePattern.isBookDetail()) {
            book.catalogUrl = mUrl;
        }
        book.cover = cover;
        // Each call stamps the progress with the current server time and the page url.
        BookProgress progress = new BookProgress();
        progress.bookId = bookId;
        progress.url = mUrl;
        progress.readType = 4;
        progress.lastReadTime = DateTimeUtil.getServerTime();
        book.setProgress(progress);
        return book;
    }

    /**
     * Same threading and DTO shape as getWebBook(), built on getWebChapterSync.
     */
    public Observable<DTO<WebChapter>> getWebChapter() {
        return Observable.create(new ObservableOnSubscribe<DTO<WebChapter>>() {
            @Override
            public void subscribe(ObservableEmitter<DTO<WebChapter>> e) throws Exception {
                WebChapter chapter = getWebChapterSync();
                DTO<WebChapter> dto = new DTO<>();
                if (chapter == null) {
                    dto.errorType = 3;
                } else {
                    dto.errorType = 0;
                    dto.data = chapter;
                }
                RxUtils.onNextAndComplete(e, dto);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds a WebChapter for the current page. BaiduTCX values are used field by field when
     * present, then the plate's rules, then the fallback.
     */
    public WebChapter getWebChapterSync() {
        String bookId = getStringFromUrlOrHtmlSync("10");
        if (StringUtils.isBlank(bookId)) {
            // Without a third-party id, the book id is built from the url with its query
            // parameters reordered and lowercased. This differs from getWebBookSync, which uses
            // the raw url.
            bookId = StringUtils.reorderUriParameters(mUrl).toLowerCase();
            bookId = "webbook_" + bookId;
        } else {
            bookId = "webbook_" + getSiteId() + "_" + bookId;
        }
        String thirdChapterId = getStringFromUrlOrHtmlSync("11");

        BaiduTCXContent.BaiduTCXResult baiduTCXResult;
        if (mPlatePattern != null && mPlatePattern.isBaiduTCX() && mPlatePattern.isBookContent()) {
            baiduTCXResult = BaiduTCXContent.parse(mUrl, mHtml);
        } else {
            baiduTCXResult = null;
        }
        String chapterName;
        if (baiduTCXResult == null || StringUtils.isBlank(baiduTCXResult.title)) {
            chapterName = getStringFromUrlOrHtmlSync("9");
        } else {
            chapterName = baiduTCXResult.title;
        }
        // prevUrl
        String prevUrl;
        if (baiduTCXResult == null || StringUtils.isBlank(baiduTCXResult.prevUrl)) {
            // 从html中获取上一页或上一章节
            prevUrl = getStringFromHtmlSync("6");
            if (StringUtils.isBlank(prevUrl)) {
                prevUrl = getStringFromHtmlSync("4");
            }
            // Only the first line of the trimmed value is kept; a blank result then falls back to
            // the fallback's previous-page url.
            prevUrl = prevUrl == null ? null : StringUtils.getFirstLine(prevUrl.trim());
            if (StringUtils.isBlank(prevUrl)) {
                if (mWebFallback == null) {
                    prevUrl = null;
                } else {
                    prevUrl = mWebFallback.mPrevPageUrl;
                }
            }
        } else {
            prevUrl = baiduTCXResult.prevUrl;
        }
        // nextUrl
        String nextUrl;
        if (baiduTCXResult == null || StringUtils.isBlank(baiduTCXResult.nextUrl)) {
            // 从html中获取下一页或下一章节
            nextUrl = getStringFromHtmlSync("7");
            if (StringUtils.isBlank(nextUrl)) {
                nextUrl = getStringFromHtmlSync("5");
            }
            nextUrl = nextUrl == null ? null : StringUtils.getFirstLine(nextUrl.trim());
            if (StringUtils.isBlank(nextUrl)) {
                if (mWebFallback == null) {
                    nextUrl = null;
                } else {
                    nextUrl = mWebFallback.mNextPageUrl;
                }
            }
        } else {
            nextUrl = baiduTCXResult.nextUrl;
        }

        // The fallback title is used only after both BaiduTCX and rule key 9 gave nothing.
        if (StringUtils.isBlank(chapterName) && mWebFallback != null) {
            chapterName = mWebFallback.mTitle;
        }
        if (chapterName != null) {
            // 将章节名称里的换行符替换为空格
            chapterName = chapterName.replace('\n', ' ');
        }
        WebChapterInfo chapterInfo = new WebChapterInfo(bookId, chapterName, mUrl);
        // The id is the MD5 of the page url, so the same url always gives the same chapter id.
        chapterInfo.id = MD5Util.getMD5(mUrl);
        chapterInfo.thirdChapterId = thirdChapterId;
        chapterInfo.preChapterUrl = toABSUrl(mUrl, prevUrl);
        // On content plates, a resolved link is kept only if its reordered form still matches this
        // plate, or the plate is BaiduTCX; other links become null so navigation stays within
        // chapter pages.
        if (chapterInfo.preChapterUrl != null && mPlatePattern != null && mPlatePattern.isBookContent()) {
            String _url = StringUtils.reorderUriParameters(chapterInfo.preChapterUrl);
            if (!(mPlatePattern.isBaiduTCX() || mPlatePattern.isMatch(_url))) {
                chapterInfo.preChapterUrl = null;
            }
        }
        chapterInfo.nextChapterUrl = toABSUrl(mUrl, nextUrl);
        if (chapterInfo.nextChapterUrl != null && mPlatePattern != null && mPlatePattern.isBookContent()) {
            String _url = StringUtils.reorderUriParameters(chapterInfo.nextChapterUrl);
            if (!(mPlatePattern.isBaiduTCX() || mPlatePattern.isMatch(_url))) {
                chapterInfo.nextChapterUrl = null;
            }
        }

        String content;
        // Content comes from BaiduTCX when non-blank, otherwise rule key 8, otherwise the fallback
        // content.
        if (baiduTCXResult == null || StringUtils.isBlank(baiduTCXResult.content)) {
            content = getStringFromHtmlSync("8");
            if (StringUtils.isBlank(content) && mWebFallback != null) {
                content = mWebFallback.mContent;
            }
        } else {
            content = baiduTCXResult.content;
        }

        WebChapter chapter = new WebChapter();
        chapter.setBookId(bookId);
        chapter.setChapterInfo(chapterInfo);
        chapter.setContent(content);
        return chapter;
    }

    /**
     * The string getters below emit "" instead of null, because RxJava 2 does not allow null
     * items.
     */
    public Observable<String> getBookId() {
        return getStringFromUrlOrHtml("10");
    }

    public String getBookIdSync() {
        return getStringFromUrlOrHtmlSync("10");
    }

    public Observable<String> getBookName() {
        return getStringFromHtml("1");
    }

    /**
     * The cover url is made absolute against the page url; a blank or unresolvable value becomes
     * "".
     */
    public Observable<String> getCoverImage() {
        return getStringFromHtml("2").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    public Observable<String> getCatalogUrl() {
        return getStringFromHtml("3").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    public Observable<String> getChapterId() {
        return getStringFromUrlOrHtml("11");
    }

    public Observable<String> getChapterName() {
        return getStringFromHtml("9");
    }

    public Observable<String> getChapterContent() {
        return getStringFromHtml("8");
    }

    public Observable<String> getNextChapterUrl() {
        return getStringFromHtml("5").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    public Observable<String> getNextPageUrl() {
        return getStringFromHtml("7").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    public Observable<String> getPrevChapterUrl() {
        return getStringFromHtml("4").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    public Observable<String> getPrevPageUrl() {
        return getStringFromHtml("6").flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String s) throws Exception {
                s = toABSUrl(mUrl, s);
                return Observable.just(s == null ? "" : s);
            }
        });
    }

    /**
     * Returns null when no site matched or the matcher has no website.
     */
    public String getSiteId() {
        return mBookSiteMatcher == null || mBookSiteMatcher.mWebSite == null ? null : mBookSiteMatcher.mWebSite.siteId;
    }

    /**
     * No scheduler is set here, so the work runs on the subscribing thread; getStringFromHtml, by
     * contrast, subscribes on io.
     */
    private Observable<String> getStringFromUrlOrHtml(final String ruleType) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String result = getStringFromUrlOrHtmlSync(ruleType);
                RxUtils.onNextAndComplete(e, result == null ? "" : result);
            }
        });
    }

    private Observable<String> getStringFromUrl(final String ruleType) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String result = getStringFromUrlSync(ruleType);
                RxUtils.onNextAndComplete(e, result == null ? "" : result);
            }
        });
    }

    private Observable<String> getStringFromHtml(final String ruleType) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String result = getStringFromHtmlSync(ruleType);
                RxUtils.onNextAndComplete(e, result == null ? "" : result);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Looks up the plate's HTML extractor for this rule key and returns null when the plate, its
     * map or the extractor is missing.
     */
    private String getStringFromHtmlSync(String ruleType) {
        if (mPlatePattern == null || mPlatePattern.mHtmlExtractor == null) {
            return null;
        }
        final HMExtractor extractor = mPlatePattern.mHtmlExtractor.get(ruleType);
        if (extractor == null) {
            return null;
        }
        return extractor.extract(mHtml);
    }

    /**
     * URL extractors whose usage equals the rule are tried in list order, and the first non-blank
     * result wins. If none is non-blank, the last value tried, which may be blank, is returned, or
     * null when none applied.
     */
    private String getStringFromUrlSync(String rule) {
        if (mPlatePattern == null || ListUtils.isEmpty(mPlatePattern.mUrlExtractor)) {
            return null;
        }
        String value = null;
        Iterator<UrlExtractor> iterator = mPlatePattern.mUrlExtractor.iterator();
        while (iterator.hasNext()) {
            UrlExtractor extractor = iterator.next();
            if (TextUtils.equals(extractor.mUsage, rule)) {
                value = extractor.extract(mUrl);
                if (StringUtils.isNotBlank(value)) {
                    break;
                }
            }
        }
        return value;
    }

    /**
     * The URL is checked first because it needs no HTML parsing; the HTML is read only when the
     * URL gives a blank value.
     */
    private String getStringFromUrlOrHtmlSync(String rule) {
        String ret = getStringFromUrlSync(rule);
        if (StringUtils.isBlank(ret)) {
            ret = getStringFromHtmlSync(rule);
        }
        return ret;
    }

    /**
     * Resolves href against baseUrl and returns null when either is blank or resolving fails.
     */
    private static String toABSUrl(String baseUrl, String href) {
        String result;
        try {
            if (!StringUtils.isBlank(href) && !StringUtils.isBlank(baseUrl)) {
                String hrefLow = href.trim().toLowerCase();
                // The scheme test uses the trimmed, lowercased copy, but the original href is
                // returned unchanged.
                if (StringUtils.startsWith(hrefLow, "http://", "https://")) {
                    result = href;
                } else {
                    URI uri = new URI(baseUrl);
                    // For example, base .../book/1/index.html with href 2.html resolves to
                    // .../book/1/2.html, and href /b/3.html keeps only the host of the base.
                    URI temp = uri.resolve(href);
                    result = temp.toURL().toString();
                }
            } else {
                result = null;
            }
        } catch (URISyntaxException e) {
            result = null;
        } catch (Exception e) {
            // Any other failure, such as converting a resolved URI with no usable scheme to a URL,
            // also yields null.
            result = null;
        }
        return result;
    }

    /**
     * Null when a site matched, since the fallback is only built for unmatched pages, or when the
     * HTML check in parse failed.
     */
    public String getFallbackContent() {
        return mWebFallback == null ? null : mWebFallback.mContent;
    }

}

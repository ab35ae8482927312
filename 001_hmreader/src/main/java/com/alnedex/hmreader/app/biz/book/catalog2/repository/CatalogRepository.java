package com.alnedex.hmreader.app.biz.book.catalog2.repository;

import android.util.LruCache;

import com.iflytek.lab.util.StringUtils;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.WebChapter;
import com.alnedex.hmreader.app.biz.book.search.bean.HMWebPage;
import com.alnedex.hmreader.app.biz.book.search.bean.WebMatcherWrapper;
import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;
import com.alnedex.hmreader.app.rx.ApiResult;
import com.alnedex.hmreader.common.storage.AudioStorage;
import com.iflytek.epub.model.EPubCatalogItem;
import com.iflytek.epub.model.StreamEPubBook;

import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Catalogs of store books (from the server, or saved with a downloaded book when the server can't be
 * reached) and local TXT and EPUB files, kept in memory while the app runs, and chapters of web books (fetched and read by the site rules).
 */
public class CatalogRepository {

    private static final LruCache<String, ICatalog> CACHE = new LruCache<>(10);

    public static CatalogRepository with(IBook book) {
        return new CatalogRepository();
    }

    /**
     * The catalog of a store book (api/book/catalog), of a local TXT file (its chapter headings)
     * or of a local EPUB (its table of contents); other books have none here (error type 3).
     */
    public Observable<DTO<ICatalog>> loadCatalog(final IBook book) {
        if (book instanceof LocalBook) {
            return loadLocalCatalog((LocalBook) book);
        }
        if (!(book instanceof Book) || StringUtils.isBlank(book.getBookId())) {
            return Observable.just(new DTO<ICatalog>(3));
        }
        ICatalog cached = CACHE.get(book.getBookId());
        if (cached != null) {
            return Observable.just(DTO.success(cached));
        }
        return BookApi.<TextCatalog>request("api/book/catalog", false, TextCatalog.class, "bookId", book.getBookId())
                .map(new Function<DTO<TextCatalog>, DTO<ICatalog>>() {
                    @Override
                    public DTO<ICatalog> apply(DTO<TextCatalog> dto) throws Exception {
                        if (!dto.success() || dto.data == null) {
                            // a downloaded book keeps its catalog beside its chapters
                            TextCatalog saved = AudioStorage.readCatalog(book.getBookId());
                            return saved != null ? DTO.<ICatalog>success(saved)
                                    : new DTO<ICatalog>(dto.success() ? BookApi.ERROR_SERVER : dto.errorType);
                        }
                        CACHE.put(book.getBookId(), dto.data);
                        return DTO.<ICatalog>success(dto.data);
                    }
                });
    }

    private Observable<DTO<ICatalog>> loadLocalCatalog(final LocalBook book) {
        return Observable.fromCallable(new Callable<DTO<ICatalog>>() {
            @Override
            public DTO<ICatalog> call() throws Exception {
                ICatalog catalog = CACHE.get(book.getPath());
                if (catalog == null) {
                    try {
                        catalog = book.type == LocalBook.TYPE_EPUB ? readEPubCatalog(book.getPath())
                                : LocalTextCatalog.read(book.getPath());
                    } catch (IOException e) {
                        return new DTO<>(3);
                    }
                    CACHE.put(book.getPath(), catalog);
                }
                return DTO.success(catalog);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The EPUB's table of contents, each entry leading to its spine item's chapter (spine index + 1)
     * as the reader counts them.
     */
    private static ICatalog readEPubCatalog(String path) throws IOException {
        StreamEPubBook epub = new StreamEPubBook(path);
        if (!epub.prepareSync().success() || !epub.parseCatalogSync()) {
            throw new IOException("EPUB无法读取：" + path);
        }
        TextCatalog catalog = new TextCatalog();
        for (EPubCatalogItem entry : epub.getCatalog().flat()) {
            TextCatalog.Item item = new TextCatalog.Item();
            item.chapterId = catalog.chapters.size() + 1;
            item.chapterIndex = String.valueOf(entry.spineIndex + 1);
            item.name = entry.text;
            catalog.chapters.add(item);
        }
        return catalog;
    }

    /**
     * The chapter of a web book at the url; a page that can't be fetched gives a DTO without data.
     */
    public Observable<DTO<IChapter>> getChapter(WebBook book, final String url) {
        return WebsiteRuleManager.fetchRules().subscribeOn(Schedulers.io())
                .flatMap(new Function<DTO<WebMatcherWrapper>, ObservableSource<DTO<IChapter>>>() {
                    @Override
                    public ObservableSource<DTO<IChapter>> apply(final DTO<WebMatcherWrapper> rules) throws Exception {
                        return BookApi.fetchPage(url, null).observeOn(Schedulers.io())
                                .map(new Function<ApiResult<String>, DTO<IChapter>>() {
                                    @Override
                                    public DTO<IChapter> apply(ApiResult<String> page) throws Exception {
                                        if (!page.success()) {
                                            return new DTO<>(page.errorType);
                                        }
                                        WebChapter chapter = HMWebPage.parse(rules.data, url, page.data).getWebChapterSync();
                                        return chapter == null ? new DTO<IChapter>(3) : DTO.<IChapter>success(chapter);
                                    }
                                });
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Drops the catalogs held in memory (the reader lays out again, or the shelf changed).
     */
    public static void clearCache() {
        CACHE.evictAll();
    }

    public static void onBooksDeleted() {
        clearCache();
    }
}

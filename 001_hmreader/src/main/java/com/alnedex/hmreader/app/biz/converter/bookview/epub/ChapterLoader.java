/*
 * Runs loadChapter on an I/O thread for each load() call and hands the answer to its
 * ChapterLoadListener on the main thread, passing the caller's attachment through. Chapters in
 * flight are tracked by a book-and-index key, so duplicate requests are dropped. release() both
 * disposes pending work and silences any answer that still arrives. The static helpers reuse
 * loadChapter: loadSync blocks for one chapter, and download walks the whole catalog, writing
 * readable chapters to the files loadChapter checks before going to the server. Local TXT books
 * are decoded once per path and cut by character range.
 */
package com.alnedex.hmreader.app.biz.converter.bookview.epub;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalog;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.bean.LocalBook;
import com.alnedex.hmreader.app.bean.TextCatalog;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.CatalogRepository;
import com.alnedex.hmreader.app.biz.book.catalog2.repository.remote.BookApi;
import com.alnedex.hmreader.app.biz.book.domain.BaseTextChapter;
import com.alnedex.hmreader.app.biz.book.domain.LocalChapter;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.model.ChapterRenderer;
import com.alnedex.hmreader.app.biz.user.download.db.DownloadRecordStore;
import com.alnedex.hmreader.common.storage.AudioStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the text of text-book chapters in the background: a store chapter from its downloaded file
 * or from the server (a chapter not bought comes back to be paid for), a local TXT chapter from the
 * book file.
 */
public class ChapterLoader {

    /**
     * A catalog entry of a local TXT book: the chapter's characters [getStart(), getEnd()) in the
     * decoded file text.
     */
    public interface TextRange {
        int getStart();

        int getEnd();
    }

    /**
     * Answer of GET api/book/chapter.
     */
    public static class ChapterData {
        public String content;
        public boolean needPay;
    }

    /**
     * Receives every answer, and is never called after release.
     */
    private final ChapterLoadListener listener;
    /**
     * Holds the subscription of each load so that release can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Keys of chapters being loaded. A key is added in load and removed when its answer arrives. A
     * second request for the same chapter in between is dropped together with its attachment, so
     * only the first caller hears back.
     */
    private final Set<String> loading = new HashSet<>();
    private ICatalog catalog;
    /**
     * Once release sets it, it is never cleared, so the loader cannot be reused.
     */
    private boolean released;

    ChapterLoader(ChapterLoadListener listener) {
        this.listener = listener;
    }

    public void setCatalog(ICatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Starts loading the chapter unless it is already on the way.
     */
    public void load(final IBook book, final ICatalogItem item, final Object attachment) {
        // A null item is ignored. book must not be null, because its id builds the key.
        if (released || item == null) {
            return;
        }
        // Example: book id "b1" and chapter index 3 give the key "b1#3".
        final String key = book.getBookId() + "#" + item.getChapterIndex();
        // Set.add returns false when the key is already present, meaning a load is in flight.
        if (!loading.add(key)) {
            return;
        }
        disposables.add(Observable.fromCallable(new Callable<BaseTextChapter>() {
            @Override
            public BaseTextChapter call() throws Exception {
                return loadChapter(book, item);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BaseTextChapter>() {
            @Override
            public void accept(BaseTextChapter chapter) throws Exception {
                // The key is freed first, on both the success and the error path, so the chapter
                // can be requested again after any answer.
                loading.remove(key);
                if (released) {
                    return;
                }
                // A chapter that still has to be bought goes out as a ChapterRenderer through
                // onChapterResult instead of as text.
                if (TextChapter.isPayChapter(book, chapter)) {
                    listener.onChapterResult(book, item, new ChapterRenderer(book, (TextChapter) chapter), attachment);
                } else {
                    listener.onChapterLoaded(book, item, chapter, attachment);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loading.remove(key);
                Logging.e("ChapterLoader", "章节加载失败", throwable);
                if (!released) {
                    // Errors that are not an IflyException reach the listener with code "-1" and a
                    // generic message; the original error is only logged.
                    IflyException e = throwable instanceof IflyException ? (IflyException) throwable
                            : new IflyException("-1", "章节加载失败");
                    listener.onChapterLoadFailed(book, item, e, attachment);
                }
            }
        }));
    }

    public void release() {
        released = true;
        // clear disposes every pending subscription, so a result not yet delivered is dropped. The
        // released flag also blocks new loads.
        disposables.clear();
    }

    /**
     * Loads a chapter (1-based index) and waits for it, off the main thread: null when it can't be
     * had or still has to be bought. Without a catalog the book's catalog is loaded first.
     */
    public static IChapter loadSync(IBook book, ICatalog catalog, int chapterIndex) {
        try {
            if (catalog == null) {
                // Blocks on the first catalog answer. A failed answer leaves catalog null, and the
                // method then returns null.
                DTO<ICatalog> dto = CatalogRepository.with(book).loadCatalog(book).blockingFirst();
                catalog = dto.success() ? dto.data : null;
            }
            // chapterIndex is 1-based: with 10 entries, index 10 reads entry 9, while 0 and 11
            // return null.
            if (catalog == null || chapterIndex < 1 || chapterIndex > catalog.size()) {
                return null;
            }
            BaseTextChapter chapter = loadChapter(book, (ICatalogItem) catalog.get(chapterIndex - 1));
            // A chapter that must be paid for comes back as null, just like a failure.
            return TextChapter.isPayChapter(book, chapter) ? null : chapter;
        } catch (Exception e) {
            // Every exception, from the network or the file system, is logged and turned into
            // null.
            Logging.e("ChapterLoader", "章节加载失败", e);
            return null;
        }
    }

    /**
     * Saves the chapters of a store text book that the user may read (free or bought) to their
     * files, where loadChapter finds them without the network, and records the download. Gives
     * (on the main thread) whether the whole book is on the device now.
     */
    public static Observable<Boolean> download(final Book book) {
        return CatalogRepository.with(book).loadCatalog(book).observeOn(Schedulers.io())
                .map(new Function<DTO<ICatalog>, Boolean>() {
                    @Override
                    public Boolean apply(DTO<ICatalog> dto) throws Exception {
                        // A failed catalog throws, which ends the Observable with an error
                        // carrying the response's error type as its code.
                        if (!dto.success() || dto.data == null) {
                            throw new IflyException(String.valueOf(dto.errorType), "目录加载失败");
                        }
                        boolean saved = false;
                        for (int i = 0; i < dto.data.size(); i++) {
                            ICatalogItem item = (ICatalogItem) dto.data.get(i);
                            File file = AudioStorage.getChapterFile(book.getBookId(), item.getChapterId());
                            // A chapter already on disk is skipped. For a chapter the server marks
                            // as needing payment, loadChapter leaves the content null, so only
                            // free or bought chapters are written.
                            String content = file.exists() ? null : loadChapter(book, item).getContent();
                            if (content != null) {
                                // The text goes to a .tmp file that is then renamed, so a chapter
                                // file appears only once the whole text is written and loadChapter
                                // never reads a half-written one.
                                File tmp = new File(file.getPath() + ".tmp");
                                try (OutputStream out = new FileOutputStream(tmp)) {
                                    out.write(content.getBytes("UTF-8"));
                                }
                                // The rename comes first in the OR so that it runs for every
                                // chapter. With saved first, short-circuiting would skip the
                                // rename once anything had been saved.
                                saved = tmp.renameTo(file) || saved;
                            }
                        }
                        // The download record is added only when this run saved at least one new
                        // chapter file.
                        if (saved) {
                            DownloadRecordStore.getInstance().add(book, AudioStorage.getBookDir(book.getBookId()));
                        }
                        // The emitted Boolean is whatever saveCatalog reports for this catalog.
                        return AudioStorage.getInstance().saveCatalog(book, (TextCatalog) dto.data, 2);
                    }
                }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Blocks on file reads and, for store books, on the network, which is why load, loadSync and
     * download all call it off the main thread.
     */
    public static BaseTextChapter loadChapter(IBook book, ICatalogItem item) throws Exception {
        if (book instanceof LocalBook) {
            // Catalog items of a local book must carry character ranges; any other item is an
            // error.
            if (!(item instanceof TextRange)) {
                throw new IflyException("-1", "本地书籍没有章节信息");
            }
            String text = readLocalText(((LocalBook) book).getPath());
            TextRange range = (TextRange) item;
            // Ranges are clamped to the text. With 100 characters, [90, 120) yields characters 90
            // to 99, and [150, 200) yields an empty string.
            int end = Math.min(text.length(), range.getEnd());
            LocalChapter chapter = new LocalChapter();
            chapter.setBookId(book.getBookId());
            chapter.setChapterInfo(item);
            chapter.setContent(text.substring(Math.min(range.getStart(), end), end));
            return chapter;
        }
        TextChapter chapter = new TextChapter();
        chapter.setBookId(book.getBookId());
        chapter.setChapterInfo(item);
        File file = AudioStorage.getChapterFile(book.getBookId(), item.getChapterId());
        // A downloaded chapter file is read as UTF-8 and takes precedence over the server, so no
        // request is made.
        if (file != null && file.exists()) {
            chapter.setContent(new String(readBytes(file), "UTF-8"));
            return chapter;
        }
        // Blocks until the server answers. bookId, chapterId and chapterIndex are sent as request
        // parameters.
        DTO<ChapterData> dto = BookApi.<ChapterData>request("api/book/chapter", false, ChapterData.class,
                "bookId", book.getBookId(), "chapterId", item.getChapterId(), "chapterIndex", item.getChapterIndex()).blockingFirst();
        if (!dto.success() || dto.data == null) {
            throw new IflyException(String.valueOf(dto.errorType), "章节加载失败");
        }
        chapter.needPay = dto.data.needPay;
        // A chapter that needs paying gets no content even if the server sent some. It keeps
        // needPay so that isPayChapter can recognise it.
        chapter.setContent(dto.data.needPay ? null : dto.data.content);
        return chapter;
    }

    /**
     * A one-entry cache of the last decoded local file, guarded by readLocalText being
     * synchronized. Reading chapter after chapter of one book therefore decodes the file only
     * once.
     */
    private static String cachedPath;
    private static String cachedText;

    /**
     * The whole text of a local TXT file: UTF-8 when it decodes cleanly, else GBK.
     */
    private static synchronized String readLocalText(String path) throws Exception {
        // path must not be null. A different path replaces the cached entry.
        if (path.equals(cachedPath)) {
            return cachedText;
        }
        byte[] bytes = readBytes(new File(path));
        String text;
        try {
            // REPORT makes malformed UTF-8 throw instead of being replaced, and that is what sends
            // such files to the GBK branch.
            text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            text = new String(bytes, "GBK");
        }
        // A leading byte order mark is dropped, so the text starts at its first real character and
        // ranges count from there.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        cachedPath = path;
        cachedText = text;
        return text;
    }

    private static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports no more bytes. try-with-resources closes the stream
            // even on error.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}

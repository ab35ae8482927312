/*
 * Loads one chapter on a background executor through ChapterLoader, without a catalog, and passes
 * the loaded chapter to the view if one is still attached.
 */
package com.alnedex.hmreader.app.biz.book.reading.presenter;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.NumberUtils;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.IChapter;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;

/**
 * 预先加载章节内容（加载后留在章节缓存里），打开阅读器时不必再等。
 */
public class ReadingPresenter extends BasePresenter<ReadingPresenter.ReadingView> {
    private final IBook book;

    public interface ReadingView {
        void onChapterLoaded(IChapter chapter);
    }

    public ReadingPresenter(IBook book) {
        this.book = book;
    }

    public void loadChapter(final IBook book, final ICatalogItem item) {
        // A null book argument falls back to the book given at construction; with no book or no
        // item, nothing is loaded.
        final IBook target = book != null ? book : this.book;
        if (target == null || item == null) {
            return;
        }
        // An index that does not parse becomes -1 and is still passed to the loader.
        final int chapterIndex = NumberUtils.parseInt(item.getChapterIndex(), -1);
        CommonExecutor.execute(new CommonExecutor.ReturnTask<IChapter>() {
            @Override
            public IChapter run() throws Exception {
                return ChapterLoader.loadSync(target, null, chapterIndex);
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<IChapter>() {
            @Override
            public void onExecuteComplete(boolean success, IChapter chapter, Throwable throwable) {
                ReadingView view = getView();
                // Failures and null chapters are dropped without notice; the view is told only
                // about a loaded chapter.
                if (view != null && chapter != null) {
                    view.onChapterLoaded(chapter);
                }
            }
        });
    }
}

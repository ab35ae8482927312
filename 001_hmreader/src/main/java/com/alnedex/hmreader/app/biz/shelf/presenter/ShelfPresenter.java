/*
 * Builds the shelf grid list on an io thread and hands it to the view on the main thread. The list
 * is made from the stored shelf, then the activities the operations module last gave for the shelf
 * position, then a final add cell. Activities can arrive after a load: the registered OppActView
 * stores them and, once any load was asked for, loads the shelf again. The view hears onLoadStart
 * before the work and onLoadFinish after the result or the error.
 */
package com.alnedex.hmreader.app.biz.shelf.presenter;

import android.content.Context;

import com.iflytek.lab.framework.mvp.BasePresenter;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.oppact.OppActView;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.shelf.domain.ShelfInfo;
import com.alnedex.hmreader.app.biz.shelf.repository.db.ShelfBookRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the shelf grid: the shelf books last read first, the activities of the shelf's book slots
 * (书架书籍位, from the operations module), then the cell that adds books.
 */
public class ShelfPresenter extends BasePresenter<ShelfPresenter.ShelfView> {

    /**
     * Last activities given to shelfSlots; this code only ever replaces the whole list, so a load
     * that took the old list keeps it unchanged.
     */
    private List<OppContent> slotContents = new ArrayList<>();
    /**
     * Set by the first loadShelf and never cleared, so from then on every activity update reloads
     * the shelf.
     */
    private boolean requested;
    private final OppActView shelfSlots = new OppActView() {
        {
            position = POSITION_SHELF;
        }

        @Override
        protected void show() {
            slotContents = contents;
            // the activities came after the shelf was asked for: load it again with them
            if (requested) {
                loadShelf(null);
            }
        }
    };

    @Override
    public void detachView() {
        super.detachView();
        // Unregistering stops activity updates from calling loadShelf once the view is gone.
        AppModule.getOppActModule().unregister(shelfSlots);
    }

    public void loadShelf(Context context) {
        ShelfView view = getView();
        if (view != null) {
            view.onLoadStart();
        }
        // Registering before the query starts lets activities that arrive during it trigger a
        // second load that includes them.
        AppModule.getOppActModule().register(shelfSlots);
        requested = true;
        // Captured in a final local so the background query uses the list as it stood at call
        // time, even if show() swaps slotContents meanwhile.
        final List<OppContent> contents = slotContents;
        final List<OppContent> slotOpps = new ArrayList<>();
        Observable.fromCallable(new Callable<List<ShelfInfo>>() {
            @Override
            public List<ShelfInfo> call() throws Exception {
                List<ShelfInfo> list = ShelfBookRepository.getInstance().queryShelf(0);
                // Example: 2 shelf books and 3 activities, one of them with isShow false, give 2
                // book cells, 2 activity cells and 1 add cell, 5 in all.
                for (OppContent content : contents) {
                    // an activity whose cell was deleted stays away
                    if (content.isShow) {
                        ShelfInfo cell = new ShelfInfo();
                        cell.showType = ShelfInfo.SHOW_TYPE_ACTIVITY;
                        cell.oppContent = content;
                        list.add(cell);
                        // slotOpps holds only the activities that got a cell; it is filled on the
                        // io thread and read on the main thread after observeOn.
                        slotOpps.add(content);
                    }
                }
                ShelfInfo addCell = new ShelfInfo();
                addCell.showType = ShelfInfo.SHOW_TYPE_EMPTY;
                list.add(addCell);
                return list;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        ShelfView view = getView();
                        if (view != null) {
                            view.onLoadFinish();
                        }
                    }
                })
                .subscribe(new Consumer<List<ShelfInfo>>() {
                    @Override
                    public void accept(List<ShelfInfo> list) throws Exception {
                        ShelfView view = getView();
                        // The view may have been detached before the result arrives; the result is
                        // then dropped.
                        if (view == null) {
                            return;
                        }
                        List<Book> updateBooks = new ArrayList<>();
                        for (ShelfInfo info : list) {
                            // Only store books (Book) can be flagged as updated; local and web
                            // books, activity cells and the add cell are skipped.
                            if (info.book instanceof Book && ((Book) info.book).getUpdateStatus()) {
                                updateBooks.add((Book) info.book);
                            }
                        }
                        // the banner position has a view of its own (OppActBannerView)
                        view.onShelfLoaded(list, updateBooks, slotOpps, new ArrayList<OppContent>());
                    }
                }, new Consumer<Throwable>() {
                    // Failures are only logged: the view gets no onShelfLoaded, only onLoadFinish.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logging.e("ShelfPresenter", "书架加载失败", throwable);
                    }
                });
    }

    public interface ShelfView {
        void onLoadStart();

        void onLoadFinish();

        void onShelfLoaded(List<ShelfInfo> shelfList, List<Book> updateBooks,
                           List<OppContent> partActTopOpps, List<OppContent> partActBannerOpps);
    }
}

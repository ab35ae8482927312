/*
 * Asks the user whether to add a book to the shelf, but only while the activity is alive.
 * isOnShelf feeds a flatMap that, for a book already on the shelf, calls onAlreadyInShelf and
 * emits EVENT_NONE. Otherwise it shows an RxAlertDialog. The observer maps the right button to
 * adding the freshest copy of the book. It maps the left button, the Back key-up, which == 0 and
 * any stream error to declining. AddToShelfCallback hears the detailed steps (dialog shown,
 * result, finished), while SimpleCallback hears only confirm or cancel.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.shelf;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.KeyEvent;

import com.iflytek.lab.util.PreferenceUtils;
import com.iflytek.lab.util.rx.RxAlertDialog;
import com.iflytek.lab.util.rx.RxAlertDialogObserver;
import com.iflytek.lab.util.rx.RxDialogEvent;
import com.iflytek.lab.util.rx.RxUtils;
import com.iflytek.lab.util.rx.RxVoid;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.DTO;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.biz.shelf.ShelfManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * des   : 询问是否把书加入书架的弹窗
 */
public class AddToShelfDialogHelper {

    public static void showAddToShelfDialog(final HMBaseActivity activity, final IBook book,
                                            final AddToShelfCallback callback, final SimpleCallback simpleCallback) {
        // Nothing is shown for a null or finishing activity. isDestroyed exists only from API 17
        // (JELLY_BEAN_MR1), hence the version check around it.
        if (activity != null && !activity.isFinishing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()) {
                    return;
                }
            }
            // book must be non-null here, because its id is read before any check on it.
            ShelfManager.getInstance().isOnShelf(book.getBookId()).flatMap(new Function<Boolean, ObservableSource<RxDialogEvent>>() {
                @Override
                public ObservableSource<RxDialogEvent> apply(Boolean isInBookshelf) throws Exception {
                    if (isInBookshelf) {
                        if (callback != null) {
                            callback.onAlreadyInShelf();
                        }
                        // EVENT_NONE is emitted in place of a dialog event, so the chain still
                        // emits without showing anything.
                        return Observable.just(RxAlertDialogObserver.EVENT_NONE);
                    } else {
                        int rightBtnColor = activity.getResources().getColor(R.color.dialog_right_btn_color);
                        int leftBtnColor = activity.getResources().getColor(R.color.dialog_left_btn_color);
                        String title = activity.getString(R.string.add_to_bookshelf);
                        String msg = activity.getString(R.string.add_to_bookshelf_tip);
                        // A WebBook gets its own message text; the title, button texts and colours
                        // are shared.
                        if (book instanceof WebBook) {
                            msg = activity.getString(R.string.add_webbook_to_bookshelf_tip);
                        }
                        String leftText = activity.getString(R.string.do_not_add);
                        String rightText = activity.getString(R.string.add_to_bookshelf);
                        if (callback != null) {
                            // onDialogShown fires inside flatMap just before showDialog is called,
                            // not after the dialog is actually visible.
                            callback.onDialogShown();
                        }
                        return RxAlertDialog.showDialog(activity, title, msg, leftText, leftBtnColor, rightText, rightBtnColor);
                    }
                }
            }).subscribe(new RxAlertDialogObserver() {
                @Override
                public void onLeft() {
                    // Only a Book, not any other IBook type, is marked as not added. The
                    // markNotAdded result is ignored and its errors are swallowed.
                    if (book instanceof Book) {
                        ShelfManager.getInstance().markNotAdded(((Book) book)).subscribe(RxUtils.doNothong(), RxUtils.noThrow());
                    }
                    if (callback != null) {
                        callback.onAddResult(false);
                    }
                    if (simpleCallback != null) {
                        simpleCallback.onCancel();
                    }
                }

                // Adding is asynchronous, yet onAddResult(true) and onConfirm fire right away,
                // before addBook finishes. onFinished arrives later from addToShelf. If queryBook
                // fails, the book passed in is added instead.
                @Override
                @SuppressLint("CheckResult")
                public void onRight() {
                    // 先查询最新的书籍信息再加入书架，查询失败时使用传入的书
                    ShelfManager.getInstance().queryBook(book.getBookId()).subscribe(new Consumer<IBook>() {
                        @Override
                        public void accept(IBook b) throws Exception {
                            addToShelf(b);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            addToShelf(book);
                        }
                    });
                    if (book instanceof Book) {
                        // Stores vipBookType under a key built per book; for example, book id 42
                        // gives the key book_vip_type_42.
                        PreferenceUtils.getInstance().putString("book_vip_type_" + book.getBookId(), ((Book) book).vipBookType);
                    }
                    if (callback != null) {
                        callback.onAddResult(true);
                    }
                    if (simpleCallback != null) {
                        simpleCallback.onConfirm();
                    }
                }

                // Errors from addBook are swallowed by noThrow, so onFinished is called only when
                // the add emits a response, whatever that response contains.
                @SuppressLint("CheckResult")
                final void addToShelf(IBook newBook) {
                    ShelfManager.getInstance().addBook(newBook).subscribe(new Consumer<DTO<RxVoid>>() {
                        @Override
                        public void accept(DTO<RxVoid> response) throws Exception {
                            handleShelfResult(response);
                        }

                        public void handleShelfResult(DTO<RxVoid> response) throws Exception {
                            if (callback != null) {
                                callback.onFinished();
                            }
                        }
                    }, RxUtils.noThrow());
                }


                @Override
                public void onOther(int which) {
                    // Only which == 0 counts as a decline; every other value is ignored.
                    if (which == 0) {
                        onLeft();
                    }
                }

                @Override
                public void onKeyEvent(KeyEvent event) {
                    // Matches only the key-up of Back, so one press causes a single decline rather
                    // than one for the down event and one for the up event.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        onLeft();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Errors from isOnShelf, from the flatMap function or from the dialog all
                    // count as a decline, so callers still receive onAddResult(false) and
                    // onCancel.
                    onLeft();
                }
            });
        }
    }

    /**
     * onDialogShown comes before the user's choice. onAddResult(true) can come before onFinished,
     * which follows only a successful add.
     */
    public interface AddToShelfCallback {
        void onAddResult(boolean add);

        void onFinished();

        void onAlreadyInShelf();

        void onDialogShown();
    }

    public interface SimpleCallback {
        void onConfirm();

        void onCancel();
    }
}

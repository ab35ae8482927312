/*
 * Two halves meet through an activity result. launch runs in the calling page: it packs book and
 * chapter into an Intent, reports onPayStart and waits on the jump callback. onCreate runs in the
 * new page: it shows a PurchaseDialog and, when the dialog is dismissed, returns the dialog's
 * order as JSON. Back in launch, an order becomes onPaySuccess and anything else onPayFailed,
 * always followed by onPayFinished; when the bought chapter has no text yet, its content is loaded
 * on a background task first.
 */
package com.alnedex.hmreader.app.biz.user.pay.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.iflytek.lab.util.CommonExecutor;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.exception.IflyException;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.biz.converter.bookview.epub.ChapterLoader;
import com.alnedex.hmreader.app.biz.book.domain.TextChapter;
import com.alnedex.hmreader.app.biz.user.domain.EpubChargeInfo;
import com.alnedex.hmreader.app.biz.user.domain.OrderChapterInfo;
import com.alnedex.hmreader.app.biz.user.pay.callback.PayResultListener;
import com.alnedex.hmreader.app.biz.user.pay.ui.dialog.PurchaseDialog;

/**
 * The purchase page the reader and the listener open for a paid chapter (or the paid part of an
 * EPUB). It answers RESULT_OK with the server's order only after the server sold it.
 */
public class BuyActivity extends HMBaseActivity {

    /**
     * Extra keys shared by launch, which writes them, and onCreate, which reads them; KEY_ORDER
     * carries the result back.
     */
    private static final String KEY_BOOK_ID = "bookId";
    private static final String KEY_BOOK_NAME = "bookName";
    private static final String KEY_CHAPTER_ID = "chapterId";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ORDER = "order";
    /**
     * launch never writes this key; it can reach onCreate only inside the logBundle copied into
     * the intent.
     */
    private static final String KEY_FROM = "log.from";
    /**
     * Request code under which this page's result is delivered through jumpForTask.
     */
    private static final int REQUEST_BUY = 1025;

    /**
     * Opens the page for a chapter (chargeInfo null) or for the paid part of an EPUB; the listener
     * hears onPayStart, then onPaySuccess or onPayFailed, then onPayFinished.
     */
    public static void launch(HMBaseActivity activity, final Book book, final TextChapter chapter, int chapterId,
                              EpubChargeInfo chargeInfo, final PayResultListener listener, Bundle logBundle) {
        Intent intent = new Intent(activity, BuyActivity.class);
        // The log extras are copied first, so a log key equal to one of the keys below is
        // overwritten by the book fields.
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        intent.putExtra(KEY_BOOK_ID, book.getBookId());
        intent.putExtra(KEY_BOOK_NAME, book.getName());
        intent.putExtra(KEY_CHAPTER_ID, chapterId);
        // Only whether chargeInfo is present matters; its contents are not passed to the page.
        intent.putExtra(KEY_TYPE, chargeInfo != null ? "epub" : "chapter");
        if (listener != null) {
            // Fired before the page opens; one onPayFinished follows once the result arrives, on
            // either path below.
            listener.onPayStart();
        }
        activity.jumpForTask(REQUEST_BUY, intent, new JumpCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (listener == null) {
                    return;
                }
                // RESULT_OK always comes with an order, since onCreate sets it only when the
                // dialog holds one; a dismissal without an order leaves the default cancel result,
                // which lands in the failure branch.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final OrderChapterInfo info = new Gson().fromJson(data.getStringExtra(KEY_ORDER), OrderChapterInfo.class);
                    // The text is reloaded only for a chapter that has chapter info and blank
                    // content; otherwise success is reported at once.
                    if (chapter != null && chapter.getChapterInfo() != null && StringUtils.isBlank(chapter.getContent())) {
                        // the bought chapter comes back with its text
                        CommonExecutor.execute(new CommonExecutor.ReturnTask<String>() {
                            @Override
                            public String run() throws Exception {
                                return ChapterLoader.loadChapter(book, chapter.getChapterInfo()).getContent();
                            }
                        }, new CommonExecutor.OnExecuteCompleteListener2<String>() {
                            @Override
                            public void onExecuteComplete(boolean success, String content, Throwable throwable) {
                                chapter.setContent(content);
                                listener.onPaySuccess(chapter, info);
                                listener.onPayFinished();
                            }
                        });
                        // Returns so that the shared onPayFinished below does not fire before the
                        // text has been loaded and handed over.
                        return;
                    }
                    listener.onPaySuccess(chapter, info);
                } else {
                    // Every result other than OK with data, the user backing out included, is
                    // reported as a failure with code "cancel"; onCancelled is never called.
                    listener.onPayFailed(new IflyException("cancel", "未购买"));
                }
                listener.onPayFinished();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The dialog gets the fields launch packed; a missing chapter id reads as 0.
        final PurchaseDialog dialog = new PurchaseDialog(this, intent.getStringExtra(KEY_BOOK_ID),
                intent.getStringExtra(KEY_BOOK_NAME), intent.getStringExtra(KEY_TYPE),
                intent.getIntExtra(KEY_CHAPTER_ID, 0), "加载出错", intent.getStringExtra(KEY_FROM), null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The dialog holds an order only after a sale; without one no result is set, and
                // the caller sees the default cancel.
                OrderChapterInfo info = dialog.getOrderInfo();
                if (info != null) {
                    setResult(RESULT_OK, new Intent().putExtra(KEY_ORDER, new Gson().toJson(info)));
                }
                // The page exists only to host the dialog, so every dismissal finishes it.
                finish();
            }
        });
        dialog.show();
    }
}

// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util.rx;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.iflytek.lab.dialog.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

/** An AlertDialog as an Observable of its button, cancel and key events. */
public class RxAlertDialog {

    /**
     * Shows a two-button dialog on subscription (on the main thread). Left and right emit their
     * event and complete; a cancel emits OTHER(0); every key press is emitted, and Back's release
     * closes the dialog.
     */
    public static Observable<RxDialogEvent> showDialog(final Activity activity, final String title, final String msg,
                                                       final String leftText, final int leftColor,
                                                       final String rightText, final int rightColor) {
        return Observable.create(new ObservableOnSubscribe<RxDialogEvent>() {
            @Override
            public void subscribe(final ObservableEmitter<RxDialogEvent> emitter) {
                final AlertDialog dialog = new AlertDialog(activity);
                dialog.setTitle(title).setMessage(msg);
                dialog.setLeftButton(leftText, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish(emitter, new RxDialogEvent(RxDialogEvent.TYPE_LEFT, 0, null));
                    }
                });
                dialog.setRightButton(rightText, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish(emitter, new RxDialogEvent(RxDialogEvent.TYPE_RIGHT, 0, null));
                    }
                });
                dialog.setButtonColors(leftColor, rightColor);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        finish(emitter, new RxDialogEvent(RxDialogEvent.TYPE_OTHER, 0, null));
                    }
                });
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                        if (emitter.isDisposed()) {
                            return false;
                        }
                        emitter.onNext(new RxDialogEvent(RxDialogEvent.TYPE_KEY, 0, event));
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                dialog.dismiss();
                                emitter.onComplete();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                emitter.setCancellable(new io.reactivex.functions.Cancellable() {
                    @Override
                    public void cancel() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                if (activity != null && !activity.isFinishing()) {
                    dialog.show();
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void finish(ObservableEmitter<RxDialogEvent> emitter, RxDialogEvent event) {
        if (!emitter.isDisposed()) {
            emitter.onNext(event);
            emitter.onComplete();
        }
    }
}

// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util.rx;

import android.view.KeyEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/** Hears an RxAlertDialog: each event goes to onLeft, onRight, onOther or onKeyEvent. */
public abstract class RxAlertDialogObserver implements Observer<RxDialogEvent> {

    /** Emitted instead of showing a dialog; reaches no handler. */
    public static final RxDialogEvent EVENT_NONE = new RxDialogEvent(RxDialogEvent.TYPE_NONE, 0, null);

    public abstract void onLeft();

    public abstract void onRight();

    public void onOther(int which) {
    }

    public void onKeyEvent(KeyEvent event) {
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(RxDialogEvent event) {
        if (event == null) {
            return;
        }
        switch (event.type) {
            case RxDialogEvent.TYPE_LEFT:
                onLeft();
                break;
            case RxDialogEvent.TYPE_RIGHT:
                onRight();
                break;
            case RxDialogEvent.TYPE_OTHER:
                onOther(event.which);
                break;
            case RxDialogEvent.TYPE_KEY:
                onKeyEvent(event.keyEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}

// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util.rx;

import com.iflytek.lab.util.Logging;

import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class RxUtils {

    /** Emits the value and completes, unless the subscriber has gone. */
    public static <T> void onNextAndComplete(ObservableEmitter<T> emitter, T value) {
        if (emitter == null || emitter.isDisposed()) {
            return;
        }
        emitter.onNext(value);
        emitter.onComplete();
    }

    /** A consumer that ignores what it gets. */
    public static <T> Consumer<T> doNothong() {
        return new Consumer<T>() {
            @Override
            public void accept(T t) {
            }
        };
    }

    /** An error consumer that only logs. */
    public static Consumer<Throwable> noThrow() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                Logging.e("RxUtils", "忽略的错误", t);
            }
        };
    }

    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}

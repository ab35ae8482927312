/*
 * Static registry through which the player asks and notifies every registered reader screen. The
 * copy-on-write list lets listeners register or unregister during a notification loop without a
 * ConcurrentModificationException, because each loop walks a snapshot of the list.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 播放器在开始、停止、继续朗读时询问/通知阅读界面，使听书位置与阅读位置一致。
 */
public class ReadStateGuard {

    public interface Listener {
        /** Asked before the player resumes: true when the reader restarts listening from its own position. */
        boolean canListenFromProgress();

        boolean onListenStarted();

        boolean onListenStopped();
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        // A null or already-registered listener is ignored, so each listener is called once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /** True when a reader took over: the player should not resume its old position. */
    public static boolean canListenFromProgress() {
        // Every listener is asked, even after one has returned true, because |= does not
        // short-circuit. With no listeners registered the result is false.
        boolean handled = false;
        for (Listener listener : listeners) {
            handled |= listener.canListenFromProgress();
        }
        return handled;
    }

    public static void notifyListenStarted() {
        // Listener return values are ignored in both notify loops.
        for (Listener listener : listeners) {
            listener.onListenStarted();
        }
    }

    public static void notifyListenStopped() {
        for (Listener listener : listeners) {
            listener.onListenStopped();
        }
    }
}

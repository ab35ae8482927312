// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import com.iflytek.lab.handler.Dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background work: a shared pool, and one single thread for work that must run in order. */
public class CommonExecutor {

    /** Work that returns a result. */
    public static abstract class ReturnTask<T> {
        public abstract T run() throws Exception;

        public String getTaskName() {
            return getClass().getName();
        }
    }

    /** Hears the result of a ReturnTask, on the main thread. */
    public interface OnExecuteCompleteListener2<T> {
        void onExecuteComplete(boolean success, T result, Throwable throwable);
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static void executeSingle(Runnable task) {
        SINGLE.execute(task);
    }

    public static <T> void execute(final ReturnTask<T> task, final OnExecuteCompleteListener2<T> listener) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Throwable error = null;
                try {
                    result = task.run();
                } catch (Throwable t) {
                    error = t;
                    Logging.e("CommonExecutor", "任务执行失败：" + task.getTaskName(), t);
                }
                if (listener == null) {
                    return;
                }
                final boolean success = error == null;
                final T r = result;
                final Throwable e = error;
                Dispatch.getInstance().postByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onExecuteComplete(success, r, e);
                    }
                });
            }
        });
    }
}

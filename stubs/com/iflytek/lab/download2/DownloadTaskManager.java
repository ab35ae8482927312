// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.download2;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Keeps the app's download tasks; deleting a task also deletes what it had written. */
public class DownloadTaskManager {

    private static DownloadTaskManager instance;

    private final List<DownloadTask> tasks = new ArrayList<>();

    private DownloadTaskManager() {
    }

    public static synchronized DownloadTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /** Tasks not finished yet. */
    public synchronized List<DownloadTask> getDownloadingTask() {
        List<DownloadTask> result = new ArrayList<>();
        for (DownloadTask task : tasks) {
            if (!task.finished) {
                result.add(task);
            }
        }
        return result;
    }

    public synchronized void deleteDownloadTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        tasks.remove(task);
        if (task.filePath != null) {
            new File(task.filePath).delete();
        }
    }
}

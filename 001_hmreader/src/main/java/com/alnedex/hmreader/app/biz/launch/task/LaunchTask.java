/*
 * Runs a one-off cleanup off the main thread that removes leftover .tmp files from the upgrade
 * directory.
 */
package com.alnedex.hmreader.app.biz.launch.task;

import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.util.CommonExecutor;
import com.alnedex.hmreader.common.util.HashUtil;

import java.io.File;

/**
 * Work started once the home screen is up: leftovers of APK downloads that an earlier process
 * did not finish are removed in the background.
 */
public class LaunchTask {

    public static void run() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = HashUtil.getUpgradeDir(IflyApplication.getApp()).listFiles();
                // listFiles returns null when the directory is missing or cannot be listed, and
                // then there is nothing to clean.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    // Only names ending in .tmp are removed; every other file stays. A failed
                    // delete is ignored.
                    if (file.getName().endsWith(".tmp")) {
                        file.delete();
                    }
                }
            }
        });
    }
}

/*
 * Returns the absolute path of a "fonts" folder in app-specific external storage, falling back to
 * internal files storage when getExternalFilesDir returns null; the fallback folder is not created
 * here.
 */
package com.alnedex.hmreader.app.biz.book.reading.data.font;

import com.iflytek.lab.IflyApplication;

import java.io.File;

/**
 * 下载的阅读字体所在的目录。
 */
public class FontStorage {

    public static String getFontDir() {
        File dir = IflyApplication.getApp().getExternalFilesDir("fonts");
        if (dir == null) {
            dir = new File(IflyApplication.getApp().getFilesDir(), "fonts");
        }
        return dir.getAbsolutePath();
    }
}

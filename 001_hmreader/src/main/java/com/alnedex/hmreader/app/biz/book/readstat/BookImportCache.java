/*
 * Stores the KEY_IMPORT_OPENED preference flag, which the code here only ever sets to true once
 * the local import page has been opened.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import com.iflytek.lab.util.PreferenceUtils;

/**
 * 记录用户打开过本地书导入页（之后不再提示导入）。
 */
public class BookImportCache {
    public static final String KEY_IMPORT_OPENED = "key_local_import_opened";

    public static void markImportOpened() {
        PreferenceUtils.getInstance().putBooleanAsync(KEY_IMPORT_OPENED, true);
    }
}

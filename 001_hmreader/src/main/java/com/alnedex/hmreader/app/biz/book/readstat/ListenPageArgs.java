/*
 * Immutable pair of the listening page's path and the Bundle it was opened with. The fields are
 * final, but the Bundle reference is stored as given.
 */
package com.alnedex.hmreader.app.biz.book.readstat;

import android.os.Bundle;

/**
 * 听书页面的来源：页面路径和打开它时的参数，播放器用它归属听书统计。
 */
public class ListenPageArgs {
    public final String pagePath;
    public final Bundle args;

    public ListenPageArgs(String pagePath, Bundle args) {
        this.pagePath = pagePath;
        this.args = args;
    }
}

/*
 * Builds the share text and page link for a book, lets the user pick a platform from a list
 * dialog, and hands everything to the share SDK. A completed share shows a toast and posts a
 * ShareEvent on bus 6. Errors are logged and toasted; a cancel does nothing.
 */
package com.alnedex.hmreader.app.biz.share.impl;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.mob.MobSDK;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.share.IShareModule;
import com.alnedex.hmreader.app.biz.share.ShareEvent;

public class ShareModuleImpl implements IShareModule {

    /**
     * Parallel arrays: the dialog shows PLATFORM_NAMES, and the tapped index picks the SDK key at
     * the same index, so both arrays must keep the same order and length.
     */
    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "QQ", "SinaWeibo"};
    private static final String[] PLATFORM_NAMES = {"微信好友", "朋友圈", "QQ", "微博"};

    @Override
    public void init(Application app) {
    }

    @Override
    public void shareBook(Context context, String userId, IBook book, String shareParam) {
        // A full URL in shareParam is used as it is. Anything else is appended as query text after
        // userId: shareParam "bookId=7" gives share.html?userId=<userId>&bookId=7.
        String url = StringUtils.isUrl(shareParam) ? shareParam
                : AppConfig.getPageUrl("share.html?userId=" + userId + "&" + shareParam);
        share(context, book, "推荐一本好书《" + book.getName() + "》", url);
    }

    @Override
    public void shareUserMyVoiceListenBook(Context context, String userId, IBook book, String anchorId, String anchorName,
                                           String shareUrl) {
        // Unlike shareBook, shareUrl is always used as the base, with only userId and anchorId
        // added.
        String url = StringUtils.appendQueryForUrl(shareUrl, "userId", userId, "anchorId", anchorId);
        share(context, book, "我用自己的声音“" + anchorName + "”朗读了《" + book.getName() + "》", url);
    }

    /** Lets the user choose a platform, then shares through the share SDK. */
    private void share(final Context context, final IBook book, final String text, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("分享到")
                .setItems(PLATFORM_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobSDK.share(context, PLATFORMS[which], book.getName(), text, null, url, new MobSDK.ShareListener() {
                            @Override
                            public void onComplete(String platform) {
                                HMToast.show(context, "分享成功");
                                // The event carries the platform name the SDK reports, not the
                                // label shown in the dialog.
                                EventBusManager.post(6, new ShareEvent(platform, book.getBookId()));
                            }

                            @Override
                            public void onError(String platform, Throwable t) {
                                Logging.e("ShareModule", "分享失败 " + platform, t);
                                HMToast.show(context, "分享失败");
                            }

                            @Override
                            public void onCancel(String platform) {
                            }
                        });
                    }
                })
                .show();
    }
}

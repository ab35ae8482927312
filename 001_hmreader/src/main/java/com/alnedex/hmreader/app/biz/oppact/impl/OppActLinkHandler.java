/*
 * Handles a click on a link activity in one of three ways. If the app named by linkContent is
 * installed, it logs a deep-link open and starts the deep link. If not, and the package was
 * already downloaded under the derived file name, it installs that file. Otherwise it starts the
 * download.
 */
package com.alnedex.hmreader.app.biz.oppact.impl;

import android.content.Context;

import com.iflytek.lab.util.IflyHelper;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;
import com.alnedex.hmreader.common.util.HashUtil;
import com.alnedex.hmreader.common.util.UpgradeDownloader;

public class OppActLinkHandler extends BaseOppActHandler {

    @Override
    public void handleLinkClick(Context context, OppContent oppContent) {
        OppAct activity = oppContent.activity;
        String url = activity.linkUrl;

        String apkPath = ConfigManager.resolveUrl(url);
        // This is the same key that OppActHelper.preloadLinkApks builds, so a package fetched in
        // advance is found here and not downloaded again.
        String fileName = HashUtil.hash(activity.linkContent + activity.id);
        String appName = activity.linkContent;
        boolean downloaded = UpgradeDownloader.isUpgradeDownloaded(context, apkPath, fileName);
        boolean installed = IflyHelper.isInstalled(context, appName);

        // Installed is checked first, so an app that is already installed is never reinstalled,
        // even when its package is also on disk.
        if (installed) {
            OppActStatistics.logDeepLinkOpen(activity);
            IflyHelper.deepLinkStartActivity(context, activity.deepLink);
        } else if (downloaded) {
            HashUtil.installApk(context, HashUtil.getUpgradeFile(context, fileName));
        } else {
            // The click path passes true for both flags, while the preload in OppActHelper passes
            // false for both.
            UpgradeDownloader.downloadUpgrade(context, apkPath, fileName, true, true);
        }
    }
}

/*
 * Starts participation in an OppAct and pre-fetches packages for link entries. launch fills in
 * missing content from OppActRequestBuilder, derives a flag from the intent extras and picks a
 * result icon by act type. launchWithCallback then runs an OppActParticipator whose callback logs
 * the start and any failure through OppActStatistics and hands a successful result to
 * OppActResultHandler. preloadLinkApks walks every Opp's posContent and starts downloads for type
 * 7 entries, using the same file-name key as OppActLinkHandler.
 */
package com.alnedex.hmreader.app.biz.oppact.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.app.biz.oppact.OppActResultHandler;
import com.alnedex.hmreader.app.biz.oppact.callback.OppActParticipateCallback;
import com.alnedex.hmreader.app.biz.oppact.domain.Opp;
import com.alnedex.hmreader.app.biz.oppact.domain.OppAct;
import com.alnedex.hmreader.app.biz.oppact.domain.OppActParticipateResult;
import com.alnedex.hmreader.app.biz.oppact.domain.OppContent;
import com.alnedex.hmreader.app.biz.oppact.participate.OppActParticipator;
import com.alnedex.hmreader.app.biz.oppact.request.OppActRequestBuilder;
import com.alnedex.hmreader.app.biz.oppact.statistics.OppActStatistics;
import com.alnedex.hmreader.common.util.HashUtil;
import com.alnedex.hmreader.common.util.UpgradeDownloader;

import java.util.List;

public class OppActHelper {

    /**
     * oppContent may be null, in which case it is built from actType. If the result is still null
     * or has no activity, launchWithCallback returns without participating or logging.
     */
    public static void launch(Context cxt, int actType, String source, Intent intent, OppContent oppContent) {
        if (oppContent == null) {
            oppContent = OppActRequestBuilder.buildContent(actType);
        }
        // bgLog ends as 0 for a null intent or when the extras lack a serializable under
        // "log.activityInfo". It stays 1 when that entry is present, and also when the intent has
        // no extras bundle at all.
        int bgLog = 1;
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                OppAct activityInfo = (OppAct) b.getSerializable("log.activityInfo");
                if (activityInfo == null) {
                    bgLog = 0;
                }
            }
        } else {
            bgLog = 0;
        }
        // Only act type 5 gets its own drawable; 7, 8 and every other type share
        // R.drawable.activityresult.
        int btnResImg;
        if (actType == 5) {
            btnResImg = R.drawable.participate_login_activity_success;
        } else if (actType == 7) {
            btnResImg = R.drawable.activityresult;
        } else if (actType == 8) {
            btnResImg = R.drawable.activityresult;
        } else {
            btnResImg = R.drawable.activityresult;
        }
        launchWithCallback(cxt, oppContent, source, btnResImg, bgLog);
    }

    /**
     * fromBg is the bgLog flag from launch and is passed unchanged into both the failure log and
     * the result screen, so both record the same origin.
     */
    private static void launchWithCallback(final Context context, final OppContent content, final String source, final int iconRes, final int fromBg) {
        if (content == null || content.activity == null) {
            return;
        }
        final OppAct activity = content.activity;
        OppActParticipateCallback callback = new OppActParticipateCallback() {
            @Override
            public void onError(IflyException exception) {
                // A null exception is dropped, so that failure is not logged at all.
                if (exception != null) {
                    OppActStatistics.logParticipateFailed(source, exception.getCode(), activity, fromBg, null);
                }
            }
            @Override
            public void onSuccess(OppActParticipateResult result) {
                // A null result shows nothing and logs nothing, so the user sees no outcome in
                // that case.
                if (result != null) {
                    OppActResultHandler.showResult(context, content, source, iconRes, fromBg, null, result);
                }
            }
            @Override
            public void onStart() {
                // The attempt is logged here, separately from the failure entry written in
                // onError.
                OppActStatistics.logParticipate(activity);
            }
        };
        OppActParticipator participator = new OppActParticipator(callback);
        participator.participate(content);
    }

    /**
     * A null or empty list, an Opp without posContent, a null content or a content without an
     * activity is skipped at its level, so partial data never stops the loop.
     */
    public static void preloadLinkApks(final Context context, final List<Opp> oppList) {
        if (!ListUtils.isEmpty(oppList)) {
            for (Opp opp : oppList) {
                List<OppContent> posContent = opp.posContent;
                if (!ListUtils.isEmpty(posContent)) {
                    for (OppContent content : posContent) {
                        if (content != null && content.activity != null) {
                            OppAct oppAct = content.activity;
                            if (oppAct.type == 7) {
                                String url = oppAct.linkUrl;
                                String appName = oppAct.linkContent;
                                String apkPath = ConfigManager.resolveUrl(url);
                                String fileName = HashUtil.hash(appName + oppAct.id);
                                boolean downloaded = UpgradeDownloader.isUpgradeDownloaded(context, apkPath, fileName);
                                boolean installed = IflyHelper.isInstalled(context, appName);
                                // A download starts only when the package is neither on disk under
                                // this key nor installed. Example: an installed app with no
                                // downloaded file is skipped.
                                if (!downloaded && !installed) {
                                    UpgradeDownloader.downloadUpgrade(context, apkPath, fileName, false, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Fills its views once from a VirtualResult passed as a serializable intent extra, and closes at
 * once if that extra or its anchor is missing. refreshDownload sets the download button from
 * AnchorDownloadManager's file check. download asks the manager to track an offline result, shows
 * progress in the button text, and checks the state again when the download ends or fails. Those
 * callbacks come on the main thread and are ignored once the activity is finishing.
 */
package com.alnedex.hmreader.app.biz.book.anchor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMThemeBaseActivity;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.download.AnchorDownloadManager;
import com.alnedex.hmreader.app.biz.book.anchor.util.AnchorConverter;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.common.download2.DownloadListener;

/**
 * An anchor's page: picture, name, whether verified, its voices; an offline voice can be
 * downloaded here.
 */
public class AnchorDetailActivity extends HMThemeBaseActivity {

    private static final String EXTRA_RESULT = "virtual_result";

    private VirtualResult result;
    private TextView downloadView;

    /**
     * The logBundle extras are copied first, so an EXTRA_RESULT key inside that bundle is replaced
     * by result.
     */
    public static void showAnchorDetailForVirtualResult(Activity activity, VirtualResult result, Bundle logBundle) {
        Intent intent = new Intent(activity, AnchorDetailActivity.class);
        if (logBundle != null) {
            intent.putExtras(logBundle);
        }
        intent.putExtra(EXTRA_RESULT, result);
        activity.startActivity(intent);
    }

    public static void start(Context context, VirtualAnchor anchor) {
        Intent intent = new Intent(context, AnchorDetailActivity.class);
        intent.putExtra(EXTRA_RESULT, AnchorConverter.fromAnchor(anchor, true));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_detail);
        result = (VirtualResult) getIntent().getSerializableExtra(EXTRA_RESULT);
        if (result == null || result.virtualAnchor == null) {
            finish();
            return;
        }
        findViewById(R.id.anchor_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        VirtualAnchor anchor = result.virtualAnchor;
        ImageView icon = (ImageView) findViewById(R.id.anchor_icon);
        if (StringUtils.isNotBlank(anchor.absoluteIconUrl())) {
            Glide.with(this).load(anchor.absoluteIconUrl()).into(icon);
        } else {
            icon.setImageResource(R.drawable.anchor_default_icon);
        }
        ((TextView) findViewById(R.id.anchor_name)).setText(anchor.name);
        findViewById(R.id.anchor_verified).setVisibility(anchor.isVerified() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.anchor_desc)).setText(anchor.description);
        TextView engines = (TextView) findViewById(R.id.anchor_tag);
        // A user voice shows only the my-voice tag instead of engine names.
        if (result.identifierInfo.isUserVoice()) {
            engines.setText(R.string.anchor_tag_my_voice);
        } else {
            // Both engines give "online offline", only offline gives the offline text, and neither
            // gives an empty tag.
            engines.setText((anchor.hasOnline() ? getString(R.string.anchor_engine_online) + " " : "")
                    + (anchor.hasOffline() ? getString(R.string.anchor_engine_offline) : ""));
        }
        downloadView = (TextView) findViewById(R.id.anchor_download);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
        refreshDownload();
    }

    private void refreshDownload() {
        VirtualAnchor anchor = result.virtualAnchor;
        // Hidden for anchors without an offline voice and for user voices. Otherwise the button is
        // disabled once the file exists and enabled while it is missing.
        if (!anchor.hasOffline() || result.identifierInfo.isUserVoice()) {
            downloadView.setVisibility(View.GONE);
        } else if (AnchorDownloadManager.getInstance().isDownloaded(anchor)) {
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setEnabled(false);
            downloadView.setText(R.string.anchor_downloaded);
        } else {
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setEnabled(true);
            downloadView.setText(R.string.anchor_download_offline);
        }
    }

    private void download() {
        // Uses the same flag AnchorDialog passes for the offline choice.
        VirtualResult offline = AnchorConverter.fromAnchor(result.virtualAnchor, false);
        // Disabled at once. It stays disabled until refreshDownload runs on completion or error,
        // and after an error it is enabled again because the file is still missing.
        downloadView.setEnabled(false);
        AnchorDownloadManager.getInstance().trackDownload(offline, new DownloadListener<VirtualResult>() {
            @Override
            public void onComplete(VirtualResult virtualResult) {
                // The listener stays registered in the manager until the download finishes, so it
                // can still be called after the page closes. isFinishing prevents touching views
                // in that case.
                if (!isFinishing()) {
                    refreshDownload();
                }
            }

            @Override
            public void onError(VirtualResult virtualResult, String code, String msg) {
                if (!isFinishing()) {
                    refreshDownload();
                    HMToast.show(AnchorDetailActivity.this, getString(R.string.anchor_download_failed));
                }
            }

            @Override
            public void onProgress(VirtualResult virtualResult, int status, float progress) {
                if (!isFinishing()) {
                    // The progress is a whole percent sent as a float, and it is cast back to int
                    // for the format string.
                    downloadView.setText(getString(R.string.anchor_download_progress, (int) progress));
                }
            }
        });
    }
}

/*
 * Runs the splash ad from decision to teardown. loadSplashAd returns early for VIP users when ads
 * are switched off for them and when the splash setting is missing or off; otherwise it asks the
 * loader for the configured platform to load the ad. The listener then reports to the AdCallbacks,
 * places the view in the host's container, and schedules dismissSplash on the main-thread handler.
 * showExitAd later moves that same view into a dialog. The activity, host, callbacks and container
 * are shared by all of these paths. release clears them, so calls made after it return early or
 * only report the close.
 */
package com.alnedex.hmreader.app.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.ad.api.AdConfigApi;
import com.alnedex.hmreader.app.ad.domain.AdParam;
import com.alnedex.hmreader.app.ad.domain.AppAdConfigs;
import com.alnedex.hmreader.app.ad.listener.AdCallbacks;
import com.alnedex.hmreader.app.ad.listener.AdEventListener;
import com.alnedex.hmreader.app.ad.listener.AdListenerAdapter;
import com.alnedex.hmreader.app.ad.loader.AdLoaderFactory;
import com.alnedex.hmreader.app.ad.ui.AdView;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.config.AdSwitch;

/**
 * The main page's splash ad: loads it when the settings allow, shows it in the host's container
 * for a few seconds, and can show it again in a dialog when the user leaves the app.
 */
public class AdManager {

    /**
     * Every callback and every AdInfo made here carries this type code.
     */
    public static final int AD_TYPE_SPLASH = 1;

    /**
     * The page that hosts the ad.
     */
    public interface AdManagerListener {
        /**
         * The container of the splash ad; asked for once.
         */
        LinearLayout getContainer();

        void onAdExit();
    }

    public interface AdCloseCallback {
        void onAdClosed();
    }

    /**
     * Used when the server sends a showSeconds of zero or less.
     */
    private static final int DEFAULT_SHOW_SECONDS = 5;

    private Activity activity;
    private AdManagerListener host;
    private AdCallbacks callbacks;
    private LinearLayout container;
    private Dialog exitDialog;
    /**
     * Bound to the main looper, so dismissSplash runs on the UI thread. release removes everything
     * posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * host is set only when the activity itself implements AdManagerListener. Without it no
     * container is ever found, and the exit button only closes the dialog.
     */
    public AdManager(Activity activity, AdCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        if (activity instanceof AdManagerListener) {
            host = (AdManagerListener) activity;
        }
    }

    public void loadSplashAd(final AdEventListener eventListener) {
        if (activity == null) {
            return;
        }
        // Reports error code -1 and loads nothing.
        if (AppModule.getUserModule().isVIP() && AdSwitch.isVipAdFree()) {
            Logging.d("advert", "VIP用户不展示开屏广告");
            callbacks.onAdLoadFailed(AD_TYPE_SPLASH, -1, "VIP用户不展示广告");
            return;
        }
        // The in-memory settings win over the cached last answer. If both are null, config is null
        // and the load fails with code -2.
        AppAdConfigs configs = AdLoader.adConfigs != null ? AdLoader.adConfigs : AdConfigApi.getCachedConfigs();
        final AppAdConfigs.AdConfig config = configs != null ? configs.splashConfig : null;
        // Any ifOpen other than 1, for example 0, counts as switched off.
        if (config == null || config.ifOpen != 1) {
            Logging.d("advert", "开屏广告是关闭状态");
            callbacks.onAdLoadFailed(AD_TYPE_SPLASH, -2, "开屏广告未开启");
            return;
        }
        final AdParam param = config.toAdParam();
        // A new loader is made for each load, chosen by the platform string of the setting.
        AdLoaderFactory.create(activity, param.platform).load(activity, param, new AdListenerAdapter() {
            @Override
            public void onAdFailed(AdParam adParam, IflyException e) {
                if (callbacks != null) {
                    // Error codes are strings; parseCode turns any that are not numeric into -1.
                    callbacks.onAdLoadFailed(AD_TYPE_SPLASH, parseCode(e.getCode()), e.getMessage());
                }
            }

            @Override
            public void onAdShown(AdView adView) {
                if (callbacks == null) {
                    return;
                }
                // Success is reported only once the ad has been shown, and the AdInfo it hands
                // over is what showExitAd needs later.
                callbacks.onAdLoadSuccess(AD_TYPE_SPLASH, new AdInfo(AD_TYPE_SPLASH, param, adView));
                // The host is asked for the container only while none is held, so later ads reuse
                // the first one.
                if (container == null && host != null) {
                    container = host.getContainer();
                }
                // A view that already has a parent is left where it is. Otherwise the container is
                // emptied first, so it holds only one ad.
                if (container != null && adView.getParent() == null) {
                    container.removeAllViews();
                    container.addView(adView);
                }
                callbacks.onSplashAdPresent(AD_TYPE_SPLASH);
                if (eventListener != null) {
                    eventListener.onAdShown(AD_TYPE_SPLASH);
                }
                // A showSeconds of 3 gives a delay of 3000 ms, and 0 gives 5 × 1000 = 5000 ms. The
                // long multiply avoids int overflow.
                int seconds = config.showSeconds > 0 ? config.showSeconds : DEFAULT_SHOW_SECONDS;
                handler.postDelayed(dismissSplash, seconds * 1000L);
            }

            @Override
            public void onAdClicked(AdView adView) {
                if (callbacks != null) {
                    callbacks.onSplashAdClicked(AD_TYPE_SPLASH);
                }
                if (eventListener != null) {
                    eventListener.onAdClicked(AD_TYPE_SPLASH);
                }
            }

            @Override
            public void onAdClosed(AdView adView) {
                super.onAdClosed(adView);
                // The pending timer is removed before dismissing now, so onSplashAdDismissed fires
                // once rather than again when the timer runs out.
                handler.removeCallbacks(dismissSplash);
                dismissSplash.run();
            }
        });
    }

    /**
     * Shared by the timer and the ad's close button. It empties the container and reports the
     * dismissal, and it skips whichever reference release has already cleared.
     */
    private final Runnable dismissSplash = new Runnable() {
        @Override
        public void run() {
            if (container != null) {
                container.removeAllViews();
            }
            if (callbacks != null) {
                callbacks.onSplashAdDismissed(AD_TYPE_SPLASH);
            }
        }
    };

    /**
     * Shows the ad in a dialog with "退出" (leaves the app through the host) and "再看看"
     * (closes the dialog).
     */
    public void showExitAd(AdInfo adInfo, final AdCloseCallback closeCallback) {
        // When nothing can be shown, closeCallback is still called, so the caller goes on as if
        // the dialog had been closed.
        if (activity == null || activity.isFinishing() || adInfo == null || adInfo.adView == null) {
            if (closeCallback != null) {
                closeCallback.onAdClosed();
            }
            return;
        }
        // A second call while the dialog is up is ignored, and its closeCallback is never called.
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        exitDialog = new Dialog(activity);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.ad_exit_dialog);
        AdView adView = adInfo.adView;
        // A view can have only one parent, so the ad is detached first, for example from the
        // splash container.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        ((FrameLayout) exitDialog.findViewById(R.id.ad_exit_container)).addView(adView);
        exitDialog.findViewById(R.id.ad_exit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the dismiss listener first means leaving through this button does not
                // call closeCallback; only host.onAdExit runs.
                exitDialog.setOnDismissListener(null);
                exitDialog.dismiss();
                if (host != null) {
                    host.onAdExit();
                }
            }
        });
        exitDialog.findViewById(R.id.ad_exit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        // The cancel button, the back key and any other dismissal all reach closeCallback, each
        // exactly once per dialog.
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (closeCallback != null) {
                    closeCallback.onAdClosed();
                }
            }
        });
        exitDialog.show();
    }

    /**
     * Meant for when the host page goes away. It cancels a pending dismissSplash, closes the
     * dialog without calling closeCallback, and drops every reference.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.setOnDismissListener(null);
            exitDialog.dismiss();
        }
        exitDialog = null;
        container = null;
        callbacks = null;
        host = null;
        activity = null;
    }

    /**
     * A null or non-numeric code gives -1, because parseInt throws for both. For example "40001"
     * gives 40001 and "abc" gives -1.
     */
    private static int parseCode(String code) {
        try {
            return Integer.parseInt(code);
        } catch (Exception e) {
            return -1;
        }
    }
}

/*
 * Keeps one shared list of providers and one observer for the mine tab's reminder dot. refresh
 * asks every provider for news on the UI thread. It shows the dot when any provider has news and
 * the tab has not been opened since. onMineSelected hides the dot at once.
 */
package com.alnedex.hmreader.app.biz.user.userinfo.manager;

import com.iflytek.lab.handler.Dispatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the providers' news into the mine tab's reminder dot; opening the tab hides the dot
 * until a refresh finds news again.
 */
public class UserInfoManager {

    private static final UserInfoManager INSTANCE = new UserInfoManager();
    private final List<UserInfoProvider> providers = new ArrayList<>();
    private UserInfoObserver observer;
    private boolean mineSelected;

    public static UserInfoManager getInstance() {
        return INSTANCE;
    }

    public void register(List<UserInfoProvider> newProviders, UserInfoObserver newObserver) {
        // Replaces rather than adds: a new registration drops the earlier providers and observer.
        // Null providers are skipped.
        providers.clear();
        for (UserInfoProvider provider : newProviders) {
            if (provider != null) {
                providers.add(provider);
            }
        }
        observer = newObserver;
    }

    public void unregister(UserInfoObserver oldObserver) {
        // Only the registered observer can unregister, so a late call from an older observer
        // leaves a newer registration in place.
        if (observer == oldObserver) {
            observer = null;
            providers.clear();
        }
    }

    public void refresh() {
        Dispatch.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                boolean news = false;
                for (UserInfoProvider provider : providers) {
                    // |= does not short-circuit, so every provider is asked even after one has
                    // reported news.
                    news |= provider.hasNewInfo();
                }
                if (!news) {
                    // With nothing new, the opened state resets, so the next news shows the dot
                    // again.
                    mineSelected = false;
                }
                if (observer != null) {
                    observer.showReminder(news && !mineSelected);
                }
            }
        });
    }

    public void onMineSelected() {
        mineSelected = true;
        if (observer != null) {
            observer.showReminder(false);
        }
    }
}

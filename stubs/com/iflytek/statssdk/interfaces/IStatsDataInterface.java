// Stand-in for the maker's statistics SDK data callbacks.
package com.iflytek.statssdk.interfaces;

import android.content.Context;

public interface IStatsDataInterface {
    boolean isActiveLogRealTime();

    void onUid(String uid);

    void onLoggerInitCompleted();

    void initConfig(Context context, ILogConfiguration logConfiguration);
}

// Stand-in for the Baidu native ad SDK's ad response (the stand-in SDK never delivers one).
package com.baidu.mobad.feeds;

import android.view.View;

public interface NativeResponse {
    String getTitle();

    String getDesc();

    String getImageUrl();

    String getIconUrl();

    String getAppPackage();

    boolean isDownloadApp();

    int getMainPicWidth();

    int getMainPicHeight();

    void recordImpression(View view);

    void handleClick(View view);
}

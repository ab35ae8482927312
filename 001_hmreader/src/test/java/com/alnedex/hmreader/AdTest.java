/*
 * Robolectric tests that the app keeps working when the ad services send no ad. The first test
 * loads the ad settings on one start, then checks that the next start shows no splash, leaves the
 * ad stub uninflated and still switches tabs. The second test checks which placement
 * AdLoader.createAdView requests for each free height, and that a touch arriving before any ad is
 * not counted as a click.
 */
package com.alnedex.hmreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.alnedex.hmreader.app.ad.AdLoader;
import com.alnedex.hmreader.app.ad.baidu.BaiduNativeADView;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.common.ui.MainActivity_;
import com.alnedex.hmreader.app.biz.user.UserUtils;
import com.facebook.imagepipeline.image.ImageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ads: the ad services answer "no ad" and the app goes on without one. */
public class AdTest extends AppTestBase {

    @Test
    public void noSplashAdLeavesTheHomeScreenAsItIs() {
        ActivityController<MainActivity_> first = Robolectric.buildActivity(MainActivity_.class).setup();
        // Waits for a user id before sending the network broadcast that loads the ad settings.
        assertTrue(StartTest.waitFor(() -> !UserUtils.isUserIdEmpty(AppModule.getUserModule().getUserId())));
        // the network comes back: the ad settings are loaded and kept
        first.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(StartTest.waitFor(() -> AdLoader.adConfigs != null));
        // The first activity is torn down so that startApp below is a separate launch that already
        // has the settings.
        first.pause().stop().destroy();

        // the next start asks for the splash ad 10 s in, and gets none
        MainActivity_ main = startApp();
        // Waits for the ad log entry that marks the ad service's reply.
        assertTrue(StartTest.waitFor(() -> ShadowLog.getLogsForTag("advert").toString().contains("讯飞广告返回数据")));
        assertEquals(View.GONE, main.findViewById(R.id.splash_container).getVisibility());
        // The view is still a ViewStub, so the ad layout was never inflated.
        assertTrue(main.findViewById(R.id.ad_container_viewstub) instanceof ViewStub);
        tab(main, MainActivity_.HM_FRAG_SHELF).performClick();
        idle(500);
        assertTrue(tab(main, MainActivity_.HM_FRAG_SHELF).isSelected());
    }

    @Test
    public void theAdPlacementFollowsTheFreeHeight() {
        MainActivity_ main = startApp();
        final List<String> asked = new ArrayList<>();
        BaiduNativeADView.AdListener listener = new BaiduNativeADView.AdListener() {
            public void onAdLoaded(BaiduNativeADView adView, String placeId) {
            }

            public void onAdClicked(BaiduNativeADView adView, String placeId) {
            }

            public void onImageLoaded(BaiduNativeADView adView, ImageInfo imageInfo, String placeId) {
            }

            public void onAdFailed(int errCode, String placeId) {
                asked.add(placeId);
            }
        };
        // Each height here yields a view: 501 and 500 request the 600x500 placement, 301 and 300
        // the 600x300 one, and 121 the 800x120 one. A height of 120 gets no view at all, as the
        // expected list below spells out.
        for (int height : new int[]{501, 500, 301, 300, 121}) {
            assertNotNull(AdLoader.createAdView(main, 600, height, listener));
        }
        assertNull(AdLoader.createAdView(main, 600, 120, listener));
        // Every created view's load fails, and each failure callback records the placement id,
        // five in all.
        StartTest.waitFor(() -> asked.size() == 5);
        String big = main.getString(R.string.ad_place_id_600x500);
        String middle = main.getString(R.string.ad_place_id_600x300);
        String small = main.getString(R.string.ad_place_id_800x120);
        assertEquals(Arrays.asList(big, middle, middle, small, small), asked);
        // a touch on the image before any ad has come is no click
        View image = AdLoader.createAdView(main, 600, 500, listener).findViewById(R.id.image);
        // A down at 0 ms and an up at 40 ms at the same point make a short tap.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 10, 10, 0));
        // The up is logged as handled, yet no reader-ad click statistic is sent.
        assertTrue(ShadowLog.getLogsForTag("advert").toString().contains("ACTION_UP:true"));
        assertFalse(ShadowLog.getLogsForTag("BookReadStatAPI").toString().contains("onClickReaderAD"));
    }
}

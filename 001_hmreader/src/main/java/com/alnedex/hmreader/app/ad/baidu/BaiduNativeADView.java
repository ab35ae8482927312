/*
 * A RelativeLayout showing one Baidu native feed ad, with a title, an image loaded by Fresco, an
 * ad tag and a close button. requestAd asks the SDK for ads and keeps the first response. Its
 * title and image are filled in, and once every pending image has loaded the tag and close button
 * appear and the listener hears onImageLoaded. show() makes the view visible and records the
 * impression. Taps on the image that are not dragged sideways are forwarded to the response as
 * clicks. setADListener must come before requestAd, or the response is dropped.
 */
package com.alnedex.hmreader.app.ad.baidu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.ListUtils;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.StringUtils;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.config.ConfigManager;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.util.List;

public class BaiduNativeADView extends RelativeLayout {

    public interface AdListener {

        void onAdLoaded(BaiduNativeADView adView, String placeId);

        void onAdClicked(BaiduNativeADView adView, String placeId);

        void onImageLoaded(BaiduNativeADView adView, ImageInfo imageInfo, String placeId);

        void onAdFailed(int errCode, String placeId);

    }

    private NativeResponse nativeResponse;

    private TextView titleView;

    private SimpleDraweeView imageView;

    private View adTagView;

    /**
     * Counts image loads started in loadImage and not yet finished; each successful final image
     * lowers it by one.
     */
    private int pendingImageCount;

    private Button closeButton;

    private AdListener adListener;

    /**
     * Set by recordImpression2; in debug builds the touch handler will not forward a click until
     * it is true.
     */
    private boolean impressionRecorded;

    /**
     * 判断广告打开的阈值
     */
    private int touchSlop = 30;

    /**
     * Slot id of the latest requestAd call, passed to listener callbacks and click stats.
     */
    private String placeId;

    /**
     * 是否已初始化
     */
    private boolean initialized = false;

    public BaiduNativeADView(Context context) {
        this(context, null);
        Logging.i("advert", "LogUtils message BaiduNativeADView AD");
    }

    public BaiduNativeADView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaiduNativeADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_baidu_adview, this);
        // Converts the slop to pixels for this screen; at density 2 it becomes 60.
        touchSlop *= CommonUtils.getDensity(context);
        // The title follows the reader's current background text colour and falls back to black
        // when no background is configured.
        int textColor = ReadConfig.getReadBackground() != null ? ReadConfig.getReadBackground().getTextColor() : Color.BLACK;
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTextColor(textColor);
        if (!StringUtils.isBlank(ReadConfig.getFontPath())) {
            Typeface typeface = CommonUtils.createFromFile(ReadConfig.getFontPath());
            titleView.setTypeface(typeface);
        }
        imageView = (SimpleDraweeView) findViewById(R.id.image);
        // Click detection is done by hand so a horizontal drag over the image, such as a page
        // swipe, does not count as an ad click.
        imageView.setOnTouchListener(new OnTouchListener() {

            private boolean pressed;
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        downX = event.getX();
                        Logging.d("advert", "ACTION_DOWN:" + pressed + "|" + downX);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only horizontal travel is measured; once the finger moves touchSlop
                        // pixels from downX, the press is cancelled for the rest of the gesture.
                        if (Math.abs(event.getX() - downX) >= touchSlop) {
                            pressed = false;
                        }
                        Logging.d("advert", "ACTION_MOVE:" + pressed + "|" + Math.abs(event.getX()));
                        break;
                    case MotionEvent.ACTION_UP:
                        Logging.d("advert", "ACTION_UP:" + pressed + "|" + Math.abs(event.getX()));
                        // Debug-only guard: a tap before any impression shows a toast and is
                        // ignored.
                        if (!impressionRecorded && IflyHelper.isDebug()) {
                            HMToast.show(context, "invoke recordImpression() first");
                            break;
                        }

                        // The click is forwarded, and its stat reported, only if the press survived
                        // the slop check and an ad response exists.
                        if (pressed && nativeResponse != null) {
                            nativeResponse.handleClick(BaiduNativeADView.this);
                            if (adListener != null) {
                                adListener.onAdClicked(BaiduNativeADView.this, placeId);
                            }
                            BookReadStat.reportReaderAdClick(placeId);
                        }
                        break;
                }
                // Every event is consumed, so the image never gets its own click handling.
                return true;
            }
        });

        adTagView = findViewById(R.id.ad_tag);
        adTagView.setVisibility(View.INVISIBLE);

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void setADListener(AdListener listener) {
        this.adListener = listener;

    }

    /**
     * hideControls keeps the ad tag and close button hidden even after the image loads.
     */
    public void requestAd(final String placeId, int width, int height, final boolean hideControls) {
        Logging.d("advert", "request ad... placeId:" + placeId + ", " + width + "*" + height);
        this.placeId = placeId;
        BaiduNative baiduNative = new BaiduNative(getContext(), placeId, new BaiduNative.BaiduNativeNetworkListener() {

            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // With no listener set, the whole response is ignored and nativeResponse stays
                // unset, so clicks and impressions have nothing to act on.
                if (adListener != null) {
                    if (ListUtils.isEmpty(list)) {
                        Logging.d("advert", "no ad response");
                        ExceptionHandler.report("error.ad.baidu", new Exception("load baidu ad failed, no ad data response"));
                        // An empty response is reported with error code 0.
                        adListener.onAdFailed(0, placeId);
                    } else {
                        Logging.d("advert", "request ad success");
                        // Only the first ad in the list is used.
                        nativeResponse = list.get(0);
                        if (nativeResponse != null) {
                            String imgUrl = nativeResponse.getImageUrl();
                            // The title, image and onAdLoaded all depend on a non-empty image URL;
                            // without one, the listener hears neither success nor failure.
                            if (!StringUtils.isEmpty(imgUrl)) {
                                titleView.setText(nativeResponse.getTitle());
                                if (imageView != null) {
                                    loadImage(imageView, imgUrl, hideControls, placeId);
                                }
                                adListener.onAdLoaded(BaiduNativeADView.this, placeId);
                            }
                        }
                    }
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                Logging.d("advert", "ad request failed " + nativeErrorCode);
                ExceptionHandler.report("error.ad.baidu", new Exception("load baidu ad error (" + nativeErrorCode + ")"));
                if (adListener != null) {
                    // The SDK error enum is passed on as its ordinal.
                    adListener.onAdFailed(nativeErrorCode.ordinal(), placeId);
                }
            }

        });

        // The requested ad size is the width and height given by the caller.
        baiduNative.makeRequest(new RequestParameters.Builder().setWidth(width).setHeight(height).downloadAppConfirmPolicy(1).build());
    }

    private void loadImage(SimpleDraweeView imageView, String imageUrl, final boolean hideControls, final String placeId) {

        BaseControllerListener imageLoadListener = new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String s, @Nullable Object o, @Nullable Animatable animatable) {
                // The Fresco image object is cast to ImageInfo before being forwarded.
                onImageSet(s, (ImageInfo) o, animatable);
            }

            @Override
            public void onIntermediateImageSet(String s, @Nullable Object o) {
                onIntermediateSet(s, (ImageInfo) o);
            }

            public void onImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                // With one image in flight the count goes 1 to 0 here, which triggers the controls
                // and onImageLoaded.
                pendingImageCount--;
                // the ad controls are shown only once every pending image has loaded
                if (pendingImageCount == 0) {
                    if (adTagView != null && !hideControls) {
                        Logging.d("advert", "load image adtagview visible");
                        adTagView.setVisibility(VISIBLE);
                    }
                    // The close button also needs the ad-close switch in ConfigManager to be on.
                    if (closeButton != null && !hideControls && ConfigManager.isAdCloseEnabled()) {
                        closeButton.setVisibility(VISIBLE);
                    }
                    if (adListener != null) {
                        adListener.onImageLoaded(BaiduNativeADView.this, imageInfo, placeId);
                    }
                }
            }

            public void onIntermediateSet(String id, @Nullable ImageInfo imageInfo) {
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // A failed load only reports the error; the pending count is not lowered, so the
                // controls and onImageLoaded never come for this image.
                ExceptionHandler.report("error.ad.baidu", new Exception("load baidu ad image error." + throwable.getMessage()));
            }

        };

        // The counter is raised only when a load is actually started, so an empty URL leaves it
        // unchanged.
        if (!StringUtils.isEmpty(imageUrl)) {
            pendingImageCount++;

            Uri uri = Uri.parse(imageUrl);
            com.facebook.drawee.controller.AbstractDraweeController draweeController = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setControllerListener(imageLoadListener))
                    .build();
            // A zero fade makes the image appear at once instead of fading in.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setFadeDuration(0)
                    .build();
            // The hierarchy is replaced on every load, before the controller that starts the fetch
            // is set.
            imageView.setHierarchy(hierarchy);
            imageView.setController(draweeController);
        }

    }

    /**
     * Does nothing until an ad response exists. Once one does, it marks the impression so later
     * debug-build taps are accepted.
     */
    public void recordImpression2() {
        if (nativeResponse != null) {
            impressionRecorded = true;
            nativeResponse.recordImpression(this);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void hideTitle() {
        if (titleView != null) {
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Shows the ad on the page and records its impression.
     */
    public void show() {
        setVisibility(VISIBLE);
        recordImpression2();
    }

    public void showTitle() {
        if (titleView != null) {
            titleView.setVisibility(VISIBLE);
        }
    }

    /**
     * The listener is attached at once, but the button is only visible after the image loads, when
     * controls are not hidden and closing is enabled.
     */
    public void setOnCloseListener(OnClickListener onClickListener) {
        if (closeButton != null) {
            Logging.d("advert", "setOnCloseListener");
            closeButton.setOnClickListener(onClickListener);
        }
    }
}

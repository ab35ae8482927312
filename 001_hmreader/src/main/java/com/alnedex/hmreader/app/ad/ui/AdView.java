/*
 * Shows a native ad and reports what happens to it through one AdViewListener. setAdData fills the
 * texts at once and starts an asynchronous Glide load of the picture. The picture's arrival counts
 * as the impression, and a failed load reports onLoadFailed with no impression. Taps on the
 * picture, the close button and the VIP button each go to the listener held at tap time, and are
 * ignored while none is set. adParam is only stored for callers and is never used by the view.
 */
package com.alnedex.hmreader.app.ad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.ad.domain.AdData;
import com.alnedex.hmreader.app.ad.domain.AdParam;

/**
 * A native ad: its picture, title and source, a close button and the VIP offer to drop ads.
 * The picture is loaded as soon as the data is set; the listener hears the outcome.
 */
public class AdView extends FrameLayout {

    /**
     * onReady is called only from setOnAdListener; the other methods follow image loading or taps.
     */
    public interface AdViewListener {
        void onImageLoaded(Bitmap bitmap);

        void onLoadFailed();

        void onImpression();

        void onClick();

        void onVipClick();

        void onClose();

        void onReady();
    }

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView sourceView;
    private AdData adData;
    private AdParam adParam;
    private AdViewListener listener;

    public AdView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.ad_view, this, true);
        imageView = (ImageView) findViewById(R.id.ad_image);
        titleView = (TextView) findViewById(R.id.ad_title);
        sourceView = (TextView) findViewById(R.id.ad_source);
        // Only the picture counts as an ad click; taps on the title or source do nothing.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        findViewById(R.id.ad_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        findViewById(R.id.ad_vip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVipClick();
                }
            }
        });
    }

    /**
     * The listener is read when Glide answers, so a listener set after this call still hears the
     * result if the picture has not yet arrived.
     */
    public void setAdData(AdData data) {
        // Stored before the load starts, so getAdData already returns the data while the picture
        // is loading.
        this.adData = data;
        titleView.setText(data.title);
        sourceView.setText(data.source);
        Glide.with(getContext()).asBitmap().load(data.imgUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                imageView.setImageBitmap(resource);
                if (listener != null) {
                    listener.onImageLoaded(resource);
                    // onImpression comes right after onImageLoaded and only on success, so an ad
                    // whose picture fails never reports an impression.
                    listener.onImpression();
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                if (listener != null) {
                    listener.onLoadFailed();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    public AdData getAdData() {
        return adData;
    }

    public void setAdParam(AdParam param) {
        this.adParam = param;
    }

    public AdParam getAdParam() {
        return adParam;
    }

    /**
     * onReady fires only when the data was set first. Calling setAdData after this never fires
     * onReady, and passing null silences every event.
     */
    public void setOnAdListener(AdViewListener listener) {
        this.listener = listener;
        if (listener != null && adData != null) {
            listener.onReady();
        }
    }
}

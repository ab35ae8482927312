/*
 * Loads a URL into an ImageView through Glide, tied to the view's lifecycle. load shows the given
 * drawable resources while loading and on failure, and loadImage uses Glide's defaults.
 */
package com.alnedex.hmreader.common.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads pictures into ImageViews with Glide.
 */
public class ImageLoader {

    public static void load(String url, ImageView imageView, int placeholder, int error) {
        Glide.with(imageView).load(url).apply(new RequestOptions().placeholder(placeholder).error(error)).into(imageView);
    }

    public static void loadImage(String url, ImageView imageView) {
        Glide.with(imageView).load(url).into(imageView);
    }
}

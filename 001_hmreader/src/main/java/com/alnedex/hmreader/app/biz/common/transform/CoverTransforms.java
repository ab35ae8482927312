/*
 * Builds Glide RequestOptions for book covers. roundCorner converts dp to pixels with the display
 * density. blur wraps a private BitmapTransformation: it shrinks the bitmap by the sampling
 * factor, makes it mutable if needed, and box-blurs it in place with the radius scaled down by the
 * same factor. placeholderOptions uses one drawable as both the placeholder and the error image,
 * with a center crop.
 */
package com.alnedex.hmreader.app.biz.common.transform;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.iflytek.lab.IflyApplication;

import java.security.MessageDigest;

/**
 * Glide options for book covers: rounded corners, blurred background, placeholders.
 */
public class CoverTransforms {

    public static RequestOptions roundCorner(int dp) {
        float density = IflyApplication.getApp().getResources().getDisplayMetrics().density;
        // The (int) cast truncates, and the result is kept at 1 px or more. For example, 2 dp at
        // density 1.5 gives 3 px, and 0 dp gives 1.
        return RequestOptions.bitmapTransform(new RoundedCorners(Math.max(1, (int) (dp * density))));
    }

    /** Blurs with the given radius after shrinking the image by the sampling factor. */
    public static RequestOptions blur(int radius, int sampling) {
        return RequestOptions.bitmapTransform(new BlurTransformation(radius, sampling));
    }

    public static RequestOptions placeholderOptions(int resId) {
        return new RequestOptions().placeholder(resId).error(resId).transform(new CenterCrop());
    }

    private static class BlurTransformation extends BitmapTransformation {
        private final int radius;
        private final int sampling;

        BlurTransformation(int radius, int sampling) {
            this.radius = radius;
            // Clamped to 1 so the divisions in transform never divide by zero. The radius is
            // stored as given.
            this.sampling = Math.max(1, sampling);
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
            // Example: a 300x400 source with sampling 4 becomes 75x100. Math.max keeps each side
            // at 1 px or more.
            int width = Math.max(1, source.getWidth() / sampling);
            int height = Math.max(1, source.getHeight() / sampling);
            Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
            // createScaledBitmap returns the source itself when the size is unchanged. Blurring in
            // place would then alter Glide's input, so a mutable ARGB_8888 copy is taken instead.
            Bitmap result = small.isMutable() && small != source ? small : small.copy(Bitmap.Config.ARGB_8888, true);
            // The radius is scaled to the shrunk image: radius 20 with sampling 4 blurs over 5 px,
            // and never less than 1.
            blurInPlace(result, Math.max(1, radius / sampling));
            return result;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The key includes both radius and sampling, so covers blurred differently never share
            // a disk-cache entry.
            messageDigest.update(("cover.blur." + radius + "." + sampling).getBytes());
        }
    }

    /** Box-blurs a mutable bitmap in place (rows, then columns). */
    public static void blurInPlace(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is capped at half the longer side and kept at 1 or more. Past that cap, the
        // window already spans the whole line.
        int r = Math.max(1, Math.min(radius, Math.max(width, height) / 2));
        // A horizontal pass followed by a vertical pass; together they form a 2D box blur of width
        // 2r+1.
        boxBlur(pixels, width, height, r, true);
        boxBlur(pixels, width, height, r, false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    // One pass of a box blur along rows (horizontal) or columns
    private static void boxBlur(int[] pixels, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                // Each line is copied out first, so the averages use this line's values as they
                // were before this pass wrote any of them back.
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges and n counts only the pixels actually summed.
                // For example, i=0 with r=2 averages 3 pixels, not 5.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = line[k];
                    // Unsigned shift so the alpha byte is not sign-extended.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pixels[horizontal ? l * width + i : i * width + l] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}

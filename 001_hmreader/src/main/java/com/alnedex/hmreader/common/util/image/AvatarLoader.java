/*
 * Loads an avatar URL into a Fresco drawee view, with a postprocessor that blurs the decoded
 * bitmap in place by the given radius. Nothing is loaded for a missing or finishing activity, a
 * null view or a null URL.
 */
package com.alnedex.hmreader.common.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alnedex.hmreader.app.biz.common.transform.CoverTransforms;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Shows the user's avatar blurred, as the background of the profile header.
 */
public class AvatarLoader {

    public static void load(Activity activity, String avatarUrl, SimpleDraweeView target, final int blurRadius) {
        if (activity == null || activity.isFinishing() || target == null || avatarUrl == null) {
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl))
                .setPostprocessor(new BasePostprocessor() {
                    @Override
                    public void process(Bitmap bitmap) {
                        // Blurs the bitmap handed to the postprocessor in place, using the radius
                        // captured from the call.
                        CoverTransforms.blurInPlace(bitmap, blurRadius);
                    }
                })
                .build();
        // Passing the current controller as the old one lets Fresco reuse it for the new request.
        target.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(target.getController())
                .build());
    }
}

/*
 * Full-screen black dialog that shows one image and closes on a tap. The bitmap is decoded on a
 * background task after show(); it goes back to the ImageSource through release when the dialog is
 * dismissed, or at once if the dialog closed before decoding finished. left, top, width and height
 * describe the image's rectangle on the page, and the image grows from that rectangle to full
 * size.
 */
package com.alnedex.hmreader.app.biz.book.reading.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.iflytek.lab.util.CommonExecutor;

/**
 * 书中图片的全屏预览：从图片在页面上的位置放大出来，点一下关闭。
 */
public class ImagePreviewDialog extends Dialog {

    /** Where the full image comes from. */
    public interface ImageSource {
        Bitmap decode();

        void release(Bitmap image);
    }

    private final ImageSource source;
    private final int left, top, width, height;
    private final ImageView imageView;
    /**
     * Non-null only between a decode that arrives while showing and the next dismiss, which
     * releases it once.
     */
    private Bitmap image;

    public ImagePreviewDialog(Context context, ImageSource source, int left, int top, int width, int height) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.source = source;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // -1 is MATCH_PARENT, so the image view fills the dialog.
        setContentView(imageView, new ViewGroup.LayoutParams(-1, -1));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
    }

    @Override
    public void show() {
        super.show();
        CommonExecutor.execute(new CommonExecutor.ReturnTask<Bitmap>() {
            @Override
            public Bitmap run() throws Exception {
                return source.decode();
            }
        }, new CommonExecutor.OnExecuteCompleteListener2<Bitmap>() {
            @Override
            public void onExecuteComplete(boolean success, Bitmap bitmap, Throwable throwable) {
                // The dialog closed while decoding, so the bitmap is returned at once and never
                // shown.
                if (!isShowing()) {
                    source.release(bitmap);
                    return;
                }
                image = bitmap;
                imageView.setImageBitmap(bitmap);
                zoomIn();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The drawable is cleared before the bitmap is released, so the view never draws a
        // released image.
        imageView.setImageDrawable(null);
        if (image != null) {
            source.release(image);
            image = null;
        }
    }

    private void zoomIn() {
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // No animation before layout, when the view still has size 0, or for an empty source
        // rectangle.
        if (viewWidth <= 0 || viewHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        AnimationSet set = new AnimationSet(true);
        // Starts at source size over view size. Example: a 200x100 rectangle in a 1000x2000 view
        // starts at scale 0.2 by 0.05, and the translation moves it from (left, top) to the
        // origin.
        set.addAnimation(new ScaleAnimation((float) width / viewWidth, 1f, (float) height / viewHeight, 1f));
        set.addAnimation(new TranslateAnimation(left, 0, top, 0));
        set.setDuration(250);
        imageView.startAnimation(set);
    }
}

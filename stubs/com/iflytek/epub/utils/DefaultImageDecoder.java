// Stands in for the maker's EPUB reader library (com.iflytek.epub), written from the app's calls.
package com.iflytek.epub.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.iflytek.epub.model.StreamEPubBook;
import com.iflytek.epub.reader.xhtml.model.HMImageDecoder;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Decodes book pictures, shrinking large ones when compression is on, and keeps them in the given cache.
 */
public class DefaultImageDecoder implements HMImageDecoder {

    public interface IOnErrorReport {
        void onDecodeExcpetion(Throwable throwable);
    }

    private final Map<String, WeakReference<Bitmap>> cache;
    private final IOnErrorReport errorReport;
    private boolean supportCompressImage;

    public DefaultImageDecoder(Map<String, WeakReference<Bitmap>> cache, IOnErrorReport errorReport) {
        this.cache = cache;
        this.errorReport = errorReport;
    }

    public void setSupportCompressImage(boolean support) {
        this.supportCompressImage = support;
    }

    @Override
    public Bitmap decode(StreamEPubBook book, String path, int maxWidth, int maxHeight) {
        String key = path + "@" + maxWidth + "x" + maxHeight;
        WeakReference<Bitmap> ref = cache == null ? null : cache.get(key);
        Bitmap bitmap = ref == null ? null : ref.get();
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        try {
            byte[] bytes = book.readEntry(path);
            if (bytes == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (supportCompressImage) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight / 2) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap != null && cache != null) {
                cache.put(key, new WeakReference<>(bitmap));
            }
            return bitmap;
        } catch (Throwable t) {
            if (errorReport != null) {
                errorReport.onDecodeExcpetion(t);
            }
            return null;
        }
    }
}

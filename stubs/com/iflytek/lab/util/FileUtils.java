// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /** Free space below this counts as not enough (20 MB). */
    private static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    /** A raw resource as UTF-8 text; null when it can't be read. */
    public static String readResSilent(Context context, int resId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            Logging.e("FileUtils", "读取资源失败：" + resId, e);
            return null;
        } finally {
            closeSilent(in);
        }
    }

    /** Writes the bitmap to path in the given format; true on success. */
    public static boolean compressBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        OutputStream out = null;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            Logging.e("FileUtils", "保存图片失败：" + path, e);
            return false;
        } finally {
            closeSilent(out);
        }
    }

    /** Whether the storage that holds the app's files has room to spare. */
    public static boolean hasEnoughStorageSpace() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir == null || !dir.exists()) {
                dir = Environment.getDataDirectory();
            }
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes() >= MIN_FREE_BYTES;
        } catch (Exception e) {
            return true;
        }
    }

    private static void closeSilent(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}

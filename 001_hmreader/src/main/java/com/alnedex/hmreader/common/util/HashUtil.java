/*
 * Builds MD5 hex names for downloaded APKs, keeps those files in an upgrade folder under the app's
 * private files directory, and hands a stored APK to the system installer. Callers hash a name,
 * get its file with getUpgradeFile and pass that file to installApk.
 */
package com.alnedex.hmreader.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;

/**
 * Hashed names of downloaded APKs (app update, promoted apps) and their installation.
 */
public class HashUtil {

    /** MD5 of the text as 32 lower-case hex digits. */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Null text is hashed as the empty string, so hash(null) and hash("") give the same
            // name.
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, written ff, so
                // every byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the name falls back to the decimal String hashCode,
            // which may be negative and is not 32 characters long.
            return String.valueOf(text == null ? 0 : text.hashCode());
        }
    }

    public static File getUpgradeDir(Context context) {
        File dir = new File(context.getFilesDir(), "upgrade");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The APK file stored under the given (hashed) name. */
    public static File getUpgradeFile(Context context, String name) {
        return new File(getUpgradeDir(context), name + ".apk");
    }

    /** Hands the APK to the system installer. */
    public static void installApk(Context context, File apk) {
        // A missing file does nothing, so the installer is never opened without an APK.
        if (apk == null || !apk.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }
}

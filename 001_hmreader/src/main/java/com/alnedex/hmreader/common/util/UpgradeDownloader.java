/*
 * Downloads upgrade packages through DownloadManagers and reports progress, completion and failure
 * as notifications. downloadUpgrade builds a DownloadTask2 from the url and path. If that task is
 * already finished it installs at once; otherwise it attaches a listener and starts the task
 * unless it is already running. All three notification builders use channel id "1" and
 * notification id 0, so each posted notification replaces the previous one. The remaining helpers
 * look up, update or remove a download by its url, using the download manager or the
 * DownloadProvider table.
 */
package com.alnedex.hmreader.common.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.iflytek.drip.filetransfersdk.download.DownloadObserverInfo;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.widget.HMToast;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.common.download.DownloadProvider;
import com.alnedex.hmreader.common.download2.DownloadListener;
import com.alnedex.hmreader.common.download2.DownloadManagers;
import com.alnedex.hmreader.common.download2.task.DownloadRequest;
import com.alnedex.hmreader.common.download2.task.DownloadTask2;

import java.io.File;

public class UpgradeDownloader {

    /**
     * True only when the manager has an entry whose url equals url, its status is 4, and the file
     * from HashUtil.getUpgradeFile has exactly the recorded total bytes. For example, 1048576
     * bytes on disk against a total of 1048576 gives true, while a partial file gives false.
     */
    public static boolean isUpgradeDownloaded(Context context, String url, String path) {
        File apkFile = HashUtil.getUpgradeFile(context, path);
        DownloadObserverInfo response = DownloadManagers.getInstance().getObserverInfoByUrl(url);
        boolean downloaded;
        if (response != null && response.getUrl().equals(url) && response.getStatus() == 4) {
            downloaded = apkFile.length() == response.getTotleBytes();
        } else {
            downloaded = false;
        }
        return downloaded;
    }

    public static void downloadUpgrade(final Context context, String upgradeUrl, String savePath,
                                       final boolean install, final boolean showNotification) {
        // Returns early only when both url and path are empty. If just one is empty, the request
        // is still built with it.
        if (TextUtils.isEmpty(upgradeUrl) && TextUtils.isEmpty(savePath))
            return;
        DownloadRequest request = new DownloadRequest(upgradeUrl, savePath);
        DownloadTask2 task = new DownloadTask2(request);
        // Computed up front so the finished branch and the completion listener install the same
        // file.
        final File apk = new File(task.getSavePath(), task.getFileName());
        // A finished task is installed only when install is set. No toast or notification is shown
        // in that case.
        if (task.isFinished()) {
            if (install) {
                HashUtil.installApk(context, apk);
            }
        } else {
            if (showNotification) {
                HMToast.show(context, "正在后台下载新版本，请稍等");
            }
            // For a running task nothing is attached or started, so only the toast above appears.
            if (!task.isRunning()) {
                task.addListener(new DownloadListener<DownloadRequest>() {
                    @Override
                    public void onComplete(DownloadRequest downloadRequest) {
                        // Install and notification are independent here: either, both or neither
                        // run, as the two flags choose.
                        if (install) {
                            HashUtil.installApk(context, apk);
                        }
                        if (showNotification) {
                            showInstallNotification(context, apk.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(DownloadRequest downloadRequest, String code, String msg) {

                        if (showNotification) {
                            showFailedNotification(context);
                        }
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, int status, float progress) {
                        // Only status 1 updates the notification. The float progress is truncated,
                        // so 42.9 becomes 42.
                        if (status == 1 && showNotification) {
                            showProgressNotification(context, (int) progress);
                        }
                    }
                });
                task.start();
            }
        }
    }


    /**
     * Each progress update rebuilds and reposts notification 0, replacing the last one.
     */
    private static void showProgressNotification(Context context, int progress) {
        createNotificationChannel(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1");
        mBuilder
                .setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.umeng_push_notification_default_large_icon))
                .setContentTitle(context.getString(R.string.app_name));
        // Values from 1 to 100 show a determinate bar out of 100, so 37 shows 37 of 100. A value
        // of 0, a negative or anything above 100 sets max and progress to 0, which shows no bar.
        if (progress > 0 && progress <= 100) {
            // 显示下载进度
            mBuilder.setProgress(100, progress, false);

        } else {
            mBuilder.setProgress(0, 0, false);
        }
        //设置点击消失 必须和contentIntent一起使用
        mBuilder.setAutoCancel(true);
        /*发送通知时的时间，如果设置了FLAG_SHOW_WHEN标记，则这里的时间就会显示在status bar里
        也可以通过属性setShowWhen(boolean)来决定是否显示时间戳*/
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setTicker("升级包正在下载");
        mBuilder.setContentTitle("升级包正在下载");
        // Sound and vibration are cleared on the built Notification too, because the silent
        // channel settings only apply from API 26.
        mBuilder.setVibrate(new long[]{0});

        Notification notification = mBuilder.build();
        // 去掉声音
        notification.sound = null;
        notification.vibrate = null;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Id 0 is shared with the install and failure notifications, so this replaces whichever is
        // showing.
        notificationManager.notify(0, notification);
    }


    private static void showInstallNotification(Context context, String apkSavePath) {
        Logging.d("DownloadManager", "下载完成，更新通知栏");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The progress notification is cancelled first, then id 0 is posted again with install
        // content.
        notificationManager.cancel(0);
        createNotificationChannel(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1");
        mBuilder
                .setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.umeng_push_notification_default_large_icon))
                .setContentTitle(context.getString(R.string.app_name));
        //设置点击消失 必须和contentIntent一起使用
        mBuilder.setAutoCancel(true);
        /*发送通知时的时间，如果设置了FLAG_SHOW_WHEN标记，则这里的时间就会显示在status bar里
        也可以通过属性setShowWhen(boolean)来决定是否显示时间戳*/
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setTicker("升级包下载完成，点击安装");
        mBuilder.setContentTitle("升级包下载完成，点击安装");
        mBuilder.setVibrate(new long[]{0});
        // Tapping opens the installer for the saved path, and setAutoCancel then removes the
        // notification.
        mBuilder.setContentIntent(createInstallIntent(context, apkSavePath));

        Notification notification = mBuilder.build();
        // 去掉声音
        notification.sound = null;
        notification.vibrate = null;
        notificationManager.notify(0, notification);
    }

    private static void showFailedNotification(Context context) {
        createNotificationChannel(context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "1");
        mBuilder
                .setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.umeng_push_notification_default_large_icon))
                .setContentTitle(context.getString(R.string.app_name));
        //设置点击消失 必须和contentIntent一起使用
        mBuilder.setAutoCancel(true);
        /*发送通知时的时间，如果设置了FLAG_SHOW_WHEN标记，则这里的时间就会显示在status bar里
        也可以通过属性setShowWhen(boolean)来决定是否显示时间戳*/
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setTicker("升级包下载失败");
        mBuilder.setContentTitle("升级包下载失败");
        mBuilder.setVibrate(new long[]{0});

        Notification notification = mBuilder.build();
        // 去掉声音
        notification.sound = null;
        notification.vibrate = null;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(0, notification);
    }

    /**
     * Called before every notification. From API 26 it registers channel "1" with high importance
     * but no lights, vibration, badge or sound. Repeating the call with the same id is harmless.
     * Below API 26 nothing happens, and the builders' channel id is ignored.
     */
    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != notificationManager) {
            CharSequence name = context.getPackageName();
            String description = "This is my channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static PendingIntent createInstallIntent(Context context, String apkSavePath) {
        File apkFile = new File(apkSavePath);
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From API 24 a file Uri may not be handed to another app. The APK is therefore shared
        // through the package name plus ".fileprovider" authority, with read permission granted;
        // older versions use the plain file Uri.
        if (Build.VERSION.SDK_INT >= 24) {
            //current provider name define in manifest
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * True only when the manager has an entry for exactly this url with status 3. Any exception
     * during the lookup is reported and the result stays false.
     */
    private static boolean isDownloading(Context context, String url) {
        boolean isDownloading = false;
        try {
            DownloadObserverInfo response = DownloadManagers.getInstance().getObserverInfoByUrl(url);
            if (response != null && response.getUrl().equals(url)) {
                isDownloading = response.getStatus() == 3;
            }
        } catch (Exception e) {
            String errorMsg = HMApp.getApp().getString(R.string.download_help_apkdownloading);
            ExceptionHandler.report("error.download.helper", new Exception(errorMsg, e));
        }
        return isDownloading;
    }

    /**
     * 更新下载记录中的下载状态
     */
    public static void updateDownloadStatus(Context context, String url, int status) {
        // Sets the status column of every DownloadProvider row whose uri equals url. Failures are
        // logged and reported, never thrown to the caller.
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            context.getContentResolver().update(DownloadProvider.CONTENT_URI, values, "uri=?", new String[]{url});
        } catch (Exception e) {
            Logging.i("DownloadHelper", "LogUtils message e:" + e.getMessage());
            String errorMsg = HMApp.getApp().getString(R.string.download_help_apkdownloading);
            ExceptionHandler.report("error.download.helper", new Exception(errorMsg, e));
        }
    }


    /**
     * Deletes the upgrade file only while isDownloading reports status 3 for the url. Otherwise,
     * or when the file is absent, nothing happens.
     */
    public static void removeUpgradeFile(Context context, String downloadUrl, String path) {
        // 当前正在下载的新版本apk都删除掉
        if (isDownloading(context, downloadUrl)) {
            File apkDownloadFile = HashUtil.getUpgradeFile(context, path);
            if (apkDownloadFile.exists())
                apkDownloadFile.delete();
        }
    }


}

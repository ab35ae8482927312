// Stand-in for the share and third-party sign-in SDK: no such service here; it only keeps the context.
package com.mob;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public interface AuthListener {
        void onComplete(String platform, String openId, String nickname, String avatarUrl);

        void onError(String platform, Throwable t);

        void onCancel(String platform);
    }

    public interface ShareListener {
        void onComplete(String platform);

        void onError(String platform, Throwable t);

        void onCancel(String platform);
    }

    private static String testOpenId;
    private static String testNickname;

    /** Only a test may call this, to make sign-ins answer with this account. */
    public static void setAccountForTest(String openId, String nickname) {
        testOpenId = openId;
        testNickname = nickname;
    }

    /** Third-party sign-in: no sign-in service here, so it fails unless a test set an account. */
    public static void authorize(Activity activity, final String platform, final AuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (testOpenId != null) {
                    listener.onComplete(platform, testOpenId, testNickname, null);
                } else {
                    listener.onError(platform, new IllegalStateException("no sign-in service"));
                }
            }
        });
    }

    /** Shares to a platform: no share service here, so it fails. */
    public static void share(Context ctx, final String platform, String title, String text, String imageUrl, String url,
                             final ShareListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(platform, new IllegalStateException("no share service"));
            }
        });
    }
}

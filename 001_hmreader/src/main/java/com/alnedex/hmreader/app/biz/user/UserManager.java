/*
 * Holds the one current account for the app: the constructor loads it from UserInfoPrefs, and
 * every server answer that changes it goes through saveUser, which updates the in-memory user,
 * login flag and platform together and writes them back. refresh chooses between getting a visitor
 * account (no usable id), returning the cached user (not forced) or reloading from the server.
 * visitorLogin queues its callers so that concurrent requests share one network call. Platform
 * login runs the SDK authorization first, then posts that identity to the server, optionally with
 * the visitor id for merging, and announces the new account on event group 0.
 */
package com.alnedex.hmreader.app.biz.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.eventbus.EventBusManager;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.util.Logging;
import com.iflytek.lab.util.PreferenceUtils;
import com.mob.MobSDK;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.userinfo.UserInfoPrefs;
import com.alnedex.hmreader.app.event.UserChangedEvent;
import com.alnedex.hmreader.app.event.VisitorLoginEvent;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the account: a visitor account from the server until the user signs in with a platform.
 * The account is stored in UserInfoPrefs; changes are posted on event group 0.
 */
public class UserManager {

    private static final String TAG = "UserManager";
    /**
     * Keys in UserInfoPrefs; saveUser always writes all three in one call, so the stored user,
     * login flag and platform change together.
     */
    private static final String KEY_USER = "user.json";
    private static final String KEY_LOGIN = "user.login";
    private static final String KEY_PLATFORM = "user.platform";

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile UserManager instance;
    private final Gson gson = new Gson();
    private User user;
    /**
     * True only for a platform account; a visitor account has user set but login false.
     */
    private boolean login;
    private String platform;
    /**
     * Set while the visitor request is in flight and cleared in onFinish, so a second visitorLogin
     * only queues its callback and sends no second request.
     */
    private boolean visitorLoginRunning;
    /**
     * Callers waiting for the in-flight visitor request; takeVisitorCallbacks drains it on success
     * or failure.
     */
    private final List<ActionCallback<User>> visitorCallbacks = new ArrayList<>();

    private UserManager() {
        UserInfoPrefs prefs = UserInfoPrefs.getInstance();
        try {
            // A parse failure is caught below and treated as no stored account.
            user = gson.fromJson(prefs.getString(KEY_USER), User.class);
        } catch (Exception e) {
            user = null;
        }
        // The stored login flag counts only when a user was loaded, so a lost or broken user JSON
        // cannot leave login true.
        login = user != null && prefs.getBoolean(KEY_LOGIN, false);
        platform = prefs.getString(KEY_PLATFORM);
    }

    /**
     * The unlocked check skips locking once the instance exists; the locked check stops two
     * threads from both constructing one.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public User getUser() {
        return user;
    }

    public String getUserId() {
        // Null when there is no account; the id may still be "0" or "null", which UserUtils counts
        // as empty.
        return user == null ? null : user.userId;
    }

    public boolean isLogin() {
        return login;
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * Reloads the account from the server; without an account a visitor account is requested
     * first. The callback may be null.
     */
    public void refresh(boolean force, final ActionCallback<User> callback) {
        // No usable id (null, "", "0" or "null") means no account yet, so a visitor account is
        // fetched first and force is ignored.
        if (UserUtils.isUserIdEmpty(getUserId())) {
            visitorLogin(callback);
            return;
        }
        // Not forced: answers at once with the cached user, without a network call.
        if (!force) {
            if (callback != null) {
                callback.onResponse(user);
            }
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/info"))
                .addCommonParams(true)
                .callback(new ActionCallback<User>() {
                    @Override
                    public void onResponse(User response) {
                        // A null response keeps the old account; the current login and platform
                        // are passed back in, so a refresh never changes sign-in state.
                        if (response != null) {
                            saveUser(response, login, platform);
                        }
                        if (callback != null) {
                            // Passes the field rather than response, so on a null response the
                            // caller still gets the cached account.
                            callback.onResponse(user);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.e(TAG, "刷新用户信息失败 " + exception);
                        if (callback != null) {
                            callback.onFailure(exception);
                        }
                    }
                }));
    }

    /**
     * Copies and then clears, so each queued callback is answered once and callbacks added while
     * answering do not change the loop.
     */
    private List<ActionCallback<User>> takeVisitorCallbacks() {
        List<ActionCallback<User>> list = new ArrayList<>(visitorCallbacks);
        visitorCallbacks.clear();
        return list;
    }

    private void visitorLogin(final ActionCallback<User> callback) {
        // Queued even when a request is already running, so every caller is answered by the single
        // response.
        if (callback != null) {
            visitorCallbacks.add(callback);
        }
        if (visitorLoginRunning) {
            return;
        }
        visitorLoginRunning = true;
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/visitor"))
                .addCommonParams(true)
                .post()
                .callback(new ActionCallback<User>() {
                    @Override
                    public void onResponse(User response) {
                        // Only a response with a usable id replaces the account, saved as not
                        // logged in and with no platform; otherwise callers get the previous user,
                        // which may be null.
                        if (response != null && !UserUtils.isUserIdEmpty(response.userId)) {
                            saveUser(response, false, null);
                            // Posted after saving, so a listener that calls getUser sees the new
                            // visitor.
                            EventBusManager.post(0, new VisitorLoginEvent(response));
                        }
                        for (ActionCallback<User> c : takeVisitorCallbacks()) {
                            c.onResponse(user);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        Logging.e(TAG, "游客登录失败 " + exception);
                        for (ActionCallback<User> c : takeVisitorCallbacks()) {
                            c.onFailure(exception);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Clearing the flag here lets the next visitorLogin send a new request.
                        visitorLoginRunning = false;
                    }
                }));
    }

    /** Lets the user choose QQ or WeChat, then signs in with it. */
    public void login(final Activity activity, final boolean mergeVisitor, final ActionCallback<User> callback) {
        // Index-aligned with the dialog items: item 0 passes "QQ", item 1 passes "Wechat" to the
        // platform login.
        final String[] platforms = {"QQ", "Wechat"};
        new AlertDialog.Builder(activity)
                .setTitle("登录")
                .setItems(new String[]{"QQ登录", "微信登录"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(activity, platforms[which], mergeVisitor, callback);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            // Dismissing the dialog reports the same "cancel" code as cancelling
                            // the platform authorization, so callers handle both alike.
                            callback.onFailure(new IflyException("cancel", "取消登录"));
                        }
                    }
                })
                .show();
    }

    /**
     * Signs in through the platform's sign-in SDK, then lets the server create or find the
     * account; with mergeVisitor the visitor account's balance moves into it.
     */
    public void login(Activity activity, final String platformName, final boolean mergeVisitor,
                      final ActionCallback<User> callback) {
        // The authorization only yields the platform identity; the account itself comes from the
        // server request below.
        MobSDK.authorize(activity, platformName, new MobSDK.AuthListener() {
            @Override
            public void onComplete(String platform, String openId, String nickname, String avatarUrl) {
                // visitorId is sent only when merging is asked for and the current account is a
                // visitor: a visitor with id "123" and mergeVisitor true sends 123, while an
                // already signed-in user or mergeVisitor false sends null.
                HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                        .url(AppConfig.getUrl("api/user/login"))
                        .addCommonParams(true)
                        .param("platform", platform)
                        .param("openId", openId)
                        .param("nickname", nickname)
                        .param("avatar", avatarUrl)
                        .param("visitorId", mergeVisitor && !login ? getUserId() : null)
                        .post()
                        .callback(new ActionCallback<User>() {
                            @Override
                            public void onResponse(User response) {
                                // A missing account or id goes through this same listener's
                                // onFailure with code "-2", so the caller sees one failure path.
                                if (response == null || UserUtils.isUserIdEmpty(response.userId)) {
                                    onFailure(new IflyException("-2", "登录失败"));
                                    return;
                                }
                                // Saved with login true and the name the caller passed, not the
                                // platform string from the SDK callback.
                                saveUser(response, true, platformName);
                                // Stores "1" when platformName is exactly "QQ" and "2" for any
                                // other name.
                                PreferenceUtils.getInstance().putString("third_party_platform_name",
                                        "QQ".equals(platformName) ? "1" : "2");
                                // Posted after saveUser, so listeners that read getUser already
                                // see the signed-in account.
                                EventBusManager.post(0, new UserChangedEvent(response));
                                if (callback != null) {
                                    callback.onResponse(response);
                                }
                            }

                            @Override
                            public void onFailure(IflyException exception) {
                                if (callback != null) {
                                    callback.onFailure(exception);
                                }
                            }
                        }));
            }

            @Override
            public void onError(String platform, Throwable t) {
                Logging.e(TAG, "第三方登录失败 " + platform, t);
                if (callback != null) {
                    // Authorization errors reach the caller with code "auth"; the cause is only
                    // logged.
                    callback.onFailure(new IflyException("auth", "登录失败"));
                }
            }

            @Override
            public void onCancel(String platform) {
                if (callback != null) {
                    callback.onFailure(new IflyException("cancel", "取消登录"));
                }
            }
        });
    }

    /** Changes the nickname and personality on the server. */
    public void updateUser(String nickname, String personality, final ActionCallback<User> callback) {
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/update"))
                .addCommonParams(true)
                .param("nickname", nickname)
                .param("personality", personality)
                .post()
                .callback(new ActionCallback<User>() {
                    @Override
                    public void onResponse(User response) {
                        if (response != null && !UserUtils.isUserIdEmpty(response.userId)) {
                            // Keeps the current login and platform; only the user data is
                            // replaced.
                            saveUser(response, login, platform);
                        }
                        // Passes the field, so on a null or id-less response the caller gets the
                        // unchanged cached account.
                        callback.onResponse(user);
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        callback.onFailure(exception);
                    }
                }));
    }

    /** Forgets the stored account; the next refresh signs in a visitor again. */
    public void deleteUser() {
        // saveUser with null removes the stored JSON and forces login false; the next refresh then
        // finds an empty id and requests a visitor.
        saveUser(null, false, null);
        // The event carries null so listeners can tell the account was removed.
        EventBusManager.post(0, new UserChangedEvent(null));
    }

    /**
     * The only writer of user, login and platform; memory is updated first, so getters see the new
     * state before the prefs are written. A null user removes the JSON key, and the login flag
     * goes through putBooleanAsync.
     */
    private void saveUser(User newUser, boolean isLogin, String platformName) {
        user = newUser;
        // A null user can never be logged in, whatever isLogin says.
        login = newUser != null && isLogin;
        platform = platformName;
        UserInfoPrefs prefs = UserInfoPrefs.getInstance();
        if (newUser == null) {
            prefs.remove(KEY_USER);
        } else {
            prefs.putString(KEY_USER, gson.toJson(newUser));
        }
        prefs.putBooleanAsync(KEY_LOGIN, login);
        prefs.putString(KEY_PLATFORM, platformName);
    }
}

/*
 * Implements the user module by delegating account state to UserManager and adding two per-user
 * caches on top: the VIP status, stored in UserInfoPrefs as JSON next to the id it belongs to, and
 * the balance, held only in memory. Each query first reads the current user id. It answers from
 * the cache when the caller allows it and the cache belongs to that id; otherwise it sends a
 * request whose callback files the result under the id read before the request. init chains an
 * account refresh with a forced VIP query, openVIP chains the VIP page with a forced VIP query,
 * and the login calls wrap a JumpCallback in LoginResult.
 */
package com.alnedex.hmreader.app.biz.user.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.iflytek.lab.IflyApplication;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.handler.Dispatch;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.Logging;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.config.AppConfig;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineFragment;
import com.alnedex.hmreader.app.biz.user.vip.ui.MineVipActivity;
import com.alnedex.hmreader.app.biz.user.IUserModule;
import com.alnedex.hmreader.app.biz.user.UserManager;
import com.alnedex.hmreader.app.biz.user.UserUtils;
import com.alnedex.hmreader.app.biz.user.domain.BalanceInfo;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.pay.callback.BalanceCallback;
import com.alnedex.hmreader.app.biz.user.userinfo.UserInfoPrefs;
import com.alnedex.hmreader.app.biz.user.userinfo.ui.MineInformationActivity;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;
import com.alnedex.hmreader.common.net.HttpClientHolder;
import com.alnedex.hmreader.common.net.HttpRequestBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class UserModuleImpl implements IUserModule {

    private static final String TAG = "UserModule";
    /**
     * Prefs key of the stored VIP JSON; the owning user id is stored under this key plus ".uid",
     * so both keys must change together.
     */
    private static final String KEY_VIP = "user.vip.json";

    private final Gson gson = new Gson();
    /**
     * Loaded lazily from prefs by getVipStatus and paired with vipUserId, the user this status was
     * fetched for; once set it is replaced but never cleared back to null.
     */
    private VipStatus vipStatus;
    private String vipUserId;
    /**
     * Balance cache kept only in memory, so it is empty after every process start; balanceUserId
     * names the user it was fetched for.
     */
    private BalanceInfo balanceInfo;
    private String balanceUserId;

    /**
     * Reloads the account and the VIP status. Posted: AppModule calls init before it keeps the
     * module, and every request asks AppModule for the user id.
     */
    @Override
    public void init(Application application) {
        Dispatch.getInstance().postByUIThread(new Runnable() {
            @Override
            public void run() {
                UserManager.getInstance().refresh(true, new ActionCallback<User>() {
                    @Override
                    public void onResponse(User response) {
                        // Forced query with no callback: the result only lands in the cache and in
                        // prefs through saveVipStatus, and an empty id after the refresh makes it
                        // return at once.
                        queryVIPInfo(true, null);
                    }
                });
            }
        });
    }

    @Override
    public String getUserId() {
        return UserManager.getInstance().getUserId();
    }

    @Override
    public User getUser() {
        return UserManager.getInstance().getUser();
    }

    @Override
    public boolean isLogin() {
        return UserManager.getInstance().isLogin();
    }

    @Override
    public boolean isVT9Account() {
        // True only when logged in and the platform equals "VT9"; a null platform gives false
        // because the literal is the receiver of equals.
        return isLogin() && "VT9".equals(UserManager.getInstance().getPlatform());
    }

    @Override
    public boolean isVIP() {
        // getVipStatus never returns null, so no check is needed here; with no status for the
        // current user the answer is whatever a freshly built VipStatus reports.
        return getVipStatus().isVip();
    }

    /** The status belongs to the user it was queried for; another user starts as non-VIP. */
    @Override
    public synchronized VipStatus getVipStatus() {
        // Read before the lazy load so the ownership test below uses the caller's current user.
        String userId = getUserId();
        // Prefs are read only while nothing is held in memory; once a status is loaded or saved it
        // is never reloaded from prefs.
        if (vipStatus == null) {
            try {
                // A missing entry makes Gson return null, which leaves vipStatus unset; a
                // malformed one throws and is logged; both end in the default status below.
                VipStatus stored = gson.fromJson(UserInfoPrefs.getInstance().getString(KEY_VIP), VipStatus.class);
                if (stored != null) {
                    vipStatus = stored;
                    // The owner id is read only together with a stored status; a status without
                    // its ".uid" entry gets a null owner and never matches any user.
                    vipUserId = UserInfoPrefs.getInstance().getString(KEY_VIP + ".uid");
                }
            } catch (Exception e) {
                Logging.e(TAG, "读取VIP状态失败", e);
            }
        }
        // Example: status stored for user A while user B is current: the ids differ and B gets a
        // new default VipStatus, while A's status stays cached for when A returns; a null current
        // id also gets the default.
        if (vipStatus == null || userId == null || !userId.equals(vipUserId)) {
            return new VipStatus();
        }
        return vipStatus;
    }

    /**
     * Writes memory and prefs together so that after a restart getVipStatus finds the same status
     * and owner the running process had; only the response of queryVIPInfo calls it.
     */
    private synchronized void saveVipStatus(String userId, VipStatus status) {
        vipStatus = status;
        vipUserId = userId;
        UserInfoPrefs.getInstance().putString(KEY_VIP, gson.toJson(status));
        UserInfoPrefs.getInstance().putString(KEY_VIP + ".uid", userId);
    }

    @Override
    public Fragment newMineFragment() {
        return MineFragment.newInstance();
    }

    @Override
    public void deleteUserInfo(User user) {
        UserManager.getInstance().deleteUser();
    }

    @Override
    public void login(Activity activity, Bundle logBundle, final JumpCallback callback, boolean mergeVisitor) {
        // LoginResult turns the UserManager outcome into the JumpCallback's activity-result form.
        UserManager.getInstance().login(activity, mergeVisitor, new LoginResult(callback));
    }

    @Override
    public void loginAndModifyUserInfo(final Activity activity, Bundle logBundle, final JumpCallback callback) {
        UserManager.getInstance().login(activity, false, new LoginResult(callback) {
            @Override
            public void onResponse(User response) {
                // super runs first so the caller's callback hears RESULT_OK before the profile
                // page opens; the page opens only on success, because onFailure is not overridden.
                super.onResponse(response);
                MineInformationActivity.start(activity);
            }
        });
    }

    @Override
    public void renewLogin(Activity activity, String platform) {
        // No callback is passed, so the outcome of the renewed login shows only through
        // UserManager's own state.
        UserManager.getInstance().login(activity, platform, false, null);
    }

    @Override
    public void uploadIMEI() {
        // With no user id nothing is sent.
        if (UserUtils.isUserIdEmpty(getUserId())) {
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/imei"))
                .addCommonParams(true)
                .param("imei", IflyHelper.getIMEI(IflyApplication.getApp()))
                .post()
                .callback(new ActionCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logging.d(TAG, "IMEI已上传");
                    }
                }));
    }

    @Override
    public void queryBalanceInfo(boolean refresh, final BalanceCallback callback) {
        // Captured once: the response is cached under the id the request was made for, even if the
        // user changes before the server answers.
        final String userId = getUserId();
        if (UserUtils.isUserIdEmpty(userId)) {
            if (callback != null) {
                callback.onBalanceError("server", new IflyException("-3", "用户未登录"));
            }
            return;
        }
        // A cache hit needs all three: the caller allows it, a balance exists, and it was fetched
        // for this same user; refresh true always goes to the server.
        if (!refresh && balanceInfo != null && userId.equals(balanceUserId)) {
            if (callback != null) {
                callback.onBalanceLoaded("cache", balanceInfo);
            }
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/balance"))
                .addCommonParams(true)
                .callback(new ActionCallback<BalanceInfo>() {
                    @Override
                    public void onResponse(BalanceInfo response) {
                        // A null body goes through onFailure, so the caller gets onBalanceError
                        // with code "-2" and the cache keeps its previous value.
                        if (response == null) {
                            onFailure(new IflyException("-2", "数据解析失败"));
                            return;
                        }
                        balanceInfo = response;
                        balanceUserId = userId;
                        if (callback != null) {
                            callback.onBalanceLoaded("server", response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        if (callback != null) {
                            callback.onBalanceError("server", exception);
                        }
                    }
                }));
    }

    @Override
    public void queryVIPInfo(boolean refresh, final VipQueryCallback callback) {
        final String userId = getUserId();
        if (UserUtils.isUserIdEmpty(userId)) {
            if (callback != null) {
                callback.onError(new IflyException("-3", "用户未登录"));
            }
            return;
        }
        // Unlike getVipStatus, this check never reads prefs: after a restart the in-memory status
        // stays empty until getVipStatus or a query fills it, so this call goes to the server.
        if (!refresh && userId.equals(vipUserId) && vipStatus != null) {
            if (callback != null) {
                callback.onSuccess(vipStatus);
            }
            return;
        }
        HttpClientHolder.getInstance().execute(HttpRequestBuilder.getInstance().newRequest()
                .url(AppConfig.getUrl("api/user/vip"))
                .addCommonParams(true)
                .callback(new ActionCallback<VipStatus>() {
                    @Override
                    public void onResponse(VipStatus response) {
                        if (response == null) {
                            onFailure(new IflyException("-2", "数据解析失败"));
                            return;
                        }
                        // Saved before the callback runs, so code reacting to onSuccess already
                        // sees the new status through getVipStatus and isVIP.
                        saveVipStatus(userId, response);
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(IflyException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }));
    }

    /**
     * The VIP page answers RESULT_OK only after the server confirmed the order; the status is then
     * queried again before the caller hears RESULT_SUCCESS.
     */
    @Override
    public void openVIP(HMBaseActivity activity, final VipOpenCallback callback, String from, Bundle logBundle) {
        MineVipActivity.startForTask(activity, activity, new JumpCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // A forced query makes isVIP reflect the purchase; the caller is told
                // RESULT_SUCCESS on both branches, since only the refresh of the cached status can
                // fail at this point.
                if (resultCode == Activity.RESULT_OK) {
                    queryVIPInfo(true, new VipQueryCallback() {
                        @Override
                        public void onSuccess(VipStatus vipStatus) {
                            callback.onResult(VipOpenCallback.RESULT_SUCCESS);
                        }

                        @Override
                        public void onError(IflyException e) {
                            callback.onResult(VipOpenCallback.RESULT_SUCCESS);
                        }
                    });
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onResult(VipOpenCallback.RESULT_CANCELED);
                } else {
                    callback.onResult(VipOpenCallback.RESULT_FAILED);
                }
            }
        }, from, logBundle);
    }

    @Override
    public Observable<Integer> openVIP(final HMBaseActivity activity, final String from, final Bundle logBundle) {
        // Cold observable: each subscription opens the VIP page once, then emits one result code
        // and completes; this code never emits an error.
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(final ObservableEmitter<Integer> emitter) {
                openVIP(activity, new VipOpenCallback() {
                    @Override
                    public void onResult(int result) {
                        emitter.onNext(result);
                        emitter.onComplete();
                    }
                }, from, logBundle);
            }
        });
    }

    /** Hands a login's outcome to a JumpCallback: RESULT_OK with the user id, or RESULT_CANCELED. */
    private static class LoginResult extends ActionCallback<User> {
        private final JumpCallback callback;

        LoginResult(JumpCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(User response) {
            if (callback != null) {
                // response.userId is read without a null check, so UserManager must deliver a
                // non-null user on success.
                callback.onActivityResult(Activity.RESULT_OK, new Intent().putExtra("userId", response.userId));
            }
        }

        @Override
        public void onFailure(IflyException exception) {
            if (callback != null) {
                // Every failure, whatever its cause, reaches the callback as a cancel with no
                // data.
                callback.onActivityResult(Activity.RESULT_CANCELED, null);
            }
        }
    }
}

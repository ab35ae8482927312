/*
 * Declares what the rest of the app asks of the user module. It covers identity (id, user object,
 * signed-in versus visitor) and sign-in flows that take an Activity and report through callbacks.
 * It also covers the paid side: balance and VIP queries, and opening VIP either through a callback
 * or as an Observable. SyncModuleImpl relies on the isLogin answer, obtained through
 * AppModule.getUserModule, to decide whether a shelf sync runs at all.
 */
package com.alnedex.hmreader.app.biz.user;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.base.JumpCallback;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.IBaseModule;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;
import com.alnedex.hmreader.app.biz.user.pay.callback.BalanceCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipQueryCallback;

import io.reactivex.Observable;

/**
 * The user: account, login state, VIP status and balance, all as the server reports them.
 */
public interface IUserModule extends IBaseModule {

    /** Restores the stored user and, with none, signs in a visitor account. */
    void init(Application application);

    String getUserId();

    User getUser();

    /** True for a user signed in with a platform or phone, false for a visitor. */
    boolean isLogin();

    boolean isVT9Account();

    boolean isVIP();

    /** The last known VIP status, never null. */
    VipStatus getVipStatus();

    /** The mine tab. */
    Fragment newMineFragment();

    void deleteUserInfo(User user);

    void login(Activity activity, Bundle logBundle, JumpCallback callback, boolean mergeVisitor);

    void loginAndModifyUserInfo(Activity activity, Bundle logBundle, JumpCallback callback);

    /** platform: "QQ" or "Wechat". */
    void renewLogin(Activity activity, String platform);

    void uploadIMEI();

    void queryBalanceInfo(boolean refresh, BalanceCallback callback);

    void queryVIPInfo(boolean refresh, VipQueryCallback callback);

    /** Opens the VIP page; the callback hears one of VipOpenCallback's results. */
    void openVIP(HMBaseActivity activity, VipOpenCallback callback, String from, Bundle logBundle);

    /** Same as above, the result as the only item of the Observable. */
    Observable<Integer> openVIP(HMBaseActivity activity, String from, Bundle logBundle);
}

/*
 * Decides whether a message should be shown: time-limited activity messages past their end are
 * hidden, and the rest depend on a user condition matched against login, balance and VIP state
 * from the user module. Both public checks share checkUserCondition, and both treat a null message
 * as visible rather than failing.
 */
package com.alnedex.hmreader.app.biz.message;

import com.iflytek.lab.util.DateTimeUtil;
import com.iflytek.lab.util.NumberUtils;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.bean.User;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.common.UserTypeChecker;
import com.alnedex.hmreader.app.biz.message.domain.SimpleMessage;
import com.alnedex.hmreader.app.biz.user.IUserModule;

/**
 * 消息可见性判定
 */

public class MessageVisibility {

    /**
     * 判断消息是否可见
     *
     */
    public static boolean isMessageVisible(Message msg) {
        if (msg == null) {
            return true;
        }
        // An out-of-date activity message is hidden; any other is visible when the user condition
        // matches.
        return !(msg.isActivityMessage() && msg.isOutOfDate()) && checkUserCondition(msg.userType, msg.userParam);
    }

    /**
     * 判断消息是否可见
     *
     */
    public static boolean isSimpleMessageVisible(SimpleMessage msg) {
        if (msg == null) {
            return true;
        }
        // A msgType of 1 whose endTime is at or before DateTimeUtil.getServerTime() is hidden; for
        // example endTime 1000 against server time 1000 hides it, and the && short-circuits so the
        // user condition is never consulted.
        return !(msg.msgType == 1 && msg.endTime <= DateTimeUtil.getServerTime()) && checkUserCondition(msg.userType, msg.userParam);
    }

    /**
     * 判断是否满足用户条件
     *
     * @param userParam userParam当前用于 余额小于
     */
    private static boolean checkUserCondition(String userType, String userParam) {
        // A message with no user type is never visible, even though a null message itself counts
        // as visible.
        if (userType == null) {
            return false;
        }

        boolean visible;
        IUserModule userModule = AppModule.getUserModule();
        switch (userType) {
            case UserTypeChecker.TYPE_LOGIN:
                //登录
                visible = userModule.isLogin();
                break;
            case UserTypeChecker.TYPE_RECHARGE:
                //余额小于userParam
                User user = userModule.getUser();
                if (user != null) {
                    // Both sides are parsed as floats: balance 3.5 with userParam 5 shows the
                    // message, balance 5 does not, and a missing user hides it.
                    visible = NumberUtils.parseFloat(user.getBalance()) < NumberUtils.parseFloat(userParam);
                } else {
                    visible = false;
                }
                break;
            case UserTypeChecker.TYPE_EXPIRED_VIP:
                // Visible only when isVipExpired returns false; the next case follows the same
                // pattern with isVipNotOpen.
                visible = !userModule.getVipStatus().isVipExpired();
                break;
            case UserTypeChecker.TYPE_NOT_OPEN_VIP:
                visible = !userModule.getVipStatus().isVipNotOpen();
                break;
            case UserTypeChecker.TYPE_GUEST:
                //非登录
                visible = !userModule.isLogin();
                break;
            case UserTypeChecker.TYPE_NOT_VIP:
                //非Vip用户
                visible = !userModule.isVIP();
                break;
            case UserTypeChecker.TYPE_VIP:
                //VIP用户
                visible = userModule.isVIP();
                break;
            case UserTypeChecker.TYPE_NON_VIP_OR_EXPIRING:
                // Hidden only for a VIP who is not close to expiry, so non-VIPs and VIPs near
                // expiry both see the message.
                visible = !(userModule.getVipStatus().isVip() && !userModule.getVipStatus().isVipFastExpired());
                break;
            case UserTypeChecker.TYPE_FAST_EXPIRED_VIP:
                visible = !userModule.getVipStatus().isVipFastExpired();
                break;
            // An unrecognised user type hides the message, the same as a null type.
            default:
                visible = false;
        }

        return visible;
    }
}

/*
 * Blocks or passes a Message by its user type: all-user messages pass at once, and each other
 * known type is checked against login state, VIP status or a stored recharge flag. A type that
 * matches none of the branches keeps the initial allowed value and passes.
 */
package com.alnedex.hmreader.app.biz.message;

import com.iflytek.lab.util.PreferenceUtils;
import com.alnedex.hmreader.app.bean.Message;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.common.UserTypeChecker;
import com.alnedex.hmreader.app.biz.user.domain.VipStatus;

/**
 * 按用户类型过滤消息
 */

public class UserTypeMessageFilter implements MessageFilter {

    @Override
    public boolean isAllowed(Message message) {
        // Each branch can only turn this off; nothing sets it back to true.
        boolean allowed = true;
        // Callers must pass a non-null message, since it is dereferenced before any check.
        String userType = message.getUserType();
        // Messages for every user pass at once, before any of the per-type checks run.
        if (UserTypeChecker.isForAllUsers(userType)) {
            return true;
        }

        if (UserTypeChecker.isRechargeUser(userType)) {
            // Reads the stored is_recharge_user flag; when it is set, a recharge-type message is
            // blocked.
            boolean isRechargeUser = PreferenceUtils.getInstance().getBoolean("is_recharge_user");
            if (isRechargeUser) {
                allowed = false;
            }
        } else if (UserTypeChecker.isLoginUser(userType)) {
            if (AppModule.getUserModule().isLogin()) {
                allowed = false;
            }
        } else if (UserTypeChecker.isVipUser(userType)) {
            if (AppModule.getUserModule().isVIP()) {
                allowed = false;
            }
        } else if (UserTypeChecker.isNotVipUser(userType)) {
            if (!AppModule.getUserModule().isVIP()) {
                allowed = false;
            }
        } else if (UserTypeChecker.isFastExpiredVipUser(userType)) {
            VipStatus vipStatus = AppModule.getUserModule().getVipStatus();
            // A null VipStatus leaves the message allowed in this branch and in the next three
            // VIP-status branches.
            if(vipStatus != null && !vipStatus.isVipFastExpired()){
                allowed = false;
            }
        } else if (UserTypeChecker.isExpiredVipUser(userType)) {
            VipStatus vipStatus = AppModule.getUserModule().getVipStatus();
            if(vipStatus != null && !vipStatus.isVipExpired()){
                allowed = false;
            }
        } else if (UserTypeChecker.isNotOpenVipUser(userType)) {
            VipStatus vipStatus = AppModule.getUserModule().getVipStatus();
            if(vipStatus != null && !vipStatus.isVipNotOpen()){
                allowed = false;
            }
        } else if(UserTypeChecker.isNonVipOrExpiringUser(userType)){
            VipStatus vipStatus = AppModule.getUserModule().getVipStatus();
            if(vipStatus != null){
                // Blocked when the user is not VIP or is close to VIP expiry, but only if
                // VipStatus was non-null.
                if(!AppModule.getUserModule().isVIP() || vipStatus.isVipFastExpired()){
                    allowed = false;
                }
            }
        }else if(UserTypeChecker.isGuestUser(userType)){
            // A guest-type message is blocked when nobody is logged in.
            if(!AppModule.getUserModule().isLogin()){
                allowed = false;
            }
        }
        return allowed;
    }
}

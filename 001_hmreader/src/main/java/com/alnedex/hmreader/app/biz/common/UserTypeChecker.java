/*
 * Matches a message's user-type code against fixed string codes. Each group check is an exact
 * String.equals, so a null type matches only isForAllUsers. A code with surrounding spaces matches
 * no group at all.
 */
package com.alnedex.hmreader.app.biz.common;

/**
 * The user type a message is aimed at (Message.getUserType()): "0" or none means every user;
 * the other codes name one group of users, as the server sends them (MessageVisibility reads the
 * same codes).
 */
public class UserTypeChecker {

    /**
     * Codes are kept as strings, as they arrive. A number absent from this list, such as "8",
     * matches none of the checks.
     */
    public static final String TYPE_ALL = "0";
    public static final String TYPE_RECHARGE = "7";
    public static final String TYPE_LOGIN = "10";
    public static final String TYPE_VIP = "11";
    public static final String TYPE_NOT_VIP = "12";
    public static final String TYPE_FAST_EXPIRED_VIP = "13";
    public static final String TYPE_EXPIRED_VIP = "14";
    public static final String TYPE_NOT_OPEN_VIP = "15";
    public static final String TYPE_NON_VIP_OR_EXPIRING = "16";
    public static final String TYPE_GUEST = "18";

    /** A message for every user. */
    public static boolean isForAllUsers(String type) {
        // Null, empty or all-whitespace counts as every user, but so does only the exact "0". For
        // example, " 0" trims to "0", which has length 1 and is not equal to TYPE_ALL, so " 0" is
        // not for all users.
        return type == null || type.trim().length() == 0 || TYPE_ALL.equals(type);
    }

    public static boolean isRechargeUser(String type) {
        return TYPE_RECHARGE.equals(type);
    }

    public static boolean isLoginUser(String type) {
        return TYPE_LOGIN.equals(type);
    }

    public static boolean isVipUser(String type) {
        return TYPE_VIP.equals(type);
    }

    public static boolean isNotVipUser(String type) {
        return TYPE_NOT_VIP.equals(type);
    }

    public static boolean isFastExpiredVipUser(String type) {
        return TYPE_FAST_EXPIRED_VIP.equals(type);
    }

    public static boolean isExpiredVipUser(String type) {
        return TYPE_EXPIRED_VIP.equals(type);
    }

    public static boolean isNotOpenVipUser(String type) {
        return TYPE_NOT_OPEN_VIP.equals(type);
    }

    public static boolean isNonVipOrExpiringUser(String type) {
        return TYPE_NON_VIP_OR_EXPIRING.equals(type);
    }

    public static boolean isGuestUser(String type) {
        return TYPE_GUEST.equals(type);
    }
}

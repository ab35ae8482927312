/*
 * Holds the account fields parsed from the server and builds a full avatar url from a relative
 * avatar path and a host.
 */
package com.alnedex.hmreader.app.bean;

import java.io.Serializable;

/**
 * The logged-in (or visitor) account, as the server describes it (parsed with Gson).
 */
public class User implements Serializable {

    public String userId;
    public String userNickName;
    /** An absolute url, or a path relative to the avatar host. */
    public String userAvatar;
    public String phoneNum;
    /** The third-party platform the user logged in with, empty for a phone login. */
    public String thirdPartyPlatformName;
    public String userPersonality;
    /** Account balance, a decimal number as a string. */
    public String balance;

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getThirdPartyPlatformName() {
        return thirdPartyPlatformName;
    }

    public String getUserPersonality() {
        return userPersonality;
    }

    public String getBalance() {
        return balance;
    }

    /**
     * The avatar url on the given host, for an avatar stored as a relative path.
     */
    public String absoluteAvatarUrl(String host) {
        // Returns the stored value unchanged when it is null, when it already starts with "http",
        // or when no host is given.
        if (userAvatar == null || userAvatar.startsWith("http") || host == null) {
            return userAvatar;
        }
        // Inserts a slash only when neither side supplies one. For example, host "a.com" with
        // avatar "img/1.png" gives "a.com/img/1.png", while host "a.com/" with the same avatar
        // needs no extra slash.
        boolean slash = host.endsWith("/") || userAvatar.startsWith("/");
        return host + (slash ? "" : "/") + userAvatar;
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", nickName=" + userNickName + "}";
    }
}

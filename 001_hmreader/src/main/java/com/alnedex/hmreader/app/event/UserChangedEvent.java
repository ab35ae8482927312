/*
 * Carries the new account's User exactly as passed to the constructor, including null.
 */
package com.alnedex.hmreader.app.event;

import com.alnedex.hmreader.app.bean.User;

/**
 * Posted when the logged-in account changed.
 */
public class UserChangedEvent {

    public User user;

    public UserChangedEvent(User user) {
        this.user = user;
    }
}

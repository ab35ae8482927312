/*
 * Carries the visitor's User, stored exactly as passed in.
 */
package com.alnedex.hmreader.app.event;

import com.alnedex.hmreader.app.bean.User;

/**
 * Posted after a visitor login succeeded.
 */
public class VisitorLoginEvent {

    public User user;

    public VisitorLoginEvent(User user) {
        this.user = user;
    }
}

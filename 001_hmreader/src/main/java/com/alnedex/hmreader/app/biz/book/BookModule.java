/*
 * Keeps an on/off flag for the book module and starts the web rule update when the flag turns on.
 */
package com.alnedex.hmreader.app.biz.book;

import com.alnedex.hmreader.app.biz.book.search.website.WebsiteRuleManager;

/**
 * The book module's switch: when the main screen enables it, the module's background work starts
 * (the web site rules are brought up to date).
 */
public class BookModule {

    private static final BookModule INSTANCE = new BookModule();

    private boolean enabled;

    public static BookModule getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        // Only an off-to-on change triggers the update. Enabling twice updates once, while
        // disabling and then enabling again updates again.
        boolean start = enabled && !this.enabled;
        this.enabled = enabled;
        if (start) {
            WebsiteRuleManager.updateRules();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}

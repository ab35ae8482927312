/*
 * Serves each feature module as a lazily created singleton. The first call to a getter builds the
 * implementation and passes it through init, and later calls return the cached instance. Every
 * getter is synchronized on the class, so threads asking at the same moment still get one module.
 * Nothing here clears the fields, so each module lives as long as the process.
 */
package com.alnedex.hmreader.app.biz;

import android.app.Application;

import com.alnedex.hmreader.app.biz.abtest.IABTestModule;
import com.alnedex.hmreader.app.biz.abtest.impl.ABTestModuleImpl;
import com.alnedex.hmreader.app.biz.guide.ITabGuideModule;
import com.alnedex.hmreader.app.biz.guide.impl.TabGuideModuleImpl;
import com.alnedex.hmreader.app.biz.message.IMessageModule;
import com.alnedex.hmreader.app.biz.message.impl.MessageModuleImpl;
import com.alnedex.hmreader.app.biz.oppact.IOppActModule;
import com.alnedex.hmreader.app.biz.oppact.impl.OppActModuleImpl;
import com.alnedex.hmreader.app.biz.share.IShareModule;
import com.alnedex.hmreader.app.biz.share.impl.ShareModuleImpl;
import com.alnedex.hmreader.app.biz.sync.ISyncModule;
import com.alnedex.hmreader.app.biz.sync.impl.SyncModuleImpl;
import com.alnedex.hmreader.app.biz.user.IUserModule;
import com.alnedex.hmreader.app.biz.user.impl.UserModuleImpl;
import com.alnedex.hmreader.app.biz.voice.IVoiceModule;
import com.alnedex.hmreader.app.biz.voice.impl.VoiceModuleImpl;
import com.iflytek.lab.IflyApplication;

/**
 * The app's module registry. Each module is created on first use and initialised once with the
 * application.
 */
public final class AppModule {

    /**
     * Each field is filled by its getter on first use; code reading a field directly would skip
     * both creation and init.
     */
    private static IUserModule userModule;
    private static IShareModule shareModule;
    private static IMessageModule messageModule;
    private static IOppActModule oppActModule;
    private static IVoiceModule voiceModule;
    private static IABTestModule abTestModule;
    private static ISyncModule syncModule;
    private static ITabGuideModule tabGuideModule;

    private AppModule() {
    }

    /**
     * Calls init only when the application object exists. If it is null, the module is still
     * returned and cached, but it stays uninitialised, because no getter calls init a second time.
     */
    private static <T extends IBaseModule> T init(T module) {
        Application app = IflyApplication.getApp();
        if (app != null) {
            module.init(app);
        }
        return module;
    }

    /**
     * The null check and the creation happen under one lock, so a module is never built twice;
     * every getter below follows the same pattern.
     */
    public static synchronized IUserModule getUserModule() {
        if (userModule == null) {
            userModule = init(new UserModuleImpl());
        }
        return userModule;
    }

    public static synchronized IShareModule getShareModule() {
        if (shareModule == null) {
            shareModule = init(new ShareModuleImpl());
        }
        return shareModule;
    }

    public static synchronized IMessageModule getMessageModule() {
        if (messageModule == null) {
            messageModule = init(new MessageModuleImpl());
        }
        return messageModule;
    }

    public static synchronized IOppActModule getOppActModule() {
        if (oppActModule == null) {
            oppActModule = init(new OppActModuleImpl());
        }
        return oppActModule;
    }

    public static synchronized IVoiceModule getVoiceModule() {
        if (voiceModule == null) {
            voiceModule = init(new VoiceModuleImpl());
        }
        return voiceModule;
    }

    public static synchronized IABTestModule getAbTestModule() {
        if (abTestModule == null) {
            abTestModule = init(new ABTestModuleImpl());
        }
        return abTestModule;
    }

    public static synchronized ISyncModule getSyncModule() {
        if (syncModule == null) {
            syncModule = init(new SyncModuleImpl());
        }
        return syncModule;
    }

    public static synchronized ITabGuideModule getTabGuideModule() {
        if (tabGuideModule == null) {
            tabGuideModule = init(new TabGuideModuleImpl());
        }
        return tabGuideModule;
    }
}

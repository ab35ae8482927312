/*
 * Declares querying this installation's experiment groups and clearing the stored ones.
 */
package com.alnedex.hmreader.app.biz.abtest;

import com.alnedex.hmreader.app.biz.IBaseModule;

/**
 * A/B tests: which group of each experiment this installation (statistics uid) is in.
 */
public interface IABTestModule extends IBaseModule {

    void queryABTest();

    void clearAbTestInfo();
}

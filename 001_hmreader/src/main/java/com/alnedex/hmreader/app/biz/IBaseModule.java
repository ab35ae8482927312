/*
 * Declares the one hook a feature module needs: initialisation with the application.
 */
package com.alnedex.hmreader.app.biz;

import android.app.Application;

/**
 * A feature module of the app. {@link AppModule} creates each module once and calls
 * {@link #init(Application)} right after.
 */
public interface IBaseModule {
    void init(Application app);
}

package com.alnedex.hmreader.app.base;

import android.content.Intent;

/**
 * Starts an activity for a result and hands the result to the given callback.
 */
public interface ActivityJumper {
    void jumpForTask(int requestCode, Intent intent, JumpCallback callback);
}

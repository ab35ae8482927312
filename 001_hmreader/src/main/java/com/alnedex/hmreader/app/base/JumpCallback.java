/*
 * Callback that hands back the result code and data of an activity started for a result.
 */
package com.alnedex.hmreader.app.base;

import android.content.Intent;

/**
 * Receives the result of an activity started through {@link ActivityJumper#jumpForTask}.
 */
public interface JumpCallback {
    void onActivityResult(int resultCode, Intent data);
}

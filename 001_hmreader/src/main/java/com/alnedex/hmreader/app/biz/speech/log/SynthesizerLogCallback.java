/*
 * Routes each engine log line to Logging.d under the engine's own tag, so all engine output
 * appears at debug level.
 */
package com.alnedex.hmreader.app.biz.speech.log;

import com.iflytek.lab.util.Logging;
import com.iflytek.ys.common.speech.interfaces.ISynthesizerLogCallback;

/**
 * Writes the speech engine's log lines to the app log.
 */
public class SynthesizerLogCallback implements ISynthesizerLogCallback {

    @Override
    public void onLog(String tag, String msg) {
        Logging.d(tag, msg);
    }
}

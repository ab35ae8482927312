// Stand-in for the maker's speech engine: receives the engine's log lines.
package com.iflytek.ys.common.speech.interfaces;

public interface ISynthesizerLogCallback {
    void onLog(String tag, String msg);
}

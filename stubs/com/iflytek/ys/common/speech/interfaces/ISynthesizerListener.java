// Stand-in for the maker's speech engine: progress of one spoken text.
package com.iflytek.ys.common.speech.interfaces;

public interface ISynthesizerListener {
    void onSpeakBegin();

    /** percent of the text spoken, and the char range being spoken now. */
    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakPaused();

    void onSpeakResumed();

    /** errorCode 0 when the whole text was spoken. */
    void onSpeakCompleted(int errorCode);
}

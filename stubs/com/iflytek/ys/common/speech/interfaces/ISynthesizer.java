// Stand-in for the maker's speech-synthesis engine.
package com.iflytek.ys.common.speech.interfaces;

public interface ISynthesizer {
    void setLogCallback(ISynthesizerLogCallback callback);

    void setAudioProcessor(IAudioProcessor processor);

    void init();

    /** voiceName: the voice to speak with (null: the engine's own); speed: 0..100, 50 is normal. */
    void speak(String text, String voiceName, int speed, ISynthesizerListener listener);

    void pause();

    void resume();

    void stop();

    boolean isSpeaking();
}

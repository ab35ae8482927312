// Stand-in for the maker's speech engine: a hook that each synthesized PCM buffer passes through.
package com.iflytek.ys.common.speech.interfaces;

public interface IAudioProcessor {
    byte[] process(byte[] bytes);
}

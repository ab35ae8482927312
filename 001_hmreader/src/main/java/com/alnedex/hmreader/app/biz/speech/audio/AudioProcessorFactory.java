/*
 * Hands the speech engine one shared IAudioProcessor, created on first request. getInstance is
 * synchronized, so concurrent first calls still yield a single instance.
 */
package com.alnedex.hmreader.app.biz.speech.audio;

import android.content.Context;

import com.iflytek.ys.common.speech.interfaces.IAudioProcessor;

/**
 * The processor every synthesized PCM buffer passes through before it is played. No sound effect
 * is configured in this app, so buffers go through unchanged.
 */
public class AudioProcessorFactory implements IAudioProcessor {

    private static AudioProcessorFactory instance;

    private AudioProcessorFactory() {
    }

    public static synchronized AudioProcessorFactory getInstance(Context context) {
        if (instance == null) {
            instance = new AudioProcessorFactory();
        }
        return instance;
    }

    @Override
    public byte[] process(byte[] bytes) {
        // The very array passed in is returned, not a copy, so later changes by the caller show
        // through the result.
        return bytes;
    }
}

// Stand-in for the maker's speech-synthesis engine: there is no audio device or speech server here, so the
// engine "speaks" a text by timing it from its length, voice and speed, reports (and logs) begin, progress and
// end as an engine would, and hands silent 16 kHz 16-bit mono PCM to the audio processor. Each voice has its
// own pace, 180-220 ms a char at normal speed, fixed by its name.
package com.iflytek.ys.common.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.ys.common.speech.entities.TTSEngineConfig;
import com.iflytek.ys.common.speech.interfaces.IAudioProcessor;
import com.iflytek.ys.common.speech.interfaces.ISynthesizer;
import com.iflytek.ys.common.speech.interfaces.ISynthesizerListener;
import com.iflytek.ys.common.speech.interfaces.ISynthesizerLogCallback;

public class SynthesizerFactory {
    /** Time one char takes at normal speed (50) with the engine's own voice. */
    static final int MS_PER_CHAR = 200;
    static final int TICK_MS = 100;
    private static boolean logEnable;
    private static Context appContext;
    private static ISynthesizer synthesizer;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static ISynthesizer createSynthesize(Context context, TTSEngineConfig config) {
        synthesizer = new TimedSynthesizer();
        return synthesizer;
    }

    /** The engine made last by createSynthesize, or null. */
    public static ISynthesizer getSynthesizer() {
        return synthesizer;
    }

    private static class TimedSynthesizer implements ISynthesizer {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ISynthesizerLogCallback logCallback;
        private IAudioProcessor processor;
        private ISynthesizerListener listener;
        private String text;
        private int msPerChar;
        private int elapsed;
        private boolean speaking;
        private boolean paused;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                elapsed += TICK_MS;
                int total = Math.max(text.length() * msPerChar, TICK_MS);
                if (processor != null) {
                    processor.process(new byte[TICK_MS * 32]);
                }
                if (elapsed >= total) {
                    speaking = false;
                    log("speak completed");
                    listener.onSpeakCompleted(0);
                    return;
                }
                int pos = elapsed / msPerChar;
                listener.onSpeakProgress(elapsed * 100 / total, pos, Math.min(pos + 1, text.length()));
                handler.postDelayed(this, TICK_MS);
            }
        };

        @Override
        public void setLogCallback(ISynthesizerLogCallback callback) {
            logCallback = callback;
        }

        @Override
        public void setAudioProcessor(IAudioProcessor processor) {
            this.processor = processor;
        }

        @Override
        public void init() {
            log("engine ready");
        }

        @Override
        public void speak(String text, String voiceName, int speed, ISynthesizerListener listener) {
            stop();
            this.text = text == null ? "" : text;
            this.listener = listener;
            int pace = voiceName == null ? MS_PER_CHAR : 180 + Math.floorMod(voiceName.hashCode(), 41);
            msPerChar = Math.max(1, pace * 50 / Math.max(speed, 1));
            log("speak with voice " + voiceName + " at speed " + speed);
            elapsed = 0;
            speaking = true;
            paused = false;
            listener.onSpeakBegin();
            handler.postDelayed(tick, TICK_MS);
        }

        @Override
        public void pause() {
            if (speaking && !paused) {
                paused = true;
                handler.removeCallbacks(tick);
                listener.onSpeakPaused();
            }
        }

        @Override
        public void resume() {
            if (speaking && paused) {
                paused = false;
                listener.onSpeakResumed();
                handler.postDelayed(tick, TICK_MS);
            }
        }

        @Override
        public void stop() {
            handler.removeCallbacks(tick);
            speaking = false;
            paused = false;
        }

        @Override
        public boolean isSpeaking() {
            return speaking && !paused;
        }

        private void log(String msg) {
            if (logEnable && logCallback != null) {
                logCallback.onLog("Synthesizer", msg);
            }
        }
    }
}

/*
 * Carries the ready library's batch id and voice name, and toString prints both.
 */
package com.alnedex.hmreader.app.event;

/**
 * Posted when a personal voice library (cloned voice) is ready.
 */
public class VoiceLibraryEvent {

    public String batchId;
    public String voiceName;

    @Override
    public String toString() {
        return "VoiceLibraryEvent{batchId=" + batchId + ", voiceName=" + voiceName + "}";
    }
}

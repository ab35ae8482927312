/*
 * Holds two mutable static speed caps, one for the app's voices and a lower one for the user's own
 * voice.
 */
package com.alnedex.hmreader.constants;

/**
 * The highest speaking speeds offered: for the app's voices, and for the user's own cloned voice.
 */
public class SpeedLimits {

    public static float maxSpeed = 3.0f;
    public static float userVoiceMaxSpeed = 1.5f;

    private SpeedLimits() {
    }
}

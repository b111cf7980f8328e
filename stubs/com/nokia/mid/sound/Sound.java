/*
 * Stand-in for the phone's Nokia UI API, which no registry serves. There is no sound device
 * here: play does nothing, and the state never reads as playing (0), so the game's sounds
 * are never skipped on its account.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private static final int STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public int getState() {
        return STOPPED;
    }

    /**
     * Gain is ignored here, while Nokia's Sound sets the volume from 0 to 255.
     */
    public void setGain(int gain) {
    }
}

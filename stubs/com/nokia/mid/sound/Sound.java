/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
 * The speaker is the phone's own: on the emulator a sound is made but plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

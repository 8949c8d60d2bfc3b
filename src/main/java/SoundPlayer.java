/*
 * Lazily loads a fixed table of tone sounds from one resource and plays them by index, honouring
 * GameScreen's sound and vibra flags. The resource "/s" holds the tone data back to back, so the
 * slots read fixed byte counts in order, and those counts must match the file's layout. play loads
 * the table on first use, stopAll stops whatever slots are loaded, and vibrate passes through to
 * Platform.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundPlayer {
    /**
     * Null until the first play; after that, 20 slots, any of which may be null.
     */
    static Sound[] sounds;

    static void loadSounds() {
        try {

            // The array exists before any reading starts. If loading fails part way, the slots
            // read so far stay set, the rest stay null, and no reload happens, because sounds is
            // no longer null.
            sounds = new Sound[20];

            // The array's class resolves the absolute path from the application resources.
            InputStream s = sounds.getClass().getResourceAsStream("/s");
            sounds[0] = new Sound(readBytes(s, 51), Sound.FORMAT_TONE);
            sounds[1] = new Sound(readBytes(s, 44), Sound.FORMAT_TONE);
            sounds[2] = new Sound(readBytes(s, 17), Sound.FORMAT_TONE);
            sounds[3] = new Sound(readBytes(s, 17), Sound.FORMAT_TONE);
            sounds[4] = new Sound(readBytes(s, 15), Sound.FORMAT_TONE);
            sounds[5] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[6] = new Sound(readBytes(s, 14), Sound.FORMAT_TONE);
            sounds[7] = new Sound(readBytes(s, 25), Sound.FORMAT_TONE);
            sounds[8] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[9] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[10] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[11] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[12] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[13] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            sounds[14] = new Sound(readBytes(s, 12), Sound.FORMAT_TONE);
            sounds[15] = new Sound(readBytes(s, 11), Sound.FORMAT_TONE);
            // Slots 16 to 18 are never read: play turns 16 into a double beep and 17 or 18 into a
            // single beep.
            sounds[16] = null;
            sounds[17] = null;
            sounds[18] = null;
            sounds[19] = new Sound(readBytes(s, 17), Sound.FORMAT_TONE);
            s.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    public static void play(int i) {
        if (GameScreen.soundOn) {
            if (sounds == null) loadSounds();
            // Indexes 16 to 18 use Platform tones instead of the table. Any other index plays its
            // slot once, and a null slot or an out-of-range index is ignored through the catch.
            if (i == 17 || i == 18) GameScreen.playBeep();
            else if (i == 16) GameScreen.playDoubleBeep();
            else try {
                sounds[i].play(1);
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
        // Does nothing before the first play, since no sounds are loaded until then.
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++)
                if (sounds[i] != null)
                    sounds[i].stop();
        }
    }

    public static void vibrate(int ms) {
        // Platform.vibrate checks the same flag again.
        if (GameScreen.vibraOn) {
            Platform.vibrate(ms);
        }
    }

    /**
     * Read <code>len</code> bytes from <code>in</code> stream to a byte array.
     */
    private static byte[] readBytes(InputStream in, int len) {
        // Reads all len bytes, however many reads the stream needs. Returns null when the read
        // throws or the stream ends first.
        byte[] bytes = new byte[len];
        try {
            new DataInputStream(in).readFully(bytes);
        }
        catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }

}

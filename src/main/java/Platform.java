/*
 * Static helpers for the device lights, vibration and tones, for loading images by name from the
 * resource root, and for a named record store that holds one record. The vibration and tone calls
 * check GameScreen's vibra or sound flag and swallow any failure. Data lives as record 1 of its
 * store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Platform {

    private Platform() {
    }

    ;

    public static boolean isSoftKey(int keyCode) {
        // Only key code -7 counts as the soft key here.
        return (keyCode == -7);
    }


    public static void setBacklight(boolean on) {
        // Light 0 is set to full or zero brightness.
        DeviceControl.setLights(0, on ? 100 : 0);
    }

    public static void vibrate(int duration) {
        try {
            if (GameScreen.vibraOn) {
                // Stopping first restarts any running vibration with the new duration, at level
                // 50.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {
        }
    }

    public static void playTone(int freq, int dur) {
        try {
            if (GameScreen.soundOn) {
                (new Sound(freq, dur)).play(1);
            }
        } catch (Exception e) {
        }
    }

    public static Image loadImage(String s) {
        try {
            // For example, "logo" loads "/logo.png"; any failure gives null instead of an
            // exception.
            return Image.createImage("/" + s + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readRecord(String recordStoreName) throws Exception {
        // Opens the store without creating it, so a missing store throws to the caller; the store
        // is closed even when the read fails.
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    public static void writeRecord(String recordStoreName, byte[] bytes) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(bytes, 0, bytes.length);
            bytes = os.toByteArray();

            // An empty store gets the data added as its first record, and a store holding one
            // record has record 1 replaced.
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}

/*
 * Static device helpers: lights, vibration and tones (gated by the static flags in MainCanvas),
 * PNG loading from the resource root, and a one-record store per name in which record 1 holds the
 * whole payload.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DeviceUtil {

	private DeviceUtil() {
	}

	public static boolean isBackKey(int code) {
		// Two key codes both count as back; every other code returns false.
		return code == -6 || code == -7;
	}

	public static void setFlashlight(boolean on) {
		DeviceControl.setLights(0, on ? 100 : 0);
	}

	public static void vibrate(int duration) {
		try {
			// Vibration runs only when MainCanvas.vibraOn is set, and any running vibration is
			// stopped before a new one starts; every exception is swallowed, so callers never see
			// a failure.
			if (MainCanvas.vibraOn) {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, duration);
			}
		} catch (Exception e) {
		}
	}

	public static void playTone(int frequency, int duration) {
		try {
			if (MainCanvas.soundOn) {
				new Sound(frequency, duration).play(1);
			}
		} catch (Exception e) {
		}
	}

	public static Image loadImage(String name) {
		try {
			// A name such as logo resolves to /logo.png; a missing or unreadable file yields null,
			// so callers must cope with a null image.
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readRecord(String name) throws Exception {
		RecordStore recordStore = null;
		byte[] data = null;

		// Opening with false makes a missing store throw instead of creating one; the finally
		// block closes the store even when record 1 cannot be read.
		recordStore = RecordStore.openRecordStore(name, false);
		try {
			data = recordStore.getRecord(1);
		} finally {
			recordStore.closeRecordStore();
		}

		return data;
	}

	public static void writeRecord(String name, byte[] bytes) throws Exception {
		RecordStore recordStore = null;
		recordStore = RecordStore.openRecordStore(name, true);
		try {
			ByteArrayOutputStream dos = new ByteArrayOutputStream();
			dos.write(bytes, 0, bytes.length);
			byte[] dataBuffer = dos.toByteArray();

			// Only record 1 is kept: an existing single record is overwritten, otherwise the bytes
			// are added, which in a fresh store gives record 1.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, dataBuffer, 0, dataBuffer.length);
			} else {
				recordStore.addRecord(dataBuffer, 0, dataBuffer.length);
			}
		} finally {
			recordStore.closeRecordStore();
		}
	}
}

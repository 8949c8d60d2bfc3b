import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet Start under MicroEmulator's headless device in the test JVM and drives it as
 * a user would: keys through the device, menu choices through GameScreen's command handling.
 */
final class Emulator {

    private Emulator() {
    }

    /** Starts the suite with a fresh in-memory record store and waits for the game's main menu. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "Start", "--propertiesjad", "target/decathlon.jad"});
        awaitMainMenu();
    }

    /** Starts the MIDlet anew in the same emulator, over the same record stores. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitMainMenu();
    }

    private static void awaitMainMenu() {
        waitUntil(() -> Start.canvas != null && screen().state == 3 && game().screen == 0
                && Start.display.getCurrent() == game(), 20000);
    }

    static GameScreen screen() {
        return (GameScreen) Start.canvas;
    }

    static DecathlonCanvas game() {
        return screen().game;
    }

    static Displayable current() {
        return Start.display.getCurrent();
    }

    /** Presses and releases the device button that sends keyCode, as the emulator's keyboard does. */
    static void press(int keyCode) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getKeyCode() == keyCode) {
                char c = keyCode > 0 ? (char) keyCode : '\0';
                input.buttonPressed(button, c);
                input.buttonReleased(button, c);
                return;
            }
        }
        throw new IllegalArgumentException("no button for key " + keyCode);
    }

    /** Presses a key on the game canvas and waits until the game loop has taken it. */
    static void key(int keyCode) {
        DecathlonCanvas game = game();
        press(keyCode);
        waitUntil(() -> game.pendingKey == 0, 2000);
    }

    /** Chooses the item of the list on screen whose text starts with label. */
    static void choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(label)) {
                list.setSelectedIndex(i, true);
                screen().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new IllegalArgumentException("no item " + label);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

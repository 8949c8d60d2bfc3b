import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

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
    static final int KEY_UP = 50;
    static final int KEY_DOWN = 56;
    static final int KEY_LEFT = 52;
    static final int KEY_RIGHT = 54;
    static final int KEY_SELECT = 53;
    static final int SOFT_RIGHT = -7;
    static final int[] RUN_KEYS = {KEY_LEFT, KEY_UP, KEY_RIGHT};
    static final int[] RESULT_SCREENS = {105, 204, 305, 405, 504};
    static final int[] FOUL_SCREENS = {105, 202, 302, 405, 502};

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

    /** Waits for the game's main menu, until its loop has run the menu's first frames and takes keys. */
    static void awaitMainMenu() {
        waitUntil(() -> Start.canvas != null && screen().state == 3 && game().screen == 0
                && game().timer == 0 && Start.display.getCurrent() == game(), 20000);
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
        flushEvents();
        waitUntil(() -> game.pendingKey == 0, 2000);
    }

    /** Waits until the display has dispatched the events queued so far. */
    static void flushEvents() {
        boolean[] done = new boolean[1];
        Start.display.callSerially(() -> done[0] = true);
        waitUntil(() -> done[0], 2000);
    }

    /** Ends the running game loop, so the next test's MIDlet runs alone. */
    static void stop() {
        if (Start.canvas != null) {
            screen().gameThread = null;
            game().stop();
        }
    }

    /** Moves the cursor of the game's menu on screen to row and selects it. */
    static void select(int row) {
        while (game().menuIndex != row) {
            key(KEY_DOWN);
        }
        key(KEY_SELECT);
    }

    /** Answers the text prompt on screen with text and Ok, once the game waits for it. */
    static void answer(String text) {
        waitUntil(() -> current() instanceof TextBox
                && screen().gameThread.getState() == Thread.State.WAITING, 5000);
        TextBox box = (TextBox) current();
        box.setString(text);
        screen().commandAction(screen().okCommand, box);
        waitUntil(() -> current() != box, 5000);
    }

    /** Presses the key that the running event asks for: expectedKey 0 is left, 1 up, 2 right. */
    static void run() {
        key(RUN_KEYS[game().expectedKey]);
    }

    /**
     * Plays the event on screen from its intro to its result screen, as a player who presses the
     * asked keys, jumps and throws in time, and jumps the hurdles.
     */
    static void playEvent() {
        DecathlonCanvas game = game();
        int intro = (game.eventIndex + 1) * 100;
        waitUntil(() -> game.screen == intro, 5000);
        key(KEY_SELECT);
        switch (game.eventIndex) {
            case 0:
            case 3:
                waitUntil(() -> game.screen == intro + 4, 5000);
                while (game.screen == intro + 4) {
                    int ahead = nextHurdle(game) - game.distance - game.athleteX;
                    if (game.eventIndex == 3 && game.state != 3 && ahead > 4 && ahead < 25) {
                        key(KEY_SELECT);
                    } else {
                        run();
                    }
                }
                break;
            case 1:
                while (game.distance < 240) {
                    run();
                }
                key(KEY_SELECT);
                break;
            case 2:
                while (game.distance < 200) {
                    run();
                }
                key(KEY_SELECT);
                waitUntil(() -> game.angle >= 44, 5000);
                key(KEY_SELECT);
                break;
            case 4:
                for (int i = 0; i < 10; i++) {
                    run();
                }
                key(KEY_SELECT);
                break;
        }
        awaitResult();
    }

    /** Waits until the event on screen shows its result (or foul) and takes keys again. */
    static void awaitResult() {
        DecathlonCanvas game = game();
        int result = RESULT_SCREENS[game.eventIndex];
        int foul = FOUL_SCREENS[game.eventIndex];
        waitUntil(() -> (game.screen == result || game.screen == foul) && game.timer < 1, 30000);
    }

    private static int nextHurdle(DecathlonCanvas game) {
        for (int h = 0; h < 10; h++) {
            if (game.hurdlePositions[h] > game.distance + game.athleteX) {
                return game.hurdlePositions[h];
            }
        }
        return Integer.MAX_VALUE;
    }

    /** The hall of fame as saved in the record store "Scores": names and results per event. */
    static Object[][][] savedScores() throws Exception {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(Platform.readRecord("Scores")));
        Object[][][] scores = new Object[5][8][];
        for (int event = 0; event < 5; event++) {
            for (int slot = 0; slot < 8; slot++) {
                scores[event][slot] = new Object[] {data.readUTF(), data.readInt()};
            }
        }
        return scores;
    }

    /** Opens the option menu with the right soft key. */
    static List openMenu() {
        Displayable before = current();
        press(SOFT_RIGHT);
        waitUntil(() -> current() instanceof List && current() != before, 5000);
        return (List) current();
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

/*
 * Exercises the option menu that the right soft key opens over the game, choosing items through
 * Emulator.choose. Sound and Vibra toggle static flags on GameScreen that are saved as two bytes,
 * sound then vibra, in the "Options" record and read back at the next start. Since those flags are
 * static and outlive a MIDlet, the tests set them before use. About is checked against the
 * MIDlet-Name and MIDlet-Version read from the built JAD. Reset top ten is checked against both
 * the in-memory table and "Scores", and New game against the attempt and the kept results. Exit
 * game is checked for ending the loop and the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The option menu that the right soft key opens over the game. */
public class OptionMenuTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void soundAndVibraAreSavedAndRestoredAtTheNextStart() throws Exception {
        Emulator.start();
        // Both flags start on, so one choice of each item must turn it off whatever an earlier
        // test left.
        GameScreen.soundOn = true;
        GameScreen.vibraOn = true;
        Emulator.openMenu();
        Emulator.choose("Sound");
        Emulator.choose("Vibra");
        List menu = (List) Emulator.current();
        assertEquals("Sound (off)", menu.getString(1));
        assertEquals("Vibra (off)", menu.getString(2));
        // One byte per flag, 0 for off; exitGameSavesTheOptionsAndEndsTheMidlet reads {1, 0} for
        // sound on, vibra off.
        assertArrayEquals(new byte[] {0, 0}, Platform.readRecord("Options"));
        Emulator.choose("Exit game");

        // Setting the flags on again before the restart means false afterwards can only come from
        // the saved record.
        GameScreen.soundOn = true;
        GameScreen.vibraOn = true;
        Emulator.restart();
        assertFalse(GameScreen.soundOn);
        assertFalse(GameScreen.vibraOn);
        menu = Emulator.openMenu();
        assertEquals("Sound (off)", menu.getString(1));
        assertEquals("Vibra (off)", menu.getString(2));
    }

    @Test
    public void aboutShowsTheSuiteNameAndVersion() throws Exception {
        Emulator.start();
        Emulator.openMenu();
        Emulator.choose("About");
        Emulator.waitUntil(() -> Emulator.current() instanceof Form, 5000);
        String text = ((StringItem) ((Form) Emulator.current()).get(0)).getText();
        // Only the About text's first line, up to the newline, is compared, as name, one space,
        // version.
        assertEquals(jad("MIDlet-Name") + " " + jad("MIDlet-Version"), text.substring(0, text.indexOf('\n')));
    }

    private static String jad(String name) throws Exception {
        // Returns the text after the first "name:" line, trimmed, so "Key: value" gives "value".
        try (BufferedReader in = new BufferedReader(new FileReader("target/decathlon.jad"))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(name + ":")) {
                    return line.substring(name.length() + 1).trim();
                }
            }
        }
        throw new AssertionError(name + " not in the JAD");
    }

    /** Plays one try of the event in a Single event for one player, and goes on from its result. */
    private DecathlonCanvas playSingleEvent(int event) {
        Emulator.start();
        // Row 1 is Single event and row 0 of its setup starts it with the default player count.
        Emulator.select(1);
        Emulator.select(0);
        Emulator.select(event);
        Emulator.playEvent();
        Emulator.key(Emulator.KEY_SELECT);
        return Emulator.game();
    }

    @Test
    public void resetTopTenEmptiesAndSavesTheHallOfFame() throws Exception {
        DecathlonCanvas game = playSingleEvent(0);
        assertEquals(game.results[0][0], Emulator.savedScores()[0][0][1]);
        Emulator.openMenu();
        Emulator.choose("Reset top ten");
        Emulator.waitUntil(() -> Emulator.current() == game, 5000);
        for (int event = 0; event < 5; event++) {
            for (int slot = 0; slot < 8; slot++) {
                assertEquals(0, game.bestTimes[event][slot]);
                // Both the table in memory and the saved store must be emptied for every slot of
                // every event.
                assertEquals(0, Emulator.savedScores()[event][slot][1]);
            }
        }
    }

    @Test
    public void newGameDropsTheAbandonedRoundAndReturnsToTheMainMenu() {
        DecathlonCanvas game = playSingleEvent(1);
        // One try played leaves attemptNumber at 1, which New game must reset to 0 along with the
        // kept results.
        assertEquals(1, game.attemptNumber);
        Emulator.openMenu();
        Emulator.choose("New game");
        Emulator.awaitMainMenu();
        // Pressing down also shows the main menu takes keys again, moving from row 0 to row 1.
        Emulator.key(Emulator.KEY_DOWN);
        assertEquals(0, game.screen);
        assertEquals(1, game.menuIndex);
        assertEquals(0, game.attemptNumber);
        assertArrayEquals(new int[8], game.pendingResults[1]);
    }

    @Test
    public void exitGameSavesTheOptionsAndEndsTheMidlet() throws Exception {
        Emulator.start();
        Start midlet = (Start) Start.midlet;
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        GameScreen.soundOn = true;
        GameScreen.vibraOn = false;
        Emulator.openMenu();
        Emulator.choose("Exit game");
        assertArrayEquals(new byte[] {1, 0}, Platform.readRecord("Options"));
        // A null gameThread is what ends the game loop.
        assertNull(Emulator.screen().gameThread);
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(Emulator.game(), Emulator.current());
    }
}

/*
 * Checks the game's own main menu, which the canvas draws and moves with number keys, and the
 * instructions Form that row 4 opens. The first test shows the cursor wraps at both ends and that
 * the Tournament row opens its setup with the cursor reset. The second shows Back puts the canvas
 * on screen again, unpaused and taking keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** The game's own main menu and instructions. */
public class MenusTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    @Test
    public void mainMenuMovesWithWrapAndSelects() {
        Emulator.start();
        DecathlonCanvas game = Emulator.game();
        // Up from row 0 wraps to the last row, 4, and down from 4 wraps back to 0.
        Emulator.key(Emulator.KEY_UP);
        assertEquals(4, game.menuIndex);
        Emulator.key(Emulator.KEY_DOWN);
        assertEquals(0, game.menuIndex);
        Emulator.key(Emulator.KEY_DOWN);
        Emulator.key(Emulator.KEY_DOWN);
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(1004, game.screen);
        assertEquals(2, game.menuMode);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void instructionsShowTheTextAndBackReturnsToTheGame() {
        Emulator.start();
        DecathlonCanvas game = Emulator.game();
        Emulator.select(4);
        Emulator.waitUntil(() -> Emulator.current() instanceof Form, 5000);
        Form form = (Form) Emulator.current();
        assertEquals("Instructions", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().contains("110 hurdles"));
        // Back is sent straight to the screen's command handler, as the soft key would.
        Emulator.screen().commandAction(Emulator.screen().backCommand, form);
        Emulator.waitUntil(() -> Emulator.current() == game, 5000);
        // Lets the display dispatch the events that showing the canvas queued before paused is
        // read.
        Emulator.flushEvents();
        assertFalse(game.paused);
        assertEquals(0, game.screen);
        Emulator.key(Emulator.KEY_DOWN);
        assertEquals(1, game.menuIndex);
    }
}

/*
 * Starts the MIDlet and checks that loading ends with its progress at the maximum, state 3 and
 * game screen 0, with the canvas on display. The private static progress fields are read by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void loadingFillsTheProgressBarAndEndsOnTheGameMainMenu() throws Exception {
        Emulator.start();
        assertEquals(staticInt("progressMax"), staticInt("progress"));
        assertEquals(3, Emulator.screen().state);
        assertEquals(0, Emulator.game().screen);
        assertSame(Emulator.game(), Emulator.current());
    }

    private static int staticInt(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameScreen itself, and getInt(null) reads
        // them as static.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }
}

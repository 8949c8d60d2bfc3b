/*
 * Plays each of the five events in Practice, from a new MIDlet, up to its result screen, which
 * Emulator.RESULT_SCREENS and FOUL_SCREENS list per event. Beyond checking that each event yields
 * a result, it checks the Practice menu's three ways on and that Practice records nothing. It also
 * checks that running over the long-jump board is a foul with no result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

/** The five events, each played in Practice from the game's main menu to its result. */
public class EventsTest {

    @After
    public void tearDown() {
        Emulator.stop();
    }

    /** Plays the event once in Practice. */
    private DecathlonCanvas play(int event) {
        Emulator.start();
        Emulator.select(0);
        Emulator.select(event);
        Emulator.playEvent();
        return Emulator.game();
    }

    @Test
    public void practiceOffersTryAgainSelectEventAndMainMenuAndKeepsOutOfTheHallOfFame() throws Exception {
        DecathlonCanvas game = play(0);
        // After a result, select opens the Practice menu: row 0 tries again, row 1 goes to event
        // selection on screen 1, row 2 to the main menu on screen 0.
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(1000, game.screen);
        Emulator.select(0);
        Emulator.playEvent();
        Emulator.key(Emulator.KEY_SELECT);
        Emulator.select(1);
        assertEquals(1, game.screen);
        Emulator.select(1);
        Emulator.playEvent();
        Emulator.key(Emulator.KEY_SELECT);
        Emulator.select(2);
        assertEquals(0, game.screen);
        assertArrayEquals(new int[8], game.bestTimes[0]);
        assertArrayEquals(new int[8], game.bestTimes[1]);
        // Opening a store that was never written throws RecordStoreNotFoundException, so reaching
        // fail means Practice created "Scores".
        try {
            Platform.readRecord("Scores");
            fail("practice saved scores");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    /** Plays the event and checks that it ends on its result screen with a result. */
    private DecathlonCanvas playToAResult(int event) {
        DecathlonCanvas game = play(event);
        assertEquals(Emulator.RESULT_SCREENS[event], game.screen);
        // A foul leaves the result at 0, so a positive value means a counted try.
        assertTrue(game.results[event][0] > 0);
        return game;
    }

    @Test
    public void dashGivesATime() {
        playToAResult(0);
    }

    @Test
    public void longJumpBeforeTheBoardGivesADistance() {
        playToAResult(1);
    }

    @Test
    public void longJumpPastTheBoardIsAFoul() {
        Emulator.start();
        Emulator.select(0);
        Emulator.select(1);
        DecathlonCanvas game = Emulator.game();
        Emulator.key(Emulator.KEY_SELECT);
        // Screen 201 is the run-up; running on without the jump key carries the athlete on until
        // the event ends in its foul screen.
        while (game.screen == 201) {
            Emulator.run();
        }
        Emulator.awaitResult();
        assertEquals(202, game.screen);
        assertEquals(0, game.results[1][0]);
    }

    @Test
    public void javelinReleasedAtAnAngleGivesADistance() {
        playToAResult(2);
    }

    @Test
    public void hurdlesGiveATime() {
        DecathlonCanvas game = playToAResult(3);
        // playEvent jumps whenever the next hurdle is between 5 and 24 units ahead, so every entry
        // of hurdleHit should stay 0.
        assertArrayEquals("no hurdle hit", new int[10], game.hurdleHit);
    }

    @Test
    public void discusGivesADistance() {
        playToAResult(4);
    }
}

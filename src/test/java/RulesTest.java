/*
 * Checks the game's ranking and formatting rules by calling DecathlonCanvas methods directly on
 * one MIDlet shared by the whole class. emptyTables clears results and point totals before each
 * test, so totals start at 0. close sets up the last player's last try of a single event with the
 * given kept results and has handleMenu(1) end it, after which bestTimes, recordNames, rankOrder
 * and pointTotals are read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the competitions rest on: result formats, the hall-of-fame order and points. */
public class RulesTest {
    private static DecathlonCanvas game;

    @BeforeClass
    public static void startGame() {
        Emulator.start();
        game = Emulator.game();
    }

    @AfterClass
    public static void stopGame() {
        Emulator.stop();
    }

    @Before
    public void emptyTables() {
        // Tests share one game, so tables written by an earlier test are cleared here.
        game.clearResults(false);
        for (int player = 0; player < 8; player++) {
            game.pointTotals[player] = 0;
        }
    }

    /** Ends a single-event competition in which the players kept these results. */
    private void close(int event, int... kept) {
        game.menuMode = 1;
        game.eventIndex = event;
        game.playerCount = kept.length;
        game.playerIndex = kept.length - 1;
        // Attempt 2 is the third and last try, so handleMenu closes the event.
        game.attemptNumber = 2;
        System.arraycopy(kept, 0, game.pendingResults[event], 0, kept.length);
        game.results[event][game.playerIndex] = 0;
        game.handleMenu(1);
    }

    @Test
    public void formatResultShowsEachEventInItsUnit() {
        // Out-of-range event 5 gives an empty string.
        assertEquals("09:88", game.formatResult(0, 400));
        assertEquals("01:03", game.formatResult(0, 42));
        assertEquals("6.17", game.formatResult(1, 800));
        assertEquals("5.09", game.formatResult(1, 660));
        assertEquals("108.25", game.formatResult(2, 300));
        assertEquals("36.00", game.formatResult(2, 100));
        assertEquals("11:66", game.formatResult(3, 400));
        assertEquals("40.20", game.formatResult(4, 250));
        assertEquals("0.00", game.formatResult(4, 0));
        assertEquals("", game.formatResult(5, 400));
    }

    @Test
    public void hallOfFameKeepsTimesAscendingAndDistancesDescending() {
        // The second close merges 480 into the first close's times: {450, 480, 500, 600}, with
        // empty slots left at 0.
        close(0, 500, 450, 600);
        close(0, 480);
        assertArrayEquals(new int[] {450, 480, 500, 600, 0, 0, 0, 0}, game.bestTimes[0]);
        assertEquals("Player 2", game.recordNames[0][0]);
        assertEquals("Player 1", game.recordNames[0][1]);

        // Player 1's 800 from the second close is placed ahead of Player 3's 800 from the first.
        close(1, 700, 900, 800);
        close(1, 800);
        assertArrayEquals(new int[] {900, 800, 800, 700, 0, 0, 0, 0}, game.bestTimes[1]);
        // On a tie the newer result goes ahead.
        assertEquals("Player 1", game.recordNames[1][1]);
        assertEquals("Player 3", game.recordNames[1][2]);
    }

    @Test
    public void tiedPlayersShareTheirPlacesPoints() {
        // Points add across closes: 800, 800, 700 gives 3, 3, 1; then 900, 800, 800 adds 3, 2, 2
        // for 6, 5, 3; three equal times add 3 each for 9, 8, 6.
        close(1, 800, 800, 700);
        assertArrayEquals(new int[] {3, 3, 1}, totals(3));
        close(1, 900, 800, 800);
        assertArrayEquals(new int[] {6, 5, 3}, totals(3));
        close(0, 500, 500, 500);
        assertArrayEquals(new int[] {9, 8, 6}, totals(3));
    }

    @Test
    public void onlyThePlayersOfThisCompetitionAreRanked() {
        close(1, 895, 891);
        // With player 1's total zeroed, a one-player close must leave it at 0 while player 0 gains
        // 3.
        game.pointTotals[0] = game.pointTotals[1] = 0;
        close(1, 0);
        assertEquals(0, game.rankOrder[1][0]);
        assertArrayEquals(new int[] {3, 0}, totals(2));
    }

    private int[] totals(int players) {
        int[] totals = new int[players];
        System.arraycopy(game.pointTotals, 0, totals, 0, players);
        return totals;
    }
}

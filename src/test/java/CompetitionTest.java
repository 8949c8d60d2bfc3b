/*
 * Drives the game's competition modes end to end through Emulator, with a new MIDlet for each test
 * that setUpCompetition starts and tearDown ends. Each test picks a mode from the main menu and
 * plays events with Emulator.playEvent. It then checks the game's public fields (screen, results,
 * rankOrder, pointTotals) against what it works out from the results it saw. Finally it reads the
 * "Scores" record store to check the hall of fame. The last test restarts the MIDlet over the same
 * record stores to show that a saved record and the hall-of-fame screen come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

/** Single event, renamed players, Tournament and the hall of fame, played from the main menu. */
public class CompetitionTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, since each test starts its own MIDlet with
        // Emulator.start.
        Emulator.stop();
    }

    /** Opens the setup screen of the mode on main menu row and sets the number of players. */
    private DecathlonCanvas setUpCompetition(int row, int players) {
        Emulator.start();
        Emulator.select(row);
        DecathlonCanvas game = Emulator.game();
        // Right is then pressed, one step at a time, until playerCount reads players, so players
        // must be a count the setup row can reach or the loop does not end.
        Emulator.key(Emulator.KEY_DOWN);
        while (game.playerCount != players) {
            Emulator.key(Emulator.KEY_RIGHT);
        }
        return game;
    }

    @Test
    public void singleEventTakesTurnsAndTriesRanksWithPointsAndSaves() throws Exception {
        DecathlonCanvas game = setUpCompetition(1, 2);
        // Row 0 of the setup screen starts the competition; row 4 of the event list that follows
        // picks the fifth event, whose results sit at index 4.
        Emulator.select(0);
        Emulator.select(4);
        int[] best = new int[2];
        // Turns alternate by player within each attempt: attempt 0 player 0, attempt 0 player 1,
        // attempt 1 player 0, and so on, six plays in all.
        for (int attempt = 0; attempt < 3; attempt++) {
            for (int player = 0; player < 2; player++) {
                assertEquals(attempt, game.attemptNumber);
                assertEquals(player, game.playerIndex);
                Emulator.playEvent();
                // Event 4 is a distance, so the larger try is the better one.
                best[player] = Math.max(best[player], game.results[4][player]);
                Emulator.key(Emulator.KEY_SELECT);
            }
        }
        assertEquals(1003, game.screen);
        assertTrue(game.saving);
        assertEquals(best[0], game.results[4][0]);
        assertEquals(best[1], game.results[4][1]);
        // A tie goes to player 0; the loser scores 2 and a tie gives both 3, so best {4000, 4000}
        // expects winner 0 and 3 points each.
        int winner = best[0] >= best[1] ? 0 : 1;
        assertEquals(winner, game.rankOrder[4][0]);
        assertEquals(3, game.pointTotals[winner]);
        assertEquals(best[0] == best[1] ? 3 : 2, game.pointTotals[1 - winner]);
        Object[][] saved = Emulator.savedScores()[4];
        // On a tie the hall of fame puts the later player's result ahead.
        int recorded = best[0] > best[1] ? 0 : 1;
        // Names are the default one-based "Player n"; with best {300, 300}, recorded is 1, so slot
        // 0 must be {"Player 2", 300}.
        assertArrayEquals(new Object[] {"Player " + (recorded + 1), best[recorded]}, saved[0]);
        assertEquals(best[1 - recorded], saved[1][1]);
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(1001, game.screen);
    }

    @Test
    public void renamedPlayersShowInTheResultsAndTheHallOfFame() throws Exception {
        DecathlonCanvas game = setUpCompetition(1, 2);
        Emulator.select(2);
        Emulator.answer("Ann");
        Emulator.answer("Bob");
        // The prompts are answered on the game's thread, so the test polls until the game is back
        // on screen 1001.
        Emulator.waitUntil(() -> game.screen == 1001, 5000);
        assertSame(game, Emulator.current());
        assertEquals("Ann", game.playerNames[0]);
        assertEquals("Bob", game.playerNames[1]);
        Emulator.select(0);
        Emulator.select(0);
        for (int player = 0; player < 2; player++) {
            Emulator.playEvent();
            Emulator.key(Emulator.KEY_SELECT);
        }
        assertEquals(1003, game.screen);
        Object[][] saved = Emulator.savedScores()[0];
        // Compared as sets, since the hall-of-fame order depends on the two times played.
        assertEquals(new HashSet<Object>(Arrays.asList("Ann", "Bob")),
                new HashSet<Object>(Arrays.asList(saved[0][0], saved[1][0])));
    }

    @Test
    public void tournamentPlaysAllFiveEventsAndRanksByPoints() throws Exception {
        DecathlonCanvas game = setUpCompetition(2, 2);
        // Up moves from the player-count row back to row 0, which starts the tournament.
        Emulator.key(Emulator.KEY_UP);
        Emulator.key(Emulator.KEY_SELECT);
        int[] points = new int[2];
        for (int event = 0; event < 5; event++) {
            // Every player plays the event once before screen 1003 shows its results.
            do {
                assertEquals(event, game.eventIndex);
                Emulator.playEvent();
                Emulator.key(Emulator.KEY_SELECT);
            } while (game.screen != 1003);
            int[] results = game.results[event];
            boolean time = event == 0 || event == 3;
            // Events 0 and 3 are times, where lower wins; for a distance {700, 900}, (700 < 900)
            // == false is false, so first is player 1.
            int first = results[0] == results[1] || (results[0] < results[1]) == time ? 0 : 1;
            points[first] += 3;
            points[1 - first] += results[0] == results[1] ? 3 : 2;
            // A tournament saves once the results screen's timer has run out, and then sets it far out.
            Emulator.waitUntil(() -> game.timer > 3, 5000);
            Object[][] saved = Emulator.savedScores()[event];
            // rankOrder lists players best first, so the first two hall-of-fame slots hold their
            // results.
            assertEquals(results[game.rankOrder[event][0]], saved[0][1]);
            assertEquals(results[game.rankOrder[event][1]], saved[1][1]);
            Emulator.key(Emulator.KEY_SELECT);
        }
        assertEquals(5002, game.screen);
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(5001, game.screen);
        // On the standings screen pointTotals is indexed by place, not by player as in the single
        // event.
        int leader = points[0] >= points[1] ? 0 : 1;
        assertEquals(leader, game.playerOrder[0]);
        assertEquals(points[leader], game.pointTotals[0]);
        assertEquals(points[1 - leader], game.pointTotals[1]);
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(0, game.screen);
    }

    @Test
    public void hallOfFameKeepsASavedResultAcrossARestart() throws Exception {
        DecathlonCanvas game = setUpCompetition(1, 1);
        Emulator.key(Emulator.KEY_UP);
        Emulator.key(Emulator.KEY_SELECT);
        Emulator.select(0);
        Emulator.playEvent();
        int time = game.results[0][0];
        Emulator.key(Emulator.KEY_SELECT);
        Emulator.openMenu();
        Emulator.choose("Exit game");

        // Starts the MIDlet again over the record stores the exited run saved.
        Emulator.restart();
        DecathlonCanvas restarted = Emulator.game();
        assertTrue(restarted != game);
        assertEquals(time, restarted.bestTimes[0][0]);
        assertEquals("Player 1", restarted.recordNames[0][0]);
        Emulator.select(3);
        assertEquals(5000, restarted.screen);
        assertEquals(0, restarted.eventIndex);
        // Left from event 0 wraps to 4, and right from 4 wraps through 0 to 1.
        Emulator.key(Emulator.KEY_LEFT);
        assertEquals(4, restarted.eventIndex);
        Emulator.key(Emulator.KEY_RIGHT);
        Emulator.key(Emulator.KEY_RIGHT);
        assertEquals(1, restarted.eventIndex);
        Emulator.key(Emulator.KEY_SELECT);
        assertEquals(0, restarted.screen);
    }
}

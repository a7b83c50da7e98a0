import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs of a level: starting one, capturing and scoring, its end, saving and continuing, pausing. */
public class PlayTest {
    /**
     * The key code is the ASCII value of the character '1'.
     */
    static final int KEY_1 = 49; // the cheat key when the JAD says cheat: true

    /**
     * Each test gets a fresh handset, and stop() ends it after every test, so no record or screen
     * carries over.
     */
    Handset phone = new Handset();

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void newGameLoadsTheFirstLevelAndRunsIt() throws Exception {
        phone.toMainMenu().newGame();
        GameScreen g = phone.game;
        assertEquals(0, g.levelIndex);
        assertEquals(20, g.timeLeft); // level 1: 20 seconds, 3 of 10 aliens to catch
        assertEquals(3, g.alienTargetCount);
        assertEquals(10, g.alienMaxCount);
        assertEquals(32, g.mapCols); // map 8195: 32 x 10 tiles of 16 px
        assertEquals(10, g.mapRows);
        assertEquals(256, g.mapRepeatX); // the map's repeat point (group 3, value 2 == 3)
        int mapX = g.mapX;
        // The clock must drop below 20 within 2.5 s of the level starting.
        phone.waitFor("the clock to run", () -> g.timeLeft < 20, 2500);
        assertTrue("the map scrolls", g.mapX > mapX);
        phone.waitFor("a creature to walk in", () -> {
            for (int[] e : g.enemyData) {
                // State 1 is the same state that captureAlien takes as a walking candidate.
                if (e[4] == 1) {
                    return true;
                }
            }
            return false;
        }, 4000);
        assertEquals("the beam starts under the barrel", 64, g.cannonX);
        // 34 + 2 * 4 + 4 = 46 px.
        assertEquals(34 + 2 * 4 + 4, g.cannonY);
    }

    @Test
    public void capturedAlienScoresAndTheClockEndsTheLevelAsFailed() throws Exception {
        phone.toMainMenu().newGame();
        GameScreen g = phone.game;
        captureAlien(g);
        phone.waitFor("the capture to count", () -> g.alienCaptureCounter == 1, 3000);
        phone.ticks(2);
        // Each caught alien is worth 500, the same rate the level-complete test uses.
        assertEquals(500, g.levelScore);
        assertEquals(0, g.civilianCaptureCounter);

        // Nothing else is caught, so the level ends with 1 of 3 aliens.
        phone.runOutOfTime();
        assertEquals(27, g.screenState); // level failed: 1 of 3 aliens
        assertEquals(500, g.totalScore); // no time bonus when the level is lost
        assertEquals(500, g.finalScore);
        assertEquals(0, g.levelIndex);
        assertNull("a failed level saves nothing", phone.record(1));
        phone.tap(Handset.SOFT_LEFT); // retry
        assertEquals(15, g.screenState);
    }

    /** sets a walking alien, with nothing else near the beam, under the cannon and fires; waits for a capture */
    void captureAlien(GameScreen g) throws Exception {
        // Positions are retried every 5 ms for up to 15 s, because a candidate may be blocked or
        // missed on a given pass.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            int target = -1;
            boolean blocked = false;
            for (int e = 0; e < g.enemyData.length; e++) {
                int[] d = g.enemyData[e];
                // Only state-1 entities with a non-zero box width take part.
                if (d[4] != 1 || g.entityBounds[e][2] == 0) {
                    continue;
                }
                // d[1] is in tenths of a pixel, so this is the box's left edge in pixels.
                int left = d[1] / 10 + g.entityBounds[e][0];
                // The first walking entity with d[6] == 0 becomes the target. Every other walking
                // entity within 30 px of the beam on either side blocks the shot, including a
                // second d[6] == 0 one.
                if (d[6] == 0 && target < 0) {
                    target = e;
                } else if (left - 30 < g.cannonX && left + g.entityBounds[e][2] + 30 > g.cannonX) {
                    blocked = true;
                }
            }
            if (target >= 0 && !blocked) {
                int[] d = g.enemyData[target];
                // its box centred under the beam a tick ahead (x in tenths of a pixel, speed times direction a tick)
                d[1] = (g.cannonX - g.entityBounds[target][0] - g.entityBounds[target][2] / 2) * 10 - d[0] * d[3];
                phone.tap(Handset.SELECT);
                // A state of 2 or 3 right after the tap ends the search. Otherwise the loop places
                // the alien again.
                if (d[4] >= 2 && d[4] <= 3) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no alien was caught in 15 s");
    }

    @Test
    public void levelCompleteAddsTheTimeBonusAndSavesTheProgress() throws Exception {
        phone.set("cheat", "true").toMainMenu().newGame(); // cheat: every alien counts as caught
        GameScreen g = phone.game;
        phone.tap(KEY_1); // cheat key: the time is up
        phone.waitState(26, 2000);
        assertEquals(3, g.alienCaptureCounter);
        // For example, 15 s left gives 1500 + 1500 + 100 = 3100.
        int expected = 3 * 500 + g.timeLeft * 100 + 100; // catches, time bonus, level bonus
        // The cheat key ends the level early, so more than 10 of the 20 seconds must remain for
        // the time bonus to count.
        assertTrue(g.timeLeft > 10);
        assertEquals(expected, g.totalScore);
        assertEquals(expected, g.finalScore);
        assertEquals(1, g.levelIndex);
        // Record 1 reads "level index, total, third field". Index 1 is the next level to play.
        assertEquals("1," + expected + ",0", phone.record(1));
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(15, g.screenState); // the next level's objective
    }

    @Test
    public void continueResumesTheSavedLevelWithItsTotal() throws Exception {
        phone.prepare();
        // Index 1 is the second level, resumed with 2600 carried in as grandTotal.
        phone.putRecord(1, "1,2600,0");
        phone.toMainMenu();
        phone.tap(Handset.SELECT); // New Game asks whether to continue
        assertEquals(28, phone.game.screenState);
        assertEquals(1, phone.game.selectedOption);
        phone.newGame();
        GameScreen g = phone.game;
        assertEquals(1, g.levelIndex);
        assertEquals(2600, g.grandTotal);
        assertEquals(5, g.alienTargetCount); // level 2's row
        phone.runOutOfTime();
        assertEquals(27, g.screenState);
        // The final score adds the carried total. The failed level leaves the saved record as it
        // was.
        assertEquals(2600 + g.totalScore, g.finalScore);
        assertEquals("1,2600,0", phone.record(1));
    }

    @Test
    public void startOverForgetsTheSavedGame() throws Exception {
        phone.prepare();
        // Record 1 holds a saved game at index 4. Starting over resets the index and total and
        // deletes the record.
        phone.putRecord(1, "4,9000,1");
        phone.toMainMenu();
        phone.tap(Handset.SELECT);
        phone.tap(Handset.SOFT_RIGHT); // No: start over
        assertEquals(14, phone.game.screenState);
        assertEquals(0, phone.game.levelIndex);
        assertEquals(0, phone.game.grandTotal);
        assertNull(phone.record(1));
    }

    @Test
    public void pauseMenuAndTheInterruptThatOpensIt() throws Exception {
        phone.toMainMenu().newGame();
        GameScreen g = phone.game;
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(10, g.screenState);
        int time = g.timeLeft;
        // Twenty ticks pass in the pause menu without the time changing.
        phone.ticks(20);
        assertEquals("the clock stops in the pause menu", time, g.timeLeft);
        phone.tap(Handset.SELECT); // Resume
        assertEquals(12, g.screenState);

        // After the interrupt, the pause menu reopens with the cursor on its first item.
        phone.interrupt(300); // an incoming call: pauseApp, then startApp
        assertEquals(10, g.screenState);
        assertEquals(0, g.menuCursor);
        // The cursor moves to item 1, Sound. Two more presses reach item 3, Quit.
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // Sound: off
        assertEquals(false, g.soundManager.isEnabled());
        phone.tap(Handset.DOWN);
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // Quit: asks first
        assertEquals(28, g.screenState);
        // Screen 28 is the shared yes/no screen. Option 4 marks it as the quit question, where
        // continue uses 1 and submit uses 2.
        assertEquals(4, g.selectedOption);
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(4, g.screenState);
        assertNull("the level's sprites are let go", g.enemySprites);
    }

    @Test
    public void lastLevelCompletesTheGame() throws Exception {
        phone.set("cheat", "true").prepare();
        // Index 19 is the level whose completion leads to screen 29.
        phone.putRecord(1, "19,50000,0");
        phone.toMainMenu().newGame();
        GameScreen g = phone.game;
        assertEquals(19, g.levelIndex);
        phone.tap(KEY_1);
        phone.waitState(26, 2000);
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(29, g.screenState); // game complete
        // The saved game is kept on the completion screen and deleted only when it is left.
        assertNotNull(phone.record(1));
        phone.tap(Handset.SOFT_RIGHT);
        assertNull("the finished game is no longer offered to continue", phone.record(1));
        assertEquals(13, g.screenState); // the first high score: name entry
        // The final score is the carried 50000 plus this level's total.
        assertEquals(50000 + g.totalScore, g.finalScore);
    }
}

/*
 * Checks score-table parsing and ranking, saved-game parsing, the sine and cosine values and key
 * polling against one GameScreen, which a Handset drives to its main menu once for the whole
 * class. Every test shares that game, so fields such as scoreNames, finalScore, the saved record
 * and menuCursor keep whatever a test leaves in them. The emulated game thread keeps running, so
 * the key test waits for ticks through the Handset before it reads any state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of GameScreen and GameCanvas, on one running game parked on its main menu. */
public class GameRulesTest {
    static Handset phone;
    static GameScreen g;

    /**
     * Starting the emulator and walking to the main menu is done once for all tests; toMainMenu
     * throws if state 4 does not come within twenty seconds.
     */
    @BeforeClass
    public static void start() throws Exception {
        phone = new Handset().toMainMenu();
        g = phone.game;
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void scoreListParsingInsertionAndRank() {
        g.parseScoreList("#ANN,900#BOB,500#CID,100#");
        assertArrayEquals(new String[] { "ANN", "BOB", "CID" }, g.scoreNames);
        assertArrayEquals(new int[] { 900, 500, 100 }, g.scoreValues);

        // 600 lies between 900 and 500, so its one-based rank is 2 and insertScoreRecord rebuilds
        // the string with NEW in second place.
        g.finalScore = 600;
        assertEquals(2, g.findScoreRank());
        assertEquals("#ANN,900#NEW,600#BOB,500#CID,100#", g.insertScoreRecord(null, "NEW", 600, 2));

        g.parseScoreList("#ANN,900#BOB,500#CID,100#");
        g.finalScore = 500; // a tie ranks below the score already there
        assertEquals(3, g.findScoreRank());
        g.finalScore = 1000;
        assertEquals(1, g.findScoreRank());
        assertEquals("#TOP,1000#ANN,900#BOB,500#CID,100#", g.insertScoreRecord(null, "TOP", 1000, 1));

        // A full table of ten entries, P10 with 1000 down to P1 with 100.
        StringBuffer full = new StringBuffer("#");
        for (int i = 10; i >= 1; i--) {
            full.append("P").append(i).append(',').append(i * 100).append('#');
        }
        g.parseScoreList(full.toString());
        assertEquals(10, g.scoreNames.length);
        g.finalScore = 450;
        // Six scores, 1000 down to 500, are above 450, so it ranks seventh.
        assertEquals(7, g.findScoreRank());
        String ten = g.insertScoreRecord(null, "MID", 450, 7);
        assertTrue(ten, ten.startsWith("#P10,1000#P9,900#P8,800#P7,700#P6,600#P5,500#MID,450#P4,400#P3,300#P2,200#"));
        // Splitting on # gives one empty leading piece plus one per entry, hence the minus one;
        // with MID in, P1 is the entry that drops off.
        assertEquals("a full table keeps ten", 10, ten.split("#").length - 1);

        g.parseScoreList("#SOLO,7#");
        assertArrayEquals(new String[] { "SOLO" }, g.scoreNames);
        assertArrayEquals(new int[] { 7 }, g.scoreValues);
        g.parseScoreList("#ODD,x1#");
        assertArrayEquals("a score that is no number counts 0", new int[] { 0 }, g.scoreValues);
    }

    @Test
    public void savedGameParsing() {
        // The saved record is level, grand total and a submitted flag, comma separated; a flag of
        // 1 sets submitted.
        g.recordStore.save(1, "7,12345,1");
        g.loadSavedGame();
        assertTrue(g.hasSavedGame);
        assertEquals(7, g.levelIndex);
        assertEquals(12345, g.grandTotal);
        assertTrue(g.submitted);

        g.recordStore.save(1, "12,0,0");
        g.loadSavedGame();
        assertEquals(12, g.levelIndex);
        assertEquals(0, g.grandTotal);
        assertFalse(g.submitted);

        g.recordStore.save(1, "3,lots,1");
        g.loadSavedGame();
        assertEquals(3, g.levelIndex);
        assertEquals("a total that is no number counts 0", 0, g.grandTotal);

        // With no record at all, loadSavedGame falls back to level 0, total 0 and not submitted.
        g.recordStore.delete(1);
        g.loadSavedGame();
        assertFalse(g.hasSavedGame);
        assertEquals(0, g.levelIndex);
        assertEquals(0, g.grandTotal);
        assertFalse(g.submitted);
    }

    @Test
    public void sinAndCosFollowTheCircle() {
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            // sin and cos take whole degrees and return values scaled by 10000; each may be off by
            // up to 10.
            assertEquals("sin " + a, Math.sin(r) * 10000, g.sin(a), 10);
            assertEquals("cos " + a, Math.cos(r) * 10000, g.cos(a), 10);
        }
    }

    /** key codes of MicroEmulator's default device to the key state indices GameScreen reads */
    @Test
    public void keyPollingSetsOneIndexPerPressAndCountsATapOnce() throws Exception {
        // Each pair is a key code and the one keyState index, of 42, that it must set.
        int[][] codes = { { Handset.LEFT, 2 }, { Handset.RIGHT, 5 }, { Handset.CLEAR, 3 }, { Handset.BACKSPACE, 4 },
                { '0', 16 }, { '1', 17 }, { '3', 19 }, { '9', 25 } };
        for (int[] c : codes) {
            g.keyPressed(c[0]); // held: the main menu leaves these keys alone
            // Two ticks let the game thread poll the held key before its state is read.
            phone.ticks(2);
            for (int i = 0; i < 42; i++) {
                assertEquals("key " + c[0] + ", index " + i, i == c[1], g.keyState[i]);
            }
            assertTrue(g.isKeyDown((byte) c[1]));
            g.keyReleased(c[0]);
            phone.ticks(2);
            assertFalse("released " + c[0], g.keyState[c[1]]);
        }
        // '*' maps to no index, so anyKeyDown stays false.
        g.keyPressed('*');
        phone.ticks(2);
        assertFalse("a key the game does not use", g.anyKeyDown());
        g.keyReleased('*');

        // Moves are measured from wherever the cursor already stands: down, down, up, up returns
        // it there.
        int cursor = g.menuCursor;
        phone.tap(Handset.DOWN); // pressed and released between two ticks
        assertEquals(cursor + 1, g.menuCursor);
        g.keyPressed('8'); // down, held: moves once
        phone.ticks(5);
        assertEquals(cursor + 2, g.menuCursor);
        g.keyReleased('8');
        phone.ticks(2);
        g.keyPressed('8');
        g.keyPressed(Handset.UP); // two keys down: the lower index (up, 1) is the one taken
        phone.ticks(3);
        g.keyReleased(Handset.UP);
        g.keyReleased('8');
        phone.ticks(2);
        assertEquals(cursor + 1, g.menuCursor);
        phone.tap(Handset.UP);
        assertEquals(cursor, g.menuCursor);
        // None of these moves leaves the main menu.
        assertEquals(4, g.screenState);
    }
}

/*
 * Drives the game's menus on a simulated Handset, one new phone per test. Each test sets JAD
 * properties or saved records, reaches the main menu, then presses keys. After each tap it checks
 * GameScreen's screenState, menuCursor, selectedOption and records. Screen states are compared as
 * bare numbers: 4 is the main menu, 28 the yes/no question, 22 options and 32 the language menu.
 * The After method stops each phone before the next test builds its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The jobs of the menus: the start, options, help and about, more games, exit, the size warning. */
public class MenuTest {
    /**
     * JUnit builds a new MenuTest for each test method, so each test gets a fresh Handset and no
     * game state carries over.
     */
    Handset phone = new Handset();

    @After
    public void stop() throws Exception {
        // Runs after every test, passed or failed, so no phone is left running into the next test.
        phone.stop();
    }

    /** the real JAD: start note, language menu, client and jump logos, the sound question, the title */
    @Test
    public void startWithTheShippedJadReachesTheMainMenu() throws Exception {
        // Reads the JAD as UTF-8 and copies each "Key: value" line into the phone's properties
        // before the game starts.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("src/main/jad/Ben10_AlienHunter.jad"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            // Splits at the first colon-space, so "A: b: c" gives key A and value "b: c"; colon >
            // 0 skips lines with no separator or an empty key.
            int colon = line.indexOf(": ");
            if (colon > 0) {
                // The unresolved version placeholder is swapped for a fixed version string, so the
                // game reads a well-formed version.
                phone.set(line.substring(0, colon), line.substring(colon + 2).replace("${project.version}", "1.0.0"));
            }
        }
        in.close();
        phone.start();
        // The first state is added before the watcher starts, so the watcher can always read the
        // last element of a non-empty list.
        final List<Integer> seen = new ArrayList<Integer>();
        seen.add(phone.game.screenState);
        Thread watcher = new Thread() {
            public void run() {
                // Polls every 2 ms until the main menu (4) shows; the cap of 20 entries keeps a
                // cycling sequence from growing the list without end; a state shorter than one
                // poll can be missed.
                while (phone.game.screenState != 4 && seen.size() < 20) {
                    if (phone.game.screenState != seen.get(seen.size() - 1)) {
                        seen.add(phone.game.screenState);
                    }
                    Handset.pause(2);
                }
                // Records the state that ended the loop, so when the main menu was reached, 4
                // closes the list.
                seen.add(phone.game.screenState);
            }
        };
        watcher.start();
        // toMainMenu presses the keys while the watcher observes; join waits at most a second, so
        // a slow run fails the assertion below instead of hanging.
        phone.toMainMenu();
        watcher.join(1000);
        // loading, start note, language, client logo, jump logo, enable sound?, title, main menu
        assertEquals(Arrays.asList(8, 34, 32, 1, 2, 28, 3, 4), seen);
        assertTrue(phone.game.soundManager.isEnabled());
        assertTrue(phone.game.leaderboardEnabled);
        // The leaderboard URL is taken from the JAD read above, unchanged.
        assertEquals("http://localhost:18099/leaderboard", phone.game.leaderboardUrl);
        assertTrue(phone.game.multiLanguage);
        assertTrue("name entry is on", phone.game.nameEntryEnabled);
        assertEquals(6, phone.game.menuItemCount); // Play, High Scores, Options, Help, About, More Games
    }

    @Test
    public void optionsToggleSoundEraseTheSavedGameAndChooseTheLanguage() throws Exception {
        // A multi locale adds the Language item to options; prepare readies the phone so a record
        // can be stored before the game reads its records.
        phone.set("Glu-Locale", "multi").prepare();
        // A saved game in record 1 gives Erase Data something to remove.
        phone.putRecord(1, "2,300,0");
        phone.toMainMenu();
        GameScreen g = phone.game;
        // Two DOWNs from Play reach Options, item 2 of the main menu.
        phone.tap(Handset.DOWN);
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT);
        assertEquals(22, g.screenState);
        assertEquals(3, g.menuItemCount); // Sound, Erase Data, Language
        assertTrue(g.soundManager.isEnabled());
        // SELECT on Sound toggles it in place; the screen stays on options.
        phone.tap(Handset.SELECT);
        assertFalse(g.soundManager.isEnabled());
        phone.tap(Handset.SELECT);
        assertTrue(g.soundManager.isEnabled());

        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // Erase Data: asks first
        assertEquals(28, g.screenState);
        // selectedOption 5 marks the yes/no screen as the erase question; SOFT_LEFT answers yes,
        // and record 1 is gone.
        assertEquals(5, g.selectedOption);
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(22, g.screenState);
        assertNull(phone.record(1));
        phone.tap(Handset.DOWN); // nothing left to erase: the cursor skips Erase Data
        assertEquals(2, g.menuCursor);

        // The language menu opens with its cursor on the language in use, index 0 here.
        phone.tap(Handset.SELECT);
        assertEquals(32, g.screenState);
        assertEquals(0, g.menuCursor); // on the language in use
        // Two DOWNs pick the third language; choosing it returns to options with the cursor kept
        // on Language.
        phone.tap(Handset.DOWN);
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT);
        assertEquals(22, g.screenState);
        assertEquals(2, g.languageIndex);
        assertEquals(2, g.menuCursor);
        // SOFT_RIGHT backs out of options to the main menu.
        phone.tap(Handset.SOFT_RIGHT);
        assertEquals(4, g.screenState);
    }

    @Test
    public void helpAndAboutScrollTheirTextAndGoBack() throws Exception {
        phone.toMainMenu();
        GameScreen g = phone.game;
        // After two DOWNs the cursor is on Options. Returning from a text screen keeps the cursor,
        // so the loop's DOWN reaches Help (3), then About (4).
        phone.taps(Handset.DOWN, 2);
        for (int item = 3; item <= 4; item++) {
            phone.tap(Handset.DOWN);
            assertEquals(item, g.menuCursor);
            phone.tap(Handset.SELECT);
            // Help opens state 5 and About state 9.
            assertEquals(item == 3 ? 5 : 9, g.screenState);
            assertEquals(0, g.textScroll);
            phone.taps(Handset.DOWN, 2);
            assertEquals(2, g.textScroll);
            // four lines show under the title; the last one is kept clear of the arrow
            int lines = g.textPrinter.getLineCount();
            int max = lines - 4 + 1;
            // From scroll 2, max more presses overshoot the limit by two, so this checks that
            // scrolling stops at max.
            phone.taps(Handset.DOWN, max);
            assertEquals(max, g.textScroll);
            phone.tap(Handset.UP);
            assertEquals(max - 1, g.textScroll);
            // max UPs from max - 1 overshoot by one and must stop at 0.
            phone.taps(Handset.UP, max);
            assertEquals(0, g.textScroll);
            phone.tap(Handset.SOFT_RIGHT);
            assertEquals(4, g.screenState);
        }
    }

    @Test
    public void moreGamesHandsItsUrlToThePlatform() throws Exception {
        // The URL is only compared with what the phone records as platform requests.
        String url = "http://127.0.0.1:9/more-games";
        // The upsell properties give the menu a More Games item named by More-Games-Name; the item
        // count stays 6.
        phone.set("Glu-Upsell-Enabled", "true").set("Glu-Wap-Type", "2").set("Glu-Upsell-URL", url)
                .set("More-Games-Name", "More!").toMainMenu();
        assertEquals(6, phone.game.menuItemCount);
        phone.tap(Handset.UP); // from Play up to the last item
        assertEquals(5, phone.game.menuCursor);
        phone.tap(Handset.SELECT);
        assertEquals(28, phone.game.screenState);
        // selectedOption 7 is the more-games question; nothing reaches the platform until it is
        // confirmed.
        assertEquals(7, phone.game.selectedOption);
        assertTrue(phone.platformRequests().isEmpty());
        phone.tap(Handset.SOFT_LEFT);
        // SOFT_LEFT confirms: the URL is handed to the platform once, unchanged, and the main menu
        // returns.
        assertEquals(Arrays.asList(url), phone.platformRequests());
        assertEquals(4, phone.game.screenState);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        phone.toMainMenu();
        // SOFT_RIGHT on the main menu asks about exit, shown by selectedOption 6.
        phone.tap(Handset.SOFT_RIGHT);
        assertEquals(28, phone.game.screenState);
        assertEquals(6, phone.game.selectedOption);
        phone.tap(Handset.SOFT_RIGHT); // No
        assertEquals(4, phone.game.screenState);
        // Declining leaves the MIDlet running; the second exit question below is confirmed
        // instead.
        assertFalse(phone.destroyed());
        phone.tap(Handset.SOFT_RIGHT);
        phone.tap(Handset.SOFT_LEFT); // Yes
        // The MIDlet may be destroyed off the test thread, so the test polls for up to 3 s.
        phone.waitFor("the MIDlet to be destroyed", () -> phone.destroyed(), 3000);
    }

    @Test
    public void otherScreenSizeShowsTheWarningAndSwappedSoftKeysWork() throws Exception {
        // A 176x208 screen makes the game show its size warning, and the key-swap property
        // reverses the soft keys.
        phone.width = 176;
        phone.height = 208;
        phone.set("Moto-Keys", "true").start();
        // The warning is state 11, and savedScreen 8 is the loading screen it interrupted; ten
        // ticks show the warning does not move on by itself.
        phone.waitState(11, 2000);
        phone.ticks(10);
        assertEquals("the game waits on the warning", 11, phone.game.screenState);
        assertEquals(8, phone.game.savedScreen);
        // Resizing to 128x160 clears the warning, and loading resumes from the saved screen.
        phone.resize(128, 160);
        phone.waitState(28, 8000); // loading went on, then: enable sound?
        phone.tap(Handset.SOFT_LEFT); // on this handset the left key is the No key
        // State 3 with sound off shows that the left key answered No.
        assertEquals(3, phone.game.screenState);
        assertFalse(phone.game.soundManager.isEnabled());
        // SELECT leaves the title for the main menu, where the swapped left soft key now asks
        // about exit.
        phone.tap(Handset.SELECT);
        phone.tap(Handset.SOFT_LEFT); // main menu: Exit?
        assertEquals(28, phone.game.screenState);
        assertEquals(6, phone.game.selectedOption);
        phone.tap(Handset.SOFT_RIGHT); // Yes
        phone.waitFor("the MIDlet to be destroyed", () -> phone.destroyed(), 3000);
    }
}

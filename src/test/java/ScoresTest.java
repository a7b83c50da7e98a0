/*
 * Drives the Handset through a level lost on time into name entry, then checks what the game
 * stores and shows. The tests cover refusals of empty and blocked names, record 0 once a name is
 * accepted, online submission against an HTTP server in this JVM and against a leaderboard program
 * launched as a child process, and the multi-tap typing rules. Every test starts with toNameEntry,
 * where state 13 is name entry. Most tests type names with type, which turns them into key taps.
 * stop runs after each test to halt the phone and any child process.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Name entry into the local high-score table, the online leaderboard, multi-tap name entry. */
public class ScoresTest {
    /**
     * A fresh Handset for each test, because JUnit makes a new instance per test method.
     */
    Handset phone = new Handset();
    /**
     * Only the test that launches the leaderboard program sets this, so stop() checks it for null.
     */
    Process stub;

    @After
    public void stop() throws Exception {
        phone.stop();
        if (stub != null) {
            stub.destroy();
            // waitFor blocks until the child has exited, so it is gone before the next test
            // starts.
            stub.waitFor();
        }
    }

    /** from the main menu: a level lost when the clock runs out, then No (no retry): the name entry */
    void toNameEntry() throws Exception {
        phone.toMainMenu().newGame().runOutOfTime();
        phone.tap(Handset.SOFT_RIGHT);
        assertEquals(13, phone.game.screenState);
    }

    /** types a name on the number keys, as a player does: a key pressed again steps through its letters */
    void type(String name) throws Exception {
        // -1 matches no key, so the first letter is never preceded by RIGHT; last changes only
        // when a character is found, so a character on no key is skipped without any tap.
        int last = -1;
        for (char c : name.toCharArray()) {
            // Keys are tried from 0 up and the first whose letters hold the character wins; i is
            // its position, so the key is tapped i + 1 times, e.g. S, fourth on key 7 (P Q R S 7),
            // takes four taps.
            for (int key = 0; key <= 9; key++) {
                int i = new String(Tables.KEY_CHARS[key]).indexOf(c);
                if (i >= 0) {
                    if (key == last) {
                        phone.tap(Handset.RIGHT); // ends the letter, so the key starts a new one
                    }
                    phone.taps('0' + key, i + 1);
                    last = key;
                    break;
                }
            }
        }
    }

    @Test
    public void nameEntryRefusesEmptyAndBlockedNamesThenFillsTheHighScoreTable() throws Exception {
        phone.prepare();
        // Record 0 is the local table as #name,score# rows, best first; record 1 holds the game
        // whose score, 2600, is read back as finalScore below.
        phone.putRecord(0, "#ANN,900#BOB,100#");
        phone.putRecord(1, "1,2600,0");
        toNameEntry();
        GameScreen g = phone.game;
        assertEquals(2600, g.finalScore);

        // Confirming an empty buffer keeps state 13 and raises showNameError instead of saving
        // anything.
        phone.tap(Handset.SOFT_LEFT); // no name
        assertEquals(13, g.screenState);
        assertTrue(g.showNameError);
        type("TEST"); // on the list of names that may not be entered
        assertEquals("TEST", g.nameBuffer.toString());
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(13, g.screenState);
        // A blocked name is wiped from the buffer, and record 0 is left exactly as it was.
        assertEquals("", g.nameBuffer.toString());
        assertEquals("#ANN,900#BOB,100#", phone.record(0));

        type("BEN");
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(4, g.screenState);
        // 2600 beats 900, so BEN goes in at the head and the older rows move down; 4 is the menu
        // the game returns to.
        assertEquals("#BEN,2600#ANN,900#BOB,100#", phone.record(0));

        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // High Scores
        assertEquals(30, g.screenState);
        assertArrayEquals(new String[] { "BEN", "ANN", "BOB" }, g.scoreNames);
        assertArrayEquals(new int[] { 2600, 900, 100 }, g.scoreValues);
        phone.tap(Handset.SOFT_RIGHT);
        assertEquals(4, g.screenState);
    }

    @Test
    public void aLowScoreStillEntersATableWithRoom() throws Exception {
        phone.prepare();
        phone.putRecord(0, "#ANN,900#BOB,100#");
        phone.putRecord(1, "1,50,0");
        toNameEntry(); // below every score, in a table of two
        type("AL");
        phone.tap(Handset.SOFT_LEFT);
        // 50 is below 100, so AL is appended at the end rather than refused, as the table still
        // has room.
        assertEquals("#ANN,900#BOB,100#AL,50#", phone.record(0));
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        // The length sent is the character count; close ends the exchange so the client sees the
        // whole reply.
        ex.sendResponseHeaders(200, text.length());
        ex.getResponseBody().write(text.getBytes());
        ex.close();
    }

    @Test
    public void aReplyWithNoHashBackingOutWhileABoardIsAskedForAndAFailedBoard() throws Exception {
        // A one-element array lets the handler lambda count board requests: the first board reply
        // is #P,1#, the second #P,2#.
        final int[] boards = new int[1];
        // Port 0 lets the system pick a free port, read back from getAddress when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/midn", ex -> reply(ex, "MSISDN:1"));
        server.createContext("/lb", ex -> { // a submit gets "OK"; a board is answered after 1.5 s, counted
            // A query starting with ac=SubmitScore is a submit, answered at once with OK; any
            // other is a board request, held 1.5 s so the test can leave the board screen before
            // its reply arrives.
            boolean submit = ex.getRequestURI().getQuery().startsWith("ac=SubmitScore");
            if (!submit) {
                Handset.pause(1500);
            }
            reply(ex, submit ? "OK" : "#P," + ++boards[0] + "#");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        phone.set("LeaderBoard-Enabled", "true").set("Leaderboard-URL", base + "/lb").set("MidnURL", base + "/midn")
                .set("gameid", "g");
        toNameEntry();
        GameScreen g = phone.game;
        type("AL");
        phone.tap(Handset.SOFT_LEFT);
        phone.tap(Handset.SOFT_LEFT); // submit the score
        // waitState polls up to 8 s for the result screen, 33; OK holds no '#', so the submit
        // counts as failed with 78.
        phone.waitState(33, 8000);
        assertEquals("a reply with no '#' is not accepted", 78, g.resultCode);
        phone.tap(Handset.SOFT_LEFT);
        assertEquals(4, g.screenState);

        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // High Scores
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT); // Online Scores
        assertEquals(31, g.screenState);
        // submitPending is still set while the first board request waits out its 1.5 s delay.
        assertTrue(g.submitPending);
        phone.tap(Handset.SOFT_RIGHT); // back before the board comes
        assertEquals(23, g.screenState);
        // Waits, up to 3 s, until the abandoned request has finished, so its reply, board 1,
        // arrives before the second request is made.
        phone.waitFor("the first board", () -> g.request.done, 3000);
        phone.tap(Handset.SELECT); // Online Scores again: a request of its own
        phone.waitState(25, 5000);
        // Only 2 shows: the board comes from the second request, and the late reply to the first
        // is not displayed.
        assertArrayEquals(new int[] { 2 }, g.scoreValues);
        phone.tap(Handset.SOFT_RIGHT);

        // stop(0) closes the server at once, so the next request cannot connect.
        server.stop(0);
        phone.tap(Handset.SELECT); // High Scores, where the main menu was left
        phone.tap(Handset.DOWN);
        phone.tap(Handset.SELECT);
        phone.waitState(33, 5000);
        assertEquals("no server: the network error", 78, g.resultCode);
    }

    @Test
    public void onlineSubmitThenTheBoardFromTheStandIn() throws Exception {
        // Binding port 0 and closing the socket finds a free port to hand to the child process.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the single source file directly, given the port and the number
        // for its midn reply; merged stderr means a start-up error also reaches the first
        // readLine.
        stub = new ProcessBuilder(java, "stubs/LeaderboardStub.java", "" + port, "15550001").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // readLine blocks until the child prints, so it is listening before any request is sent.
        assertTrue(out.readLine().startsWith("leaderboard stand-in on"));
        String base = "http://127.0.0.1:" + port;
        // A submit made directly over HTTP puts ZED with 9999 on the board before the game submits
        // its own.
        assertEquals("yes#", get(base + "/leaderboard?ac=SubmitScore&midn=1&gameid=ben10&name=ZED&score=9999"));

        phone.set("LeaderBoard-Enabled", "true").set("Leaderboard-URL", base + "/leaderboard")
                .set("MidnURL", base + "/midn").set("gameid", "ben10");
        toNameEntry();
        GameScreen g = phone.game;
        type("AL");
        phone.tap(Handset.SOFT_LEFT);
        // With the leaderboard enabled, accepting a name leads to the submit prompt, 28, instead
        // of the menu.
        assertEquals(28, g.screenState); // submit the score?
        assertEquals(2, g.selectedOption);
        phone.tap(Handset.SOFT_LEFT);
        phone.waitState(33, 8000);
        assertEquals("15550001", g.msisdn); // from "MSISDN:15550001"
        assertEquals(76, g.resultCode); // accepted
        phone.tap(Handset.SOFT_LEFT); // then the board
        phone.waitState(25, 8000);
        assertArrayEquals(new String[] { "ZED", "AL" }, g.scoreNames);
        assertArrayEquals(new int[] { 9999, 0 }, g.scoreValues);
        assertEquals("the player's own row", 1, g.highlightRow);
        // Reading the board over HTTP confirms the server holds the game's submit beside the
        // direct one.
        assertEquals("#ZED,9999#AL,0#", get(base + "/leaderboard?ac=ScoreBoard&midn=1&gameid=ben10"));
        phone.tap(Handset.SOFT_RIGHT);
        assertEquals(4, g.screenState);
    }

    static String get(String url) throws Exception {
        // getInputStream throws on a status of 400 or more or on a failed connection, which fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getInputStream();
        StringBuilder sb = new StringBuilder();
        // Each byte becomes one char, exact for the ASCII replies used here.
        for (int b; (b = in.read()) != -1;) {
            sb.append((char) b);
        }
        in.close();
        return sb.toString();
    }

    @Test
    public void multiTapCyclesLettersMovesTheCursorAndDeletes() throws Exception {
        toNameEntry();
        GameScreen g = phone.game;
        // 35 ticks pass with no key; the canvas trace must not gain the ':E:' marker meanwhile.
        phone.ticks(35); // a while with no key: the entry waits
        assertFalse("name entry failed while idle: " + GameCanvas.trace, GameCanvas.trace.indexOf(":E:") >= 0);
        phone.taps('7', 5); // P Q R S 7
        assertEquals("7", g.nameBuffer.toString());
        phone.tap('7'); // round again
        assertEquals("P", g.nameBuffer.toString());
        // A different key commits the pending letter at once, so 2 and 9 give A and W with no
        // pause.
        phone.tap('2');
        phone.tap('9');
        assertEquals("PAW", g.nameBuffer.toString());
        phone.ticks(31); // too late to step on: the same key starts a new letter
        phone.tap('9');
        assertEquals("PAWW", g.nameBuffer.toString());
        phone.tap(Handset.LEFT);
        phone.tap(Handset.LEFT);
        // Two LEFTs move the cursor from 4 to 2, so CLEAR removes A at index 1 and leaves the
        // cursor at 1.
        phone.tap(Handset.CLEAR); // deletes the letter before the cursor
        assertEquals("PWW", g.nameBuffer.toString());
        assertEquals(1, g.nameCursor);
        // 0 is inserted at the cursor, between P and W.
        phone.tap('0');
        assertEquals("P0WW", g.nameBuffer.toString());
        phone.tap(Handset.RIGHT);
        phone.tap(Handset.RIGHT);
        phone.tap(Handset.RIGHT);
        phone.tap('1');
        phone.tap(Handset.RIGHT);
        phone.tap('3');
        phone.tap(Handset.RIGHT);
        phone.tap('4');
        // 1 and 3 add 1 and D, reaching six characters, so the final 4 adds nothing.
        assertEquals("six letters at most", "P0WW1D", g.nameBuffer.toString());
        phone.tap(Handset.BACKSPACE);
        assertEquals("P0WW1", g.nameBuffer.toString());
    }
}

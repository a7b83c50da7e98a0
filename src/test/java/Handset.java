import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs Ben10_AlienHunterMIDlet in-process in MicroEmulator's headless mode, the way
 * org.microemu.app.Headless.main does it (Common.initParams, then initMIDlet), with
 * "--appclassloader system" so that the tests and the MIDlet share the game's classes.
 * Records live in a MemoryRecordStoreManager that a test may fill before the start.
 */
public class Handset {
    /**
     * Key codes as the canvas receives them. The soft keys, select, the arrows and clear are
     * negative, and backspace is 8.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, CLEAR = -8, BACKSPACE = 8;
    /** one game tick (GameScreen sets the tick rate to 70 ms) */
    public static final int TICK = 70;

    /**
     * Static because the message listener is added once per JVM and outlives each Handset. It is a
     * Vector because the emulator reports URLs from a thread of its own.
     */
    static final Vector platformUrls = new Vector();
    /**
     * Guards against adding the listener twice, which would record every URL twice.
     */
    static boolean listening;

    /**
     * Insertion order is kept, so the JAD file lists the keys in the order they were put. A later
     * put of the same key replaces the value in place.
     */
    public final Map<String, String> jad = new LinkedHashMap<String, String>();
    /**
     * These are read only by prepare(), so set them before prepare() or start().
     */
    public int width = 128, height = 160;
    /**
     * One manager per Handset, installed by prepare(). Records put after prepare() are the ones
     * the MIDlet finds when it starts.
     */
    final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    Common emulator;
    public MIDlet midlet;
    public GameScreen game;

    /**
     * These defaults hold until set() replaces them. Only the next prepare() writes them to the
     * JAD.
     */
    public Handset() {
        jad.put("MIDlet-Name", "Ben 10 Alien Hunter");
        jad.put("MIDlet-Vendor", "test");
        jad.put("MIDlet-Version", "1.0.0");
        // The fields are name, icon (empty) and MIDlet class.
        jad.put("MIDlet-1", "Ben 10 Alien Hunter,,Ben10_AlienHunterMIDlet");
        jad.put("LeaderBoard-Enabled", "false");
        jad.put("Glu-Upsell-Enabled", "false");
        jad.put("Bypass-Enter-Name", "false");
        jad.put("Moto-Keys", "false");
        jad.put("Glu-Locale", "en");
        jad.put("Client-Logo-Enabled", "false");
        jad.put("Jump-Logo-Enabled", "false");
        jad.put("Start-Note", "false");
        jad.put("cheat", "false");
    }

    /**
     * Chainable. The value takes effect only at the next prepare().
     */
    public Handset set(String key, String value) {
        jad.put(key, value);
        return this;
    }

    /** stores text as the record of a slot (one record store per slot, as GameCanvas keeps them) */
    public void putRecord(int slot, String text) throws Exception {
        // The store is created if missing.
        RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
        // Encoded in the platform charset, and record() decodes in the same charset, so the text
        // round-trips.
        byte[] b = text.getBytes();
        // A slot holds one record: the first call adds it, and later calls overwrite the first
        // record instead of adding another.
        if (store.getNumRecords() == 0) {
            store.addRecord(b, 0, b.length);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), b, 0, b.length);
        }
        store.closeRecordStore();
    }

    /** the record of a slot, null when there is none */
    public String record(int slot) {
        try {
            // False means reading never creates a store; a missing store throws and ends as null.
            RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
            try {
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return new String(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
            } finally {
                // Closed even on the early return.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, a missing store included, reads as no record.
            return null;
        }
    }

    /** the emulator's device (screen, fonts, images) set up, with no MIDlet started: for the tests of single classes */
    public static void device() throws Exception {
        // Only the first call builds a device. Later calls keep whatever device exists, even one a
        // started MIDlet left.
        if (DeviceFactory.getDevice() == null) {
            new Handset().prepare();
        }
    }

    /** sets up the emulator (device, size, application properties, records); the MIDlet is not started */
    public Handset prepare() throws Exception {
        // Added only once per JVM; the listener then serves every later Handset.
        if (!listening) {
            listening = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    // The URL is everything after the mark, to the end of the message.
                    String mark = "handle the following URL: ";
                    if (text != null && text.indexOf(mark) >= 0) {
                        platformUrls.addElement(text.substring(text.indexOf(mark) + mark.length()));
                    }
                }
            });
        }
        // Emptied at each prepare(), so platformRequests() holds only this run's URLs.
        platformUrls.removeAllElements();
        // Cleared so start() can tell that this run made a canvas, not an earlier test.
        GameCanvas.instance = null;
        GameCanvas.trace = "";
        // The file is removed when the JVM exits.
        File file = File.createTempFile("ben10", ".jad");
        file.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        for (Map.Entry<String, String> e : jad.entrySet()) {
            // Each entry becomes one "key: value" line. A value holding a newline would split into
            // two lines.
            w.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        w.close();
        // The same arguments the headless launcher takes from its command line.
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "" + width, "" + height,
                "--appclassloader", "system", "Ben10_AlienHunterMIDlet", "--propertiesjad", file.getPath()));
        Headless headless = new Headless();
        // Headless keeps its Common in a private field named "emulator"; a rename there breaks
        // this lookup.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(headless);
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(records);
        return this;
    }

    /** starts the MIDlet and waits for its canvas to run */
    public Handset start() throws Exception {
        // start() without prepare() uses the JAD entries as they stand.
        if (emulator == null) {
            prepare();
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // prepare() nulled the instance, so anything but a GameScreen here means this MIDlet made
        // no canvas.
        if (!(GameCanvas.instance instanceof GameScreen)) {
            throw new AssertionError("the MIDlet did not make its canvas: " + midlet);
        }
        game = (GameScreen) GameCanvas.instance;
        // A set keyState is taken as the game thread running.
        waitFor("the game thread to start", new Check() {
            public boolean ok() {
                return game.keyState != null;
            }
        }, 5000);
        return this;
    }

    /** start, then through loading, the start note, the language menu, logos, the sound question and the title to the main menu (state 4) */
    public Handset toMainMenu() throws Exception {
        if (game == null) {
            start();
        }
        // Twenty seconds for the whole way from loading to the menu.
        long end = System.currentTimeMillis() + 20000;
        while (game.screenState != 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the main menu did not come (screen " + game.screenState + ")");
            }
            switch (game.screenState) {
            case 34: // start note
            case 28: // enable sound? yes
                // With Moto-Keys the soft keys swap, so "yes" is the right soft key.
                tap(motoKeys() ? SOFT_RIGHT : SOFT_LEFT);
                break;
            case 32: // language
            case 3: // title
                tap(SELECT);
                break;
            // Other screens, such as loading and logos, move on by themselves, so the loop only
            // polls.
            default:
                Thread.sleep(20);
            }
        }
        return this;
    }

    boolean motoKeys() {
        return "true".equals(jad.get("Moto-Keys"));
    }

    /** from the main menu: New Game, through the intro, how-to-play and objective pages to a running level */
    public Handset newGame() throws Exception {
        // Each step runs only on its own screen, so this works with or without a saved-game
        // question.
        if (game.screenState == 4) {
            tap(SELECT); // New Game
        }
        if (game.screenState == 28) {
            tap(SOFT_LEFT); // continue the saved game
        }
        if (game.screenState == 14) {
            tap(SELECT);
            waitState(16, 2000);
            tap(SELECT);
        }
        waitState(15, 2000);
        tap(SELECT);
        // The level may take several seconds to load.
        waitState(12, 8000);
        return this;
    }

    /** lets the level's clock run out within about a second */
    public void runOutOfTime() throws InterruptedException {
        // The screen is taken before the clock is touched, so any change afterwards counts as the
        // level ending.
        final int state = game.screenState;
        // With one unit left, the game's own countdown ends the level.
        game.timeLeft = 1;
        waitFor("the level to end", new Check() {
            public boolean ok() {
                return game.screenState != state;
            }
        }, 3000);
    }

    /** a key pressed and released between two ticks, then the ticks for the game to see both and act */
    public void tap(int keyCode) throws InterruptedException {
        // Both events land before the next tick. The canvas must keep the press even though the
        // key is already up.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        ticks(3);
    }

    /** taps in a row, one a tick (the canvas hands the game one press of a key per tick) */
    public void taps(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            game.keyPressed(keyCode);
            game.keyReleased(keyCode);
            // One tick between taps; without it, presses within a tick would count as one.
            ticks(1);
        }
        ticks(3);
    }

    /**
     * Rethrows unchecked so it can be called from Thread.run().
     */
    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** waits for the game to draw n more frames (a frame a tick), or for long enough if it draws none */
    public void ticks(int n) throws InterruptedException {
        int start = game.frameTick;
        // Five ticks per frame plus 500 ms, for example n = 3 gives 3*70*5+500 = 1550 ms. The long
        // cast keeps large n from overflowing.
        long end = System.currentTimeMillis() + (long) n * TICK * 5 + 500;
        // The deadline ends the wait silently, so a screen that draws nothing does not fail the
        // test.
        while (game.frameTick - start < n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /**
     * One method, so tests pass lambdas.
     */
    public interface Check {
        boolean ok();
    }

    /**
     * Polls every 10 ms. The failure reports the screen, or -1 before a game exists.
     */
    public void waitFor(String what, Check check, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + (game == null ? -1
                        : game.screenState) + ")");
            }
            Thread.sleep(10);
        }
    }

    public void waitState(final int state, long ms) throws InterruptedException {
        waitFor("screen " + state, new Check() {
            public boolean ok() {
                return game.screenState == state;
            }
        }, ms);
    }

    /** the URLs handed to the platform (MIDlet.platformRequest) since the start */
    public List<String> platformRequests() throws InterruptedException {
        // The wait gives the reporting thread time to add the last URLs.
        Thread.sleep(100); // the headless emulator reports them from a thread of their own
        List<String> list = new ArrayList<String>();
        // toArray takes a snapshot, so URLs arriving meanwhile do not disturb the loop.
        for (Object o : platformUrls.toArray()) {
            list.add((String) o);
        }
        return list;
    }

    /** whether the MIDlet has told the platform that it is destroyed */
    public boolean destroyed() {
        // Once destroyed, the bridge no longer holds this MIDlet as the current one.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** the platform pauses the MIDlet (an incoming call), then resumes it */
    public void interrupt(long pausedMs) throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        Thread.sleep(pausedMs);
        access.startApp();
    }

    /** the phone's screen takes another size (the canvas is told, as when a handset turns its screen) */
    public void resize(int w, int h) throws InterruptedException {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // The rectangle is changed first, so the canvas reads the new size when told.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
        ticks(3);
    }

    /** destroys the MIDlet as the platform does, waits for its game thread to end */
    public void stop() throws Exception {
        // Calling stop() before start, or a second time, does nothing.
        if (midlet == null) {
            return;
        }
        if (!destroyed()) {
            // Destroy is unconditional, with up to 3 s for the MIDlet to report it.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            long end = System.currentTimeMillis() + 3000;
            while (!destroyed() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        try {
            // The game thread is joined so that it does not run into the next test. Without the
            // private field, a fixed pause stands in.
            Field f = GameCanvas.class.getDeclaredField("thread");
            f.setAccessible(true);
            Thread t = (Thread) f.get(game);
            if (t != null) {
                t.join(3000);
            }
        } catch (NoSuchFieldException e) {
            Thread.sleep(500);
        }
        // The context is dropped so the next Handset starts a MIDlet afresh.
        if (MIDletBridge.getMIDletContext() != null) {
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        }
        midlet = null;
        // Nulling the emulator makes the next start() prepare again with the current JAD.
        emulator = null;
    }
}

/*
 * Abstract MIDP canvas that runs the game loop on its own thread and hands the game's work to
 * overridable hooks. Each tick takes a shared lock, polls input and runs tasks posted from other
 * threads, then repaints and sleeps out the rest of tickRate. The life-cycle callbacks, quit and
 * paint take the same lock, so the hooks they call do not overlap a tick. Key events are queued by
 * the event thread and reach the per-key state arrays only when pollKeyEvents runs. loadLevel
 * parses a level stream and reports it piece by piece through the on* hooks. readInt and readUTF
 * consume the static readBuffer from readOffset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game screen: the game thread and its tick, key polling,
 * records, level loading and small helpers.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
	/**
	 * The most recently constructed canvas, set by the constructor.
	 */
	public static GameCanvas instance;
	/**
	 * Collects error markers: ":E:" plus the exception of a failed tick, ":LV" plus the id of a
	 * level that failed to load.
	 */
	public static String trace = "";

	// shared read buffer (what DataOutputStream wrote)
	public static byte[] readBuffer;
	/**
	 * Index of the next byte readInt or readUTF consumes; each advances it, and CodecImpl.finish
	 * resets it to 0.
	 */
	public static int readOffset;

	/**
	 * Size of every key state array; keyIndex returns at most 29.
	 */
	static final int KEY_COUNT = 42;

	public MIDlet midlet;

	/**
	 * Serialises the tick, paint and system events, so the subclass state they touch is never used
	 * by two threads at once.
	 */
	private final Object lock = new Object();
	private Thread thread;
	private volatile boolean running;
	private boolean quitting;
	private final long startTime;
	private int tickRate = 70;
	/**
	 * Milliseconds between the starts of the last two ticks.
	 */
	private int tickLength;
	/**
	 * Tasks posted from any thread, guarded by the vector's own monitor rather than lock.
	 */
	private final Vector posted = new Vector();

	// key events queued by the event thread: index + 1 pressed, -(index + 1) released
	private final int[] keyEvents = new int[32];
	/**
	 * Events arriving while 32 are queued are dropped.
	 */
	private int keyEventCount;
	private final boolean[] keyDown = new boolean[KEY_COUNT];
	private final boolean[] keyReleased = new boolean[KEY_COUNT];
	/**
	 * Marks keys pressed during the current pollKeyEvents call, so their release can be held back.
	 */
	private final boolean[] keyPressedInPoll = new boolean[KEY_COUNT];

	// values of the level entity being reported
	private short[] entityValues = new short[8];
	/**
	 * Number of valid entityValues; nonzero only while onLocalEntity runs.
	 */
	private int entityValueCount;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		startTime = System.currentTimeMillis();
		setFullScreenMode(true);
	}

	// --- callbacks (GameScreen overrides them) ---

	public void onSystemEvent(int event) {
	}

	public void pollInput() {
	}

	public void paintScreen(Graphics g) {
	}

	public void onLevelHeader(int levelId, int flags, int tilesetImageId, int tileWidth, int tileHeight, int offsetX, int offsetY) {
	}

	public void onLayerHeader(int layer, int count) {
	}

	public void onMapSize(int cols, int rows) {
	}

	public void onTile(int col, int row, int tile) {
	}

	public void onLocalHeader(int group, int count) {
	}

	public void onLocalEntity(int group, int x, int y) {
	}

	public void onGlobalEntity(int id) {
	}

	// --- life cycle ---

	public void showNotify() {
		// The first showNotify sends event 0 and starts the thread; later ones send 2 then 5, but
		// only while running, so after quit nothing is sent.
		if (thread == null) {
			onSystemEvent(0);
			running = true;
			thread = new Thread(this);
			thread.start();
		} else if (running) {
			synchronized (lock) {
				onSystemEvent(2);
				onSystemEvent(5);
			}
		}
	}

	public void hideNotify() {
		if (running) {
			synchronized (lock) {
				onSystemEvent(1);
			}
		}
	}

	protected void sizeChanged(int w, int h) {
		if (running) {
			synchronized (lock) {
				onSystemEvent(4);
			}
		}
	}

	public void quit(int reason) {
		if (quitting) {
			return;
		}
		// Set before event 3 is sent, so a quit called again from inside onSystemEvent(3) returns
		// at once.
		quitting = true;
		synchronized (lock) {
			onSystemEvent(3);
		}
		// Cleared after event 3; run checks it again inside the lock, so no pollInput follows the
		// quit event.
		running = false;
		// SpriteFrame.run() destroys the MIDlet
		Display.getDisplay(midlet).callSerially(new SpriteFrame());
	}

	public void run() {
		// Starting one tickRate in the past makes the first tickLength about tickRate instead of
		// 0.
		long last = System.currentTimeMillis() - tickRate;
		while (running) {
			long start = System.currentTimeMillis();
			tickLength = (int) (start - last);
			last = start;
			try {
				synchronized (lock) {
					if (!running) {
						break;
					}
					pollInput();
					runPosted();
				}
				// Outside the lock: serviceRepaints waits for paint, which takes the lock on the
				// event thread, so holding it here would leave this thread waiting on itself.
				repaint();
				serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
				// Catching everything keeps one failing tick from ending the loop.
				trace = trace + ":E:" + e;
			}
			// With tickRate 70, a 50 ms tick sleeps 20 ms; an 80 ms tick gives -10 and sleeps the
			// minimum of 1 ms.
			long left = tickRate - (System.currentTimeMillis() - start);
			sleep(left > 1 ? left : 1);
		}
	}

	protected void paint(Graphics g) {
		if (running) {
			synchronized (lock) {
				paintScreen(g);
			}
		}
	}

	public void post(Runnable task) {
		synchronized (posted) {
			posted.addElement(task);
		}
	}

	/**
	 * Each task is taken under the vector's monitor but run outside it, so a task may post
	 * another, which this same call then runs.
	 */
	private void runPosted() {
		while (true) {
			Runnable task;
			synchronized (posted) {
				if (posted.isEmpty()) {
					return;
				}
				task = (Runnable) posted.firstElement();
				posted.removeElementAt(0);
			}
			task.run();
		}
	}

	public void setTickRate(int ms) {
		tickRate = ms;
	}

	public int getMotionTick() {
		return tickLength;
	}

	public int getTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	// --- keys ---

	protected void keyPressed(int keyCode) {
		// An unused key maps to -1, giving event 0, which queueKey drops.
		queueKey(keyIndex(keyCode) + 1);
	}

	protected void keyReleased(int keyCode) {
		queueKey(-(keyIndex(keyCode) + 1));
	}

	private void queueKey(int event) {
		if (event == 0) {
			return; // a key the game does not use
		}
		synchronized (keyEvents) {
			if (keyEventCount < keyEvents.length) {
				keyEvents[keyEventCount++] = event;
			}
		}
	}

	// the key state index of a key code, -1 when the game does not use it
	private int keyIndex(int keyCode) {
		// Digit keys map to indexes 16 to 25.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 16 + keyCode - KEY_NUM0;
		}
		switch (keyCode) {
		case -6: // left soft key
			return 27;
		case -7: // right soft key
			return 29;
		case -5: // centre / select
			return 28;
		case -8: // clear
			return 3;
		case 8: // backspace of QWERTY devices
			return 4;
		case KEY_STAR:
		case KEY_POUND:
			return -1;
		}
		// getGameAction throws for codes with no action; action then stays 0, matches no case and
		// gives -1.
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case UP:
			return 1;
		case LEFT:
			return 2;
		case RIGHT:
			return 5;
		case DOWN:
			return 6;
		case FIRE:
			return 8;
		}
		return -1;
	}

	// applies the queued key events; a key pressed in this poll keeps its
	// release (and the events after it) for the next poll, so a tap counts once
	public void pollKeyEvents() {
		// Example: queue [+9, -9], a tap of index 8. The press sets keyDown and keyPressedInPoll,
		// the release breaks the loop, keyEventCount drops to 1 and -9 is moved to the front; the
		// next poll sets keyReleased[8].
		synchronized (keyEvents) {
			for (int i = 0; i < KEY_COUNT; i++) {
				keyReleased[i] = false;
				keyPressedInPoll[i] = false;
			}
			int done = 0;
			while (done < keyEventCount) {
				int event = keyEvents[done];
				if (event > 0) {
					keyDown[event - 1] = true;
					keyPressedInPoll[event - 1] = true;
				} else if (keyPressedInPoll[-event - 1]) {
					break;
				} else {
					keyDown[-event - 1] = false;
					keyReleased[-event - 1] = true;
				}
				done++;
			}
			keyEventCount -= done;
			System.arraycopy(keyEvents, done, keyEvents, 0, keyEventCount);
		}
	}

	/**
	 * Indexes outside 0..41 read as not held.
	 */
	public boolean isKeyDown(byte key) {
		return key >= 0 && key < KEY_COUNT && keyDown[key];
	}

	public boolean isKeyReleased(byte key) {
		return key >= 0 && key < KEY_COUNT && keyReleased[key];
	}

	public boolean anyKeyDown() {
		for (int i = 0; i < KEY_COUNT; i++) {
			if (keyDown[i]) {
				return true;
			}
		}
		return false;
	}

	// forgets the keys held and released so far (a held key counts again when pressed again)
	public void clearPollState() {
		for (int i = 0; i < KEY_COUNT; i++) {
			keyDown[i] = false;
			keyReleased[i] = false;
		}
	}

	// --- records: one record store per slot, holding one record ---

	private static String storeName(int slot) {
		return "slot" + slot;
	}

	// the id of the store's record, 0 when it has none
	private static int recordId(RecordStore store) throws Exception {
		// With no filter or comparator every record is enumerated; only the first id is used, as
		// each store keeps one record.
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		int id = e.hasNextElement() ? e.nextRecordId() : 0;
		e.destroy();
		return id;
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public boolean saveRecord(int slot, byte[] data) {
		RecordStore store = null;
		try {
			// Creates the store if missing; null data stores an empty record.
			store = RecordStore.openRecordStore(storeName(slot), true);
			int length = data == null ? 0 : data.length;
			int id = recordId(store);
			if (id == 0) {
				store.addRecord(data, 0, length);
			} else {
				store.setRecord(id, data, 0, length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	public byte[] loadRecord(int slot) {
		RecordStore store = null;
		try {
			// Opened without creating, so a missing slot throws and yields null.
			store = RecordStore.openRecordStore(storeName(slot), false);
			int id = recordId(store);
			return id == 0 ? null : store.getRecord(id);
		} catch (Exception e) {
			return null;
		} finally {
			close(store);
		}
	}

	public boolean hasRecord(int slot) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName(slot), false);
			return recordId(store) != 0;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	public boolean deleteRecord(int slot) {
		try {
			// Deletes the whole store of the slot, not just its record.
			RecordStore.deleteRecordStore(storeName(slot));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// --- shared read buffer ---

	public static int readInt() {
		byte[] b = readBuffer;
		int off = readOffset;
		readOffset += 4;
		// Big-endian; the first byte is left unmasked so its sign carries into the result.
		return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static String readUTF() {
		// The unsigned 16-bit length prefix of the DataOutputStream.writeUTF format; the offset
		// moves past prefix and text even when decoding fails.
		int length = ((readBuffer[readOffset] & 0xFF) << 8) | (readBuffer[readOffset + 1] & 0xFF);
		String s;
		try {
			s = new DataInputStream(new ByteArrayInputStream(readBuffer, readOffset, length + 2)).readUTF();
		} catch (IOException e) {
			s = "";
		}
		readOffset += length + 2;
		return s;
	}

	// --- levels ---

	public void loadLevel(int id) {
		DataInputStream in = ResourceLoader.openStream(id);
		try {
			// Field order must match what PackGenerator.map writes: header, layer count and
			// layers, map size, tiles row by row, local groups, global ids.
			int levelId = in.readShort();
			int flags = in.readShort();
			// Read unsigned so image ids above 32767 stay positive.
			int tilesetImageId = in.readUnsignedShort();
			int tileWidth = in.readShort();
			int tileHeight = in.readShort();
			int offsetX = in.readShort();
			int offsetY = in.readShort();
			onLevelHeader(levelId, flags, tilesetImageId, tileWidth, tileHeight, offsetX, offsetY);

			for (int n = in.readShort(); n > 0; n--) {
				int layer = in.readShort();
				onLayerHeader(layer, in.readShort());
			}

			int cols = in.readShort();
			int rows = in.readShort();
			onMapSize(cols, rows);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					onTile(col, row, in.readShort());
				}
			}

			for (int n = in.readShort(); n > 0; n--) {
				int group = in.readShort();
				int count = in.readShort();
				int valueCount = in.readShort();
				// The value array only grows, so one array serves every group.
				if (valueCount > entityValues.length) {
					entityValues = new short[valueCount];
				}
				onLocalHeader(group, count);
				while (count-- > 0) {
					int x = in.readShort();
					int y = in.readShort();
					for (int k = 0; k < valueCount; k++) {
						entityValues[k] = in.readShort();
					}
					// With valueCount 4, readEntityValue(5) returns 0.
					entityValueCount = valueCount;
					onLocalEntity(group, x, y);
					// Reset so reads made outside the callback return 0.
					entityValueCount = 0;
				}
			}

			for (int n = in.readShort(); n > 0; n--) {
				onGlobalEntity(in.readShort());
			}
			in.close();
		} catch (IOException e) {
			// Parsing stops at the failure; hooks already called keep their effects.
			trace = trace + ":LV" + id;
		}
	}

	public int readEntityValue(int k) {
		return k >= 0 && k < entityValueCount ? entityValues[k] : 0;
	}

	// --- helpers ---

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	public int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean platformRequest(String url) {
		try {
			return midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	// a mutable image filled with color (MIDP mutable images are opaque, whatever alpha says)
	public Image createImage(int w, int h, boolean alpha, int color) {
		// alpha is unused: the image is filled opaquely with color.
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static void appendInt(StringBuffer buffer, int value) {
		buffer.append(value);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// sorts a[0..n) ascending
	public static void sortRange(int[] a, int n) {
		// Insertion sort: equal values keep their order and a sorted prefix costs little.
		for (int i = 1; i < n; i++) {
			int v = a[i];
			int j = i - 1;
			while (j >= 0 && a[j] > v) {
				a[j + 1] = a[j];
				j--;
			}
			a[j + 1] = v;
		}
	}

	// the first index in 0..last whose value is at least key, last + 1 when none is
	public static int findSlot(int[] sorted, int last, int key) {
		// Example: sorted {2, 5, 5, 9}, last 3: key 5 gives 1, key 10 gives 4.
		int low = 0;
		int high = last + 1;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (sorted[mid] < key) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	public static void drawImageRegion(Image image, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
		// Empty regions are skipped rather than passed to drawRegion.
		if (w > 0 && h > 0) {
			g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void getRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}

	public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
	}
}

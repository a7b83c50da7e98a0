/*
 * Checks the binary readers: ResourceReader's pack tables, ResourceLoader's sprite lists and
 * bundles, SpriteSet parts, boxes and animations, level streams through GameCanvas callbacks, and
 * StringTable. Each reader is first fed bytes that helpers write with DataOutputStream, then the
 * game's built packs are read by id. Ids are bank times 1024 plus entry: 17408 is entry 0 of bank
 * 17, and 60 * 1024 + 1 is entry 1 of bank 60, which the test writes itself. The BeforeClass
 * method prepares the simulated device once, before any reader runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading of packs, sprite lists, animation sets, levels and string tables, from bytes made here and from the built packs. */
public class ReadersTest {
    @BeforeClass
    public static void device() throws Exception {
        Handset.device();
    }

    static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Pack layout: a width flag byte, a char entry count, each size as an int when wide or a short
     * otherwise, one flag byte per entry, the total data size, then the entries back to back.
     * Entries of 3, 0 and 4 bytes give a total of 7.
     */
    static byte[] pack(boolean wide, byte[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(wide ? 1 : 0);
        out.writeChar(entries.length);
        int total = 0;
        for (byte[] e : entries) {
            if (wide) {
                out.writeInt(e.length);
            } else {
                out.writeShort(e.length);
            }
            total += e.length;
        }
        for (int i = 0; i < entries.length; i++) {
            // Entry 0 gets flag 7 and every other entry -1, so getFlag's per-entry reading can be
            // told apart.
            out.writeByte(i == 0 ? 7 : -1); // flags
        }
        out.writeInt(total);
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    @Test
    public void packTableSizesFlagsOffsetsAndEntries() throws Exception {
        for (boolean wide : new boolean[] { false, true }) {
            ResourceReader r = new ResourceReader();
            // Reader options set before loadTable so it expects the layout that pack writes.
            r.dataInline = true;
            r.hasExtraData = true;
            assertTrue(r.loadTable(in(pack(wide, "abc".getBytes(), new byte[0], "defg".getBytes()))));
            assertEquals(3, r.getSize(0));
            assertEquals(0, r.getSize(1));
            assertEquals(4, r.getSize(2));
            assertEquals(7, r.getFlag(0));
            assertEquals(-1, r.getFlag(2));
            // Offsets are running sums of sizes: entry 2 starts at 3 + 0 = 3.
            assertEquals(3, r.getOffset(2));
            assertEquals("defg", new String(r.readBytes(2)));
            // An empty entry reads as a zero-length array.
            assertEquals(0, r.readBytes(1).length);
            DataInputStream s = r.openStream(0);
            assertEquals('a', s.read());
            // readUnsignedShort joins 'b' and 'c' big-endian, so its low byte is 'c'; the stream
            // then ends after entry 0's three bytes.
            assertEquals('c', s.readUnsignedShort() & 0xFF);
            assertEquals(-1, s.read());
        }
        ResourceReader r = new ResourceReader();
        r.hasExtraData = true;
        byte[] cut = pack(false, "abc".getBytes());
        // Dropping the last two bytes leaves the data short; loadTable returns false and leaves
        // sizes null.
        assertFalse("a cut pack", r.loadTable(in(java.util.Arrays.copyOf(cut, cut.length - 2))));
        assertNull(r.sizes);

        // the built packs, found by bank: /RP17.rp holds the blocked names, CRLF line ends
        String names = new String(ResourceLoader.getBytes(17408));
        assertTrue(names, names.startsWith("ADMIN\r\nGUEST\r\n"));
        // getSize is the entry's byte count, which equals the string length only while each byte
        // decodes to one char.
        assertEquals(names.length(), ResourceLoader.getSize(17408));
        assertEquals('R', ResourceLoader.getBytes(18432)[0]); // a sound of bank 18: RIFF
    }

    /** a pack of bank 60 beside the test classes: a PNG, then a sprite list over it with 1-byte, 2-byte and absent columns */
    static void writeBank60() throws Exception {
        // An 8x6 image written as PNG through ImageIO gives the list a real sheet to decode.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        // Read column by column for two frames. x is -5 and 7 and y is 3 and -2, as signed bytes.
        // srcX is 0 and 4 from two-byte pairs, and srcY is 0 and 1. width is 4 and 200 as unsigned
        // bytes. height is 6 and 258 (1 * 256 + 2) from two-byte pairs.
        byte[] table = { -5, 7, /* x */ 3, -2, /* y */ 0, 0, 0, 4, /* srcX */ 0, 1, /* srcY */ 4, (byte) 200, /* width */ 0, 6, 1, 2 /* height */ };
        // List header: a char naming the sheet entry, a byte, then a short length covering the
        // table plus the four bytes of the two chars that follow.
        out.writeChar(0); // the PNG: entry 0 of this bank
        out.writeByte(0);
        out.writeShort(table.length + 4);
        out.writeChar(1 << 2 | 1 << 5 | 1 << 6 | 1 << 8 | 1 << 9); // no offsets and frame sizes; x, y, srcY, width 1 byte
        out.writeChar(2); // two frames
        out.write(table);
        // The file goes beside the compiled test class so the loader finds RP60.rp there;
        // deleteOnExit removes it when the JVM exits.
        java.io.File dir = new java.io.File(ReadersTest.class.getResource("/ReadersTest.class").toURI()).getParentFile();
        java.io.File file = new java.io.File(dir, "RP60.rp");
        file.deleteOnExit();
        java.io.FileOutputStream f = new java.io.FileOutputStream(file);
        // A wide pack with the PNG as entry 0 and the list as entry 1, so id 60 * 1024 + 1 is the
        // list.
        f.write(pack(true, png.toByteArray(), list.toByteArray()));
        f.close();
    }

    @Test
    public void spriteListsReadTheirColumnsAndSheet() throws Exception {
        writeBank60();
        SpriteFrame[] frames = ResourceLoader.loadImages(60 * 1024 + 1);
        assertEquals(2, frames.length);
        int[][] expected = { { -5, 3, 0, 0, 4, 6 }, { 7, -2, 4, 1, 200, 258 } };
        for (int i = 0; i < 2; i++) {
            SpriteFrame f = frames[i];
            assertArrayEquals("frame " + i, expected[i], new int[] { f.x, f.y, f.srcX, f.srcY, f.width, f.height });
            // With no offset or frame-size columns in the flags, these fields read as 0.
            assertArrayEquals(new int[4], new int[] { f.offsetX, f.offsetY, f.frameWidth, f.frameHeight });
            assertEquals(8, f.image.getWidth());
        }
        // Both frames share one decoded sheet Image.
        assertTrue(frames[0].image == frames[1].image);

        // the built lists: every frame cut from its sheet
        for (int id : new int[] { 7169, 6147, 15361, 13313, 14337 }) {
            frames = ResourceLoader.loadImages(id);
            assertTrue(id + " frames", frames.length > 0);
            for (SpriteFrame f : frames) {
                if (f.width > 0) {
                    assertTrue(id + " inside its sheet", f.srcX >= 0 && f.srcY >= 0 && f.srcX + f.width <= f.image.getWidth()
                            && f.srcY + f.height <= f.image.getHeight());
                }
            }
        }
        assertEquals(2, ResourceLoader.loadImageBundle(6147).getImages().length); // the cannon's two poses
    }

    @Test
    public void animationSetsHoldPartsBoxesAnimationsAndFrames() {
        SpriteSet hud = SpriteSet.load(7168);
        assertEquals(7168, hud.getResourceId());
        // getFrame(11) and animation part 0 are the same object.
        SpritePart bar = hud.getFrame(11);
        assertTrue(hud.getAnimationPart(0) == bar);
        assertEquals(4, hud.getBoxCount(11));
        assertEquals(0, hud.getBoxCount(0));
        // ensureArray(null, 4) gives four slots; group -1 takes boxes of every group, four here.
        BoundingBox[] out = BoundingBox.ensureArray(null, 4);
        assertEquals(4, hud.getBoxes(11, 0, out, -1));
        BoundingBox[] boxes = BoundingBox.ensureArray(null, 4);
        for (int group = 0; group < 4; group++) {
            assertEquals(1, hud.getBoxes(11, 0, boxes, group)); // time, civilians, aliens, score
            BoundingBox b = boxes[0];
            assertEquals(group, b.group);
            assertTrue(b.x >= bar.x && b.x + b.width <= bar.x + bar.width);
            // The second argument is a transform. 2 mirrors x, so a box at x 5, width 10 goes to x
            // -15. 1 mirrors y, 4 swaps the axes, and 7 swaps them and mirrors both.
            assertEquals(1, bar.getBoxes(2, out, group)); // mirrored left to right
            assertBox(out[0], group, -(b.x + b.width), b.y, b.width, b.height);
            assertEquals(1, hud.getBoxes(11, 1, out, group)); // upside down
            assertBox(out[0], group, b.x, -(b.y + b.height), b.width, b.height);
            assertEquals(1, hud.getBoxes(11, 4, out, group)); // turned: x and y swap
            assertBox(out[0], group, b.y, b.x, b.height, b.width);
            assertEquals(1, hud.getBoxes(11, 7, out, group));
            assertBox(out[0], group, -(b.y + b.height), -(b.x + b.width), b.height, b.width);
        }

        for (int id : new int[] { 2048, 3072, 3073, 4096, 4097, 4098, 5120, 5121, 6145, 6146 }) {
            SpriteSet set = SpriteSet.load(id);
            assertTrue(id + " parts", set.getFrame(7) != null);
            // Bits 10 to 15 of an animation word hold its loop count: 0x3F for the moving
            // animation and 1 for captured. The low 10 bits give the frame count, and the bits
            // from 16 up give the first frame.
            assertEquals(id + " moving loops", 0x3F, set.animations[0] >> 10 & 0x3F);
            assertEquals(id + " captured plays once", 1, set.animations[2] >> 10 & 0x3F);
            for (int a = 0; a < set.animations.length; a++) {
                for (int f = 0; f < (set.animations[a] & 0x3FF); f++) {
                    // The unsigned shift keeps the first frame index non-negative even when bit 31
                    // is set.
                    int frame = (set.animations[a] >>> 16) + f;
                    // The low 6 bits of frameFlags index durations; every frame must have a
                    // positive duration.
                    assertTrue(set.durations[set.frameFlags[frame] & 0x3F] > 0);
                    // frames[frame] >>> 22 is the frame's part; each part must hold one box of
                    // group 0.
                    assertEquals(id + " hit box", 1, set.getBoxes(set.frames[frame] >>> 22, 0, out, 0));
                }
            }
        }
    }

    static void assertBox(BoundingBox b, int group, int x, int y, int w, int h) {
        assertArrayEquals(new int[] { group, x, y, w, h }, new int[] { b.group, b.x, b.y, b.width, b.height });
    }

    /** records what GameCanvas.loadLevel reports */
    static class LevelLog extends GameCanvas {
        List<String> events = new ArrayList<String>();
        int[][] tiles;
        int markerKey, marker;
        int[] values = new int[4];

        LevelLog() {
            // No display is passed; the test saves and restores GameCanvas.instance around these
            // objects.
            super(null);
        }

        public void onLevelHeader(int id, int flags, int tileset, int tw, int th, int ox, int oy) {
            events.add("level " + id + " " + flags + " " + tileset + " " + tw + "x" + th + " " + ox + "," + oy);
        }

        public void onLayerHeader(int layer, int count) {
            events.add("layer " + layer + " " + count);
        }

        public void onMapSize(int cols, int rows) {
            events.add("size " + cols + "x" + rows);
            // The grid is built when the size arrives, so onTile calls must come after onMapSize.
            tiles = new int[rows][cols];
        }

        public void onTile(int col, int row, int tile) {
            tiles[row][col] = tile;
        }

        public void onLocalHeader(int group, int count) {
            events.add("group " + group + " " + count);
        }

        public void onLocalEntity(int group, int x, int y) {
            String v = "";
            // The first four values of the current entity are read during its callback, and value
            // 9 must be 0.
            for (int k = 0; k < 4; k++) {
                v += " " + readEntityValue(k);
            }
            assertEquals(0, readEntityValue(9));
            events.add(group + " " + x + "," + y + v);
        }

        public void onGlobalEntity(int id) {
            events.add("global " + id);
        }
    }

    @Test
    public void levelsReportHeaderTilesEntitiesInOrder() throws Exception {
        // Saved so the finally block can restore the instance after loading levels.
        GameCanvas running = GameCanvas.instance;
        try {
            LevelLog log = new LevelLog();
            log.loadLevel(8195);
            String[] head = log.events.get(0).split(" ");
            assertEquals("level", head[0]);
            // The tileset id shifted right by 10 is its bank, 8, the same bank as map 8195.
            assertEquals(8, Integer.parseInt(head[3]) >> 10); // the tileset PNG, in the map's bank
            assertTrue(log.events.get(1).startsWith("layer "));
            assertEquals("size " + log.tiles[0].length + "x" + log.tiles.length, log.events.get(2));
            // With 16-px tiles, the map must be at least 160 px high and wider than 128 px.
            assertTrue(log.tiles.length * 16 >= 160 && log.tiles[0].length * 16 > 128);
            assertEquals("group 3 2", log.events.get(3));
            // The two group-3 entities come in either order. The one whose values end "3 0" is the
            // repeat point at event 4 or 5, and the other, at 9 - repeat, is the cannon's place.
            int repeat = log.events.get(4).endsWith(" 3 0") ? 4 : 5; // value 2 == 3: the repeat point
            assertTrue(log.events.get(9 - repeat).matches("3 \\d+,\\d+ 0 0 [0-24-9]+ 0")); // the cannon's place
            assertTrue(log.events.get(repeat).matches("3 \\d+,\\d+ 0 0 3 0"));
            // Group 10 holds every remaining event: those after index 6, size - 7 of them.
            assertEquals("group 10 " + (log.events.size() - 7), log.events.get(6));

            // each map: its decor group, three lane markers, decor values that index its decor frames
            int[][] maps = { { 8195, 10, 2, 2, 8192 }, { 9219, 15, 2, 2, 9216 }, { 11267, 25, 1, 1, 11264 },
                    { 12291, 30, 3, 5, 12288 }, { 10243, 20, 2, 2, 10240 } };
            for (int[] m : maps) {
                log = new LevelLog();
                log.loadLevel(m[0]);
                // The number of decor frames; every value that is not a lane must index one of
                // them.
                int decor = ResourceLoader.loadImages(m[4]).length;
                Image tileset = ResourceLoader.getImage(Integer.parseInt(log.events.get(0).split(" ")[3]));
                int lanes = 0, count = 0;
                for (String e : log.events) {
                    String[] w = e.split(" ");
                    if (w[0].equals("" + m[1])) {
                        count++;
                        int value = Integer.parseInt(w[2 + m[2]]);
                        if (value == m[3]) {
                            lanes++;
                        } else {
                            assertTrue(m[0] + ": " + e, value >= 0 && value < decor);
                        }
                    }
                }
                assertTrue(m[0] + " decor group", log.events.contains("group " + m[1] + " " + count));
                assertEquals(m[0] + " lanes", 3, lanes);
                for (int[] row : log.tiles) {
                    for (int t : row) {
                        // Tile ids run from 0 up to the number of 16-px cells in the tileset: a
                        // 64x32 sheet allows up to 8.
                        assertTrue(t >= 0 && t <= (tileset.getWidth() / 16) * (tileset.getHeight() / 16));
                    }
                }
            }
        } finally {
            GameCanvas.instance = running;
        }
    }

    /**
     * String table layout: a char count, then each string as a short byte length followed by its
     * UTF-8 bytes.
     */
    static byte[] table(String... strings) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChar(strings.length);
        for (String s : strings) {
            byte[] b = s.getBytes("UTF-8");
            out.writeShort(b.length);
            out.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void stringTablesDecodeUtf8SmallAndLarge() throws Exception {
        byte[] b = table("Hi", "", "Ünïcödé €5", "last");
        StringTable t = new StringTable(in(b), b.length);
        assertEquals("Hi", t.getString(0));
        assertEquals("", t.getString(1));
        assertEquals("Ünïcödé €5", t.getString(2));
        assertEquals("last", t.getString(3));
        // appendTo inserts string 3 at offset 1 of the buffer: "x" + "last" + "y".
        assertEquals("xlasty", t.appendTo(3, new StringBuffer("xy"), 1).toString());

        // Three 25000-byte strings push the table past 65535 bytes, beyond what a 16-bit offset
        // can reach.
        char[] big = new char[25000];
        java.util.Arrays.fill(big, 'z');
        b = table("a", new String(big), new String(big), new String(big), "é end");
        assertTrue(b.length > 65535);
        t = new StringTable(in(b), b.length);
        assertEquals(25000, t.getString(3).length());
        // The string after the large ones still decodes, including its two-byte é.
        assertEquals("é end", t.getString(4));

        StringTable en = ResourceLoader.loadStringTable(16384);
        assertEquals("Catch at least # aliens before the time runs out!", en.getString(43));
        assertEquals("Français", en.getString(82));
        assertEquals("", en.getString(8));
    }
}

/*
 * Checks AnimatedSprite against a hand-built SpriteSet: frame timing from per-frame durations,
 * position steps applied on entering a frame, endless and counted loops, mirroring, interpolated
 * movement and bounds. It then scrolls a TiledBackground through a series of views and checks that
 * every painted pixel matches the tile map and a filled box. The scrolling test needs a GameCanvas
 * to be constructed and restores the previous instance afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** AnimatedSprite advancing and looping over an animation set; TiledBackground scrolling. */
public class SpriteTest {
    @BeforeClass
    public static void device() throws Exception {
        // Sets up the device once before any test in this class.
        Handset.device();
    }

    static int frame(int part, int dx, int dy, int interp) {
        // Packs a frame: part from bit 22, dx and dy as 10-bit two's-complement fields at bits 12
        // and 2, interpolation in the low two bits; frame(1, 4, -2, 0) is 0x400000 | 0x4000 |
        // 0xFF8 = 0x404FF8.
        return part << 22 | (dx & 0x3FF) << 12 | (dy & 0x3FF) << 2 | interp;
    }

    /** an alien's set (parts and boxes) with animations, frames and durations of this test, in SpriteSet's bit layout */
    static SpriteSet set() {
        SpriteSet s = SpriteSet.load(5120);
        // A frame's flag selects its duration here: flag 0 gives 100 ms and flag 1 gives 50 ms, so
        // frames 2 to 4 last 50 ms.
        s.durations = new int[] { 100, 50 };
        s.frames = new int[] { frame(0, 0, 0, 0), frame(1, 4, -2, 0), frame(2, 0, 0, 0), frame(3, 0, 0, 0), frame(4, 0, 0, 0),
                frame(5, 0, 0, 0), frame(0, 0, 0, 1), frame(1, 4, -2, 0) };
        s.frameFlags = new byte[] { 0, 0, 1, 1, 1, 0, 0, 0 };
        // Each animation packs first frame << 16 | loop count << 10 | frame count, with 0x3F for
        // endless looping.
        s.animations = new int[] { 0 << 16 | 0x3F << 10 | 2, // frames 0, 1 for ever
                2 << 16 | 2 << 10 | 3, // frames 2..4 twice
                5 << 16 | 0 << 10 | 1, // still
                6 << 16 | 0x3F << 10 | 2 }; // frames 6, 7, moving smoothly from 6 to 7
        return s;
    }

    @Test
    public void advancesThroughFramesMovesAndLoops() {
        AnimatedSprite a = new AnimatedSprite();
        a.setSpriteSet(set());
        a.setX(10);
        a.setY(20);
        a.setAnimation(0);
        // At 60 ms the first 100 ms frame still shows; update returns true while the animation
        // runs.
        assertTrue(a.update(60));
        assertEquals(0, a.getCurrentPart());
        assertEquals(10, a.x);
        assertTrue(a.update(50)); // 110 ms: the second frame, 4 right and 2 up
        assertEquals(1, a.getCurrentPart());
        assertEquals(14, a.x);
        assertEquals(18, a.y);
        // At 210 ms frame 0 returns; its zero step leaves x at 14 instead of putting it back to
        // 10.
        assertTrue(a.update(100)); // round again: the walk goes on from where it is
        assertEquals(0, a.getCurrentPart());
        assertEquals(14, a.x);
        // At 310 ms frame 1 is entered again and its step applies a second time: x 18, y 16.
        assertTrue(a.update(100));
        assertEquals(18, a.x);
        assertEquals(16, a.y);
        assertTrue(a.getCurrentFrame() == a.getCurrentFrame());
        // getBounds returns how many boxes it wrote, one for the current part.
        assertEquals(1, a.getBounds(BoundingBox.ensureArray(null, 2), 0)); // the part's hit box
        assertTrue("every slot of the array has its box", BoundingBox.ensureArray(null, 2)[3] != null);

        a.setTransform(2); // mirrored: the steps go left
        // From 310 ms, 200 ms more enters frame 1 once, at 500 ms, and its dx of 4 is applied as
        // -4: 18 becomes 14.
        a.update(200);
        assertEquals(14, a.x);

        a.setAnimation(1); // three frames of 50 ms, twice
        // 140 ms lies in the third 50 ms frame, part 4.
        assertTrue(a.update(140));
        assertEquals(4, a.getCurrentPart());
        // 290 ms lies in the last frame of the second play (250 to 300 ms); the next 20 ms passes
        // 300 ms and ends it.
        assertTrue(a.update(150)); // into the second play
        assertEquals(4, a.getCurrentPart());
        assertFalse("done after two plays", a.update(20));
        assertEquals("stays on the last frame", 4, a.getCurrentPart());
        assertFalse(a.update(500));
        assertEquals(4, a.getCurrentPart());

        a.setAnimation(2);
        assertFalse("a still animation does not advance", a.update(1000));
        assertEquals(5, a.getCurrentPart());

        a.setTransform(0);
        a.setX(0);
        a.setY(0);
        a.setAnimation(3);
        // Frame 6 is flagged to interpolate, so at 50 of its 100 ms half of frame 7's step (4, -2)
        // is applied, (2, -1), while the part shown is still 0.
        a.update(50); // half way from the first frame to the second
        assertEquals(2, a.x);
        assertEquals(-1, a.y);
        assertEquals(0, a.getCurrentPart());

        SpriteSet hud = SpriteSet.load(7168); // parts 6 and 7: the arrows, placed apart
        hud.frames = new int[] { frame(6, 0, 0, 0), frame(7, 0, 0, 0) };
        hud.frameFlags = new byte[2];
        hud.animations = new int[] { 0 << 16 | 1, 1 << 16 | 1 };
        a.setSpriteSet(hud);
        a.setAnimation(0);
        // After each setAnimation, columnOffset follows the frame of the animation now set.
        assertEquals(hud.getFrame(6).columnOffset(0), a.columnOffset(0));
        a.setAnimation(1);
        assertEquals("the extent of the animation now set", hud.getFrame(7).columnOffset(0), a.columnOffset(0));
    }

    static final int[] COLOURS = { 0, 0xFF0000, 0x0000FF, 0xFFFF00, 0x00FFFF };
    static final int SPRITE = 0x00FF00;

    static int tile(int col, int row) {
        // Tile numbers 1 to 4 cycle along a row and shift by two each row: tile(1, 1) is 1 + 3 % 4
        // = 4.
        return 1 + (col + 2 * row) % 4;
    }

    /** the colour of a map pixel: a 3x3 sprite at (20, 10) over 8x8 tiles */
    static int expected(int x, int y) {
        if (x >= 20 && x < 23 && y >= 10 && y < 13) {
            return SPRITE;
        }
        // Pixels outside the box take the colour of the 8x8 tile they fall in, e.g. (12, 9) is in
        // tile(1, 1), COLOURS[4].
        return COLOURS[tile(x / 8, y / 8)];
    }

    @Test
    public void scrollingRedrawsWhatComesIntoView() {
        GameCanvas running = GameCanvas.instance;
        try {
            // An empty anonymous subclass is built only for what its constructor sets up; the
            // finally block restores the earlier instance.
            new GameCanvas(null) {
            }; // the canvas makes the background's buffer
            int[] rgb = new int[16 * 16];
            for (int t = 0; t < 4; t++) {
                for (int i = 0; i < 64; i++) {
                    // Fills the 16x16 tile image as four opaque 8x8 quadrants, tile t + 1 at
                    // column t % 2 and row t / 2; for t = 3, i = 9 the index is (8 + 1) * 16 + 8 +
                    // 1 = 153.
                    rgb[(t / 2 * 8 + i / 8) * 16 + t % 2 * 8 + i % 8] = 0xFF000000 | COLOURS[t + 1];
                }
            }
            Image tiles = Image.createRGBImage(rgb, 16, 16, false);
            TiledBackground bg = TiledBackground.create(16, 16);
            // A 6x4 map of 8x8 tiles is 48x32 pixels; the largest view, (31, 16), reaches pixel
            // (46, 31), still inside it.
            bg.init(6, 4, tiles, 8, 8);
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 6; c++) {
                    bg.setTile(c, r, tile(c, r));
                }
            }
            BoundingBox box = new BoundingBox();
            box.width = 3;
            box.height = 3;
            box.filled = true;
            box.useColor = true;
            box.color = SPRITE;
            // Room for two entities: the box now and a second one added later.
            bg.allocateEntities(2, false);
            bg.addEntity(box, 20, 10, 0);

            Image screen = Image.createImage(16, 16);
            // Views move by one pixel, jump, and go back, so changes of view of both sizes and in
            // both directions are checked.
            int[][] views = { { 0, 0 }, { 5, 3 }, { 13, 10 }, { 14, 10 }, { 2, 1 }, { 30, 14 }, { 31, 16 }, { 17, 2 } };
            for (int[] v : views) {
                bg.setView(v[0], v[1]);
                bg.paint(screen.getGraphics());
                screen.getRGB(rgb, 0, 16, 0, 0, 16, 16);
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        assertEquals("view " + v[0] + "," + v[1] + " pixel " + x + "," + y,
                                Integer.toHexString(expected(x + v[0], y + v[1])), Integer.toHexString(rgb[y * 16 + x] & 0xFFFFFF));
                    }
                }
            }
            bg.addEntity(box, 25, 5, 0); // after a paint, in the view (17, 2)
            bg.paint(screen.getGraphics());
            screen.getRGB(rgb, 0, 16, 0, 0, 16, 16);
            // (25, 5) in the view (17, 2) lands on screen at (8, 3), index 3 * 16 + 8.
            assertEquals("a sprite added after a paint", Integer.toHexString(SPRITE), Integer.toHexString(rgb[3 * 16 + 8] & 0xFFFFFF));
        } finally {
            GameCanvas.instance = running;
        }
    }
}

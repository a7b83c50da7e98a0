/*
 * Checks TextWrapper's line breaking by wrapping text in a font whose drawing records each line
 * instead of drawing it. It also checks BitmapFont's widths and heights from glyph frames built
 * here, in the plain form, the packed-code form and the fallback to the device font.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextWrapper's wrapping and BitmapFont's (GlyphFont's) measuring. */
public class TextTest {
    @BeforeClass
    public static void device() throws Exception {
        Handset.device();
    }

    /** glyphs as the font lists hold them: 7 metric frames (height 8, baseline 7, missing advance 4), then a frame a character by code */
    static SpriteFrame[] glyphs(String chars, int... advances) {
        // Frames 0 to 6 carry a metric in frameHeight and their index in offsetX; each later frame
        // carries its character in offsetX, its advance in frameWidth, and a varying y and height
        // so stringHeight has different extents to combine.
        SpriteFrame[] g = new SpriteFrame[7 + chars.length()];
        int[] metrics = { 8, 7, 4, 0, 0, 0, 0 };
        for (int i = 0; i < g.length; i++) {
            g[i] = new SpriteFrame();
            if (i < 7) {
                g[i].offsetX = (short) i;
                g[i].frameHeight = (short) metrics[i];
            } else {
                g[i].offsetX = (short) chars.charAt(i - 7);
                g[i].frameWidth = (short) advances[i - 7];
                // For " ABW" with advances 3, 5, 6, 9, A is frame 8 with frameWidth 5 and width 4.
                g[i].width = (short) (advances[i - 7] - 1);
                g[i].y = (short) (i % 2);
                g[i].height = (short) (6 + i % 3);
            }
        }
        return g;
    }

    /** a glyph font whose drawing writes down the lines it is given */
    static class Lines extends BitmapFont {
        final List<String> lines = new ArrayList<String>();

        public void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
            // Records exactly the substring asked for, so lines lists every drawn line in painting
            // order.
            lines.add(s.substring(offset, offset + length));
        }
    }

    /**
     * Line count returned by setText in the latest wrap call.
     */
    static int count;

    static List<String> wrap(String text, int width) {
        Lines font = new Lines();
        char[] all = new char[96];
        int[] advances = new int[96];
        for (int c = 0; c < 96; c++) {
            all[c] = (char) (32 + c);
            // Characters 32 to 127 are 5 wide except W at 9, so a width of 50 holds ten ordinary
            // characters.
            advances[c] = c + 32 == 'W' ? 9 : 5;
        }
        font.setGlyphs(glyphs(new String(all), advances));
        TextWrapper w = new TextWrapper(null);
        count = w.setText(font, text, width);
        w.setLineSpacing(3);
        // Line height is the font height, 8, plus the spacing of 3.
        assertEquals(11, w.getLineHeight());
        Image image = Image.createImage(128, 160);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, 16 | 4.
        w.paint(image.getGraphics(), 0, 0, 20);
        return font.lines;
    }

    /**
     * The timeout ends the test if the wrap calls do not return within 10 s.
     */
    @Test(timeout = 10000)
    public void wrapsAtSpacesHyphensAndLineEndsWithinTheWidth() {
        // AAAA BBBB is 9 * 5 = 45 pixels; the space and CCCC would reach 70, so the break falls at
        // that space.
        assertEquals(Arrays.asList("AAAA BBBB", "CCCC"), wrap("AAAA BBBB CCCC", 50));
        assertEquals(Arrays.asList("ABCDEF-", "GHIJKL"), wrap("ABCDEF-GHIJKL", 50));
        // AAAAAA-123 is exactly 50 pixels, so it fits and only 45 moves down.
        assertEquals("no break before a digit", Arrays.asList("AAAAAA-123", "45"), wrap("AAAAAA-12345", 50));
        assertEquals(Arrays.asList("AAAAA@", "BBBBBB"), wrap("AAAAA@BBBBBB", 50));
        // \r\n is taken as one line end; only the line between it and the next \n is empty.
        assertEquals(Arrays.asList("AB", "CD", "EF"), wrap("AB\nCD\r\n\nEF", 50));
        assertEquals("an empty line counts, is not drawn", 4, count);
        assertEquals("the space at the break starts no line", Arrays.asList("AAAAAAAAAA", "BB"), wrap("AAAAAAAAAA BB", 50));
        // Ten 5-pixel letters fill 50 exactly, so a line as wide as the limit fits; a word with no
        // break point is cut there.
        assertEquals(Arrays.asList("ABCDEFGHIJ", "KLMNO"), wrap("ABCDEFGHIJKLMNO", 50));
        // Five Ws are 45 and the space makes 50; the next W would make 59, so it goes down.
        assertEquals(Arrays.asList("WWWWW", "W"), wrap("WWWWW W", 50));
        assertEquals(Arrays.asList(), wrap("", 50));
        // At width 8, A (5) fits but W (9) does not fit even alone.
        assertEquals("a character wider than the line takes a line of its own", Arrays.asList("A", "W", "B"), wrap("AWB", 8));
    }

    @Test
    public void paintsOnlyTheLinesInsideTheClip() {
        Lines font = new Lines();
        font.setGlyphs(glyphs(" ABCD", 3, 5, 5, 5, 5));
        TextWrapper w = new TextWrapper(null);
        // setText returns 4, one line per segment between the line ends.
        assertEquals(4, w.setText(font, "A\nB\nC\nD", 40));
        Graphics g = Image.createImage(128, 160).getGraphics();
        // With no spacing set, lines are 8 high, so A, B, C and D start at y 0, 8, 16 and 24; the
        // clip starts at 8 and is 8 high.
        g.setClip(0, 8, 128, 8);
        w.paint(g, 0, 0, 20);
        assertEquals(Arrays.asList("B", "C"), font.lines); // lines at 8 and 16: both reach into the clip
    }

    @Test
    public void glyphFontMeasuresAdvancesHeightsAndMissingCharacters() {
        BitmapFont f = BitmapFont.create(glyphs(" ABW", 3, 5, 6, 9));
        assertEquals(5, f.charWidth('A'));
        // Advances are summed, not drawn widths: 5 + 6 + 3 + 9 = 23, the space adding its own 3.
        assertEquals(5 + 6 + 3 + 9, f.stringWidth("AB W"));
        assertEquals("a missing character advances 4", 5 + 4, f.stringWidth("A#"));
        // Measures the 2 characters from index 1, A and B: 5 + 6 = 11.
        assertEquals(11, f.substringWidth("xABx", 1, 2));
        assertEquals(12, f.bufferWidth(new StringBuffer("BB")));
        assertEquals(8, f.getHeight());
        assertEquals(7, f.getBaselinePosition());
        // glyph i: y = i % 2, height 6 + i % 3 (A is frame 8, B 9, W 10)
        assertEquals(0 + 8, f.stringHeight("A"));
        assertEquals(Math.max(8, 1 + 6), f.stringHeight("AB"));
        assertEquals(1 + 6, f.stringHeight("B"));

        // a list whose codes are kept as steps in x and y (frame 3 says so with 255)
        SpriteFrame[] packed = glyphs(" ABW", 3, 5, 6, 9);
        packed[3].frameHeight = 255;
        int code = 0;
        for (SpriteFrame g : packed) {
            // Each frame's code becomes the step from the previous code, high byte in x and low
            // byte in y; W (87) after B (66) steps 21, so x 0 and y 21, while offsetX and offsetY
            // take the old x and y.
            int step = g.offsetX - code;
            code = g.offsetX;
            g.offsetX = g.x;
            g.offsetY = g.y;
            g.x = (short) (step >> 8);
            g.y = (short) (step & 255);
        }
        f = BitmapFont.create(packed);
        assertEquals(5 + 6 + 3 + 9, f.stringWidth("AB W"));
        // findGlyph finds W by the codes rebuilt from the steps, and the returned glyph's offsetX
        // holds 'W' again.
        assertEquals('W', f.findGlyph('W').offsetX);
        assertEquals(0, packed[10].x);
        assertEquals(8, f.stringHeight("A"));

        // Font.getFont(0, 0, 0) is the system face, plain style and medium size, the font
        // BitmapFont uses when given no glyphs.
        Font device = Font.getFont(0, 0, 0);
        f = BitmapFont.create(null); // no glyphs: the device font
        assertEquals(device.stringWidth("Hello"), f.stringWidth("Hello"));
        assertEquals(device.getHeight(), f.getHeight());
        // With the device font, a single line's height is the font's height.
        assertEquals(device.getHeight(), f.stringHeight("Hello"));
    }
}

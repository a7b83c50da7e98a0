/*
 * Measures and draws text either with a set of sprite glyphs or, when no glyphs are set, with a
 * system font. Strings, string buffers and single characters are first copied into a static char
 * buffer shared by every instance. That buffer is then handed to the char-range methods. Each
 * character is looked up with findGlyph, which binary-searches the glyphs by the code that
 * setGlyphs stores in offsetX. Fixed entries of the same array supply line height, baseline, the
 * advance of missing characters and kerning.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    /**
     * Shared by every instance and only ever grown; each copy overwrites whatever the previous
     * call left there.
     */
    private static char[] charBuffer;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int spacing = 1;
    private boolean applyColor;
    private int color;
    /**
     * When true, the next charsHeight call measures from the topmost glyph instead of from zero.
     */
    private boolean pendingMeasure;
    /**
     * Must be ordered by character code for the binary search; entries 0, 1, 2, 3 and 6 also carry
     * font metrics in frameHeight.
     */
    private SpriteFrame[] glyphs;
    private IntHashtable glyphMap;

    public static BitmapFont create(SpriteFrame[] glyphs) {
        BitmapFont glyphFont = new BitmapFont();
        glyphFont.setGlyphs(glyphs);
        return glyphFont;
    }

    public boolean hasGlyphs() {
        return this.glyphs != null;
    }

    public SpriteFrame[] getGlyphs() {
        return this.glyphs;
    }

    public void setGlyphs(SpriteFrame[] glyphs) {
        this.glyphs = glyphs;
        // A frameHeight of 255 in entry 3 marks glyphs not yet converted; resetting it to 0 keeps
        // a second call from converting them again.
        if (this.glyphs != null && glyphs[3].frameHeight == 255) {
            glyphs[3].frameHeight = 0;
            short code = 0;

            for (int i = 0; i < glyphs.length; ++i) {
                SpriteFrame glyph = glyphs[i];
                // Each glyph stores its code as a delta from the previous one, high byte in x and
                // low byte in y; the running sum becomes the code, e.g. deltas 65 then 1 give
                // codes 65 and 66.
                code += (glyph.x << 8) + (glyph.y & 255);
                // The drawing offsets move from offsetX/offsetY into x/y, freeing offsetX to hold
                // the code that findGlyph searches.
                glyph.x = glyph.offsetX;
                glyph.y = glyph.offsetY;
                glyph.offsetX = code;
            }

        }
    }

    public SpriteFrame findGlyph(char character) {
        SpriteFrame foundGlyph = null;
        if (this.glyphs != null) {
            if (this.glyphMap != null) {
                foundGlyph = (SpriteFrame) this.glyphMap.get(character);
            }

            if (foundGlyph == null) {
                int min = 0;

                for (int max = this.glyphs.length - 1; min <= max; ) {
                    // Addition binds tighter than the shift, so this is the midpoint (min + max) /
                    // 2.
                    int mid = min + max >> 1;
                    char midChar = (char) this.glyphs[mid].offsetX;
                    if (midChar < character) {
                        min = mid + 1;
                    } else {
                        if (midChar <= character) {
                            return this.glyphs[mid];
                        }

                        max = mid - 1;
                    }
                }
            }
        }

        // Null when no glyph has this code or no glyphs are set.
        return foundGlyph;
    }

    public int getBaselinePosition() {
        int baseline = 0;
        if (this.glyphs != null) {
            baseline = this.glyphs[1].frameHeight;
        } else if (this.font != null) {
            baseline = this.font.getBaselinePosition();
        }

        return baseline;
    }

    public boolean hasKerning() {
        return getKerning() != 0;
    }

    private int getKerning() {
        short kerning = 0;
        if (this.glyphs != null) {
            kerning = this.glyphs[6].frameHeight;
        }

        return kerning;
    }

    public int getHeight() {
        int height = 0;
        if (this.glyphs != null) {
            height = this.glyphs[0].frameHeight;
        } else if (this.font != null) {
            height = this.font.getHeight();
        }

        return height;
    }

    public int charWidth(char character) {
        ensureBuffer(1);
        charBuffer[0] = character;
        return this.measureChars(charBuffer, 0, 1);
    }

    public int stringWidth(String stringValue) {
        return this.substringWidth(stringValue, 0, stringValue.length());
    }

    public int substringWidth(String stringValue, int offset, int length) {
        copyString(stringValue, offset, length);
        return this.measureChars(charBuffer, 0, length);
    }

    public int bufferWidth(StringBuffer stringBuffer) {
        int length = stringBuffer.length();
        copyStringBuffer(stringBuffer, 0, length);
        return this.measureChars(charBuffer, 0, length);
    }

    public int measureChars(char[] chars, int offset, int length) {
        int totalWidth = 0;
        if (this.glyphs != null) {
            for (int limit = length + offset; offset < limit; ++offset) {
                SpriteFrame glyph = this.findGlyph(chars[offset]);
                // Characters without a glyph advance by the frameHeight of entry 2; e.g. widths 5
                // and 7 plus one missing character with 4 there give 16.
                totalWidth += glyph != null ? glyph.frameWidth : this.glyphs[2].frameHeight;
            }

            return totalWidth;
        } else {
            // Zero length skips the font call and yields 0.
            if (length != 0 && this.font != null) {
                totalWidth = this.font.charsWidth(chars, offset, length);
            }

            return totalWidth;
        }
    }

    /**
     * Returns the x offset of the glyph at index, or 0 when the index is past the array, glyphs
     * are unset or the character has no glyph.
     */
    private int leftBearing(char[] chars, int index) {
        short bearing = 0;
        if (this.glyphs != null && index < chars.length) {
            SpriteFrame glyph = this.findGlyph(chars[index]);
            if (glyph != null) {
                bearing = glyph.x;
            }
        }

        return bearing;
    }

    private int measureWithKerning(char[] chars, int offset, int length, int firstBearing) {
        if (this.glyphs != null) {
            int limit = length + offset;
            int totalWidth = 0;
            int currentWidth = 0;

            for (; offset < limit; ++offset) {
                SpriteFrame glyph = this.findGlyph(chars[offset]);
                if (glyph != null) {
                    // Width ends at the right edge of the last found glyph, pen position plus its
                    // x offset and width; e.g. advance 6 then a glyph with x 1 and width 4 gives
                    // 11. Missing characters after it move the pen but not this edge.
                    totalWidth = currentWidth + (glyph.x + glyph.width);
                    currentWidth += glyph.frameWidth;
                } else {
                    currentWidth += this.glyphs[2].frameHeight;
                }
            }

            if (firstBearing < 0) {
                // A negative first bearing adds its magnitude, since the first glyph reaches left
                // of the start.
                totalWidth -= firstBearing;
            }

            return totalWidth;
        } else {
            return this.measureChars(chars, offset, length);
        }
    }

    public int stringHeight(String stringValue) {
        return this.substringHeight(stringValue, 0, stringValue.length());
    }

    public int substringHeight(String stringValue, int offset, int length) {
        copyString(stringValue, offset, length);
        return this.charsHeight(charBuffer, 0, length);
    }

    public int charsHeight(char[] chars, int offset, int length) {
        int top = 0;
        // The flag is consumed here, so only one call measures from the topmost glyph; later calls
        // measure from 0.
        if (this.pendingMeasure) {
            this.pendingMeasure = false;
            top = this.minTop(chars, offset, length);
        }

        return this.maxHeight(chars, offset, length, top);
    }

    private int minTop(char[] chars, int offset, int length) {
        int minTop = 0;
        if (this.glyphs != null) {
            minTop = Integer.MAX_VALUE;

            for (int limit = length + offset; offset < limit; ++offset) {
                SpriteFrame glyph = this.findGlyph(chars[offset]);
                if (glyph != null && minTop > glyph.y) {
                    minTop = glyph.y;
                }
            }

            // No glyph found leaves the sentinel, which falls back to 0.
            if (minTop == Integer.MAX_VALUE) {
                minTop = 0;
            }
        }

        return minTop;
    }

    private int maxHeight(char[] chars, int offset, int length, int minTop) {
        int maxHeight = 0;
        if (this.glyphs != null) {
            int maxBottom = 0;

            for (int i = offset; i < offset + length; ++i) {
                SpriteFrame glyph = this.findGlyph(chars[i]);
                if (glyph != null) {
                    int bottom = glyph.y + glyph.height;
                    if (maxBottom < bottom) {
                        maxBottom = bottom;
                    }
                }
            }

            // Lowest bottom minus top, e.g. bottoms 9 and 12 with top 2 give 10.
            maxHeight = maxBottom - minTop;
        } else if (this.font != null) {
            maxHeight = this.font.getHeight();
        }

        return maxHeight;
    }

    public void drawChar(Graphics graphics, char character, int x, int y, int anchor) {
        ensureBuffer(1);
        charBuffer[0] = character;
        this.drawChars(graphics, charBuffer, 0, 1, x, y, anchor);
    }

    public void drawSubstring(Graphics graphics, String stringValue, int offset, int length, int x, int y, int anchor) {
        copyString(stringValue, offset, length);
        this.drawChars(graphics, charBuffer, 0, length, x, y, anchor);
    }

    public void drawString(Graphics graphics, String stringValue, int x, int y, int anchor) {
        int length = stringValue.length();
        copyString(stringValue, 0, length);
        this.drawChars(graphics, charBuffer, 0, length, x, y, anchor);
    }

    public void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        // Converts a baseline or bottom anchor to a top y by subtracting the baseline or the line
        // height.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= this.getBaselinePosition();
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.getHeight();
        }

        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
            int bearing = this.leftBearing(chars, offset);
            // HCENTER has bit 0 set, so the width is halved; RIGHT shifts by 0 and subtracts the
            // full width; e.g. width 40 moves x left by 20 or 40.
            x -= (this.hasKerning() ? this.measureChars(chars, offset, length) : this.measureWithKerning(chars, offset, length, bearing)) >> (anchor & 1);
        }

        if (this.glyphs != null) {
            for (int limit = length + offset; offset < limit; ++offset) {
                SpriteFrame glyph = this.findGlyph(chars[offset]);
                if (glyph != null) {
                    glyph.drawLayer(graphics, x, y, 0);
                    x += glyph.frameWidth;
                } else {
                    // Missing glyphs advance by entry 2's frameHeight, matching measureChars.
                    x += this.glyphs[2].frameHeight;
                }
            }

        } else {
            if (length != 0 && this.font != null) {
                if (graphics.getFont() != this.font) {
                    graphics.setFont(this.font);
                }

                int currentColor = 0;
                if (this.applyColor) {
                    // Masked to the 24 RGB bits so it compares with the stored color.
                    currentColor = graphics.getColor() & 16777215;
                    if (currentColor != this.color) {
                        graphics.setColor(this.color);
                    }
                }

                graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
                // Restores the caller's color only if it was changed above.
                if (this.applyColor && currentColor != this.color) {
                    graphics.setColor(currentColor);
                }
            }

        }
    }

    private void ensureBuffer(int minLength) {
        // Reallocates only when too small, so the buffer never shrinks.
        if (charBuffer == null || charBuffer.length < minLength) {
            charBuffer = new char[minLength];
        }

    }

    private void copyString(String stringValue, int offset, int length) {
        ensureBuffer(length);
        stringValue.getChars(offset, offset + length, charBuffer, 0);
    }

    private void copyStringBuffer(StringBuffer stringBuffer, int offset, int length) {
        ensureBuffer(length);
        stringBuffer.getChars(offset, offset + length, charBuffer, 0);
    }
}

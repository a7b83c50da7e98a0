/*
 * Describes one rectangular region of a shared image: where it is drawn, where it sits in the
 * image, and its collision box. It computes offsets and bounds under flip bits, where 2 mirrors
 * horizontally, 1 vertically and 4 swaps the axes, and draws through Graphics.drawRegion. Static
 * helpers flip row-major pixel buffers in place. loadImages attaches one loaded image to a whole
 * frame array, and resolveComposites replaces frames with their copies.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends BaseLayer implements Runnable
{
    final static short[] FLIP_TABLE;
    private static int randomSeed;
    public short x;
    public short y;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short frameWidth;
    public short frameHeight;
    /**
     * Nonzero marks an elliptic box, which getBounds reports as type 4 instead of 3.
     */
    public byte elliptic;
    /**
     * Top-left of this frame's region inside the shared image.
     */
    short srcX;
    short srcY;
    Image image;
    
    void copyTo(final SpriteFrame spriteFrame) {
        spriteFrame.x = this.x;
        spriteFrame.y = this.y;
        spriteFrame.width = this.width;
        spriteFrame.height = this.height;
        spriteFrame.offsetX = this.offsetX;
        spriteFrame.offsetY = this.offsetY;
        spriteFrame.frameWidth = this.frameWidth;
        spriteFrame.frameHeight = this.frameHeight;
        spriteFrame.elliptic = this.elliptic;
    }
    
    public int columnOffset(final int flip) {
        // Mirroring puts the region on the other side of the origin. Example: x 3, width 10 and
        // flip 2 give -13, covering -13 to -3.
        return (flip & 0x2) == 0x0 ? this.x : (-(this.x + this.width));
    }
    
    public int rowOffset(final int flip) {
        return (flip & 0x1) == 0x0 ? this.y : (-(this.y + this.height));
    }
    
    public int columnSpan(final int flip) {
        return this.width;
    }
    
    public int rowSpan(final int flip) {
        return this.height;
    }
    
    /**
     * Fills the collision box relative to the frame under the flip, then shifts it by dx and dy;
     * bit 4 also swaps the box's width and height. Example: x 2, offsetX 1, frameWidth 5 and flip
     * 2 give -8, covering -8 to -3, the mirror of 3 to 8. Returns whether the box has area.
     */
    public boolean getBounds(final BoundingBox boundingBox, final int dx, final int dy, final int flip) {
        if (flip == 0) {
            boundingBox.x = this.x + this.offsetX;
            boundingBox.y = this.y + this.offsetY;
            boundingBox.width = this.frameWidth;
            boundingBox.height = this.frameHeight;
        }
        else if ((flip & 0x4) == 0x0) {
            boundingBox.x = (((flip & 0x2) == 0x0) ? (this.x + this.offsetX) : (-(this.x + this.offsetX + this.frameWidth)));
            boundingBox.y = (((flip & 0x1) == 0x0) ? (this.y + this.offsetY) : (-(this.y + this.offsetY + this.frameHeight)));
            boundingBox.width = this.frameWidth;
            boundingBox.height = this.frameHeight;
        }
        else {
            boundingBox.x = (((flip & 0x1) == 0x0) ? (this.y + this.offsetY) : (-(this.y + this.offsetY + this.frameHeight)));
            boundingBox.y = (((flip & 0x2) == 0x0) ? (this.x + this.offsetX) : (-(this.x + this.offsetX + this.frameWidth)));
            boundingBox.width = this.frameHeight;
            boundingBox.height = this.frameWidth;
        }
        boundingBox.group = -1;
        boundingBox.type = ((this.elliptic == 0) ? 3 : 4);
        boundingBox.x += dx;
        boundingBox.y += dy;
        return this.frameWidth > 0 && this.frameHeight > 0;
    }
    
    public int getBoxes(final int flip, final BoundingBox[] out, final int group) {
        // Yields at most one box; out[0] is filled only if out has room, but the count is returned
        // either way.
        final int count = (this.frameWidth > 0 && this.frameHeight > 0) ? 1 : 0;
        if (count == 1 && out.length >= 1) {
            this.getBounds(out[0], 0, 0, flip);
        }
        return count;
    }
    
    public int getBoxCount() {
        return (this.frameWidth > 0 && this.frameHeight > 0) ? 1 : 0;
    }
    
    // Applies a flip transform to pixel data of the given width and height
    static void transform(final int[] pixels, final int width, final int height, final int flip) {
        // Reversing the whole row-major buffer equals mirroring both axes, so flip 3 needs a
        // single pass.
        if (flip == 3) {
            reverse(pixels, width, height);
        }
        else {
            // Bit 2 reverses each row left to right, and bit 1 swaps rows top to bottom.
            if ((flip & 0x2) != 0x0) {
                mirrorRows(pixels, width, height);
            }
            if ((flip & 0x1) != 0x0) {
                mirrorColumns(pixels, width, height);
            }
        }
    }
    
    static void reverse(final int[] pixels, final int width, final int height) {
        int end = pixels.length - 1;
        int start = 0;
        while (start < end) {
            final int swap = pixels[start];
            pixels[start] = pixels[end];
            pixels[end] = swap;
            ++start;
            --end;
        }
    }
    
    static void mirrorRows(final int[] pixels, final int width, final int height) {
        int rowStart = 0;
        for (int i = 0; i < height; ++i) {
            int left = rowStart;
            int right = rowStart + width - 1;
            // With an odd width the middle pixel stays put, so width 5 swaps two pairs.
            for (int half = width >>> 1, k = 0; k < half; ++k) {
                final int swap = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = swap;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }
    
    static void mirrorColumns(final int[] pixels, final int width, final int height) {
        for (int i = 0; i < width; ++i) {
            int top = i;
            // bottom starts in the same column of the last row; each step moves top down one row
            // and bottom up one.
            int bottom = top + width * (height - 1);
            for (int half = height >>> 1, k = 0; k < half; ++k) {
                final int swap = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = swap;
                top += width;
                bottom -= width;
            }
        }
    }
    
    /**
     * Same steps as the int version, for byte pixel data.
     */
    static void transform(final byte[] pixels, final int width, final int height, final int flip) {
        if (flip == 3) {
            reverse(pixels, width, height);
        }
        else {
            if ((flip & 0x2) != 0x0) {
                mirrorRows(pixels, width, height);
            }
            if ((flip & 0x1) != 0x0) {
                mirrorColumns(pixels, width, height);
            }
        }
    }
    
    static void reverse(final byte[] pixels, final int width, final int height) {
        int end = pixels.length - 1;
        int start = 0;
        while (start < end) {
            final byte swap = pixels[start];
            pixels[start] = pixels[end];
            pixels[end] = swap;
            ++start;
            --end;
        }
    }
    
    static void mirrorRows(final byte[] pixels, final int width, final int height) {
        int rowStart = 0;
        for (int i = 0; i < height; ++i) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int half = width >>> 1, k = 0; k < half; ++k) {
                final byte swap = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = swap;
                ++left;
                --right;
            }
            rowStart += width;
        }
    }
    
    public void drawLayer(final Graphics g, int x, int y, final int flip) {
        // Same mirrored offsets as columnOffset and rowOffset.
        x += (((flip & 0x2) == 0x0) ? this.x : (-(this.x + this.width)));
        y += (((flip & 0x1) == 0x0) ? this.y : (-(this.y + this.height)));
        if (this.width > 0 && this.height > 0) {
            // flip is passed straight as the MIDP transform: 2 is TRANS_MIRROR, 1 is
            // TRANS_MIRROR_ROT180 (a vertical flip) and 3 is TRANS_ROT180, matching the offsets
            // above.
            g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, flip, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    static void mirrorColumns(final byte[] pixels, final int width, final int height) {
        for (int i = 0; i < width; ++i) {
            int top = i;
            int bottom = top + width * (height - 1);
            for (int half = height >>> 1, k = 0; k < half; ++k) {
                final byte swap = pixels[top];
                pixels[top] = pixels[bottom];
                pixels[bottom] = swap;
                top += width;
                bottom -= width;
            }
        }
    }
    
    static void loadImages(final SpriteFrame[] frames, final int imageId, final byte[] palette, final DataInputStream fallback) {
        // One image is loaded and shared by every frame in the array.
        final Image image = ResourceLoader.loadImage(imageId, palette);
        for (int i = 0; i < frames.length; ++i) {
            frames[i].image = image;
        }
    }
    
    /**
     * Reads at least ten values in this order. values[8] packs the elliptic flag in its sign bit
     * and frameWidth in its low 15 bits. Example: 0x8010 as a short gives frameWidth 16 and
     * elliptic -1, because the sign-extended value shifted by 15 leaves all ones after the byte
     * cast.
     */
    void readFrom(final short[] values) {
        this.x = values[0];
        this.y = values[1];
        this.srcX = values[2];
        this.srcY = values[3];
        this.width = values[4];
        this.height = values[5];
        this.offsetX = values[6];
        this.offsetY = values[7];
        this.frameWidth = (short)(values[8] & Short.MAX_VALUE);
        this.frameHeight = values[9];
        this.elliptic = (byte)(values[8] >>> 15);
    }
    
    public void setAlpha(final int alpha) {
    }
    
    public SpriteFrame copy() {
        ResourceLoader.noop();
        // Wraps this frame in an AlphaSprite built from it.
        return new AlphaSprite(this);
    }
    
    public boolean isComposite() {
        return false;
    }
    
    public static void resolveComposites(final SpriteFrame[] frames) {
        if (frames.length <= 0) {
            return;
        }
        // Only the first element is checked: if it is already composite, the array is left as is;
        // otherwise every element is replaced by its copy.
        if (frames[0].isComposite()) {
            return;
        }
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = frames[i].copy();
        }
    }
    
    static {
        FLIP_TABLE = new short[] { 0, 16384, 8192, 24576 };
        SpriteFrame.randomSeed = 55524;
    }
    
    public void run() {
        // Running this ends the MIDlet through the canvas's midlet.
        GameCanvas.instance.midlet.notifyDestroyed();
    }
    
    SpriteFrame() {
    }
}

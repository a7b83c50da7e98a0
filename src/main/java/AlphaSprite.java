/*
 * Holds one frame as an ARGB pixel array so it can be drawn with its own alpha and flip. drawLayer
 * hands off to drawAt, which re-lays out the buffer only when the flip changes and re-applies
 * alpha only when it changes, so repeated draws with the same settings reuse the prepared pixels.
 * Frames with partial transparency keep their source alpha in a byte mask. Other frames become
 * opaque pixels plus a magenta marker for the transparent ones.
 */
import javax.microedition.lcdui.Graphics;

class AlphaSprite extends SpriteFrame {
    /**
     * -1 means full opacity (255), because setAlpha keeps only the low eight bits.
     */
    private byte alpha = -1;
    /**
     * Alpha currently baked into pixels; 0 means the source alpha has not been normalized yet.
     */
    private byte appliedAlpha;
    private byte transform;
    private int[] pixels;
    private byte[] alphaMask;

    AlphaSprite(SpriteFrame source) {
        source.copyTo(this);
        initPixels(source);
    }

    private AlphaSprite() {}

    private void initPixels(SpriteFrame source) {
        ResourceLoader.noop();
        pixels = new int[width * height];
        GameCanvas.getRGB(source.image, pixels, 0, width, source.srcX, source.srcY, width, height);
    }

    private void applyAlpha() {
        int a = 0xFF & alpha;
        if (a == 0) {
            return;
        }

        if (appliedAlpha == 0) {
            if (a == 255) {
                return;
            }
            extractAlpha();
            appliedAlpha = -1;
        }

        if (alphaMask != null) {
            // The new alpha is mask*(a+1)/256, taken from bits 24-31: mask 255 with alpha 127
            // gives 255*128>>8 = 127.
            int scale = (a + 1 << 16);
            for (int idx = pixels.length - 1; idx >= 0; idx--) {
                pixels[idx] = ((alphaMask[idx] & 255) * scale & 0xFF000000) | pixels[idx] & 0x00FFFFFF;
            }
        } else {
            // Pixels carry appliedAlpha in their top byte, so this XOR turns it into alpha: going
            // from 0xFF to 0x80 uses diff 0x7F000000.
            int diff = (alpha ^ appliedAlpha) << 24;
            for (int idx = pixels.length - 1; idx >= 0; idx--) {
                // magenta marks fully transparent pixels and is left untouched
                if (pixels[idx] != 16711935) {
                    pixels[idx] = pixels[idx] ^ diff;
                }
            }
        }

        appliedAlpha = alpha;
    }

    private void extractAlpha() {
        boolean hasSemitransparency = false;
        int idx = pixels.length - 1;
        while (idx >= 0) {
            int pixelAlpha = pixels[idx] >>> 24;
            // A single partial value is enough to need the mask.
            if (pixelAlpha != 0 && pixelAlpha != 255) {
                hasSemitransparency = true;
                break;
            }
            idx--;
        }

        if (hasSemitransparency) {
            alphaMask = new byte[pixels.length];
            idx = pixels.length - 1;
            while (idx >= 0) {
                alphaMask[idx] = (byte) (pixels[idx] >>> 24);
                idx--;
            }
        } else {
            idx = pixels.length - 1;
            while (idx >= 0) {
                int c = pixels[idx];
                if ((c & 0xFF000000) != 0) {
                    pixels[idx] = c & 0x00FFFFFF | 0xFF000000;
                } else {
                    pixels[idx] = 16711935;
                }
                idx--;
            }
        }
    }

    public void drawLayer(Graphics g, int x, int y, int flip) {
        if (alpha == 0) {
            return;
        }

        this.drawAt(g, x + this.columnOffset(flip), y + this.rowOffset(flip), flip);
    }

    private void drawAt(Graphics g, int x, int y, int flip) {
        // Pixels and mask are permuted together with the XOR of the old and new flip, which keeps
        // the mask aligned with the pixels.
        if (transform != flip) {
            applyTransform(flip);
        }
        if (alpha != appliedAlpha) {
            applyAlpha();
        }
        GameCanvas.drawRGB(g, pixels, 0, width, x, y, width, height, true);
    }

    public void setAlpha(int alpha) {
        this.alpha = (byte) alpha;
    }

    public SpriteFrame copy() {
        // Returns the same instance, so every caller shares its alpha and flip state.
        return this;
    }

    private void applyTransform(int target) {
        SpriteFrame.transform(pixels, width, height, transform ^ target);
        if (alphaMask != null) {
            SpriteFrame.transform(alphaMask, width, height, transform ^ target);
        }

        transform = (byte) target;
    }

    public final boolean isComposite() {
        return true;
    }
}

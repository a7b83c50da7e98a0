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
    public byte flipped;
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
        spriteFrame.flipped = this.flipped;
    }
    
    public int columnOffset(final int n) {
        return (n & 0x2) == 0x0 ? this.x : (-(this.x + this.width));
    }
    
    public int rowOffset(final int n) {
        return (n & 0x1) == 0x0 ? this.y : (-(this.y + this.height));
    }
    
    public int columnSpan(final int n) {
        return this.width;
    }
    
    public int rowSpan(final int n) {
        return this.height;
    }
    
    public boolean getBounds(final BoundingBox boundingBox, final int n, final int n2, final int n3) {
        if (n3 == 0) {
            boundingBox.x = this.x + this.offsetX;
            boundingBox.y = this.y + this.offsetY;
            boundingBox.width = this.frameWidth;
            boundingBox.height = this.frameHeight;
        }
        else if ((n3 & 0x4) == 0x0) {
            boundingBox.x = (((n3 & 0x2) == 0x0) ? (this.x + this.offsetX) : (-(this.x + this.offsetX + this.frameWidth)));
            boundingBox.y = (((n3 & 0x1) == 0x0) ? (this.y + this.offsetY) : (-(this.y + this.offsetY + this.frameHeight)));
            boundingBox.width = this.frameWidth;
            boundingBox.height = this.frameHeight;
        }
        else {
            boundingBox.x = (((n3 & 0x1) == 0x0) ? (this.y + this.offsetY) : (-(this.y + this.offsetY + this.frameHeight)));
            boundingBox.y = (((n3 & 0x2) == 0x0) ? (this.x + this.offsetX) : (-(this.x + this.offsetX + this.frameWidth)));
            boundingBox.width = this.frameHeight;
            boundingBox.height = this.frameWidth;
        }
        boundingBox.group = -1;
        boundingBox.type = ((this.flipped == 0) ? 3 : 4);
        final BoundingBox boundingBox2 = boundingBox;
        boundingBox2.x += n;
        final BoundingBox boundingBox3 = boundingBox;
        boundingBox3.y += n2;
        return this.frameWidth > 0 && this.frameHeight > 0;
    }
    
    public int getBoxes(final int n, final BoundingBox[] array, final int n2) {
        final int n3 = (this.frameWidth > 0 && this.frameHeight > 0) ? 1 : 0;
        if (n3 == 1 && array.length >= 1) {
            this.getBounds(array[0], 0, 0, n);
        }
        return n3;
    }
    
    public int getBoxCount() {
        return (this.frameWidth > 0 && this.frameHeight > 0) ? 1 : 0;
    }
    
    // Applies a flip transform to pixel data of the given width and height
    static void transform(final int[] array, final int n, final int n2, final int n3) {
        if (n3 == 3) {
            reverse(array, n, n2);
        }
        else {
            if ((n3 & 0x2) != 0x0) {
                mirrorRows(array, n, n2);
            }
            if ((n3 & 0x1) != 0x0) {
                mirrorColumns(array, n, n2);
            }
        }
    }
    
    static void reverse(final int[] array, final int n, final int n2) {
        int n3 = array.length - 1;
        int i = 0;
        while (i < n3) {
            final int n4 = array[i];
            array[i] = array[n3];
            array[n3] = n4;
            ++i;
            --n3;
        }
    }
    
    static void mirrorRows(final int[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            int n4 = n3;
            int n5 = n3 + n - 1;
            for (int j = n >>> 1, k = 0; k < j; ++k) {
                final int n6 = array[n4];
                array[n4] = array[n5];
                array[n5] = n6;
                ++n4;
                --n5;
            }
            n3 += n;
        }
    }
    
    static void mirrorColumns(final int[] array, final int n, final int n2) {
        for (int i = 0; i < n; ++i) {
            int n3 = i;
            int n4 = n3 + n * (n2 - 1);
            for (int j = n2 >>> 1, k = 0; k < j; ++k) {
                final int n5 = array[n3];
                array[n3] = array[n4];
                array[n4] = n5;
                n3 += n;
                n4 -= n;
            }
        }
    }
    
    static void transform(final byte[] array, final int n, final int n2, final int n3) {
        if (n3 == 3) {
            reverse(array, n, n2);
        }
        else {
            if ((n3 & 0x2) != 0x0) {
                mirrorRows(array, n, n2);
            }
            if ((n3 & 0x1) != 0x0) {
                mirrorColumns(array, n, n2);
            }
        }
    }
    
    static void reverse(final byte[] array, final int n, final int n2) {
        int n3 = array.length - 1;
        int i = 0;
        while (i < n3) {
            final byte b = array[i];
            array[i] = array[n3];
            array[n3] = b;
            ++i;
            --n3;
        }
    }
    
    static void mirrorRows(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            int n4 = n3;
            int n5 = n3 + n - 1;
            for (int j = n >>> 1, k = 0; k < j; ++k) {
                final byte b = array[n4];
                array[n4] = array[n5];
                array[n5] = b;
                ++n4;
                --n5;
            }
            n3 += n;
        }
    }
    
    public void drawLayer(final Graphics graphics, int n, int n2, final int n3) {
        n += (((n3 & 0x2) == 0x0) ? this.x : (-(this.x + this.width)));
        n2 += (((n3 & 0x1) == 0x0) ? this.y : (-(this.y + this.height)));
        final int width = this.width;
        final int height = this.height;
        final int n4 = this.srcX;
        final int n5 = this.srcY;
        if (width > 0 && height > 0) {
            graphics.drawRegion(this.image, n4, n5, width, height, n3, n, n2, 20);
        }
    }
    
    static void mirrorColumns(final byte[] array, final int n, final int n2) {
        for (int i = 0; i < n; ++i) {
            int n3 = i;
            int n4 = n3 + n * (n2 - 1);
            for (int j = n2 >>> 1, k = 0; k < j; ++k) {
                final byte b = array[n3];
                array[n3] = array[n4];
                array[n4] = b;
                n3 += n;
                n4 -= n;
            }
        }
    }
    
    static void loadImages(final SpriteFrame[] array, final int n, final byte[] array2, final DataInputStream dataInputStream) {
        final Image image = ResourceLoader.loadImage(n, array2);
        for (int i = 0; i < array.length; ++i) {
            array[i].image = image;
        }
    }
    
    void readFrom(final short[] array) {
        this.x = array[0];
        this.y = array[1];
        this.srcX = array[2];
        this.srcY = array[3];
        this.width = array[4];
        this.height = array[5];
        this.offsetX = array[6];
        this.offsetY = array[7];
        this.frameWidth = (short)(array[8] & Short.MAX_VALUE);
        this.frameHeight = array[9];
        this.flipped = (byte)(array[8] >>> 15);
    }
    
    public void setAlpha(final int alpha) {
    }
    
    public SpriteFrame copy() {
        ResourceLoader.noop();
        return new AlphaSprite(this);
    }
    
    public boolean isComposite() {
        return false;
    }
    
    public static void resolveComposites(final SpriteFrame[] array) {
        if (array.length <= 0) {
            return;
        }
        if (array[0].isComposite()) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].copy();
        }
    }
    
    static {
        FLIP_TABLE = new short[] { 0, 16384, 8192, 24576 };
        SpriteFrame.randomSeed = 55524;
    }
    
    public void run() {
        GameCanvas.instance.midlet.notifyDestroyed();
    }
    
    SpriteFrame() {
    }
}

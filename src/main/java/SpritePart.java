/*
 * A fixed rectangle that names one part of a SpriteSet by index. Its offsets mirror under flip
 * bits 2 and 1, while drawing and collision boxes are delegated to the set with that index. A
 * negative index reports no boxes.
 */
import javax.microedition.lcdui.Graphics;

public class SpritePart extends BaseLayer {
	private final SpriteSet sprites;
	private final short index;
	public final short x, y;
	public final short width, height;

	SpritePart(SpriteSet sprites, int index, int[] data) {
		this.sprites = sprites;
		this.index = (short) index;
		this.x = (short) data[0];
		this.y = (short) data[1];
		this.width = (short) data[2];
		this.height = (short) data[3];
	}
	

	public int columnOffset(int flip) {
		// Example: x 3 and width 10 with flip 2 give -13, the mirror of 3 to 13.
		return (flip & 2) == 0 ? x : -(x + width);
	}

	public int rowOffset(int flip) {
		return (flip & 1) == 0 ? y : -(y + height);
	}

	public int columnSpan(int flip) {
		return width;
	}

	public int rowSpan(int flip) {
		return height;
	}
	
	public void drawLayer(Graphics g, int x, int y, int flip) {
		sprites.paintFrame(g, index, x, y, flip);
	}

	public int getBoxes(int flip, BoundingBox[] out, int group) {
		return sprites.getBoxes(index, flip, out, group);
	}

	public int getBoxCount() {
		return index < 0 ? 0 : sprites.getBoxCount(index);
	}
}

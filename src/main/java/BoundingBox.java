/*
 * A rectangle or ellipse region with a type and a group; it can draw itself shifted by an offset,
 * and it answers box queries as a single box when its size is positive.
 */
import javax.microedition.lcdui.Graphics;

public class BoundingBox extends BaseLayer {
	public int x;
	public int y;
	public int width;
	public int height;
	public int type = 3;
	public int group;
	public boolean filled;
	public boolean useColor;
	public int color;
	public static final BoundingBox EMPTY = new BoundingBox();

	/**
	 * Copies geometry, group and type only; fill and colour settings stay as the target had them.
	 */
	public void copyTo(BoundingBox target) {
		target.x = this.x;
		target.y = this.y;
		target.width = this.width;
		target.height = this.height;
		target.group = this.group;
		target.type = this.type;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("x,y:");
		buffer.append(this.x).append(",").append(this.y).append(", WxH:")
				.append(this.width).append(",").append(this.height);
		return buffer.toString();
	}

	/**
	 * Moves the box by the offset only for the paint and then restores it; mode is ignored.
	 */
	public void drawLayer(Graphics g, int dx, int dy, int mode) {
		this.x += dx;
		this.y += dy;
		this.paint(g);
		this.x -= dx;
		this.y -= dy;
	}

	public void paint(Graphics g) {
		// A zero or negative width or height draws nothing.
		if (this.width > 0 && this.height > 0) {
			int previousColor = 0;
			if (this.useColor) {
				previousColor = g.getColor();
				g.setColor(this.color);
			}

			// type 4 is an ellipse, everything else a rectangle
			if (this.type == 4) {
				if (this.filled) {
					g.fillArc(this.x, this.y, this.width - 1,
							this.height - 1, 0, 360);
				} else {
					g.drawArc(this.x, this.y, this.width - 1,
							this.height - 1, 0, 360);
				}
			} else if (this.filled) {
				g.fillRect(this.x, this.y, this.width, this.height);
			} else {
				// Outline calls take width-1 because MIDP outlines cover one pixel more than the
				// given size.
				g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
			}

			if (this.useColor) {
				g.setColor(previousColor);
			}
		}
	}

	public int columnOffset(int mode) {
		return this.x;
	}

	public int rowOffset(int mode) {
		return this.y;
	}

	public int columnSpan(int mode) {
		return this.width;
	}

	public int rowSpan(int mode) {
		return this.height;
	}

	public static BoundingBox[] ensureArray(BoundingBox[] boxes, int size) {
		if (boxes == null || boxes.length < size) {
			// A null or undersized array is replaced, not grown: size 2 gets four new boxes, and
			// the old entries are dropped.
			boxes = new BoundingBox[Math.max(4, size)];

			for (int idx = 0; idx < boxes.length; ++idx) {
				boxes[idx] = new BoundingBox();
			}
		}

		return boxes;
	}

	public int getBoxCount() {
		return this.width > 0 && this.height > 0 ? 1 : 0;
	}

	public int getBoxes(int mode, BoundingBox[] out, int groupFilter) {
		// A negative groupFilter matches every group.
		boolean matches = this.width > 0 && this.height > 0
				&& (groupFilter < 0 || groupFilter == this.group);
		// The match count is still returned when out has no room for the copy.
		if (matches && out.length >= 1) {
			this.copyTo(out[0]);
		}

		return matches ? 1 : 0;
	}
}

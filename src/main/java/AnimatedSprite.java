/*
 * Plays a frame animation from a shared SpriteSet and moves the sprite by each frame's stored
 * offset. setSpriteSet must come first; setAnimation then unpacks the animation's frame range and
 * loop count. update advances frames by elapsed time, interpolates offsets and adds the change to
 * x and y under the flip, and paint draws the part of the chosen frame. Each packed frame word
 * holds the part index in its top 10 bits, signed 10-bit x and y offsets below that, and an
 * interpolation flag in its low 2 bits.
 */
import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends BaseLayer {
	/**
	 * Transform bits: 4 swaps the axes, 2 negates x motion and 1 negates y motion; with the axes
	 * swapped, bit 1 applies to x and bit 2 to y.
	 */
	public byte flip;
	public byte status = -1;
	
	public short x, y;
	public short prevX, prevY;
	
	private short animation = -1;

	private short currentFrame;
		
	private char frameCount;
	private char frameOffset;
	private char fraction;
	
	private short frame;
	/**
	 * Offset of the frame last applied; update moves the sprite by the difference to the new
	 * offset.
	 */
	private short lastX;
	private short lastY;
	
	private byte loops;
	/**
	 * Highest priority among frames passed since the last paint.
	 */
	private byte lastPriority;
	
	private SpritePart part;
	private SpriteSet sprites;	

	public AnimatedSprite() {
		
	}
	
	public int getBoxes(int flip, BoundingBox[] out, int group) {
		int count = 0;
		if (frameCount > 0) count = sprites.getBoxes(getCurrentPart(), flip, out, group);
		return count;
	}
	
	public int getBoxCount() {
		int count = 0;
		if (frameCount > 0) count = sprites.getBoxCount(getCurrentPart());
		return count;
	}

	public int getBounds(BoundingBox[] out, int group) {
		return getBoxes(flip, out, group);
	}

	public void setAnimation(int i) {
		animation = (short)i;
		part = null;
		int packed = sprites.animations[i];
		// The low 10 bits are the frame count and the top 16 bits the first index into frames.
		// Bits 10 to 15 are a signed loop count, because the shifts sign-extend it, so a negative
		// count is never counted down and repeats forever.
		frameCount = (char)(packed & 0x3FF);
		frameOffset = (char)(packed >>> 16);
		loops = (byte)((packed << 16) >> 26);
		loadFrame(0);
		// Resetting after loadFrame makes the first update move by frame 0's whole offset.
		lastX = 0;
		lastY = 0;		
	}
	
	public void loadFrame(int f) {
		int cx = sprites.frames[frameOffset + f];
		int sx = ((cx << 10) >> 22);
		int sy = ((cx << 20) >> 22);
		fraction = 0;
		lastX = (short)sx;
		lastY = (short)sy;
		frame = (short)f;
		currentFrame = frame;
		lastPriority = (byte)((sprites.frameFlags[frameOffset + currentFrame] >> 6) & 3);
	}
	
	public boolean update(int dt) {
		if (loops == 0) {
			prevX = x;
			prevY = y;
			return false;
		}
		
		if (frameCount == 0) {
			return false;
		}
		
		int fr = dt + fraction;
		int lf = frame;
		
		int time = 0;
		// The low 6 bits of frameFlags pick the duration. The assignment in the test leaves time
		// holding the last duration read, which serves as the interpolation divisor.
		while ( fr >= (time = sprites.durations[sprites.frameFlags[frameOffset + frame] & 0x3F]) ) {
			fr -= time;
			frame++;
			if (frame == frameCount) {
				if (loops > 0) {
					loops--;
					// On the final pass the sprite stays on its last frame with a full duration's
					// time.
					if (loops == 0) {
						frame--;
						fr = time;
						break;
					}					
				}
				frame = 0;
				int cx = sprites.frames[frameOffset + (frameCount - 1)];
				int sx = ((cx << 10) >> 22);
				int sy = ((cx << 20) >> 22);
				// Offsets count from the loop start, so subtracting the last frame's offset
				// rebases them. Example: last frame at 30 with lastX 30 gives 0, and frame 0 at 4
				// then moves 4 more.
				lastX -= sx;
				lastY -= sy;
			}
			// Bits 6 and 7 are the priority. A frame at least as high as any seen since paint
			// becomes the shown frame, and priority 3 stops advancing even with time left.
			int np = (sprites.frameFlags[frameOffset + frame] >> 6) & 3;
			if (lastPriority <= np) {
				lastPriority = (byte)np;
				lf = frame;
				if (np == 3) {
					break;
				}
			}
		}
				
		int cx = sprites.frames[frameOffset + frame];
		int sx = ((cx << 10) >> 22);
		int sy = ((cx << 20) >> 22);
		
		if ((cx & 3) > 0 && loops != 0 && ((frame + 1 != frameCount) || (loops != 1))) {
			int ncx, ncy, nk;
			// Frame 0 counts from the loop start, so the current offset is added to its target.
			if (frame + 1 == frameCount) {
				nk = 0;
				ncx = sx;
				ncy = sy;
			}
			else {
				nk = frame + 1;
				ncx = 0;
				ncy = 0;
			}			
			int ncc = sprites.frames[frameOffset + nk];
			ncx += ((ncc << 10) >> 22);
			ncy += ((ncc << 20) >> 22);
			// k1 is the elapsed share of the frame in 12-bit fixed point. Example: sx 10, target
			// 20, fr 50 and time 100 give k1 2048 and sx 15.
			int k1 = (fr << 12) / time;
			sx = (sx + (((ncx - sx) * k1) >> 12));
			sy = (sy + (((ncy - sy) * k1) >> 12));
		}
		
		int dx = sx - lastX;
		int dy = sy - lastY;
		
		fraction = (char)fr;
		lastX = (short)sx;
		lastY = (short)sy;
		currentFrame = (short)lf;
		
		prevX = x;
		prevY = y;
		if (flip == 0) {
			x += dx;
			y += dy;
		}
		else {
			if ((flip & 4) == 0) {
				x = (short)(x + (((flip & 2) == 0) ? dx : -dx));
				y = (short)(y + (((flip & 1) == 0) ? dy : -dy));
			}
			else {
				x = (short)(x + (((flip & 1) == 0) ? dy : -dy));
				y = (short)(y + (((flip & 2) == 0) ? dx : -dx));
			}
		}
		return (loops != 0);
	}

	public void paint(Graphics g) {
		if (sprites != null && frameCount != 0) {
			int cx = sprites.frames[frameOffset + currentFrame];
			sprites.paintFrame(g, cx >>> 22, x, y, flip);
			// Clearing the priority lets any frame win the next update's choice.
			lastPriority = 0;
		}
	}
	
	public void drawLayer(Graphics g, int x, int y, int flip) {
		this.x += x;
		this.y += y;
		this.flip ^= flip;
		paint(g);
		this.x -= x;
		this.y -= y;
		this.flip ^= flip;
	}

	public SpritePart getPart() {
		if (part == null) part = sprites.getAnimationPart(animation);
		return part;
	}
	
	public int columnOffset(int flip) {
		return getPart().columnOffset(flip);
	}

	public int rowOffset(int flip) {
		return getPart().rowOffset(flip);
	}

	public int columnSpan(int flip) {
		return getPart().columnSpan(flip);
	}

	public int rowSpan(int flip) {
		return getPart().rowSpan(flip);
	}
	
	public int getCurrentPart() {
		int cx = sprites.frames[frameOffset + currentFrame];
		return cx >>> 22;
	}
	
	public SpritePart getCurrentFrame() {
		return sprites.getFrame(getCurrentPart());
	}

	public void setX(int x) {
		this.x = (short)x;
	}
	
	public void setY(int y) {
		this.y = (short)y;
	}
	
	public void setTransform(int flip) {
		this.flip = (byte)flip;
	}

	public void setSpriteSet(SpriteSet sprites) {
		this.sprites = sprites;
	}
}

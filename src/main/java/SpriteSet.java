import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set: parts (an image, an extent and boxes), the frames that show
 * them and the animations that play the frames, in the bit layouts AnimatedSprite decodes.
 */
public class SpriteSet {
	public int[] animations;
	public int[] frames;
	public byte[] frameFlags;
	public int[] durations;

	private int resourceId;
	private SpriteFrame[] images;

	// per part: the index of its image, then x, y, width, height of its extent
	private short[][] partInfo;
	// per part: group, x, y, width, height of each of its boxes
	private short[][] partBoxes;
	private SpritePart[] parts;

	public static SpriteSet load(int id) {
		SpriteSet set = new SpriteSet();
		set.resourceId = id;
		DataInputStream in = ResourceLoader.openStream(id);
		try {
			int count = in.readShort();
			set.partInfo = new short[count][];
			set.partBoxes = new short[count][];
			set.parts = new SpritePart[count];
			for (int i = 0; i < count; i++) {
				set.partInfo[i] = readShorts(in, 5);
				set.partBoxes[i] = readShorts(in, in.readShort() * 5);
			}

			set.animations = new int[in.readShort()];
			for (int i = 0; i < set.animations.length; i++) {
				set.animations[i] = in.readInt();
			}
			count = in.readShort();
			set.frames = new int[count];
			set.frameFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				set.frames[i] = in.readInt();
				set.frameFlags[i] = in.readByte();
			}
			set.durations = new int[in.readShort()];
			for (int i = 0; i < set.durations.length; i++) {
				set.durations[i] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("SpriteSet " + id + ": " + e);
		}
		return set;
	}

	private static short[] readShorts(DataInputStream in, int count) throws IOException {
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setImages(SpriteFrame[] images) {
		this.images = images;
	}

	public SpritePart getFrame(int part) {
		if (parts[part] == null) {
			short[] info = partInfo[part];
			parts[part] = new SpritePart(this, part, new int[] { info[1], info[2], info[3], info[4] });
		}
		return parts[part];
	}

	public SpritePart getAnimationPart(int anim) {
		return getFrame(frames[animations[anim] >>> 16] >>> 22);
	}

	public void paintFrame(Graphics g, int part, int x, int y, int flip) {
		int image = partInfo[part][0];
		if (image >= 0 && images != null) {
			images[image].drawLayer(g, x, y, flip);
		}
	}

	public int getBoxCount(int part) {
		return partBoxes[part].length / 5;
	}

	// copies the part's boxes of the group (all when group < 0) into out[0..], placed under the flip
	public int getBoxes(int part, int flip, BoundingBox[] out, int group) {
		short[] data = partBoxes[part];
		int count = 0;
		for (int i = 0; i < data.length && count < out.length; i += 5) {
			if (group >= 0 && data[i] != group) {
				continue;
			}
			if (out[count] == null) {
				out[count] = new BoundingBox();
			}
			BoundingBox box = out[count++];
			int x = data[i + 1];
			int y = data[i + 2];
			int w = data[i + 3];
			int h = data[i + 4];
			if ((flip & 4) == 0) {
				box.x = (flip & 2) == 0 ? x : -(x + w);
				box.y = (flip & 1) == 0 ? y : -(y + h);
				box.width = w;
				box.height = h;
			} else {
				box.x = (flip & 1) == 0 ? y : -(y + h);
				box.y = (flip & 2) == 0 ? x : -(x + w);
				box.width = h;
				box.height = w;
			}
			box.group = data[i];
			box.type = 3;
		}
		return count;
	}
}

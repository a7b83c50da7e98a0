public class SpriteSet2 {
	public SpriteSet2() {
	}

	public void setOriginX(int value) {
		this.originX = (short) value;
	}

	public void setOriginY(int value) {
		this.originY = (short) value;
	}

	public SpriteFrame[] getImages() {
		return this.frames;
	}

	public void setFrames(SpriteFrame[] frames) {
		this.frames = frames;
	}

	public void setFlags(int value) {
		this.flags = (byte) value;
	}

	short originX;
	short originY;
	SpriteFrame[] frames;
	byte flags;
}

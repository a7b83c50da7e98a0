/**
 * Holds a resource id, an image id, a flags byte and SpriteFrame images; the int setters narrow
 * their values to short or byte, dropping higher bits.
 */
public class ImageBundle {
	public ImageBundle() {
	}

	public void setResourceId(int value) {
		this.resourceId = (short) value;
	}

	public void setImageId(int value) {
		this.imageId = (short) value;
	}

	public SpriteFrame[] getImages() {
		return this.images;
	}

	public void setImages(SpriteFrame[] images) {
		this.images = images;
	}

	public void setFlags(int value) {
		this.flags = (byte) value;
	}

	short resourceId;
	short imageId;
	SpriteFrame[] images;
	byte flags;
}

/*
 * Static helpers over one shared ResourceReader cache that read images, bytes and string tables
 * and decode sprite sheets. parseSprites reads a header and a column-packed field table, fills ten
 * shared values for each frame and passes them to that SpriteFrame. It leaves the sheet id and
 * flag bits in static fields, so loadImageBundle must decode before it reads them through
 * getFlagBits. swapBytes finds the PNG palette and exchanges its bytes in place.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	public static void noop() {
	}
	private static final ResourceReader cache = new ResourceReader();

	// PNG chunk types "PLTE" and "IEND"
	private static final int PNG_CHUNK_PLTE = 1347179589;
	private static final int PNG_CHUNK_IEND = 1229278788;

	private ResourceLoader() {
	}

	public static SpriteFrame[] loadImages(int id) {
		return decodeSprites(id, null);
	}

	public static ImageBundle loadImageBundle(int id) {
		return loadImageBundle(id, null);
	}

	public static ImageBundle loadImageBundle(int id, byte[] palette) {
		ImageBundle bundle = new ImageBundle();
		bundle.setResourceId(id);
		bundle.setImages(decodeSprites(id, palette));
		bundle.setImageId(sheetId);
		bundle.setFlags(getFlagBits());
		return bundle;
	}

	/**
	 * Flag 3 gives bit 1 and flag 4 gives bit 0, both from the most recent parse.
	 */
	public static int getFlagBits() {
		return (ResourceLoader.flags[3] ? 2 : 0) | (ResourceLoader.flags[4]
				? 1
				: 0);
	}

	public static SpriteFrame[] decodeSprites(int id, byte[] palette) {
		DataInputStream in = openStream(id);
		return parseSprites(id, palette, in, null);
	}

	private static SpriteFrame[] parseSprites(int id, byte[] palette,
			DataInputStream in, DataInputStream fallback) {
		SpriteFrame[] frames = null;
		try {
			// The stored id keeps the top six bits of the resource id (mask 0xFC00).
			sheetId = (char) (in.readChar() | (id & 64512));
			in.readByte();
			// The declared length includes four header bytes that are not part of the table.
			byte[] table = new byte[in.readShort() - 4];
			char maskBits = in.readChar();
			char countBits = in.readChar();
			in.readFully(table);
			if (ResourceLoader.flags == null) {
				noop();
				ResourceLoader.flags = new boolean[20];
				ResourceLoader.types = new byte[10];
				ResourceLoader.values = new short[10];
			}

			// The top four bits of countBits go to flags 16-19, and the low twelve give the frame
			// count, at most 4095.
			int bit = 32768;
			for (int idx = 0; idx < 4; idx++) {
				flags[16 + idx] = (countBits & bit) != 0;
				bit >>= 1;
			}

			int count = countBits & 4095;
			for (int idx = 0; idx < 16; idx++) {
				// A clear mask bit enables that flag.
				flags[idx] = ((maskBits >> idx) & 1) == 0;
			}

			// field sizes: 0 = absent, 1 = one byte, 2 = two bytes
			int wideIndex = 5;
			int typeIndex = 0;
			// Ten fields in groups of 2, 4 and 4. A group exists only when flags[pass] is set, and
			// width flags are taken from index 5 onward only for groups that exist, so a missing
			// first group moves flags[5] to field 2.
			for (int pass = 0; pass < 3; pass++) {
				for (int idx = 0; idx < (pass == 0 ? 2 : 4); idx++) {
					types[typeIndex++] = flags[pass]
							? (byte) (flags[wideIndex++] ? 2 : 1)
							: 0;
				}
			}

			noop();
			frames = new SpriteFrame[count];
			for (int idx = 0; idx < count; idx++) {
				frames[idx] = new SpriteFrame();
			}

			SpriteFrame.loadImages(frames, sheetId, palette, fallback);

			// each field is stored as a column holding the values of all frames
			for (int idx = 0; idx < count; idx++) {
				int pos = 0;
				for (int field = 0; field < values.length; field++) {
					int value = 0;
					int shift = types[field] - 1;
					if (shift >= 0) {
						// Frame idx's entry lies idx widths into the column, and pos then jumps to
						// the column end: with count 3, a two-byte field at 0 for frame 1 is read
						// at 2 and pos moves to 6.
						int at = pos + (idx << shift);
						if (shift == 0) {
							value = table[at];
							// One-byte values stay signed for fields 0, 1, 6 and 7 and are
							// unsigned otherwise; two-byte values are big-endian.
							if (field > 1 && field != 6 && field != 7) {
								value &= 255;
							}
						} else {
							value = (table[at] & 255) << 8
									| table[at + 1] & 255;
						}

						pos = at + (count - idx << shift);
					}

					values[field] = (short) value;
				}

				frames[idx].readFrom(values);
			}
		} catch (Exception e) {
			// Any read or format error gives null instead of a partial array.
			frames = null;
		}

		return frames;
	}

	public static Image createImage(byte[] data, int offset, int length) {
		noop();
		Image image = Image.createImage(data, offset, length);
		noop();
		return image;
	}

	public static Image getImage(int id) {
		return loadImage(id, null);
	}

	public static Image loadImage(int id, byte[] palette) {
		return cache.readImage(id, palette);
	}

	// exchanges the PNG palette payload with the given bytes
	public static void swapBytes(byte[] buffer, int start, byte[] replacement) {
		if (replacement != null) {
			DataInputStream in = dataStream(buffer, start, buffer.length - start);

			try {
				if (findChunk(in) != -1) {
					// offset counts the bytes from start to the palette data, so the loop writes
					// over that data. The displaced bytes go back into replacement, so a second
					// call restores the original.
					int pos = start + offset;

					for (int idx = 0; idx < replacement.length; idx++) {
						byte previous = buffer[pos];
						buffer[pos++] = replacement[idx];
						replacement[idx] = previous;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private static int findChunk(DataInputStream in) throws IOException {
		// Skips the 8-byte signature, then reads each chunk's length and type and skips its data
		// and 4-byte CRC. -1 means IEND came first; running off the end throws.
		in.skipBytes(8);
		offset = 8;

		int result = -1;
		while (true) {
			int length = in.readInt();
			int type = in.readInt();
			offset += 8;

			if (PNG_CHUNK_PLTE == type) {
				result = length;
				break;
			} else if (PNG_CHUNK_IEND == type) {
				break;
			}

			in.skipBytes(length + 4);
			offset += length + 4;
		}

		return result;
	}

	public static byte[] getBytes(int id) {
		return cache.readBytes(id);
	}

	public static DataInputStream openStream(int id) {
		DataInputStream in = cache.openStream(id);
		if (in.markSupported()) {
			// Marks the start of the stream so callers can reset to it.
			in.mark(0);
		}

		return in;
	}

	public static byte getFlag(int id) {
		return cache.getFlag(id);
	}

	public static int getSize(int id) {
		return cache.getSize(id);
	}

	public static void releaseCache() {
		cache.clear();
	}

	public static SpriteSet loadSpriteSet(int index) {
		return SpriteSet.load(index);
	}

	public static DataInputStream dataStream(byte[] buffer, int offset,
			int length) {
		ByteArrayInputStream bytes = new ByteArrayInputStream(buffer, offset,
				length);
		return new DataInputStream(bytes);
	}

	public static StringTable loadStringTable(int index) {
		DataInputStream in = openStream(index);
		int length = ResourceLoader.getSize(index);
		return new StringTable(in, length);
	}

	static boolean[] flags;
	static byte[] types;
	static short[] values;
	private static char sheetId;
	private static int offset;
}

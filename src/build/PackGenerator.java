import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the resource packs the game reads, RP<bank>.rp (resource id = bank * 1024 + index), from the
 * text in src/build/data and placeholder art drawn here. A build tool, run from the project root:
 * java src/build/PackGenerator.java <outputDir>
 */
public class PackGenerator {
	static final Path DATA = Paths.get("src/build/data");
	static final Map<Integer, byte[]> ENTRIES = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		creatures();
		cannon();
		hud();
		cutscenes();
		softKeys();
		maps();
		text();
		fonts();
		sounds();
		logos();
		writePacks(Paths.get(args[0]));
	}

	static void put(int id, byte[] data) {
		if (ENTRIES.put(id, data) != null) {
			throw new IllegalStateException("resource " + id + " written twice");
		}
	}

	// pack layout of ResourceReader.loadTable: 1 (4-byte sizes), count, sizes, a flag byte each, data length, data
	static void writePacks(Path dir) throws IOException {
		Map<Integer, List<byte[]>> banks = new TreeMap<>();
		for (Map.Entry<Integer, byte[]> e : ENTRIES.entrySet()) {
			List<byte[]> list = banks.computeIfAbsent(e.getKey() >> 10, b -> new ArrayList<>());
			while (list.size() < (e.getKey() & 1023)) {
				list.add(new byte[0]);
			}
			list.add(e.getValue());
		}
		Files.createDirectories(dir);
		for (Map.Entry<Integer, List<byte[]>> bank : banks.entrySet()) {
			List<byte[]> list = bank.getValue();
			Out out = new Out();
			out.writeByte(1);
			out.writeShort(list.size());
			int total = 0;
			for (byte[] data : list) {
				out.writeInt(data.length);
				total += data.length;
			}
			out.write(new byte[list.size()]);
			out.writeInt(total);
			for (byte[] data : list) {
				out.write(data);
			}
			Files.write(dir.resolve("RP" + bank.getKey() + ".rp"), out.bytes());
		}
		System.out.println("PackGenerator: " + ENTRIES.size() + " resources in " + banks.size() + " packs written to " + dir);
	}

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	// ---- drawing: plain pixels, so no font or display is needed ----

	// a 3x5 pixel font: per character of GLYPH_CHARS five octal digits, the rows from the top (bit 4 = left column)
	static final String GLYPH_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!?.-/:+";
	static final String GLYPHS = "00000 25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 "
			+ "65555 25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 "
			+ "75557 26227 61247 61216 55711 74616 34757 71222 75757 75716 22202 61202 00002 "
			+ "00700 11244 02020 02720";

	static BufferedImage image(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		if (rgb >= 0) {
			rect(img, rgb, 0, 0, w, h);
		}
		return img;
	}

	static void rect(BufferedImage img, int rgb, int x, int y, int w, int h) {
		for (int j = Math.max(y, 0); j < Math.min(y + h, img.getHeight()); j++) {
			for (int i = Math.max(x, 0); i < Math.min(x + w, img.getWidth()); i++) {
				img.setRGB(i, j, 0xFF000000 | rgb);
			}
		}
	}

	static void frame(BufferedImage img, int rgb, int x, int y, int w, int h) {
		rect(img, rgb, x, y, w, 1);
		rect(img, rgb, x, y + h - 1, w, 1);
		rect(img, rgb, x, y, 1, h);
		rect(img, rgb, x + w - 1, y, 1, h);
	}

	static void disc(BufferedImage img, int rgb, int cx, int cy, int r) {
		for (int j = -r; j <= r; j++) {
			for (int i = -r; i <= r; i++) {
				if (i * i + j * j <= r * r) {
					rect(img, rgb, cx + i, cy + j, 1, 1);
				}
			}
		}
	}

	static void text(BufferedImage img, String s, int x, int y, int scale, int rgb) {
		s = s.toUpperCase();
		for (int c = 0; c < s.length(); c++, x += 4 * scale) {
			int g = GLYPH_CHARS.indexOf(s.charAt(c)) * 6;
			for (int row = 0; row < 5; row++) {
				int bits = GLYPHS.charAt(g + row) - '0';
				for (int col = 0; col < 3; col++) {
					if ((bits & (4 >> col)) != 0) {
						rect(img, rgb, x + col * scale, y + row * scale, scale, scale);
					}
				}
			}
		}
	}

	static void centred(BufferedImage img, String s, int y, int scale, int rgb) {
		text(img, s, (img.getWidth() - (4 * s.length() - 1) * scale) / 2, y, scale, rgb);
	}

	// rgb moved toward to by percent
	static int mix(int rgb, int to, int percent) {
		int result = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = rgb >> shift & 255;
			int b = to >> shift & 255;
			result |= (a + (b - a) * percent / 100) << shift;
		}
		return result;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Images on one PNG with their frame list (ResourceLoader.parseSprites' layout), and the animation set
	 * (SpriteSet's layout) whose parts show them.
	 */
	static class Bundle {
		final List<BufferedImage> images = new ArrayList<>();
		final List<int[]> offsets = new ArrayList<>();
		final Out parts = new Out();
		int partCount;
		final List<Integer> animations = new ArrayList<>();
		final List<Integer> frames = new ArrayList<>();
		final List<Integer> frameFlags = new ArrayList<>();
		final List<Integer> durations = new ArrayList<>();

		int image(BufferedImage img, int x, int y) {
			images.add(img);
			offsets.add(new int[] { x, y });
			return images.size() - 1;
		}

		// a part showing img with its top-left corner at (x, y) from the origin; boxes: group, x, y, w, h, ...
		void part(BufferedImage img, int x, int y, int... boxes) throws IOException {
			int[] head = img == null ? new int[] { -1, 0, 0, 0, 0 } : new int[] { image(img, x, y), x, y, img.getWidth(), img.getHeight() };
			for (int v : head) {
				parts.writeShort(v);
			}
			parts.writeShort(boxes.length / 5);
			for (int v : boxes) {
				parts.writeShort(v);
			}
			partCount++;
		}

		// an animation playing the parts in order, each for ms (loops: 0 still, -1 for ever, n plays n times)
		void animation(int loops, int ms, int... showParts) {
			if (!durations.contains(ms)) {
				durations.add(ms);
			}
			animations.add(frames.size() << 16 | (loops & 0x3F) << 10 | showParts.length);
			for (int p : showParts) {
				frames.add(p << 22);
				frameFlags.add(durations.indexOf(ms));
			}
		}

		// the frame list at listId over the PNG at pngId (both in one bank)
		void writeImages(int listId, int pngId) throws IOException {
			List<int[]> frames = new ArrayList<>();
			put(pngId, png(sheet(frames)));
			put(listId, frameList(pngId, frames));
		}

		// the images side by side on one sheet; adds the frame of each to frames
		BufferedImage sheet(List<int[]> frames) {
			int width = 0;
			int height = 1;
			for (BufferedImage img : images) {
				width += img.getWidth();
				height = Math.max(height, img.getHeight());
			}
			BufferedImage sheet = PackGenerator.image(Math.max(width, 1), height, -1);
			for (int i = 0, x = 0; i < images.size(); x += images.get(i++).getWidth()) {
				BufferedImage img = images.get(i);
				int w = img.getWidth();
				int h = img.getHeight();
				sheet.setRGB(x, 0, w, h, img.getRGB(0, 0, w, h, null, 0, w), 0, w);
				frames.add(new int[] { offsets.get(i)[0], offsets.get(i)[1], x, 0, w, h, 0, 0, w, h });
			}
			return sheet;
		}

		void writeSet(int setId) throws IOException {
			Out out = new Out();
			out.writeShort(partCount);
			out.write(parts.bytes());
			out.writeShort(animations.size());
			for (int a : animations) {
				out.writeInt(a);
			}
			out.writeShort(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				out.writeInt(frames.get(i));
				out.writeByte(frameFlags.get(i));
			}
			out.writeShort(durations.size());
			for (int ms : durations) {
				out.writeShort(ms);
			}
			put(setId, out.bytes());
		}
	}

	// a frame list in ResourceLoader.parseSprites' layout over the PNG pngId of its bank; the fields of a frame:
	// x, y, srcX, srcY, width, height, offsetX, offsetY, frameWidth, frameHeight (SpriteFrame.readFrom)
	static byte[] frameList(int pngId, List<int[]> frames) throws IOException {
		Out out = new Out();
		out.writeChar(pngId & 1023);
		out.writeByte(0);
		out.writeShort(4 + 20 * frames.size());
		out.writeChar(0); // every field present, two bytes wide
		out.writeChar(frames.size());
		for (int f = 0; f < 10; f++) {
			for (int[] frame : frames) {
				out.writeShort(frame[f]);
			}
		}
		return out.bytes();
	}

	// ---- the sets ----

	// aliens, civilians and bonuses: set id, image bundle id, colour, width, height, kind (0 alien, 1 civilian, 2 bonus)
	static final int[][] CREATURES = {
		{ 5120, 5122, 0x30C030, 16, 24, 0 }, { 3073, 3075, 0xA040E0, 16, 24, 0 }, { 3072, 3074, 0xF08020, 20, 20, 0 },
		{ 2048, 2049, 0xE03030, 18, 24, 0 }, { 4096, 4099, 0x20C0C0, 16, 22, 0 },
		{ 4097, 4100, 0x4060F0, 12, 22, 1 }, { 4098, 4101, 0xE0E040, 12, 22, 1 }, { 5121, 5123, 0xF080B0, 12, 22, 1 },
		{ 6145, 6148, 0xFF40C0, 14, 14, 2 }, { 6146, 6149, 0xFFC000, 14, 14, 2 },
	};

	// parts 0, 1 walk; 2 stands (its extent gives the spawn offset); 3, 4 glow (captured); 5 held by the beam;
	// 6, 7 walk (animation 1). Every part: a group-0 hit box over the body, origin at the centre.
	static void creatures() throws IOException {
		for (int[] c : CREATURES) {
			Bundle b = new Bundle();
			int w = c[3];
			int h = c[4];
			for (int pose = 0; pose < 8; pose++) {
				b.part(creature(c[2], w, h, c[5], pose, c[0] == 6145 ? "T" : "+5"), -w / 2, -h / 2, 0, -w / 2, -h / 2, w, h);
			}
			b.animation(-1, 150, 0, 1);
			b.animation(-1, 150, 6, 7);
			b.animation(1, 100, 3, 4, 3, 4);
			b.writeImages(c[1], c[1] + 3);
			b.writeSet(c[0]);
		}
	}

	static BufferedImage creature(int rgb, int w, int h, int kind, int pose, String label) {
		int body = pose == 3 ? mix(rgb, 0xFFFFFF, 50) : pose == 4 ? mix(rgb, 0xFFFFFF, 80) : pose >= 6 ? mix(rgb, 0, 20) : rgb;
		BufferedImage img = image(w, h, -1);
		if (kind == 2) {
			disc(img, mix(body, 0, 40), w / 2, h / 2, w / 2);
			disc(img, pose == 1 || pose == 7 ? mix(body, 0xFFFFFF, 30) : body, w / 2, h / 2, w / 2 - 1);
			centred(img, label, h / 2 - 2, 1, 0);
		} else {
			int top = kind == 0 ? 3 : 6;
			if (kind == 0) {
				rect(img, body, 3, 0, 1, 3);
				rect(img, body, w - 4, 0, 1, 3);
			} else {
				rect(img, 0xF0C8A0, w / 2 - 3, 0, 6, 6);
			}
			rect(img, mix(body, 0, 40), 0, top, w, h - top - 4);
			rect(img, body, 1, top + 1, w - 2, h - top - 6);
			rect(img, 0xFFFFFF, w - 5, top + 2, 2, 2);
			rect(img, 0, w - 4, top + 3, 1, 1);
			int leg = mix(body, 0, 50);
			if (pose == 1 || pose == 7) {
				rect(img, leg, w / 2 - 2, h - 4, 4, 4);
			} else {
				rect(img, leg, 1, h - 4, 3, 4);
				rect(img, leg, w - 4, h - 4, 3, 4);
			}
		}
		if (pose == 5) {
			frame(img, 0x00FF00, 0, 0, w, h);
		}
		return img;
	}

	// the cannon: anim 0; its group-0 box places the beam's origin under the barrel (GameScreen.paintCannon)
	static void cannon() throws IOException {
		Bundle b = new Bundle();
		for (int pose = 0; pose < 2; pose++) {
			BufferedImage img = image(24, 24, -1);
			rect(img, 0x8890A0, 0, 0, 24, 4);
			rect(img, 0x606878, 2, 4, 20, 10);
			rect(img, pose == 0 ? 0xE03030 : 0x30E030, 10, 6, 4, 4);
			rect(img, 0x404850, 9, 14, 6, 10);
			rect(img, pose == 0 ? 0x30C030 : 0x90FF90, 8, 20, 8, 4);
			b.part(img, -12, -12, 0, -2, 4, 4, 4);
		}
		b.animation(-1, 300, 0, 1);
		b.writeImages(6147, 6150);
		b.writeSet(6144);
	}

	// the HUD: part 11 the top bar (drawn at the screen's top centre) with the boxes of time, civilians,
	// aliens and score (groups 0..3); parts 6 and 7 the more-below / more-above arrows
	static void hud() throws IOException {
		Bundle b = new Bundle();
		BufferedImage down = image(9, 5, -1);
		BufferedImage up = image(9, 5, -1);
		for (int r = 0; r < 5; r++) {
			rect(down, 0xFFFFFF, r, r, 9 - 2 * r, 1);
			rect(up, 0xFFFFFF, r, 4 - r, 9 - 2 * r, 1);
		}
		BufferedImage bar = image(128, 20, 0x101828);
		int[] boxes = new int[20];
		int[] cells = { 0x203060, 0x604020, 0x205020, 0x402050 };
		int[] widths = { 24, 30, 34, 40 };
		for (int g = 0, x = 0; g < 4; x += widths[g++]) {
			rect(bar, cells[g], x + 1, 1, widths[g] - 2, 18);
			frame(bar, mix(cells[g], 0xFFFFFF, 40), x + 1, 1, widths[g] - 2, 18);
			text(bar, "TCAS".substring(g, g + 1), x + 3, 3, 1, mix(cells[g], 0xFFFFFF, 50));
			System.arraycopy(new int[] { g, x - 63, 1, widths[g] - 2, 18 }, 0, boxes, g * 5, 5);
		}
		for (int p = 0; p < 12; p++) {
			if (p == 6) {
				b.part(down, -10, 0);
			} else if (p == 7) {
				b.part(up, 1, 0);
			} else if (p == 11) {
				b.part(bar, -64, 0, boxes);
			} else {
				b.part(null, 0, 0);
			}
		}
		b.animation(0, 100, 11);
		b.writeImages(7169, 7170);
		b.writeSet(7168);
	}

	// cut-scene pictures drawn at the screen centre: 0 level complete, 1 level failed, 2 level objective
	static void cutscenes() throws IOException {
		Bundle b = new Bundle();
		String[] titles = { "LEVEL COMPLETE", "LEVEL FAILED", "OBJECTIVE" };
		int[] colours = { 0x1E6A1E, 0x7A1E1E, 0x1E3A7A };
		for (int p = 0; p < 3; p++) {
			BufferedImage img = image(128, 160, colours[p]);
			rect(img, mix(colours[p], 0xFFFFFF, 20), 0, 128, 128, 32);
			centred(img, titles[p], 6, 2, 0xFFFFFF);
			for (int k = 0; k < 3; k++) {
				rect(img, CREATURES[k][2], 20 + 36 * k, 134, 12, 20);
			}
			b.part(img, -64, -80);
		}
		b.animation(0, 100, 2);
		b.writeImages(13313, 13314);
		b.writeSet(13312);
	}

	// soft-key labels by GameScreen.updateSoftKeys: parts 0..7 drawn at the key's own corner
	// (left keys 4, 5, 7 up and right of (0, H); right keys up and left of (W, H)); 8..15 the same for swapped keys
	static final String[] SOFT_KEYS = { "EXIT", "BACK", "NO", "BACK", "PAUSE", "OK", "NEXT", "START" };

	static void softKeys() throws IOException {
		Bundle b = new Bundle();
		for (int p = 0; p < 16; p++) {
			String s = SOFT_KEYS[p & 7];
			BufferedImage img = image(4 * s.length() + 3, 9, 0x202040);
			frame(img, 0x8080FF, 0, 0, img.getWidth(), 9);
			text(img, s, 2, 2, 1, 0xFFFFFF);
			boolean left = (p & 7) == 4 || (p & 7) == 5 || (p & 7) == 7;
			b.part(img, left == (p < 8) ? 0 : -img.getWidth(), -9);
		}
		b.animation(0, 100, 5);
		b.writeImages(15361, 15362);
		b.writeSet(15360);
	}

	// ---- maps, in the level format of GameCanvas.loadLevel ----

	static void maps() throws IOException {
		List<String> lines = Files.readAllLines(DATA.resolve("maps.txt"), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String[] w = lines.get(i).split(" ");
			if (w[0].equals("map")) {
				List<String> rows = lines.subList(i + 1, i + 11);
				List<int[]> group3 = new ArrayList<>();
				List<int[]> decor = new ArrayList<>();
				for (int k = i + 11; k < lines.size() && !lines.get(k).startsWith("map"); k++) {
					String[] e = lines.get(k).split(" ");
					int n = e.length;
					int x = Integer.parseInt(e[n - 2]);
					int y = Integer.parseInt(e[n - 1]);
					if (e[0].equals("cannon") || e[0].equals("repeat")) {
						group3.add(new int[] { x, y, e[0].equals("repeat") ? 3 : 0 });
					} else {
						decor.add(new int[] { x, y, e[0].equals("lane") ? -1 : Integer.parseInt(e[1]) });
					}
				}
				int[] palette = new int[8];
				for (int t = 0; t < 8; t++) {
					palette[t] = Integer.parseInt(w[3 + t], 16);
				}
				map(Integer.parseInt(w[1]), palette, rows, group3, decor);
			}
		}
	}

	static void map(int bank, int[] p, List<String> rows, List<int[]> group3, List<int[]> decor) throws IOException {
		int base = bank * 1024;
		// tileset: tiles 1..8, 16x16, left to right, top to bottom
		BufferedImage tiles = image(64, 32, -1);
		for (int t = 0; t < 8; t++) {
			int x = t % 4 * 16;
			int y = t / 4 * 16;
			rect(tiles, p[t & ~1], x, y, 16, 16); // odd tiles: the even one before, decorated
			if (t == 1) {
				rect(tiles, p[1], x + 4, y + 5, 8, 4);
				rect(tiles, p[1], x + 6, y + 3, 4, 2);
			} else if (t == 2) {
				rect(tiles, mix(p[2], 0, 20), x + 15, y, 1, 16);
			} else if (t == 3) {
				rect(tiles, p[3], x + 4, y + 4, 8, 8);
			} else if (t == 4) {
				rect(tiles, mix(p[4], 0xFFFFFF, 10), x + 3, y + 10, 2, 1);
			} else if (t == 5) {
				rect(tiles, p[5], x, y, 8, 2);
			} else if (t == 7) {
				rect(tiles, p[7], x + 3, y + 4, 3, 3);
				rect(tiles, p[7], x + 10, y + 10, 3, 3);
			}
		}
		put(base + 2, png(tiles));

		// decor frames (origin at the bottom centre): 0 tree, 1 lamp, 2 sign, 3 bush
		Bundle d = new Bundle();
		BufferedImage tree = image(10, 20, -1);
		rect(tree, mix(p[2], 0, 40), 4, 10, 2, 10);
		disc(tree, mix(p[6], 0xFFFFFF, 15), 5, 5, 5);
		d.image(tree, -5, -20);
		BufferedImage lamp = image(4, 22, -1);
		rect(lamp, 0x404040, 1, 3, 2, 19);
		rect(lamp, p[3], 0, 0, 4, 3);
		d.image(lamp, -2, -22);
		BufferedImage sign = image(12, 12, -1);
		rect(sign, 0x404040, 5, 6, 2, 6);
		rect(sign, p[5], 0, 0, 12, 7);
		d.image(sign, -6, -12);
		BufferedImage bush = image(12, 8, -1);
		disc(bush, mix(p[6], 0, 25), 6, 6, 5);
		d.image(bush, -6, -8);
		d.writeImages(base, base + 1);

		// the level: header, one layer, the tiles, group 3, the map's decor group (10, 15, 20, 25 or 30), no globals
		int group = 10 + 5 * (bank - 8);
		int key = group == 25 ? 1 : group == 30 ? 3 : 2; // the value GameScreen.onLocalEntity reads
		int marker = group == 25 ? 1 : group == 30 ? 5 : 2;
		Out out = new Out();
		for (int v : new int[] { bank - 8, 0, base + 2, 16, 16, 0, 0, 1, 0, 1, 32, rows.size() }) {
			out.writeShort(v);
		}
		for (String row : rows) {
			for (int c = 0; c < 32; c++) {
				out.writeShort(row.charAt(c) - '0');
			}
		}
		out.writeShort(2);
		out.writeShort(3);
		out.writeShort(group3.size());
		out.writeShort(4);
		for (int[] e : group3) {
			for (int v : new int[] { e[0], e[1], 0, 0, e[2], 0 }) {
				out.writeShort(v);
			}
		}
		out.writeShort(group);
		out.writeShort(decor.size());
		out.writeShort(4);
		for (int[] e : decor) {
			int[] values = { e[0], e[1], 0, 0, 0, 0 };
			values[2 + key] = e[2] < 0 ? marker : e[2];
			for (int v : values) {
				out.writeShort(v);
			}
		}
		out.writeShort(0);
		put(base + 3, out.bytes());
	}

	// ---- text ----

	// the seven text tables in StringTable's layout (count, then each string: byte length, UTF-8 bytes),
	// and the blocked names with CRLF line ends
	static void text() throws IOException {
		List<String> strings = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve("text_en.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				int space = line.indexOf(' ');
				if (Integer.parseInt(space < 0 ? line : line.substring(0, space)) != strings.size()) {
					throw new IllegalStateException("text_en.txt: index out of order at " + line);
				}
				strings.add(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
			}
		}
		Out out = new Out();
		out.writeChar(strings.size());
		for (String s : strings) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			out.writeShort(bytes.length);
			out.write(bytes);
		}
		for (int id = 16384; id <= 16390; id++) {
			put(id, out.bytes());
		}

		StringBuilder names = new StringBuilder();
		for (String line : Files.readAllLines(DATA.resolve("names.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				names.append(line).append("\r\n");
			}
		}
		put(17408, names.toString().getBytes(StandardCharsets.US_ASCII));
	}

	// ---- the glyph fonts of BitmapFont: 14336 HUD, 14337 small, 14338 large, from font.txt ----

	// frame lists over the PNG 14339: frames 0..6 the metrics (frameHeight: line height, baseline, advance of a
	// missing character, then 0), then a frame a character, by code: offsetX the code, frameWidth the advance
	static void fonts() throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve("font.txt"), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("# ")) {
				lines.add(line);
			}
		}
		Map<Integer, int[]> frames = new TreeMap<>();
		List<Integer> codes = new ArrayList<>();
		Bundle b = new Bundle();
		for (int k = 0; k < lines.size(); k += 9) {
			String head = lines.get(k);
			for (int c = 0; c < head.length(); c += 6) {
				BufferedImage cell = image(5, 8, -1);
				int left = 5, top = 8, right = -1, bottom = -1;
				for (int row = 0; row < 8; row++) {
					String s = lines.get(k + 1 + row);
					if (!s.matches("[#. ]*")) {
						throw new IllegalStateException("font.txt: not a row of glyphs: " + s);
					}
					for (int col = 0; col < 5 && c + col < s.length(); col++) {
						if (s.charAt(c + col) == '#') {
							rect(cell, 0xFFFFFF, col, row, 1, 1);
							left = Math.min(left, col);
							top = Math.min(top, row);
							right = Math.max(right, col);
							bottom = Math.max(bottom, row);
						}
					}
				}
				if (right < 0) {
					frames.put((int) head.charAt(c), new int[] { 0, 0, 0, 0, 0, 0, head.charAt(c), 0, 3, 0 });
				} else {
					b.image(cell.getSubimage(left, top, right - left + 1, bottom - top + 1), 0, top);
					codes.add((int) head.charAt(c));
				}
			}
		}
		List<int[]> glyphs = new ArrayList<>();
		put(14339, png(b.sheet(glyphs)));
		for (int i = 0; i < glyphs.size(); i++) {
			int[] g = glyphs.get(i);
			g[6] = codes.get(i);
			g[8] = g[4] + 1;
			frames.put(g[6], g);
		}
		for (int font = 0; font < 3; font++) {
			int[] metrics = { font == 2 ? 10 : 8, 7, 4, 0, 0, 0, 0 };
			for (int m = 0; m < 7; m++) {
				frames.put(m, new int[] { 0, 0, 0, 0, 0, 0, m, 0, 0, metrics[m] });
			}
			put(14336 + font, frameList(14339, new ArrayList<>(frames.values())));
		}
	}

	// ---- sounds 0..3 of SoundManager: 8 kHz 8-bit mono WAV tones (frequency, ms, ...) ----

	static final int[][] TUNES = {
		{ 392, 150, 330, 150, 262, 250 }, // level failed
		{ 523, 120 }, // sound on
		{ 523, 120, 659, 120, 784, 250 }, // level complete
		{ 392, 150, 523, 150, 659, 150, 523, 250 }, // title
	};

	static void sounds() throws IOException {
		for (int s = 0; s < 4; s++) {
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			for (int n = 0; n < TUNES[s].length; n += 2) {
				int samples = TUNES[s][n + 1] * 8;
				for (int i = 0; i < samples; i++) {
					int level = 40 * Math.min(samples - i, 200) / 200; // a square wave, faded over its last 25 ms
					pcm.write(128 + (i * TUNES[s][n] * 2 / 8000 % 2 == 0 ? level : -level));
				}
			}
			byte[] data = pcm.toByteArray();
			Out out = new Out();
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + data.length));
			out.writeBytes("WAVEfmt ");
			for (int v : new int[] { 16, 1 << 16 | 1, 8000, 8000, 1 | 8 << 16 }) {
				out.writeInt(Integer.reverseBytes(v));
			}
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data.length));
			out.write(data);
			put(18432 + s, out.bytes());
		}
	}

	// ---- logos and title splash ----

	static void logos() throws IOException {
		BufferedImage jump = image(96, 40, 0xF08000);
		centred(jump, "JUMP", 10, 5, 0xFFFFFF);
		put(31744, png(jump));
		BufferedImage client = image(100, 40, 0x2040A0);
		centred(client, "CLIENT", 7, 3, 0xFFFFFF);
		centred(client, "LOGO", 26, 1, 0xFFFFFF);
		put(32768, png(client));
		BufferedImage splash = image(128, 160, 0x0A1A0A);
		centred(splash, "BEN 10", 14, 4, 0x40E040);
		centred(splash, "ALIEN HUNTER", 42, 2, 0xFFFFFF);
		disc(splash, 0x202020, 64, 96, 26);
		disc(splash, 0x40E040, 64, 96, 22);
		for (int r = 0; r < 12; r++) {
			rect(splash, 0x101010, 64 - 12 + r, 84 + r, 24 - 2 * r, 1);
			rect(splash, 0x101010, 64 - 12 + r, 108 - r, 24 - 2 * r, 1);
		}
		put(33792, png(splash));
	}
}

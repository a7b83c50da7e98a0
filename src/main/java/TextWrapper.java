/*
 * Breaks text into lines that fit a pixel width using a bitmap font, and draws only the lines
 * inside the clip. setText runs the wrapping twice, once to count the lines and once to fill
 * lineRanges with start and length pairs; paint then walks those pairs. setText must run before
 * paint shows anything, and reset clears the text and the ranges.
 */
import javax.microedition.lcdui.Graphics;

public class TextWrapper {
	private static final char[] BREAK_CHARS = new char[]{' ', '@', '\u002d'};
	private GameCanvas host;
	private int lineSpacing;
	private String text;
	/**
	 * Two shorts per line: start index and length.
	 */
	private short[] lineRanges;
	private char[] breakChars;
	private int maxWidth;
	private BitmapFont font;
	private int lineHeight;
	private int alpha = 255;

	public TextWrapper(GameCanvas host) {
		this.host = host;
		this.reset();
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		if (this.text != null) {
			if (font.hasGlyphs() && this.alpha != 255) {
				setAlpha(this.font.getGlyphs(), this.alpha);
			}

			int lineY = y;
			// The anchor shifts x across maxWidth; the font receives the same anchor.
			if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
				x += this.maxWidth >> 1;
			} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
				x += this.maxWidth;
			}

			int clipY = g.getClipY();
			int clipBottom = g.getClipHeight();
			int stride = this.getLineHeight();
			clipBottom += clipY;
			// skip the lines above the clip area
			int first;
			if (y < clipY) {
				// Whole lines above the clip are skipped: y 10, clipY 50 and stride 12 give first
				// 3 and lineY 46.
				first = (clipY - y) / stride;
				lineY += first * stride;
			} else {
				first = 0;
			}

			// Doubled because each line takes two entries.
			first <<= 1;

			for (int end = this.lineRanges.length; first < end
					&& lineY <= clipBottom; first += 2) {
				short start = this.lineRanges[first];
				short length = this.lineRanges[first + 1];
				if (length > 0) {
					this.font.drawSubstring(g, this.text, start, length, x,
							lineY, anchor);
				}

				lineY += stride;
			}
		}
	}

	public int setText(BitmapFont font, String text, int maxWidth) {
		this.text = text;
		this.maxWidth = maxWidth;
		int length = text.length();
		this.font = font;
		this.lineHeight = this.font.getHeight();
		short[] ranges = null;

		// the first pass counts the lines, the second one stores them
		for (int pass = 0; pass < 2; ++pass) {
			int count = 0;
			int start = 0;

			while (start < length) {
				int lineWidth = 0;
				boolean consumeBreak = false;
				int breakLength = 1;
				int end = start;

				while (lineWidth <= maxWidth && end < length) {
					char ch = text.charAt(end);
					// leading spaces are not part of the line
					if (start == end && ch == ' ') {
						++start;
						if (++end >= length) {
							break;
						}

						ch = text.charAt(end);
					}

					if (ch == '\n' || ch == '\r') {
						breakLength = 1;
						if (ch == '\r' && end + 1 < length
								&& text.charAt(end + 1) == '\n') {
							breakLength = 2;
						}

						consumeBreak = true;
						break;
					}

					int charWidth = this.font.charWidth(ch);
					// a character wider than the line still takes a line of its own
					if (lineWidth + charWidth > maxWidth && end > start) {
						break;
					}

					lineWidth += charWidth;
					++end;
				}

				if (!consumeBreak && end < length) {
					int breakAt = -1;

					for (int idx = 0; idx < this.breakChars.length; ++idx) {
						char breakChar = this.breakChars[idx];
						int found = StringUtil.lastIndexOfChar(text, breakChar,
								start + 1, end);
						// A hyphen followed by a digit is not a break, so "-5" stays together; the
						// latest acceptable break wins.
						if (breakAt < found && (breakChar != '-' || found + 1 >= length
								|| !Character
										.isDigit(text.charAt(found + 1)))) {
							breakAt = found;
						}
					}

					if (breakAt != -1 && breakAt > start && breakAt < end) {
						end = breakAt;
						// A space ends the line before it and is dropped, while '@' and '-' stay
						// at the end of the line.
						if (text.charAt(breakAt) == ' ') {
							consumeBreak = true;
						} else {
							end = breakAt + 1;
							consumeBreak = false;
						}
					}
				}

				if (ranges != null) {
					ranges[count] = (short) start;
					ranges[count + 1] = (short) (end - start);
				}

				// A newline or break space is consumed here; \r\n counts as two characters.
				start = end + (consumeBreak ? breakLength : 0);
				count += 2;
			}

			if (ranges == null) {
				ranges = new short[count];
			}
		}

		this.lineRanges = ranges;
		return this.getLineCount();
	}

	public void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	public int getLineCount() {
		return this.lineRanges.length >> 1;
	}

	public int getLineHeight() {
		return this.lineHeight + this.lineSpacing;
	}

	public void reset() {
		this.text = null;
		this.lineSpacing = 0;
		this.lineHeight = 0;
		this.maxWidth = 0;
		this.font = null;
		this.lineRanges = new short[0];
		this.breakChars = BREAK_CHARS;
	}

	private static void setAlpha(SpriteFrame[] sprites, int alpha) {
		SpriteFrame.resolveComposites(sprites);

		for (int idx = 0; idx < sprites.length; ++idx) {
			sprites[idx].setAlpha(alpha);
		}
	}
}

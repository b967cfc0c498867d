/*
 * Builds bitmap fonts from a packed resource stream and draws strings with them through a
 * Graphics. readFont parses the character table, per-glyph metrics and 8-bit alpha pixels. The
 * constructor then turns each glyph into a single-colour Image, evens out digit widths and picks a
 * fallback glyph. Drawing goes through measure, which binary-searches each character to a glyph
 * index and sums advances; drawGlyphs then places each image by its offsets. The static fonts are
 * filled by initFonts and loadDefaultFonts from resources 4 and 5.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont implements Screen {
	private char charKeys[];
	private byte[] glyphMetrics; // interleaved: width (0 if glyph not present), height, y offset, x offset, advance
	private Image glyphImages[];
	/**
	 * Subtracted from every advance; the -1 used in every shown readFont call adds one pixel per
	 * glyph.
	 */
	private int tracking;
	public final int size;
	/**
	 * Added to the y given to drawStringAnchored; the shown negative values shift text up.
	 */
	private final int baseline;
	/**
	 * Glyph index used for characters absent from charKeys: the '?' glyph if present, otherwise
	 * index 1.
	 */
	private final int fallbackIndex;

	public static BitmapFont plainFont,
			outlineFont,
			boldFont,
			headerFont,
			italicFont,
			largeFont,
			mediumFont,
			smallFont,
			titleFont;

	/**
	 * Both resources are requested and flushed first; each font is built from its data, and the
	 * resource is released even if parsing threw.
	 */
	public static void initFonts() {
		try {
			ResourceManager.request(4, 1);
			ResourceManager.request(5, 1);
			ResourceManager.flush();
		} catch(Exception ex) {
		}
		try {
			byte[] data = ResourceManager.getData(4);

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			titleFont = BitmapFont.readFont(10, in, -1, false, -4, 0xFFFFFF);
			in.reset();
			in.close();
		} catch(Exception ex) {
		}

		ResourceManager.release(4, 3);
		
		try {
			byte[] data = ResourceManager.getData(5);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			boldFont = BitmapFont.readFont(9, in, -1, false, -5, 0xFF6667);
			
			in.close();
			ResourceManager.flush();
		} catch(Exception ex) {
		}
		
		ResourceManager.release(5, 3);		
	}
	
	public static void loadDefaultFonts() {
		try {
			byte[] data = (byte[]) ResourceManager.getResource(5, 0);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			plainFont = BitmapFont.readFont(9, in, -1, false, -5, 0xFFFFFF);
			// ByteArrayInputStream's mark defaults to position 0, so reset rewinds to the start
			// and outlineFont parses the same data as plainFont in another colour.
			in.reset();
			outlineFont = BitmapFont.readFont(9, in, -1, false, -5, 0x570000);
			in.close();
		} catch(Exception ex) {
		}
	}

	private BitmapFont(int size, char[] keys, byte[] metrics, int pixelIndices[], byte[] pixels, int tracking, boolean hasBorder, int baseline, int color) {
		this.charKeys = keys;
		this.glyphMetrics = metrics;
		this.tracking = tracking;
		this.size = size;
		this.baseline = baseline;

		normalizeMetrics();

		// Byte 4 is glyph 0's advance and byte 9 is glyph 1's, so glyph 0 gets about two thirds of
		// it: 7 gives 7 - 2 = 5.
		metrics[FONT_ADVANCEOFFSET] = (byte)(metrics[FONT_SPACING] - metrics[FONT_SPACING]/3);

		glyphImages = new Image[charKeys.length];

		for(int i = glyphImages.length - 1; i >= 0; i--) {
			int offset = i*5;
			byte w = metrics[offset++];
			byte h = metrics[offset];

			if(w == 0 || h == 0) continue;

			int[] buf;

			int pi = 0;
			int ii = 0;
			int pp = pixelIndices[i];

			// One spare column and one spare row; the spare column takes the shadow of the last
			// column, and ii++ after each row steps over it.
			buf = new int[(w + 1)*(h + 1)];

			while(h-- > 0) {
				int w2 = w;
				while(w2-- > 0) {
					int c = pixels[pp + pi++];
					int a = c << 0x18;

					// With a border, each glyph pixel is composited over what the previous pixel's
					// shadow left there, and black at the same alpha is written one column right.
					if(hasBorder) {
						buf[ii] = PngCodec.compositeArgb(buf[ii], a | color);
						buf[ii + 1] = a;
					} else {
						buf[ii] = a | color;
					}
					ii++;
				}
				ii++;
			}

			// Encoded at width w + 1 so the spare column belongs to the image.
			byte[] b = PngCodec.encodePng(buf, w + 1, true);

			glyphImages[i] = javax.microedition.lcdui.Image.createImage(b, 0, b.length);
		}

		// Do binary search for '?' glyph; fall back to 1 if not found
		int fi = 0;
		int lo = 0;
		int hi = charKeys.length - 1;

		fi = hi/2;

		if(charKeys[hi] == '?') fi = hi;
		else if(charKeys[0] == '?') fi = 0;
		else while(hi - lo > 1) {
			if(charKeys[fi] > '?') {
				hi = fi;
			} else if(charKeys[fi] < '?') {
				// charKeys[lo] < ch
				lo = fi;
			} else {
				break;
			}

			fi = (hi + lo)/2;
		}

		// If the search stops on another key, '?' is absent and index 1 is used.
		if(charKeys[fi] != '?') fi = 1;

		fallbackIndex = fi;

		// Must come after fallbackIndex is set, since stringWidth goes through measure.
		digitWidth = stringWidth("0");
	}

	/**
	 * Assumes the digits fill ten consecutive sorted entries starting at '0'. Each gets the widest
	 * digit advance and an x offset that centres its glyph, so numbers line up; max advance 7 and
	 * width 3 give x offset 2.
	 */
	private void normalizeMetrics() {
		// Base numbers
		int i = glyphMetrics.length/5;
		while(i-- > 0)
			if(charKeys[i] == '0') break;

		// Update advance
		byte maxAdvance = 0;
		if(i >= 0) {
			for(int j = i + 10; --j >= i;)
				if(maxAdvance < glyphMetrics[j*5 + 4])
					maxAdvance = glyphMetrics[j*5 + 4];

			for(int j = i + 10; --j >= i;) {
				glyphMetrics[j*5 + 3] = (byte)((maxAdvance - glyphMetrics[j*5])/2);
				glyphMetrics[j*5 + 4] = (byte)maxAdvance;
			}
		}

		// Update dash
		for(int j = glyphMetrics.length/5; j-- > 0;) {
			if(charKeys[j] == '-') {
				glyphMetrics[j*5 + 3] = (byte)((maxAdvance - glyphMetrics[j*5])/2);
				glyphMetrics[j*5 + 4] = (byte)maxAdvance;
				break;
			}
		}
	}

	/**
	 * Advances are made absolute here, before the constructor runs normalizeMetrics on them.
	 */
	static BitmapFont readFont(int size, DataInputStream in, int tracking, boolean hasBorder, int baseline, int color) throws IOException {
		// read header, character map

		int charCount = in.readShort();
		char[] charKeys = new char[charCount];

		for(int i = 0; i < charCount; i++)
			charKeys[i] = in.readChar();

		byte[] glyphMetrics = new byte[charCount*5];
		in.readFully(glyphMetrics);

		// read glyphs
		int[] glyphIndicies = new int[charCount];

		int i = 0;

		for(int j = 0; j < charCount; j++) {
			int offset = j*5;

			glyphIndicies[j] = i;
			// Java evaluates operands left to right, so this multiplies width by height and leaves
			// offset on the y offset byte, which the next line skips.
			i += glyphMetrics[offset++]*glyphMetrics[offset++];

			offset++;

			// stored advance is relative to width + x offset
			byte leftBearing = glyphMetrics[offset++];
			// offset - 4 is the width byte: width 5, x offset 1 and a stored advance of 1 become
			// an advance of 7.
			glyphMetrics[offset] += glyphMetrics[offset - 4] + leftBearing;
		}

		byte[] glyphData = new byte[i];
		in.read(glyphData);

		return new BitmapFont(size, charKeys, glyphMetrics, glyphIndicies, glyphData, tracking, hasBorder, baseline, color);
	}

	/**
	 * Width of "0"; after normalizeMetrics every digit has this same advance.
	 */
	public int digitWidth;

	public final void drawString(String text, int x, int y, Graphics g) {
		drawStringAnchored(text, x, y, g, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawStringAnchored(String text, int x, int y, Graphics g, int anchor) {
		if(text == null || text.length() <= 0) 
			return;
			
		int[] glyphBlock = measure(text);

		// Only HCENTER is honoured; any other anchor draws left-aligned from x, and y is always
		// shifted by baseline.
		if((anchor & Graphics.HCENTER) > 0) {
			drawGlyphs(g, glyphBlock, x - glyphBlock[0]/2, y + baseline);
		} else {
			drawGlyphs(g, glyphBlock, x, y + baseline);
		}
	}

	private void drawGlyphs(Graphics g, int[] glyphBlock, int x, int y) {
		for(int i = 0, iLen = glyphBlock.length - 1; i < iLen; i++) {
			int index;
			// index << 2 plus index is index*5, the start of this glyph's metrics.
			int offset = (index = glyphBlock[i + 1])<<2;

			offset += index;

			if(glyphImages[index] != null)
				g.drawImage(glyphImages[index], 
					x + glyphMetrics[offset + 3], 
					y + glyphMetrics[offset + 2], 
					Graphics.TOP | Graphics.LEFT);

			x += glyphMetrics[offset + 4] - tracking;
		}
	}

	public final int stringWidth(String text) {
		if(text == null) return 0;
		// An empty string measures as the tracking alone when positive, matching the padding
		// measure adds.
		if(text.length() == 0) return tracking < 0 ? 0 : tracking;
		
		int[] glyphBlock = measure(text);
		
		return glyphBlock[0];
	}

	// Returns the total width followed by the glyph index of each character
	private int[] measure(String text) {
		if(text == null) return null;

		int[] glyphBlock;

		int textLen = text.length();

		if(textLen == 0) glyphBlock = null;
		else {
			glyphBlock = new int[textLen + 1];

			int i = 0, totalWidth = 0;
			for(int iLen = textLen; i < iLen; i++) {
				char ch;
				int idx;

				// Binary search for character in char index
				// Assumes char array is in sorted order
				{
					ch = text.charAt(i);
					idx = 0;
					int lo = 0;
					int hi = charKeys.length - 1;

					idx = hi/2;

					// Both ends are tested first because the bisection keeps lo and hi as bounds
					// it never probes again.
					if(charKeys[hi] == ch) idx = hi;
					else if(charKeys[0] == ch) idx = 0;
					else while(hi - lo > 1) {
						if(charKeys[idx] > ch) {
							hi = idx;
						} else if(charKeys[idx] < ch) {
							// charKeys[lo] < ch
							lo = idx;
						} else {
							break;
						}

						idx = (hi + lo)/2;
					}

					// Any character not found maps to fallbackIndex and is drawn as that glyph.
					if(charKeys[idx] != ch) idx = fallbackIndex;
				}

				glyphBlock[i + 1] = idx;
				totalWidth += glyphMetrics[idx*5 + 4] - tracking;
			}

			// Example: tracking -1 and advances 6 and 7 give (6+1) + (7+1) = 15, with no padding
			// since tracking is negative.
			glyphBlock[0] = totalWidth + (tracking < 0 ? 0 : tracking);
		}
		return glyphBlock;
	}

	//
	// Font data format
	//
	// 2			Character count
	// x*2			Big-endian, sorted character set (binary searchable/UTF-16)
	// x*5			Glyph metrics, interleaved: width, height, y offset, x offset, advance (relative to width + x offset)
	// ...			8-bit alpha glyph pixels, width*height bytes per glyph
	//

	private final static int FONT_ADVANCEOFFSET = 4;
	/**
	 * Byte 9 is glyph 1's advance (1*5 + 4), and FONT_ADVANCEOFFSET is byte 4, glyph 0's advance.
	 */
	private final static int FONT_SPACING = 9;
}

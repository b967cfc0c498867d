/*
 * Provides fixed-point trigonometry, a pseudo-random generator, packed-pixel colour helpers and a
 * minimal image writer, all sharing static tables. loadSineTable must run before sin, cos or
 * sineIndex are used, and it also reseeds nextRandom from the clock. shiftHue and adjustPngHue use
 * the same integer HSV round trip, and adjustPngHue rewrites palette bytes in place. encodePng and
 * adjustPngHue both finish chunks through writeChunkCrc, which reads crcTable filled by the static
 * initializer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PngCodec implements Screen {
	/**
	 * Quarter-wave table of 2049 entries peaking near 8192; a full turn is 8192 index units.
	 */
	private static int sineTable[];
	public static int sineIndex[];
	/**
	 * Stays -1 until loadSineTable reseeds it.
	 */
	private static int seed = -1;
	private static byte[] paletteTag = { 80, 76, 84, 69 };
	private static int[] crcTable = new int[256];
	/**
	 * Its first 16 bytes open the output and its last 12 close it; encodePng copies both slices.
	 */
	private static final byte[] pngHeader;
	
	public static void loadSineTable(final byte data[]) {
		sineTable = new int[2049];
		try {
			final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			// Each short is scaled to about 0..8192; if data runs short, the exception is
			// swallowed and the remaining entries stay 0.
			for (int index = 0; index < 2049; index++)
				sineTable[index] = (stream.readShort() << 13) / 32767;
			stream.close();
		} catch (final Exception ex) {
		}
		sineIndex = new int[1025];
		int index = sineTable.length;
		// The threshold for amp is amp*8, so amp 1024 maps to 8192; index is not reset between
		// amplitudes, so each search continues downward from where the previous one stopped.
		for (int amp = 0; amp < 1025; amp++) {
			while (index-- > 0)
				if (sineTable[index] >= (amp << 13) / 1024) {
					sineIndex[amp] = index;
					break;
				}
		}
		seed = (int) System.currentTimeMillis();
	}

	public static int sin(final int idx) {
		// Bits 11-12 of the wrapped angle pick the quadrant, and the other quadrants mirror or
		// negate the quarter-wave. Example: idx 3000 falls in quadrant 1 and reads
		// -sineTable[1096].
		switch ((idx & 0x1fff) >> 11) {
		case 0:
			return sineTable[idx & 0x1fff];
		case 1:
			return -sineTable[0x1000 - (idx & 0x1fff)];
		case 2:
			return -sineTable[(idx & 0x1fff) - 0x1000];
		case 3:
			return sineTable[0x2000 - (idx & 0x1fff)];
		}
		return 0;
	}

	public static int cos(final int idx) {
		// Same lookup as sin, applied to idx minus 2048 units.
		switch (((idx - 2048) & 0x1fff) >> 11) {
		case 0:
			return sineTable[(idx - 2048) & 0x1fff];
		case 1:
			return -sineTable[0x1000 - ((idx - 2048) & 0x1fff)];
		case 2:
			return -sineTable[((idx - 2048) & 0x1fff) - 0x1000];
		case 3:
			return sineTable[0x2000 - ((idx - 2048) & 0x1fff)];

		default:
			return 0;
		}
	}

	public static int nextRandom() {
		// The remainder keeps the magnitude of seed below 2796203 even if the first product wraps,
		// so results lie between -1 and 2796201.
		return Math.abs(seed = 125 * seed % 2796203) - 1;
	}

	public static int compositeArgb(final int s1, final int s2) {
		final int alpha1 = s1 >>> 24;
		final int red1 = s1 >> 16 & 0xff;
		final int green1 = s1 >> 8 & 0xff;
		final int blue1 = s1 & 0xff;
		final int alpha2 = s2 >>> 24;
		final int red2 = s2 >> 16 & 0xff;
		final int green2 = s2 >> 8 & 0xff;
		final int blue2 = s2 & 0xff;
		// Combined alpha is a1 + a2 - a1*a2/255; each channel is an alpha-weighted sum divided by
		// it and clamped. Example: opaque reds 200 and 100 give 300, clamped to 255.
		int alpha = alpha1 + alpha2 - alpha1 * alpha2 / 255;
		int red = alpha == 0 ? 0 : (red1 * alpha1 + red2 * alpha2) / alpha;
		if (red > 255)
			red = 255;
		int green = alpha == 0 ? 0 : (green1 * alpha1 + green2 * alpha2) / alpha;
		if (green > 255)
			green = 255;
		int blue = alpha == 0 ? 0 : (blue1 * alpha1 + blue2 * alpha2) / alpha;
		if (blue > 255)
			blue = 255;
		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	public static int blendPremultiplied(final int s1, final int s2) {
		final int alpha1 = s1 >>> 24;
		// Each channel is premultiplied by alpha/256 before summing.
		final int red1 = (s1 >> 16 & 0xff) * alpha1 >> 8;
		final int green1 = (s1 >> 8 & 0xff) * alpha1 >> 8;
		final int blue1 = (s1 & 0xff) * alpha1 >> 8;
		final int alpha2 = s2 >>> 24;
		final int red2 = (s2 >> 16 & 0xff) * alpha2 >> 8;
		final int green2 = (s2 >> 8 & 0xff) * alpha2 >> 8;
		final int blue2 = (s2 & 0xff) * alpha2 >> 8;
		int alpha = 255;
		int premulred = red1 + red2;
		// Clearing bit 0 and shifting left 15 puts half the sum in the red byte; green and blue
		// use shifts of 7 left and 1 right, so each channel is the average of the premultiplied
		// inputs.
		premulred &= 0x1fe;
		final int red = premulred << 15;
		int premulgreen = green1 + green2;
		premulgreen &= 0x1fe;
		final int green = premulgreen << 7;
		int premulblue = blue1 + blue2;
		premulblue &= 0x1fe;
		final int blue = premulblue >> 1;
		// Output is opaque unless both inputs are fully transparent.
		if (alpha1 <= 0 && alpha2 <= 0)
			alpha = 0;
		return alpha << 24 | red | green | blue;
	}

	// integer square root by bisection
	public static int isqrt(final int i) {
		int j = 0;
		// 46340 is the largest root whose square fits an int; j stays a lower bound and l an upper
		// bound while k halves the gap, so i = 10 ends with k = 3.
		int l = 46340;
		int k = 23170;
		for (int square = k * k; l != k && j != k; square = k * k) {
			if (square > i)
				l = k;
			else
				j = k;
			k = l + j >> 1;
		}
		return k;
	}

	public static int shiftHue(final int rgb, final int newh, final int tos, final int toi) {
		final int r = rgb >> 16 & 0xff;
		final int g = rgb >> 8 & 0xff;
		final int b = rgb & 0xff;
		final int min = r < g && r < b ? r : g < b ? g : b;
		final int max = r > g && r > b ? r : g > b ? g : b;
		int h = 0;
		final int s;
		// Hue runs 0..1535 in six sectors of 256, with red near 0, green near 512 and blue near
		// 1024; saturation and value run 0..255.
		if (max == 0)
			s = 0;
		else if ((s = 255 * (max - min) / max) == 0)
			h = 0;
		else if (max == r)
			h = 255 * (g - b) / (max - min);
		else if (max == g)
			h = 512 + 255 * (b - r) / (max - min);
		else
			h = 1024 + 255 * (r - g) / (max - min);
		if (h < 0)
			h += 1536;
		// The hue offset wraps modulo 1536, while saturation and value offsets are clamped to
		// 0..255.
		final int newhi = (h + newh) % 1536;
		int tmpos = s + tos;
		if (tmpos < 0)
			tmpos = 0;
		if (tmpos > 255)
			tmpos = 255;
		final int noi = max + toi;
		int tmir;
		if ((tmir = noi) < 0)
			tmir = 0;
		if (tmir > 255)
			tmir = 255;
		final int ni = newhi / 256 % 6;
		final int f = newhi % 256;
		final int p = tmir * (255 - tmpos) / 255;
		final int q = tmir * (255 - tmpos * f / 255) / 255;
		final int t = tmir * (255 - tmpos * (255 - f) / 255) / 255;
		int red;
		int green;
		int blue;
		// Example: pure red with newh 512 gives sector 2, f 0, p 0 and t 0, so the result is pure
		// green. The default branch runs only when h + newh is -256 or lower, since Java's / and %
		// keep the dividend's sign.
		switch (ni) {
		default:
			red = tmir;
			green = p;
			blue = q;
			break;
		case 0:
			red = tmir;
			green = t;
			blue = p;
			break;
		case 1:
			red = q;
			green = tmir;
			blue = p;
			break;
		case 2:
			red = p;
			green = tmir;
			blue = t;
			break;
		case 3:
			red = p;
			green = q;
			blue = tmir;
			break;
		case 4:
			red = t;
			green = p;
			blue = tmir;
			break;
		case 5:
			red = tmir;
			green = p;
			blue = q;
			break;
		}
		return red << 16 | green << 8 | blue;
	}

	public static void adjustPngHue(final byte apngdata[], final int newh, final int tos, final int toi) {
		int i = 0;
		int j = 0;
		final int k = apngdata.length;
		// locate the PLTE chunk tag
		while (i < k) {
			if (apngdata[i++] == paletteTag[j])
				j++;
			else
				j = 0;
			if (j >= paletteTag.length)
				break;
		}
		// Runs only if the tag ends before the last byte; i now points at the first palette byte.
		if (i < k) {
			// Reads the low two bytes of the big-endian length stored just before the tag.
			int len = (apngdata[i - 5] & 0xff) + ((apngdata[i - 6] & 0xff) << 8);
			// The CRC covers the tag plus len data bytes and is written right after the data.
			final int begin = i - 4;
			final int end = i + len;
			do {
				// len counts bytes, so this decrement plus the later len -= 2 consumes one entry
				// per pass.
				if (len-- <= 0)
					break;
				final int r = apngdata[i++] & 0xff;
				final int g = apngdata[i++] & 0xff;
				final int b = apngdata[i++] & 0xff;
				// An entry of 255, 0, 255 stops the walk, leaving it and all later entries
				// unchanged, though the CRC is still rewritten.
				if (g == 0 && r == 255 && b == 255)
					break;
				final int min = r < g && r < b ? r : g < b ? g : b;
				final int max = r > g && r > b ? r : g > b ? g : b;
				int h = 0;
				final int s;
				if (max == 0)
					s = 0;
				else if ((s = 255 * (max - min) / max) == 0)
					h = 0;
				else if (max == r)
					h = 255 * (g - b) / (max - min);
				else if (max == g)
					h = 512 + 255 * (b - r) / (max - min);
				else
					h = 1024 + 255 * (r - g) / (max - min);
				if (h < 0)
					h += 1536;
				final int ni = (h + newh) % 1536;
				int nos = s + tos;
				if (nos < 0)
					nos = 0;
				if (nos > 255)
					nos = 255;
				int noi = max + toi;
				if (noi < 0)
					noi = 0;
				if (noi > 255)
					noi = 255;
				final int n = ni / 256 % 6;
				final int f = ni % 256;
				final int p = noi * (255 - nos) / 255;
				final int q = noi * (255 - nos * f / 255) / 255;
				final int t = noi * (255 - nos * (255 - f) / 255) / 255;
				int nr;
				int ng;
				int nb;
				switch (n) {
				default:
					nr = noi;
					ng = p;
					nb = q;
					break;
				case 0:
					nr = noi;
					ng = t;
					nb = p;
					break;
				case 1:
					nr = q;
					ng = noi;
					nb = p;
					break;
				case 2:
					nr = p;
					ng = noi;
					nb = t;
					break;
				case 3:
					nr = p;
					ng = q;
					nb = noi;
					break;
				case 4:
					nr = t;
					ng = p;
					nb = noi;
					break;
				case 5:
					nr = noi;
					ng = p;
					nb = q;
					break;
				}
				// Overwrites the three bytes just read.
				apngdata[i - 3] = (byte) nr;
				apngdata[i - 2] = (byte) ng;
				apngdata[i - 1] = (byte) nb;
				// each palette entry takes three bytes
				len -= 2;
			} while (true);
			writeChunkCrc(apngdata, begin, end);
		}
	}

	private static int writeChunkCrc(final byte apngdata[], final int begin, int end) {
		int crc;
		int off;
		int left;
		// Table-driven reflected CRC over end - begin bytes, starting from all ones.
		for (crc = -1, off = begin, left = end - begin; left-- > 0; crc = crcTable[(crc ^ apngdata[off++]) & 0xff] ^ crc >>> 8)
			;
		crc = ~crc;
		// The inverted CRC is stored big-endian in the four bytes at end, which must exist; the
		// returned index is just past them.
		apngdata[end++] = (byte) (crc >> 24);
		apngdata[end++] = (byte) (crc >> 16);
		apngdata[end++] = (byte) (crc >> 8);
		apngdata[end++] = (byte) crc;
		return end;
	}

	public static byte[] encodePng(final int data[], final int width, final boolean flag) {
		// Pixels beyond the last full row are ignored.
		int height = data.length / width;
		// Rows are 4*width + 1 bytes, a zero filter byte plus four per pixel; per is how many rows
		// fit in a stored block of at most 65535 bytes. Example: width 100 gives 401-byte rows,
		// per 163, and height 400 needs 3 blocks.
		final int per = 65535 / ((width << 2) + 1);
		// With height 0, -1 / per is 0, so one empty final block is still written.
		int n = ((height - 1) / per) + 1;
		// k counts all rows, five header bytes per block and six bytes of stream header and
		// checksum. The extra 57 bytes hold the 16-byte prefix, 13 field bytes, two CRCs, a
		// length, a tag and the 12-byte trailer.
		final int k = ((width << 2) + 1) * height + 5 * n + 6;
		final byte apngdata[] = new byte[k + 57];
		int i = 0;
		int idx = 0;
		System.arraycopy(pngHeader, 0, apngdata, 0, 16);
		idx += 16;
		apngdata[idx++] = (byte) (width >> 24);
		apngdata[idx++] = (byte) (width >> 16);
		apngdata[idx++] = (byte) (width >> 8);
		apngdata[idx++] = (byte) width;
		apngdata[idx++] = (byte) (height >> 24);
		apngdata[idx++] = (byte) (height >> 16);
		apngdata[idx++] = (byte) (height >> 8);
		apngdata[idx++] = (byte) height;
		apngdata[idx++] = 8;
		apngdata[idx++] = 6;
		apngdata[idx++] = 0;
		apngdata[idx++] = 0;
		apngdata[idx++] = 0;
		// CRC over the 4-byte tag and the 13 field bytes just written.
		idx = writeChunkCrc(apngdata, idx - 17, idx);
		apngdata[idx++] = (byte) (k >> 24);
		apngdata[idx++] = (byte) (k >> 16);
		apngdata[idx++] = (byte) (k >> 8);
		apngdata[idx++] = (byte) k;
		final int idatStart = idx;
		apngdata[idx++] = 73;
		apngdata[idx++] = 68;
		apngdata[idx++] = 65;
		apngdata[idx++] = 84;
		apngdata[idx++] = 120;
		apngdata[idx++] = 1;
		int adler_a = 1;
		int adler_b = 0;
		// uncompressed deflate blocks with a running Adler-32 checksum
		while (--n >= 0) {
			// Only the last block is flagged final; LEN follows little-endian, then its one's
			// complement.
			apngdata[idx++] = (byte) (n == 0 ? 1 : 0);
			int len = height > per ? per : height;
			final int nlen = len * ((width << 2) + 1);
			height -= len;
			apngdata[idx++] = (byte) nlen;
			apngdata[idx++] = (byte) (nlen >> 8);
			apngdata[idx++] = (byte) ~nlen;
			apngdata[idx++] = (byte) (~nlen >> 8);
			while (--len >= 0) {
				apngdata[idx++] = 0;
				for (int w = width; --w >= 0;) {
					// Input pixels are 0xAARRGGBB, emitted as R, G, B, then A.
					final int p = data[i++];
					apngdata[idx++] = (byte) (p >> 16);
					apngdata[idx++] = (byte) (p >> 8);
					apngdata[idx++] = (byte) p;
					apngdata[idx++] = (byte) (p >> 24);
				}
			}
			len = nlen;
			// Checksums only the nlen row bytes just written, skipping the block's five-byte
			// header.
			while (len > 0) {
				adler_a = (adler_a + (apngdata[idx - len--] & 0xff)) % 65521;
				adler_b = (adler_b + adler_a) % 65521;
			}
		}
		// The checksum is stored big-endian, the b sum before the a sum.
		apngdata[idx++] = (byte) (adler_b >> 8);
		apngdata[idx++] = (byte) adler_b;
		apngdata[idx++] = (byte) (adler_a >> 8);
		apngdata[idx++] = (byte) adler_a;
		idx = writeChunkCrc(apngdata, idatStart, idx);
		System.arraycopy(pngHeader, 16, apngdata, idx, 12);
		return apngdata;
	}
	static {
		// CRC-32 lookup table
		int k;
		// Entries are filled from 255 down to 0, each after eight shift-and-xor steps.
		for (int c = 256; --c >= 0; crcTable[c] = k) {
			k = c;
			for (int m = 8; --m >= 0;)
				k = (k & 1) != 0 ? 0xedb88320 ^ k >>> 1 : k >>> 1;
		}
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	}

}

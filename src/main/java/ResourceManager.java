/*
 * Keeps each game resource in up to two cached forms keyed by id: raw bytes and a decoded Image or
 * String. request and release only edit the wanted table, ORing flag bits in or masking them out.
 * flush then builds fresh byte and decoded tables from it, reusing entries already held and
 * reading missing ones from the classpath. select marks the string cache stale so the next flush
 * rereads the language file. getResource reads outside this cycle and then requests what it
 * stored, so the next flush keeps it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/*
 * The game's resource manager. Id N is the file /res/N.png (an image) or /res/N.bin (raw data); ids 226..432 are
 * the strings of /res/lang<L>.txt ("<id>=<text>" lines, UTF-8). An id argument is a plain id or a packed range
 * (n << 16) | first = ids first..first+n. Flags: 1 = raw bytes, 2 = decoded Image / String, 3 = both.
 * request/release only change the wanted forms; flush() loads and frees to match them.
 */
public final class ResourceManager {
	/**
	 * Both bounds are inclusive; only ids in this range come from the language file.
	 */
	private static final int FIRST_STRING = 226;
	private static final int LAST_STRING = 432;
	/**
	 * Maps an Integer id to the union of the flag bits still wanted for it.
	 */
	private static Hashtable wanted = new Hashtable();
	private static Hashtable bytes = new Hashtable();
	private static Hashtable decoded = new Hashtable();
	private static int language;
	/**
	 * Set by select so that flush ignores cached string entries and rereads them in the new
	 * language.
	 */
	private static boolean stale;

	public static void init() {
		wanted = new Hashtable();
		bytes = new Hashtable();
		decoded = new Hashtable();
		language = 0;
		stale = false;
	}

	public static void select(final int lang) {
		language = lang;
		stale = true;
	}

	public static void request(final int id, final int flags) {
		// Unpacks a range: for id (2 << 16) | 10, index runs 10..12; a plain id has zero high
		// bits, so only that id is touched.
		for (int index = id & 0xFFFF, last = index + (id >>> 16); index <= last; index++) {
			final Integer key = new Integer(index);
			final Integer old = (Integer) wanted.get(key);
			// ORing lets requests accumulate: request(5, 1) then request(5, 2) leaves 3.
			wanted.put(key, new Integer((old == null ? 0 : old.intValue()) | flags));
		}
	}

	public static void release(final int id, final int flags) {
		for (int index = id & 0xFFFF, last = index + (id >>> 16); index <= last; index++) {
			final Integer key = new Integer(index);
			final Integer old = (Integer) wanted.get(key);
			// Clears only the given bits: wanted 3 released with 1 keeps 2, released with 3
			// removes the id.
			if (old != null && (old.intValue() & ~flags) != 0)
				wanted.put(key, new Integer(old.intValue() & ~flags));
			else
				wanted.remove(key);
		}
	}

	public static void flush() throws Exception {
		// Anything not wanted is left out of these tables, so it is dropped when they replace the
		// old ones.
		final Hashtable newBytes = new Hashtable();
		final Hashtable newDecoded = new Hashtable();
		// Read lazily, at most once per flush, and only if some string id lacks a wanted form.
		Hashtable strings = null;
		for (final Enumeration keys = wanted.keys(); keys.hasMoreElements();) {
			final Integer key = (Integer) keys.nextElement();
			final int id = key.intValue();
			final int flags = ((Integer) wanted.get(key)).intValue();
			final boolean text = id >= FIRST_STRING && id <= LAST_STRING;
			byte[] data = text && stale ? null : (byte[]) bytes.get(key);
			Object object = text && stale ? null : decoded.get(key);
			// Loads only when a wanted form is missing from what is already cached.
			if (text && (data == null && (flags & 1) != 0 || object == null && (flags & 2) != 0)) {
				if (strings == null)
					strings = readStrings(language);
				object = strings.get(key);
				// An id absent from the file leaves both forms null, so nothing is stored for it.
				if (object != null)
					data = ((String) object).getBytes("UTF-8");
			} else if (!text && (data == null && (flags & 1) != 0 || object == null && (flags & 2) != 0)) {
				// Tries the .png first and decodes it only if the decoded form is wanted; without
				// a .png the .bin bytes are used and get no decoded form.
				if (data == null)
					data = read("/res/" + id + ".png");
				if (data != null) {
					if (object == null && (flags & 2) != 0)
						object = Image.createImage(data, 0, data.length);
				} else
					data = read("/res/" + id + ".bin");
			}
			if (data != null && (flags & 1) != 0)
				newBytes.put(key, data);
			if (object != null && (flags & 2) != 0)
				newDecoded.put(key, object);
		}
		// Swapped only after the loop, so a load that throws leaves the previous tables in place.
		bytes = newBytes;
		decoded = newDecoded;
		stale = false;
	}

	public static byte[] getData(final int id) {
		// Masking makes a packed range id return the entry of its first id.
		return (byte[]) bytes.get(new Integer(id & 0xFFFF));
	}

	public static Image getImage(final int id) {
		return (Image) decoded.get(new Integer(id & 0xFFFF));
	}

	public static String getString(final int id) {
		return (String) decoded.get(new Integer(id & 0xFFFF));
	}

	/**
	 * On a cache miss, reads the .png as an Image or else returns the raw .bin bytes as the
	 * object; with nonzero flags it caches those forms and requests them so flush keeps them.
	 */
	public static Object getResource(int id, final int flags) throws Exception {
		id &= 0xFFFF;
		final Integer key = new Integer(id);
		Object object = decoded.get(key);
		if (object == null) {
			byte[] data = read("/res/" + id + ".png");
			if (data != null)
				object = Image.createImage(data, 0, data.length);
			else
				object = data = read("/res/" + id + ".bin");
			if ((flags & 1) != 0 && data != null)
				bytes.put(key, data);
			// A .bin result is never stored as a decoded form, only as bytes.
			if ((flags & 2) != 0 && object instanceof Image)
				decoded.put(key, object);
			if (flags != 0)
				request(id, flags);
		}
		return object;
	}

	public static boolean isBannerEnabled() {
		return decoded.get(new Integer(44)) != null;
	}

	private static Hashtable readStrings(final int lang) throws Exception {
		final Hashtable table = new Hashtable();
		final String text = new String(read("/res/lang" + lang + ".txt"), "UTF-8");
		for (int start = 0, end; start < text.length(); start = end + 1) {
			if ((end = text.indexOf('\n', start)) < 0)
				end = text.length();
			// Strips a trailing carriage return so CRLF files parse like LF ones; "230=Start" maps
			// 230 to "Start".
			final String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
			final int split = line.indexOf('=');
			// Lines with no '=' or with '=' first are skipped.
			if (split > 0)
				table.put(Integer.valueOf(line.substring(0, split)), line.substring(split + 1));
		}
		return table;
	}

	private static byte[] read(final String name) throws Exception {
		final InputStream stream = ResourceManager.class.getResourceAsStream(name);
		// A missing resource gives null, which lets callers fall back to another file name.
		if (stream == null)
			return null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int count; (count = stream.read(buffer)) > 0;)
			out.write(buffer, 0, count);
		stream.close();
		return out.toByteArray();
	}
}

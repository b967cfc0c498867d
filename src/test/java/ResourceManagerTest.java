/*
 * Checks ResourceManager's request/release/flush bookkeeping, its synchronous fetch, its language
 * switch, and that the language files and font files hold every string id the game reads. Requests
 * and releases only mark ids; flush() then loads or drops them, so each test ends a batch with
 * flush() before reading. A packed id carries a count in its upper 16 bits and a first id in the
 * lower 16, covering first..first+count. The mode mask picks the forms: 1 for raw bytes, 2 for a
 * decoded image, 3 for both. ResourceManager.init() before each test starts every test from an
 * empty cache.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceManagerTest {
	private static final String RES = "src/main/resources/res/";

	@BeforeClass
	public static void emulator() throws Exception {
		Emu.init();
	}

	@Before
	public void fresh() {
		ResourceManager.init();
	}

	@Test
	public void packedRangeIsInclusiveAndMasksPickTheForms() throws Exception {
		ResourceManager.request((2 << 16) | 8, 1); // ids 8..10, bytes only
		ResourceManager.flush();
		assertNotNull(ResourceManager.getData(8));
		assertNotNull(ResourceManager.getData(10));
		assertNull(ResourceManager.getData(11));
		assertNull("a bytes-only load gives no image", ResourceManager.getImage(9));
		// The getter masks off the count bits, so this reads id 9 and not the packed value.
		assertNotNull("getters mask the range bits", ResourceManager.getData((2 << 16) | 9));

		ResourceManager.request(9, 2);
		ResourceManager.release((2 << 16) | 8, 1);
		assertNotNull("a release waits for flush()", ResourceManager.getData(8));
		ResourceManager.flush();
		assertNull(ResourceManager.getData(8));
		assertNull(ResourceManager.getData(9));
		assertNotNull(ResourceManager.getImage(9));
	}

	@Test
	public void lastCallWinsAndDataIsNeverDecoded() throws Exception {
		// MainCanvas:602-603 and 706-707: load a group, drop one member, add bytes of the data entry
		ResourceManager.request(393238, 2);
		// The range is 6 << 16 | 22, so ids 22..28; id 22 loses both forms before flush while the
		// rest of the group stays requested.
		ResourceManager.release(22, 3);
		ResourceManager.request(458957, 2);
		// A bytes-only request made after the group's image request replaces it for id 212, so
		// flush loads its 24 bytes and no image.
		ResourceManager.request(212, 1);
		ResourceManager.flush();
		assertNull(ResourceManager.getImage(22));
		assertNotNull(ResourceManager.getImage(28));
		assertNotNull(ResourceManager.getImage(211));
		assertNull(ResourceManager.getImage(212));
		assertEquals(24, ResourceManager.getData(212).length);

		// MainCanvas:2077-2079: drop the group but keep one of its members
		ResourceManager.release(458957, 3);
		// These requests come after the group release, and the later call wins, so 206 stays
		// resident while 211 and 212 go.
		ResourceManager.request(206, 2);
		ResourceManager.request(44, 2);
		ResourceManager.flush();
		assertNotNull(ResourceManager.getImage(206));
		assertNull(ResourceManager.getImage(211));
		assertNull(ResourceManager.getData(212));
		assertNotNull(ResourceManager.getImage(23));
		assertTrue(ResourceManager.isBannerEnabled());

		ResourceManager.release(44, 2);
		ResourceManager.flush();
		assertFalse(ResourceManager.isBannerEnabled());
	}

	@Test
	public void synchronousFetchGivesDataOrImage() throws Exception {
		assertEquals(4098, ((byte[]) ResourceManager.getResource(6, 0)).length);
		assertTrue(ResourceManager.getResource(42, 0) instanceof Image);
		// The object is still returned with mode 0, but it is not left in the cache.
		assertNull("flag 0 keeps nothing", ResourceManager.getImage(42));
	}

	@Test
	public void selectReloadsResidentStringsInTheNewLanguage() throws Exception {
		ResourceManager.select(0);
		ResourceManager.request(13500642, 3);
		ResourceManager.flush();
		String english = ResourceManager.getString(243);
		assertEquals("en", ResourceManager.getString(229));
		// MainCanvas:1316-1318: select, then request the range again without releasing it
		ResourceManager.select(6);
		// The ids are re-requested without a release in between; the test expects flush to reload
		// them in the newly selected language.
		ResourceManager.request(13500642, 3);
		ResourceManager.flush();
		assertEquals(ResourceManager.getString(235), "ru");
		assertFalse(english.equals(ResourceManager.getString(243)));
		// getString should give exactly the UTF-8 decoding of the entry's bytes.
		assertEquals(new String(ResourceManager.getData(243), "UTF-8"), ResourceManager.getString(243));
	}

	@Test
	public void everyStringTheCodeReadsExistsInEveryLanguageAndEveryFontDrawsIt() throws Exception {
		// Used as a set: only the keys matter.
		Hashtable ids = new Hashtable();
		for (File f : new File("src/main/java").listFiles()) {
			// This only finds literal ids, and only in files directly inside src/main/java. Ids
			// the game computes at run time come from the ranges below.
			Matcher m = Pattern.compile("getString\\((\\d+)\\)").matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			while (m.find())
				ids.put(Integer.valueOf(m.group(1)), "");
		}
		int[][] ranges = { { 226, 228 }, // trackTable[t][0]
				{ 229, 235 }, { 306, 312 }, // index + 229, index + 306
				{ 268, 272 }, // 268 + cup
				{ 278, 278 }, { 281, 282 }, { 284, 284 }, // trackTable[t][4]
				{ 258, 260 }, { 413, 414 }, { 419, 419 }, // FILTER_LABELS, scoreViewLabels
				{ 298, 304 }, // Cleanup sound and volume labels
				{ 332, 351 } }; // help texts (textId), hints 339 + rnd % 13
		for (int[] r : ranges)
			for (int id = r[0]; id <= r[1]; id++)
				ids.put(new Integer(id), "");
		// Column 5 of each car row is a string id.
		for (int c = 0; c < Car.carTable.length; c++)
			ids.put(new Integer(Car.carTable[c][5]), "");
		StringBuffer all = new StringBuffer();
		for (int lang = 0; lang < 7; lang++) {
			Hashtable table = new Hashtable();
			// Each file holds lines of the form id=text. The indexOf('=') > 0 check skips blank
			// lines and lines with no key before the '='.
			for (String line : new String(Files.readAllBytes(new File(RES + "lang" + lang + ".txt").toPath()), "UTF-8").split("\r?\n"))
				if (line.indexOf('=') > 0)
					table.put(Integer.valueOf(line.substring(0, line.indexOf('='))), line.substring(line.indexOf('=') + 1));
			for (java.util.Enumeration e = ids.keys(); e.hasMoreElements();) {
				Object id = e.nextElement();
				assertNotNull("lang" + lang + " lacks " + id, table.get(id));
				all.append(table.get(id));
			}
		}
		// Each font file starts with a short count, then that many chars, which are the glyphs it
		// can draw. Every char of every checked string, in all seven languages, must be among
		// them.
		for (int font = 0; font <= 5; font++) {
			DataInputStream in = new DataInputStream(new FileInputStream(RES + font + ".bin"));
			StringBuffer keys = new StringBuffer();
			for (int n = in.readShort(); n > 0; n--)
				keys.append(in.readChar());
			in.close();
			for (int i = 0; i < all.length(); i++)
				assertTrue("font " + font + " lacks U+" + Integer.toHexString(all.charAt(i)),
						keys.toString().indexOf(all.charAt(i)) >= 0);
		}
	}
}

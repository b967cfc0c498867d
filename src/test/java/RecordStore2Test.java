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

public class RecordStore2Test {
	private static final String RES = "src/main/resources/res/";

	@BeforeClass
	public static void emulator() throws Exception {
		Emu.init();
	}

	@Before
	public void fresh() {
		RecordStore2.init();
	}

	@Test
	public void packedRangeIsInclusiveAndMasksPickTheForms() throws Exception {
		RecordStore2.save((2 << 16) | 8, 1); // ids 8..10, bytes only
		RecordStore2.close();
		assertNotNull(RecordStore2.getData(8));
		assertNotNull(RecordStore2.getData(10));
		assertNull(RecordStore2.getData(11));
		assertNull("a bytes-only load gives no image", RecordStore2.getImage(9));
		assertNotNull("getters mask the range bits", RecordStore2.getData((2 << 16) | 9));

		RecordStore2.save(9, 2);
		RecordStore2.mark((2 << 16) | 8, 1);
		assertNotNull("a release waits for close()", RecordStore2.getData(8));
		RecordStore2.close();
		assertNull(RecordStore2.getData(8));
		assertNull(RecordStore2.getData(9));
		assertNotNull(RecordStore2.getImage(9));
	}

	@Test
	public void lastCallWinsAndDataIsNeverDecoded() throws Exception {
		// MainCanvas:602-603 and 706-707: load a group, drop one member, add bytes of the data entry
		RecordStore2.save(393238, 2);
		RecordStore2.mark(22, 3);
		RecordStore2.save(458957, 2);
		RecordStore2.save(212, 1);
		RecordStore2.close();
		assertNull(RecordStore2.getImage(22));
		assertNotNull(RecordStore2.getImage(28));
		assertNotNull(RecordStore2.getImage(211));
		assertNull(RecordStore2.getImage(212));
		assertEquals(24, RecordStore2.getData(212).length);

		// MainCanvas:2077-2079: drop the group but keep one of its members
		RecordStore2.mark(458957, 3);
		RecordStore2.save(206, 2);
		RecordStore2.save(44, 2);
		RecordStore2.close();
		assertNotNull(RecordStore2.getImage(206));
		assertNull(RecordStore2.getImage(211));
		assertNull(RecordStore2.getData(212));
		assertNotNull(RecordStore2.getImage(23));
		assertTrue(RecordStore2.isBannerEnabled());

		RecordStore2.mark(44, 2);
		RecordStore2.close();
		assertFalse(RecordStore2.isBannerEnabled());
	}

	@Test
	public void synchronousFetchGivesDataOrImage() throws Exception {
		assertEquals(4098, ((byte[]) RecordStore2.getResource(6, 0)).length);
		assertTrue(RecordStore2.getResource(42, 0) instanceof Image);
		assertNull("flag 0 keeps nothing", RecordStore2.getImage(42));
	}

	@Test
	public void selectReloadsResidentStringsInTheNewLanguage() throws Exception {
		RecordStore2.select(0);
		RecordStore2.save(13500642, 3);
		RecordStore2.close();
		String english = RecordStore2.getString(243);
		assertEquals("en", RecordStore2.getString(229));
		// MainCanvas:1316-1318: select, then request the range again without releasing it
		RecordStore2.select(6);
		RecordStore2.save(13500642, 3);
		RecordStore2.close();
		assertEquals(RecordStore2.getString(235), "ru");
		assertFalse(english.equals(RecordStore2.getString(243)));
		assertEquals(new String(RecordStore2.getData(243), "UTF-8"), RecordStore2.getString(243));
	}

	@Test
	public void everyStringTheCodeReadsExistsInEveryLanguageAndEveryFontDrawsIt() throws Exception {
		Hashtable ids = new Hashtable();
		for (File f : new File("src/main/java").listFiles()) {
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
		for (int c = 0; c < Car.carTable.length; c++)
			ids.put(new Integer(Car.carTable[c][5]), "");
		StringBuffer all = new StringBuffer();
		for (int lang = 0; lang < 7; lang++) {
			Hashtable table = new Hashtable();
			for (String line : new String(Files.readAllBytes(new File(RES + "lang" + lang + ".txt").toPath()), "UTF-8").split("\r?\n"))
				if (line.indexOf('=') > 0)
					table.put(Integer.valueOf(line.substring(0, line.indexOf('='))), line.substring(line.indexOf('=') + 1));
			for (java.util.Enumeration e = ids.keys(); e.hasMoreElements();) {
				Object id = e.nextElement();
				assertNotNull("lang" + lang + " lacks " + id, table.get(id));
				all.append(table.get(id));
			}
		}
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Online ranking: RankingClient against the stand-in server (stubs/StubServer.java), driven as MainCanvas does. */
public class RankingTest {

	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// The server's port goes into the JAD property that gives RankingClient its address.
		port = Emu.startServer();
		Emu.init(new String[] {"NAMCO-HISCORE-URL: http://localhost:" + port + "/rank"});
		ProgressTest.bootToLanguageMenu(); // fonts and menu art loaded, frame timer stopped
		field("state").setInt(null, 31); // the "connecting" screen, the only state that takes results
	}

	@AfterClass
	public static void stop() {
		Emu.server.destroy();
	}

	private static Field field(String name) throws Exception {
		Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits for the result MainCanvas's connecting screen polls (networkResult) and consumes it. */
	private static int result() throws Exception {
		Field f = field("networkResult");
		// -1 means no result yet. After at most 200 waits of 50 ms (10 s), whatever is there is
		// returned.
		for (int i = 0; i < 200 && f.getInt(null) == -1; i++) {
			Thread.sleep(50);
		}
		int r = f.getInt(null);
		// Consuming the result makes the next call wait for a new one. In these tests 1 is success
		// and 2 a connection error.
		f.setInt(null, -1);
		return r;
	}

	private static String rows(RankEntry[] list) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.length; i++) {
			s.append(list[i].position).append('.').append(list[i].name).append(' ').append(list[i].score).append(';');
		}
		return s.toString();
	}

	@Test
	public void trackTopScoresOpenWithoutScoreViews() throws Exception {
		// no NAMCO-HISCORE-VIEW: no filter views, but the ranking menu's track top 50 is still offered
		field("scoreViewTypes").set(MainCanvas.instance, new Vector());
		// With result 1 in hand, one paint leaves the connecting screen for state 33 even with no
		// views. State goes back to 31 for the other tests.
		field("networkAction").setInt(MainCanvas.instance, 655360);
		field("networkResult").setInt(null, 1);
		MainCanvas.instance.paint(Image.createImage(240, 320).getGraphics());
		assertEquals(33, field("state").getInt(null));
		field("state").setInt(null, 31);
	}

	@Test
	public void registersSubmitsAndListsScoresByCategory() throws Exception {
		assertTrue(RankingClient.isAvailable());
		// main menu, Rankings: register, then the top 10 of the last track
		RankingClient client = new RankingClient(null);
		client.register();
		assertEquals(1, result());
		// The code is kept: a second client starts with the same one.
		String code = client.getCode();
		assertNotEquals("", code);
		assertEquals(code, new RankingClient(null).getCode());
		assertTrue(!client.isBusy());
		client.requestScores(1, "Track7/%", "%", 1, 10);
		assertEquals(1, result());
		// Track 7 has no scores yet, which gives an empty list, not null.
		assertEquals(0, client.getResults().length);

		// post-race Submit, two cars of track 1
		client.setName("ALPHA     ");
		assertEquals(0, client.submitScore(83000, "Track1/FuryA", "param"));
		assertEquals(1, result());
		assertEquals(0, client.submitScore(79000, "Track1/BoltB", "param"));
		assertEquals(1, result());

		// reset progress forgets the player; the next submit registers first, then is sent again (MainCanvas :2435)
		client.reset(true);
		client = new RankingClient(null);
		assertEquals("", client.getName());
		client.setName("BETA");
		assertEquals("BETA", new RankingClient(null).getName());
		// After the reset, the first submit returns non-zero and a new code is registered. The
		// same submit then returns 0.
		assertNotEquals(0, client.submitScore(81000, "Track1/FuryA", "param"));
		assertEquals(1, result());
		assertNotEquals(code, client.getCode());
		assertEquals(0, client.submitScore(81000, "Track1/FuryA", "param"));
		assertEquals(1, result());
		assertEquals(0, client.submitScore(90000, "Track2/FuryA", "param"));
		assertEquals(1, result());

		// ranking menu, track top 50: each player's best time on the track, fastest first
		client.requestScores(1, "Track1/%", "%", 1, 50);
		assertEquals(1, result());
		// There is one line per player: ALPHA's 79000 beats its own 83000. The Track2 time stays
		// out.
		assertEquals("1.ALPHA 79000;2.BETA 81000;", rows(client.getResults()));
		// filters: only the Fury cars of track 1
		client.requestScores(1, "Track1/Fury%", "%", 0, 50);
		assertEquals(1, result());
		// Without the one-per-player flag, the Fury filter drops ALPHA's faster BoltB time, so
		// BETA leads.
		assertEquals("1.BETA 81000;2.ALPHA 83000;", rows(client.getResults()));

		// server gone: the connection-error callback, no results lost
		Emu.server.destroy();
		// waitFor makes sure the server is down before the request is sent.
		Emu.server.waitFor();
		RankEntry[] before = client.getResults();
		client.requestScores(1, "Track1/%", "%", 1, 50);
		assertEquals(2, result());
		// The failed request leaves the earlier results untouched and the client not busy.
		assertArrayEquals(before, client.getResults());
		assertTrue(!client.isBusy());
	}

	@Test
	public void rankingDialogBoxHoldsAllItsTextLines() throws Exception {
		// the Rankings menu's dialog (MenuView mode 6): a heading line, then three text lines
		MenuView view = new MenuView("Rankings", 6);
		view.addLine("Leader:|first line|second line|third line");
		view.addItem("Top 10", 0);
		Image image = Image.createImage(240, 320);
		view.paint(image.getGraphics());
		int[] px = new int[240 * 320];
		image.getRGB(px, 0, 240, 0, 0, 240, 320);
		int bottom = 0; // the box's bottom border
		// The scan runs down column 60 to the first row in border colour 0x550000.
		while ((px[bottom * 240 + 60] & 0xFFFFFF) != 0x550000) {
			bottom++;
		}
		// The 40 rows from the border down must hold no white pixel, so no text line has spilled
		// below the box.
		for (int i = bottom * 240; i < (bottom + 40) * 240; i++) {
			assertNotEquals("white text below the box", 0xFFFFFF, px[i] & 0xFFFFFF);
		}
	}
}

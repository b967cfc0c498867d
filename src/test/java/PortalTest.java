import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** "More games" portal (MenuScreen on SpriteCanvas) with the shipped gs_*.bin data and the stand-in server. */
public class PortalTest {

	private static File outbox;
	private static MenuScreen menu;
	private static Displayable game;

	@BeforeClass
	public static void start() throws Exception {
		int port = Emu.startServer();
		outbox = File.createTempFile("sms", ".txt");
		// Sent messages land in this file as number, tab, text, newline.
		System.setProperty("sms.outbox", outbox.getPath());
		// GS-URL targets the stub server's port. GS-FRIENDS naming "online" keeps that group
		// though it has no games.
		Emu.init(new String[] {"GS-MODE: wap", "GS-URL: http://localhost:" + port + "/portal", "GS-TOKEN: test", "GS-EXTENDED: Y",
				"GS-ORDER: racing,arcade,online,solo", "GS-FRIENDS: online", "GS-GROUP-racing: g1,g2", "GS-GROUP-arcade: g3,g4",
				"GS-G1-URL: http://localhost:18080/portal/game.html?id=g1", "GS-G3-URL: http://localhost/g3", "GS-RACING-URL: http://localhost/racing",
				"GS-LINK-URL: https://localhost/link", "GS-LINK-TOKEN: test"});
		// the game at its main menu in English, as SpriteCanvas.display
		MainCanvas canvas = new MainCanvas();
		// Index 0 of these codes is "en", which languageIndex 0 selects.
		Vector codes = SpriteCanvas.split("en,fr,it,de,es,br,ru", ',');
		field(MainCanvas.class, "languageCodes").set(canvas, codes);
		field(MainCanvas.class, "languageIndex").setInt(null, 0);
		SpriteCanvas.instance.setDisplay(canvas);
		MainCanvas.getDisplay().setCurrent(canvas);
		// The display change takes effect later, so this waits up to 5 s.
		for (int i = 0; i < 100 && MainCanvas.getDisplay().getCurrent() != canvas; i++) {
			Thread.sleep(50);
		}
		game = canvas;
		// Screen 0 is the portal menu all tests share, so each test must leave it back on the game
		// screen.
		menu = (MenuScreen) SpriteCanvas.instance.getScreen(0);
	}

	@AfterClass
	public static void stop() {
		Emu.server.destroy();
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void waitState(int state) throws Exception {
		// Polls up to 5 s, then asserts so a timeout fails showing the state reached.
		for (int i = 0; i < 100 && menu.state != state; i++) {
			Thread.sleep(50);
		}
		assertEquals(state, menu.state);
	}

	/** A key as the phone delivers it to the portal canvas: press, then release. */
	private static void key(int keyCode) throws Exception {
		SpriteCanvas.instance.keyPressed(keyCode);
		Thread.sleep(150);
		SpriteCanvas.instance.keyReleased(keyCode);
		Thread.sleep(250);
	}

	private static String groups() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < menu.menuGroups.length; i++) {
			for (int j = 0; j < menu.menuGroups[i].length; j++) {
				// One group per ";": its name, then its items, e.g. "racing,g1,g2;".
				s.append(menu.menuGroups[i][j]).append(j == menu.menuGroups[i].length - 1 ? ";" : ",");
			}
		}
		return s.toString();
	}

	private static String title(String key) {
		// Index 1 of an entry is its title. The tests also read index 2 (description) and index 5
		// (image bytes).
		return (String) ((Object[]) menu.entryMap.get(key))[1];
	}

	private static void open() throws Exception {
		// Screen 0 must hold its data before activation; state 2 is a group page.
		assertTrue(SpriteCanvas.instance.isScreenReady(0));
		assertTrue(SpriteCanvas.instance.activateMain());
		waitState(2);
	}

	private static void back() throws Exception {
		key(-7);
		// State 15 with the game canvas current again means the portal has closed.
		waitState(15);
		assertSame(game, MainCanvas.getDisplay().getCurrent());
	}

	@Test
	public void catalogueFromDataThenRefreshFromServer() throws Exception {
		open();
		// groups in the JAD order; "online" has no games of its own and is kept because the friends list names it
		assertEquals("racing,g1,g2;arcade,g3,g4;online;solo;", groups());
		// LEFT from the first group wraps round to the last.
		key(-3); // LEFT: solo, a stand-alone entry, opens straight into its detail page
		waitState(3);
		key(-3);
		waitState(2);
		assertEquals("online", menu.menuGroups[menu.groupIndex][0]);
		key(-6); // its only item: the friends (refresh) item -> network notice -> download
		waitState(9);
		key(-6);
		waitState(2);
		// merged: server games added to their groups, local entries kept (g1's title, g3 though the server omits it)
		assertEquals("racing,g1,g2;arcade,g4,g3;online,g5;solo;", groups());
		assertEquals("Turbo Rally", title("g1"));
		assertEquals("Night Racer", title("g5"));
		back();
	}

	@Test
	public void keysBrowseGroupsAndDownloadDetails() throws Exception {
		open();
		key(-4); // RIGHT: next group
		assertEquals("arcade", menu.menuGroups[menu.groupIndex][0]);
		key(-6); // OK on the first game: its detail page
		waitState(3);
		assertEquals("g3", menu.menuGroups[menu.groupIndex][menu.itemIndex]);
		key(-7); // Back: the group page
		waitState(2);
		key(-3);
		key(-6); // racing, g1 (local detail)
		waitState(3);
		key(-4); // RIGHT in a detail page: g2, whose text and image come from the server after the network notice
		waitState(9);
		key(-6);
		Object[] g2 = (Object[]) menu.entryMap.get("g2");
		// The image arrives after the text, so this polls for it up to 5 s.
		for (int i = 0; i < 100 && !(g2[5] instanceof byte[]); i++) {
			Thread.sleep(50);
		}
		waitState(3);
		assertEquals("Race go-karts on twenty crazy tracks with power-ups.", g2[2]);
		assertTrue(g2[5] instanceof byte[]);
		key(-7);
		waitState(2);
		back();
	}

	@Test
	public void serverListWithoutTheShownGroupReplacesTheMenu() throws Exception {
		open();
		key(-3);
		waitState(3);
		key(-3);
		waitState(2); // the "online" group
		// a catalogue reply, as MenuThread passes it on, whose order no longer lists "online"
		Object[] reply = (Object[]) SpriteCanvas.readValue(new DataInputStream(new FileInputStream("stubs/portal/catalogue.bin")));
		// An order without the shown group rebuilds the menu and moves to the first group.
		menu.mergeEntries((Object[]) reply[0], (Object[]) reply[1], "racing,arcade", (Object[]) reply[3]);
		assertEquals("racing,g1,g2;arcade,g4,g3;", groups());
		assertEquals("racing", menu.menuGroups[menu.groupIndex][0]);
		back();
	}

	@Test
	public void linksInStaticModeAndOverHttps() throws Exception {
		// the link screen keeps a configured https address as it is
		assertEquals("https://localhost/link", field(UrlScreen.class, "url").get(SpriteCanvas.instance.getScreen(1)));
		// GS-MODE static without GS-TRIAL-URL: the "Visit ..." notice has no address, so a group offers no link row
		Field mode = field(MenuScreen.class, "portalMode"), trialUrl = field(MenuScreen.class, "trialUrl");
		Object url = trialUrl.get(menu);
		mode.set(menu, "static");
		// Saved and restored in finally because the menu is shared with the other tests, whose
		// order is not fixed.
		trialUrl.set(menu, null);
		try {
			open();
			assertEquals(2, ((String[][]) field(MenuScreen.class, "itemLines").get(menu)).length); // racing: g1, g2
			back();
			// an address without scheme whose query names another: the notice shows it whole
			trialUrl.set(menu, "localhost/more?from=http://racer");
			open();
			// Down past g1 and g2 onto the link row.
			key(-2);
			key(-2);
			key(-6); // racing's link row
			waitState(5);
			String[] lines = (String[]) field(MenuScreen.class, "titleLines").get(menu);
			// Compared with > 0 because the joined list starts with "[".
			assertTrue(Arrays.asList(lines).toString().indexOf("localhost/more?from=http://racer") > 0);
			key(-7);
			waitState(2);
			back();
		} finally {
			mode.set(menu, "wap");
			trialUrl.set(menu, url);
		}
	}

	private static void sendToFriend(String number, String result) throws Exception {
		key(48); // '0' in a detail page: prompt, then OK: the number box
		waitState(13);
		key(-6);
		waitState(10);
		TextBox box = (TextBox) MainCanvas.getDisplay().getCurrent();
		box.setString(number);
		// Sent through commandAction, the path a command press on the box takes.
		SpriteCanvas.instance.commandAction((Command) field(MenuScreen.class, "okCommand").get(menu), box);
		waitState(12);
		assertEquals(result, ((String[]) field(MenuScreen.class, "titleLines").get(menu))[0]);
		key(-7); // back to the detail page
		waitState(3);
	}

	@Test
	public void sendsToAFriendBySms() throws Exception {
		open();
		key(-6);
		waitState(3); // g1's detail page
		sendToFriend("+5551234", "Message sent.");
		assertEquals("+5551234\tTry this game: http://localhost:18080/portal/game.html?id=g1\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		// A number this short ends in the failure message.
		sendToFriend("12", "Sending failed.");
		key(-7);
		waitState(2);
		back(); // Back ends where the portal was opened from, not at the number box
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start path: the MIDlet booted in MicroEmulator reaches the main menu, and Exit ends it. */
public class BootTest {

	private static int state() throws Exception {
		Field f = MainCanvas.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(null);
	}

	private static void press(int keyCode) throws Exception {
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.instance.keyReleased(keyCode);
		// Gives the frame timer time to act on the key before the state is read.
		Thread.sleep(700);
	}

	@Test
	public void bootsToMainMenuAndExits() throws Exception {
		Emu.init();
		Emu.boot();
		// splash, loading, language menu (first run), "Enable sound?", title: OK (left soft key) through each
		for (long end = System.currentTimeMillis() + 120000; state() != 5 && System.currentTimeMillis() < end; ) {
			int s = state();
			// Only these states wait for OK; all others advance on their own, with two minutes as
			// the cap.
			if (s == 40 || s == 41 || s == 42) {
				press(-6);
			} else {
				Thread.sleep(250);
			}
		}
		assertEquals(5, state());
		// Right soft key from the main menu, after which state 9 is awaited.
		press(-7);
		for (int i = 0; i < 40 && state() != 9; i++) {
			Thread.sleep(250);
		}
		assertEquals(9, state());
		// Up then OK chooses Exit; the MIDlet ending clears App.instance.
		press(-1);
		press(-6);
		for (int i = 0; i < 40 && App.instance != null; i++) {
			Thread.sleep(250);
		}
		assertNull(App.instance);
	}
}

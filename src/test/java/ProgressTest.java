/*
 * Checks saved progress, cup unlocks, achievements and best times by driving MainCanvas's private
 * statics through reflection. The emulator boots once to the first-run language menu, then the
 * frame timer is cancelled so each call runs only when a test makes it. Before each test, progress
 * is reset and the pending unlock and achievement queues are emptied. The snapshot taken after
 * boot is the baseline that a reset must restore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Saved progress, cups, achievements and best times (MainCanvas, RMS record "parameters"). */
public class ProgressTest {

	/**
	 * Passes null as the receiver, so it works only on static fields, as do set and call.
	 */
	static Object get(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void call(String name) throws Exception {
		Method m = MainCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	static Object mc(String name) throws Exception {
		return get(MainCanvas.class, name);
	}

	/** Boots the game in MicroEmulator up to the first-run language menu (loading done), then stops the frame timer. */
	static void bootToLanguageMenu() throws Exception {
		Emu.init();
		Emu.boot();
		for (int i = 0; i < 200 && ((Integer) mc("state")).intValue() != 40; i++) {
			Thread.sleep(100);
		}
		assertEquals(40, ((Integer) mc("state")).intValue());
		// With the timer stopped, no frame changes state while the tests call into MainCanvas; the
		// sleep gives a frame already running time to end.
		FrameTask.timer.cancel();
		Thread.sleep(200);
	}

	/**
	 * Keeps only column 0 of each best-time row, the time, so the snapshot compares times plus the
	 * counters, cups and lock tables.
	 */
	static String progress() throws Exception {
		int[][] best = (int[][]) mc("bestTimes");
		int[] times = new int[best.length];
		for (int i = 0; i < best.length; i++) {
			times[i] = best[i][0];
		}
		return Arrays.deepToString(new Object[] {times, mc("stats"), mc("unlockedCups"), mc("cupProgress"), mc("lockedTracks"), mc("lockedCars")});
	}

	private static String firstRun;

	@BeforeClass
	public static void boot() throws Exception {
		bootToLanguageMenu();
		// Taken straight after boot, before any test changes progress.
		firstRun = progress();
	}

	@Before
	public void reset() throws Exception {
		call("resetProgress");
		((Vector) mc("pendingUnlocks")).removeAllElements();
		((Vector) mc("pendingAchievements")).removeAllElements();
	}

	@Test
	public void winningEveryCupRaceUnlocksWhatTheCupTablesName() throws Exception {
		int[][] cupTracks = (int[][]) mc("cupTracks");
		int[][][] cars = (int[][][]) mc("cupCarUnlocks");
		int[][][] tracks = (int[][][]) mc("cupTrackUnlocks");
		boolean[] lockedCars = (boolean[]) mc("lockedCars");
		boolean[] lockedTracks = (boolean[]) mc("lockedTracks");
		Vector unlocks = (Vector) mc("pendingUnlocks");
		for (int cup = 0; cup < cupTracks.length; cup++) {
			for (int race = 0; race < cupTracks[cup].length; race++) {
				// Builds the expected lock tables: each track or car this race names becomes
				// false, meaning unlocked.
				boolean[] carsBefore = (boolean[]) lockedCars.clone();
				boolean[] tracksBefore = (boolean[]) lockedTracks.clone();
				Vector expected = new Vector();
				for (int i = 0; i < tracks[cup][race].length; i++) {
					expected.addElement("1," + tracks[cup][race][i]);
					tracksBefore[tracks[cup][race][i]] = false;
				}
				for (int i = 0; i < cars[cup][race].length; i++) {
					expected.addElement("0," + cars[cup][race][i]);
					carsBefore[cars[cup][race][i]] = false;
				}
				// Expected entries read "kind,id": 1 for a track, 0 for a car, and 2 with the next
				// cup number after a cup's last race.
				if (race == cupTracks[cup].length - 1) {
					expected.addElement("2," + (cup + 1));
				}
				set(MainCanvas.class, "selectedCup", new Integer(cup));
				set(MainCanvas.class, "selectedTrack", new Integer(cupTracks[cup][race]));
				// The second pass on the same race must produce no unlocks and leave the lock
				// tables as they are.
				for (int again = 0; again < 2; again++) {
					unlocks.removeAllElements();
					call("awardCupProgress");
					Vector got = new Vector();
					for (int i = 0; i < unlocks.size(); i++) {
						int[] u = (int[]) unlocks.elementAt(i);
						got.addElement(u[0] + "," + u[1]);
					}
					// a race already won unlocks nothing a second time
					assertEquals("cup " + cup + " race " + race, again == 0 ? expected : new Vector(), got);
					assertTrue(Arrays.equals(carsBefore, lockedCars));
					assertTrue(Arrays.equals(tracksBefore, lockedTracks));
				}
			}
			// After every race of cup n is won, n + 1 cups are unlocked.
			assertEquals(cup + 1, ((Integer) mc("unlockedCups")).intValue());
		}
	}

	/** Loads a quick race on track 0 (run() case 6), sets its outcome, then runs the post-race step (case 25). */
	private static String race(int collisions, int rank, int penalties) throws Exception {
		set(MainCanvas.class, "gameMode", new Integer(0));
		set(MainCanvas.class, "selectedTrack", new Integer(0));
		set(MainCanvas.class, "state", new Integer(6));
		// With the timer cancelled, run executes just the step for the state set above.
		MainCanvas.instance.run();
		Session.collisions = collisions;
		Session.playerRank = rank;
		Session.penalties = penalties;
		Session.lapTimes = new int[] {30000, 31000, 32000};
		Session.totalTime = 93000;
		set(MainCanvas.class, "state", new Integer(25));
		MainCanvas.instance.run();
		Vector pending = (Vector) mc("pendingAchievements");
		String s = "";
		for (int i = 0; i < pending.size(); i++) {
			int[] a = (int[]) pending.elementAt(i);
			s += a[0] + ":" + a[1] + " ";
		}
		// Result reads like "a:b a:b -> next state", built from the pending achievement pairs and
		// stateAfterLoading.
		return s + "-> " + mc("stateAfterLoading");
	}

	@Test
	public void achievementsFireWhenTheirCountersReachTheThresholds() throws Exception {
		int lap = ((int[][]) mc("trackTable"))[0][3];
		int[] stats = (int[]) mc("stats");
		stats[1] = 4;
		// Set one track-0 lap short of 500 * 60300, so one race on track 0 adds exactly lap and
		// lands on the threshold.
		stats[2] = 500 * 60300 - lap;
		stats[3] = 301500 - 1;
		stats[4] = 49;
		// clean race 1, win 5, 500 km, wrong-way 5 units, race 50
		assertEquals("202:352 203:356 202:358 202:361 202:364 -> 19", race(0, 1, 1));
		assertEquals(500 * 60300, stats[2]);
		// the next race crosses no threshold
		assertEquals("-> 14", race(0, 1, 1));
		// Two races on from the setup: stats[1] 4 -> 6, stats[3] 301499 -> 301501, stats[4] 49 ->
		// 51.
		String after = "[2, 6, " + (500 * 60300 + lap) + ", 301501, 51, 3, 1]";
		assertEquals(after, Arrays.toString(stats));
		// and the counters were saved
		Arrays.fill(stats, 0);
		call("loadProgress");
		assertEquals(after, Arrays.toString((int[]) mc("stats")));
	}

	@Test
	public void aNewBestTimeIsRecordedAndKeptThroughSaveAndLoad() throws Exception {
		// Each row is {best time, car}; row 1 belongs to track 1.
		int[][] best = (int[][]) mc("bestTimes");
		set(MainCanvas.class, "selectedTrack", new Integer(1));
		set(MainCanvas.class, "selectedCar", new Integer(4));
		Session.totalTime = 95000;
		MainCanvas.recordRaceTime();
		assertTrue(((Boolean) mc("newRecord")).booleanValue());
		set(MainCanvas.class, "selectedCar", new Integer(2));
		Session.totalTime = 99000;
		MainCanvas.recordRaceTime();
		// 99000 is slower than 95000, so the record and its car stay.
		assertFalse(((Boolean) mc("newRecord")).booleanValue());
		assertEquals("[95000, 4]", Arrays.toString(best[1]));
		call("saveProgress");
		// Overwritten in memory so that the following load must restore the saved row.
		best[1][0] = -1;
		call("loadProgress");
		assertEquals("[95000, 4]", Arrays.toString(((int[][]) mc("bestTimes"))[1]));
	}

	@Test
	public void resetProgressRestoresTheFirstRunState() throws Exception {
		set(MainCanvas.class, "selectedCup", new Integer(0));
		set(MainCanvas.class, "selectedTrack", new Integer(0));
		call("awardCupProgress");
		((int[]) mc("stats"))[4] = 7;
		((int[][]) mc("bestTimes"))[0][0] = 88000;
		call("saveProgress");
		// Proves the changes took effect, so the final equality really tests the reset.
		assertFalse(firstRun.equals(progress()));
		call("resetProgress");
		call("saveProgress");
		call("loadProgress");
		assertEquals(firstRun, progress());
	}
}

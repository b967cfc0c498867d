import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race: Session driven as MainCanvas drives it, then the rules it rests on. */
public class RaceTest {
	/**
	 * Steering events are a key code ORed with PRESS or RELEASE, as in LEFT | PRESS. Session.steer
	 * and Car.steer both take this form.
	 */
	private static final int PRESS = 0x100, RELEASE = 0x200, LEFT = 128, RIGHT = 129, DOWN = 131, FIRE = 132;

	@BeforeClass
	public static void boot() throws Exception {
		Emu.init();
		Emu.boot();
		// past the splash, language and sound prompts to the main menu: the game's start-up has run
		for (int i = 0; i < 120 && field(MainCanvas.class, "state").getInt(null) != 5; i++) {
			int s = field(MainCanvas.class, "state").getInt(null);
			// States 40, 41 and 42 are each answered with key -6, pressed and then released. Any
			// other state is simply waited out.
			if (s == 40 || s == 41 || s == 42) {
				MainCanvas canvas = (MainCanvas) field(MainCanvas.class, "instance").get(null);
				canvas.keyPressed(-6);
				canvas.keyReleased(-6);
			}
			Thread.sleep(300);
		}
		// 120 polls of 300 ms give the boot about 36 s to reach state 5, and every test in this
		// class needs that state.
		assertEquals(5, field(MainCanvas.class, "state").getInt(null));
		// One off-screen 240 x 320 target serves every Session.paint the tests make.
		screen = Image.createImage(240, 320).getGraphics();
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Graphics screen;

	// one Session.paint as the frame timer calls it, `ms` after the previous one
	private static void frame(int ms) throws Exception {
		// Backdating lastFrameTime makes paint see exactly ms since the last frame, so race time
		// moves by ms however long the test itself takes.
		field(Session.class, "lastFrameTime").setLong(null, System.currentTimeMillis() - ms);
		Session.paint(screen);
	}

	private static void startRace(int track, int car) throws Exception {
		// A track left over from an earlier test is released first. A total length of 0 means no
		// track is loaded.
		if (RouteSegment.getTotalLength() > 0) Session.release();
		MainCanvas.loadStep = 0;
		Session.startRace(track, car, -3276, Car.getCarClass(car));
		// the loading screen's key press: the countdown images, then the race state
		ResourceManager.request(327813, 2);
		ResourceManager.flush();
	}

	// a car alone on a straight, or on one long bend, racing
	private static PlayerCar carOn(int curvature) {
		// Each call replaces the route with one segment of length 1 << 20 and the given curvature,
		// 0 for a straight.
		if (RouteSegment.getTotalLength() > 0) RouteSegment.reset();
		RouteSegment.addSegment(new RouteSegment(1 << 20, curvature, 0));
		PlayerCar car = new PlayerCar(0, 0);
		car.restart();
		// State 2 is racing (1 is the countdown, 3 finished), so the car moves from its first
		// update.
		car.setState(2);
		return car;
	}

	private static void ticks(Car car, int n) {
		// Both helpers cast to PlayerCar, so any other Car fails here.
		for (int i = 0; i < n; i++)
			((PlayerCar) car).update();
	}

	/**
	 * The player starts in state 1. The loop ends at state 3, or after 20000 frames of 124 ms,
	 * about 41 minutes of race time.
	 */
	@Test
	public void quickRaceToTheFinish() throws Exception {
		startRace(0, 0);
		PlayerCar player = Session.player;
		assertEquals(1, player.getState());
		boolean left = false, right = false;
		for (int i = 0; i < 20000 && player.getState() != 3; i++) {
			frame(124);
			// keep to the middle of the road, as a player would
			boolean wantLeft = player.lane > 200, wantRight = player.lane < -200;
			// A key event is sent only when the wanted direction changes, so each press gets
			// exactly one release. Beyond 200 either side of lane 0 the car is steered back.
			if (wantLeft != left) Session.steer(LEFT | (wantLeft ? PRESS : RELEASE));
			if (wantRight != right) Session.steer(RIGHT | (wantRight ? PRESS : RELEASE));
			left = wantLeft;
			right = wantRight;
		}
		assertEquals(3, player.getState());
		assertTrue(Session.playerRank >= 1 && Session.playerRank <= 5);
		int sum = 0;
		for (int lap = 0; lap < 3; lap++) {
			// Each of the three laps must take over 30 s, and together they make up the total
			// time.
			assertTrue(Session.lapTimes[lap] > 30000);
			sum += Session.lapTimes[lap];
		}
		assertEquals(sum, Session.totalTime);
		assertTrue(player.distance >= 3 * RouteSegment.getTotalLength());
	}

	/**
	 * Race time here moves in 1000 ms frames, so lap times can be checked to the frame.
	 */
	@Test
	public void lapsAndFinishPosition() throws Exception {
		startRace(2, 6);
		PlayerCar player = Session.player;
		int length = RouteSegment.getTotalLength();
		// Ten frames of 1000 ms outlast the 8 s countdown, so the car is in state 2 after them.
		frame(1000);
		for (int i = 0; i < 9; i++)
			frame(1000); // countdown: 8 s
		assertEquals(2, player.getState());
		// The car is placed one unit short of the line, and the next frame carries it over and
		// closes lap 1.
		player.distance = length - 1;
		frame(1000);
		// Lap 2 spans exactly one 1000 ms frame. The check below allows 900 to 1100.
		player.distance = 2 * length - 1;
		frame(1000);
		assertTrue(Session.lapTimes[0] > 0);
		assertTrue(Session.lapTimes[1] >= 900 && Session.lapTimes[1] <= 1100);
		// every rival has already crossed the line: the player is last
		Car[] cars = (Car[]) field(Session.class, "cars").get(null);
		for (int i = 0; i < cars.length; i++)
			if (cars[i] != player) cars[i].distance = 4 * length;
		// With every rival at four laps' length, the player finishes 5th, last.
		player.distance = 3 * length - 1;
		frame(1000);
		assertEquals(3, player.getState());
		assertEquals(5, Session.playerRank);
		assertEquals(Session.lapTimes[0] + Session.lapTimes[1] + Session.lapTimes[2], Session.totalTime);
		int timeAtFinish = Session.totalTime;
		// Once state 3 is reached, further frames leave totalTime unchanged.
		frame(1000);
		assertEquals(timeAtFinish, Session.totalTime);
	}

	/**
	 * level is the gear and tuning[3] the top gear. On a straight the gear only rises, never past
	 * tuning[3], until top gear and top speed are reached.
	 */
	@Test
	public void gearsShiftUpWithSpeedAndDownUnderBraking() {
		PlayerCar car = carOn(0);
		int gear = car.level;
		for (int i = 0; i < 1200; i++) {
			car.update();
			assertTrue(car.level >= gear && car.level <= car.tuning[3]);
			gear = car.level;
		}
		assertEquals(car.tuning[3], car.level);
		// Top speed means lateral lies between 90 % and 105 % of baseStep.
		assertTrue(car.lateral > car.baseStep * 9 / 10 && car.lateral <= car.baseStep + car.baseStep / 20);
		// Holding DOWN brakes. After 300 ticks the car is back in gear 1, below a quarter of
		// baseStep.
		car.steer(DOWN | PRESS);
		ticks(car, 300);
		assertEquals(1, car.level);
		assertTrue(car.lateral < car.baseStep / 4);
	}

	@Test
	public void wallsClampTheCarAndCostSpeed() {
		PlayerCar car = carOn(0);
		// 400 ticks build speed before the wall is hit.
		ticks(car, 400);
		car.steer(RIGHT | PRESS);
		ticks(car, 10);
		car.lane = 990; // steered into the right-hand wall
		int speed = car.lateral;
		ticks(car, 1);
		// Lane 990 is clamped to 960. Speed drops by more than a quarter, bumpOffset becomes -32
		// and the steering angle is zeroed.
		assertEquals(960, car.lane);
		assertTrue(car.lateral < speed * 3 / 4);
		assertEquals(-32, car.bumpOffset);
		assertEquals(0, car.steerAngle);
		car.steer(RIGHT | RELEASE);
		car.steer(LEFT | PRESS);
		ticks(car, 10);
		car.lane = -990;
		ticks(car, 1);
		assertEquals(-960, car.lane);
		// On the left wall the clamp is -960, and the angle is not left negative.
		assertTrue(car.steerAngle >= 0);
	}

	@Test
	public void driftFillsTheBoostWhichSpeedsTheCar() {
		// Curvature 4096 makes the whole route one bend.
		PlayerCar car = carOn(4096);
		for (int i = 0; i < 400; i++) {
			car.lane = 0; // stay off the walls
			car.update();
		}
		int penalties = Session.penalties;
		car.steer(RIGHT | PRESS);
		// With RIGHT held, a tap of DOWN starts the drift on the next tick.
		car.steer(DOWN | PRESS);
		car.steer(DOWN | RELEASE);
		ticks(car, 1);
		assertTrue(car.drifting);
		// hold the line through the bend: steer in, counter-steer when the slide gets too tight
		for (int i = 0; i < 600 && car.bonusCarry < 1 << 20; i++) {
			// Only one direction key is held at a time: the other one is released before the
			// press.
			boolean tight = car.steerAngle > 4096;
			car.steer((tight ? RIGHT : LEFT) | RELEASE);
			car.steer((tight ? LEFT : RIGHT) | PRESS);
			car.lane = 0;
			car.update();
		}
		assertTrue(car.drifting);
		// boostLevel is bonusCarry >> 20, so 1 << 20 banks one level. 2.5 << 20 would give level
		// 2.
		assertTrue(car.bonusCarry >= 1 << 20);
		// Drifting also adds to Session.penalties.
		assertTrue(Session.penalties > penalties);
		car.steer(RIGHT | RELEASE);
		car.steer(LEFT | RELEASE);
		// Releasing both steering keys ends the drift.
		ticks(car, 1);
		assertFalse(car.drifting);
		int banked = car.bonusCarry;
		// FIRE spends the bank: boostLevel takes its whole levels and boostLeft starts counting.
		car.steer(FIRE | PRESS);
		ticks(car, 1);
		assertEquals(banked >> 20, car.boostLevel);
		assertTrue(car.boostLeft > 0);
		// with the boost the car runs past its top speed until the boost is spent
		ticks(car, 100);
		// While boosted the car runs above baseStep. 500 ticks after FIRE, boostLeft is 0 and
		// speed is back within 5 % of baseStep.
		assertTrue(car.lateral > car.baseStep);
		ticks(car, 400);
		assertEquals(0, car.boostLeft);
		assertTrue(car.lateral <= car.baseStep + car.baseStep / 20);
	}

	@Test
	public void collisionsExchangeSpeedOrPushApart() throws Exception {
		// resolveCollision is private. It returns whether the two cars touched.
		Method resolve = Session.class.getDeclaredMethod("resolveCollision", Car.class, Car.class);
		resolve.setAccessible(true);
		PlayerCar a = carOn(0), b = new PlayerCar(1, 2);
		b.restart();
		// rear-end: the car behind gives speed to the one ahead, which is pushed clear
		a.distance = 1000;
		a.lateral = 60000;
		b.distance = 1220;
		b.lateral = 30000;
		// The bounds are refreshed after every change to distance or lane, before each resolve
		// call.
		a.updateBounds();
		b.updateBounds();
		assertTrue(((Boolean) resolve.invoke(null, a, b)).booleanValue());
		// Speeds of 60000 behind and 30000 ahead become 40000 and 45000, so the total falls from
		// 90000 to 85000. b moves from 1220 to 1256, 36 further on.
		assertEquals(40000, a.lateral);
		assertEquals(45000, b.lateral);
		assertEquals(1256, b.distance);
		// side by side, touching: pushed apart sideways, headings shared
		b.distance = 1000;
		a.lane = 0;
		b.lane = 280;
		a.steerAngle = 1000;
		b.steerAngle = -200;
		a.updateBounds();
		b.updateBounds();
		assertTrue(((Boolean) resolve.invoke(null, a, b)).booleanValue());
		// Side by side at lanes 0 and 280, headings of 1000 and -200 become one value and the
		// bodies no longer overlap.
		assertEquals(a.steerAngle, b.steerAngle);
		assertTrue(a.right <= b.left);
		// bodies overlapping: set 298 apart
		b.lane = 100;
		a.updateBounds();
		b.updateBounds();
		resolve.invoke(null, a, b);
		// When they overlap at 100 apart, b is set 298 to a's right.
		assertEquals(298, b.lane - a.lane);
		// far apart: nothing happens
		b.distance = 5000;
		b.updateBounds();
		// At 4000 apart the call gives false.
		assertFalse(((Boolean) resolve.invoke(null, a, b)).booleanValue());
	}

	@Test
	public void slantedSpritesClipAndDrawAFlatEnd() {
		// The tests draw into their own 76800-int buffers (240 x 320, rows of 240), and the
		// finally block restores the canvas buffer.
		int[] saved = MainCanvas.pixelBuffer;
		try {
			int c = 0xFF123456;
			Billboard plain = new Billboard(0, -1, 0, 0, 20, 20, 1, c);
			// ends at x 50 and -50, rows 80..99: nothing wraps onto the right edge of row 79
			int[] px = MainCanvas.pixelBuffer = new int[76800];
			plain.drawSlanted(1024, 50, 100, 1024, -50, 100, 320);
			// Index row * 240 + column: px[80 * 240] is column 0 of row 80, and the index before
			// it is column 239 of row 79.
			assertEquals(c, px[80 * 240]);
			assertTrue(px[80 * 240 - 1] != c);
			// ends at x 200 and 300: nothing wraps onto the left edge of row 81
			px = MainCanvas.pixelBuffer = new int[76800];
			plain.drawSlanted(1024, 200, 100, 1024, 300, 100, 320);
			assertEquals(c, px[81 * 240 - 1]);
			assertTrue(px[81 * 240] != c);
			// the far end's top lies below the limit (row 200): nothing is drawn under it
			px = MainCanvas.pixelBuffer = new int[76800];
			plain.drawSlanted(1024, 50, 100, 1024, 100, 340, 200);
			for (int i = 200 * 240 + 1; i < px.length; i++)
				assertTrue(px[i] != c);
			// textured, the far end too small to have any height: on the left, then on the right
			Billboard textured = new Billboard(0, 87, 0, 0, 20, 20, 1);
			Billboard.loadImages();
			// Textured drawing needs loadImages first. These two calls only have to finish without
			// an exception.
			textured.drawSlanted(1024, 150, 150, 40, 100, 120, 320);
			textured.drawSlanted(1024, 100, 150, 40, 150, 120, 320);
		} finally {
			MainCanvas.pixelBuffer = saved;
		}
	}

	@Test
	public void formatTime() {
		// The format is minutes, seconds, then hundredths. 83456 ms is 1 min, 23 s and 456 ms, and
		// the 456 ms shows as 45.
		assertEquals("01'23\"45", Session.formatTime(83456).toString());
		assertEquals("00'00\"00", Session.formatTime(0).toString());
		assertEquals("10'00\"00", Session.formatTime(600000).toString());
	}

	@Test
	public void carTableClassesAndCupFilter() throws Exception {
		// Class of each of the ten cars by index. Car 9 is the special car.
		int[] classes = { 3, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
		assertEquals(classes.length, Car.carTable.length);
		for (int car = 0; car < classes.length; car++)
			assertEquals(classes[car], Car.getCarClass(car));
		Method skip = MainCanvas.class.getDeclaredMethod("isCarUnavailable", int.class);
		skip.setAccessible(true);
		field(MainCanvas.class, "gameMode").setInt(null, 1);
		field(MainCanvas.class, "selectedTrack").setInt(null, 0);
		// cups 0, 1, 3 race classes 3, 2, 1: a cup takes its class and the slower ones, never the special car
		int[] cups = { 0, 1, 3 };
		for (int k = 0; k < cups.length; k++) {
			field(MainCanvas.class, "selectedCup").setInt(null, cups[k]);
			for (int car = 0; car < classes.length; car++)
				assertEquals(car == 9 || classes[car] < 3 - k, ((Boolean) skip.invoke(null, car)).booleanValue());
		}
		// the special track (name 284) takes the nine regular cars only
		field(MainCanvas.class, "gameMode").setInt(null, 0);
		field(MainCanvas.class, "selectedTrack").setInt(null, 3);
		for (int car = 0; car < classes.length; car++)
			assertEquals(car == 9, ((Boolean) skip.invoke(null, car)).booleanValue());
		// selectedTrack goes back to 0 for the tests that follow, and gameMode stays 0.
		field(MainCanvas.class, "selectedTrack").setInt(null, 0);
	}
}

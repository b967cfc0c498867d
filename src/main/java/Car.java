import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// State shared by every car in a race (the rivals and the player), the per-car
// constants derived from the stats record, and the static car table.
public abstract class Car {
	// distance along the track, forward velocity (km/h * 512), drive force, lateral offset (road edge at +-960)
	int distance, lateral, speed, lane;

	// throttle 0 off / 1 on / 2 brake, steering 0 none / 1 right / 2 left
	int phase, turnDir;

	// segment under the look-ahead point, its end and the road height at its start
	int segIndex, segEnd, heightBase;

	boolean drifting, slipping;

	// gear (0 = neutral), target force of the gear, brake force, engine revs 0..1024
	int level, accel, maxSpeed, rpm;

	// race state 0 idle / 1 countdown / 2 racing / 3 finished
	int status;

	// road height last tick, actual height and vertical velocity
	int prevHeight, peakHeight, vertVel;

	// heading (lateral motion rate) and the bump impulse from walls and cars
	int steerAngle, bumpOffset;

	// body yaw, its side and step
	int swing, swingDir, swingStep;
	int[] swingLimits;

	// drift bonus banked / pending, boost being spent and its level, pay-out delay
	int bonusCarry, bonusAccum, boostLevel, boostLeft, cooldown;

	// terminal speed and grip divisor
	int baseStep, drag;

	int[] tuning, gearSpeeds, gearLimits;

	// collision extents: outer and body sides, rear and leading edge
	int left, right, bodyLeft, bodyRight, front, rear;

	// rows: stats key, sprite planes (4 << 16 | first: planes first..first+2, picture +3, overlay x/y +4),
	// style (imageTable), unused, unused, name string, picture, default colour
	public static final int[][] carTable = {
			{ 139, 4 << 16 | 70, 0, 0, 0, 258, 73, 7 },
			{ 140, 4 << 16 | 75, 1, 0, 0, 259, 78, 3 },
			{ 141, 4 << 16 | 80, 2, 0, 0, 260, 83, 9 },
			{ 145, 4 << 16 | 98, 3, 0, 0, 258, 101, 5 },
			{ 146, 4 << 16 | 103, 4, 0, 0, 259, 106, 1 },
			{ 147, 4 << 16 | 108, 0, 0, 0, 260, 111, 10 },
			{ 151, 4 << 16 | 122, 1, 0, 0, 258, 125, 0 },
			{ 152, 4 << 16 | 127, 2, 0, 0, 259, 130, 4 },
			{ 153, 4 << 16 | 139, 3, 0, 0, 260, 142, 8 },
			{ 154, 4 << 16 | 144, 4, 0, 0, 261, 147, 2 }
	};

	// per style: {{exhaust x, y on the rear view}, {rival overlay: image 161 + n}}
	static int[][][][] imageTable = {
			{ { { -24, -8 }, { 0 } } },
			{ { { 24, -8 }, { 1 } } },
			{ { { -20, -10 }, { 2 } } },
			{ { { 20, -6 }, { 3 } } },
			{ { { 0, -8 }, { 4 } } }
	};

	// stats key, then: top speed km/h << 10, engine force, brake force, gears, rev rate, rev fall,
	// gearbox type (gears - 4), class
	private static final int[][] carInfo = {
			{ 139, 140 << 10, 520, -900, 4, 24, -20, 0, 3 },
			{ 140, 145 << 10, 500, -950, 5, 26, -20, 1, 3 },
			{ 141, 150 << 10, 480, -1000, 5, 28, -22, 1, 3 },
			{ 145, 165 << 10, 600, -1100, 5, 30, -24, 1, 2 },
			{ 146, 172 << 10, 580, -1150, 5, 32, -24, 1, 2 },
			{ 147, 180 << 10, 560, -1200, 6, 34, -26, 2, 2 },
			{ 151, 195 << 10, 700, -1300, 5, 36, -28, 1, 1 },
			{ 152, 205 << 10, 680, -1350, 6, 38, -28, 2, 1 },
			{ 153, 215 << 10, 660, -1400, 6, 40, -30, 2, 1 },
			{ 154, 235 << 10, 760, -1500, 6, 44, -32, 2, 1 }
	};

	/**
	 * Searches from the end. If no key matches, the loop stops at index 0 and the first car's
	 * stats are returned. The result is always a fresh copy of the 8 values that follow the key.
	 */
	public static int[] getCarInfo(int key) {
		int i = carInfo.length;
		while (--i > 0 && carInfo[i][0] != key);
		int[] info = new int[8];
		System.arraycopy(carInfo[i], 1, info, 0, 8);
		return info;
	}

	public static int getCarClass(int car) {
		return getCarInfo(carTable[car][0])[7];
	}

	// the car picture or plane (a palette PNG with a red base) recoloured with colour profile `colour`
	public static Image renderCar(int id, int colour) {
		// Works on a copy, so the bytes held by ResourceManager are not changed here.
		byte[] data = ResourceManager.getData(id);
		byte[] png = new byte[data.length];
		System.arraycopy(data, 0, png, 0, png.length);
		int[] profile = Session.colorProfiles[colour];
		PngCodec.adjustPngHue(png, profile[0], profile[1], profile[2]);
		return Image.createImage(png, 0, png.length);
	}

	// start-up: the tables are static, nothing is cached between races
	public static void reset() {
	}

	/**
	 * t is a getCarInfo result. baseStep is half of top speed << 10 and serves as the
	 * terminal-speed unit for the physics.
	 */
	final void setTuning(int[] t) {
		tuning = t;
		int gears = t[3];
		baseStep = t[0] >> 1;
		gearSpeeds = new int[gears];
		gearLimits = new int[gears];
		for (int g = 0; g < gears; g++) {
			// Force falls as the gear rises. With force 520 the gears get 520, 390, 312, 260, and
			// so on.
			gearSpeeds[g] = t[1] * 3 / (g + 3);
			// Rev limit per gear. With 4 gears the limits are 3/6, 4/6, 5/6 and 6/6 of baseStep,
			// so the top gear reaches baseStep.
			gearLimits[g] = baseStep * (g + 3) / (gears + 2);
		}
		// 1024 is 1.0 in the 10-bit fixed point used by the drift formula. 16384 is the largest
		// body yaw.
		drag = 1024;
		swingStep = 1024;
		swingLimits = new int[] { 16384 };
	}

	/**
	 * Start the drift cooldown and flush pending boost.
	 */
	public final void settleBonus() {
		drifting    = false;
		cooldown  = 0;
		bonusCarry += bonusAccum;
		bonusAccum  = 0;
	}

	final void move() {
		updateBounds();
	}

	final void updateBounds() {
		bodyLeft = lane - 133;
		bodyRight = lane + 133;
		// The outer extents widen by up to 48 on the side the body is swung toward.
		int slide = swing * 48 / swingLimits[0];
		left = bodyLeft - 16 - (slide < 0 ? -slide : 0);
		right = bodyRight + 16 + (slide > 0 ? slide : 0);
		front = distance - 100;
		rear = distance + 100;
	}

	public int getState() {
		return status;
	}

	public void setState(int state) {
		status = state;
	}

	abstract void draw(Graphics g, int cameraZ, int negCameraX);
}

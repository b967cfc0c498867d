/*
 * Runs a race between the player and four computer opponents on a 240x320 screen. startRace loads
 * fonts and resources and reads the track file through loadTrack. It then builds the racers and
 * the PlayerCar into one cars array and calls resetRace, which starts the race clock at -8000 ms
 * for the countdown. Each paint call advances the simulation in fixed 31 ms steps until raceTime
 * reaches the wall-clock target, projects the road into stripBuffer, and draws it from far to near
 * with its roadside objects, then the cars, HUD, minimap and queued messages. All state is static
 * and shared; release drops what startRace loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Holds the whole race session: spins up shared buffers, runs the main driving
// loop, simulates opponents and player, draws the road, objects, minimap, HUD.
public final class Session implements Screen {
	/**
	 * Incremented in paint for each step in which the player hits a racer; zeroed by startRace and
	 * resetRace.
	 */
	public static int collisions;
	
	public static int penalties;
	
	/**
	 * After the player finishes, this grows by 31 per step; once it passes 3000, paint calls
	 * MainCanvas.finishRace and returns before drawing.
	 */
	public static int finishTimer;
	
	/**
	 * Wall-clock time of the previous paint, used to measure the frame delta; resetClock sets it
	 * to now so that time passed before the call is not added to targetTime.
	 */
	private static long lastFrameTime;
	
	/**
	 * Race time the simulation should have reached, advanced by each clamped frame delta; raceTime
	 * steps toward it.
	 */
	private static int targetTime;
	
	/**
	 * Simulation clock in ms, advanced only in 31 ms steps; negative values are the countdown and
	 * 0 is the start signal.
	 */
	private static int raceTime;
	
	/**
	 * Duration of each of the three laps in ms, rounded down to a multiple of 10; 0 means the lap
	 * has not been reached.
	 */
	public static int[] lapTimes = new int[3];
	
	/**
	 * Sum of the three lap times, set once when the player finishes.
	 */
	public static int totalTime;
	
	/**
	 * Flat list of pairs: the thing to draw (String, Image or Image[]), then an int[] of {start
	 * time, duration, 0} in race ms.
	 */
	private static Vector messages;
	
	private static Image mapImage;
	
	/**
	 * Gauge needle value, smoothed toward the capped rpm and never below 102.
	 */
	private static int needle;
	
	/**
	 * Speed shown on the gauge, in units shifted left by 10 relative to the printed digits.
	 */
	private static int displaySpeed;
	
	/**
	 * Shared by formatTime and the lap list, so a returned buffer is overwritten by the next call.
	 */
	private static StringBuffer timeBuffer = new StringBuffer(8);
	
	public static PlayerCar player;
	
	/**
	 * The four opponents; slots 2 and 3 are copies of slots 1 and 0 placed in mirrored lanes.
	 */
	private static RoadRacer[] racers;
	
	/**
	 * Racers plus the player, re-sorted every step by distance so index 0 is the leader.
	 */
	private static Car[] cars;
	
	/**
	 * Filled by initBuffers as -5460, -2730, 0, 5460; each racer's lane is its entry plus the lane
	 * passed to startRace.
	 */
	private static int[] laneOffsets;
	
	/**
	 * One entry per Car.carTable row, indexed by the chosen car id when the PlayerCar is built.
	 */
	public static int[] chosenColors;
	
	/**
	 * Eleven rows; startRace picks a row index for each generated racer and passes it to
	 * RoadRacer.
	 */
	public static int[][] colorProfiles = {
			{ 1400, 0xfffffff8, 0xfffffff8 },
			{ 1176, 0, 0xffffffe8 },
			{ 1008, 0, 0 },
			{ 904, 7, 0 },
			{ 472, 0xfffffff8, 0xffffffe8 },
			{ 256, 0, 0 },
			{ 128, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 0xffffff18, 0xffffffd8 },
			{ 0, 0xffffff20, 0xffffff48 },
			{ 0, 0xffffff10, 16 }
	};
	
	/**
	 * Added to the slot chosen in startRace: slot 0 becomes 2 and slot 4 becomes 7. Every sum
	 * stays inside the 11 rows of colorProfiles.
	 */
	private static int[] profileShift = { 2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0 };
	
	/**
	 * Set each frame to the player's distance minus twice nearPlane, so the camera sits 256 units
	 * behind the car.
	 */
	private static int cameraZ; // distance along the track
	private static int cameraX; // lateral position
	
	/**
	 * Pitch offset subtracted from the horizon. Each step it moves a quarter of the way toward the
	 * player's vertical velocity shifted right by 8 and clamped to -128..64.
	 */
	public static int tilt;
	
	/**
	 * While positive, tilt snaps straight to its target instead of easing. It decays by 7/8 per
	 * step (7, 6, 5, ...) and is also subtracted from the horizon.
	 */
	public static int tiltLock;
	
	public static int horizon;
	
	/**
	 * Always 128 (set by setHorizon); the nearest projected strip sits at this depth.
	 */
	public static int nearPlane;
	
	/**
	 * Resource ids of the two alternating sky tiles, read from the end of the track file; themeId
	 * also selects the fill colour under the sky.
	 */
	private static int themeId;
	
	private static int themeAltId;
	
	/**
	 * Filled by setHorizon for entries 1..240 from i = 120 down to -119; entry 0 is never written.
	 */
	private static int[] depthTable;
	
	/**
	 * Nine ints per strip. At most 17 strips are written (the near one plus up to 16 at 512-unit
	 * steps below depth 8192), which is 153 ints.
	 */
	private static int[] stripBuffer;
	
	/**
	 * 1-based finishing place, frozen when the player completes lap three.
	 */
	public static int playerRank;
	
	/**
	 * Index, start and end of the segment containing the point nearPlane ahead of the camera.
	 * paint only moves them forward, wrapping at the last segment.
	 */
	private static int segmentIndex = 0;
	
	private static int segmentStart = 0;
	
	private static RouteSegment segment;
	
	private static int segmentEnd;
	
	/**
	 * Horizontal sky scroll, accumulated from the curvature of each segment the camera has fully
	 * passed.
	 */
	private static int scrollX;
	
	/**
	 * Must run before startRace, which indexes chosenColors and relies on the lane offsets.
	 */
	public static void initBuffers() {
		chosenColors = new int[Car.carTable.length];
		stripBuffer = new int[16 * 17];
		depthTable = new int[241];
		// depthTable has to exist before this call, because setHorizon writes into it.
		setHorizon(256);
		laneOffsets = new int[4];
		int i = 4;
		for (; i-- > 0;) laneOffsets[i] = (i - 2) * 2730;
		// Widens the gap to the rightmost offset, giving -5460, -2730, 0, 5460.
		laneOffsets[3] += 2730;
	}
	
	/**
	 * Each MainCanvas.loadStep increment advances the loading progress. Any exception from the
	 * outer block is dropped, leaving whatever had been built so far.
	 */
	public static void startRace(int rd, int car, int lane, int difficulty) {
		try {
			collisions = penalties = finishTimer = 0;
			
			ResourceManager.flush();
			MainCanvas.loadStep++;
			
			try {
				// Requests the four font blobs together so that one flush loads them all before
				// they are parsed.
				ResourceManager.request(0, 1);
				ResourceManager.request(1, 1);
				ResourceManager.request(2, 1);
				ResourceManager.request(3, 1);
				ResourceManager.flush();
			} catch (Exception exception) {}
			
			// Set fonts
			try {
				DataInputStream font = new DataInputStream(
						new ByteArrayInputStream(ResourceManager.getData(0)));
				BitmapFont.smallFont = BitmapFont.readFont(12, font, -3, true, 0, 16777215);
				font.close();
			} catch (Exception exception) {}
			// Each font blob is released right after parsing; the BitmapFont keeps what it needs.
			ResourceManager.release(0, 3);
			
			try {
				DataInputStream font = new DataInputStream(
						new ByteArrayInputStream(ResourceManager.getData(1)));
				BitmapFont.mediumFont = BitmapFont.readFont(15, font, -2, true, 0, 16711744);
				font.close();
			} catch (Exception exception) {}
			ResourceManager.release(1, 3);
			
			try {
				DataInputStream font = new DataInputStream(
						new ByteArrayInputStream(ResourceManager.getData(2)));
				BitmapFont.largeFont = BitmapFont.readFont(9, font, -1, true, 0, 16777215);
				// Rewinds the byte stream to its start, so the same blob is parsed a second time
				// into italicFont with a different colour.
				font.reset();
				BitmapFont.italicFont = BitmapFont.readFont(9, font, -1, true, 0, 16711744);
				font.close();
			} catch (Exception exception) {}
			ResourceManager.release(2, 3);
			
			try {
				DataInputStream font = new DataInputStream(
						new ByteArrayInputStream(ResourceManager.getData(3)));
				BitmapFont.headerFont = BitmapFont.readFont(10, font, 0, false, 0, 16719904);
				font.close();
			} catch (Exception exception) {}
			ResourceManager.release(3, 3);
			
			messages = new Vector();
			
			MainCanvas.buildPauseMenu();
			MainCanvas.loadStep++;
			
			ResourceManager.request(655417, 2);
			
			ResourceManager.flush();
			MainCanvas.loadStep++;
			PlayerCar.loadResources();
			MainCanvas.loadStep++;
			// The track path comes from a string resource, and column 2 of the track table selects
			// the minimap.
			loadTrack(ResourceManager.getString(MainCanvas.trackTable[rd][0]),
					MainCanvas.trackTable[rd][2]);
			MainCanvas.loadStep++;
			Billboard.loadImages();
			MainCanvas.loadStep++;
			RouteSegment.loadResources();
			MainCanvas.loadStep++;
			
			Sprite.loadResources();
			MainCanvas.loadStep++;
			
			racers = new RoadRacer[4];
			int minSpeed = 0;
			int maxSpeed = 2;
			// Difficulty 0 or 1 gives speed levels 6..8, 2 gives 3..5, and anything higher gives
			// 0..2.
			if (difficulty < 2) {
				minSpeed = 6;
				maxSpeed = 8;
				
			} else if (difficulty < 3) {
				minSpeed = 3;
				maxSpeed = 5;
				
			}
			int profile = (PngCodec.nextRandom() % colorProfiles.length);
			int index = 0;
			for (index = 0; index < 2; index++) {
				// colorProfiles.length << 1 is 22 and 22 / 4 is 5, so each racer moves five rows
				// on. From profile 3: slot 8, profile 8; next time: slot 2, profile 2.
				int slot = (profile + (colorProfiles.length << 1) / 4) % colorProfiles.length;
				profile = slot + profileShift[slot];
				int speedLevel = (PngCodec.nextRandom() % (maxSpeed - minSpeed + 1)) + minSpeed;
				racers[index] = new RoadRacer(speedLevel, laneOffsets[index] + lane, profile);
				MainCanvas.loadStep++;
				// Index 0 is mirrored into slot 3 and index 1 into slot 2, so the loop of two
				// fills all four racers.
				int mirror = 3 - index;
				if (mirror != index) {
					racers[mirror] = racers[index].copy(laneOffsets[mirror] + lane);
				}
				MainCanvas.loadStep++;
			}
			
			// the player goes last in the car list
			player = new PlayerCar(car, chosenColors[car]);
			MainCanvas.loadStep++;
			// The player takes the last slot; the first sort in paint reorders the array by
			// distance.
			cars = new Car[racers.length + 1];
			int i = racers.length;
			while (i-- > 0)
				cars[i] = racers[i];
			cars[racers.length] = player;
			// Needs messages, racers and player to exist, so it must be the last step.
			resetRace();
		} catch (Exception exception) {}
	}
	
	/**
	 * The layout file holds a segment count, then per segment eight ints, a list of op pairs, a
	 * list of models and a list of billboards, and finally one unused int and the two theme ids.
	 */
	private static void loadTrack(String data, int mapIdx) {
		try {
			DataInputStream layout = new DataInputStream(Session.class.getResourceAsStream(
					data));
			
			int size = layout.readInt();
			
			// Segments are appended in file order; their order fixes the track sequence that the
			// renderer and lap counting walk.
			for (; size-- > 0;) {
				int len = layout.readInt();
				int curvature = layout.readInt();
				int rise = layout.readInt();
				
				int back_img = layout.readInt();
				int inner = layout.readInt();
				int outer = layout.readInt();
				int c1 = layout.readInt();
				
				int c2 = layout.readInt();
				
				RouteSegment rs = new RouteSegment(len, curvature, rise);
				RouteSegment.addSegment(rs);
				if (back_img != -1) rs.setImage(back_img, inner);
				rs.setColors(outer, c1);
				rs.setStage(c2);
				int ops = layout.readInt();
				while (ops-- > 0)
					rs.addOp(layout.readInt(), layout.readInt());
				int models = layout.readInt();
				while (models-- > 0) {
					int kind = layout.readInt();
					int px = layout.readInt();
					int py = layout.readInt();
					Sprite sprite = new Sprite();
					// The Sprite reads its own data from the same stream, so the next field
					// follows wherever read stops.
					sprite.read(layout);
					rs.addTriangles(kind, sprite, px, py);
				}
				int sprites = layout.readInt();
				
				while (sprites-- > 0) {
					int z = layout.readInt();
					int imageTag = layout.readInt();
					int x = layout.readInt();
					int y = layout.readInt();
					int width = layout.readInt();
					int height = layout.readInt();
					int flags = layout.readInt();
					
					// a kind of -1 carries one extra value
					if (imageTag == -1) {
						int c = layout.readInt();
						
						rs.addObject(new Billboard(z, imageTag, x, y, width, height, flags, c));
					} else rs.addObject(new Billboard(z, imageTag, x, y, width, height, flags));
				}
			}
			
			// This value is read only to reach the theme ids and is then discarded.
			layout.readInt();
			themeId = layout.readInt();
			themeAltId = layout.readInt();
			layout.close();
		} catch (Exception exception) {}
		
		try {
			++MainCanvas.loadStep;
			++MainCanvas.loadStep;
			++MainCanvas.loadStep;
		} catch (Exception exception) {}
		
		try {
			// The sky images can only be requested here, after the file has given their ids.
			ResourceManager.request(themeId, 2);
			ResourceManager.request(themeAltId, 2);
			ResourceManager.flush();
			++MainCanvas.loadStep;
		} catch (Exception exception) {}
		
		try {
			
			mapImage = RouteSegment.buildMap(mapIdx);
			++MainCanvas.loadStep;
		} catch (Exception exception) {}
	}
	
	/**
	 * Releases only the two sky images loaded by loadTrack.
	 */
	public static void flushCache() {
		ResourceManager.release(themeId, 3);
		ResourceManager.release(themeAltId, 3);
		try {
			ResourceManager.flush();
		} catch (Exception exception) {}
	}
	
	/**
	 * Mirrors startRace. Fonts, car images and racers are nulled, so paint must not run until
	 * startRace is called again.
	 */
	public static void release() {
		messages = null;
		mapImage = null;
		flushCache();
		Billboard.clearImages();
		Sprite.releaseResources();
		RouteSegment.reset();
		BitmapFont.smallFont = null;
		BitmapFont.mediumFont = null;
		BitmapFont.largeFont = null;
		BitmapFont.italicFont = null;
		BitmapFont.headerFont = null;
		player = null;
		cars = null;
		racers = null;
		PlayerCar.bodyImages = null;
		PlayerCar.hudImage = null;
		PlayerCar.wheelImages = null;
		PlayerCar.shadowImages = null;
		PlayerCar.smokeImages = null;
		PlayerCar.sparkImages = null;
		PlayerCar.lightImages = null;
		PlayerCar.needleImages = null;
		PlayerCar.gearImages = null;
		PlayerCar.damageImages = null;
		PlayerCar.effectImages = null;
		
		try {
			ResourceManager.release(327813, 3);
			ResourceManager.release(655417, 3);
			ResourceManager.flush();
		} catch (Exception exception) {}
		
		System.gc();
	}
	
	/**
	 * player must be non-null, so this is valid only between startRace and release.
	 */
	public static void steer(int direction) {
		player.steer(direction);
	}
	
	public static void paint(Graphics g) {
		
		long t = System.currentTimeMillis();
		// Milliseconds since the previous paint; clamped below so that one long stall runs at most
		// 33 steps of 31 ms.
		int delta = (int) (t - lastFrameTime);
		lastFrameTime = t;
		
		if (MainCanvas.cheats[0]) {
			// Puts the player three laps in and fills every lap time with generated values, after
			// which the normal finish logic takes over.
			player.distance = RouteSegment.getTotalLength() * 3;
			
			// Derives lapMs, a lap duration in ms from track length and twice the player's base
			// step. For a non-negative random value, each lap gets an offset from -lapMs/32 up to
			// lapMs/32 and is rounded down to 10 ms.
			int div = RouteSegment.getTotalLength() * 1000 / 60300;
			int maxSpeed = player.baseStep << 1;
			int speedKph = maxSpeed * 9 / 10240;
			int speedMps = speedKph * 1000 / 60;
			int lapMs = div * 1000 / (speedMps / 60);
			
			lapTimes[0] = lapMs + ((PngCodec.nextRandom() % (lapMs / 16)) - (lapMs / 32));
			lapTimes[0] -= lapTimes[0] % 10;
			
			lapTimes[1] = lapMs + ((PngCodec.nextRandom() % (lapMs / 16)) - (lapMs / 32));
			lapTimes[1] -= lapTimes[1] % 10;
			
			lapTimes[2] = lapMs + ((PngCodec.nextRandom() % (lapMs / 16)) - (lapMs / 32));
			lapTimes[2] -= lapTimes[2] % 10;
			
			MainCanvas.cheats[0] = false;
		}
		
		if (delta > 1000) delta = 1000;
		
		targetTime += delta;
		// Fixed-step loop: each pass advances raceTime by exactly 31 ms, so the simulation does
		// not depend on the frame rate.
		while (raceTime < targetTime) {
			
			// sort cars by distance, leader first
			int i = cars.length;
			// Swaps any later car that is farther ahead into the earlier slot, leaving the cars in
			// descending distance with the leader at index 0.
			while (i-- > 0) {
				int j = i;
				while (j-- > 0)
					if (cars[i].distance > cars[j].distance) {
						Car swap = cars[j];
						cars[j] = cars[i];
						cars[i] = swap;
					}
			}
			
			player.update();
			int index = 0;
			for (index = 0; index < cars.length; index++) {
				if (cars[index] != player) {
					RoadRacer racer = (RoadRacer) cars[index];
					Car last = index > 0 ? cars[index - 1] : null;
					// Each racer gets the car directly ahead of it (null for the leader) and the
					// player.
					racer.update(last, player);
				}
			}
			i = 4;
			while (i-- > 0)
				if (resolveCollision(player, racers[i])) {
					Cleanup.vibrate(200);
					
					collisions++;
				}
			i = racers.length;
			
			// Checks every unordered racer pair once: (3,2), (3,1), (3,0), (2,1), (2,0), (1,0).
			while (i-- > 1) {
				int j = i;
				while (j-- > 0) {
					resolveCollision(racers[i], racers[j]);
				}
			}
			
			int driftTarget = player.verticalVelocity >> 8;
			if (driftTarget > 64) driftTarget = 64;
			if (driftTarget < -128) driftTarget = -128;
			// Eases a quarter of the way toward the target per step: from 0 toward 64 it goes 16,
			// then 28, then 37.
			tilt = (tilt * 3 + driftTarget) >> 2;
			if (tiltLock > 0) tilt = driftTarget;
			tiltLock = (tiltLock * 7) >> 3;
			
			// Whole laps completed. Values 0..2 update the running lap time; 3 or more means the
			// race is over.
			int lap = player.distance / RouteSegment.getTotalLength();
			if (lap >= 0) {
				if (lap < 3) {
					// A zero entry means this step is the first one in the new lap, so the sound
					// plays only once per lap.
					if (lapTimes[lap] == 0) {
						if (lap == 1) {
							Cleanup.playSound(1, false);
						} else if (lap == 2) {
							Cleanup.playSound(2, false);
						}
					}
					// Stores race time rounded down to 10 ms, then subtracts the earlier laps so
					// the entry holds only this lap's duration. At raceTime 95437 with lap 0 at
					// 48120, lap 1 becomes 95430 - 48120 = 47310.
					lapTimes[lap] = raceTime - raceTime % 10;
					for (int k = lap; k-- > 0;)
						lapTimes[lap] -= lapTimes[k];
				} else if (player.getState() != 3) {
					showMessage(new Image[] {
						ResourceManager.getImage(138), ResourceManager.getImage(137)
					}, raceTime, 3000);
					
					player.setState(3);
					playerRank = 0;
					for (int k = cars.length; k-- > 0;)
						if (cars[k] == player) {
							playerRank = k;
							break;
						}
					playerRank++;
					totalTime = 0;
					for (int k = 0; k < lapTimes.length; k++)
						totalTime += lapTimes[k];
					MainCanvas.recordRaceTime();
					
				} else {
					finishTimer += 31;
				}
				
			}
			// Each countdown check fires only in the one 31 ms step whose interval contains the
			// mark. Going from -8000, the marks fire at -6000, -4000, -2000 and finally 0, which
			// sets every car to state 2.
			if (raceTime < 0 && raceTime + 31 >= 0) {
				showMessage(new Image[] {
						ResourceManager.getImage(138), ResourceManager.getImage(136)
				}, 0, 2000);
				
				Cleanup.playSound(6, false);
				
				Cleanup.playSound(14, true);
				
				player.setState(2);
				int k = 4;
				while (k-- > 0)
					racers[k].setState(2);
			}
			
			if (raceTime < -2000 && raceTime + 31 >= -2000) {
				showMessage(new Image[] {
						ResourceManager.getImage(138), ResourceManager.getImage(133)
				}, -2000, 1500);
				
				Cleanup.playSound(5, false);
			}
			
			if (raceTime < -4000 && raceTime + 31 >= -4000) {
				showMessage(new Image[] {
						ResourceManager.getImage(138), ResourceManager.getImage(134)
				}, -4000, 1500);
				
				Cleanup.playSound(4, false);
			}
			
			if (raceTime < -6000 && raceTime + 31 >= -6000) {
				showMessage(new Image[] {
						ResourceManager.getImage(138), ResourceManager.getImage(135)
				}, -6000, 1500);
				
				Cleanup.playSound(3, false);
			}
			
			raceTime += 31;
		}
		
		if (finishTimer > 3000) {
			finishTimer = 0;
			MainCanvas.finishRace();
			return;
		}
		
		// Clears the whole screen in the colour left on g from earlier drawing.
		g.fillRect(0, 0, 240, 320);
		
		cameraZ = player.distance - (nearPlane << 1);
		cameraX = player.lane;
		// The horizon rises as tilt or tiltLock grow.
		setHorizon(256 - tilt - tiltLock);
		
		// Moves the tracked segment forward until it contains the point nearPlane ahead of the
		// camera, adding each passed segment's full curvature to the sky scroll.
		while (nearPlane + cameraZ > segmentEnd) {
			scrollX -= ((segment.curvature * 240 >> 10) * segment.length >> 3) / 8192;
			segmentStart += segment.length;
			segment = RouteSegment.getSegment(segmentIndex = (segmentIndex + 1) % RouteSegment.getSegmentCount());
			segmentEnd = segmentStart + segment.length;
		}
		
		// Adds the share of the current segment already travelled, so the sky moves smoothly
		// inside a segment.
		int skyX = scrollX - ((segment.curvature * 240 >> 10) * (nearPlane + cameraZ - segmentStart) >> 3) / 8192;
		int slope = 0;
		int offsetX = 0;
		// Height term of the road at the camera point. It is the same expression as the strip y
		// term, so subtracting it keeps the nearest road near the horizon value on hills. Progress
		// through the segment maps to a sin argument from 0 to 4096.
		int baseHeight = segment.width * (8192 - PngCodec.sin(4096 * (nearPlane + cameraZ - segmentStart) / segment.length) >> 3) >> 11;
		int heightSum = 0;
		RouteSegment road = segment;
		int roadIndex = segmentIndex;
		int roadStart = segmentStart;
		int roadEnd = segmentEnd;
		int prevZ = nearPlane;
		// Strip numbers count 512-unit world slices; their parity alternates the lane markings, so
		// the stripes stay fixed to the road as the camera moves.
		int stripIndex = (prevZ + cameraZ) / 512;
		int z = (stripIndex + 1 << 9) - cameraZ;
		
		// nine values per strip: z, scale, x, screen x, y, screen y,
		// segment index, segment start, strip number
		int pos = 0;
		stripBuffer[pos++] = nearPlane;
		// Projection scale is 81920 / z, and screen x is x * scale >> 10 plus the centre column
		// 120. At z 1024 the scale is 80, so a world offset of 512 lands at column 160.
		int scale = stripBuffer[pos++] = 81920 / nearPlane;
		int screenY = horizon - ((road.width * (8192 - PngCodec.sin(4096 * (nearPlane + cameraZ - roadStart) / road.length)) >> 14) - baseHeight);
		stripBuffer[pos++] = -cameraX;
		stripBuffer[pos++] = (-cameraX * scale >> 10) + 120;
		stripBuffer[pos++] = screenY;
		stripBuffer[pos++] = (screenY * scale >> 10) + 205;
		stripBuffer[pos++] = roadIndex;
		stripBuffer[pos++] = roadStart;
		stripBuffer[pos++] = stripIndex;
		
		int bottomY = 320;
		for (; z < 8192; z += 512) {
			// When a strip lies past the current road segment, the remaining part of that segment
			// is folded into offsetX, slope and heightSum, and the next segment (wrapping) becomes
			// current.
			for (; z + cameraZ > roadEnd && z < 8192; roadEnd = roadStart + road.length) {
				int dz = roadEnd - prevZ - cameraZ;
				offsetX += (road.curvature * (8192 - PngCodec.sin(dz << 11 >> 13)) >> 13) + (dz * slope >> 10);
				slope += (PngCodec.cos(dz << 11 >> 13) >> 3) * road.curvature << 1 >> 13;
				prevZ = roadEnd - cameraZ;
				// Each fully passed segment's width is added to heightSum, which enters y like an
				// accumulated height.
				heightSum += road.width;
				roadStart += road.length;
				road = RouteSegment.getSegment(roadIndex = (roadIndex + 1) % RouteSegment.getSegmentCount());
			}
			int dz = z - prevZ;
			int x = offsetX + (road.curvature * (8192 - PngCodec.sin(dz << 11 >> 13)) >> 13) + (dz * slope >> 10);
			int y = horizon - ((road.width * (8192 - PngCodec.sin(4096 * (z + cameraZ - roadStart) / road.length)) >> 14) - baseHeight + heightSum);
			stripBuffer[pos++] = z;
			int stripScale = stripBuffer[pos++] = 81920 / z;
			stripBuffer[pos++] = x - cameraX;
			stripBuffer[pos++] = ((x - cameraX) * stripScale >> 10) + 120;
			stripBuffer[pos++] = y;
			// bottomY ends as the screen y of the farthest strip; the sky is clipped to five rows
			// below it.
			bottomY = stripBuffer[pos++] = (y * stripScale >> 10) + 205;
			stripBuffer[pos++] = roadIndex;
			stripBuffer[pos++] = roadStart;
			stripBuffer[pos++] = stripIndex;
			stripIndex++;
		}
		
		Image groundImage = segment.getImage();
		int groundY = segment.imageY;
		int skyHeight = bottomY + 5;
		int skyOffset;
		// Java's % keeps the sign of skyX, so negative values are shifted up: -50 gives 190.
		if (skyX < 0) skyOffset = skyX % 240 + 240;
		else skyOffset = skyX % 240;
		
		g.setClip(0, 0, 240, 320);
		
		int tileX = skyOffset;
		int alt = 0;
		
		Image sky = ResourceManager.getImage(themeId);
		Image skyAlt = ResourceManager.getImage(themeAltId);
		
		// Steps left through alternating sky tiles until the start column is at or left of 0, so
		// the loop below covers the whole width.
		while (tileX > 0) {
			tileX -= alt != 0 ? sky.getWidth() : skyAlt.getWidth();
			alt = (alt == 0 ? 1 : 0);
		}
		
		g.setClip(0, 0, 240, skyHeight);
		while (tileX < 240) {
			g.drawImage(alt != 0 ? sky : skyAlt, tileX, 0, 20);
			tileX += alt != 0 ? sky.getWidth() : skyAlt.getWidth();
			alt = (alt == 0 ? 1 : 0);
		}
		// Other theme ids keep the colour already set on g for this band.
		switch (themeId) {
			case 116:
				g.setColor(0xFF586F55);
				break;
			case 118:
				g.setColor(0xFF262A3E);
				break;
			case 120:
				g.setColor(0xFF171514);
				break;
		}
		
		g.fillRect(0, sky.getHeight(), 240, 30);
		
		if (groundImage != null) {
			int groundX;
			// Starts the ground tiles at or left of column 0, at the same horizontal offset as the
			// sky.
			if ((groundX = skyOffset % groundImage.getWidth()) > 0) groundX -= groundImage.getWidth();
			for (; groundX < 240; groundX += groundImage.getWidth()) {
				g.drawImage(groundImage, groundX, groundY, 20);
			}
		}
		
		// the farthest strip starts as the previous one
		int lastStrip = stripBuffer[--pos];
		pos--;
		int lastRoad = stripBuffer[--pos];
		int lastY = stripBuffer[--pos];
		pos--;
		int lastX = stripBuffer[--pos];
		pos--;
		int lastScale = stripBuffer[--pos];
		int lastZ = stripBuffer[--pos];
		
		// Objects are scanned from the end of the list toward the start, and the scan stops at the
		// first object nearer than the strip, so each list is walked in descending z.
		int objIndex = RouteSegment.getSegment(roadIndex).getObjects().size() - 1;
		// The stage rectangle is drawn at most once, and only when the farthest road segment has a
		// non-zero stage.
		int drawHorizon = road.stage != 0 ? 1 : 0;
		
		int[] pixels = MainCanvas.pixelBuffer;
		int count = pixels.length;
		while (--count >= 0)
			pixels[count] = 0;
		
		// Strips are drawn from far to near, so nearer road, objects and edges paint over farther
		// ones.
		while (pos > 0) {
			int stripNo = stripBuffer[--pos];
			int stripRoadStart = stripBuffer[--pos];
			int stripRoad = stripBuffer[--pos];
			int stripY = stripBuffer[--pos];
			int worldY = stripBuffer[--pos];
			int stripX = stripBuffer[--pos];
			int worldX = stripBuffer[--pos];
			int stripScale = stripBuffer[--pos];
			int stripZ = stripBuffer[--pos];
			
			RouteSegment current = RouteSegment.getSegment(stripRoad);
			g.setClip(0, 0, 240, 320);
			
			RouteSegment nearRoad = RouteSegment.getSegment(lastRoad);
			
			int nearWidth = stripScale << 1;
			int farWidth = lastScale << 1;
			int lineY = lastY;
			int endY = stripY;
			// Fills the rows between the farther strip's screen y and this strip's, interpolating
			// road centre and width in 10-bit fixed point. rows is at least 1 here, so the
			// divisions are defined.
			if (lineY < endY) {
				int widthDiff = nearWidth - farWidth;
				int xDiff = stripX - lastX;
				int rows = endY - lineY;
				int roadWidth = farWidth << 10;
				int roadX = lastX << 10;
				int widthStep = (widthDiff << 10) / rows;
				int xStep = (xDiff << 10) / rows;
				
				// Clamped after the steps are computed, so the interpolation slope still matches
				// the unclipped span.
				if (endY > 320) endY = 320;
				
				while (lineY++ < endY) {
					int center = roadX >> 10;
					// With w = roadWidth >> 10, left is centre - 0.625w and trackWidth is 1.25w,
					// so the asphalt is symmetric. Road width in pixels is twice the strip scale:
					// at scale 80, w is 160 and the asphalt 200.
					int left = center - (roadWidth >> 11) - (roadWidth >> 13);
					int trackWidth = (roadWidth >> 10) + (roadWidth >> 12);
					int right = left + trackWidth;
					int stripe;
					// Edge stripe width is w / 64, with a minimum of one pixel for distant rows.
					if ((stripe = roadWidth >> 16) == 0) stripe = 1;
					
					if (left > 0) {
						g.setColor(nearRoad.primaryColor);
						g.fillRect(0, lineY, left, 1);
						// Shoulders of this colour get a blue band starting one track width beyond
						// the road edge.
						if (nearRoad.primaryColor == 0xFFFCDD76) {
							g.setColor(0x4040FF);
							if (left - trackWidth > 0) g.fillRect(0, lineY, left - trackWidth, 1);
						}
					}
					
					if (right < 240) {
						g.setColor(nearRoad.secondaryColor);
						g.fillRect(right, lineY, 240 - right, 1);
						if (nearRoad.secondaryColor == 0xFFFCDD76) {
							g.setColor(0x4040FF);
							if (right + trackWidth < 240) g.fillRect(right + trackWidth, lineY,
									240 - right - trackWidth, 1);
						}
					}
					
					g.setColor(0x606060);
					g.fillRect(left, lineY, trackWidth, 1);
					g.setColor(0xFFFFFF);
					g.fillRect(left, lineY, stripe, 1);
					g.fillRect(right - stripe, lineY, stripe, 1);
					
					// Lane lines sit at centre plus and minus 0.3125w and appear only on
					// odd-numbered strips, which gives the dashes.
					if ((lastStrip & 1) > 0) {
						g.fillRect(center - (roadWidth >> 12) - (roadWidth >> 14), lineY, stripe, 1);
						g.fillRect(center + (roadWidth >> 12) + (roadWidth >> 14) - stripe, lineY,
								stripe, 1);
					}
					
					g.setColor(0xFFFF80);
					g.fillRect(center - stripe - stripe, lineY, stripe, 1);
					g.fillRect(center + stripe, lineY, stripe, 1);
					
					roadWidth += widthStep;
					roadX += xStep;
				}
			}
			
			Vector currentSegmentObjects;
			if ((currentSegmentObjects = current.getObjects()) != null) {
				// A new segment's object list is scanned from its end again; within the same
				// segment the scan resumes where the previous strip stopped.
				if (stripRoad != lastRoad) {
					objIndex = currentSegmentObjects.size() - 1;
				}
				for (; objIndex >= 0; objIndex--) {
					Object obj;
					if ((obj = currentSegmentObjects.elementAt(objIndex)) instanceof Billboard) {
						Billboard billboard = (Billboard) obj;
						int objZ;
						// An object's depth is its layer plus its segment start relative to the
						// camera. It is drawn only within this strip's depth range, from stripZ up
						// to but not including lastZ.
						if ((objZ = billboard.layer + stripRoadStart - cameraZ) >= stripZ && objZ < lastZ) {
							if (billboard.flags == 0) billboard.render(stripScale, stripX, stripY, bottomY);
							else if (billboard.flags == 1) billboard.drawSlanted(stripScale, stripX, stripY, lastScale,
									lastX, lastY, bottomY);
						}
						if (objZ < stripZ) break;
					} else if (obj instanceof int[][]) {
						int[][] tri = (int[][]) obj;
						int objZ;
						// A model's depth comes from tri[0][1].
						if ((objZ = tri[0][1] + stripRoadStart - cameraZ) >= stripZ && objZ < lastZ)
							Sprite.drawModel(g, tri, worldX, worldY, stripZ);
						if (objZ < stripZ) break;
					}
				}
			}
			
			if (drawHorizon != 0 && current.stage != 0) {
				g.setColor(current.stage);
				g.fillRect(stripX - lastScale * 1920 / 1024, stripY - lastScale / 2,
						lastScale * 3840 / 1024 + 2, lastScale / 2 + 1);
				g.setClip(0, 0, 240, 320);
				drawHorizon = 0;
			}
			
			int nextRoad = 0;
			// pos - 3 is the segment-index field of the next nearer strip's nine-int group;
			// comparing it with this strip's index tells draw where a segment ends.
			if (pos > 0) nextRoad = stripBuffer[pos - 3];
			
			current.draw(g, stripX, stripY + 1, lastX, lastY + 1, stripScale, lastScale,
					(lastStrip & 1) > 0, pos <= 0, nextRoad != stripRoad);
			
			lastStrip = stripNo;
			lastRoad = stripRoad;
			lastY = stripY;
			lastX = stripX;
			lastScale = stripScale;
			lastZ = stripZ;
		}
		
		// Composites the pixel buffer, cleared above, over the road before the cars are drawn.
		MainCanvas.drawRGB(g, MainCanvas.pixelBuffer, 0, 240, 0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		for (int index = 0; index < cars.length; index++) {
			if (cars[index] != player) {
				cars[index].draw(g, cameraZ, -cameraX);
			}
		}
		
		// The player is drawn after the opponents so it stays on top.
		player.draw(g, cameraZ, -cameraX);
		
		Image panel = ResourceManager.getImage(58);
		Image panelFill = ResourceManager.getImage(57);
		int panelWidth = panel.getWidth();
		int panelHeight = panel.getHeight();
		g.drawImage(panel, 240 - panelWidth, 3, 20);
		int sectionY = panelHeight + 3;
		int sectionTop = sectionY;
		int sectionEnd = sectionY + 6 + BitmapFont.plainFont.size + BitmapFont.mediumFont.size;
		g.setClip(0, sectionY, 240, sectionEnd - sectionY);
		for (; sectionY < sectionEnd; sectionY += panelFill.getHeight())
			g.drawImage(panelFill, 240 - panelWidth, sectionY, 20);
		int textY = sectionTop + 2;
		g.setClip(0, 0, 240, 320);
		BitmapFont.largeFont.drawString(ResourceManager.getString(319), 240 - panelWidth + 4,
				textY, g);
		textY += BitmapFont.largeFont.size + 2;
		// Right edge of the place number, leaving room for three small digits of the "/count"
		// suffix.
		int digitsX = 240 - BitmapFont.smallFont.digitWidth * 3;
		int place = 0;
		for (int index = cars.length; index-- > 0;) {
			if (cars[index] == player) {
				place = index;
				break;
			}
		}
		place++;
		// After the finish, the frozen rank replaces the live place, which could change as racers
		// pass the player.
		if (player.getState() == 3) {
			place = playerRank;
		}
		int carCount = cars.length;
		String rs = Integer.toString(place);
		BitmapFont.mediumFont.drawString(rs, digitsX - BitmapFont.mediumFont.stringWidth(rs),
				textY, g);
		String rc = new StringBuffer().append("/").append(carCount).toString();
		BitmapFont.smallFont.drawString(rc, digitsX, textY + BitmapFont.mediumFont.size
				- BitmapFont.smallFont.size, g);
		textY += BitmapFont.mediumFont.size + 2;
		g.drawImage(panel, 240 - panelWidth, textY, 20);
		
		sectionY = textY + panelHeight;
		sectionTop = sectionY;
		sectionEnd = sectionY + 10 + BitmapFont.largeFont.size * 3 + BitmapFont.largeFont.size;
		g.setClip(0, sectionY, 240, sectionEnd - sectionY);
		for (; sectionY < sectionEnd; sectionY += panelFill.getHeight())
			g.drawImage(panelFill, 240 - panelWidth, sectionY, 20);
		textY = sectionTop + 2;
		g.setClip(0, 0, 240, 320);
		BitmapFont.largeFont.drawString(ResourceManager.getString(321), 240 - panelWidth + 4,
				textY, g);
		textY += BitmapFont.largeFont.size + 2;
		int bestImprovedTime = 2147483647;
		int bestLap = -1;
		// Laps counted from the camera distance, capped at 3. The best lap is the smallest
		// positive time among those and is drawn in the italic font.
		int lapCount = cameraZ / RouteSegment.getTotalLength();
		if (lapCount > 3) lapCount = 3;
		for (int index = lapCount; index-- > 0;) {
			if (lapTimes[index] > 0 && lapTimes[index] < bestImprovedTime) {
				bestImprovedTime = lapTimes[bestLap = index];
			}
		}
		for (int index = 0; index < lapTimes.length; index++) {
			// StringBuffer.delete clamps its end index to the current length, so this empties the
			// buffer.
			if (timeBuffer.capacity() > 0) timeBuffer.delete(0, timeBuffer.capacity());
			int lapTime = lapTimes[index];
			if (lapTime < 0) lapTime = 0;
			if (lapTime != 0) formatTime(lapTime);
			else timeBuffer.append(MainCanvas.emptyTimeText);
			BitmapFont font = index == bestLap ? BitmapFont.italicFont
					: BitmapFont.largeFont;
			font.drawString(timeBuffer.toString(), 240 - font.digitWidth * 7, textY, g);
			textY += font.size + 2;
		}
		g.drawImage(panel, 240 - panelWidth, textY, 20);
		
		sectionY = textY + panelHeight;
		sectionTop = sectionY;
		sectionEnd = sectionY + 6 + BitmapFont.largeFont.size + PlayerCar.hudImage.getHeight();
		g.setClip(0, sectionY, 240, sectionEnd - sectionY);
		for (; sectionY < sectionEnd; sectionY += panelFill.getHeight())
			g.drawImage(panelFill, 240 - panelWidth, sectionY, 20);
		textY = sectionTop + 2;
		g.setClip(0, 0, 240, 320);
		BitmapFont.largeFont.drawString(ResourceManager.getString(320), 240 - panelWidth + 4,
				textY, g);
		textY += BitmapFont.largeFont.size + 2;
		player.drawStatus(g, textY);
		g.drawImage(panel, 240 - panelWidth, textY + (PlayerCar.hudImage.getHeight() + 2), 20);
		
		Image gauge = ResourceManager.getImage(59);
		int gaugeWidth = gauge.getWidth();
		int gaugeHeight = gauge.getHeight();
		g.drawImage(gauge, 240 - gaugeWidth, 320 - gaugeHeight - 3, 20);
		g.setColor(0xFFFF80);
		// rpm is capped at 1024. The needle keeps 2/3 of its old value and takes 1/3 of the new
		// one, then the angle is mapped: needle 102 gives 3594 and 1024 gives 8320.
		int rpm = player.rpm > 1024 ? 1024 : player.rpm;
		if ((needle = ((needle << 1) + rpm) / 3) < 102) needle = 102;
		int angle = (5248 * needle >> 10) + 3072;
		int needleX = PngCodec.sin(angle) * 28 >> 13;
		int needleY = PngCodec.cos(angle) * 28 >> 13;
		int centerX = 240 - gaugeWidth + 35;
		int centerY = 320 - gaugeHeight - 3 + 34;
		// The base points are offset perpendicular to the 28-pixel needle by a twelfth of its
		// length, which makes a thin triangle.
		int baseX = needleY / 12;
		int baseY = needleX / 12;
		
		BitmapFont headerFont = BitmapFont.headerFont;
		int speedDelta = (player.lateral << 1) - displaySpeed;
		// The shown speed rises by a quarter of the gap when the gap exceeds 4; otherwise,
		// including any drop, it jumps straight to the actual value.
		if (speedDelta > 4) displaySpeed += speedDelta >> 2;
		else displaySpeed = player.lateral << 1;
		String botstr = Integer.toString(displaySpeed >> 10);
		headerFont.drawString(botstr, (240 - gaugeWidth) + 45 - headerFont.stringWidth(botstr),
				(320 - gaugeHeight - 3) + 55, g);
		headerFont.drawString(player.level == 0 ? "N" : Integer.toString(player.level),
				(240 - gaugeWidth) + 59, (320 - gaugeHeight - 3) + 46, g);
		g.fillTriangle(centerX + needleX, centerY + needleY, centerX - baseX - baseY, centerY
				+ baseY - baseX, centerX + baseX - baseY, centerY - baseY - baseX);
		Image hub = ResourceManager.getImage(60);
		g.drawImage(hub, centerX - hub.getWidth() / 2, centerY - hub.getHeight() / 2, 20);
		
		g.drawImage(mapImage, 2, 2, 20);
		
		// The rival is the leader, or second place when the player leads.
		Car rival = cars[0];
		if (cars[0] == player && cars.length > 1) {
			rival = cars[1];
		}
		
		Image miniR = ResourceManager.getImage(61);
		Image miniP = ResourceManager.getImage(62);
		
		// the car behind is drawn first, the other one blinks on top
		if (player.distance > rival.distance) {
			int[] point = RouteSegment.getMapPoint(rival.distance);
			g.drawImage(miniR, 2 + point[0] - miniR.getWidth() / 2, 2 + point[1]
					- miniR.getHeight() / 2, 20);
			// Bit 0x100 of raceTime toggles every 256 ms of race time, making the car ahead blink.
			if ((raceTime & 0x100) > 0) {
				point = RouteSegment.getMapPoint(player.distance);
				g.drawImage(miniP, 2 + point[0] - miniP.getWidth() / 2, 2 + point[1]
						- miniP.getHeight() / 2, 20);
			}
			
		} else {
			int[] point = RouteSegment.getMapPoint(player.distance);
			g.drawImage(miniP, 2 + point[0] - miniP.getWidth() / 2, 2 + point[1]
					- miniP.getHeight() / 2, 20);
			if ((raceTime & 0x100) > 0) {
				point = RouteSegment.getMapPoint(rival.distance);
				g.drawImage(miniR, 2 + point[0] - miniR.getWidth() / 2, 2 + point[1]
						- miniR.getHeight() / 2, 20);
			}
		}
		Image pauseIcon = ResourceManager.getImage(67);
		
		g.drawImage(pauseIcon, 4, 320 - 4 - pauseIcon.getHeight(), 20);
		
		drawMessages(g);
	}
	
	/**
	 * Returns true only for a rear-end or side contact. The fallback branch separates overlapping
	 * cars but returns false, so those pushes are not counted as hits.
	 */
	static private boolean resolveCollision(Car a, Car b) {
		
		// Cars interact only when the wrapped distance between them is within 256 and their
		// lateral extents overlap.
		int pos = RouteSegment.wrapDistance(a.distance, b.distance);
		if (pos <= 256
				&& pos >= -256
				&& a.left <= b.right
				&& a.right >= b.left) {
			
			if (pos > 0
					&& RouteSegment.wrapDistance(a.rear, b.front) >= 0) {
				int speedDiff = a.lateral - b.lateral;
				// Of the speed difference, the faster car loses two thirds and the other gains
				// half: a difference of 30 takes 20 from one and adds 15 to the other.
				a.lateral -= (speedDiff << 1) / 3;
				b.lateral += speedDiff / 2;
				
				b.distance += (256 - pos);
				
				return true;
			} else
				if (pos < 0
						&& RouteSegment.wrapDistance(b.rear, a.front) >= 0) {
					
					int speedDiff = b.lateral - a.lateral;
					b.lateral -= (speedDiff << 1) / 3;
					a.lateral += speedDiff / 2;
					
					a.distance += (pos + 256);
					
					return true;
				} else
					if (a.right > b.left
							&& a.bodyRight <= b.bodyLeft) {
						// Side contact: both cars take the average steer angle and are pushed
						// apart by their overlap, then their bounds are recomputed for later
						// checks.
						int Y = (a.steerAngle + b.steerAngle) / 2;
						a.steerAngle = Y;
						b.steerAngle = Y;
						a.bumpOffset = b.bumpOffset - ((b.left - b.bodyLeft) / 2);
						b.bumpOffset = a.bumpOffset + ((a.right - a.bodyRight) / 2);
						
						a.lane -= a.right - b.left;
						b.lane += a.right - b.left;
						
						a.updateBounds();
						b.updateBounds();
						return true;
						
					} else
						if (b.right > a.left
								&& b.bodyRight <= a.bodyLeft) {
							
							int Y = (a.steerAngle + b.steerAngle) / 2;
							a.steerAngle = Y;
							b.steerAngle = Y;
							b.bumpOffset = a.bumpOffset - ((a.left - a.bodyLeft) / 2);
							a.bumpOffset = b.bumpOffset + ((b.right - b.bodyRight) / 2);
							
							a.lane += b.right - a.left;
							b.lane -= b.right - a.left;
							a.updateBounds();
							b.updateBounds();
							return true;
						} else {
							int dy = pos > 0 ? pos : -pos;
							int dh = a.lane > b.lane ? a.lane - b.lane : b.lane - a.lane;
							// push apart along the track or sideways, whichever overlap is larger
							if (dy > dh) {
								if (pos > 0) {
									b.distance += 256 - pos;
								} else {
									a.distance += 256 + pos;
								}
							} else {
								// Places the cars 149 either side of their midpoint, keeping their
								// left-right order.
								int Y = (a.lane + b.lane) / 2;
								if (a.lane > b.lane) {
									b.lane = Y - 149;
									a.lane = Y + 149;
								} else {
									a.lane = Y - 149;
									b.lane = Y + 149;
								}
							}
						}
		}
		return false;
	}
	
	private static void setHorizon(int z) {
		horizon = z;
		// nearPlane is always 128, whatever the horizon.
		nearPlane = (1 << 3) << 4;
		for (int i = 120; i > -120; i--) {
			
			// For i of 3 or less, including zero and all negative rows, a linear fallback is used;
			// for i from 4 up, the divisor i + 1 is never zero.
			if (i <= 1 + 2) {
				depthTable[i + 120] = 1024 * (5 - i);
			}
			
			else
				depthTable[i + 120] = horizon * 80 / i - horizon * 80 / (i + 1);
		}
	}
	
	/**
	 * Writes into the shared timeBuffer as MM'SS"HH. For example, 83456 ms gives 01'23"45.
	 */
	public static StringBuffer formatTime(int milliseconds) {
		int minutes, seconds, hundredths;
		
		if (timeBuffer.capacity() > 0) timeBuffer.delete(0,
				timeBuffer.capacity());
		
		minutes = milliseconds / (1000 * 60);
		int minTens = minutes / 10;
		int minOnes = minutes % 10;
		
		seconds = milliseconds % (1000 * 60) / 1000;
		int secTens = seconds / 10;
		int secOnes = seconds % 10;
		hundredths = milliseconds % 1000 / 10;
		int mSecTens = hundredths / 10;
		int mSecOnes = hundredths % 10;
		timeBuffer.append(minTens);
		timeBuffer.append(minOnes);
		timeBuffer.append('\'');
		timeBuffer.append(secTens);
		timeBuffer.append(secOnes);
		timeBuffer.append('"');
		timeBuffer.append(mSecTens);
		timeBuffer.append(mSecOnes);
		return timeBuffer;
	}
	
	public static void resetClock() {
		lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Both clocks start at -8000, so the countdown messages fire as raceTime passes -6000, -4000,
	 * -2000 and 0.
	 */
	public static void resetRace() {
		
		collisions = penalties = finishTimer = 0;
		raceTime = -8000;
		lastFrameTime = System.currentTimeMillis();
		targetTime = -8000;
		player.restart();
		int index = 0;
		needle = displaySpeed = 0;
		
		player.setState(1);
		while (index < 4) {
			(racers[index]).reset((index + 2) * 512, ((index & 1) > 0 ? 640 : -640));
			racers[index].setState(1);
			index++;
		}
		messages.removeAllElements();
		lapTimes[2] = lapTimes[1] = lapTimes[0] = 0;
		tilt = 0;
		// Segment tracking restarts at segment 0, matching the restarted player.
		segmentStart = segmentIndex = 0;
		segment = RouteSegment.getSegment(0);
		segmentEnd = segmentStart + segment.length;
		scrollX = 0;
	}
	
	/**
	 * Always adds two elements, which drawMessages relies on when it reads and removes them in
	 * pairs.
	 */
	private static void showMessage(Image[] images, int timeline, int duration) {
		messages.addElement(images);
		messages.addElement(new int[] {
				timeline, duration, 0
		});
	}
	
	private static void drawMessages(Graphics g) {
		// Drops expired pairs from the front and draws only the first live message. A pair of any
		// other type stops the loop and stays in the list.
		while (messages.size() > 0) {
			Object obj = messages.elementAt(0);
			int[] timing = (int[]) messages.elementAt(1);
			if (timing[0] + timing[1] < raceTime) {
				messages.removeElementAt(0);
				messages.removeElementAt(0);
			} else if (obj instanceof String) {
				String string = (String) obj;
				BitmapFont font = BitmapFont.plainFont;
				int textX = 240 - font.stringWidth(string) >> 1;
				int textY = 320 - font.size >> 1;
				font.drawString(string, textX, textY, g);
				return;
			} else if (obj instanceof Image) {
				Image image = (Image) obj;
				g.drawImage(image, (240 - image.getWidth()) / 2, (320 - image.getHeight()) / 2,
						20);
				return;
			} else if (obj instanceof Image[]) {
				Image[] image = (Image[]) obj;
				for (int index = 0; index < image.length; index++) g.drawImage(image[index],
						(240 - image[index].getWidth()) / 2,
						(320 - image[index].getHeight()) / 2, 20);
				return;
			} else break;
		}
	}
}

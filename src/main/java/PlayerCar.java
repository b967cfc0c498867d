/*
 * The player's car: each update tick turns the held keys into throttle, steering, drift and boost,
 * then runs the car's physics. It follows the road height and curvature at a point ahead of the
 * car, with gravity for jumps. It turns drive force into forward velocity with speed-squared drag,
 * shifts gears from the revs, and moves the car along the track and sideways, bouncing off the
 * edges at ±960. Drifting banks a bonus of up to three boost levels, and spending a level adds
 * force for a while and then starts a cooldown. The body images and effect images are static and
 * shared, and draw projects the car with perspective.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The player's car: RoadRacer's physics driven by the keys instead of the AI.
// Auto throttle; DOWN brakes; LEFT/RIGHT steer; a tap of DOWN, FIRE or UP (or a double press of
// LEFT/RIGHT) while steering starts a drift; FIRE/UP without steering spends the banked drift boost.
// In the countdown FIRE/UP revs the engine; GO with the revs at 600..900 gives a launch boost.
public final class PlayerCar extends Car {
	public static Image hudImage;

	public static Image[] bodyImages, wheelImages, shadowImages, smokeImages, sparkImages, lightImages,
			needleImages, gearImages, damageImages, effectImages;

	// vertical velocity, the camera pitch source
	public int verticalVelocity;

	/**
	 * The limit on steerAngle outside a drift, set again each racing tick as cruise * 7 / forward
	 * velocity << 10: it is 7168 at cruise speed and fixed at 28672 below a quarter of cruise.
	 */
	private int turnSpeed;

	// held keys; action = FIRE/UP pressed, drift = DOWN pressed or LEFT/RIGHT pressed twice
	private boolean steerLeft, steerRight, throttle, brake, action, drift;

	/**
	 * Exhaust flame offset {x, y} for this car's style.
	 */
	private int[] exhaust;

	private int frames;

	/**
	 * Tuning is the stats row of this car's key: [0] top speed, [1] engine force, [2] brake force,
	 * [3] gears, [4] rev rate, [5] rev fall.
	 */
	public PlayerCar(int car, int colour) {
		setTuning(Car.getCarInfo(Car.carTable[car][0]));
		exhaust = Car.imageTable[Car.carTable[car][2]][0][0];
		int planes = Car.carTable[car][1];
		try {
			ResourceManager.request(planes, 1);
			ResourceManager.flush();
			bodyImages = new Image[3];
			for (int i = 0; i < 3; i++)
				bodyImages[i] = Car.renderCar(planes + i, colour);
			ResourceManager.release(planes, 3);
		} catch (Exception e) {}
	}

	// the HUD images 63..66 (loaded by Session with 57..67), shadow 68 and brake lights 69
	public static void loadResources() {
		try {
			ResourceManager.request(1 << 16 | 68, 2);
			ResourceManager.flush();
			hudImage = ResourceManager.getImage(63);
			effectImages = new Image[] { ResourceManager.getImage(64) };
			smokeImages = new Image[] { ResourceManager.getImage(65) };
			sparkImages = new Image[] { ResourceManager.getImage(66) };
			shadowImages = new Image[] { ResourceManager.getImage(68) };
			lightImages = new Image[] { ResourceManager.getImage(69) };
			ResourceManager.release(1 << 16 | 68, 3);
		} catch (Exception e) {}
	}

	/**
	 * Zeroes every motion, race and boost field, sets the idle rev rate and the first segment's
	 * end, and clears the keys so a key held earlier is not seen.
	 */
	public final void restart() {
		distance = lateral = speed = lane = 0;
		phase = turnDir = 0;
		segIndex = heightBase = 0;
		segEnd = RouteSegment.getSegment(0).length;
		drifting = slipping = false;
		level = maxSpeed = rpm = status = 0;
		accel = tuning[4];
		prevHeight = peakHeight = vertVel = 0;
		steerAngle = bumpOffset = swing = swingDir = 0;
		bonusCarry = bonusAccum = boostLevel = boostLeft = cooldown = 0;
		verticalVelocity = 0;
		pause();
		updateBounds();
	}

	/**
	 * At GO the car starts in first gear with the brake force in maxSpeed, and revs of 601..899
	 * set slipping, the launch boost.
	 */
	public final void setState(int state) {
		status = state;
		if (state == 2) {
			level = 1;
			maxSpeed = tuning[2];
			slipping = rpm > 600 && rpm < 900;
		}
	}

	// key events from MainCanvas: low byte = code (128 LEFT, 129 RIGHT, 130 UP, 131 DOWN, 132 FIRE),
	// 0x100 press, 0x200 release, 0x400 repeat, 0x800 double press; other codes are ignored
	public final void steer(int key) {
		// A press, repeat or double press means the key is held, and a release (0x200) clears it;
		// for example 0x200 | 128 clears steerLeft.
		boolean down = (key & 0x200) == 0;
		switch (key & 0xff) {
			case 128:
				steerLeft = down;
				if ((key & 0x800) != 0) drift = true;
				break;
			case 129:
				steerRight = down;
				if ((key & 0x800) != 0) drift = true;
				break;
			case 130:
			case 132:
				throttle = down;
				// Only a fresh press (0x100) sets action; a repeat keeps throttle held but does
				// not trigger again.
				if ((key & 0x100) != 0) action = true;
				break;
			case 131:
				brake = down;
				if ((key & 0x100) != 0) drift = true;
				break;
		}
	}

	// the pause menu opens or the canvas is hidden: releases are lost meanwhile
	public final void pause() {
		steerLeft = steerRight = throttle = brake = action = drift = false;
	}

	public final void addFlags(int flags) {
		steer(flags);
	}

	public final void update() {
		if (status == 2 || status == 3) {
			// Half the top speed: for the first car, 140 << 10 >> 1 = 71680.
			int cruise = baseStep;
			if (status == 3) {
				// finished: coast and pull over toward the middle
				phase = 0;
				// Steers back until the lane is within ±128 of the middle.
				turnDir = lane > 128 ? 2 : lane < -128 ? 1 : 0;
				if (drifting) settleBonus();
			} else {
				phase = brake ? 2 : 1;
				turnDir = steerRight ? 1 : steerLeft ? 2 : 0;
				// a drift lasts while a steering key is held (the other one counter-steers)
				if (drifting && turnDir == 0) settleBonus();
				// A drift starts only while steering above a quarter of cruise (17920 for the
				// first car). The yaw side is opposite to the steering key, and the heading starts
				// at the current curvature.
				if ((action || drift) && turnDir != 0) {
					if (!drifting && lateral > cruise >> 2) {
						drifting = true;
						swingDir = turnDir == 1 ? 2 : 1;
						steerAngle = RouteSegment.getSegment(segIndex).curvature;
					}
				} else if (action) {
					// Whole levels are spent at once: with a bank of 2.5 << 20 the boost gets
					// level 2 (2 << 20) and 0.5 << 20 stays banked. This happens only when no
					// boost is running.
					if (bonusCarry >= 1 << 20 && boostLeft == 0) {
						boostLevel = bonusCarry >> 20;
						boostLeft = boostLevel << 20;
						bonusCarry -= boostLeft;
					}
				}
			}
			// These are one-shot flags, so each press acts on a single tick.
			action = drift = false;

			RouteSegment ramp = RouteSegment.getSegment(segIndex);
			// The look-ahead point moves into the next segment as needed, wrapping the index. Each
			// segment passed adds its width << 10 to the base height, and a drift's heading takes
			// two thirds of the curvature change.
			int aheadPos = distance + (Session.nearPlane << 1);
			while (aheadPos > segEnd) {
				int prevCurv = ramp.curvature;
				segIndex = (segIndex + 1) % RouteSegment.getSegmentCount();
				heightBase += ramp.width << 10;
				ramp = RouteSegment.getSegment(segIndex);
				segEnd += ramp.length;
				if (drifting) steerAngle += (ramp.curvature - prevCurv << 1) / 3;
			}

			int offset = aheadPos - (segEnd - ramp.length);
			int y = heightBase + (ramp.width * (8192 - PngCodec.sin(offset * 4096 / ramp.length) >> 3) >> 1);

			// Gravity takes 6144 from the vertical velocity each tick. When the road rises above
			// the car, the car lands and takes the road's climb as its velocity, so a crest throws
			// it into the air.
			vertVel -= 6144;
			peakHeight += vertVel;
			if (y > peakHeight) {
				peakHeight = y;
				vertVel = y - prevHeight;
			}
			int climb = y - prevHeight;
			prevHeight = y;

			accel = level == 0 ? 0 : gearSpeeds[level - 1];

			if (slipping) {
				accel += accel / 2;
				if (level >= tuning[3] - 1) slipping = false;
			}

			switch (phase) {
				case 0:
					speed = 0;
					break;
				case 1:
					// Below 682 revs the force is scaled: at 0 revs it is accel * 341 / 1024,
					// about a third.
					speed = rpm < 682 ? accel * (rpm + 341) / 1024 : accel;
					break;
				case 2:
					// Braking uses the negative brake force, for example -900.
					speed = maxSpeed;
					break;
			}

			speed -= climb >> 8;

			// Drag grows with the square of forward velocity: at exactly cruise it equals the top
			// gear's force, because the (cruise >> 10)² terms cancel.
			int drag = lateral >> 10;
			drag *= drag;
			drag *= gearSpeeds[tuning[3] - 1];
			int turnCap = cruise >> 10;
			turnCap *= turnCap;
			drag /= turnCap;

			// Below cruise, drag is capped so the net force stays at least a quarter of accel:
			// with speed 500 and accel 520, drag becomes 370. Above cruise, a quarter of accel is
			// added to the drag.
			if (lateral < cruise) {
				if (speed > 0 && speed - drag < accel >> 2) drag = speed - (accel >> 2);
			} else if (lateral > cruise) {
				drag += accel >> 2;
			}

			turnSpeed = lateral > cruise >> 2 ? cruise * 7 / lateral << 10 : cruise * 7 / (cruise >> 2) << 10;

			// The force is halved while airborne.
			if (y < peakHeight) speed /= 2;

			// Boost adds 25%, a third or 50% of the force for levels 1, 2 and 3.
			if (boostLeft > 0) {
				if (boostLevel == 1) speed += speed << 8 >> 10;
				else if (boostLevel == 2) speed += speed * 341 >> 10;
				else if (boostLevel == 3) speed += speed << 9 >> 10;
			}

			if (drifting) {
				if (swingDir == 2) {
					if (swing < swingLimits[0]) swing += swingStep;
				} else if (swingDir == 1) {
					if (swing > -swingLimits[0]) swing -= swingStep;
				}

				// Grip divisor 1024 plus |steerAngle| / 16: a heading of 1600 gives 1124, which
				// keeps about 91% of the force.
				speed = (speed << 10) / (this.drag + ((steerAngle < 0 ? -steerAngle : steerAngle) >> 4));

				lateral += (31 * (speed - drag)) >> 5;

				if (y >= peakHeight) {
					if (turnDir == 1) steerAngle += turnSpeed >> 5;
					else if (turnDir == 2) steerAngle -= turnSpeed >> 5;

					// Bonus comes only above half cruise. During a cooldown it goes to pending at
					// 192/1024 per unit of excess, and otherwise straight to the bank at 96/1024.
					// The total, including the boost left, is capped at 3 << 20, three levels.
					if (lateral > cruise / 2) {
						if (cooldown > 0) {
							bonusAccum += (lateral - cruise / 2) * 384 / 2 >> 10;
							if (bonusAccum + bonusCarry + boostLeft > 3145728)
								bonusAccum = 3145728 - boostLeft - bonusCarry;
						} else {
							bonusCarry += (lateral - cruise / 2) * 96 >> 10;
							if (bonusCarry + boostLeft > 3145728) bonusCarry = 3145728 - boostLeft;
						}
					}
				}
			} else {
				lateral += (31 * (speed - drag)) >> 5;

				// Steering needs some forward motion and the wheels on the ground. With no key,
				// heading and yaw relax to 0; a key moves the heading toward ±turnSpeed in eighths
				// and the yaw toward ±2 * turnSpeed.
				if (lateral > cruise >> 8 && y >= peakHeight) {
					int maxSwing = turnSpeed << 1;
					switch (turnDir) {
						case 0:
							swingDir = 0;
							if (steerAngle > 0) {
								steerAngle -= turnSpeed >> 2;
								if (steerAngle < 0) steerAngle = 0;
							} else if (steerAngle < 0) {
								steerAngle += turnSpeed >> 2;
								if (steerAngle > 0) steerAngle = 0;
							}
							if (swing > 0) {
								swing -= swingStep;
								if (swing < 0) swing = 0;
							} else if (swing < 0) {
								swing += swingStep;
								if (swing > 0) swing = 0;
							}
							break;
						case 1:
							swingDir = 2;
							if (steerAngle < turnSpeed) steerAngle += turnSpeed >> 3;
							if (steerAngle > turnSpeed) steerAngle = turnSpeed;
							if (swing < maxSwing) {
								swing += swingStep;
								if (swing > maxSwing) swing = maxSwing;
							} else if (swing > maxSwing) {
								swing -= swingStep;
								if (swing < maxSwing) swing = maxSwing;
							}
							break;
						case 2:
							swingDir = 1;
							if (steerAngle > -turnSpeed) steerAngle -= turnSpeed >> 3;
							if (steerAngle < -turnSpeed) steerAngle = -turnSpeed;
							if (swing > -maxSwing) {
								swing -= swingStep;
								if (swing < -maxSwing) swing = -maxSwing;
							} else if (swing < -maxSwing) {
								swing += swingStep;
								if (swing > -maxSwing) swing = -maxSwing;
							}
							break;
					}
				}
			}

			// Forward velocity never goes below zero, so braking stops the car rather than
			// reversing it.
			if (lateral < 0) lateral = 0;

			// Revs are velocity over the current gear's limit, ×1024. With 4 gears and cruise
			// 71680, first gear's limit is 71680 * 3 / 6 = 35840. The car shifts up above 896 and
			// down below 597, never below first gear.
			rpm = (lateral << 10) / gearLimits[level > 0 ? level - 1 : 0];
			if (rpm > 896 && level < tuning[3]) level++;
			if (level > 1 && rpm < 597) level--;

			// Forward step per tick: at 71680, 31 * 71680 >> 15 = 67.
			int dx = 31 * lateral >> 15;
			distance += dx;
			if (drifting) Session.penalties += dx;
			// The curve pushes the car sideways and the heading pulls it back, both scaled by this
			// step, and then the bump impulse is added.
			lane -= ramp.curvature * (8192 - PngCodec.sin(dx << 11 >> 13)) >> 10;
			lane += steerAngle * (8192 - PngCodec.sin(dx << 11 >> 13)) >> 10;
			lane += bumpOffset;

			// The bump decays by 8 per tick, so 32 lasts four ticks.
			if (bumpOffset > 0) {
				bumpOffset -= 8;
				if (bumpOffset < 0) bumpOffset = 0;
			} else if (bumpOffset < 0) {
				bumpOffset += 8;
				if (bumpOffset > 0) bumpOffset = 0;
			}

			// At a road edge the car is clamped, stops steering toward the wall, bounces 32
			// inward, loses a third of its velocity, ends the launch boost and settles any drift.
			if (lane > 960) {
				if (steerAngle > 0) steerAngle = 0;
				bumpOffset = -32;
				lane = 960;
				lateral -= lateral / 3;
				slipping = false;
				settleBonus();
			}
			if (lane < -960) {
				if (steerAngle < 0) steerAngle = 0;
				bumpOffset = 32;
				lane = -960;
				lateral -= lateral / 3;
				slipping = false;
				settleBonus();
			}
			verticalVelocity = vertVel;
		} else if (status == 1) {
			// rev in place before the start
			phase = throttle ? 1 : 0;
			if (phase == 1) {
				speed = accel;
				accel += accel / 16;
			} else {
				accel = tuning[4];
				speed = tuning[5];
			}
			rpm += speed;
			if (rpm > 1024) rpm = 1024;
			if (rpm < 0) rpm = 0;
			action = drift = false;
		}

		// Level 1 lasts about 162 ticks (1 << 20 / 6501), and levels 2 and 3 about 194. The
		// cooldown afterwards is 32, 64 or 96 ticks.
		if (boostLeft > 0) {
			if (boostLevel == 1) boostLeft -= 6501;
			else if (boostLevel == 2) boostLeft -= 10835;
			else if (boostLevel == 3) boostLeft -= 16252;
			if (boostLeft <= 0) {
				boostLeft = 0;
				cooldown = boostLevel * 1000 / 31;
				boostLevel = 0;
			}
		}

		if (cooldown > 0) {
			cooldown--;
			// The bonus earned during the cooldown is banked when the cooldown ends.
			if (cooldown == 0) {
				bonusCarry += bonusAccum;
				bonusAccum = 0;
			}
		}

		// Recomputes the collision box from the new lane, distance and yaw.
		super.move();
	}

	// the car at the player's place (centred, on the road 2 * nearPlane ahead of the camera)
	final void draw(Graphics g, int cameraZ, int negCameraX) {
		int myZ = distance - cameraZ;
		int x = 120 + (lane + negCameraX) * 80 / myZ;
		int base = 205 + Session.horizon * 80 / myZ;
		// The car is raised by its height above the road, scaled by depth.
		int bottom = base - ((peakHeight - prevHeight) * 80 / (myZ << 3) >> 10);
		frames++;

		g.setClip(0, 0, 240, 320);
		g.drawImage(shadowImages[0], x, base, 3);

		// the view of the body follows its yaw, as the rivals' planes do
		int view = -swing * 1365 / swingLimits[0];
		int angle = view < 0 ? -view : view;
		Image body = bodyImages[angle < 341 ? 0 : angle < 1024 ? 1 : 2];
		int w = body.getWidth();
		int h = body.getHeight();
		int top = bottom - h;
		g.drawRegion(body, 0, 0, w, h, view < 0 ? 0 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
				x - w / 2, top, 20);

		// Brake lights show only while braking in the race.
		if (phase == 2 && status == 2) {
			Image light = lightImages[0];
			g.drawImage(light, x - w / 3, top + h / 2, 3);
			g.drawImage(light, x + w / 3, top + h / 2, 3);
		}
		if (boostLeft > 0) g.drawImage(effectImages[0], x + exhaust[0], bottom + exhaust[1], 3);
		// Smoke shows two frames out of four and sparks every other frame; sparks appear on the
		// side of the wall that was hit.
		if (drifting && (frames & 2) == 0) {
			g.drawImage(smokeImages[0], x - w / 2, bottom, 33);
			g.drawImage(smokeImages[0], x + w / 2, bottom, 33);
		}
		if (bumpOffset != 0 && (frames & 1) == 0)
			g.drawImage(sparkImages[0], bumpOffset < 0 ? x + w / 2 : x - w / 2, bottom - h / 2, 3);
	}

	// the boost meter: banked drift bonus plus the boost being spent, out of three levels
	public final void drawStatus(Graphics g, int y) {
		int x = 240 - ResourceManager.getImage(58).getWidth() + 4;
		int w = hudImage.getWidth() - 4;
		int h = hudImage.getHeight() - 4;
		g.drawImage(hudImage, x, y, 20);
		int amount = bonusCarry + boostLeft;
		g.setColor(boostLeft > 0 ? 0xFF8000 : bonusCarry >= 1 << 20 ? 0xFFFF00 : 0x808080);
		// The bar fills at 3 << 20, three levels, with dividers at the thirds. It is orange while
		// spending, yellow with a level banked, and grey otherwise.
		g.fillRect(x + 2, y + 2, (amount >> 10) * w / 3072, h);
		g.setColor(0xFFFFFF);
		g.fillRect(x + 2 + w / 3, y + 2, 1, h);
		g.fillRect(x + 2 + w * 2 / 3, y + 2, 1, h);
	}
}

/*
 * Drives and draws a computer-controlled rival car on a looping route. The public constructor
 * loads three sprite planes once, shrinking each rendered car image to half size in both axes, and
 * copy makes further rivals that share those arrays but keep their own startX. reset sets segIndex
 * and segEnd from the first segment, and update's segment walk advances from there. update runs
 * once per tick: it picks a target lane from the upcoming bend, the car ahead and the player, then
 * folds throttle, drag, grade, drift and boost into lateral, distance and lane before calling
 * move. draw repeats the segment curve math relative to the player, picks a plane from the viewing
 * angle and swing, and scales it through the shared MainCanvas.pixelBuffer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Car and reads and writes its fields directly (distance, lateral, lane, tuning, the gear
 * and swing tables); super.move ends every update.
 */
public final class RoadRacer extends Car {
    // Steering rate for the current speed.
    private int turnSpeed;

    // Preloaded sprite planes keyed by index.
    private int[][] layers;
    /**
     * Row width of each plane in layers; a plane's height is recovered as layers[i].length /
     * widths[i].
     */
    private int[] widths;

    // Thresholds that map the viewing angle to a cached plane.
    private int[] thresholds;

    /**
     * Incremented once per update and zeroed by reset; no shown code reads it.
     */
    private int frames;

    // Position offset from the player that the rival aims for.
    private int startX;

    // Angle thresholds for the three sprite planes.
    private static int[] scales =
        new int[] { 2048, 1024, 341 };

    // Image id offsets for the three sprite planes.
    private static int[] offsets =
        new int[] { 0, 1, 2 };

    // Plane currently shown and its hold timer.
    private int cachedIndex;
    /**
     * Draw calls left before draw may switch away from cachedIndex; set to 16 on each switch.
     */
    private int cacheTimer;

    // Target lateral placement for the rival.
    private int targetX;

    // Curvature of the next bend the rival prepares for.
    private int pendingPull;

    // Boost levels needed before the bonus is cashed in.
    private int bonusTarget;

    // Set once the next bend has been planned.
    private boolean segmentLoaded = false;

    // Drift tick counter.
    private int steerCount;

    // Set while blocking the player.
    private boolean wasPassing = false;

    /**
     * Reset the rival back to spawn state.
     */
    public final void reset(int x, int y) {
        // x becomes the distance along the route and y the lane. Status 0 makes update skip both
        // driving branches, so a reset rival only ticks boost, cooldown and move until setState
        // changes it.
        distance      = x;
        speed         = 0;
        lateral       = 0;
        lane        = y;
        phase         = 0;
        turnDir          = 0;
        segIndex      = 0;
        // segEnd starts at the end of segment 0 whatever x is, so the first update walks segments
        // forward until distance plus the look-ahead falls inside one, adding each crossed segment
        // to heightBase.
        segEnd        = RouteSegment.getSegment(segIndex).length;
        heightBase   = 0;
        drifting       = false;
        level        = 0;
        accel        = 0;
        maxSpeed      = 0;
        rpm            = 0;
        status            = 0;
        prevHeight     = 0;
        peakHeight     = 0;
        vertVel     = 0;
        steerAngle       = 0;
        swing = 0;
        bonusCarry   = 0;
        bonusAccum   = 0;
        boostLevel   = 0;
        boostLeft    = 0;
        cooldown     = 0;
        bumpOffset   = 0;
        swingDir     = 0;
        slipping     = false;
        steerCount   = 0;
        pendingPull  = 0;
        segmentLoaded = false;
        wasPassing   = false;
        // The rival first aims to hold its spawn lane.
        targetX        = lane;
        // nextRandom() % 3 + 1 gives 1 to 3 for non-negative random values; this many whole bonus
        // units must be banked before they turn into a boost.
        bonusTarget    = (PngCodec.nextRandom() % 3) + 1;
        frames         = 0;
        cacheTimer     = 0;
        cachedIndex    = 0;
    }

    /**
     * Configure the position offset relative to the player.
     */
    private RoadRacer(int offset) {
        // Used only by copy, which fills in tuning and the sprite arrays afterwards.
        startX = offset;
    }

    /**
     * Load the rival's sprite planes from the archive.
     */
    public RoadRacer(int car, int lead, int colour) {
        // Tuning comes from the car info named by carTable[car][0]. It is set before the try, so
        // it holds even when sprite loading throws.
        setTuning(Car.getCarInfo(Car.carTable[car][0]));
        try {
            int offset = Car.carTable[car][1];
            // Both resources are queued, then flush loads them together before any getData or
            // getImage call reads them.
            ResourceManager.request(offset, 1);
            int base = Car.imageTable[Car.carTable[car][2]][0][1][0];
            ResourceManager.request(base + 1376417, 2);
            ResourceManager.flush();

            // The first two ints of this entry give the x and y where the overlay image is pasted
            // onto plane 0.
            DataInputStream meta = new DataInputStream(
                new ByteArrayInputStream(
                    ResourceManager.getData(offset + 2 + 2)));
            int metaX = meta.readInt();
            int metaY = meta.readInt();
            meta.close();

            // Preallocate plane storage.
            layers = new int[3][];
            widths = new int[3];

            // The canvas buffer serves as scratch space: the full-size render goes at index 0 and
            // the overlay right after it at w*h, so the buffer must hold both.
            int[] planeBuf = MainCanvas.pixelBuffer;
            for (int i = 0; i < 3; i++)
            {
                // Plane i uses the render at offset + 2 - offsets[i], so planes 0, 1 and 2 come
                // from offset+2, offset+1 and offset, each drawn with colour.
                Image base2 = Car.renderCar(offset + 2 - offsets[i], colour);
                int w = base2.getWidth();
                int h = base2.getHeight();

                base2.getRGB(planeBuf, 0, w, 0, 0, w, h);

                // Overlay drops on the first pass.
                if (i == 0)
                {
                    Image image;
                    image = ResourceManager.getImage(base + 1376417);
                    image.getRGB(planeBuf, w * h, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    // The overlay is released once its pixels are copied; afterwards only its
                    // width and height are read.
                    ResourceManager.release(base + 1376417, 3);

                    int pixel = w * h;

                    int imageW = image.getWidth();

                    for (int j = 0; j < image.getHeight(); j++)
                    {
                        // The destination row starts at (metaY + j) * w + metaX. index advances on
                        // every column, skipped ones included, so source and destination columns
                        // stay aligned.
                        int index = (metaY + j) * w + metaX;
                        for (int k = 0; k < imageW; k++)
                        {
                            int value = planeBuf[pixel++];
                            // Pixels with zero alpha and columns that would land left or right of
                            // the render are skipped; every other overlay pixel replaces the car
                            // pixel outright, without blending.
                            if ((value & 0xff000000) == 0 ||
                                k + metaX < 0 || k + metaX >= w)
                            {
                                index++;
                                continue;
                            }
                            planeBuf[index++] = value;
                        }
                    }
                }

                // Each plane is half the render's width and height, and integer division drops an
                // odd last column or row; a 61x40 render gives a 30x20 plane.
                int planeW = w / 2;
                int planeH = h / 2;

                layers[i] = new int[planeW * planeH];
                widths[i] = planeW;

                // Both loops count down. The order does not matter, because each output pixel
                // reads only its own 2x2 source block.
                for (int j = planeH; j-- > 0;)
                    for (int k = planeW; k-- > 0;)
                    {
                        // Top-left of the 2x2 source block, at row 2j and column 2k of the w-wide
                        // render. Plane pixel (k=3, j=1) reads columns 6 and 7 of rows 2 and 3.
                        int index = j * w * 2 + k * 2;

                        // Each horizontal pair is blended first, then the two results, so four
                        // source pixels become one.
                        int a = PngCodec.blendPremultiplied(planeBuf[index], planeBuf[index + 1]);
                        int b = PngCodec.blendPremultiplied(planeBuf[index + w], planeBuf[index + w + 1]);

                        layers[i][j * planeW + k] = PngCodec.blendPremultiplied(a, b);
                    }
            }

            // Release the temporary road archive.
            ResourceManager.release(offset, 3);
        } catch (Exception e) {}

        // Assigned after the try, so thresholds and startX are set even when loading threw and the
        // exception was discarded.
        thresholds = scales;
        startX = lead;
    }

    /**
     * Builds another rival that shares this one's tuning reference, plane arrays and thresholds,
     * with lead as its startX. Its position and segment fields stay at their defaults until reset
     * is called.
     */
    public final RoadRacer copy(int lead) {
        RoadRacer origin = new RoadRacer(lead);

        // Share preloaded state.
        origin.setTuning(tuning);
        // The arrays are shared rather than copied, so changing a plane in one rival changes it in
        // every copy.
        origin.layers   = layers;
        origin.widths  = widths;
        origin.thresholds = thresholds;

        return origin;
    }

    /**
     * Advance the rival by one tick.
     */
    public final void update(Car prev, PlayerCar player) {
        // Drive while racing.
        if (status == 2 ||
            status == 3) {
            // Base cruise speed, nudged by the gap to the player.
            int delta = player.distance + startX - distance;
            // The gap between the rival and the player's distance plus startX is clamped to ±5461
            // before scaling.
            if (delta > 5461)  delta = 5461;
            if (delta < -5461) delta = -5461;
            // delta >> 10 counts steps of 1024, and each step adds baseStep/32. With baseStep 320,
            // a gap of 5461 gives 5 steps and cruise 370. Negative gaps round down, so -5461 gives
            // -6 steps and cruise 260.
            int cruise = baseStep + (delta >> 10) * baseStep / 32;

            // Dial the wheel toward the target lane.
            Car head = prev;
            // The wheel target comes from laneGap: steerAngle is kept between laneGap*48 and
            // laneGap*64.
            int laneGap = targetX - lane;

            // turnDir 1 raises steerAngle and 2 lowers it in the steering code below. For laneGap
            // 10 the rival steers up while steerAngle is below 480, down from 640, and holds in
            // between. For laneGap -10 it steers up at -640 or less and down above -480.
            if (steerAngle <= laneGap << 6 && steerAngle < laneGap * 48)
                turnDir = 1;
            else if (steerAngle >= laneGap << 6 && steerAngle > laneGap * 48)
                turnDir = 2;
            else
                turnDir = 0;

            // Plan the next lane change ahead of the curve.
            if (segEnd - distance < 2048 && !segmentLoaded)
            {
                // The index wraps to 0 after the last segment, so the route loops.
                RouteSegment upcoming = RouteSegment.getSegment((segIndex + 1) % RouteSegment.getSegmentCount());
                // A bend with curvature above 5120 sets a random target on the positive side, 0 to
                // 661 for non-negative randoms; one below -5120 sets a target on the negative
                // side. pendingPull keeps the curvature so the drift logic can start before the
                // bend arrives.
                if (upcoming.curvature > 5120)
                {
                    targetX = PngCodec.nextRandom() % 662;
                    pendingPull = upcoming.curvature;
                }
                else if (upcoming.curvature < -5120)
                {
                    targetX = -(PngCodec.nextRandom() % 662);
                    pendingPull = upcoming.curvature;
                }
                else
                {
                    // Milder bends move the target only one time in four, to -662..661, and clear
                    // pendingPull so no drift is planned.
                    if (PngCodec.nextRandom() % 4 == 0)
                        targetX = PngCodec.nextRandom() % 1324 - 662;
                    pendingPull = 0;
                }
                // Blocks replanning until the segment walk below clears the flag on entering a new
                // segment.
                segmentLoaded = true;
            }

            // Steer around cars ahead.
            if (head != null && head.distance - distance < 2048 && head.lateral < lateral)
            {
                // Reacts only to a car within 2048 ahead with lower lateral. If its lane is within
                // 298 of targetX, the target jumps 596 away on the side targetX already lies; if
                // that passes ±662, the target goes 298 to the other side. Example: head.lane
                // -200, targetX -300 gives -796, so the target becomes 98.
                int dx = head.lane - targetX;
                if (dx > 0 && dx < 298)
                {
                    targetX = head.lane - 596;
                    if (targetX < -662) targetX = head.lane + 298;
                }
                else if (dx < 0 && dx > -298)
                {
                    targetX = head.lane + 596;
                    if (targetX > 662) targetX = head.lane - 298;
                }
            }

            // Block the player when they close in from behind.
            Car tail = player;
            if (tail != null)
            {
                int gap = distance - tail.distance;
                // Blocking needs the rival up to 2048 ahead of the player, the player with higher
                // lateral, and this rival's lateral above half of baseStep.
                if (gap > 0 && gap < 2048 && tail.lateral > lateral && lateral > baseStep >> 1)
                {
                    // wasPassing limits the one-in-four roll to once per approach; it clears as
                    // soon as these conditions lapse.
                    if (!wasPassing && PngCodec.nextRandom() % 4 == 0)
                    {
                        targetX = tail.lane;
                        wasPassing = true;
                    }
                }
                else
                {
                    wasPassing = false;
                }
            }

            // Time the drift so the pull lands with the bend.
            if ((turnSpeed < pendingPull && pendingPull > 0 && swingDir != 1) ||
                (-turnSpeed > pendingPull && pendingPull < 0 && swingDir != 2))
            {
                // True while the planned bend pulls harder than the current turnSpeed in its own
                // direction. The drift starts on the seventh consecutive such tick; once it stops
                // holding, steerCount counts back down, so a drift begun at count 7 ends seven
                // ticks later.
                if (!drifting)
                {
                    steerCount++;
                    if (steerCount > 6)
                    {
                        // A negative pull sets swingDir 1 and a positive one 2. steerAngle jumps
                        // to the current segment's curvature.
                        swingDir     = pendingPull < 0 ? 1
                                                         : 2;
                        drifting = true;
                        steerAngle = RouteSegment.getSegment(segIndex).curvature;
                    }
                }
            }
            else
            {
                if (drifting)
                {
                    steerCount--;
                    if (steerCount <= 0)
                    {
                        // Ending the drift clears cooldown and moves any pending bonusAccum into
                        // bonusCarry.
                        swingDir      = 0;
                        drifting = false;
                        cooldown   = 0;
                        bonusCarry  += bonusAccum;
                        bonusAccum   = 0;
                    }
                }
                else
                {
                    steerCount = 0;
                }
            }

            // Cash in drift bonuses once they clear the threshold.
            if (bonusCarry >= (1 << 20) * bonusTarget)
            {
                // Whole units of 1<<20 become boostLevel and boostLeft, and the remainder stays
                // banked. bonusCarry 2.5*2^20 with bonusTarget 2 gives boostLevel 2, boostLeft
                // 2^21 and leaves 2^19. The caps below keep totals at 3145728, which is 3 << 20,
                // matching the three boost levels.
                boostLevel = bonusCarry / (1 << 20);
                boostLeft  = boostLevel * (1 << 20);
                bonusCarry -= boostLeft;
                bonusTarget = (PngCodec.nextRandom() % 3) + 1;
            }

            // Resolve the ramp under the camera.
            RouteSegment ramp = RouteSegment.getSegment(segIndex);

            // Physics sample a point nearPlane*2 ahead of distance, so segments are advanced and
            // heights read there, not at the car itself.
            int aheadPos = distance + (Session.nearPlane << 1);

            // Advance past any segments we have cleared.
            while (aheadPos > segEnd)
            {
                // Each crossed segment adds width << 10 to heightBase, extends segEnd by the next
                // length, and re-enables lane planning. A drift also turns by two thirds of the
                // change in curvature.
                int prevCurv = ramp.curvature;
                segIndex = (segIndex + 1) % RouteSegment.getSegmentCount();
                heightBase += ramp.width << 10;
                ramp    = RouteSegment.getSegment(segIndex);
                segEnd += ramp.length;
                segmentLoaded  = false;

                // Carry curve change into the drift.
                if (drifting)
                    steerAngle += (ramp.curvature - prevCurv << 1) / 3;
            }

            // Height of the road under the look-ahead point.
            int offset = aheadPos - (segEnd - ramp.length);
            // Road height is heightBase plus width*((8192 - sin(p)) >> 3) >> 1, with p =
            // offset*4096/length growing from 0 at the segment start to 4096 at its end.
            int y = heightBase + (ramp.width * (8192 - PngCodec.sin(offset * 4096 / ramp.length) >> 3) >> 1);

            // Add gravity to vertical velocity.
            vertVel -= 6144;
            // vertVel loses 6144 each tick and moves peakHeight. When the road is higher, the car
            // lands on it and takes the road's rise this tick as its new vertVel, so a crest
            // launches it.
            peakHeight += vertVel;
            if (y > peakHeight)
            {
                peakHeight = y;
                vertVel = y - prevHeight;
            }
            // oy is the road's height change this tick; it is subtracted from speed below, so
            // climbs slow the car.
            int oy = y - prevHeight;
            prevHeight = y;

            // Choose the target throttle for the current gear.
            accel = level == 0
                          ? 0
                          : gearSpeeds[level - 1];

            // Catch up on the first lap while slower than the player.
            if (distance < RouteSegment.getTotalLength() && lateral < Session.player.lateral)
            {
                // On the first lap, while behind the player's lateral, accel rises by 2/5 and
                // cruise by 1/8; accel 500 becomes 700.
                accel     += accel * 2 / 5;
                cruise += cruise >> 3;
            }

            // Apply boost while it lasts.
            if (slipping)
            {
                accel += accel / 2;
                // slipping ends once the gear level reaches tuning[3] - 1.
                if (level >= tuning[3] - 1) slipping = false;
            }

            // Ramp toward the current target speed.
            switch (phase)
            {
            case 0:
                speed = 0;
                break;

            case 1:
                // Below rpm 682, launch speed is accel*(rpm+341)/1024: about a third at rpm 0 and
                // two thirds at 341.
                speed = rpm < 682 ? accel * (rpm + 341) / 1024 : accel;
                break;

            case 2:
                speed = maxSpeed;
                break;
            }

            // Fight the grade change.
            speed -= oy >> 8;

            // Drag grows with the square of speed against the cruise speed.
            int drag = this.lateral >> 10;
            // drag = (lateral>>10)² * top gear speed / (cruise>>10)², so it equals the top gear
            // speed when lateral matches cruise; lateral 2048 with cruise 4096 gives a quarter of
            // it.
            drag *= drag;
            drag *= gearSpeeds[tuning[3] - 1];
            int turnCap = cruise >> 10;
            turnCap *= turnCap;
            drag /= turnCap;

            // Below cruise, a positive speed keeps at least accel/4 of net push; above cruise, an
            // extra accel/4 of drag is added.
            if (this.lateral < cruise)
            {
                // Keep some push while below cruise.
                if (speed > 0 && speed - drag < accel >> 2)
                    drag = speed - (accel >> 2);
            }
            else if (this.lateral > cruise)
            {
                // Scrub speed when we are carrying too much.
                drag += accel >> 2;
            }

            // Steer slower at higher speed.
            turnSpeed = (this.lateral > cruise >> 2)
                         ? cruise * 7 / this.lateral << 10
                         : cruise * 7 / (cruise >> 2) << 10;

            // Halve speed when airborne.
            if (y < peakHeight) speed /= 2;

            // Apply any cached boost.
            if (boostLeft > 0)
            {
                // Boost multiplies speed by 1.25, about 1.33 and 1.5 for levels 1 to 3.
                if (boostLevel == 1)
                    speed += speed << 8 >> 10;
                else if (boostLevel == 2)
                    speed += speed * 341 >> 10;
                else if (boostLevel == 3)
                    speed += speed << 9 >> 10;
            }

            if (drifting)
            {
                // Swing the body toward the drift side.
                if (swingDir == 2)
                {
                    // While drifting, swing moves by swingStep toward ±swingLimits[0] and stops
                    // there.
                    if (swing < swingLimits[0])
                        swing += swingStep;
                }
                else if (swingDir == 1)
                {
                    if (swing > -swingLimits[0])
                        swing -= swingStep;
                }

                // Scrub speed harder while drifting.
                speed = (speed << 10) / (this.drag + ((steerAngle < 0 ? -steerAngle : steerAngle) >> 4));

                // The line above divides by the inherited drag field, not the local drag, plus a
                // sixteenth of |steerAngle|. Here 31/32 of the net push is added to lateral.
                lateral += (31 * (speed - drag)) >> 5;

                // Steer and bank drift bonus while grounded.
                if (y >= peakHeight)
                {
                    switch (turnDir)
                    {
                    case 1:
                        steerAngle += turnSpeed >> 5;
                        break;

                    case 2:
                        steerAngle -= turnSpeed >> 5;
                        break;

                    case 0:
                        break;
                    }

                    // Bonus accrues only above half of cruise. During cooldown it adds 192/1024 of
                    // the excess per tick to bonusAccum, otherwise 96/1024 straight to bonusCarry.
                    // Both are capped so banked bonus plus boostLeft stays within 3145728.
                    if (this.lateral > cruise / 2)
                    {
                        if (cooldown > 0)
                        {
                            bonusAccum += (this.lateral - cruise / 2) * 384 / 2 >> 10;
                            if (bonusAccum + bonusCarry + boostLeft > 3145728)
                                bonusAccum = 3145728 - boostLeft - bonusCarry;
                        }
                        else
                        {
                            bonusCarry += (this.lateral - cruise / 2) * 96 >> 10;
                            if (bonusCarry + boostLeft > 3145728)
                                bonusCarry = 3145728 - boostLeft;
                        }
                    }
                }
            }
            else
            {
                // The same 31/32 integration as in the drift branch, using the local drag.
                lateral += (31 * (speed - drag)) >> 5;

                // Steering and swing change only once lateral exceeds cruise/256 and the car is on
                // the ground.
                if (this.lateral > cruise >> 8 && y >= peakHeight)
                {
                    // Outside a drift, swing aims at twice turnSpeed.
                    int maxSwing = turnSpeed << 1;

                    switch (turnDir)
                    {
                    case 0:
                        swingDir = 0;

                        // Ease the steering back to center.
                        if (steerAngle > 0)
                        {
                            // Centring brings steerAngle back by a quarter of turnSpeed per tick
                            // and stops at 0 without overshoot.
                            steerAngle -= turnSpeed >> 2;
                            if (steerAngle < 0) steerAngle = 0;
                        }
                        else if (steerAngle < 0)
                        {
                            steerAngle += turnSpeed >> 2;
                            if (steerAngle > 0) steerAngle = 0;
                        }

                        // Return the rear track toward neutral.
                        if (swing > 0)
                        {
                            swing -= swingStep;
                            if (swing < 0) swing = 0;
                        }
                        else if (swing < 0)
                        {
                            swing += swingStep;
                            if (swing > 0) swing = 0;
                        }
                        break;

                    case 1:
                        // steerAngle approaches +turnSpeed in steps of an eighth and is clamped
                        // there; turnSpeed 800 steps 100 per tick.
                        swingDir = 2;

                        // Walk toward the full steer angle.
                        if (steerAngle < turnSpeed)
                            steerAngle += turnSpeed >> 3;
                        if (steerAngle > turnSpeed)
                            steerAngle = turnSpeed;

                        // Ease into the slide track.
                        if (swing < maxSwing)
                        {
                            // swing moves by swingStep toward maxSwing from either side and is
                            // clamped on arrival.
                            swing += swingStep;
                            if (swing > maxSwing) swing = maxSwing;
                        }
                        else if (swing > maxSwing)
                        {
                            swing -= swingStep;
                            if (swing < maxSwing) swing = maxSwing;
                        }
                        break;

                    case 2:
                        // Mirrors turnDir 1: steerAngle heads to -turnSpeed and swing to
                        // -maxSwing.
                        swingDir = 1;

                        // Mirror the left slide.
                        if (steerAngle > -turnSpeed)
                            steerAngle -= turnSpeed >> 3;
                        if (steerAngle < -turnSpeed)
                            steerAngle = -turnSpeed;

                        // Hold the rear track against the yaw.
                        if (swing > -maxSwing)
                        {
                            swing -= swingStep;
                            if (swing < -maxSwing) swing = -maxSwing;
                        }
                        else if (swing < -maxSwing)
                        {
                            swing += swingStep;
                            if (swing > -maxSwing) swing = -maxSwing;
                        }
                        break;
                    }
                }
            }

            // Clamp speed to non-negative.
            if (this.lateral < 0) this.lateral = 0;

            // Shift gears when the band crosses the gate.
            if (level > 0)
                rpm = (this.lateral << 10) / gearLimits[level - 1];
            else
                rpm = (this.lateral << 10) / gearLimits[0];

            // rpm is lateral as a fraction of the current gear's limit in 1024ths. The rival
            // shifts up above 896 (7/8) until gear tuning[3], and down below 597, but never below
            // gear 1.
            if (rpm > 896 && level < tuning[3])
                level++;

            if (level > 1 && rpm < 597)
                level--;

            // Distance advances by 31*lateral/32768 per tick; lateral 65536 moves 62.
            int dx = 31 * this.lateral >> 15;
            distance += dx;
            // The lane is pushed by the segment's curvature and by steerAngle, each scaled by
            // (8192 - sin(dx/4)) >> 10, then shifted by bumpOffset.
            lane -= ramp.curvature * (8192 - PngCodec.sin(dx << 11 >> 13)) >> 10;
            lane += steerAngle * (8192 - PngCodec.sin(dx << 11 >> 13)) >> 10;
            lane += bumpOffset;

            // Step the bump flinch toward neutral.
            if (bumpOffset > 0)
            {
                // bumpOffset decays by 8 toward 0 each tick, so a shoulder hit's ±32 pushes the
                // lane for four ticks.
                bumpOffset -= 8;
                if (bumpOffset < 0) bumpOffset = 0;
            }
            else if (bumpOffset < 0)
            {
                bumpOffset += 8;
                if (bumpOffset > 0) bumpOffset = 0;
            }

            // Clamp against the right shoulder.
            if (lane > 960)
            {
                // Reaching +960 pins the lane and cancels steering toward the wall. It also sets a
                // push of -32 back and removes a third of lateral. Drift and slip end, and
                // bonusAccum is banked.
                if (steerAngle > 0) steerAngle = 0;
                bumpOffset   = -32;
                lane = 960;
                this.lateral -= this.lateral / 3;
                drifting   = false;
                slipping = false;
                cooldown     = 0;
                bonusCarry  += bonusAccum;
                bonusAccum   = 0;
            }

            // Clamp against the left shoulder.
            if (lane < -960)
            {
                // Mirror of the right shoulder, with a push of +32.
                if (steerAngle < 0) steerAngle = 0;
                bumpOffset   = 32;
                lane = -960;
                this.lateral -= this.lateral / 3;
                drifting   = false;
                slipping = false;
                cooldown     = 0;
                bonusCarry  += bonusAccum;
                bonusAccum   = 0;
            }
        }
        else if (status == 1)
        {
            // Rev in place before the start.
            switch (phase)
            {
            // Before the start, phases 0 and 2 reload accel and speed from tuning[4] and
            // tuning[5], while phase 1 grows accel by 1/16 per tick. Each phase adds speed to rpm,
            // which is then clamped to 0..1024.
            case 0:
                accel = tuning[4];
                speed = tuning[5];
                rpm += speed;
                break;

            case 1:
                speed = accel;
                accel += accel / 16;
                rpm += speed;
                break;

            case 2:
                accel = tuning[4];
                speed = tuning[5];
                rpm += speed;
                break;
            }

            if (rpm > 1024) rpm = 1024;
            if (rpm < 0) rpm = 0;
        }

        // Tick the boost meter.
        if (boostLeft > 0)
        {
            // Higher levels drain faster: level 1 lasts 162 ticks, and levels 2 and 3 about 194.
            // When boostLeft empties, cooldown becomes boostLevel*1000/31 ticks: 32, 64 or 96.
            if (boostLevel == 1)
                boostLeft -= 6501;
            else if (boostLevel == 2)
                boostLeft -= 10835;
            else if (boostLevel == 3)
                boostLeft -= 16252;

            if (boostLeft <= 0)
            {
                boostLeft = 0;
                cooldown     = boostLevel * 1000 / 31;
                boostLevel       = 0;
            }
        }

        // Pay out the bonus once the cooldown expires.
        if (cooldown > 0)
        {
            // When cooldown reaches zero, bonusAccum moves into bonusCarry, where it counts toward
            // the next boost.
            cooldown--;
            if (cooldown == 0)
            {
                bonusCarry  += bonusAccum;
                bonusAccum   = 0;
            }
        }

        // Runs on every tick in every status, after this class's own updates.
        frames++;
        super.move();
    }

    /**
     * Draw the rival as a scaled sprite relative to the player.
     */
    public final void draw(Graphics gfx, int playerPos, int playerLane) {
        // myZ is the rival's distance ahead of the player, modulo the route length. Rivals at or
        // inside the near plane, or 4096 or more ahead, are not drawn.
        int myZ = (distance - playerPos) %
            RouteSegment.getTotalLength();
        if (myZ <= Session.nearPlane || myZ >= 4096)
            return;

        // Walks from the route start to the segment holding playerPos + nearPlane, so pitch can be
        // taken from that segment's height curve.
        int segIdx = 0;
        RouteSegment ramp = RouteSegment.getSegment(segIdx);

        int aheadPos = 0;
        int ramp2 = aheadPos + ramp.length;
        int dz = 0;
        int remaining = Session.nearPlane;

        while (remaining + playerPos > ramp2)
        {
            aheadPos += ramp.length;
            ramp = RouteSegment.getSegment(segIdx = (segIdx + 1) %
                RouteSegment.getSegmentCount());
            ramp2 = aheadPos + ramp.length;
        }

        int pitch      = ramp.width *
            (8192 - PngCodec.sin(4096 * (remaining + playerPos - aheadPos) / ramp.length) >> 3) >> 11;

        int offset = 0;
        int dw      = 0;
        // Then walks on to the rival's segment. For each crossed segment it adds lateral offset
        // from curvature and the running slope dz, grows dz, and sums widths into dw for height.
        while (myZ + playerPos > ramp2)
        {
            int gap = (ramp2 - remaining) - playerPos;
            offset   += ramp.curvature * (8192 - PngCodec.sin(gap << 11 >> 13)) >> 13;
            offset   += gap * dz >> 10;

            dz  += (PngCodec.cos(gap << 11 >> 13) >> 3) *
                ramp.curvature << 1 >> 13;

            remaining  = ramp2 - playerPos;
            dw     += ramp.width;

            aheadPos += ramp.length;
            ramp = RouteSegment.getSegment(segIdx = (segIdx + 1) %
                RouteSegment.getSegmentCount());
            ramp2 = aheadPos + ramp.length;
        }

        // remaining becomes the rival's depth past the last boundary crossed, or past the near
        // plane if none was crossed, for the final partial-segment offset.
        remaining = myZ - remaining;
        offset += ramp.curvature * (8192 - PngCodec.sin(remaining << 11 >> 13)) >> 13;
        offset += remaining * dz >> 10;

        // Screen y of the road under the rival, counted from Session.horizon.
        int y = Session.horizon -
            ((ramp.width *
                (8192 - PngCodec.sin(4096 * (myZ + playerPos - aheadPos) / ramp.length)) >> 14) - pitch + dw);

        // Scale the sprite with range.
        int offset2 = y * 80 / myZ;
        // Perspective divide by myZ with a factor of 80: scale is 1024*80/myZ, so myZ 1024 gives
        // 80.
        int scale    = 81920 / myZ;

        // Horizontal position centred at 120, half of the 240-pixel width used by the clipping
        // below.
        int screenX = 120 + (offset + lane + playerLane) * 80 / myZ;
        // Screen baseline, lifted while airborne.
        int screen2 = 205
                        - ((peakHeight -
                            prevHeight) * 80 / (myZ << 3) >> 10)
                        + offset2;

        // Pick the sprite plane from the viewing angle.
        int myX = offset + lane + playerLane;
        // dx is the straight-line range to the rival. myZ/range in 1024ths indexes sineIndex, and
        // the result is clamped to ±1024 and signed by the rival's side of the player.
        int dx = PngCodec.isqrt(myX * myX + myZ * myZ);
        int um;
        if (myX < 0)
        {
            um = -PngCodec.sineIndex[(myZ << 10) / dx];
            if (um < -1024) um = -1024;
        }
        else
        {
            um = PngCodec.sineIndex[(myZ << 10) / dx];
            if (um > 1024) um = 1024;
        }
        // Swing shifts the angle by up to 1365 at swingLimits[0], so a swinging car can show a
        // different plane.
        um -= swing * 1365 / swingLimits[0];
        // A negative result draws the sprite mirrored left to right.
        boolean flipX = um < 0;
        int umabs = flipX ? -um : um;
        int mul = 0;
        // Scans thresholds from the last entry down and takes the first index whose threshold
        // exceeds umabs. umabs 200 picks plane 2, 500 picks 1, 1500 picks 0, and 2048 or more
        // stays at 0.
        for (int s0 = thresholds.length; s0-- > 0;)
        {
            if (umabs < thresholds[s0])
            {
                mul = s0;
                break;
            }
        }

        // Let the freshly chosen plane settle.
        if (cachedIndex != mul)
        {
            // A new plane is taken only once the hold has run out; otherwise the previous one is
            // reused, so planes change at most once per 16 draw calls.
            if (cacheTimer > 0)
                mul = cachedIndex;
            else
            {
                cacheTimer = 16;
                cachedIndex = mul;
            }
        }
        if (cacheTimer > 0)
            cacheTimer--;

        // Size the sprite to its perspective distance.
        int w    = layers[0].length / widths[0];
        // w is plane 0's height and w2 its on-screen height; w2 lifts the blit so screen2 marks
        // the sprite's bottom.
        int w2   = ((w << 8) / widths[0]) * scale >> 10;

        int b3   = widths[mul];
        int b4   = layers[mul].length / widths[mul];
        // Drawn width is scale/4, and height keeps the plane's aspect: at scale 80, a 20x10 plane
        // becomes 20 by 10.
        int dx3  = scale << 8 >> 10;
        int dy2  = (b4 << 8) / b3 * scale >> 10;
        // Skips sprites wholly off the 240x320 screen or scaled to nothing, which also keeps the
        // divisions by dx3 and dy2 below nonzero.
        if (screen2 < 0 ||
            screen2 - dy2 > 320 ||
            screenX - dx3 / 2 > 240 ||
            screenX + dx3 / 2 < 0 ||
            dy2 == 0 ||
            dx3 == 0)
            return;

        // Clip to the screen.
        int v5 = 0, v6 = 0, v7 = 0, v8 = 0;
        // v5 counts columns clipped where the read starts and v8 the visible width. Mirrored rows
        // read forward, so the left clip comes first; normal rows read backward, so the right clip
        // does.
        if (flipX)
        {
            // Clip the left edge first for a forward read.
            if (screenX - dx3 / 2 < 0) v5 = -(screenX - dx3 / 2);
            v8 = dx3 - v5;
            if (screenX + dx3 / 2 > 240) v8 -= screenX + dx3 / 2 - 240;
        }
        else
        {
            if (screenX + dx3 / 2 > 240) v5 = screenX + dx3 / 2 - 240;
            v8 = dx3 - v5;
            if (screenX - dx3 / 2 < 0) v8 += screenX - dx3 / 2;
        }

        // Trim the top clip height.
        if (screen2 - dy2 < 0) v7 = -(screen2 - dy2);
        // v7 counts rows clipped above the screen; v6 is the visible rows after also cutting below
        // 320.
        v6 = dy2 - v7;
        if (screen2 > 320) v6 -= screen2 - 320;

        // The visible block is packed into pixelBuffer with stride v8, so it has to fit.
        if (v8 * v6 > MainCanvas.pixelBuffer.length) return;

        int dst = 0;
        int k;

        // Step through the cached plane in 10-bit fixed point.
        k = (b3 << 10) / (dx3);
        // k and k2 are source steps per screen pixel in 10-bit fixed point; a 20-wide plane drawn
        // 40 wide gives k 512, half a source pixel.
        int k2 = (b4 << 10) / (dy2);
        // Starting offsets skip the clipped rows and columns.
        int ay = v7 * k2, ax0 = v5 * k;

        int[] cacheData = layers[mul];
        if (flipX)
        {
            for (int y0 = v6; y0-- > 0;)
            {
                // ay & ~1023 keeps only the whole source row, still in 1024ths, so times b3 it is
                // the row start; base >> 10 then gives the array index.
                int base = (ay & ~1023) * b3 + ax0;
                ay += k2;

                for (int x0 = 0; x0 < v8; x0++)
                {
                    MainCanvas.pixelBuffer[dst++] = layers[mul][base >> 10];
                    base += k;
                }
            }
        }
        else
        {
            for (int y0 = v6; y0-- > 0;)
            {
                // Non-mirrored rows start at the last visible column and step backward.
                int base = (ay & ~1023) * b3 + ax0 + (v8 - 1) * k;
                ay += k2;

                for (int x0 = 0; x0 < v8; x0++)
                {
                    MainCanvas.pixelBuffer[dst++] = cacheData[base >> 10];
                    base -= k;
                }
            }
        }

        // Opens the clip to the full 240x320 screen before blitting.
        gfx.setClip(0, 0, 240, 320);

        // x adds the columns clipped on the left in both cases: v5 when mirrored, dx3 - v5 - v8
        // otherwise. y is lifted by w2 and moved down past the clipped top rows.
        MainCanvas.drawRGB(gfx, MainCanvas.pixelBuffer, 0, v8,
            screenX - dx3 / 2 + (flipX ? v5 : dx3 - v5 - v8), screen2 - w2 +
                v7, v8, v6);

    }

    /**
     * Stores the new status; update's racing branch runs for 2 and 3 and its revving branch for 1.
     */
    public final void setState(int state)
    {
        status = state;

        if (status == 2)
        {
            // Race start: first gear under throttle.
            this.phase = 1;
            // Racing begins in first gear under throttle, with maxSpeed from tuning[2].
            level  = 1;
            maxSpeed  = tuning[2];
        }
    }
}

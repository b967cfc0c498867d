/*
 * Holds one stretch of a looping track and, through static state, the ordered list of all segments
 * with their summed length. Segments are registered with addSegment, which also creates the shared
 * spriteCache and pixelCache. addOp then records per-segment draw operations that point into those
 * caches, and loadResources fills the cached entries with decoded image pixels or triangle-strip
 * vertex lists. draw renders a segment's cached strips between a near and a far screen edge.
 * buildMap traces the whole route into a small alpha minimap and fills the path points that
 * getMapPoint later reads, and reset releases segment images and clears the static state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RouteSegment
        implements GameConstants, TrackConstants {
    public final int length;
    public final int curvature;
    public final int width;
    /**
     * Mixed list: Billboard objects from addObject and {header, data} int arrays from
     * addTriangles, where header is {resolved id, x, y, type}; callers of getObjects must test
     * each element's type.
     */
    private Vector drawables;
    /**
     * Each op is {typeTable index, position, cache index}; draw uses the low two bits of position
     * as the side.
     */
    private Vector drawOps;
    /**
     * -1 means the segment has no image; loadResources and reset only request or release ids other
     * than -1.
     */
    private int imageId = -1;
    public boolean needsRedraw;
    public int stage;
    /**
     * Set by setImage to 205 plus the given offset; stays -1 until then.
     */
    public int imageY = -1;
    public int primaryColor;
    public int secondaryColor;
    /**
     * Entries are int[2][]: row 0 is {resource id, width, height}, row 1 the ARGB pixels; size and
     * pixels stay unset until loadResources.
     */
    private static Vector spriteCache;
    /**
     * Entries are int[3][]: row 0 is {resource id, strip count}, rows 1 and 2 are vertex strips of
     * four ints per vertex, filled by loadResources.
     */
    private static Vector pixelCache;

    /**
     * Two passes, each requesting every id, flushing so the data becomes readable, then decoding
     * and releasing. An exception abandons the rest of its pass without reporting, leaving the
     * entries not yet reached unfilled, and the vertex pass still runs after a failed image pass.
     */
    public static void loadResources() {
        try {
            ResourceManager.flush();
            int idx = spriteCache.size();

            while (idx-- > 0) {
                int[][] entry = (int[][]) spriteCache.elementAt(idx);
                ResourceManager.request(entry[0][0], 1);
            }

            idx = segments.size();

            // Segment images are requested in the same batch, so they are loaded by the same flush
            // as the sprites.
            while (idx-- > 0) {
                RouteSegment segment;
                if ((segment = (RouteSegment) segments.elementAt(idx)).imageId != -1) {
                    ResourceManager.request(segment.imageId, 2);
                }
            }

            ResourceManager.flush();
            idx = spriteCache.size();

            while (idx-- > 0) {
                int[][] entry = (int[][]) spriteCache.elementAt(idx);
                Image image;
                // Width and height go into the header row so the pixel array's stride is kept with
                // it.
                entry[0][1] = (image = Image.createImage(
                        ResourceManager.getData(entry[0][0]), 0, ResourceManager.getData(entry[0][0]).length)).getWidth();
                entry[0][2] = image.getHeight();
                // Example: a 16x8 image gives a 128-int array filled row by row with stride 16.
                entry[1] = new int[entry[0][1] * entry[0][2]];
                image.getRGB(entry[1], 0, entry[0][1], 0, 0, entry[0][1], entry[0][2]);
                ResourceManager.release(entry[0][0], 3);
            }
        } catch (Exception ex) {
        }

        try {
            ResourceManager.flush();
            int idx = pixelCache.size();

            while (idx-- > 0) {
                int[][] entry = (int[][]) pixelCache.elementAt(idx);
                ResourceManager.request(entry[0][0], 1);
            }

            ResourceManager.flush();
            idx = pixelCache.size();

            while (idx-- > 0) {
                int[][] entry = (int[][]) pixelCache.elementAt(idx);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceManager.getData(entry[0][0])));
                // Stream layout: strip count, then for each strip its vertex count followed by
                // four ints per vertex.
                entry[0][1] = in.readInt();

                for (int part = 0; part < entry[0][1]; part++) {
                    // Vertex count times four, since each vertex is colour, edge flag, x and y.
                    entry[part + 1] = new int[in.readInt() << 2];

                    for (int k = 0; k < entry[part + 1].length; k++) {
                        entry[part + 1][k] = in.readInt();
                    }
                }

                ResourceManager.release(entry[0][0], 3);
                in.close();
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Both colours start at the same default until setColors is called; drawables and ops start
     * empty and needsRedraw false.
     */
    public RouteSegment(int len, int curvature, int width) {
        this.length = len;
        this.curvature = curvature;
        this.width = width;
        this.drawables = new Vector();
        this.drawOps = new Vector();
        this.needsRedraw = false;
        this.secondaryColor = -12421888;
        this.primaryColor = -12421888;
    }

    public final void setColors(int primary, int secondary) {
        this.primaryColor = primary;
        this.secondaryColor = secondary;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    private static int totalLength = 0;
    private static Vector segments = null;

    /**
     * Must follow at least one addSegment, because segments is read before being nulled. The next
     * addSegment recreates all shared vectors.
     */
    public static void reset() {
        pathPoints = null;
        spriteCache = null;
        pixelCache = null;
        int idx = segments.size();

        while (idx-- > 0) {
            RouteSegment segment;
            if ((segment = (RouteSegment) segments.elementAt(idx)).imageId != -1) {
                ResourceManager.release(segment.imageId, 2);
            }
        }

        segments = null;
        totalLength = 0;
    }

    /**
     * The first call after start or reset creates all three shared vectors, so addOp can only be
     * used once some segment has been added. Each call also advances the loading progress counter.
     */
    public static void addSegment(RouteSegment segment) {
        MainCanvas.loadStep++;
        if (segments == null) {
            segments = new Vector();
            spriteCache = new Vector();
            pixelCache = new Vector();
        }

        totalLength += segment.length;
        segments.addElement(segment);
    }

    public static int getTotalLength() {
        return totalLength;
    }

    public static int getSegmentCount() {
        return segments.size();
    }

    public static RouteSegment getSegment(int n) {
        return (RouteSegment) segments.elementAt(n);
    }

    public final void addObject(Billboard billboard) {
        this.drawables.addElement(billboard);
    }

    /**
     * Column 0 picks the cache: 0 means a decoded image in spriteCache, anything else a vertex
     * shape in pixelCache. Column 1 is the resource id; only these two columns are read here.
     */
    private static int[][] typeTable = {{1, 85}, {1, 86}, {0, 87, 512, 128, 1},
            {0, 88, 128, 64, 1}, {0, 90, 512, 0, 1}, {0, 89, 256, 128, 2},
            {0, 92, 512, 0, 1}, {0, 93, 512, 0, 2}, {0, 94, 128, 0, 1},
            {0, 95, 512, 0, 1}, {0, 91, 512, 128, 1}, {1, 96}, {1, 97}};

    /**
     * Ops with the same resource id share one cache entry, found by a linear search from the end.
     * Example: two segments each calling addOp(5, ...) reuse one spriteCache entry for id 89.
     * Types 0 and 4 also mark the segment needsRedraw.
     */
    public final void addOp(int typeIdx, int position) {
        Vector ops = this.drawOps;
        int[] op = new int[]{typeIdx, position, 0};
        int[] type;
        int cacheIdx;
        // 查找资源在缓存中的下标，没有则登记一个新条目
        if ((type = typeTable[typeIdx])[0] == 0) {
            int resId = type[1];
            int idx = spriteCache.size();

            while (true) {
                if (idx-- <= 0) {
                    int[][] entry = new int[2][];
                    entry[0] = new int[]{resId, 0, 0};
                    spriteCache.addElement(entry);
                    cacheIdx = spriteCache.size() - 1;
                    break;
                }
                if (((int[][]) spriteCache.elementAt(idx))[0][0] == resId) {
                    cacheIdx = idx;
                    break;
                }
            }
        } else {
            int resId = type[1];
            int idx = pixelCache.size();

            while (true) {
                if (idx-- <= 0) {
                    int[][] entry = new int[3][];
                    entry[0] = new int[]{resId, 0};
                    pixelCache.addElement(entry);
                    cacheIdx = pixelCache.size() - 1;
                    break;
                }
                if (((int[][]) pixelCache.elementAt(idx))[0][0] == resId) {
                    cacheIdx = idx;
                    break;
                }
            }
        }

        op[2] = cacheIdx;
        ops.addElement(op);
        if (typeIdx == 4 || typeIdx == 0) {
            this.needsRedraw = true;
        }
    }

    public final void addTriangles(int type, Sprite sprite, int x, int y) {
        int resId = Sprite.resolveId(type);
        int[] header = new int[]{resId, x, y, type};
        int[] data = sprite.getData();
        int[][] entry = new int[][]{header, data};
        this.drawables.addElement(entry);
    }

    public final void setImage(int imageId, int y) {
        this.imageId = imageId;
        this.imageY = 205 + y;
    }

    /**
     * Returns null when no image id was set.
     */
    public final Image getImage() {
        return this.imageId != -1 ? ResourceManager.getImage(this.imageId) : null;
    }

    public final Vector getObjects() {
        return this.drawables;
    }

    /**
     * x,y with scale tx describe the near edge and x2,y2 with scale ty the far edge; vertex
     * offsets are in 1/1024 units of those scales. Only ops whose type uses pixelCache draw
     * triangles.
     */
    public final void draw(Graphics g, int x, int y, int x2, int y2, int tx, int ty, boolean oddStrip,
                           boolean drawExtraZone, boolean segmentEdge) {
        int baseX = x;
        int baseX2 = x2;

        for (int opIdx = 0; opIdx < this.drawOps.size(); opIdx++) {
            int[] op = (int[]) this.drawOps.elementAt(opIdx);
            // Side 1 shifts the shape left and mirrors it, side 2 shifts it right, 0 and 3 leave
            // it centred.
            int side = op[1] & 3;
            int[] type = typeTable[op[0]];
            if (type[0] != 0) {
                int[][] shape = (int[][]) pixelCache.elementAt(op[2]);
                int offset = 0;
                if (side == 1) {
                    offset = -1280;
                } else if (side == 2) {
                    offset = 1280;
                }

                // Example: side 1 with tx 512 moves x by -1280*512>>10 = -640. x keeps this
                // shifted value for later ops and the edge bar.
                x = baseX + (offset * tx >> 10);
                int shiftedX2 = baseX2 + (offset * ty >> 10);
                int curX = 0;
                int curY = 0;
                int prevX = 0;
                int prevY = 0;
                int curNear = 0;
                int prevNear = 0;
                // A shape with one strip uses it; with two, oddStrip chooses between them.
                int[] vertices = shape[0][1] == 1 ? shape[1] : oddStrip ? shape[1] : shape[2];
                int mirrored = side == 1 ? 1 : 0;
                int pos = 0;

                // 每个顶点依次为: 颜色, 所属边, x, y
                while (pos < vertices.length) {
                    // The last three vertices form a rolling window, so each new vertex closes a
                    // triangle with the two before it, as in a triangle strip.
                    int prevPrevX = prevX;
                    prevX = curX;
                    int prevPrevY = prevY;
                    prevY = curY;
                    int prevPrevNear = prevNear;
                    prevNear = curNear;
                    int color = vertices[pos++];
                    // Edge flag 0 places the vertex relative to the near edge at scale tx; other
                    // values use the shifted far edge at scale ty. Mirroring negates only the x
                    // offset.
                    if (vertices[pos++] == 0) {
                        if (mirrored != 0) {
                            curX = x - (vertices[pos++] * tx >> 10);
                        } else {
                            curX = x + (vertices[pos++] * tx >> 10);
                        }

                        curY = y + (vertices[pos++] * tx >> 10);
                        curNear = 1;
                    } else {
                        if (mirrored != 0) {
                            curX = shiftedX2 - (vertices[pos++] * ty >> 10);
                        } else {
                            curX = shiftedX2 + (vertices[pos++] * ty >> 10);
                        }

                        curY = y2 + (vertices[pos++] * ty >> 10);
                        curNear = 0;
                    }

                    // Skips the first two vertices (pos reaches 12 only after the third) and any
                    // triangle with a repeated point.
                    if (curX == prevX && curY == prevY || prevPrevX == prevX && prevPrevY == prevY || pos < 12) {
                        continue;
                    }

                    g.setColor(color);
                    g.fillTriangle(curX, curY, prevX, prevY, prevPrevX, prevPrevY);
                    // When two near-edge vertices share a row, the area between them from the top
                    // of the screen down to that row is filled in the same colour.
                    if (drawExtraZone && curNear != 0) {
                        if (prevNear != 0 && prevY == curY) {
                            if (curX < prevX) {
                                g.fillRect(curX, 0, prevX - curX, curY);
                            } else {
                                g.fillRect(prevX, 0, curX - prevX, curY);
                            }
                        }

                        if (prevPrevNear != 0 && prevPrevY == curY) {
                            if (curX < prevPrevX) {
                                g.fillRect(curX, 0, prevPrevX - curX, curY);
                            } else {
                                g.fillRect(prevPrevX, 0, curX - prevPrevX, curY);
                            }
                        }
                    }

                    g.setClip(0, 0, 240, 320);
                }
            }

            // Edge marker for type 0 ops: two posts and a crossbar. Example: tx 8 gives barWidth
            // 10, posts at x-20 and x+10, each 10 wide and 8 high, joined by a 40-wide bar 4 high.
            if (op[0] == 0 && segmentEdge) {
                int barWidth = 5 * tx / 4;
                g.setColor(8421504);
                g.fillRect(x - (barWidth << 1), y - tx, barWidth, tx);
                g.fillRect(x + barWidth, y - tx, barWidth, tx);
                g.fillRect(x - (barWidth << 1), y - tx, barWidth << 2, tx / 2);
            }
        }
    }

    private static int minX = 0;
    private static int minY = 0;
    private static int maxX = 0;
    private static int maxY = 0;
    /**
     * Filled by buildMap with x,y pairs sampled every 512 units of track distance; getMapPoint
     * reads it.
     */
    private static int[] pathPoints = null;
    private static int[] mapPoint = new int[2];
    private static int mapWidth;
    private static int mapHeight;

    /**
     * Must run after all segments are added; it overwrites the bounds, map size and pathPoints,
     * and uses MainCanvas.pixelBuffer as scratch, which must hold at least 4*width*height ints.
     */
    public static Image buildMap(int zedRotation) {
        int distance = 0;
        pathPoints = new int[(totalLength / 512 << 1)];
        int posX = 1024;
        int posY = 1024;
        maxX = Integer.MIN_VALUE;
        minX = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        int pathIdx = 0;
        RouteSegment seg;
        int segEnd = (seg = (RouteSegment) segments.firstElement()).length;
        int segStart = 0;
        int segIdx = 0;
        int angle = zedRotation - 2048;
        // 沿赛道每 512 距离记录一个坐标点
        while (distance < totalLength) {
            pathPoints[pathIdx++] = posX;
            pathPoints[pathIdx++] = posY;
            // Within a segment the heading grows linearly with distance: curvature<<11>>10 doubles
            // the curvature. Example: curvature 64 at 4096 into the segment gives 128*4096>>3 =
            // 65536, /8192 = 8.
            int heading = angle + ((seg.curvature << 11 >> 10) * (distance - segStart) >> 3)
                    / 8192;
            // Java uses only the low five bits of an int shift count, so >>1027 acts as >>3 and
            // each step adds sin*512/8 (cos for y).
            posX += PngCodec.sin(heading) << 9 >> 1027;
            posY += PngCodec.cos(heading) << 9 >> 1027;
            if (posX < minX) {
                minX = posX;
            }

            if (posX > maxX) {
                maxX = posX;
            }

            if (posY < minY) {
                minY = posY;
            }

            if (posY > maxY) {
                maxY = posY;
            }

            // Once the sample passes the segment end, that segment's full turn is folded into
            // angle and the next segment, wrapping to the first, becomes current; several short
            // segments can be passed in one step.
            for (distance += 512; distance > segEnd; segEnd = segStart + seg.length) {
                if (seg.curvature != 0) {
                    angle += ((seg.curvature << 11 >> 10) * seg.length >> 3)
                            / 8192;
                }

                segStart += seg.length;
                seg = getSegment(segIdx = (segIdx + 1) % segments.size());
            }
        }

        // A 1024 margin on every side keeps the stroke and start marker inside the image.
        maxX += 1024;
        minX -= 1024;
        maxY += 1024;
        minY -= 1024;
        // Spans use >>11 while points below use >>10, so drawn coordinates come out at twice the
        // map size, matching the double-resolution buffer. Example: spanX 40 and spanY 20 give
        // mapWidth 84, mapHeight 42.
        int spanX = maxX - minX >> 11;
        int spanY = maxY - minY >> 11;
        if (spanX > spanY) {
            mapWidth = 84;
            mapHeight = 84 * spanY / spanX;
        } else {
            mapHeight = 84;
            mapWidth = 84 * spanX / spanY;
        }

        // The 12 extra pixels hold a border, which at half resolution matches the offset of 6 in
        // getMapPoint.
        int width = mapWidth + 12;
        int height = mapHeight + 12;
        int[] buffer = MainCanvas.pixelBuffer;

        // 先以两倍分辨率绘制，最后再缩小
        int clearIdx = width * height << 2;
        while (clearIdx-- > 0) {
            buffer[clearIdx] = 0;
        }

        // 3x3 white brush whose alpha falls away from the centre: computed for one quadrant and
        // mirrored, it gives 255 at the centre, 128 at the four edges and 0 at the corners.
        // Example: x=1,y=0 gives 255-1*255/2 = 128.
        int[] p = new int[9];

        int pIdx;
        int pVal;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                pIdx = y * 3 + x;
                if ((pVal = 255
                        - ((1 - x) * (1 - x) + (1 - y) * (1 - y)) * 255 / 2) > 255) {
                    pVal = 255;
                }

                if (pVal > 192) {
                    pVal = 255;
                }

                pVal = pVal << 24 | 16777215;
                p[pIdx] = pVal;
                p[pIdx + (1 - x << 1)] = pVal;
                p[pIdx + (2 - (y << 1)) * 3] = pVal;
                p[pIdx + (2 - (y << 1)) * 3 + (1 - x << 1)] = pVal;
            }
        }

        // Points are walked from the last back to the first, one pixel step at a time towards each
        // next point.
        int endY = (pathPoints[--pathIdx] - minY >> 10) * mapHeight / spanY + 12;
        int curX = (pathPoints[--pathIdx] - minX >> 10) * mapWidth / spanX + 12;
        int curY = endY;

        while (pathIdx > 0) {
            int targetY = (pathPoints[--pathIdx] - minY >> 10) * mapHeight / spanY + 12;
            int targetX = (pathPoints[--pathIdx] - minX >> 10) * mapWidth / spanX + 12;

            // Steps diagonally when |dX| equals |dY|, otherwise one pixel along the larger axis,
            // so the stroke is 8-connected.
            while (curY != targetY || curX != targetX) {
                int dX = targetX - curX;
                int dY = targetY - curY;
                if ((dX < 0 ? -dX : dX) == (dY < 0 ? -dY : dY)) {
                    if (dX < 0) {
                        --curX;
                    } else if (dX > 0) {
                        ++curX;
                    }

                    if (dY < 0) {
                        --curY;
                    } else if (dY > 0) {
                        ++curY;
                    }
                } else if (dX < 0) {
                    if (-dX > (dY < 0 ? -dY : dY)) {
                        --curX;
                    } else {
                        if (dY < 0) {
                            --curY;
                        } else {
                            ++curY;
                        }
                    }
                } else if (dX > (dY < 0 ? -dY : dY)) {
                    ++curX;
                } else {
                    if (dY < 0) {
                        --curY;
                    } else {
                        ++curY;
                    }
                }

                // The brush is combined with bitwise OR, so overlapping stamps never clear alpha
                // bits already set.
                for (int row = 0; row < 3; row++) {
                    int dst = (curY + row - 1) * (width << 1) + (curX - 1);

                    for (int col = 0; col < 3; col++) {
                        buffer[dst++] |= p[row * 3 + col];
                    }
                }
            }
        }

        // 起点处按出发方向画出标记
        int startY = (pathPoints[1] - minY >> 10) * mapHeight / spanY + 12;
        int startX = (pathPoints[0] - minX >> 10) * mapWidth / spanX + 12;
        int startAngle;
        // The marker runs across the starting heading: the path moves by (sin, cos) while the
        // stamps are offset by (-cos, sin) and (cos, -sin), three each way.
        int sinStep = PngCodec.sin(startAngle = zedRotation - 2048) * 11 >> 13;
        int cosStep = PngCodec.cos(startAngle) * 11 >> 13;

        for (int step = 1; step < 4; step++) {
            int dRow = sinStep * step >> 3;
            int dCol = cosStep * step >> 3;

            for (int row = 0; row < 3; row++) {
                int dst = ((startY + dRow + row - 1) * width << 1) + (startX
                        - dCol - 1);

                for (int col = 0; col < 3; col++) {
                    buffer[dst++] |= p[row * 3 + col];
                }
            }

            for (int row = 0; row < 3; row++) {
                int dst = ((startY - dRow + row - 1) * width << 1) + (startX
                        + dCol - 1);

                for (int col = 0; col < 3; col++) {
                    buffer[dst++] |= p[row * 3 + col];
                }
            }
        }

        // Downsamples in place: each output alpha is the mean of a 2x2 source block, thresholded
        // at 64 to fully opaque or clear. In-place writing works because each destination index
        // never exceeds its source index.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int dst = row * width + col;
                int src = ((row << 1) * width << 1) + (col << 1);
                buffer[dst] = ((buffer[src] >>> 24) + (buffer[src + 1] >>> 24) + (buffer[src + (width << 1)] >>> 24)
                        + (buffer[src + 1 + (width << 1)] >>> 24) >> 2 < 64 ? 0 : 255) << 24 | 16777215;
            }
        }

        // Shadow pass: each pixel masked to its alpha with RGB 0x404040 is composited one pixel
        // right and down. Iterating backwards reads every source before it can be overwritten.
        int shadowIdx = width * height;

        while (shadowIdx-- > 0) {
            buffer[shadowIdx + (width + 1)] = PngCodec.compositeArgb(buffer[shadowIdx + (width + 1)],
                    buffer[shadowIdx] & ~0xbfbfbf);
        }

        // The first width*height entries now hold the finished ARGB image.
        return Image.createRGBImage(buffer, width, height, true);
    }

    /**
     * Requires buildMap first. Spans here use >>10, twice the buildMap divisor, so the point lands
     * at single resolution inside the 6-pixel border. Example: totalLength 51200 and distance
     * 52224 pick pathPoints[4] and [5]. The same array is returned and overwritten on every call.
     */
    public static int[] getMapPoint(int distance) {
        int spanX = maxX - minX >> 10;
        int spanY = maxY - minY >> 10;
        int idx = (distance % totalLength / 512 << 1) + 1;
        mapPoint[0] = (pathPoints[idx - 1] - minX >> 10) * mapWidth / spanX + 6;
        mapPoint[1] = (pathPoints[idx] - minY >> 10) * mapHeight / spanY + 6;
        return mapPoint;
    }

    /**
     * 距离超过总长一半，优先带算进度加减一个总长。
     */
    public static int wrapDistance(int distA, int distB) {
        // Result is distB minus distA along the loop, taking the shorter way round. Example:
        // totalLength 10000, distA 9500, distB 500 gives diff 9000, more than half, so 1000;
        // swapped, diff -9000 gives -1000.
        int diff;
        if ((diff = distA % totalLength - distB % totalLength) > 0) {
            if (diff > totalLength >> 1) {
                return totalLength - diff;
            }

            return -diff;
        }

        // -totalLength >> 1 negates before shifting, giving minus half the length.
        if (diff < -totalLength >> 1) {
            return -diff - totalLength;
        }

        return -diff;
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Scrollable menu content view. */
public final class MenuView implements Screen {

    // Layout mode: 0 list, 1 scrolling text, 2 image/text sections,
    // 3 vertically centred list, 4 info box, 5 options, 6 dialog with list.
    private final int mode;

    // Item labels rendered by the view.
    private Vector items;

    // Command identifiers associated with each item.
    private Vector itemIds;

    // Per-item flags controlling selectability and emphasis.
    private Vector itemStates;

    // Currently selected item index.
    private int selected;

    // Optional heading text.
    private String title;

    // Left footer text.
    private String leftFooter;

    // Right footer text.
    private String rightFooter;

    // Centred footer text.
    private String middleFooter;

    // Width of the title text for layout calculations.
    private int titleWidth;

    // Wrapped paragraph lines for text screens.
    private Vector textLines;

    // Vertical scroll offset inside the content area.
    private int scroll;

    // Pending directional scroll adjustment.
    private int scrollDir;

    // Mixed image/text entries for the image/text mode.
    private Vector entries;

    // Aggregate content height for scrolling.
    private int totalHeight;

    // Per-option arrays of selectable labels.
    private Vector optionSets;

    // Per-option current selection arrays.
    private Vector optionIndices;

    // Labels displayed above each option.
    private Vector optionLabels;

    // Currently highlighted option row.
    private int optionSel;

    // Cached alpha channels of the row highlight edges.
    private static int[] edgeLeftPixels;
    private static int edgeLeftWidth;
    private static int[] edgeMidPixels;
    private static int edgeMidWidth;
    private static int[] edgeRightPixels;
    private static int edgeRightWidth;

    // Painted dimensions.
    public static int padding; // inset of the footer texts
    private static int frameInset; // side margin for titled panels
    private static int headerHeight; // height of the top header strip
    private static int rowHeight; // height of each menu row

    // Animation clock state.
    private static int elapsedMs;
    private static long startTime;

    // Translucent gray background tiles.
    private static Image tileFirst; // 240x16 tile
    private static Image tileSecond; // 240x16 tile alt

    // Phase of the animated row highlight.
    private int offsetY;

    // Particle system constants and data.
    private static final int FLAKE_COUNT = 32;

    private static int[][] particles;

    /** Loads the alpha-faded edge tiles and computes their dimensions. */
    public static void loadEdgeTiles() {
        // Exceptions are discarded, so a failure part way through leaves the later tiles and
        // dimensions at their previous values.
        try {
            ResourceManager.request(786439, 2);
            ResourceManager.flush();

            // Cache the left edge tile.
            Image leftImage;
            // Each array is sized width * height and read with a scan length equal to the width,
            // so the tile is copied line by line with no gaps.
            edgeLeftPixels = new int[(edgeLeftWidth = (leftImage = ResourceManager.getImage(17)).getWidth()) * leftImage.getHeight()];
            leftImage.getRGB(edgeLeftPixels, 0, edgeLeftWidth, 0, 0, edgeLeftWidth, leftImage.getHeight());
            for (int i = edgeLeftPixels.length; i-- > 0; ) {
                // Keep only the alpha byte. The tile's colour is dropped, and the tile serves as a
                // shape mask for the highlight in drawRow.
                edgeLeftPixels[i] &= 0xFF000000;
            }

            // The image is released right after copying, because drawRow uses only the cached
            // pixels.
            ResourceManager.release(17, 3);

            // Cache the mid edge tile.
            Image midImage;
            edgeMidPixels = new int[(edgeMidWidth = (midImage = ResourceManager.getImage(18)).getWidth()) * midImage.getHeight()];
            midImage.getRGB(edgeMidPixels, 0, edgeMidWidth, 0, 0, edgeMidWidth, midImage.getHeight());
            for (int i = edgeMidPixels.length; i-- > 0; ) {
                edgeMidPixels[i] &= 0xFF000000;
            }

            ResourceManager.release(18, 3);

            // Cache the right edge tile.
            Image rightImage;
            edgeRightPixels = new int[(edgeRightWidth = (rightImage = ResourceManager.getImage(19)).getWidth()) * rightImage.getHeight()];
            rightImage.getRGB(edgeRightPixels, 0, edgeRightWidth, 0, 0, edgeRightWidth, rightImage.getHeight());
            for (int i = edgeRightPixels.length; i-- > 0; ) {
                edgeRightPixels[i] &= 0xFF000000;
            }

            ResourceManager.release(19, 3);

            // Cache layout dimensions.
            rowHeight = ResourceManager.getImage(15).getHeight();
            // The header image plus 4 px of spacing is where titles and list content begin.
            headerHeight = ResourceManager.getImage(7).getHeight() + 4;
            // Centres the plain font in the 22 px footer band. A font size of 12 gives (22 - 12) /
            // 2 = 5.
            padding = (22 - BitmapFont.plainFont.size) / 2;
        } catch (Exception e) {
        }
    }

    /** Loads the generated background tiles and frame image. */
    public static void loadBackground() {
        try {
            // Fill a 240x16 area of the pixel buffer for the first tile.
            int[] pixels = MainCanvas.pixelBuffer;
            // 3840 = 240 * 16, one tile's pixels at the start of the shared buffer, so the buffer
            // must be at least that long.
            for (int i = 3840; i-- > 0; ) {
                pixels[i] = 0xD086868A; // translucent gray
            }
            // createRGBImage copies the array, so the buffer can be refilled for the second tile.
            // The 0xD0 alpha is kept because processAlpha is true.
            tileFirst = Image.createRGBImage(pixels, 240, 16, true);

            // Fill the same area for the second, darker tile.
            for (int i = 3840; i-- > 0; ) {
                pixels[i] = 0xD066666A; // translucent dark gray
            }
            tileSecond = Image.createRGBImage(pixels, 240, 16, true);

            // Store the inset of the bordered frame image.
            ResourceManager.request(1769501, 2);
            ResourceManager.flush();
            // Half the width of the title-bar left cap. drawDialog uses it as the inset on both
            // sides of the title text.
            frameInset = ResourceManager.getImage(32).getWidth() / 2;
        } catch (Exception e) {
        }
    }

    /** Releases the generated background tiles. */
    public static void releaseBackground() {
        try {
            tileFirst = null;

            ResourceManager.release(1769501, 3);
            ResourceManager.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Creates a menu view.
     * 
     * @param title optional heading text; may be {@code null}
     * @param mode  layout mode
     */
    public MenuView(String title, int mode) {
        this.mode = mode;
        items = new Vector();
        itemIds = new Vector();
        itemStates = new Vector();
        selected = 0;
        this.title = title;

        // Measure the title width with spacing included.
        if (title != null) {
            // titleWidth is measured only here. setTitle changes the drawn text but not the bar
            // length that drawTitle derives from this width.
            titleWidth = BitmapFont.plainFont.stringWidth(title) + 4;
        }

        scroll = 0;
        scrollDir = 0;
        // entries exists only in mode 2 and the option vectors only in mode 5. addImage, addText,
        // addSpacer, startRow and addOption need the matching mode.
        if (this.mode == 2)
            entries = new Vector();
        if (this.mode == 5) {
            optionSets = new Vector();
            optionIndices = new Vector();
            optionLabels = new Vector();
        }
        optionSel = 0;
    }

    /**
     * Adds a selectable menu item.
     * 
     * @param text item label
     * @param id   command identifier of the item
     */
    public final void addItem(String text, int id) {
        items.addElement(text);
        itemIds.addElement(new Integer(id));
        // State {0, -1}: enabled, drawn with the plain font.
        itemStates.addElement(new int[] { 0, -1 });
    }

    /**
     * Adds a row drawn with the bold font.
     * 
     * @param text text to render
     */
    public final void addLabel(String text) {
        items.addElement(text);
        // Label rows stay enabled, so navigation can land on them. They all share id 6, and the id
        // lookups search from the end, so they find the last such row.
        itemIds.addElement(new Integer(6));
        // State {0, 1}: enabled, drawn with the bold font.
        itemStates.addElement(new int[] { 0, 1 });
    }

    /**
     * Wraps text into lines within {@code maxWidth} pixels using the
     * game's line and word separators.
     * 
     * @param text  text to wrap
     * @param out   output vector that receives wrapped lines
     * @param width maximum line width in pixels
     * @param font  font used to measure line width
     */
    public static void wrapLines(String text, Vector out, int width, BitmapFont font) {
        int len = text.length();
        // `fill` is the accumulated current line; `word` is the current
        // word.
        String fill = "", word = "";
        int fillW = 0, wordW = 0;
        // The fit test always adds one space width, even when fill is empty, so a lone word fits
        // only if wordW + spW <= width. Example: width 210, fill 150, space 4. A 50 px word joins
        // the line (204), while a 60 px word (214) pushes fill out as its own line.
        int spW = font.stringWidth(" ");
        for (int i = 0; i < len; i++) {
            char ch;
            // Line break (CR, LF, CRLF or '|').
            if ((ch = text.charAt(i)) == '\r' || ch == '\n' || ch == '|') {
                // CRLF is consumed as one break so it does not add an extra empty line. On
                // overflow, fill and word become two separate lines, and fill may be empty there.
                if (text.charAt(i) == '\r' && i + 1 < len && text.charAt(i + 1) == '\n')
                    i++;
                if (fillW + wordW + spW > width) {
                    out.addElement(fill);
                    out.addElement(word);
                } else if (fill.length() == 0) {
                    out.addElement(word);
                } else {
                    out.addElement(new StringBuffer().append(fill).append(" ").append(word).toString());
                }
                fill = "";
                fillW = 0;
                word = "";
                wordW = 0;
                continue;
            }
            // A space after '«' or before '»' does not break the word.
            if (ch == ' ' && (i == 0 || text.charAt(i - 1) != '\u00ab') && i < len - 1 && text.charAt(i + 1) != '\u00bb') {
                // Word break: check whether the accumulated word still
                // fits.
                if (fillW + wordW + spW > width) {
                    out.addElement(fill);
                    fill = word;
                    fillW = wordW;
                } else if (fill.length() == 0) {
                    fill = word;
                    fillW = wordW;
                } else {
                    fill = new StringBuffer().append(fill).append(" ").append(word).toString();
                    fillW += wordW + spW;
                }
                word = "";
                wordW = 0;
            } else {
                // A space that is not a break (next to a guillemet, or the last character) is
                // appended to the word and counted in its width. Words are never split, so a word
                // wider than width gets a line of its own.
                word = new StringBuffer().append(word).append(ch).toString();
                wordW = font.stringWidth(word);
            }
        }
        // Flush the final word at end of string.
        if (fillW + wordW + spW > width) {
            out.addElement(fill);
            if (wordW > 0)
                out.addElement(word);
        } else {
            if (wordW > 0 && fill.length() != 0) {
                fill = new StringBuffer().append(fill).append(" ").append(word).toString();
            } else {
                fill = new StringBuffer().append(fill).append(word).toString();
            }
            // This branch is always taken when the last line fits, so empty text still yields one
            // empty line.
            out.addElement(fill);
        }
    }

    /**
     * Wraps and adds a paragraph to the text lines.
     * 
     * @param text text to wrap and store
     */
    public final void addLine(String text) {
        if (textLines == null)
            textLines = new Vector();
        // Lines are wrapped at 210 px in titleFont, and repeated calls append paragraphs. Modes 1,
        // 4 and 6 read textLines and need at least one call. Mode 6 uses the first line as its
        // dialog title.
        wrapLines(text, textLines, 210, BitmapFont.titleFont);
    }

    /**
     * Sets the right side footer text.
     * 
     * @param text right-footer text
     */
    public final void setRightFooter(String text) {
        rightFooter = text;
    }

    /**
     * Sets the left side footer text.
     * 
     * @param text left-footer text
     */
    public final void setLeftFooter(String text) {
        leftFooter = text;
    }

    /**
     * Sets the centred footer text.
     * 
     * @param text middle-footer text
     */
    public final void setMiddleFooter(String text) {
        middleFooter = text;
    }

    /**
     * Sets the optional heading text.
     * 
     * @param text heading text; may be {@code null}
     */
    public final void setTitle(String text) {
        title = text;
    }

    /** Handles keyboard navigation and option adjustment. */
    public final void handleKey(int key) {
        switch (key) {
            case 384:
                // Option mode: step the focused option backwards.
                if (mode == 5) {
                    int[] index = (int[]) optionIndices.elementAt(optionSel);
                    String[] choices = (String[]) optionSets.elementAt(optionSel);
                    // Adding the length before the modulo keeps the index non-negative. With 3
                    // choices, index 0 steps to 2. A set with no choices would divide by zero.
                    index[0] = (index[0] - 1 + choices.length) % choices.length;
                    // Reset the animation timer.
                    resetTimer();
                    return;
                }
                break;

            case 385:
                // Option mode: step the focused option forwards.
                if (mode == 5) {
                    int[] index = (int[]) optionIndices.elementAt(optionSel);
                    String[] choices = (String[]) optionSets.elementAt(optionSel);
                    // The last choice wraps to 0.
                    index[0] = (index[0] + 1) % choices.length;
                    // Reset the animation timer.
                    resetTimer();
                    return;
                }
                break;

            case 386:
                if (mode != 0 && mode != 3 && mode != 6) {
                    // Option mode: move to the previous adjustable option row.
                    if (mode == 5) {
                        do {
                            // Rows with one choice or none are skipped. At least one option must
                            // have two or more choices, or this loop never ends.
                            optionSel = (optionSel + optionSets.size() - 1)
                                    % optionSets.size();
                        } while (((String[]) optionSets.elementAt(optionSel)).length <= 1);
                        return;
                    }
                    // In the scrolling modes the key only records a direction. paint applies it
                    // and then clears it.
                    scrollDir = 1;
                    return;
                }
                // List modes: move to the previous enabled item.
                do {
                    // Disabled items (state[0] == -1) are skipped. The list needs at least one
                    // enabled item, and an empty list divides by zero.
                    selected = (selected + items.size() - 1)
                            % items.size();
                } while (((int[]) itemStates.elementAt(selected))[0] == -1);
                Cleanup.playSound(10, false);
                return;

            case 387:
                if (mode != 0 && mode != 3 && mode != 6) {
                    // Option mode: move to the next adjustable option row.
                    if (mode == 5) {
                        do {
                            optionSel = (optionSel + 1) % optionSets.size();
                        } while (((String[]) optionSets.elementAt(optionSel)).length <= 1);
                        return;
                    }
                    scrollDir = 2;
                    return;
                }
                // List modes: move to the next enabled item.
                do {
                    selected = (selected + 1) % items.size();
                } while (((int[]) itemStates.elementAt(selected))[0] == -1);
                Cleanup.playSound(10, false);
                return;

            case 388:
                // Option mode: step the focused option forwards.
                if (mode == 5) {
                    // Same forward step as the case above, but it leaves through the break instead
                    // of returning.
                    int[] index = (int[]) optionIndices.elementAt(optionSel);
                    String[] choices = (String[]) optionSets.elementAt(optionSel);
                    index[0] = (index[0] + 1) % choices.length;
                    resetTimer();
                }
                break;

            case 640:
                return;

            case 641:
                return;

            case 642:
            case 643:
            case 4096:
                // In the text and section modes these keys cancel any pending scroll. List modes
                // ignore them.
                if (mode != 0 && mode != 3 && mode != 6) {
                    scrollDir = 0;
                    return;
                }
                break;

            case 1154:
                // These keys set the direction in every mode, but only modes 1 and 2 ever read
                // scrollDir.
                scrollDir = 1;
                return;

            case 1155:
                scrollDir = 2;
                return;

            default:
                break;
        }
    }

    /** Returns the identifier of the current selection. */
    public final int getSelectedId() {
        // Needs at least one item.
        return ((Integer) itemIds.elementAt(selected)).intValue();
    }

    /** Moves the selection to the item matching {@code id}. */
    public final void selectId(int id) {
        // The search runs from the end, so with duplicate ids the last match wins. An unknown id
        // leaves the selection unchanged.
        for (int i = itemIds.size(); i-- > 0;) {
            if (((Integer) itemIds.elementAt(i)).intValue() == id) {
                selected = i;
                return;
            }
        }
    }

    /** Disables an item by command identifier. */
    public final void disableItem(int id, boolean enabled) {
        // Disabling does not move the selection, so a disabled item can stay selected until the
        // next navigation key.
        for (int i = itemIds.size(); i-- > 0;) {
            if (((Integer) itemIds.elementAt(i)).intValue() == id) {
                ((int[]) itemStates.elementAt(i))[0] = -1;
                return;
            }
        }
    }

    /** Replaces the label of an item identified by command id. */
    public final void setItemText(int id, String label) {
        for (int i = itemIds.size(); i-- > 0;) {
            if (((Integer) itemIds.elementAt(i)).intValue() == id) {
                items.setElementAt(label, i);
                return;
            }
        }
    }

    /** Draws one bordered menu row. */
    private void drawRow(Graphics g, int y, boolean focused, int[] state) {
        // Select the focused or normal strip set.
        Image left = ResourceManager
                .getImage(focused ? 11 : 14);
        Image mid = ResourceManager.getImage(
                focused ? 12 : 15);
        Image right = ResourceManager
                .getImage(focused ? 13 : 16);

        // Replace the strip set with the disabled variants when
        // `state[0] == -1`.
        if (state[0] == -1) {
            // The disabled strips replace both the focused and normal sets. A disabled row that is
            // still focused also gets the highlight overlay.
            left = ResourceManager.getImage(29);
            mid = ResourceManager.getImage(30);
            right = ResourceManager.getImage(31);
        }

        // Start at x = 10 and draw the left segment.
        int x = 10;
        // Anchor 20 is TOP | LEFT.
        g.drawImage(left, x, y, 20);
        // Since x = 10 + left width, capX works out to 230 - right width, so the row spans
        // 10..230. Example: with 8 px caps, mid tiles cover 18..222 and the right cap 222..230.
        x += left.getWidth();

        // Remember where the right cap starts.
        int capX = x + 220 - right.getWidth() - left.getWidth();

        // Tile the middle segment across the row.
        g.setClip(x, 0, capX - x, 320);
        for (; x < capX; x += mid.getWidth()) {
            g.drawImage(mid, x, y, 20);
        }

        // Reset the clip and draw the right cap.
        g.setClip(0, 0, 240, 320);
        g.drawImage(right, capX, y, 20);

        // If focused, draw the animated highlight over the row.
        if (focused) {
            // The highlight is built in the shared pixel buffer. The buffer must hold 220 *
            // rowHeight ints, and its previous contents are overwritten.
            int[] dst = MainCanvas.pixelBuffer;
            int p = 0;
            int inPosL = 0;
            int inPosM = 0;
            int inPosR = 0;
            // Left, middle and right widths add up to 220, the scan length used for dst and for
            // drawing, so every output line matches the 220 px row.
            int midW = 220 - edgeLeftWidth - edgeRightWidth;
            // Each focused paint moves the starting phase back by 20, so a given phase shows up 10
            // px further right. The band slides right 10 px per paint call, not per unit of time.
            int offsetY = this.offsetY -= 20;
            for (int k = 0; k < rowHeight; k++) {
                // Each line starts one phase unit lower than the line above, which shifts the band
                // half a pixel per line and makes it lean diagonally.
                int phase = offsetY--;
                int i = edgeLeftWidth;
                while (i-- > 0) {
                    int r = phase += 2;
                    // Sawtooth alpha. The phase grows by 2 per pixel, so in every 1024 phase units
                    // the first 256 give even alphas 0..254 over 128 pixels and the other 768 give
                    // 0. The result is a 128 px ramp followed by 384 px with no highlight. The
                    // mask on 0x300 behaves the same for negative phase.
                    r = (r & 0x300) == 0 ? (r & 0xFE) : 0;
                    // Tile alpha and ramp alpha are combined with a bitwise AND of their alpha
                    // bytes, not multiplied, so only bits set in both survive. The colour is
                    // always 0x550000.
                    dst[p++] = 0x550000 | (edgeLeftPixels[inPosL++] & 0xFF000000) & (r << 24);
                }
                i = midW;
                while (i-- > 0) {
                    int r = phase += 2;

                    r = (r & 0x300) == 0 ? (r & 0xFE) : 0;

                    // The mid tile is sampled only from its first column. inPosM does not advance
                    // within a line, so that column's alpha is stretched across midW pixels.
                    dst[p++] = 0x550000 | (edgeMidPixels[inPosM] & 0xFF000000) & (r << 24);
                }
                // Move down one whole mid-tile line per row. The left and right tiles advance per
                // pixel instead, so all three tiles need at least rowHeight lines.
                inPosM += edgeMidWidth;
                i = edgeRightWidth;
                while (i-- > 0) {
                    int r = phase += 2;

                    r = (r & 0x300) == 0 ? (r & 0xFE) : 0;
                    dst[p++] = 0x550000 | (edgeRightPixels[inPosR++] & 0xFF000000) & (r << 24);
                }
            }
            MainCanvas.drawRGB(g, dst, 0, 220, 10, y, 220, rowHeight);
        }
    }

    /** Draws the standard background and outer frame. */
    public static void drawBackground(Graphics g) {
        drawFrameBars(g, true);
    }

    /**
     * Draws the 240x320 frame background; when {@code topBar} is set and the
     * banner is enabled, draws the banner image below the header.
     */
    public static void drawFrameBars(Graphics g, boolean topBar) {
        g.setClip(0, 0, 240, 320);

        // Draw the header strip.
        Image header;
        g.drawImage((header = ResourceManager.getImage(7)), 0, 0, 20);

        Image banner;

        // The banner is drawn only when it is enabled and topBar is set. Otherwise a flat fill is
        // used.
        if ((banner = ResourceManager.isBannerEnabled() && topBar ? (ResourceManager.getImage(44)) : null) != null) {
            g.drawImage(banner, 0, header.getHeight(), 20);
        } else {
            // Use plain background between the header and footer.
            g.setColor(0xD8D8E0);
            // The fill stops at 298, the top of the 22 px footer band.
            g.fillRect(0, header.getHeight(),
                    240, 320 - 22 - header.getHeight());
        }

        // Draw the footer band and its highlight lines.
        g.setColor(0x550000);
        // The band covers 298..320, with 1 px lines at 298, 299 and 300 over its top.
        g.fillRect(0, 298, 240, 22);
        g.setColor(0x4D0D00);
        g.fillRect(0, 298, 240, 1);
        g.setColor(0xDABCBC);
        g.fillRect(0, 299, 240, 1);
        g.setColor(0xBE1F00);
        g.fillRect(0, 300, 240, 1);
    }

    /** Fills a region with the 240x16 tile image. */
    public static void fillTiles(Graphics g, int x, int y, int w, int h, boolean first) {
        // Clamp the tiles to the current graphics clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // Intersect the requested rectangle with the current clip and make the result the clip.
        // Tiles are drawn at x = 0 at full width, so only the clip bounds them horizontally. The
        // clip stays set for the caller.
        if (clipX > x) {
            w -= clipX - x;
            x = clipX;
        }
        if (clipY > y) {
            h -= clipY - y;
            y = clipY;
        }
        if (clipX + g.getClipWidth() < x + w) {
            w -= x + w - (clipX + g.getClipWidth());
        }
        if (clipY + g.getClipHeight() < y + h) {
            h -= y + h - (clipY + g.getClipHeight());
        }
        g.setClip(x, y, w, h);

        int endY = y + h;
        // When first is false, the darker tile is used.
        Image tile = first ? tileFirst : tileSecond;

        // Tile the 16px fill strip vertically to span the requested area.
        for (; y < endY; y += 16) {
            g.drawImage(tile, 0, y, 20);
        }
    }

    /** Draws the standard title bar at the specified positions. */
    public static int drawTitleBar(Graphics g, int x, int y, int w) {
        // Load the title-bar segments.
        Image left = ResourceManager.getImage(32);
        Image mid = ResourceManager.getImage(33);
        Image right = ResourceManager.getImage(34);
        // The clip keeps the tiled middle within x..x+w and stays set on return.
        g.setClip(x, 0, w, 320);
        g.drawImage(left, x, y, 20);

        // Tile the middle part of the title bar.
        int pos = x + left.getWidth();
        int end = w + x;
        for (; pos < end; pos += mid
                .getWidth()) {
            g.drawImage(mid, pos, y, 20);
        }

        // Draw the right cap, then tile the shadow strip below the bar.
        g.drawImage(right, end - right.getWidth(), y, 20);
        int shadowY = y + mid.getHeight();
        Image shadow = ResourceManager.getImage(35);
        // Shadow tiles start at x rounded down to a multiple of the shadow width, so the pattern
        // lines up with the screen grid whatever x is.
        for (int shadowX = x - x % shadow.getWidth(); shadowX < end; shadowX += shadow.getWidth()) {
            g.drawImage(shadow, shadowX, shadowY, 20);
        }
        // This is the same value getTitleBarHeight returns.
        return mid.getHeight();
    }

    /**
     * Draws centered title text; text too wide for the area scrolls back
     * and forth.
     * 
     * @param x              horizontal start position
     * @param y              vertical start position
     * @param availableWidth available width in pixels
     */
    public static void drawCenteredText(Graphics g, String text, int x, int y, int availableWidth) {
        drawScrollingText(g, text, x, y, availableWidth, BitmapFont.plainFont);
    }

    private static void drawScrollingText(Graphics g, String text, int x, int y, int availableWidth, BitmapFont font) {
        int textWidth = font.stringWidth(text);
        int maxWidth = availableWidth - 8;
        // Text counts as fitting only when 4 px stay free on each side.
        if (textWidth < maxWidth) {
            font.drawString(text, x + availableWidth / 2 - textWidth / 2, y + 4 + 2, g);
            return;
        }

        // The clip is left set for the caller.
        g.setClip(x + 4, 0, maxWidth, 320);
        int maxOffset = textWidth - maxWidth;
        int pause = 40;
        // Ping-pong cycle: hold at the start, slide, hold at the end, slide back. Example:
        // textWidth 250, availableWidth 232 gives maxOffset 26 and cycle 132. Phases 0..39 hold,
        // 40..65 slide, 66..105 hold and 106..131 return, about 4 s at 31 ms per step.
        int cycle = (maxOffset + pause) << 1;
        // One phase step per 31 ms of elapsedMs. The text moves only when updateElapsed is called.
        int phase = (elapsedMs / 31) % cycle;
        int offset;
        if (phase < pause) {
            offset = 0;
        } else if (phase < maxOffset + pause) {
            offset = phase - pause;
        } else if (phase < maxOffset + pause * 2) {
            offset = maxOffset;
        } else {
            offset = maxOffset - (phase - pause * 2 - maxOffset);
        }
        font.drawString(text, x + 5 - offset, y + 4 + 2, g);
    }

    /**
     * Returns the standard title-bar height.
     */
    public static int getTitleBarHeight() {
        return ResourceManager.getImage(33).getHeight();
    }

    /**
     * Paints a dialog box: a full-width title bar and a tiled content area
     * with a dark red border.
     * 
     * @param g         Graphics context
     * @param title     dialog title text
     * @param content   unused
     * @param x         left edge of the content area
     * @param y         top edge
     * @param w         content area width
     * @param h         total height including the title bar
     */
    @SuppressWarnings("unused")
    public static void drawDialog(Graphics g, String title, String content,
            int x, int y, int w, int h) {
        int titleH;
        int contentY;
        int contentH;

        // Title bar.
        titleH = drawTitleBar(g, 0, y, 240);
        drawCenteredText(g, title, frameInset, y, 240 - (frameInset << 1));

        // Content area.
        contentY = y + titleH;
        contentH = h - titleH;

        // Fill dialog background.
        g.setClip(0, 0, 240, 320);
        fillTiles(g, x, contentY, w, contentH, true);
        g.setColor(0x550000);
        // Two nested rectangles give a 2 px border that starts 1 px up so it meets the bar.
        g.drawRect(x, contentY - 1, w - 1, contentH);
        g.drawRect(x + 1, contentY - 1, w - 3, contentH - 1);

        g.setClip(0, 0, 240, 320);
    }

    /** Resets the animation clock used by time based menu effects. */
    public static void resetTimer() {
        // Restarts scrolling text in its hold-at-start segment.
        startTime = System.currentTimeMillis();
        elapsedMs = 0;
    }

    /** Refreshes the cached animation elapsed time. */
    public static void updateElapsed() {
        // An int holds about 24 days of elapsed milliseconds.
        elapsedMs = (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Returns the Y position of the row at the given index.
     */
    public static int getRowY(int row) {
        // Matches the rows paint lays out in mode 0 with a title: header, title bar, the 8 px
        // drawTitle adds, then rowHeight + 4 per row. Example: header 30, bar 20, row height 24,
        // row 2 gives 30 + 20 + 8 + 56 = 114.
        return headerHeight + (ResourceManager.getImage(9))
                .getHeight() + 4 + 4 + row * (rowHeight + 4);
    }

    /** Appends an image to the image/text entry list. */
    public final void addImage(Image image) {
        // Images and text add nothing to totalHeight and do not advance drawY. Only spacers move
        // the layout down, so each image or text line needs a spacer after it.
        entries.addElement(new Object[] { image, new int[] { 0, image.getHeight() } });
    }

    /** Appends a text entry with indentation and font selection. */
    public final void addText(String text, int indent, BitmapFont font) {
        // font.size + 4 is read only by the measure pass in paint.
        entries.addElement(new Object[] { text, new int[] { indent, font.size + 4 }, font });
    }

    // Adds a vertical spacer to the image/text entry list.
    public final void addSpacer(int height) {
        entries.addElement(new Object[] { new Integer(height) });
        totalHeight += height;
    }

    // Adds a section divider marker to the image/text entry list.
    public final void startRow() {
        // -1 marks a section start. Spacers are non-negative, so both can share Integer entries.
        entries.addElement(new Object[] { new Integer(-1) });
    }

    /** Draws the optional title and returns its occupied height. */
    public final int drawTitle(Graphics g) {
        if (title == null) {
            return 0;
        }
        // Obtain the title segments.
        Image left = ResourceManager.getImage(8);
        Image middle = ResourceManager.getImage(9);
        Image right = ResourceManager.getImage(10);
        // The h + 8 this returns is the title height that getRowY assumes.
        int y = headerHeight;
        int h = middle.getHeight();

        // Draw the title bar and remember the right side.
        int x = 0;
        int right_x = (x + titleWidth) + left.getWidth() / 3 - right.getWidth() / 2;
        g.setClip(x, y, right_x + 4, h);
        g.drawImage(left, x, y, 20);
        x += left.getWidth();
        for (; x < right_x + 4; x += middle.getWidth()) {
            g.drawImage(middle, x, y, 20);
        }
        g.setClip(0, 0, 240, 320);
        // The right cap is drawn after the clip reset so it is not cut off.
        g.drawImage(ResourceManager.getImage(10),
                right_x + 4, y, 20);

        // Draw the title text vertically centered in the bar.
        if (title != null) {
            BitmapFont.plainFont.drawString(title,
                    4 + left.getWidth() / 3,
                    y + (h - BitmapFont.plainFont.size) / 2, g);
        }

        // Return the total height occupied by the title block.
        return h + 4 + 4;
    }

    /**
     * Adds a named option set with its current selected index.
     * 
     * @param label    option label
     * @param choices  available choice labels
     * @param selected selected choice index
     */
    public final void addOption(String label, String[] choices, int selected) {
        // selected must be a valid index into choices. It is kept in a one-element array so the
        // key handling can change it in place.
        optionSets.addElement(choices);
        optionIndices.addElement(new int[] { selected });
        optionLabels.addElement(label);
    }

    // Returns the chosen index of the given option row.
    public final int getOptionIndex(int index) {
        return ((int[]) optionIndices.elementAt(index))[0];
    }

    // Renders the menu view using the active mode.
    public final void paint(Graphics g) {
        // Clear the drawable area and frame.
        drawFrameBars(g, true);

        switch (mode) {
            case 0:
            case 3: {
                // Start the item block below the title and header
                // strip.
                Graphics gfx = g;
                MenuView view = this;
                int rowY = headerHeight;
                if (view.title != null) {
                    rowY += view.drawTitle(gfx);
                }
                // Mode 3 centres the rows vertically.
                if (view.mode == 3) {
                    // Centre the rows between rowY and 294. Example: rowY 40 and 4 rows of 24 + 4
                    // give (294 - 112 - 40) / 2 = 71.
                    rowY += (294 - view.items.size() * (rowHeight + 4) - rowY) / 2;
                }
                // Render each selectable row in the list.
                for (int i = 0; i < view.items.size(); i++) {
                    // Pick the normal or focused row frame.
                    int[] state = (int[]) view.itemStates.elementAt(i);
                    view.drawRow(gfx, rowY, i == view.selected, state);

                    // Choose the font: outline when selected, otherwise
                    // bold or plain.
                    String s = (String) view.items.elementAt(i);
                    BitmapFont font;
                    if (state[1] == 1) {
                        font = (i == view.selected) ? BitmapFont.outlineFont : BitmapFont.boldFont;
                    } else {
                        font = (i == view.selected) ? BitmapFont.outlineFont : BitmapFont.plainFont;
                    }

                    // Draw the label centred horizontally and
                    // vertically within the row.
                    font.drawString(s, 120 - font.stringWidth(s) / 2,
                            rowY + (rowHeight - BitmapFont.plainFont.size) / 2
                                    + 1,
                            gfx);

                    // Advance to the next row slot.
                    rowY += rowHeight + 4;
                }
                break;
            }

            case 6: {
                // Render a dialog with the selectable rows below.
                Graphics gfx = g;
                MenuView view = this;
                int dialogY = headerHeight;
                if (view.title != null) {
                    dialogY += view.drawTitle(gfx);
                }
                if (view.textLines != null) {
                    // The first text line is the dialog title, so the body height counts one line
                    // fewer.
                    int dialogH = (view.textLines.size() - 1) * (BitmapFont.titleFont.size + 8) + 8;
                    drawDialog(gfx, (String) view.textLines.elementAt(0), null, 16, dialogY, 208,
                            getTitleBarHeight() + dialogH);
                    gfx.setClip(0, 0, 240, 320);
                    dialogY += getTitleBarHeight() + 8;
                    for (int i = 1; i < view.textLines.size(); i++) {
                        // 240 - w >> 1 means (240 - w) / 2, because shift binds more loosely than
                        // subtraction.
                        BitmapFont.titleFont.drawString((String) view.textLines.elementAt(i),
                                240 - BitmapFont.titleFont.stringWidth((String) view.textLines.elementAt(i)) >> 1,
                                dialogY, gfx);
                        dialogY += 8 + BitmapFont.titleFont.size;
                    }
                    // 16 px gap before the rows.
                    dialogY += 16;
                }
                for (int i = 0; i < view.items.size(); i++) {
                    int[] state = (int[]) view.itemStates.elementAt(i);
                    view.drawRow(gfx, dialogY, i == view.selected, state);
                    String label = (String) view.items.elementAt(i);
                    BitmapFont f = (i == view.selected) ? BitmapFont.outlineFont : BitmapFont.plainFont;
                    f.drawString(label, 120 - f.stringWidth(label) / 2,
                            dialogY + (rowHeight - BitmapFont.plainFont.size) / 2 + 1, gfx);
                    dialogY += rowHeight + 4;
                }
                break;
            }

            case 1: {
                // Scrolling text view.
                // Start below the normal title block.
                Graphics gfx = g;
                MenuView view = this;
                int y = headerHeight;
                if (view.title != null) {
                    y += view.drawTitle(gfx);
                }
                // Draw the text panel.
                int panelY = y;
                y += 8;
                // Panel height runs from the panel top to the footer band, minus twice padding.
                // The visible text height is 12 px less.
                int optH = 320 - panelY - 22 - (padding << 1);
                int visH = optH - 12;
                int textH = view.textLines.size() * (BitmapFont.titleFont.size + 2);
                // Example: 20 lines at font size 10 give 240 px. With visH 180, scrollMax is 60.
                int scrollMax = textH < visH ? 0 : textH - visH;

                fillTiles(gfx, 11, panelY, 218, optH, true);
                gfx.setClip(0, 0, 240, 320);
                // Dark red panel border.
                gfx.setColor(0x550000);
                gfx.drawRect(11, panelY, 218, optH);
                gfx.drawRect(10, panelY - 1, 220, optH + 2);

                // Draw the vertical scrollbar chrome.
                if (scrollMax > 0) {
                    // Outer track outline.
                    gfx.setColor(0x550000);
                    gfx.drawRect(229, panelY, 6, optH);
                    gfx.drawRect(229, panelY - 1, 7, optH + 2);

                    // Filled track.
                    gfx.setColor(0xFFFFFF);
                    gfx.fillRect(231, panelY + 1, 4, optH - 1);

                    // Compute the thumb offset within the track range.
                    int thumbY = scrollMax > 0 ? (optH - 3 - 32) * view.scroll / scrollMax : 0;

                    // Draw the thumb.
                    gfx.setColor(0x550000);
                    // The 32 px thumb travels optH - 35 px, reaching the bottom when scroll equals
                    // scrollMax.
                    gfx.fillRect(232, (panelY + 2 + thumbY), 2, 32);
                }

                // Compute the visible line slice.
                int visRows = visH / (BitmapFont.titleFont.size + 2) + 2;
                // Two extra rows cover partly visible lines at the top and bottom.
                int startRow = view.scroll / (BitmapFont.titleFont.size + 2);
                int rowOffsetY = view.scroll % (BitmapFont.titleFont.size + 2);

                // Set the clip to the scrollable text area.
                gfx.setClip(16, y - 4, 214, visH + 4 - 1);

                // Draw each visible line with its sub-row offset.
                for (int i = 0; i < visRows && i
                        + startRow < view.textLines.size(); i++) {
                    String line = (String) view.textLines
                            .elementAt(i + startRow);
                    BitmapFont.titleFont.drawString(line, 16,
                            y - rowOffsetY
                                    + i * (BitmapFont.titleFont.size + 2),
                            gfx);
                }

                gfx.setClip(0, 0, 240, 320);

                // Process the pending scroll direction from input.
                switch (view.scrollDir) {
                    // The scroll is applied after drawing, so it shows on the next paint. Steps
                    // are 16 px, clamped to 0..scrollMax, and scrollMax is recomputed on every
                    // paint.
                    case 1:
                        // Scroll up by 16px.
                        if (view.scroll > 0) {
                            view.scroll -= 16;
                            if (view.scroll < 0) {
                                view.scroll = 0;
                            }
                        }

                        view.scrollDir = 0;
                        break;
                    case 2:
                        // Scroll down by 16px.
                        if (view.scroll < scrollMax) {
                            view.scroll += 16;
                            if (view.scroll > scrollMax) {
                                view.scroll = scrollMax;
                            }
                        }

                        view.scrollDir = 0;
                        break;
                }
                break;
            }

            case 2: {
                // Scrolling sections of images and text.
                Graphics gfx = g;
                MenuView view = this;
                int y = headerHeight;
                if (view.title != null) {
                    y += view.drawTitle(gfx);
                }
                int panelY = y;
                int panelH = 320 - panelY - 22 - (padding << 1);
                gfx.setColor(0x550000);
                gfx.drawRect(11, panelY, 224, panelH);
                gfx.drawRect(10, panelY - 1, 226, panelH + 2);
                gfx.fillRect(229, panelY, 2, panelH);
                gfx.setColor(0xFFFFFF);
                gfx.fillRect(231, panelY + 1, 4, panelH - 1);
                int visH = panelH;
                // totalHeight counts only spacers.
                int scrollMax = view.totalHeight < visH ? 0 : view.totalHeight - visH;
                int thumbY = scrollMax > 0 ? (panelH - 3 - 32) * view.scroll / scrollMax : 0;
                gfx.setColor(0x550000);
                gfx.fillRect(232, panelY + 2 + thumbY, 2, 32);

                // Measure pass: find the first section that reaches the
                // visible area.
                int sectionY = y - view.scroll;
                int first = 0;
                // band counts the dividers passed, so each section keeps its tile parity whether
                // earlier sections are skipped or drawn.
                int band = 0;
                int sectionH = 0;
                for (int i = 0; i < view.entries.size(); i++) {
                    Object[] entry = (Object[]) view.entries.elementAt(i);
                    if (entry[0] instanceof Integer) {
                        int value = ((Integer) entry[0]).intValue();
                        if (value < 0) {
                            band++;
                            first = i;
                            sectionY += sectionH;
                            sectionH = 0;
                        } else {
                            // Stop at the first entry that reaches y. first stays at that
                            // section's divider so its background is still drawn.
                            if (sectionY + sectionH + value > y) {
                                break;
                            }
                            sectionH += value;
                        }
                    } else if (sectionY + sectionH + ((int[]) entry[1])[1] > y) {
                        break;
                    }
                }

                // Draw pass.
                int drawY = sectionY;
                // Drawing may continue 4 px below the panel.
                int bottom = panelY + visH + 4;
                int lastY = drawY;
                gfx.setClip(11, panelY, 218, panelH);
                for (int i = first; i < view.entries.size(); i++) {
                    Object[] entry = (Object[]) view.entries.elementAt(i);
                    if (entry[0] instanceof Integer) {
                        lastY = drawY;
                        int value = ((Integer) entry[0]).intValue();
                        if (value < 0) {
                            // Section start: measure its height up to the
                            // next divider.
                            int bandH = 0;
                            // bandH sums the spacers up to the next divider. closed records that
                            // another section follows.
                            boolean closed = false;
                            for (int k = i + 1; k < view.entries.size(); k++) {
                                Object[] next = (Object[]) view.entries.elementAt(k);
                                if (next[0] instanceof Integer) {
                                    int nextValue = ((Integer) next[0]).intValue();
                                    closed = nextValue < 0;
                                    if (closed) {
                                        break;
                                    }
                                    bandH += nextValue;
                                }
                            }
                            // Alternate the section background tiles.
                            gfx.setClip(11, panelY, 218, panelH);
                            fillTiles(gfx, 11, drawY, 218, bandH, (band & 1) > 0);
                            gfx.setClip(11, panelY, 218, panelH);
                            Image shadow = ResourceManager.getImage(35);
                            for (int x = 11; x < 229; x += shadow.getWidth()) {
                                gfx.drawImage(shadow, x, drawY, 20);
                            }
                            // Only sections followed by another one get the three-line red bottom
                            // edge.
                            if (closed) {
                                gfx.setColor(0x5A0101);
                                gfx.fillRect(11, drawY + bandH - 3, 218, 1);
                                gfx.setColor(0x7D0101);
                                gfx.fillRect(11, drawY + bandH - 2, 218, 1);
                                gfx.setColor(0x9C0303);
                                gfx.fillRect(11, drawY + bandH - 1, 218, 1);
                            }
                            band++;
                        } else {
                            drawY += value;
                        }
                    } else if (entry[0] instanceof Image) {
                        gfx.drawImage((Image) entry[0], ((int[]) entry[1])[0] + 16, drawY, 20);
                    } else if (entry[0] instanceof String) {
                        String text = (String) entry[0];
                        int indent = ((int[]) entry[1])[0];
                        BitmapFont font = (BitmapFont) entry[2];
                        font.drawString(text, indent + 16, drawY, gfx);
                    }
                    // Stop only once both the current position and the last spacer position are
                    // past bottom.
                    if (drawY > bottom && lastY > bottom) {
                        break;
                    }
                }
                gfx.setClip(0, 0, 240, 320);

                // Process the pending scroll direction from input.
                switch (view.scrollDir) {
                    case 1:
                        if (view.scroll > 0) {
                            view.scroll -= 16;
                            if (view.scroll < 0) {
                                view.scroll = 0;
                            }
                        }
                        view.scrollDir = 0;
                        break;
                    case 2:
                        if (view.scroll < scrollMax) {
                            view.scroll += 16;
                            if (view.scroll > scrollMax) {
                                view.scroll = scrollMax;
                            }
                        }
                        view.scrollDir = 0;
                        break;
                }
                break;
            }

            case 4: {
                // Vertically center the title bar and text box.
                Graphics gfx = g;
                MenuView view = this;
                int y = headerHeight;
                int textH = view.textLines.size() * (BitmapFont.titleFont.size + 4) + 16;
                // Centre the bar and text box between the header and the footer band.
                int barY = y + (320 - y - 22 - (textH + getTitleBarHeight())) / 2;

                int barH = drawTitleBar(gfx, 4, barY, 232);
                drawCenteredText(gfx, view.title, 4, barY, 232);
                int boxY = barY + barH;
                fillTiles(gfx, 4, boxY, 232, textH, true);
                // Dark red border around the text block.
                gfx.setColor(0x550000);
                gfx.drawRect(4, boxY - 1, 231, textH);
                gfx.drawRect(5, boxY - 1, 229, textH - 1);
                gfx.setClip(0, 0, 240, 320);

                boxY += 8;
                for (int i = 0; i < view.textLines.size(); i++) {
                    String line = (String) view.textLines
                            .elementAt(i);
                    // Anchor 17 is TOP | HCENTER.
                    BitmapFont.titleFont.drawStringAnchored(line,
                            120, boxY, gfx, 17);
                    boxY += BitmapFont.titleFont.size + 4;
                }
                break;
            }

            case 5: {
                // Start below the optional title strip.
                Graphics gfx = g;
                MenuView view = this;
                int y = headerHeight;
                if (view.title != null) {
                    y += view.drawTitle(gfx);
                }
                // Vertically center the option groups.
                int groupH = BitmapFont.titleFont.size + 16 + getTitleBarHeight();
                // Groups are separated by 16 px gaps. Example: y 40, groupH 50, 3 options gives
                // (258 - 182) / 2 = 38, so startY is 78.
                int startY = y
                        + (320 - y - 22
                                - (groupH * view.optionSets.size()
                                        + 16 * (view.optionSets.size() - 1)))
                                / 2;
                Image arrowLeft = ResourceManager.getImage(45);
                Image arrowRight = ResourceManager.getImage(46);
                int valueW = 216 - arrowLeft.getWidth() - arrowRight.getWidth();

                // Draw each option group from the measured start Y.
                for (int i = 0; i < view.optionSets.size(); i++) {
                    String label = (String) view.optionLabels.elementAt(i);
                    int barH = drawTitleBar(gfx, 4, startY, 232);
                    drawCenteredText(gfx, label, 4, startY, 232);
                    int boxY = startY + barH;
                    int boxH = groupH - barH;
                    fillTiles(gfx, 4, boxY, 232, boxH, true);
                    // Dark red borders on the group box.
                    gfx.setColor(0x550000);
                    gfx.drawRect(4, boxY - 1, 231, boxH);
                    gfx.drawRect(5, boxY - 1, 229, boxH - 1);
                    gfx.setClip(0, 0, 240, 320);

                    String value = ((String[]) view.optionSets.elementAt(i))[((int[]) view.optionIndices
                            .elementAt(i))[0]];
                    // Clamp the displayed value width to the value area.
                    int valueTextW;
                    // The clamped width keeps the arrows at the edges of the value area when the
                    // text scrolls.
                    if ((valueTextW = BitmapFont.titleFont
                            .stringWidth(value)) > valueW) {
                        valueTextW = valueW;
                    }

                    drawScrollingText(gfx, value, (240 - valueW) / 2,
                            boxY + 4 - 2,
                            valueW, BitmapFont.titleFont);

                    // Arrows surround the value of the focused option.
                    if (view.optionSel == i) {
                        gfx.setClip(0, 0, 240, 320);
                        gfx.drawImage(arrowLeft,
                                (240 - valueTextW) / 2 - 4 - arrowLeft.getWidth(),
                                boxY + 4 + 4 - 1
                                        + (BitmapFont.titleFont.size - arrowLeft.getHeight()) / 2,
                                20);
                        gfx.drawImage(arrowRight,
                                (valueTextW + 240) / 2 + 4 - 1,
                                boxY + 4 + 4 - 1
                                        + (BitmapFont.titleFont.size - arrowLeft.getHeight()) / 2,
                                20);
                    }

                    // The next group starts 16 px below this box.
                    startY = boxY + (groupH - barH + 16);
                }
                break;
            }

            default:
                break;
        }

        // Draw the footer text for both available footer slots.
        Graphics gfx = g;
        MenuView view = this;
        gfx.setClip(0, 0, 240, 320);
        // rightFooter is drawn flush left at padding and leftFooter right-aligned. Both sit
        // padding above the bottom edge.
        if (view.rightFooter != null) {
            BitmapFont.plainFont.drawString(view.rightFooter,
                    padding,
                    320 - padding - BitmapFont.plainFont.size, gfx);
        }
        if (view.leftFooter != null) {
            int footerW = BitmapFont.plainFont.stringWidth(view.leftFooter);
            BitmapFont.plainFont.drawString(view.leftFooter,
                    240 - padding - footerW, 320 - padding - BitmapFont.plainFont.size, gfx);
        }
        if (view.middleFooter != null) {
            BitmapFont.plainFont.drawString(view.middleFooter,
                    120 - BitmapFont.plainFont.stringWidth(view.middleFooter) / 2, 320 - padding - BitmapFont.plainFont.size, gfx);
        }
    }

    /** Draws a progress bar with an optional label above it. */
    public static void drawProgressBar(Graphics g, int x, int y, int filled, int total, boolean showLabel) {
        // Track: left cap, tiled middle, right cap.
        Image trackLeft = ResourceManager.getImage(23);
        Image trackMid = ResourceManager.getImage(24);
        Image trackRight = ResourceManager.getImage(25);
        // The track sits at a fixed x of 30 and is 180 px wide.
        g.drawImage(trackLeft, 30, y, 20);
        int pos = 30 + trackLeft.getWidth();
        int end = pos + 180 - trackLeft.getWidth() - trackRight.getWidth();
        g.setClip(pos, y, end - pos, trackMid.getHeight());
        for (; pos < end; pos += trackMid.getWidth()) {
            g.drawImage(trackMid, pos, y, 20);
        }
        int capX = end;
        g.setClip(0, 0, 240, 320);
        g.drawImage(trackRight, capX, y, 20);
        // The fill is drawn 1 px below the top of the track.
        ++y;
        // total must be non-zero. Example: 50 of 200 gives 43 px.
        int fillW = filled * 173 / total;
        g.setClip(33, 0, fillW, 320);

        // Fill: clipped to the filled width.
        Image fillLeft = ResourceManager.getImage(26);
        Image fillMid = ResourceManager.getImage(27);
        Image fillRight = ResourceManager.getImage(28);
        g.drawImage(fillLeft, 33, y, 20);
        int fillPos;
        int fillEnd;
        // The fill tiles end at the filled width, so the right cap follows the filled edge.
        if ((fillEnd = (fillPos = 33 + fillLeft.getWidth()) + 173 - fillLeft.getWidth() - fillRight.getWidth()) > fillW + 33) {
            fillEnd = fillW + 33;
        }
        g.setClip(fillPos, y, fillEnd - fillPos, fillMid.getHeight());
        for (; fillPos < fillEnd; fillPos += fillMid.getWidth()) {
            g.drawImage(fillMid, fillPos, y, 20);
        }
        int fillCapX = fillEnd;
        g.setClip(33, 0, fillW, 320);
        g.drawImage(fillRight, fillCapX, y, 20);
        g.setClip(0, 0, 240, 320);
        if (BitmapFont.plainFont != null && showLabel) {
            int labelY = y - (8 + BitmapFont.plainFont.size - 1);
            BitmapFont.outlineFont.drawString(MainCanvas.loadingText,
                    12, labelY,
                    g);
        }
    }

    public static void initParticles() {
        // Slots: 0 x, 1 dx, 2 y, 3 dy, 5 colour.
        particles = new int[FLAKE_COUNT][6];
        for (int i = particles.length; i-- > 0;) {
            int[] p = particles[i];
            p[0] = (PngCodec.nextRandom() % 250) - 5;
            p[1] = (PngCodec.nextRandom() % 3) - 1;
            // For non-negative random values, start y lies between -319 and 0, so the flakes enter
            // staggered.
            p[2] = -(PngCodec.nextRandom() % 320);
            p[3] = (PngCodec.nextRandom() % 3) + 2;

            p[5] = PngCodec.shiftHue(0xFF0000, PngCodec.nextRandom() % 1400, 0, 0);
        }
    }

    public static void clearParticles() {
        particles = null;
    }

    public static void drawCelebration(Graphics g) {
        if (particles == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        for (int i = particles.length; i-- > 0;) {
            int[] p = particles[i];
            p[0] += p[1];
            p[2] += p[3];

            // Respawn particles that left the screen.
            if (p[0] < -5 || p[0] > 245 || p[2] > 320) {
                // Respawned flakes start just above the top edge.
                p[0] = (PngCodec.nextRandom() % 250) - 5;
                p[1] = (PngCodec.nextRandom() % 3) - 1;
                p[2] = -5;
                p[3] = (PngCodec.nextRandom() % 3) + 2;
                p[5] = PngCodec.shiftHue(0xFF4040, PngCodec.nextRandom() % 1400, 0, 0);
            }

            g.setColor(p[5]);
            int x = p[0];
            int y = p[2];

            // Triangle wave 0..7 that repeats every 15 units of y / 2 (or y / 4). Example: y 24
            // gives 12 % 15 = 12, which folds to 2.
            int i1 = p[2] / 2 % 15;
            if (i1 > 7) {
                i1 = 14 - i1;
            }
            int i2 = (p[2] / 2 + 4) % 15;
            if (i2 > 7) {
                i2 = 14 - i2;
            }
            int i3 = (p[2] / 4 + 8) % 15;
            if (i3 > 7) {
                i3 = 14 - i3;
            }
            int i4 = (p[2] / 4 + 12) % 15;
            if (i4 > 7) {
                i4 = 14 - i4;
            }

            // The two triangles share an edge and form a four-cornered flake whose corners wobble
            // as it falls.
            g.fillTriangle(x - i1, y - i2, x - i3, y + i4, x + i2, y + i1);

            g.fillTriangle(x - i1, y - i2, x + i3, y - i4, x + i2, y + i1);
        }
    }
}

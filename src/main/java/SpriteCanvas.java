/*
 * Full-screen canvas that runs its own thread. About every 100 ms the thread advances the current
 * PortalScreen, hands it pending key events and repaints; paint then delegates drawing to that
 * screen. Screens are built on demand by numeric id and cached in a Hashtable under the id as a
 * string. The class also reads typed values from packed resource files and loads bitmap fonts into
 * numbered slots, with slot 0 standing for the device font. It uses those fonts to measure, draw
 * and word-wrap text. Key callbacks only set fields, which the run loop consumes on its own
 * thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* This is a custom Canvas extension */
public final class SpriteCanvas extends Canvas implements Runnable, CommandListener {
	
	/**
	 * Set by the key callbacks and cleared by the run loop, which then calls the screen. Only one
	 * event of each kind is held per pass, so a second press before the pass overwrites
	 * pendingKey.
	 */
	private boolean pendingKeyDown = false;
	private boolean pendingKeyRepeat = false;
	/**
	 * Set on press and cleared on release, so a release is only forwarded after a press.
	 */
	private boolean keyHeld = false;	
	private boolean pendingKeyUp = false;
	private int releasedKey;
	private boolean pointerDown;
	private boolean pointerDragging;	
	private int pendingKey;	
	/**
	 * Time of the last press; repeats within 200 ms of it are dropped.
	 */
	private long lastKeyTime = 0L;	
	public MainCanvas display;

	/**
	 * Built at class initialisation, and its constructor starts the frame thread.
	 */
	public static final SpriteCanvas instance = new SpriteCanvas();

	
	private final Hashtable screens = new Hashtable();
	private PortalScreen currentScreen;
	public int currentScreenId = -1;
	public int width;
	public int height;

	/**
	 * savedScreen is set by switchScreen and checked by removeCommand; previousScreen is where
	 * goBack returns to.
	 */
	private Displayable savedScreen;
	private Displayable previousScreen;
	
	private Font font;	
	/**
	 * Per-slot font data with ten entries, slots 0 to 9. Slot 0 uses the device font, so only its
	 * ascent and baseline are filled.
	 */
	public int[] ascents;
	private int[] baselines;
	private Image[][] images;
	private Image[][] imagesAlt;
	/**
	 * Each long packs one glyph: char in bits 48-63, source x and y in the image at 40-47 and
	 * 32-39, width and height at 24-31 and 16-23, signed extra advance at 8-15 and signed vertical
	 * offset at 0-7. findGlyph needs the entries sorted by char.
	 */
	private long[][] glyphsLarge;
	private long[][] glyphsSmall;
	/**
	 * Points at glyphsLarge or glyphsSmall, whichever held the index last returned by
	 * findGlyphIndex; read it right after that call.
	 */
	private long[][] activeGlyphs;
	
	/**
	 * Next free slot for loadImages. It starts at 1 because 0 is the device font, and popGlyphs
	 * steps it back.
	 */
	private byte resourceSlot = 1;
	
	private boolean running = true;

	public static String language;
	
	private static String resourceBase;
	private static String resourceExtension;

	static {		
		// Split at the last dot into "/gs_resources" and "bin", so readEntry can put a language
		// suffix before the extension.
		final String path = "/gs_resources.bin";
		int i = path.lastIndexOf('.');
		resourceBase = path.substring(0, i);
		resourceExtension = path.substring(i + 1, path.length());
	}

	private SpriteCanvas() {
		
		setFullScreenMode(true);
		
		this.images = new Image[10][];
		this.imagesAlt = new Image[10][];
		glyphsLarge = new long[10][];
		glyphsSmall = new long[10][];
		
		font = Font.getDefaultFont();
		ascents = new int[10];
		ascents[0] = font.getHeight();
		baselines = new int[10];
		baselines[0] = font.getBaselinePosition();
		
		setCommandListener(this);
		// The frame loop starts as soon as the singleton exists.
		new Thread(this).start();
	}

	public final void setDisplay(MainCanvas display) {
		this.display = display;
	}
	
	/**
	 * Each pass sleeps so that it lasts at least 100 ms. For example, a 30 ms pass sleeps 70 ms,
	 * and a 120 ms pass only yields. Any exception skips to the next pass.
	 */
	public final void run() {
		while (running) {
			try {
				long t = System.currentTimeMillis();
				
				width = getWidth();
				height = getHeight();
				
				if (currentScreen != null) { // let the current screen advance one frame
					currentScreen.update();
				}
						
				// Events go out after update, in the order press, release, repeat. Each flag is
				// cleared before its call, so an event raised during the call waits for the next
				// pass.
				if (pendingKeyDown) {
					pendingKeyDown = false;
					if (currentScreen != null) {
						currentScreen.keyPressed(pendingKey);
					}
				}
				if (pendingKeyUp) {
					pendingKeyUp = false;
					if (currentScreen != null) {
						currentScreen.keyReleased(releasedKey);
					}
				}
				if (pendingKeyRepeat) {
					pendingKeyRepeat = false;
					if (currentScreen != null) {
						currentScreen.keyRepeated(pendingKey);
					}
				}
										
				// Pointer flags are only cleared; no pointer event reaches the screen.
				if (pointerDown) {
					pointerDown = false;				
				}
				if (pointerDragging) {
					pointerDragging = false;
				}
					
				if (running) {
					if (isShown()) {
						repaint();
					}
					long t2 = System.currentTimeMillis();
					try {
						long dt = t2 - t;							
						if(dt < 100L){
							Thread.sleep(100L - dt);
						} else {
							Thread.yield();
						}
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			} catch (Exception e) {
				continue;
			}
		}
	}
	
	/**
	 * Tests whether v is one whole item of a comma-separated list with no spaces. For example,
	 * "-4,54" contains "-4" by the beginning test and "54" by the end test, but not "4". A null or
	 * blank list gives false.
	 */
	public static boolean listContains(String list, String v) {
		if (list == null || list.trim().equals("")) {
			return false;
		}
		
		//check for exact match
		if (list.equals(v)) {
			return true;
		}
		//check for beginning match
		if (list.indexOf(v + ",") == 0) {
			return true;
		}
		
		//check for middle match
		if (list.indexOf("," + v + ",") != -1) {
			return true;
		}
		
		//check for end match
		if (list.length() > v.length()) {
			// For list "-4,54" and v "54", ",54" sits at index 2, which equals 5 - 2 - 1, so it
			// ends the list.
			if ((list.lastIndexOf("," + v) == list.length() - v.length() - 1)) {
				return true;
			} else { 
				return false;
			}
		} else {
			return false;
		}				
	}
	
	public final void keyRepeated(int keyCode) {
		// Holding a key gives one press, then repeats only once 200 ms have passed since that
		// press.
		if (System.currentTimeMillis() - lastKeyTime > 200L) {
			pendingKey = mapKey(keyCode);
			pendingKeyRepeat = true;
		}
	}
	
	/**
	 * Turns device key codes into action codes. -7 gives 2; -6 gives 1; -4 or 54 gives 3; -3 or 52
	 * gives 4; -1 or 50 gives 5; -2 or 56 gives 6; -5 or 53 gives 1; other codes pass through
	 * unchanged.
	 */
	private static int mapKey(int keyCode) {
		String s = keyCode + "";
		if (listContains("-7", s)) {
			keyCode = 2;
		} else if (listContains("-6", s)) {
			keyCode = 1;
		} else if (listContains("-4,54", s)) {
			keyCode = 3;
		} else if (listContains("-3,52", s)) {
			keyCode = 4;
		} else if (listContains("-1,50", s)) {
			keyCode = 5;
		} else if (listContains("-2,56", s)) {
			keyCode = 6;							
		} else if (listContains("-5,53", s)) {
			keyCode = 1;
		} else if (listContains("", s)) {
			keyCode = 2;
		} else if (listContains("48", s)) {
			keyCode = 48;
		}				
		
		// Maps the digit key constants to the same actions as the list checks above.
		switch (keyCode) {
			case Canvas.KEY_NUM8:
				keyCode = 6;
				break;
			case Canvas.KEY_NUM6:
				keyCode = 3;
				break;
			case Canvas.KEY_NUM4:
				keyCode = 4;
				break;
			case Canvas.KEY_NUM2:
				keyCode = 5;
				break;
			case Canvas.KEY_NUM5:
				keyCode = 1;
				break;
		}
		return keyCode;
	}
	
	public final void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();

		pendingKey = mapKey(keyCode);
		pendingKeyDown = true;		
		keyHeld = true;
	}
	
	public final void keyReleased(int keyCode) {
		// Only a release that follows a press is forwarded.
		if (keyHeld) {
			releasedKey = mapKey(keyCode);
			pendingKeyUp = true;		
			keyHeld = false;
		}
	}

	/**
	 * Gets or builds the screen, caches it and lets it validate data. It returns false for an
	 * unknown id, true if the screen is already current, else the validate result. With freeFlag
	 * the old current screen is dropped from the cache and reset, and the new one becomes current.
	 * Without it the screen is only validated and possibly shown, and currentScreen stays.
	 */
	public final boolean switchScreen(int screenId, Object[] data, boolean freeFlag) {
		boolean result;
		
		if (freeFlag) {
			previousScreen = MainCanvas.getDisplay().getCurrent();
		}
		PortalScreen screen = getScreen(screenId);
		if (screen == null) {
			return false;
		}
		
		//already the current screen
		if (screen == currentScreen) {
			result = true;
		} else {
			//drop the old screen
			if (currentScreen != null && freeFlag) {
				// Removing the old id means a later getScreen builds that screen afresh.
				screens.remove("" + currentScreenId);
				currentScreen.reset();
			}
			
			screens.put("" + screenId, screen);
			result = screen.validate(data);
			
			if (freeFlag) {
				currentScreen = screen;
				currentScreenId = screenId;
			}
			
			if (result) {
				// A canvas screen makes this canvas visible and remembers what was shown before
				// for goBack; otherwise savedScreen takes the remembered previous displayable.
				if (screen.usesCanvas()) {
					savedScreen = this;
					//display screen
					previousScreen = MainCanvas.getDisplay().getCurrent();
					MainCanvas.getDisplay().setCurrent(this);
				} else {
					savedScreen = previousScreen;
				}
			}
		}
		return result;
	}
	
	public final boolean activateMain() {
		return switchScreen(0, null, true);
	}
	
	/**
	 * Exceptions from the screen are swallowed so they never leave paint.
	 */
	public final void paint(Graphics g) {
		try {
			width = getWidth();
			height = getHeight();
			
			try {
				if (currentScreen != null) {
					currentScreen.paint(g);
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
			//always ignore exceptions thrown from within
		}
	}

	/**
	 * Parses a font header from b: signed ascent byte, signed baseline byte, unsigned glyph count,
	 * then that many packed longs. The large set stores images, ascent, baseline and table for the
	 * slot. The small set stores only images and table, keeping the slot's ascent and baseline. An
	 * IOException is swallowed, leaving the table allocated but filled only up to the failure.
	 */
	private void loadGlyphs(Image[] images, byte[] b, byte slot, boolean large) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(b));
			if (large) {			
				this.images[slot] = images;
								
				ascents[slot] = dis.readByte();
				baselines[slot] = dis.readByte();
				
				int max = dis.readUnsignedByte();
				
				glyphsLarge[slot] = new long[max];
				for (int i = 0; i < max; i++) {
					glyphsLarge[slot][i] = dis.readLong();
				}			
			} else {
				this.imagesAlt[slot] = images;
				
				dis.readByte();//skip ascent
				dis.readByte();//skip baseline
				
				int max = dis.readUnsignedByte();
				
				glyphsSmall[slot] = new long[max];
				for (int i = 0; i < max; i++) {
					glyphsSmall[slot][i] = dis.readLong();
				}
			}		
		} catch (IOException ioe) {
		} finally {		
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException ioe) {
			}
		}		
	}
	
	/**
	 * Loads images from the language file, plus entry 7 as the slot's small glyph set; nothing
	 * changes when entry 7 is missing.
	 */
	public final void reloadImages(int[] imageIds, int i, byte slot) {
		Image[] images = new Image[imageIds.length];
		for (int j = 0; j < imageIds.length; j++) {
			images[j] = (Image) readEntry(imageIds[j], false);
		}
		byte[] glyphs;
		if ((glyphs = ((byte[]) readEntry(7, false))) == null) {
			return;
		}
		loadGlyphs(images, glyphs, slot, false);
	}
	
	/**
	 * Loads images and glyph table from the common file as the large set in the next free slot,
	 * and returns that slot for drawText. For example, the first call after startup or unloadFonts
	 * gets slot 1, and the next gets 2.
	 */
	public final byte loadImages(final int[] imageIds, final int glyphId) {
		byte slot = resourceSlot;
		
		Image[] images = new Image[imageIds.length];
		for (int i = 0; i < imageIds.length; i++) {
			images[i] = (Image) readEntry(imageIds[i], true);
		}
		
		byte[] glyphs;
		glyphs = ((byte[]) readEntry(glyphId, true));
		
		loadGlyphs(images, glyphs, slot, true);
		resourceSlot++;
		return slot;
	}
		
	/**
	 * Binary search of a slot's table by the char in the top 16 bits. It returns -1 for an empty
	 * slot, a char out of range or an absent char. With table chars A, B, D: 'D' returns 2 at
	 * once. 'C' narrows to s=1, e=2, matches neither end and returns -1.
	 */
	private static int findGlyph(char ch, byte slot, long[][] g) {
		if (g[slot] == null) {
			return -1;
		}
		int s = 0; //start
		int e = g[slot].length - 1;
		int i = 0;
		char firstChar = (char) (g[slot][0] >> 48);
		char lastChar = (char) (g[slot][e] >> 48);
		
		if (ch < firstChar) {
			return -1;
		}
		if (ch > lastChar) {
			return -1;
		}		
		
		// The last entry is returned directly, since the midpoint (s+e)/2 stays below e.
		if (lastChar == ch) {
			return e;
		}
		i = e / 2;		
		char c = (char) (g[slot][i] >> 48);
		while (c != ch) {
			if (c > ch) { //got too far
				e = i;
			} else { //not far enough
				s = i;
			}
			i = (s + e) / 2;
			c = (char) (g[slot][i] >> 48);
			//mid point
			if (e - s <= 1) {
				if ((char) (g[slot][e] >> 48) == ch) {
					return e;
				}
				if ((char) (g[slot][s] >> 48) == ch) {
					return s;
				}
				return -1;
			}			
		}
		
		return i;
	}
	
	/**
	 * Moves the anchor to a top-left point: BOTTOM, BASELINE or VCENTER adjust y, and RIGHT or
	 * HCENTER adjust x. Slot 0 then draws with the device font; other slots draw glyph by glyph
	 * from image number frame. Each glyph clips to its own width and height and draws the whole
	 * image shifted by the glyph's source x,y, so only that glyph shows. The caller's clip is
	 * restored afterwards.
	 */
	public final void drawText(Graphics g, byte slot, byte frame, String text, int x, int y, int flags, int clipX, int clipY, int clipW, int clipH) {
		if ((flags & Graphics.BOTTOM) != 0) {
			y -= ascents[slot];
		} else if ((flags & Graphics.BASELINE) != 0) {
			y -= baselines[slot];
		} else if ((flags & Graphics.VCENTER) != 0) {
			y -= ascents[slot] / 2;
		}
		
		if ((flags & Graphics.RIGHT) != 0) {
			x -= textWidth(text, slot);
		} else if ((flags & Graphics.HCENTER) != 0) {
			x -= textWidth(text, slot) / 2;
		}
		
		if (slot == 0) {
			g.setClip(clipX, clipY, clipW, clipH);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		} else {		
			int length = text.length();
			int xOffset = 0;
			int index;
			for (int i = 0; i < length; i++) {
				int drawX = x + xOffset;
				if ((index = findGlyphIndex(text.charAt(i), slot)) != -1) {
					long gp = activeGlyphs[slot][index];
					int ow = (int) ((gp >> 24) & 0xFF);
					int oh = (int) ((gp >> 16) & 0xFF);
					// For y=10, height 8, offset 0, ascent 12 and baseline 10: 10 - 8 + 0 + 10 -
					// (12 - 10) = 10.
					int drawY = y - oh + (byte) (gp & 0xFF) + baselines[slot] - (ascents[slot] - baselines[slot]);				
					g.setClip(drawX, drawY, ow, oh);						
					// activeGlyphs tells which table the hit came from, and so whether images or
					// imagesAlt holds it.
					if (activeGlyphs == glyphsLarge) {						
						g.drawImage(images[slot][frame], drawX - (int) ((gp >> 40) & 0xFF), drawY - (int) ((gp >> 32) & 0xFF), Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(imagesAlt[slot][frame], drawX - (int) ((gp >> 40) & 0xFF), drawY - (int) ((gp >> 32) & 0xFF), Graphics.TOP | Graphics.LEFT);
					}		
					
					// Advance is the width plus the signed spacing byte, the same sum charWidth
					// uses, so measured and drawn widths agree.
					xOffset += ow + (byte) ((gp >> 8) & 0xFF);
				}
				//missing chars are skipped
			}
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
	
	/**
	 * Characters without a glyph add 0, as they are skipped when drawing.
	 */
	public final int textWidth(String text, byte slot) {
		if (slot == 0) {
			return font.stringWidth(text);
		}					
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			width += charWidth(text.charAt(i), slot);
		}		
		return width;
	}

	/**
	 * Searches the small table, then the large, then both again with c - 32; for example, 'a' (97)
	 * falls back to 'A' (65). activeGlyphs ends on the table the index came from, and stays on
	 * glyphsLarge when the small table gave no hit.
	 */
	private int findGlyphIndex(char c, byte slot) {
		//look in the alternate set first, then the main one
		activeGlyphs = glyphsLarge;
		int index;
		if ((index = findGlyph(c, slot, glyphsSmall)) == -1) {
			if ((index = findGlyph(c, slot, glyphsLarge)) == -1) {
				//check case
				char upper = (char) (c - 32);
				if ((index = findGlyph(upper, slot, glyphsSmall)) == -1) {
					index = findGlyph(upper, slot, glyphsLarge);
				} else {
					activeGlyphs = glyphsSmall;
				}
			}
		} else {
			activeGlyphs = glyphsSmall;
		}
		return index;
	}
	
	private int charWidth(char ch, byte slot) {
		if (slot == 0) {
			return font.charWidth(ch);
		}
		int index;
		if ((index = findGlyphIndex(ch, slot)) == -1) {
			return 0;	
		}					
		long gp = activeGlyphs[slot][index];
		return ((int) ((gp >> 24) & 0xFF)) + (byte) ((gp >> 8) & 0xFF);
	}
	
	/**
	 * Splits at newlines, then replaces each line wider than maxWidth with pieces that fit,
	 * breaking at a space or after a hyphen. A word wider than maxWidth on its own is cut by
	 * characters. i moves past inserted pieces so they are not wrapped again, and lines that fit
	 * stay unchanged.
	 */
	public final String[] wrapText(String text, int maxWidth, byte slot) {		
		Vector nLines = split(text, '\n');
		
		int spaceLength = charWidth(' ', slot);
		int minusLength = charWidth('-', slot);
		
		int i = 0;
		while (i < nLines.size()) {
			String phrase = (String) nLines.elementAt(i);
			
			if (textWidth(phrase, slot) <= maxWidth) {
				i++;
				continue;
			}
			nLines.removeElementAt(i);
			
			//wrap the string
			int oldIndex = 0;
			int spaceIndex = 0;
			
			int stringWidth = 0;
			
			int length = phrase.length();
			int minusIndex;
			int index;
			// A hyphen break keeps the hyphen on the earlier piece: minusIndex is one past the
			// '-', and the next word starts there instead of skipping a character.
			for (int wordStart = 0; wordStart < length; wordStart = (index == minusIndex) ? index : index + 1) {
				//check spaces
				minusIndex = phrase.indexOf('-', wordStart) + 1;
				index = phrase.indexOf(' ', wordStart);
				
				if (minusIndex > 0) {
					index = (minusIndex < index) ? minusIndex : index;
				}
				
				// Each word is charged the width of the character that ends it: a hyphen for a
				// hyphen break, a space otherwise.
				int onLength = (index == minusIndex) ? minusLength : spaceLength;
				
				if (index == -1) {
					index = phrase.length();
				}					
				
				int onStringWidth = textWidth(phrase.substring(wordStart, index), slot);
				
				// The word would overflow, so the text up to the last break becomes a line and
				// this word starts the next.
				if (stringWidth + onLength + onStringWidth > maxWidth) {
					if (spaceIndex > oldIndex) {
						nLines.insertElementAt(phrase.substring(oldIndex, spaceIndex), i);
						i++;
					}
					
					stringWidth = onStringWidth;
					// spaceIndex is at a space or just past a hyphen; stepping back in the hyphen
					// case makes oldIndex the first character after the break either way.
					if (phrase.charAt(spaceIndex) != ' ') {
						spaceIndex--;
					}
					oldIndex = spaceIndex + 1;//skip space
					spaceIndex = index;
					
					// Cuts the word into the longest prefixes that fit and keeps the remainder as
					// the start of the current line.
					if (onStringWidth > maxWidth) {//word is too long -need to split
						oldIndex = wordStart;
						while (textWidth(phrase.substring(oldIndex, spaceIndex), slot) > maxWidth) {
							// Starts at oldIndex + 1 so each piece has at least one character,
							// even one that alone exceeds maxWidth.
							for (index = oldIndex + 1; index < spaceIndex && textWidth(phrase.substring(oldIndex, index + 1), slot) <= maxWidth; index++) {
							}
							nLines.insertElementAt(phrase.substring(oldIndex, index), i);
							i++;
							oldIndex = index;
						}
						index = spaceIndex;
						
						stringWidth = textWidth(phrase.substring(oldIndex, spaceIndex), slot);//set new width
					}
				} else {
					spaceIndex = index;
					stringWidth += onStringWidth + onLength;
				}
			}
			// Emits the rest of the phrase as its last piece.
			if (oldIndex < length) {
				nLines.insertElementAt(phrase.substring(oldIndex, spaceIndex), i);
				i++;
			}
		}		
		return toArray(nLines);
	}
	
	/**
	 * Collects garbage and waits one second, then opens url and exits; the exit runs even if
	 * opening throws.
	 */
	public static void shutdown(String url) {
		System.gc();		
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		
		try {
			MainCanvas.openUrl(url);
		} finally {
			MainCanvas.exitApp();
		}
	}
	
	protected final void pointerPressed(int x, int y) {		
		pointerDown = true;
	}
	
	protected final void pointerDragged(int x, int y) {
		pointerDragging = true;
	}

	public final void addCommand(Command command) {
		super.addCommand(command);
	}
	
	public final void removeCommand(Command command) {
		// Commands are only removed once switchScreen has set savedScreen.
		if (savedScreen != null) {
			super.removeCommand(command);
		}
	}

	/**
	 * Resets the cached screen 0, clearing it as current if it was. Then it returns to the
	 * displayable switchScreen remembered, or exits the app when none was recorded.
	 */
	public final void goBack(int result) {
		PortalScreen screen;
		if ((screen = (PortalScreen) screens.get("" + 0)) != null) {
			if (currentScreen == screen) {
				currentScreen = null;
			}
			screen.reset();
		}
		
		if (previousScreen != null) {
			MainCanvas.getDisplay().setCurrent(previousScreen);
		} else {
			MainCanvas.exitApp();
		}
	}
	
	public final void setDisplay(Displayable displayable) {
		// Full screen mode is set again before this canvas is shown.
		if (displayable == this) {
			setFullScreenMode(true);
		}
		MainCanvas.getDisplay().setCurrent(displayable);
	}

	public final void saveLanguage() {
		// the choice is already in language; the game's own language (display) stays the source
	}

	public final void commandAction(Command c, Displayable s) {		
		if (currentScreen != null) {
			currentScreen.commandAction(c);
		}
	}

	/**
	 * Returns the cached screen for i or builds one: 0 menu, 1 URL, 2 SMS. Id 3's plain Object
	 * fails the PortalScreen test and, like unknown ids, gives null. New screens are cached under
	 * "" + i.
	 */
	public final PortalScreen getScreen(int i) {
		PortalScreen screen;
		
		if ((screen = (PortalScreen) screens.get("" + i)) != null) {
			return screen;
		}
		
		//create screen
		Object screenObj = null;
		switch (i) {
			case 0:
				screenObj = new MenuScreen();
				break;
			case 1:
				screenObj = new UrlScreen();
				break;
			case 2:
				screenObj = new SmsScreen();
				break;
			case 3:
				screenObj = new Object();
				break;
			default:
				break;
		}
		
		if (screenObj != null && screenObj instanceof PortalScreen) {
			screen = (PortalScreen) screenObj;
			screens.put("" + i, screen);
			return screen;
		}
		return null;
	}

	public final boolean isScreenReady(int i) {
		PortalScreen screen;
		if ((screen = getScreen(0)) == null) {
			return false;
		}
		return screen.isReady();
	}
	
	/**
	 * Scans per-language blocks, each a language string value followed by an int byte length. The
	 * matching block holds an int, then entries of int id, type byte, int length and payload. A
	 * null lang gives null. Any IOException also gives null, including the end-of-file one when
	 * nothing matches.
	 */
	public static Object readResource(int id, String fn, String lang) {
		if (lang == null) {
			return null;
		}
		InputStream is = SpriteCanvas.class.getResourceAsStream(fn);
		DataInputStream dis = new DataInputStream(is);
		try {
			String l = (String) readValue(dis);
			while (!l.equals(lang)) {
				//skip lang resources				
				dis.skipBytes(dis.readInt());//length
				l = (String) readValue(dis);
			}
			dis.readInt();			
			int i = dis.readInt();
			while (i != id) {
				dis.skipBytes(1);
				dis.skipBytes(dis.readInt());//length
				i = dis.readInt();
			}
			return readValue(dis);
		} catch (IOException ioe) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
	}
	
	public static Object readEntry(int id, boolean common) {
		// The language variant puts "_" plus the language before the extension, for example
		// "/gs_resources_de.bin", with "en" as default. A missing file or id gives null.
		String p = resourceBase + (common ? "." : ( "_" + (language == null ? "en" : language) + ".")) + resourceExtension;
		
		InputStream is;
		if ((is = SpriteCanvas.class.getResourceAsStream(p)) == null) {
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		
		try {
			int i = dis.readInt();
			while (i != id) {
				dis.skipBytes(1);
				dis.skipBytes(dis.readInt());//length
				i = dis.readInt();
			}
			return readValue(dis);
		} catch (IOException ioe) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Reads a type byte and an int. Types 0 to 2 then read that many bytes as a UTF-8 string, an
	 * image or raw bytes. Type 3 reads a further int count and that many nested values. A failed
	 * image gives null, printing the trace only for payloads longer than one byte; Errors are
	 * printed and give null.
	 */
	static Object readValue(DataInputStream dis) throws IOException {
		try {
			Object v = null;
			byte[] b;
			
			byte type = dis.readByte();
			int i = dis.readInt();
			
			if (type == 0 || type == 1 || type == 2) {
				b = new byte[i];
				dis.readFully(b);
				
				if (type == 0) {
					v = new String(b, 0, b.length, "UTF-8");
				} else if (type == 1) {
					v = null;
					try {
						v = Image.createImage(b, 0, b.length);
					} catch (Exception e) { 
						if (b.length > 1) {
							e.printStackTrace();
						}
					}
				} else if (type == 2) {
					v = b;
				}
			} else if (type == 3) {
				v = new Object[dis.readInt()];
				for (int j = 0; j < ((Object[]) v).length; j++) {
					((Object[]) v)[j] = readValue(dis);			
				}
			}
			return v;
		} catch (Error er) {
			er.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keeps empty pieces between adjacent separators but adds no empty last piece, and only the
	 * last piece is trimmed. For example, "a\n\nb " gives "a", "", "b". Null gives an empty
	 * Vector.
	 */
	public static Vector split(String text, char c) {
		
		Vector result = new Vector();
		
		if (text == null) {
			return result;
		}
		int index;
		int oldIndex = 0;
		
		while ((index = text.indexOf(c, oldIndex)) >= 0) {
			result.addElement(text.substring(oldIndex, index));
			oldIndex = index + 1;
		}
		if (oldIndex < text.length()) {
			result.addElement(text.substring(oldIndex).trim());
		}
		return result;
	}
	
	public static String[] toArray(Vector v) {
		String[] array = new String[v.size()];
		v.copyInto(array);
		// The Vector is emptied once copied.
		v.removeAllElements();
		return array;
	}
	
	/**
	 * Frees the most recently loaded slot and makes it the next one loadImages fills; it should
	 * follow a matching load.
	 */
	public final void popGlyphs() {
		resourceSlot--;
		if (images != null) {		
			images[resourceSlot] = null;
		}
		if (imagesAlt != null) {
			imagesAlt[resourceSlot] = null;
		}
		if (glyphsLarge != null) {
			glyphsLarge[resourceSlot] = null;
		}
		if (glyphsSmall != null) {
			glyphsSmall[resourceSlot] = null;
		}
	}
	
	/**
	 * Clears every slot's images and tables, slot 0 included, and restarts allocation at 1.
	 * ascents and baselines keep their values.
	 */
	public final void unloadFonts() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		if (imagesAlt != null) {
			for (int i = 0; i < imagesAlt.length; i++) {
				imagesAlt[i] = null;
			}
		}	
		if (glyphsLarge != null) {
			for (int i = 0; i < glyphsLarge.length; i++) {
				glyphsLarge[i] = null;
			}
		}		
		if (glyphsSmall != null) {
			for (int i = 0; i < glyphsSmall.length; i++) {
				glyphsSmall[i] = null;
			}
		}
		resourceSlot = 1;
	}
	
	/**
	 * Treats data as a property key and returns its value only when non-empty, else null. Data
	 * that is not a String throws ClassCastException.
	 */
	public static String asText(Object data) {
		String text;
		
		if ((text = (String) data) == null) {
			return null;
		}
		if (text.length() > 0) {
			String result;
			
			if ((result = MainCanvas.getProperty(text)) != null && result.length() > 0) {
				return result;
			}
			return null;
		}
		return null;
	}
}

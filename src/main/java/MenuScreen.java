/*
 * Runs a paged menu of entries held as Object[] records, using the inherited state byte to pick
 * what update, paint and handleKey do in each screen. The constructor reads configuration and
 * builds the record map and group rows from a bundled resource through loadEntries. validate must
 * run before onShow because onShow uses the MenuThread it starts. onShow loads images and fonts,
 * then either opens the language picker or jumps to the first group. setState precomputes every
 * layout field that paint later reads. mergeEntries rebuilds the map and groups from worker
 * results, and reset drops everything and parks the screen in state 15.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Record slots, as used below: 0 id, 1 title, 2 description, 3 link or service text, 4 list image
 * (resource name or Image), 5 icon (resource name, byte[] data, Image, "" meaning still to
 * download, or null), 6 "1" when the group is the entry itself, 7 "1" for records that server data
 * may not replace.
 */
public final class MenuScreen extends PortalScreen
{
	/**
	 * Maps a record id (slot 0) to its record, so group rows only hold ids and every lookup goes
	 * through here.
	 */
	public Hashtable entryMap;

	/**
	 * Font handles from SpriteCanvas.loadImages; 0 means not loaded yet, which is why reset sets
	 * them back to 0.
	 */
	private byte primaryFont = 0;
	private byte menuFont = 0;
	private byte secondaryFont = 0;
	/**
	 * Font that the list screens draw with: secondaryFont in the language picker, menuFont in a
	 * group list.
	 */
	private byte listFont;
	/**
	 * True only when the mode is not "off" and at least one group row was built; validate refuses
	 * to start otherwise.
	 */
	private boolean enabled;

	private String portalUrl = null;
	private String portalToken = null;
	/**
	 * The constructor normalises this to exactly one of the three listed values.
	 */
	private String portalMode; // 'wap', 'static', 'off'
	/**
	 * True only when the URL is non-blank and not "off" and a non-empty token exists; otherwise
	 * portalUrl is nulled.
	 */
	private boolean portalEnabled = false;
	/**
	 * Comma list of group ids whose lists get an extra download row, tested with
	 * SpriteCanvas.listContains.
	 */
	private String friendList;

	/**
	 * Address shown by state 5; in "static" mode an empty value also hides every link row and
	 * detail prompt.
	 */
	private String trialUrl = null;

	/**
	 * Set from outside and consumed by update: phase 0 pairs with state 7, phase 1 with state 8,
	 * phase 2 with state 3; both go back to -1 once handled.
	 */
	public byte pendingPhase = -1;
	public byte pendingValue = -1;

	/**
	 * One row per group: element 0 is the parent id, the rest are child ids. A row of length 1 is
	 * a parent whose slot 6 is "1", shown directly in state 3.
	 */
	String[][] menuGroups;
	private int rowGap;
	private int itemGap;
	private int inset;

	/**
	 * groupIndex starts at -1 so the first selectNext lands on group 0; itemIndex 0 means the
	 * parent itself and 1 or more indexes a child in the row.
	 */
	int groupIndex = -1, itemIndex = 0;
	/**
	 * Tell how the current group was reached: set by selectNext or selectPrev, cleared when the
	 * user picks a row. While set, left, right and back move between groups, and an empty entry is
	 * skipped in the same direction.
	 */
	private boolean movingForward = true;
	private boolean movingBack = false;

	private MenuThread worker;
	/**
	 * Monitor that reset holds while clearing the worker's task and running flag.
	 */
	private final Object lock = new Object();

	/**
	 * arrowUp holds two arrows side by side and scrollArrow two arrows stacked, so onShow halves
	 * their width and height; frameImage and cornerImage are cut into quadrants of frameHalf and
	 * cornerHalf.
	 */
	private Image arrowUp, scrollArrow, selectedFrame, frameImage, cornerImage;
	private Image softLeft, softRight;
	private Image stripImage;
	/**
	 * Decide whether scroll arrows are drawn and whether Up/Down move the text; setState clears
	 * both before each layout.
	 */
	private boolean canScrollUp, canScrollDown;
	private int arrowWidth, arrowHeight, scrollWidth, scrollHeight, frameHalf, cornerHalf;
	private int stripW, stripH, footerY, footerX, arrowY;

	/**
	 * Icon used when a record has no icon or its download failed; read on demand when state 3
	 * first needs it.
	 */
	public Image iconFallback;
	private Image iconImage;
	/**
	 * panelW and panelH come from a "WxH" configuration value parsed in onShow; the panel is the
	 * icon area at the top of state 3.
	 */
	private int iconX, iconY, panelX, panelY, panelW, panelH;
	/**
	 * Ascents of menuFont and primaryFont, used as row heights in every layout sum.
	 */
	private int lineHeight, smallLineHeight;
	/**
	 * True while the record's icon is being fetched, so paint draws a progress bar in the panel
	 * instead of an icon.
	 */
	private boolean showPlaceholder;
	boolean showProgress;
	private int marginX, textX, imageWidthMax, imageHeightMax;

	/**
	 * hasFriends and hasInfoEntry add extra rows after the children in a group list, in that
	 * order; hasDetail shows the blinking link prompt in state 3.
	 */
	private boolean hasInfoEntry, hasFriends, hasDetail;
	private boolean scrollable;
	/**
	 * viewTop..viewBottom is the pixel band of the list, scrollTop the first row drawn, selected
	 * the highlighted row; itemX and itemHeights hold per-row x and height.
	 */
	private int viewTop, viewBottom, scrollTop, selected, itemX[], itemHeights[];
	private int textBlockHeight, headerY, rowTextY;
	private String itemLines[][];
	/**
	 * Header lines in the list screens, message lines in state 3 and the notice screens; titleX
	 * may be shorter, holding positions for the centred lines only.
	 */
	private String[] titleLines;
	private int[] titleX;
	private Image[] itemImages;

	/**
	 * scrollY is the y of the first text line: scrollMin is its top position and scrollMax its
	 * lowest, so scrolling down makes scrollY smaller.
	 */
	private int scrollY, scrollMin, scrollMax, contentTop, contentRight, contentBottom, leftEdge, contentWidth;
	private int centerX;
	/**
	 * triangleSize sizes the drawn scroll triangles in state 3; pulseOn flips every five update
	 * calls to make arrows bob.
	 */
	private int triangleSize, pulseCounter = 0;
	private boolean pulseOn = false;

	private TextBox nameBox;
	private Command okCommand, backCommand;
	/**
	 * Result of the number request, set through setChoice: 0 while waiting, 1 or 2 pick the result
	 * text, and -1 after it is shown.
	 */
	private int pendingChoice = -1;

	/**
	 * State 0 progress bar shows loadStep out of splashDelay; validate sets the total and onShow
	 * raises loadStep after each load step.
	 */
	private int splashDelay;
	private int loadStep;
	private boolean blinkOn = false;
	private int blinkCounter = 0;

	private String hintText;
	/**
	 * animPhase cycles 0..3 and animOffset shifts the sending text by that many dot widths, so
	 * trailing dots appear to move.
	 */
	private int animPhase, dotWidth, animTimer, animOffset, titleWidth;
	/**
	 * Turns on the number-entry screens 10 to 13; the constructor sets it from configuration
	 * whatever the initial value.
	 */
	private boolean extendedMode = true;

	/**
	 * State to restore when the screen turns back from landscape.
	 */
	private byte savedState;
	/**
	 * State that back and the finished notices go to; handlers set it before opening a sub-screen.
	 */
	private byte returnState;
	private String pendingUrl;
	/**
	 * State entered when the ad notice (9) or number prompt (13) is confirmed with Ok.
	 */
	private byte pendingAction = -1;
	/**
	 * Set by confirming the ad notice, so later downloads skip it until reset.
	 */
	private boolean adShown = false;

	/**
	 * Wrapped link prompt and option text for state 3 with their centred x positions; both are
	 * wrapped once and reused for every record.
	 */
	private String[] dialogLines, optionTexts;
	private int[] dialogX, optionX;
	private int dialogY, dialogHeight, dialogTextWidth;
	private int optionBoxWidth, optionBoxHeight, listTop;

	/**
	 * Builds the record map and group rows once each; later calls only fill in what is still null.
	 * Config 48 gives the download-row list and config 47 the group order. Records of resource 1
	 * are kept when the portal is on or slot 7 is "1". Records of resource 2 are kept when listed
	 * in friendList or when their forward list names an id already mapped.
	 */
	private void loadEntries()
	{
		// Only read while the portal is on; otherwise no group gets a download row.
		if (portalEnabled && friendList == null)
		{
			friendList = SpriteCanvas.asText(SpriteCanvas.readEntry(48, true));
			if (friendList != null)
				friendList = friendList.trim();
		}
		if (entryMap == null)
		{
			entryMap = new Hashtable();
			Object[] arr = (Object[])SpriteCanvas.readResource(1, "/gs_moregames.bin", "common");
			for (int i = 0; i < arr.length; i++)
			{
				// An empty description becomes null so later checks only test for null.
				if ("".equals(((Object[])arr[i])[2]))
					((Object[])arr[i])[2] = null;
				((Object[])arr[i])[3] = SpriteCanvas.asText(((Object[])arr[i])[3]);
				// Without a portal only records marked "1" in slot 7 survive.
				if (portalEnabled || "1".equals(((Object[])arr[i])[7]))
					entryMap.put(((Object[])arr[i])[0], arr[i]);
			}
			arr = null;
			arr = (Object[])SpriteCanvas.readResource(2, "/gs_moregames.bin", "common");
			for (int i = 0; i < arr.length; i++)
			{
				if ("".equals(((Object[])arr[i])[2]))
					((Object[])arr[i])[2] = null;
				((Object[])arr[i])[3] = SpriteCanvas.asText(((Object[])arr[i])[3]);
				// Forward list for a record: asText of configuration 28 joined with the record id,
				// read as comma-separated ids.
				String forwardUrl = SpriteCanvas.asText((String)SpriteCanvas.readEntry(28, true) + ((Object[])arr[i])[0]);
				Vector groups = new Vector();
				if (forwardUrl != null)
				{
					Vector parts = SpriteCanvas.split(forwardUrl, ',');
					for (int j = 0; j < parts.size(); j++)
					{
						if (entryMap.containsKey(parts.elementAt(j)))
							groups.addElement(parts.elementAt(j));
					}
				}
				// Resource 1 must be loaded first, since this test needs those ids in the map.
				if (SpriteCanvas.listContains(friendList, (String)(((Object[])arr[i])[0])) || groups.size() > 0)
					entryMap.put(((Object[])arr[i])[0], arr[i]);
			}
			arr = null;
		}
		if (menuGroups == null)
		{
			// Comma list of parent ids in display order; when absent menuGroups stays null and the
			// constructor leaves the screen disabled.
			String menuOrder = SpriteCanvas.asText(SpriteCanvas.readEntry(47, true));
			if (menuOrder != null)
			{
				Vector temp = SpriteCanvas.split(menuOrder, ',');
				// p-- keeps the index on the element that moved into the removed slot, so
				// consecutive unknown ids are all dropped; for "a,x,y,b" with x and y unknown the
				// list becomes "a,b".
				for (int p = 0; p < temp.size(); p++)
				{
					if (!entryMap.containsKey(temp.elementAt(p)))
						temp.removeElementAt(p--);
				}
				for (int p = 0; p < temp.size(); p++)
				{
					if (entryMap.containsKey(temp.elementAt(p)) == false)
						temp.removeElementAt(p);
				}
				menuGroups = new String[temp.size()][];
				for (int p = 0; p < temp.size(); p++)
				{
					String parent = (String)temp.elementAt(p);
					// A parent marked "1" in slot 6 becomes a one-id row and opens straight into
					// state 3.
					if ("1".equals(((Object[])entryMap.get(parent))[6]))
					{
						menuGroups[p] = new String[1];
						menuGroups[p][0] = parent;
					}
					else
					{
						// Children come from the same forward list used above, filtered to mapped
						// ids; for forward "c1,zz,c2" with zz unknown the row is [parent, c1, c2].
						String forwardUrl = SpriteCanvas.asText((String)SpriteCanvas.readEntry(28, true) + parent);
						Vector groups = new Vector();
						if (forwardUrl != null)
						{
							Vector parts2 = SpriteCanvas.split(forwardUrl, ',');
							for (int j = 0; j < parts2.size(); j++)
							{
								if (entryMap.containsKey(parts2.elementAt(j)))
									groups.addElement(parts2.elementAt(j));
							}
						}
						menuGroups[p] = new String[groups.size() + 1];
						menuGroups[p][0] = parent;
						for (int j = 0; j < groups.size(); j++)
							menuGroups[p][j + 1] = (String)groups.elementAt(j);
					}
				}
				temp = null;
			}
			menuOrder = null;
		}
	}

	/**
	 * Reads mode, URL, token, extended flag and trial address from configuration, then builds the
	 * menu so isReady can answer straight away.
	 */
	public MenuScreen()
	{
		portalMode = SpriteCanvas.asText(SpriteCanvas.readEntry(31, true));
		if (portalMode != null && portalMode.length() != 0)
		{
			// Case-insensitive: "WAP" becomes "wap", "Static" becomes "static", anything else,
			// null or empty becomes "off".
			if ("wap".toLowerCase().equals(portalMode.toLowerCase()))
				portalMode = "wap";
			else if ("static".toLowerCase().equals(portalMode.toLowerCase()))
				portalMode = "static";
			else portalMode = "off";
		}
		else portalMode = "off";
		String urlKey = null;
		// Configuration 25 holds a property key, not the URL itself; the URL is read from
		// MainCanvas properties.
		if ((urlKey = (String)SpriteCanvas.readEntry(25, true)) != null)
			portalUrl = MainCanvas.getProperty(urlKey);
		portalToken = SpriteCanvas.asText(SpriteCanvas.readEntry(34, true));
		if ((portalUrl != null)&&(portalUrl.trim().length()!=0)&&(!portalUrl.toLowerCase().equals("off".toLowerCase()))
				&&(portalToken != null)&&(portalToken.length()!=0))
		{
			portalEnabled=true;
		}
		else
		{
			portalUrl = null;
			portalEnabled=false;
		}

		loadEntries();

		// Needs loadEntries to have run: with no order list or no known ids the screen reports not
		// ready.
		enabled = !("off".equals(portalMode)) && (menuGroups != null) && (menuGroups.length > 0);
		String extendedFlag = null;
		// Only "y" in any case enables the number-entry screens; a missing value disables them.
		if ((extendedFlag = SpriteCanvas.asText(SpriteCanvas.readEntry(26, true))) != null)
		{
			if ("y".equals(extendedFlag.toLowerCase()))
				extendedMode = true;
			else extendedMode = false;
		}
		else extendedMode = false;
		trialUrl = SpriteCanvas.asText(SpriteCanvas.readEntry(49, true));
	}

	public final boolean isReady()
	{
		return enabled;
	}

	/**
	 * Loads images and sizes, hands token, URL and label to the worker, then picks a language.
	 * worker must exist, so validate has to run first. Any exception, such as a missing image, is
	 * swallowed and leaves the screen in state 0.
	 */
	public final void onShow()
	{
		loadEntries();
		loadStep++;
		try
		{
			String _size = (String)SpriteCanvas.readEntry(32, true);
			try
			{
				// "200x150" gives panelW 200 and panelH 150; a malformed value keeps the previous
				// size.
				panelW = Integer.parseInt(_size.substring(0, _size.indexOf('x')));
				panelH = Integer.parseInt(_size.substring(_size.indexOf('x') + 1, _size.length()));
			}
			catch (Exception _e)
			{
			}
			_size = null;
			loadStep++;
			if (arrowUp == null)
				arrowUp = (Image)SpriteCanvas.readEntry(36, true);
			// arrowUp holds the left and right arrows side by side, so each is half the width.
			arrowWidth = arrowUp.getWidth() / 2;
			arrowHeight = arrowUp.getHeight();
			loadStep++;
			if (scrollArrow == null)
				scrollArrow = (Image)SpriteCanvas.readEntry(35, true);
			scrollWidth = scrollArrow.getWidth();
			// scrollArrow stacks the up and down arrows, so each frame is half the height.
			scrollHeight = scrollArrow.getHeight() / 2;
			loadStep++;
			if (softLeft == null)
				softLeft = (Image)SpriteCanvas.readEntry(33, true);
			loadStep++;
			if (softRight == null)
				softRight = (Image)SpriteCanvas.readEntry(40, true);
			loadStep++;
			if (frameImage == null)
			{
				frameImage = (Image)SpriteCanvas.readEntry(30, true);
				frameHalf = frameImage.getWidth() / 2;
			}
			loadStep++;
			if (selectedFrame == null)
				selectedFrame = (Image)SpriteCanvas.readEntry(41, true);
			loadStep++;
			if (cornerImage == null)
			{
				cornerImage = (Image)SpriteCanvas.readEntry(23, true);
				cornerHalf = cornerImage.getWidth() / 2;
			}
			loadStep++;
			// The soft-key row is as tall as the taller key image, and footerY is its top on the
			// 240x320 layout.
			int ih = softLeft.getHeight() > softRight.getHeight() ? softLeft.getHeight() : softRight.getHeight();
			int iw = softLeft.getWidth() > softRight.getWidth() ? softLeft.getWidth() : softRight.getWidth();
			footerY = 320 - ih;
			// Right key is drawn flush with the right edge.
			footerX = 240 - softRight.getWidth();
			loadStep++;
			if (portalEnabled)
				worker.setToken(portalToken);
			String _title = (String)SpriteCanvas.readEntry(44, true);
			worker.setUrl(portalUrl);
			worker.setLabel(_title);
			if (okCommand == null)
				okCommand = new Command("Ok", Command.OK, 1);
			if (backCommand == null)
				backCommand = new Command("Back", Command.BACK, 1);
			loadStep++;
			String currentLang = SpriteCanvas.language;
			String _lang;
			// No device language: keep the saved one if any, else ask the user with the picker
			// (state 1).
			if ((_lang = SpriteCanvas.instance.display.currentLangName()) == null)
			{
				if (currentLang != null)
				{
					loadFonts();
					selectNext();
				}
				else
				{
					returnState = 1;
					setState((byte)1);
				}
			}
			else if (!_lang.equals(currentLang))
			{
				// Device language is used only if it is one of the seven codes; an unknown code
				// also opens the picker.
				String[] langs = SpriteCanvas.toArray(SpriteCanvas.split("en,fr,it,de,es,br,ru", ','));
				int foundIndex = -1;
				for (int i = 0; i < langs.length; i++)
				{
					if (langs[i].equals(_lang))
					{
						foundIndex = i;
						i = langs.length;
					}
				}
				if (foundIndex == -1)
				{
					returnState = 1;
					setState((byte)1);
				}
				else
				{
					SpriteCanvas.language = langs[foundIndex];
					loadFonts();
					selectNext();
				}
			}
			else
			{
				loadFonts();
				selectNext();
			}
		}
		catch (Exception me)
		{
		}
	}

	/**
	 * Refuses when disabled; otherwise loads the seven-frame progress strip, starts a fresh worker
	 * with action 4, and shows the loading bar (state 0) until onShow finishes.
	 */
	public final boolean validate(Object[] p)
	{
		if (enabled == false)
			return false;
		System.gc();
		if (stripImage == null)
		{
			stripImage = (Image)SpriteCanvas.readEntry(45, true);
			stripW = stripImage.getWidth() / 7;
			stripH = stripImage.getHeight();
		}
		worker = new MenuThread(this);
		worker.start();
		splashDelay = 13;
		loadStep = 0;
		worker.requestAction((byte)4, null);
		state = 0;
		return true;
	}

	/**
	 * Stops the worker and drops records, groups, images, text and fonts so the screen can be
	 * rebuilt. groupIndex -1 and font handles 0 make the next start begin at group 0 and reload
	 * fonts; state 15 makes paint draw only the blank background.
	 */
	public final void reset()
	{
		synchronized (lock)
		{
			worker.task = null;
			worker.running = false;
			lock.notify();
		}
		adShown = false;
		worker.terminate();
		worker = null;
		if (entryMap != null)
		{
			entryMap.clear();
			entryMap = null;
		}
		if (menuGroups != null)
		{
			for (int i = 0; i < menuGroups.length; i++)
			{
				for (int j = 0; j < menuGroups[i].length; j++)
					menuGroups[i][j] = null;
			}
			menuGroups = null;
		}
		if (itemImages != null)
		{
			for (int i = 0; i < itemImages.length; i++)
				itemImages[i] = null;
			itemImages = null;
		}
		itemHeights = null;
		if (titleLines != null)
		{
			for (int i = 0; i < titleLines.length; i++)
				titleLines[i] = null;
			titleLines = null;
		}
		scrollArrow = null;
		arrowUp = null;
		iconImage = null;
		frameImage = null;
		cornerImage = null;
		selectedFrame = null;
		softRight = null;
		softLeft = null;
		stripImage = null;
		iconFallback = null;
		if (optionTexts != null)
		{
			for (int i = 0; i < optionTexts.length; i++)
				optionTexts[i] = null;
			optionTexts = null;
		}
		if (dialogLines != null)
		{
			for (int i = 0; i < dialogLines.length; i++)
				dialogLines[i] = null;
			dialogLines = null;
		}
		dialogX = null;
		SpriteCanvas.instance.unloadFonts();
		primaryFont = 0;
		menuFont = 0;
		secondaryFont = 0;
		groupIndex = -1;
		System.gc();
		state = (byte)15;
	}

	/**
	 * Per-tick logic; each call is counted as 100 units in the worker idle countdown and the text
	 * animation. It handles landscape, worker completion, replies through
	 * pendingPhase/pendingValue, the sending animation and the blink counters.
	 */
	public final void update()
	{
		// Negative only when width exceeds height, so turning the device shows the landscape
		// notice; turning back restores savedState.
		if (80 * (SpriteCanvas.instance.height - SpriteCanvas.instance.width) < 0)
		{
			if (state != 6)
			{
				savedState = state;
				setState((byte)6);
			}
		}
		else if (state == 6)
			setState(savedState);
		// Once the worker reports a result, its idle counter drains 100 per tick; when it goes
		// negative the worker is told to skip and a download screen returns to returnState.
		if (MenuThread.result >= 0)
		{
			worker.idleTicks -= 100;
			if (worker.idleTicks < 0)
				worker.skipRequested = true;
		}
		if (MenuThread.result >= 0 && worker.idleTicks < 0)
		{
			if (state == 7 || state == 8)
				setState(returnState);
		}
		if (state == 7 && pendingPhase == (byte)0 && pendingValue >= 0)
		{
			// Reply to the download-list request: 1 shows the completion notice (state 14),
			// anything else goes back.
			if (pendingValue == 1)
				setState((byte)14);
			else
				setState(returnState);
			pendingValue = -1;
			pendingPhase = -1;
		}
		else if (state == 8 && pendingPhase == (byte)1 && pendingValue >= 0)
		{
			// Reply to a record download: 1 shows the completion notice, 2 goes back, other values
			// rebuild state 3 so the downloaded record is shown.
			if (pendingValue == 1)
				setState((byte)14);
			else if (pendingValue == 2)
				setState(returnState);
			else
				setState((byte)3);
			pendingValue = -1;
			pendingPhase = -1;
		}
		else if (state == 3 && pendingPhase == (byte)2 && pendingValue >= 0)
		{
			// Reply to an icon download: value 1 clears the record's icon so the rebuilt state 3
			// shows the fallback instead of asking again.
			if (showProgress)
			{
				if (pendingValue == 1)
				{
					Object[] e = null;
					try
					{
						// Indexes may be stale after mergeEntries replaced the groups, hence the
						// guarded lookup.
						e = (Object[])entryMap.get(menuGroups[groupIndex][itemIndex]);
					}
					catch (Exception err)
					{
					}
					if (e != null)
						e[5] = null;
					e = null;
				}
				setState((byte)3);
			}
			pendingValue = -1;
			pendingPhase = -1;
		}
		if (extendedMode && state == 11)
		{
			// setState(12) reads pendingChoice to choose its text, so it is cleared only after the
			// call.
			if (pendingChoice > 0)
			{
				setState((byte)12);
				pendingChoice = -1;
			}
			animTimer += 100;
			// Phase advances every fifth tick and wraps after 3: timer 100..500 then phase 1, and
			// so on up to 3, then 0.
			if (animTimer % 500 == 0)
			{
				animPhase++;
				if (animPhase == 4)
					animPhase = 0;
				animTimer = 0;
			}
			animOffset = animPhase * dotWidth;
		}
		pulseCounter++;
		if (pulseCounter > 4)
		{
			pulseOn = !pulseOn;
			pulseCounter = 0;
		}
		blinkCounter++;
		if (blinkCounter > 8)
		{
			blinkOn = !blinkOn;
			blinkCounter = 0;
		}
	}

	/**
	 * Key codes: 1 Ok, 2 back, 3 right, 4 left, 5 up, 6 down, 48 opens the number prompt. The
	 * meaning of each key depends on state.
	 */
	public final void handleKey(int key)
	{
		switch (key)
		{
			case 1: // Ok button pressed
			{
				switch (state)
				{
					case 1:
					{
						// Picker rows are in the same order as this code list, so the selected row
						// is the language index.
						String[] langs = SpriteCanvas.toArray(SpriteCanvas.split("en,fr,it,de,es,br,ru", ','));
						SpriteCanvas.language = langs[selected];
						SpriteCanvas.instance.saveLanguage();
						loadFonts();
						selectNext();
					}
					break;
					case 2:
					{
						// Rows are the children, then the download row if hasFriends, then the
						// link row if hasInfoEntry. With 3 children and both extras there are 5
						// rows: row 3 (length-2) downloads, row 4 (length-1) opens the parent
						// link.
						returnState = state;
						movingBack = false;
						movingForward = false;
						if ((hasFriends && hasInfoEntry && selected == itemLines.length - 2)
								|| (hasFriends && !hasInfoEntry && selected == itemLines.length - 1))
						{
							// The first download shows the ad notice with state 7 queued; after
							// that it goes straight to the download.
							if (!adShown)
							{
								pendingAction = 7;
								setState((byte)9);
							}
							else setState((byte)7);
						}
						else if (hasInfoEntry && selected == itemLines.length-1)
						{
							pendingUrl = (String)(((Object[])entryMap.get(menuGroups[groupIndex][0]))[3]);
							if ((portalMode != null)
									&& ("static".toLowerCase().equals(portalMode.toLowerCase())))
								setState((byte)5);
							else setState((byte)4);
						}
						else
						{
							// Row i is child i+1 in the group row, since element 0 is the parent.
							itemIndex = selected + 1;
							movingBack = false;
							movingForward = false;
							setState((byte)3);
						}
					}
					break;
					case 3:
					{
						// Opens this record's link, or only shows the address in "static" mode.
						if (hasDetail)
						{
							returnState = state;
							pendingUrl = (String)(((Object[])entryMap.get(menuGroups[groupIndex][itemIndex]))[3]);
							if ((portalMode != null)
									&& ("static".toLowerCase().equals(portalMode.toLowerCase())))
								setState((byte)5);
							else setState((byte)4);
						}
					}
					break;
					case 4:
					{
						try
						{
							// If the platform cannot open the link, the address is shown as a
							// notice instead.
							SpriteCanvas.shutdown(pendingUrl);
						}
						catch (Throwable _shutdownError)
						{
							setState((byte)5);
						}
					}
					break;
					case 9:
						// Falls through to case 13 so confirming either notice enters
						// pendingAction.
						adShown = true; // the ad notice is shown only once
					case 13:
						setState(pendingAction);
					break;
					case 10:
					{
						String numStr = nameBox.getString();
						// Longer input is cut to 12 characters, e.g. "1234567890123" becomes
						// "123456789012"; empty input keeps the text box open.
						if (nameBox.getString().length() > 12)
							numStr = numStr.substring(0, 12);
						nameBox.setString(numStr);
						if (nameBox.getString().length() > 0)
						{
							setState((byte)11);
							SpriteCanvas.instance.setDisplay(SpriteCanvas.instance);
						}
					}
					break;
				}
				break;
			}
			case 2: // back button
			{
				// In the list screens, or in a detail reached by moving between groups, back
				// leaves the menu.
				if (state == 1 || (state == 2) || (state == 3 && (movingForward || movingBack)))
					SpriteCanvas.instance.goBack(0);
				else if (state == 3)
				{
					// setState(2) rebuilds the highlight from itemIndex, so the list reopens on
					// the record just viewed.
					selected = itemIndex - 1;
					setState((byte)2);
				}
				else if (state == 9)
				{
					// Backing out of the ad notice keeps moving in the current direction, so the
					// entry that needed it is skipped.
					if (movingForward)
						selectNext();
					else if (movingBack)
						selectPrev();
					else
						setState(returnState);
				}
				else if (state == 7 || state == 8)
				{
					// Back only acts while the worker result matches the screen (0 for the list
					// download, 1 for a record download); the worker is told to skip.
					if (state == 7 && MenuThread.result == 0)
					{
						worker.skipRequested = true;
						itemIndex = selected + 1;
						setState((byte)2);
					}
					else if (state == 8 && MenuThread.result == 1)
					{
						worker.skipRequested = true;
						// itemIndex 0 means a one-record group, which has no list to return to, so
						// the next group is shown.
						if (itemIndex == 0)
							selectNext();
						else
						{
							itemIndex = selected + 1;
							setState((byte)2);
						}
					}
				}
				else if (state == 14)
				{
					if (movingForward)
						selectNext();
					else if (movingBack)
						selectPrev();
					else
						setState(returnState);
				}
				else if (state == 10)
				{
					setState(returnState);
					SpriteCanvas.instance.setDisplay(SpriteCanvas.instance);
				}
				else if (state == 6)
				{
				}
				else
					setState(returnState);
			}
			break;
			case 3: // Scroll Right key
			{
				// Between groups, left and right change group; inside a group's detail they cycle
				// through its children.
				if ((state == 2) || (state == 3 && (movingForward || movingBack)))
					selectNext();
				else if (state == 3)
				{
					// Wraps: with 3 children, right from child 3 goes to child 1 and left from
					// child 1 goes to child 3.
					if (itemIndex < (menuGroups[groupIndex].length - 1))
						itemIndex += 1;
					else
						itemIndex = 1;
					selected = itemIndex - 1;
					setState((byte)3);
				}
			}
			break;
			case 4: // Scroll Left key
			{
				if ((state == 2) || (state == 3 && (movingForward || movingBack)))
					selectPrev();
				else if (state == 3)
				{
					if (itemIndex > 1)
						itemIndex -= 1;
					else
						itemIndex = menuGroups[groupIndex].length - 1;
					selected = itemIndex - 1;
					setState((byte)3);
				}
			}
			break;
			case 5: // UP arrow
			{
				// In text screens Up scrolls by one line plus gap and clamps at scrollMin; in list
				// screens it moves the highlight.
				if (state != 1 && state != 2)
				{
					if (canScrollUp)
					{
						// Detail text uses the smaller line height, other screens the menu line
						// height.
						if (state == 3)
							scrollY += smallLineHeight + rowGap;
						else
							scrollY += lineHeight + rowGap;
						if (scrollY >= scrollMin)
						{
							scrollY = scrollMin;
							canScrollUp = false;
						}
						else
							canScrollUp = true;
						if (scrollY <= scrollMax)
						{
							scrollY = scrollMax;
							canScrollDown = false;
						}
						else
							canScrollDown = true;
					}
				}
				else
				{
					if (selected > 0)
					{
						// Moving above the first visible row scrolls the window up by one row.
						if (selected == scrollTop)
							scrollTop--;
						selected--;
						canScrollUp = scrollable && selected > 0;
						canScrollDown = scrollable && selected < itemHeights.length;
					}
				}
			}
			break;
			case 6: // Down arrow
			{
				// Mirror of Up: scrollY falls by one line and clamps at scrollMax.
				if (state != 1 && state != 2)
				{
					if (canScrollDown)
					{
						if (state == 3)
							scrollY -= smallLineHeight + rowGap;
						else
							scrollY -= lineHeight + rowGap;
						if (scrollY >= scrollMin)
						{
							scrollY = scrollMin;
							canScrollUp = false;
						}
						else
							canScrollUp = true;
						if (scrollY <= scrollMax)
						{
							scrollY = scrollMax;
							canScrollDown = false;
						}
						else
							canScrollDown = true;
					}
				}
				else
					advanceSelection();
			}
			break;
			case 48:
			{
				// In extended mode a record's number prompt is shown first, then confirming it
				// opens the number entry (state 10).
				if (extendedMode && state == 3)
				{
					returnState = state;
					pendingAction = 10;
					setState((byte)13);
				}
			}
			break;
		}
	}

	/**
	 * Draws a rounded two-tone box on (x,y,w,h) one pixel lower than given. Corners are quadrants
	 * of a 2*frameHalf image, so any image passed must share frameHalf. head fills the upper half,
	 * body1 a 2-pixel band at the middle, body2 the lower half. tail1, tail2 and fixed greys shade
	 * the bottom edge. The clip is reset to the full screen afterwards.
	 */
	private void drawFrameBox(Graphics g, int x, int y, int w, int h, int border, int head, int body1,
			int body2, int tail1, int tail2, Image corner)
	{
		y++;
		// Each corner clip shows one quadrant of the corner image: the image is drawn shifted by
		// 2*frameHalf for the bottom and right corners so only that quadrant falls inside the
		// clip.
		g.setClip(x, y, frameHalf, frameHalf);
		g.drawImage(corner, x, y, 0);
		g.setClip(x, y + h - frameHalf, frameHalf, frameHalf);
		g.drawImage(corner, x, y + h - 2 * frameHalf, 0);
		g.setClip(x + w - frameHalf, y, frameHalf, frameHalf);
		g.drawImage(corner, x + w - 2 * frameHalf, y, 0);
		g.setClip(x + w - frameHalf, y + h - frameHalf, frameHalf, frameHalf);
		g.drawImage(corner, x + w - 2 * frameHalf, y + h - 2 * frameHalf, 0);
		g.setClip(x, y, w, h);
		int topY = y + frameHalf;
		int bottomY = y + h - frameHalf;
		int midY = y + h / 2;
		// Side edges only when the box is taller than both corners.
		if (topY < bottomY)
		{
			g.setColor(0xe2e2e2);
			g.drawLine(x, topY, x, bottomY);
			g.setColor(border);
			g.drawLine(x + 1, topY, x + 1, midY);
			g.drawLine(x + w - 1, topY, x + w - 1, midY);
			g.setColor(tail2);
			g.drawLine(x + 1, bottomY, x + 1, midY);
			g.drawLine(x + w - 1, bottomY, x + w - 1, midY);
			g.setColor(head);
			g.fillRect(x + 2, topY, w - 3, midY - topY);
			g.setColor(body1);
			g.fillRect(x + 2, midY, w - 3, 2);
			g.setColor(body2);
			g.fillRect(x + 2, midY + 2, w - 3, bottomY - midY - 2);
		}
		int leftX = x + frameHalf;
		int rightX = x + w - frameHalf;
		// Top and middle fills only when the box is wider than both corners.
		if (rightX > leftX)
		{
			g.setColor(border);
			g.drawLine(leftX, y, rightX, y);
			g.setColor(head);
			g.fillRect(leftX, y + 1, rightX - leftX, midY - y - 1);
			g.setColor(body1);
			g.fillRect(leftX, midY, rightX - leftX, 2);
			g.setColor(body2);
			g.fillRect(leftX, midY + 2, rightX - leftX, y + h - midY - 6);
			g.setColor(tail1);
			g.drawLine(leftX, y + h - 5, rightX, y + h - 5);
			g.setColor(tail2);
			g.drawLine(leftX, y + h - 4, rightX, y + h - 4);
			g.setColor(0xadadad);
			g.drawLine(leftX, y + h - 3, rightX, y + h - 3);
			g.setColor(0xc2c2c2);
			g.drawLine(leftX, y + h - 2, rightX, y + h - 2);
			g.setColor(0xe0e0e0);
			g.drawLine(leftX, y + h - 1, rightX, y + h - 1);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws a track and thumb from seven stripW-wide frames of stripImage: 0-2 are track left,
	 * middle and right, 3-4 thumb left and middle, 5 the thumb end, 6 the end when the thumb fills
	 * the bar. Each frame is chosen by offsetting the image against a one-frame clip. The clip is
	 * left set.
	 */
	private void drawScrollBar(Graphics g, int barX, int barY, int barLength, boolean showThumb,
			int totalUnits, int thumbPos)
	{
		g.setClip(barX, barY, stripW, stripH);
		g.drawImage(stripImage, barX, barY, 0);
		// Middle frames fill between the caps, then one more middle frame and the right cap close
		// the track.
		for (int px = barX + stripW; px < barX + barLength - 2 * stripW; px += stripW)
		{
			g.setClip(px, barY, stripW, stripH);
			g.drawImage(stripImage, px - stripW, barY, 0);
		}
		int endX = barX + barLength - 2 * stripW;
		g.setClip(endX, barY, stripW, stripH);
		g.drawImage(stripImage, endX - stripW, barY, 0);
		endX = endX + stripW;
		g.setClip(endX, barY, stripW, stripH);
		g.drawImage(stripImage, endX - 2 * stripW, barY, 0);
		if (showThumb && totalUnits > 0 && thumbPos > 0)
		{
			// Example: barLength 180, totalUnits 1000, thumbPos 250 gives a 45-pixel thumb; a gap
			// under one frame fills the bar, and a thumb under two frames is not drawn.
			int thumbWidth = barLength * thumbPos / totalUnits;
			if ((barLength - thumbWidth) < stripW)
				thumbWidth = barLength;
			else if (thumbWidth < 2 * stripW)
				return;
			g.setClip(barX, barY, stripW, stripH);
			g.drawImage(stripImage, barX - 3 * stripW, barY, 0);
			for (int px = barX + stripW; px < barX + thumbWidth - stripW; px += stripW)
			{
				g.setClip(px, barY, stripW, stripH);
				g.drawImage(stripImage, px - 4 * stripW, barY, 0);
			}
			int endThumb = barX + thumbWidth - stripW;
			g.setClip(endThumb, barY, stripW, stripH);
			if (barLength == thumbWidth)
				g.drawImage(stripImage, endThumb - 6 * stripW, barY, 0);
			else
				g.drawImage(stripImage, endThumb - 5 * stripW, barY, 0);
		}
	}

	/**
	 * Draws on a fixed 240x320 layout from fields set by setState and showMessage; it reads state
	 * but never changes it.
	 */
	public final void paint(Graphics g)
	{
		// The text box owns the display while the number is being typed.
		if (extendedMode && state == 10)
			return;
		g.setColor(0xffffff);
		if (state == 6)
		{
			g.setClip(0, 0, SpriteCanvas.instance.width, SpriteCanvas.instance.height);
			g.fillRect(0, 0, SpriteCanvas.instance.width, SpriteCanvas.instance.height);
		}
		else
		{
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}
		if (state == 15)
			return;
		// List screens: pulsing scroll arrows, a header box with title, then rows from scrollTop
		// while they fit in viewBottom.
		if (state == 1 || state == 2)
		{
			g.setClip(0, 0, 240, 320);
			int arrowOff = scrollHeight / 8;
			if (pulseOn != true)
				arrowOff = 0;
			if (scrollable && selected < itemLines.length - 1)
			{
				// Clipped to the lower frame of scrollArrow by drawing the image one frame higher.
				g.setClip(240 / 2 - scrollWidth / 2, 320 - 9 * scrollHeight / 8 - arrowOff, scrollWidth, scrollHeight);
				g.drawImage(scrollArrow, 240 / 2 - scrollWidth / 2, 320 - 9 * scrollHeight / 8 - arrowOff - scrollHeight, 0);
			}
			if (scrollable && selected > 0)
			{
				g.setClip(240 / 2 - scrollWidth / 2, viewTop - 9 * scrollHeight / 8 - lineHeight / 2 + arrowOff, scrollWidth,
						scrollHeight);
				g.drawImage(scrollArrow, 240 / 2 - scrollWidth / 2, viewTop - 9 * scrollHeight / 8 - lineHeight / 2 + arrowOff, 0);
			}
			g.setClip(0, 0, 240, 320);
			drawFrameBox(g, marginX - 2 * inset, headerY - inset, 240 - 2 * marginX + 2 * inset, textBlockHeight + 2 * inset, 0xaa2411,
					0xfb6200, 0xcf3d00, 0xdc3a00, 0xbf2600, 0x560606, frameImage);
			g.setColor(0xfcfcfc);
			// header text
			for (int lineY = headerY, line = 0; line < titleLines.length; lineY += lineHeight + rowGap, line++)
			{
				SpriteCanvas.instance.drawText(g, listFont, (byte)1, titleLines[line], titleX[line], lineY, Graphics.TOP,
						0, 0, 240, 320);
			}
			// menu entries
			for (int y = viewTop, i = scrollTop; i < itemHeights.length && y + itemHeights[i] <= viewBottom; y += (itemHeights[i] + itemGap), i++)
			{
				// Centres the row's text block vertically within its row height.
				rowTextY = y + itemHeights[i] / 2 - (itemLines[i].length * (lineHeight + rowGap) - rowGap) / 2;
				int highlighted = 0;
				g.setClip(0, 0, 240, 320);
				if (i == selected)
				{
					// The selected row gets its own frame and light text; highlighted is passed to
					// drawText as the style.
					drawFrameBox(g, marginX - 2 * inset, y - inset, 240 - 2 * marginX + 4 * inset, itemHeights[i] + 2 * inset, 0x7a0a08,
							0xae1308, 0xb64f42, 0xa7341a, 0xbf2600, 0x6c0d0d, selectedFrame);
					g.setColor(0xfcfcfc);
					highlighted = 1;
				}
				else
					g.setColor(0x000000);
				for (int t = 0; t < itemLines[i].length; t++)
				{
					SpriteCanvas.instance.drawText(g, listFont, (byte)highlighted, itemLines[i][t], itemX[i], rowTextY, 0,
							0, viewTop, 240, viewBottom - viewTop);
					rowTextY += (lineHeight + rowGap);
				}
				if (itemImages != null && itemImages[i] != null)
				{
					g.setClip(textX, y, imageWidthMax, itemHeights[i]);
					g.drawImage(itemImages[i], textX + imageHeightMax / 2, y + itemHeights[i] / 2, Graphics.HCENTER
							| Graphics.VCENTER);
				}
			}
		}
		else if (state == 3)
		{
			int offset = smallLineHeight / 2;
			// The plain panel is drawn only when there is no icon to cover it.
			if (iconImage == null)
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.fillRect(panelX + 2, panelY + 2, panelW - 4, panelH - 4);
				g.setColor(0xededed);
				g.drawRect(panelX + 1, panelY + 1, panelW - 1, panelH - 1);
				g.setColor(0xdddddd);
				g.drawLine(panelX, panelY, panelX, panelY + panelH);
				g.drawLine(panelX, panelY, panelX + panelW, panelY);
			}
			if (iconImage != null)
				g.drawImage(iconImage, iconX, iconY, 0);
			else if (showPlaceholder)
			{
				int barLength = 4 * panelW / 5;
				// While the icon downloads the bar shows the worker's bytes read against content
				// length.
				drawScrollBar(g, 240 / 2 - barLength / 2, panelY + panelH / 2 - stripH, barLength, showProgress, worker.contentLength, worker.bytesRead);
			}
			else g.drawImage(iconFallback, iconX, iconY, 0);
			// blinking detail prompt
			g.setClip(0, 0, 240, 320);
			if (hasDetail && blinkOn == true)
			{
				g.setColor(0xff0000);
				g.fillRect(240 / 2 - dialogTextWidth / 2 - offset / 2, dialogY - offset / 2, dialogTextWidth + offset, dialogHeight + offset);
				int textY = dialogY;
				g.setColor(0xfcfcfc);
				for (int t = 0; t < dialogLines.length; t++)
				{
					SpriteCanvas.instance.drawText(g, primaryFont, (byte)1, dialogLines[t], dialogX[t], textY, 0,
							0, dialogY, 240, dialogHeight);
					textY += (smallLineHeight + rowGap);
				}
			}
			if (extendedMode)
			{
				g.setClip(0, 0, 240, 320);
				drawFrameBox(g, 240 / 2 - optionBoxWidth / 2 - offset, listTop - offset, optionBoxWidth + smallLineHeight, optionBoxHeight + smallLineHeight, 0xaa2411,
						0xfb6200, 0xcf3d00, 0xdc3a00, 0xbf2600, 0x560606, frameImage);
				g.setColor(0xfcfcfc);
				for (int textY = listTop, t = 0; t < optionTexts.length; t++)
				{
					SpriteCanvas.instance.drawText(g, primaryFont, (byte)1, optionTexts[t], optionX[t], textY, 0,
							0, 0, 240, 320);
					textY += (smallLineHeight + rowGap);
				}
			}
			// Rounded corners of the text panel from quadrants of cornerImage, as in drawFrameBox.
			g.setClip(leftEdge - offset, contentTop - offset, cornerHalf, cornerHalf);
			g.drawImage(cornerImage, leftEdge - offset, contentTop - offset, 0);
			g.setClip(leftEdge - offset, contentBottom + offset - cornerHalf, cornerHalf, cornerHalf);
			g.drawImage(cornerImage, leftEdge - offset, contentBottom + offset - 2 * cornerHalf, 0);
			g.setClip(leftEdge - offset + contentRight - cornerHalf, contentTop - offset, cornerHalf, cornerHalf);
			g.drawImage(cornerImage, leftEdge - offset + contentRight - 2 * cornerHalf, contentTop - offset, 0);
			g.setClip(leftEdge - offset + contentRight - cornerHalf, contentBottom + offset - cornerHalf, cornerHalf, cornerHalf);
			g.drawImage(cornerImage, leftEdge - offset + contentRight - 2 * cornerHalf, contentBottom + offset - 2 * cornerHalf, 0);
			g.setClip(0, 0, 240, 320);
			g.setColor(0xe4e4e4);
			g.fillRect(leftEdge - offset + cornerHalf, contentTop - offset, contentRight - 2 * cornerHalf, contentBottom - contentTop + 2 * offset);
			g.fillRect(leftEdge - offset, contentTop - offset + cornerHalf, contentRight, contentBottom - contentTop + 2 * offset - 2 * cornerHalf);
			// draw message
			g.setColor(0x000000);
			for (int lineY = scrollY, line = 0; line < titleLines.length; lineY += smallLineHeight + rowGap, line++)
			{
				if ((lineY + smallLineHeight) > contentBottom)
					break;
				if (lineY >= scrollMin)
				{
					// titleX only holds the wrapped title lines; the description lines after them
					// are drawn left-aligned at leftEdge.
					if (line < titleX.length)
					{
						SpriteCanvas.instance.drawText(g, primaryFont, (byte)0, titleLines[line], titleX[line], lineY, Graphics.TOP,
								leftEdge, contentTop, contentWidth, contentBottom - contentTop);
					}
					else
					{
						SpriteCanvas.instance.drawText(g, primaryFont, (byte)0, titleLines[line], leftEdge, lineY, 0,
								0, 0, 240, 320);
					}
				}
			}
			// show scroll arrow at bottom / top
			g.setClip(0, 0, 240, 320);
			g.setColor(0x000000);
			int offs = triangleSize / 3;
			if (pulseOn != true)
				offs = 0;
			// Triangles are drawn as rows of lines around centerX, in the column set aside when
			// the text needed scrolling.
			if (canScrollDown)
			{
				int yStart = contentBottom - triangleSize - offs;
				// In a very short panel the down triangle is moved half a size lower.
				if ((contentBottom - contentTop) <= 3 * triangleSize)
					yStart += triangleSize / 2;
				for (int row = 0; row <= triangleSize; row++)
					g.drawLine(centerX - row, yStart - row - offs, centerX + row, yStart - row - offs);
				g.drawLine(centerX, yStart - offs, (centerX - triangleSize / 2 - 1), (yStart - triangleSize - offs));
				g.drawLine(centerX, yStart - offs, (centerX + triangleSize / 2 + 1), (yStart - triangleSize - offs));
			}
			if (canScrollUp)
			{
				int yStart = contentTop + triangleSize / 2 + offs;
				for (int row = 0; row <= triangleSize; row++)
					g.drawLine(centerX - row, yStart + row + offs, centerX + row, yStart + row + offs);
				g.drawLine(centerX, yStart + offs, (centerX - triangleSize / 2 - 1), (yStart + triangleSize + offs));
				g.drawLine(centerX, yStart + offs, (centerX + triangleSize / 2 + 1), (yStart + triangleSize + offs));
			}
		}
		else if (state != 4 && state != 5 && state != 6 && state != 9 && state != 14
				&& !(extendedMode && state == 12) && !(extendedMode && state == 13) && !(extendedMode && state == 11))
		{
			// Progress screens: download bar between the top and the soft keys, or the loading bar
			// during startup.
			if (state == 7 || state == 8)
			{
				int halfHeight = footerY / 2;
				drawScrollBar(g, 30, halfHeight - stripH / 2, 180, true, worker.contentLength, worker.bytesRead);
			}
			else if (state == 0)
				drawScrollBar(g, 30, 160 - stripH / 2, 180, true, splashDelay, loadStep);
			else if (extendedMode && state == 11)
			{
				g.setColor(0x000000);
				SpriteCanvas.instance.drawText(g, menuFont, (byte)0, hintText, 120 + 3 * dotWidth - animOffset, footerY / 2 - lineHeight / 2, Graphics.TOP
						| Graphics.HCENTER, 120 - titleWidth / 2, footerY / 2 - lineHeight / 2, titleWidth, lineHeight);
			}
		}
		else
		{
			// Notice screens draw the centred lines from showMessage, clipped to the content band.
			g.setClip(0, 0, SpriteCanvas.instance.width, SpriteCanvas.instance.height);
			g.setColor(0x000000);
			for (int lineY = scrollY, lineIndex = 0; lineIndex < titleLines.length; lineY += lineHeight + rowGap, lineIndex++)
			{
				if (lineY + lineHeight > contentBottom) break;
				if (lineY >= scrollMin)
				{
					// In state 11 the last line slides with animOffset to animate the trailing
					// dots.
					if (state == 11 && lineIndex == titleLines.length - 1)
					{
						SpriteCanvas.instance.drawText(g, menuFont, (byte)0, titleLines[lineIndex], titleX[lineIndex] + 2 * dotWidth - animOffset, lineY, Graphics.TOP,
								0, contentTop, 240, contentBottom - contentTop);
					}
					else
						SpriteCanvas.instance.drawText(g, menuFont, (byte)0, titleLines[lineIndex], titleX[lineIndex], lineY, Graphics.TOP,
								0, contentTop, 240, contentBottom - contentTop);
				}
			}
			g.setClip(0, 0, SpriteCanvas.instance.width, SpriteCanvas.instance.height);
			int offs = scrollHeight / 8;
			if (pulseOn != true)
				offs = 0;
			if (canScrollUp)
			{
				g.setClip(240 / 2 - scrollWidth / 2, contentTop - 5 * scrollHeight / 4 - lineHeight / 2 + offs, scrollWidth, scrollHeight);
				g.drawImage(scrollArrow, 240 / 2 - scrollWidth / 2, contentTop - 5 * scrollHeight / 4 - lineHeight / 2 + offs, 0);
			}
			if (canScrollDown)
			{
				g.setClip(240 / 2 - scrollWidth / 2, 320 - 5 * scrollHeight / 4 - offs, scrollWidth, scrollHeight);
				g.drawImage(scrollArrow, 240 / 2 - scrollWidth / 2, 320 - 5 * scrollHeight / 4 - offs - scrollHeight, 0);
			}
		}
		if (state != 6)
		{
			g.setClip(0, 0, 240, 320);
			// Left key is hidden on progress, notice and result screens; the right key is shown
			// except during startup.
			if (state != 7 && state != 8 && state != 5 && state != 11 && state != 12 && state != 14 && state != 0)
				g.drawImage(softLeft, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			if (state != 0)
				g.drawImage(softRight, footerX, 320, Graphics.BOTTOM | Graphics.LEFT);
		}
		// Group arrows appear when left and right have somewhere to go: several groups, or several
		// children inside a group's detail.
		if ((state == 2 && menuGroups.length > 1)
				|| (state == 3 && itemIndex == 0 && menuGroups.length > 1)
				|| (state == 3 && itemIndex > 0 && menuGroups[groupIndex].length - 1 > 1))
		{
			int leftX = arrowWidth / 8;
			int rightX = 240 - 9 * arrowWidth / 8;
			int offs = arrowWidth / 8;
			if (pulseOn != true)
				offs = 0;
			// Left and right arrows are the two halves of arrowUp; when pulsing they move inward
			// by an eighth of a frame.
			g.setClip(leftX + offs, arrowY, arrowWidth, arrowHeight);
			g.drawImage(arrowUp, leftX + offs, arrowY, 0);
			g.setClip(rightX - offs, arrowY, arrowWidth, arrowHeight);
			g.drawImage(arrowUp, rightX - offs - arrowWidth, arrowY, 0);
		}
	}

	/**
	 * Ok and back act on release and other keys on press, so each press of Ok or back is handled
	 * once.
	 */
	public final void keyPressed(int key)
	{
		if ((key == 1) || (key == 2)) // ok/back button
			return;
		handleKey(key);
	}

	public final void keyReleased(int key)
	{
		if ((key == 1) || (key == 2)) // ok/back button
			handleKey(key);
	}

	/**
	 * Moves the highlight down one row and scrolls when that row would end below viewBottom.
	 * Example: viewTop 100, viewBottom 170, itemGap 10, rows 30 high. Row 1 ends at 170 and fits.
	 * Row 2 ends at 210, so scrollTop rises by one row, enough to free 30 pixels.
	 */
	private void advanceSelection()
	{
		if (selected == itemHeights.length - 1)
			return;
		int thisY, total;
		selected++;
		thisY = viewTop;
		for (int f = scrollTop; f < selected; f++)
			thisY += itemHeights[f] + itemGap;
		if ((thisY + itemHeights[selected] > viewBottom) && (scrollTop >= 0))
		{
			total = 0;
			// Rows leave the top until their summed height covers the new row; item gaps are not
			// counted.
			while (total < itemHeights[selected])
			{
				total += itemHeights[scrollTop];
				scrollTop++;
			}
		}
		canScrollUp = scrollable && selected > 0;
		canScrollDown = scrollable && selected < itemHeights.length - 1;
	}

	/**
	 * Advances to the next group with wraparound and opens it as a detail (slot 6 "1") or a list.
	 * With only one group it does nothing while a group is already shown, apart from setting the
	 * direction flags.
	 */
	private void selectNext()
	{
		movingForward = true;
		movingBack = false;
		if (menuGroups.length != 1 || (state != 2 && state != 3))
		{
			selected = 0;
			if (groupIndex < (menuGroups.length - 1))
				groupIndex++;
			else
				groupIndex = 0;
			Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][0]);
			if ("1".equals(entry[6]))
			{
				itemIndex = 0;
				setState((byte)3);
			}
			else
			{
				itemIndex = 1;
				setState((byte)2);
			}
			entry = null;
		}
	}

	/**
	 * Same as selectNext but backwards; from group 0 it wraps to the last group.
	 */
	private void selectPrev()
	{
		movingBack = true;
		movingForward = false;
		if (menuGroups.length != 1 || (state != 2 && state != 3))
		{
			selected = 0;
			if (groupIndex > 0)
				groupIndex--;
			else
				groupIndex = menuGroups.length - 1;
			Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][0]);
			if ("1".equals(entry[6]))
			{
				itemIndex = 0;
				setState((byte)3);
			}
			else
			{
				itemIndex = 1;
				setState((byte)2);
			}
			entry = null;
		}
	}

	/**
	 * Loads the primary font once, refreshes its images for the current language, derives line
	 * sizes, then copies language-specific titles, descriptions and links into records already in
	 * the map.
	 */
	private void loadFonts()
	{
		if (primaryFont == 0)
			primaryFont = SpriteCanvas.instance.loadImages(new int[]{12, 5}, 7);
		menuFont = primaryFont;
		SpriteCanvas.instance.reloadImages(new int[]{12, 5}, 7, primaryFont);
		smallLineHeight = SpriteCanvas.instance.ascents[primaryFont];
		lineHeight = SpriteCanvas.instance.ascents[menuFont];
		// Example: lineHeight 16 gives inset 4, lineHeight 8 gives inset 4 too.
		if (lineHeight > 10)
			inset = lineHeight / 4;
		else
			inset = lineHeight / 2;
		triangleSize = smallLineHeight / 2 - 1;
		dotWidth = SpriteCanvas.instance.textWidth(".", menuFont);
		Object[] arr = (Object[])SpriteCanvas.readResource(1, "/gs_moregames.bin", SpriteCanvas.language);
		for (int _i = 0; _i < arr.length; _i++)
		{
			Object[] entry;
			if ((entry = (Object[])entryMap.get(((Object[])arr[_i])[0])) != null)
			{
				entry[1] = ((Object[])arr[_i])[1];
				entry[2] = ((Object[])arr[_i])[2];
			}
		}
		arr = null;
		arr = (Object[])SpriteCanvas.readResource(2, "/gs_moregames.bin", SpriteCanvas.language);
		for (int i = 0; i < arr.length; i++)
		{
			Object[] entry;
			if ((entry = (Object[])entryMap.get(((Object[])arr[i])[0])) != null)
			{
				String s = ((String)((Object[])arr[i])[3]);
				String s2 = ((String)((Object[])arr[i])[2]);
				// A link is only resolved, through MainCanvas properties, when both the link key
				// and the description are non-empty; an empty property makes it null.
				if ((s != null) && (s.length() > 0) && (s2 != null) && (s2.length() > 0))
				{
					((Object[])arr[i])[3] = MainCanvas.getProperty(s);
					if ("".equals(((Object[])arr[i])[3]))
						((Object[])arr[i])[3] = null;
				}
				else
					((Object[])arr[i])[3] = null;
				entry[1] = ((Object[])arr[i])[1];
				entry[2] = ((Object[])arr[i])[2];
				entry[3] = ((Object[])arr[i])[3];
			}
		}
		arr = null;
	}

	/**
	 * Merges worker results into entryMap and rebuilds menuGroups. advFish and serverFish records
	 * replace known ones unless slot 7 is "1". order gives the parent ids. Each groups element is
	 * "parent,child,child...". Slot 3 of incoming records must be a String, and menuGroups must
	 * already exist.
	 */
	public final void mergeEntries(Object[] advFish, Object[] serverFish, String order, Object[] groups)
	{
		String currentGroup = null;
		if (groupIndex >= 0)
		{
			try
			{
				// Remembers the shown group by id so it can be found again in the new rows.
				currentGroup = menuGroups[groupIndex][0];
			}
			catch (Exception _e)
			{
			}
		}
		Object[] arr;
		Object[] entry;
		if (advFish != null)
		{
			for (int i = 0; i < advFish.length; i++)
			{
				arr = (Object[])advFish[i];
				entry = (Object[])entryMap.get(arr[0]);
				// Records marked "1" in slot 7, new or existing, are never replaced by this list.
				if ("1".equals(arr[7]) || (entry != null && "1".equals(entry[7])))
					continue;
				// An empty incoming link keeps the old one, and downloaded icon bytes survive when
				// the new icon is "".
				if ((entry != null) && (((String)arr[3]).length() == 0))
					arr[3] = entry[3];
				if ((entry != null) && (entry[5] instanceof byte[]) && "".equals(arr[5]))
					arr[5] = entry[5];
				if ("".equals(arr[3]))
					arr[3] = null;
				entryMap.put(arr[0], arr);
			}
		}
		if (serverFish != null)
		{
			for (int i = 0; i < serverFish.length; i++)
			{
				arr = (Object[])serverFish[i];
				if ((entry = (Object[])entryMap.get(arr[0])) == null || !"1".equals(entry[7]))
				{
					if ((entry != null) && (((String)arr[3]).length() == 0))
						arr[3] = entry[3];
					entryMap.put(arr[0], arr);
				}
			}
		}
		arr = null;
		entry = null;
		Vector menu = SpriteCanvas.split(order, ',');
		for (int p = 0; p < menu.size(); p++)
		{
			if (entryMap.containsKey(menu.elementAt(p)) == false)
				menu.removeElementAt(p--);
		}
		String[][] newMenu = new String[menu.size()][];
		for (int p = 0; p < menu.size(); p++)
		{
			String parent = (String)menu.elementAt(p);
			if ("1".equals(((Object[])entryMap.get(parent))[6]))
			{
				newMenu[p] = new String[1];
				newMenu[p][0] = parent;
			}
			else
			{
				Vector children = new Vector();
				for (int k = 0; k < groups.length; k++)
				{
					String grp = (String)groups[k];
					// Only the groups element whose text before the first comma names this parent
					// contributes children.
					if (!parent.equals(grp.substring(0, grp.indexOf(','))))
						continue;
					String forwardUrl = grp.substring(grp.indexOf(',') + 1, grp.length());
					Vector parts = SpriteCanvas.split(forwardUrl, ',');
					for (int j = 0; j < parts.size(); j++)
					{
						if (entryMap.containsKey(parts.elementAt(j)))
							children.addElement(parts.elementAt(j));
					}
				}
				// Children marked "1" in slot 7 from the old row are kept even when the server
				// list omits them.
				for (int j = 0; j < menuGroups.length; j++)
				{
					if (parent.equals(menuGroups[j][0]))
					{
						for (int u = 1; u < menuGroups[j].length; u++)
						{
							Object[] adv;
							if (!children.contains(menuGroups[j][u])
									&& (adv = (Object[])entryMap.get(menuGroups[j][u])) != null && "1".equals(adv[7]))
								children.addElement(menuGroups[j][u]);
						}
					}
				}
				newMenu[p] = new String[children.size() + 1];
				newMenu[p][0] = parent;
				for (int y = 0; y < children.size(); y++)
					newMenu[p][y + 1] = (String)children.elementAt(y);
				children = null;
			}
		}
		menu = null;
		menuGroups = newMenu;
		int resetIndex = 0;
		if (currentGroup != null)
		{
			// If the shown group still exists the view stays on it and back goes to its list;
			// otherwise group 0 is used and back opens it as a list or a detail.
			for (resetIndex = 0; resetIndex < newMenu.length; resetIndex++)
			{
				if (currentGroup.equals(newMenu[resetIndex][0]))
				{
					menuGroups = newMenu;
					groupIndex = resetIndex;
					returnState = 2;
					return;
				}
			}
			groupIndex = 0;
			if ("1".equals(((Object[])entryMap.get((String)menuGroups[groupIndex][0]))[6]))
				returnState = 3;
			else
				returnState = 2;
		}
	}

	/**
	 * Frees every record's icon except the one being shown; resource names in slot 5 are kept so
	 * they can be loaded again. The caller then waits half a second after a garbage collection.
	 */
	public final void releaseEntries()
	{
		Object current = entryMap.get((String)menuGroups[groupIndex][itemIndex]);
		Enumeration entries = entryMap.elements();
		Object[] arr;
		while (entries.hasMoreElements())
		{
			arr = (Object[])entries.nextElement();
			if (arr.equals(current))
				continue;
			if (!(arr[5] instanceof String))
				arr[5] = null;
			arr = null;
		}
		System.gc();
		try
		{
			Thread.sleep(500);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Switches to newState and precomputes its layout. States 1 and 2 lay out lists, 3 the detail,
	 * 7 and 8 start downloads, and 10 to 12 run the number flow. The others go through
	 * showMessage. Exceptions are swallowed, so a failed layout leaves the earlier state and
	 * partial fields.
	 */
	public final void setState(byte newState)
	{
		try
		{
			canScrollDown = false;
			canScrollUp = false;
			if (newState == 1 || newState == 2)
			{
				if (newState == 1)
				{
					// The picker uses its own font, loaded once, and recomputes line sizes from
					// it.
					if (secondaryFont == 0)
						secondaryFont = SpriteCanvas.instance.loadImages(new int[]{39, 46}, 38);
					listFont = secondaryFont;
					lineHeight = SpriteCanvas.instance.ascents[secondaryFont];
					if (lineHeight > 10)
						inset = lineHeight / 4;
					else
						inset = lineHeight / 2;
				}
				else
					listFont = menuFont;
				arrowY = footerY - arrowHeight;
				blinkOn = true;
				blinkCounter = 0;
				// Spacing scales with the line height: at 16 the header starts at 18, rows are 4
				// apart and items 12 apart.
				headerY = 10 + lineHeight / 2;
				rowGap = lineHeight / 4;
				itemGap = 3 * lineHeight / 4;
				int gap = lineHeight;
				String top = "";
				if (newState == 1)
				{
					marginX = 3 * arrowWidth / 4 + itemGap;
					top = (String)SpriteCanvas.readEntry(27, true);
				}
				else
				{
					marginX = arrowWidth;
					Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][0]);
					top = (String)entry[1];
				}
				if (titleLines != null)
				{
					for (int i = 0; i < titleLines.length; i++)
						titleLines[i] = null;
					titleLines = null;
				}
				titleLines = SpriteCanvas.instance.wrapText(top, 240 - 2 * marginX, menuFont);
				titleX = new int[titleLines.length];
				for (int i = 0; i < titleLines.length; i++)
					titleX[i] = 240 / 2 - SpriteCanvas.instance.textWidth(titleLines[i], menuFont) / 2;
				// Example: 2 lines of 16 with gap 4 give 2*20-4 = 36 pixels.
				textBlockHeight = titleLines.length * (gap + rowGap) - rowGap;
				if (itemLines != null)
				{
					for (int i = 0; i < itemLines.length; i++)
						itemLines[i] = null;
					itemLines = null;
				}
				itemX = null;
				itemHeights = null;
				itemImages = null;
				int maxWidth = 0;
				int width = 240 - 2 * marginX;
				String strings[];
				int pos = 0;
				if (newState == 1)
				{
					Object[] arr = (Object[])SpriteCanvas.readEntry(43, true);
					strings = SpriteCanvas.toArray(SpriteCanvas.split("en,fr,it,de,es,br,ru", ','));
					pos = strings.length;
					String write[] = new String[pos];
					// Configuration 43 alternates code and label; each code takes the next element
					// as its label, or itself when missing or last. {"en","English","fr"} gives
					// "English" and "fr".
					for (int j, i = 0; i < pos; i++)
					{
						j = -1;
						for (int y = 0; y < arr.length; y++)
						{
							if (((String)arr[y]).trim().equals(strings[i].trim()))
							{
								j = y;
								y = arr.length;
							}
						}
						if (j == -1 || j == arr.length - 1)
							write[i] = strings[i];
						else
							write[i] = (String)arr[j + 1];
					}
					strings = write;
				}
				else
				{
					pos = menuGroups[groupIndex].length - 1;
					Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][0]);
					if (SpriteCanvas.listContains(friendList, (String)entry[0]))
					{
						hasFriends = true;
						pos++;
					}
					else
						hasFriends = false;
					// Link row shown only when the parent has a link and not in "static" mode
					// without a trial address.
					if (entry[3] != null && !("static".equals(portalMode) && (trialUrl == null || trialUrl.length() == 0)))
					{
						pos++;
						hasInfoEntry = true;
					}
					else
						hasInfoEntry = false;
					strings = new String[pos];
					int counter = 0;
					for (int i = 0; i < menuGroups[groupIndex].length - 1; i++)
					{
						strings[i] = (String)((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[1];
						counter++;
					}
					if (hasFriends)
					{
						strings[counter] = (String)SpriteCanvas.readEntry(6, false);
						counter++;
					}
					if (hasInfoEntry)
					{
						strings[counter] = (String)entry[2];
					}
				}
				itemHeights = new int[pos];
				itemX = new int[pos];
				itemLines = new String[pos][];
				itemImages = new Image[pos];
				imageHeightMax = 0;
				imageWidthMax = 0;
				boolean hasImages = false;
				width = 240 - 2 * marginX;
				if (newState == 2)
				{
					int counter = 0;
					for (int i = 0; i < menuGroups[groupIndex].length - 1; i++)
					{
						// Image names are loaded from the jar root the first time and cached in
						// slot 4; a failed load leaves null so it is not retried.
						if (((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4] instanceof String)
						{
							try
							{
								((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4] = Image.createImage("/" + ((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4]);
							}
							catch (Exception ex)
							{
								((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4] = null;
							}
						}
						if (((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4] != null)
						{
							itemImages[i] = (Image)((Object[])entryMap.get((String)menuGroups[groupIndex][i + 1]))[4];
							imageWidthMax = itemImages[i].getWidth() > imageWidthMax ? itemImages[i].getWidth() : imageWidthMax;
							imageHeightMax = itemImages[i].getHeight() > imageHeightMax ? itemImages[i].getHeight() : imageHeightMax;
							hasImages = true;
						}
						else
							itemImages[i] = null;
						counter++;
					}
					if (hasFriends)
					{
						itemImages[counter] = null;
						counter++;
					}
					Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][0]);
					if (hasInfoEntry && entry[4] != null && entry[4] instanceof String)
					{
						try
						{
							entry[4] = Image.createImage("/" + entry[4]);
						}
						catch (Exception ex)
						{
							entry[4] = null;
						}
					}
					if (hasInfoEntry && entry[4] != null)
					{
						itemImages[counter] = (Image)entry[4];
						imageWidthMax = itemImages[counter].getWidth() > imageWidthMax ? itemImages[counter].getWidth() : imageWidthMax;
						imageHeightMax = itemImages[counter].getHeight() > imageHeightMax ? itemImages[counter].getHeight() : imageHeightMax;
						hasImages = true;
					}
				}
				// When any row has an image, text wraps narrower by the image column plus a
				// line-height gap.
				if (hasImages)
					width = width - lineHeight - imageWidthMax;
				int text = 0;
				for (int i = 0; i < strings.length; i++)
				{
					itemLines[i] = SpriteCanvas.instance.wrapText(strings[i], width, menuFont);
					int lines = itemLines[i].length * (gap + rowGap) - rowGap;
					// A row is as tall as its text or the tallest image, whichever is larger.
					itemHeights[i] = lines > imageHeightMax ? lines : imageHeightMax;
					text += (itemHeights[i] + itemGap);
					int ss = 0;
					if (newState == 1)
					{
						for (int j = 0; j < itemLines[i].length; j++)
						{
							ss = SpriteCanvas.instance.textWidth(itemLines[i][j], secondaryFont);
							maxWidth = ss > maxWidth ? ss : maxWidth;
						}
					}
					else
					{
						for (int j = 0; j < itemLines[i].length; j++)
						{
							ss = SpriteCanvas.instance.textWidth(itemLines[i][j], menuFont);
							maxWidth = ss > maxWidth ? ss : maxWidth;
						}
					}
				}
				int listHeight = text - itemGap;
				if (hasImages)
					maxWidth += (gap + imageWidthMax);
				int j;
				// Centres the widest row: images start at textX and text starts one image width
				// plus gap to the right; picker rows are centred on their own width.
				j = marginX + (240 - 2 * marginX - maxWidth) / 2;
				textX = j;
				if (hasImages)
				{
					textX = j;
					j += imageWidthMax + gap;
				}
				for (int i = 0; i < itemX.length; i++)
				{
					if (newState == 1)
						itemX[i] = (240 - maxWidth) / 2;
					else
						itemX[i] = j;
				}
				// List band starts one line under the header and ends half a line above the group
				// arrows or the soft keys.
				viewTop = headerY + textBlockHeight + gap;
				if ((newState == 2) && (menuGroups.length > 1))
					viewBottom = arrowY - gap / 2;
				else
					viewBottom = footerY - gap / 2;
				canScrollUp = false;
				scrollable = (listHeight > viewBottom - viewTop);
				canScrollDown = scrollable;
				if (scrollable)
				{
					// A scrolling list reserves room for the scroll arrows above and below.
					viewTop += 3 * scrollHeight / 2 - gap / 2;
					if ((newState == 2) && (menuGroups.length > 1))
						viewBottom = arrowY < 320 - 3 * scrollHeight / 2 ? arrowY - gap / 2 : 320 - 3 * scrollHeight / 2 - gap / 2;
					else
						viewBottom = 320 - footerY > 3 * scrollHeight / 2 ? footerY - gap / 2 : 320 - 3 * scrollHeight / 2 - gap;
				}
				else
				{
					// A short list is centred: band 100..260 with a 100-pixel list becomes
					// 130..230.
					viewTop += (viewBottom - viewTop - listHeight) / 2;
					viewBottom = viewTop + listHeight;
				}
				// Replays advanceSelection so scrollTop matches; itemIndex 3 ends with child 2's
				// row (selected 2) highlighted.
				if (itemIndex > 1)
				{
					int index = itemIndex - 1;
					selected = 0;
					scrollTop = 0;
					itemIndex = 1;
					for (int i = 0; i < index; i++)
						advanceSelection();
				}
				else
				{
					selected = 0;
					scrollTop = 0;
					itemIndex = 0;
				}
				strings = null;
			}
			if (newState == 7) // friends download
			{
				// State is set and painted first so the progress screen shows before the worker
				// starts.
				state = newState;
				SpriteCanvas.instance.repaint();
				SpriteCanvas.instance.serviceRepaints();
				worker.requestAction((byte)0, null);
			}
			if (newState == 8) // entry download
			{
				Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][itemIndex]);
				state = newState;
				SpriteCanvas.instance.repaint();
				SpriteCanvas.instance.serviceRepaints();
				worker.requestAction((byte)1, entry);
			}
			if (newState == 3)
			{
				// Resolves the record's icon and description, then either shows it, sends the user
				// elsewhere (link prompt, download, skip) or asks for a download. state is set to
				// 3 only when the record is actually shown, so transitions made from here are not
				// overwritten.
				rowGap = 2;
				showPlaceholder = false;
				showProgress = false;
				iconImage = null;
				System.gc();
				panelY = iconY = 10;
				panelX = iconX = 240 / 2 - panelW / 2;
				Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][itemIndex]);
				boolean isDialogMessage = "1".equals(entry[7]);
				if (entry[3] == null || (portalMode.toLowerCase().equals("static") && (trialUrl == null || trialUrl.length() == 0)))
					hasDetail = false;
				else
					hasDetail = true;
				iconImage = null;
				if (entry[5] == null)
				{
					iconImage = null;
				}
				else if (entry[5] instanceof String)
				{
					String s = (String)entry[5];
					if (s.length() > 0)
					{
						try
						{
							iconImage = Image.createImage("/" + entry[5]);
						}
						catch (Exception _e)
						{
							// A missing resource becomes "" so it is fetched from the portal,
							// unless the record is protected or there is no portal.
							if (isDialogMessage || !(portalEnabled))
								entry[5] = null;
							else
								entry[5] = "";
						}
					}
					else
					{
						if (isDialogMessage || !(portalEnabled))
							entry[5] = null;
					}
				}
				else
				{
					if (entry[5] instanceof byte[])
					{
						byte[] arr = (byte[])entry[5];
						try
						{
							iconImage = Image.createImage(arr, 0, arr.length);
						}
						catch (Exception ee)
						{
							entry[5] = null;
						}
						arr = null;
					}
				}
				if (("").equals(entry[2]))
				{
					if (isDialogMessage || !(portalEnabled))
						entry[2] = null;
				}
				boolean showMsg = false;
				// With neither description nor icon, a record with a link opens the link prompt,
				// or is shown as is while moving between groups. One without a link is skipped in
				// the current direction.
				if (entry[2] == null && iconImage == null)
				{
					if (entry[3] != null)
					{
						if (movingForward || movingBack)
							showMsg = true;
						else
						{
							setState((byte)4);
						}
					}
					else
					{
						if (movingForward)
							selectNext();
						else if (movingBack)
							selectPrev();
						else
							setState((byte)2);
					}
				}
				else if (!isDialogMessage && "".equals(entry[2]))
				{
					if (!adShown) // show ad before showing dialog
					{
						pendingAction = 8;
						setState((byte)9);
					}
					else
						setState((byte)8);
				}
				else
					showMsg = true;
				if (showMsg == false)
					return;
				if (iconFallback == null)
					iconFallback = (Image)SpriteCanvas.readEntry(29, true);
				if (iconImage == null)
				{
					if (entry[5] == null)
						iconImage = iconFallback;
					else if ("".equals(entry[5]))
					{
						// Slot 5 "" asks the worker for the icon while a placeholder bar is shown.
						worker.requestAction((byte)2, entry);
						showPlaceholder = true;
					}
					else
						iconImage = (Image)entry[5];
				}
				if (iconImage != null)
				{
					iconX = 240 / 2 - iconImage.getWidth() / 2;
					iconY = panelY + panelH / 2 - iconImage.getHeight() / 2;
				}
				else
				{
					iconX = 240 / 2 - iconFallback.getWidth() / 2;
					iconY = panelY + panelH / 2 - iconFallback.getHeight() / 2;
				}
				// Example: arrowWidth 20 and smallLineHeight 16 give spacing 30, rightMargin 8,
				// contentWidth 164, contentRight 180.
				int spacing = 3 * arrowWidth / 2;
				int rightMargin = smallLineHeight / 2;
				contentWidth = 240 - 2 * spacing - 2 * rightMargin;
				contentRight = contentWidth + 2 * rightMargin;
				if (hasDetail && dialogLines == null)
				{
					String prompt = (String)SpriteCanvas.readEntry(17, false);
					dialogLines = SpriteCanvas.instance.wrapText(prompt, contentWidth, menuFont);
					dialogX = new int[dialogLines.length];
					int maxWidth = 0;
					int w = 0;
					for (int i = 0; i < dialogLines.length; i++)
					{
						w = SpriteCanvas.instance.textWidth(dialogLines[i], primaryFont);
						dialogX[i] = 240 / 2 - w / 2;
						maxWidth = maxWidth > w ? maxWidth : w;
					}
					dialogTextWidth = maxWidth;
					prompt = null;
				}
				if (hasDetail)
					dialogHeight = dialogLines.length * (smallLineHeight + rowGap) - rowGap;
				else
					dialogHeight = 0;
				if (extendedMode)
				{
					if (optionTexts == null)
					{
						String optionText = (String)SpriteCanvas.readEntry(8, false);
						optionTexts = SpriteCanvas.instance.wrapText(optionText, 240 - 2 * smallLineHeight, primaryFont);
						optionX = new int[optionTexts.length];
						int w = 0;
						int maxWidth = 0;
						for (int i = 0; i < optionTexts.length; i++)
						{
							w = SpriteCanvas.instance.textWidth(optionTexts[i], primaryFont);
							optionX[i] = 240 / 2 - w / 2;
							maxWidth = maxWidth > w ? maxWidth : w;
						}
						optionBoxWidth = maxWidth < contentWidth ? contentWidth : maxWidth;
						optionText = null;
					}
					optionBoxHeight = optionTexts.length * (smallLineHeight + rowGap) - rowGap;
				}
				// The prompt sits over the bottom of the icon panel, never above its top.
				dialogY = panelY + panelH - 3 * dialogHeight / 2;
				if (dialogY < panelY)
					dialogY = panelY;
				contentTop = panelY + panelH + rightMargin * 3;
				arrowY = footerY - arrowHeight;
				if (extendedMode)
				{
					listTop = panelY + panelH + 2 * rightMargin;
					contentTop += optionBoxHeight + 2 * rightMargin;
					// Group arrows move above the option box when they would overlap it and the
					// box leaves under 2.5 arrow widths of side room.
					if (arrowY <= listTop + optionBoxHeight + smallLineHeight / 2 && (240 - (optionBoxWidth + smallLineHeight)) < 5 * arrowWidth / 2)
						arrowY = listTop - arrowHeight - smallLineHeight / 2;
				}
				int bottomGap = 10;
				if (bottomGap < rightMargin)
					contentBottom = 320 - rightMargin;
				else
					contentBottom = 320 - bottomGap;
				String message = (String)entry[1];
				if (entry[2] != null)
					message = message + "\n" + entry[2];
				leftEdge = spacing + rightMargin;
				titleLines = SpriteCanvas.instance.wrapText(message, contentWidth, primaryFont);
				int maxReadLines = (contentBottom - contentTop + rowGap) / (smallLineHeight + rowGap);
				canScrollUp = false;
				if (maxReadLines < titleLines.length)
				{
					canScrollDown = true;
					// Overflowing text is rewrapped narrower to leave a column for the scroll
					// triangles.
					contentWidth = contentWidth - 2 * triangleSize - 1;
					titleLines = SpriteCanvas.instance.wrapText(message, contentWidth, primaryFont);
					centerX = leftEdge + contentWidth + triangleSize + 1;
				}
				else
					canScrollDown = false;
				message = null;
				String[] s = null;
				s = SpriteCanvas.instance.wrapText((String)entry[1], contentWidth, primaryFont);
				titleX = new int[s.length];
				for (int i = 0; i < s.length; i++)
					titleX[i] = leftEdge + contentWidth / 2 - SpriteCanvas.instance.textWidth(s[i], primaryFont) / 2;
				s = null;
				// scrollMin centres the visible lines in the panel; scrollMax puts the last line
				// at contentBottom.
				scrollMin = contentTop + (contentBottom - contentTop - smallLineHeight * maxReadLines - rowGap * (maxReadLines - 1)) / 2;
				scrollY = scrollMin;
				scrollMax = contentBottom - (titleLines.length * (smallLineHeight + rowGap));
				canScrollUp = false;
				blinkCounter = 0;
				blinkOn = true;
				state = 3;
				entry = null;
			}
			if (newState == 4) // URL prompt
			{
				String _text = (String)SpriteCanvas.readEntry(4, false);
				showMessage(_text, lineHeight / 3, 240, footerY);
			}
			if (newState == 5) // static URL notice
			{
				int _u = -1;
				if ((_u = trialUrl.indexOf("http://")) == 0)
					trialUrl = trialUrl.substring(_u + 7, trialUrl.length());
				String _text = SpriteCanvas.readEntry(3, false) + trialUrl + SpriteCanvas.readEntry(14, false);
				showMessage(_text, lineHeight / 3, 240, footerY);
				_text = null;
			}
			if (newState == 6) // landscape notice
			{
				String _text = (String)SpriteCanvas.readEntry(18, false);
				showMessage(_text, lineHeight / 3, SpriteCanvas.instance.width, SpriteCanvas.instance.height - 10);
			}
			if (newState == 13) // number prompt
			{
				Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][itemIndex]);
				String s1 = (String)SpriteCanvas.readEntry(9, false);
				String s2 = (String)SpriteCanvas.readEntry(2, false);
				String number = (String)SpriteCanvas.readEntry(19, false);
				String serviceNumberAPP = (String)entry[3];
				String _text = s1 + number + serviceNumberAPP + s2;
				showMessage(_text, lineHeight / 3, 220, footerY);
			}
			if (newState == 14) // ad view complete
			{
				String _text = (String)SpriteCanvas.readEntry(11, false);
				showMessage(_text, lineHeight / 3, 240, footerY);
			}
			if (newState == 9) // ad message
			{
				String _text = (String)SpriteCanvas.readEntry(22, false);
				showMessage(_text, lineHeight / 3, 240, footerY);
			}
			if (extendedMode && newState == 10) // number entry
			{
				if (nameBox == null)
				{
					// Constraint 3 is the phone-number input mode, with at most 13 characters; Ok
					// trims input to 12.
					nameBox = new TextBox("Enter number", "", 13, 3);
					nameBox.addCommand(okCommand);
					nameBox.addCommand(backCommand);
					nameBox.setCommandListener(SpriteCanvas.instance);
				}
				SpriteCanvas.instance.setDisplay(nameBox);
			}
			if (extendedMode && newState == 11) // sending request
			{
				if (hintText == null)
				{
					hintText = (String)SpriteCanvas.readEntry(16, false);
					titleWidth = SpriteCanvas.instance.textWidth(hintText, menuFont);
				}
				showMessage(hintText, lineHeight / 3, 240, footerY);
				Object[] entry = (Object[])entryMap.get((String)menuGroups[groupIndex][itemIndex]);
				String serviceNumberAPP = null;
				serviceNumberAPP = (String)entry[3];
				String number = (String)SpriteCanvas.readEntry(19, false);
				String apiInfo = number + " " + serviceNumberAPP;
				number = null;
				number = nameBox.getString();
				String suffix = (String)SpriteCanvas.readEntry(42, true);
				if (suffix != null && !"".equals(suffix))
					number = number + ":" + suffix;
				suffix = null;
				pendingChoice = 0;
				// Hands the number and service text to screen 2, with this screen's id; if that
				// screen cannot open, the previous state returns.
				if (!SpriteCanvas.instance.switchScreen(2, new Object[]{new Integer(SpriteCanvas.instance.currentScreenId), number, apiInfo}, false))
					setState(returnState);
			}
			if (extendedMode && newState == 12) // send result
			{
				String message = null;
				switch (pendingChoice)
				{
					case 1:
						message = (String)SpriteCanvas.readEntry(20, false);
						break;
					case 2:
						message = (String)SpriteCanvas.readEntry(21, false);
						break;
				}
				if (message != null)
					showMessage(message, lineHeight / 3, 240, footerY);
				else
				{
					setState(returnState);
				}
			}
			// State 3 is assigned inside its own branch, only once the record is shown.
			if (newState != 3)
				state = newState;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Lays out a centred notice: text wrapped to width-20 and drawn from y 10 to bottom. It sets
	 * the line positions and scroll bounds that paint and the Up/Down keys use.
	 */
	private void showMessage(String text, int gap, int width, int bottom)
	{
		contentTop = 10;
		contentBottom = bottom;
		rowGap = gap;
		if (titleLines != null)
		{
			for (int i = 0; i < titleLines.length; i++)
				titleLines[i] = null;
			titleLines = null;
		}
		titleLines = SpriteCanvas.instance.wrapText(text, width - 20, menuFont);
		titleX = new int[titleLines.length];
		contentWidth = 0;
		for (int i = 0; i < titleX.length; i++)
			titleX[i] = width / 2 - SpriteCanvas.instance.textWidth(titleLines[i], menuFont) / 2;
		canScrollUp = false;
		// Example: bottom 290, gap 5 and lineHeight 16 fit (280+5)/21 = 13 lines; 4 lines give
		// scrollMin 10 + (280-64-15)/2 = 110.
		int maxReadLines = (contentBottom - contentTop + gap) / (lineHeight + gap);
		if (maxReadLines > titleLines.length)
			maxReadLines = titleLines.length;
		canScrollDown = maxReadLines < titleLines.length;
		if (canScrollDown)
		{
			// Scrolling text leaves room for the arrows and runs down to the soft keys.
			contentTop += 3 * scrollHeight / 2;
			contentBottom = 320 - footerY > 3 * scrollHeight / 2 ? footerY : 320 - 3 * scrollHeight / 2;
			scrollMin = contentTop;
		}
		else
			scrollMin = contentTop + (contentBottom - contentTop - lineHeight * maxReadLines - gap * (maxReadLines - 1)) / 2;
		scrollY = scrollMin;
		scrollMax = contentBottom - (titleLines.length * (lineHeight + gap));
		canScrollUp = false;
	}

	/**
	 * Maps the text box's Ok and Back commands to keys 1 and 2, which in state 10 trim and send
	 * the number or cancel.
	 */
	public final void commandAction(Command c)
	{
		if (!extendedMode)
			return;
		if (c == okCommand)
		{
			handleKey(1);
		}
		else if (c == backCommand)
		{
			handleKey(2);
		}
	}

	public final boolean usesCanvas()
	{
		return true;
	}

	/**
	 * Result of the number request; update turns a positive value in state 11 into the result
	 * screen.
	 */
	public final void setChoice(int choice)
	{
		pendingChoice = choice;
	}
}

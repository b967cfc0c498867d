/*
 * Runs the game's whole front end on one full-screen canvas. A static integer state picks which
 * screen paint draws. Each draw method renders its screen, drains the shared keyEvents queue and
 * moves to another screen through setState, which also drops any keys still queued. Slow work such
 * as startup loading, race start, post-race bookkeeping, language switching and leaving a race
 * runs on a new Thread through run: it raises loadStep while the painting side moves loadShown
 * toward it one step per frame, and the state changes once both reach loadTotal. The key callbacks
 * turn raw key codes into the packed event numbers the screens test, and ranking replies reach
 * drawConnecting through setPendingAction only while the connecting screen is up. Best times,
 * statistics, unlocks, cup progress, colours and language live in static arrays that loadProgress
 * and saveProgress move to and from one record store record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Screen, Runnable {
    /**
     * The single canvas, set by the constructor so static code such as finishRace and drawQuitMenu
     * can start run on a new Thread.
     */
    static MainCanvas instance;

    /**
     * Read from the Cheats-Enabled application property; while it is false, keyPressed skips
     * key-sequence matching entirely.
     */
    private static boolean cheatsEnabled = false;

    /**
     * Placeholder shown when a track has no best time; drawScoreList also measures its width to
     * place the time column and its divider line.
     */
    public static String emptyTimeText = "--'--\"--";

    /**
     * Passed to MenuView.drawFrameBars by drawLoading; startup and the language switch pass true,
     * race finish and leaving a race pass false.
     */
    private static boolean loadingLogo;

    /**
     * Passed to MenuView.drawProgressBar by drawLoading; only the first startup load passes false.
     */
    private static boolean loadingAlt;

    /**
     * Text for the loading screens, set by startLoading and prepareHints and cleared when a load
     * completes.
     */
    public static String loadingText;

    /**
     * Screen selector that paint switches on, e.g. 0 boot, 1 startup load, 2 race, 4 pause menu, 5
     * main menu, 6 race load, 25/27/28 background loads, 31 connecting, 42 splash, 43 splash
     * finished, 50 trial screen. Changes go through setState everywhere except finishRace.
     */
    private static int state = 0;

    /**
     * Index into languageCodes, persisted by saveProgress. -1 means none has been chosen, which
     * sends the end of the startup load to the language menu. prepareUnlock also adds it to 50 to
     * pick the banner image.
     */
    private static int languageIndex = -1;

    /**
     * 0 for the single-race path from main menu item 0, 1 for the cup path from item 1. It decides
     * where car and track choices are stored, how difficulty and car class are picked, and which
     * locks apply.
     */
    private static int gameMode;

    // Key events: low bits are the mapped key, 0x100 pressed, 0x200 released, 0x400 repeated, 0x800 double press.
    private static Vector keyEvents = new Vector();

    /**
     * ARGB scratch buffer of 240 x 320 = 76800 ints, allocated once in state 0. drawSplash fills
     * all of it for the fade, and the unlock animation uses the first two image-heights of
     * 240-wide rows.
     */
    public static int[] pixelBuffer;

    /**
     * Built by buildPauseMenu. drawGameScreen and resumeGame select its first item before entering
     * state 4, so it has to be built before a race can be paused.
     */
    private static MenuView pauseMenu;

    /**
     * Confirmation opened from pause item 1: item 0 restarts the race, item 1 or back returns to
     * the pause menu.
     */
    private static MenuView restartMenu;

    private MenuView mainMenu;

    /**
     * Progress written by run on the loading thread; drawLoading and drawRaceLoading take loadStep
     * == loadTotal as the sign that the work is done.
     */
    public static int loadStep;

    /**
     * Progress actually drawn. It rises by at most one per frame toward loadStep, so the bar moves
     * smoothly even when the thread jumps straight to loadTotal.
     */
    private static int loadShown;

    /**
     * Bar length for the current load: 12 at startup and race finish, 10 for the language switch,
     * 30 for leaving a race, 100 for a race start.
     */
    private static int loadTotal;

    /**
     * Wrapped hint text drawn by drawRaceLoading, filled by prepareHints and by the hint-cycling
     * cheat.
     */
    private static Vector hintLines;

    private MenuView helpMenu;

    private MenuView helpView;

    private MenuView exitMenu;

    private MenuView rankingMenu;

    private MenuView raceSetupMenu;

    /**
     * Car remembered for each cup, indexed like cupTracks; awardCupProgress copies the winning car
     * into the next cup's slot.
     */
    private static int[] cupCars;

    /**
     * Track the cup setup screen starts on; set when a cup is picked and when a track is confirmed
     * in cup mode.
     */
    private static int cupTrack = 0;

    /**
     * Car remembered for single races, with quickTrack below; buildRaceSetupMenu copies both into
     * selectedCar and selectedTrack when gameMode is 0.
     */
    private static int quickCar = 0;

    private static int quickTrack = 0;

    /**
     * Car used by the next race, and afterwards by the result, record and ranking code.
     */
    private static int selectedCar;

    /**
     * Track used by the next race; it indexes trackTable and bestTimes.
     */
    private static int selectedTrack;

    private MenuView cupMenu;

    /**
     * Six display lines for the cup info box: class, a heading, then the first and second track
     * names, each split into a line and an indented continuation (indexes 3 and 5) that is blank
     * when unused.
     */
    private String[] cupInfo;

    /**
     * Per preview track, an x and y offset read as two ints each from resource 212. drawCupMenu
     * subtracts them so the wanted part of each track image lands inside its clip.
     */
    private int[][] trackPreviewOffsets;

    /**
     * 162 x 56 ARGB gradient drawn behind the track previews, built by buildCupMenu.
     */
    private int[] cupGradient;

    /**
     * One row of translucent pixels, drawn once per screen row to darken locked content. Its width
     * matches the area covered: 218 in the cup menu, 228 for cars, the track image width for
     * tracks.
     */
    private int[] lockShade;

    /**
     * Cup highlighted in the cup menu. It may point past unlockedCups, in which case the cup is
     * drawn locked and cannot be chosen.
     */
    private static int cupCursor;

    /**
     * Cup being raced; index into cupTracks, cupProgress, cupCars and the other per-cup tables.
     */
    private static int selectedCup;

    private MenuView carMenu;

    /**
     * Values from Car.getCarInfo for the shown car. Index 7 is appended as a class number when it
     * is 1 to 3, index 6 chooses the gear text, and index 0 shifted right by 10 gives the speed
     * figure.
     */
    private static int[] carInfo;

    private String carClassText;

    private String carGearText;

    private String carSpeedText;

    /**
     * Pixel nudge for the left or right arrow after a change: set to -4 or 4, then moved one step
     * toward 0 on every frame.
     */
    private int arrowOffset;

    /**
     * Car to restore when car selection is left with back.
     */
    private int previousCar;

    private Image carImage;

    /**
     * Colour index per car while car selection is open. Session.chosenColors holds the committed
     * values; they are copied in on entry and copied back out on confirm.
     */
    private static int[] carColors;

    private MenuView trackMenu;

    /**
     * Track to restore when track selection is left with back.
     */
    private int previousTrack;

    private MenuView quitMenu;

    private static MenuView resultsMenu;

    /**
     * Class and car name line for the results screen.
     */
    private static String resultsCarText;

    /**
     * Results table of four rows of name, time and speed: one row per entry of Session.lapTimes,
     * then row 3 for the total.
     */
    private static String[][] resultRows;

    /**
     * Set by recordRaceTime. It adds the blinking record line to the results and keeps post-race
     * item 0 enabled.
     */
    private static boolean newRecord;

    /**
     * Route length saved from RouteSegment.getTotalLength before the race data is released; used
     * for the speeds and the distance statistic.
     */
    private static int raceDistance;

    /**
     * Time of the last results step change; drawResults compares the elapsed time with
     * RESULT_STEP_DELAYS.
     */
    private static long resultsTimer;

    /**
     * Results animation step: -1 waiting; 0 to 10 revealing the rows, the divider, the total and
     * the record line; 11 finished, with only the record line blinking.
     */
    private static int resultsStep;

    /**
     * Visibility of the record line, flipped every RESULT_STEP_DELAYS[11] ms once the reveal has
     * finished.
     */
    private static boolean recordBlink;

    /**
     * Milliseconds drawResults waits at each step before moving on. Entry 6 also sets how long the
     * divider line takes to grow, and entry 11 is the blink period after the reveal.
     */
    private static final int[] RESULT_STEP_DELAYS = new int[]{50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};

    private MenuView postRaceMenu;

    private MenuView recordsMenu;

    private MenuView bestTimesView;

    private MenuView registerMenu;

    private MenuView connectingView;

    /**
     * Picks the connecting screen's text: string 411 while a score is being submitted, 374
     * otherwise.
     */
    private boolean submitting = false;

    private MenuView connectionErrorView;

    private MenuView scoreListView;

    private MenuView noFriendsView;

    private MenuView scoreFilterMenu;

    /**
     * Packed choices from the score filter menu: bits 0-7 index FILTER_LABELS, bits 8-15 hold the
     * track, bits 16-23 index scoreViewTypes. For example filter 2, track 1 and view 0 give
     * 0x000102.
     */
    private int scoreFilter = 0;

    /**
     * Track whose name titles the score list.
     */
    private int scoreListTrack = 0;

    /**
     * View types parsed from the NAMCO-HISCORE-VIEW property: 0 for "scores", which is moved to
     * the front, and 2 for "friends". scoreViewLabels holds the matching string ids in the same
     * order.
     */
    private Vector scoreViewTypes;

    private Vector scoreViewLabels;

    /**
     * True when the view list names "friends"; it adds ranking menu item 3 and extends the hint
     * range to string 351.
     */
    private static boolean friendsEnabled = false;

    /**
     * Pixel scroll of the score list, changed one row height at a time and kept between 0 and the
     * overflow below the ten visible rows.
     */
    private int scoreScroll = 0;

    /**
     * String ids for the car-class filter. Index 0 means no filter and sends "%" alone; other
     * entries send their text followed by "%".
     */
    private static final int[] FILTER_LABELS = new int[]{419, 259, 260, 258};

    private MenuView submitView;

    /**
     * Ten-cell name buffer edited with multi-tap keys. Blank cells are spaces, and a name is
     * accepted only when its trimmed length is over 3.
     */
    private char[] nameChars = null;

    /**
     * Cell edited next, 0 to 9.
     */
    private int nameCursor = 0;

    /**
     * True once the cursor has already moved past a finished letter (by timeout or delete), so the
     * next digit key writes at the cursor instead of advancing again.
     */
    private boolean cursorAdvanced = false;

    /**
     * Last digit event handled, used to tell a repeated tap on the same key from a new letter.
     */
    private int lastNameKey = -1;

    /**
     * Position within the current key's letter group, or -1 when the next tap starts a new letter.
     */
    private int letterIndex = -1;

    private boolean cursorBlink = false;

    /**
     * Time of the last digit key, used for the two-second auto-advance in updateNameCursor.
     */
    private long lastNameKeyTime = 0L;

    /**
     * Letters cycled by each digit key, indexed by the digit. Taps step through the group and
     * wrap, e.g. three taps of 2 give A, B, C.
     */
    private String[] keyLetters = new String[]{"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    /**
     * Packed id of the ranking request in progress. For most ids the high 16 bits equal the state
     * a cancel returns to and the low bits a menu item to reselect. 655360 is 10 << 16 and returns
     * to the ranking menu (state 10); 327683 is 5 << 16 | 3 and returns to main menu item 3.
     */
    private int networkAction;

    /**
     * Set after registration succeeds and the top-ten request is sent; the next success then opens
     * the ranking menu.
     */
    private boolean refreshPending = false;

    /**
     * Scores from that follow-up request. The first entry's name is shown as the leader, and the
     * list backs ranking item 2.
     */
    private RankEntry[] topScores = null;

    /**
     * Entries shown by drawScoreList: either topScores or the latest request's results.
     */
    private RankEntry[] shownScores = null;

    private MenuView registeredView;

    private MenuView nameEntryView;

    private MenuView submittedView;

    private MenuView languageMenu;

    /**
     * State to go to after a language change: 41 on first start (the sound prompt follows), or 20
     * when opened from settings, which also allows back.
     */
    private int languageReturnState;

    /**
     * Codes from NAMCO-LANG-PACK that also appear in languageCodes. It is null when the property
     * is missing or names none, and then all seven languages are listed.
     */
    private Vector availableLanguages;

    /**
     * The seven language codes read from strings 229 to 235 in state 0; their positions are the
     * language indexes.
     */
    private Vector languageCodes;

    private MenuView soundMenu;

    /**
     * Start time shared by the splash phases and the name cursor blink; only one of those screens
     * runs at a time.
     */
    private long timerStart = -1L;

    /**
     * Which splash is running: 20 leads to the startup load and 21 to the main menu, as chosen in
     * state 43.
     */
    private int splashImageId = -1;

    /**
     * When true, the splash holds until a key is pressed instead of leaving after three seconds.
     */
    private boolean splashWaitsForKey = false;

    /**
     * Colour of the overlay that fades out in phase 0.
     */
    private int fadeColor;

    private int splashBackground = 0;

    /**
     * Splash phase: -1 start the timer, 0 fade in, 1 hold, 2 fade to black, 3 finished.
     */
    private byte splashPhase = -1;

    private Image splashImage = null;

    /**
     * True when NAMCO-TRIAL-HTML is set and not empty. It disables cups, records and ranking, and
     * sends race results to the trial screen.
     */
    private boolean trialMode = false;

    /**
     * True when NAMCO-TRIAL-IMPL is "static"; the trial screen then offers only back instead of
     * opening trialUrl.
     */
    private boolean staticTrial = false;

    private String trialUrl;

    private MenuView trialMenu;

    private static MenuView achievementsView;

    /**
     * Shared buffer of wrapped text lines for the unlock and achievement screens and for
     * addAchievementRow; whoever fills it clears it first.
     */
    private static Vector messageLines = new Vector();

    private static MenuView unlockView;

    private static Image unlockImage;

    /**
     * Class badge for car unlocks of class 1 or 2. When it is set, drawUnlockScreen uses the
     * sliding scanline effect instead of drawing unlockImage directly.
     */
    private static Image unlockClassImage;

    private static Image unlockBanner;

    /**
     * Nonzero while an unlock screen may not yet be dismissed: confirm keys are ignored and the
     * first pressed key only clears it. Car unlocks set it to 20, and the scanline effect clears
     * it once every row has started.
     */
    private static int unlockDelay;

    /**
     * One entry per unlock image row: -1 not started, a positive value is the row's current
     * horizontal offset (halved each frame), 0 in place.
     */
    private static int[] scanlineOffsets;

    private static MenuView settingsMenu;

    /**
     * State settings returns to: 5 for the main menu (which also shows the language and reset
     * items) or 4 for the pause menu.
     */
    private int settingsReturnState;

    private MenuView resetMenu;

    /**
     * Six ints per track. This class reads column 1 (picture drawn on the setup and track screens
     * and for track unlocks), column 4 (name string id; 284 also marks the track that shows badge
     * 205 and limits cars to 0-8) and column 5 (large track picture). The last row is the one
     * whose ranking key uses number 7.
     */
    public static int[][] trackTable = new int[][]{{226, 206, -2048, 171520, 278, 209}, {227, 207, -2048, 265216, 281, 210}, {228, 208, -2048, 170496, 282, 211}, {226, 206, -2048, 171520, 284, 209}};

    /**
     * Per car, true while locked; a reset leaves cars 0 to 2 open.
     */
    private static boolean[] lockedCars;

    /**
     * Cars unlocked by a first win, indexed [cup][track position in cup]; e.g. winning cup 2's
     * second track unlocks cars 6, 7 and 8.
     */
    private static int[][][] cupCarUnlocks = new int[][][]{new int[][]{{3, 4, 5}}, new int[][]{new int[0], new int[0]}, new int[][]{new int[0], {6, 7, 8}}, new int[][]{new int[0], new int[0]}, new int[][]{new int[0], new int[0]}};

    /**
     * Per track, true while locked for single races; a reset leaves only track 0 open.
     */
    private static boolean[] lockedTracks;

    /**
     * Tracks unlocked by a first win, indexed like cupCarUnlocks.
     */
    private static int[][][] cupTrackUnlocks = new int[][][]{new int[][]{{3}}, new int[][]{new int[0], new int[0]}, new int[][]{new int[0], {1}}, new int[][]{new int[0], new int[0]}, new int[][]{new int[0], {2}}};

    /**
     * Ordered track list of each of the five cups; its length is the cup count.
     */
    private static int[][] cupTracks = new int[][]{{0}, {1, 0}, {2, 1}, {0, 2}, {1, 2}};

    /**
     * Difficulty value per cup and track position, scaled by getDifficultyOffset.
     */
    private static int[][] cupDifficulty = new int[][]{{-25}, {-25, -25}, {-25, -25}, {-20, -20}, {-20, -20}};

    /**
     * Car class used for each cup's races and for the speed cap in isCarUnavailable.
     */
    private static int[] cupCarClasses = new int[]{3, 2, 2, 1, 1};

    /**
     * Cups are open from index 0 up to this value. It can reach cupTracks.length once the last cup
     * is completed, which is why buildCupMenu clamps its cursor.
     */
    private static int unlockedCups;

    /**
     * Per cup, how many of its tracks have been won in order; a track at position p is open when p
     * <= this value.
     */
    private static int[] cupProgress;

    /**
     * Per track: [0] best time, or -1 for none; [1] the car that set it.
     */
    private static int[][] bestTimes = new int[trackTable.length][2];

    /**
     * Statistics: [0] races without collisions, [1] wins, [2] accumulated distance, [3]
     * accumulated penalties (no longer grows once at or above 3015000), [4] races finished, [5]
     * cars unlocked (reset to 3), [6] tracks unlocked (reset to 1).
     */
    private static int[] stats = new int[7];

    /**
     * Queue of {medal image id, text string id} pairs earned by the last race, shown one at a time
     * by drawRewardScreen.
     */
    private static Vector pendingAchievements = new Vector();

    /**
     * Queue of {kind, index} pairs, where kind 0 is a car, 1 a track and 2 a cup; drawUnlockScreen
     * shows them one at a time before any achievements.
     */
    private static Vector pendingUnlocks = new Vector();

    /**
     * Created on demand; cancelled and dropped when the player backs out of a ranking request or
     * the request fails.
     */
    private static RankingClient rankingClient = null;

    /**
     * Reply code from setPendingAction, -1 when none: 1 is success, 2 or 3 failure. drawConnecting
     * consumes it and resets it.
     */
    private static int networkResult = -1;

    /**
     * Offset from string 339 of the hint shown while hints are being cycled.
     */
    private static int hintIndex = 0;

    /**
     * Cheat flags toggled by keyPressed: [0] toggled during a race and read outside this class,
     * [1] unlocks all cars and tracks, [2] fixes the first hint and lets key 259 cycle hints.
     */
    public static boolean[] cheats = new boolean[3];

    /**
     * Number of keys matched so far. One counter is shared by all codes, so each key is checked
     * against whichever code has that key at the current position.
     */
    private static int cheatProgress = 0;

    /**
     * Four-key-code sequences, one per cheat flag.
     */
    private static final int[][] CHEAT_CODES = new int[][]{{49, 49, 57, 55}, {55, 51, 49, 57}, {57, 57, 55, 49}};

    /**
     * Guards pauseGame and resumeGame so each runs once per hide/show pair.
     */
    private boolean paused = false;

    /**
     * Set while paint runs so that a nested call returns at once.
     */
    private static boolean painting = false;

    /**
     * Time the race load was started; drawRaceLoading blinks its prompt from it.
     */
    private static long introStartTime;

    /**
     * Screen that follows the race-finish load: 23 unlocks, 19 achievements or 14 results.
     */
    private static int stateAfterLoading;

    /**
     * Set by showNotify; the next paint resumes the game, restarts the music and clears it.
     */
    public static boolean shown;

    private static long lastFrameTime;

    /**
     * Read from the FPS-Enabled property; when true, frames per second are drawn in the corner.
     */
    private static boolean fpsEnabled = false;

    /**
     * Pairs of raw key code and mapped value, checked before game actions. Key codes 48 to 57 map
     * to 10 to 19, 42 maps to 20 and 35 to 21.
     */
    private static final int[] KEY_CODES = new int[]{-5, 5, -6, 6, -7, 7, -8, 8, -10, 10, 48, 10, 49, 11, 50, 12, 51, 13, 52, 14, 53, 15, 54, 16, 55, 17, 56, 18, 57, 19, 42, 20, 35, 21};

    /**
     * Fallback pairs of Canvas game action and mapped value: LEFT 1, RIGHT 2, UP 3, DOWN 4, FIRE
     * 5.
     */
    private static final int[] GAME_ACTIONS = new int[]{2, 1, 5, 2, 1, 3, 6, 4, 8, 5};

    /**
     * Pairs that give a second event for game actions: LEFT 128, RIGHT 129, UP 130, DOWN 131, FIRE
     * 132. With 0x100 added these become the 384 to 388 the menus test.
     */
    private static final int[] DIRECTION_ACTIONS = new int[]{2, 128, 5, 129, 1, 130, 6, 131, 8, 132};

    /**
     * Raw code and time of the previous press, used for the 500 ms double-press event.
     */
    private int lastKey;

    private long lastKeyTime;

    /**
     * Registers itself as the shared instance, takes the full screen and reads two feature
     * switches. Only the text TRUE, in any letter case, turns a switch on; a missing property
     * leaves it off.
     */
    public MainCanvas() {
        instance = this;
        setFullScreenMode(true);
        String cheatsProperty;
        if ((cheatsProperty = App.instance.getAppProperty("Cheats-Enabled")) != null && cheatsProperty != "") {
            cheatsEnabled = "TRUE".equals(cheatsProperty.toUpperCase());
        }

        String fpsProperty;
        if ((fpsProperty = App.instance.getAppProperty("FPS-Enabled")) != null && fpsProperty != "") {
            fpsEnabled = "TRUE".equals(fpsProperty.toUpperCase());
        }
    }

    /**
     * Performs the loading work for the state that is current when the thread starts, raising
     * loadStep between steps. Each handled state ends by setting loadStep to loadTotal, which
     * drawLoading (or drawRaceLoading for state 6) takes as the cue to move on. It runs off the
     * paint thread, and the screens only read the values it publishes.
     */
    public final void run() {
        switch (state) {
            case 1: {
                Cleanup.init();
                String scoreViews = App.instance.getAppProperty("NAMCO-HISCORE-VIEW");
                int start = 0;
                int end = 0;
                scoreViewTypes = new Vector();
                scoreViewLabels = new Vector();
                if (scoreViews != null) {
                    // Splits the comma list and trims each part; the loop ends after the part that
                    // runs to the end of the string. "scores" is inserted at index 0 and "friends"
                    // appended, so "friends, scores" gives types [0, 2] and labels [414, 413].
                    while (end != scoreViews.length()) {
                        if ((end = scoreViews.indexOf(",", start)) == -1) {
                            end = scoreViews.length();
                        }

                        String view;
                        if ((view = scoreViews.substring(start, end).trim()).equals("scores")) {
                            scoreViewTypes.insertElementAt(new Integer(0), 0);
                            scoreViewLabels.insertElementAt(new Integer(414), 0);
                        }

                        if (view.equals("friends")) {
                            scoreViewTypes.addElement(new Integer(2));
                            scoreViewLabels.addElement(new Integer(413));
                            friendsEnabled = true;
                        }

                        start = end + 1;
                    }
                }

                // parseLanguagePack reads languageCodes, which state 0 filled before this thread
                // was started.
                parseLanguagePack(((MIDlet) App.instance).getAppProperty("NAMCO-LANG-PACK"));
                trialUrl = ((MIDlet) App.instance).getAppProperty("NAMCO-TRIAL-HTML");
                trialMode = trialUrl != null && !trialUrl.equals("");
                String trialImpl = ((MIDlet) App.instance).getAppProperty("NAMCO-TRIAL-IMPL");
                staticTrial = trialImpl != null && trialImpl.equals("static");
                ++loadStep;
                // These arrays have to exist before loadProgress below, which fills them or resets
                // them to defaults.
                cupCars = new int[cupTracks.length];
                cupProgress = new int[cupTracks.length];
                lockedTracks = new boolean[trackTable.length];
                lockedCars = new boolean[Car.carTable.length];
                ++loadStep;
                Session.initBuffers();
                carColors = new int[Car.carTable.length];
                // Also restores languageIndex, which drawLoading checks at the end of this load.
                loadProgress();
                ++loadStep;
                BitmapFont.loadDefaultFonts();
                ++loadStep;
                SpriteCanvas.instance.setDisplay(this);
                ++loadStep;
                hintLines = new Vector();
                Car.reset();
                ++loadStep;
                ++loadStep;
                BitmapFont.initFonts();
                ++loadStep;
                BitmapFont.loadDefaultFonts();
                ++loadStep;

                // The table load may fail; the error is dropped and loading continues.
                try {
                    PngCodec.loadSineTable((byte[]) ResourceManager.getResource(6, 0));
                    ResourceManager.flush();
                } catch (Exception e) {
                }

                ++loadStep;
                MenuView.loadEdgeTiles();
                ++loadStep;
                MenuView.loadBackground();
                SpriteCanvas.instance.isScreenReady(0);
                // Jumps straight to the end so the bar finishes however many steps actually ran.
                loadStep = loadTotal;
                return;
            }
            case 6:
                // Single races use the chosen car's own class and cups use the cup's fixed class;
                // the difficulty comes from getDifficultyOffset.
                Session.startRace(selectedTrack, selectedCar, getDifficultyOffset(selectedCup, selectedTrack), gameMode == 0 ? Car.getCarClass(selectedCar) : cupCarClasses[selectedCup]);
                introStartTime = System.currentTimeMillis();
                loadStep = loadTotal;
                return;
            case 25: {
                // Read before Session.release frees the race data.
                raceDistance = RouteSegment.getTotalLength();
                Session.release();
                ++loadStep;
                MenuView.clearParticles();
                ++loadStep;
                Cleanup.collectGarbage();
                ++loadStep;
                Cleanup.trimBuffers();
                ++loadStep;
                BitmapFont.initFonts();
                ++loadStep;
                MenuView.loadBackground();
                ++loadStep;
                pendingAchievements.removeAllElements();
                pendingUnlocks.removeAllElements();
                // Milestones fire only on the race that makes a counter equal its threshold, so
                // each is queued once: 1, 3 and 6 races without collisions, and 1, 5 and 10 wins.
                // Each pair is {medal image id, text string id}.
                if (Session.collisions == 0) {
                    ++stats[0];
                    if (stats[0] == 1) {
                        pendingAchievements.addElement(new int[]{202, 352});
                    }

                    if (stats[0] == 3) {
                        pendingAchievements.addElement(new int[]{203, 353});
                    }

                    if (stats[0] == 6) {
                        pendingAchievements.addElement(new int[]{201, 354});
                    }
                }

                if (Session.playerRank == 1) {
                    ++stats[1];
                    if (stats[1] == 1) {
                        pendingAchievements.addElement(new int[]{202, 355});
                    }

                    if (stats[1] == 5) {
                        pendingAchievements.addElement(new int[]{203, 356});
                    }

                    if (stats[1] == 10) {
                        pendingAchievements.addElement(new int[]{201, 357});
                    }
                }

                // Distance milestones compare the whole number of 60300-unit blocks before and
                // after this race is added. Example: 30,000,000 gives 497 blocks, and adding
                // 300,000 gives 502, crossing 500.
                int previousDistance = stats[2];
                stats[2] += raceDistance;
                if (previousDistance / 60300 < 500 && stats[2] / 60300 >= 500) {
                    pendingAchievements.addElement(new int[]{202, 358});
                }

                if (previousDistance / 60300 < 1000 && stats[2] / 60300 >= 1000) {
                    pendingAchievements.addElement(new int[]{203, 359});
                }

                if (previousDistance / 60300 < 3000 && stats[2] / 60300 >= 3000) {
                    pendingAchievements.addElement(new int[]{201, 360});
                }

                // Penalties are added only while the total is under 3015000. Each threshold fires
                // when this race takes the total from below it to at or above it.
                if (Session.penalties > 0 && stats[3] < 3015000) {
                    int previousCount = stats[3];
                    stats[3] += Session.penalties;
                    if (stats[3] >= 301500 && previousCount < 301500) {
                        pendingAchievements.addElement(new int[]{202, 361});
                    }

                    if (stats[3] >= 1507500 && previousCount < 1507500) {
                        pendingAchievements.addElement(new int[]{203, 362});
                    }

                    if (stats[3] >= 3015000 && previousCount < 3015000) {
                        pendingAchievements.addElement(new int[]{201, 363});
                    }
                }

                ++stats[4];
                if (stats[4] == 50) {
                    pendingAchievements.addElement(new int[]{202, 364});
                }

                if (stats[4] == 100) {
                    pendingAchievements.addElement(new int[]{203, 365});
                }

                if (stats[4] == 300) {
                    pendingAchievements.addElement(new int[]{201, 366});
                }

                ++loadStep;
                MenuView.initParticles();
                ++loadStep;
                // Only a cup win can unlock content; awardCupProgress fills pendingUnlocks and may
                // queue more achievements.
                if (gameMode == 1 && Session.playerRank == 1) {
                    awardCupProgress();
                }

                ++loadStep;
                // Saved after the unlocks so they persist even if the player quits on the screens
                // that follow.
                saveProgress();
                ++loadStep;
                // The follow-up screens run in this order: unlocks, then achievements, then
                // results. The later screens chain on through pendingAchievements and
                // buildResults.
                if (pendingUnlocks.size() > 0) {
                    (unlockView = new MenuView(ResourceManager.getString(240), 0)).setRightFooter(ResourceManager.getString(391));
                    prepareUnlock();
                    stateAfterLoading = 23;
                    loadStep = loadTotal;
                    return;
                }

                ++loadStep;
                // Loads the medal images before the achievement view uses them; a load failure is
                // ignored.
                if (pendingAchievements.size() > 0) {
                    try {
                        ResourceManager.flush();
                        ResourceManager.request(196809, 3);
                        ResourceManager.flush();
                    } catch (Exception e) {
                    }

                    (achievementsView = new MenuView(ResourceManager.getString(403), 0)).setRightFooter(ResourceManager.getString(391));
                    prepareAchievement();
                    stateAfterLoading = 19;
                    loadStep = loadTotal;
                    return;
                }

                ++loadStep;
                buildResults();
                stateAfterLoading = 14;
                loadStep = loadTotal;
                return;
            }
            // Reloads the string resource for the chosen language: release the current one, select
            // the language, request it again. loadStep jumps to 9 of the 10 set by
            // drawLanguageMenu.
            case 27:
                try {
                    ResourceManager.release(13500642, 3);
                    ResourceManager.flush();
                    loadStep = 9;
                    ResourceManager.select(languageIndex);
                    ResourceManager.request(13500642, 3);
                    ResourceManager.flush();
                } catch (Exception e) {
                }

                // Persists the new languageIndex.
                saveProgress();
                languageMenu = null;
                loadStep = loadTotal;
                return;
            // Leaves a race for the main menu: drops the pause menu and race data, reloads fonts
            // and background, then builds the menu that drawLoading hands over to in state 5.
            case 28:
                pauseMenu = null;
                ++loadStep;
                Session.release();
                ++loadStep;
                BitmapFont.initFonts();
                loadStep += 10;
                MenuView.loadBackground();
                loadStep += 10;
                buildMainMenu();
                ++loadStep;
                loadStep = loadTotal;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a fixed -3276 for single races. In a cup, the loop scans the cup's tracks from the
     * end and keeps the last match, which is the lowest position; a track not in the cup falls
     * back to position 0. The result is the cupDifficulty value shifted left 14 and divided by 25:
     * -25 gives -409600 / 25 = -16384, and -20 gives -13107.
     */
    private static int getDifficultyOffset(int cup, int track) {
        if (gameMode == 0) {
            return -3276;
        }

        int position = 0;
        int index = cupTracks[selectedCup].length;

        while (index-- > 0) {
            if (cupTracks[selectedCup][index] == track) {
                position = index;
            }
        }

        return (cupDifficulty[cup][position] << 14) / 25;
    }

    /**
     * Clearing the queue first keeps keys pressed on the old screen from acting on the new one.
     */
    private static void setState(int newState) {
        keyEvents.removeAllElements();
        state = newState;
    }

    /**
     * Prepares a loading screen: requests its resources (44 only with the logo), releases resource
     * 22 and rewinds both progress counters. Callers set loadTotal afterwards and start run on a
     * thread; resource errors are dropped.
     */
    private static void startLoading(boolean logo, boolean alt) {
        loadingLogo = logo;
        loadingAlt = alt;

        try {
            ResourceManager.request(7, 2);
            if (logo) {
                ResourceManager.request(44, 2);
            }

            ResourceManager.request(393238, 2);
            ResourceManager.release(22, 3);
            ResourceManager.flush();
        } catch (Exception e) {
        }

        loadingText = ResourceManager.getString(410);
        loadShown = 0;
        loadStep = 0;
    }

    /**
     * Builds the main menu with item ids 0-5, plus 7 in trial mode; drawMainMenu switches on these
     * ids. The ranking client is created before the availability check that decides whether item 3
     * appears. Also starts the menu music and particles.
     */
    private void buildMainMenu() {
        mainMenu = new MenuView(ResourceManager.getString(243), 3);
        mainMenu.addItem(ResourceManager.getString(244), 0);
        mainMenu.addItem(ResourceManager.getString(245), 1);
        mainMenu.addItem(ResourceManager.getString(246), 2);
        if (SpriteCanvas.instance.isScreenReady(0)) {
            mainMenu.addLabel(ResourceManager.getString(247));
        }

        // Trial mode greys out the cup and records items; item 3 is handled below.
        if (trialMode) {
            mainMenu.disableItem(1, false);
            mainMenu.disableItem(2, false);
        }

        if (rankingClient == null) {
            rankingClient = new RankingClient(this);
        }

        if (RankingClient.isAvailable()) {
            mainMenu.addItem(ResourceManager.getString(248), 3);
            if (trialMode) {
                mainMenu.disableItem(3, false);
            }
        }

        mainMenu.addItem(ResourceManager.getString(249), 4);
        mainMenu.addItem(ResourceManager.getString(250), 5);
        if (trialMode) {
            mainMenu.addItem(ResourceManager.getString(251), 7);
        }

        mainMenu.setRightFooter(ResourceManager.getString(395));
        mainMenu.setLeftFooter(ResourceManager.getString(396));
        Cleanup.playSound(13, true);
        MenuView.initParticles();
    }

    /**
     * Copies the remembered car and track for the current mode into selectedCar and selectedTrack,
     * titles cups with string 268 + cup, and disables item 2 (track choice) for one-track cups.
     * Then loads the car preview and requests the track picture and badge 205 that
     * drawRaceSetupMenu draws.
     */
    private void buildRaceSetupMenu() {
        int titleId = 252;
        if (gameMode == 0) {
            selectedCar = quickCar;
            selectedTrack = quickTrack;
        } else {
            titleId = 268 + selectedCup;
            selectedCar = cupCars[selectedCup];
            selectedTrack = cupTrack;
        }

        raceSetupMenu = new MenuView(ResourceManager.getString(titleId), 0);
        raceSetupMenu.addItem(ResourceManager.getString(253), 0);
        raceSetupMenu.addItem(ResourceManager.getString(254), 1);
        raceSetupMenu.addItem(ResourceManager.getString(255), 2);
        if (gameMode == 1 && cupTracks[selectedCup].length < 2) {
            raceSetupMenu.disableItem(2, false);
        }

        raceSetupMenu.setRightFooter(ResourceManager.getString(395));
        raceSetupMenu.setLeftFooter(ResourceManager.getString(392));
        MenuView.resetTimer();
        loadCarInfo();

        try {
            ResourceManager.flush();
            ResourceManager.request(trackTable[selectedTrack][1], 2);
            ResourceManager.request(205, 2);
            ResourceManager.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Item ids 0 to 3 match the cases in drawPauseMenu.
     */
    public static void buildPauseMenu() {
        (pauseMenu = new MenuView(ResourceManager.getString(292), 3)).addItem(ResourceManager.getString(293), 0);
        pauseMenu.addItem(ResourceManager.getString(384), 1);
        pauseMenu.addItem(ResourceManager.getString(249), 2);
        pauseMenu.addItem(ResourceManager.getString(294), 3);
        pauseMenu.setRightFooter(ResourceManager.getString(395));
        pauseMenu.setLeftFooter(ResourceManager.getString(392));
    }

    /**
     * Fills the first width pixels with alpha 92 and the low 24 bits of color. With -1602945024
     * (0xA0750000) each pixel becomes 0x5C750000. Callers allocate one row and draw it once per
     * screen row.
     */
    private static void fillRow(int[] pixels, int width, int rows, int color, byte alpha) {
        int row = -1;

        while (++row < 1) {
            int column = -1;

            while (++column < width) {
                pixels[column + width * row] = 92 << 24 | 0xffffff & color;
            }
        }
    }

    /**
     * Opens the cup menu on the given cup, clamped to the last cup because unlockedCups can equal
     * the cup count. Reads the preview offsets, fills the info lines, and builds the gradient and
     * lock shade used by drawCupMenu, which releases all of them on exit.
     */
    private void buildCupMenu(int cup) {
        try {
            ResourceManager.request(458957, 2);
            ResourceManager.request(212, 1);
            ResourceManager.flush();
        } catch (Exception e) {
        }

        trackPreviewOffsets = new int[trackTable.length - 1][2];
        // The resource holds two ints per track for all but the last trackTable row; a short read
        // stops filling and leaves zeros.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getData(212)));

        try {
            int track = -1;

            while (++track < trackTable.length - 1) {
                trackPreviewOffsets[track][0] = stream.readInt();
                trackPreviewOffsets[track][1] = stream.readInt();
            }

            stream.close();
        } catch (IOException e) {
        }

        cupMenu = new MenuView(ResourceManager.getString(267), 0);
        cupMenu.setRightFooter(ResourceManager.getString(395));
        cupMenu.setLeftFooter(ResourceManager.getString(392));
        cupCursor = cup;
        if (cup >= cupTracks.length) {
            cupCursor = cupTracks.length - 1;
        }

        updateCupInfo();
        cupGradient = new int[9072];
        int row = -1;

        // Alpha is (row * (162 - column) << 8) / 9072 over dark red. It is 0 along the top row and
        // about 251 at the bottom left (55 * 162 * 256 / 9072), fading toward the right.
        while (++row < 56) {
            int column = -1;

            while (++column < 162) {
                cupGradient[row * 162 + column] = (row * (162 - column) << 8) / 9072 << 24 | 0xa00000;
            }
        }

        lockShade = new int[218];
        fillRow(lockShade, 218, 1, -1602945024, (byte) 92);
    }

    /**
     * Builds the ranking menu: a leader line from topScores (or "-/-"), item 0 for the current
     * track's scores, item 1 for filtered scores when views are configured, item 2 for the cached
     * top list, and item 3 for name entry when friends are enabled. While track 0 has no best
     * time, item 0 is disabled and item 1 selected.
     */
    private void buildRankingMenu() {
        rankingMenu = new MenuView(ResourceManager.getString(369), 6);
        String leader;
        if (topScores != null && topScores.length > 0) {
            leader = topScores[0].name;
        } else {
            leader = "-/-";
        }

        rankingMenu.addLine(ResourceManager.getString(376) + "|" + leader);
        rankingMenu.addItem(ResourceManager.getString(379), 0);
        if (scoreViewTypes != null && scoreViewTypes.size() > 0) {
            rankingMenu.addItem(ResourceManager.getString(238), 1);
        }

        rankingMenu.addItem(ResourceManager.getString(380), 2);
        if (friendsEnabled) {
            rankingMenu.addItem(ResourceManager.getString(378), 3);
        }

        rankingMenu.setRightFooter(ResourceManager.getString(395));
        rankingMenu.setLeftFooter(ResourceManager.getString(392));
        if (bestTimes[0][0] < 0) {
            rankingMenu.disableItem(0, false);
            rankingMenu.selectId(1);
        }
    }

    /**
     * Adds one row to achievementsView: an icon plus its text wrapped to the width left of image
     * 204, which sets the icon area for every row, centred against each other. If the icon is
     * taller, the text is padded above and below by half the difference. Otherwise the icon goes
     * into the line band holding offset (text height - icon height) / 2; e.g. 48 px of text and a
     * 36-px icon put it 6 px into the first line.
     */
    private static void addAchievementRow(Image image, String text) {
        BitmapFont font = BitmapFont.titleFont;
        int textWidth = 210 - ResourceManager.getImage(204).getWidth() - 8;
        int imageHeight = ResourceManager.getImage(204).getHeight() + 4;
        messageLines.removeAllElements();
        MenuView.wrapLines(text, messageLines, textWidth, font);
        int textHeight = messageLines.size() * (font.size + 4);
        achievementsView.startRow();
        achievementsView.addSpacer(8);
        if (imageHeight > textHeight) {
            achievementsView.addImage(image);
            achievementsView.addSpacer((imageHeight - textHeight) / 2);

            for (int line = 0; line < messageLines.size(); line++) {
                achievementsView.addText((String) messageLines.elementAt(line), 210 - textWidth, BitmapFont.titleFont);
                achievementsView.addSpacer(BitmapFont.titleFont.size + 4);
            }

            achievementsView.addSpacer((imageHeight - textHeight) / 2);
        } else {
            int imageOffset = (textHeight - imageHeight) / 2;

            for (int line = 0; line < messageLines.size(); line++) {
                achievementsView.addText((String) messageLines.elementAt(line), 210 - textWidth, BitmapFont.titleFont);
                if (imageOffset >= 0 && imageOffset < BitmapFont.titleFont.size + 4) {
                    achievementsView.addSpacer(imageOffset);
                    achievementsView.addImage(image);
                    achievementsView.addSpacer(BitmapFont.titleFont.size + 4 - imageOffset);
                } else {
                    achievementsView.addSpacer(BitmapFont.titleFont.size + 4);
                }

                imageOffset -= BitmapFont.titleFont.size + 4;
            }
        }

        achievementsView.addSpacer(8);
    }

    /**
     * Builds settings with ids 0-3. Language (0) and reset (3) appear only when opened from the
     * main menu, i.e. returnState 5. Item texts show the current sound and volume labels, which
     * drawSettings refreshes after a toggle.
     */
    private void buildSettingsMenu(int returnState) {
        settingsReturnState = returnState;
        settingsMenu = new MenuView(ResourceManager.getString(295), 3);
        if (returnState == 5) {
            settingsMenu.addItem(ResourceManager.getString(305), 0);
        }

        settingsMenu.addItem(ResourceManager.getString(296) + ": " + ResourceManager.getString(Cleanup.getSoundLabel()), 1);
        settingsMenu.addItem(ResourceManager.getString(297) + " " + ResourceManager.getString(Cleanup.getVolumeLabel()), 2);
        if (returnState == 5) {
            settingsMenu.addItem(ResourceManager.getString(313), 3);
        }

        settingsMenu.setRightFooter(ResourceManager.getString(395));
        settingsMenu.setLeftFooter(ResourceManager.getString(392));
    }

    /**
     * Records whether this wait is for a score submission and creates the view that receives keys
     * while waiting.
     */
    private void showConnecting(boolean submitting) {
        this.submitting = submitting;
        connectingView = new MenuView("", -1);
    }

    /**
     * Resets the scroll to the top and remembers which track's name titles the list.
     */
    private void buildScoreList(int titleId, int track) {
        scoreScroll = 0;
        scoreListTrack = track;
        scoreListView = new MenuView(ResourceManager.getString(titleId), -1);
        scoreListView.setLeftFooter(ResourceManager.getString(392));
        scoreListView.selectId(1);
        MenuView.resetTimer();
    }

    /**
     * Builds three option rows (filter, track, view) starting from the saved scoreFilter bytes;
     * drawScoreFilter reads them back by row index 0, 1 and 2.
     */
    private void buildScoreFilterMenu() {
        scoreFilterMenu = new MenuView(ResourceManager.getString(239), 5);
        String[] filters;
        int index = (filters = new String[FILTER_LABELS.length]).length;

        while (--index >= 0) {
            filters[index] = ResourceManager.getString(FILTER_LABELS[index]);
        }

        scoreFilterMenu.addOption(ResourceManager.getString(417), filters, scoreFilter & 0xff);
        String[] tracks;
        int trackIndex = (tracks = new String[trackTable.length]).length;

        while (--trackIndex >= 0) {
            tracks[trackIndex] = ResourceManager.getString(trackTable[trackIndex][4]);
        }

        scoreFilterMenu.addOption(ResourceManager.getString(418), tracks, scoreFilter >> 8 & 0xff);
        String[] views;
        int viewIndex = (views = new String[scoreViewLabels.size()]).length;

        while (--viewIndex >= 0) {
            views[viewIndex] = ResourceManager.getString((Integer) scoreViewLabels.elementAt(viewIndex));
        }

        scoreFilterMenu.addOption(ResourceManager.getString(416), views, scoreFilter >> 16 & 0xff);
        scoreFilterMenu.setRightFooter(ResourceManager.getString(393));
        scoreFilterMenu.setLeftFooter(ResourceManager.getString(392));
    }

    /**
     * Keeps only the comma-separated codes that also appear in languageCodes; parts are compared
     * without trimming. A null or blank pack leaves availableLanguages unchanged, and a pack that
     * matches nothing sets it to null.
     */
    private void parseLanguagePack(String pack) {
        if (pack != null && pack.trim().length() != 0) {
            availableLanguages = new Vector();
            int start = 0;
            int end = 0;

            while (end != -1) {
                end = pack.indexOf(",", start);
                String code = pack.substring(start, end == -1 ? pack.length() : end);
                if (languageCodes.indexOf(code) != -1) {
                    availableLanguages.addElement(code);
                }

                start = end + 1;
            }

            if (availableLanguages.size() == 0) {
                availableLanguages = null;
            }
        }
    }

    /**
     * Opens name entry on the ranking client's stored name, copied into ten cells padded with
     * spaces. The cursor goes to the end of the trimmed name, or to cell 9 when all ten are used;
     * e.g. "BOB" puts it on cell 3. The multi-tap state is cleared so the first key writes at the
     * cursor.
     */
    private void buildNameEntry() {
        lastNameKey = -1;
        letterIndex = -1;
        cursorAdvanced = false;
        cursorBlink = false;
        lastNameKeyTime = 0L;
        timerStart = System.currentTimeMillis();
        if (nameChars != null) {
            nameChars = null;
        }

        nameChars = new char[10];
        if (rankingClient == null) {
            rankingClient = new RankingClient(this);
        }

        String name = rankingClient != null ? rankingClient.getName() : new String("          ");
        nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();

        for (int index = 0; index < 10; index++) {
            nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
        }

        nameEntryView = new MenuView(ResourceManager.getString(378), -1);
        nameEntryView.setRightFooter(ResourceManager.getString(391));
        nameEntryView.setLeftFooter(ResourceManager.getString(392));
    }

    /**
     * Lists the seven languages (strings 306 to 312) with their index as item id, skipping codes
     * not in availableLanguages when that list exists, and preselects the current one. Back is
     * offered only when called from settings (returnState 20).
     */
    private void buildLanguageMenu(int returnState) {
        languageMenu = new MenuView(ResourceManager.getString(305), 0);
        int index = -1;

        while (++index < 7) {
            if (availableLanguages != null && availableLanguages.indexOf(languageCodes.elementAt(index)) == -1) {
                continue;
            }

            languageMenu.addItem(ResourceManager.getString(index + 306), index);
        }

        languageMenu.selectId(languageIndex);
        languageMenu.setRightFooter(ResourceManager.getString(395));
        if (returnState == 20) {
            languageMenu.setLeftFooter(ResourceManager.getString(392));
        }

        languageReturnState = returnState;
    }

    /**
     * Two-choice sound prompt; drawSoundPrompt treats key 263 as sound off and 262 as sound on.
     */
    private void buildSoundPrompt() {
        soundMenu = new MenuView(ResourceManager.getString(296), 4);
        soundMenu.addLine(ResourceManager.getString(241));
        soundMenu.setRightFooter(ResourceManager.getString(316));
        soundMenu.setLeftFooter(ResourceManager.getString(317));
    }

    /**
     * In static trial mode only back is offered and the text differs; otherwise both footers are
     * shown and drawTrialMenu handles them.
     */
    private void buildTrialMenu() {
        trialMenu = new MenuView(ResourceManager.getString(251), 1);
        trialMenu.addLine(staticTrial ? ResourceManager.getString(425) : ResourceManager.getString(408) + "||" + ResourceManager.getString(409));
        if (staticTrial) {
            trialMenu.setLeftFooter(ResourceManager.getString(392));
            return;
        }

        trialMenu.setRightFooter(ResourceManager.getString(316));
        trialMenu.setLeftFooter(ResourceManager.getString(317));
    }

    /**
     * Fills the results table from the finished race. Lap speed is raceDistance * 60 / lapTime and
     * the average is raceDistance * 180 / totalTime; e.g. distance 60000 and a lap of 1800 give
     * 2000. Also restarts the reveal animation at step -1.
     */
    private static void buildResults() {
        resultsMenu = new MenuView(ResourceManager.getString(gameMode == 0 ? 252 : 245), 3);
        resultRows = new String[4][3];
        carInfo = Car.getCarInfo(Car.carTable[selectedCar][0]);
        resultsCarText = ResourceManager.getString(288);
        switch (carInfo[7]) {
            case 1:
            case 2:
            case 3:
                resultsCarText = resultsCarText + carInfo[7];
                break;
            default:
                break;
        }

        resultsCarText = resultsCarText + " / ";
        resultsCarText = resultsCarText + ResourceManager.getString(Car.carTable[selectedCar][5]);

        for (int lap = 0; lap < Session.lapTimes.length; lap++) {
            int lapTime = Session.lapTimes[lap];
            int lapSpeed = (raceDistance * 30 << 1) / lapTime;
            resultRows[lap][0] = ResourceManager.getString(285) + " " + (lap + 1);
            resultRows[lap][1] = Session.formatTime(lapTime).toString();
            resultRows[lap][2] = lapSpeed + ResourceManager.getString(287);
        }

        int averageSpeed = (raceDistance * 3 * 30 << 1) / Session.totalTime;
        resultRows[3][0] = ResourceManager.getString(286);
        resultRows[3][1] = Session.formatTime(Session.totalTime).toString();
        resultRows[3][2] = averageSpeed + ResourceManager.getString(287);
        MenuView.resetTimer();
        resultsTimer = System.currentTimeMillis();
        resultsStep = -1;
        recordBlink = true;
    }

    /**
     * Builds the post-race menu. Ids: 0 submits the score (only when ranking is available), 1
     * races the same track again, 2 moves to the cup's next track and races it, 3 goes to the main
     * menu, 4 opens the cup menu.
     */
    private void buildPostRaceMenu() {
        if (rankingClient == null) {
            rankingClient = new RankingClient(this);
        }

        if (gameMode != 0) {
            postRaceMenu = new MenuView(ResourceManager.getString(267), 3);
            if (RankingClient.isAvailable()) {
                postRaceMenu.addItem(ResourceManager.getString(383), 0);
            }

            postRaceMenu.addItem(ResourceManager.getString(384), 1);

            // Offers item 2 when the current track is not the cup's last; on the last track it
            // offers item 4 instead, except for cup index 4.
            for (int index = 0; index < cupTracks[selectedCup].length; index++) {
                if (cupTracks[selectedCup][index] == selectedTrack) {
                    if (index < cupTracks[selectedCup].length - 1) {
                        postRaceMenu.addItem(ResourceManager.getString(389), 2);
                        break;
                    }

                    if (selectedCup < 4) {
                        postRaceMenu.addItem(ResourceManager.getString(421), 4);
                    }
                }
            }

            // Both ways of moving on in the cup need a win.
            if (Session.playerRank > 1) {
                postRaceMenu.disableItem(2, false);
                postRaceMenu.disableItem(4, false);
            }

            // Without a new record the submit item stays listed but disabled, and the cursor
            // starts on item 1.
            if (!newRecord) {
                if (RankingClient.isAvailable()) {
                    postRaceMenu.disableItem(0, false);
                }

                postRaceMenu.selectId(1);
            }
        } else {
            postRaceMenu = new MenuView(ResourceManager.getString(252), 3);
            if (RankingClient.isAvailable()) {
                postRaceMenu.addItem(ResourceManager.getString(383), 0);
            }

            postRaceMenu.addItem(ResourceManager.getString(384), 1);
            if (!newRecord) {
                if (RankingClient.isAvailable()) {
                    postRaceMenu.disableItem(0, false);
                }

                postRaceMenu.selectId(1);
            }
        }

        postRaceMenu.addItem(ResourceManager.getString(294), 3);
        postRaceMenu.setRightFooter(ResourceManager.getString(395));
    }

    /**
     * Draws the current screen once per call; the painting flag drops nested calls. The first
     * paint after showNotify resumes the game and restarts the right music: menu music 13 outside
     * the race, race load and splash states, and sound 14 in a race when the player's state is 2.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }

        painting = true;
        if (shown) {
            resumeGame();
            if (state != 2 && state != 6 && state != 42) {
                Cleanup.restartSound(13, true);
            }

            if (state == 2 && Session.player.getState() == 2) {
                Cleanup.restartSound(14, true);
            }

            shown = false;
        }

        switch (state) {
            // First paint: clears to white, initialises resources with language 0, loads the
            // strings holding the language codes, allocates pixelBuffer, then starts the first
            // splash (image 20 on white) in state 42. The startup load itself begins later, from
            // state 43.
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                loadStep = 0;
                loadShown = 0;
                loadTotal = 12;
                ResourceManager.init();
                ResourceManager.select(0);

                try {
                    ResourceManager.request(20, 2);
                    ResourceManager.request(21, 2);
                    ResourceManager.request(13500642, 3);
                    ResourceManager.flush();
                } catch (Exception e) {
                }

                // Allocated here before any splash or unlock screen writes into it.
                pixelBuffer = new int[76800];

                try {
                    ResourceManager.request(13500642, 3);
                    ResourceManager.flush();
                    languageCodes = new Vector();
                    int index = -1;

                    while (++index < 7) {
                        languageCodes.addElement(ResourceManager.getString(index + 229));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                startLoading(true, false);
                startSplash(20, 16777215, 16777215, false);
                setState(42);
                break;
            }
            case 1:
                drawLoading(graphics);
                break;
            case 2:
                drawGameScreen(graphics);
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(Font.getDefaultFont());
                graphics.setColor(0);
                graphics.drawString(null, 0, 0, 20);
                break;
            case 4:
                drawPauseMenu(graphics);
                break;
            case 5:
                drawMainMenu(graphics);
                break;
            case 6:
                drawRaceLoading(graphics);
                break;
            case 7:
                drawHelpMenu(graphics);
                break;
            case 8:
                drawHelpView(graphics);
                break;
            case 9:
                drawExitMenu(graphics);
                break;
            case 10:
                drawRankingMenu(graphics);
                break;
            case 11:
                drawRaceSetupMenu(graphics);
                break;
            case 12:
                drawCarSelect(graphics);
                break;
            case 13:
                drawQuitMenu(graphics);
                break;
            case 14:
                drawResults(graphics);
                break;
            case 15:
                drawTrackSelect(graphics);
                break;
            case 16:
                drawRecordsMenu(graphics);
                break;
            case 17:
                drawBestTimes(graphics);
                break;
            case 18:
                drawAchievements(graphics);
                break;
            case 19:
                drawRewardScreen(graphics);
                break;
            case 20:
                drawSettings(graphics);
                break;
            case 21:
                drawResetMenu(graphics);
                break;
            case 22:
                drawCupMenu(graphics);
                break;
            case 23:
                drawUnlockScreen(graphics);
                break;
            case 24:
                drawPostRaceMenu(graphics);
                break;
            case 25:
                drawLoading(graphics);
                break;
            case 26:
                drawRestartMenu(graphics);
                break;
            case 27:
                drawLoading(graphics);
                break;
            case 28:
                drawLoading(graphics);
                break;
            case 30:
                drawRegisterMenu(graphics);
                break;
            case 31:
                drawConnecting(graphics);
                break;
            case 32:
                drawConnectionError(graphics);
                break;
            case 33:
                drawScoreList(graphics);
                break;
            case 34:
                drawScoreFilter(graphics);
                break;
            case 35:
                drawSubmitName(graphics);
                break;
            case 36:
                drawNameEntry(graphics);
                break;
            case 37:
                drawNameEntryDone(graphics);
                break;
            case 38:
                drawConfirm(graphics);
                break;
            case 39:
                drawRankingResult(graphics);
                break;
            case 40:
                drawLanguageMenu(graphics);
                break;
            case 41:
                drawSoundPrompt(graphics);
                break;
            case 42:
                drawSplash(graphics);
                break;
            // After a splash: image 20 starts the startup load on a new thread in state 1; image
            // 21 frees both splash images and opens the main menu.
            case 43:
                switch (splashImageId) {
                    case 20:
                        setState(1);
                        new Thread(this).start();
                        break;
                    case 21:
                        try {
                            ResourceManager.release(20, 2);
                            ResourceManager.release(21, 2);
                            ResourceManager.flush();
                        } catch (Exception e) {
                        }

                        splashImage = null;
                        buildMainMenu();
                        keyEvents.removeAllElements();
                        setState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                Cleanup.releaseMemory();
                drawTrialMenu(graphics);
                break;
            default:
                break;
        }

        // Frames per second from the time since the previous paint; the +1 avoids dividing by
        // zero, e.g. 40 ms gives 1000 / 41 = 24.
        if (fpsEnabled) {
            long now;
            int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = now;
            String fps = Integer.toString(1000 / (elapsed + 1));
            if (BitmapFont.plainFont != null) {
                BitmapFont.plainFont.drawString(fps, 4, 0, graphics);
            }
        }

        painting = false;
    }

    /**
     * Draws the loading bar. Once loadShown has caught up with loadStep and both equal loadTotal,
     * it frees the bar images and moves on according to the load that ran.
     */
    private void drawLoading(Graphics graphics) {
        MenuView.drawFrameBars(graphics, loadingLogo);
        int barY = 290 - ResourceManager.getImage(24).getHeight();
        // One step per frame keeps the bar moving even when run jumps straight to loadTotal.
        if (loadShown < loadStep) {
            ++loadShown;
        }

        MenuView.drawProgressBar(graphics, 30, barY, loadShown, loadTotal, loadingAlt);
        if (loadShown == loadStep && loadStep == loadTotal) {
            ResourceManager.release(24, 2);
            ResourceManager.release(23, 2);
            ResourceManager.release(25, 2);
            ResourceManager.release(27, 2);
            ResourceManager.release(26, 2);
            ResourceManager.release(28, 2);
            loadingText = null;
            switch (state) {
                // Startup: with no saved language, ask for one and go to the sound prompt (41)
                // afterwards; otherwise load that language's strings and go straight to the sound
                // prompt.
                case 1:
                    if (languageIndex == -1) {
                        buildLanguageMenu(41);
                        setState(40);
                        return;
                    }

                    try {
                        ResourceManager.select(languageIndex);
                        ResourceManager.request(13500642, 3);
                        ResourceManager.flush();
                    } catch (Exception e) {
                    }

                    buildSoundPrompt();
                    setState(41);
                    return;
                case 25:
                    setState(stateAfterLoading);
                    return;
                // Language change: return to the screen that opened the language menu, rebuilding
                // settings when that was state 20.
                case 27:
                    keyEvents.removeAllElements();
                    setState(languageReturnState);
                    if (languageReturnState == 41) {
                        buildSoundPrompt();
                        return;
                    }

                    buildSettingsMenu(5);
                    return;
                case 28:
                    setState(5);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the hint for the race loading screen and resets the progress counters with a total of
     * 100 for the race start. The hint is a random string from 339 to 348, or up to 351 when
     * friends are enabled; cheat 2 fixes it at 339. Example: without friends the range is 348 -
     * 339 + 1 = 10 strings.
     */
    private static void prepareHints() {
        try {
            ResourceManager.flush();
            hintIndex = 0;
            int hintId = cheats[2] ? 339 : 339 + PngCodec.nextRandom() % ((friendsEnabled ? 351 : 348) - 339 + 1);
            ResourceManager.request(393238, 2);
            ResourceManager.request(hintId, 2);
            ResourceManager.flush();
            // Wraps to the 218-px text area drawn by drawRaceLoading, then frees the string
            // resource.
            MenuView.wrapLines(ResourceManager.getString(hintId), hintLines, 218, BitmapFont.titleFont);
            ResourceManager.release(hintId, 3);
            loadingText = ResourceManager.getString(410);
            loadShown = 0;
            loadStep = 0;
            loadTotal = 100;
            Cleanup.collectGarbage();
            Cleanup.compactHeap();
        } catch (Exception e) {
        }
    }

    /**
     * Confirm is 262 (key code -6 mapped to 6, plus 0x100) or 388 (FIRE's direction event 132 plus
     * 0x100); 263 (key code -7) opens the exit confirmation. Most items clear mainMenu before
     * building their screen, because the menu is rebuilt on return.
     */
    private void drawMainMenu(Graphics graphics) {
        mainMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            mainMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (mainMenu.getSelectedId()) {
                    case 0:
                        mainMenu = null;
                        gameMode = 0;
                        buildRaceSetupMenu();
                        Cleanup.playSound(8, false);
                        setState(11);
                        return;
                    case 1:
                        mainMenu = null;
                        gameMode = 1;
                        buildCupMenu(unlockedCups);
                        Cleanup.playSound(8, false);
                        setState(22);
                        return;
                    case 2:
                        mainMenu = null;
                        recordsMenu = new MenuView(ResourceManager.getString(246), 3);
                        recordsMenu.addItem(ResourceManager.getString(238), 0);
                        recordsMenu.addItem(ResourceManager.getString(400), 1);
                        recordsMenu.setRightFooter(ResourceManager.getString(395));
                        recordsMenu.setLeftFooter(ResourceManager.getString(392));
                        Cleanup.playSound(8, false);
                        setState(16);
                        return;
                    case 3:
                        mainMenu = null;
                        registerMenu = new MenuView(ResourceManager.getString(370), 4);
                        registerMenu.addLine(ResourceManager.getString(371));
                        registerMenu.setRightFooter(ResourceManager.getString(391));
                        registerMenu.setLeftFooter(ResourceManager.getString(392));
                        registerMenu.selectId(1);
                        setState(30);
                        return;
                    case 4:
                        mainMenu = null;
                        buildSettingsMenu(5);
                        Cleanup.playSound(8, false);
                        setState(20);
                        return;
                    case 5:
                        mainMenu = null;
                        helpMenu = new MenuView(ResourceManager.getString(323), 3);
                        helpMenu.addItem(ResourceManager.getString(324), 0);
                        helpMenu.addItem(ResourceManager.getString(325), 1);
                        helpMenu.addItem(ResourceManager.getString(326), 2);
                        helpMenu.addItem(ResourceManager.getString(327), 3);
                        helpMenu.addItem(ResourceManager.getString(328), 4);
                        helpMenu.addItem(ResourceManager.getString(248), 5);
                        helpMenu.addItem(ResourceManager.getString(329), 6);
                        helpMenu.setRightFooter(ResourceManager.getString(395));
                        helpMenu.setLeftFooter(ResourceManager.getString(392));
                        Cleanup.playSound(8, false);
                        setState(7);
                        return;
                    // Item 6 is not added by buildMainMenu; selecting it hands over to the sprite
                    // canvas only when its screen is ready.
                    case 6:
                        if (SpriteCanvas.instance.isScreenReady(0)) {
                            SpriteCanvas.instance.activateMain();
                        }

                        return;
                    case 7:
                        mainMenu = null;
                        buildTrialMenu();
                        setState(50);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                exitMenu = new MenuView(ResourceManager.getString(330), 3);
                exitMenu.addItem(ResourceManager.getString(316), 0);
                exitMenu.addItem(ResourceManager.getString(317), 1);
                exitMenu.setRightFooter(ResourceManager.getString(395));
                exitMenu.setLeftFooter(ResourceManager.getString(392));
                exitMenu.selectId(1);
                Cleanup.playSound(9, false);
                setState(9);
                return;
            }
        }
    }

    /**
     * Rebuilds the six info lines for cupCursor, wrapping each track line at 202 px into a first
     * line and a continuation. The right footer is removed while the cup is locked, so confirm is
     * not offered.
     */
    private void updateCupInfo() {
        if (cupInfo == null) {
            cupInfo = new String[6];
        }

        cupInfo[0] = ResourceManager.getString(427) + " " + cupCarClasses[cupCursor];
        cupInfo[1] = ResourceManager.getString(428);
        cupInfo[2] = ResourceManager.getString(429) + " 1: " + ResourceManager.getString(trackTable[cupTracks[cupCursor][0]][4]);
        Vector lines = new Vector();
        MenuView.wrapLines(cupInfo[2], lines, 202, BitmapFont.titleFont);
        cupInfo[2] = (String) lines.elementAt(0);
        if (lines.size() > 1) {
            cupInfo[3] = (String) lines.elementAt(1);
        } else {
            cupInfo[3] = "";
        }

        lines.removeAllElements();
        if (cupTracks[cupCursor].length > 1) {
            cupInfo[4] = ResourceManager.getString(429) + " 2: " + ResourceManager.getString(trackTable[cupTracks[cupCursor][1]][4]);
            MenuView.wrapLines(cupInfo[4], lines, 202, BitmapFont.titleFont);
            cupInfo[4] = (String) lines.elementAt(0);
            if (lines.size() > 1) {
                cupInfo[5] = (String) lines.elementAt(1);
            } else {
                cupInfo[5] = "";
            }
        } else {
            cupInfo[5] = "";
            cupInfo[4] = "";
        }

        if (cupCursor > unlockedCups) {
            cupMenu.setRightFooter(null);
            return;
        }

        cupMenu.setRightFooter(ResourceManager.getString(395));
    }

    /**
     * Draws the cup dialog: info lines, a preview strip of one or two track images over the
     * gradient, lock shading for a locked cup or a done/lock icon per track, and the two arrows.
     * Then handles left/right to change cup, confirm to pick an open cup, and back to the main
     * menu.
     */
    private void drawCupMenu(Graphics graphics) {
        cupMenu.paint(graphics);
        int rowY = MenuView.getRowY(0);
        // Six text lines, 24 px of padding, the 56-px preview and the title bar; the box is
        // centred between the first row and y 298.
        int boxHeight = (BitmapFont.titleFont.size + 4) * 6 + 24 + 56 + MenuView.getTitleBarHeight();
        int boxY;
        int boxBottom = (boxY = rowY + (298 - rowY - boxHeight) / 2) + boxHeight;
        MenuView.drawDialog(graphics, ResourceManager.getString(268 + cupCursor), null, 9, boxY, 222, boxHeight);
        graphics.setClip(0, 0, 240, 320);
        int indent = BitmapFont.titleFont.stringWidth(ResourceManager.getString(429) + " 2: ");
        int lineY = boxY + MenuView.getTitleBarHeight() + 8;

        for (int line = 0; line < cupInfo.length; line++) {
            if (line != 3 && line != 5) {
                BitmapFont.titleFont.drawString(cupInfo[line], 15, lineY, graphics);
            } else {
                BitmapFont.titleFont.drawString(cupInfo[line], indent + 15, lineY, graphics);
            }

            lineY += BitmapFont.titleFont.size + 4;
        }

        int firstTrack;
        Image firstImage = ResourceManager.getImage((firstTrack = cupTracks[cupCursor][0]) + 209);
        int secondTrack;
        Image secondImage = (secondTrack = cupTracks[cupCursor].length > 1 ? cupTracks[cupCursor][1] : -1) != -1 ? ResourceManager.getImage(secondTrack + 209) : null;
        // With two tracks the strip is 162 px: two 80-px halves with a 2-px gap, starting at (240
        // - 162) >> 1 = 39, so the second half starts at 39 + 82 = 121.
        int previewWidth = 160 + (secondTrack != -1 ? 2 : 0);
        int previewX = 240 - previewWidth >> 1;
        int previewY = boxBottom - 56 - 12;
        drawRGB(graphics, cupGradient, 0, 162, previewX - 2, previewY + 2, previewWidth, 56);
        graphics.setClip(previewX, previewY, secondTrack == -1 ? previewWidth : previewWidth - 2 >> 1, 56);
        // Clipping to the half and offsetting by trackPreviewOffsets shows only the chosen part of
        // each full track image.
        graphics.drawImage(firstImage, previewX - trackPreviewOffsets[firstTrack][0], previewY - trackPreviewOffsets[firstTrack][1], 0);
        int halfWidth = previewWidth - 2 >> 1;
        if (secondImage != null) {
            int secondX = previewX + (halfWidth + 2);
            graphics.setClip(secondX, previewY, halfWidth, 56);
            graphics.drawImage(secondImage, secondX - trackPreviewOffsets[secondTrack][0], previewY - trackPreviewOffsets[secondTrack][1], 0);
        }

        graphics.setClip(0, 0, 240, 320);
        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (cupCursor > unlockedCups) {
            int shadeHeight = (BitmapFont.titleFont.size + 4) * 6 + 24 + 56;
            int row = -1;

            while (++row < shadeHeight) {
                drawRGB(graphics, lockShade, 0, 218, 11, boxY + MenuView.getTitleBarHeight() + row, 218, 1);
            }

            Image lockIcon = ResourceManager.getImage(41);
            graphics.drawImage(lockIcon, 225 - lockIcon.getWidth(), boxY + MenuView.getTitleBarHeight() + 4, 20);
        } else {
            int track = cupTracks[cupCursor].length;

            // For each track of the cup: a done icon when it has been won, a lock when it is more
            // than one step ahead of progress, nothing for the next track to race. Icons are 80 px
            // apart from x 44.
            while (--track >= 0) {
                if (cupProgress[cupCursor] > track) {
                    Image doneIcon = ResourceManager.getImage(47);
                    graphics.drawImage(doneIcon, 44 + track * 160 / 2, boxBottom - 16 - doneIcon.getHeight(), 20);
                    continue;
                }

                if (cupProgress[cupCursor] < track) {
                    Image lockIcon = ResourceManager.getImage(41);
                    graphics.drawImage(lockIcon, 44 + track * 160 / 2, boxBottom - 16 - lockIcon.getHeight(), 20);
                }
            }
        }

        graphics.drawImage(ResourceManager.getImage(36), leftShift + 24, boxBottom - 28 - 8, 3);
        graphics.drawImage(ResourceManager.getImage(37), rightShift + 215, boxBottom - 28 - 8, 3);
        if (arrowOffset < 0) {
            ++arrowOffset;
        } else if (arrowOffset > 0) {
            --arrowOffset;
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Non-confirm keys, and confirm on a locked cup, fall through to the back and
            // left/right handling.
            if (key != 388 && key != 262 || cupCursor > unlockedCups) {
                if (key == 263) {
                    try {
                        ResourceManager.release(458957, 3);
                        ResourceManager.release(212, 1);
                        ResourceManager.flush();
                    } catch (Exception e) {
                    }

                    lockShade = null;
                    cupMenu = null;
                    cupGradient = null;
                    cupInfo = null;
                    trackPreviewOffsets = null;
                    buildMainMenu();
                    mainMenu.selectId(1);
                    keyEvents.removeAllElements();
                    Cleanup.playSound(9, false);
                    setState(5);
                    return;
                }

                if (key == 384) {
                    // Wraps around: from cup 0, left gives (5 + 0 - 1) % 5 = 4.
                    cupCursor = (cupTracks.length + cupCursor - 1) % cupTracks.length;
                    updateCupInfo();
                    arrowOffset = -4;
                }

                if (key == 385) {
                    cupCursor = ++cupCursor % cupTracks.length;
                    updateCupInfo();
                    arrowOffset = 4;
                }

                continue;
            }

            selectedCup = cupCursor;
            // Starts on the first track not yet won, or on the first track once the cup is
            // complete.
            if (cupProgress[selectedCup] < cupTracks[selectedCup].length) {
                cupTrack = cupTracks[selectedCup][cupProgress[selectedCup]];
            } else {
                cupTrack = cupTracks[selectedCup][0];
            }

            cupMenu = null;
            lockShade = null;
            cupGradient = null;
            cupInfo = null;
            trackPreviewOffsets = null;

            try {
                ResourceManager.release(458957, 3);
                ResourceManager.release(212, 1);
                ResourceManager.flush();
            } catch (Exception e) {
            }

            Cleanup.playSound(8, false);
            buildRaceSetupMenu();
            setState(11);
            return;
        }
    }

    /**
     * Draws the setup menu over a split panel with the car on the left and the track on the right,
     * plus badge 205 for the track named by string 284 and the done icon for a won cup track. Item
     * 0 starts the race, 1 opens car selection, 2 opens track selection, and back returns to the
     * main or cup menu.
     */
    private void drawRaceSetupMenu(Graphics graphics) {
        raceSetupMenu.paint(graphics);
        int top;
        int panelY = top = MenuView.getRowY(3) + 4;
        int panelHeight = 298 - top;
        int titleHeight = MenuView.getTitleBarHeight();
        MenuView.fillTiles(graphics, 0, panelY + titleHeight, 240, panelHeight - titleHeight, true);
        graphics.setClip(0, 0, 240, 320);
        MenuView.drawTitleBar(graphics, 0, panelY, 119);
        MenuView.drawTitleBar(graphics, 121, panelY, 119);
        graphics.setClip(0, 0, 240, 320);
        MenuView.drawCenteredText(graphics, ResourceManager.getString(Car.carTable[selectedCar][5]), 4, panelY, 112);
        MenuView.drawCenteredText(graphics, ResourceManager.getString(trackTable[selectedTrack][4]), 124, panelY, 112);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(5570560);
        graphics.fillRect(119, panelY, 2, panelHeight);
        graphics.drawImage(carImage, 60 - carImage.getWidth() / 2, panelY + titleHeight + (panelHeight - titleHeight) / 2 - carImage.getHeight() / 2, 20);
        Image trackImage = ResourceManager.getImage(trackTable[selectedTrack][1]);
        graphics.drawImage(trackImage, 180 - trackImage.getWidth() / 2, panelY + titleHeight + (panelHeight - titleHeight) / 2 - trackImage.getHeight() / 2, 20);
        if (trackTable[selectedTrack][4] == 284) {
            graphics.drawImage(ResourceManager.getImage(205), 128, panelY + 10 + 12 + 4, 20);
        }

        if (gameMode == 1) {
            int track = cupTracks[selectedCup].length;

            while (--track >= 0) {
                if (selectedTrack == cupTracks[selectedCup][track] && cupProgress[selectedCup] > track) {
                    graphics.drawImage(ResourceManager.getImage(47), 128, panelY + 10 + 12 + 4, 20);
                }
            }
        }

        MenuView.updateElapsed();

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            raceSetupMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (raceSetupMenu.getSelectedId()) {
                    // Frees the menu images and memory before the race load, then runs run in
                    // state 6 on a new thread.
                    case 0:
                        releaseCarInfo();
                        ResourceManager.release(trackTable[selectedTrack][1], 3);
                        ResourceManager.release(205, 3);
                        MenuView.releaseBackground();
                        Cleanup.releaseMemory();
                        prepareHints();
                        raceSetupMenu = null;
                        setState(6);
                        new Thread(this).start();
                        return;
                    case 1:
                        carMenu = new MenuView(ResourceManager.getString(257), 0);
                        carMenu.setRightFooter(ResourceManager.getString(395));
                        carMenu.setLeftFooter(ResourceManager.getString(392));
                        previousCar = selectedCar;
                        // Works on a copy of the colours so that back can discard changes.
                        System.arraycopy(Session.chosenColors, 0, carColors, 0, Session.chosenColors.length);
                        loadCarInfo();
                        // Lock shading is built only while fewer than 18 cars are counted as
                        // unlocked; tracks below use the same rule with 7.
                        if (stats[5] < 18) {
                            lockShade = new int[228];
                            fillRow(lockShade, 228, 1, -1602945024, (byte) 92);
                        }

                        Cleanup.playSound(8, false);
                        setState(12);
                        return;
                    case 2:
                        trackMenu = new MenuView(ResourceManager.getString(256), 0);
                        trackMenu.setRightFooter(ResourceManager.getString(395));
                        trackMenu.setLeftFooter(ResourceManager.getString(392));

                        try {
                            ResourceManager.request(458957, 2);
                            ResourceManager.flush();
                        } catch (Exception e) {
                        }

                        previousTrack = selectedTrack;
                        MenuView.resetTimer();
                        // Confirm is offered only for an open track.
                        if (isTrackLocked(selectedTrack)) {
                            trackMenu.setRightFooter(null);
                        } else {
                            trackMenu.setRightFooter(ResourceManager.getString(395));
                        }

                        if (stats[6] < 7) {
                            int width = ResourceManager.getImage(trackTable[selectedTrack][5]).getWidth();
                            ResourceManager.getImage(trackTable[selectedTrack][5]).getHeight();
                            lockShade = new int[width];
                            fillRow(lockShade, width, 1, -1602945024, (byte) 92);
                        }

                        Cleanup.playSound(8, false);
                        setState(15);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                Cleanup.playSound(9, false);
                releaseCarInfo();
                raceSetupMenu = null;
                ResourceManager.release(458957 + selectedTrack, 3);
                if (gameMode == 0) {
                    buildMainMenu();
                    mainMenu.selectId(0);
                    setState(5);
                    return;
                }

                buildCupMenu(selectedCup);
                cupMenu.selectId(selectedCup);
                setState(22);
                return;
            }
        }
    }

    /**
     * Draws the chosen car's stats and image, a vertical colour palette with the current colour
     * outlined in the middle, lock shading for a locked car, and the arrows. Left/right change
     * car, skipping unavailable ones; up/down change colour on unlocked cars; confirm stores the
     * choice for the current mode and commits the colours; back restores the previous car and
     * colours.
     */
    private void drawCarSelect(Graphics graphics) {
        carMenu.paint(graphics);
        int top = MenuView.getRowY(0) + 4;
        MenuView.drawDialog(graphics, ResourceManager.getString(Car.carTable[selectedCar][5]), null, 4, top, 232, 286 - top);
        int infoTop;
        int textY = (infoTop = top + 8 + BitmapFont.titleFont.size + 4) + (286 - infoTop) / 4 - BitmapFont.titleFont.size * 3 / 2 - 4;
        BitmapFont.titleFont.drawStringAnchored(carClassText, 120, textY, graphics, 17);
        int gearY = textY + (BitmapFont.titleFont.size + 4);
        BitmapFont.titleFont.drawStringAnchored(carGearText, 120, gearY, graphics, 17);
        int speedY = gearY + (BitmapFont.titleFont.size + 4);
        BitmapFont.titleFont.drawStringAnchored(carSpeedText, 120, speedY, graphics, 17);
        int imageY = infoTop + (286 - infoTop) * 3 / 4 - 4;
        graphics.drawImage(carImage, 120, imageY, 3);
        int carWidth = carImage.getWidth();
        int arrowWidth = ResourceManager.getImage(36).getWidth();
        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (arrowOffset < 0) {
            ++arrowOffset;
        } else if (arrowOffset > 0) {
            --arrowOffset;
        }

        Image paletteTop = ResourceManager.getImage(38);
        Image paletteBottom = ResourceManager.getImage(39);
        int swatchWidth;
        int swatchHeight = ((swatchWidth = paletteTop.getWidth()) << 1) / 3;
        int paletteX = 230 - swatchWidth;
        int paletteY = top + 8 + BitmapFont.titleFont.size + 4;
        paletteY += 4;
        int paletteEnd = 278 - paletteBottom.getHeight();
        graphics.drawImage(paletteTop, paletteX, paletteY, 20);
        int swatchTop = paletteY + (paletteTop.getHeight() + 4);
        // Number of swatch rows above the middle one; the row where selectedRow reaches 0 is
        // outlined. Example: 100 px of space and 20-px rows give 5 rows and selectedRow 2.
        int selectedRow = (paletteEnd - swatchTop) / (swatchHeight + 2) / 2;
        graphics.setClip(paletteX, swatchTop, swatchWidth, paletteEnd - swatchTop);
        int swatchY = swatchTop + (paletteEnd - swatchTop) % (swatchHeight + 2) / 2;
        // The top swatch is the current colour plus selectedRow, and each row below is one less,
        // so the current colour lands in the outlined row: with selectedRow 2 the rows show c+2,
        // c+1, c, c-1, c-2.
        int colorIndex = (carColors[selectedCar] + selectedRow) % Session.colorProfiles.length;

        while (swatchY + swatchHeight < paletteEnd) {
            graphics.setColor(PngCodec.shiftHue(16711680, Session.colorProfiles[colorIndex][0], Session.colorProfiles[colorIndex][1], Session.colorProfiles[colorIndex][2]));
            graphics.fillRect(paletteX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
            if (selectedRow == 0) {
                graphics.setColor(0);
                graphics.drawRect(paletteX + 1, swatchY + 1, swatchWidth - 2, swatchHeight - 2);
                graphics.setColor(16777215);
                graphics.drawRect(paletteX, swatchY, swatchWidth - 2, swatchHeight - 2);
            }

            colorIndex = (colorIndex + Session.colorProfiles.length - 1) % Session.colorProfiles.length;
            swatchY += swatchHeight + 2;
            selectedRow--;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(paletteBottom, paletteX, paletteEnd, 20);
        if (lockedCars[selectedCar]) {
            int shadeY = top + 8 + BitmapFont.titleFont.size;
            int shadeHeight = 286 - (MenuView.getRowY(0) + 4) - (8 + BitmapFont.titleFont.size) - 2;
            int row = -1;

            while (++row < shadeHeight) {
                drawRGB(graphics, lockShade, 0, 228, 6, shadeY + row, 228, 1);
            }

            Image lockIcon = ResourceManager.getImage(41);
            graphics.drawImage(lockIcon, 8, 282 - lockIcon.getHeight(), 20);
        }

        graphics.drawImage(ResourceManager.getImage(36), (240 - carWidth - arrowWidth) / 2 - 8 + leftShift, imageY, 3);
        graphics.drawImage(ResourceManager.getImage(37), (carWidth + 240 + arrowWidth) / 2 + 8 + rightShift, imageY, 3);
        MenuView.updateElapsed();

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Confirm on a locked car falls through to the browsing keys.
            if (key != 388 && key != 262 || lockedCars[selectedCar]) {
                if (key == 384) {
                    // Steps past cars excluded by the cup class or the track until an available
                    // one is found.
                    while (isCarUnavailable(selectedCar = (selectedCar + Car.carTable.length - 1) % Car.carTable.length)) {
                    }

                    if (lockedCars[selectedCar]) {
                        carMenu.setRightFooter(null);
                    } else {
                        carMenu.setRightFooter(ResourceManager.getString(395));
                    }

                    loadCarInfo();
                    arrowOffset = -4;
                    Cleanup.playSound(8, false);
                }

                if (key == 385) {
                    while (isCarUnavailable(selectedCar = (selectedCar + 1) % Car.carTable.length)) {
                    }

                    if (lockedCars[selectedCar]) {
                        carMenu.setRightFooter(null);
                    } else {
                        carMenu.setRightFooter(ResourceManager.getString(395));
                    }

                    loadCarInfo();
                    arrowOffset = 4;
                    Cleanup.playSound(9, false);
                }

                // 386 and 387 are up and down (direction events 130 and 131).
                if (key == 386 && !lockedCars[selectedCar]) {
                    carColors[selectedCar] = (carColors[selectedCar] + 1) % Session.colorProfiles.length;
                    loadCarInfo();
                    Cleanup.playSound(8, false);
                }

                if (key == 387 && !lockedCars[selectedCar]) {
                    carColors[selectedCar] = (carColors[selectedCar] - 1 + Session.colorProfiles.length) % Session.colorProfiles.length;
                    loadCarInfo();
                    Cleanup.playSound(9, false);
                }

                // Back restores the committed colours and the previous car, and rebuilds the
                // preview for it.
                if (key == 263) {
                    System.arraycopy(Session.chosenColors, 0, carColors, 0, Session.chosenColors.length);
                    selectedCar = previousCar;
                    loadCarInfo();
                    carInfo = null;
                    lockShade = null;
                    carMenu = null;
                    keyEvents.removeAllElements();
                    Cleanup.playSound(9, false);
                    setState(11);
                    return;
                }

                continue;
            }

            lockShade = null;
            carInfo = null;
            carMenu = null;
            keyEvents.removeAllElements();
            Cleanup.playSound(8, false);
            if (gameMode == 0) {
                quickCar = selectedCar;
            } else {
                cupCars[selectedCup] = selectedCar;
            }

            System.arraycopy(carColors, 0, Session.chosenColors, 0, Session.chosenColors.length);
            setState(11);
            return;
        }
    }

    /**
     * In a cup, a car is excluded when Car.carTable[car][0] is above the cup class's limit: 153
     * for class 1, 147 for class 2, 141 for class 3; this returns before the track check. In
     * single races only the track named by string 284 restricts cars, allowing 0 to 8.
     */
    private static boolean isCarUnavailable(int car) {
        if (gameMode == 1) {
            int carSpeed = Car.carTable[car][0];
            switch (cupCarClasses[selectedCup]) {
                case 1:
                    if (carSpeed > 153) {
                        return true;
                    }

                    return false;
                case 2:
                    if (carSpeed > 147) {
                        return true;
                    }

                    return false;
                case 3:
                    if (carSpeed > 141) {
                        return true;
                    }

                    return false;
                default:
                    break;
            }
        }

        if (trackTable[selectedTrack][4] == 284) {
            switch (car) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return false;
                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * Draws the selected track with its pictures, badge and lock shading, with arrows when there
     * is more than one choice. Left/right cycle tracks (in a cup, only among its tracks); confirm
     * on an open track keeps it, back restores the previous one. Leaving swaps the track resources
     * for the setup screen's picture and stores the track for the current mode.
     */
    private void drawTrackSelect(Graphics graphics) {
        trackMenu.paint(graphics);
        int top = MenuView.getRowY(0) + 4;
        Image carOnTrack = ResourceManager.getImage(trackTable[selectedTrack][1]);
        Image trackImage;
        int trackWidth = (trackImage = ResourceManager.getImage(trackTable[selectedTrack][5])).getWidth();
        int bottom = top + trackImage.getHeight() + MenuView.getTitleBarHeight();
        int left = (240 - trackWidth) / 2;
        MenuView.drawDialog(graphics, ResourceManager.getString(trackTable[selectedTrack][4]), null, left - 2, top, trackWidth + 4, bottom - top + 2);
        graphics.setClip(0, 0, 240, 320);
        int imageY = top + MenuView.getTitleBarHeight();
        graphics.drawImage(trackImage, left, imageY, 20);
        graphics.drawImage(carOnTrack, (240 - carOnTrack.getWidth()) / 2, bottom - 8 - carOnTrack.getHeight(), 20);
        if (trackTable[selectedTrack][4] == 284) {
            graphics.drawImage(ResourceManager.getImage(205), left + 4, imageY + trackImage.getHeight() - 4 - ResourceManager.getImage(205).getHeight(), 20);
        }

        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (isTrackLocked(selectedTrack)) {
            int row = -1;

            while (++row < trackImage.getHeight()) {
                drawRGB(graphics, lockShade, 0, trackImage.getWidth(), left, imageY + row, trackImage.getWidth(), 1);
            }

            Image lockIcon = ResourceManager.getImage(41);
            graphics.drawImage(lockIcon, left + trackWidth - 4 - lockIcon.getWidth(), imageY + trackImage.getHeight() - 4 - lockIcon.getHeight(), 20);
        }

        if (gameMode == 0 || cupTracks[selectedCup].length > 1) {
            graphics.drawImage(ResourceManager.getImage(36), left + trackWidth / 8 + leftShift, bottom - trackImage.getHeight() / 3, 3);
            graphics.drawImage(ResourceManager.getImage(37), left + trackWidth * 7 / 8 + rightShift, bottom - trackImage.getHeight() / 3, 3);
        }

        if (arrowOffset < 0) {
            ++arrowOffset;
        } else if (arrowOffset > 0) {
            --arrowOffset;
        }

        if (gameMode == 1) {
            int track = cupTracks[selectedCup].length;

            while (--track >= 0) {
                if (selectedTrack == cupTracks[selectedCup][track] && cupProgress[selectedCup] > track) {
                    Image doneIcon = ResourceManager.getImage(47);
                    graphics.drawImage(doneIcon, left + 4, imageY + trackImage.getHeight() - 4 - doneIcon.getHeight(), 20);
                }
            }
        }

        MenuView.updateElapsed();
        boolean closing = false;

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // Confirm works only on an open track; it empties the queue, so later keys of this
            // frame are ignored.
            if ((key == 388 || key == 262) && !isTrackLocked(selectedTrack)) {
                keyEvents.removeAllElements();
                // A newly chosen track can rule out the current car; it is then replaced by car 6,
                // or by car 3 while car 6 is locked.
                if (isCarUnavailable(selectedCar)) {
                    if (lockedCars[6]) {
                        quickCar = 3;
                        selectedCar = 3;
                    } else {
                        quickCar = 6;
                        selectedCar = 6;
                    }
                }

                loadCarInfo();
                closing = true;
            }

            if (key == 384) {
                // Cup mode skips tracks the cup does not contain; the do-while always moves at
                // least once.
                do {
                    selectedTrack = (selectedTrack + trackTable.length - 1) % trackTable.length;
                } while (gameMode == 1 && isTrackOutsideCup(selectedCup, selectedTrack));

                if (isTrackLocked(selectedTrack)) {
                    trackMenu.setRightFooter(null);
                } else {
                    trackMenu.setRightFooter(ResourceManager.getString(395));
                }

                MenuView.resetTimer();
                arrowOffset = -4;
                Cleanup.playSound(8, false);
            }

            if (key == 385) {
                do {
                    selectedTrack = (selectedTrack + 1) % trackTable.length;
                } while (gameMode == 1 && isTrackOutsideCup(selectedCup, selectedTrack));

                if (isTrackLocked(selectedTrack)) {
                    trackMenu.setRightFooter(null);
                } else {
                    trackMenu.setRightFooter(ResourceManager.getString(395));
                }

                MenuView.resetTimer();
                arrowOffset = 4;
                Cleanup.playSound(9, false);
            }

            if (key == 263) {
                selectedTrack = previousTrack;
                keyEvents.removeAllElements();
                closing = true;
            }
        }

        if (closing) {
            try {
                ResourceManager.release(458957, 3);
                ResourceManager.request(trackTable[selectedTrack][1], 2);
                ResourceManager.request(205, 2);
                ResourceManager.flush();
            } catch (Exception e) {
            }

            if (gameMode == 0) {
                quickTrack = selectedTrack;
            } else {
                cupTrack = selectedTrack;
            }

            trackMenu = null;
            lockShade = null;
            Cleanup.playSound(9, false);
            setState(11);
        }
    }

    /**
     * True when the track is not in the cup's list.
     */
    private static boolean isTrackOutsideCup(int cup, int track) {
        int index = cupTracks[cup].length;

        while (--index >= 0) {
            if (cupTracks[cup][index] == track) {
                return false;
            }
        }

        return true;
    }

    /**
     * Single races use lockedTracks. In a cup, a track is open when its position p in the cup
     * satisfies progress >= p: cup 1 lists {1, 0}, so with progress 0 only track 1 is open and
     * with progress 1 both are. A track outside the cup counts as locked.
     */
    private static boolean isTrackLocked(int track) {
        if (gameMode == 0) {
            return lockedTracks[track];
        }

        int index = cupTracks[selectedCup].length;

        while (--index >= 0) {
            if (track == cupTracks[selectedCup][index] && cupProgress[selectedCup] >= index) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops the car preview data so the race load has more memory.
     */
    private void releaseCarInfo() {
        carInfo = null;
        carClassText = null;
        carGearText = null;
        carSpeedText = null;
        carImage = null;
    }

    /**
     * Builds the three stat lines and the car image for selectedCar in its current colour. The
     * speed text uses carInfo[0] >> 10, e.g. 153600 gives 150. The image resource is loaded,
     * rendered with the colour and released again; a failure leaves the previous image.
     */
    private void loadCarInfo() {
        carInfo = Car.getCarInfo(Car.carTable[selectedCar][0]);
        carClassText = ResourceManager.getString(288);
        switch (carInfo[7]) {
            case 1:
            case 2:
            case 3:
                carClassText = carClassText + carInfo[7];
                break;
            default:
                break;
        }

        carGearText = ResourceManager.getString(289);
        switch (carInfo[6]) {
            case 0:
                carGearText = carGearText + ResourceManager.getString(397);
                break;
            case 1:
                carGearText = carGearText + ResourceManager.getString(398);
                break;
            case 2:
                carGearText = carGearText + ResourceManager.getString(399);
                break;
            default:
                break;
        }

        carSpeedText = ResourceManager.getString(290);
        carSpeedText = carSpeedText + (carInfo[0] >> 10);
        carSpeedText = carSpeedText + ResourceManager.getString(287);

        try {
            ResourceManager.flush();
            ResourceManager.request(Car.carTable[selectedCar][6], 1);
            ResourceManager.flush();
            carImage = Car.renderCar(Car.carTable[selectedCar][6], carColors[selectedCar]);
            ResourceManager.release(Car.carTable[selectedCar][6], 3);
        } catch (Exception e) {
        }
    }

    /**
     * Item 0 exits the application; item 1 or back returns to the main menu.
     */
    private void drawExitMenu(Graphics graphics) {
        exitMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            exitMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (exitMenu.getSelectedId()) {
                    case 0:
                        App.exit(null);
                        return;
                    case 1:
                        exitMenu = null;
                        Cleanup.playSound(8, false);
                        setState(5);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                exitMenu = null;
                Cleanup.playSound(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Back returns to the help menu; other keys are passed to the view.
     */
    private void drawHelpView(Graphics graphics) {
        helpView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            helpView.handleKey(key);
            if (key == 263) {
                helpView = null;
                Cleanup.playSound(9, false);
                setState(7);
                return;
            }
        }
    }

    /**
     * Item 0 requests the top 50 for the current track. Ranking keys name a track by its index +
     * 1, except the last trackTable row, which is sent as 7, so track 0 gives "Track1/%". Item 1
     * opens the filter menu, 2 shows the cached top list without a request, 3 starts name entry,
     * and back returns to main menu item 3.
     */
    private void drawRankingMenu(Graphics graphics) {
        rankingMenu.paint(graphics);
        MenuView.updateElapsed();
        Cleanup.playSound(13, true);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            rankingMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (rankingMenu.getSelectedId()) {
                    case 0:
                        if (rankingClient == null) {
                            rankingClient = new RankingClient(this);
                        }

                        rankingClient.requestScores(1, "Track" + (selectedTrack + 1 == trackTable.length ? 7 : selectedTrack + 1) + "/%", "%", 1, 50);
                        showConnecting(false);
                        networkAction = 655360;
                        setState(31);
                        return;
                    case 1:
                        buildScoreFilterMenu();
                        setState(34);
                        return;
                    case 2:
                        connectingView = null;
                        if (shownScores != null) {
                            shownScores = null;
                        }

                        shownScores = topScores;
                        buildScoreList(380, trackTable.length - 1);
                        System.gc();
                        keyEvents.removeAllElements();
                        networkAction = 655362;
                        setState(33);
                        return;
                    case 3:
                        buildNameEntry();
                        setState(36);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                helpMenu = null;
                buildMainMenu();
                mainMenu.selectId(3);
                keyEvents.removeAllElements();
                Cleanup.playSound(9, false);
                setState(5);
            }
        }
    }

    /**
     * Confirm starts registration and waits on the connecting screen with action 327683; back
     * cancels any client and returns to main menu item 3.
     */
    private void drawRegisterMenu(Graphics graphics) {
        registerMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            registerMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    registerMenu = null;
                    buildMainMenu();
                    mainMenu.selectId(3);
                    keyEvents.removeAllElements();
                    if (rankingClient != null) {
                        rankingClient.cancel();
                        rankingClient = null;
                    }

                    setState(5);
                    return;
                }

                continue;
            }

            if (rankingClient == null) {
                rankingClient = new RankingClient(this);
            }

            rankingClient.register();
            registerMenu = null;
            showConnecting(false);
            networkAction = 327683;
            setState(31);
            return;
        }
    }

    /**
     * Shows the waiting text and a back hint. Back cancels according to networkAction and returns
     * to the screen that started the request. A reply stored by setPendingAction is handled on the
     * next frame and then cleared.
     */
    private void drawConnecting(Graphics graphics) {
        MenuView.drawBackground(graphics);
        BitmapFont.boldFont.drawString(ResourceManager.getString(submitting ? 411 : 374).toUpperCase(), 4 + (232 - BitmapFont.plainFont.stringWidth(ResourceManager.getString(submitting ? 411 : 374).toUpperCase()) >> 1), 240, graphics);
        int backWidth = BitmapFont.plainFont.stringWidth(ResourceManager.getString(392));
        BitmapFont.plainFont.drawString(ResourceManager.getString(392), 240 - MenuView.padding - backWidth, 320 - MenuView.padding - BitmapFont.plainFont.size, graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            connectingView.handleKey(key);
            if (key == 263) {
                switch (networkAction) {
                    case 327683:
                        connectingView = null;
                        buildMainMenu();
                        mainMenu.selectId(3);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(5);
                        break;
                    case 655360:
                        connectingView = null;
                        buildRankingMenu();
                        rankingMenu.selectId(0);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        connectingView = null;
                        buildPostRaceMenu();
                        postRaceMenu.selectId(0);
                        keyEvents.removeAllElements();
                        setState(24);
                        break;
                    case 2228224:
                        connectingView = null;
                        buildScoreFilterMenu();
                        keyEvents.removeAllElements();
                        setState(34);
                        break;
                    default:
                        break;
                }

                networkAction = -1;
            }
        }

        if (networkResult != -1) {
            switch (networkResult) {
                case 1:
                    switch (networkAction) {
                        case 327683:
                            // Registration takes two replies: the first success requests the top
                            // ten and sets refreshPending, the second takes those results and
                            // opens the ranking menu. If the client is busy, the reply is dropped.
                            if (refreshPending) {
                                if (topScores == null) {
                                    topScores = rankingClient.getResults();
                                }

                                connectingView = null;
                                refreshPending = false;
                                keyEvents.removeAllElements();
                                buildRankingMenu();
                                setState(10);
                                break;
                            }

                            if (!rankingClient.isBusy()) {
                                rankingClient.requestScores(1, "Track7/%", "%", 1, 10);
                                refreshPending = true;
                                if (topScores != null) {
                                    topScores = null;
                                }
                            }
                            break;
                        // Both score requests store their results; a friends view with no entries
                        // goes to a message screen instead of an empty list.
                        case 655360:
                        case 2228224:
                            if (shownScores != null) {
                                shownScores = null;
                                System.gc();
                            }

                            if (rankingClient != null) {
                                shownScores = rankingClient.getResults();
                            }

                            connectingView = null;
                            keyEvents.removeAllElements();
                            if (networkAction == 2228224 && 2 == ((Integer) scoreViewTypes.elementAt(scoreFilter >> 16)).intValue() && (shownScores == null || shownScores.length == 0)) {
                                noFriendsView = new MenuView(ResourceManager.getString(370), 4);
                                noFriendsView.addLine(ResourceManager.getString(426));
                                noFriendsView.setRightFooter(ResourceManager.getString(391));
                                setState(39);
                                break;
                            }

                            // Requests started from the ranking menu (high half 10) show the
                            // current track; filter requests show the filtered track.
                            buildScoreList((networkAction >> 16 & 0xffff) == 10 ? 379 : 239, (networkAction >> 16 & 0xffff) == 10 ? selectedTrack : scoreFilter >> 8 & 0xff);
                            setState(33);
                            break;
                        case 1572864:
                            connectingView = null;
                            submittedView = new MenuView(ResourceManager.getString(422), 4);
                            submittedView.addLine(ResourceManager.getString(423));
                            submittedView.setRightFooter(ResourceManager.getString(420));
                            keyEvents.removeAllElements();
                            setState(38);
                            break;
                        // This reply ends the step before the submission; the score is sent now
                        // and the wait continues as 1572864.
                        case 2031616:
                            rankingClient.submitScore(Session.totalTime, "Track" + (selectedTrack + 1 == trackTable.length ? 7 : selectedTrack + 1) + "/" + ResourceManager.getString(Car.carTable[selectedCar][5]) + Car.getCarClass(selectedCar), "param");
                            networkAction = 1572864;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any failure drops the client and shows the connection error. networkAction is
                // kept so the error screen knows where to return.
                case 2:
                case 3:
                    switch (networkAction) {
                        case 327683:
                        case 655360:
                        case 1572864:
                        case 2031616:
                        case 2228224:
                            connectingView = null;
                            keyEvents.removeAllElements();
                            connectionErrorView = new MenuView(ResourceManager.getString(373), 4);
                            connectionErrorView.addLine(ResourceManager.getString(372));
                            connectionErrorView.setRightFooter(ResourceManager.getString(391));
                            connectionErrorView.selectId(1);
                            if (rankingClient != null) {
                                rankingClient.cancel();
                                rankingClient = null;
                            }

                            setState(32);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            networkResult = -1;
        }
    }

    /**
     * Only key 262 closes it, returning to where the failed request came from with the client
     * cancelled; the ranking menu cases reselect the item stored in the low bits of networkAction.
     */
    private void drawConnectionError(Graphics graphics) {
        connectionErrorView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            connectionErrorView.handleKey(key);
            if (key == 262) {
                switch (networkAction) {
                    case 327683:
                        connectionErrorView = null;
                        buildMainMenu();
                        mainMenu.selectId(3);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(5);
                        break;
                    case 655360:
                    case 655361:
                        connectionErrorView = null;
                        buildRankingMenu();
                        rankingMenu.selectId(networkAction & 0xffff);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        connectionErrorView = null;
                        buildPostRaceMenu();
                        postRaceMenu.selectId(0);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(24);
                        break;
                    case 2228224:
                        connectionErrorView = null;
                        buildRankingMenu();
                        rankingMenu.selectId(1);
                        keyEvents.removeAllElements();
                        if (rankingClient != null) {
                            rankingClient.cancel();
                            rankingClient = null;
                        }

                        setState(10);
                        break;
                    default:
                        break;
                }

                networkAction = -1;
            }
        }
    }

    /**
     * Draws ten rows of position, name and time, scrolled by scoreScroll, with a scroll bar when
     * there are more than ten entries. Row height is titleFont.size * 3 / 2 rounded down to an
     * even number; size 11 gives 16, so 25 entries allow (25 - 10) * 16 = 240 px of scroll. Up and
     * down, pressed or repeated, move one row.
     */
    private void drawScoreList(Graphics graphics) {
        scoreListView.paint(graphics);
        scoreListView.drawTitle(graphics);
        MenuView.updateElapsed();
        int top;
        int listY = top = MenuView.getRowY(0) + 4;
        int rowHeight = BitmapFont.titleFont.size * 3 / 2 & 0xfffe;
        int titleHeight;
        int boxHeight = (titleHeight = MenuView.getTitleBarHeight()) + 1 + rowHeight * 10;
        MenuView.drawDialog(graphics, ResourceManager.getString(trackTable[scoreListTrack][4]), null, 8, listY, 224, boxHeight);
        graphics.setClip(0, 0, 240, 320);
        int rowsY = top + titleHeight;
        int rowsHeight = boxHeight - (titleHeight + 1);
        boolean scrollable = false;
        int maxScroll = shownScores != null && shownScores.length > 10 ? rowHeight * (shownScores.length - 10) : 0;
        if (maxScroll > 0) {
            scrollable = true;
            graphics.setColor(5570560);
            graphics.drawRect(226, rowsY, 6, rowsHeight);
            graphics.setColor(16777215);
            graphics.fillRect(227, rowsY + 1, 4, rowsHeight - 1);
            graphics.setColor(5570560);
            // The 32-px thumb travels over rowsHeight - 35 px in proportion to scoreScroll /
            // maxScroll.
            graphics.fillRect(228, rowsY + 2 + (rowsHeight - 32 - 3) * scoreScroll / maxScroll, 2, 32);
        }

        graphics.drawLine(BitmapFont.titleFont.digitWidth * 3 + 4 + 2, rowsY, BitmapFont.titleFont.digitWidth * 3 + 4 + 2, rowsY + rowHeight * 10 - 1);
        graphics.drawLine(216 - BitmapFont.titleFont.stringWidth(emptyTimeText), rowsY, 216 - BitmapFont.titleFont.stringWidth(emptyTimeText), rowsY + rowHeight * 10 - 1);
        int nameWidth = 240 - (32 + BitmapFont.titleFont.digitWidth * 3 + BitmapFont.titleFont.stringWidth(emptyTimeText));
        int ellipsisWidth = BitmapFont.titleFont.stringWidth("...");
        int firstRow = scoreScroll / rowHeight;
        int textY = rowsY + (1 + (rowHeight - BitmapFont.titleFont.size >> 1));

        for (int row = firstRow; row < firstRow + 10; row++) {
            if (shownScores != null && row < shownScores.length) {
                BitmapFont.titleFont.drawString("" + shownScores[row].position + ".", 12, textY, graphics);
                String name = shownScores[row].name.trim();
                // Names wider than the column are cut one character at a time until the remainder
                // plus "..." fits.
                if (BitmapFont.titleFont.stringWidth(name) > nameWidth) {
                    int length;
                    for (length = name.length() - 1; BitmapFont.titleFont.stringWidth(name.substring(0, length)) > nameWidth - ellipsisWidth; length--) {
                    }

                    name = name.substring(0, length) + "...";
                }

                BitmapFont.titleFont.drawString("" + name, BitmapFont.titleFont.digitWidth * 3 + 8 + 2, textY, graphics);
                String time = Session.formatTime(shownScores[row].score).toString();
                BitmapFont.titleFont.drawString(time, 228 - BitmapFont.titleFont.stringWidth(time) - (scrollable ? 6 : 0), textY, graphics);
            }

            if (row != firstRow + 10 - 1) {
                graphics.drawLine(8, textY + BitmapFont.titleFont.size, 232 - (scrollable ? 6 : 1), textY + BitmapFont.titleFont.size);
            }

            textY += rowHeight;
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            scoreListView.handleKey(key);
            if (key == 263) {
                switch (networkAction) {
                    case 655360:
                    case 655362:
                        scoreListView = null;
                        buildRankingMenu();
                        // Returns to ranking item 0 or 2, the low byte of the action.
                        rankingMenu.selectId(networkAction & 0xff);
                        keyEvents.removeAllElements();
                        setState(10);
                        return;
                    case 2228224:
                        scoreListView = null;
                        buildScoreFilterMenu();
                        keyEvents.removeAllElements();
                        setState(34);
                        return;
                    default:
                        networkAction = -1;
                        break;
                }
            }

            // 1154 and 1155 are the repeated up and down events (130 and 131 with 0x400).
            if (key == 386 || key == 1154) {
                if (scoreScroll > 0) {
                    scoreScroll -= rowHeight;
                }

                if (scoreScroll < 0) {
                    scoreScroll = 0;
                }
            }

            if (key != 387 && key != 1155) {
                continue;
            }

            if (scoreScroll < maxScroll) {
                scoreScroll += rowHeight;
            }

            if (scoreScroll > maxScroll) {
                scoreScroll = maxScroll;
            }
        }
    }

    /**
     * Confirm packs the three option indexes into scoreFilter and requests scores: the general
     * list (top 50) for view type 0, or the friend list for type 2. Back returns to ranking item
     * 1. The filter text is "%" for index 0, otherwise the label plus "%".
     */
    private void drawScoreFilter(Graphics graphics) {
        scoreFilterMenu.paint(graphics);
        MenuView.updateElapsed();

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            scoreFilterMenu.handleKey(key);
            if (key == 262) {
                // Each option index replaces only its own byte of scoreFilter.
                scoreFilter = scoreFilter & ~0xff | scoreFilterMenu.getOptionIndex(0);
                scoreFilter = scoreFilter & ~0xff00 | scoreFilterMenu.getOptionIndex(1) << 8;
                scoreFilter = scoreFilter & ~0xff0000 | scoreFilterMenu.getOptionIndex(2) << 16;
                if (rankingClient == null) {
                    rankingClient = new RankingClient(this);
                }

                // Bits 16-23 index scoreViewTypes to choose which request is sent.
                int viewType = (Integer) scoreViewTypes.elementAt(scoreFilter >> 16);
                String filter = (scoreFilter & 0xff) == 0 ? "%" : ResourceManager.getString(FILTER_LABELS[scoreFilter & 0xff]) + "%";
                switch (viewType) {
                    case 0:
                        rankingClient.requestScores(1, "Track" + ((scoreFilter >> 8 & 0xff) + 1 == trackTable.length ? 7 : (scoreFilter >> 8 & 0xff) + 1) + "/" + filter, "%", 0, 50);
                        break;
                    case 2:
                        rankingClient.requestFriendScores("Track" + ((scoreFilter >> 8 & 0xff) + 1 == trackTable.length ? 7 : (scoreFilter >> 8 & 0xff) + 1) + "/" + filter, "");
                        break;
                    default:
                        break;
                }

                scoreFilterMenu = null;
                showConnecting(false);
                keyEvents.removeAllElements();
                networkAction = 2228224;
                setState(31);
                return;
            }

            if (key == 263) {
                scoreFilterMenu = null;
                buildRankingMenu();
                rankingMenu.selectId(1);
                keyEvents.removeAllElements();
                setState(10);
                return;
            }
        }
    }

    /**
     * Name entry for submitting the race time. Confirm (262 or 261) needs a trimmed name longer
     * than 3; it stores the name and submits "Track<n>/<car name><class>". A 0 result waits as
     * 1572864, where the next success shows the confirmation; any other result waits as 2031616,
     * which submits again after a success. Back returns to the post-race menu.
     */
    private void drawSubmitName(Graphics graphics) {
        submitView.paint(graphics);
        updateNameCursor();
        int y = MenuView.getRowY(0) + 4;
        Vector lines = new Vector();
        MenuView.wrapLines(ResourceManager.getString(385).toUpperCase(), lines, 224, BitmapFont.plainFont);
        int line = -1;

        while (++line < lines.size()) {
            BitmapFont.boldFont.drawString((String) lines.elementAt(line), 240 - BitmapFont.boldFont.stringWidth((String) lines.elementAt(line)) >> 1, y, graphics);
            y += BitmapFont.boldFont.size + 8;
        }

        int boxHeight = (BitmapFont.titleFont.size << 1) + 32 + BitmapFont.titleFont.size;
        MenuView.fillTiles(graphics, 8, y, 224, boxHeight, true);
        graphics.setColor(5570560);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawRect(8, y, 224, boxHeight);
        graphics.drawRect(9, y + 1, 222, boxHeight - 2);
        int cellWidth = BitmapFont.titleFont.size + 4;
        int cellsX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        y += 8;

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            handleNameKey(key);
            if (key != 262 && key != 261 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    submitView = null;
                    buildPostRaceMenu();
                    postRaceMenu.selectId(0);
                    keyEvents.removeAllElements();
                    setState(24);
                    return;
                }

                continue;
            }

            Cleanup.releaseMemory();
            rankingClient.setName(new String(nameChars));
            int result = rankingClient.submitScore(Session.totalTime, "Track" + (selectedTrack + 1 == trackTable.length ? 7 : selectedTrack + 1) + "/" + ResourceManager.getString(Car.carTable[selectedCar][5]) + Car.getCarClass(selectedCar), "param");
            submitView = null;
            showConnecting(true);
            keyEvents.removeAllElements();
            setState(31);
            if (result == 0) {
                networkAction = 1572864;
                return;
            }

            networkAction = 2031616;
            return;
        }

        // The footer is shown only when the name is long enough to submit.
        if (new String(nameChars).trim().length() > 3) {
            submitView.setRightFooter(ResourceManager.getString(394));
        } else {
            submitView.setRightFooter("");
        }

        String label = ResourceManager.getString(387).toUpperCase();
        BitmapFont.plainFont.drawString(label, 240 - BitmapFont.plainFont.stringWidth(label) >> 1, y, graphics);
        drawNameChars(graphics, y + (BitmapFont.plainFont.size + 8), cellsX, cellWidth, 4);
    }

    /**
     * Confirm returns to ranking item 3 and cancels the client.
     */
    private void drawNameEntryDone(Graphics graphics) {
        registeredView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            registeredView.handleKey(key);
            if (key != 261 && key != 262) {
                continue;
            }

            registeredView = null;
            buildRankingMenu();
            rankingMenu.selectId(3);
            keyEvents.removeAllElements();
            if (rankingClient != null) {
                rankingClient.cancel();
                rankingClient = null;
            }

            setState(10);
            return;
        }
    }

    /**
     * Same editing as drawSubmitName but only registers a name: confirm with more than 3
     * characters stores it, then shows the stored name and the client's code.
     */
    private void drawNameEntry(Graphics graphics) {
        nameEntryView.paint(graphics);
        nameEntryView.drawTitle(graphics);
        if (rankingClient == null) {
            rankingClient = new RankingClient(this);
        }

        updateNameCursor();
        int cellWidth = BitmapFont.titleFont.size + 4;
        int cellsX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        int top = MenuView.getRowY(0) + 4;
        int boxHeight = ResourceManager.getImage(33).getHeight() + (BitmapFont.titleFont.size << 2) + 16;
        int boxY = top + (294 - top - boxHeight) / 2;
        MenuView.drawDialog(graphics, ResourceManager.getString(386), null, 8, boxY, 224, boxHeight);
        graphics.setClip(0, 0, 240, 320);
        int charsY = boxY + (ResourceManager.getImage(33).getHeight() + 8);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            handleNameKey(key);
            nameEntryView.handleKey(key);
            if (key != 261 && key != 262 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    nameEntryView = null;
                    buildRankingMenu();
                    rankingMenu.selectId(3);
                    if (rankingClient != null) {
                        rankingClient.cancel();
                        rankingClient = null;
                    }

                    setState(10);
                    return;
                }

                continue;
            }

            rankingClient.setName(new String(nameChars));
            nameEntryView = null;
            registeredView = new MenuView(ResourceManager.getString(378), 1);
            registeredView.addLine(ResourceManager.getString(381));
            registeredView.addLine("");
            registeredView.addLine(ResourceManager.getString(386) + ":");
            registeredView.addLine(rankingClient.getName());
            registeredView.addLine("");
            registeredView.addLine(ResourceManager.getString(382));
            registeredView.addLine(rankingClient.getCode());
            registeredView.setRightFooter(ResourceManager.getString(391));
            setState(37);
            return;
        }

        if (new String(nameChars).trim().length() > 3) {
            nameEntryView.setRightFooter(ResourceManager.getString(391));
        } else {
            nameEntryView.setRightFooter("");
        }

        drawNameChars(graphics, charsY, cellsX, cellWidth, 4);
    }

    /**
     * Draws the ten cells, cellWidth + 4 apart, each with its character centred. Under the cursor
     * cell goes the blinking cursor bar; under the others an underline, 0xFF0000 for cells 0 to 3
     * and 0x550000 after them. Then a hint line below.
     */
    private void drawNameChars(Graphics graphics, int y, int x, int cellWidth, int spacing) {
        int lineY = y + BitmapFont.titleFont.size + 3;
        int index = -1;

        while (++index < nameChars.length) {
            int cellX = x + index * (cellWidth + 4);
            BitmapFont.titleFont.drawString("" + nameChars[index], cellX + (cellWidth - BitmapFont.titleFont.stringWidth("" + nameChars[index]) >> 1), y, graphics);
            if (index == nameCursor) {
                if (cursorBlink) {
                    graphics.setColor(5570560);
                    graphics.fillRect(cellX, lineY - 1, cellWidth, 3);
                }

                continue;
            }

            graphics.setColor(index > 3 ? 5570560 : 16711680);
            graphics.drawLine(cellX, lineY, cellX + cellWidth, lineY);
        }

        String hint = ResourceManager.getString(424);
        BitmapFont.titleFont.drawString(hint, 240 - BitmapFont.titleFont.stringWidth(hint) >> 1, lineY + 8, graphics);
    }

    /**
     * Toggles the cursor blink every 500 ms.
     */
    private void updateNameCursor() {
        long now;
        if ((now = System.currentTimeMillis()) - timerStart > 500L) {
            cursorBlink = !cursorBlink;
            timerStart = System.currentTimeMillis();
        }

        // Moves to the next cell when a key has not been pressed again within two seconds.
        if (letterIndex != -1 && now - lastNameKeyTime > 2000L && !cursorAdvanced) {
            letterIndex = -1;
            if (nameCursor < nameChars.length - 1) {
                ++nameCursor;
            }

            cursorAdvanced = true;
        }
    }

    /**
     * Digit events 266 to 275 (codes 48 to 57 mapped to 10 to 19, plus 0x100) give digits 0 to 9.
     * Tapping the same key cycles letters in one cell; a different key first moves right. Example
     * from an empty cursor: 2, 2, 3 writes A, then B over it, then moves on and writes D.
     */
    private void handleNameKey(int key) {
        int digit = key - 256 - 10;
        if (key >= 266 && key <= 275) {
            lastNameKeyTime = System.currentTimeMillis();
            // A new letter is needed when there was an earlier key and either the key changed or
            // the cursor already advanced. If it already advanced (by timeout or delete), the
            // cursor is not moved again.
            if ((lastNameKey != -1 || cursorAdvanced) && (key != lastNameKey || cursorAdvanced)) {
                if (!cursorAdvanced && ++nameCursor > nameChars.length - 1) {
                    nameCursor = nameChars.length - 1;
                } else {
                    cursorAdvanced = false;
                }

                letterIndex = -1;
            }

            letterIndex = ++letterIndex % keyLetters[digit].length();
            nameChars[nameCursor] = keyLetters[digit].charAt(letterIndex);
            lastNameKey = key;
        }

        // 264 and 257 delete: on a blank cell, step back and blank that cell; if the next cell is
        // blank, blank this one; on the last cell, blank it. Other filled cells are left alone.
        // Setting cursorAdvanced keeps the next letter from moving the cursor.
        if (key == 264 || key == 257) {
            if (nameCursor <= nameChars.length - 1 && nameChars[nameCursor] == ' ') {
                if (nameCursor > 0) {
                    --nameCursor;
                }

                nameChars[nameCursor] = ' ';
                letterIndex = -1;
            } else if (nameCursor < nameChars.length - 1 && nameChars[nameCursor + 1] == ' ') {
                nameChars[nameCursor] = ' ';
                letterIndex = -1;
            } else if (nameCursor == nameChars.length - 1) {
                nameChars[nameCursor] = ' ';
                letterIndex = -1;
            }

            cursorAdvanced = true;
        }
    }

    /**
     * After a successful submission, returns to the post-race menu with the submit item disabled.
     */
    private void drawConfirm(Graphics graphics) {
        submittedView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            submittedView.handleKey(key);
            if (key == 262) {
                submittedView = null;
                keyEvents.removeAllElements();
                buildPostRaceMenu();
                postRaceMenu.disableItem(0, false);
                postRaceMenu.selectId(1);
                setState(24);
                return;
            }
        }
    }

    /**
     * Shown when the friends view returned nothing; 262 returns to ranking item 1.
     */
    private void drawRankingResult(Graphics graphics) {
        noFriendsView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            noFriendsView.handleKey(key);
            if (key == 262) {
                noFriendsView = null;
                keyEvents.removeAllElements();
                buildRankingMenu();
                rankingMenu.selectId(1);
                setState(10);
            }
        }
    }

    /**
     * Confirm saves the choice in languageIndex and reloads strings on a new thread in state 27
     * with a total of 10. Back is honoured only when the menu was opened from settings.
     */
    private void drawLanguageMenu(Graphics graphics) {
        languageMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            languageMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (languageReturnState == 20 && key == 263) {
                    languageMenu = null;
                    keyEvents.removeAllElements();
                    buildSettingsMenu(5);
                    setState(languageReturnState);
                }

                continue;
            }

            languageIndex = languageMenu.getSelectedId();
            startLoading(true, true);
            loadTotal = 10;
            setState(27);
            new Thread(this).start();
        }
    }

    /**
     * 263 turns sound off and 262 on. Either one saves and starts the second splash (image 21 on
     * black), which waits for a key.
     */
    private void drawSoundPrompt(Graphics graphics) {
        soundMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            soundMenu.handleKey(key);
            if (key != 263 && key != 262) {
                continue;
            }

            if (key == 263) {
                Cleanup.disableSound();
            } else {
                Cleanup.enableSound();
            }

            saveProgress();
            soundMenu = null;
            startSplash(21, 0, 0, true);
            setState(42);
        }
    }

    /**
     * Steps through the phases kept in splashPhase. Phase 0 covers the image with fadeColor, its
     * alpha falling from 255 to 0 over 1500 ms (127 at 750 ms); phase 2 covers it with black,
     * alpha rising to 255. Phase 1 holds for three seconds, or until a pressed key when
     * splashWaitsForKey, blinking a prompt during the first 750 ms of each 1500 ms cycle. Phase 3
     * hands over to state 43.
     */
    private void drawSplash(Graphics graphics) {
        switch (splashPhase) {
            case -1:
                timerStart = System.currentTimeMillis();
                ++splashPhase;
                return;
            case 0:
            case 2:
                if (System.currentTimeMillis() - timerStart < 1500L) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(splashBackground);
                    graphics.fillRect(0, 0, 240, 320);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                        int color = splashPhase == 0 ? fadeColor : 0;
                        int elapsed = (int) (System.currentTimeMillis() - timerStart);
                        int index = -1;

                        while (++index < pixelBuffer.length) {
                            if (splashPhase == 0) {
                                pixelBuffer[index] = 255 * (1500 - elapsed) / 1500 << 24 | color;
                                continue;
                            }

                            pixelBuffer[index] = elapsed * 255 / 1500 << 24 | color;
                        }

                        drawRGB(graphics, pixelBuffer, 0, 240, 0, 0, 240, 320);
                        return;
                    }
                    break;
                }

                if (splashPhase == 2) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }

                // Keys pressed during a fade are dropped so they cannot end the hold phase.
                keyEvents.removeAllElements();
                ++splashPhase;
                timerStart = System.currentTimeMillis();
                return;
            case 1:
                if (!splashWaitsForKey && System.currentTimeMillis() - timerStart >= 3000L) {
                    ++splashPhase;
                    timerStart = System.currentTimeMillis();
                    return;
                }

                if (splashImage != null) {
                    graphics.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                    if (splashWaitsForKey) {
                        if (System.currentTimeMillis() - timerStart < 750L) {
                            Vector lines = new Vector();
                            MenuView.wrapLines(ResourceManager.getString(412), lines, 232, BitmapFont.plainFont);
                            int lineY = 293 - (lines.size() - 1) * BitmapFont.plainFont.size;

                            for (int line = 0; line < lines.size(); line++) {
                                BitmapFont.plainFont.drawString((String) lines.elementAt(line), 240 - BitmapFont.plainFont.stringWidth((String) lines.elementAt(line)) >> 1, lineY, graphics);
                                lineY += BitmapFont.plainFont.size + 4;
                            }
                        } else if (System.currentTimeMillis() - timerStart > 1500L) {
                            timerStart = System.currentTimeMillis();
                        }

                        while (keyEvents.size() > 0) {
                            int key = (Integer) keyEvents.firstElement();
                            keyEvents.removeElementAt(0);
                            // Only pressed events (0x100) end the hold; releases and repeats are
                            // ignored.
                            if ((key & 0x100) > 0) {
                                ++splashPhase;
                                timerStart = System.currentTimeMillis();
                            }
                        }
                    }
                }
                break;
            case 3:
                setState(43);
                break;
            default:
                break;
        }
    }

    /**
     * Starts at phase -1 so the first frame only records the start time.
     */
    private void startSplash(int imageId, int background, int fadeColor, boolean waitForKey) {
        splashImageId = imageId;
        splashBackground = background;
        splashWaitsForKey = waitForKey;
        this.fadeColor = fadeColor;
        timerStart = -1L;
        splashPhase = -1;
        splashImage = ResourceManager.getImage(imageId);
    }

    /**
     * Unless staticTrial, 261, 262 or 271 exit the application, handing it trialUrl; back returns
     * to main menu item 7.
     */
    private void drawTrialMenu(Graphics graphics) {
        trialMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            trialMenu.handleKey(key);
            if ((key == 261 || key == 262 || key == 271) && !staticTrial) {
                keyEvents.removeAllElements();
                Cleanup.releaseMemory();
                App.exit(trialUrl);
            }

            if (key == 263) {
                trialMenu = null;
                buildMainMenu();
                mainMenu.selectId(7);
                keyEvents.removeAllElements();
                setState(5);
                return;
            }
        }
    }

    /**
     * Item 0 builds the best-times list: one row per track with the record car, its class and the
     * time, or string 237 and the placeholder time when there is none. Item 1 loads the medal
     * images and builds the achievement list with the same thresholds as the race-finish check,
     * showing image 204 for those not yet earned. Back returns to main menu item 2.
     */
    private void drawRecordsMenu(Graphics graphics) {
        recordsMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            recordsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (recordsMenu.getSelectedId()) {
                    case 0:
                        bestTimesView = new MenuView(ResourceManager.getString(239), 2);
                        bestTimesView.setLeftFooter(ResourceManager.getString(392));

                        for (int track = 0; track < bestTimes.length; track++) {
                            int[] best = bestTimes[track];
                            bestTimesView.startRow();
                            bestTimesView.addSpacer(8);
                            bestTimesView.addText(ResourceManager.getString(trackTable[track][4]), 0, BitmapFont.titleFont);
                            bestTimesView.addSpacer(BitmapFont.titleFont.size + 4);
                            if (best[0] < 0) {
                                bestTimesView.addText(ResourceManager.getString(237), 0, BitmapFont.titleFont);
                                bestTimesView.addSpacer(BitmapFont.titleFont.size + 4);
                                bestTimesView.addText(emptyTimeText, 140, BitmapFont.titleFont);
                            } else {
                                int[] recordCarInfo = Car.getCarInfo(Car.carTable[best[1]][0]);
                                String carClass = ResourceManager.getString(288);
                                switch (recordCarInfo[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        carClass = carClass + recordCarInfo[7];
                                        break;
                                    default:
                                        break;
                                }

                                bestTimesView.addText(ResourceManager.getString(Car.carTable[best[1]][5]) + " " + carClass, 0, BitmapFont.titleFont);
                                bestTimesView.addSpacer(BitmapFont.titleFont.size + 4);
                                bestTimesView.addText(Session.formatTime(best[0]).toString(), 140, BitmapFont.titleFont);
                            }

                            bestTimesView.addSpacer(BitmapFont.titleFont.size + 8);
                        }

                        Cleanup.playSound(8, false);
                        setState(17);
                        return;
                    case 1:
                        (achievementsView = new MenuView(ResourceManager.getString(401), 2)).setLeftFooter(ResourceManager.getString(392));

                        try {
                            ResourceManager.flush();
                            ResourceManager.request(196809, 2);
                            ResourceManager.flush();
                        } catch (Exception e) {
                        }

                        addAchievementRow(stats[0] >= 1 ? ResourceManager.getImage(202) : ResourceManager.getImage(204), ResourceManager.getString(352));
                        addAchievementRow(stats[0] >= 3 ? ResourceManager.getImage(203) : ResourceManager.getImage(204), ResourceManager.getString(353));
                        addAchievementRow(stats[0] >= 6 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(354));
                        addAchievementRow(stats[1] >= 1 ? ResourceManager.getImage(202) : ResourceManager.getImage(204), ResourceManager.getString(355));
                        addAchievementRow(stats[1] >= 5 ? ResourceManager.getImage(203) : ResourceManager.getImage(204), ResourceManager.getString(356));
                        addAchievementRow(stats[1] >= 10 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(357));
                        addAchievementRow(stats[2] / 60300 >= 500 ? ResourceManager.getImage(202) : ResourceManager.getImage(204), ResourceManager.getString(358));
                        addAchievementRow(stats[2] / 60300 >= 1000 ? ResourceManager.getImage(203) : ResourceManager.getImage(204), ResourceManager.getString(359));
                        addAchievementRow(stats[2] / 60300 >= 3000 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(360));
                        addAchievementRow(stats[3] >= 301500 ? ResourceManager.getImage(202) : ResourceManager.getImage(204), ResourceManager.getString(361));
                        addAchievementRow(stats[3] >= 1507500 ? ResourceManager.getImage(203) : ResourceManager.getImage(204), ResourceManager.getString(362));
                        addAchievementRow(stats[3] >= 3015000 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(363));
                        addAchievementRow(stats[4] >= 50 ? ResourceManager.getImage(202) : ResourceManager.getImage(204), ResourceManager.getString(364));
                        addAchievementRow(stats[4] >= 100 ? ResourceManager.getImage(203) : ResourceManager.getImage(204), ResourceManager.getString(365));
                        addAchievementRow(stats[4] >= 300 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(366));
                        addAchievementRow(stats[5] >= 18 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(367));
                        addAchievementRow(stats[6] >= 7 ? ResourceManager.getImage(201) : ResourceManager.getImage(204), ResourceManager.getString(368));
                        messageLines.removeAllElements();
                        Cleanup.playSound(8, false);
                        setState(18);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                helpMenu = null;
                buildMainMenu();
                mainMenu.selectId(2);
                keyEvents.removeAllElements();
                Cleanup.playSound(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Back returns to records item 0.
     */
    private void drawBestTimes(Graphics graphics) {
        bestTimesView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            bestTimesView.handleKey(key);
            if (key == 263) {
                bestTimesView = null;
                recordsMenu.selectId(0);
                keyEvents.removeAllElements();
                Cleanup.playSound(9, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Back frees the medal images and returns to records item 1.
     */
    private void drawAchievements(Graphics graphics) {
        achievementsView.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            achievementsView.handleKey(key);
            if (key == 263) {
                try {
                    ResourceManager.release(196809, 3);
                    ResourceManager.flush();
                } catch (Exception e) {
                }

                achievementsView = null;
                recordsMenu.selectId(1);
                keyEvents.removeAllElements();
                Cleanup.playSound(8, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Each help item opens a text page. Ids 0 to 4 use titles 324 to 328 and texts 332 to 336; id
     * 5 uses 248 and 337; id 6 uses 329 and 338, with "V<version>||" in front when MIDlet-Version
     * is set.
     */
    private void drawHelpMenu(Graphics graphics) {
        helpMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            helpMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    helpMenu = null;
                    buildMainMenu();
                    mainMenu.selectId(5);
                    keyEvents.removeAllElements();
                    Cleanup.playSound(9, false);
                    setState(5);
                    return;
                }

                continue;
            }

            int titleId = -1;
            int textId = -1;
            switch (helpMenu.getSelectedId()) {
                case 0:
                    titleId = 324;
                    textId = 332;
                    break;
                case 1:
                    titleId = 325;
                    textId = 333;
                    break;
                case 2:
                    titleId = 326;
                    textId = 334;
                    break;
                case 3:
                    titleId = 327;
                    textId = 335;
                    break;
                case 4:
                    titleId = 328;
                    textId = 336;
                    break;
                case 5:
                    titleId = 248;
                    textId = 337;
                    break;
                case 6:
                    titleId = 329;
                    textId = 338;
                    break;
                default:
                    break;
            }

            try {
                helpView = new MenuView(ResourceManager.getString(titleId), 1);
                helpView.setLeftFooter(ResourceManager.getString(392));
                ResourceManager.flush();
                if (helpMenu.getSelectedId() == 6) {
                    String version;
                    String prefix;
                    if ((version = App.instance.getAppProperty("MIDlet-Version")) == null) {
                        prefix = "";
                    } else {
                        prefix = "V" + version + "||";
                    }

                    helpView.addLine(prefix + ResourceManager.getString(textId));
                } else {
                    helpView.addLine(ResourceManager.getString(textId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Cleanup.playSound(8, false);
            setState(8);
            return;
        }
    }

    /**
     * Item 0 opens the language menu; 1 and 2 toggle sound and volume, update their labels and
     * save at once; 3 opens the reset confirmation. Back returns to settingsReturnState,
     * rebuilding the main menu or stopping the menu music before the pause menu.
     */
    private void drawSettings(Graphics graphics) {
        settingsMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            settingsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (settingsMenu.getSelectedId()) {
                    case 0:
                        settingsMenu = null;
                        buildLanguageMenu(20);
                        setState(40);
                        return;
                    case 1:
                        Cleanup.toggleSound();
                        settingsMenu.setItemText(1, ResourceManager.getString(296) + ": " + ResourceManager.getString(Cleanup.getSoundLabel()));
                        Cleanup.playSound(13, true);
                        Cleanup.playSound(8, false);
                        saveProgress();
                        break;
                    case 2:
                        Cleanup.toggleVolume();
                        settingsMenu.setItemText(2, ResourceManager.getString(297) + " " + ResourceManager.getString(Cleanup.getVolumeLabel()));
                        saveProgress();
                        break;
                    case 3:
                        resetMenu = new MenuView(ResourceManager.getString(314), 4);
                        resetMenu.addLine(ResourceManager.getString(315));
                        resetMenu.setRightFooter(ResourceManager.getString(391));
                        resetMenu.setLeftFooter(ResourceManager.getString(392));
                        resetMenu.selectId(1);
                        setState(21);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                settingsMenu = null;
                if (settingsReturnState == 5) {
                    buildMainMenu();
                    mainMenu.selectId(4);
                } else if (settingsReturnState == 4) {
                    Cleanup.stopSound(13);
                }

                Cleanup.playSound(9, false);
                setState(settingsReturnState);
                return;
            }
        }
    }

    /**
     * 262 resets all progress, calls rankingClient.reset(true) and saves; 263 cancels. Both return
     * to settings.
     */
    private void drawResetMenu(Graphics graphics) {
        resetMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            resetMenu.handleKey(key);
            if (key == 262) {
                resetProgress();
                if (rankingClient == null) {
                    rankingClient = new RankingClient(this);
                }

                rankingClient.reset(true);
                saveProgress();
                resetMenu = null;
                setState(20);
                return;
            }

            if (key == 263) {
                resetMenu = null;
                setState(20);
                return;
            }
        }
    }

    /**
     * Reveals the results in timed steps. After a 1000 ms pause, rows appear at steps 0, 2 and 4,
     * the divider grows during step 6 over RESULT_STEP_DELAYS[6] ms, the total row shows from step
     * 8 and the record line from step 10. Any pressed key before step 10 jumps there; after that,
     * confirm goes to the trial screen or the post-race menu.
     */
    private void drawResults(Graphics graphics) {
        resultsMenu.paint(graphics);
        int top = MenuView.getRowY(0) + 4;
        int boxHeight = MenuView.getTitleBarHeight() + 8 + (BitmapFont.titleFont.size + 8) * 7;
        if (newRecord) {
            boxHeight += BitmapFont.titleFont.size + 8;
        }

        int boxY;
        int boxBottom = (boxY = top + (294 - top - boxHeight) / 2) + boxHeight;
        MenuView.drawDialog(graphics, ResourceManager.getString(trackTable[selectedTrack][4]), null, 4, boxY, 232, boxBottom - boxY);
        int textY = boxY + (MenuView.getTitleBarHeight() + 8);
        BitmapFont.titleFont.drawStringAnchored(resultsCarText, 120, textY, graphics, 17);
        int rowY = textY + (BitmapFont.titleFont.size + 4 << 1);
        long elapsed = System.currentTimeMillis() - resultsTimer;
        if (resultsStep == -1) {
            if (elapsed > 1000L) {
                resultsTimer = System.currentTimeMillis();
                ++resultsStep;
            }
        } else {
            if ((int) elapsed > RESULT_STEP_DELAYS[resultsStep]) {
                resultsTimer = System.currentTimeMillis();
                elapsed = 0L;
                if (resultsStep < 10) {
                    ++resultsStep;
                } else {
                    recordBlink = !recordBlink;
                }
            }

            int step = 0;
            int row = 0;

            // The loop counter goes 0, 2, 4 against min(resultsStep, 5), so steps 0-1 show one
            // row, 2-3 two rows, and 4 and above three.
            while (step <= (resultsStep < 5 ? resultsStep : 5)) {
                BitmapFont.titleFont.drawStringAnchored(resultRows[row][0], 15, rowY, graphics, 20);
                BitmapFont.titleFont.drawStringAnchored(resultRows[row][1], 80, rowY, graphics, 20);
                BitmapFont.titleFont.drawStringAnchored(resultRows[row][2], 160, rowY, graphics, 20);
                rowY += BitmapFont.titleFont.size + 8;
                step += 2;
                row++;
            }

            if (resultsStep >= 6) {
                // The clip width grows from 0 to 216 during step 6, e.g. 125 ms of 250 gives 108
                // px.
                graphics.setClip(12, rowY, 216 * (resultsStep > 6 ? RESULT_STEP_DELAYS[6] : (int) elapsed) / RESULT_STEP_DELAYS[6], 2);
                graphics.setColor(5570560);
                graphics.fillRect(12, rowY, 216, 2);
            }

            graphics.setClip(0, 0, 240, 320);
            if (resultsStep >= 8) {
                rowY += BitmapFont.titleFont.size + 2;
                BitmapFont.titleFont.drawStringAnchored(resultRows[3][0], 15, rowY, graphics, 20);
                BitmapFont.titleFont.drawStringAnchored(resultRows[3][1], 80, rowY, graphics, 20);
                BitmapFont.titleFont.drawStringAnchored(resultRows[3][2], 160, rowY, graphics, 20);
            }

            if (resultsStep > 9 && newRecord && recordBlink) {
                int recordY = rowY + (BitmapFont.titleFont.size + 16);
                int recordWidth = BitmapFont.boldFont.stringWidth(ResourceManager.getString(402));
                BitmapFont.boldFont.drawStringAnchored(ResourceManager.getString(402), 240 - recordWidth >> 1, recordY, graphics, 20);
            }

            // At step 10 the footer appears and keys pressed so far are dropped, so the skip key
            // does not also confirm; step 11 leaves only the blink running.
            if (resultsStep == 10) {
                resultsMenu.setRightFooter(ResourceManager.getString(391));
                keyEvents.removeAllElements();
                ++resultsStep;
            }
        }

        MenuView.updateElapsed();
        if (Session.playerRank == 1) {
            MenuView.drawCelebration(graphics);
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // 262 and 388 carry 0x100 as well, so confirm before step 10 only skips the animation.
            if ((key & 0x100) == 256 && resultsStep < 10) {
                resultsStep = 10;
                return;
            }

            if (key != 262 && key != 388) {
                continue;
            }

            MenuView.clearParticles();
            resultsMenu = null;
            carInfo = null;
            resultsCarText = null;
            resultRows = null;
            MenuView.loadBackground();
            if (trialMode) {
                buildTrialMenu();
                keyEvents.removeAllElements();
                Cleanup.playSound(8, false);
                setState(50);
                return;
            }

            buildPostRaceMenu();
            keyEvents.removeAllElements();
            Cleanup.playSound(8, false);
            setState(24);
            return;
        }
    }

    /**
     * Item 0 prepares name entry for submitting the time, 1 races the same track again, 2 moves to
     * the cup's next track and races it, 3 goes to the main menu, 4 to the cup menu. Items 1 and 2
     * share the race start after the switch.
     */
    private void drawPostRaceMenu(Graphics graphics) {
        Cleanup.playSound(13, true);
        postRaceMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            postRaceMenu.handleKey(key);
            if (key != 262 && key != 388) {
                continue;
            }

            switch (postRaceMenu.getSelectedId()) {
                // Same preparation as buildNameEntry, but shown through submitView in state 35.
                case 0: {
                    postRaceMenu = null;
                    lastNameKey = -1;
                    letterIndex = -1;
                    cursorAdvanced = false;
                    cursorBlink = false;
                    lastNameKeyTime = 0L;
                    timerStart = System.currentTimeMillis();
                    if (nameChars != null) {
                        nameChars = null;
                    }

                    nameChars = new char[10];
                    if (rankingClient == null) {
                        rankingClient = new RankingClient(this);
                    }

                    String name = rankingClient != null ? rankingClient.getName() : new String("          ");
                    nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();

                    for (int index = 0; index < 10; index++) {
                        nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
                    }

                    submitView = new MenuView(ResourceManager.getString(386), 0);
                    submitView.setLeftFooter(ResourceManager.getString(392));
                    submitView.selectId(1);
                    keyEvents.removeAllElements();
                    setState(35);
                    return;
                }
                case 1:
                    break;
                case 2:
                    for (int index = 0; index < cupTracks[selectedCup].length; index++) {
                        if (cupTracks[selectedCup][index] == selectedTrack && index < cupTracks[selectedCup].length - 1) {
                            selectedTrack = cupTracks[selectedCup][index + 1];
                            break;
                        }
                    }
                    break;
                case 3:
                    postRaceMenu = null;
                    buildMainMenu();
                    mainMenu.selectId(gameMode == 0 ? 0 : 1);
                    keyEvents.removeAllElements();
                    Cleanup.playSound(8, false);
                    setState(5);
                    return;
                case 4:
                    postRaceMenu = null;
                    keyEvents.removeAllElements();
                    buildCupMenu(unlockedCups);
                    setState(22);
                    return;
                default:
                    keyEvents.removeAllElements();
                    continue;
            }

            // Racing again and the next track both free the menu data and start the race load in
            // state 6.
            MenuView.releaseBackground();
            Cleanup.releaseMemory();
            prepareHints();
            setState(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * Keys are handled before painting, and a chosen item returns without painting the menu. Back
     * or item 0 resume the race, restarting sound 14 when the player's state is 2; 1 asks to
     * restart, 2 opens settings that return to state 4, and 3 asks to quit.
     */
    private void drawPauseMenu(Graphics graphics) {
        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            pauseMenu.handleKey(key);
            if (key == 263) {
                Cleanup.collectGarbage();
                Cleanup.compactHeap();
                if (Session.player.getState() == 2) {
                    Cleanup.playSound(14, true);
                }

                Session.resetClock();
                setState(2);
                return;
            }

            if (key != 388 && key != 262) {
                continue;
            }

            switch (pauseMenu.getSelectedId()) {
                case 0:
                    Cleanup.releaseMemory();
                    Cleanup.collectGarbage();
                    Cleanup.compactHeap();
                    if (Session.player.getState() == 2) {
                        Cleanup.playSound(14, true);
                    }

                    Session.resetClock();
                    setState(2);
                    return;
                case 1:
                    (restartMenu = new MenuView(ResourceManager.getString(384), 3)).addItem(ResourceManager.getString(316), 0);
                    restartMenu.addItem(ResourceManager.getString(317), 1);
                    restartMenu.setRightFooter(ResourceManager.getString(395));
                    restartMenu.setLeftFooter(ResourceManager.getString(392));
                    restartMenu.selectId(1);
                    setState(26);
                    return;
                case 2:
                    buildSettingsMenu(4);
                    setState(20);
                    return;
                case 3:
                    quitMenu = new MenuView(ResourceManager.getString(331), 3);
                    quitMenu.addItem(ResourceManager.getString(316), 0);
                    quitMenu.addItem(ResourceManager.getString(317), 1);
                    quitMenu.setRightFooter(ResourceManager.getString(395));
                    quitMenu.setLeftFooter(ResourceManager.getString(392));
                    quitMenu.selectId(1);
                    Cleanup.playSound(8, false);
                    setState(13);
                    return;
                default:
                    continue;
            }
        }

        pauseMenu.paint(graphics);
    }

    /**
     * Item 0 restarts the race in place through Session.resetRace, and 271 also confirms. Item 1
     * or back returns to the pause menu.
     */
    private static void drawRestartMenu(Graphics graphics) {
        restartMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            restartMenu.handleKey(key);
            if (key == 388 || key == 262 || key == 271) {
                switch (restartMenu.getSelectedId()) {
                    case 0:
                        restartMenu = null;
                        Cleanup.releaseMemory();
                        Cleanup.collectGarbage();
                        Cleanup.compactHeap();
                        Session.resetRace();
                        setState(2);
                        break;
                    case 1:
                        restartMenu = null;
                        setState(4);
                        break;
                    default:
                        break;
                }
            }

            if (key == 263) {
                restartMenu = null;
                setState(4);
            }
        }
    }

    /**
     * Yes starts the return-to-menu load (state 28, total 30) on a new thread; no or back returns
     * to the pause menu.
     */
    private void drawQuitMenu(Graphics graphics) {
        quitMenu.paint(graphics);

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            quitMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (quitMenu.getSelectedId()) {
                    case 0:
                        startLoading(false, true);
                        loadTotal = 30;
                        Cleanup.playSound(8, false);
                        setState(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        quitMenu = null;
                        Cleanup.playSound(8, false);
                        setState(4);
                        return;
                    default:
                        break;
                }
            }

            if (key == 263) {
                quitMenu = null;
                Cleanup.playSound(9, false);
                setState(4);
                return;
            }
        }
    }

    /**
     * Draws the hint panel, car art and race load bar. Once loading is done the prompt blinks: it
     * is hidden whenever bits 8 and 9 of the elapsed time are both 0, i.e. during the first 256 ms
     * of every 1024. Keys 261, 263 or 271 then start the race; other keys, and those keys before
     * loading ends, are dropped.
     */
    private static void drawRaceLoading(Graphics graphics) {
        MenuView.drawBackground(graphics);
        Image carArt = ResourceManager.getImage(22);
        graphics.setColor(7763578);
        graphics.fillRect(11, 60, 218, 188);
        graphics.setColor(5570560);
        graphics.drawRect(11, 60, 218, 188);
        graphics.drawRect(10, 59, 220, 190);

        for (int line = 0; line < hintLines.size(); line++) {
            String text = (String) hintLines.elementAt(line);
            BitmapFont.titleFont.drawString(text, 17, 66 + line * (BitmapFont.titleFont.size + 2), graphics);
        }

        graphics.drawImage(carArt, 240 - carArt.getWidth(), 298 - carArt.getHeight(), 20);
        int barY = 290 - ResourceManager.getImage(24).getHeight();
        if (loadShown < loadStep) {
            ++loadShown;
        }

        MenuView.drawProgressBar(graphics, 30, barY, loadShown, loadTotal, true);
        if (loadShown == loadTotal && (System.currentTimeMillis() - introStartTime & 0x300L) > 0L) {
            String prompt = ResourceManager.getString(420);
            int promptWidth = BitmapFont.plainFont.stringWidth(prompt);
            BitmapFont.plainFont.drawString(prompt, 240 - MenuView.padding - promptWidth, 320 - MenuView.padding - BitmapFont.plainFont.size, graphics);
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            if (key != 261 && key != 263 && key != 271 || loadShown != loadTotal) {
                // Cheat 2: key 259 (up) steps to the next hint string, wrapping over the same
                // range prepareHints uses.
                if (cheats[2] && key == 259) {
                    try {
                        hintLines = null;
                        hintLines = new Vector();
                        hintIndex = ++hintIndex % ((friendsEnabled ? 351 : 348) - 339 + 1);
                        ResourceManager.request(339 + hintIndex, 2);
                        ResourceManager.flush();
                        MenuView.wrapLines(ResourceManager.getString(339 + hintIndex), hintLines, 218, BitmapFont.titleFont);
                        ResourceManager.release(339 + hintIndex, 3);
                        ResourceManager.flush();
                    } catch (Exception e) {
                    }
                }

                keyEvents.removeAllElements();
                continue;
            }

            // Before starting, the race drops the menu fonts and swaps resources; errors are
            // ignored.
            try {
                hintLines.removeAllElements();
                BitmapFont.titleFont = null;
                BitmapFont.boldFont = null;
                ResourceManager.release(393238, 3);
                ResourceManager.request(327813, 2);
                ResourceManager.flush();
            } catch (Exception e) {
            }

            Session.resetClock();
            setState(2);
            return;
        }
    }

    /**
     * Passes each key to Session.steer. 262 pauses unless the player's state is 3; in that case it
     * sets Session.finishTimer to 3000 and is still passed on.
     */
    private static void drawGameScreen(Graphics graphics) {
        PlayerCar car = Session.player;

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            if (key == 262) {
                if (car.getState() != 3) {
                    Cleanup.releaseMemory();
                    car.pause();
                    Cleanup.collectGarbage();
                    Cleanup.trimBuffers();
                    pauseMenu.selectId(0);
                    setState(4);
                    return;
                }

                Session.finishTimer = 3000;
            }

            Session.steer(key);
        }

        Session.paint(graphics);
    }

    /**
     * A time counts as a record when there is none yet or when it is strictly lower; e.g. 90000
     * against a best of 90000 is not one. A record stores the time and car and plays sound 0
     * before sound 15.
     */
    public static void recordRaceTime() {
        int[] best;
        if ((best = bestTimes[selectedTrack])[0] >= 0 && best[0] <= Session.totalTime) {
            Cleanup.stopSound(14);
            Cleanup.playSound(15, false);
            Cleanup.restartSound(13, true);
            newRecord = false;
            return;
        }

        newRecord = true;
        best[0] = Session.totalTime;
        best[1] = selectedCar;
        Cleanup.stopSound(14);
        Cleanup.playSound(0, false);
        Cleanup.playSound(15, false);
        Cleanup.restartSound(13, true);
    }

    /**
     * Sets state 25 directly rather than through setState, so queued keys stay, then starts run on
     * a new thread.
     */
    public static void finishRace() {
        Session.flushCache();

        try {
            ResourceManager.request(393238, 2);
            ResourceManager.flush();
        } catch (Exception e) {
        }

        startLoading(false, true);
        loadTotal = 12;
        state = 25;
        new Thread(instance).start();
    }

    /**
     * Sets up the screen for the first pending unlock: banner 50 + languageIndex, a picture and a
     * wrapped message. Cars show their picture, name and class, get a class badge for classes 1
     * and 2, lose the right footer and set unlockDelay to 20. Tracks show their picture and name.
     * Cups show image 42 and the cup's name, or image 43 and a closing text once unlockedCups
     * equals the cup count.
     */
    private static void prepareUnlock() {
        int[] unlock = (int[]) pendingUnlocks.firstElement();
        int imageId = -1;
        unlockImage = null;
        unlockClassImage = null;
        unlockBanner = null;
        messageLines.removeAllElements();
        unlockBanner = ResourceManager.getImage(50 + languageIndex);
        switch (unlock[0]) {
            case 0:
                imageId = Car.carTable[unlock[1]][6];
                MenuView.wrapLines(ResourceManager.getString(404), messageLines, 202, BitmapFont.titleFont);
                messageLines.addElement(ResourceManager.getString(Car.carTable[unlock[1]][5]) + " / " + ResourceManager.getString(288) + Car.getCarClass(unlock[1]));
                switch (Car.getCarClass(unlock[1])) {
                    case 1:
                        unlockClassImage = ResourceManager.getImage(49);
                        break;
                    case 2:
                        unlockClassImage = ResourceManager.getImage(48);
                        break;
                    default:
                        break;
                }

                unlockView.setRightFooter(null);
                unlockDelay = 20;
                break;
            case 1:
                imageId = trackTable[unlock[1]][1];
                MenuView.wrapLines(ResourceManager.getString(405), messageLines, 210, BitmapFont.titleFont);
                messageLines.addElement(ResourceManager.getString(trackTable[unlock[1]][4]));
                break;
            case 2:
                if (unlockedCups == cupTracks.length) {
                    imageId = 43;
                    MenuView.wrapLines(ResourceManager.getString(407), messageLines, 210, BitmapFont.titleFont);
                    unlockView.setMiddleFooter(ResourceManager.getString(245));
                    break;
                }

                imageId = 42;
                MenuView.wrapLines(ResourceManager.getString(406), messageLines, 210, BitmapFont.titleFont);
                messageLines.addElement(ResourceManager.getString(268 + unlockedCups));
                break;
            default:
                break;
        }

        if (imageId >= 0) {
            try {
                ResourceManager.flush();
                // Clears two image-heights of 240-wide rows: the first h rows hold the source
                // image and the next h rows the frame drawn on screen.
                int pixels = ((unlockImage = (Image) ResourceManager.getResource(imageId, 0)).getHeight() << 1) * 240;

                while (pixels-- > 0) {
                    pixelBuffer[pixels] = 0;
                }

                // Only the scanline effect needs the source rows, so only class-badge unlocks copy
                // the image into the buffer.
                if (unlockClassImage != null) {
                    unlockImage.getRGB(pixelBuffer, 0, 240, 0, 0, unlockImage.getWidth(), unlockImage.getHeight());
                }

                // Every row starts at -1, not yet sliding.
                int line = (scanlineOffsets = new int[unlockImage.getHeight()]).length;

                while (line-- > 0) {
                    scanlineOffsets[line] = -1;
                }

                ResourceManager.flush();
            } catch (Exception e) {
            }
        }
    }

    private static void drawUnlockScreen(Graphics graphics) {
        unlockView.paint(graphics);
        int top;
        int boxY = top = MenuView.getRowY(0) + 4;
        int boxHeight = 286 - top;
        MenuView.fillTiles(graphics, 15, boxY, 210, boxHeight, true);
        graphics.setColor(5570560);
        graphics.drawRect(15, boxY, 210, boxHeight);
        graphics.drawRect(16, boxY + 1, 208, boxHeight - 2);
        // Tracks, cups and class-3 cars draw the picture directly; class 1 and 2 cars use the
        // scanline effect.
        if (unlockBanner != null && unlockClassImage == null) {
            graphics.drawImage(unlockBanner, (240 - unlockBanner.getWidth()) / 2, top + 8, 20);
            graphics.drawImage(unlockImage, (240 - unlockImage.getWidth()) / 2, top + (286 - top) * 9 / 24 - unlockImage.getHeight() / 2 + 8, 20);
        } else if (unlockClassImage != null) {
            graphics.drawImage(unlockClassImage, 225 - unlockClassImage.getWidth() - 2, boxY + 2, 20);
            graphics.drawImage(unlockBanner, (240 - unlockBanner.getWidth()) / 2, top + 8, 20);
            int attempts = 2;

            // Starts two more scanlines sliding in; once none are left the screen can be dismissed.
            while (attempts-- > 0) {
                int start;
                int target;
                // The search begins one row past a random row and wraps; the random row itself is
                // never picked and only marks where the search stops.
                for (target = ((start = PngCodec.nextRandom() % scanlineOffsets.length) + 1) % scanlineOffsets.length; scanlineOffsets[target] >= 0 && start != target; target++, target %= scanlineOffsets.length) {
                }

                if (start != target) {
                    scanlineOffsets[target] = 240;
                    continue;
                }

                unlockDelay = 0;
                unlockView.setRightFooter(ResourceManager.getString(391));
            }

            int frameStart = 240 * unlockImage.getHeight();
            int row = scanlineOffsets.length;

            while (row-- > 0) {
                if (scanlineOffsets[row] > 0) {
                    // Halving takes an offset from 240 to 0 in nine frames: 240, 120, 60, 30, 15,
                    // 7, 3, 1, 0. Each frame copies the source row into the frame rows, shifted
                    // right by the centring margin plus the offset; e.g. a 160-px image with
                    // offset 120 starts at x 160 and copies 80 pixels.
                    scanlineOffsets[row] /= 2;
                    int rowX = (240 - unlockImage.getWidth()) / 2 + scanlineOffsets[row];
                    int rowStart = row * 240;
                    if (rowX < 240) {
                        System.arraycopy(pixelBuffer, rowStart, pixelBuffer, frameStart + rowStart + rowX, 240 - rowX);
                    }
                }
            }

            drawRGB(graphics, pixelBuffer, frameStart, 240, 0, top + (286 - top) / 3 - unlockImage.getHeight() / 2 + 32, 240, unlockImage.getHeight());
        } else {
            graphics.drawImage(unlockBanner, (240 - unlockBanner.getWidth()) / 2, top + 8, 20);
            graphics.drawImage(unlockImage, (240 - unlockImage.getWidth()) / 2, top + (286 - top) / 3 - unlockImage.getHeight() / 2, 20);
        }

        int textY = top + (286 - top) * 3 / 4 - messageLines.size() * (BitmapFont.titleFont.size + 8) / 2 + 16;

        for (int line = 0; line < messageLines.size(); line++) {
            String text = (String) messageLines.elementAt(line);
            BitmapFont.titleFont.drawStringAnchored(text, 120, textY, graphics, 17);
            textY += BitmapFont.titleFont.size + 8;
        }

        if (Session.playerRank == 1) {
            MenuView.drawCelebration(graphics);
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            // While unlockDelay is set, the first pressed key only reveals the footer.
            if (unlockDelay > 0 && (key & 0x100) > 0) {
                unlockDelay = 0;
                unlockView.setRightFooter(ResourceManager.getString(391));
                continue;
            }

            if (key != 262 && key != 388 || unlockDelay != 0) {
                continue;
            }

            // Confirm shows the next unlock, then any achievements, then the results.
            pendingUnlocks.removeElementAt(0);
            if (pendingUnlocks.size() == 0) {
                unlockImage = null;
                scanlineOffsets = null;
                messageLines.removeAllElements();
                unlockView = null;
                if (pendingAchievements.size() > 0) {
                    try {
                        ResourceManager.flush();
                        ResourceManager.request(196809, 3);
                        ResourceManager.flush();
                    } catch (Exception e) {
                    }

                    (achievementsView = new MenuView(ResourceManager.getString(403), 0)).setRightFooter(ResourceManager.getString(391));
                    prepareAchievement();
                    setState(19);
                    return;
                }

                buildResults();
                setState(14);
                return;
            }

            prepareUnlock();
            Cleanup.playSound(8, false);
            keyEvents.removeAllElements();
        }
    }

    /**
     * Wraps the first pending achievement's text to 120 px for drawRewardScreen.
     */
    private static void prepareAchievement() {
        int[] achievement = (int[]) pendingAchievements.firstElement();
        String text = ResourceManager.getString(achievement[1]);
        messageLines.removeAllElements();
        MenuView.wrapLines(text, messageLines, 120, BitmapFont.titleFont);
    }

    /**
     * Shows the first pending achievement's medal and text. Confirm removes it and shows the next
     * one, or, when none are left, frees the medal images and opens the results.
     */
    private static void drawRewardScreen(Graphics graphics) {
        achievementsView.paint(graphics);
        int top;
        int boxY = top = MenuView.getRowY(0) + 4;
        int boxHeight = 286 - top;
        MenuView.fillTiles(graphics, 15, boxY, 210, boxHeight, true);
        graphics.setColor(5570560);
        graphics.drawRect(15, boxY, 210, boxHeight);
        graphics.drawRect(16, boxY + 1, 208, boxHeight - 2);
        int[] achievement = (int[]) pendingAchievements.firstElement();
        Image medal = ResourceManager.getImage(achievement[0]);
        graphics.drawImage(medal, (240 - medal.getWidth()) / 2, top + (286 - top) / 4, 20);
        int textY = top + (286 - top) * 7 / 12;

        for (int line = 0; line < messageLines.size(); line++) {
            String text = (String) messageLines.elementAt(line);
            BitmapFont.titleFont.drawStringAnchored(text, 120, textY, graphics, 17);
            textY += BitmapFont.titleFont.size + 4;
        }

        if (Session.playerRank == 1) {
            MenuView.drawCelebration(graphics);
        }

        while (keyEvents.size() > 0) {
            int key = (Integer) keyEvents.firstElement();
            keyEvents.removeElementAt(0);
            if (key != 262 && key != 388) {
                continue;
            }

            pendingAchievements.removeElementAt(0);
            if (pendingAchievements.size() == 0) {
                try {
                    ResourceManager.release(196809, 3);
                    ResourceManager.flush();
                } catch (Exception e) {
                }

                messageLines.removeAllElements();
                achievementsView = null;
                buildResults();
                setState(14);
            } else {
                prepareAchievement();
            }

            Cleanup.playSound(8, false);
            keyEvents.removeAllElements();
        }
    }

    /**
     * Rewards a cup win on a track not yet won in order (position >= progress). It queues the
     * track and car unlocks for that position, clears their locks and counts them, with
     * achievements at 7 tracks and 18 cars. Winning the cup's last track opens the next cup, gives
     * it the winning car and queues a cup unlock. Example: cup 2 {2, 1} at progress 1, winning
     * track 1 unlocks track 1 and cars 6-8, raises progress to 2 and opens cup 3.
     */
    private static void awardCupProgress() {
        for (int index = 0; index < cupTracks[selectedCup].length; index++) {
            if (cupTracks[selectedCup][index] == selectedTrack && cupProgress[selectedCup] <= index) {
                for (int unlock = 0; unlock < cupTrackUnlocks[selectedCup][index].length; unlock++) {
                    int track = cupTrackUnlocks[selectedCup][index][unlock];
                    pendingUnlocks.addElement(new int[]{1, track});
                    lockedTracks[track] = false;
                    ++stats[6];
                    if (stats[6] == 7) {
                        pendingAchievements.addElement(new int[]{201, 368});
                    }
                }

                for (int unlock = 0; unlock < cupCarUnlocks[selectedCup][index].length; unlock++) {
                    int car = cupCarUnlocks[selectedCup][index][unlock];
                    pendingUnlocks.addElement(new int[]{0, car});
                    lockedCars[car] = false;
                    ++stats[5];
                    if (stats[5] == 18) {
                        pendingAchievements.addElement(new int[]{201, 367});
                    }
                }

                ++cupProgress[selectedCup];
                if (cupProgress[selectedCup] >= cupTracks[selectedCup].length && unlockedCups < cupTracks.length) {
                    // unlockedCups can reach the cup count after the last cup, so the car slot
                    // index is clamped to the last cup.
                    int nextCup = ++unlockedCups < cupTracks.length ? unlockedCups : cupTracks.length - 1;
                    cupCars[nextCup] = selectedCar;
                    pendingUnlocks.addElement(new int[]{2, unlockedCups});
                }
            }
        }
    }

    /**
     * Maps a raw key code to the event base: a KEY_CODES match first, else the game action through
     * GAME_ACTIONS, else 0. getGameAction can throw for a code the device does not know, which
     * leaves action 0. Example: code 53 gives 15, so a press queues 271.
     */
    private int mapKey(int keyCode) {
        for (int index = KEY_CODES.length - 2; index >= 0; index -= 2) {
            if (KEY_CODES[index] == keyCode) {
                return KEY_CODES[index + 1];
            }
        }

        int action = 0;

        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        for (int index = GAME_ACTIONS.length - 2; index >= 0; index -= 2) {
            if (GAME_ACTIONS[index] == action) {
                return GAME_ACTIONS[index + 1];
            }
        }

        return 0;
    }

    /**
     * Gives 128 to 132 for the LEFT, RIGHT, UP, DOWN and FIRE game actions and 0 otherwise; the
     * result is queued as a second event next to mapKey's.
     */
    private int mapDirection(int keyCode) {
        int action = 0;

        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        for (int index = DIRECTION_ACTIONS.length - 2; index >= 0; index -= 2) {
            if (DIRECTION_ACTIONS[index] == action) {
                return DIRECTION_ACTIONS[index + 1];
            }
        }

        return 0;
    }

    /**
     * Ignores code -10. With cheats enabled it tracks progress through the cheat sequences; a
     * completed code toggles its flag only in the race (code 0) or the main menu (codes 1 and 2),
     * and cheat 1 outside trial mode opens every track and car. It then queues the pressed event,
     * the direction event (except for mapped value 10), and a 0x800 double-press event when the
     * same code repeats within 500 ms.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        if (cheatsEnabled) {
            boolean matched = false;
            int code = 0;

            while (code < 3) {
                // A key that matches no code at the current position ends the loop without a
                // match, and progress is reset below.
                if (CHEAT_CODES[code][cheatProgress] != keyCode) {
                    code++;
                    continue;
                }

                if (++cheatProgress == CHEAT_CODES[code].length) {
                    cheatProgress = 0;
                    if (code == 0 && state == 2 || code != 0 && state == 5) {
                        cheats[code] = !cheats[code];
                        if (cheats[1] && !trialMode) {
                            int track = lockedTracks.length;

                            while (--track >= 0) {
                                lockedTracks[track] = false;
                            }

                            lockedTracks[0] = false;
                            int car = lockedCars.length;

                            while (--car >= 0) {
                                lockedCars[car] = false;
                            }
                        }
                    }
                }

                matched = true;
                break;
            }

            if (!matched) {
                cheatProgress = 0;
            }
        }

        int action = mapKey(keyCode);
        keyEvents.addElement(new Integer(action | 0x100));
        int direction;
        if ((direction = mapDirection(keyCode)) != 0 && action != 10) {
            keyEvents.addElement(new Integer(direction | 0x100));
        }

        long now = System.currentTimeMillis();
        if (lastKey == keyCode && now - lastKeyTime < 500L) {
            // The double-press event carries the direction, or is just 0x800 (2048) for keys
            // without one.
            keyEvents.addElement(new Integer(direction | 0x800));
        }

        lastKeyTime = now;
        lastKey = keyCode;
    }

    /**
     * Queues released events the same way keyPressed queues pressed ones, without cheat or
     * double-press handling.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        int action = mapKey(keyCode);
        keyEvents.addElement(new Integer(action | 0x200));
        int direction;
        if ((direction = mapDirection(keyCode)) != 0 && action != 10) {
            keyEvents.addElement(new Integer(direction | 0x200));
        }
    }

    /**
     * Queues repeated events (0x400), e.g. 1154 and 1155 while up or down is held.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        int action = mapKey(keyCode);
        keyEvents.addElement(new Integer(action | 0x400));
        int direction;
        if ((direction = mapDirection(keyCode)) != 0 && action != 10) {
            keyEvents.addElement(new Integer(direction | 0x400));
        }
    }

    /**
     * Leaves through App.exit, passing the URL on.
     */
    public static void openUrl(String url) {
        App.exit(url);
    }

    public static Display getDisplay() {
        return Display.getDisplay(App.instance);
    }

    /** drawRGB with alpha blending: MicroEmulator 2.0.4's drawRGB writes the pixels without blending them. */
    public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height) {
        // Nothing is drawn for an empty area; createRGBImage rejects zero sizes.
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = rgb;
        // createRGBImage needs tightly packed rows, so a source with an offset or a stride wider
        // than the width is copied row by row first, e.g. the cup gradient drawn 160 wide from its
        // 162-wide rows.
        if (offset != 0 || scan != width) {
            pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scan, pixels, row * width, width);
            }
        }
        // true keeps the alpha channel, and anchor 20 is TOP | LEFT.
        g.drawImage(Image.createRGBImage(pixels, width, height, true), x, y, 20);
    }

    public static String getProperty(String key) {
        return App.instance.getAppProperty(key);
    }

    /**
     * Code of the current language; languageIndex has to be set (not -1).
     */
    public final String currentLangName() {
        return (String) languageCodes.elementAt(languageIndex);
    }

    /**
     * Receives a ranking request result; it is stored only while the connecting screen (state 31)
     * is showing and dropped otherwise.
     */
    public static void setPendingAction(int result) {
        switch (state) {
            case 31:
                networkResult = result;
                break;
            default:
                break;
        }
    }

    public static void exitApp() {
        App.exit(null);
    }

    /**
     * Restores defaults: no best times, zero statistics except 3 cars and 1 track counted as
     * unlocked, no cups or cup progress, every track but 0 and every car but 0-2 locked, all
     * choices back to index 0, and each car's colour taken from Car.carTable column 7.
     */
    private static void resetProgress() {
        int track = bestTimes.length;

        while (--track >= 0) {
            bestTimes[track][0] = -1;
        }

        int stat = 7;

        while (--stat >= 0) {
            stats[stat] = 0;
        }

        stats[5] = 3;
        stats[6] = 1;
        unlockedCups = 0;
        int cup = cupProgress.length;

        while (--cup >= 0) {
            cupProgress[cup] = 0;
        }

        int lockedTrack = lockedTracks.length;

        while (--lockedTrack >= 0) {
            lockedTracks[lockedTrack] = true;
        }

        lockedTracks[0] = false;
        int lockedCar = lockedCars.length;

        while (--lockedCar >= 0) {
            lockedCars[lockedCar] = true;
        }

        lockedCars[1] = false;
        lockedCars[2] = false;
        lockedCars[0] = false;
        int cupCar = cupCars.length;

        while (--cupCar >= 0) {
            cupCars[cupCar] = 0;
        }

        cupTrack = 0;
        quickCar = 0;
        quickTrack = 0;
        selectedCar = 0;
        selectedTrack = 0;
        selectedCup = 0;
        int color = Session.chosenColors.length;

        while (--color >= 0) {
            carColors[color] = Session.chosenColors[color] = Car.carTable[color][7];
        }
    }

    /**
     * Reads record 1 of store "parameters" in exactly the order saveProgress writes it, with
     * Cleanup's own state in the middle. Any failure, including a missing record on first run or a
     * record shorter than the layout, closes the store and falls back to defaults with
     * languageIndex -1, which sends startup to the language menu. The arrays have to be allocated
     * first.
     */
    private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The loops count down to match the writer; changing the order on one side but not the
            // other scrambles the fields.
            int track = bestTimes.length;

            while (--track >= 0) {
                int field = bestTimes[track].length;

                while (--field >= 0) {
                    bestTimes[track][field] = stream.readInt();
                }
            }

            for (int stat = 0; stat < 7; stat++) {
                stats[stat] = stream.readInt();
            }

            Cleanup.readState(stream);
            unlockedCups = stream.readInt();
            int cup = cupProgress.length;

            while (--cup >= 0) {
                cupProgress[cup] = stream.readInt();
            }

            int lockedTrack = lockedTracks.length;

            while (--lockedTrack >= 0) {
                lockedTracks[lockedTrack] = stream.readBoolean();
            }

            int lockedCar = lockedCars.length;

            while (--lockedCar >= 0) {
                lockedCars[lockedCar] = stream.readBoolean();
            }

            int color = Session.chosenColors.length;

            while (--color >= 0) {
                carColors[color] = Session.chosenColors[color] = stream.readInt();
            }

            languageIndex = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }

            resetProgress();
            Cleanup.resetState();
            languageIndex = -1;
        }
    }

    /**
     * Writes the layout loadProgress reads, adding the record on the first save (the first record
     * in a new store gets id 1) and overwriting record 1 after that. Failures are ignored, so
     * progress may simply not be stored.
     */
    private static void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            int track = bestTimes.length;

            while (--track >= 0) {
                int field = bestTimes[track].length;

                while (--field >= 0) {
                    stream.writeInt(bestTimes[track][field]);
                }
            }

            for (int stat = 0; stat < 7; stat++) {
                stream.writeInt(stats[stat]);
            }

            Cleanup.writeState(stream);
            stream.writeInt(unlockedCups);
            int cup = cupProgress.length;

            while (--cup >= 0) {
                stream.writeInt(cupProgress[cup]);
            }

            int lockedTrack = lockedTracks.length;

            while (--lockedTrack >= 0) {
                stream.writeBoolean(lockedTracks[lockedTrack]);
            }

            int lockedCar = lockedCars.length;

            while (--lockedCar >= 0) {
                stream.writeBoolean(lockedCars[lockedCar]);
            }

            // Colours are written from Session.chosenColors, the committed copy, not from
            // carColors.
            int color = Session.chosenColors.length;

            while (--color >= 0) {
                stream.writeInt(Session.chosenColors[color]);
            }

            stream.writeInt(languageIndex);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            stream.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Marks that the next paint has to resume the game.
     */
    protected final void showNotify() {
        shown = true;
        super.showNotify();
    }

    /**
     * Pauses sounds and, during a race, the player car before the canvas is hidden.
     */
    protected final void hideNotify() {
        pauseGame();
        if (state == 2 && Session.player != null) {
            Session.player.pause();
        }

        super.hideNotify();
    }

    /**
     * Runs once per hide: flags the player car during a race, tells Cleanup the app is hidden, and
     * queues event 4096 (0x1000).
     */
    public final void pauseGame() {
        if (paused) {
            return;
        }

        paused = true;
        if (state == 2) {
            Session.player.addFlags(640);
        }

        Cleanup.onHide();
        keyEvents.addElement(new Integer(4096));
    }

    /**
     * Acts only when this canvas is on screen and the game was paused. During a race, a player
     * state of 1 or 2 opens the pause menu. On other screens, except race loading, splash, pause,
     * restart and quit, the menu music is started again.
     */
    public final void resumeGame() {
        if (Display.getDisplay(App.instance).getCurrent() != this) {
            return;
        }

        if (!paused) {
            return;
        }

        paused = false;
        Cleanup.onShow();
        if (state == 2) {
            if (Session.player.getState() == 1 || Session.player.getState() == 2) {
                Cleanup.releaseMemory();
                Cleanup.collectGarbage();
                Cleanup.trimBuffers();
                pauseMenu.selectId(0);
                setState(4);
            }
        } else if (state != 6 && state != 42 && state != 4 && state != 26 && state != 13) {
            Cleanup.playSound(13, true);
            Cleanup.restartSound(13, true);
        }
    }
}

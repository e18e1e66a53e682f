/*
 * Runs the whole game on one full-screen Nokia canvas. The run loop calls yieldFrame (repaint) and
 * updateLogic once every frameDelay, and calls updateFrame on a separate 120 ms animation tick.
 * screenState and its sub-step stateTimer form a state machine: staged loading, title, menus
 * operated by shooting at icons, scrolling level play, a scripted boss stage, game over, the
 * ending and a tutorial. setScreen and setupLayout switch states and choose which paint layers are
 * drawn. Pools of 40 enemies, 30 shots, 5 pickups and 25 effect sprites are reused through free
 * markers and counts that must match them. Three save slots are stored in record 0.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Current screen id; updateLogic and paint both branch on it. Ids 15 and above are menus; 13
	 * and 14 show the error page.
	 */
	public int screenState;
	/**
	 * Step counter within the current screen, not a time. setScreen and setupLayout reset it to 0
	 * and advanceStep raises it. Timed steps wait on the shared deadline instead.
	 */
	public int stateTimer;
	/**
	 * Pixels per logic tick that scrollBy moves the view upward. It is 1 normally and 2 or 4 with
	 * fastScroll, and the ending raises and lowers it step by step.
	 */
	public int scrollSpeed;
	/**
	 * Checkpoint reached in the current level, 0 to 2. It indexes rowBoundsA and rowBoundsB and
	 * picks the label paintLabel shows.
	 */
	public int subMode;
	public int frameDelay;
	public int extraCount;
	public int extraValue;
	/**
	 * Screen and step saved on each switch. The error page restores both, and several screens test
	 * prevScreen to tell where they came from.
	 */
	public int prevScreen;
	public int prevStateTimer;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Last pressed and released key codes. 666 means none; the reset methods set it and isKeyHeld
	 * tests for it.
	 */
	public int lastKey;
	public int lastKeyReleased;
	/**
	 * World y of the view's bottom and top edges; scrollPos stays scrollTarget minus screenHeight.
	 * World y falls as a level advances, so scrolling subtracts from both.
	 */
	public int scrollTarget;
	public int scrollPos;
	public int centerX;
	public int centerY;
	/**
	 * How far scrollTarget has got through the current level, 0 to 100. updatePercent sets it and
	 * paintHud draws it.
	 */
	public int progressPercent;
	/**
	 * Active pool entries counted from the end (playerCount) and from the start (enemyCount) of
	 * enemies. The update and paint walks stop after seeing that many active slots, so neither
	 * count may exceed the active slots on its side.
	 */
	public int playerCount;
	public int enemyCount;
	public int pulseTimer;
	public int barHeight;
	public int barWidth;
	/**
	 * Splash bar progress in sixths. It is 0 at load start, repaintProgress raises it, and 6 fills
	 * the bar.
	 */
	public int loadStep;
	public int pickupCount;
	/**
	 * Next spawn record and next drop record still to use. Both are consumed from the end of their
	 * arrays downward and reach -1 once exhausted.
	 */
	public int lastIndex;
	public int lastDropIndex;
	/**
	 * World y at which the next bonus window opens, or 0 when there is none; set from pattern-13
	 * spawn records.
	 */
	public int targetX;
	/**
	 * Per-paint increment for barSmoothed in paintHud, growing by one each paint up to 20.
	 */
	public int barGrowth;
	public int lastMusicId;
	public boolean showSprites;
	public boolean spareFlag;
	public boolean soundOn;
	public boolean hudOffset;
	public boolean firstLaunch;
	public boolean running;
	public boolean showTitle;
	public boolean blinkOn;
	public boolean paused;
	public static boolean midiSupported;
	public static boolean loaded;
	public static boolean loopStopped;
	public boolean hasError;
	private TextLayout errorText;
	private static String titleText;
	private Image textureImage;
	/**
	 * Raw bytes of the five level spawn lists, read in loading step 1 and parsed by loadLevel.
	 */
	private byte[][] levelData;
	/**
	 * Menu layout shared by setupItems, paintPlayers, findSlotX and findHitItem. startY and
	 * startYAlt are the y of the upper and lower rows; baseX with itemSpacingX places the upper
	 * row, baseXAlt with itemSpacingY the lower. itemCount counts the row that can be selected.
	 */
	public int startY;
	public int startYAlt;
	public int itemSpacingY;
	public int itemSpacingX;
	public int itemCount;
	/**
	 * Last of screens 15, 20, 21 or 22 shown. The options screen uses it to decide whether to
	 * return to the pause screen or to screen 15.
	 */
	public int menuScreen;
	public int halfIconWidth;
	public int baseX;
	public int baseXAlt;
	/**
	 * Five pickup slots; a type of -1 marks a free slot. The tutorial reuses the types as prompt
	 * flags, where any value other than -1 is still to be done.
	 */
	public byte[] pickupTypes;
	public byte[] pickupHalfWidths;
	public byte[] pickupHalfHeights;
	public short[] pickupX;
	public short[] pickupY;
	/**
	 * Boss stage tables filled by setupStage, all indexed by formation member. They hold each
	 * member's offset from the boss, gun offsets and the shot types the guns fire, the members
	 * immune while home (enemyAlive), the members now home (enemyDone), the idle bob direction
	 * (enemyData) and the per-tick drift used while the formation explodes (postAnimA, postAnimB).
	 */
	private short[] formationX;
	private short[] formationY;
	private short[] gunX;
	private short[] gunY;
	private boolean musicFlagA;
	private boolean musicFlagB;
	/**
	 * Set once per animation tick by updateFrame in screen 0 and consumed by moveEnemies, so the
	 * idle bob and the wobble follow the 120 ms tick rather than the logic rate.
	 */
	private boolean shotDirty;
	private boolean[] enemyAlive;
	public boolean bossDefeated;
	public boolean allEnemiesDone;
	public boolean[] enemyDone;
	public boolean[] enemyFlags;
	private byte[] enemyData;
	private byte[] gunShots;
	private byte[] postAnimA;
	private byte[] postAnimB;
	/**
	 * Signs flipped each animation tick: moveStep bobs idle members one pixel back and forth, and
	 * moveSign drives the four-pixel wobble.
	 */
	private int moveSign;
	private int moveStep;
	/**
	 * Position in, and row of, musicPatterns being revealed; paintMusicIcons draws the first
	 * patternIndex entries.
	 */
	private int patternIndex;
	private int patternId;
	private int previousMode;
	/**
	 * Last formation and last two random explosion targets. They start at 50, which is out of
	 * range, so the first pick is never rejected.
	 */
	private int lastFormation;
	public int bossHealth;
	public int bossIndex;
	public int lastBossMove;
	public int bossMoveCounter;
	public int bossMaxHealth;
	public byte[] enemyTypes;
	/**
	 * Rows are indexed by boss.formation. In enemyMoves, 0 or more is the attack path launched for
	 * that member, -1 means none and -2 marks a destroyed member. In enemyMovesAlt, 0 to 3 give
	 * the wobble direction.
	 */
	public byte[][] enemyMoves;
	public byte[][] enemyMovesAlt;
	private Enemies boss;
	public byte[] shotTypes;
	public byte[] shotDx;
	public byte[] shotDy;
	public short[] shotXs;
	public short[] shotYs;
	public boolean[] shotActive;
	/**
	 * Number of true entries in shotActive. Every shot walk stops after seeing this many, so
	 * adding and removing shots must keep the two in step.
	 */
	public int activeShotCount;
	public int gameMode;
	/**
	 * Per shot type 0 to 12: horizontal and vertical step per tick. For the aimed types 9 to 12,
	 * the horizontal entry is a speed instead. shotCullOffset is added to y before the off-top
	 * test.
	 */
	private byte[] shotDxTable;
	private byte[] shotDyTable;
	/**
	 * Per shot type, the points tested for hits relative to the shot's position.
	 */
	private byte[][] shotOffX;
	private byte[][] shotOffY;
	private byte[] shotCullOffset;
	public Image shotImage;
	public Image shotImageAlt;
	private Sprite shotAnim;
	private Sprite shotAnimAlt;
	/**
	 * Per save slot, three entries each: lives, continues, furthest level and health.
	 */
	public byte[] savedLives;
	public byte[] savedContinues;
	public byte[] levelReached;
	public byte[] savedHealth;
	public int selectedShip;
	public int controlMode;
	public int score;
	public int highScore;
	public int savedControlMode;
	public int shipIndex;
	public int lives;
	public int shipHealth;
	public int continues;
	public long gameStartTime;
	/**
	 * End time of the bonus window in milliseconds, or -1 while none is running.
	 */
	public long bonusDeadline;
	public long pulseTime;
	/**
	 * Spawn records of the loaded level, as parallel arrays filled by loadLevel.
	 */
	public byte[] spawnPatterns;
	public byte[] spawnTypes;
	public byte[] spawnParts;
	private short[] spawnY;
	private short[] spawnX;
	private short[] shotAux;
	/**
	 * Drop records: the item, the member part that carries it, and the spawn index it rides on.
	 */
	public byte[] dropItems;
	public byte[] dropParts;
	public byte[] spawnDelays;
	public short[] dropSpawns;
	public boolean cheatMode;
	public boolean fastScroll;
	public boolean allLevelsOpen;
	public boolean funnyFaces;
	/**
	 * Digit sequences matched against the tail of keyBuffer while screen 15 is shown.
	 */
	private final String cheatCodeOne = new String("20367");
	private final String cheatCodeTwo = new String("7302");
	private final String cheatCodeThree = new String("6620");
	private final String cheatCodeFour = new String("3077");
	private byte[] shuffledOrder;
	/**
	 * Rolling buffer of the last nine digits; handleDigit removes one character for each one it
	 * adds.
	 */
	private StringBuffer keyBuffer;
	private final int buttonCount;
	public Player2 controller;
	public Sprite[] effectSprites;
	public Enemies[] enemies;
	public static Player[] midiPlayers;
	public static Player currentPlayer = null;
	private String[] strings;
	private long elapsedTime;
	private long timeout;
	private long nextFrameTime;
	private long creationTime;
	public Image[] images;
	public Image[] spriteImages;
	public Image imageTitle;
	public Image imageFrame;
	public Image splashImage;
	public byte[] playerBitmaps;
	public byte[] playerRowBytes;
	private Font fontLarge;
	private Font fontSmall;
	private Font fontTitle;
	/**
	 * Counts 3, 2, 1, 0 once per animation tick. Pickups are hidden at phase 0, and the save
	 * marker at phases 0 and 1.
	 */
	public static int blinkPhase;
	private EverythingExplodes app;
	public static Random random;
	public static boolean isNokia3650;
	public Thread thread;
	/**
	 * Paint layers enabled for the current screen. setScreen and setupLayout set them through
	 * setDrawFlags, and the boss stage adjusts some of them.
	 */
	private boolean firstRun;
	private boolean drawBackground;
	private boolean drawGame;
	private boolean drawHud;
	private boolean drawOverlay;
	private boolean drawCheck;
	private boolean drawMenu;
	private boolean drawEffects;
	private boolean drawSelect;
	private boolean drawExtra;
	private boolean drawBar;
	private boolean drawMap;
	private boolean drawShip;
	private boolean drawFooter;
	/**
	 * Two reveal sequences for the boss stage display. A -1 entry is a gap; every other entry
	 * indexes Enemies.digitImages.
	 */
	private static final byte[][] musicPatterns = { { 0, 1, 2, -1, 3, 4, -1, 5, 0, 1, -1, 2, 2, 3, -1, 4, 5 }, { 5, 4, -1, 3, 2, 1, -1, 0, 0 } };
	/**
	 * Filled by buildTileImages. rowEnds holds the world y where each terrain section ends and
	 * rowLimits that y plus screenHeight. rowBoundsA holds two checkpoint lines per level, and
	 * rowBoundsB the point each resume scroll stops, 55 px past the section start or past each
	 * checkpoint.
	 */
	public short[] rowEnds;
	public short[][] rowBoundsA;
	public short[][] rowBoundsB;
	public short[] rowLimits;
	/**
	 * Index in tileMap of the top visible row's rightmost cell, and the same index for the level
	 * start. tileWindowY is that row's world y.
	 */
	private int scrollLow;
	private int scrollLowAlt;
	private int tileWindowY;
	private int tileWindowBase;
	private int barSmoothed;
	private int tileSize;
	/**
	 * Map of 11 cells per row, lowest row first. -1 is empty, values above 999 name a pre-rendered
	 * strip (value minus 1000), and any other value is a texture tile index.
	 */
	private short[] tileMap;
	/**
	 * Sky colour per level, indexed by shipIndex.
	 */
	private int[] bgColors;
	public Image[] tileImages;
	/**
	 * CRC table for the PNG chunk CRC, built lazily on first use.
	 */
	private static long[] crcTable = new long[256];
	private static boolean crcReady = false;

	/**
	 * Animation tick length in ms for updateFrame, independent of frameDelay.
	 */
	private static final int FRAME_STEP = 120;

	static {
		// Audio setup runs once when the class loads, before any screen exists, so midiSupported
		// is known when playMusic is first called.
		initAudio();
	}

	/**
	 * Builds all pools and tables, reads progress and text, then enters screen 2 so that the first
	 * loop ticks run the staged loading. The screen size arrives later through init.
	 */
	public GameScreen(int frameDelay, EverythingExplodes app) {
		buttonCount = 4;
		elapsedTime = 0L;
		thread = null;
		firstRun = true;
		tileSize = 16;

		// The flag selects the alternative icon set the tutorial paints.
		if (System.getProperty("microedition.platform").startsWith("Nokia3650")) {
			isNokia3650 = true;
		}

		loopStopped = true;
		this.app = app;
		resetTimers();
		controller = new Player2(this);
		random = new Random();
		errorText = null;
		cheatMode = false;
		fastScroll = false;
		allLevelsOpen = false;
		// Seeded with nine characters, so deleteCharAt(0) always has a character to drop and the
		// buffer stays nine long. Typing 2, 0, 3, 6, 7 leaves the tail "20367".
		keyBuffer = new StringBuffer(new String("a_sampler"));

		effectSprites = new Sprite[25];

		// All 25 sprites exist up front; spawnEffect replaces one that is no longer visible.
		for (int i = effectSprites.length - 1; i >= 0; i--) {
			effectSprites[i] = new Sprite();
		}

		pickupX = new short[5];
		pickupY = new short[5];
		pickupTypes = new byte[5];

		for (int i = 0; i != pickupTypes.length; i++) {
			pickupTypes[i] = -1;
		}

		// The 40 slots are shared by level enemies and the boss formation, which always occupies
		// the first slots.
		enemies = new Enemies[40];

		for (int i = 0; i != enemies.length; i++) {
			enemies[i] = new Enemies();
		}

		scrollSpeed = 1;
		this.frameDelay = frameDelay;
		showSprites = false;
		spareFlag = false;
		extraCount = 0;
		extraValue = 0;
		loadStep = -1;
		pickupCount = 0;
		timeout = -1L;
		blinkOn = false;
		creationTime = System.currentTimeMillis();
		lastMusicId = -1;
		startY = 28;
		startYAlt = startY + 27;
		firstLaunch = false;
		paused = false;
		hasError = false;

		// Progress is read before any screen runs, so the menus see the saved slots and settings.
		loadProgress();

		barSmoothed = 0;
		bgColors = new int[] { 0x204020, 0x402818, 0x183048, 0x401010, 0x100828 };

		fontLarge = new Font("/morpheme_alien_colour_16x16.font");
		fontSmall = new Font("/morpheme_alien_colour_8x8.font");
		fontTitle = new Font("/Morpheme_12x12_White.font");

		blinkPhase = 3;

		shotTypes = new byte[30];
		shotDx = new byte[shotTypes.length];
		shotDy = new byte[shotTypes.length];
		shotXs = new short[shotTypes.length];
		shotYs = new short[shotTypes.length];
		shotActive = new boolean[shotTypes.length];

		for (int i = 0; i != shotActive.length; i++) {
			shotActive[i] = false;
		}

		activeShotCount = 0;

		// Examples: type 2 moves 0 px sideways and 18 px up each tick. Types 5 to 8 are culled
		// once 18 px above the top, so a tall shot leaves the screen fully before it is dropped.
		shotDxTable = new byte[] { -2, -1, 0, 1, 2, -3, 0, 3, 0, 4, 5, 4, 6 };
		shotDyTable = new byte[] { -18, -18, -18, -18, -18, -16, -16, -16, -15, -1, -1, -1, -1 };
		shotCullOffset = new byte[] { 12, 12, 12, 12, 12, 18, 18, 18, 18, 1, 1, 1, 1 };

		// Types 0 to 4 test three points 12 px along a line, types 5 to 8 three points 8 px apart
		// down the shot, and the aimed types one point.
		shotOffX = new byte[13][];
		shotOffY = new byte[13][];

		shotOffX[0] = new byte[] { 1, 1, 0 };
		shotOffX[1] = new byte[] { 1, 0, 0 };
		shotOffX[2] = new byte[] { 0, 0, 0 };
		shotOffX[3] = new byte[] { -1, 0, 0 };
		shotOffX[4] = new byte[] { -1, -1, 0 };

		for (int i = 0; i < 5; i++) {
			shotOffY[i] = new byte[] { 12, 6, 0 };
		}

		shotOffX[5] = new byte[] { 0, 0, 0 };
		shotOffY[5] = new byte[] { 0, 8, 16 };
		shotOffX[6] = new byte[] { 0, 0, 0 };
		shotOffY[6] = new byte[] { 0, 8, 16 };
		shotOffX[7] = new byte[] { 0, 0, 0 };
		shotOffY[7] = new byte[] { 0, 8, 16 };
		shotOffX[8] = new byte[] { 0, 0, 0 };
		shotOffY[8] = new byte[] { 0, 8, 16 };

		for (int i = 9; i < 13; i++) {
			shotOffX[i] = new byte[] { 0 };
			shotOffY[i] = new byte[] { 0 };
		}

		// Shared animations for the aimed shots; paintShots draws every aimed shot with one of the
		// two.
		shotAnim = new Sprite(10, 0, 0, 3);
		shotAnimAlt = new Sprite(11, 0, 0, 3);

		screenState = -1;
		gameStartTime = -1L;
		bonusDeadline = -1L;
		pulseTime = 0L;
		pulseTimer = 0;
		imageTitle = null;
		splashImage = null;

		try {
			strings = ResourceReader.readStringsFrom("/gametext.dat");
		} catch (Exception e) {
		}

		screenState = 0;
		stateTimer = 0;

		// Screen 2 runs the loading steps in updateLogic.
		setScreen(2);
	}

	/**
	 * Only one thread is started; a second call while it runs does nothing. nextFrameTime is reset
	 * so the animation tick does not race to catch up after a pause.
	 */
	public void startThread() {
		if (thread == null) {
			nextFrameTime = System.currentTimeMillis();

			thread = new Thread(this);

			thread.start();
		}
	}

	/**
	 * The loop ends after its current pass; run sets loopStopped once it has exited.
	 */
	public void stopThread() {
		running = false;

		thread = null;
	}

	/**
	 * Each pass repaints, runs one logic tick, maybe one animation tick, then sleeps for the rest
	 * of frameDelay. With frameDelay 60 and 20 ms of work it sleeps 40 ms; with 50 ms of work the
	 * 10 ms left is under 14 and it does not sleep.
	 */
	public void run() {
		if (firstRun) {
			firstRun = false;
		}

		loopStopped = false;

		running = true;

		while (running) {
			long start = System.currentTimeMillis();
			yieldFrame();
			updateLogic();
			long elapsed = System.currentTimeMillis() - start;
			long sleepTime = frameDelay - elapsed;
			long now = System.currentTimeMillis();

			// fixed-rate animation tick, independent of the logic frame rate
			if (nextFrameTime < now) {
				// Moves on one step. If it is still behind, for example nextFrameTime 700 at now
				// 1000 gives 820, it jumps to now plus 120, so a stall yields one animation tick
				// rather than a burst.
				nextFrameTime += FRAME_STEP;

				if (nextFrameTime < now) {
					nextFrameTime = now + FRAME_STEP;
				}

				updateFrame();
			}

			if (sleepTime > 13L) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}

		loopStopped = true;
	}

	/**
	 * Screen size must come before painting and menu layout read it, and before the tile build
	 * computes rowLimits. A 176 by 208 screen gives centerX 88 and centerY 104.
	 */
	public void init(int width, int height, int scrollBottom) {
		screenWidth = width;
		screenHeight = height;
		centerX = width >> 1;
		centerY = height >> 1;
		setScrollLimit(scrollBottom);

		String[] texts = null;

		try {
			texts = ResourceReader.readStringsFrom("/texts.dat");
		} catch (Exception e) {
		}

		// The first text is laid out as the error page paint shows for screens 13 and 14.
		errorText = new TextLayout(texts[0], null, screenWidth, screenHeight, fontTitle);
		titleText = texts[1];
	}

	/**
	 * Both edges move together, keeping the view height fixed; positive amounts move the view up
	 * the level.
	 */
	public void scrollBy(int amount) {
		scrollPos -= amount;

		scrollTarget -= amount;
	}

	/**
	 * Places the view so its bottom is at the given world y; bottom 0 on a 208 px screen gives
	 * scrollPos -208.
	 */
	public void setScrollLimit(int bottom) {
		scrollTarget = bottom;

		scrollPos = scrollTarget - screenHeight;
	}

	/**
	 * Half sizes indexed by pickup type 0 to 5.
	 */
	public void loadTables() {
		System.gc();

		pickupHalfWidths = new byte[6];
		pickupHalfHeights = new byte[6];

		pickupHalfWidths[0] = 7;
		pickupHalfHeights[0] = 11;
		pickupHalfWidths[1] = 5;
		pickupHalfHeights[1] = 7;
		pickupHalfWidths[2] = 7;
		pickupHalfHeights[2] = 3;
		pickupHalfWidths[3] = 6;
		pickupHalfHeights[3] = 5;
		pickupHalfWidths[4] = 8;
		pickupHalfHeights[4] = 8;
		pickupHalfWidths[5] = 7;
		pickupHalfHeights[5] = 11;
	}

	/**
	 * Turns a digit key into the digit and rolls it into keyBuffer, then checks the tail against
	 * each cheat code. Codes found by the first three branches rebuild screen 15 with a tune. The
	 * fourth only sets funnyFaces and plays a tune.
	 */
	private void handleDigit(int key) {
		key -= KEY_NUM0;

		// Key codes below KEY_NUM0 are ignored.
		if (key < 0) {
			return;
		}

		keyBuffer.deleteCharAt(0);

		keyBuffer.append(key);

		String typed = keyBuffer.toString();
		boolean flag = false;

		if (typed.endsWith(cheatCodeOne)) {
			cheatMode = true;

			playMusic(2);

			flag = true;
		} else if (typed.endsWith(cheatCodeTwo)) {
			fastScroll = true;

			playMusic(3);

			flag = true;
		} else if (typed.endsWith(cheatCodeThree)) {
			allLevelsOpen = true;

			playMusic(1);

			flag = true;
		} else if (typed.endsWith(cheatCodeFour)) {
			funnyFaces = true;

			playMusic(1);
		}

		// Screen 15 has four items (indices 0 to 3), so a highlight on index 4 is pulled back to 3
		// before the menu is rebuilt.
		if (flag) {
			int index = controller.targetIndex;

			if (index == 4) {
				index--;
			}

			setupLayout(15, index);
		}
	}

	/**
	 * Any of these blocks saving and the new-level marker; funnyFaces is not counted.
	 */
	private boolean isCheatActive() {
		return cheatMode || fastScroll || allLevelsOpen;
	}

	/**
	 * Walks the remaining pattern-13 spawns from the nearest and sets targetX at the first one
	 * more than three quarters of centerX beyond the previous point. With centerX 88 the gap must
	 * exceed 66: bottom -500 and a spawn at -600 give targetX -556. A smaller gap moves the
	 * reference to that spawn and the walk continues.
	 */
	public void updateBoardTop(int bottom) {
		int last = bottom;

		for (int index = lastIndex; index > -1; index--) {
			if (spawnPatterns[index] == 13) {
				if (last - spawnY[index] > centerX * 3 >> 2) {
					targetX = spawnY[index] + (centerX >> 1);

					return;
				}

				last = spawnY[index];
			}
		}

		targetX = 0;
	}

	public void spawnWaves() {
		// The bonus window opens once the view top passes targetX and lasts 2.8 s; updateFrame
		// pulses it and then looks for the next target.
		if (bonusDeadline == -1L && targetX != 0 && targetX > scrollPos) {
			bonusDeadline = System.currentTimeMillis() + 2800L;

			pulseTimer = 0;
		}

		boolean carried = false;

		// Consumes every record whose y the view top has reached. Records are taken from the
		// highest index, so y must rise with index; the loop stops at the first record still above
		// the view.
		while (lastIndex > -1 && spawnY[lastIndex] >= scrollPos) {
			// Drop records are consumed from the end in step with the spawns, so the next drop
			// belongs to this spawn only when its spawn index matches.
			if (lastDropIndex > -1 && dropSpawns[lastDropIndex] == lastIndex) {
				carried = true;
			}

			int x = spawnX[lastIndex];

			// An x of 999 means a random column and 777 means the controller's current centre.
			if (x == 999) {
				x = randomInt(screenWidth);
			} else if (x == 777) {
				x = controller.centerX;
			}

			int first;
			int end;
			int step;

			// Ground types fill slots from 0 upward and all others from 39 downward, keeping the
			// two kinds at opposite ends of the pool where the count-based walks look for them.
			if (Enemies.isGround(spawnTypes[lastIndex])) {
				first = 0;
				end = enemies.length;
				step = 1;
			} else {
				first = enemies.length - 1;
				end = -1;
				step = -1;
			}

			// A part number spawns that single member. A part of -1 spawns one member for every
			// path the pattern defines.
			if (spawnParts[lastIndex] != -1) {
				for (int slot = first; slot != end; slot += step) {
					if (!enemies[slot].active) {
						// If every slot is busy the spawn is skipped; the record is still consumed
						// below.
						enemies[slot].spawn(spawnTypes[lastIndex], x, spawnPatterns[lastIndex], spawnParts[lastIndex]);

						enemies[slot].delay += spawnDelays[lastIndex];

						if (carried) {
							enemies[slot].dropItem = dropItems[lastDropIndex];

							lastDropIndex--;

							carried = false;
						}

						break;
					}
				}
			} else {
				byte pattern = spawnPatterns[lastIndex];
				int count = Enemies.patternPaths[pattern].length;

				for (int part = 0; part != count; part++) {
					int slot = first;

					while (slot != end) {
						if (enemies[slot].active) {
							slot += step;
							continue;
						}

						enemies[slot].spawn(spawnTypes[lastIndex], x, pattern, part);

						enemies[slot].delay += spawnDelays[lastIndex];

						// Patterns 2, 6, 7 and 8 add 2 health to each member and pattern 3 adds 1.
						if (pattern != 2 && pattern != 7 && pattern != 6 && pattern != 8) {
							if (pattern == 3) {
								enemies[slot].health++;
							}
						} else {
							enemies[slot].health += 2;
						}

						// In a group, the drop goes to the member whose part number the drop
						// record names.
						if (carried && dropParts[lastDropIndex] == part) {
							enemies[slot].dropItem = dropItems[lastDropIndex];

							lastDropIndex--;

							carried = false;
						}

						break;
					}
				}
			}

			lastIndex--;
		}
	}

	/**
	 * Parses one level. The format is a short count, then per record: byte type, byte pattern,
	 * byte part, short x, short y and byte delay. Then comes a byte drop count and per drop a
	 * short spawn index, a byte item and, only when that spawn's pattern is 8 or less, a byte
	 * part. An IOException sends the game to screen 17.
	 */
	public void loadLevel(int level) {
		try {
			System.gc();

			ByteArrayInputStream bis = new ByteArrayInputStream(levelData[level]);

			DataInputStream dis = new DataInputStream(bis);

			// Old arrays are released and collected before the new ones are allocated, so both
			// sets never need memory at once.
			spawnTypes = null;
			spawnPatterns = null;
			spawnParts = null;
			spawnX = null;
			spawnY = null;
			spawnDelays = null;

			System.gc();

			short count = dis.readShort();

			spawnTypes = new byte[count];
			spawnPatterns = new byte[count];
			spawnParts = new byte[count];
			spawnX = new short[count];
			spawnY = new short[count];
			spawnDelays = new byte[count];

			for (int i = 0; i != count; i++) {
				spawnTypes[i] = dis.readByte();
				spawnPatterns[i] = dis.readByte();
				spawnParts[i] = dis.readByte();
				spawnX[i] = dis.readShort();
				spawnY[i] = dis.readShort();
				spawnDelays[i] = dis.readByte();
			}

			lastIndex = count - 1;

			byte carriedCount = dis.readByte();

			dropItems = new byte[carriedCount];
			dropParts = new byte[carriedCount];
			dropSpawns = new short[carriedCount];

			lastDropIndex = carriedCount - 1;

			for (int i = 0; i != carriedCount; i++) {
				dropSpawns[i] = dis.readShort();

				dropItems[i] = dis.readByte();

				// The drop's spawn must already be read, since its pattern decides whether a part
				// byte follows.
				if (spawnPatterns[dropSpawns[i]] <= 8) {
					dropParts[i] = dis.readByte();
				} else {
					dropParts[i] = -1;
				}
			}

			// Clearing the pool with both counts set to zero keeps the count-based walks
			// consistent for the new level.
			for (int i = 0; i != enemies.length; i++) {
				enemies[i].active = false;
			}

			playerCount = 0;
			enemyCount = 0;
		} catch (IOException e) {
			System.out.println("error in loading");

			setScreen(17);
		}
	}

	/**
	 * Returns the x of item slot, using the lower row when one exists, or -1 when slot is outside
	 * 0 to itemCount minus 1. With baseX 30 and spacing 40, slot 2 gives 110.
	 */
	public int findSlotX(int slot) {
		int x = baseX;
		int spacing = itemSpacingX;

		if (playerRowBytes != null) {
			x = baseXAlt;
			spacing = itemSpacingY;
		}

		for (int i = 0; i != itemCount; i++) {
			if (i == slot) {
				return x;
			}

			x += spacing;
		}

		return -1;
	}

	public void clearShots() {
		for (int i = 0; i < shotTypes.length; i++) {
			shotActive[i] = false;
		}

		activeShotCount = 0;
	}

	/**
	 * Updates the enemies at the end of the pool first, then those at the start. Each walk runs
	 * until it has seen its count of active slots, and the counts are read once before the walk
	 * starts.
	 */
	public void updateLevelEnemies() {
		int done = 0;
		int count = playerCount;
		int slot = enemies.length - 1;

		while (done != count) {
			if (enemies[slot].active) {
				enemies[slot].update();

				done++;
			}

			slot--;
		}

		done = 0;
		count = enemyCount;
		slot = 0;

		while (done != count) {
			if (enemies[slot].active) {
				enemies[slot].update();

				done++;
			}

			slot++;
		}
	}

	/**
	 * Moves each pickup down 2 px per tick and frees it once below the screen. The walk stops as
	 * soon as every counted pickup has been seen.
	 */
	public void updatePickups() {
		if (this.pickupCount > 0) {
			int remaining = this.pickupCount;

			for (int i = pickupTypes.length - 1; i > -1; i--) {
				if (pickupTypes[i] != -1) {
					pickupY[i] += 2;

					remaining--;

					if (pickupY[i] > screenHeight) {
						pickupTypes[i] = -1;

						this.pickupCount--;
					}
				}

				if (remaining < 1) {
					return;
				}
			}
		}
	}

	/**
	 * Returns the slot used, searching from the last, or -1 when all 25 effects are visible; in
	 * that case the effect is not shown.
	 */
	public int spawnEffect(int type, int x, int y) {
		for (int i = effectSprites.length - 1; i >= 0; i--) {
			if (!effectSprites[i].visible) {
				effectSprites[i] = new Sprite(type, x, y);

				return i;
			}
		}

		return -1;
	}

	/**
	 * Fills the highest free slot. With all five slots in use the pickup is not dropped.
	 */
	public void dropPickup(int type, int x, int y) {
		for (int i = pickupTypes.length - 1; i > -1; i--) {
			if (pickupTypes[i] != -1) {
				continue;
			}

			pickupTypes[i] = (byte) type;
			pickupX[i] = (short) x;
			pickupY[i] = (short) y;

			pickupCount++;
			break;
		}
	}

	/**
	 * Runs on the 120 ms tick from run. It advances every animation and, in screen 1, pulses the
	 * bonus window. In screen 0 it reveals the next entry of the boss display pattern and sets
	 * shotDirty for moveEnemies.
	 */
	public void updateFrame() {
		blinkOn = !blinkOn;

		controller.refresh();

		shotAnim.advance();
		shotAnimAlt.advance();

		for (int i = effectSprites.length - 1; i >= 0; i--) {
			if (effectSprites[i].visible) {
				effectSprites[i].advance();
			}
		}

		if (screenState == 1) {
			Enemies.animateAll();

			if (bonusDeadline != -1L) {
				pulseTimer++;

				// pulseTimer cycles 0 to 4; paint shows the bonus frame while it is below 3, so
				// three ticks in five.
				if (pulseTimer > 4) {
					pulseTimer = 0;
				}

				if (bonusDeadline < System.currentTimeMillis()) {
					bonusDeadline = -1L;

					// When the window ends, the search for the next target starts from the current
					// view top.
					updateBoardTop(scrollPos);
				}
			}
		} else if (screenState == 0) {
			if (stateTimer != 0) {
				Enemies.animateAll();
			}

			if (gameMode == 3 || gameMode == 5) {
				musicFlagA = !musicFlagA;
				musicFlagB = !musicFlagB;

				// A -1 entry, or running past the end, hides flag A for that tick. Reaching the
				// end holds patternIndex at the last entry, which moveEnemies waits for.
				patternIndex++;

				if (patternIndex >= musicPatterns[patternId].length) {
					patternIndex--;

					musicFlagA = false;
				} else if (musicPatterns[patternId][patternIndex] == -1) {
					musicFlagA = false;
				}
			} else if (gameMode == 4 || gameMode == 6) {
				musicFlagB = !musicFlagB;
			}

			shotDirty = true;
		}

		tickBlinkPhase();
	}

	/**
	 * 666 is the "no key" marker both key fields use.
	 */
	public void resetTimers() {
		resetTimerA();

		resetTimerB();
	}

	public void resetTimerA() {
		lastKey = 666;
	}

	public void resetTimerB() {
		lastKeyReleased = 666;
	}

	public boolean isKeyHeld() {
		return lastKey != 666;
	}

	/**
	 * Called on the UI thread. It only records the key and tells the controller; updateLogic acts
	 * on lastKey on its next tick. Digits typed on screen 15 also feed the cheat buffer.
	 */
	public void keyPressed(int key) {
		lastKey = key;

		controller.onKeyDown(key);

		if (screenState == 15) {
			handleDigit(key);
		}
	}

	public void keyReleased(int key) {
		lastKeyReleased = key;

		controller.onKeyUp(key);
	}

	/**
	 * Switches to error screen 13 after a failed save, keeping the screen and step so the key
	 * handling can return to them. paused stops repeat entries and also makes loadProgress and
	 * saveProgress return at once.
	 */
	private void showSaveError() {
		hasError = false;

		if (paused) {
			return;
		}

		paused = true;
		prevScreen = screenState;
		prevStateTimer = stateTimer;
		screenState = 13;
		stateTimer = 0;
	}

	/**
	 * Applies the default layers, then hides or adds layers per screen: the boss stage draws the
	 * formation instead of level enemies, the tutorial hides most of the HUD, resume screens add
	 * the label, and the ending hides the HUD. Game over from the boss stage keeps the formation.
	 */
	public void setScreen(int screen) {
		prevScreen = screenState;
		screenState = screen;
		prevStateTimer = stateTimer;
		stateTimer = 0;
		showTitle = false;

		setDrawFlags(true, true, true, true, false, false, true, false, true,
				true, true, true, false);

		if (screenState == 0) {
			drawMenu = true;
			drawGame = false;
		} else if (screenState == 11) {
			drawHud = false;
			drawShip = false;
			drawExtra = false;
			drawGame = false;
		} else if (screenState == 6 || screenState == 8) {
			drawSelect = true;

			// Arriving at a level not played before hides health and lives; paint shows the save
			// marker in the same case.
			if (screenState == 8 && prevScreen == 5
					&& shipIndex >= levelReached[selectedShip]) {
				drawHud = false;
				drawShip = false;
			}
		} else if (screenState == 7) {
			drawHud = false;
			drawShip = false;
			drawGame = false;
		}

		if (screenState == 10 && prevScreen == 0) {
			drawGame = false;
			drawMenu = true;
		}
	}

	public void advanceStep() {
		stateTimer++;
	}

	/**
	 * Menus are worked by shooting. The first active shot above the icon row that lies within 10
	 * px of an item's x selects it, and the shot is removed. With x0 40 and spacing 50, a shot at
	 * x 95 hits item 1 at 90, since 95 lies between 80 and 100. Returns -1 when nothing is hit.
	 */
	public int findHitItem() {
		int x0 = baseX;
		int limitY = startY;
		int spacing = itemSpacingX;

		if (playerRowBytes != null) {
			limitY = startYAlt;
			spacing = itemSpacingY;
			x0 = baseXAlt;
		}

		int done = 0;
		int count = activeShotCount;
		int slot = shotTypes.length - 1;

		while (done != count) {
			if (shotActive[slot]) {
				done++;

				short shotX = shotXs[slot];

				if (shotYs[slot] < limitY) {
					int x = x0;

					for (int item = 0; item != itemCount; item++) {
						if (shotX > x - 10 && shotX < x + 10) {
							activeShotCount--;

							shotActive[slot] = false;

							return item;
						}

						x += spacing;
					}
				}
			}

			slot--;
		}

		return -1;
	}

	public void paintEffects(Graphics g) {
		for (int i = effectSprites.length - 1; i >= 0; i--) {
			if (effectSprites[i].visible) {
				effectSprites[i].paint(g);
			}
		}
	}

	/**
	 * On step 0 the formation is not yet set up, so nothing is drawn.
	 */
	public void paintBossEnemies(Graphics g) {
		if (stateTimer == 0) {
			return;
		}

		for (int i = 0; i != enemyTypes.length; i++) {
			enemies[i].paint(g);
		}
	}

	/**
	 * Draws the start-of-pool enemies first, so the end-of-pool ones are painted over them.
	 */
	public void paintLevelEnemies(Graphics g) {
		int done = 0;
		int count = enemyCount;
		int slot = 0;

		while (done != count) {
			if (enemies[slot].active) {
				enemies[slot].paint(g);

				done++;
			}

			slot++;
		}

		done = 0;
		count = playerCount;
		slot = enemies.length - 1;

		while (done != count) {
			if (enemies[slot].active) {
				enemies[slot].paint(g);

				done++;
			}

			slot--;
		}
	}

	/**
	 * Returns true when health reaches 0, clamped there. A negative amount heals, capped at 100:
	 * 90 minus -30 gives 100. Health 10 minus 15 gives 0 and true.
	 */
	public boolean damageShip(int amount) {
		shipHealth -= amount;

		if (shipHealth <= 0) {
			shipHealth = 0;

			return true;
		}

		if (shipHealth > 100) {
			shipHealth = 100;
		}

		return false;
	}

	/**
	 * Copies a save slot into the live values.
	 */
	public void selectShip(int ship) {
		selectedShip = ship;
		shipIndex = levelReached[selectedShip];
		lives = savedLives[selectedShip];
		continues = savedContinues[selectedShip];
		shipHealth = savedHealth[selectedShip];
	}

	/**
	 * Fresh slot: level 0, 3 lives, 2 continues, full health.
	 */
	public void resetShip(int ship) {
		levelReached[ship] = 0;
		savedLives[ship] = 3;
		savedContinues[ship] = 2;
		savedHealth[ship] = 100;
	}

	/**
	 * Reads record 0, or builds defaults and writes them when there is no record. The record holds
	 * three bytes each of levels, lives, continues and health, then an int high score, two
	 * booleans and a control byte: 19 bytes in the order saveProgress writes. A short record stops
	 * at the failing read, leaving the later fields as they were.
	 */
	public void loadProgress() {
		if (paused) {
			return;
		}

		byte[] data = null;

		try {
			data = SoundManager.readRecord(0);
		} catch (Exception e) {
		}

		levelReached = new byte[3];
		savedLives = new byte[3];
		savedContinues = new byte[3];
		savedHealth = new byte[3];

		if (data == null) {
			firstLaunch = true;

			for (int i = 0; i != levelReached.length; i++) {
				resetShip(i);
			}

			selectedShip = 0;
			shipIndex = levelReached[selectedShip];
			lives = savedLives[selectedShip];
			continues = savedContinues[selectedShip];
			score = 0;
			shipHealth = savedHealth[selectedShip];
			highScore = 0;
			soundOn = true;
			hudOffset = true;
			controlMode = 0;

			saveProgress(true);
		} else {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);

			DataInputStream dis = new DataInputStream(bis);

			try {
				for (int i = 0; i != levelReached.length; i++) {
					levelReached[i] = dis.readByte();
				}

				for (int i = 0; i != savedLives.length; i++) {
					savedLives[i] = dis.readByte();
				}

				for (int i = 0; i != savedContinues.length; i++) {
					savedContinues[i] = dis.readByte();
				}

				for (int i = 0; i != savedHealth.length; i++) {
					savedHealth[i] = dis.readByte();
				}

				highScore = dis.readInt();
				selectedShip = 0;
				shipIndex = levelReached[selectedShip];
				lives = savedLives[selectedShip];
				continues = savedContinues[selectedShip];
				score = 0;
				shipHealth = savedHealth[selectedShip];
				soundOn = dis.readBoolean();
				hudOffset = dis.readBoolean();
				controlMode = dis.readByte();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes all slots and settings to record 0 in the order loadProgress reads. With flag set,
	 * the live ship values are first copied into the selected slot. Nothing is saved while paused
	 * or while a cheat is active. A failure sets hasError, which updateLogic turns into the error
	 * screen on its next tick.
	 */
	public void saveProgress(boolean flag) {
		if (paused) {
			return;
		}

		if (isCheatActive()) {
			return;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(bos);

		try {
			if (flag) {
				levelReached[selectedShip] = (byte) shipIndex;
				savedLives[selectedShip] = (byte) lives;
				savedContinues[selectedShip] = (byte) continues;
				savedHealth[selectedShip] = (byte) shipHealth;
			}

			for (int i = 0; i != levelReached.length; i++) {
				dos.writeByte(levelReached[i]);
			}

			for (int i = 0; i != savedLives.length; i++) {
				dos.writeByte(savedLives[i]);
			}

			for (int i = 0; i != savedContinues.length; i++) {
				dos.writeByte(savedContinues[i]);
			}

			for (int i = 0; i != savedHealth.length; i++) {
				dos.writeByte(savedHealth[i]);
			}

			dos.writeInt(highScore);

			dos.writeBoolean(soundOn);

			dos.writeBoolean(hudOffset);

			dos.writeByte((byte) controlMode);

			SoundManager.writeRecord(0, bos.toByteArray());
		} catch (Exception e) {
			hasError = true;

			e.printStackTrace();
		} finally {
			try {
				dos.close();
			} catch (Exception e) {
			}

			try {
				bos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Menus move the ship and its shots without testing enemies.
	 */
	public void updateControllerKeys() {
		controller.update();

		updateShots(false);
	}

	/**
	 * Saves only when the score beats the stored best, without touching slot progress.
	 */
	private void updateHighScore(int score) {
		if (score > highScore) {
			highScore = score;

			saveProgress(false);
		}
	}

	/**
	 * Pads to five digits: 42 gives "00042", 1234 gives "01234", and 12345 or more is returned as
	 * is.
	 */
	public String formatScore(int value) {
		if (value > 9999) {
			return new StringBuffer().append("").append(value).toString();
		}

		if (value > 999) {
			return new StringBuffer().append("0").append(value).toString();
		}

		if (value > 99) {
			return new StringBuffer().append("00").append(value).toString();
		}

		if (value > 9) {
			return new StringBuffer().append("000").append(value).toString();
		}

		return new StringBuffer().append("0000").append(value).toString();
	}

	/**
	 * Prepares a level and enters resume screen 8. Boss and spawn arrays are dropped first so
	 * memory is free for the new level. The tutorial (screen 11) loads no spawn list. Without
	 * keepState the map window, scroll, ship position and slot values are reset. With keepState,
	 * used when moving on from a finished level, scrolling simply continues. A failure goes to
	 * screen 15.
	 */
	public void startLevel(int level, boolean keepState) {
		try {
			shipIndex = level;
			subMode = 0;
			formationX = null;
			formationY = null;
			gunX = null;
			gunY = null;
			enemyDone = null;
			enemyFlags = null;
			enemyData = null;
			gunShots = null;
			postAnimA = null;
			postAnimB = null;
			enemyTypes = null;
			enemyMoves = null;
			enemyMovesAlt = null;
			spawnPatterns = null;
			spawnTypes = null;
			spawnParts = null;
			spawnY = null;
			spawnX = null;
			shotAux = null;
			dropItems = null;
			dropParts = null;
			spawnDelays = null;
			dropSpawns = null;

			System.gc();

			if (screenState != 11) {
				loadLevel(shipIndex);
			}

			System.gc();

			if (!keepState) {
				setupTiles(shipIndex);

				short bottom;

				if (shipIndex != 0) {
					// Level n starts where section n minus 1 ends; level 0 starts at world y 0.
					bottom = rowEnds[shipIndex - 1];
				} else {
					bottom = 0;
				}

				setScrollLimit(bottom);

				controller.centerOnScreen();

				controller.setMode(3);

				int level2 = shipIndex;

				// selectShip also loads the slot's furthest level into shipIndex, so the chosen
				// level is put back after it.
				selectShip(selectedShip);

				shipIndex = level2;
				pickupCount = 0;
				activeShotCount = 0;

				clearShots();

				if (cheatMode) {
					shipHealth = 100;
				}
			}

			updatePercent();

			targetX = 0;

			if (screenState != 11) {
				// The first bonus target is the nearest pattern-13 spawn, without the gap test
				// updateBoardTop applies later.
				for (int index = lastIndex; index > -1; index--) {
					if (spawnPatterns[index] == 13) {
						targetX = spawnY[index] + (centerX >> 1);

						break;
					}
				}
			}

			bossDefeated = false;

			// gameMode 9 marks that no boss sequence is running; the pause screen tests it to
			// return to scrolling play.
			gameMode = 9;

			if (cheatMode) {
				lives = 3;
			}

			setScreen(8);
		} catch (Exception e) {
			System.out.println("error in loading");

			setScreen(15);
		}
	}

	/**
	 * Lives may reach 0 and play goes on; only going below 0 ends the run, in game over when no
	 * continues remain and otherwise in continue screen 21.
	 */
	public void loseLife() {
		if (cheatMode) {
			return;
		}

		lives--;

		if (lives < 0) {
			if (continues == 0) {
				setScreen(10);
			} else {
				setupLayout(21, 0);
			}
		}
	}

	/**
	 * For level 0 with rowEnds[0] at -1536, a scrollTarget of -768 gives 50. Later levels measure
	 * from the previous section end: both differences are negative, so the ratio comes out
	 * positive.
	 */
	public void updatePercent() {
		if (shipIndex == 0) {
			progressPercent = scrollTarget * 100 / rowEnds[0];
		} else {
			progressPercent = rowEnds[shipIndex] - rowEnds[shipIndex - 1];
			progressPercent = (scrollTarget - rowEnds[shipIndex - 1]) * 100
					/ progressPercent;
		}
	}

	/**
	 * Reads a resource as a byte row count, then for each row a short flag count followed by the
	 * packed bytes. A row of 10 flags takes 2 bytes, using all of the first and the two top bits
	 * of the second. On a read failure the partly filled grid, or null, is returned.
	 */
	public static boolean[][] readBooleanGrid(String fileName) {
		String s = new String();

		System.gc();

		InputStream is = s.getClass().getResourceAsStream(
				new StringBuffer().append("/").append(fileName).toString());

		DataInputStream dis = new DataInputStream(is);

		boolean grid[][] = null;

		try {
			System.gc();

			grid = new boolean[dis.readByte()][];

			for (int i = 0; i != grid.length; i++) {
				grid[i] = new boolean[dis.readShort()];

				int pos = 0;

				// eight flags are packed per byte, most significant bit first
				while (pos < grid[i].length) {
					byte packed = dis.readByte();

					for (int bit = 0; bit < 8 && pos < grid[i].length; pos++, bit++) {
						if ((packed & 1 << 7 - bit) == 0) {
							grid[i][pos] = false;
						} else {
							grid[i][pos] = true;
						}
					}
				}
			}

			is.close();

			is = null;
			dis = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		System.gc();
		return grid;
	}

	/**
	 * Screen 8 names the current level. Other screens show text 5 at checkpoint 1 and text 6
	 * otherwise.
	 */
	private void paintLabel(Graphics g, boolean flag) {
		g.setColor(0, 0, 0);

		int index = shipIndex;

		if (!flag) {
			if (subMode == 1) {
				index = 5;
			} else {
				index = 6;
			}
		}

		paintText(g, 26, strings[index]);
	}

	public void fillScreen(Graphics g, int red, int green, int blue) {
		g.setColor(red, green, blue);

		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Menus without the level background use full-screen image 27 as a backdrop. Screen 24 shows
	 * only the message, without shots or icons.
	 */
	public void paintScene(Graphics g) {
		if (!drawBackground) {
			g.drawImage(images[27], 0, 0, 20);
		}

		if (screenState == 24) {
			return;
		}

		paintShots(g);

		paintPlayers(g);
	}

	/**
	 * Clears a black band behind centred text whose bottom sits at y (anchor HCENTER|BOTTOM).
	 */
	private void paintText(Graphics g, int y, String s) {
		g.setColor(0, 0, 0);

		g.fillRect(0, y - (fontLarge.height + 4), screenWidth,
				fontLarge.height + 8);

		fontLarge.drawString(g, s, centerX, y, 33);
	}

	/**
	 * Frame 22 marks the highlighted item and frame 0 the others; the icon sits 4 px higher.
	 */
	private void paintIcon(Graphics g, int icon, int x, int y, boolean flag) {
		if (flag) {
			g.drawImage(images[22], x, y, 33);
		} else {
			g.drawImage(images[0], x, y, 33);
		}

		g.drawImage(images[icon], x, y - 4, 33);
	}

	/**
	 * Draws the upper icon row (kept from the last menu that set one) unless the screen shows only
	 * the lower row. When a lower row exists, each upper icon gets overlay 16 and the highlight
	 * moves to the lower row. The lower row greys out locked levels (screen 18) or empty slots
	 * (screen 23), and marks icons 9 and 10 with overlay 14 while their setting is off.
	 */
	private void paintPlayers(Graphics g) {
		int x = baseX;

		if (screenState != 17 && screenState != 18 && screenState != 23) {
			for (int i = 0; i != playerBitmaps.length; i++) {
				paintIcon(g, playerBitmaps[i], x, startY,
						playerRowBytes == null && controller.getTargetIndex() == i);

				if (playerRowBytes != null) {
					g.drawImage(images[16], x, startY - 1, 33);
				}

				x += itemSpacingX;
			}
		}

		if (playerRowBytes != null) {
			int rowX = baseXAlt;

			for (int i = 0; i != playerRowBytes.length; i++) {
				byte icon = playerRowBytes[i];

				if (controller.getTargetIndex() == i) {
					g.drawImage(images[22], rowX, startYAlt, 33);
				} else {
					g.drawImage(images[0], rowX, startYAlt, 33);
				}

				// Icons 4 to 8 sit 2 px lower than the others.
				if (icon >= 4 && icon <= 8) {
					g.drawImage(images[icon], rowX, startYAlt - 2, 33);
				} else {
					g.drawImage(images[icon], rowX, startYAlt - 4, 33);
				}

				if (screenState == 18) {
					if (i > levelReached[selectedShip] && i != 5) {
						g.drawImage(images[16], rowX, startYAlt - 1, 33);
					}
				} else if (screenState == 23 && i < 3 && levelReached[i] == 0) {
					g.drawImage(images[16], rowX, startYAlt - 1, 33);
				}

				boolean flag = false;

				if (icon == 9) {
					if (!hudOffset) {
						flag = true;
					}
				} else if (icon == 10 && !soundOn) {
					flag = true;
				}

				if (flag) {
					g.drawImage(images[14], rowX, startYAlt, 33);
				}

				rowX += itemSpacingY;
			}
		}
	}

	/**
	 * Sets all thirteen layer flags at once, in the order the fields are declared.
	 */
	private void setDrawFlags(boolean background, boolean game, boolean hud,
			boolean overlay, boolean check, boolean menu,
			boolean effects, boolean select, boolean extra,
			boolean bar, boolean map, boolean ship,
			boolean footer) {
		drawBackground = background;
		drawGame = game;
		drawHud = hud;
		drawOverlay = overlay;
		drawCheck = check;
		drawMenu = menu;
		drawEffects = effects;
		drawSelect = select;
		drawExtra = extra;
		drawBar = bar;
		drawMap = map;
		drawShip = ship;
		drawFooter = footer;
	}

	/**
	 * Draws the current screen in fixed layer order: tiles, level enemies, menu backdrop and
	 * icons, pickups, formation, shots, effects, health bar, score, lives, ship, label, progress
	 * column, then screen-specific text. Screens 13 and 14 skip all of this and draw the error
	 * page.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);

		if (screenState != 13 && screenState != 14) {
			if (screenState == 2) {
				if (splashImage != null) {
					g.drawImage(splashImage, 0, 0, 20);

					int barLength = 154;

					g.setColor(15790837);

					g.fillRect(9, 133, 158, 10);

					g.setColor(1061739);

					g.fillRect(11, 135, barLength, 6);

					// With loadStep 3 the filled part is 154 times 3 over 6, which is 77 px.
					int filled = barLength * loadStep / 6;

					g.setColor(16753153);

					g.fillRect(11, 135, filled, 6);
				}

				return;
			}

			if (screenState == 12) {
				if (imageTitle != null) {
					g.drawImage(imageTitle, 0, 0, 20);
				}

				return;
			}

			if (drawBackground) {
				paintTileRows(g);
			}

			if (drawGame) {
				paintLevelEnemies(g);
			}

			// Menu screens draw their icons except on pause step 1, while the ship slides back to
			// its place.
			if (screenState >= 15 && (screenState != 20 || stateTimer != 1)) {
				paintScene(g);
			}

			if (drawMap && screenState == 0) {
				paintPickups(g);
			}

			if (drawMenu) {
				paintBossEnemies(g);
			}

			if (drawEffects) {
				paintShots(g);
			}

			boolean showScore = true;

			if (screenState == 1 && bonusDeadline != -1L) {
				if (pulseTimer < 3) {
					g.drawImage(imageFrame, 20, screenHeight - 5, 33);
				}

				showScore = false;
			}

			if (drawBar) {
				paintEffects(g);
			}

			if (drawMap && screenState != 0) {
				paintPickups(g);
			}

			if (drawHud) {
				paintHealthBar(g, screenWidth - (barWidth + 5), screenHeight
						- (barHeight + 5));
			}

			if (showScore && drawExtra) {
				paintCounter(g, showTitle ? highScore : score);
			}

			if (drawShip) {
				paintLives(g);
			}

			if (drawOverlay) {
				controller.paint(g);
			}

			if (drawSelect) {
				paintLabel(g, screenState == 8);
			}

			if (drawFooter) {
				paintHud(g, screenWidth - 6, 6, 24, true);
			}

			if (screenState == 0) {
				if (gameMode >= 3 && gameMode <= 6) {
					// The pattern band appears only while the boss stage is in one of its display
					// modes, 3 to 6.
					drawCheck = true;
				} else {
					drawCheck = false;
				}

				// Boss health bar while the boss can be hit. Width is 45 times health over max
				// with at least 1 px; green and blue shrink with health, so the bar turns red. At
				// 150 of 315, width is 21 and green is 103.
				if (gameMode < 2) {
					int width = 45 * bossHealth / bossMaxHealth;

					if (width < 1) {
						width = 1;
					}

					g.setColor(0);

					g.drawRect(screenWidth - 51, 4, 47, 8);

					int red = 255;
					int green = 217 * bossHealth / bossMaxHealth;

					if (green > 255) {
						green = 255;
					} else if (green < 0) {
						green = 0;
					}

					int blue = 17 * bossHealth / bossMaxHealth;

					if (blue > 255) {
						blue = 255;
					} else if (blue < 0) {
						blue = 0;
					}

					g.setColor(red, green, blue);

					g.fillRect(screenWidth - 49, 6, width, 5);
				}
			}

			if (drawCheck) {
				paintMusicIcons(g);
			}

			int textIndex = -1;

			if (screenState == 7) {
				if (!isCheatActive()) {
					// The ending draws two images in world coordinates through translate, so they
					// scroll with the terrain past the last level.
					if (rowEnds[shipIndex + 1] + screenHeight > scrollPos) {
						g.translate(0, -scrollPos);

						g.drawImage(Sprite.images[41], 101, rowEnds[shipIndex + 1]
								+ controller.centerY, 3);

						g.drawImage(Sprite.images[41], 112, rowEnds[shipIndex + 1]
								+ controller.centerY + 27, 3);

						g.translate(0, scrollPos);
					}

					if (stateTimer == 6) {
						textIndex = 14;
					}
				}
			} else if (screenState == 11) {
				// Tutorial prompts are keyed to the odd steps that wait for input. Each icon stays
				// while its pickupTypes entry is still not -1.
				if (stateTimer == 1) {
					textIndex = 16;
				} else if (stateTimer == 3) {
					textIndex = 17;
				} else if (stateTimer == 5) {
					if (!isNokia3650) {
						if (pickupTypes[0] != -1) {
							paintIcon(g, 28, centerX, 30, false);
						}

						if (pickupTypes[1] != -1) {
							paintIcon(g, 30, 18, centerY + 13, false);
						}

						if (pickupTypes[2] != -1) {
							paintIcon(g, 31, screenWidth - 18, centerY + 13, false);
						}

						if (pickupTypes[3] != -1) {
							paintIcon(g, 29, centerX, screenHeight - 8, false);
						}
					} else {
						if (pickupTypes[0] != -1) {
							paintIcon(g, 38, centerX, 30, false);
						}

						if (pickupTypes[1] != -1) {
							paintIcon(g, 40, 18, centerY + 13, false);
						}

						if (pickupTypes[2] != -1) {
							paintIcon(g, 41, screenWidth - 18, centerY + 13, false);
						}

						if (pickupTypes[3] != -1) {
							paintIcon(g, 39, centerX, screenHeight - 8, false);
						}
					}
				} else if (stateTimer == 7) {
					textIndex = 18;
				} else if (stateTimer == 9) {
					paintIcon(g, 11, 19, 33, false);
				} else if (stateTimer == 11) {
					paintIcon(g, 12, 19, 33, false);

					if (pickupTypes[0] != -1) {
						paintIcon(g, 20, 18, centerY + 13, false);
					}

					if (pickupTypes[1] != -1) {
						paintIcon(g, 21, screenWidth - 18, centerY + 13, false);
					}
				} else if (stateTimer == 13) {
					paintIcon(g, 13, 19, 33, false);

					if (pickupTypes[0] != -1) {
						paintIcon(g, 33, screenWidth - 19, 33, false);
					}

					if (pickupTypes[1] != -1) {
						paintIcon(g, 34, screenWidth - 19, 66, false);
					}

					if (pickupTypes[2] != -1) {
						paintIcon(g, 35, screenWidth - 19, 99, false);
					}
				} else if (stateTimer == 15) {
					textIndex = 16;

					paintText(g, 46, strings[7]);
				}
			} else if (screenState == 21) {
				textIndex = 9;
			} else if (screenState == 10) {
				textIndex = 8;
			}

			if (textIndex != -1) {
				paintText(g, 25, strings[textIndex]);
			}

			String s = null;

			if (screenState == 17) {
				s = strings[13];
			} else if (screenState == 23) {
				s = strings[20];
			} else if (screenState == 22) {
				if (prevScreen == 15) {
					s = new StringBuffer().append(strings[19]).append(" ").append(strings[11]).toString();

					fontLarge.drawString(g, formatScore(highScore), centerX, 46, 33);
				} else {
					s = new StringBuffer().append(strings[19]).append(" ").append(strings[12]).toString();

					fontLarge.drawString(g, formatScore(score), centerX, 46, 33);
				}
			} else if (screenState == 18) {
				// Level names are shown only for levels up to shipIndex, which selectShip set to
				// the slot's furthest level.
				if (controller.targetIndex < 5 && controller.targetIndex <= shipIndex) {
					s = strings[controller.targetIndex];
				}
			} else if (screenState == 24) {
				int letter;

				// The slot is shown as the letter A, B or C.
				if (selectedShip == 0) {
					letter = 65;
				} else if (selectedShip == 1) {
					letter = 66;
				} else {
					letter = 67;
				}

				s = new StringBuffer().append(strings[21]).append(" ").append((char) letter).append(" ").append(strings[22]).toString();
			}

			if (s != null) {
				fontLarge.drawString(g, s, centerX, 26, 33);
			}

			// After finishing a level not played before, the saved marker and its text are shown;
			// the image blinks with blinkPhase.
			if (screenState == 8 && !paused && !isCheatActive()
					&& prevScreen == 5 && shipIndex >= levelReached[selectedShip]) {
				if (blinkPhase > 1) {
					g.drawImage(images[23], screenWidth - 4, screenHeight - 25, 40);
				}

				fontLarge.drawString(g, strings[15], screenWidth - 3, screenHeight - 5, 40);
			}

			return;
		}

		fillScreen(g, 16, 51, 107);

		errorText.drawPage(g, 3, 3);

		fontTitle.drawString(g, strings[9], screenWidth - 4, screenHeight - 4, 40);
	}

	/**
	 * Centres the life icons 16 px apart: 3 lives with centerX 88 are drawn at 72, 88 and 104. The
	 * last one blinks while the controller is in state 3.
	 */
	private void paintLives(Graphics g) {
		if (this.lives < 0) {
			return;
		}

		int count = this.lives;

		int x = centerX;

		if (count > 1) {
			x -= 8 * (count - 1);
		}

		for (int i = 0; i != count; i++) {
			if (controller.state == 3 && i == count - 1) {
				if (blinkOn) {
					g.drawImage(images[24], x, screenHeight - 4, 33);
				}
			} else {
				g.drawImage(images[24], x, screenHeight - 4, 33);
			}

			x += 16;
		}
	}

	/**
	 * The bar image is clipped to the health fraction, so barWidth 40 at health 55 shows 22 px;
	 * the frame is drawn over it afterwards.
	 */
	private void paintHealthBar(Graphics g, int x, int y) {
		int width = barWidth * shipHealth / 100;

		if (width < 0) {
			width = 0;
		}

		g.clipRect(x, y, width, barHeight);

		g.drawImage(images[25], x, y, 20);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawImage(images[26], x - 2, y - 2, 20);
	}

	private void paintCounter(Graphics graphics, int value) {
		int x = 6;

		String s = formatScore(value);

		int height = fontSmall.height;

		graphics.setColor(0, 0, 0);

		graphics.fillRect(x - 2, screenHeight - 6 - (height + 2),
				fontSmall.stringWidth(s) + 4, height + 4);

		fontSmall.drawString(graphics, s, x, screenHeight - 6, 36);
	}

	private void paintMusicIcons(Graphics g) {
		int top;

		if (shipIndex == 0) {
			top = 80;
		} else if (shipIndex == 1) {
			top = 91;
		} else if (shipIndex == 2) {
			top = 94;
		} else if (shipIndex == 3) {
			top = 70;
		} else {
			top = 84;
		}

		g.setColor(0, 0, 0);

		g.fillRect(0, top, screenWidth, 16);

		g.fillRect(0, top + 48, screenWidth, 16);

		g.setColor(15539236);

		g.fillRect(0, top + 16, screenWidth, 32);

		if (funnyFaces) {
			g.drawImage(Enemies.funnyFaceImages[shuffledOrder[shipIndex]], 7, top + 16, 20);
		} else {
			g.drawImage(Enemies.faceImage, 7, top + 16, 20);

			if (musicFlagA) {
				g.drawImage(Enemies.iconFlagA, 18, top + 37, 20);
			}

			if (musicFlagB) {
				g.drawImage(Enemies.iconFlagB, 35, top + 36, 20);
			}
		}

		int x = 66;

		int y = top + 31;

		for (int i = 0; i != patternIndex; i++) {
			byte digit = musicPatterns[patternId][i];

			if (digit != -1) {
				g.drawImage(Enemies.digitImages[digit], x, y, 40);

				x += Enemies.digitImages[digit].getWidth();
			} else {
				x += 6;
			}

			if (x > screenWidth) {
				y += 11;

				x = 66;
			}
		}
	}

	/**
	 * Builds a menu screen: lays out its icons, puts the controller in menu state on itemIndex,
	 * clears shots and keys, switches screen and sets the menu layers. Screen 20 restores the
	 * pause slide target and progress bar. Screen 22 is skipped entirely while a cheat is active.
	 */
	private void setupLayout(int screenId, int itemIndex) {
		startY = 28;

		if (screenId == 15 || screenId == 22 || screenId == 20
				|| screenId == 21) {
			// Only these screens are remembered, so the options screen returns to pause screen 20
			// or to screen 15.
			menuScreen = screenId;
		}

		if (screenId == 15) {
			setupItems(screenWidth - 10, 8, new byte[] { 1, 2, 3, 15 }, null);

			controller.weapon = 3;
		} else if (screenId != 16) {
			if (screenId == 17) {
				setupItems(screenWidth - 26, 16, null, new byte[] { 17, 18, 19, 32, 36 });
			} else if (screenId == 23) {
				setupItems(screenWidth - 46, 23, null, new byte[] { 17, 18, 19, 32 });
			} else if (screenId == 18) {
				setupItems(screenWidth, 5, null, new byte[] { 4, 5, 6, 7, 8, 32 });
			} else if (screenId == 19) {
				if (menuScreen == 20) {
					setupItems(screenWidth - 45, 8, null, new byte[] { 10, (byte) (11 + controlMode), 32 });
				} else {
					setupItems(screenWidth - 61, 33, null, new byte[] { 10, (byte) (11 + controlMode), 32 });
				}
			} else if (screenId == 20) {
				if (screenState == 1 || screenState == 0) {
					controller.targetX = controller.left;

					controller.targetY = controller.top;

					barSmoothed = 0;

					barGrowth = 1;

					updatePercent();
				}

				controller.locked = false;

				showSprites = false;

				setupItems(screenWidth - 30, 0, new byte[] { 37, 2, 15 }, null);
			} else if (screenId == 21) {
				controller.locked = false;

				startY = 60;

				setupItems(142, 15, new byte[] { 1, 15 }, null);
			} else if (screenId == 22) {
				if (isCheatActive()) {
					return;
				}

				startY = 76;

				setupItems(142, 15, new byte[] { 32 }, null);
			}
		}

		controller.setState(2);

		controller.setTarget(itemIndex);

		// Entering pause from play saves the current weapon and forces weapon 3; resuming restores
		// it. Coming back from the options screen keeps the weapon already saved.
		if (screenId == 20 && screenState != 19 && screenId != 19) {
			controller.savedWeapon = controller.weapon;

			controller.weapon = 3;
		}

		clearShots();

		resetTimers();

		prevScreen = screenState;
		screenState = screenId;
		stateTimer = 0;
		showTitle = false;

		setDrawFlags(false, false, false, true, false, false, false,
				false, true, false, false, false, false);

		// Pause, continue and options-over-pause keep the level behind the icons. Other menus show
		// the title backdrop and the high score.
		if (screenState != 21 && screenState != 20
				&& (screenState != 19 || menuScreen != 20)) {
			showTitle = true;
		} else {
			drawBackground = true;
			drawShip = true;

			if (menuScreen != 20) {
				drawHud = true;
			}

			if (screenState != 21) {
				drawFooter = true;
			}
		}

		if (screenState == 22) {
			if (prevScreen == 15) {
				showTitle = true;
			} else {
				showTitle = false;
				drawExtra = false;
			}
		}
	}

	/**
	 * Spreads items across width starting at left. Upper row: spacing width over count plus one,
	 * plus 5, then shifted back 5 px per extra item; width 150 and 4 items give spacing 35 and
	 * baseX left plus 20. A lower-row call keeps the previous upper row on show, and itemCount
	 * follows whichever row was given.
	 */
	public void setupItems(int width, int left, byte[] items,
			byte[] rowItems) {
		if (rowItems != null) {
			itemCount = rowItems.length;

			itemSpacingY = width / (itemCount + 1) + 3;

			playerRowBytes = rowItems;

			baseXAlt = left + itemSpacingY - (itemCount - 1) * 3;
		} else {
			itemCount = items.length;
		}

		if (items != null) {
			playerRowBytes = null;

			itemSpacingX = width / (items.length + 1) + 5;

			playerBitmaps = items;

			baseX = left + itemSpacingX - (itemCount - 1) * 5;
		}
	}

	/**
	 * Forces an immediate repaint so the splash bar shows progress while loading blocks the loop.
	 */
	private void repaintProgress() {
		loadStep++;

		repaint();
		serviceRepaints();
	}

	/**
	 * Reads every image from one resource in a fixed order, so the reads must stay in the order
	 * the file was written. Some sprites and enemy frames are read as raw PNG bytes and built
	 * twice, once plain and once from a palette-tinted copy. An IOException stops reading without
	 * notice, and loaded is still set.
	 */
	public void loadAssets() {
		System.gc();

		try {
			ResourceReader reader = ResourceReader.open("/images.dat");

			splashImage = reader.readImage();

			yieldFrame();

			imageTitle = reader.readImage();

			images = new Image[42];

			for (int i = 0; i != images.length; i++) {
				// Together with the later calls, loadStep rises from 0 to 5 here; loading step 1
				// then sets it to 5 and its repaint takes it to 6, a full bar.
				if (i == images.length >> 1) {
					repaintProgress();
				}

				images[i] = reader.readImage();
			}

			halfIconWidth = images[0].getWidth() >> 1;

			shotImage = reader.readImage();

			shotImageAlt = reader.readImage();

			spriteImages = new Image[6];

			for (int i = 0; i != spriteImages.length; i++) {
				spriteImages[i] = reader.readImage();
			}

			repaintProgress();

			imageFrame = reader.readImage();

			barWidth = images[25].getWidth();

			barHeight = images[25].getHeight();

			System.gc();

			Sprite.images = new Image[62];

			Sprite.specialImages = new Image[12];

			for (int i = 0; i != 30; i++) {
				Sprite.images[i] = reader.readImage();
			}

			repaintProgress();

			for (int i = 30; i != 42; i++) {
				byte[] data = reader.readBytes();

				// The tint works in place, so a copy is tinted and the untouched bytes build the
				// plain image.
				byte[] tinted = new byte[data.length];

				for (int j = tinted.length - 1; j > -1; j--) {
					tinted[j] = data[j];
				}

				tintPalette(tinted, 16711680, 80);

				Sprite.specialImages[i - 30] = Image.createImage(tinted, 0,
						tinted.length);

				Sprite.images[i] = Image.createImage(data, 0, data.length);
			}

			for (int i = 42; i != Sprite.images.length; i++) {
				Sprite.images[i] = reader.readImage();
			}

			repaintProgress();

			Enemies.frames = new Image[11];

			Enemies.tintedFrames = new Image[11];

			for (int i = 0; i != Enemies.frames.length; i++) {
				byte[] data = reader.readBytes();

				byte[] tinted = new byte[data.length];

				for (int j = tinted.length - 1; j > -1; j--) {
					tinted[j] = data[j];
				}

				// Frames 7, 8 and 10 are darkened towards black; all others are lightened towards
				// white.
				if (i != 7 && i != 8 && i != 10) {
					tintPalette(tinted, 16777215, 150);
				} else {
					tintPalette(tinted, 0, 100);
				}

				System.gc();

				Enemies.frames[i] = Image.createImage(data, 0, data.length);

				Enemies.tintedFrames[i] = Image.createImage(tinted, 0,
						data.length);

				System.gc();
			}

			repaintProgress();

			System.gc();

			Enemies.funnyFaceImages = new Image[7];

			for (int i = 0; i != Enemies.funnyFaceImages.length; i++) {
				Enemies.funnyFaceImages[i] = reader.readImage();
			}

			Enemies.faceImage = reader.readImage();

			Enemies.iconFlagA = reader.readImage();

			Enemies.iconFlagB = reader.readImage();

			Enemies.digitImages = new Image[6];

			for (int i = 0; i != 6; i++) {
				Enemies.digitImages[i] = reader.readImage();
			}

			reader.close();
		} catch (IOException e) {
		}

		System.gc();

		loaded = true;

		advanceStep();
	}

	/**
	 * Pickups blink: hidden at blinkPhase 0, so shown three ticks in four. The walk stops after
	 * the counted pickups.
	 */
	private void paintPickups(Graphics g) {
		if (blinkPhase > 0 && this.pickupCount > 0) {
			int remaining = this.pickupCount;

			for (int i = pickupTypes.length - 1; i > -1; i--) {
				if (pickupTypes[i] > -1) {
					g.drawImage(spriteImages[pickupTypes[i]], pickupX[i], pickupY[i], 3);

					if (--remaining < 1) {
						return;
					}
				}
			}
		}
	}

	public void tickBlinkPhase() {
		blinkPhase--;

		if (blinkPhase < 0) {
			blinkPhase = 3;
		}
	}

	/**
	 * Steps each active shot once. A shot is dropped when it leaves the screen, when an aimed shot
	 * hits the controller, or, with flag set, when any other shot hits a level enemy. Enemies are
	 * searched at the end of the pool first, then at the start, and the first hit ends the search.
	 * Surviving shots then move by their step.
	 */
	public void updateShots(boolean flag) {
		int done = 0;
		int count = this.activeShotCount;
		int slot = shotTypes.length - 1;

		while (done != count) {
			if (shotActive[slot]) {
				boolean alive = true;
				byte type = shotTypes[slot];

				done++;

				short x = shotXs[slot];

				short y = shotYs[slot];

				if (y > screenHeight) {
					alive = false;
				}

				// y plus the cull offset below 0 means the whole shot is above the view.
				if (alive && y + shotCullOffset[type] < 0) {
					alive = false;
				}

				if (alive && isAimed(type) && (x < 0 || x > screenWidth)) {
					alive = false;
				}

				if (alive) {
					if (isAimed(type)) {
						// Aimed shots are tested only while the controller is not idle and the
						// shot is above the controller's bottom.
						if (!controller.isIdle() && y < controller.bottom) {
							for (int k = shotOffX[type].length - 1; k > -1; k--) {
								int px = x + shotOffX[type][k];

								int py = y + shotOffY[type][k];

								if (controller.containsPoint(px, py)) {
									controller.onShotHit(slot);

									alive = false;
								}
							}
						}
					} else if (flag) {
						int seen = 0;
						int total = this.playerCount;
						int index = enemies.length - 1;

						while (seen != total) {
							Enemies enemy = enemies[index];

							if (enemy.active) {
								seen++;

								// Only enemies whose top is above the controller's bottom, and
								// that lie below the shot, are tested.
								if (enemy.topY < controller.bottom && y < enemy.posY) {
									for (int k = shotOffX[type].length - 1; k > -1; k--) {
										if (enemy.contains(x + shotOffX[type][k], y + shotOffY[type][k])) {
											enemy.hit(x, y, shotTypes[slot]);

											alive = false;
											seen = total;

											break;
										}
									}
								}
							}

							index--;
						}

						if (alive) {
							seen = 0;
							total = this.enemyCount;
							index = 0;

							while (seen != total) {
								Enemies enemy = enemies[index];

								if (enemy.active) {
									seen++;

									if (enemy.topY < controller.bottom && y < enemy.posY) {
										for (int k = shotOffX[type].length - 1; k > -1; k--) {
											if (enemy.contains(x + shotOffX[type][k], y + shotOffY[type][k])) {
												enemy.hit(x, y, shotTypes[slot]);

												alive = false;
												seen = total;

												break;
											}
										}
									}
								}

								index++;
							}
						}
					}
				}

				if (alive) {
					shotXs[slot] += shotDx[slot];

					shotYs[slot] += shotDy[slot];
				} else {
					shotActive[slot] = false;

					this.activeShotCount--;
				}
			}

			slot--;
		}
	}

	/**
	 * Types 9 to 12 are the shots that travel towards the controller.
	 */
	private boolean isAimed(int type) {
		return type >= 9 && type <= 12;
	}

	/**
	 * Puts a shot in the highest free slot. Nothing is fired during game over or once the boss is
	 * beaten, and a full pool drops the shot.
	 */
	public void addShot(int type, int x, int y) {
		if (screenState == 10) {
			return;
		}

		if (screenState == 0 && gameMode == 7) {
			return;
		}

		for (int slot = shotTypes.length - 1; slot > -1; slot--) {
			if (!shotActive[slot]) {
				activeShotCount++;

				shotXs[slot] = (short) x;

				shotYs[slot] = (short) y;

				shotTypes[slot] = (byte) type;

				shotActive[slot] = true;

				if (!isAimed(type)) {
					shotDx[slot] = shotDxTable[type];

					shotDy[slot] = shotDyTable[type];
				} else {
					// aimed shots head towards the controller's centre
					int direction = Enemies.nearest(controller.centerX,
							controller.centerY, x, y);

					// The direction components times the speed are shifted right by 7 (divided by
					// 128, rounding down) and negated.
					shotDx[slot] = (byte) -(Enemies.dirX(direction)
							* shotDxTable[type] >> 7);

					shotDy[slot] = (byte) -(Enemies.dirY(direction)
							* shotDxTable[type] >> 7);
				}

				return;
			}
		}
	}

	/**
	 * Types 0 to 4 are yellow lines to their first offset point, 5 to 8 use shotImage, and aimed
	 * shots use one of two animations (9 and 11 share one).
	 */
	public void paintShots(Graphics g) {
		int done = 0;
		int count = this.activeShotCount;
		int slot = shotTypes.length - 1;

		while (done != count) {
			if (shotActive[slot]) {
				byte type = shotTypes[slot];

				done++;

				if (isAimed(type)) {
					if (type != 11 && type != 9) {
						shotAnimAlt.paintAt(g, shotXs[slot], shotYs[slot]);
					} else {
						shotAnim.paintAt(g, shotXs[slot], shotYs[slot]);
					}
				} else if (type <= 4) {
					g.setColor(255, 255, 0);

					g.drawLine(shotXs[slot], shotYs[slot], shotXs[slot]
							+ shotOffX[type][0], shotYs[slot]
							+ shotOffY[type][0]);
				} else if (type <= 8) {
					g.drawImage(shotImage, shotXs[slot], shotYs[slot], 17);
				}
			}

			slot--;
		}
	}

	public void quitGame() {
		app.destroyApp(true);

		app.notifyDestroyed();
	}

	/**
	 * One logic tick. The state blocks run in sequence, so a block that switches screen lets later
	 * blocks handle the new screen in the same call: screen 4 becomes 6 and runs its step 0 at
	 * once. Menus handle shot selections first, then error pages, then each game screen.
	 */
	public void updateLogic() {
		if (hasError) {
			showSaveError();

			return;
		}

		if (screenState >= 15) {
			int hitResult = -1;

			// In menus, step 0 is normal use, step 1 the slide back from pause, and step 2 a timed
			// message.
			if (stateTimer == 0) {
				hitResult = findHitItem();

				updateControllerKeys();

				// Screen 24 shows its message for 4 s, then returns to screen 15.
				if (screenState == 24) {
					setDeadline(4000);

					stateTimer = 2;

					controller.setPaused(true);
				}
			}

			// Once the ship is back at its place, gameMode 9 resumes scrolling play; otherwise the
			// boss stage resumes, with the ship locked in its scripted modes.
			if (stateTimer == 1 && screenState == 20 && controller.moveToTarget()) {
				if (gameMode == 9) {
					setScreen(1);

					showSprites = true;

					advanceStep();

					controller.setState(controller.previousState);
				} else {
					setScreen(0);

					controller.setState(controller.previousState);

					stateTimer = 1;

					if (gameMode >= 3 || gameMode == 2) {
						controller.locked = true;
					}
				}
			}

			if (stateTimer == 2 && deadlinePassed()) {
				controller.setPaused(false);

				setupLayout(15, 0);
			}

			if (hitResult != -1) {
				clearShots();

				resetTimerA();

				// Options: item 0 toggles sound, item 1 cycles the control mode 0, 1, 2, item 2
				// saves and goes back.
				if (screenState == 19) {
					if (hitResult == 0) {
						soundOn = !soundOn;

						if (!soundOn && !midiSupported) {
							SoundManager.stopSound();
						}
					} else if (hitResult == 1) {
						controlMode++;

						if (controlMode > 2) {
							controlMode = 0;
						}

						setupLayout(19, controller.targetIndex);
					} else if (hitResult == 2) {
						saveProgress(false);

						if (menuScreen == 20) {
							stateTimer = 1;

							setupLayout(20, 1);
						} else {
							setupLayout(15, 1);
						}
					}

					return;
				}

				// Pause: item 0 resumes by moving to step 1, item 1 opens options, item 2 quits to
				// screen 15. Quitting reloads the slot values, discarding the run, and records the
				// high score.
				if (screenState == 20) {
					if (hitResult == 0) {
						drawFooter = false;
						drawHud = true;
						drawGame = true;

						controller.weapon = controller.savedWeapon;

						advanceStep();
					} else if (hitResult == 1) {
						setupLayout(19, 1);
					} else if (hitResult == 2) {
						selectShip(selectedShip);

						setupLayout(15, 0);

						updateHighScore(score);

						controller.mode = -1;
					}

					return;
				}

				// Continue: item 1 gives up. Any other item spends a continue, refills lives and
				// gives the controller a 4 s grace state before play resumes where it was.
				if (screenState == 21) {
					if (hitResult == 1) {
						selectShip(selectedShip);

						setupLayout(15, 0);

						updateHighScore(score);
					} else {
						showSprites = true;

						continues--;
						lives = 3;

						controller.setState(1);

						controller.counter = 4;

						controller.stateUntil = System.currentTimeMillis() + 4000L;

						controller.centerOnScreen();

						if (prevScreen == 1) {
							setScreen(1);
						} else if (prevScreen == 0) {
							setScreen(0);

							if (gameMode >= 3 || gameMode == 2) {
								controller.locked = true;
							}
						}

						stateTimer = 1;
					}

					return;
				}

				// Screen 15: item 0 picks a slot (or, with allLevelsOpen, goes straight to level
				// select with slot 0 at level 4), 1 opens options, 2 starts the tutorial, 3 quits.
				if (screenState == 15) {
					if (hitResult == 0) {
						if (allLevelsOpen) {
							resetShip(0);

							levelReached[0] = 4;

							selectShip(0);

							setupLayout(18, 0);
						} else {
							setupLayout(17, 0);
						}
					}

					if (hitResult == 1) {
						setupLayout(19, 1);
					}

					if (hitResult == 2) {
						setScreen(11);
					}

					if (hitResult == 3) {
						quitGame();
					}
				} else {
					// Slot select: items 0 to 2 pick a slot and open level select at its furthest
					// level; 3 goes back and 4 opens the reset menu.
					if (screenState == 17) {
						if (hitResult < 3) {
							selectShip(hitResult);

							setupLayout(18, levelReached[selectedShip]);
						} else if (hitResult == 3) {
							setupLayout(15, 0);
						} else if (hitResult == 4) {
							setupLayout(23, 3);
						}

						return;
					}

					if (screenState == 18) {
						// Only levels up to the slot's furthest can be started; item 5 goes back.
						if (hitResult <= levelReached[selectedShip]) {
							shipIndex = hitResult;

							score = 0;

							startLevel(shipIndex, false);

							shuffledOrder = new byte[Enemies.funnyFaceImages.length];

							boolean[] used = new boolean[shuffledOrder.length];

							for (int i = 0; i != used.length; i++) {
								used[i] = false;
							}

							// Rejection sampling gives a random permutation of the face indices:
							// each draw repeats until it hits an unused index, so 7 faces fill 7
							// distinct entries.
							for (int i = 0; i != shuffledOrder.length; i++) {
								byte value;

								do {
									value = (byte) randomInt(shuffledOrder.length);
								} while (used[value]);

								shuffledOrder[i] = value;

								used[value] = true;
							}
						} else if (hitResult == 5) {
							if (allLevelsOpen) {
								setupLayout(15, 0);
							} else {
								setupLayout(17, selectedShip);
							}
						}

						return;
					}

					if (screenState == 23) {
						// Only slots with progress can be reset. A failed save returns to screen
						// 15 and shows the error page.
						if (hitResult < 3 && levelReached[hitResult] != 0) {
							selectedShip = hitResult;

							resetShip(selectedShip);

							selectShip(selectedShip);

							saveProgress(true);

							if (hasError) {
								setupLayout(15, 0);

								showSaveError();

								return;
							}

							screenState = 24;

							stateTimer = 0;
						} else if (hitResult == 3) {
							setupLayout(17, 3);
						}

						return;
					}
				}
			}
		}

		// The error page closes on key -7, -6 or -5. Page 13 returns to the saved screen and step;
		// page 14 quits.
		if (screenState == 13 && stateTimer == 0
				&& (lastKey == -7 || lastKey == -6 || lastKey == -5)) {
			resetTimerA();

			screenState = prevScreen;

			stateTimer = prevStateTimer;

			return;
		}

		if (screenState == 14 && stateTimer == 0
				&& (lastKey == -7 || lastKey == -6 || lastKey == -5)) {
			quitGame();

			return;
		}

		// Boss stage. Step 0 parks the view so its top is at the level end and builds the
		// formation. Step 1 runs the formation or, once gameMode is 9, awards (shipIndex plus 1)
		// times 1000 points (3000 on level 2), then scrolls on to the level end or starts the
		// ending on the last level.
		if (screenState == 0) {
			if (stateTimer == 0) {
				setScrollLimit(rowEnds[shipIndex] + screenHeight);

				controller.mode = -1;

				for (int i = 0; i != pickupTypes.length; i++) {
					pickupTypes[i] = -1;
				}

				pickupCount = 0;

				setupStage();

				advanceStep();
			}

			if (stateTimer == 1) {
				if (isKeyHeld() && (lastKey == -7 || lastKey == -6)) {
					setupLayout(20, 0);

					resetTimerA();

					return;
				}

				if (gameMode == 9) {
					enemyCount = 0;

					playerCount = 0;

					for (int i = 0; i != enemies.length; i++) {
						enemies[i].active = false;
					}

					controller.locked = false;

					bossDefeated = true;

					score += (shipIndex + 1) * 1000;

					if (shipIndex != 4) {
						setScreen(1);
					} else {
						setScreen(7);
					}
				} else {
					// The view scrolls only while the formation explodes.
					if (gameMode == 8 || gameMode == 11) {
						scrollBy(scrollSpeed);
					}

					moveEnemies();

					controller.update();

					updateShots(false);

					checkCollisions();
				}
			}
		}

		// Staged loading. Step 0 loads images and returns so the splash is painted. Steps 1 to 4
		// then run back to back in one call, each if seeing the step the previous one advanced to,
		// with their own repaints moving the bar. Step 5 waits out the 2.75 s deadline. Running
		// out of memory shows error page 14.
		if (screenState == 2) {
			try {
				if (stateTimer == 0) {
					loadStep = 0;

					setDeadline(2750);

					shipIndex = 0;
					subMode = 0;

					loadAssets();

					return;
				}

				if (stateTimer == 1) {
					System.gc();

					loadStep = 5;

					Enemies.resetAll();

					System.gc();

					ResourceReader reader = ResourceReader.open("/levels.dat");

					System.gc();

					levelData = new byte[5][];

					try {
						for (int i = 0; i != levelData.length; i++) {
							levelData[i] = reader.readBytes();
						}

						reader.close();
					} catch (Exception e) {
					}

					loadTileImage();

					System.gc();

					repaintProgress();

					advanceStep();
				}

				if (stateTimer == 2) {
					repaint();

					serviceRepaints();

					System.gc();

					buildTileImages();

					System.gc();

					advanceStep();
				}

				if (stateTimer == 3) {
					Enemies.loadData();

					System.gc();

					Enemies.layout = readBooleanGrid("data_enemy.cpd");

					System.gc();

					advanceStep();
				}

				if (stateTimer == 4) {
					Player2.loadData();

					System.gc();

					loadTables();

					System.gc();

					controller.setAnimation(19);

					System.gc();

					advanceStep();
				}
			} catch (OutOfMemoryError e) {
				System.gc();

				screenState = 14;

				stateTimer = 0;

				repaint();

				serviceRepaints();

				return;
			}

			if (stateTimer == 5) {
				if (deadlinePassed()) {
					setScreen(12);

					splashImage = null;

					return;
				}

				return;
			}
		}

		// Title: plays tune 0 for 5 s, then shows screen 15, or the tutorial on the first launch.
		if (screenState == 12) {
			if (stateTimer == 0) {
				repaint();

				serviceRepaints();

				System.gc();

				playMusic(0);

				setDeadline(5000);

				advanceStep();
			}

			if (stateTimer == 1 && deadlinePassed()) {
				imageTitle = null;

				System.gc();

				if (!firstLaunch) {
					setupLayout(15, 0);

					controller.setPosition(controller.targetX2, controller.targetY2);
				} else {
					setScreen(11);
				}
			}
		}

		// Scrolling play. Keys -7 or -6 open the pause screen. The end checks run in order:
		// reaching the boss, then the level end, then a checkpoint.
		if (screenState == 1) {
			if (stateTimer == 0) {
				showSprites = true;

				controller.setState(0);

				advanceStep();
			}

			if (stateTimer == 1) {
				if (lastKey == -7 || lastKey == -6) {
					setupLayout(20, 0);

					resetTimerA();

					return;
				}

				controller.update();

				updateShots(true);

				spawnWaves();

				updateLevelEnemies();

				updatePickups();

				if (showSprites) {
					scrollBy(scrollSpeed);
				}

				if (atBoss()) {
					setScreen(0);
				} else if (atLevelEnd()) {
					setScreen(5);
				} else if (atCheckpoint()) {
					setScreen(4);
				}
			}
		}

		// A checkpoint raises subMode and resumes through screen 6 in the same tick.
		if (screenState == 4) {
			subMode++;

			setScreen(6);
		}

		// Screens 6 and 8 scroll at 1 px (2 with fastScroll) until pastCheckpoint, then hand over
		// to play, which runs at 4 px with fastScroll.
		if (screenState == 6) {
			if (stateTimer == 0) {
				controller.setState(0);

				showSprites = true;

				scrollSpeed = 1;

				if (fastScroll) {
					scrollSpeed = 2;
				}

				advanceStep();
			}

			if (stateTimer == 1) {
				controller.update();

				updateShots(false);

				updateLevelEnemies();

				updatePickups();

				scrollBy(scrollSpeed);

				if (pastCheckpoint()) {
					setScreen(1);

					if (fastScroll) {
						scrollSpeed = 4;
					}
				}
			}
		}

		// After a level, the next one is loaded keeping the scroll; after level 4 the ending
		// starts.
		if (screenState == 5) {
			if (shipIndex != 4) {
				shipIndex++;

				startLevel(shipIndex, true);
			} else {
				setScreen(7);
			}
		}

		if (screenState == 8) {
			if (stateTimer == 0) {
				showSprites = true;

				controller.setState(0);

				scrollSpeed = 1;

				if (fastScroll) {
					scrollSpeed = 2;
				}

				// Reaching a level further than the slot had before saves the slot.
				if (prevScreen == 5 && shipIndex >= levelReached[selectedShip]) {
					saveProgress(true);
				}

				advanceStep();
			}

			if (stateTimer == 1) {
				controller.update();

				updateShots(false);

				updateLevelEnemies();

				updatePickups();

				scrollBy(scrollSpeed);

				if (pastCheckpoint()) {
					setScreen(1);

					if (fastScroll) {
						scrollSpeed = 4;
					}
				}
			}
		}

		// Ending. The ship flies to the middle while the view speeds up by 4, then holds while the
		// view slows by 2 and then by 1 as it nears the final section. At the end the view is
		// pinned and, after 1.5 s, either a 6 s message or, with cheats on, a final enemy whose
		// defeat ends after 4 s.
		if (screenState == 7) {
			updateShots(false);

			if (stateTimer == 0) {
				updateHighScore(score);

				showSprites = true;

				controller.setPaused(true);

				controller.marker.setSequence(17);

				controller.markerSwitchAt = -1L;

				advanceStep();
			}

			if (stateTimer == 1) {
				scrollBy(scrollSpeed);

				if (controller.moveTowards(centerX - controller.halfWidth,
						(screenHeight << 1) / 3)) {
					scrollSpeed += 4;

					advanceStep();
				}
			}

			if (stateTimer > 1 && stateTimer < 5) {
				controller.upHeld = true;

				scrollBy(scrollSpeed);
			}

			if (stateTimer == 2
					&& rowEnds[shipIndex + 1] + (screenHeight * 3 >> 1) > scrollTarget) {
				scrollSpeed -= 2;

				advanceStep();
			}

			if (stateTimer == 3) {
				int maxSpeed = controller.maxSpeed;
				// maxSpeed is divided by 8 for one slow move and then restored, so only this drift
				// is slowed.
				controller.maxSpeed >>= 3;

				if (!isCheatActive()) {
					controller.moveTowards(68 - controller.halfWidth,
							(screenHeight << 1) / 3);
				}

				controller.maxSpeed = maxSpeed;

				if (rowEnds[shipIndex + 1] + (screenHeight * 5 >> 2) > scrollTarget) {
					scrollSpeed--;

					advanceStep();
				}
			}

			if (stateTimer == 4 && rowEnds[shipIndex + 1] >= scrollPos) {
				scrollPos = rowEnds[shipIndex + 1];

				showSprites = false;
				controller.upHeld = false;

				scrollSpeed--;

				setDeadline(1500);

				advanceStep();
			}

			if (stateTimer == 5 && deadlinePassed()) {
				// Two steps skip the message step and go straight to step 7.
				if (isCheatActive()) {
					advanceStep();

					advanceStep();

					enemies[0].spawn(11, screenWidth * 3 / 4, 13, 1);

					enemies[0].delay = 3;
					enemies[0].ramDamage = 10;
					enemies[0].moveX = 10;

					shipHealth = 35;

					playerCount = 1;

					drawGame = true;
				} else {
					setDeadline(6000);

					advanceStep();
				}
			}

			if (stateTimer == 6 && deadlinePassed()) {
				controller.setPaused(false);

				setupLayout(15, 0);
			}

			if (stateTimer == 7) {
				updateLevelEnemies();

				if (controller.state == 3) {
					setDeadline(4000);

					advanceStep();
				}
			}

			if (stateTimer == 8) {
				updateLevelEnemies();

				if (deadlinePassed()) {
					clearShots();

					controller.setPaused(false);

					setupLayout(15, 0);
				}
			}
		}

		// Game over lasts 5.5 s. After scrolling play the level keeps running; after the boss
		// stage the boss routines run instead. Those set their own deadlines, so the timer, screen
		// and step are saved and put back around them.
		if (screenState == 10) {
			if (stateTimer == 0) {
				setDeadline(5500);

				advanceStep();
			}

			if (stateTimer == 1) {
				if (prevScreen != 0) {
					updateLevelEnemies();

					updatePickups();

					if (showSprites) {
						scrollBy(scrollSpeed);

						if (atLevelEnd()) {
							showSprites = false;
						}
					}

					updateShots(true);
				} else {
					int savedScreen = screenState;

					int savedTimer = stateTimer;

					long savedTimeout = timeout;

					updateShots(false);

					checkCollisions();

					moveEnemies();

					timeout = savedTimeout;
					screenState = savedScreen;
					stateTimer = savedTimer;
				}

				if (deadlinePassed()) {
					showSprites = false;

					setupLayout(15, 0);

					updateHighScore(score);
				}
			}
		}

		// Tutorial. Step 0 loads a random level without spawns, re-enters screen 11 (startLevel
		// had switched to 8) and flies the ship up from below. Later steps wait for timers or for
		// the prompted inputs, clearing pickupTypes entries as each is done. Reaching the level
		// end restarts the tutorial from step 0.
		if (screenState == 11) {
			if (stateTimer == 0) {
				startLevel(randomInt(5), false);

				for (int i = 0; i != enemies.length; i++) {
					enemies[i].active = false;
				}

				playerCount = 0;

				enemyCount = 0;

				setScreen(11);

				controller.setState(0);

				savedControlMode = controlMode;

				controlMode = 0;

				controller.setPaused(true);

				controller.locked = true;

				controller.setPosition(centerX, screenHeight + controller.height);

				controller.targetY2 = centerY;

				advanceStep();

				setDeadline(4500);
			}

			if (stateTimer == 1 && deadlinePassed()) {
				advanceStep();

				setDeadline(1500);
			}

			if (stateTimer == 2) {
				if (controller.centerY > controller.targetY2) {
					// Upward speed is capped at a quarter of maxSpeed during the entry.
					if (controller.velocityY < -(controller.maxSpeed >> 2)) {
						controller.velocityY = -(controller.maxSpeed >> 2);
					}

					controller.upHeld = true;
				} else {
					controller.upHeld = false;

					controller.setPosition(centerX, controller.targetY2);
				}

				if (deadlinePassed()) {
					if (controller.upHeld) {
						controller.upHeld = false;

						controller.setPosition(centerX, controller.targetY2);
					}

					advanceStep();

					setDeadline(2500);
				}
			}

			if (stateTimer == 3 && deadlinePassed()) {
				advanceStep();
			}

			if (stateTimer == 4 && deadlinePassed()) {
				// Four prompts: one for each direction in step 5.
				for (int i = 0; i != 4; i++) {
					pickupTypes[i] = 0;
				}

				controller.setPaused(false);

				resetTimers();

				advanceStep();
			}

			if (stateTimer == 5) {
				if (isKeyHeld()) {
					if (controller.upHeld) {
						pickupTypes[0] = -1;
					} else if (controller.leftHeld) {
						pickupTypes[1] = -1;
					} else if (controller.rightHeld) {
						pickupTypes[2] = -1;
					} else if (controller.downHeld) {
						pickupTypes[3] = -1;
					}

					resetTimerA();
				}

				boolean completed = true;

				for (int i = 0; i != 4; i++) {
					if (pickupTypes[i] != -1) {
						completed = false;

						break;
					}
				}

				if (completed) {
					setDeadline(1000);

					advanceStep();
				}
			}

			if (stateTimer == 6 && deadlinePassed()) {
				setDeadline(2250);

				advanceStep();
			}

			if (stateTimer == 7 && deadlinePassed()) {
				controller.setMode(0);

				controller.locked = true;

				clearShots();

				setDeadline(500);

				advanceStep();
			}

			if (stateTimer == 8 && deadlinePassed()) {
				controller.locked = false;

				setDeadline(5000);

				controlMode = 0;

				advanceStep();
			}

			if (stateTimer == 9 && deadlinePassed()) {
				setDeadline(1000);

				controller.locked = true;

				advanceStep();
			}

			if (stateTimer == 10 && deadlinePassed()) {
				pickupTypes[0] = 0;
				pickupTypes[1] = 0;

				controller.locked = false;

				controlMode = 1;

				setDeadline(5000);

				resetTimerA();

				advanceStep();
			}

			if (stateTimer == 11) {
				if (isKeyHeld()) {
					if (controller.leftHeld) {
						pickupTypes[0] = -1;
					} else if (controller.rightHeld) {
						pickupTypes[1] = -1;
					}

					resetTimerA();
				}

				if (deadlinePassed() && pickupTypes[0] == -1
						&& pickupTypes[1] == -1) {
					setDeadline(1000);

					controller.locked = true;

					advanceStep();
				}
			}

			if (stateTimer == 12 && deadlinePassed()) {
				controller.locked = false;

				controlMode = 2;

				short y = 32;

				for (int i = 0; i != 3; i++) {
					pickupTypes[i] = 0;

					pickupX[i] = 20;

					pickupY[i] = y;

					y += 32;
				}

				advanceStep();
			}

			if (stateTimer == 13 && isKeyHeld()) {
				// Each prompt here is cleared by its own key: 5, star or pound.
				if (lastKey == KEY_NUM5) {
					pickupTypes[0] = -1;
				}

				if (lastKey == KEY_POUND) {
					pickupTypes[2] = -1;
				}

				if (lastKey == KEY_STAR) {
					pickupTypes[1] = -1;
				}

				resetTimerA();

				boolean completed = true;

				for (int i = 0; i != 3; i++) {
					if (pickupTypes[i] != -1) {
						completed = false;

						break;
					}
				}

				if (completed) {
					setDeadline(1000);

					advanceStep();
				}
			}

			if (stateTimer == 14 && deadlinePassed()) {
				setDeadline(1750);

				advanceStep();
			}

			if (stateTimer == 15 && deadlinePassed()) {
				setDeadline(500);

				advanceStep();
			}

			if (stateTimer == 16 && deadlinePassed()) {
				// The control mode chosen before the tutorial comes back, except on the first
				// launch, which uses mode 0.
				if (firstLaunch) {
					firstLaunch = false;

					controlMode = 0;
				} else {
					controlMode = savedControlMode;
				}

				setupLayout(15, 0);

				controller.weapon = 3;

				return;
			}

			// From step 1 on the ship, shots and scroll keep running under the prompts.
			if (stateTimer > 0) {
				controller.update();

				updateShots(false);

				scrollBy(scrollSpeed);

				if (atLevelEnd()) {
					setScreen(11);
				}
			}
		}
	}

	/**
	 * One shared deadline: each call replaces any pending one, so two waits never overlap.
	 */
	private void setDeadline(int delay) {
		timeout = System.currentTimeMillis() + delay;
	}

	private boolean deadlinePassed() {
		return System.currentTimeMillis() > timeout;
	}

	/**
	 * Loads the boss formation for the current level. Members are placed at their offsets from the
	 * boss, and the boss starts on its entry path, after which gameMode 2 moves everything in
	 * together. The 50 sentinels let the first random picks through.
	 */
	private void setupStage() {
		System.gc();

		if (shipIndex == 1) {
			enemyTypes = new byte[] { 9, 9, 8, 8, 9, 7, 8 };

			formationX = new short[] { -40, 40, -22, 22, -22, 88, 22 };

			formationY = new short[] { -10, -10, 16, 16, -34, -4, -34 };

			enemyFlags = new boolean[] { false, false, false, false, false };

			enemyMoves = new byte[][] {
					{ -1, -1, 3, 4, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1 } };

			enemyMovesAlt = new byte[][] {
					{ 0, 0, -1, -1, 1, -1, 1 },
					{ 2, 3, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1 } };

			enemyDone = new boolean[] { true, true, true, true, true, true, true };

			enemyData = new byte[] { 0, 0, -1, -1, 1, -1, -1 };

			gunX = new short[] { -40, 40 };

			gunY = new short[] { 0, 0 };

			gunShots = new byte[] { 9, 12 };

			enemyAlive = new boolean[] { false, false, true, true, false, false, false };

			postAnimA = new byte[] { -2, 2, -1, 1, 0, 0, 0 };

			postAnimB = new byte[] { -1, -1, 1, 1, -2, 1, 2 };

			bossIndex = 5;

			bossHealth = 150;
		} else if (shipIndex == 0) {
			enemyTypes = new byte[] { 8, 8, 8, 8, 9, 9, 9, 7, 9 };

			formationX = new short[] { -44, 44, -30, 30, 0, -26, 26, 88, 0 };

			formationY = new short[] { -20, -20, 4, 4, 24, -30, -30, -4, -36 };

			enemyFlags = new boolean[] { false, false, false, true, false };

			enemyMoves = new byte[][] {
					{ -1, -1, -1, -1, 3, -1, -1, -1, -1 },
					{ 5, 6, 7, 8, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyMovesAlt = new byte[][] {
					{ -1, -1, -1, -1, -1, 0, 1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, 0 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyDone = new boolean[] { true, true, true, true, true, true, true, true, true };

			enemyData = new byte[] { 2, 3, -1, -1, 1, -1, -1, -1, 0 };

			gunX = new short[] { -30, 30, -12, 12 };

			gunY = new short[] { 10, 10, 0, 0 };

			gunShots = new byte[] { 10, 10, 11, 11 };

			enemyAlive = new boolean[] { true, true, true, true, true, false, false, false, false };

			postAnimA = new byte[] { -2, 2, -1, 1, 0, -1, 1, 0, 0 };

			postAnimB = new byte[] { -1, -1, 1, 1, 2, -2, -2, 1, -2 };

			bossIndex = 7;

			bossHealth = 315;
		} else if (shipIndex == 2) {
			enemyTypes = new byte[] { 7, 8, 8, 8, 8, 9, 9, 8, 8, 9 };

			formationX = new short[] { 88, -50, 50, -42, 42, -24, 24, -20, 20, 0 };

			formationY = new short[] { -4, -8, -8, 10, 10, -32, -32, 26, 26, -36 };

			enemyFlags = new boolean[] { false, false, false, true, false };

			enemyMoves = new byte[][] {
					{ -1, 4, 5, -1, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, 6, 7, -1, -1, 3, 3, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyMovesAlt = new byte[][] {
					{ -1, -1, -1, 0, 0, -1, -1, -1, -1, 1 },
					{ -1, 2, 3, -1, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyDone = new boolean[] { true, true, true, true, true, true, true, true, true, true };

			enemyData = new byte[] { -1, 0, -1, -1, -1, -1, -1, -1, -1, -1 };

			gunX = new short[] { -30, 30, -12, 12 };

			gunY = new short[] { 10, 10, 0, 0 };

			gunShots = new byte[] { 10, 10, 11, 11 };

			enemyAlive = new boolean[] { false, false, false, false, false, false, false, false, false, false };

			postAnimA = new byte[] { 0, -2, 2, -1, 1, -1, 1, -1, 1, 0 };

			postAnimB = new byte[] { 1, -1, -1, 1, 1, -2, -2, 2, 2, -2 };

			bossIndex = 0;

			bossHealth = 315;
		} else if (shipIndex == 3) {
			enemyTypes = new byte[] { 8, 8, 8, 8, 9, 9, 8, 8, 9, 7 };

			formationX = new short[] { -46, 46, -36, 36, -26, 26, -20, 20, 0, 88 };

			formationY = new short[] { -12, -12, 6, 6, -30, -30, 24, 24, -36, -4 };

			enemyFlags = new boolean[] { false, false, false, true, false };

			enemyMoves = new byte[][] {
					{ 3, 4, -1, -1, -1, -1, -1, -1, 8, -1 },
					{ -1, -1, 6, 7, -1, -1, 5, 9, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyMovesAlt = new byte[][] {
					{ 2, 3, -1, -1, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, 0, 0, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };

			enemyDone = new boolean[] { true, true, true, true, true, true, true, true, true, true };

			enemyData = new byte[] { -1, -1, -1, -1, 0, 0, -1, -1, 1, -1 };

			gunX = new short[] { -26, 26, 0 };

			gunY = new short[] { 0, 0, 12 };

			gunShots = new byte[] { 11, 11, 12 };

			enemyAlive = new boolean[] { false, false, false, false, false, false, false, false, true, false };

			postAnimA = new byte[] { -2, 2, -1, 1, -1, 1, -1, 1, 0, 0 };

			postAnimB = new byte[] { -1, -1, 1, 1, -2, -2, 2, 2, -2, 1 };

			bossIndex = 9;

			bossHealth = 165;
		} else if (shipIndex == 4) {
			enemyTypes = new byte[] { 9, 8, 8, 8, 8, 9, 9, 8, 7 };

			formationX = new short[] { 0, -44, 44, -28, 28, -26, 26, 0, 88 };

			formationY = new short[] { -36, -14, -14, 8, 8, -30, -30, -62, -4 };

			enemyFlags = new boolean[] { false, false, false, false, false };

			enemyMoves = new byte[][] {
					{ -1, 3, 4, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, 5, 6, -1, -1, 3, -1 },
					{ -1, 6, 7, -1, -1, 4, 5, -1, -1 } };

			enemyMovesAlt = new byte[][] {
					{ -1, 2, 3, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, 0, 0, -1, -1, 1, -1 } };

			enemyDone = new boolean[] { true, true, true, true, true, true, true, true, true };

			enemyData = new byte[] { 0, -1, -1, -1, -1, 2, 3, -1, -1 };

			gunX = new short[] { -44, 44, -28, 28 };

			gunY = new short[] { 0, 0, 8, 8 };

			gunShots = new byte[] { 10, 12, 10, 12 };

			enemyAlive = new boolean[] { true, false, false, false, false, false, false, false, false };

			postAnimA = new byte[] { 0, -2, 2, -1, 1, -1, 1, 0, 0 };

			postAnimB = new byte[] { -2, -1, -1, 1, 1, -2, -2, 2, 1 };

			bossIndex = 8;

			bossHealth = 300;
		}

		// The maximum is taken after the level's health is chosen, for the health bar ratio.
		bossMaxHealth = bossHealth;

		boss = enemies[bossIndex];

		boss.posY = formationY[bossIndex];

		boss.posX = formationX[bossIndex];

		boss.spawn(enemyTypes[bossIndex], 0, 15, shipIndex);

		boss.setPosition(formationX[bossIndex], formationY[bossIndex]);

		for (int i = 0; i != enemyTypes.length; i++) {
			if (i != bossIndex) {
				enemies[i].spawn(enemyTypes[i], 0, 17 + shipIndex, 0);

				enemies[i].setPosition(boss.posX + formationX[i], boss.posY
						+ formationY[i]);
			}
		}

		moveStep = 1;

		gameMode = 2;

		previousMode = 2;

		lastFormation = 50;

		lastBossMove = 50;

		bossMoveCounter = 50;

		enemyCount = enemyTypes.length;

		playerCount = 0;

		controller.locked = true;
	}

	/**
	 * Called after each formation change; it does nothing.
	 */
	private void formationChanged() {
	}

	/**
	 * Runs the boss formation for one tick, driven by gameMode: 2 entry, 3 first display, 4 pause,
	 * 0 formation holding, 1 members on attack paths, 7 boss beaten, 5 second display, 6 pause, 10
	 * boss final move, 8 explosion drift, 11 extra drift on the last level, 9 finished.
	 */
	private void moveEnemies() {
		for (int i = 0; i != enemyTypes.length; i++) {
			enemies[i].hitFlag = false;
		}

		if (gameMode != 8 && shotDirty) {
			// In mode 0 shotDirty is left set for the wobble further down, which clears it itself.
			if (gameMode != 0) {
				shotDirty = false;
			}

			for (int i = 0; i != enemyTypes.length; i++) {
				if (enemyData[i] != -1 && enemyDone[i]) {
					byte direction = enemyData[i];

					if (direction == 0) {
						enemies[i].posY -= moveStep;
					} else if (direction == 1) {
						enemies[i].posY += moveStep;
					} else if (direction == 2) {
						enemies[i].posX -= moveStep;
					} else if (direction == 3) {
						enemies[i].posX += moveStep;
					}
				}
			}

			// Flipping the step makes each tick undo the last, so idle members bob by one pixel.
			moveStep = -moveStep;
		}

		if (gameMode == 2 && moveAllToTargets()) {
			clearShots();

			musicFlagA = false;
			musicFlagB = false;

			patternIndex = 0;
			patternId = 0;

			gameMode = 3;

			drawShip = false;
			drawHud = false;
			drawExtra = false;

			return;
		}

		if (gameMode == 3 && patternIndex == musicPatterns[patternId].length - 1) {
			setDeadline(1500);

			musicFlagA = false;

			gameMode = 4;

			return;
		}

		if (gameMode == 4 && deadlinePassed()) {
			gameMode = 0;

			resetEnemyMoves();

			drawShip = true;
			drawHud = true;
			drawExtra = true;

			formationChanged();
		}

		// When the boss is beaten, members on attack paths are told their path is over so
		// moveAllToTargets brings them home. Members in formation snap to their places. The boss
		// starts its defeat path from where it stands.
		if ((gameMode == 0 || gameMode == 1) && bossHealth < 1) {
			bossHealth = 0;

			previousMode = gameMode;

			gameMode = 7;

			controller.locked = true;

			clearShots();

			if (previousMode == 1) {
				for (int i = 0; i != enemyDone.length; i++) {
					if (i != bossIndex) {
						enemies[i].travel = enemies[i].travelLength + 1;
					}
				}
			} else {
				for (int i = 0; i != enemyTypes.length; i++) {
					if (i != bossIndex) {
						enemies[i].setPosition(boss.posX + formationX[i],
								boss.posY + formationY[i]);
					}
				}
			}

			int x = boss.posX;

			int y = boss.posY;

			boss.spawn(enemyTypes[bossIndex], 0, 15, shipIndex);

			boss.travel = boss.travelLength;

			boss.setPosition(x, y);

			setDeadline(3000);

			playMusic(1);
		}

		if (gameMode == 0) {
			if (shotDirty) {
				shotDirty = false;

				moveSign = -moveSign;

				for (int i = 0; i != enemyTypes.length; i++) {
					// The wobble alternates by 4 px each tick around the centre resetEnemyMoves
					// set.
					if (i != bossIndex && enemyMovesAlt[boss.formation][i] != -1) {
						if (enemyMovesAlt[boss.formation][i] == 0) {
							enemies[i].posY += moveSign * 4;
						} else if (enemyMovesAlt[boss.formation][i] == 1) {
							enemies[i].posY += moveSign * -4;
						} else if (enemyMovesAlt[boss.formation][i] == 2) {
							enemies[i].posX += moveSign * 4;
						} else if (enemyMovesAlt[boss.formation][i] == 3) {
							enemies[i].posX += moveSign * -4;
						}
					}
				}
			}

			// When the 1.9 s hold ends, each member with a path entry launches it with fresh
			// health (30 if big, 16 otherwise). Destroyed members explode instead. All launched
			// members begin from their formation places.
			if (deadlinePassed()) {
				for (int i = 0; i != enemyTypes.length; i++) {
					if (i != bossIndex) {
						Enemies enemy = enemies[i];

						if (enemyMoves[boss.formation][i] > -1) {
							int x = enemy.posX;

							int y = enemy.posY;

							enemy.spawn(enemyTypes[i], 0, enemy.type,
									enemyMoves[boss.formation][i]);

							enemy.setPosition(x, y);

							if (enemy.isBig()) {
								enemy.health = 30;
							} else {
								enemy.health = 16;
							}

							enemyDone[i] = false;
						} else if (enemyMoves[boss.formation][i] < -1) {
							int effect = 8;

							if (enemy.isBig()) {
								effect = 24;
							}

							spawnEffect(effect, enemy.posX, enemy.baseY);
						}
					}
				}

				for (int i = 0; i != enemyTypes.length; i++) {
					if (i != bossIndex) {
						enemies[i].setPosition(boss.posX + formationX[i],
								boss.posY + formationY[i]);
					}
				}

				gameMode = 1;

				formationChanged();
			}

			return;
		}

		if (gameMode == 1 && moveAllToTargets()) {
			gameMode = 0;

			resetEnemyMoves();

			formationChanged();
		}

		allEnemiesDone = true;

		for (int i = 0; i != enemyDone.length; i++) {
			if (!enemyDone[i]) {
				allEnemiesDone = false;
			}
		}

		if (gameMode == 7) {
			// While the 3 s deadline runs, tune 1 is restarted whenever SoundManager reports a
			// state other than 0.
			if (!deadlinePassed() && SoundManager.currentSound != null
					&& SoundManager.currentSound.getState() != 0) {
				playMusic(1);
			}

			boolean ready = true;

			if (previousMode == 1) {
				if (moveAllToTargets()) {
					for (int i = 0; i != enemyTypes.length; i++) {
						enemies[i].speedX = 0;
						enemies[i].speedY = 0;
						enemies[i].delay = 0;
					}
				} else {
					ready = false;
				}
			}

			if (ready) {
				gameMode = 5;

				musicFlagB = false;
				patternIndex = 0;
				patternId = 1;
				gameMode = 5;
				drawShip = false;
				drawHud = false;
				drawExtra = false;
			}
		}

		if (gameMode == 5) {
			if (!deadlinePassed()) {
				if (SoundManager.currentSound != null) {
					if (SoundManager.currentSound.getState() != 0) {
						playMusic(1);
					}
				} else {
					playMusic(1);
				}
			}

			if (patternIndex == musicPatterns[patternId].length - 1) {
				setDeadline(1400);

				musicFlagA = false;

				gameMode = 6;
			}
		}

		if (gameMode == 6 && deadlinePassed()) {
			gameMode = 10;

			int x = boss.posX;

			int y = boss.posY;

			boss.spawn(enemyTypes[bossIndex], 0, 16, 0);

			boss.travel = boss.travelLength;

			boss.setPosition(x, y);

			setDeadline(1500);
		}

		if (gameMode == 10) {
			if (boss.travel <= boss.travelLength) {
				moveAllToTargets();
			}

			if (deadlinePassed()) {
				gameMode = 8;

				spawnEffect(25, boss.posX, boss.baseY);

				playMusic(1);

				setDeadline(2400);
			}
		}

		// In every mode from 5 upward except 11, each tick explodes a random member. A pick is
		// redrawn only when it equals both of the last two picks, so after targets 3 and 3 a 3 is
		// redrawn, but after 2 and 3 it is kept.
		if (gameMode >= 5 && gameMode != 11) {
			int target;

			do {
				target = randomInt(enemyTypes.length);
			} while (lastBossMove == target && bossMoveCounter == target);

			lastBossMove = bossMoveCounter;

			bossMoveCounter = target;

			int coin = randomInt(2);

			int effect = 8;

			if (coin == 1) {
				effect = 24;
			}

			spawnEffect(effect, enemies[target].posX, enemies[target].baseY);
		}

		// The members drift apart by their per-member steps for 2.4 s. Then every effect is
		// cleared, each member explodes, and play ends with a pickup at the centre, or with 1.5 s
		// more drift on the last level.
		if (gameMode == 8) {
			for (int i = 0; i != postAnimA.length; i++) {
				enemies[i].moveBy(postAnimA[i], postAnimB[i]);
			}

			if (deadlinePassed()) {
				playMusic(1);

				for (int i = effectSprites.length - 1; i >= 0; i--) {
					effectSprites[i].visible = false;
				}

				for (int i = 0; i != enemyDone.length; i++) {
					spawnEffect(24, enemies[i].posX, enemies[i].baseY);
				}

				if (shipIndex == 4) {
					setDeadline(1500);

					gameMode = 11;
				} else {
					dropPickup(4, centerX, centerY);

					gameMode = 9;
				}

				return;
			}
		}

		if (gameMode == 11) {
			drawMenu = false;

			for (int i = 0; i != postAnimA.length; i++) {
				enemies[i].moveBy(postAnimA[i], postAnimB[i]);
			}

			if (deadlinePassed()) {
				gameMode = 9;
			}
		}
	}

	/**
	 * Starts a new formation round: stops all members, picks a formation other than the last,
	 * restarts the boss on that formation's path and fires the guns if everyone is home. Members
	 * are offset by 2 px in their wobble direction first, so the later ±4 moves swing them from +2
	 * to -2 and back around their place.
	 */
	private void resetEnemyMoves() {
		controller.locked = false;

		for (int i = 0; i != enemyTypes.length; i++) {
			enemies[i].speedX = 0;
			enemies[i].speedY = 0;
			enemies[i].delay = 0;
		}

		int x = boss.posX;
		int y = boss.posY;
		int formation;

		do {
			formation = randomInt(enemyMovesAlt.length);
		} while (formation == lastFormation);

		lastFormation = formation;

		boss.spawn(enemyTypes[bossIndex], 0, 17 + shipIndex, formation);

		boss.setPosition(x, y);

		moveSign = 1;

		shotDirty = false;

		for (int i = 0; i != enemyTypes.length; i++) {
			if (i != bossIndex && enemyMovesAlt[boss.formation][i] != -1) {
				if (enemyMovesAlt[boss.formation][i] == 0) {
					enemies[i].posY += 2;
				} else if (enemyMovesAlt[boss.formation][i] == 1) {
					enemies[i].posY -= 2;
				} else if (enemyMovesAlt[boss.formation][i] == 2) {
					enemies[i].posX += 2;
				} else if (enemyMovesAlt[boss.formation][i] == 3) {
					enemies[i].posX -= 2;
				}
			}
		}

		checkFormation();

		setDeadline(1900);
	}

	/**
	 * Moves the boss one path step and carries members along by the same delta during entry or
	 * while home. Members still on a path finish it, then steer to their place beside the boss and
	 * are marked home on arrival. Returns true once the boss path is done and no member is still
	 * moving.
	 */
	private boolean moveAllToTargets() {
		boolean allArrived = true;

		int startX = boss.posX;
		int startY = boss.posY;

		if (boss.travel <= boss.travelLength) {
			boss.moveStep(true);
		}

		int dx = boss.posX - startX;
		int dy = boss.posY - startY;

		if (boss.travel <= boss.travelLength) {
			allArrived = false;
		}

		for (int i = 0; i != enemyTypes.length; i++) {
			if (i != bossIndex) {
				Enemies enemy = enemies[i];

				if (gameMode == 2) {
					enemy.moveBy(dx, dy);
				} else if (!enemyDone[i]) {
					if (enemy.travel > enemy.travelLength) {
						if (enemy.posY == boss.posY + formationY[i]
								&& enemy.posX == boss.posX + formationX[i]) {
							enemyDone[i] = true;
						} else {
							enemy.targetX = boss.posX + formationX[i];
							enemy.targetY = boss.posY + formationY[i];

							enemy.moveStep(false);

							if (enemy.posY == enemy.targetY && enemy.posX == enemy.targetX) {
								enemyDone[i] = true;
							} else {
								allArrived = false;
							}
						}
					} else {
						enemy.moveStep(false);

						allArrived = false;
					}
				} else {
					enemy.moveBy(dx, dy);
				}
			}
		}

		return allArrived;
	}

	/**
	 * Fires every gun only when all members are home; returns whether it fired.
	 */
	public boolean checkFormation() {
		for (int i = 0; i != enemyDone.length; i++) {
			if (!enemyDone[i]) {
				return false;
			}
		}

		for (int i = 0; i != gunShots.length; i++) {
			addShot(gunShots[i], boss.posX + gunX[i], boss.posY
					+ gunY[i]);
		}

		return true;
	}

	/**
	 * Tests boss-stage shots (not aimed ones) against formation members in index order. Members
	 * listed in enemyAlive are immune while home, and shots pass through them. Hits on the boss
	 * cost 3 health for types 0 to 4, 2 for type 6 and 1 otherwise. A member away from home loses
	 * 1 health and, at 0, explodes and is marked destroyed for the current formation. A home
	 * member that is not immune absorbs the shot without damage.
	 */
	public void checkCollisions() {
		int done = 0;
		int count = this.activeShotCount;
		int slot = shotTypes.length - 1;

		while (done != count) {
			if (shotActive[slot]) {
				boolean alive = true;
				byte type = shotTypes[slot];

				done++;

				short shotX = shotXs[slot];

				short shotY = shotYs[slot];

				if (alive && !isAimed(type)) {
					for (int index = 0; index != enemyTypes.length && alive; index++) {
						Enemies enemy = enemies[index];

						if (shotY < enemy.posY) {
							for (int k = shotOffX[type].length - 1; k > -1; k--) {
								int px = shotX + shotOffX[type][k];

								int py = shotY + shotOffY[type][k];

								if (enemy.contains(px, py)) {
									if (allEnemiesDone && index != bossIndex && enemyAlive[index]
											|| enemyAlive[index] && enemyDone[index]) {
										break;
									}

									alive = false;

									if (index == bossIndex) {
										int damage = 1;

										if (type <= 4) {
											damage = 3;
										} else if (type == 6) {
											damage = 2;
										}

										bossHealth -= damage;

										for (int m = 0; m != enemyTypes.length; m++) {
											if (enemyDone[m]) {
												enemies[m].hitFlag = true;
											}
										}
									} else if (!enemyDone[index]) {
										enemy.hitFlag = true;

										enemy.health--;

										if (enemy.health < 1) {
											spawnEffect(24, enemy.posX, enemy.baseY);

											// The health is parked at 120, and the -2 entry is
											// what keeps the member from launching that path
											// again.
											enemy.health = 120;

											playMusic(1);

											enemyMoves[boss.formation][index] = -2;
										}
									}

									spawnEffect(9, px, py);

									break;
								}
							}
						}
					}
				}

				if (!alive) {
					shotActive[slot] = false;

					this.activeShotCount--;
				}
			}

			slot--;
		}
	}

	public void showNotify() {
	}

	/**
	 * Lets other threads run, then paints synchronously before the logic tick.
	 */
	public void yieldFrame() {
		Thread.yield();

		repaint();
		serviceRepaints();
	}

	/**
	 * Losing the screen during play injects key -6, which the play screens treat as pause, and
	 * stops the music.
	 */
	public void hideNotify() {
		if (screenState == 1 || screenState == 0) {
			keyPressed(-6);
		}

		if (midiSupported) {
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
				}
			} catch (Exception e) {
			}
		} else {
			SoundManager.stopSound();
		}
	}

	public void loadTileImage() {
		try {
			ResourceReader reader = ResourceReader.open("/tiles.dat");

			textureImage = reader.readImage();

			reader.close();
		} catch (Exception e) {
		}

		System.gc();

		System.gc();
	}

	/**
	 * Points the map window at the start of a level. For level 1, with rowEnds[0] at -1536,
	 * tileWindowY is -1536 minus 14 rows of 16, so -1760. scrollLowAlt is 96 rows times 11, which
	 * is 1056, and scrollLow is 1056 plus 153, which is 1209: the rightmost cell of map row 109,
	 * the row spanning -1760 to -1744.
	 */
	public void setupTiles(int level) {
		int columns = 11;
		int visibleRows = 13;

		short offset;

		if (level == 0) {
			offset = 0;
		} else {
			offset = rowEnds[level - 1];
		}

		tileWindowY = offset - (visibleRows + 1) * tileSize;

		tileWindowBase = offset;

		scrollLowAlt = -(offset / tileSize * columns);

		scrollLow = scrollLowAlt + ((visibleRows + 1) * columns - 1);
	}

	/**
	 * Pre-renders recurring tile runs into strips, then reads the terrain blocks into tileMap and
	 * computes the section and checkpoint rows. imageTable lists each level's runs relative to
	 * that level's tile offset: level 1 run {0, 1, 2} becomes tiles 44 to 46 and a 48 px strip.
	 * The first five sections are six 256 px blocks each, so rowEnds start -1536, -3072; the
	 * sixth, three blocks, is the terrain past the last level.
	 */
	public void buildTileImages() {
		short[][][] imageTable = new short[6][][];

		imageTable[0] = new short[][] { { 0, 1, 2, 3 }, { 4, 5, 6 } };
		imageTable[1] = new short[0][];
		imageTable[2] = new short[][] { { 0, 1, 2 } };
		imageTable[3] = new short[][] { { 0, 1 }, { 2, 3, 4 } };
		imageTable[4] = new short[][] { { 0, 1, 2, 3 } };

		short[] tileOffset = { 0, 44, 97, 121, 150 };

		for (int i = 0; i != 5; i++) {
			short offset = tileOffset[i];

			for (int j = 0; j != imageTable[i].length; j++) {
				for (int k = 0; k != imageTable[i][j].length; k++) {
					imageTable[i][j][k] += offset;
				}
			}
		}

		System.gc();

		tileImages = new Image[imageTable[0].length + imageTable[1].length
				+ imageTable[2].length + imageTable[3].length
				+ imageTable[4].length];

		int imageIndex = 0;

		// pre-render each run of tiles into a single strip image
		for (int i = 0; i != 5; i++) {
			for (int j = 0; j != imageTable[i].length; j++) {
				tileImages[imageIndex] = Image.createImage(tileSize
						* imageTable[i][j].length, tileSize);

				Graphics g = tileImages[imageIndex].getGraphics();

				int x = 0;

				for (int k = 0; k != imageTable[i][j].length; k++) {
					g.setClip(x, 0, tileSize, tileSize);

					// The texture is one horizontal strip of tiles, so shifting it left by tile
					// times tileSize under a one-tile clip picks out that tile.
					g.drawImage(textureImage, x - tileSize * imageTable[i][j][k], 0, 20);

					x += tileSize;
				}

				imageIndex++;
			}
		}

		System.gc();

		int rows = 16;

		int columns = 11;

		int sections = 6;

		int blockSize = rows * columns;

		tileMap = new short[blockSize * 12 * (sections - 1) + 3 * blockSize];

		rowBoundsB = new short[sections - 1][3];

		rowBoundsA = new short[sections - 1][2];

		rowEnds = new short[sections];

		rowLimits = new short[sections - 1];

		int mapPos = 0;
		int y = 0;

		byte[][] order = new byte[sections][];
		order[0] = new byte[] { 0, 1, 2, 3, 4, 1 };
		order[1] = new byte[] { 0, 2, 1, 3, 4, 2 };
		order[2] = new byte[] { 1, 0, 2, 4, 3, 0 };
		order[3] = new byte[] { 2, 1, 0, 3, 4, 1 };
		order[4] = new byte[] { 0, 1, 2, 3, 4, 0 };
		order[5] = new byte[] { 0, 1, 2 };

		int tileBase = 0;

		ResourceReader reader = ResourceReader.open("/terrain.dat");

		for (int section = 0; section != sections; section++) {
			int blocks = 5;

			int table = section;

			// tileBase is the first strip index for this level's runs, the total run count of
			// earlier levels. The sixth section keeps the fifth's base and table.
			if (section > 0 && section < 5) {
				tileBase += imageTable[section - 1].length;
			}

			if (section == 5) {
				blocks = 3;

				table--;
			}

			int count = order[section].length;

			short[][] blockData = new short[blocks][blockSize];

			for (int block = 0; block < blocks; block++) {
				try {
					byte[] data = reader.readBytes();

					for (int k = 0; k < data.length; k++) {
						int tile = data[k];

						// -1 cells stay empty; all others are moved into this level's range of the
						// texture.
						if (tile != -1) {
							tile += tileOffset[table];
						}

						blockData[block][k] = (short) tile;
					}

					short[] row = new short[11];

					// replace known tile runs by references to the pre-rendered strips
					for (int k = 0; k < blockData[block].length; k += 11) {
						for (int m = 0; m != 11; m++) {
							row[m] = blockData[block][k + m];
						}

						for (int t = 0; t != imageTable[table].length; t++) {
							int pos = 0;

							do {
								// Repeats until no further match, replacing every occurrence of
								// the run in the row.
								pos = findSequence(row, imageTable[table][t], pos, tileBase + t);
							} while (pos != -1 && pos < row.length - 1);

							for (int m = 0; m != 11; m++) {
								blockData[block][k + m] = row[m];
							}
						}
					}

					// flip the block vertically
					short[] swap = new short[columns];

					// After the swap the block's last data row is stored first. paintTileRows
					// draws lower map indices lower on screen, so the data's last row ends up at
					// the bottom.
					int bottom = rows * columns - columns;

					for (int top = 0; bottom > top; top += columns, bottom -= columns) {
						for (int m = 0; m != columns; m++) {
							swap[m] = blockData[block][top + m];

							blockData[block][top + m] = blockData[block][bottom + m];

							blockData[block][bottom + m] = swap[m];
						}
					}
				} catch (IOException e) {
				}
			}

			for (int k = 0; k != count; k++) {
				for (int m = 0; m != blockData[order[section][k]].length; m++) {
					tileMap[mapPos] = blockData[order[section][k]][m];

					mapPos++;
				}
			}

			int height = rows * tileSize * order[section].length;

			if (section != 5) {
				// Checkpoints lie at one and two thirds of the level: for level 0, -512 and -1024.
				// The resume targets are 55 px past the start and each checkpoint: -55, -567 and
				// -1079.
				int third = height / 3;

				for (int k = 0; k != 3; k++) {
					if (k > 0) {
						rowBoundsA[section][k - 1] = (short) (y - third * k);
					}

					rowBoundsB[section][k] = (short) (y - third * k - 55);
				}
			}

			y -= height;

			rowEnds[section] = (short) y;

			if (section != 5) {
				rowLimits[section] = (short) (y + screenHeight);
			}
		}

		try {
			reader.close();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Looks from start for sequence in row. On a full match the first cell becomes 1000 plus
	 * imageIndex, the rest become -1, and the index just after the run is returned; with no match
	 * it returns -1. Row 5, 44, 45, 46, 7 with run 44, 45, 46 becomes 5, 1000 plus index, -1, -1,
	 * 7, and 4 is returned.
	 */
	private int findSequence(short[] row, short[] sequence, int start, int imageIndex) {
		for (int i = start; i < row.length - 1; i++) {
			if (row[i] == sequence[0]) {
				int matched = 1;

				for (int j = i + 1; j < row.length && sequence[matched] == row[j]; j++, matched++) {
					if (matched == sequence.length - 1) {
						row[i] = (short) (1000 + imageIndex);

						i++;

						for (int k = 1; k < sequence.length; k++) {
							row[i] = -1;

							i++;
						}

						return i;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * True once the view's bottom edge has passed the level's section end.
	 */
	public boolean atLevelEnd() {
		if (rowEnds[shipIndex] > scrollTarget) {
			return true;
		}

		return false;
	}

	/**
	 * With scrollPos equal to scrollTarget minus screenHeight, this fires when the view top
	 * reaches the section end, before atLevelEnd does, unless the boss is already beaten.
	 */
	public boolean atBoss() {
		return !bossDefeated && scrollTarget < rowLimits[shipIndex];
	}

	/**
	 * Resume screens stop at the target for the current checkpoint, 55 px past it.
	 */
	public boolean pastCheckpoint() {
		if (scrollTarget < rowBoundsB[shipIndex][subMode]) {
			return true;
		}

		return false;
	}

	/**
	 * After the second checkpoint there is none left to reach.
	 */
	public boolean atCheckpoint() {
		if (subMode == 2) {
			return false;
		}

		if (scrollTarget < rowBoundsA[shipIndex][subMode]) {
			return true;
		}

		return false;
	}

	/**
	 * Draws the 11 by 14 window of cells in world coordinates. When the view top passes the window
	 * top, the window moves up one row, 11 cells, per paint. Columns are drawn right to left and
	 * rows top to bottom, stepping 11 cells down per row. A strip cell is clipped to the screen's
	 * right edge so it covers the -1 cells after it.
	 */
	public void paintTileRows(Graphics g) {
		paintBackground(g);

		g.translate(0, -scrollPos);

		if (tileWindowY > scrollPos) {
			tileWindowY -= tileSize;
			tileWindowBase -= tileSize;
			scrollLow += 11;
			scrollLowAlt += 11;
		}

		int x = screenWidth;
		int column = scrollLow;

		for (int c = 0; c < 11; c++) {
			int row = 0;
			int y = tileWindowY;

			x -= tileSize;

			int index = column;

			while (row < 14) {
				short tile = tileMap[index];

				if (tile != -1) {
					if (tile > 999) {
						g.setClip(x, y, screenWidth, tileSize);

						g.drawImage(tileImages[tile - 1000], x, y, 20);
					} else {
						g.setClip(x, y, tileSize, tileSize);

						g.drawImage(textureImage, x - tile * tileSize, y, 20);
					}
				}

				y += tileSize;

				row++;

				index -= 11;
			}

			column--;
		}

		g.translate(0, scrollPos);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * While the next section's edge is on screen, the sky above it takes the next level's colour.
	 * After level 4 there is no next colour, so the whole screen uses one.
	 */
	public void paintBackground(Graphics g) {
		if (shipIndex != 4 && rowEnds[shipIndex] > scrollPos) {
			short s = rowEnds[shipIndex];

			g.setColor(bgColors[shipIndex + 1]);

			g.fillRect(0, 0, screenWidth, s - scrollPos);

			g.setColor(bgColors[shipIndex]);

			g.fillRect(0, s - scrollPos, screenWidth, scrollTarget - s);
		} else {
			g.setColor(bgColors[shipIndex]);

			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Draws the progress column on the right eighth of the screen, with the ship marker riding on
	 * the fill. The fill grows by an accelerating step capped at its target: starting from 0 with
	 * step 1, it reaches 1, 3 and 6 after three paints. Step growth stops at 20.
	 */
	public void paintHud(Graphics g, int x, int y, int size,
			boolean flag) {
		int width = screenWidth >> 3;
		int height = screenHeight - 10;
		int left = screenWidth - (5 + width);
		int top = 5;

		g.setColor(2368548);

		g.fillRect(left, top, width, height);

		g.setColor(10263708);

		g.fillRect(left + 1, top + 1, width - 2, height - 2);

		g.setColor(14079702);

		g.fillRect(left + 2, top + 2, width - 4, height - 4);

		g.clipRect(0, top + 2, screenWidth, height - 4);

		int inner = height - 8;

		int target = progressPercent * inner / 100;

		barSmoothed += barGrowth;

		if (barGrowth < 20) {
			barGrowth++;
		}

		if (barSmoothed > target) {
			barSmoothed = target;
		}

		int markerY = top + 4 + (inner - barSmoothed);

		int fillY = markerY + (controller.height - 5);

		int fillHeight = barSmoothed - (controller.height - 5);

		g.setColor(12632256);

		g.fillRect(left + 9, top + 4, 4, markerY - (top + 4));

		g.setColor(16741931);

		g.fillRect(left + 4, fillY, 14, fillHeight);

		g.setColor(15182375);

		g.fillRect(left + 6, fillY, 3, fillHeight - 1);

		g.fillRect(left + 13, fillY, 3, fillHeight - 1);

		g.drawImage(Sprite.specialImages[11], left + 11, markerY, 17);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Returns 0 to bound minus 1.
	 */
	public static int randomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Plays nothing while sound is off. Tune 0 uses the prefetched MIDI player when MIDI is
	 * available; every other tune, or tune 0 without MIDI, goes to SoundManager.
	 */
	public void playMusic(int tune) {
		if (!soundOn) {
			return;
		}

		if (midiSupported && tune == 0) {
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
				}

				currentPlayer = midiPlayers[tune];

				currentPlayer.setMediaTime(0L);

				currentPlayer.start();

				lastMusicId = tune;
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Couldn''t play midi tune ").append(tune).toString());

				e.printStackTrace();
			}
		} else {
			SoundManager.playSound(tune, 1);

			lastMusicId = tune;
		}
	}

	/**
	 * Detects the media API by looking up its Manager class, then realizes and prefetches the MIDI
	 * players from one resource. Any failure there switches MIDI off and falls back to
	 * SoundManager. The sound list is loaded in either case.
	 */
	public static void initAudio() {
		System.gc();

		midiSupported = true;

		try {
			Class.forName("javax.microedition.media.Manager");
		} catch (Exception e) {
			midiSupported = false;
		}

		if (midiSupported) {
			ResourceReader reader = ResourceReader.open("/music.dat");

			try {
				currentPlayer = null;

				midiPlayers = new Player[1];

				for (int i = 0; i != midiPlayers.length; i++) {
					ByteArrayInputStream bis = new ByteArrayInputStream(reader.readBytes());

					midiPlayers[i] = Manager.createPlayer(bis, "audio/midi");

					midiPlayers[i].realize();

					midiPlayers[i].prefetch();

					bis.close();
				}

				reader.close();
			} catch (Exception e) {
				e.printStackTrace();

				midiSupported = false;

				try {
					reader.close();
				} catch (Exception e2) {
				}
			}
		}

		System.gc();

		try {
			SoundManager.loadSounds(ResourceReader.readStringsFrom("/sounds.dat"));

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();

			return;
		}

		System.gc();
	}

	/**
	 * Blends the palette (PLTE chunk) of a PNG image towards the given colour
	 * and rewrites the chunk's CRC.
	 */
	public static void tintPalette(byte[] png, int color, int alpha) {
		// Blends each palette entry as old times (256 minus alpha) plus colour times alpha,
		// shifted right by 8. For alpha 80 towards red, an old red of 100 becomes (17600 plus
		// 20400) shifted by 8, which is 148.
		int keep = 256 - alpha;

		int pos = findChunk(png, 1347179589);

		int length = findChunkLength(png, 1347179589);

		int red = color >> 16 & 0xff;

		int green = color >> 8 & 0xff;

		int blue = color & 0xff;

		// Skips the 4-byte length and 4-byte type to reach the data.
		pos += 8;

		// One pass per three bytes, so a 768-byte palette takes 256 passes.
		for (int left = length - 1; left >= 0; left -= 3) {
			png[pos] = (byte) ((png[pos] & 0xff) * keep + red * alpha >> 8);

			pos++;

			png[pos] = (byte) ((png[pos] & 0xff) * keep + green * alpha >> 8);

			pos++;

			png[pos] = (byte) ((png[pos] & 0xff) * keep + blue * alpha >> 8);

			pos++;
		}

		// The CRC covers the type field and the data, length plus 4 bytes, and is stored
		// big-endian right after the data.
		int start = pos - (length + 4);

		long crc = crcOf(png, start, length + 4);

		int crcPos = start + (4 + length);

		png[crcPos] = (byte) (crc >> 24);

		png[crcPos + 1] = (byte) (crc >> 16);

		png[crcPos + 2] = (byte) (crc >> 8);

		png[crcPos + 3] = (byte) crc;
	}

	/**
	 * Walks the chunks from just past the 8-byte signature, each chunk being 12 bytes of length,
	 * type and CRC plus its data. Returns the offset of the matching chunk's length field, or -1
	 * if none matches.
	 */
	public static int findChunk(byte[] png, int type) {
		int pos = 8;

		boolean found = false;

		do {
			int length = ((png[pos] & 0xff) << 24) + ((png[pos + 1] & 0xff) << 16)
					+ ((png[pos + 2] & 0xff) << 8) + (png[pos + 3] & 0xff);

			if (((png[pos + 4] & 0xff) << 24) + ((png[pos + 5] & 0xff) << 16)
					+ ((png[pos + 6] & 0xff) << 8) + (png[pos + 7] & 0xff) == type) {
				found = true;
			} else {
				pos += 8;

				pos += length;

				pos += 4;
			}
		} while (!found && pos < png.length);

		if (pos < png.length) {
			return pos;
		}

		return -1;
	}

	/**
	 * Same walk as findChunk, returning the matching chunk's data length instead of its offset.
	 */
	public static int findChunkLength(byte[] png, int type) {
		int pos = 8;

		boolean found = false;

		int length;

		do {
			length = ((png[pos] & 0xff) << 24) + ((png[pos + 1] & 0xff) << 16)
					+ ((png[pos + 2] & 0xff) << 8) + (png[pos + 3] & 0xff);

			if (((png[pos + 4] & 0xff) << 24) + ((png[pos + 5] & 0xff) << 16)
					+ ((png[pos + 6] & 0xff) << 8) + (png[pos + 7] & 0xff) == type) {
				found = true;
			} else {
				pos += 8;

				pos += length;

				pos += 4;
			}
		} while (!found && pos < png.length);

		if (pos < png.length) {
			return length;
		}

		return -1;
	}

	/**
	 * Builds the reflected CRC-32 table PNG uses, one entry per byte value.
	 */
	private static void buildCrcTable() {
		int index = 256;

		while (--index >= 0) {
			long value = index;

			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) > 0L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}

			crcTable[index] = value;
		}

		crcReady = true;
	}

	private static long crcUpdate(long crc, byte[] data, int offset, int length) {
		long value = crc;

		if (!crcReady) {
			buildCrcTable();
		}

		for (int i = 0; i < length; i++) {
			// Each byte is folded in through the table; values stay within 32 bits in the long.
			value = crcTable[(int) ((value ^ data[offset + i] & 0xff) & 0xffL)] ^ value >> 8;
		}

		return value;
	}

	/**
	 * Starts from all ones and inverts the result, as the PNG chunk CRC requires.
	 */
	public static long crcOf(byte[] data, int offset, int length) {
		return crcUpdate(4294967295L, data, offset, length) ^ 0xffffffffL;
	}
}

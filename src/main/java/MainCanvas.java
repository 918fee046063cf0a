import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	

	public static PromptScreen overlay = null;

	public static PromptScreen popup = null;

	public static byte state = 0;
	
	/** The menu currently shown (index into menuItems). */
	private static byte menuId = 0;
	
	/** Time at which the current level was started. */
	private long levelStartTime;
	
	public static byte screenMode = 0;
	
	public static byte pendingAction = 0;
	
	// Animation state for the logo / splash screen.
	
	private int[] ringSizes = new int[2];

	private int[] ringSizesAlt = new int[2];

	private static int greenColor = 0xff00ff00;

	private static int[][] ringPixels = new int[2][];

	private static int[] frameBuffer;

	/** Logo sprite drawn during the intro animation. */
	private static Image logoImage;

	/** Top-left x coordinate at which the logo is drawn on screen. */
	private static int logoX;

	/** Top-left y coordinate at which the logo is drawn on screen. */
	private static int logoY;

	private static int logoHeight;

	/** Pixel width of the logo image; also the scanline length of frameBuffer. */
	private static int logoWidth = 126;

	private static long phaseStart;

	/**
	 * Current logo animation stage:
	 *   0 = init (loads the logo image),
	 *   1 = fade-in from black,
	 *   2 = pause before the expanding-ring effect,
	 *   3 = expanding ring animation,
	 *   4 = pause before fading back to black,
	 *   5 = fade-out to black,
	 *   6 = pause before transitioning to the next state,
	 *   7 = loads the splash image.
	 */
	private static int logoStage = 0;

	/** ARGB color used to fill the framebuffer during fade transitions (opaque black). */
	private static int fadeColor = 0xff000000;

	private static int ringColor = 0xff95ed03;

	private static int ringCenterX = 65;

	private static int ringCenterY = 34;

	/** Splash screen image (pls.png) shown after the logo animation. */
	private static Image plsImage;
	
	public static int rotation = 0;
	
	private static int rayColor = 0xffffff00;
	
	private static int rayColorAlt = 0xfff3b201;
	
	private static int ray10Color = 0xf37525;
	
	private static int ray10ColorAlt = 0xffb223;
	
	private static int ray20Color = 0x25f3af;
	
	private static int ray20ColorAlt = 0x23fff0;
	
	private static int ray30Color = 0xbe19ff;
	
	private static int ray30ColorAlt = 0xfb23ff;
	
	/** Localized string table loaded from the language resource file. */
	public static String[] strings;
	
	/** Handles character input from the physical keypad. */
	public static TextInput keyInput = new TextInput(
		"0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00c3\u20186^PQRS7^TUV8^WXYZ9^*^#");

	/** Background backdrop image used across all menus (m_bg.png). Shared/static resource — null until loadMenuResources() loads it. */
	private static Image bgImage;

	/** Title/logo image shown at the top of the main menu (m_ti.png). Null until loadMenuResources() loads it. */
	private static Image titleImage;

	/** Sprite used for menu scroll arrows (m_tri.ajo). Null until the first loadResources() call loads it. */
	private static SpriteSheet triangleSprite;

	/** Animated character sprite drawn on the main menu (m_cha.ajo). Null until loadMenuResources() loads it. */
	private static SpriteSheet characterSprite;

	private static int unusedCounter = 0;

	private static int characterFrame = 4;

	/** Resource filename of the menu music track (m_music.mid). */
	private static String menuMusicFile = "m_music.mid";

	private static int menuMusicId;

	private static boolean menuMusicLoaded = false;

	/** Resource filename of the in-game music track (g_music.mid). */
	private static String gameMusicFile = "g_music.mid";

	private static int gameMusicId;

	private static boolean gameMusicLoaded = false;

	/** Resource filename of the star graphic used in some menus (star.png). */
	private static String starImageFile = "star.png";

	private static Image starImage;

	/** Flags controlling which soft-key labels/actions are active on the current screen. */
	private static byte menuFlags = 0;

	/**
	 * All menu screens, indexed by menu id. Each row holds the string-table ids of its
	 * entries, which are also the command ids run when an entry is chosen.
	 */
	public static short[][] menuItems = {
		{ 10, 66, 11, 12, 13, 14, 15, 16 },
		{ 18, 17 },
		{ 20, 21 },
		Mid.languageMenu,
		{ 22, 23 },
		{ 26, 27, 9, 76 },
		{ 24, 25 },
		{ 32, 20, 33 },
		{ 22, 23 },
	};

	/** The menu currently displayed (one of the menuItems rows). */
	private static short[] currentMenu;

	/** Index of the first visible menu row. */
	private int menuTop = 0;

	/** Index of the last visible menu row (see clampMenuBottom). */
	private int menuBottom = 0;

	/** Index of the currently highlighted menu row. */
	private int menuSelected = 0;

	private byte[] savedIds = new byte[4];

	private byte[] savedFlags = new byte[4];

	/** Packed pairs of (scroll top, selected) positions, one per stack depth: bits 4-7 = menuTop, bits 0-3 = menuSelected. */
	private byte[] savedPositions = new byte[4];

	private int stackDepth = -1;

	/** Height in pixels of the menu title bar. */
	private static int rowHeight = 20;

	/** Number of menu rows that fit in the visible window at once. */
	private static int visibleRows;

	private static int contentTop = rowHeight;

	private static int contentHeight = 320 - contentTop - 20;

	private static int firstRowY;

	/** Vertical gap in pixels between consecutive menu rows. */
	private static int rowGap = 13;

	/** Height of the up/down scroll arrows drawn above and below the list. */
	private static int arrowHeight;

	/** Number of items loaded so far, relative to progressMax. */
	public static int loadProgress = 0;

	/** Total number of items to load; used to size the progress bar. */
	public static int progressMax = 0;

	/** True while a resource-loading pass is in progress (drives the loading screen). */
	public static boolean loading = false;

	private static GameWorld gameWorld;
	static int phase;
	static int shotOffset;
	static int leftPieceOffset, middlePieceOffset, rightPieceOffset;
	private StringBuffer scoreText = new StringBuffer();
	private int shakeX = 0;
	private int shakeY = 0;
	static long enterTime;
	static long shootTime;
	private static int prevMode;
	
	/** Shared random generator used for the screen shake and the lightning effect. */
	static Random random = new Random(System.currentTimeMillis());
	
	/** Background image drawn behind the gameplay and in-game screens. */
	static Image backdrop;
	
	/** Last aim position tracked while drawing the gameplay screen. */
	private int scrollX;
	private int scrollY;
	
	public static boolean ready;
	
	/** Body text of the result screen. */
	public static String titleText;
	
	/** Headline text of the result screen. */
	public static String subtitle;
	
	/** True until the start time of player animation 6 has been recorded. */
	static boolean firstTime = true;
	
	/** Position of the last path marker drawn into the offscreen buffer. */
	private static int markerX = 0;
	private static int markerY = 0;
	
	/** Animation frame offset of the path markers. */
	private static int markerFrame = 0;
	
	static StringBuffer textBuffer;
	
	/** Time after which the path markers are redrawn. */
	private static long nextMarkerTime = 0;
	
	/** Current (x, y) position of the tornado sprite. */
	private static int[] tornadoPos = new int[2];
	/** Four corners of the tornado's path (x, y). */
	private static int[][] waypoints = new int[4][2];
	/** Index of the waypoint being approached and the slope of the active path segment. */
	private static int waypointIndex = 0;
	private static int waypointSlope = 0;
	/** Large and small bitmap fonts used for text rendering. */
	public static BitmapFont font;
	private static BitmapFont smallFont;
	public static SpriteSheet bubbleSprites;
	/** Raw PNG bytes plus decoded Image for the blue bubble sprite used in gameplay. */
	private static byte[] blueBubbleBytes;
	public static Image blueBubble;
	
	private boolean menuLoaded = false;

	private static SpriteSheet characterSprites;
	private static SpriteSheet coinSprites;
	public static SpriteSheet explosionSprites;
	private static SpriteSheet displaySprites;
	public static SpriteSheet bombSprites;
	private static SpriteSheet explodeSprites;
	private static SpriteSheet tornadoSprites;
	/** Recolored copies of the blue bubble, one per row of colorTable. */
	public static Image[] frames;
	/** Frame of displaySprites shown on the result screen. */
	public static int resultFrame;

	/**
	 * Palette colors of the blue bubble image (row 0) and the replacement colors for each
	 * recolored frame (other rows), stored as RGB triplets.
	 */
	private static short[][] colorTable = {
		{ 0, 0, 0, 1, 69, 180, 19, 93, 210, 27, 102, 221, 35, 108, 225, 63, 135, 251, 100, 159, 255, 109, 164, 255, 132, 179, 255, 159, 196, 255, 208, 226, 255, 255, 255, 255 },
		{ 0, 0, 0, 0, 122, 0, 1, 169, 1, 3, 188, 2, 3, 188, 2, 4, 195, 4, 11, 215, 10, 29, 227, 28, 29, 227, 28, 95, 255, 93, 167, 255, 165, 255, 255, 255 },
		{ 0, 0, 0, 235, 3, 223, 255, 47, 251, 255, 60, 255, 255, 60, 255, 255, 73, 255, 255, 111, 255, 255, 124, 255, 255, 164, 255, 255, 188, 255, 255, 215, 255, 255, 255, 255 },
		{ 0, 0, 0, 180, 1, 15, 210, 19, 35, 221, 27, 44, 225, 35, 51, 251, 63, 78, 255, 100, 112, 255, 109, 120, 255, 132, 142, 255, 159, 167, 255, 208, 212, 255, 255, 255 },
		{ 0, 0, 0, 167, 77, 0, 213, 105, 5, 232, 118, 8, 238, 128, 12, 255, 164, 31, 255, 192, 66, 255, 197, 75, 255, 211, 102, 255, 227, 138, 255, 255, 211, 255, 255, 255 },
		{ 0, 0, 0, 167, 180, 1, 197, 210, 19, 208, 221, 27, 212, 225, 35, 238, 251, 63, 243, 255, 100, 244, 255, 109, 246, 255, 132, 248, 255, 159, 252, 255, 208, 255, 255, 255 },
		{ 0, 0, 0, 110, 110, 110, 131, 131, 131, 139, 139, 139, 145, 145, 145, 168, 168, 168, 186, 186, 186, 190, 190, 190, 200, 200, 200, 212, 212, 212, 234, 234, 234, 255, 255, 255 }
	};
	
	/** Number of bubble frames generated from the palette table, and number of color components per table row. */
	public static int frameCount = colorTable.length;
	private static int colorCount = colorTable[0].length;
	private boolean gameLoaded = false;
	private static Image offscreenImage = null;
	/** Graphics context of offscreenImage, used as the gameplay background buffer. */
	private static Graphics offscreenGraphics = null;
	/** Panel image shown on the win screens. */
	private static Image panelImage;
	/** Animated sprite drawn on the character win screen. */
	private static SpriteSheet winSprite;
	/** Animated sprite drawn on the level-milestone win screen. */
	private static SpriteSheet milestoneSprite;
	
	/** Animations of the level-milestone win screen, selected by index. */
	private static String[] winFiles = { "win10.ajo", "win20.ajo", "win30.ajo" };
	
	/** True when the device is in landscape mode, which the game does not support. */
	private static boolean wrongOrientation = false;
	private boolean logoReady = false;
	private boolean plsDrawn = true;
	public static long now = 0;
	public static long totalTime = 0;
	
	/** Timestamp after which the pre-game PLS splash screen should advance to the game state. */
	private static long plsUntil = 0;
	
	/** One-shot flag that keeps the current score and level for the next single-player submission. */
	public static boolean skipNext = false;
	
	private int cheatIndex = 0;
	public static boolean cheatActivated = false;
	
	private char[] cheatCode = { '9', '7', '1', '0', '3' };
	
	public static boolean running = false;
	public static boolean frameRendered = false;
	
	/** System.currentTimeMillis() captured at the last background music restart. */
	private static long lastPlayTime = 0;
	private static long totalElapsed = 0;
	public static long lastFrameTime;
	public static int elapsedTime;
	/** Lookup table for the PNG chunk CRC, built on first use. */
	private static int[] crcTable;
	static String[] highscoreStrings;
	public static HighScore[] highScores;
	/** The player's rank in the downloaded ranking. */
	public static int playerRank;
	public static HighScore[] onlineScores;
	private static int onlineRank;
	private int listPadding = 8;
	private int listBorder = 2;
	private int rowTotal = listPadding + (listBorder << 1);
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int[] rowHeights;
	private int contentSize;
	private int rowSpacing;
	private int scrollMode;
	private int pendingScroll = -1;
	private boolean showSelection;
	private int selected;
	private int firstVisible;
	private int lastVisible;
	private int scrollOffset = -1;
	public static ListItem[] listItems;
	public static int selectedItem;
	private static boolean timeWindowOpen = true;
	private static Message[] messages;
	private static boolean landscape = false;

	/** Resets the player animation, the shake and tornado timers and the coin timers. */
	static final void resetLevelState() {
		leftPieceOffset = 0;
		middlePieceOffset = 0;
		rightPieceOffset = 0;
		shotOffset = 0;
		phase = 0;
		setPlayerAnimation(0);
		GameWorld.shakeUntil = -10000L;
		GameWorld.tornadoUntil = -10000L;
		resetTornadoPath();
		if (gameWorld != null) {
			if (gameWorld.coinTimers != null) {
				for (int i = 0; i < gameWorld.coinCount; i++) {
					gameWorld.coinTimers[i] = -10000L;
				}
			}
			gameWorld.touchState = 0;
		}
	}

	/** Switches the player's animation, remembering the previous one while shooting (5). */
	static final void setPlayerAnimation(int animation) {
		if (animation == 6) {
			phase = animation;
			if (firstTime) {
				enterTime = now;
				firstTime = false;
				return;
			}
		} else {
			if (animation == 5) {
				prevMode = phase;
				phase = animation;
				shootTime = now;
				return;
			}
			if (phase != 6 && phase != 5) {
				phase = animation;
				enterTime = now;
			}
		}
	}

	/** Returns string {@code index} with "$0" replaced by {@code value} and "$1" by {@code text}. */
	static String formatString(int index, int value, String text) {
		return replaceToken(replaceToken(strings[index], "$0", Integer.toString(value)), "$1", text);
	}

	private static void drawPlayer(Graphics g) {
		int x = GameWorld.path[GameWorld.path.length - 2];
		int y = GameWorld.path[GameWorld.path.length - 1];
		int transform;
		if (x > 120) {
			transform = 0;
		} else {
			transform = 1;
		}
		switch (phase) {
		case 5:
			if (shootTime + 390L < now) {
				characterSprites.drawFrame(g, 31, x - 12, y + (leftPieceOffset >> 10), (byte) 0);
				characterSprites.drawFrame(g, 32, x - 5, y + (middlePieceOffset >> 10), (byte) 0);
				characterSprites.drawFrame(g, 33, x + 5, y + (rightPieceOffset >> 10), (byte) 0);
				characterSprites.drawAnimationTransformed(g, 5, now, x, y + (shotOffset >> 10), (byte) transform, true);
				return;
			}
			break;
		case 6:
			characterSprites.drawAnimationTransformed(g, 6, now, x, y, (byte) transform, true);
			return;
		default:
			characterSprites.drawAnimationTransformed(g, phase, now, x, y, (byte) transform, true);
			break;
		}
	}

	/** Redraws the path markers into the offscreen buffer every 100 ms and copies the buffer to the screen. */
	private static void drawPathMarkers(Graphics g) {
		if (nextMarkerTime < now) {
			nextMarkerTime = now + 100L;
			if (backdrop != null) {
				offscreenGraphics.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			int frame = markerFrame;
			for (int i = GameWorld.path.length - 2; i >= 0; i -= 2) {
				markerX = GameWorld.path[i] - 6;
				markerY = GameWorld.path[i + 1] - 6;
				frame = (frame + 1) % 5;
				coinSprites.drawModule(offscreenGraphics, frame, markerX, markerY, (byte) 0);
			}
			markerFrame = (markerFrame + 1) % 5;
		}
		g.drawImage(offscreenImage, 0, 0, 0);
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, 240, displaySprites.frameHeight(0));
		switch (GameWorld.gameMode) {
		case 0: {
			displaySprites.drawModule(g, 0, 0, 0, (byte) 0);
			displaySprites.drawModule(g, GameWorld.characterIndex + 3, 4, 4, (byte) 0);
			String text;
			if (GameWorld.targetCount - GameWorld.clearedCount > 0) {
				text = Integer.toString(GameWorld.targetCount - GameWorld.clearedCount);
			} else {
				text = Integer.toString(0);
			}
			font.drawString(g, text, 43, 2, Graphics.RIGHT | Graphics.TOP);
			break;
		}
		case 1: {
			displaySprites.drawModule(g, 2, 0, 0, (byte) 0);
			String text;
			if (0L < GameWorld.timeLimit - (now - GameWorld.timeStart)) {
				text = Integer.toString(GameWorld.timeLimit - (int) (now - GameWorld.timeStart) >> 10);
			} else {
				text = Integer.toString(0);
			}
			font.drawString(g, text, 43, 2, Graphics.RIGHT | Graphics.TOP);
			break;
		}
		case 2:
			displaySprites.drawModule(g, 1, 0, 0, (byte) 0);
			break;
		case 3: {
			displaySprites.drawModule(g, 0, 0, 0, (byte) 0);
			String text;
			if (GameWorld.targetScore - GameWorld.score > 0L) {
				text = Integer.toString((int) (GameWorld.targetScore - GameWorld.score));
			} else {
				text = Integer.toString(0);
			}
			font.drawString(g, text, 43, 2, Graphics.RIGHT | Graphics.TOP);
			break;
		}
		}
		scoreText.delete(0, scoreText.length());
		int divisor = 100000;
		if (GameWorld.score == 0) {
			scoreText.append("000000");
		} else {
			while (GameWorld.score / divisor == 0) {
				divisor /= 10;
				scoreText.append("0");
			}
			scoreText.append(GameWorld.score);
		}
		font.drawString(g, scoreText.toString(), 171, 3, Graphics.LEFT | Graphics.TOP);
		Actor.drawFrame(g, 119, 11, gameWorld.characterId);
		scoreText.delete(0, scoreText.length());
		scoreText.append("x");
		scoreText.append(GameWorld.lives);
		font.drawString(g, scoreText.toString(), 86, 3, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 240, 320);
	}

	/** Draws the collectable coins; a coin blinks during its last 5 seconds. */
	private static void drawCoins(Graphics g) {
		for (int i = 0; i < gameWorld.coinCount; i++) {
			if (gameWorld.coinTimers[i] >= now && (gameWorld.coinTimers[i] - 5000L >= now || (now / 500L & 1L) == 1L)) {
				int k = i << 1;
				int x = gameWorld.coinPositions[k] - (coinSprites.frameWidth(0) >> 1);
				int y = gameWorld.coinPositions[k + 1] - (coinSprites.frameHeight(0) >> 1);
				coinSprites.drawFrame(g, 0, x, y, (byte) 0);
			}
		}
	}

	private static void drawObjects(Graphics g, boolean updatePositions) {
		for (Actor actor = GameWorld.firstActor; actor != null; actor = actor.nextActor) {
			actor.draw(g, updatePositions);
		}
	}

	private static void drawText(Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (gameWorld.messageY > 0) {
			font.drawStringBox(g, gameWorld.messageText, gameWorld.messageX, gameWorld.messageY, gameWorld.messageWidth, 320, Graphics.HCENTER | Graphics.TOP);
		}
		for (int i = 0; i < 5; i++) {
			int x = gameWorld.popupX[i];
			int y;
			if ((y = gameWorld.popupY[i]) > 0 && (y > 80 || (320 / y & 1) == 1)) {
				font.drawString(g, gameWorld.popupText[i].toString(), x, y, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		if (gameWorld.bonusY > 0) {
			font.drawString(g, gameWorld.bonusText.toString(), gameWorld.bonusX, gameWorld.bonusY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/** Sets up the rectangular path the tornado follows, starting above the end of the bubble path. */
	static void resetTornadoPath() {
		if (tornadoSprites != null) {
			tornadoPos[0] = GameWorld.path[GameWorld.path.length - 2] - (tornadoSprites.frameWidth(0) >> 1);
			tornadoPos[1] = GameWorld.path[GameWorld.path.length - 1] - tornadoSprites.frameHeight(0);
			waypoints[0][0] = tornadoPos[0];
			waypoints[0][1] = tornadoPos[1];
			if (tornadoPos[0] > 120) {
				waypoints[1][0] = 10;
			} else {
				waypoints[1][0] = 140;
			}
			waypoints[1][1] = tornadoPos[1];
			waypoints[2][0] = tornadoPos[0];
			waypoints[2][1] = tornadoPos[1] + 160;
			waypoints[3][0] = waypoints[1][0];
			waypoints[3][1] = tornadoPos[1] + 160;
			waypointSlope = (waypoints[1][1] - tornadoPos[1]) / (waypoints[1][0] - tornadoPos[0]);
			waypointIndex = 1;
			return;
		}
		tornadoPos[1] = 0;
		tornadoPos[0] = 0;
		waypointIndex = 1;
	}

	public MainCanvas(boolean loadAssets) {
		setFullScreenMode(true);
		landscape = false;
		screenMode = 0;
		state = 0;
		menuId = 0;
		if (loadAssets) loadResources();
	}
	
	public final void updateProgress() {
		if (loading) {
			repaint();
			serviceRepaints();
			loadProgress++;
 		}
	}
	
	/**
	 * Loads the resources shared by every screen: fonts, music, the small UI sprites
	 * and the star graphic.
	 */
	private void loadResources() {
		loading = true;
		progressMax = 12;
		loadProgress = 0;
		updateProgress();
		updateProgress();
		font = BitmapFont.create(loadBytes("f1.ajofont"));
		updateProgress();
		smallFont = BitmapFont.create(loadBytes("f2.ajofont"));
		updateProgress();
		bubbleSprites = new SpriteSheet(loadBytes("bubblesitems.ajo"), 0);
		updateProgress();
		blueBubbleBytes = loadBytes("blueBubble.png");
		updateProgress();
		blueBubble = Image.createImage(blueBubbleBytes, 0, blueBubbleBytes.length);
		updateProgress();
		menuMusicId = SoundManager.getInstance().loadSound(menuMusicFile);
		menuMusicLoaded = true;
		updateProgress();
		gameMusicId = SoundManager.getInstance().loadSound(gameMusicFile);
		gameMusicLoaded = true;
		updateProgress();
		triangleSprite = new SpriteSheet(loadBytes("m_tri.ajo"), 0);
		updateProgress();
		arrowHeight = triangleSprite.frameHeight(0) + 2;
		starImage = loadImage(starImageFile);
		updateProgress();
		loadProgress = progressMax;
		updateProgress();
		loading = false;
	}
	
	/**
	 * Loads the main-menu specific assets (background, music, title and character
	 * sprite). Called whenever the menu screen needs to be (re)shown.
	 */
	public final void loadMenuResources() {
		keyInput.reset();
		if (menuLoaded) {
			return;
		}
		loading = true;
		progressMax = 6;
		loadProgress = 0;
		updateProgress();
		loadResources();
		updateProgress();
		if (bgImage == null) {
			bgImage = loadImage("m_bg.png");
		}
		updateProgress();
		if (!menuMusicLoaded) {
			menuMusicId = SoundManager.getInstance().loadSound(menuMusicFile);
		}
		lastPlayTime = 0;
		System.out.println("menuMusicLoaded : : " + menuMusicId);
		if (titleImage == null) {
			titleImage = loadImage("m_ti.png");
		}
		updateProgress();
		if (characterSprite == null) {
			characterSprite = new SpriteSheet(loadBytes("m_cha.ajo"), 0);
		}
		updateProgress();
		loadProgress = progressMax;
		updateProgress();
		menuLoaded = true;
		loading = false;
		System.gc();
	}
	
	/** Loads every asset needed by the gameplay screen (sprites, music and the palette swapped bubble frames). */
	public final void loadGameResources() {
		keyInput.reset();
		if (gameLoaded) {
			return;
		}
		loading = true;
		progressMax = 10;
		loadProgress = 0;
		updateProgress();
		updateProgress();
		characterSprites = new SpriteSheet(loadBytes("character.ajo"), 0);
		updateProgress();
		coinSprites = new SpriteSheet(loadBytes("waycoins.ajo"), 0);
		updateProgress();
		explosionSprites = new SpriteSheet(loadBytes("explosions.aej"), 12000, false);
		updateProgress();
		displaySprites = new SpriteSheet(loadBytes("display.ajo"), 0);
		updateProgress();
		bombSprites = new SpriteSheet(loadBytes("bomcolos.ajo"), 0);
		updateProgress();
		explodeSprites = new SpriteSheet(loadBytes("explode.ajo"), 0);
		updateProgress();
		tornadoSprites = new SpriteSheet(loadBytes("tornado.ajo"), 0);
		updateProgress();
		offscreenImage = Image.createImage(240, 320);
		if (offscreenGraphics == null) {
			offscreenGraphics = offscreenImage.getGraphics();
		}
		updateProgress();
		if (!gameMusicLoaded) {
			gameMusicId = SoundManager.getInstance().loadSound(gameMusicFile);
		}
		lastPlayTime = 0;
		updateProgress();
		frames = new Image[frameCount];
		frames[0] = blueBubble;
		updateProgress();
		short[][] colorCombos = new short[colorCount / 3][4];
		for (int frame = 1; frame < frameCount; ++frame) {
			int k = 0;
			int j = 0;
			while (k < colorCount) {
				colorCombos[j][0] = getPaletteIndex(blueBubbleBytes, new short[]{colorTable[0][k], colorTable[0][k + 1], colorTable[0][k + 2]});
				colorCombos[j][1] = colorTable[frame][k];
				colorCombos[j][2] = colorTable[frame][k + 1];
				colorCombos[j][3] = colorTable[frame][k + 2];
				k += 3;
				++j;
			}
			byte[] frameData = setupFrames(blueBubbleBytes, colorCombos);
			if (frameData != null) {
				frames[frame] = Image.createImage(frameData, 0, frameData.length);
			}
		}
		loadProgress = progressMax;
		updateProgress();
		gameLoaded = true;
		loading = false;
	}
	
	/** Returns the index of the given RGB color in the PLTE chunk of a PNG image, or -1 if the chunk does not hold it or there is none. */
	private static short getPaletteIndex(byte[] png, short[] rgb) {
		int pos = 8;
		while (pos < png.length) {
			int length = (png[pos] << 24) + (png[pos + 1] << 16) + (png[pos + 2] << 8) + (png[pos + 3] & 0xff);
			if (png[pos + 4] == 80 && png[pos + 5] == 76 && png[pos + 6] == 84 && png[pos + 7] == 69) {
				int start = pos + 8;
				int at = 0;
				int offset = 0;
				while (offset < length) {
					at = start + offset;
					if (png[at] == (byte) rgb[0] && png[at + 1] == (byte) rgb[1] && png[at + 2] == (byte) rgb[2]) {
						return (short) (offset / 3);
					}
					offset += 3;
				}
			}
			pos = pos + 8 + length + 4;
		}
		return -1;
	}
	
	/**
	 * Returns a copy of a PNG image whose palette entries are replaced as listed in
	 * {@code combos} (index, r, g, b), with the PLTE chunk CRC recomputed; null if the
	 * image has no PLTE chunk.
	 */
	private static byte[] setupFrames(byte[] png, short[][] combos) {
		byte[] copy = new byte[png.length];
		System.arraycopy(png, 0, copy, 0, png.length);
		int pos = 8;
		while (pos < copy.length) {
			int length = (copy[pos] << 24) + (copy[pos + 1] << 16) + (copy[pos + 2] << 8) + (copy[pos + 3] & 0xff);
			if (copy[pos + 4] != 80 || copy[pos + 5] != 76 || copy[pos + 6] != 84 || copy[pos + 7] != 69) {
				pos = pos + 8 + length + 4;
				continue;
			}
			int start = pos + 8;
			for (int i = 0; i < combos.length; i++) {
				int at = start + combos[i][0] * 3;
				copy[at] = (byte) combos[i][1];
				copy[at + 1] = (byte) combos[i][2];
				copy[at + 2] = (byte) combos[i][3];
			}
			// CRC-32 over the chunk type and data
			int remaining = length + 4;
			int index = pos + 4;
			if (crcTable == null) {
				crcTable = new int[256];
				for (int i = 0; i < 256; i++) {
					int c = i;
					int bit = 8;
					while (--bit >= 0) {
						if ((c & 1) != 0) {
							c = 0xedb88320 ^ c >>> 1;
							continue;
						}
						c >>>= 1;
					}
					crcTable[i] = c;
				}
			}
			int crc = -1;
			while (--remaining >= 0) {
				crc = crcTable[(crc ^ copy[index++]) & 0xff] ^ crc >>> 8;
			}
			long value = ~crc & 0xffffffffL;
			int crcPos = pos + 8 + length;
			copy[crcPos] = (byte) ((value & ~0xffffffL) >> 24);
			copy[crcPos + 1] = (byte) ((value & 0xff0000L) >> 16);
			copy[crcPos + 2] = (byte) ((value & 0xff00L) >> 8);
			copy[crcPos + 3] = (byte) (value & 0xffL);
			return copy;
		}
		return null;
	}
	
	/** Releases the gameplay sprites, the offscreen buffer and the palette frames to free memory. */
	public final void unloadLevelAssets() {
		characterSprites = null;
		coinSprites = null;
		explosionSprites = null;
		displaySprites = null;
		explodeSprites = null;
		tornadoSprites = null;
		offscreenImage = null;
		offscreenGraphics = null;
		for (int i = 0; i < frames.length - 1; ++i) {
			frames[i] = null;
		}
		frames = null;
		System.gc();
		gameLoaded = false;
	}
	
	/** Loads the HUD panel and win-sprite used to display the character/win screen. */
	public final void loadCharWinAssets() {
		keyInput.reset();
		loading = true;
		progressMax = 3;
		loadProgress = 0;
		updateProgress();
		updateProgress();
		panelImage = loadImage("g_w_pf.png");
		updateProgress();
		winSprite = new SpriteSheet(loadBytes("charwin.ajo"), 0);
		updateProgress();
		loadProgress = progressMax;
		updateProgress();
		loading = false;
	}
	
	/** Releases the character/win screen assets. */
	public static void unloadCharWinAssets() {
		panelImage = null;
		winSprite = null;
	}
	
	/** Loads the panel and the animation of the level-milestone win screen with the given index. */
	public final void loadWinAssets(int index) {
		loading = true;
		progressMax = 3;
		loadProgress = 0;
		updateProgress();
		updateProgress();
		panelImage = loadImage("g_w_pf.png");
		updateProgress();
		milestoneSprite = new SpriteSheet(loadBytes(winFiles[index]), 0);
		updateProgress();
		loadProgress = progressMax;
		updateProgress();
		loading = false;
	}
	
	/** Releases the milestone win screen panel and animation sprite. */
	public static void unloadWinAssets() {
		panelImage = null;
		milestoneSprite = null;
	}
	
	/**
	 * Loads the localized string tables for the given language.
	 * 
	 * @param index     the index of the language (index into Mid.languageCodes).
	 * @param selectAll whether to also select and save the language.
	 */
	private static void loadLanguage(int index, boolean selectAll) {
		if (selectAll) {
			Mid.language = index;
			Mid.saveSettings();
		}
		strings = readStringTable("lang" + Mid.languageCodes[Mid.language] + ".dat");
		highscoreStrings = readStringTable("highscores" + Mid.languageCodes[Mid.language] + ".dat");
	}
	
	/** Returns a copy of {@code str} with every occurrence of {@code from} replaced by {@code to}. */
	private static String replaceToken(String str, String from, String to) {
		int strLen = str.length();
		if (strLen == 0) return str;
		int fromLen = from.length();
		if (fromLen == 0) {
			return str;
		}
		StringBuffer sb = new StringBuffer();
		int pos = str.indexOf(from);
		while (pos != -1) {
			if (pos != 0) {

				sb.append(str.substring(0, pos) + to);
			} else {
				sb.append(to);
			}
			str = str.substring(pos + fromLen);
			pos = str.indexOf(from);
		}
		sb.append(str);
		return sb.toString();
	}
	
	/**
	 * Reads a newline-separated UTF-8 string table from a resource file, with caret signs converted into the new line signs.
	 * 
	 * @param filename the name of the resource file.
	 * 
	 * @return a string table, or null if it could not be read.
	 */
	private static String[] readStringTable(String filename) {
		String[] strLines = null;
		try {
			byte[] aBytes = ResourceLoader.getInstance().readResource(filename);
			Vector vStrLines = new Vector();
			ByteArrayInputStream iStream = new ByteArrayInputStream(aBytes);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int i = iStream.read();
			while (i != -1) {
				if (i != 0xa) {
					line.write(i);
				} 
				if (i == 0xa) {
					vStrLines.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
				i = iStream.read();
			}
			strLines = new String[vStrLines.size()];
			for (i = 0 ; i < vStrLines.size(); ++i) {
				strLines[i] = (String)vStrLines.elementAt(i);
				strLines[i] = replaceToken(strLines[i], "^", "\n");
				if (strLines[i].endsWith("\r")) {
					strLines[i] = strLines[i].substring(0, strLines[i].length() - 1);
				}
			}
		} catch(Exception ex) {
			strLines = null;
		}
		return strLines;
	}
	
	/** Loads a resource file into byte array. Retries up to 10 times, garbage-collecting between failed attempts. */
	public static final byte[] loadBytes(String filename) {
		byte[] bytes = null;
		for (int attempt = 0; attempt < 10; ++attempt) {
			try {
				bytes = ResourceLoader.getInstance().readResource(filename);
				break;
			} catch (Error e) {
				freeMemory();
			} catch (Exception ex) {
				freeMemory();
			}
		}
		return bytes;
	}
	
	/** Loads an image resource, retrying up to 10 times with GC and a short sleep between failed attempts. */
	static final Image loadImage(String filename) {
		Image result = null;
		for (int attempt = 0; attempt < 10; ++attempt) {
			try {
				result = ResourceLoader.loadImage(filename);
				break;
			} catch (Error e) {
				freeMemory();
			} catch (Exception ex) {
				freeMemory();
			}
		}
		return result;
	}
	
	/** Runs the garbage collector and waits briefly before a retry. */
	private static void freeMemory() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch(Exception e) {e.printStackTrace();}
	}
	
	public final void showNotify() {
		keyInput.reset();
		if (Mid.canvas != null && gameWorld != null && screenMode == 2) {
			GameWorld.pause();
		}
	}
	
	public final void hideNotify() {
		keyInput.reset();
		if (Mid.canvas != null && gameWorld != null && screenMode == 2) {
			GameWorld.pause();
		}
	}
	
	/** Main render entry point called by the platform. Picks the right screen to draw based on the current game state. */
	public final void paint(Graphics g) {
		if (getWidth() >= getHeight()) {
			wrongOrientation = true;
			if (levelStartTime == 2) {
				hideNotify();
				showNotify();
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 255);
			g.drawString("Game doesn't support", 100, 100, 0);
			g.drawString("this mode.Please switch", 100, 120, 0);
			g.drawString("to Portrait mode.", 100, 140, 0);
			return;
		} else {
			wrongOrientation = false;
			if (!running) {
				g.setColor(0xff000000);
				if (isGreater(getWidth(), getHeight())) {
					g.fillRect(0, 0, getWidth(), getHeight());
				} else {
					g.fillRect(0, 0, 240, 320);
				}
				
			} else {
				if (loading) {
					SoundManager.getInstance().stopAll();
					g.setColor(0xff000000);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xffff9900);
					g.fillRect(4, 314, 232, 4);
					g.setColor(0xff000000);
					g.fillRect(5, 315, 230, 2);
					g.setColor(0xffff9900);
					g.fillRect(5, 315, loadProgress * 230 / progressMax, 2);
					return;
				}
				if (MainCanvas.popup != null) {
					MainCanvas.popup.paint(g);
				} else if (MainCanvas.overlay != null) {
					MainCanvas.overlay.paint(g);
				} else {
					switch (state) {
					case 0: {
						logoReady = false;
						g.setColor(0);
						g.fillRect(0, 0, 240, 320);
						switch (logoStage) {
							case 1: case 5: {
								g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
								g.drawRGB(frameBuffer, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
								break;
							}
							case 2: {
								g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
								break;
							}
							case 3: {
								g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
								drawRings(g, 0, now, 0);
								if (now - phaseStart < 150) g.drawRGB(ringPixels[0], 0, 70, logoX + ringCenterX - 35, logoY + ringCenterY - 35, 70, 70, true);
								if (now - phaseStart > 150) {
									drawRings(g, 1, now - 150, -10);
									if (now - 150 - phaseStart < 100) g.drawRGB(ringPixels[1], 0, 70, logoX + ringCenterX - 35, logoY + ringCenterY - 35, 70, 70, true);
								}
								break;
							}
							case 4: {
								g.drawImage(logoImage, logoX, logoY, Graphics.LEFT | Graphics.TOP);
								break;
							}
						}
						logoReady = true;
						break;
					}
					case 1: {
						drawBackground(g);
						if (cheatActivated) {
							font.drawStringBox(g, ".", 0, rowHeight, 240, rowHeight, Graphics.HCENTER | Graphics.VCENTER);
						}
						if (menuId == 0) {
							g.drawImage(titleImage, 120, rowHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							g.setClip(0, 0, 240, 320);
							g.setColor(0xff432c07);
							g.fillRect(0, 0, 240, rowHeight);
							g.setColor(0xffe8c90f);
							g.drawLine(0, rowHeight, 240, rowHeight);
							font.drawStringBox(g, strings[menuId], 0, 0, 240, rowHeight, Graphics.HCENTER | Graphics.VCENTER);
						}
								
						if (menuId != 7 && menuId != 8) {
							g.setClip(0, 0, 240, 320);
							characterSprite.drawAnimation(g, 0, now, 135, 155, true);
							g.setClip(135, 155, characterSprite.animationWidth(0), characterSprite.animationWidth(characterFrame));
							characterSprite.drawAnimation(g, 1, now, 135, 155, true);
							g.setClip(0, 0, 240, 320);
						}
								
						int row = firstRowY;
						for (int i = menuTop; i <= menuBottom; ++i) {
							if (i == menuSelected) {
								int rowLength;
								if (menuId == 3) {
									rowLength = font.splitLines(Mid.languageNames[i].toCharArray(), 240)[0][2] + 46;
								} else {
									rowLength = font.splitLines(strings[currentMenu[i]].toCharArray(), 240)[0][2] + 46;
								}
								g.setColor(0xff3864d4);
								g.fillRoundRect(-5, row, rowLength, 19, 10, 10);
							}
							g.setClip(0, 0, 240, 320);
							if (menuId == 3) {
								font.drawString(g, Mid.languageNames[i], 23, row, Graphics.LEFT | Graphics.TOP);
								
							} else if (menuId == 0 && timeWindowOpen && i != menuSelected && strings[currentMenu[i]].equals(strings[66])) {
								if ((System.currentTimeMillis() / 500) % 2 == 0) font.drawString(g, strings[currentMenu[i]], 23, row + 1, Graphics.LEFT | Graphics.TOP);
							} else {
								font.drawString(g, strings[currentMenu[i]], 23, row + 1, Graphics.LEFT | Graphics.TOP);
							}
							row += font.lineHeight + rowGap;
						 }
								
						if (menuTop > 0) {
							triangleSprite.drawFrame(g, 0, 46, rowHeight + (arrowHeight >> 1), (byte) 0);
						}
						if (menuBottom < currentMenu.length - 1) {
							triangleSprite.drawFrame(g, 1, 46, 300 - arrowHeight - (arrowHeight >> 2), (byte) 0);
						}
						drawSoftKeys(g, menuFlags);
						break;
					}
					case 2: {
						if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
							g.translate(-shakeX, -shakeY);
						}
						switch (screenMode) {
							case 3: {
				 				drawPathMarkers(g);
				 				drawHud(g);
				 				drawPlayer(g);
				 				drawText(g);
				 				drawObjects(g, true);
				 				if (GameWorld.firstActor == null) {
					 				for (int i = 0; i < gameWorld.explosionPoints.length; ++i) {
										int point;
										if ((point = gameWorld.explosionPoints[i]) < GameWorld.pathProgress) {
					 						int offset = (point % GameWorld.SPACING << 10) / GameWorld.SPACING;
					 						int j = point / GameWorld.SPACING << 1;
					 						int x = GameWorld.interpolate(GameWorld.path[j], GameWorld.path[j + 2], 0L, 1024L, offset);
					 						int y = GameWorld.interpolate(GameWorld.path[j + 1], GameWorld.path[j + 3], 0L, 1024L, offset);
					 						explosionSprites.drawAnimationTransformed(g, 1, now, x, y, (byte) 0, true);
										}
									}
								} 
				 				if ((System.currentTimeMillis() / 500 & 1) == 1) {
					 				font.drawStringBox(g, strings[43], 10, 50, 220, 92, Graphics.HCENTER | Graphics.VCENTER);
				 				}
				 				break;
							}
							case 4: {
				 				drawPathMarkers(g);
				 				drawHud(g);
				 				drawCoins(g);
				 				drawPlayer(g);
				 				drawObjects(g, false);
				 				if (shootTime + 390 > now) {
					 				int x = GameWorld.path[GameWorld.path.length - 2];
					 				int y = GameWorld.path[GameWorld.path.length - 1];
					 				int direction = (x > 120) ? 0 : 1;
					 				characterSprites.drawAnimationTransformed(g, prevMode, now, x, y, (byte)direction, true);
					 				x = GameWorld.path[GameWorld.path.length - 2];
					 				y = GameWorld.path[GameWorld.path.length - 1];
					 				explodeSprites.drawAnimationTransformed(g, 0, now, (x - 12), y + (shotOffset >> 10), (byte) 0, true);
				 				}
				 				if (GameWorld.lives <= 1) {
					 				font.drawStringBox(g, strings[42], 10, 50, 220, 92, Graphics.HCENTER | Graphics.VCENTER);
				 				}
				 				break;
							}
							case 5: {
								g.setClip(0, 0, 240, 320);
								g.setColor(0xff432c07);
								g.fillRect(0, 0, 240, 40);
								g.setColor(0xffffffff);
								g.drawLine(0, 40, 240, 40);
								g.setColor(0xff432c07);
								g.fillRect(0, 320 - 40, 240, 40);
								g.setColor(0xffffffff);
								g.drawLine(0, 320 - 40, 240, 320 - 40);
								g.setClip(0, 41, 240, 239);
								for (int i = 0; i < 360; i += 30) {
									if ((i / 30) % 2 == 0) {
										g.setColor(rayColor);
									} else {
										g.setColor(rayColorAlt);
									}
									g.fillArc(-120, -160, 480, 640, i + rotation, 30);
								}
								g.drawImage(panelImage, 120, 320 - (panelImage.getHeight() >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
								winSprite.drawAnimation(g, 0, now, 120, 320 - (panelImage.getHeight() >> 1) - 40 - (winSprite.frameHeight(0) >> 1), true);
								g.setClip(0, 0, 240, 320);
								font.drawString(g, strings[47], 120, 20, Graphics.HCENTER | Graphics.VCENTER);
								font.drawString(g, strings[48], 120, 300, Graphics.HCENTER | Graphics.VCENTER);
								break;
							}
							case 6: {
								g.drawImage(backdrop, 0, 0, Graphics.LEFT | Graphics.TOP);
								int top = 53 + (font.lineHeight >> 1);
								int height = (font.lineSpacing << 1) + font.lineHeight;
								int y = 320 - top - ((displaySprites.frameHeight(resultFrame) >> 1) + (displaySprites.frameHeight(resultFrame) >> 2));
								int bodyHeight = 320 - ((top + height << 1) + (displaySprites.frameHeight(resultFrame) >> 2));
								font.drawStringBox(g, subtitle, 0, top, 240, height, Graphics.HCENTER | Graphics.VCENTER);
								font.drawStringBox(g, titleText, 0, top + height, 240, bodyHeight, Graphics.HCENTER | Graphics.VCENTER);
								displaySprites.drawModule(g, resultFrame, 120 - (displaySprites.frameWidth(resultFrame) >> 1), y, (byte) 0);
								switch (GameWorld.gameMode) {
								case 0:
									displaySprites.drawModule(g, GameWorld.characterIndex + 3, 120 - (displaySprites.frameWidth(GameWorld.characterIndex + 3) >> 1), y - displaySprites.frameWidth(GameWorld.characterIndex + 3), (byte) 0);
									break;
								case 3:
									font.drawString(g, Integer.toString(gameWorld.finalCount), 120, y - (displaySprites.frameHeight(resultFrame) >> 2), Graphics.HCENTER | Graphics.VCENTER);
									break;
								}
								if (GameWorld.curtainVisible) {
									g.setColor(0xff000000);
									g.fillRect(0, 0, 240, GameWorld.curtainTop);
									g.setColor(0xffe8c90f);
									g.drawLine(0, GameWorld.curtainTop, 240, GameWorld.curtainTop);
									g.setColor(0xff000000);
									g.fillRect(0, GameWorld.curtainBottom, 240, 320 - GameWorld.curtainBottom);
									g.setColor(0xffe8c90f);
									g.drawLine(0, GameWorld.curtainBottom, 240, GameWorld.curtainBottom);
								}
								break;
							}
							case 7: {
					 			g.setClip(0, 0, 240, 320);
								g.setColor(0xff432c07);
								g.fillRect(0, 0, 240, 40);
								g.setColor(0xffffffff);
								g.drawLine(0, 40, 240, 40);
								g.setColor(0xff432c07);
								g.fillRect(0, 320 - 40, 240, 40);
								g.setColor(0xffffffff);
								g.drawLine(0, 320 - 40, 240, 320 - 40);
								g.setClip(0, 41, 240, 239);
								int colorOne = rayColor;
								int colorTwo = rayColorAlt;
								if (GameWorld.level == 9) {
									colorOne = ray10Color;
									colorTwo = ray10ColorAlt;
								} else if (GameWorld.level == 19) {
									colorOne = ray20Color;
									colorTwo = ray20ColorAlt;
								} else if (GameWorld.level == 29) {
									colorOne = ray30Color;
									colorTwo = ray30ColorAlt;
								}
					 			for (int i = 0; i < 360; i += 30) {
									if ((i / 30) % 2 == 0) {
										g.setColor(colorTwo);
										
									} else {
										g.setColor(colorOne);
									}
									
									g.fillArc(-120, -160, 480, 640, i + rotation, 30);
								 }
								g.drawImage(panelImage, 120, 320 - (panelImage.getHeight() >> 1) - 40, Graphics.HCENTER | Graphics.VCENTER);
								milestoneSprite.drawAnimation(g, 0, now, 120, 320 - (panelImage.getHeight() >> 1) - 40 - (milestoneSprite.frameHeight(0) >> 1) - 10, true);
								g.setClip(0, 0, 240, 320);
								font.drawString(g, strings[47], 120, 20, Graphics.HCENTER | Graphics.VCENTER);
								font.drawString(g, strings[48], 120, 300, Graphics.HCENTER | Graphics.VCENTER);
					 			break;
							}
							default: {
								if (GameWorld.level >= 0) {
									if (GameWorld.shakeUntil >= now) {
										shakeX = random.nextInt() % 3;
										shakeY = random.nextInt() % 3;
										g.translate(shakeX, shakeY);
									}
									drawGameplay(g);
								}
								break;
							}
						}
						break;
					}
					case 3: {
						if (plsImage != null && plsDrawn) {
							g.drawImage(plsImage, 0, 0, 0);
							plsDrawn  = false;
						}
						break;
						}
					}
				}
			}
		}
	}
	
	/** Draws the running game: path, HUD, coins, player or tornado, objects, particles and texts. */
	private void drawGameplay(Graphics g) {
		drawPathMarkers(g);
		drawHud(g);
		g.setClip(0, 0, 240, 320);
		drawCoins(g);
		if (GameWorld.tornadoUntil >= now) {
			int previous = waypointIndex - 1;
			int target;
			if ((target = waypointIndex) == 4) {
				target = 0;
			}
			if (waypoints[target][0] > waypoints[previous][0]) {
				tornadoPos[0] += 24;
				tornadoPos[1] = waypoints[previous][1] + (tornadoPos[0] - waypoints[previous][0]) * waypointSlope;
				if (tornadoPos[0] >= waypoints[target][0] && waypointIndex < 4) {
					if (++waypointIndex == 4) {
						waypointSlope = (waypoints[0][1] - waypoints[waypointIndex - 1][1]) / (waypoints[0][0] - waypoints[waypointIndex - 1][0]);
					} else if (waypointIndex < 4) {
						waypointSlope = (waypoints[waypointIndex][1] - waypoints[waypointIndex - 1][1]) / (waypoints[waypointIndex][0] - waypoints[waypointIndex - 1][0]);
					}
				}
			} else {
				tornadoPos[0] -= 24;
				tornadoPos[1] = waypoints[previous][1] + (tornadoPos[0] - waypoints[previous][0]) * waypointSlope;
				if (tornadoPos[0] <= waypoints[target][0] && waypointIndex < 4) {
					if (++waypointIndex == 4) {
						waypointSlope = (waypoints[0][1] - waypoints[waypointIndex - 1][1]) / (waypoints[0][0] - waypoints[waypointIndex - 1][0]);
					} else if (waypointIndex < 4) {
						waypointSlope = (waypoints[waypointIndex][1] - waypoints[waypointIndex - 1][1]) / (waypoints[waypointIndex][0] - waypoints[waypointIndex - 1][0]);
					}
				}
			}
			tornadoSprites.drawAnimationTransformed(g, 0, now, tornadoPos[0], tornadoPos[1], (byte) 0, true);
			characterSprites.drawFrame(g, 30, GameWorld.path[GameWorld.path.length - 2] - (characterSprites.animationWidth(30) >> 1), GameWorld.path[GameWorld.path.length - 1], (byte) 0);
		} else {
			drawPlayer(g);
		}
		drawObjects(g, true);
		triangleSprite.drawFrame(g, 1, 240 - triangleSprite.animationWidth(1) - 7, 320 - triangleSprite.animationHeight(1) - 7, (byte) 0);
		if (Math.abs(gameWorld.aimX - scrollX) > 15 || gameWorld.aimY - scrollY > 15) {
			scrollX = gameWorld.aimX;
			scrollY = gameWorld.aimY - 10;
		}
		particles:
		for (int i = 0; i < gameWorld.particles.length; i++) {
			if (gameWorld.particleTypes[i] != -1) {
				int[][] group = gameWorld.particles[i];
				for (int j = 0; j < group.length; j++) {
					int[] particle;
					int life;
					if ((life = (particle = group[j])[4]) > 0) {
						int px = (int) GameWorld.fromFixed(particle[0], 10);
						int py = (int) GameWorld.fromFixed(particle[1], 10);
						if (px > 0 && px < 239 && py > 0 && py < 319) {
							switch (gameWorld.particleTypes[i]) {
							case 0:
								if (j <= 10) {
									// lightning: three jittered segments along the particle's direction
									int x = px;
									int y = py;
									int dx = particle[2];
									int dy = particle[3];
									int length = GameWorld.sqrt(dx * dx + dy * dy);
									int step = 0;
									int color = 24831;
									if (length != 0) {
										for (int k = 0; k < 3; k++) {
											if (step != 40) {
												step = Math.abs(random.nextInt() % (40 - step));
											}
											color += 12288;
											g.setColor(color);
											int jitterX;
											while ((jitterX = random.nextInt() % 10) == 0) {}
											int jitterY;
											while ((jitterY = random.nextInt() % 10) == 0) {}
											int nextX = x + step * dx / length + jitterX;
											int nextY = y + step * dy / length + jitterY;
											g.drawLine(x, y, nextX, nextY);
											x = nextX;
											y = nextY;
										}
									}
									break;
								}
								break particles;
							default:
								g.setColor(GameWorld.interpolate(16776960, 16711680, 0L, 500L, 500 - life));
								g.drawLine(px, py, px + (int) GameWorld.fromFixed(particle[2], 10), py + (int) GameWorld.fromFixed(particle[3], 10));
								break;
							}
						}
					}
				}
			}
		}
		drawText(g);
		Actor.drawFrame(g, gameWorld.aimX, gameWorld.aimY, gameWorld.cursorCharacter);
	}
	
	public static void drawBackground(Graphics g) {
		g.setColor(0xff000000);
		g.fillRect(0, 0, 240, 320);
		if (menuId != 7 && menuId != 8 && state != 2) {	g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);} else g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void drawSoftKeys(Graphics g, int flags) {
		g.setColor(0xff432c07);
		g.fillRect(-5, 320 - 20, 240 + 10 + 5, 25);
		g.setColor(0xffe8c90f);
		g.drawLine(0, 320 - 20, 240, 320 - 20);
		font.setPalette(0);
		if ((flags & 0x1) == 1) {
			font.drawString(g, strings[34], 2, 310, Graphics.LEFT | Graphics.VCENTER);
		}
		if ((flags & 0x2) == 2) {
			font.drawString(g, strings[35], 240 - 2, 310, Graphics.RIGHT | Graphics.VCENTER);
		} else if ((flags & 0x4) == 4) {
			font.drawString(g, strings[36], 240 - 2, 310, Graphics.RIGHT | Graphics.VCENTER);
		} else if ((flags & 0x8) == 8) {
			font.drawString(g, strings[37], 240 - 2, 310, Graphics.RIGHT | Graphics.VCENTER);
		}
	}
	
	private static void advanceLogoStage(int stage) {
		phaseStart = now;
		logoStage++;
	}
	
	private static void fillFrame(int color) {
		for (int i = 0; i < logoWidth; ++i) {
			frameBuffer[i] = color;
		}
		for (int i = 1; i < logoHeight; ++i) {
			System.arraycopy(frameBuffer, 0, frameBuffer, i * logoWidth, logoWidth);
		}
	}
	
	/**
	 * Transitions from the splash screen into the menus: releases the splash images,
	 * loads the menu resources, loads the saved language (or falls back to the first one
	 * and opens the language menu), asks for confirmation if required, and finally shows
	 * the menu.
	 */
	private void startGame() {
		plsImage = null;
		logoImage = null;
		loadMenuResources();
		if (Mid.language != -1) {
			loadLanguage(Mid.language, true);
			gotoMenu((byte)4, (byte)1);
		} else {
			Mid.language = 0;
			loadLanguage(0, true);
			gotoMenu((byte)3, (byte)1);
		}
		if (Mid.askConfirmation) {
			Mid.loadConfirmation();
			if (!Mid.confirmed) {
				int res = PromptScreen.runDialog(1, 1, highscoreStrings[19].toCharArray(), highscoreStrings[18].toCharArray(), font, this, 3);
				if (res == 2) {
					running = false;
					return;
				} else if (res == 1) {
					Mid.confirmed = true;
					Mid.saveConfirmation();
				}
			}
		}
		keyInput.reset();
		MainCanvas.state = 1;
	}
	
	/** Draws one expanding ring of the logo intro effect at the logo center. */
	private void drawRings(Graphics g, int index, long start, int radius) {
		int shade = (int)(320L * (start - phaseStart) / 400L) + 10 + radius;
		g.setColor(adjustBrightness(ringColor, -shade));
		g.drawArc(logoX + ringCenterX - (ringSizes[index] >> 1) - 1, logoY + ringCenterY - (ringSizes[index] >> 1) - 1, ringSizes[index] + 2, ringSizes[index] + 2, 0, 360);
		if (ringSizesAlt[index] > 0) {
			int outerShade = (int)(350L * (start - phaseStart - 150L) / 200L) + 50 + radius;
			g.setColor(adjustBrightness(ringColor, -outerShade));
			g.drawArc(logoX + ringCenterX - (ringSizesAlt[index] >> 1) - 1, logoY + ringCenterY - (ringSizesAlt[index] >> 1) - 1, ringSizesAlt[index] + 2, ringSizesAlt[index] + 2, 0, 360);
		}
	}
	
	/**
	 * Renders one glow frame of the ring effect into the ringPixels array: a growing disc
	 * whose alpha fades towards its edge.
	 */
	private static void drawRingFrame(int index, long start) {
		int raySize = (int)(150 * (start - phaseStart) / 150);
		int radius = (int)(35 * (start - phaseStart) / 150);
		if (raySize > 255) {
			raySize = 255;
		}
		int glowColor = adjustBrightness(greenColor, raySize);
		int y = 200 - raySize;
		for (int i = 0; i < 70; ++i) {
			for (int j = 0; j < 70; ++j) {
				if ((j - 35) * (j - 35) + (i - 35) * (i - 35) < radius * radius) {
					int color = y + (255 - ((j - 35) * (j - 35) + (i - 35) * (i - 35)) * 255 / (radius * radius));
					color /= 2;
					if (color > 255) {
						color = 255;
					}
					ringPixels[index][i * 70 + j] = color << 24 | glowColor & 0xffffff;
				}
			}
		}
	}
	
	/** Clamps a color channel-wise brightness adjustment and returns the resulting color. */
	private static int adjustBrightness(int color, int brightness) {
		int r = (0xff & color) + brightness;
		int g = ((0xff00 & color) >> 8) + brightness;
		int b = ((0xff0000 & color) >> 16) + brightness;
		int alpha = (0xff000000 & color) >> 24;
		if (r > 255) {
			r = 255;
		}
		if (r < 0) {
			r = 0;
		}
		if (g > 255) {
			g = 255;
		}
		if (g < 0) {
			g = 0;
		}
		if (b > 255) {
			b = 255;
		}
		if (b < 0) {
			b = 0;
		}
		return (0xff & alpha) << 24 | (0xff & b) << 16 | (0xff & g) << 8 | 0xff & r;
	}
	
	/**
	 * Switches to another menu screen, optionally remembering the current one in a small
	 * navigation stack so that going "back" returns to it.
	 *
	 * @param id    the menu id to switch to.
	 * @param flags soft-key flags; bit 0x4 also pushes the current menu on the navigation stack.
	 */
	public final void gotoMenu(byte id, byte flags) {
		try {
			if ((flags & 0x4) == 4) {
				++stackDepth;
				savedIds[stackDepth] = menuId;
				savedFlags[stackDepth] = menuFlags;
				savedPositions[stackDepth] = (byte)(menuTop << 4);
				savedPositions[stackDepth] |= menuSelected & 0xf;
			} else {
				stackDepth = -1;
			}
			menuSelected = 0;
			menuTop = 0;
 			menuId = id;
			currentMenu = menuItems[id];
			menuFlags = flags;
			updateMenuLayout();
		} catch(Exception ex) { System.out.println("here in gotomenu" + ex);}
	}
	
	/** Pops the last menu off the navigation stack and restores its previous scroll/selection position. */
	private void popMenu() {
		menuTop = savedPositions[stackDepth] >> 4;
		menuSelected = savedPositions[stackDepth] & 0xf;
		menuId = savedIds[stackDepth];
		currentMenu = menuItems[savedIds[stackDepth]];
		menuFlags = savedFlags[stackDepth];
		updateMenuLayout();
		--stackDepth;
	}
	
	/** Recomputes title bar height, number of visible rows and row positions for the active menu screen. */
	private void updateMenuLayout() {
		if (menuId == 0) {
			rowHeight = titleImage.getHeight() + 5;
		} else {
			rowHeight = (20 < font.lineHeight + 2) ? font.lineHeight + 2 : 20;
		}
		contentTop = rowHeight + arrowHeight;
		contentHeight = 320 - contentTop - 20 - arrowHeight;
		visibleRows = contentHeight / (font.lineHeight + rowGap);
		if (visibleRows > currentMenu.length) {
			visibleRows = currentMenu.length;
		}
		int freeSpace = contentHeight - (visibleRows * (font.lineHeight + rowGap) - rowGap);
		firstRowY = contentTop + (freeSpace >> 1);
		clampMenuBottom();
	}
	
	/** Recomputes the bottom visible row index, clamped to the active menu size. */
	private void clampMenuBottom() {
		menuBottom = menuTop + visibleRows - 1;
		if (menuBottom > currentMenu.length - 1) {
			menuBottom = currentMenu.length - 1;
		}
	}
	private static void playMusicIfDue(int songId, int timestamp) {
		if (Mid.soundOn && System.currentTimeMillis() - lastPlayTime > timestamp) {
			SoundManager.getInstance().stopAll();
			SoundManager.getInstance().play((byte)songId);
			lastPlayTime = System.currentTimeMillis();
		}
	}
	public final void keyPressed(int keyCode) {
		if (wrongOrientation) return;
		keyInput.onKeyPressed(keyCode);
	}
	public final void keyReleased(int keyCode) {
		keyInput.onKeyReleased(keyCode);
	}
	
	public final void pointerPressed(int x, int y) {
	}
	
	public final void pointerReleased(int x, int y) {
		if (screenMode == 2) {
			gameWorld.touchState = 0;
		}
	}
	
	public final void pointerDragged(int x, int y) {
	}
	
	public final void handleCommand(int command) {
		if (menuId == 3) {	
			loadLanguage(menuSelected, true);
			if (stackDepth < 0) {
				gotoMenu((byte)4, (byte)1);
			} else {
				popMenu();
			}
			return;
		}
		switch (command) {
		case 10:
			GameWorld.loadSavedGame();
			if (GameWorld.level == -1) {
				startLevel(true);
			} else {
				gotoMenu((byte)1, (byte)5);
			}
			break;

		case 11: {
			gotoMenu((byte)2, (byte)5);
			break;
		}
	 
		case 13: {
			if (Mid.downloadEnabled) {
				try {
					int res = PromptScreen.runDialog(1, 1, strings[38].toCharArray(), strings[13].toCharArray(), font, this, 3);
					if (res == 1) {
						Mid.instance.platformRequest(Mid.downloadUrl);
						running = false;
						return;
					} else {
						gotoMenu((byte)0, (byte)1);
					}
				} catch (Exception e) {gotoMenu((byte)0, (byte)1);}
			} else {
				PromptScreen.runDialog(0, 1, replaceToken(strings[39], "$MGINFOURL", Mid.infoUrl).toUpperCase().toCharArray(), strings[13].toCharArray(), font, this, 4);
				gotoMenu((byte)0, (byte)1);
			}
			break;
		}
	 
		case 18:
			startLevel(false);
			break;
	 
		case 32:
			GameWorld.resume();
			break;
	 
		case 33: {
			GameWorld.clear();
			System.gc();
			GameWorld.initialized = false;
			unloadLevelAssets();
			loadMenuResources();
			state = 1;
			stackDepth = -1;
			gotoMenu((byte)0, (byte)1);
			break;
		}
	 
		case 12: {
			gotoMenu((byte)6, (byte)5);
			break;
		}
	 
		case 15:
			PromptScreen.runDialog(0, 1, (String.valueOf(strings[30]) + replaceToken(String.valueOf(strings[31]), "~", Mid.version)).toCharArray(), strings[15].toCharArray(), font, this, 4);
			break;

		case 14:
			gotoMenu((byte)5, (byte)5);
			break;	

		case 26: {
			PromptScreen.runDialog(0, 1, strings[28].toCharArray(), strings[26].toCharArray(), font, this, 4);
			break;
		}
	 
		case 27: {
			PromptScreen.runDialog(0, 1, strings[29].toCharArray(), strings[26].toCharArray(), font, this, 4);
			break;
		}
	 
		case 66: {
			startOnlineFlow();
			break;
		}
	 
		case 16: {
			int res = PromptScreen.runDialog(1, 1, strings[40].toCharArray(), strings[16].toCharArray(), font, this, 3);
			if (res == 1) running = false; else gotoMenu((byte)0, (byte)1);
			break;
		}
	 
		case 17: {
			if (GameWorld.level != -1) {
				int res = PromptScreen.runDialog(1, 1, strings[19].toCharArray(), strings[18].toCharArray(), font, this, 3);
				if (res == 1) startLevel(true);
			} else {
				startLevel(true);
			}
			break;
		}
		
		case 20: {
			if (menuId == 7) {
				gotoMenu((byte)8, (byte)5);
			} else {
				gotoMenu((byte)4, (byte)5);
			}
			break;
		}
		
	 
		case 21: {
			gotoMenu((byte)3, (byte)5);
			break;
		}
	 
		case 22: {
			Mid.soundOn = true;
			if (state == 2 || menuId == 8) {
				playMusicIfDue(gameMusicId, 0);
			} else {
				playMusicIfDue(menuMusicId, 0);
			}
			if (stackDepth >= 0) {
				popMenu();
			} else {
				gotoMenu((byte)0, (byte)1);
			}
			break;
		}
	 
		case 23: {
			Mid.soundOn = false;
			SoundManager.getInstance().stopAll();
			if (stackDepth >= 0) {
				popMenu();
			} else {
				gotoMenu((byte)0, (byte)1);
			}
			break;
		}
	 
		case 24: {
			
			startSinglePlayer();
			break;
		}
	 
		case 25: {
			startTimedPlay();
			break;
		}
	 
		case 76: {
			PromptScreen.runDialog(0, 1, highscoreStrings[17].toCharArray(), strings[26].toCharArray(), font, this, 4);
			break;
		}
		
		case 9: {
			PromptScreen.runDialog(6, 1, strings[45].toCharArray(), strings[26].toCharArray(), font, this, 4);
			break;
		}
	}
	}
	
	/** Runs the single-player high-score flow: server registration, message fetch, and score submission. */
	private void startSinglePlayer() {
		if (!skipNext) {
			GameWorld.score = 0;
			GameWorld.level = 0;
		} else {
			skipNext = false;
		}
		if (connectAndRegister(0)) {
			if (sendRankRequest((byte)5, false)) {
				if (messages.length > 0) {
					for (int i = 0; i < messages.length; ++i) {
						PromptScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(), font, this, 1);
					}
				}
				if (sendScore((byte)1, false)) {
					PromptScreen.runDialog(4, 1, " ".toCharArray(), strings[24].toCharArray(), font, this, 4);
				}
			}
		}
	}
	
	/** Runs the second high-score flow (same server exchange as single player, different request id). */
	private void startTimedPlay() {
		GameWorld.score = 0;
		GameWorld.level = 0;
		if (connectAndRegister(0)) {
			if (sendRankRequest((byte)5, false)) {
				if (messages.length > 0) {
					for (int i = 0; i < messages.length; ++i) {
						PromptScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(), font, this, 1);
					}
				}
				if (sendScore((byte)2, false)) {
					PromptScreen.runDialog(4, 1, " ".toCharArray(), strings[25].toCharArray(), font, this, 4);
				}
			}
		}
	}
	
	/** Runs the online play flow and then lets the user pick a challenge from the fetched list. */
	private void startOnlineFlow() {
		GameWorld.score = 0;
		GameWorld.level = 0;
		if (connectAndRegister(1)) {
			if (sendRankRequest((byte)5, true)) {
				if (messages.length > 0) {
					for (int i = 0; i < messages.length; ++i) {
						PromptScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(), font, this, 1);
					}
				}
				if (sendScore((byte)3, true)) {
					PromptScreen.runDialog(5, 1, " ".toCharArray(), strings[66].toCharArray(), font, this, 4);
				}
			}
		}
	}
	
	/**
	 * Connects, downloads the message list and the ranking of the selected challenge,
	 * and shows that ranking.
	 *
	 * @return true if the ranking was shown.
	 */
	public final boolean startChallenge() {
		if (listItems[selectedItem].id != -1) {
			if (connectAndRegister(1)) {
				if (sendRankRequest((byte)5, true)) {
					if (messages.length > 0) {
						for (int i = 0; i < messages.length; ++i) {
							PromptScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(), font, this, 1);
						}
					}
					if (fetchOnlineRanks()) {
						if (onlineScores != null && onlineScores.length > 0) {
							PromptScreen.runDialog(7, 1, " ".toCharArray(), listItems[selectedItem].title.toCharArray(), font, this, 4);
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Prepares and loads a level. If {@code newGame} is true, the previous gameplay
	 * data is discarded and the level is initialised from scratch.
	 *
	 * @param newGame true if we're starting a new game (from the beginning).
	 */
	private void startLevel(boolean newGame) {
		SoundManager.getInstance().stopAll();
		bgImage = null;
		titleImage = null;
		characterSprite = null;
		System.gc();
		menuLoaded = false;
		loadGameResources();
		if (newGame) {
			NetTask.setSession(0L, 0, 1, 0);
			GameWorld.resetGame();
			GameWorld.clear();
		} else {
			--GameWorld.level;
		}
		state = 2;
		screenMode = 1;
		levelStartTime = now;
		GameWorld.starting = true;
		gameWorld = new GameWorld();
	}
	
	/**
	 * Main game loop. Runs on a separate thread: handles input, runs the logo animation,
	 * menu navigation and the game logic at a fixed 30 ms tick via an accumulator, plays
	 * the music and calls repaint() to draw the content.
	 */
	public final void run() {
		keyInput.reset();
		lastFrameTime = System.currentTimeMillis();
		elapsedTime = 0;
		running = true;
		frameRendered = false;
		while (running) {
			elapsedTime = (int) (elapsedTime + updateTimeDelta());
			while (elapsedTime >= 30 && running) {
				frameRendered = true;
				now += 30L;
				totalTime += 30L;
				if (keyInput != null) {
					switch (state) {
					case 2: {
						gameWorld.handleInput();
						break;
					}
	 
					case 3: {
						char key;
						while (keyInput.hasPending && (key = keyInput.readChar()) != '\u0001') {
							switch (key) {
							case '\0': case '\u0002': case '5': {
								startGame();
								break;
							}
	 
							}
						}
						break;
					}
	 
					case 1: {
						char key;
						while (keyInput.hasPending) {
							key = keyInput.readChar();
							if (keyInput.eventType == 1) {
								break;
							}
							if (!cheatActivated && Mid.cheatsEnabled) {
								if (key == cheatCode[cheatIndex]) {
									cheatIndex++;
									if (cheatIndex == cheatCode.length) {
										cheatActivated = true;
										cheatIndex = 0;
									}
								} else {
									cheatIndex = 0;
								}
 							}
							switch (key) {
							case '\0': case '\u0002': case '5': {
								handleCommand(currentMenu[menuSelected]);
								break;
							}
	 
							case '\u0001': {
								if (state == 1 && stackDepth >= 0) {
									popMenu();
								}
								break;
							}
	 
							case '\u0006': case '8': {
								if (menuSelected + 1 < currentMenu.length) {
									++menuSelected;
								} else {
									menuSelected = currentMenu.length - 1;
								}
								if (menuSelected >= menuBottom && currentMenu.length > menuBottom + 1) {
									if (menuTop + 1 < currentMenu.length - visibleRows) {
										++menuTop;
									} else {
										menuTop = currentMenu.length - visibleRows;
									}
									clampMenuBottom();
								}
								break;
							}

							case '\u0005': case '2': {
								if (menuSelected - 1 >= 0) {
									--menuSelected;
								} else {
									menuSelected = 0;
								}
								if (menuSelected <= menuTop) {
									if (menuTop - 1 >= 0) {
										--menuTop;
									} else {
										menuTop = 0;
									}
									clampMenuBottom();
								}
								break;
							}								
	 
							}
						}
						break;
					}
	 
					case 0: {
						break;
					}
	 
					}
				}
				if (landscape = isGreater(getWidth(), getHeight())) { 
					if (strings == null) {
						if (Mid.language == -1) {
							Mid.language = 0;
							loadLanguage(0, false);
							Mid.language = -1;
						} else {
							loadLanguage(Mid.language, false);
						}
					}
					restartMusic();
				}
				switch (state) {
				case 1: {
					if (menuId != 7 && !loading) {
						playMusicIfDue(menuMusicId, 25000);
					} else if (menuId == 7 && !loading) {
						SoundManager.getInstance().stopAll();
						GameWorld.replayMusic = true;
					}
					break;
				}
	 
				case 2: {
					gameWorld.update();
					if (!loading && screenMode != 6) {
						if (GameWorld.replayMusic) {
							playMusicIfDue(gameMusicId, 0);
							GameWorld.replayMusic = false;
						} else {
							playMusicIfDue(gameMusicId, 75000);
						}
					}
					break;
				}
	 
				case 0: {
					System.out.println("logoState==" + logoStage);
					switch (logoStage) {
					case 0: {
						loading = true;
						progressMax = 3;
						loadProgress = 0;
						updateProgress();
						updateProgress();
						if (Mid.customLogo) {
							logoImage = ResourceLoader.loadImage("zed.png");
						}
						else {
							// no logo to show: straight on to the loading screen
							logoStage = 7;
							break;
						}
						logoWidth = logoImage.getWidth();
						logoHeight = logoImage.getHeight();
						logoX = 120 - (logoWidth >> 1);
						logoY = 160 - (logoHeight >> 1);
						updateProgress();
						loading = false;
						frameBuffer = new int[logoHeight * logoWidth];
						fillFrame(fadeColor);
						ringPixels[0] = new int[70 * 70];
						ringPixels[1] = new int[70 * 70];
						ringSizes[0] = 4;
						ringSizes[1] = 4;
						advanceLogoStage(1);
						break;
					}
	 
					case 1: {
						if (logoReady && now - phaseStart < 1000) {
							int color = (int)(255 * (now - phaseStart) / 1000);
							if (color > 255) color = 255;
							color = 255 - color;
							fillFrame(color << 24 | fadeColor & 0xffffff);
							break;
						}
						if (logoReady && now - phaseStart > 1000) {
							advanceLogoStage(1);
						}
						break;
					}
	 
					case 2: {
						if (logoReady && now - phaseStart > 100) { 
 				 			advanceLogoStage(1); 
						}
						break;
					}
	 
					case 3: {
						if (logoReady && now - phaseStart < 400 + 150) {
							if (logoReady && now - phaseStart < 400) {
								ringSizes[0] = 4 + (int)(230 * (now - phaseStart) / 400);
								if (now - phaseStart > 150) {
 				 					ringSizesAlt[0] = 4 + (int)(240 * (now - phaseStart - 150) / 250);
								}
								else {
									drawRingFrame(0, now);
								}
							}
							if (logoReady && now - phaseStart > 150) {
 				 					ringSizes[1] = 4 + (int)(230 * (now - phaseStart - 150) / 400);
									if (now - 150 - phaseStart > 150) {
										ringSizesAlt[1] = 4 + (int)(240 * (now - phaseStart - 150 - 150) / 250);
 				 					}
									else {
										drawRingFrame(1, now - 150);
									}
							}
							
							break;
						}
						if (logoReady && now - phaseStart > 400) {
							 advanceLogoStage(1);
						}
						break;

					}
					case 4: {
 				 		if (logoReady && now - phaseStart > 1000) {
 				 			advanceLogoStage(1);
 				 		}
 				 		break;
 				 	}
					case 5: {
						if (logoReady && now - phaseStart < 100) {
							int color = (int)(255 * (now - phaseStart) / 100);
							if (color > 255) {
								color = 255;
							}
							fillFrame(color << 24 | fadeColor & 0xffffff);
       					} else {
       						if (logoReady && now - phaseStart > 100) {
      				 			advanceLogoStage(1);
      				 		}
      					}
      					break;
      				}
					case 6: {
 				 		if (logoReady && now - phaseStart > 1000) {
 				 			advanceLogoStage(1);
				 		}
				 		break;
					}
					case 7: {
						keyInput.reset();
						loading = true;
						progressMax = 2;
						loadProgress = 0;
						updateProgress();
						plsImage = ResourceLoader.loadImage("pls.png");
						updateProgress();
						loading = false;
						keyInput.reset();
						state = 3;
						plsUntil = now + 5000;
						break;
 				 	}
					}
					break;
				}
				case 3: {
					if (now > plsUntil) startGame();		
					break;
				}
				}
				elapsedTime -= 30;
			}
			if (frameRendered) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {ex.printStackTrace();}
		}
		keyInput.reset();
	}
	
	static long updateTimeDelta() {
		long time = System.currentTimeMillis();
		long delta = time - lastFrameTime;
		lastFrameTime = time;
		totalElapsed += delta;
		if (delta > 2000 && Mid.canvas != null) Mid.canvas.hideNotify();
		return (delta < 60L) ? delta : 60L;
	}
	
	public static String[] splitCaret(String s, char delim) {
		Vector v = new Vector();
		int last;
		int next;
		String sub;
		last = 0;
		next = s.indexOf('^');
		while (next >= 0) {
			sub = s.substring(last, next);
			if (sub.equals("")) sub = null;
			v.addElement(sub);
			last = next + 1;
			next = s.indexOf('^', last);
		}
		sub = s.substring(last, s.length());
		if (sub.equals("")) sub = null;
		v.addElement(sub);
		String[] l = new String[v.size()];
		for (int i = 0; i < l.length; ++i) {
			l[i] = (String)v.elementAt(i);
		}
		return l;
	}
	
	private static void writeRequest(byte request, DataOutputStream oStream, boolean noScore) throws IOException {
		oStream.writeByte(request);
		if (request == 5) {
			oStream.writeByte(1);
			oStream.writeByte(10);
		} else {
			if (request == 4) {
				oStream.writeInt(listItems[selectedItem].id);
			}
			NetTask.refreshSession();
			NetTask.writeSession(oStream);
			if (noScore == false) oStream.writeByte(5);
			oStream.write(Mid.encodeString(Mid.gameId));
			oStream.write(Mid.encodeString(Mid.version));
			if (noScore == false) {
				if (GameWorld.score <= 999999 && GameWorld.score > 0) {
					oStream.writeInt(GameWorld.score);
					oStream.writeInt(GameWorld.level);
				} else {
					oStream.writeInt(0);
					oStream.writeInt(0);
				}
			}
		}
	}
	
	private boolean readRankings(ByteArrayInputStream iStream) throws IOException {
		DataInputStream dStream = new DataInputStream(iStream);
		byte rankCount = dStream.readByte();
		if (rankCount == 0) highScores = new HighScore[0];
		if (rankCount != 0) {
			playerRank = dStream.readInt();
			highScores = new HighScore[rankCount];
			for (int i = 0; i < highScores.length; ++i) {
				highScores[i] = new HighScore(this);
				highScores[i].rank = dStream.readInt();
				highScores[i].name = Mid.readString(iStream);
				byte[] tmp = new byte[3];
				dStream.read(tmp);
				highScores[i].country = new String(tmp);
				highScores[i].score = dStream.readLong();
				dStream.readInt();
			}
		}
		return true;
	}
	
	private boolean readOnlineRanks(ByteArrayInputStream iStream) throws IOException {
		DataInputStream dStream = new DataInputStream(iStream);
		byte rankCount = dStream.readByte();
		if (rankCount != 0) {
			onlineRank = dStream.readInt();
			onlineScores = new HighScore[rankCount];
			for (int i = 0; i < onlineScores.length; ++i) {
				onlineScores[i] = new HighScore(this);
				onlineScores[i].rank = dStream.readInt();
				onlineScores[i].name = Mid.readString(iStream);
				byte[] tmp = new byte[3];
				dStream.read(tmp);
				onlineScores[i].country = new String(tmp);
				onlineScores[i].score = dStream.readLong();
			}
			return true;
		}
		return false;
	}
	
	private int askDialog(String message, int flow) {
		if (flow == 0) {
			return PromptScreen.runDialog(1, 1, message.toCharArray(), strings[12].toCharArray(), font, this, 3);
		}
		return PromptScreen.runDialog(1, 1, message.toCharArray(), strings[66].toCharArray(), font, this, 3);
	}
	
	private void showAlertThread(String title, int flow, Thread thread) {
		if (flow == 0) {
			PromptScreen.runLoading(title.toCharArray(), strings[12].toCharArray(), font, thread, this);
		} else {
			PromptScreen.runLoading(title.toCharArray(), strings[66].toCharArray(), font, thread, this);
		}
	}
	
	private void showInfo(String message) {
		PromptScreen.runDialog(0, 1, message.toCharArray(), strings[12].toCharArray(), font, this, 1);
	}
	
	private void showMessage(String message, int flow) {
		if (flow == 0) {
			PromptScreen.runDialog(0, 1, message.toCharArray(), strings[12].toCharArray(), font, this, 1);
		} else {
			PromptScreen.runDialog(0, 1, message.toCharArray(), strings[66].toCharArray(), font, this, 1);
		}
	}
	
	private String readInput(String title, int minLength, int maxLength, boolean masked) {
		if (!masked) {
			return PromptScreen.promptText(title.toCharArray(), strings[12].toCharArray(), font, this, minLength, maxLength);
		} else {
			return PromptScreen.promptPassword(title.toCharArray(), strings[12].toCharArray(), font, this, minLength, maxLength);
		}
	}
	
	private static void closeConnection(NetTask thread) {
		if (thread != null && thread.response != null)
			try {
				thread.response.close();
			} catch (IOException ex) {ex.printStackTrace();}
		if (thread != null && thread.connection != null)
			try {
				thread.connection.close();
			} catch (IOException ex) {ex.printStackTrace();}
		System.gc();
	}
	
	private boolean connectAndRegister(int flow) {
		boolean isRandomNick = false;
		boolean failedRegistration = false;
		if (!Mid.nickname.equals("")) {
			return true;
		}
		if (askDialog(highscoreStrings[2], flow) == 2) {
			return false;
		}
		NetTask thread = null;
		try {
			boolean success = false;
			while (!success) {
				if ((Mid.sessionKey == null || Mid.sessionKey.length() == 0) && Mid.nickname.length() == 0) {
					String name;
					String pin;
					isRandomNick = true;
					if (failedRegistration == false && askDialog(highscoreStrings[20], flow) == 2) {
						return false;
					}
					name = readInput(highscoreStrings[24], 3, 14, false);
					if (name.equals("")) return false;
					Mid.nickname = name;
					pin = readInput(highscoreStrings[25], 1, 14, true);
					if (pin.equals("")) return false;
					Mid.password = pin;
					Mid.sessionKey = "";
				}
				thread = new NetTask(3, new ByteArrayOutputStream());
				Thread t = new Thread(thread);
				t.start();
				showAlertThread(highscoreStrings[8], flow, t);
				if (thread.status == 0) {
					closeConnection(thread);
					return requestPin(flow);
				}
				success = handleFailure(thread, flow);
				if (isRandomNick && thread.status != 4) {
					Mid.nickname = "";
					Mid.password = "";
					failedRegistration = true;
				}
				closeConnection(thread);
				if (!Mid.nickname.equals("")) {
					Mid.saveSettings();
					return true;
				}
			}
		}
		catch (Exception ex) {
			showMessage("-1: " + highscoreStrings[7], flow);
			closeConnection(thread);
			if (isRandomNick) {
				Mid.nickname = ""; Mid.password = "";
			}
			return false;
		}
		closeConnection(thread);
		if (isRandomNick) {
			Mid.nickname = ""; Mid.password = "";
		}
		return false;
	}
	
	private boolean requestPin(int flow) {
		Mid.pendingNickname = PromptScreen.promptText(highscoreStrings[5].toCharArray(), strings[12].toCharArray(), font, this, 3, 14);
		if (!Mid.pendingNickname.equals("")) {
			return submitPin(flow); 
		}
		return false;
	}
	
	private boolean submitPin(int flow) {
		NetTask thread = null;
		try {
			boolean success = false;
			while (!success) {
				thread = new NetTask(2, new ByteArrayOutputStream());
				Thread t = new Thread(thread);
				thread.request.write(Mid.pendingNickname.getBytes());
				t.start();
				showAlertThread(highscoreStrings[6], flow, t);
				if (thread.status == 0) {
					Mid.nickname = Mid.pendingNickname;
					Mid.saveSettings();
					closeConnection(thread);
					return true;
				}
				success = handleFailure(thread, flow);
				closeConnection(thread);
			}
		} catch (Exception ex) {
			showInfo("-2: " + highscoreStrings[7]);
			closeConnection(thread);
			return false;
		}
		closeConnection(thread);
		return false;
	}
	
	private boolean sendScore(byte request, boolean challenge) {
		NetTask thread = null;
		try {
			boolean success = false;
			while (!success) {
				thread = new NetTask(0, new ByteArrayOutputStream());
				Thread t = new Thread(thread);
				DataOutputStream oStream = new DataOutputStream(thread.request);
				if (challenge) {
					writeRequest(request, oStream, true);
					t.start();
					showAlertThread(highscoreStrings[6], 1, t);
				} else {
					writeRequest(request, oStream, false);
					t.start();
					showAlertThread(highscoreStrings[6], 0, t);
				}
				oStream.close();
				if (thread.status == 0) {
					if (challenge) loadListItems(thread.response);
					else readRankings(thread.response);
					closeConnection(thread);
					return true;
				}
				success = handleFailure(thread, challenge ? 1 : 0);
				closeConnection(thread);
			}
		} catch (Exception ex) {
			showMessage("-3: " + highscoreStrings[7], challenge ? 1 : 0);
			closeConnection(thread);
			return false;
		}
		closeConnection(thread);
		return false;
	}
	
	private boolean handleFailure(NetTask thread, int flow) {
		int res = 0;
		switch (thread.status) {
			case 3: {
				Mid.pendingNickname = Mid.readString(thread.response).toUpperCase();
				res = askDialog(highscoreStrings[11] + " " + Mid.pendingNickname, flow);
				if (res == 2) {
					requestPin(flow);
					return true;
				}
				break;
			}
			case 4: {
				Mid.nickname = Mid.readString(thread.response).toUpperCase();
				Mid.saveSettings();
				showMessage(highscoreStrings[13] + " " + Mid.nickname, flow);
				return true;
			}
			case 1: {
				showMessage(highscoreStrings[9], flow);
				return true;
			}
			case 2: {
				showMessage(highscoreStrings[10], flow);
				requestPin(flow);
				return true;
			}
			case 5: {
				showMessage(highscoreStrings[12], flow);
				Mid.pendingNickname = "";
				return true;
			}
			case 13: {
				res = askDialog(highscoreStrings[21] + ". " + highscoreStrings[14], flow);
				if (res == 2) {
					Mid.nickname = "";
					Mid.password = "";
					return true;
				}
				break;
			}
			case 6: {
				res = askDialog(String.valueOf((byte) thread.response.read()) + ": " + highscoreStrings[7] + ". " + highscoreStrings[14], flow);
				if (res == 2) {
					return true;
				}
				break;
			}
			default: {
				res = askDialog(highscoreStrings[7] + ". " + highscoreStrings[14], flow);
				if (res == 2) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** Downloads the server messages shown before an online exchange. */
	private boolean sendRankRequest(byte request, boolean challenge) {
		NetTask thread = null;
		try {
			boolean success = false;
			while (!success) {
				thread = new NetTask(4, new ByteArrayOutputStream());
				Thread t = new Thread(thread);
				DataOutputStream oStream;
				writeRequest((byte)5, oStream = new DataOutputStream(thread.request), true);
				t.start();
				showAlertThread(highscoreStrings[6], challenge ? 1 : 0, t);
				oStream.close();
				if (thread.status == 0) {
					readMessages(thread.response);
					closeConnection(thread);
					return true;
				}
				success = handleFailure(thread, challenge ? 1 : 0);
				closeConnection(thread);
			}
		} catch (Exception ex) {
			showMessage("-3: " + highscoreStrings[7], challenge ? 1 : 0);
			closeConnection(thread);
			return false;
		}
		closeConnection(thread);
		return false;
	}
	
	private boolean fetchOnlineRanks() {
		if (listItems[selectedItem].id != -1) {
			NetTask thread = null;
			try {
				boolean success = false;
				while (!success) {
					thread = new NetTask(0, new ByteArrayOutputStream());
					Thread t = new Thread(thread);
					DataOutputStream oStream;
					writeRequest((byte)4, oStream = new DataOutputStream(thread.request), false);
					t.start();
					showAlertThread(highscoreStrings[6], 1, t);
					oStream.close();
					if (thread.status == 0) {
						boolean res = readOnlineRanks(thread.response);
						closeConnection(thread);
						return res;		
					}
					success = handleFailure(thread, 1);
					closeConnection(thread);
				}
			} catch (Exception ex) {
				showInfo("-3: " + highscoreStrings[7]);
				closeConnection(thread);
				return false;
			}
			closeConnection(thread);
			return false;
		} else {
			return false;
		}
	}
	
	/** Sets up the list with no row spacing, no row fitting and the first row selected. */
	public final void setupList(int[] bounds, int[] rowOffsets, int lineWidth,
								boolean fillBounds, int scrollIndicatorType,
								boolean textAfterHover) {
		setupListFull(bounds, rowOffsets, 0, false, scrollIndicatorType, textAfterHover, 0, -1);
	}
	
	/** Initializes the list geometry and scroll-state variables. */
	public final void setupListFull(int[] bounds, int[] heights, int spacing,
			boolean fitRows, int scrollIndicatorType, boolean highlightSelection, int initialSelection, int unused) {
		listX = bounds[0];
		listY = bounds[1] + listPadding;
		listWidth = bounds[2];
		listHeight = bounds[3] - (listPadding << 1);
		this.rowHeights = heights;
		rowSpacing = spacing;
		scrollMode = scrollIndicatorType;
		showSelection = highlightSelection;
		selected = initialSelection;
		firstVisible = 0;
		scrollOffset = -1;
		contentSize = sumRowsHeight(heights.length - 1, true);
		boolean heightsEqual = true;
		int firstHeight = heights[0];
		for (int i = 1; i < heights.length && heightsEqual; ++i) {
			if (firstHeight != heights[i]) {
				heightsEqual = false;
			}
		}
		if (contentSize <= listHeight) {
			scrollOffset = listY + ((listHeight - contentSize) >> 1);
		} else {
			if (fitRows && heightsEqual) {
				int rows = listHeight / (heights[0] + spacing);
				int visibleHeight = rows * (heights[0] + spacing);
				if (visibleHeight + heights[0] <= listHeight) {
					visibleHeight += heights[0];
				} else {
					visibleHeight -= spacing;
				}
				listY += listHeight - visibleHeight >> 1;
				listHeight = visibleHeight;
			}
			if (scrollOffset == -1) {
				scrollOffset = listY - sumRowsHeight(firstVisible - 1, true);
			}
		}
		computeVisibleRange();
	}
	
	/**
	 * Computes the first and last list rows that are visible at the current scroll offset.
	 */
	private void computeVisibleRange() {
		firstVisible = -1;
		lastVisible = rowHeights.length - 1;
		int currentY = scrollOffset;
		for (int i = 0; i < rowHeights.length; ++i) {
			if (firstVisible == -1) {
				if (currentY + rowHeights[i] > listY) {
					firstVisible = i;
				}
			}
			if (currentY >= listY + listHeight) {
				lastVisible = i - 1;
				break;
			}
			currentY += rowHeights[i] + rowSpacing;
		}
	}
	
	/** Sums up the heights of all list rows up to and including the given index. */
	private int sumRowsHeight(int upto, boolean direction) {
		int sum = 0;
		for (int i = 0; i <= upto && i < rowHeights.length; ++i) {
			sum += rowHeights[i];
			if (i < rowHeights.length - 1 && (i < upto || direction)) {
				sum += rowSpacing;
			}
		}
		return sum;
	}
	
	/** Moves the selection (scroll mode 0) or scrolls by 2 pixels (scroll mode 1): 0 = down, 1 = up. */
	public final void scrollByKey(int pendingScroll) {
		this.pendingScroll = pendingScroll;
		if (scrollMode == 0) {
			if (this.pendingScroll == 0) {
				if (selected < rowHeights.length - 1) {
					++selected;
				}
				if (contentSize > listHeight && selected >= lastVisible) {
					lastVisible = selected + 1;
					if (lastVisible > rowHeights.length - 1) {
						lastVisible = rowHeights.length - 1;
					}
				} else if (selected < lastVisible - 1 || scrollOffset + sumRowsHeight(lastVisible, false) <= listY + listHeight) {
					return;
				}
				scrollOffset = listY + listHeight - sumRowsHeight(lastVisible, false);
				int yOff = sumRowsHeight(selected - 1, true);
				if (scrollOffset + yOff < listY) {
					scrollOffset = listY - yOff;
				}
				if (scrollOffset > listY) {
					scrollOffset = listY;
				}
			} else if (this.pendingScroll == 1) {
				if (selected > 0) {
					--selected;
				}
				if (contentSize > listHeight && selected <= firstVisible) {
					firstVisible = selected - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} else if (selected != firstVisible + 1 || scrollOffset + sumRowsHeight(firstVisible - 1, false) >= listY) {
					return;
				}
				scrollOffset = listY - sumRowsHeight(firstVisible - 1, true);
				int yOff = sumRowsHeight(selected, false);
				if (scrollOffset + yOff > listY + listHeight) {
					scrollOffset = listY + listHeight - yOff;
				}
				if (scrollOffset + contentSize < listY + listHeight) {
					scrollOffset = listY;
				}
			}
		} else if (scrollMode == 1) {
			if (this.pendingScroll == 0) {
				scrollOffset -= 2;
				if (scrollOffset + contentSize < listY + listHeight) {
					scrollOffset = listY + listHeight - contentSize;
				}
			} else if (this.pendingScroll == 1) {
				scrollOffset += 2;
				if (scrollOffset > listY) {
					scrollOffset = listY;
				}
			}
		}
		computeVisibleRange();
	}
	
	/** Paints the list to the screen. Layout depends on the overlay's mode (5 = challenge selection, 7 = online scores list). */
	public final void drawList(Graphics g) {
		int rowY = scrollOffset;
		int i;
		for (i = 0; i < firstVisible; ++i) {
			rowY += rowHeights[i] + rowSpacing;
		}
		if (overlay.mode == 7) {
			g.setClip(listX, listY, listWidth, listHeight);
			drawCheckerboard(g, listX, listY, listWidth - 1, listHeight - 1);
		}
		
		for (i = firstVisible; i <= lastVisible; ++i) {
			if (overlay.mode == 7) {
				g.setClip(listX, listY, listWidth, listHeight);
				 drawRow(g, i, rowY, showSelection ? (i == selected) : false);
				 if (i == lastVisible) {
					 g.setClip(0, 0, 240, 320);
					 int y = listY + listHeight + rowSpacing;
					 drawRow(g, -1, y, false);
					 drawRow(g, -2, y + (14 + rowSpacing), false);
				 }
				 rowY += rowHeights[i] + rowSpacing;
			 } else {
				 g.setClip(listX, listY, listWidth, listHeight);
				 drawRow(g, i, rowY, showSelection ? (i == selected) : false);
				 rowY += rowHeights[i] + rowSpacing;
			 }
		 }
		
		g.setClip(0, 0, 240, 320);
		if (overlay.mode == 5) {
			if (selected != 0) {
				drawHorizontalBar(g, listX + (listWidth >> 1), (listY - listPadding + (listBorder >> 1)), rowTotal - (listBorder * 3), true, 0xff000000);
			} else {
				g.setColor(0xfff3e19c);
				g.fillRect(0, listY - listPadding + (listBorder >> 1), 240, rowTotal - (listBorder * 3));
				g.drawLine(0, listY - listPadding + (listBorder >> 1) + rowTotal - (listBorder * 3), 240, listY - listPadding + (listBorder >> 1) + rowTotal - (listBorder * 3));
			}
			if (selected != 2) {
				drawHorizontalBar(g, listX + (listWidth >> 1), (listY + listHeight + (listBorder >> 1)), rowTotal - (listBorder * 3), false, 0xff000000);
			} else {
				g.setColor(0xfff3e19c);
				g.fillRect(0, listY + listHeight + (listBorder >> 1), 240, rowTotal - (listBorder * 3));
				g.drawLine(0, listY + listHeight + (listBorder >> 1) + rowTotal - (listBorder * 3), 240, listY + listHeight + (listBorder >> 1) + rowTotal - (listBorder * 3));
			}
		} else if (overlay.mode == 7) {
			if (firstVisible > 0) {
				drawHorizontalBar(g, listX + (listWidth >> 1), listY - listPadding - listBorder, rowTotal - listBorder, true, 0xff000000);
			} else {
				g.setColor(0xfff3e19c);
				g.fillRect(0, (listY - listPadding - listBorder), 240, rowTotal - listBorder);
				g.drawLine(0, listY - listPadding - (listBorder << 1) + rowTotal, 240, listY - listPadding - (listBorder << 1) + rowTotal);
			}
			 if (lastVisible < rowHeights.length - 1) {
				 drawHorizontalBar(g, listX + (listWidth >> 1), (listY + listHeight + 14 + rowHeights[0] + listBorder), rowTotal - (listBorder >> 1), false, 0xff000000);
			 } else {
				g.setColor(0xfff3e19c);
				g.fillRect(0, (listY + listHeight + 14 + rowHeights[0] + listBorder), 240, rowTotal - (listBorder >> 1));
				g.drawLine(0, (listY + listHeight + 14 + rowHeights[0] + rowTotal - (listBorder >> 1)), 240, (listY + listHeight + 14 + rowHeights[0] + rowTotal - (listBorder >> 1)));
			}
		} else {
			if (firstVisible > 0) {
				drawHorizontalBar(g, listX + (listWidth >> 1), (listY - listPadding + listBorder), rowTotal, true, 0xff000000);
			}
			 if (lastVisible < rowHeights.length - 1) {
				 drawHorizontalBar(g, listX + (listWidth >> 1), (listY + listHeight + listBorder), rowTotal - listBorder, false, 0xff000000);
			}
		}
		g.setColor(0xff000000);
		g.drawRect(listX, listY, listWidth - 1, listHeight - 1);
	}
	
	/** Paints a single row at the given offset according to the overlay's mode (4 = ranking, 5 = challenge selection, 7 = online scores). */
	private void drawRow(Graphics g, int i, int y, boolean highlighted) {
		switch (overlay.mode) {
		case 4: {
			if (i == playerRank - 1) {
				g.setColor(0xff846637);
				g.fillRect(listX, y, listWidth - 1, rowHeights[i] - 1);
			}
	 		BitmapFont fnt;
			if (rowHeights.length == 7) {
				fnt = smallFont;
			} else 	fnt = font;
		 	if (rowHeights.length == 7 && i == 5) {
				g.setColor(0xff000000);
				g.drawRect(listX, y, listWidth - 2, rowHeights[i]);
				g.setColor(0xffe8c90f);
				g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[i] - 2);
				fnt.drawString(g, "...", 120, y + (font.lineHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
				return;
		 	}
		 	if (rowHeights.length == 7 && i == 6) {
			 	g.setColor(0xff846637);
			 	g.fillRect(listX, y, listWidth - 1, rowHeights[i] - 1);
				g.setColor(0xff000000);
				g.drawRect(listX, y, listWidth - 2, rowHeights[i]);
				g.setColor(0xffe8c90f);
				g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[i] - 2);
				i--;
				y += 3;
				fnt.drawString(g, Integer.toString(highScores[i].rank) + ".", 7, y + (font.lineHeight >> 2), Graphics.LEFT | Graphics.TOP);
				fnt.drawString(g, highScores[i].name, 233, y + (font.lineHeight >> 2), Graphics.RIGHT | Graphics.TOP);
				fnt.drawString(g, "(" + highScores[i].country + ")", 7, y + font.lineHeight + (font.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
				fnt.drawString(g, Integer.toString((int)highScores[i].score), 233, y + font.lineHeight + (font.lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
				return;
			}
			g.setColor(0xff000000);
			g.drawRect(listX, y, listWidth - 2, rowHeights[i]);
			g.setColor(0xffe8c90f);
			g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[i] - 2);
			y += 3;
			fnt.drawString(g, Integer.toString(highScores[i].rank) + ".", 7, y + (font.lineHeight >> 2), Graphics.LEFT | Graphics.TOP);
			fnt.drawString(g, highScores[i].name, 233, y + (font.lineHeight >> 2), Graphics.RIGHT | Graphics.TOP);
			fnt.drawString(g, "(" + highScores[i].country + ")", 7, y + font.lineHeight + (font.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
			fnt.drawString(g, Integer.toString((int)highScores[i].score), 233, y + font.lineHeight + (font.lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
			return;
		}
		case 5: {
			g.setColor(0xff000000);
			g.drawRect(listX, y, listWidth - 2, rowHeights[i]);
			g.setColor(0xffe8c90f);
			g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[i] - 2);
			int textY = y + font.lineHeight / 2;
			if (highlighted) {
				g.setColor(0xff3864d4);
				g.fillRect(listX + 2, y + 2, listWidth - 4, rowHeights[i] - 3); 
				selectedItem = i;
			} else {
				drawCheckerboard(g, listX, y, listWidth, rowHeights[i]);
			}
			if (listItems[i].id != -1) {
				int lineY = y + font.lineHeight / 6;
				int lineHeight = font.lineHeight + 4;
				font.drawString(g, listItems[i].title, 120, lineY + (font.lineHeight >> 2), Graphics.HCENTER | Graphics.TOP);
				int infoY = lineY + font.lineHeight;
				smallFont.drawString(g, listItems[i].period, 120, infoY + lineHeight, Graphics.HCENTER | Graphics.TOP);
				smallFont.drawString(g, listItems[i].details, 120, infoY + (lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
				if (i == 1) {
					g.drawImage(starImage, listX + 5, infoY + lineHeight * 3, Graphics.LEFT | Graphics.BOTTOM);
				}
				break;
			}
			short[][] lines = font.splitLines(listItems[i].title.toCharArray(), listWidth);
			font.drawLines(g, listItems[i].title.toCharArray(), lines, 0, textY, listWidth, 1, 0, lines.length);
			return;
		}
		case 7:
			if (i == -1) {
			 	g.setColor(0xfff3e19c);
				g.fillRect(0, y, listWidth, 14);
				g.setColor(0xff000000);
			 	g.drawRect(listX, y, listWidth - 2, 14);
			 	g.setColor(0xffe8c90f);
			 	g.drawRect(listX + 1, y + 1, listWidth - 3, 12);
			 	g.setColor(0xfff3e19c);
			 	smallFont.drawString(g, "...", 120, y + (smallFont.lineHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
			 	return;
			}
			if (i == -2) {
				g.setColor(0xff000000);
				g.drawRect(listX, y, listWidth - 2, rowHeights[0]);
				g.setColor(0xffe8c90f);
				g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0] - 2);
				g.setColor(0xff3864d4);
				g.fillRect(listX + 2, y + 2, listWidth - 4, rowHeights[0] - 3); 
				if (onlineRank != 0) {
					int j = onlineRank - 1;
					if (onlineRank > onlineScores.length && Mid.nickname.equals(onlineScores[onlineScores.length - 1].name)) {
						j = onlineScores.length - 1;
					}
					smallFont.drawString(g, onlineRank + ".", 7, y + (font.lineHeight >> 2), Graphics.LEFT | Graphics.TOP);
					if (j < onlineScores.length) {
						smallFont.drawString(g, onlineScores[j].name, 233, y + (font.lineHeight >> 2), Graphics.RIGHT | Graphics.TOP);
						smallFont.drawString(g, "(" + onlineScores[j].country + ")", 7, y + font.lineHeight + (font.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
						smallFont.drawString(g, Integer.toString((int)onlineScores[j].score), 233, y + font.lineHeight + (font.lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
						break;
					}
					smallFont.drawString(g, Mid.nickname, 120, y + (font.lineHeight >> 2), Graphics.HCENTER | Graphics.TOP);
					return;
				}
				short[][] lines = font.splitLines(highscoreStrings[26].toCharArray(), listWidth);
				smallFont.drawLines(g, highscoreStrings[26].toCharArray(), lines, 0, y + (font.lineHeight >> 1), listWidth, 1, 0, lines.length);
				return;
			}
			g.setColor(0xff000000);
			g.drawRect(listX, y, listWidth - 2, rowHeights[i]);
			g.setColor(0xffe8c90f);
			g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[i] - 2);	
			if (onlineScores != null && onlineScores[i] != null) {
				y += 3;
				smallFont.drawString(g, onlineScores[i].rank + ".", 7, y + (font.lineHeight >> 2), Graphics.LEFT | Graphics.TOP);
				smallFont.drawString(g, onlineScores[i].name, 233, y + (font.lineHeight >> 2), Graphics.RIGHT | Graphics.TOP);
				smallFont.drawString(g, "(" + onlineScores[i].country + ")", 7, y + font.lineHeight + (font.lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
				smallFont.drawString(g, Integer.toString((int)onlineScores[i].score), 233, y + font.lineHeight + (font.lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
			}
			break;
		}
	}
	
	/** Fills the area with a dot pattern on every second pixel. */
	private static void drawCheckerboard(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xff090d10);
        int dotY = y;
        while (dotY < height + y) {
            for (int dotX = x; dotX < width + x; dotX += 2)
                g.fillRect(dotX, dotY, 1, 1);
            dotY += 2;
        }
    }
	
	/** Draws a bar across the screen with a triangle pointing up or down at {@code centerX}. */
	private static void drawHorizontalBar(Graphics g, int centerX, int y, int height, boolean pointsUp, int col) {
		g.setColor(0xfff3e19c);
		g.fillRect(0, y, 240, height);
		g.drawLine(0, y + height, 240, y + height);
		g.setColor(0xff000000);
		int a = 0;
		if (!pointsUp) a = height - 1;
		for (int line = 0; line < height; line++) {
             g.drawLine(centerX - (a - line), y + line, centerX + (a - line), y + line);
        }
		
    }
	
	private boolean loadListItems(ByteArrayInputStream iStream) throws IOException {
		listItems = new ListItem[3];
		listItems[0] = new ListItem(this);
		listItems[0].title = strings[67];
		listItems[1] = new ListItem(this);
		listItems[1].title = strings[68];
		listItems[2] = new ListItem(this);
		listItems[2].title = strings[69];
		selectedItem = 1;
		int id;
		int i;
		String first;
		String second;
		int count;
		String separation = " - ";
		DataInputStream dStream = new DataInputStream(iStream);
		for (i = 2; i >= 0; --i) {
			id = dStream.readInt();
			first = "";
			second = "";
			if (id != -1) {
				long start;
				long end;
				long current;
				listItems[i].id = id;
				start = dStream.readLong();
				end = dStream.readLong();
				if ((current = System.currentTimeMillis()) >= start && current <= end) {
					timeWindowOpen = true;
				} else {
					timeWindowOpen = false;
				}
				first = Mid.readString(iStream);
				second = Mid.readString(iStream);
				// the winner of the challenge, not shown
				Mid.readString(iStream);
				count = dStream.readInt();
					
				if (i == 2) listItems[i].details = "";
				else listItems[i].details = strings[72] + " " + count;
			}		
			if (first != null && !first.equals("") || second != null && !second.equals("")) {
				listItems[i].period = first + separation + second;
			} else {
					if (i == 0) listItems[i].title = strings[73];
					else if (i == 1) listItems[i].title = strings[74];
					else listItems[i].title = strings[75];
					listItems[i].id = -1;
					listItems[i].period = "";
					listItems[i].details = "";
			}
		}
		return true;
		
   }
	
	/**
	 * Reads the server messages (at most 10) shown before an online exchange.
	 *
	 * @param iStream the input stream from which the data will be read.
	 * 
	 * @return true in case of success.
	 */
	private boolean readMessages(ByteArrayInputStream iStream) throws IOException {
		DataInputStream dStream = new DataInputStream(iStream);
		byte b = dStream.readByte();
		if (b == 0) {
			messages = new Message[0];
		} 
		if (b != 0) {
			if (b > 10) b = 10;
			messages = new Message[b];
			for (int i = 0; i < b; ++i) {
				messages[i] = new Message(this);
				byte[] bytes = new byte[dStream.readShort()];
				for (int j = 0; j < bytes.length; j++)
						bytes[j] = dStream.readByte();
				messages[i].text = new String(bytes);
				messages[i].text = replaceToken(messages[i].text, "^", "\n");
			}
		} 
		return true;
	}
	
	public static boolean isGreater(int first, int second) {
		if (first > second) {
			return true;
		}
		return false;
	}
	
	/** Stops the music, shows the rotation notice and then resumes the music of the current screen. */
	public final void restartMusic() {
		SoundManager.getInstance().stopAll();
		PromptScreen.runSplash(9, 0, strings[77].toCharArray(), " ".toCharArray(), font, this, -1);
		if (state != 2 && menuId != 8) {
			playMusicIfDue(menuMusicId, 0);
			return;
		}
		playMusicIfDue(gameMusicId, 0);
	}
}

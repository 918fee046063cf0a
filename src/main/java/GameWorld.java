import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game itself: the level's path and the chain of bubbles rolling along it toward the player,
 * the aim cursor and the colour it carries, the items, coins and effects, and the screens of a
 * level (screenMode 1 start, 2 play, 3 game over, 4 a life lost, 5 the game won, 6 the level
 * result, 7 a milestone). MainCanvas calls handleInput and update every 30 ms in state 2 and
 * draws what is here.
 *
 * The chain runs from firstActor, the bubble nearest the start of the path, through nextActor to
 * current, the one nearest the player. Actor states: 0 rolling with the chain, 1 a fired bubble
 * flying to its place (left out of Actor.nonRockCount, which so counts the bubbles the path has
 * brought), 5 bursting, 6 removed.
 */
public final class GameWorld {

	/** Path steps between the centres of two touching bubbles: one segment of the path. */
	static final int SPACING = 14;

	/** Pixels between two points of a traced path, the size of a bubble. */
	static final int SEGMENT = 16;

	static final int START_LIVES = 3;

	/** Points for a burst bubble, times the combo count. */
	static final int POINTS = 10;

	static final int COIN_POINTS = 100;

	/** Path steps a tick the chain rolls in at the level start. */
	static final int ROLL_IN = 4;

	/** Pixels the cursor moves a tick while a direction key is held. */
	static final int CURSOR_STEP = 4;

	/** Distance in pixels from the cursor within which a bubble or a coin is hit. */
	static final int HIT = 16;

	/** Time a fired bubble takes to reach its place in the chain, in ms. */
	static final int SHOT_TIME = 150;

	/** One bubble in ITEM_CHANCE carries an item, one carried colour in BOMB_CHANCE is a bomb. */
	static final int ITEM_CHANCE = 16;
	static final int BOMB_CHANCE = 12;

	/** Items a bubble can carry (animations of bubblesitems.ajo), set off when it bursts. */
	static final int TORNADO = 0, QUAKE = 1, LIGHTNING = 2, COIN = 3;

	/** Path points (x, y) on the screen; the last one is where the player stands. */
	static int[] path = { 120, 40, 120, 300 };

	/** Path steps of the whole path, SPACING to a segment. */
	static int pathLength = SPACING;

	/** How far the chain has come (the step of its front bubble); in game over, how far the explosions have run. */
	static int pathProgress;

	static Actor firstActor;
	static Actor current;

	/** The level being played, counted from 0; -1 when there is no game. */
	static int level = -1;
	static int score;
	static int lives;

	/** The goal of the level: 0 burst targetCount bubbles of colour characterIndex, 1 hold out until timeLimit runs out, 2 burst the whole chain of targetCount bubbles, 3 reach targetScore. */
	static int gameMode;
	static int characterIndex;
	static int targetCount;
	static int clearedCount;
	static int targetScore;

	/** Time limit in ms (a shown second is 1024 ms) and the time it counts from. */
	static int timeLimit;
	static long timeStart;

	/** The earthquake and the tornado last until these times. */
	static long shakeUntil;
	static long tornadoUntil;

	/** The curtain of the result screen, closed from curtainTop to curtainBottom. */
	static boolean curtainVisible;
	static int curtainTop;
	static int curtainBottom;

	/** Set to have the game music start again at once. */
	static boolean replayMusic;

	/** False until the level in {@code level} is set up; update sets it up. */
	static boolean initialized;

	/** Set when a level is started from the menu or after a level won: setting up advances the level by one. */
	static boolean starting;

	/** The levels of levels.txt: goal, target, colours, speed, then the corners of the path. */
	private static int[][] levels;

	/** Colours in the level and the chain's speed in 1/1024 path steps a tick. */
	private static int colours;
	private static int speed;

	/** Score when the level started. */
	private static int levelScore;

	private static long pausedAt;

	/** Screen position of a path step, set by pointAt. */
	private static int pointX;
	private static int pointY;

	/** The game world MainCanvas runs, for pause and resume. */
	private static GameWorld world;

	int aimX;
	int aimY;

	/** The colour the cursor carries and the one that comes next (negative: a bomb). */
	int cursorCharacter;
	int characterId;

	/** Coin slots: position (x, y) and the time the coin is gone. */
	int coinCount;
	int[] coinPositions;
	long[] coinTimers;

	/** Path steps where the game over explosions go off. */
	int[] explosionPoints = new int[0];

	/** Points made in the level, shown by the result of a score level. */
	int finalCount;

	/** The level start text, in a box from (messageX, messageY) messageWidth wide; messageY 0 hides it. */
	String messageText = "";
	int messageX;
	int messageY;
	int messageWidth;

	/** Rising point texts; popupY 0 hides one. */
	int[] popupX = new int[5];
	int[] popupY = new int[5];
	StringBuffer[] popupText = new StringBuffer[5];
	int bonusX;
	int bonusY;
	StringBuffer bonusText = new StringBuffer();

	/** Particle groups of {x, y, dx, dy, life} in 10-bit fixed point, life in ms; a group's type is -1 free, 0 lightning, else sparks. */
	int[][][] particles = new int[4][11][5];
	int[] particleTypes = { -1, -1, -1, -1 };

	/** Direction keys held: 1 left, 2 right, 4 up, 8 down. */
	int touchState;

	/** Start of the current screen, and of the win or the sweep that ends it (0 none). */
	private long modeStart;
	private long endTime;

	/** Leftover of the chain's speed, 1/1024 path steps. */
	private int speedCarry;

	/** The fired bubble on its way, where it was fired from and when. */
	private Actor shot;
	private int shotX;
	private int shotY;
	private long shotTime;

	/** Multiplier of the points of the next burst; a fired bubble sets it to 1, each burst raises it. */
	private int combo = 1;

	private int popupIndex;

	/** True while the result curtain closes, which it does by itself three seconds after it opened. */
	private boolean closing;

	/** Speeds of the pieces of the hit player (MainCanvas.leftPieceOffset, middlePieceOffset, rightPieceOffset, shotOffset). */
	private int leftPieceSpeed;
	private int middlePieceSpeed;
	private int rightPieceSpeed;
	private int shotSpeed;

	GameWorld() {
		world = this;
		coinCount = 3;
		coinPositions = new int[coinCount << 1];
		coinTimers = new long[coinCount];
		for (int i = 0; i < 5; i++) {
			popupText[i] = new StringBuffer();
		}
	}

	static int interpolate(int a, int b, long t0, long t1, long t) {
		return (int) (a + (b - a) * (t - t0) / (t1 - t0));
	}

	static long fromFixed(int value, int bits) {
		return value >> bits;
	}

	static int sqrt(int n) {
		return (int) Math.sqrt(n);
	}

	/** A random number from 0 to n - 1. */
	static int random(int n) {
		return MainCanvas.random.nextInt(n);
	}

	/** Empties the path and closes the curtain. */
	static void clear() {
		firstActor = null;
		current = null;
		Actor.aliveCount = 0;
		Actor.nonRockCount = 0;
		pathProgress = 0;
		curtainVisible = false;
	}

	/** A new game: no level yet, no points, all lives. */
	static void resetGame() {
		level = -1;
		score = 0;
		lives = START_LIVES;
	}

	/** Reads the saved game: the level to go on with (-1 none), its score and lives. */
	static void loadSavedGame() {
		level = -1;
		byte[] data = Mid.readRecord("game");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int saved = in.readInt();
			if (saved != -1) {
				score = in.readInt();
				lives = in.readInt();
				level = saved;
			}
		} catch (IOException ex) {
			level = -1;
		}
	}

	/** Saves the given level with the score and lives; level -1 leaves no game to go on with. */
	static void saveGame(int savedLevel) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(savedLevel);
			out.writeInt(score);
			out.writeInt(lives);
			Mid.writeRecord("game", bytes.toByteArray());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/** Stops the game for the pause menu. */
	static void pause() {
		if (MainCanvas.state != 2) {
			return;
		}
		pausedAt = MainCanvas.now;
		MainCanvas.state = 1;
		Mid.canvas.gotoMenu((byte) 7, (byte) 1);
	}

	/** Goes on with the game; the time the pause took is added to every timer. */
	static void resume() {
		long paused = MainCanvas.now - pausedAt;
		timeStart += paused;
		if (shakeUntil >= pausedAt) {
			shakeUntil += paused;
		}
		if (tornadoUntil >= pausedAt) {
			tornadoUntil += paused;
		}
		if (world != null) {
			for (int i = 0; i < world.coinCount; i++) {
				if (world.coinTimers[i] >= pausedAt) {
					world.coinTimers[i] += paused;
				}
			}
			world.modeStart += paused;
			world.shotTime += paused;
			if (world.endTime != 0) {
				world.endTime += paused;
			}
			world.touchState = 0;
		}
		MainCanvas.state = 2;
		MainCanvas.keyInput.reset();
	}

	/** Reads the numbers of levels.txt, a level a line; lines starting with '#' are left out. */
	static int[][] readLevels() {
		byte[] data = MainCanvas.loadBytes("levels.txt");
		int[][] lines = new int[64][];
		int count = 0;
		int[] numbers = new int[256];
		int n = 0;
		int value = -1;
		boolean comment = false;
		boolean lineStart = true;
		for (int i = 0; i <= data.length; i++) {
			int c = i < data.length ? data[i] : '\n';
			if (lineStart) {
				comment = c == '#';
				lineStart = false;
			}
			if (c >= '0' && c <= '9') {
				value = (value < 0 ? 0 : value * 10) + c - '0';
				continue;
			}
			if (value >= 0 && !comment) {
				numbers[n++] = value;
			}
			value = -1;
			if (c == '\n') {
				if (n > 0) {
					lines[count] = new int[n];
					System.arraycopy(numbers, 0, lines[count++], 0, n);
				}
				n = 0;
				lineStart = true;
			}
		}
		int[][] result = new int[count][];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	/** The levels, read from levels.txt when first needed. */
	static int[][] levels() {
		if (levels == null) {
			levels = readLevels();
		}
		return levels;
	}

	/** Turns the corners of a path, from index {@code from} on, into points SEGMENT pixels apart along it; the last corner is the last point. */
	static int[] tracePath(int[] corners, int from) {
		int total = 0;
		for (int i = from; i + 3 < corners.length; i += 2) {
			int dx = corners[i + 2] - corners[i];
			int dy = corners[i + 3] - corners[i + 1];
			total += sqrt(dx * dx + dy * dy);
		}
		int[] points = new int[(total / SEGMENT + 2) << 1];
		int n = 0;
		int carry = 0;
		for (int i = from; i + 3 < corners.length; i += 2) {
			int x = corners[i];
			int y = corners[i + 1];
			int dx = corners[i + 2] - x;
			int dy = corners[i + 3] - y;
			int length = sqrt(dx * dx + dy * dy);
			int d = carry;
			for (; d < length; d += SEGMENT) {
				points[n++] = x + dx * d / length;
				points[n++] = y + dy * d / length;
			}
			carry = d - length;
		}
		points[n++] = corners[corners.length - 2];
		points[n++] = corners[corners.length - 1];
		int[] result = new int[n];
		System.arraycopy(points, 0, result, 0, n);
		return result;
	}

	/** Sets pointX, pointY to the screen position of a path step, as Actor.updatePosition places a bubble. */
	static void pointAt(int step) {
		if (step >= pathLength - 1) {
			pointX = path[path.length - 2];
			pointY = path[path.length - 1];
			return;
		}
		if (step < 0) {
			step = 0;
		}
		int at = (step % SPACING << 10) / SPACING;
		int pair = step / SPACING << 1;
		pointX = interpolate(path[pair], path[pair + 2], 0L, 1024L, at);
		pointY = interpolate(path[pair + 1], path[pair + 3], 0L, 1024L, at);
	}

	/** Sets up level {@code level}, the next one when starting: its path, goal and chain, the cursor and the effects; the game is saved. */
	void setUpLevel() {
		if (starting) {
			starting = false;
			level++;
		}
		clear();
		int[] data = levels()[level % levels().length];
		gameMode = data[0];
		colours = data[2];
		speed = data[3];
		path = tracePath(data, 4);
		pathLength = ((path.length >> 1) - 1) * SPACING;
		targetCount = 0;
		clearedCount = 0;
		targetScore = 0;
		timeLimit = 0;
		characterIndex = random(colours);
		switch (gameMode) {
		case 0:
		case 2:
			targetCount = data[1];
			break;
		case 1:
			timeLimit = data[1] << 10;
			break;
		case 3:
			targetScore = score + data[1];
			break;
		}
		levelScore = score;
		timeStart = MainCanvas.now;
		if (MainCanvas.backdrop == null) {
			MainCanvas.backdrop = MainCanvas.loadImage("g_bg.png");
		}
		MainCanvas.resetLevelState();
		for (int i = 0; i < 5; i++) {
			popupY[i] = 0;
		}
		bonusY = 0;
		for (int i = 0; i < particleTypes.length; i++) {
			particleTypes[i] = -1;
		}
		shot = null;
		speedCarry = 0;
		combo = 1;
		endTime = 0;
		aimX = 120;
		aimY = 160;
		cursorCharacter = nextCharacter();
		characterId = nextCharacter();
		messageText = MainCanvas.formatString(49, level + 1, "") + "\n" + goalText();
		messageX = 10;
		messageY = 110;
		messageWidth = 220;
		MainCanvas.screenMode = 1;
		modeStart = MainCanvas.now;
		replayMusic = true;
		initialized = true;
		MainCanvas.keyInput.reset();
		saveGame(level);
	}

	/** The goal of the level as its start shows it. */
	private static String goalText() {
		switch (gameMode) {
		case 0:
			return MainCanvas.formatString(50, targetCount, "");
		case 1:
			return MainCanvas.formatString(51, timeLimit >> 10, "");
		case 2:
			return MainCanvas.formatString(52, targetCount, "");
		default:
			return MainCanvas.formatString(53, targetScore - score, "");
		}
	}

	/** The colour the cursor gets next: one of the level's, or now and then a bomb (-1 to -3). */
	static int nextCharacter() {
		if (random(BOMB_CHANCE) == 0) {
			return -1 - random(3);
		}
		return random(colours);
	}

	/**
	 * Reads the keys. The game ends here, two seconds after the game over explosions, so that
	 * update and the game music do not run once the main menu is shown.
	 */
	void handleInput() {
		if (MainCanvas.screenMode == 3 && endTime != 0 && MainCanvas.now - endTime > 2000) {
			endGame();
			return;
		}
		TextInput input = MainCanvas.keyInput;
		while (input.hasPending) {
			char key = input.readChar();
			boolean pressed = input.eventType == 0;
			int bit = 0;
			switch (key) {
			case '\u0003': case '4':
				bit = 1;
				break;
			case '\u0004': case '6':
				bit = 2;
				break;
			case '\u0005': case '2':
				bit = 4;
				break;
			case '\u0006': case '8':
				bit = 8;
				break;
			}
			if (bit != 0) {
				if (pressed) {
					touchState |= bit;
					moveCursor(bit);
				} else {
					touchState &= ~bit;
				}
				continue;
			}
			if (!pressed) {
				continue;
			}
			boolean fire = key == '\u0002' || key == '5';
			switch (MainCanvas.screenMode) {
			case 1:
				if (fire) {
					startPlay();
				}
				break;
			case 2:
				if (key == '\0' || key == '\u0001') {
					pause();
					return;
				}
				if (endTime != 0) {
					break;
				}
				if (fire) {
					fire();
				} else if (key == '0' && MainCanvas.cheatActivated) {
					winLevel();
				}
				break;
			case 5:
			case 7:
				if (fire || key == '\0') {
					leaveScreen();
				}
				break;
			case 6:
				if ((fire || key == '\0') && !curtainVisible) {
					closing = true;
					curtainVisible = true;
				}
				break;
			}
		}
	}

	/** Moves the cursor in the directions of the given key bits, keeping it on the screen below the HUD. */
	void moveCursor(int bits) {
		if ((bits & 1) != 0) {
			aimX -= CURSOR_STEP;
		}
		if ((bits & 2) != 0) {
			aimX += CURSOR_STEP;
		}
		if ((bits & 4) != 0) {
			aimY -= CURSOR_STEP;
		}
		if ((bits & 8) != 0) {
			aimY += CURSOR_STEP;
		}
		aimX = Math.max(0, Math.min(239, aimX));
		aimY = Math.max(24, Math.min(319, aimY));
	}

	/** One 30 ms tick of the screen shown; the level is set up first when it is not. */
	void update() {
		if (!initialized) {
			setUpLevel();
			return;
		}
		long now = MainCanvas.now;
		switch (MainCanvas.screenMode) {
		case 1:
			moveCursor(touchState);
			if (endTime == 0) {
				pushChain(ROLL_IN);
				spawn();
				pathProgress = current == null ? 0 : current.pathIndex;
				if (pathProgress >= pathLength >> 2 || gameMode == 2 && Actor.nonRockCount >= targetCount) {
					endTime = now;
				}
			} else if (now - endTime > 1500) {
				startPlay();
			}
			break;
		case 2:
			moveCursor(touchState);
			advanceActors();
			if (endTime != 0) {
				if (now - endTime > 1500) {
					showResult();
				}
				break;
			}
			flyShot();
			if (tornadoUntil >= now) {
				pullChain(5);
			} else if (shakeUntil < now) {
				speedCarry += speed;
				pushChain(speedCarry >> 10);
				speedCarry &= 1023;
				spawn();
			}
			burstRuns();
			pathProgress = current == null ? 0 : current.pathIndex;
			if (levelWon()) {
				winLevel();
			} else if (reached()) {
				loseLife();
			} else {
				animatePlayer();
			}
			break;
		case 3:
			advanceActors();
			for (Actor a = firstActor; a != null; a = a.nextActor) {
				a.pathIndex += 16;
			}
			while (current != null && current.pathIndex >= pathLength - 1) {
				current.unlink();
			}
			if (current == null) {
				firstActor = null;
				if (pathProgress < pathLength) {
					pathProgress += 16;
				} else if (endTime == 0) {
					endTime = now;
				}
			}
			break;
		case 4:
			if (now - MainCanvas.shootTime > 390) {
				MainCanvas.leftPieceOffset += leftPieceSpeed;
				MainCanvas.middlePieceOffset += middlePieceSpeed;
				MainCanvas.rightPieceOffset += rightPieceSpeed;
				MainCanvas.shotOffset += shotSpeed;
				leftPieceSpeed += 512;
				middlePieceSpeed += 512;
				rightPieceSpeed += 512;
				shotSpeed += 512;
			}
			if (now - modeStart > 2500) {
				initialized = false;
			}
			break;
		case 5:
		case 7:
			MainCanvas.rotation = (MainCanvas.rotation + 3) % 360;
			break;
		case 6:
			if (closing) {
				curtainTop += 10;
				curtainBottom -= 10;
				if (curtainTop >= 160) {
					closing = false;
					leaveScreen();
				}
			} else if (curtainVisible) {
				curtainTop -= 10;
				curtainBottom += 10;
				if (curtainTop <= 0) {
					curtainVisible = false;
				}
			} else if (now - modeStart > 3500) {
				closing = true;
				curtainVisible = true;
			}
			break;
		}
		updateEffects();
	}

	/** From the level start to play: the start text goes and the time starts. */
	void startPlay() {
		MainCanvas.screenMode = 2;
		messageY = 0;
		timeStart = MainCanvas.now;
		modeStart = MainCanvas.now;
		endTime = 0;
	}

	/** Lets every bubble's state run on (bursts end and are removed) and finds the chain's first bubble again. */
	static void advanceActors() {
		Actor a = firstActor;
		while (a != null) {
			Actor next = a.nextActor;
			a.advanceState();
			a = next;
		}
		a = current;
		while (a != null && a.prevActor != null) {
			a = a.prevActor;
		}
		firstActor = a;
	}

	/** Links bubble {@code a} into the chain behind {@code b} (toward the player), or first when b is null. */
	static void linkAfter(Actor a, Actor b) {
		a.prevActor = b;
		a.nextActor = b == null ? firstActor : b.nextActor;
		if (a.nextActor != null) {
			a.nextActor.prevActor = a;
		} else {
			current = a;
		}
		if (b != null) {
			b.nextActor = a;
		} else {
			firstActor = a;
		}
	}

	/** Moves bubbles on from {@code a} so that each is at least SPACING steps ahead of the one before. */
	static void makeRoom(Actor a) {
		for (Actor b = a.nextActor; b != null && b.pathIndex - a.pathIndex < SPACING; a = b, b = b.nextActor) {
			b.pathIndex = a.pathIndex + SPACING;
		}
	}

	/** Pushes the chain's last bubble on by {@code steps}; the bubbles ahead move only as far as they are pushed. */
	static void pushChain(int steps) {
		if (firstActor != null && steps > 0) {
			firstActor.pathIndex += steps;
			makeRoom(firstActor);
		}
	}

	/** Pulls every bubble back by {@code steps}, not past the start of the path nor into the bubble behind. */
	static void pullChain(int steps) {
		int behind = -SPACING;
		for (Actor a = firstActor; a != null; a = a.nextActor) {
			int to = Math.max(a.pathIndex - steps, behind + SPACING);
			if (to < a.pathIndex) {
				a.pathIndex = to;
			}
			behind = a.pathIndex;
		}
	}

	/** Brings a new bubble onto the start of the path when there is room, until a chain level has brought all of its bubbles. */
	void spawn() {
		if (gameMode == 2 && Actor.nonRockCount >= targetCount) {
			return;
		}
		Actor last = firstActor;
		if (last != null && last.pathIndex < SPACING) {
			return;
		}
		int col = random(colours);
		if (touching(last) && last.col == last.nextActor.col && col == last.col) {
			// three of one colour would burst at once
			col = (col + 1 + random(colours - 1)) % colours;
		}
		int item = random(ITEM_CHANCE) == 0 ? random(4) : -1;
		Actor a = new Actor(0, col, last == null ? 0 : last.pathIndex - SPACING, 0, 0, item);
		a.updatePosition();
		linkAfter(a, null);
	}

	/** True when bubble {@code a} and the one ahead of it are both in play and touch. */
	static boolean touching(Actor a) {
		return a != null && a.nextActor != null && a.state == 0 && a.nextActor.state == 0 && a.nextActor.pathIndex - a.pathIndex <= SPACING;
	}

	/** Fires what the cursor carries: takes a coin under it, or puts the colour into the chain beside the bubble it aims at. */
	void fire() {
		long now = MainCanvas.now;
		if (shot != null) {
			return;
		}
		for (int i = 0; i < coinCount; i++) {
			int dx = coinPositions[i << 1] - aimX;
			int dy = coinPositions[(i << 1) + 1] - aimY;
			if (coinTimers[i] >= now && dx * dx + dy * dy <= HIT * HIT) {
				coinTimers[i] = -10000L;
				score += COIN_POINTS;
				bonus("+" + COIN_POINTS, aimX, aimY);
				sparks(aimX, aimY);
				return;
			}
		}
		Actor target = null;
		int best = HIT * HIT + 1;
		for (Actor a = firstActor; a != null; a = a.nextActor) {
			if (a.state == 0) {
				a.updatePosition();
				int d = (a.px - aimX) * (a.px - aimX) + (a.py - aimY) * (a.py - aimY);
				if (d < best) {
					best = d;
					target = a;
				}
			}
		}
		if (target == null) {
			return;
		}
		pointAt(target.pathIndex + (SPACING >> 1));
		int ahead = (pointX - aimX) * (pointX - aimX) + (pointY - aimY) * (pointY - aimY);
		pointAt(target.pathIndex - (SPACING >> 1));
		int behind = (pointX - aimX) * (pointX - aimX) + (pointY - aimY) * (pointY - aimY);
		shot = new Actor(1, cursorCharacter, 0, aimX, aimY, -1);
		if (ahead < behind) {
			shot.pathIndex = target.pathIndex + SPACING;
			linkAfter(shot, target);
		} else {
			shot.pathIndex = target.pathIndex;
			linkAfter(shot, target.prevActor);
		}
		makeRoom(shot);
		shotX = aimX;
		shotY = aimY;
		shotTime = now;
		cursorCharacter = characterId;
		characterId = nextCharacter();
		combo = 1;
		MainCanvas.setPlayerAnimation(1);
	}

	/** Flies the fired bubble to its place in the chain; there it rolls with the chain, and a bomb goes off. */
	void flyShot() {
		if (shot == null) {
			return;
		}
		long now = MainCanvas.now;
		shot.updatePosition();
		if (now - shotTime < SHOT_TIME) {
			shot.px = interpolate(shotX, shot.px, shotTime, shotTime + SHOT_TIME, now);
			shot.py = interpolate(shotY, shot.py, shotTime, shotTime + SHOT_TIME, now);
			return;
		}
		Actor landed = shot;
		shot = null;
		landed.setNextState(0);
		landed.advanceState();
		if (landed.col < 0) {
			bomb(landed);
		}
	}

	/** Bursts a bomb and every bubble around it, the farther the bigger the bomb (-1 to -3). */
	void bomb(Actor bomb) {
		int radius = SEGMENT + 8 * -bomb.col;
		explode(bomb);
		int count = 0;
		for (Actor a = firstActor; a != null; a = a.nextActor) {
			a.updatePosition();
			int dx = a.px - bomb.px;
			int dy = a.py - bomb.py;
			if (dx * dx + dy * dy <= radius * radius) {
				count += explode(a);
			}
		}
		sparks(bomb.px, bomb.py);
		award(count, bomb.px, bomb.py);
	}

	/** Bursts every run of three or more touching bubbles of one colour; returns how many burst. */
	int burstRuns() {
		int total = 0;
		Actor a = firstActor;
		while (a != null) {
			Actor end = a;
			int n = 1;
			while (touching(end) && end.nextActor.col == a.col) {
				end = end.nextActor;
				n++;
			}
			Actor next = end.nextActor;
			if (n >= 3 && a.state == 0 && a.col >= 0) {
				Actor middle = a;
				for (int i = 0; i < n >> 1; i++) {
					middle = middle.nextActor;
				}
				middle.updatePosition();
				int x = middle.px;
				int y = middle.py;
				int count = 0;
				for (Actor b = a; b != next; b = b.nextActor) {
					count += explode(b);
				}
				award(count, x, y);
				total += count;
			}
			a = next;
		}
		return total;
	}

	/** Starts the burst of a bubble in play, counts it for the colour goal and sets off its item; returns 1 if it burst. */
	int explode(Actor a) {
		if (a.state != 0) {
			return 0;
		}
		a.updatePosition();
		a.setNextState(5);
		a.advanceState();
		if (a.col == characterIndex) {
			clearedCount++;
		}
		if (a.imageIndex != -1) {
			int item = a.imageIndex;
			a.imageIndex = -1;
			setOff(item, a.px, a.py);
		}
		return 1;
	}

	/** Scores {@code count} burst bubbles at the combo's rate, shows the points rising from (x, y) and raises the combo. */
	void award(int count, int x, int y) {
		if (count == 0) {
			return;
		}
		int points = count * POINTS * combo;
		score += points;
		popup("+" + points, x, y);
		if (combo > 1) {
			bonus(MainCanvas.formatString(59, combo, ""), x, y - 20);
		}
		combo++;
		MainCanvas.setPlayerAnimation(2);
	}

	/** Sets off an item of a burst bubble at (x, y). */
	void setOff(int item, int x, int y) {
		long now = MainCanvas.now;
		switch (item) {
		case TORNADO:
			tornadoUntil = now + 1000;
			MainCanvas.resetTornadoPath();
			break;
		case QUAKE:
			shakeUntil = now + 2000;
			break;
		case LIGHTNING: {
			int[][] group = particleGroup(0);
			for (int j = 0; j < group.length; j++) {
				group[j][0] = 4 + j * 22 << 10;
				group[j][1] = y << 10;
				group[j][2] = 1 << 10;
				group[j][3] = 0;
				group[j][4] = 600;
			}
			int count = 0;
			for (Actor a = firstActor; a != null; a = a.nextActor) {
				a.updatePosition();
				if (Math.abs(a.py - y) <= 10) {
					count += explode(a);
				}
			}
			award(count, x, y);
			break;
		}
		case COIN:
			for (int i = 0; i < coinCount; i++) {
				if (coinTimers[i] < now) {
					coinPositions[i << 1] = 20 + random(200);
					coinPositions[(i << 1) + 1] = 40 + random(250);
					coinTimers[i] = now + 12000;
					break;
				}
			}
			break;
		}
	}

	/** A free particle group (the first one when none is free), taken for the given type. */
	int[][] particleGroup(int type) {
		int i = 0;
		while (i < particleTypes.length - 1 && particleTypes[i] != -1) {
			i++;
		}
		particleTypes[i] = type;
		return particles[i];
	}

	/** Sparks flying from (x, y). */
	void sparks(int x, int y) {
		int[][] group = particleGroup(1);
		for (int j = 0; j < group.length; j++) {
			group[j][0] = x << 10;
			group[j][1] = y << 10;
			group[j][2] = (random(9) - 4) << 10;
			group[j][3] = -random(7) << 10;
			group[j][4] = 500;
		}
	}

	void popup(String text, int x, int y) {
		int i = popupIndex;
		popupIndex = (popupIndex + 1) % 5;
		popupText[i].setLength(0);
		popupText[i].append(text);
		popupX[i] = x;
		popupY[i] = Math.max(1, y);
	}

	void bonus(String text, int x, int y) {
		bonusText.setLength(0);
		bonusText.append(text);
		bonusX = x;
		bonusY = Math.max(1, y);
	}

	/** Moves the texts up and the particles on; a group is free again when all its particles are out. */
	void updateEffects() {
		for (int i = 0; i < 5; i++) {
			if (popupY[i] > 0) {
				popupY[i] -= 2;
			}
		}
		if (bonusY > 0) {
			bonusY -= 2;
		}
		for (int i = 0; i < particles.length; i++) {
			if (particleTypes[i] == -1) {
				continue;
			}
			boolean out = true;
			for (int j = 0; j < particles[i].length; j++) {
				int[] p = particles[i][j];
				if (p[4] > 0) {
					p[0] += p[2];
					p[1] += p[3];
					if (particleTypes[i] != 0) {
						p[3] += 256;
					}
					p[4] -= 30;
					out &= p[4] <= 0;
				}
			}
			if (out) {
				particleTypes[i] = -1;
			}
		}
	}

	/** True when the level's goal is met. */
	boolean levelWon() {
		switch (gameMode) {
		case 0:
			return clearedCount >= targetCount;
		case 1:
			return MainCanvas.now - timeStart >= timeLimit;
		case 2:
			return Actor.nonRockCount >= targetCount && Actor.aliveCount == 0;
		default:
			return score >= targetScore;
		}
	}

	/** True when a bubble that is not bursting has reached the player. */
	static boolean reached() {
		Actor a = current;
		while (a != null && a.state == 5) {
			a = a.prevActor;
		}
		return a != null && a.pathIndex >= pathLength - 1;
	}

	/** The level is won: the rest of the chain bursts and the player cheers, then the result shows. */
	void winLevel() {
		endTime = MainCanvas.now;
		shot = null;
		for (Actor a = firstActor; a != null; a = a.nextActor) {
			if (a.state == 0 || a.state == 1) {
				a.setNextState(5);
				a.advanceState();
			}
		}
		finalCount = score - levelScore;
		MainCanvas.setPlayerAnimation(6);
	}

	/** The player's animation in play: 3 when the chain is near, else 0, after a throw (1) or a cheer (2) has been shown. */
	void animatePlayer() {
		int base = pathProgress > pathLength - 4 * SPACING ? 3 : 0;
		int phase = MainCanvas.phase;
		if ((phase == 1 || phase == 2) && MainCanvas.now - MainCanvas.enterTime < 400) {
			return;
		}
		if (phase != base) {
			MainCanvas.setPlayerAnimation(base);
		}
	}

	/** The chain has reached the player: a life is lost, the last one ends the game. */
	void loseLife() {
		lives--;
		shot = null;
		modeStart = MainCanvas.now;
		endTime = 0;
		MainCanvas.keyInput.reset();
		if (lives <= 0) {
			lives = 0;
			MainCanvas.screenMode = 3;
			MainCanvas.setPlayerAnimation(4);
			pathProgress = 0;
			explosionPoints = new int[(pathLength - 1) / (SPACING << 1) + 1];
			for (int i = 0; i < explosionPoints.length; i++) {
				explosionPoints[i] = i * (SPACING << 1);
			}
			return;
		}
		MainCanvas.screenMode = 4;
		MainCanvas.setPlayerAnimation(5);
		leftPieceSpeed = -5 << 10;
		middlePieceSpeed = -7 << 10;
		rightPieceSpeed = -4 << 10;
		shotSpeed = -3 << 10;
	}

	/** The level result: its headline and text, the frame of its goal and the curtain opening. */
	void showResult() {
		MainCanvas.subtitle = MainCanvas.formatString(54, level + 1, "");
		String text;
		switch (gameMode) {
		case 0:
			text = MainCanvas.formatString(55, targetCount, "");
			break;
		case 1:
			text = MainCanvas.formatString(56, timeLimit >> 10, "");
			break;
		case 2:
			text = MainCanvas.formatString(57, targetCount, "");
			break;
		default:
			text = MainCanvas.strings[58];
			break;
		}
		MainCanvas.titleText = text;
		MainCanvas.resultFrame = 10 + gameMode;
		clear();
		curtainVisible = true;
		curtainTop = 160;
		curtainBottom = 160;
		closing = false;
		MainCanvas.screenMode = 6;
		modeStart = MainCanvas.now;
		MainCanvas.keyInput.reset();
	}

	/** Leaves the result, milestone or game-won screen for the next one: a milestone after levels 10, 20 and 30, the game won after the last level, else the next level. */
	void leaveScreen() {
		boolean last = level >= levels().length - 1;
		switch (MainCanvas.screenMode) {
		case 6:
			if (level == 9 || level == 19 || level == 29) {
				Mid.canvas.loadWinAssets(level / 10);
				MainCanvas.screenMode = 7;
				break;
			}
			// fall through: no milestone, go on as after one
		case 7:
			MainCanvas.unloadWinAssets();
			if (last) {
				Mid.canvas.loadCharWinAssets();
				MainCanvas.screenMode = 5;
			} else {
				nextLevel();
			}
			break;
		case 5:
			MainCanvas.unloadCharWinAssets();
			endGame();
			return;
		}
		MainCanvas.keyInput.reset();
	}

	static void nextLevel() {
		starting = true;
		initialized = false;
	}

	/** The game is over or won: nothing is left to go on with, the score is kept for the high scores and the main menu shows. */
	static void endGame() {
		saveGame(-1);
		MainCanvas.skipNext = true;
		Mid.canvas.handleCommand(33);
	}
}

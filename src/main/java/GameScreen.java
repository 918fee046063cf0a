/*
 * Runs the whole game display: one thread draws and advances a frame at a time, and the platform's
 * key and pointer callbacks change state that the next frame reads. The single screenState value
 * picks what a frame does, whether logo, splash, menu or message screen, more-games page, live
 * play, or a message page over the game. handleCommand is the single entry for input: command ids
 * 9 to 49 go to setScreen, which builds a screen from the static tables indexed by id minus 10,
 * and all other ids go to handleAction. Live play runs a phase machine on the shared
 * GameController, and its end phases feed back into handleCommand to leave the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Owner of music, sound, vibration, saved games and the high score lists; every save goes
	 * through its saveData.
	 */
	private Mid midlet;
	/**
	 * The run loop keeps going only while the running thread is this one, so setting it to null or
	 * to a new thread ends the current loop after its frame.
	 */
	private Thread gameThread;
	/**
	 * Taken once from getGraphics at the start of each run, then drawn into all frame and later
	 * shown by flushGraphics.
	 */
	private Graphics graphics;
	/**
	 * True forces the next menu frame to redraw background, title and soft keys in full; after
	 * that only the changing parts are redrawn.
	 */
	private boolean repaintNeeded;
	private int frameDelay;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Used as the height of the band between the top margin and the soft keys, for both the
	 * background clip and its partial repaint.
	 */
	private int bandHeight;
	public static GameScreen instance = null;
	/**
	 * Index into moreGamesImages and moreGamesUrls; the more-games key handling keeps it between 0
	 * and 3.
	 */
	private static int moreGamesIndex;
	private OptionMenu titleBar;
	private SelectionMenu menuView;
	private DialogBox messageView;
	private PlayerStats softKeyBar;
	private BackgroundLayer background;
	private GameController player;
	/**
	 * 10 to 31 are table-driven menu or message screens, 27 is also the more-games page, 32 is the
	 * logo, 33 the splash, 34 the banner screen, 35 live play, and 36 and 37 are message pages
	 * drawn over the game.
	 */
	private int screenState;
	/**
	 * Indexed by screen id minus 10: 1 draws menuView, 2 draws messageView, 3 draws neither. For
	 * example, screen 36 reads index 26, which is 2, so it is drawn as a message page.
	 */
	private static int[] screenTypes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2,
			2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2 };
	/**
	 * Per menu screen, indexed by screen id minus 10, the ids given to each item; a selected
	 * item's id goes straight to handleCommand, so these must be valid commands or screen ids.
	 */
	private static int[][] screenItemIds = { { 0, 1, 2, 3, 4 },
			{ 12, 16, 31, 17, 27, 24 }, { 50, 51, 52 }, { 53, 25, 12 },
			{ 53, 25, 12 }, { -4, 20, 16, 19, 22 }, { 80, 81, 82 }, { 19, 28 } };
	/**
	 * Copied into each menu item's flag, row for row with screenItemIds.
	 */
	private static int[][] screenItemFlags = { { 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 1 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 1 },
			{ 0, 0, 0, 0, 1 }, { 0, 0, 0 }, { 0, 0 } };
	/**
	 * Page passed to messageView.showPage, indexed by screen id minus 19, which covers message
	 * screens 19 to 31; screen 25, for example, shows page screenPages[6], which is 10.
	 */
	private static int[] screenPages = { 0, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16,
			17 };
	/**
	 * Left soft key command per screen, indexed by screen id minus 10; the special values are
	 * explained where setScreen reads them.
	 */
	private static int[] leftCommandIds = { -102, -102, -102, -102, -102, -102,
			-102, -102, -102, -1, -5, -5, -3, -3, -2, 54, 83, 90, -1, 11, 11,
			-1 };
	/**
	 * Right soft key command per screen, with the same indexing and the same -1 and -105 rules as
	 * leftCommandIds.
	 */
	private static int[] rightCommandIds = { -1, -1, 11, 12, 12, -1, -105, 11,
			12, -105, 15, 15, 15, 15, 11, -105, 84, 11, 17, -1, -1, 11 };
	/**
	 * Third argument of setSoftKeys for each screen, indexed by screen id minus 10.
	 */
	private static int[] commandTypes = { 1, 1, 4, 4, 4, 1, 4, 4, 4, 4, 3, 3, 3,
			3, 3, 3, 3, 3, 4, 1, 1, 4 };
	/**
	 * Time of the previous frame; a gap of more than three seconds makes run treat the application
	 * as suspended.
	 */
	private long lastTickMillis;
	/**
	 * Last key code seen, even on touch devices; the more-games frame consumes it and sets it back
	 * to -99 so each press changes moreGamesIndex once.
	 */
	private static int lastKeyCode = -99;
	/**
	 * Holds the last answer of isMusicScreen.
	 */
	private boolean musicScreen = false;
	private ImageWidget logoImage;
	/**
	 * Frame counter for the logo and splash screens; each ends after Resources.fps << 2 frames,
	 * four seconds at any frame rate.
	 */
	private int fadeCounter;
	private ImageWidget splashImage;
	private ImageWidget loadingImage;
	/**
	 * The loading image moves between loadingMaxY and loadingMinY, two of its own heights higher.
	 */
	private int loadingMaxY;
	private int loadingMinY;
	private int bannerY;
	private ImageWidget menuBar;
	private ImageWidget exitImage;

	/**
	 * Creates every widget and sizes it from the screen, then starts the frame thread at state 32
	 * so the first frame shows the logo.
	 */
	public GameScreen(Mid gameMidlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.setFullScreenMode(true);
		repaintNeeded = true;
		this.midlet = gameMidlet;
		instance = this;
		screenWidth = Resources.screenWidth;
		screenHeight = Resources.screenHeight;
		// Example: a 320-high screen with topMargin 10 and a 40-high soft key image gives 320 -
		// (10 + 20) = 290.
		bandHeight = this.screenHeight
				- (Resources.topMargin + Resources.softKeyImage.getHeight() / 2);
		Resources.init();
		this.titleBar = new OptionMenu(Resources.titleBarImage, 1, 2,
				new ItemSlots(Resources.fontImage, Resources.fontChars,
						Resources.fontWidths, Resources.fontOffsets,
						Resources.fontHeight, Resources.fontSpacing,
						Resources.fontSpaceWidth, 0, Resources.fontBaseline),
				Resources.titleColor, Resources.titleShadowColor);
		this.titleBar.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		titleBar.marginX = 0;
		titleBar.headerTop = Resources.topMargin;
		titleBar.textGap = Resources.titleTextGap;
		titleBar.footerHeight = Resources.titleFooterHeight;
		// Title bar height without its footer; landscape layouts place content straight under it.
		titleBar.compactHeight = titleBar.height - titleBar.footerHeight;
		this.background = new BackgroundLayer(Resources.backgroundImages[0],
				Resources.backgroundTileWidth, Resources.backgroundTileHeight,
				Resources.backgroundColumns, Resources.backgroundRows, 0);
		this.background.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.background.tileXs = Resources.backgroundTileXs;
		this.background.tileYs = Resources.backgroundTileYs;
		this.background.init();
		softKeyBar = new PlayerStats(Resources.softKeyLeftImage,
				Resources.softKeyImage, Resources.softKeyRightImage, 6,
				this.screenWidth, 0, 2);
		this.softKeyBar.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.softKeyBar.posY = this.screenHeight - this.softKeyBar.height;
		// In landscape the menu starts under the compact title and stops above the soft key bar's
		// barHeight; in portrait it uses the full title and bar heights. Example: 240 high,
		// compact title 40, barHeight 30 gives a 170-high menu.
		if (this.screenWidth > this.screenHeight) {
			this.menuView = new SelectionMenu(6, 0, this.titleBar.compactHeight,
					this.screenWidth, this.screenHeight
							- this.titleBar.compactHeight
							- this.softKeyBar.barHeight,
					Resources.menuItemImage.getHeight() / 4);
		} else {
			this.menuView = new SelectionMenu(6, 0, this.titleBar.height,
					this.screenWidth, this.screenHeight - this.titleBar.height
							- this.softKeyBar.height,
					Resources.menuItemImage.getHeight() / 4);
		}
		// The clip always uses the compact title height whatever the orientation, so in portrait
		// it covers more than the menu's own area.
		this.menuView.setClipArea(0, this.titleBar.compactHeight,
				this.screenWidth, this.screenHeight
						- (this.titleBar.compactHeight + this.softKeyBar.barHeight));
		this.menuView.initLayout();
		this.menuView.initItems();
		if (this.screenWidth > this.screenHeight) {
			this.messageView = new DialogBox(5, 0, this.titleBar.compactHeight,
					this.screenWidth, this.screenHeight
							- (this.titleBar.compactHeight + this.softKeyBar.barHeight));
		} else {
			this.messageView = new DialogBox(5, 0, this.titleBar.height,
					this.screenWidth, this.screenHeight
							- (this.titleBar.height + this.softKeyBar.height));
		}
		this.messageView.setClipArea(0, this.titleBar.compactHeight,
				this.screenWidth, this.screenHeight
						- (this.titleBar.compactHeight + this.softKeyBar.barHeight));
		this.messageView.initLayout();
		this.messageView.initItems();
		// Fills the message view with the high score lists at start-up, with -1 as the first
		// argument, as screen 31 does.
		this.messageView.setContent(-1, gameMidlet.highScoreNames,
				gameMidlet.highScores);
		// The controller shares the soft key bar and background, so its painting and this screen's
		// state changes act on the same objects.
		player = new GameController(gameMidlet, softKeyBar, background);
		this.logoImage = new ImageWidget(Resources.logoImage, 1, 1, 0, 1);
		this.logoImage.posX = (this.screenWidth - this.logoImage.width) / 2;
		this.logoImage.posY = (this.screenHeight - this.logoImage.height) / 2;
		this.logoImage.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		fadeCounter = 0;
		this.splashImage = new ImageWidget(Resources.splashImage, 1, 1, 0, 1);
		this.splashImage.posX = (this.screenWidth - this.splashImage.width) / 2;
		this.splashImage.posY = (this.screenHeight - this.splashImage.height) / 2;
		this.splashImage.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.loadingImage = new ImageWidget(Resources.loadingImage, 1, 1, 0, 1);
		this.loadingMaxY = Resources.loadingY;
		// Example: a 12-high loading image at loadingY 200 moves between 200 and 176.
		this.loadingMinY = this.loadingMaxY - (this.loadingImage.height << 1);
		this.loadingImage.posX = Resources.loadingX;
		this.loadingImage.posY = Resources.loadingY;
		this.loadingImage.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.menuBar = new ImageWidget(Resources.appMenuImage, 1, 1, 0, 1);
		this.menuBar.posX = (this.screenWidth - this.menuBar.width) / 2;
		this.menuBar.posY = (this.screenHeight - this.menuBar.height) / 2;
		this.menuBar.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		this.exitImage = new ImageWidget(Resources.exitButtonImage, 1, 1, 0, 1);
		this.exitImage.posX = this.exitImage.width / 2;
		// Example: a 20-high exit image ends 30 pixels above the bottom, half a width in from the
		// left.
		this.exitImage.posY = this.screenHeight
				- (int) (this.exitImage.height * 1.5);
		this.exitImage.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		// The state is set before the thread starts, because the first frame reads it.
		screenState = 32;
		this.repaintNeeded = true;
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Empty: all layout is fixed in the constructor, so a later size change moves nothing.
	 */
	protected final void sizeChanged(int w, int h) {
	}

	/**
	 * Frame loop: each pass advances and paints the current state, flushes, then sleeps to hold
	 * Resources.fps frames per second.
	 */
	public final void run() {
		this.graphics = this.getGraphics();
		Thread thread = Thread.currentThread();
		this.lastTickMillis = System.currentTimeMillis();
		while (thread == this.gameThread) {
			long frameStart = System.currentTimeMillis();
			// A long gap between frames means the application was suspended
			if (System.currentTimeMillis() - this.lastTickMillis > 3000L) {
				// hideNotify clears gameThread, and resume then starts a new thread and opens
				// pause screen 15 during play, so this loop ends after the current frame.
				this.hideNotify();
				resume();
			}
			this.lastTickMillis = System.currentTimeMillis();
			// Live play: phases below 11 run drop, match and clear; 11 to 20 wait on messages; 31
			// to 34 are end results handled after painting.
			if (this.screenState == 35) {
				GameController controller = this.player;
				Graphics gfx = this.graphics;
				if (controller.phase < 11) {
					// Counts frames since the last clear sound; phase 2 only plays another once
					// more than Resources.fps frames have passed.
					controller.track.soundTimer++;
					switch (controller.phase) {
					// Phase 1: the falling piece. Blocks still in a step animation are advanced
					// first, and the piece only falls when none moved.
					case 1: {
						boolean moving = false;
						// In rotation 1 the blocks are stepped from 2 down to 0, otherwise from 0
						// up to 2.
						if (controller.board.rotation == 1) {
							for (int k = 2; k >= 0; k--) {
								if (controller.stepBlock(k)) {
									moving = true;
								}
							}
						} else {
							for (int k = 0; k < 3; k++) {
								if (controller.stepBlock(k)) {
									moving = true;
								}
							}
						}
						// Only blocks not yet landed fall by fallSpeed; posY moves by the
						// truncated speed. fallSpeed is then reset from the fast flag, so a fast
						// drop lasts only while fast is set.
						if (!moving) {
							Board board = controller.board;
							for (int k = 0; k < 3; k++) {
								if (!board.landed[k]) {
									board.blocks[k].y += board.fallSpeed;
								}
							}
							board.posY += (int) board.fallSpeed;
							board.fallSpeed = board.fast ? board.fastSpeed
									: board.normalSpeed;
						}
						// Step left unless a block or the field edge is in the way
						boolean movedLeft = false;
						if (controller.movingLeft) {
							boolean blocked = false;
							for (int k = 0; k < 3; k++) {
								// The column to the left exists when the block's column index
								// minus 1 is not negative. Example: cellSize 16, fieldLeft 8,
								// blockX 40 gives 32 / 16 - 1 = 1, so column 1 is checked; a block
								// whose bottom is below that column's top is blocked.
								if ((controller.board.blockX(k) - controller.fieldLeft)
										/ Resources.cellSize - 1.0F >= 0.0F
										&& controller.board.isAligned()) {
									float bottom = controller.board.blockY(k)
											+ Resources.cellSize;
									int column = (int) ((controller.board.blockX(k) - controller.fieldLeft) / Resources.cellSize) - 1;
									if (bottom > controller.track.columnHeights[column]) {
										blocked = true;
										// The edge test is skipped for a block already found
										// blocked.
										continue;
									}
								}
								if (controller.board.blockX(k) <= controller.fieldLeft) {
									blocked = true;
								}
							}
							// No sideways step starts while the board reports busy.
							if (controller.board.isBusy()) {
								blocked = true;
							}
							if (!blocked) {
								controller.board.moveLeft();
								movedLeft = true;
							}
						}
						// While the piece sits between columns and left is held, the move goes on
						// so the piece comes to rest on a column.
						if (!movedLeft && controller.holdLeft
								&& !controller.board.isAligned()) {
							controller.board.moveLeft();
						}
						// Step right unless a block or the field edge is in the way
						boolean movedRight = false;
						if (controller.movingRight) {
							boolean blocked = false;
							for (int k = 0; k < 3; k++) {
								// The column to the right must not pass the last index,
								// columnCount - 1.
								if ((controller.board.blockX(k) - controller.fieldLeft)
										/ Resources.cellSize + 1.0F <= controller.columnCount - 1
										&& controller.board.isAligned()) {
									float bottom = controller.board.blockY(k)
											+ Resources.cellSize;
									int column = (int) ((controller.board.blockX(k) - controller.fieldLeft) / Resources.cellSize) + 1;
									if (bottom > controller.track.columnHeights[column]) {
										blocked = true;
										continue;
									}
								}
								// The right edge allows blockX up to fieldWidth minus fieldLeft
								// minus one cell.
								if (controller.board.blockX(k) >= controller.fieldWidth
										- (controller.fieldLeft + Resources.cellSize)) {
									blocked = true;
								}
							}
							if (controller.board.isBusy()) {
								blocked = true;
							}
							if (!blocked) {
								controller.board.moveRight();
								movedRight = true;
							}
						}
						if (!movedRight && controller.holdRight
								&& !controller.board.isAligned()) {
							controller.board.moveRight();
						}
						// Touch steering stops once the centre block's x equals targetColumn, the
						// value set from the tap; -1 means no target.
						if (controller.targetColumn >= 0
								&& controller.board.blockX(1) == controller.targetColumn) {
							controller.movingLeft = false;
							controller.movingRight = false;
							controller.targetColumn = -1;
						}
						// Rotation needs the centre block at least one cell from the left edge and
						// two from the right, a board that is not busy, and room in the columns
						// beside and under it. The request is cleared below whether or not it
						// turned.
						if (controller.rotateRequested) {
							if (controller.board.blockX(1) >= Resources.cellSize
									+ controller.fieldLeft
									&& controller.board.blockX(1) <= controller.fieldWidth
											- ((Resources.cellSize << 1) + controller.fieldLeft)
									&& !controller.board.isBusy()
									&& controller.board.blockY(1) + Resources.cellSize <= controller.track.columnHeights[controller.board
											.leftColumn(1) - 1]
									&& controller.board.blockY(1) + Resources.cellSize <= controller.track.columnHeights[controller.board
											.rightColumn(1) + 1]
									&& controller.board.blockY(1)
											+ (Resources.cellSize << 1) <= controller.track.columnHeights[controller.board
											.leftColumn(1)]) {
								Board board = controller.board;
								if (!board.isBusy()) {
									// Rotation runs 1, 2, 3, 4, 1: blocks 0 and 2 each move one
									// blockSize on both axes around block 1, and posX and posY
									// follow. Example: from 1, block 0 moves down-right and block
									// 2 up-left.
									switch (board.rotation) {
									case 1:
										board.blocks[0].x += board.blockSize;
										board.blocks[0].y += board.blockSize;
										board.blocks[2].x -= board.blockSize;
										board.blocks[2].y -= board.blockSize;
										board.posX -= board.blockSize;
										board.posY += board.blockSize;
										board.rotation++;
										break;
									case 2:
										board.blocks[0].x -= board.blockSize;
										board.blocks[0].y += board.blockSize;
										board.blocks[2].x += board.blockSize;
										board.blocks[2].y -= board.blockSize;
										board.posX += board.blockSize;
										board.posY -= board.blockSize;
										board.rotation++;
										break;
									case 3:
										board.blocks[0].x -= board.blockSize;
										board.blocks[0].y -= board.blockSize;
										board.blocks[2].x += board.blockSize;
										board.blocks[2].y += board.blockSize;
										board.posX -= board.blockSize;
										board.posY += board.blockSize;
										board.rotation++;
										break;
									case 4:
										board.blocks[0].x += board.blockSize;
										board.blocks[0].y -= board.blockSize;
										board.blocks[2].x -= board.blockSize;
										board.blocks[2].y += board.blockSize;
										board.posX += board.blockSize;
										board.posY -= board.blockSize;
										board.rotation = 1;
										break;
									default:
										break;
									}
								}
								// While the piece is still falling, the preview's cells 0 and 2
								// are placed to match the new rotation: a column for 1 and 3, a
								// row one cell lower for 2 and 4. dirty makes the preview redraw.
								if (!controller.board.settled) {
									LevelData levelP = controller.preview;
									switch (controller.board.rotation) {
									case 1:
										levelP.cellXs[0] = levelP.originX;
										levelP.cellYs[0] = levelP.originY;
										levelP.cellXs[2] = levelP.originX;
										levelP.cellYs[2] = levelP.originY
												+ (levelP.cellSize << 1);
										break;
									case 2:
										levelP.cellXs[0] = levelP.originX
												+ levelP.cellSize;
										levelP.cellYs[0] = levelP.originY
												+ levelP.cellSize;
										levelP.cellXs[2] = levelP.originX
												- levelP.cellSize;
										levelP.cellYs[2] = levelP.originY
												+ levelP.cellSize;
										break;
									case 3:
										levelP.cellXs[0] = levelP.originX;
										levelP.cellYs[0] = levelP.originY
												+ (levelP.cellSize << 1);
										levelP.cellXs[2] = levelP.originX;
										levelP.cellYs[2] = levelP.originY;
										break;
									case 4:
										levelP.cellXs[0] = levelP.originX
												- levelP.cellSize;
										levelP.cellYs[0] = levelP.originY
												+ levelP.cellSize;
										levelP.cellXs[2] = levelP.originX
												+ levelP.cellSize;
										levelP.cellYs[2] = levelP.originY
												+ levelP.cellSize;
										break;
									default:
										break;
									}
									levelP.dirty = true;
								}
							}
							controller.rotateRequested = false;
						}
						Board board = controller.board;
						boolean settledNow;
						// The settled flag makes this fire only on the first frame in which blocks
						// 0 and 2 reach floorY.
						if (!board.settled
								&& board.blocks[0].y >= board.floorY
								&& board.blocks[2].y >= board.floorY) {
							board.settled = true;
							settledNow = true;
						} else {
							settledNow = false;
						}
						if (settledNow) {
							// Mode 50 gives a fixed piece, stage + 8 in all three slots, while
							// stage is below 3; other cases draw a random piece. The break keeps
							// phase 1 for this frame.
							if (controller.gameMode == 50 && controller.stage < 3) {
								controller.board.setNextPiece(controller.stage + 8,
										controller.stage + 8, controller.stage + 8);
							} else {
								controller.board.randomNextPiece();
							}
							controller.preview.setPiece(controller.board.nextPiece);
							break;
						}
						Board landedBoard = controller.board;
						// Once all three blocks have landed, each filled column's offset grows by
						// depth over the depth still free, and matching begins in phase 2.
						if (landedBoard.landed[0] && landedBoard.landed[1]
								&& landedBoard.landed[2]) {
							TrackBoard track = controller.track;
							for (int k = 0; k < track.columnCount; k++) {
								if (track.columnFill[k] > 0) {
									track.columnOffsets[k] += (float) (track.depth / (track.depth - track.columnFill[k]));
								}
							}
							controller.phase = 2;
						}
						break;
					}
					case 2:
						// A match raises chainCount and shows it in the message box. The sound
						// goes by priority line, then bonus, then chain, and the flags are cleared
						// every time so none carries over into a later check.
						if (controller.track.checkMatches()) {
							TrackBoard track = controller.track;
							if (track.soundTimer > Resources.fps) {
								if (track.clearedLine) {
									track.midlet.playSound(1);
								} else if (track.clearedBonus) {
									track.midlet.playSound(3);
								} else if (track.clearedChain) {
									track.midlet.playSound(2);
								}
								track.soundTimer = 0;
							}
							track.clearedLine = false;
							track.clearedChain = false;
							track.clearedBonus = false;
							controller.track.chainCount++;
							controller.messageBox.showText(new StringBuffer()
									.append(Resources.roundText[Resources.language])
									.append(Integer.toString(controller.track.chainCount))
									.toString());
							// A chain reaching exactly 2 also shows the text through showMessage.
							if (controller.track.chainCount == 2) {
								controller.showMessage(new StringBuffer()
										.append(Resources.roundText[Resources.language])
										.append(Integer.toString(2)).toString());
							}
							controller.phase = 3;
							break;
						}
						// With no match left, phase 5 decides what happens after the clear.
						controller.phase = 5;
						break;
					case 3:
						// Stays in phase 3 until the match animation reports it has finished; the
						// preview follows track.piece each frame.
						if (!controller.track.animateMatches()) {
							controller.phase = 4;
						}
						controller.preview.setPiece(controller.track.piece);
						break;
					case 4:
						// Falling cells are animated in phase 6; otherwise phase 2 checks again
						// for a chained match.
						controller.phase = controller.track.hasFalling() ? 6 : 2;
						break;
					case 5:
						// Pending removals take priority; otherwise the track settles, a full
						// track starts the game-over phase 7, and a chain longer than 1 holds for
						// Resources.fps frames in phase 9 before the next piece.
						if (controller.track.hasRemovals()) {
							controller.phase = 6;
							break;
						}
						controller.track.settle();
						if (controller.track.isFull()) {
							controller.phase = 7;
							break;
						}
						if (controller.track.chainCount > 1) {
							controller.startTimer(Resources.fps);
							controller.phase = 9;
							break;
						}
						controller.track.chainCount = 0;
						controller.phase = 10;
						break;
					case 6:
						// When the removal animation ends the track settles and phase 2 looks for
						// new matches.
						if (!controller.track.animateRemoval()) {
							controller.track.settle();
							controller.phase = 2;
						}
						controller.preview.setPiece(controller.track.piece);
						// Score is added only in modes 50 and 51, every frame of this phase.
						if (controller.gameMode != 51 && controller.gameMode != 50) {
							break;
						}
						controller.stats.addScore(controller.track.points);
						break;
					case 7:
						// Phase 7 runs the game-over animation; phase 8 waits for it to stop, then
						// settles and returns to matching.
						if (controller.track.animateGameOver()) {
							controller.phase = 8;
						}
						break;
					case 8:
						if (!controller.track.isGameOverAnimating()) {
							controller.track.settle();
							controller.phase = 2;
						}
						break;
					case 9:
						// Waits until the message box reaches animState 1, then sets it to 4, ends
						// the chain and moves on.
						if (controller.messageBox.animState == 1) {
							controller.track.chainCount = 0;
							controller.messageBox.animState = 4;
							controller.phase = 10;
						}
						break;
					case 10:
						// Mode 51 with progress exactly 100 ends the level: level 40 shows message
						// 4 and goes to phase 16, any other level shows message 3 and goes to
						// phase 15. Both wait for messageDone, which command 102 sets.
						if (controller.gameMode == 51
								&& controller.stats.progress == 100.0F) {
							if (controller.stats.level == 40) {
								controller.showMessage(Resources.messages[4][Resources.language]);
								controller.phase = 16;
								controller.messageDone = false;
								break;
							}
							controller.showMessage(Resources.messages[3][Resources.language]);
							controller.phase = 15;
							controller.messageDone = false;
							break;
						}
						// Mode 50 moves to the next stage while stage is below 4; stageCleared
						// makes the end of this frame open the stage page, screen 36.
						if (controller.gameMode == 50 && controller.stage < 4) {
							controller.stage++;
							controller.stageCleared = true;
						}
						controller.phase = 1;
						controller.board.spawnPiece();
						break;
					default:
						break;
					}
					if (controller.gameMode == 52) {
						Board board = controller.board;
						board.ticks++;
						// Mode 52 speeds up every tickInterval frames: speedLevel is speedSteps /
						// 10 + 3, capped at 5. Example: 14 steps give 4, and 25 steps give 5.
						if (board.ticks % board.tickInterval == 0) {
							board.speedSteps++;
							board.speedLevel = (board.speedSteps - board.speedSteps % 10) / 10 + 3;
							board.speedLevel = board.speedLevel > 5 ? 5 : board.speedLevel;
						}
						if (board.ticks % board.tickInterval == 0) {
							PlayerStats stats = controller.stats;
							stats.level++;
							stats.dirty = true;
						}
					}
				} else if (controller.phase < 21) {
					// Phases 11 to 20 act only after the player confirms with command 102. A box
					// at rest at its target first starts a half-second timer; a box at animState 1
					// anywhere else is dismissed and the phase moves on.
					if (controller.messageDone) {
						if (controller.messageBox.animState == 1
								&& controller.messageBox.posX == controller.messageBox.getTargetX()) {
							controller.startTimer(Resources.fps / 2);
						} else if (controller.messageBox.animState == 1) {
							controller.messageBox.animState = 4;
							switch (controller.phase) {
							case 11:
								controller.showMessage(Resources.messages[2][Resources.language]);
								controller.phase = 13;
								break;
							case 12:
								// Phase 12 shows message 2 only in mode 52; other modes go
								// straight to phase 4.
								if (controller.gameMode == 52) {
									controller.showMessage(Resources.messages[2][Resources.language]);
									controller.phase = 13;
									break;
								}
								controller.phase = 4;
								break;
							case 13:
								controller.phase = 4;
								break;
							case 15:
								// Phases 15 to 18 map to result phases 31 to 34, which are acted
								// on after painting.
								controller.phase = 31;
								break;
							case 16:
								controller.phase = 32;
								break;
							case 17:
								controller.phase = 33;
								break;
							case 18:
								controller.phase = 34;
								break;
							default:
								break;
							}
						}
					}
				}
				// The message box is updated and the game painted on every frame of play, whatever
				// the phase.
				controller.messageBox.update();
				controller.paint(gfx);
				// Transitions are run after painting, so the screen changes from the next frame
				// on.
				if (this.player.stageCleared) {
					this.messageView.showPage(this.player.stage);
					this.screenState = 36;
				} else if (this.softKeyBar.leftCommand != 102
						&& this.player.phase >= 15 && this.player.phase <= 18) {
					if (this.player.phase == 15 && this.softKeyBar.level < 40) {
						this.player.saveGame();
						this.midlet.saveData();
					}
					this.softKeyBar.setSoftKeys(2, 102, 7, -1);
					this.softKeyBar.paintLeftKey(this.graphics);
				} else if (this.player.phase == 31) {
					this.player.restart();
					this.softKeyBar.setSoftKeys(5, 15, 7, -1);
					this.softKeyBar.paintLeftKey(this.graphics);
				} else if (this.player.phase == 32) {
					this.softKeyBar.setSoftKeys(2, 29, 7, -1);
					this.softKeyBar.paintLeftKey(this.graphics);
					this.messageView.showPage(11);
					this.screenState = 37;
				} else if (this.player.phase == 33) {
					this.player.endGame();
					this.midlet.saveData();
					this.handleCommand(11);
				} else if (this.player.phase == 34) {
					this.midlet.hasSavedTimeGame = false;
					this.midlet.saveData();
					this.player.clearProgress();
					this.handleCommand(30);
				}
			} else if (this.screenState != 36 && this.screenState != 37) {
				// Logo: white fill and the centred logo image, then the splash after four
				// seconds.
				if (this.screenState == 32) {
					Graphics gfx = this.graphics;
					gfx.setColor(255, 255, 255);
					gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
					gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.logoImage.paint(0, 0, 0, 0, 0, 0, gfx);
					this.fadeCounter++;
					if (this.fadeCounter == Resources.fps << 2) {
						this.fadeCounter = 0;
						this.screenState = 33;
					}
				} else if (this.screenState == 33) {
					Graphics gfx = this.graphics;
					// The loading image bounces: from loadingMaxY, when not already at animState 2,
					// it moves up to loadingMinY, then back down again.
					if (this.loadingImage.posY == this.loadingMaxY
							&& this.loadingImage.animState != 2) {
						this.loadingImage.moveTo(Resources.fps, this.loadingImage.posX,
								this.loadingMinY, 8);
					} else if (this.loadingImage.posY == this.loadingMinY) {
						this.loadingImage.moveTo(0, this.loadingImage.posX,
								this.loadingMaxY, 8);
					}
					this.loadingImage.update();
					gfx.setColor(49, 126, 208);
					gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
					gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.splashImage.paint(0, 0, 0, 0, 0, 0, gfx);
					this.loadingImage.paint(this.splashImage.posX, this.splashImage.posY,
							0, 0, 0, 0, gfx);
					this.fadeCounter++;
					// fadeCounter was reset when the logo ended, so the splash also lasts four
					// seconds before screen 10 opens.
					if (this.fadeCounter == Resources.fps << 2) {
						this.handleCommand(10);
					}
					Mid.initMoreGames();
					Mid.updateMoreGames();
				} else if (this.screenState == 34) {
					// Banner screen: drawn full screen, because setScreen(34) gives the background
					// a full clip.
					this.background.paint(this.graphics);
					this.background.paintOverlay(this.graphics);
					this.menuBar.paint(0, 0, 0, 0, 0, 0, this.graphics);
					this.exitImage.paint(0, 0, 0, 0, 0, 0, this.graphics);
					this.bannerY = this.screenHeight
							- (int) (Resources.bannerImage.getHeight() * 1.5);
					// Clipping to the banner's own rectangle keeps the drawImage from touching
					// anything around it. The banner is centred and sits one and a half heights
					// above the bottom.
					this.graphics.setClip(
							(this.screenWidth - Resources.bannerImage.getWidth()) / 2,
							this.bannerY, Resources.bannerImage.getWidth(),
							Resources.bannerImage.getHeight());
					this.graphics.drawImage(Resources.bannerImage,
							(this.screenWidth - Resources.bannerImage.getWidth()) / 2,
							this.bannerY, Graphics.TOP | Graphics.LEFT);
				} else if (this.screenState == 27 && Mid.moreGamesEnabled) {
					Graphics gfx = this.graphics;
					this.background.paint(gfx);
					this.background.paintOverlay(gfx);
					// Left or 4 steps moreGamesIndex down and right or 6 steps it up, within 0 to
					// 3. The arrows below are drawn only where a further step exists.
					if (lastKeyCode == -3 || lastKeyCode == 52) {
						System.out.println(" KeyCode ========= -3");
						if (moreGamesIndex > 0) {
							moreGamesIndex--;
						}
						lastKeyCode = -99;
					}
					if (lastKeyCode == -4 || lastKeyCode == 54) {
						System.out.println(" KeyCode ========= -4");
						if (moreGamesIndex < 3) {
							moreGamesIndex++;
						}
						lastKeyCode = -99;
					}
					gfx.setColor(255, 255, 255);
					gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
					gfx.drawImage(Resources.moreGamesImages[moreGamesIndex], 0, 100, 0);
					if (moreGamesIndex > 0) {
						drawArrow(gfx, 10, 190, (byte) 1, 10);
					}
					if (moreGamesIndex < 3) {
						drawArrow(gfx, this.screenWidth - 10, 190, (byte) 0, 10);
					}
					// The right soft key's command is 11 in every case; its look depends on
					// Mid.gmgExitMode.
					if (Mid.gmgType == 1 && Mid.gmgExitMode == 0) {
						this.softKeyBar.setSoftKeys(0, -1, 2, 11);
					} else if (Mid.gmgType == 1 && Mid.gmgExitMode == 2) {
						this.softKeyBar.setSoftKeys(0, -1, 3, 11);
					} else if (Mid.gmgType == 1 && Mid.gmgExitMode == 1) {
						this.softKeyBar.setSoftKeys(0, -1, 4, 11);
					}
					this.softKeyBar.paintLeftKey(gfx);
					this.softKeyBar.paintRightKey(gfx);
				} else {
					// The first frame after repaintNeeded redraws everything. Later frames repaint
					// only the band between the top margin and the soft keys, the title parts and
					// any changed soft keys.
					if (this.repaintNeeded) {
						this.background.paint(this.graphics);
						this.background.paintOverlay(this.graphics);
						this.titleBar.paintAll(0, 0, this.graphics);
						this.softKeyBar.paint(this.graphics);
						this.repaintNeeded = false;
					} else {
						this.background.paintArea(0, Resources.topMargin,
								this.screenWidth, this.bandHeight, this.graphics);
						this.background.paintOverlay(this.graphics);
						// In landscape the title's second part is redrawn as well.
						if (this.screenWidth > this.screenHeight) {
							this.titleBar.paintPart(0, 0, 2, this.graphics);
						}
						this.titleBar.paintPart(0, 0, 1, this.graphics);
						this.softKeyBar.paintChanged(this.graphics);
					}
					// screenTypes picks what sits on top of the background: the menu, the message
					// pages, or nothing.
					if (screenTypes[this.screenState - 10] == 1) {
						this.menuView.paint(this.graphics);
					} else if (screenTypes[this.screenState - 10] == 2) {
						this.messageView.paint(this.graphics);
					}
				}
			} else {
				// Screens 36 and 37 show a message page over the frozen game without advancing it.
				this.player.paint(this.graphics);
				this.messageView.paint(this.graphics);
			}
			this.flushGraphics();
			// Example: at 20 fps the frame budget is 50 ms; a 30 ms frame sleeps 20 ms, and an
			// overrun still sleeps 5 ms.
			this.frameDelay = 1000 / Resources.fps;
			long actualFrameTicks = System.currentTimeMillis() - frameStart;
			try {
				if (actualFrameTicks < this.frameDelay) {
					Thread.sleep(this.frameDelay - actualFrameTicks);
				} else {
					Thread.sleep(5L);
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop without starting another thread.
				break;
			}
		}
	}

	/**
	 * Ignored unless Resources.touchEnabled; key input is used only when it is off.
	 */
	public final void pointerPressed(int x, int y) {
		if (Resources.touchEnabled) {
			if (this.screenState == 35) {
				// During play a tap on the left soft key sends its command. While that command is
				// 102, a tap anywhere else also sends 102 and confirms the message.
				if (this.softKeyBar.isLeftPressed(x, y)) {
					this.handleCommand(this.softKeyBar.leftCommand);
				} else if (this.softKeyBar.leftCommand == 102) {
					this.handleCommand(102);
				}
				GameController controller = this.player;
				// In phase 1, a tap on a block or on the preview rotates, a tap on the stats'
				// action or right area drops fast, and other taps steer. Right means past the
				// centre block's right edge and left means before its x; taps over the centre
				// column do nothing.
				if (controller.phase == 1) {
					Board board = controller.board;
					boolean onBlock = false;
					for (int k = 0; k < 3; k++) {
						if (x > board.blocks[k].x
								&& x < board.blocks[k].x + board.blockSize
								&& y > board.blocks[k].y
								&& y < board.blocks[k].y + board.blockSize) {
							onBlock = true;
							break;
						}
					}
					if (!onBlock) {
						LevelData preview = controller.preview;
						if (!(x > preview.posX && x < preview.posX + preview.width
								&& y > preview.posY && y < preview.posY + preview.height)) {
							if (!controller.stats.isActionPressed(x, y)
									&& !controller.stats.isRightPressed(x, y)) {
								if (x > controller.board.blockX(1) + Resources.cellSize) {
									controller.movingRight = true;
									controller.holdLeft = false;
									controller.holdRight = true;
									// The target is the tapped column, clamped into the field; run
									// stops steering when the centre block reaches it.
									controller.targetColumn = controller.track
											.clampColumn(controller.track.columnAt((float) x));
								} else if (x < controller.board.blockX(1)) {
									controller.movingLeft = true;
									controller.holdRight = false;
									controller.holdLeft = true;
									controller.targetColumn = controller.track
											.clampColumn(controller.track.columnAt((float) x));
								}
							} else {
								controller.board.dropFast();
							}
						} else {
							controller.rotateRequested = true;
						}
					} else {
						controller.rotateRequested = true;
					}
				}
				// A tap on the stats' action or right area also speeds the track, in any phase.
				if (controller.stats.isActionPressed(x, y)
						|| controller.stats.isRightPressed(x, y)) {
					controller.track.startFastDrop();
				}
			} else if (this.screenState == 27) {
				if (Mid.gmgAppState == 0) {
					System.out.println(new StringBuffer()
							.append("cv.controlstext[0][20] =======> ")
							.append(Resources.controlsText[0][20]).toString());
				}
				// Touch zones are 50-pixel squares in the bottom corners. Bottom-right exits in
				// exit mode 2 and opens screen 11 in modes 0 and 1; bottom-left runs action 90 in
				// all three modes.
				if (Mid.gmgExitMode == 2 && x > this.screenWidth - 50
						&& y > this.screenHeight - 50) {
					this.handleCommand(-2);
				}
				if ((Mid.gmgExitMode == 2 || Mid.gmgExitMode == 1 || Mid.gmgExitMode == 0)
						&& x < 50 && y > this.screenHeight - 50) {
					this.handleAction(90);
				}
				if ((Mid.gmgExitMode == 1 || Mid.gmgExitMode == 0)
						&& x > this.screenWidth - 50 && y > this.screenHeight - 50) {
					this.handleCommand(11);
				}
			} else if (this.screenState == 32) {
				// A tap skips the logo to the splash, the splash to screen 10, and on the banner
				// screen only the exit image responds.
				this.fadeCounter = 0;
				this.screenState = 33;
			} else if (this.screenState == 33) {
				this.handleCommand(10);
			} else if (this.screenState == 34) {
				if (this.exitImage.isPressed(0, 0, x, y)) {
					this.handleCommand(11);
				}
			} else {
				// Only message screens, type 2, react to the page buttons.
				if (screenTypes[this.screenState - 10] == 2
						&& this.messageView.previousButton.isHit(
								this.messageView.posX, this.messageView.posY, x, y)) {
					this.messageView.previousPage();
				}
				boolean pageHandled = false;
				if (screenTypes[this.screenState - 10] == 2
						&& this.messageView.nextButton.isHit(this.messageView.posX,
								this.messageView.posY, x, y)
						&& this.messageView.nextPage()) {
					// On the stage page, once nextPage reports true, the page is dismissed: play
					// continues through -4 while stage is below 4, otherwise command 103 clears
					// progress and opens screen 12.
					if (this.screenState == 36) {
						this.player.stageCleared = false;
						this.handleCommand(this.player.stage < 4 ? -4 : 103);
					}
					pageHandled = true;
				}
				// A menu tap is taken only when no page button handled it, and the item id under
				// the tap goes to handleCommand.
				if (!pageHandled && screenTypes[this.screenState - 10] == 1) {
					this.handleCommand(this.menuView.getItemAt(x, y));
				}
				if (this.softKeyBar.isLeftPressed(x, y)) {
					System.out.println("Inside softkey.isleftPressed(pressx, pressy) =========> ");
					// On screens 24 and 26 the left soft key first rewrites controlsText entry 20
					// for the current language, picked by Mid.gmgAppState and Mid.gmgType, because
					// screen 27 shows that text.
					if (this.screenState == 24 || this.screenState == 26) {
						if (Mid.gmgAppState == 0 && Mid.gmgType == 0) {
							System.out.println("current == QUITAPPSCREEN||current == ENABLESOUNDSCREEN =================> 11111111");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .*The Game will close .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction *de votre *abonnement.Le jeu *va se terminer.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.*Das Spiel wird nun beendet.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.*gioco si interromper\u00e0.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.*Ahora se cerrar\u00e1 el juego.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgAppState == 1 && Mid.gmgType == 0) {
							System.out.println("main.ms_iGMGAppState == main.GMG_STATE_OPEN && main.ms_iGMGType == main.GMG_TYPE_WAP =================> 2222222222");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction *de votre* abonnement.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgType == 1) {
							System.out.println("main.ms_iGMGAppState == main.GMG_STATE_OPEN && main.ms_iGMGType == main.GMG_TYPE_WAP =================> 3333333333");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "To Get More Games,* please visit:";
								break;
							case 1:
								Resources.controlsText[1][20] = "Pour obtenir d'autres* jeux, rendez-vous sur:";
								break;
							case 2:
								Resources.controlsText[2][20] = "Noch mehr Spiele gibt* es auf:";
								break;
							case 3:
								Resources.controlsText[3][20] = "Per acquistare altri* giochi, visita:";
								break;
							case 4:
								Resources.controlsText[4][20] = "Para conseguir m\u00e1s* juegos, acude a:";
								break;
							default:
								break;
							}
						}
					}
					System.out.println("TYPEINFO================ cv.LEFTSOFTKEY=========>2");
					// Screen 24 in exit mode 2 or screen 26 in exit mode 0, with gmgMode 1 or 2,
					// opens screen 27 in place of the soft key's own command.
					if (this.screenState == 24 && Mid.gmgExitMode == 2
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						System.out.println(new StringBuffer()
								.append("cv.controlstext[0][20] =======> ")
								.append(Resources.controlsText[0][20]).toString());
						this.handleCommand(27);
					} else if (this.screenState == 26 && Mid.gmgExitMode == 0
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						this.handleCommand(27);
					} else {
						this.handleCommand(this.softKeyBar.leftCommand);
					}
				} else if (this.softKeyBar.isRightPressed(x, y)) {
					// The right soft key runs the same text rewrite and the same diversion to
					// screen 27, and otherwise sends rightCommand.
					if (this.screenState == 24 || this.screenState == 26) {
						if (Mid.gmgAppState == 0 && Mid.gmgType == 0) {
							System.out.println("current == QUITAPPSCREEN||current == ENABLESOUNDSCREEN =================> 11111111");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data ,*depending on your data plan .*The Game will close .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction *de votre *abonnement.Le jeu *va se terminer.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.*Das Spiel wird nun beendet.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.*gioco si interromper\u00e0.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.*Ahora se cerrar\u00e1 el juego.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgAppState == 1 && Mid.gmgType == 0) {
							System.out.println("main.ms_iGMGAppState == main.GMG_STATE_OPEN && main.ms_iGMGType == main.GMG_TYPE_WAP =================> 2222222222");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data ,*depending on your data plan .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction *de votre abonnement.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr f\u00fcr* den Datenempfang erhoben.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento *sottoscritto,* potrebbe essere* applicata una tariffa per il* trasferimento dati.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgType == 1) {
							System.out.println("main.ms_iGMGAppState == main.GMG_STATE_OPEN && main.ms_iGMGType == main.GMG_TYPE_WAP =================> 3333333333");
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "To Get More Games,* please visit:";
								break;
							case 1:
								Resources.controlsText[1][20] = "Pour obtenir d'autres* jeux, rendez-vous sur:";
								break;
							case 2:
								Resources.controlsText[2][20] = "Noch mehr Spiele gibt* es auf:";
								break;
							case 3:
								Resources.controlsText[3][20] = "Per acquistare altri* giochi, visita:";
								break;
							case 4:
								Resources.controlsText[4][20] = "Para conseguir m\u00e1s* juegos, acude a:";
								break;
							default:
								break;
							}
						}
					}
					System.out.println("TYPEINFO================ cv.LEFTSOFTKEY=========>2");
					if (this.screenState == 24 && Mid.gmgExitMode == 2
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						System.out.println(new StringBuffer()
								.append("cv.controlstext[0][20] =======> ")
								.append(Resources.controlsText[0][20]).toString());
						this.handleCommand(27);
					} else if (this.screenState == 26 && Mid.gmgExitMode == 0
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						this.handleCommand(27);
					} else {
						this.handleCommand(this.softKeyBar.rightCommand);
					}
				}
			}
			// Taps in 30-pixel strips at the left or right edge, above the bottom 100 pixels, act
			// as left or right keys. keyPressed only records the code on touch devices, and the
			// frame loop then steps moreGamesIndex.
			if (this.screenState == 27 && Mid.moreGamesEnabled) {
				if (x < 30 && y < this.screenHeight - 100) {
					keyPressed(-3);
					return;
				}
				if (x > this.screenWidth - 30 && y < this.screenHeight - 100) {
					keyPressed(-4);
				}
			}
		}
	}

	/**
	 * Lifting the finger stops steering, drops the touch target and ends both fast drops.
	 */
	public final void pointerReleased(int x, int y) {
		if (Resources.touchEnabled && this.player != null) {
			this.player.movingLeft = false;
			this.player.movingRight = false;
			this.player.targetColumn = -1;
			this.player.board.stopDrop();
			this.player.track.stopFastDrop();
		}
	}

	/**
	 * Only records the key code on touch devices; all other handling applies to key devices.
	 */
	public final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		if (!Resources.touchEnabled) {
			if (this.screenState == 35) {
				// During play, -6 always sends the left soft key's command, and so does -5 in
				// phase 15. Other keys steer or rotate only in phase 1, while down or 8 drops fast
				// in any phase.
				if (keyCode != -6 && (this.player.phase != 15 || keyCode != -5)) {
					GameController controller = this.player;
					if (controller.phase == 1) {
						if (keyCode == -4 || keyCode == 54) {
							controller.movingRight = true;
							controller.holdLeft = false;
							controller.holdRight = true;
						} else if (keyCode == -3 || keyCode == 52) {
							controller.movingLeft = true;
							controller.holdRight = false;
							controller.holdLeft = true;
						} else if (keyCode == -1 || keyCode == 50) {
							controller.rotateRequested = true;
						}
					}
					if (keyCode == -2 || keyCode == 56) {
						controller.board.dropFast();
						controller.track.startFastDrop();
					}
					return;
				}
				this.handleCommand(this.softKeyBar.leftCommand);
				return;
			}
			if (this.screenState == 27) {
				if (Mid.gmgAppState == 0) {
					System.out.println(new StringBuffer()
							.append("cv.controlstext[0][20] =======> ")
							.append(Resources.controlsText[0][20]).toString());
				}
				// Mirrors the more-games touch zones: -7 exits in exit mode 2 and opens screen 11
				// in modes 0 and 1, while -6 runs action 90.
				if (Mid.gmgExitMode == 2 && keyCode == -7) {
					this.handleCommand(-2);
				}
				if ((Mid.gmgExitMode == 2 || Mid.gmgExitMode == 1 || Mid.gmgExitMode == 0)
						&& keyCode == -6) {
					this.handleAction(90);
				}
				if ((Mid.gmgExitMode == 1 || Mid.gmgExitMode == 0) && keyCode == -7) {
					this.handleCommand(11);
					return;
				}
			} else if (this.screenState == 32) {
				// -6, -5 or 5 skips the logo, leaves the splash for screen 10, or leaves the
				// banner screen for 11.
				if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
					this.fadeCounter = 0;
					this.screenState = 33;
					return;
				}
			} else if (this.screenState == 33) {
				if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
					this.handleCommand(10);
					return;
				}
			} else if (this.screenState == 34) {
				if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
					this.handleCommand(11);
					return;
				}
			} else if (screenTypes[this.screenState - 10] == 1) {
				if (keyCode == -1 || keyCode == 50) {
					// Up: wrap to the last item
					if (this.menuView.selectedIndex != 0) {
						this.menuView.selectedIndex--;
					} else {
						this.menuView.selectedIndex = this.menuView.itemCount - 1;
					}
					this.menuView.updateSelection();
					// The language menu, screen 10, shows each title in the language of the
					// highlighted item, using the item id as the titles index, so its ids must be
					// language numbers.
					if (this.screenState == 10) {
						this.titleBar.setText(
								Resources.titles[0][this.menuView.getSelectedId()], 0);
						this.repaintNeeded = true;
						return;
					}
				} else if (keyCode == -2 || keyCode == 56) {
					// Down: wrap to the first item
					if (this.menuView.selectedIndex != this.menuView.itemCount - 1) {
						this.menuView.selectedIndex++;
					} else {
						this.menuView.selectedIndex = 0;
					}
					this.menuView.updateSelection();
					if (this.screenState == 10) {
						this.titleBar.setText(
								Resources.titles[0][this.menuView.getSelectedId()], 0);
						this.repaintNeeded = true;
						return;
					}
				} else if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
					// The select keys send the highlighted item's id, and -7 sends the right soft
					// key's command.
					this.handleCommand(this.menuView.getSelectedId());
					return;
				} else if (keyCode == -7) {
					this.handleCommand(this.softKeyBar.rightCommand);
					return;
				}
			} else if (screenTypes[this.screenState - 10] == 2) {
				if (keyCode == -1 || keyCode == 50) {
					this.messageView.previousPage();
				} else if ((keyCode == -2 || keyCode == 56)
						&& this.messageView.nextPage() && this.screenState == 36) {
					this.player.stageCleared = false;
					this.handleCommand(this.player.stage < 4 ? -4 : 103);
				}
				// -6 repeats the left soft key handling of pointerPressed: it rewrites the text on
				// screens 24 and 26, then diverts to screen 27 or sends leftCommand.
				if (keyCode == -6) {
					if (this.screenState == 24 || this.screenState == 26) {
						if (Mid.gmgAppState == 0 && Mid.gmgType == 0) {
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data ,*depending on your data plan .*The Game will close .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre *abonnement.Le jeu *va se terminer.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.*Das Spiel wird nun beendet.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.*gioco si interromper\u00e0.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.*Ahora se cerrar\u00e1 el juego.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgAppState == 1 && Mid.gmgType == 0) {
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data ,*depending on your data plan .";
								break;
							case 1:
								Resources.controlsText[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre abonnement.";
								break;
							case 2:
								Resources.controlsText[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise *eine Geb\u00fchr f\u00fcr* den Datenempfang erhoben.";
								break;
							case 3:
								Resources.controlsText[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento *sottoscritto,* potrebbe essere* applicata una* tariffa per il* trasferimento dati.";
								break;
							case 4:
								Resources.controlsText[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.";
								break;
							default:
								break;
							}
						} else if (Mid.gmgType == 1) {
							switch (Resources.language) {
							case 0:
								Resources.controlsText[0][20] = "To Get More Games,* please visit:";
								break;
							case 1:
								Resources.controlsText[1][20] = "Pour obtenir d'autres* jeux, rendez-vous sur:";
								break;
							case 2:
								Resources.controlsText[2][20] = "Noch mehr Spiele gibt* es auf:";
								break;
							case 3:
								Resources.controlsText[3][20] = "Per acquistare altri* giochi, visita:";
								break;
							case 4:
								Resources.controlsText[4][20] = "Para conseguir m\u00e1s* juegos, acude a:";
								break;
							default:
								break;
							}
						}
					}
					System.out.println("TYPEINFO================ cv.LEFTSOFTKEY=========>2");
					if (this.screenState == 24 && Mid.gmgExitMode == 2
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						System.out.println(new StringBuffer()
								.append("cv.controlstext[0][20] =======> ")
								.append(Resources.controlsText[0][20]).toString());
						this.handleCommand(27);
						return;
					}
					if (this.screenState == 26 && Mid.gmgExitMode == 0
							&& (Mid.gmgMode == 1 || Mid.gmgMode == 2)) {
						this.handleCommand(27);
						return;
					}
					this.handleCommand(this.softKeyBar.leftCommand);
					return;
				}
				if (keyCode == -7) {
					this.handleCommand(this.softKeyBar.rightCommand);
				}
			}
		}
	}

	/**
	 * Unlike pointerReleased, targetColumn is kept, because key steering never sets it.
	 */
	public final void keyReleased(int keyCode) {
		if (this.player != null && !Resources.touchEnabled) {
			this.player.movingLeft = false;
			this.player.movingRight = false;
			this.player.board.stopDrop();
			this.player.track.stopFastDrop();
		}
	}

	/*
	 * Switches the music for the target screen, then either opens a screen
	 * (ids 9..49) or runs an action.
	 */
	private void handleCommand(int commandId) {
		System.out.println(new StringBuffer().append("function")
				.append(commandId).toString());
		// -1 is ignored entirely, and -102 skips the music switch. Example: 12 opens screen 12 and
		// 50 runs action 50.
		if (commandId != -1 && commandId != -102) {
			if (this.isMusicScreen(commandId)) {
				this.midlet.playMusic();
			} else {
				this.midlet.stopMusic();
			}
		}
		if (commandId != -1) {
			if (commandId > 8 && commandId < 50) {
				this.setScreen(commandId);
				return;
			}
			this.handleAction(commandId);
		}
	}

	/*
	 * Sets up the title, softkeys and content of a menu or message screen and
	 * makes it the current screen.
	 */
	private void setScreen(int commandId) {
		// Screen 34 draws its background full screen; every other screen clips it to the band
		// between the top margin and the soft keys.
		if (commandId == 34) {
			this.background.setClipArea(0, 0, this.screenWidth, this.screenHeight);
		} else {
			this.background.setClipArea(0, Resources.topMargin, this.screenWidth,
					this.bandHeight);
			// In mode 50, screens 20 and 22 are swapped for 21 and 23.
			if (commandId == 20) {
				commandId = this.player.gameMode == 50 ? 21 : 20;
			} else if (commandId == 22) {
				commandId = this.player.gameMode == 50 ? 23 : 22;
			}
			if (commandId == 25) {
				// Screen 25 takes title 3 in mode 51 and title 4 otherwise.
				this.titleBar.setText(
						Resources.titles[this.player.gameMode == 51 ? 3 : 4][Resources.language],
						0);
			} else {
				this.titleBar.setText(
						Resources.titles[commandId - 10][Resources.language], 0);
			}
			// -1 hides the left softkey, -102 hides it on touch devices, -105 points back to the current screen
			this.softKeyBar.setSoftKeys(
					leftCommandIds[commandId - 10] != -1
							&& (leftCommandIds[commandId - 10] != -102 || !Resources.touchEnabled)
							? 2
							: 0,
					leftCommandIds[commandId - 10] == -105
							? this.screenState
							: leftCommandIds[commandId - 10],
					commandTypes[commandId - 10],
					rightCommandIds[commandId - 10] == -105
							? this.screenState
							: rightCommandIds[commandId - 10]);
			// Example for screen 16: index 6 gives left -102, so the left key shows only without
			// touch; right -105, so it returns to the current screen; and type 4.
			if (screenTypes[commandId - 10] == 1) {
				SelectionMenu menu = this.menuView;
				// The language menu always uses text row 0, because no language has been picked
				// yet.
				String[] texts = Resources.menuItems[commandId - 10][commandId == 10
						? 0
						: Resources.language];
				int[] ids = screenItemIds[commandId - 10];
				int[] flags = screenItemFlags[commandId - 10];
				menu.itemCount = texts.length;
				menu.createItems();
				for (int k = 0; k < menu.itemCount; k++) {
					menu.items[k].setText(texts[k], ids[k]);
					menu.items[k].flag = flags[k];
				}
				// Example: 5 items 20 high with spacing 4 give 5 * 24 - 4 = 116. The height is
				// computed before the options screen removes an item.
				menu.height = menu.itemCount
						* (menu.items[0].height + menu.itemSpacing)
						- menu.itemSpacing;
				// The options menu shows the off labels for settings that are off, then removes
				// the item with id 81.
				if (commandId == 16) {
					if (!this.midlet.soundOn) {
						this.menuView.setItem(0,
								Resources.soundOffText[Resources.language], 80);
					}
					if (!this.midlet.musicOn) {
						this.menuView.setItem(1,
								Resources.musicOffText[Resources.language], 81);
					}
					if (!this.midlet.vibrationOn) {
						this.menuView.setItem(2,
								Resources.vibrationOffText[Resources.language], 82);
					}
					this.menuView.removeItem(this.menuView.indexOf(81));
				}
				// Screen 11 drops item 4 when Mid.gmgMode is 0 or the exit mode is 2 or 0.
				if (commandId == 11
						&& (Mid.gmgMode == 0 || Mid.gmgExitMode == 2 || Mid.gmgExitMode == 0)) {
					this.menuView.removeItem(4);
				}
				if (commandId == 15) {
					this.pauseGame();
				}
			} else if (screenTypes[commandId - 10] == 2) {
				// Screen 30 enters the score as a high score and screen 29 enters it after
				// dropping the saved game; both save at once. Screen 31 only shows the table.
				if (commandId == 30) {
					this.messageView.setContent(
							this.midlet.addHighScore(this.player.getScore()),
							this.midlet.highScoreNames, this.midlet.highScores);
					this.midlet.saveData();
				} else if (commandId == 29) {
					this.midlet.hasSavedGame = false;
					this.player.clearProgress();
					this.messageView.setContent(
							this.midlet.addScore(this.player.getScore()),
							this.midlet.highScoreNames, this.midlet.highScores);
					this.midlet.saveData();
				} else if (commandId == 31) {
					this.messageView.setContent(-1, this.midlet.highScoreNames,
							this.midlet.highScores);
				} else if (commandId == 27) {
					if (Mid.gmgType == 1 && Mid.gmgExitMode == 0) {
						this.softKeyBar.setSoftKeys(0, -1, 2, 11);
					} else if (Mid.gmgType == 1 && Mid.gmgExitMode == 2) {
						this.softKeyBar.setSoftKeys(0, -1, 3, 11);
					} else if (Mid.gmgType == 1 && Mid.gmgExitMode == 1) {
						this.softKeyBar.setSoftKeys(0, -1, 4, 11);
					}
				}
				// Example: screen 27 shows page screenPages[8], which is 13.
				this.messageView.showPage(screenPages[commandId - 19]);
			}
		}
		// Menu and message screens take the new id, so the next frame redraws in full.
		this.screenState = commandId;
		this.repaintNeeded = true;
	}

	/*
	 * Handles the commands that are not plain screen changes.
	 */
	private void handleAction(int commandId) {
		switch (commandId) {
		// -5 restarts play. Mode 51 restarts the current level at the preview's initial speed, and
		// other modes start a new game.
		case -5: {
			this.softKeyBar.setSoftKeys(5, 15, 7, -1);
			this.midlet.stopMusic();
			if (this.player != null) {
				GameController controller = this.player;
				if (controller.gameMode == 51) {
					controller.startLevel(controller.preview.initialSpeed,
							controller.preview.initialSpeed, 0, 0,
							controller.stats.level,
							Resources.levelTargets[controller.stats.level], true);
				} else {
					controller.newGame();
				}
			}
			this.repaintNeeded = true;
			// Music is played only when leaving screens other than 15, 20, 21 and 22; failures are
			// ignored.
			if (this.screenState != 15 && this.screenState != 22
					&& this.screenState != 21 && this.screenState != 20) {
				try {
					this.midlet.playMusic();
				} catch (Exception e) {
				}
			}
			this.screenState = 35;
			break;
		}
		case -4:
			// -4 resumes play, or returns to the stage page if stageCleared is still set.
			this.softKeyBar.setSoftKeys(5, 15, 7, -1);
			this.resumeState();
			this.midlet.stopMusic();
			this.screenState = !this.player.stageCleared ? 35 : 36;
			if (this.screenState == 36) {
				this.messageView.showPage(this.player.stage);
			}
			break;
		case -3:
			// -3 ends the game, saves and opens screen 11 directly, without going through
			// handleCommand.
			this.player.endGame();
			this.midlet.saveData();
			this.setScreen(11);
			break;
		case -2:
			// -2 stops the frame loop before the midlet exits.
			if (this.gameThread != null) {
				this.gameThread = null;
			}
			this.midlet.exit();
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Commands 0 to 5 set the language, reload the message texts and open screen 26.
			Resources.setLanguage(commandId);
			this.messageView.reloadText();
			this.setScreen(26);
			break;
		case 50:
		case 51:
		case 52:
			// Stores the chosen mode. A saved game for mode 51 or 52 opens prompt screen 13 or 14;
			// otherwise a new game starts.
			this.player.gameMode = commandId;
			if (commandId == 51 && this.midlet.hasSavedGame) {
				this.setScreen(13);
				break;
			}
			if (commandId == 52 && this.midlet.hasSavedTimeGame) {
				this.setScreen(14);
				break;
			}
			this.softKeyBar.setSoftKeys(5, 15, 7, -1);
			this.player.newGame();
			this.midlet.stopMusic();
			this.screenState = 35;
			break;
		case 53:
			this.softKeyBar.setSoftKeys(5, 15, 7, -1);
			if (this.player.gameMode == 51) {
				// 53 loads the saved game of the current mode, with stage 0 for the non-mission
				// save.
				this.player.loadGame(this.midlet.missionStage,
						this.midlet.missionScore, this.midlet.missionLines,
						this.midlet.missionSpeed, this.midlet.missionTime,
						this.midlet.missionBoard);
			} else {
				this.player.loadGame(0, this.midlet.endlessScore,
						this.midlet.endlessLines, this.midlet.endlessSpeed,
						this.midlet.endlessTime, this.midlet.endlessBoard);
			}
			this.midlet.stopMusic();
			this.screenState = 35;
			break;
		case 54:
			// 54 starts a new game and stores it at once as the saved game.
			this.softKeyBar.setSoftKeys(5, 15, 7, -1);
			this.player.newGame();
			this.player.saveGame();
			this.midlet.saveData();
			System.out.println("here in save game");
			this.midlet.stopMusic();
			this.screenState = 35;
			break;
		case 80:
			// 80 to 82 toggle sound, music and vibration. Each relabels its own item, found by id,
			// and turning one on gives an immediate sample.
			if (this.midlet.soundOn) {
				this.midlet.soundOn = false;
				this.menuView.setItem(this.menuView.indexOf(commandId),
						Resources.soundOffText[Resources.language], 80);
				break;
			}
			this.midlet.stopMusic();
			this.midlet.soundOn = true;
			this.midlet.playSound(1);
			this.menuView.setItem(this.menuView.indexOf(commandId),
					Resources.menuItems[6][Resources.language][0], 80);
			break;
		case 81:
			if (this.midlet.musicOn) {
				this.midlet.stopMusic();
				this.midlet.musicOn = false;
				this.menuView.setItem(this.menuView.indexOf(commandId),
						Resources.musicOffText[Resources.language], 81);
				break;
			}
			this.midlet.musicOn = true;
			this.menuView.setItem(this.menuView.indexOf(commandId),
					Resources.menuItems[6][Resources.language][1], 81);
			this.midlet.playMusic();
			break;
		case 82:
			if (this.midlet.vibrationOn) {
				this.midlet.vibrationOn = false;
				this.menuView.setItem(this.menuView.indexOf(commandId),
						Resources.vibrationOffText[Resources.language], 82);
				break;
			}
			this.midlet.vibrationOn = true;
			this.midlet.vibrate(200);
			this.menuView.setItem(this.menuView.indexOf(commandId),
					Resources.menuItems[6][Resources.language][2], 82);
			break;
		// 83 and 84 turn both sound and music on or off, then open banner screen 34.
		case 83:
			this.midlet.musicOn = true;
			this.midlet.soundOn = true;
			this.midlet.playMusic();
			this.setScreen(34);
			break;
		case 84:
			this.midlet.musicOn = false;
			this.midlet.soundOn = false;
			this.setScreen(34);
			break;
		case 90:
			// 90 opens the more-games link chosen by moreGamesIndex when gmgType is 0, and exits
			// when gmgAppState is 0 and gmgType is not 1.
			if (Mid.gmgType == 0) {
				Mid.openUrl(Mid.moreGamesUrls[moreGamesIndex]);
			}
			if (Mid.gmgAppState == 0 && Mid.gmgType != 1) {
				this.midlet.exit();
			}
			break;
		case 102:
			// 102 confirms the message the play phases are waiting on.
			this.player.messageDone = true;
			break;
		case 103:
			this.player.clearProgress();
			this.setScreen(12);
			break;
		default:
			break;
		}
		// Every action forces a full repaint.
		this.repaintNeeded = true;
	}

	/**
	 * Clearing gameThread ends the run loop; resume starts a new one.
	 */
	protected final void hideNotify() {
		if (this.gameThread != null) {
			this.gameThread = null;
		}
		this.pauseGame();
	}

	protected final void showNotify() {
		resume();
	}

	/**
	 * Acts only when no thread is running, so repeated calls start just one. During play it opens
	 * pause screen 15 before the new loop starts.
	 */
	public final void resume() {
		if (this.gameThread == null) {
			this.resumeState();
			if (this.screenState == 35) {
				this.handleCommand(15);
			}
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	/**
	 * Clears all movement and fast drops so nothing is held down on return. Audio exceptions are
	 * ignored.
	 */
	private void pauseGame() {
		if (this.player != null) {
			this.player.movingLeft = false;
			this.player.movingRight = false;
			this.player.board.stopDrop();
			this.player.track.stopFastDrop();
		}
		try {
			this.midlet.stopMusic();
			this.midlet.pauseSound();
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the controller's timer, forces a full repaint, and restarts music on screens that use
	 * it, ignoring failures.
	 */
	private void resumeState() {
		if (this.player != null) {
			this.player.resetTimer();
		}
		this.repaintNeeded = true;
		if (this.isMusicScreen(this.screenState)) {
			try {
				this.midlet.playMusic();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * Returns true for the screens that play the menu music.
	 */
	private boolean isMusicScreen(int screen) {
		// -3 is included because handleCommand passes command ids as well as screen ids.
		switch (screen) {
		case -3:
		case 11:
		case 12:
		case 13:
		case 14:
		case 17:
		case 18:
		case 19:
		case 28:
		case 31:
		case 34:
			musicScreen = true;
			break;
		default:
			musicScreen = false;
			break;
		}
		return musicScreen;
	}

	/*
	 * Draws a small white triangle of vertical lines; left == 1 points it to
	 * the left.
	 */
	private static void drawArrow(Graphics g, int x, int y, byte left,
			int fHeight) {
		// Draws ten vertical lines of length 19, 17, down to 1, each one pixel lower and one pixel
		// further along. left == 1 steps x to the left.
		int length = 19;
		int stride = 1;
		g.setColor(255, 255, 255);
		g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
		if (left == 1) {
			stride = -1;
		}
		int startY = y - fHeight;
		while (length > 0) {
			g.drawLine(x, startY, x, startY + length - 1);
			length -= 2;
			startY++;
			x += stride;
		}
	}
}

/*
 * Runs the whole application on one full-screen canvas. A worker thread loops at a fixed frame
 * rate and, depending on the integer state, paints the splash and logo intros, the title screen,
 * menu screens built from an ItemStrip or an ItemSelector, the promo pages, or advances and paints
 * the falling-block game held in a GameView. Key presses become command ids, and dispatchCommand
 * routes them to showScreen for ids 9 to 49, which become the new state, or to handleAction for
 * every other id. sizeChanged, checkLayout, hideNotify and showNotify switch between a game-loop
 * thread and a resize-message thread by clearing or replacing the two Thread fields. Each loop in
 * run compares its field with the current thread on every pass. game.wrongSize records whether
 * the canvas size differs from the size Config expects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView2 extends GameCanvas implements Runnable {

    /**
     * Owning MIDlet; it supplies the sound, music and vibration switches, saved games, high-score
     * tables and quit, and every save goes through it.
     */
    private Mid midlet;
    /**
     * The main loop in run keeps going only while this field is the running thread, so setting it
     * to null or to a new Thread makes the current loop exit after its frame.
     */
    private Thread gameThread;
    /**
     * Off-screen Graphics taken from GameCanvas at the start of run; keyPressed also paints the
     * header through it on the language screen.
     */
    private Graphics graphics;
    /**
     * When true, the next menu frame repaints background, header and bar in full and then clears
     * the flag; when false, only the regions that change are repainted.
     */
    private boolean dirty;
    /**
     * Target milliseconds per frame, recomputed every frame as 1000 / Config.framesPerSecond; for
     * example 20 fps gives 50 ms.
     */
    private int frameDelay;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Height of the background band between header and footer: canvasHeight minus the header
     * height minus half the HUD bar image height. For example 320 - (40 + 30/2) = 265.
     */
    private int backgroundHeight;

    /**
     * Set to the most recently constructed view in the constructor.
     */
    public static GameView2 instance = null;

    /**
     * Current promo page, kept between 0 and 3 by the left and right keys in state 27; action 90
     * uses it to pick which URL to open.
     */
    private static int pageIndex;
    private ListCell topPanel;
    private ItemStrip menu;
    private ItemSelector selector;
    private Hud bottomBar;
    private TileBank background;
    private GameView game;
    /**
     * Current screen id. Ids 10 to 37 index the screen tables as state - 10. 32 is the splash, 33
     * the logo, 34 the title, 35 the running game, 36 and 37 a selector page drawn over the game,
     * and 27 the promo pages once Mid.moreGamesReady is set.
     */
    private int state;

    /**
     * Indexed by screen id minus 10, for ids 10 to 37. A value of 1 means the screen shows the
     * ItemStrip menu, 2 the ItemSelector, and 3 neither. For example, screen 16 is entry 6, so 1
     * (menu), and screen 32 is entry 22, so 3.
     */
    private static int[] screenKinds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2};

    /**
     * One row per menu screen from id 10 up, indexed by screen id minus 10. Each value is the
     * second argument of the matching item's set call. The settings screen overwrites the same
     * slots with 80, 81 and 82 through setItem, which handleAction treats as toggles, so these
     * values are the ids that getSelectedId hands to dispatchCommand. Row 0 holds the language ids
     * 0 to 4; in row 5, -4 is the resume action.
     */
    private static int[][] screenItemIds = {
            {0, 1, 2, 3, 4},
            {12, 16, 31, 17, 27, 24},
            {50, 51, 52},
            {53, 25, 12},
            {53, 25, 12},
            {-4, 20, 16, 19, 22},
            {80, 81, 82},
            {19, 28}
    };

    /**
     * Per-item indent flags, same row indexing as screenItemIds; showScreen only reads as many
     * entries as the screen has labels.
     */
    private static int[][] itemIndents = {
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 1},
            {0, 0, 0},
            {0, 0, 1},
            {0, 0, 1},
            {0, 0, 0, 0, 1},
            {0, 0, 0},
            {0, 0}
    };

    /**
     * Indexed by screen id minus 19, for selector screens 19 to 31; each value is the page passed
     * to selector.showPage. For example screen 24 is entry 5, page 9.
     */
    private static int[] selectorIds = {0, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17};

    /**
     * These three tables are indexed by screen id minus 10, for ids 10 to 31, and feed
     * bottomBar.setCommands in showScreen. -1 means no command, and -105 is replaced by the id of
     * the screen being left. Screen 26 (entry 16) gets actions 83 and 84, the sound-on and
     * sound-off choices.
     */
    private static int[] firstCommands = {-102, -102, -102, -102, -102, -102, -102, -102, -102, -1, -5, -5, -3, -3, -2, 54, 83, 90, -1, 11, 11, -1};
    private static int[] secondCommands = {-1, -1, 11, 12, 12, -1, -105, 11, 12, -105, 15, 15, 15, 15, 11, -105, 84, 11, 17, -1, -1, 11};
    private static int[] commandFlags = {1, 1, 4, 4, 4, 1, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 4, 1, 1, 4};

    /**
     * Thread that draws the orientation message; its loop in run lasts only while this field is
     * the running thread.
     */
    private Thread resizeThread;

    /**
     * Last key code seen by keyPressed. The promo loop resets it to -99 after acting on it, so one
     * press turns exactly one page.
     */
    private static int lastKey = -99;
    /**
     * Holds the last result of isMusicScreen.
     */
    private boolean musicScreen = false;
    private Sprite splashSprite;
    /**
     * Frame counter for the splash and logo screens. Each lasts framesPerSecond << 2 frames, for
     * example 80 frames at 20 fps.
     */
    private int fadeFrames;
    private Sprite logoSprite;
    private Sprite slideSprite;
    private int slideStartY;
    /**
     * Upper end of the slide animation: slideStartY minus twice the sprite height. For example,
     * slideY 100 and height 12 give 76, so the sprite travels upward from slideStartY and back.
     */
    private int slideEndY;
    /**
     * Top of the picture on the title screen, recomputed every title frame.
     */
    private int pictureY;
    private Sprite titleSprite;
    private Sprite footerSprite;

    public GameView2(Mid midlet) {
        // false keeps key events flowing to keyPressed instead of suppressing them for polling.
        super(false);
        setFullScreenMode(true);
        this.dirty = true;
        this.midlet = midlet;
        instance = this;

        canvasWidth = Config.screenWidth;
        canvasHeight = Config.screenHeight;

        // Resources must be loaded before any component below reads the Config images and fonts.
        Config.loadResources();
        // Worked example: screen 320 high, header 40 and bar image 30 give backgroundHeight = 320 -
        // (40 + 15) = 265.
        backgroundHeight = canvasHeight - (Config.headerHeight + Config.hudBarImage.getHeight() / 2);

        topPanel = new ListCell(Config.headerImage, 1, 2,
                new CellStyle(Config.cellFont, Config.cellTextColor, Config.cellShadowColor, Config.cellBorderColor,
                        Config.cellFillColor, Config.cellSelectColor, Config.cellPadding, 0, Config.cellLineHeight),
                Config.headerTextX, Config.headerTextY);
        topPanel.setViewport(0, 0, canvasWidth, canvasHeight);
        topPanel.textX = 0;
        topPanel.areaHeight = Config.headerHeight;
        topPanel.textOffset = Config.headerTextOffset;
        topPanel.margin = Config.headerMargin;
        // The inner height excludes the margin; landscape layouts start the content area at this
        // inner height, not at the full panel height.
        topPanel.innerHeight = topPanel.height - topPanel.margin;

        background = new TileBank(Config.backgroundImages[0], Config.tileWidth, Config.tileHeight, Config.tileColumns, Config.tileRows, 0);
        background.setViewport(0, 0, canvasWidth, canvasHeight);
        background.offsetsX = Config.tileOffsetsX;
        background.offsetsY = Config.tileOffsetsY;
        // build runs only after the tile offsets are assigned, since it reads them.
        background.build();

        bottomBar = new Hud(Config.hudFontImage, Config.hudBarImage, Config.hudIconImage, 6, canvasWidth, 0, 2);
        bottomBar.setViewport(0, 0, canvasWidth, canvasHeight);
        // Aligns the bar with the bottom edge of the canvas.
        bottomBar.posY = canvasHeight - bottomBar.height;

        // In landscape (width greater than height) the menu starts at the header's inner height
        // and leaves room for the compact bar. In portrait it uses the full header and bar
        // heights. Either way the row height is a quarter of the menu image height.
        if (canvasWidth > canvasHeight) {
            menu = new ItemStrip(6, 0, topPanel.innerHeight, canvasWidth, canvasHeight - topPanel.innerHeight - bottomBar.compactHeight, Config.menuImage.getHeight() / 4);
        } else {
            menu = new ItemStrip(6, 0, topPanel.height, canvasWidth, canvasHeight - topPanel.height - bottomBar.height, Config.menuImage.getHeight() / 4);
        }
        // The viewport always uses the landscape extents, whichever branch sized the strip.
        menu.setViewport(0, topPanel.innerHeight, canvasWidth, canvasHeight - (topPanel.innerHeight + bottomBar.compactHeight));
        menu.prepare();
        menu.layout();

        // Same landscape-versus-portrait choice as the menu strip above.
        if (canvasWidth > canvasHeight) {
            selector = new ItemSelector(5, 0, topPanel.innerHeight, canvasWidth, canvasHeight - (topPanel.innerHeight + bottomBar.compactHeight));
        } else {
            selector = new ItemSelector(5, 0, topPanel.height, canvasWidth, canvasHeight - (topPanel.height + bottomBar.height));
        }
        selector.setViewport(0, topPanel.innerHeight, canvasWidth, canvasHeight - (topPanel.innerHeight + bottomBar.compactHeight));
        selector.prepare();
        selector.layout();
        // Fills the score table with rank -1, the same call screen 31 makes to show scores without
        // a fresh entry.
        selector.setScores(-1, midlet.highScoreNames, midlet.highScoreValues);

        // The game shares the bottom bar and the background tiles with the menus, so a game screen
        // and a menu screen paint the same objects.
        game = new GameView(midlet, bottomBar, background);

        // The splash, logo and title sprites are all centred on the canvas.
        splashSprite = new Sprite(Config.splashImage, 1, 1, 0, 1);
        splashSprite.posX = (canvasWidth - splashSprite.width) / 2;
        splashSprite.posY = (canvasHeight - splashSprite.height) / 2;
        splashSprite.setViewport(0, 0, canvasWidth, canvasHeight);
        fadeFrames = 0;

        logoSprite = new Sprite(Config.logoImage, 1, 1, 0, 1);
        logoSprite.posX = (canvasWidth - logoSprite.width) / 2;
        logoSprite.posY = (canvasHeight - logoSprite.height) / 2;
        logoSprite.setViewport(0, 0, canvasWidth, canvasHeight);

        slideSprite = new Sprite(Config.slideImage, 1, 1, 0, 1);
        slideStartY = Config.slideY;
        // Doubling by shift: a height of 12 gives slideEndY = slideStartY - 24.
        slideEndY = slideStartY - (slideSprite.height << 1);
        slideSprite.posX = Config.slideX;
        slideSprite.posY = Config.slideY;
        slideSprite.setViewport(0, 0, canvasWidth, canvasHeight);

        titleSprite = new Sprite(Config.titleImage, 1, 1, 0, 1);
        titleSprite.posX = (canvasWidth - titleSprite.width) / 2;
        titleSprite.posY = (canvasHeight - titleSprite.height) / 2;
        titleSprite.setViewport(0, 0, canvasWidth, canvasHeight);

        footerSprite = new Sprite(Config.footerImage, 1, 1, 0, 1);
        // The footer sits half its width from the left edge and one and a half of its heights
        // above the bottom edge.
        footerSprite.posX = footerSprite.width / 2;
        footerSprite.posY = canvasHeight - (int) (footerSprite.height * 1.5);
        footerSprite.setViewport(0, 0, canvasWidth, canvasHeight);

        // The first frame shows the splash; the loop thread starts only after every component
        // exists, because run reads them immediately.
        state = 32;
        dirty = true;
        gameThread = new Thread(this);
        gameThread.start();
        // Checking the real size at once shows the orientation message at start-up when the device
        // does not match Config's screen size.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * When the size differs from Config, the first call drops the game thread, pauses, and starts
     * the message thread; the !game.wrongSize test stops later calls from starting another one.
     * When the size matches again, the message thread is dropped and, if no game thread runs, the
     * game is resumed, a running game is sent to pause screen 15, and a new loop thread starts.
     * game.wrongSize ends true for a mismatch and false for a match.
     */
    protected final void sizeChanged(int width, int height) {
        if (width != Config.screenWidth || height != Config.screenHeight) {
            if (!game.wrongSize) {
                if (gameThread != null) {
                    gameThread = null;
                }
                pauseGame();
                resizeThread = new Thread(this);
                resizeThread.start();
            }
            game.wrongSize = true;
        } else {
            if (game.wrongSize) {
                if (resizeThread != null) {
                    resizeThread = null;
                }
                if (gameThread == null) {
                    // Resume and a full repaint happen before the new loop starts, so its first
                    // frame is drawn in full.
                    resumeGame();
                    if (state == 35) {
                        dispatchCommand(15);
                    }
                    gameThread = new Thread(this);
                    gameThread.start();
                }
            }
            game.wrongSize = false;
        }
    }

    public final void run() {
        // Each thread that enters run fetches the Graphics again.
        graphics = getGraphics();
        // A thread started as gameThread fails the first loop test at once and runs the main loop;
        // a resize thread runs only the first loop.
        Thread currentThread = Thread.currentThread();

        // Shown while the screen does not have the expected size
        while (currentThread == resizeThread) {
            long frameStart = System.currentTimeMillis();
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            // The message is drawn only while the size is wrong; otherwise the frame only flushes
            // and sleeps.
            if (game.wrongSize) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
                graphics.setColor(0, 0, 0);
                // The message is split into two centred lines at a fixed character position per
                // language. Languages 0 and 4 split at 36 and skip the character at 36; languages
                // 1 to 3 split at 35 and skip the one at 35. Anchor 17 is HCENTER|TOP.
                switch (Config.language) {
                    case 0:
                    case 4:
                        graphics.drawString(Config.orientationMessages[Config.language].substring(0, 36), viewWidth / 2, viewHeight / 2 - 10, 17);
                        graphics.drawString(Config.orientationMessages[Config.language].substring(37, Config.orientationMessages[Config.language].length()), viewWidth / 2, viewHeight / 2 + 10, 17);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        graphics.drawString(Config.orientationMessages[Config.language].substring(0, 35), viewWidth / 2, viewHeight / 2 - 10, 17);
                        graphics.drawString(Config.orientationMessages[Config.language].substring(36, Config.orientationMessages[Config.language].length()), viewWidth / 2, viewHeight / 2 + 10, 17);
                        break;
                }
            }

            flushGraphics();
            // Frame pacing: sleep for the rest of the frame, or only 5 ms when the frame overran,
            // so other threads still get time. For example, at 20 fps a 30 ms frame sleeps 20 ms.
            // An interrupt ends the thread.
            frameDelay = 1000 / Config.framesPerSecond;
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e) {
                return;
            }
        }

        while (currentThread == gameThread) {
            long frameStart = System.currentTimeMillis();

            // State 35 advances the game by one step and then reacts to the outcome mode it
            // reached.
            if (state == 35) {
                GameView gameView = game;
                Graphics gfx = graphics;

                // Modes below 11 are play phases stepped every frame, 11 to 20 are message phases,
                // and the outcome modes 31 to 34 are handled after painting.
                if (gameView.mode < 11) {
                    // Counts frames; mode 2 uses it to play at most one clear sound per second.
                    gameView.grid.frameCounter = gameView.grid.frameCounter + 1;

                    switch (gameView.mode) {
                        case 1: {
                            boolean skipFall = false;
                            // With rotation 1 the piece is vertical and block 2 is the lowest, so
                            // blocks are tried from the bottom up; a lower block lands before the
                            // one above it is tested.
                            if (gameView.panel.rotation == 1) {
                                for (int k = 2; k >= 0; k--) {
                                    if (gameView.dropBlock(k)) {
                                        skipFall = true;
                                    }
                                }
                            } else {
                                for (int k = 0; k < 3; k++) {
                                    if (gameView.dropBlock(k)) {
                                        skipFall = true;
                                    }
                                }
                            }
                            // If any dropBlock call returns true, this frame's fall is skipped.
                            // Otherwise every block not yet landed moves down by the current
                            // speed.
                            if (!skipFall) {
                                SideBar panel = gameView.panel;
                                for (int k = 0; k < 3; k++) {
                                    if (!panel.landed[k]) {
                                        panel.blocks[k].y += panel.fallSpeed;
                                    }
                                }
                                // The panel position takes the speed truncated to int while the
                                // blocks keep the fraction; for example a speed of 2.5 moves
                                // blocks 2.5 and posY 2.
                                panel.posY += (int) panel.fallSpeed;
                                // The speed for the next frame depends on whether fast drop is on.
                                panel.fallSpeed = panel.fastDrop ? panel.fastSpeed : panel.normalSpeed;
                            }

                            // Move left: blocked by the left edge or a taller neighbouring column
                            boolean movedLeft = false;
                            // movingLeft is set by the left key. The shift is refused if any block
                            // is at the left edge, would overlap a taller column on its left, or if
                            // the panel is already shifting.
                            if (gameView.movingLeft) {
                                boolean hitLeft = false;
                                for (int k = 0; k < 3; k++) {
                                    // The column index is (blockX - gridLeft) / cellSize; for
                                    // example, with gridLeft 8, cellSize 16 and blockX 40 this is
                                    // column 2, and heights[1] is the neighbour checked. The check
                                    // is made only while the panel is aligned to the columns.
                                    if ((gameView.panel.blockX(k) - gameView.gridLeft) / Config.cellSize - 1.0F >= 0.0F && gameView.panel.isAligned()) {
                                        // heights hold the y of the top of each column's stack, so
                                        // a block whose bottom lies below its neighbour's top is
                                        // blocked.
                                        if (gameView.panel.blockY(k) + Config.cellSize > gameView.grid.heights[(int) ((gameView.panel.blockX(k) - gameView.gridLeft) / Config.cellSize) - 1]) {
                                            hitLeft = true;
                                            continue;
                                        }
                                    }
                                    if (gameView.panel.blockX(k) <= gameView.gridLeft) {
                                        hitLeft = true;
                                    }
                                }
                                if (gameView.panel.isShifting()) {
                                    hitLeft = true;
                                }
                                if (!hitLeft) {
                                    gameView.panel.shiftLeft();
                                    movedLeft = true;
                                }
                            }
                            // holdLeft stays true after the key is released, so a panel caught
                            // between columns keeps moving left until it is aligned again.
                            if (!movedLeft && gameView.holdLeft && !gameView.panel.isAligned()) {
                                gameView.panel.shiftLeft();
                            }

                            // Move right: blocked by the right edge or a taller neighbouring column
                            boolean movedRight = false;
                            // movingRight is set by the right key; the mirror of the left-move
                            // test, with the right edge at width - (gridLeft + cellSize).
                            if (gameView.movingRight) {
                                boolean hitRight = false;
                                for (int k = 0; k < 3; k++) {
                                    if ((gameView.panel.blockX(k) - gameView.gridLeft) / Config.cellSize + 1.0F <= gameView.gridCols - 1 && gameView.panel.isAligned()) {
                                        if (gameView.panel.blockY(k) + Config.cellSize > gameView.grid.heights[(int) ((gameView.panel.blockX(k) - gameView.gridLeft) / Config.cellSize) + 1]) {
                                            hitRight = true;
                                            continue;
                                        }
                                    }
                                    if (gameView.panel.blockX(k) >= gameView.width - (gameView.gridLeft + Config.cellSize)) {
                                        hitRight = true;
                                    }
                                }
                                if (gameView.panel.isShifting()) {
                                    hitRight = true;
                                }
                                if (!hitRight) {
                                    gameView.panel.shiftRight();
                                    movedRight = true;
                                }
                            }
                            // holdRight remembers a right move, so an unaligned panel finishes
                            // sliding right after the key is released.
                            if (!movedRight && gameView.holdRight && !gameView.panel.isAligned()) {
                                gameView.panel.shiftRight();
                            }

                            // Once the middle block's x reaches gameView.targetX, both move
                            // requests end and targetX returns to -1.
                            if (gameView.targetX >= 0 && gameView.panel.blockX(1) == gameView.targetX) {
                                gameView.movingLeft = false;
                                gameView.movingRight = false;
                                gameView.targetX = -1;
                            }

                            // Rotation around the middle block, only when there is room for it
                            if (gameView.rotateRequested) {
                                // The middle block needs one free column to its left and two cells
                                // to its right inside the grid, and the panel must not be
                                // mid-shift.
                                if (gameView.panel.blockX(1) >= Config.cellSize + gameView.gridLeft
                                        && gameView.panel.blockX(1) <= gameView.width - ((Config.cellSize << 1) + gameView.gridLeft)
                                        && !gameView.panel.isShifting()) {
                                    // The columns on both sides must lie below the middle block's
                                    // bottom, and its own column must have two cells of room.
                                    if (gameView.panel.blockY(1) + Config.cellSize <= gameView.grid.heights[gameView.panel.leftColumn(1) - 1]
                                            && gameView.panel.blockY(1) + Config.cellSize <= gameView.grid.heights[gameView.panel.rightColumn(1) + 1]
                                            && gameView.panel.blockY(1) + (Config.cellSize << 1) <= gameView.grid.heights[gameView.panel.leftColumn(1)]) {
                                        SideBar panel = gameView.panel;
                                        if (!panel.isShifting()) {
                                            // Rotation cycles 1, 2, 3, 4 and back to 1. Each step
                                            // moves blocks 0 and 2 diagonally by one blockSize
                                            // around block 1, which stays in place, and moves the
                                            // panel's reference point by one blockSize. For
                                            // example, from rotation 1 with blockSize 16, block 0
                                            // moves by +16, +16 and block 2 by -16, -16.
                                            switch (panel.rotation) {
                                                case 1:
                                                    panel.blocks[0].x += (float) panel.blockSize;
                                                    panel.blocks[0].y += (float) panel.blockSize;
                                                    panel.blocks[2].x -= (float) panel.blockSize;
                                                    panel.blocks[2].y -= (float) panel.blockSize;
                                                    panel.posX -= panel.blockSize;
                                                    panel.posY += panel.blockSize;
                                                    panel.rotation = panel.rotation + 1;
                                                    break;
                                                case 2:
                                                    panel.blocks[0].x -= (float) panel.blockSize;
                                                    panel.blocks[0].y += (float) panel.blockSize;
                                                    panel.blocks[2].x += (float) panel.blockSize;
                                                    panel.blocks[2].y -= (float) panel.blockSize;
                                                    panel.posX += panel.blockSize;
                                                    panel.posY -= panel.blockSize;
                                                    panel.rotation = panel.rotation + 1;
                                                    break;
                                                case 3:
                                                    panel.blocks[0].x -= (float) panel.blockSize;
                                                    panel.blocks[0].y -= (float) panel.blockSize;
                                                    panel.blocks[2].x += (float) panel.blockSize;
                                                    panel.blocks[2].y += (float) panel.blockSize;
                                                    panel.posX -= panel.blockSize;
                                                    panel.posY += panel.blockSize;
                                                    panel.rotation = panel.rotation + 1;
                                                    break;
                                                case 4:
                                                    panel.blocks[0].x += (float) panel.blockSize;
                                                    panel.blocks[0].y -= (float) panel.blockSize;
                                                    panel.blocks[2].x -= (float) panel.blockSize;
                                                    panel.blocks[2].y += (float) panel.blockSize;
                                                    panel.posX += panel.blockSize;
                                                    panel.posY -= panel.blockSize;
                                                    panel.rotation = 1;
                                                    break;
                                            }
                                        }
                                        // While the panel is not locked, the board's copy of the
                                        // piece is laid out for the new rotation around its
                                        // origin. Rotations 1 and 3 give a vertical column two
                                        // blocks tall with the end blocks swapped, and 2 and 4
                                        // give a horizontal row one block below the origin.
                                        // changed is set after the update.
                                        if (!gameView.panel.locked) {
                                            Board board = gameView.board;
                                            switch (gameView.panel.rotation) {
                                                case 1:
                                                    board.blockXs[0] = board.originX;
                                                    board.blockYs[0] = board.originY;
                                                    board.blockXs[2] = board.originX;
                                                    board.blockYs[2] = board.originY + (board.blockSize << 1);
                                                    break;
                                                case 2:
                                                    board.blockXs[0] = board.originX + board.blockSize;
                                                    board.blockYs[0] = board.originY + board.blockSize;
                                                    board.blockXs[2] = board.originX - board.blockSize;
                                                    board.blockYs[2] = board.originY + board.blockSize;
                                                    break;
                                                case 3:
                                                    board.blockXs[0] = board.originX;
                                                    board.blockYs[0] = board.originY + (board.blockSize << 1);
                                                    board.blockXs[2] = board.originX;
                                                    board.blockYs[2] = board.originY;
                                                    break;
                                                case 4:
                                                    board.blockXs[0] = board.originX - board.blockSize;
                                                    board.blockYs[0] = board.originY + board.blockSize;
                                                    board.blockXs[2] = board.originX + board.blockSize;
                                                    board.blockYs[2] = board.originY + board.blockSize;
                                                    break;
                                            }
                                            board.changed = true;
                                        }
                                    }
                                }
                                gameView.rotateRequested = false;
                            }

                            boolean panelReset = false;
                            SideBar panel = gameView.panel;
                            // The panel locks once both end blocks reach floorY; locking spawns
                            // the next colours at once.
                            if (!panel.locked && panel.blocks[0].y >= panel.floorY && panel.blocks[2].y >= panel.floorY) {
                                panel.locked = true;
                                panelReset = true;
                            }
                            if (panelReset) {
                                // In game type 50, the first three turns get a fixed piece whose
                                // three colours are all turn + 8; later pieces are random.
                                if (gameView.gameType == 50 && gameView.turn < 3) {
                                    gameView.panel.spawn(gameView.turn + 8, gameView.turn + 8, gameView.turn + 8);
                                } else {
                                    gameView.panel.spawnRandom();
                                }
                                gameView.board.update(gameView.panel.nextColors);
                            } else {
                                // When all three blocks have landed, every column with fill gets
                                // its offset raised by rowCount / (rowCount - fill), an integer
                                // division; for example 12 rows with 4 filled add 1. The game then
                                // moves to match checking.
                                boolean allLanded = panel.landed[0] && panel.landed[1] && panel.landed[2];
                                if (allLanded) {
                                    Grid grid = gameView.grid;
                                    for (int k = 0; k < grid.columnCount; k++) {
                                        if (grid.columnFill[k] > 0) {
                                            grid.columnOffset[k] += (float) (grid.rowCount / (grid.rowCount - grid.columnFill[k]));
                                        }
                                    }
                                    gameView.mode = 2;
                                }
                            }
                            break;
                        }
                        case 2:
                            // No matches sends the game to mode 5 to check for falling cells and
                            // bonuses; otherwise a clear is animated.
                            if (!gameView.grid.findMatches()) {
                                gameView.mode = 5;
                            } else {
                                Grid grid = gameView.grid;
                                // At most one sound per framesPerSecond frames, chosen by
                                // priority: bonus, then combo, then line. The flags are cleared
                                // every time, so skipped sounds are dropped, not queued.
                                if (grid.frameCounter > Config.framesPerSecond) {
                                    if (grid.bonusCleared) {
                                        grid.audio.playSound(1);
                                    } else if (grid.comboCleared) {
                                        grid.audio.playSound(3);
                                    } else if (grid.lineCleared) {
                                        grid.audio.playSound(2);
                                    }
                                    grid.frameCounter = 0;
                                }
                                grid.bonusCleared = false;
                                grid.lineCleared = false;
                                grid.comboCleared = false;

                                // Every successful match raises the chain and updates the message
                                // box with the label plus the count; the second link in a chain
                                // also triggers showMessage.
                                gameView.grid.chain = gameView.grid.chain + 1;
                                gameView.messageBox.show(new StringBuffer().append(Config.chainLabels[Config.language]).append(Integer.toString(gameView.grid.chain)).toString());

                                if (gameView.grid.chain == 2) {
                                    gameView.showMessage(new StringBuffer().append(Config.chainLabels[Config.language]).append(Integer.toString(2)).toString());
                                }
                                gameView.mode = 3;
                            }
                            break;
                        case 3:
                            // stepClear is called every frame until it returns false; the board
                            // copies the grid cells every frame so the animation shows.
                            if (!gameView.grid.stepClear()) {
                                gameView.mode = 4;
                            }
                            gameView.board.update(gameView.grid.cells);
                            break;
                        case 4:
                            // After clearing, a collapse runs if one is needed; otherwise matching
                            // runs again.
                            gameView.mode = gameView.grid.needsCollapse() ? 6 : 2;
                            break;
                        case 5:
                            // Still-falling cells go back to the fall phase. Otherwise the grid
                            // settles and the game branches: a bonus, a chain score display for
                            // chains above 1, or the end of the turn.
                            if (gameView.grid.hasFalling()) {
                                gameView.mode = 6;
                            } else {
                                gameView.grid.settle();
                                if (gameView.grid.hasBonus()) {
                                    gameView.mode = 7;
                                } else if (gameView.grid.chain > 1) {
                                    // Waits in mode 9 until the message box reports state 1.
                                    gameView.showScore(Config.framesPerSecond);
                                    gameView.mode = 9;
                                } else {
                                    gameView.grid.chain = 0;
                                    gameView.mode = 10;
                                }
                            }
                            break;
                        case 6:
                            // Falling continues until stepFall returns false; the grid then
                            // settles and mode 2 looks for matches the fall created, which is how
                            // chains grow.
                            if (!gameView.grid.stepFall()) {
                                gameView.grid.settle();
                                gameView.mode = 2;
                            }
                            gameView.board.update(gameView.grid.cells);
                            // Only game types 50 and 51 add points during falls.
                            if (gameView.gameType == 51 || gameView.gameType == 50) {
                                gameView.hud.addScore(gameView.grid.points);
                            }
                            break;
                        case 7:
                            // Mode 7 retries startBonus every frame until it returns true.
                            if (gameView.grid.startBonus()) {
                                gameView.mode = 8;
                            }
                            break;
                        case 8:
                            if (!gameView.grid.stepBonus()) {
                                gameView.grid.settle();
                                gameView.mode = 2;
                            }
                            break;
                        case 9:
                            // Once the message box reaches state 1, it is moved to state 4 and the
                            // turn ends.
                            if (gameView.messageBox.state == 1) {
                                gameView.grid.chain = 0;
                                gameView.messageBox.state = 4;
                                gameView.mode = 10;
                            }
                            break;
                        case 10:
                            // In game type 51 a full progress bar ends the level: level 40 gives
                            // message 4 and outcome 16; any other level gives message 3 and
                            // outcome 15. active goes false, so the message phase waits for action
                            // 102.
                            if (gameView.gameType == 51 && gameView.hud.progress == 100.0F) {
                                if (gameView.hud.level == 40) {
                                    gameView.showMessage(Config.messages[4][Config.language]);
                                    gameView.mode = 16;
                                    gameView.active = false;
                                } else {
                                    gameView.showMessage(Config.messages[3][Config.language]);
                                    gameView.mode = 15;
                                    gameView.active = false;
                                }
                            } else {
                                // In game type 50 the first turns raise the turn and set
                                // game.pagePending, which makes the end of this frame show the
                                // selector page for that turn.
                                if (gameView.gameType == 50 && gameView.turn < 4) {
                                    gameView.turn = gameView.turn + 1;
                                    gameView.pagePending = true;
                                }
                                gameView.mode = 1;
                                gameView.panel.spawnNext();
                            }
                            break;
                    }
                    // Level 52 speeds up over time. Every tickInterval frames the stage rises and
                    // speedLevel becomes stage / 10 + 3, capped at 5; for example stage 15 gives
                    // 4, and stage 25 or more gives 5. The HUD level is raised at the same
                    // moments.
                    if (gameView.gameType == 52) {
                        SideBar panel = gameView.panel;
                        panel.tick = panel.tick + 1;
                        if (panel.tick % panel.tickInterval == 0) {
                            panel.stage = panel.stage + 1;
                            panel.speedLevel = (panel.stage - panel.stage % 10) / 10 + 3;
                            panel.speedLevel = panel.speedLevel > 5 ? 5 : panel.speedLevel;
                        }
                        if (panel.tick % panel.tickInterval == 0) {
                            Hud hud = gameView.hud;
                            hud.level = hud.level + 1;
                            hud.levelChanged = true;
                        }
                    }
                } else if (gameView.mode < 21) {
                    // Message phases advance only after action 102 has set active.
                    if (gameView.active) {
                        // A message box in state 1 at its target x shows the score for half a
                        // second's worth of frames; one in state 1 elsewhere is moved to state 4
                        // and the mode advances.
                        if (gameView.messageBox.state == 1 && gameView.messageBox.posX == gameView.messageBox.targetX()) {
                            gameView.showScore(Config.framesPerSecond / 2);
                        } else if (gameView.messageBox.state == 1) {
                            gameView.messageBox.state = 4;
                            // 11 and 12 (12 only in game type 52) chain into message 2 and mode 13,
                            // and 13 returns to play in mode 4. Modes 15 to 18 map to outcomes 31
                            // to 34, which are acted on after painting.
                            switch (gameView.mode) {
                                case 11:
                                    gameView.showMessage(Config.messages[2][Config.language]);
                                    gameView.mode = 13;
                                    break;
                                case 12:
                                    if (gameView.gameType == 52) {
                                        gameView.showMessage(Config.messages[2][Config.language]);
                                        gameView.mode = 13;
                                    } else {
                                        gameView.mode = 4;
                                    }
                                    break;
                                case 13:
                                    gameView.mode = 4;
                                    break;
                                case 15:
                                    gameView.mode = 31;
                                    break;
                                case 16:
                                    gameView.mode = 32;
                                    break;
                                case 17:
                                    gameView.mode = 33;
                                    break;
                                case 18:
                                    gameView.mode = 34;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // The message box advances and the game is painted every in-game frame, before the
                // outcome checks below.
                gameView.messageBox.update();
                gameView.paint(gfx);

                // A pending selector page (set by the game type 50 turn counter) overlays the game
                // and switches to state 36.
                if (game.pagePending) {
                    selector.showPage(game.turn);
                    state = 36;
                } else {
                    // For outcomes 15 to 18 the bar is given left command 102, the key that sets
                    // active. Testing leftCommand against 102 stops this block repeating while the
                    // bar already carries 102. A cleared level below 40 also saves status and
                    // settings here.
                    if (bottomBar.leftCommand != 102 && (game.mode >= 15 && game.mode <= 18)) {
                        if (game.mode == 15 && bottomBar.level < 40) {
                            game.updateStatus();
                            midlet.saveSettings();
                        }
                        bottomBar.setCommands(2, 102, 7, -1);
                        bottomBar.paintBar(graphics);
                    } else if (game.mode == 31) {
                        game.nextLevel();
                        bottomBar.setCommands(5, 15, 7, -1);
                        bottomBar.paintBar(graphics);
                    } else if (game.mode == 32) {
                        bottomBar.setCommands(2, 29, 7, -1);
                        bottomBar.paintBar(graphics);
                        selector.showPage(11);
                        state = 37;
                    } else if (game.mode == 33) {
                        game.storeGame();
                        midlet.saveSettings();
                        dispatchCommand(11);
                    } else if (game.mode == 34) {
                        midlet.endlessSaved = false;
                        midlet.saveSettings();
                        game.endGame();
                        dispatchCommand(30);
                    }
                }
            } else if (state == 36 || state == 37) {
                game.paint(graphics);
                selector.paint(graphics);
            } else if (state == 32) {
                Graphics gfx = graphics;
                gfx.setColor(0xFF, 0xFF, 0xFF);
                gfx.setClip(0, 0, canvasWidth, canvasHeight);
                gfx.fillRect(0, 0, canvasWidth, canvasHeight);
                splashSprite.paint(0, 0, 0, 0, 0, 0, gfx);
                fadeFrames++;
                if (fadeFrames == Config.framesPerSecond << 2) {
                    fadeFrames = 0;
                    state = 33;
                }
            } else if (state == 33) {
                Graphics gfx = graphics;
                // The slide sprite bounces. At slideStartY with moveState not 2, it starts toward
                // slideEndY with framesPerSecond as the first argument. On reaching slideEndY,
                // it is sent back to slideStartY with 0 as the first argument.
                if (slideSprite.posY != slideStartY || slideSprite.moveState == 2) {
                    if (slideSprite.posY == slideEndY) {
                        slideSprite.moveTo(0, slideSprite.posX, slideStartY, 8);
                    }
                } else {
                    slideSprite.moveTo(Config.framesPerSecond, slideSprite.posX, slideEndY, 8);
                }
                slideSprite.update();
                gfx.setColor(0x31, 0x7E, 0xD0);
                gfx.setClip(0, 0, canvasWidth, canvasHeight);
                gfx.fillRect(0, 0, canvasWidth, canvasHeight);
                logoSprite.paint(0, 0, 0, 0, 0, 0, gfx);
                // The slide sprite is drawn relative to the logo's position.
                slideSprite.paint(logoSprite.posX, logoSprite.posY, 0, 0, 0, 0, gfx);
                fadeFrames++;
                // After the same frame count as the splash, screen 10 is opened; a key press can
                // open it sooner.
                if (fadeFrames == Config.framesPerSecond << 2) {
                    dispatchCommand(10);
                }
                // The preload calls run on every frame of the logo state.
                Mid.preload();
                Mid.preloadSounds();
            } else if (state == 34) {
                background.paint(graphics);
                background.paintOverlay(graphics);
                titleSprite.paint(0, 0, 0, 0, 0, 0, graphics);
                footerSprite.paint(0, 0, 0, 0, 0, 0, graphics);
                // The picture sits one and a half of its heights above the bottom edge and is
                // clipped to its own rectangle; for example height 40 on a 320 canvas gives y 260.
                // Anchor 20 is TOP|LEFT.
                pictureY = canvasHeight - (int) (Config.pictureImage.getHeight() * 1.5);
                graphics.setClip((canvasWidth - Config.pictureImage.getWidth()) / 2, pictureY, Config.pictureImage.getWidth(), Config.pictureImage.getHeight());
                graphics.drawImage(Config.pictureImage, (canvasWidth - Config.pictureImage.getWidth()) / 2, pictureY, 20);
            } else if (state == 27 && Mid.moreGamesReady) {
                Graphics gfx = graphics;
                background.paint(gfx);
                background.paintOverlay(gfx);
                if (lastKey == -3 || lastKey == 52) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    lastKey = -99;
                }
                if (lastKey == -4 || lastKey == 54) {
                    if (pageIndex < 3) {
                        pageIndex++;
                    }
                    lastKey = -99;
                }
                gfx.setColor(255, 255, 255);
                gfx.setClip(0, 0, canvasWidth, canvasHeight);
                gfx.drawImage(Config.promoImages[pageIndex], 0, 20, 0);
                if (pageIndex > 0) {
                    drawArrow(gfx, 10, 90, (byte) 1, 10);
                }
                if (pageIndex < 3) {
                    drawArrow(gfx, 230, 90, (byte) 0, 10);
                }
                // In text-only link mode the bar's commands depend on the soft-key layout; with no
                // match, the bar keeps its earlier commands.
                if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 0) {
                    bottomBar.setCommands(0, -1, 2, 11);
                } else if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 2) {
                    bottomBar.setCommands(0, -1, 3, 11);
                } else if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 1) {
                    bottomBar.setCommands(0, -1, 4, 11);
                }
                bottomBar.paintBar(gfx);
                bottomBar.paintKeys(gfx);
            } else {
                // A partial frame repaints only the background band, the header layers (layer 2
                // only in landscape) and the bar's changed parts; a dirty frame repaints
                // everything once.
                if (!dirty) {
                    background.paintArea(0, Config.headerHeight, canvasWidth, backgroundHeight, graphics);
                    background.paintOverlay(graphics);
                    if (canvasWidth > canvasHeight) {
                        topPanel.paintLayer(0, 0, 2, graphics);
                    }
                    topPanel.paintLayer(0, 0, 1, graphics);
                    bottomBar.paintUpdate(graphics);
                } else {
                    background.paint(graphics);
                    background.paintOverlay(graphics);
                    topPanel.paint(0, 0, graphics);
                    bottomBar.paintAll(graphics);
                    dirty = false;
                }
                // The screen kind picks which list, if any, is drawn over the frame.
                if (screenKinds[state - 10] == 1) {
                    menu.paint(graphics);
                } else if (screenKinds[state - 10] == 2) {
                    selector.paint(graphics);
                }
            }

            // Same flush and frame pacing as the resize loop.
            flushGraphics();
            frameDelay = 1000 / Config.framesPerSecond;
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.sleep(5L);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Touch input is ignored; all navigation comes through keyPressed.
     */
    public final void pointerPressed(int pointerX, int pointerY) {
    }

    public final void pointerReleased(int pointerX, int pointerY) {
    }

    public final void keyPressed(int keyCode) {
        // Recorded before any filtering, so the promo loop sees keys that the branches below
        // ignore.
        lastKey = keyCode;

        // Keys are handled only while the canvas has the expected size.
        if (!game.wrongSize) {
            if (state == 35) {
                // The left soft key, or fire on the level-cleared outcome, sends the bar's left
                // command, for example the pause screen or action 102.
                if (keyCode == -6 || (game.mode == 15 && keyCode == -5)) {
                    dispatchCommand(bottomBar.leftCommand);
                    return;
                }

                // Move and rotate requests apply only while a piece is falling. Right sets
                // movingRight and holdRight and clears holdLeft; left sets movingLeft and holdLeft
                // and clears holdRight, so the two directions never both carry over.
                if (game.mode == 1) {
                    if (keyCode == -1 || keyCode == 50) {
                        game.rotateRequested = true;
                    } else if (keyCode == -4 || keyCode == 54) {
                        game.movingRight = true;
                        game.holdLeft = false;
                        game.holdRight = true;
                    } else if (keyCode == -3 || keyCode == 52) {
                        game.movingLeft = true;
                        game.holdRight = false;
                        game.holdLeft = true;
                    }
                }

                // The down key ('8' or -2) speeds up both the panel and the grid in any mode;
                // keyReleased slows them again.
                if (keyCode == -2 || keyCode == 56) {
                    game.panel.accelerate();
                    game.grid.accelerate();
                }
                return;
            }

            // On the promo pages, fire-type keys call handleAction(90) directly, skipping
            // dispatchCommand's music handling. The right soft key quits on layout 2 and returns
            // to screen 11 on layouts 0 and 1.
            if (state == 27) {
                if (Mid.softKeyLayout == 2 && keyCode == -7) {
                    dispatchCommand(-2);
                }
                if ((Mid.softKeyLayout == 2 || Mid.softKeyLayout == 1 || Mid.softKeyLayout == 0) && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
                    handleAction(90);
                }
                if ((Mid.softKeyLayout == 1 || Mid.softKeyLayout == 0) && keyCode == -7) {
                    dispatchCommand(11);
                }
                return;
            }

            // Skipping the splash resets the counter, so the logo still runs its full time.
            if (state == 32) {
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    fadeFrames = 0;
                    state = 33;
                }
                return;
            }

            if (state == 33) {
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    dispatchCommand(10);
                }
                return;
            }

            if (state == 34) {
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    dispatchCommand(11);
                }
                return;
            }

            // Menu screens: up and down wrap around; for example, with 5 items, up from 0 goes to
            // 4. On the language screen the header is rewritten with the title for the highlighted
            // item's id.
            if (screenKinds[state - 10] == 1) {
                if (keyCode == -1 || keyCode == 50) {
                    if (menu.selected != 0) {
                        menu.selected = menu.selected - 1;
                    } else {
                        menu.selected = menu.count - 1;
                    }
                    menu.layoutArrows();
                    if (state == 10) {
                        topPanel.setText(Config.screenTitles[0][menu.getSelectedId()], 0);
                        topPanel.paint(0, 0, graphics);
                    }
                } else if (keyCode == -2 || keyCode == 56) {
                    if (menu.selected != menu.count - 1) {
                        menu.selected = menu.selected + 1;
                    } else {
                        menu.selected = 0;
                    }
                    menu.layoutArrows();
                    if (state == 10) {
                        topPanel.setText(Config.screenTitles[0][menu.getSelectedId()], 0);
                        topPanel.paint(0, 0, graphics);
                    }
                } else if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    // Fire-type keys dispatch the highlighted item's id.
                    dispatchCommand(menu.getSelectedId());
                } else if (keyCode == -7) {
                    dispatchCommand(bottomBar.rightCommand);
                }

            } else if (screenKinds[state - 10] == 2) {
                if (keyCode == -1 || keyCode == 50) {
                    if (selector.line > selector.firstLine) {
                        selector.line = selector.line - 1;
                        selector.scrollTo(selector.line);
                    }
                } else if (keyCode == -2 || keyCode == 56) {
                    if (selector.scrollDown() && state == 36) {
                        game.pagePending = false;
                        dispatchCommand(game.turn < 4 ? -4 : 103);
                    }
                }

                if (keyCode == -6) {
                    // Before leaving screen 24 or 26, entry 20 of the current language's texts is
                    // replaced with the more-games prompt that fits the link settings: one that
                    // also says the game will close, one without it, or a short text-only version.
                    if (state == 24 || state == 26) {
                        if (Mid.stayAfterLink == 0 && Mid.linkTextOnly == 0) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .*The Game will close .";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre *abonnement.Le jeu *va se terminer.";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.*Das Spiel wird nun beendet.";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.*gioco si interromper\u00e0.";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.*Ahora se cerrar\u00e1 el juego.";
                                    break;
                            }
                        } else if (Mid.stayAfterLink == 1 && Mid.linkTextOnly == 0) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre* abonnement.";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.";
                                    break;
                            }
                        } else if (Mid.linkTextOnly == 1) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "To Get More Games,* please visit:";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Pour obtenir d'autres* jeux, rendez-vous sur:";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "Noch mehr Spiele gibt* es auf:";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Per acquistare altri* giochi, visita:";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "Para conseguir m\u00e1s* juegos, acude a:";
                                    break;
                            }
                        }
                    }

                    // On these layout and mode combinations the left soft key opens promo screen
                    // 27 directly instead of the bar's left command.
                    if (state == 24 && Mid.softKeyLayout == 2 && (Mid.moreGamesMode == 1 || Mid.moreGamesMode == 2)) {
                        dispatchCommand(27);
                        return;
                    }
                    if (state == 26 && Mid.softKeyLayout == 0 && (Mid.moreGamesMode == 1 || Mid.moreGamesMode == 2)) {
                        dispatchCommand(27);
                        return;
                    }

                    dispatchCommand(bottomBar.leftCommand);
                } else if (keyCode == -7) {
                    // Same prompt rewrite as for the left soft key, followed by the right command.
                    if (state == 24 || state == 26) {
                        if (Mid.stayAfterLink == 0 && Mid.linkTextOnly == 0) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .*The Game will close .";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre *abonnement.Le jeu *va se terminer.";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.*Das Spiel wird nun beendet.";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.*gioco si interromper\u00e0.";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.*Ahora se cerrar\u00e1 el juego.";
                                    break;
                            }
                        } else if (Mid.stayAfterLink == 1 && Mid.linkTextOnly == 0) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "Do you want to browse*for more games?*A small charge may apply*for receiving data *depending on your data plan .";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Voulez-vous d\u00e9couvrir* d'autres jeux sur Internet\u00a0?* Vous devrez peut-\u00eatre payer* pour recevoir des donn\u00e9es,* en fonction de votre* abonnement.";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "M\u00f6chtest du nach* weiteren Spielen suchen?* Je nach Abonnement wird* m\u00f6glicherweise eine Geb\u00fchr *f\u00fcr den Datenempfang* erhoben.";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Vuoi cercare altri giochi?* In base all'abbonamento* sottoscritto, potrebbe essere* applicata una tariffa per il* trasferimento dati.";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "\u00bfQuieres ver m\u00e1s juegos?*  Se aplicar\u00e1 un peque\u00f1o *cargo por la recepci\u00f3n de* los datos, dependiendo de* tu tarifa.";
                                    break;
                            }
                        } else if (Mid.linkTextOnly == 1) {
                            switch (Config.language) {
                                case 0:
                                    Config.texts[0][20] = "To Get More Games,* please visit:";
                                    break;
                                case 1:
                                    Config.texts[1][20] = "Pour obtenir d'autres* jeux, rendez-vous sur:";
                                    break;
                                case 2:
                                    Config.texts[2][20] = "Noch mehr Spiele gibt* es auf:";
                                    break;
                                case 3:
                                    Config.texts[3][20] = "Per acquistare altri* giochi, visita:";
                                    break;
                                case 4:
                                    Config.texts[4][20] = "Para conseguir m\u00e1s* juegos, acude a:";
                                    break;
                            }
                        }
                    }

                    if (state == 24 && Mid.softKeyLayout == 2 && (Mid.moreGamesMode == 1 || Mid.moreGamesMode == 2)) {
                        dispatchCommand(27);
                        return;
                    }
                    if (state == 26 && Mid.softKeyLayout == 0 && (Mid.moreGamesMode == 1 || Mid.moreGamesMode == 2)) {
                        dispatchCommand(27);
                        return;
                    }

                    dispatchCommand(bottomBar.rightCommand);
                }
            }
        }
    }

    /**
     * Releasing any key ends left and right move requests and the speed-up. holdLeft and holdRight
     * stay set, so an unaligned panel still finishes its shift.
     */
    public final void keyReleased(int keyCode) {
        if (game != null) {
            game.movingLeft = false;
            game.movingRight = false;
            game.panel.decelerate();
            game.grid.decelerate();
        }
    }

    /**
     * Music plays on screens isMusicScreen lists and stops on all others; -1 does nothing at
     * all. For example, 16 opens the settings screen, while 80 or -4 run actions.
     */
    private void dispatchCommand(int menuId) {
        if (menuId != -1) {
            if (isMusicScreen(menuId)) {
                midlet.playMusic();
            } else {
                midlet.stopMusic();
            }
        }

        if (menuId != -1) {
            // Ids 9..49 are screens, the rest are actions
            if (menuId > 8 && menuId < 50) {
                showScreen(menuId);
            } else {
                handleAction(menuId);
            }
        }
    }

    /**
     * Builds the screen for an id and makes it the state. state is assigned only at the end, so a
     * -105 in the command tables still resolves to the screen being left.
     */
    private void showScreen(int screenId) {
        // The title screen uses the whole canvas for the background and keeps its header and bar
        // unchanged.
        if (screenId == 34) {
            background.setViewport(0, 0, canvasWidth, canvasHeight);
        } else {
            background.setViewport(0, Config.headerHeight, canvasWidth, backgroundHeight);

            // In game type 50, screens 20 and 22 are swapped for 21 and 23.
            if (screenId == 20) {
                screenId = game.gameType == 50 ? 21 : 20;
            } else if (screenId == 22) {
                screenId = game.gameType == 50 ? 23 : 22;
            }

            // Screen 25 takes title row 3 in game type 51 and row 4 otherwise; all other screens
            // use row screenId - 10.
            if (screenId == 25) {
                topPanel.setText(Config.screenTitles[game.gameType == 51 ? 3 : 4][Config.language], 0);
            } else {
                topPanel.setText(Config.screenTitles[screenId - 10][Config.language], 0);
            }

            // -105 stands for the screen that was shown before
            bottomBar.setCommands(
                    firstCommands[screenId - 10] != -1 ? 2 : 0,
                    firstCommands[screenId - 10] == -105 ? state : firstCommands[screenId - 10],
                    commandFlags[screenId - 10],
                    secondCommands[screenId - 10] == -105 ? state : secondCommands[screenId - 10]
            );

            if (screenKinds[screenId - 10] == 1) {
                // The language screen always uses label row 0, whatever the current language is.
                String[] labels = Config.menuLabels[screenId - 10][screenId == 10 ? 0 : Config.language];
                int[] itemIds = screenItemIds[screenId - 10];
                int[] indentFlags = itemIndents[screenId - 10];
                menu.count = labels.length;
                menu.reset();
                for (int k = 0; k < menu.count; k++) {
                    menu.items[k].set(labels[k], itemIds[k]);
                    menu.items[k].indent = indentFlags[k];
                }

                // The list height drops the spacing after the last item; for example, 3 items 20
                // high with spacing 4 give 68.
                menu.height = menu.count * (menu.items[0].height + menu.spacing) - menu.spacing;
                // The settings screen first swaps in the off labels in slots 0 to 2, by position.
                // It then removes the item whose id is 81, so the slots must be set before the
                // removal shifts them.
                if (screenId == 16) {
                    if (!midlet.soundOn) {
                        menu.setItem(0, Config.soundOffLabels[Config.language], 80);
                    }
                    if (!midlet.musicOn) {
                        menu.setItem(1, Config.musicOffLabels[Config.language], 81);
                    }
                    if (!midlet.vibrationOn) {
                        menu.setItem(2, Config.vibrationOffLabels[Config.language], 82);
                    }
                    menu.removeItem(menu.indexOf(81));
                }
                // The fifth main-menu item (id 27 in screenItemIds row 1, the promo pages) is removed
                // when more games is off or the layout is 0 or 2.
                if (screenId == 11) {
                    if (Mid.moreGamesMode == 0 || Mid.softKeyLayout == 2 || Mid.softKeyLayout == 0) {
                        menu.removeItem(4);
                    }
                }
                if (screenId == 15) {
                    pauseGame();
                }
            } else if (screenKinds[screenId - 10] == 2) {
                // Entering a score screen ranks the finished game in the right table and saves: 30
                // for endless, 29 for classic (which also clears the classic save and ends the
                // game), and 31 shows the table only.
                if (screenId == 30) {
                    selector.setScores(midlet.rankEndlessScore(game.getScore()), midlet.highScoreNames, midlet.highScoreValues);
                    midlet.saveSettings();
                } else if (screenId == 29) {
                    midlet.classicSaved = false;
                    game.endGame();
                    selector.setScores(midlet.rankScore(game.getScore()), midlet.highScoreNames, midlet.highScoreValues);
                    midlet.saveSettings();
                } else if (screenId == 31) {
                    selector.setScores(-1, midlet.highScoreNames, midlet.highScoreValues);
                } else if (screenId == 27) {
                    if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 0) {
                        bottomBar.setCommands(0, -1, 2, 11);
                    } else if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 2) {
                        bottomBar.setCommands(0, -1, 3, 11);
                    } else if (Mid.linkTextOnly == 1 && Mid.softKeyLayout == 1) {
                        bottomBar.setCommands(0, -1, 4, 11);
                    }
                }
                // For example screen 24 shows page 9 (selectorIds entry 5).
                selector.showPage(selectorIds[screenId - 19]);
            }
        }

        state = screenId;
        dirty = true;
    }

    private void handleAction(int menuId) {
        // Runs a non-screen command. Every branch ends with dirty set, so the next frame is a full
        // repaint.
        switch (menuId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Language ids 0 to 5 set the language, reload the selector texts, and move on to
                // screen 26, the sound choice.
                Config.setLanguage(menuId);
                selector.reload();
                showScreen(26);
                break;

            case 50:
            case 51:
            case 52:
                // Mode ids 50 to 52 become game.gameType. A saved classic or endless game first
                // asks on screen 13 or 14; otherwise a new game starts at once.
                game.gameType = menuId;
                if (menuId == 51 && midlet.classicSaved) {
                    showScreen(13);
                } else if (menuId == 52 && midlet.endlessSaved) {
                    showScreen(14);
                } else {
                    bottomBar.setCommands(5, 15, 7, -1);
                    game.newGame();
                    midlet.stopMusic();
                    state = 35;
                }
                break;

            // Restart: game type 51 restarts the current level from the board stage and HUD
            // level, with the matching Config.levelValues entry; other game types start a new
            // game. Music is tried unless coming from screens 15, 20, 21 or 22, and failures are
            // ignored.
            case -5: {
                bottomBar.setCommands(5, 15, 7, -1);
                midlet.stopMusic();
                if (game != null) {
                    if (game.gameType == 51) {
                        game.startLevel(game.board.stage, game.board.stage, 0, 0, game.hud.level, Config.levelValues[game.hud.level], true);
                    } else {
                        game.newGame();
                    }
                }
                dirty = true;
                if (state != 15 && state != 22 && state != 21 && state != 20) {
                    try {
                        midlet.playMusic();
                    } catch (Exception e) {
                    }
                }
                state = 35;
                break;
            }

            // Resume: resumeGame resumes the game and forces a full repaint. A pending tutorial
            // page is shown first, as state 36.
            case -4: {
                bottomBar.setCommands(5, 15, 7, -1);
                resumeGame();
                midlet.stopMusic();
                state = !game.pagePending ? 35 : 36;
                if (state == 36) {
                    selector.showPage(game.turn);
                }
                break;
            }

            // Stores the game and settings, then returns to screen 11.
            case -3:
                game.storeGame();
                midlet.saveSettings();
                showScreen(11);
                break;

            // Clearing the loop thread lets run exit before the MIDlet quits.
            case -2:
                if (gameThread != null) {
                    gameThread = null;
                }
                midlet.quit();
                break;

            // Continue: restores the saved level or endless game from the MIDlet's saved fields;
            // endless starts from level 0.
            case 53:
                bottomBar.setCommands(5, 15, 7, -1);
                if (game.gameType == 51) {
                    game.restoreGame(midlet.savedClassicLevel, midlet.savedClassicScore, midlet.savedClassicLines, midlet.savedClassicSpeed, midlet.savedClassicTarget, midlet.savedClassicHeights);
                } else {
                    game.restoreGame(0, midlet.savedEndlessScore, midlet.savedEndlessLines, midlet.savedEndlessSpeed, midlet.savedEndlessTarget, midlet.savedEndlessHeights);
                }
                midlet.stopMusic();
                state = 35;
                break;

            // Starts over, replacing the saved status at once.
            case 54:
                bottomBar.setCommands(5, 15, 7, -1);
                game.newGame();
                game.updateStatus();
                midlet.saveSettings();
                midlet.stopMusic();
                state = 35;
                break;

            // Sets active, which lets the message phases in run advance.
            case 102:
                game.active = true;
                break;

            // Toggles 80 to 82 flip the MIDlet switch and relabel the item, found by id. The on
            // labels come from menuLabels row 6, the settings screen. Turning sound on plays sound
            // 1, and turning vibration on vibrates for 200 ms.
            case 80:
                if (midlet.soundOn) {
                    midlet.soundOn = false;
                    menu.setItem(menu.indexOf(menuId), Config.soundOffLabels[Config.language], 80);
                } else {
                    midlet.stopMusic();
                    midlet.soundOn = true;
                    midlet.playSound(1);
                    menu.setItem(menu.indexOf(menuId), Config.menuLabels[6][Config.language][0], 80);
                }
                break;

            case 81:
                if (midlet.musicOn) {
                    midlet.stopMusic();
                    midlet.musicOn = false;
                    menu.setItem(menu.indexOf(menuId), Config.musicOffLabels[Config.language], 81);
                } else {
                    midlet.musicOn = true;
                    menu.setItem(menu.indexOf(menuId), Config.menuLabels[6][Config.language][1], 81);
                    midlet.playMusic();
                }
                break;

            case 82:
                if (midlet.vibrationOn) {
                    midlet.vibrationOn = false;
                    menu.setItem(menu.indexOf(menuId), Config.vibrationOffLabels[Config.language], 82);
                } else {
                    midlet.vibrationOn = true;
                    midlet.vibrate(200);
                    menu.setItem(menu.indexOf(menuId), Config.menuLabels[6][Config.language][2], 82);
                }
                break;

            // Ends the tutorial game and opens screen 12.
            case 103:
                game.endGame();
                showScreen(12);
                break;

            // Opens the URL for the shown promo page unless link mode is text only; quits
            // afterwards unless stayAfterLink is set or the mode is text only.
            case 90:
                if (Mid.linkTextOnly == 0) {
                    Mid.openUrl(Mid.moreGamesUrls[pageIndex]);
                }
                if (Mid.stayAfterLink == 0 && Mid.linkTextOnly != 1) {
                    midlet.quit();
                }
                break;

            // Sound-choice actions set music and sound together, then open the title screen.
            case 83:
                midlet.musicOn = true;
                midlet.soundOn = true;
                midlet.playMusic();
                showScreen(34);
                break;

            case 84:
                midlet.musicOn = false;
                midlet.soundOn = false;
                showScreen(34);
                break;
        }

        dirty = true;
    }

    /**
     * Clearing both thread fields ends whichever loop is running; the game is paused until
     * showNotify.
     */
    protected final void hideNotify() {
        if (gameThread != null) {
            gameThread = null;
        }
        if (resizeThread != null) {
            resizeThread = null;
        }
        pauseGame();
    }

    protected final void showNotify() {
        checkLayout();
    }

    /**
     * Recomputes game.wrongSize from the current size. A correct size with no loop running resumes
     * the game, sends a running game to pause screen 15, and starts a new loop. A wrong size with
     * no message thread is handed to sizeChanged.
     */
    public final void checkLayout() {
        if (getWidth() == Config.screenWidth && getHeight() == Config.screenHeight) {
            game.wrongSize = false;
        } else {
            game.wrongSize = true;
        }

        if (gameThread == null && !game.wrongSize) {
            resumeGame();
            if (state == 35) {
                dispatchCommand(15);
            }
            gameThread = new Thread(this);
            gameThread.start();
        }

        if (resizeThread == null && game.wrongSize) {
            // sizeChanged starts the message thread only for a game not yet marked wrongSize.
            game.wrongSize = false;
            sizeChanged(getWidth(), getHeight());
        }
    }

    /**
     * Stops move requests and speed-ups, then stops music and notifies the MIDlet; exceptions from
     * the MIDlet are swallowed.
     */
    private void pauseGame() {
        if (game != null) {
            game.movingLeft = false;
            game.movingRight = false;
            game.panel.decelerate();
            game.grid.decelerate();
        }

        try {
            midlet.stopMusic();
            midlet.onPause();
        } catch (Exception e) {
        }
    }

    /**
     * Resumes the game and forces a full repaint; music restarts only when the current state is a
     * screen listed by isMusicScreen, and failures are ignored.
     */
    private void resumeGame() {
        if (game != null) {
            game.resume();
        }

        dirty = true;
        if (isMusicScreen(state)) {
            try {
                midlet.playMusic();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lists the ids that keep music playing: screens 11 to 14, 17 to 19, 28, 31 and 34, plus
     * action -3.
     */
    private boolean isMusicScreen(int screenId) {
        switch (screenId) {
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

    // Draws a white triangular arrow of vertical lines; direction 1 points left, otherwise right
    private static void drawArrow(Graphics graphics, int x, int y, byte direction, int step) {
        // Ten white columns 19, 17, ..., 1 pixels long, each starting one pixel lower and one
        // pixel further in the chosen direction. This forms a triangle centred on y 89 whose tip
        // is 9 pixels from x. The clip is reset to a 240 by 320 area first.
        int width = 19;
        int drawY = 80;
        int stepX = 1;

        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 240, 320);

        if (direction == 1) {
            stepX = -1;
        }

        while (width > 0) {
            graphics.drawLine(x, drawY, x, drawY + width - 1);
            width -= 2;
            drawY++;
            x += stepX;
        }
    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// gameplay view: owns the tiled background, falling pieces, grid, HUD, the
// message box, and everything drawn during a level.

public final class GameView {

  private Mid midlet;

  // HUD
  Hud hud;

  // tiled background; current tile set tracks the level
  private TileBank tiles;

  // score board
  Board board;

  // falling pieces
  SideBar panel;

  // level start / warning message box
  CellStyle messageBox;

  // placed blocks
  Grid grid;

  // state flags, cleared when a level starts
  boolean movingLeft;
  boolean movingRight;
  boolean paused;
  boolean holdRight;
  boolean rotateRequested;

  // x the middle block is steered to, -1 when none
  int targetX;

  // game type (50, 51 or 52)
  public int gameType
  = 0;

  // game state
  public int mode;

  // true while play is running
  public boolean active;

  // turn counter
  public int turn
  = 0;

  // a selector page for the current turn is waiting to be shown
  public boolean pagePending;

  // screen width & height
  int width;
  private int height;

  // viewport the whole board renders into
  private int scrollOffset;
  private int viewTop;
  private int clipWidth;
  private int clipHeight;

  // height of the HUD strip
  private int hudHeight;

  // grid placement (pixels) and size (cells)
  int gridLeft;
  private int gridBottom;
  int gridCols;
  private int gridRows;

  // redraw whole scene on the next paint
  private boolean redraw;

  public boolean wrongSize;

  /** builds every board sub-object and sizes it for the current screen. */
  public GameView(Mid midlet, Hud hud, TileBank tiles) {
    this.midlet = midlet;
    this.hud    = hud;
    this.tiles  = tiles;

    this.width  = Config.screenWidth;
    this.height = Config.screenHeight;

    this.hudHeight = hud.panelHeight;
    this.gridCols = Config.gridColumns;
    this.gridRows = Config.gridRows;

    // Centres the grid horizontally; with a 176 px screen, 8 columns and 20 px cells this gives
    // (176 - 160) / 2 = 8 px of margin each side.
    this.gridLeft   = (width - gridCols * Config.cellSize) / 2;
    // The grid sits above the HUD, whose height depends on orientation: the thin bar in landscape,
    // the full panel otherwise.
    this.gridBottom = height
        - (width > height ? hud.barHeight : hud.panelHeight)
        - gridRows * Config.cellSize;
    this.scrollOffset = 0;
    this.viewTop = Config.headerImage.getHeight() - Config.headerMarginBottom;
    this.clipWidth  = width;
    // Clip area is the strip between the header's bottom edge and the HUD bar; markDirty and
    // setBackground invalidate exactly this rectangle.
    this.clipHeight = height - (viewTop + hud.barHeight);

    board = new Board(Config.headerImage, Config.headerSprites, Config.headerIcons,
        width, 1, 7,
        Config.headerColor, Config.headerTextColor, Config.headerShadowColor, Config.headerBorderColor);
    board.marginLeft = Config.headerMarginLeft;
    board.marginTop = Config.headerMarginTop;
    board.marginRight = Config.headerMarginRight;
    board.marginBottom = Config.headerMarginBottom;
    board.setBounds(0, 0, width, height);

    panel = new SideBar(Config.blockImages, Config.blockSprites, Config.pieceSprites,
        Config.cellSize, viewTop,
        gridLeft, gridBottom,
        Config.cellSize * gridCols, Config.cellSize * gridRows);

    // Pieces and grid share one viewport starting at viewTop, so their bounds must stay identical
    // for the layers to line up.
    panel.setBounds(0, viewTop, clipWidth, height - (viewTop + (width > height ? hud.barHeight : hud.panelHeight)));

    panel.baseSpeed = Config.fallSpeed;
    panel.acceleration = Config.fallAcceleration;
    panel.speed = Config.fallSpeed;
    panel.dropSpeed = Config.dropSpeed;

    grid = new Grid(Config.blockImages, Config.blockSprites, Config.cellSprites, Config.cellEffects,
        gridLeft, gridBottom, gridCols, gridRows, Config.cellSize, midlet);

    grid.setBounds(0, viewTop, clipWidth, height - (viewTop + (width > height ? hud.barHeight : hud.panelHeight)));

    grid.shiftSpeed = Config.shiftSpeed;
    grid.shiftAcceleration = Config.shiftAcceleration;

    messageBox = new CellStyle(Config.messageFont, Config.messageColor, Config.messageBorderColor, Config.messageShadowColor,
        0, 0, Config.messageFillColor, Config.messageFrameColor, Config.messageMargin);

    messageBox.setArea(gridLeft, gridBottom,
        Config.cellSize * gridCols,
        Config.cellSize * gridRows);

    messageBox.setBounds(0, viewTop, clipWidth, clipHeight);
  }

  /** begins a level. if combo > 1 a combo message is shown, else a level
   *  title message when withMessage is true. */
  public final void startLevel(int startScore, int score, int combo,
      int extra, int levelIndex, int[] layout, boolean withMessage) {
    int startHeight;
    // start heights differ per game type
    if (gameType == 51) {
      // Start rows come from the tens digit of levelIndex: levelIndex 27 gives 2 + 2 = 4 under type
      // 51, or 2 + 3 = 5 otherwise; the result is then capped at 5.
      startHeight = (levelIndex - levelIndex % 10) / 10 + 2;
    } else {
      startHeight = (levelIndex - levelIndex % 10) / 10 + 3;
    }
    // capped at 5
    panel.startRows = startHeight > 5 ? 5 : startHeight;

    if (gameType == 51) {
      panel.configure(4, 0);
    } else {
      panel.configure(levelIndex + 3, extra);
    }

    if (gameType == 50) {
      panel.setPattern(8, 8, 8);
    } else {
      panel.clearPattern();
    }

    grid.colorCount = 3;
    grid.setLayout(layout);
    grid.score = score;
    grid.combo = combo;
    grid.extra = extra;

    board.startScore = startScore;
    board.score = score;
    board.changed = true;

    // Must run after panel.configure, which is the step that sets panel.goal.
    board.setGoal(panel.goal);

    // Type 51 indexes levelTargets by levelIndex, so levelIndex must stay within that array; other
    // types always use entry 41.
    hud.setTarget(gameType == 51 ? Config.levelTargets[levelIndex] : Config.levelTargets[41]);
    if (gameType == 51) {
      hud.setCount(extra);
    }
    hud.levelIndex = levelIndex;

    // A combo banner takes priority over the level title and is placed in the middle directly, not
    // slid in.
    if (combo > 1) {
      messageBox.setText(Config.comboTexts[Config.language]
          + Integer.toString(combo));
      messageBox.alignCenter();
      messageBox.alignMiddle();
      messageBox.state = 1;
      mode = 4;

    } else if (withMessage) {
      if (gameType == 51) {
        showMessage(Config.titleTexts[0][Config.language]
            + " " + Integer.toString(levelIndex));
        mode = 11;
      } else {
        showMessage(Config.titleTexts[1][Config.language]);
        mode = 12;
      }
    } else {
      // State 4 hides the message box; paint skips it while in this state.
      messageBox.state = 4;
      mode = 4;
    }

    // Tile set index is the tens digit of levelIndex, clamped inside setBackground to the last set
    // available.
    setBackground((levelIndex - levelIndex % 10) / 10);
    tiles.invalidate(0, viewTop, clipWidth, clipHeight);

    movingLeft      = false;
    movingRight     = false;
    paused          = false;
    holdRight       = false;
    rotateRequested = false;

    targetX = -1;
    grid.resetState();

    active = true;
    turn   = 0;
    // Cleared first, then markDirty forces a full repaint of the board area and the HUD.
    pagePending = false;
    markDirty();
  }

  /** begins a level with no banner. */
  public final void startLevel(int startScore, int score, int combo,
      int extra, int levelIndex, int[] layout) {
    startLevel(startScore, score, combo, extra, levelIndex, layout, false);
  }

  /** starts the current game type from its first level. */
  public final void restartLevel() {
    if (gameType == 50) {
      // Type 50 starts at level 0 with layout 41; the other types start at level 1 with their own
      // layouts.
      startLevel(0, 0, 0, 0, 0, Config.levelLayouts[41], true);
    } else if (gameType == 51) {
      startLevel(0, 0, 0, 0, 1, Config.levelLayouts[1], true);
    } else if (gameType == 52) {
      startLevel(0, 0, 0, 0, 1, Config.levelLayouts[0], true);
    }
  }

  /** marks the whole board dirty so it is redrawn next frame. */
  public final void markDirty() {
    tiles.invalidate(0, viewTop, clipWidth, clipHeight);
    redraw = true;
  }

  /** starts the next level; false after the last one. */
  public final boolean advance() {
    // Level index 40 is the last level; past it advance returns false and starts nothing.
    if (hud.levelIndex < 40) {
      // The unlocked maximum only ever grows; replaying an earlier level never lowers it.
      if (midlet.maxLevel < hud.levelIndex + 1) {
        midlet.maxLevel = hud.levelIndex + 1;
      }
      // The current score becomes both the start score and the running score of the next level.
      startLevel(board.score, board.score,
          0, 0, hud.levelIndex + 1, Config.levelLayouts[hud.levelIndex + 1], true);
      return true;
    }
    return false;
  }

  /** saves the game state, then resets the HUD and grid. */
  public final void tick() {
    updateStatus();
    resetHud();
  }

  /** stores the grid layout and saves progress for the current game type. */
  public final void updateStatus() {
    if (gameType == 51) {
      // In mode 33 the saved state is reset to the level's starting layout and start score, with
      // combo and extra cleared.
      if (mode == 33) {
        grid.setLayout(Config.levelLayouts[hud.levelIndex]);
        grid.writeLayout(midlet.savedLayout);
        midlet.saveProgress(board.startScore, board.startScore, 0, 0, hud.levelIndex);
        return;
      }
      grid.writeLayout(midlet.savedLayout);
      midlet.saveProgress(board.startScore,
          board.score, grid.combo, grid.extra, hud.levelIndex);

    } else if (gameType == 52) {
      grid.writeLayout(midlet.savedEndlessLayout);
      midlet.saveEndless(board.score,
          grid.combo, panel.progress, hud.levelIndex);
    }
  }

  /** resets HUD + grid for a fresh level. */
  public final void resetHud() {
    setBackground(0);
    hud.setTarget(0);
    grid.resetState();
  }

  /** swaps the current tile set. */
  private void setBackground(int i) {
    // Clamp so any tens digit past the last tile set reuses the last set and never reads past the
    // array.
    if (i > Config.tileSetCount - 1) {
      i = Config.tileSetCount - 1;
    }
    Image image = Config.tileImages[i];
    tiles.index = i;
    tiles.image = null;
    tiles.image = image;
  }

  /** returns the current score. */
  public final int getBoardValue() {
    return board.score;
  }

  /** shows a level title / warning inside the message box. */
  public final void showMessage(String text) {
    messageBox.setText(text);
    messageBox.startX = width;
    messageBox.startY = messageBox.restY();
    messageBox.setMotion(20, 0.7F, 0.8F);
    messageBox.moveTo(0, messageBox.restX(), messageBox.restY(), 8);
  }

  /** slides the message box out to the left. */
  public final void showScore(int delay) {
    messageBox.startX = messageBox.restX();
    messageBox.startY = messageBox.restY();
    messageBox.setMotion(0, 0.0F, 0.0F);
    messageBox.moveTo(delay,
        -messageBox.width, messageBox.restY(), 8);
  }

  /** lands piece i on the grid once it reaches a column top. Returns true
   *  when play has to stop. */
  public final boolean tryPlace(int i) {
    if (!panel.landed[i]) {
      // A piece touches down when its bottom edge reaches the top of either column it spans.
      if (panel.pieceY(i) + Config.cellSize
          >= grid.columnTop[panel.leftColumn(i)]
          || panel.pieceY(i) + Config.cellSize
          >= grid.columnTop[panel.rightColumn(i)]) {
        if (panel.canLand()) {
          // Landing on or below gridBottom stacks the cell; landing above it means the stack has
          // reached the top and ends the game.
          if (panel.pieceY(i) >= gridBottom) {
            panel.landed[i] = true;
            int col = grid.columnAt(panel.pieces[i].posX);
            // The new cell goes one cell above the current column top, then the top moves up by
            // one cell.
            int row = grid.rowAt((float) (grid.columnTop[col] - grid.cellHeight));
            grid.cells[col][row].stepIndex
            = panel.pieces[i].stepIndex;
            grid.columnTop[col] -= grid.cellHeight;
            // Cells with step index 10 are also counted per column in specialCount.
            if (grid.cells[col][row].stepIndex == 10) {
              grid.specialCount[col]++;
            }
          } else if (panel.pieceY(i) < gridBottom) {
            messageBox.setText(Config.gameOverTexts[Config.language]);
            messageBox.startX = messageBox.restX();
            messageBox.startY = 0;
            messageBox.setMotion(20, 0.7F, 0.8F);
            messageBox.moveTo(0, messageBox.restX(), messageBox.restY(), 8);
            // Game over uses mode 17 for type 51 and 18 for the other types; paint keeps drawing
            // the pieces in both.
            mode = (gameType == 51) ? 17 : 18;
            active = false;
            return true;
          }
        } else {
          return true;
        }
      } else if (panel.pieceY(i) + Config.cellSize
          + panel.speed
          > grid.columnTop[panel.leftColumn(i)]
          || panel.pieceY(i) + Config.cellSize
          + panel.speed
          > grid.columnTop[panel.rightColumn(i)]) {
        // Slows the piece so the next step does not carry it past the column top; the value is its
        // remainder against the cell grid.
        panel.speed = (height - panel.pieceY(i)) % Config.cellSize;
      }
    }
    return false;
  }

  /** paints the background, pieces, grid, message box and HUD. */
  public final void paint(Graphics g) {
    // Side margins outside the grid are refilled with tiles only when the grid is narrower than
    // the screen.
    if (gridLeft > 0) {
      tiles.fillArea(0, viewTop, gridLeft,
          clipHeight, g);
      tiles.fillArea(width - gridLeft,
          viewTop, gridLeft, clipHeight, g);
    }
    if (hudHeight > 0) {
      tiles.fillArea(gridLeft,
          height - hud.panelHeight, width - (gridLeft << 1),
          hud.panelHeight - hud.barHeight, g);
    }
    for (int j = 0; j < gridCols; j++) {
      // Above each column, the background is refilled only down to the column top; a collapsing
      // column is refilled down to the shared collapse line.
      if (grid.columnTopY(j) - viewTop > 0) {
        if (grid.collapsing[j]) {
          tiles.fillArea(grid.columnX(j),
              viewTop, Config.cellSize, grid.collapseTop - viewTop, g);
        } else {
          tiles.fillArea(grid.columnX(j),
              viewTop, Config.cellSize, grid.columnTopY(j) - viewTop, g);
        }
      }
    }

    tiles.paint(g);

    if (mode == 1
        || mode == 17 || mode == 18) {
      // Piece animation cycles through frames 0 to 5, advancing once per painted frame.
      panel.animFrame = (panel.animFrame == 5) ? 0 : panel.animFrame + 1;
      // Pieces are drawn in two passes with the grid painted between them.
      panel.paint(false, g);
    }

    grid.paint(g);

    if (mode == 1
        || mode == 17 || mode == 18) {
      panel.paint(true, g);
    }

    if (messageBox.state != 4) {
      messageBox.paint(g);
    }

    // The full HUD repaints only after markDirty; on other frames only the changing parts are
    // drawn.
    if (redraw) {
      board.paint(g);
      hud.paint(g);
    } else {
      if (width > height) {
        board.paintPart(1, g);
      }
      board.paintPart(2, g);
      board.paintScore(g);
      board.paintBestScore(g);
      hud.paintLevel(g);
      hud.paintTarget(g);
      hud.paintCount(g);
    }
    // Cleared after every paint, so a full redraw covers exactly one frame.
    redraw = false;
  }
}

// position and state of one piece; the static lookup tables have 11 rows.

public final class PathNode {

  /**
   * One entry per table row; rows 0, 6 and 8 hold 0.
   */
  public static final int[] ROW_LENGTHS = {
      0, 7, 7, 7, 7, 7,
      0, 9, 0, 10, 10
  };
  /**
   * Only rows 6 and 7 have non-zero entries.
   */
  public static final int[] ROW_OFFSETS = {
      0, 0, 0, 0, 0,
      0, 4, 5, 0, 0,
      0
  };

  // 11 rows of 7 values each
  public static final int[][] PHASE_TABLE = {
      {0, 0, 0, 0, 0, 0, 0},
      {2, 4, 6, 5, 0, 0, 2},
      {2, 4, 6, 5, 0, 0, 2},
      {2, 4, 6, 5, 0, 0, 2},
      {2, 4, 6, 5, 0, 0, 2},
      {2, 4, 6, 5, 0, 0, 2},
      {0, 9, 18, 22, 25, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0}
  };
  public static final int[][] STEP_TABLE
      = {
      {0, 0, 0, 0, 0, 0, 0},
      {2, 3, 5, 5, 0, 0, 2},
      {2, 3, 5, 5, 0, 0, 2},
      {2, 3, 5, 5, 0, 0, 2},
      {2, 3, 5, 5, 0, 0, 2},
      {2, 3, 5, 5, 0, 0, 2},
      {4, 5, 19, 24, 23, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0}
  };
  /**
   * Rows 1-5 are identical, and rows 7-10 hold 24 in every column.
   */
  public static final int[][] COST_TABLE
      = {
      {0, 0, 0, 0, 0, 0, 0},
      {28, 32, 36, 34, 0, 0, 26},
      {28, 32, 36, 34, 0, 0, 26},
      {28, 32, 36, 34, 0, 0, 26},
      {28, 32, 36, 34, 0, 0, 26},
      {28, 32, 36, 34, 0, 0, 26},
      {25, 41, 55, 63, 72, 0, 0},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24}
  };
  /**
   * Same row layout as COST_TABLE, with slightly different values in rows 1-6.
   */
  public static final int[][] SCORE_TABLE
      = {
      {0, 0, 0, 0, 0, 0, 0},
      {27, 30, 33, 34, 0, 0, 26},
      {27, 30, 33, 34, 0, 0, 26},
      {27, 30, 33, 34, 0, 0, 26},
      {27, 30, 33, 34, 0, 0, 26},
      {27, 30, 33, 34, 0, 0, 26},
      {28, 39, 57, 68, 69, 0, 0},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24},
      {24, 24, 24, 24, 24, 24, 24}
  };
  /**
   * The leading entries of each row are running sums of the same COST_TABLE row: row 1 gives 0,
   * 28, 28 + 32 = 60, 60 + 36 = 96, and row 6 gives 0, 25, 66, 121, 184.
   */
  public static final int[][] SPAN_TABLE
      = {
      {0, 0, 0, 0, 0, 0, 0},
      {0, 28, 60, 96, 0, 0, 0},
      {0, 28, 60, 96, 0, 0, 0},
      {0, 28, 60, 96, 0, 0, 0},
      {0, 28, 60, 96, 0, 0, 0},
      {0, 28, 60, 96, 0, 0, 0},
      {0, 25, 66, 121, 184, 0, 0},
      {0, 24, 48, 72, 96, 120, 0},
      {0, 24, 48, 72, 96, 120, 0},
      {0, 24, 48, 72, 96, 120, 0},
      {0, 24, 48, 72, 96, 120, 0}
  };
  /**
   * For rows r from 2 to 5, the first four columns hold (r - 1) * 34 and the last holds (r - 1) *
   * 26, matching SCORE_TABLE row 1 columns 3 and 6. For rows r from 8 to 10, every column holds (r
   * - 7) * 24.
   */
  public static final int[][] LIMIT_TABLE
      = {
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {34, 34, 34, 34, 0, 0, 26},
      {68, 68, 68, 68, 0, 0, 52},
      {102, 102, 102, 102, 0, 0, 78},
      {136, 136, 136, 136, 0, 0, 104},
      {0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0},
      {24, 24, 24, 24, 24, 24, 24},
      {48, 48, 48, 48, 48, 48, 48},
      {72, 72, 72, 72, 72, 72, 72}
  };


  public float posX;

  public float posY;


  public int stepIndex;


  public int kind;


  public int ticks;


  // index is accepted but not stored
  public PathNode(float posX, float posY, int index, int kind) {
    // stepIndex and ticks always start at 0, whatever the arguments.
    this.posX = posX;
    this.posY = posY;
    // GameView.tryPlace copies this into the grid cell where the piece lands, and counts the value
    // 10 in specialCount.
    this.stepIndex = 0;
    this.kind = kind;
    this.ticks = 0;
  }
}

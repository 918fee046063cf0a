/*
 * Moves actors along the flat x,y point list in GameWorld.path, draws them and runs their small
 * state machine. Live actors are chained through prevActor and nextActor, and GameWorld.current
 * points into that chain. State 6 marks an actor as removed, and unlink takes it out of the chain.
 * State 5 plays an explosion that ends in removal once wakeTime passes. Callers request a change
 * with setNextState, and it only takes effect when advanceState runs. draw refreshes px and py
 * from pathIndex for every state except 1.
 */
import javax.microedition.lcdui.Graphics;

// actor that follows the level path; actors form a doubly linked list


public final class Actor {

  /**
   * reset adds one for any state other than 6 or 1; unlink leaves it unchanged.
   */
  static int nonRockCount = 0;

  /**
   * Counts actors that are not removed: reset adds one and unlink subtracts one.
   */
  static int aliveCount = 0;

  int col;
  int px;
  int py;

  /**
   * Position along the path in sub-steps, GameWorld.SPACING of them per segment, which
   * updatePosition turns into px and py.
   */
  int pathIndex;

  int state;


  int nextState;


  int imageIndex;


  /**
   * In state 5, the time after which advanceState removes the actor.
   */
  long wakeTime;


  /**
   * Start of the explosion; draw plays the animation from this time so that it begins at its first
   * frame.
   */
  private long spawnTime;

  Actor nextActor;
  Actor prevActor;


  Actor(int state, int col, int pathIndex, int px, int py, int bubbleImg) {
    reset(state, col, pathIndex, px, py, bubbleImg);
  }


  final void reset(int state, int col, int pathIndex, int px, int py,
                   int imageIndex) {
    this.state = state;
    this.nextState = state;
    this.col = col;
    this.pathIndex = pathIndex;
    this.px = px;
    this.py = py;
    this.imageIndex = imageIndex;
    // A state-1 actor counts toward aliveCount but not toward nonRockCount.
    if (this.state != 6) {
      aliveCount++;
      if (this.state != 1) {
        nonRockCount++;
      }
    }
  }


  final void updatePosition() {
    // At or past the last point, the actor snaps to the final x,y pair of the path.
    if (pathIndex >= GameWorld.pathLength - 1) {
      px = GameWorld.path[GameWorld.path.length - 2];
      py = GameWorld.path[GameWorld.path.length - 1];
      return;
    }
    // Each path segment is split into GameWorld.SPACING (14) steps scaled to 0..1024; pathIndex 20
    // gives segment 1 (pair index 2) and step (6 << 10) / 14 = 438.
    int step = (pathIndex % GameWorld.SPACING << 10) / GameWorld.SPACING;
    // Index of the segment's starting x; its end point is the next pair, at +2 and +3.
    int pairIndex = pathIndex / GameWorld.SPACING << 1;
    px = GameWorld.interpolate(GameWorld.path[pairIndex],
        GameWorld.path[pairIndex + 2], 0L, 1024L, step);
    py = GameWorld.interpolate(GameWorld.path[pairIndex + 1],
        GameWorld.path[pairIndex + 3], 0L, 1024L, step);
  }


  static final void drawFrame(Graphics g, int x, int y, int frame) {
    // -3 and -2 pick bomb animations driven by the clock, -1 picks a still bomb frame, and any
    // other value indexes MainCanvas.frames, drawn centred.
    switch (frame) {
      case -3: {
        MainCanvas.bombSprites.drawAnimationTransformed(g, 2, MainCanvas.now, x, y, (byte) 0, true);
        break;
      }
      case -2: {
        MainCanvas.bombSprites.drawAnimationTransformed(g, 1, MainCanvas.now, x, y, (byte) 0, true);
        break;
      }
      case -1: {
        MainCanvas.bombSprites.drawFrame(g, 0, x, y, (byte) 0);
        break;
      }
      default: {
        g.drawImage(MainCanvas.frames[frame], x, y, Graphics.VCENTER | Graphics.HCENTER);
        break;
      }
    }
  }


  final void draw(Graphics g, boolean updatePos) {
    byte frame = 0;
    if (state != 1 && updatePos) {
      updatePosition();
    }
    long elapsed = MainCanvas.now - spawnTime;
    switch (state) {
      case 5: {
        frame = 6;
        // col 2 gives variant 2, while a negative col, or one at frameCount - 1 or above, falls
        // back to variant 6.
        if (col >= 0 && col < MainCanvas.frameCount - 1) {
          frame = (byte) col;
        }
        MainCanvas.explosionSprites.variant = frame;
        MainCanvas.explosionSprites.drawAnimationTransformed(g, 0, elapsed, px, py, (byte) 0, false);
        break;
      }
      default: {
        drawFrame(g, px, py, col);
        if (imageIndex != -1) {
          MainCanvas.bubbleSprites.drawAnimationTransformed(g, imageIndex, MainCanvas.now, px, py, (byte) 0, true);
        }
        break;
      }
    }
  }


  final void unlink() {
    // Returning here for an actor already removed keeps aliveCount from being decremented twice.
    if (state == 6) {
      return;
    }
    if (prevActor != null && prevActor.state != 6) {
      prevActor.nextActor = nextActor;
    }
    if (nextActor != null && nextActor.state != 6) {
      nextActor.prevActor = prevActor;
    }
    // current moves to the previous live neighbour, else to the next one, else to null.
    if (GameWorld.current == this) {
      if (prevActor != null && prevActor.state != 6) {
        GameWorld.current = prevActor;
      } else if (nextActor != null && nextActor.state != 6) {
        GameWorld.current = nextActor;
      } else {
        GameWorld.current = null;
      }
    }
    aliveCount--;
    prevActor = null;
    nextActor = null;
    state = 6;
  }


  final void setNextState(int nextState) {
    this.nextState = nextState;
  }


  final void advanceState() {
    // Nothing to do when no change is requested and the wake time is still ahead.
    if (state == nextState && wakeTime > MainCanvas.now) {
      return;
    }
    switch (state) {
      case 5: {
        if (wakeTime <= MainCanvas.now) {
          nextState = 6;
          unlink();
        }
        break;
      }
    }
    // An exploding actor stays in state 5 until its wake time removes it.
    if (state == 5 && nextState != 6) {
      return;
    }
    // A removal leaves the state to unlink, which passes over actors already in state 6.
    if (nextState != 6) {
      state = nextState;
    }
    switch (nextState) {
      case 5: {
        // The explosion lasts ten times its first frame time.
        wakeTime = MainCanvas.now + MainCanvas.explosionSprites.frameTimes[0] * 10;
        spawnTime = MainCanvas.now;
        break;
      }
      case 6: {
        unlink();
        break;
      }
    }
  }
}

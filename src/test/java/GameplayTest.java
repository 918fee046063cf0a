/*
 * Plays the game through the running MIDlet the way a player would, with keys sent through
 * EmulatorHarness. The tests run in name order on one game, each starting where the one before
 * stopped: new game, aiming and bursts, items and coins, level goals, pause, restart with
 * Continue, then losing every life. The game loop keeps running between calls, so the tests wait
 * on screen modes, menus and dialogs instead of calling update. Helpers find a rolling bubble,
 * clear random items, fire at a bubble and win a level through a given goal.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game as Mid runs it, one step after the other in one run of the MIDlet, keys pressed as the emulator sends them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {

	static final int FIRE = EmulatorHarness.FIRE;

	@BeforeClass
	public static void startGame() {
		EmulatorHarness.startToMainMenu();
	}

	static GameWorld world() {
		// The world is read from MainCanvas's gameWorld field by reflection, so it is always the
		// world the running game uses.
		return (GameWorld) EmulatorHarness.get(MainCanvas.class, "gameWorld");
	}

	static void waitForScreen(int mode) {
		// State 2 with the given screen mode; the harness polls until it holds or gives up with
		// this description.
		EmulatorHarness.waitFor("screen mode " + mode, () -> MainCanvas.state == 2 && MainCanvas.screenMode == mode);
	}

	/** A bubble some way behind the front of the chain, rolling, as is the one behind it. */
	static Actor bubbleInPlay() {
		Actor a = GameWorld.current;
		// Walks back from the front at least five bubbles, then on until a bubble and the one
		// behind it are both in state 0; at the first bubble it stops anyway.
		for (int i = 0; a.prevActor != null && (i < 5 || a.state != 0 || a.prevActor.state != 0); i++) {
			a = a.prevActor;
		}
		return a;
	}

	/** Takes the items that the chain drew at random off its bubbles, so that only the test's own go off. */
	static void clearItems() {
		for (Actor a = GameWorld.firstActor; a != null; a = a.nextActor) {
			// An imageIndex of -1 marks a bubble with no item.
			a.imageIndex = -1;
		}
	}

	/** Aims at a bubble of the chain and fires what the cursor carries. */
	static void fireAt(Actor a, int colour) {
		GameWorld w = world();
		// A fire is ignored while a shot is still flying, so each shot waits for the last one to
		// land.
		EmulatorHarness.waitFor("the shot to land", () -> EmulatorHarness.get(w, "shot") == null);
		w.cursorCharacter = colour;
		w.aimX = a.px;
		w.aimY = a.py;
		// The aim is set to the bubble's screen position and the cursor colour set directly before
		// FIRE is pressed.
		EmulatorHarness.press(FIRE);
	}

	/** Wins the level in play through its goal and leaves its result. */
	static void winAndGoOn(Runnable goal) {
		waitForScreen(2);
		goal.run();
		waitForScreen(6);
		// FIRE only leaves the result once the curtain has opened.
		EmulatorHarness.waitFor("the curtain to open", () -> !GameWorld.curtainVisible);
		EmulatorHarness.press(FIRE);
	}

	@Test
	public void a_newGameRollsTheChainTowardThePlayer() {
		// FIRE on the main menu starts a new game.
		EmulatorHarness.press(FIRE);
		waitForScreen(1);
		assertEquals(0, GameWorld.level);
		assertEquals(0, GameWorld.score);
		assertEquals(GameWorld.START_LIVES, GameWorld.lives);
		assertEquals(0, GameWorld.gameMode);
		assertTrue(GameWorld.targetCount > 0);
		waitForScreen(2);
		// By the time play starts, the chain has rolled at least a quarter of the way along the
		// path.
		assertTrue(GameWorld.pathProgress >= GameWorld.pathLength / 4);
		int progress = GameWorld.pathProgress;
		EmulatorHarness.waitFor("the chain to roll on", () -> GameWorld.pathProgress > progress);
	}

	@Test
	public void b_theCursorAimsAndFiredColoursBurstInThrees() {
		GameWorld w = world();
		// A goal this high keeps the level from ending during the next tests.
		GameWorld.targetCount = 1000;
		clearItems();
		int x = w.aimX;
		int y = w.aimY;
		// RIGHT moves the aim right and '2' moves it up, so x rises and y falls.
		EmulatorHarness.press(EmulatorHarness.RIGHT, '2');
		assertTrue(w.aimX > x);
		assertTrue(w.aimY < y);
		Actor a = bubbleInPlay();
		int next = w.characterId;
		fireAt(a, a.col);
		// After a fire, the cursor carries the colour that was next.
		assertEquals(next, w.cursorCharacter);
		// If the first shot did not make a run, a second one of the same colour does.
		if (a.state == 0) {
			fireAt(a, a.col);
		}
		EmulatorHarness.waitFor("a burst", () -> GameWorld.score > 0);
		assertTrue(a.state == 5 || a.state == 6);
		assertTrue(w.popupY[0] > 0);
		// The popup shows the points of this first burst, which are all of the score so far.
		assertEquals("+" + GameWorld.score, w.popupText[0].toString());
	}

	@Test
	public void c_bombsItemsAndCoins() {
		GameWorld w = world();
		clearItems();
		Actor a = bubbleInPlay();
		a.imageIndex = GameWorld.TORNADO;
		a.prevActor.imageIndex = GameWorld.COIN;
		int score = GameWorld.score;
		// A bomb of kind -3 bursts the tornado bubble and the coin bubble behind it.
		fireAt(a, -3);
		EmulatorHarness.waitFor("the bomb", () -> GameWorld.tornadoUntil > MainCanvas.now);
		assertTrue(GameWorld.score > score);
		int front = GameWorld.pathProgress;
		// The tornado blows the front back along the path.
		EmulatorHarness.waitFor("the chain to be blown back", () -> GameWorld.pathProgress < front);
		// The coin lasts over ten more seconds, so it can still be collected here.
		assertTrue(w.coinTimers[0] > MainCanvas.now + 10000);
		w.aimX = w.coinPositions[0];
		w.aimY = w.coinPositions[1];
		EmulatorHarness.press(FIRE);
		assertEquals("+" + GameWorld.COIN_POINTS, w.bonusText.toString());
		// No quake has run yet, so the next wait sees the quake begin.
		assertTrue(GameWorld.shakeUntil < MainCanvas.now);
		Actor b = bubbleInPlay();
		b.imageIndex = GameWorld.QUAKE;
		fireAt(b, -1);
		EmulatorHarness.waitFor("the quake", () -> GameWorld.shakeUntil > MainCanvas.now);
		Actor c = bubbleInPlay();
		c.imageIndex = GameWorld.LIGHTNING;
		fireAt(c, -1);
		EmulatorHarness.waitFor("the lightning", () -> {
			for (int type : w.particleTypes) {
				if (type == 0) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void d_eachGoalMetLeadsThroughTheResultToTheNextLevelAndAMilestoneAfterLevel10() {
		// Goals are met in the order the levels use them: cleared count in mode 0, an empty chain
		// with nothing to come in mode 2, elapsed time in mode 1, then score in mode 3.
		winAndGoOn(() -> GameWorld.clearedCount = GameWorld.targetCount);
		waitForScreen(1);
		assertEquals(1, GameWorld.level);
		assertEquals(2, GameWorld.gameMode);
		winAndGoOn(() -> {
			GameWorld.targetCount = 0;
			GameWorld.clear();
		});
		waitForScreen(1);
		assertEquals(1, GameWorld.gameMode);
		winAndGoOn(() -> GameWorld.timeStart = MainCanvas.now - GameWorld.timeLimit);
		waitForScreen(1);
		assertEquals(3, GameWorld.gameMode);
		winAndGoOn(() -> GameWorld.score = GameWorld.targetScore);
		// The result of the fourth level shows string 54 formatted with level 4.
		assertEquals(MainCanvas.formatString(54, 4, ""), MainCanvas.subtitle);
		// Setting the level to 9 while the result shows makes leaving it go to milestone screen 7
		// and then level 10.
		GameWorld.level = 9;
		waitForScreen(7);
		EmulatorHarness.press(FIRE);
		waitForScreen(1);
		assertEquals(10, GameWorld.level);
	}

	@Test
	public void e_pauseStopsTheTimeAndOffersResumeSoundAndTheMainMenu() {
		waitForScreen(2);
		// SOFT_LEFT opens the pause menu 7.
		EmulatorHarness.press(EmulatorHarness.SOFT_LEFT);
		EmulatorHarness.waitForMenu(7);
		// Time left in the level is taken while paused and compared after a second's sleep and
		// resume, within 200 ms.
		long left = GameWorld.timeLimit - (MainCanvas.now - GameWorld.timeStart);
		EmulatorHarness.sleep(1000);
		EmulatorHarness.press(FIRE);
		waitForScreen(2);
		assertEquals(left, GameWorld.timeLimit - (MainCanvas.now - GameWorld.timeStart), 200);
		// hideNotify also pauses, as when the game is hidden.
		Mid.canvas.hideNotify();
		EmulatorHarness.waitForMenu(7);
		// The second row of menu 7 opens menu 8; FIRE there returns to menu 7 with sound still on.
		EmulatorHarness.press(EmulatorHarness.DOWN, FIRE);
		EmulatorHarness.waitForMenu(8);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForMenu(7);
		assertTrue(Mid.soundOn);
		// The third row of menu 7 leaves for main menu 0.
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, FIRE);
		EmulatorHarness.waitForMenu(0);
	}

	@Test
	public void f_aRestartOffersToContinueTheSavedGameOrAsksBeforeANewOne() {
		int score = GameWorld.score;
		// Stopping the loop lets restart() start the MIDlet afresh.
		MainCanvas.running = false;
		EmulatorHarness.restart();
		EmulatorHarness.waitForMenu(4);
		// At start menu 4 shows; its second row goes on to main menu 0.
		EmulatorHarness.press(EmulatorHarness.DOWN, FIRE);
		EmulatorHarness.waitForMenu(0);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForMenu(1);
		// The first row of menu 1 continues the game saved at level 10 with its score.
		EmulatorHarness.press(FIRE);
		waitForScreen(1);
		assertEquals(10, GameWorld.level);
		assertEquals(score, GameWorld.score);
		waitForScreen(2);
		// SOFT_RIGHT opens the same menu 7 as SOFT_LEFT.
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitForMenu(7);
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, FIRE);
		EmulatorHarness.waitForMenu(0);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForMenu(1);
		// The second row of menu 1 asks with string 19 before a new game replaces the saved one,
		// and FIRE accepts.
		EmulatorHarness.press(EmulatorHarness.DOWN, FIRE);
		assertEquals(MainCanvas.strings[19], EmulatorHarness.dialogText(EmulatorHarness.waitForDialog(1)));
		EmulatorHarness.press(FIRE);
		waitForScreen(1);
		assertEquals(0, GameWorld.level);
		assertEquals(0, GameWorld.score);
	}

	@Test
	public void g_theChainReachingThePlayerCostsALifeAndTheLastOneEndsTheGame() {
		waitForScreen(2);
		// Setting the front to the end of the path makes the running game count the chain as
		// reaching the player.
		GameWorld.current.pathIndex = GameWorld.pathLength;
		waitForScreen(4);
		assertEquals(GameWorld.START_LIVES - 1, GameWorld.lives);
		waitForScreen(2);
		GameWorld.lives = 1;
		GameWorld.score = 120;
		GameWorld.current.pathIndex = GameWorld.pathLength;
		// Losing the last life ends on screen mode 3 and then main menu 0 with skipNext set and
		// the score kept.
		waitForScreen(3);
		EmulatorHarness.waitForMenu(0);
		assertTrue(MainCanvas.skipNext);
		assertEquals(120, GameWorld.score);
		// After the game ends, loading finds no saved game and gives level -1.
		GameWorld.loadSavedGame();
		assertEquals("no game to go on with", -1, GameWorld.level);
	}
}

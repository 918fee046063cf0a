/*
 * Checks the game's rules by calling GameWorld and Actor directly and moving the clock
 * MainCanvas.now by hand. The class setup starts the MIDlet once, parks it on a dialog so its loop
 * leaves the world alone, and loads the explosion sheet. Before each test, newGame puts level 0
 * into play on an empty path. Tests then lay bubbles with chain(), call world methods such as
 * burstRuns, fire, flyShot, bomb, explode, update, levelWon and leaveScreen, and read the results
 * from shared statics. Most state lives in statics of GameWorld, MainCanvas and Actor, so it
 * carries over between tests unless newGame or a test resets it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the game, on a GameWorld of its own: the MIDlet runs (for the record stores and
 * images) but waits in its first-start dialog, so that MainCanvas.now moves only when a test
 * moves it.
 */
public class GameRulesTest {

	/**
	 * Path distance between two touching bubbles: chain() places bubble i at from + i * S, so
	 * chain(S, ...) fills steps S, 2S, 3S and on, each touching the next.
	 */
	static final int S = GameWorld.SPACING;

	GameWorld world;

	@BeforeClass
	public static void startMidlet() {
		EmulatorHarness.start();
		// Waiting on a dialog keeps the game loop from updating the world, so only the tests' own
		// calls change it.
		EmulatorHarness.waitForDialog(1);
		// Explosion code reads this static sheet, so it is set once here from the bundled resource
		// before any test bursts or bombs a bubble.
		MainCanvas.explosionSprites = new SpriteSheet(MainCanvas.loadBytes("explosions.aej"), 0, false);
	}

	/** Level 1 of a new game, in play, with an empty path. */
	@Before
	public void newGame() {
		// A fixed starting clock for every test, so timers such as now + 12000 come out the same
		// on each run.
		MainCanvas.now = 100000;
		GameWorld.resetGame();
		// With starting set and initialized cleared, the update below runs the level start again
		// on the fresh world.
		GameWorld.starting = true;
		GameWorld.initialized = false;
		world = new GameWorld();
		world.update();
		world.startPlay();
		// Runs after startPlay so the path is empty whatever the level start laid on it, leaving
		// only the bubbles each test places.
		GameWorld.clear();
	}

	/** Lays touching bubbles of the given colours from path step {@code from} on, the first nearest the start. */
	static Actor[] chain(int from, int... colours) {
		Actor[] a = new Actor[colours.length];
		for (int i = 0; i < a.length; i++) {
			// Colour i goes to path step from + i * S; chain(S, 0, 1) puts colour 0 at S and
			// colour 1 at 2S.
			a[i] = new Actor(0, colours[i], from + i * S, 0, 0, -1);
			// The first bubble is linked after GameWorld.current and each later one after the one
			// before, so the array keeps chain order.
			GameWorld.linkAfter(a[i], i == 0 ? GameWorld.current : a[i - 1]);
		}
		return a;
	}

	void later(int ms) {
		MainCanvas.now += ms;
		// Moving the clock alone does nothing; advancing the actors lets timed states run out,
		// such as a burst finishing and its bubbles leaving the chain.
		GameWorld.advanceActors();
	}

	@Test
	public void threeOrMoreTouchingBubblesOfOneColourBurstAndScoreByCombo() {
		// Colours 0,1,1,1,2,2,0,2 at S to 8S hold one run of three, a[1] to a[3]; the two 2s and
		// the lone 0s are too short.
		Actor[] a = chain(S, 0, 1, 1, 1, 2, 2, 0, 2);
		assertEquals(3, world.burstRuns());
		// Three bubbles in the first combo score 30, ten each, which the popup shows as "+30".
		assertEquals(30, GameWorld.score);
		assertEquals("+30", world.popupText[0].toString());
		assertTrue(world.popupY[0] > 0);
		assertEquals(0, a[0].state);
		assertEquals(5, a[1].state);
		assertEquals(0, a[4].state);
		// After 500 ms the three bursting bubbles have left, so a[0] links straight to a[4]; a[4]
		// stays at 5S, leaving a gap behind it.
		later(500);
		assertSame(a[4], a[0].nextActor);
		assertEquals("bursts end; the front of the chain waits", 5 * S, a[4].pathIndex);
		// Pushing by 3S closes that gap while a[4] keeps its place, but the colours 0,2,2,0,2 that
		// now touch make no run.
		GameWorld.pushChain(3 * S);
		assertEquals(0, world.burstRuns());
		assertEquals(5 * S, a[4].pathIndex);
		GameWorld.clear();
		Actor[] b = chain(S, 1, 1);
		// A colour-1 bubble at 4S, with nothing at 3S, so it does not touch the pair at S and 2S.
		Actor apart = chain(4 * S, 1)[0];
		assertEquals("not touching: no run", 0, world.burstRuns());
		// Pushing by S closes the gap so the three colour-1 bubbles touch; as the second combo
		// they score 3 × 10 × 2 = 60, giving 30 + 60 = 90 in all.
		GameWorld.pushChain(S);
		assertEquals("the gap closed: the combo doubles the points", 3, world.burstRuns());
		assertEquals(30 + 60, GameWorld.score);
		// The bonus text is string 59 formatted with the combo count 2.
		assertEquals(MainCanvas.formatString(59, 2, ""), world.bonusText.toString());
		assertEquals(5, b[0].state);
		assertEquals(5, apart.state);
		GameWorld.clear();
		Actor[] c = chain(S, 0, 1);
		// State 6, once advanced to, unlinks the bubble, so its neighbour loses its prevActor link
		// and one live actor is left.
		c[0].setNextState(6);
		c[0].advanceState();
		assertNull("a bubble set to removed leaves the chain", c[1].prevActor);
		assertEquals(1, Actor.aliveCount);
	}

	@Test
	public void aFiredColourGoesBesideTheBubbleAimedAtAndTheCursorTakesTheNext() {
		Actor[] a = chain(S, 0, 2, 1, 0);
		// cursorCharacter is the colour fired now and characterId the one that takes its place
		// after the shot.
		world.cursorCharacter = 1;
		world.characterId = 3;
		// pointAt works out the screen point of a path step into private statics, read here by
		// reflection; aiming 10 steps past a[2] puts the shot just after a[2].
		GameWorld.pointAt(a[2].pathIndex + 10);
		world.aimX = (Integer) EmulatorHarness.get(GameWorld.class, "pointX");
		world.aimY = (Integer) EmulatorHarness.get(GameWorld.class, "pointY");
		world.fire();
		assertEquals(3, world.cursorCharacter);
		Actor shot = a[2].nextActor;
		assertEquals(1, shot.state);
		assertEquals(1, shot.col);
		assertSame(a[3], shot.nextActor);
		// The new bubble takes the step after a[2], so a[3] moves on to two spacings beyond a[2].
		assertEquals(a[2].pathIndex + 2 * S, a[3].pathIndex);
		world.fire();
		// A second fire while the shot is still flying adds nothing to the chain.
		assertSame("no second shot while one flies", a[3], shot.nextActor);
		// A full SHOT_TIME later the shot lands in flyShot and goes from state 1 to 0; colours
		// 0,2,1,1,0 then touch, with only two 1s in a row.
		MainCanvas.now += GameWorld.SHOT_TIME;
		world.flyShot();
		assertEquals(0, shot.state);
		assertEquals(0, world.burstRuns());
		world.cursorCharacter = 1;
		// Aiming 10 steps before a[2] puts this shot ahead of a[2], so a[1] ends up two links
		// behind it.
		GameWorld.pointAt(a[2].pathIndex - 10);
		world.aimX = (Integer) EmulatorHarness.get(GameWorld.class, "pointX");
		world.aimY = (Integer) EmulatorHarness.get(GameWorld.class, "pointY");
		world.fire();
		assertSame(a[1], a[2].prevActor.prevActor);
		MainCanvas.now += GameWorld.SHOT_TIME;
		world.flyShot();
		// Landing makes new shot, a[2] and the first shot a colour-1 run of three, which bursts,
		// while a[1] of colour 2 stays.
		assertEquals(3, world.burstRuns());
		assertEquals(5, a[2].state);
		assertEquals(0, a[1].state);
		world.cursorCharacter = 1;
		world.aimX = 230;
		world.aimY = 300;
		// No bubble lies at this point, so the fire is dropped and the cursor keeps its colour.
		world.fire();
		assertEquals("nothing aimed at: nothing fired", 1, world.cursorCharacter);
	}

	@Test
	public void bombsBurstAroundThemAndItemsSetOffTheirEffects() {
		// The colour -2 at a[3] is a bomb; QUAKE, TORNADO and COIN are set on a[1], a[2] and a[5]
		// to check that items inside the blast go off.
		Actor[] a = chain(S, 0, 1, 2, -2, 0, 1, 2, 0, 1);
		a[1].imageIndex = GameWorld.QUAKE;
		a[2].imageIndex = GameWorld.TORNADO;
		a[5].imageIndex = GameWorld.COIN;
		world.bomb(a[3]);
		assertEquals(5, a[3].state);
		// A bomb of kind -2 reaches two bubbles each way, a[1] to a[5], so a[6] three steps on
		// stays in the chain.
		assertEquals("a bomb of kind -2 reaches two bubbles either way", 5, a[5].state);
		assertEquals(0, a[6].state);
		assertEquals(40, GameWorld.score);
		assertTrue(GameWorld.shakeUntil > MainCanvas.now);
		assertTrue(GameWorld.tornadoUntil > MainCanvas.now);
		// The coin from a[5] stays collectable for 12000 ms from now.
		assertEquals(MainCanvas.now + 12000, world.coinTimers[0]);
		assertEquals(1, world.particleTypes[0]);
		a[7].imageIndex = GameWorld.LIGHTNING;
		// Lightning on a[7] sets particle type 0 and also bursts a[8] and a[0].
		world.explode(a[7]);
		assertEquals(0, world.particleTypes[1]);
		assertEquals("lightning strikes the row", 5, a[8].state);
		assertEquals(5, a[0].state);
		// A point 5 right and 5 up from the coin's stored position still counts as a hit on it.
		world.aimX = world.coinPositions[0] + 5;
		world.aimY = world.coinPositions[1] - 5;
		int score = GameWorld.score;
		world.fire();
		// Firing at a live coin collects it: COIN_POINTS are added, its timer is set into the
		// past, and the bonus text shows "+100".
		assertEquals(score + GameWorld.COIN_POINTS, GameWorld.score);
		assertTrue(world.coinTimers[0] < MainCanvas.now);
		assertEquals("+100", world.bonusText.toString());
	}

	@Test
	public void theTornadoBlowsTheChainBackTheQuakeHoldsItElseItRolls() {
		Actor[] a = chain(10 * S, 0, 1);
		GameWorld.tornadoUntil = MainCanvas.now + 1000;
		MainCanvas.now += 30;
		// One 30 ms update during the tornado moves the front back by 5 steps, from 10S to 10S -
		// 5.
		world.update();
		assertEquals(10 * S - 5, a[0].pathIndex);
		GameWorld.tornadoUntil = 0;
		GameWorld.shakeUntil = MainCanvas.now + 1000;
		// Twenty 30 ms updates add up to 600 ms, well inside the 1000 ms quake, and the chain does
		// not move at all.
		for (int i = 0; i < 20; i++) {
			MainCanvas.now += 30;
			world.update();
		}
		assertEquals(10 * S - 5, a[0].pathIndex);
		GameWorld.shakeUntil = 0;
		// Forty more updates with no effect running let the chain roll on past 10S, the second
		// bubble staying one spacing behind.
		for (int i = 0; i < 40; i++) {
			MainCanvas.now += 30;
			world.update();
		}
		assertTrue(a[0].pathIndex > 10 * S);
		assertEquals(a[0].pathIndex + S, a[1].pathIndex);
	}

	@Test
	public void newBubblesNeverMakeThreeOfAColourAndAChainLevelBringsItsCountOnly() {
		for (int i = 0; i < 300; i++) {
			// Each push makes one spacing of room at the start, so every spawn adds a bubble;
			// after 300 spawns none of them forms a run.
			GameWorld.pushChain(S);
			world.spawn();
		}
		assertEquals(300, Actor.nonRockCount);
		assertEquals(0, world.burstRuns());
		GameWorld.clear();
		GameWorld.gameMode = 2;
		// In mode 2 the level brings only targetCount bubbles, so 20 spawn calls still leave 5
		// alive.
		GameWorld.targetCount = 5;
		for (int i = 0; i < 20; i++) {
			GameWorld.pushChain(S);
			world.spawn();
		}
		assertEquals(5, Actor.aliveCount);
	}

	@Test
	public void eachGoalEndsTheLevelWhenMet() {
		// Mode 0 is won when clearedCount reaches targetCount, 5 of 5 here.
		GameWorld.gameMode = 0;
		GameWorld.targetCount = 5;
		GameWorld.clearedCount = 4;
		assertFalse(world.levelWon());
		GameWorld.clearedCount = 5;
		assertTrue(world.levelWon());
		GameWorld.gameMode = 1;
		// Mode 1 is won once timeLimit has passed since timeStart: 10 << 10 = 10240 ms, false 30
		// ms short of that and true when it is reached.
		GameWorld.timeLimit = 10 << 10;
		GameWorld.timeStart = MainCanvas.now - GameWorld.timeLimit + 30;
		assertFalse(world.levelWon());
		GameWorld.timeStart -= 30;
		assertTrue(world.levelWon());
		GameWorld.gameMode = 3;
		// Mode 3 is won when the score reaches targetScore; 499 of 500 is not enough.
		GameWorld.targetScore = 500;
		GameWorld.score = 499;
		assertFalse(world.levelWon());
		GameWorld.score = 500;
		assertTrue(world.levelWon());
		GameWorld.gameMode = 2;
		// In mode 2 the level is not won while bubbles are still to come or still bursting; once
		// later(500) lets both bursts end, it is.
		GameWorld.targetCount = 2;
		Actor[] a = chain(S, 1);
		assertFalse("more bubbles to come", world.levelWon());
		Actor[] b = chain(3 * S, 2);
		assertFalse(world.levelWon());
		world.explode(a[0]);
		world.explode(b[0]);
		assertFalse("still bursting", world.levelWon());
		later(500);
		assertTrue(world.levelWon());
	}

	@Test
	public void aWonLevelShowsItsResultThenTheNextLevelOrAMilestoneOrTheWin() {
		chain(S, 0, 1, 2);
		GameWorld.gameMode = 3;
		GameWorld.targetScore = 250;
		GameWorld.score = 250;
		MainCanvas.now += 30;
		// With the score goal met, the next update bursts the chain, starting with the first
		// bubble.
		world.update();
		assertEquals(5, GameWorld.firstActor.state);
		// 1530 ms on, the result screen (mode 6) shows level string 54 for level 1, title string
		// 58, frame 13 and the score 250 as the final count, behind the curtain.
		MainCanvas.now += 1530;
		world.update();
		assertEquals(6, MainCanvas.screenMode);
		assertEquals(MainCanvas.formatString(54, 1, ""), MainCanvas.subtitle);
		assertEquals(MainCanvas.strings[58], MainCanvas.titleText);
		assertEquals(13, MainCanvas.resultFrame);
		assertEquals(250, world.finalCount);
		assertTrue(GameWorld.curtainVisible);
		// Leaving the result and updating once starts level 1 on screen mode 1.
		world.leaveScreen();
		world.update();
		assertEquals(1, GameWorld.level);
		assertEquals(1, MainCanvas.screenMode);
		// After level index 9, the tenth level, leaving the result shows the milestone screen 7
		// first; leaving that starts level 10.
		GameWorld.level = 9;
		MainCanvas.screenMode = 6;
		world.leaveScreen();
		assertEquals("the milestone after level 10", 7, MainCanvas.screenMode);
		world.leaveScreen();
		world.update();
		assertEquals(10, GameWorld.level);
		// Level index 29 also goes through the milestone, and leaving that wins the game on screen
		// mode 5.
		GameWorld.level = 29;
		MainCanvas.screenMode = 6;
		world.leaveScreen();
		assertEquals(7, MainCanvas.screenMode);
		world.leaveScreen();
		assertEquals("the game is won after the last level", 5, MainCanvas.screenMode);
		MainCanvas.unloadCharWinAssets();
	}

	@Test
	public void theChainReachingThePlayerCostsALifeAndTheLastEndsTheGame() {
		chain(S, 0, 1);
		// Putting the front one step short of the end makes the next update count the chain as
		// reaching the player.
		GameWorld.current.pathIndex = GameWorld.pathLength - 1;
		world.update();
		assertEquals(2, GameWorld.lives);
		assertEquals(4, MainCanvas.screenMode);
		assertEquals(5, MainCanvas.phase);
		// 2530 ms on, two updates move from screen 4 back to screen mode 1, restarting level 0
		// with an empty chain.
		MainCanvas.now += 2530;
		world.update();
		world.update();
		assertEquals("the level starts again", 1, MainCanvas.screenMode);
		assertEquals(0, GameWorld.level);
		assertNull(GameWorld.firstActor);
		// With one life left, reaching the player brings lives to 0 and screen mode 3.
		GameWorld.lives = 1;
		world.startPlay();
		chain(S, 0, 1);
		GameWorld.current.pathIndex = GameWorld.pathLength - 1;
		world.update();
		assertEquals(0, GameWorld.lives);
		assertEquals(3, MainCanvas.screenMode);
		// Updates run until pathProgress reaches pathLength, at most 1000 times, so a stuck chain
		// still ends the loop.
		for (int i = 0; i < 1000 && GameWorld.pathProgress < GameWorld.pathLength; i++) {
			MainCanvas.now += 30;
			world.update();
		}
		assertNull("the chain has run into the player", GameWorld.firstActor);
		// The explosion points begin at step 0 and the last one lies within two spacings of the
		// end of the path.
		int[] points = world.explosionPoints;
		assertEquals(0, points[0]);
		assertTrue(points[points.length - 1] < GameWorld.pathLength);
		assertTrue(points[points.length - 1] + 2 * S >= GameWorld.pathLength);
	}

	@Test
	public void aLevelStartSavesTheGameWhichLoadsToGoOnWith() {
		GameWorld.score = 1234;
		GameWorld.lives = 2;
		GameWorld.starting = true;
		GameWorld.initialized = false;
		// An update with starting set and initialized cleared runs a level start, which saves the
		// game; resetGame then clears the statics so the load has to restore them.
		world.update();
		GameWorld.resetGame();
		GameWorld.loadSavedGame();
		assertEquals(1, GameWorld.level);
		assertEquals(1234, GameWorld.score);
		assertEquals(2, GameWorld.lives);
		GameWorld.initialized = false;
		// Going one level back before the start shows that Continue plays the saved level 1 and
		// does not step past it.
		--GameWorld.level;
		GameWorld.starting = true;
		world = new GameWorld();
		world.update();
		assertEquals("Continue plays the saved level", 1, GameWorld.level);
		// Saving with level -1 stores that level with the current score, and loading gives both
		// back.
		GameWorld.saveGame(-1);
		GameWorld.loadSavedGame();
		assertEquals(-1, GameWorld.level);
		assertEquals(1234, GameWorld.score);
	}
}

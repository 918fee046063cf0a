/*
 * Uses the online high scores through the running game against a local ScoreServer on the port
 * given in Mid.jad. The tests run in name order and share that server and the game's sign-in
 * state: register, timed table, a sent score, the challenge list, a server that is down, and a
 * restart that keeps the account. Helpers pick menu rows by command, register accounts through
 * NetTask without dialogs, and close the server message shown before results. Dialog texts are
 * checked against MainCanvas.highscoreStrings, kept in hs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online high scores, one use after the other in one run, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {

	static final int FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT;

	static ScoreServer server;

	static String[] hs;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		startServer();
		EmulatorHarness.startToMainMenu();
		hs = MainCanvas.highscoreStrings;
	}

	/** A new, empty stand-in on the port of Score-Server-URL in Mid.jad. */
	static void startServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("Mid.jad"))) {
			if (line.startsWith("Score-Server-URL:")) {
				// substring(17) drops the 17 characters of "Score-Server-URL:" to leave the URL;
				// the server serves game "bubbles" with a period of 7 × 24 × 3600000 ms, one week.
				server = new ScoreServer(new URL(line.substring(17).trim()).getPort(), "bubbles", 7 * 24 * 3600000L);
			}
		}
		server.start();
	}

	/** Selects the given command in the menu shown. */
	static void choose(int command) {
		// Menus hold command numbers, so the test finds the row by its command and not by a fixed
		// position.
		short[] menu = (short[]) EmulatorHarness.get(MainCanvas.class, "currentMenu");
		int row = 0;
		while (menu[row] != command) {
			row++;
		}
		EmulatorHarness.chooseRow(row);
	}

	/** Registers a player through NetTask as the game does; the game is left signed in as that player. */
	static void register(String account, String pin, String nickname) throws IOException {
		Mid.nickname = account;
		Mid.password = pin;
		// Runs the two NetTask requests on the test thread, the second carrying the nickname;
		// status 0 means the server accepted it.
		new NetTask(3, new ByteArrayOutputStream()).run();
		NetTask task = new NetTask(2, new ByteArrayOutputStream());
		task.request.write(nickname.getBytes());
		task.run();
		assertEquals(0, task.status);
		// Mid.nickname is set to the accepted nickname, as the game keeps it once signed in.
		Mid.nickname = nickname;
	}

	/** Waits for the server message and closes it. */
	static void message() {
		// Each server exchange first shows a dialog whose text begins "Challenge ", closed here
		// with FIRE.
		assertTrue(EmulatorHarness.dialogText(EmulatorHarness.waitForDialog(0)).startsWith("Challenge "));
		EmulatorHarness.press(FIRE);
	}

	static HighScore ownRow() {
		// playerRank counts from 1; a rank past the table's end is clamped so the last row is
		// read.
		return MainCanvas.highScores[Math.min(MainCanvas.playerRank, MainCanvas.highScores.length) - 1];
	}

	@Test
	public void a_firstUseRegistersShowsMessagesAndRanking() throws IOException {
		// Registers TIM for another account first, so the name asked for below is already taken.
		register("RIVAL", "1", "TIM");
		// Signing out makes the game go through its whole registration dialog.
		Mid.nickname = Mid.password = Mid.sessionKey = "";
		choose(12);
		EmulatorHarness.waitForMenu(6);
		for (int attempt = 0; attempt < 2; attempt++) {
			choose(24);
			EmulatorHarness.waitForDialog(1, hs[2]);
			EmulatorHarness.press(FIRE);
			EmulatorHarness.waitForDialog(1, hs[20]);
			EmulatorHarness.press(FIRE);
			// The first pass backs out of the account prompt, which cancels to menu 6; the second
			// goes on.
			EmulatorHarness.waitForDialog(3, hs[24]);
			if (attempt == 0) {
				// an empty name cancels
				EmulatorHarness.press(BACK);
				EmulatorHarness.waitForMenu(6);
			}
		}
		EmulatorHarness.type("BOX");
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(8, hs[25]);
		EmulatorHarness.type("10");
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(3, hs[5]);
		EmulatorHarness.type("TIM");
		EmulatorHarness.press(FIRE);
		// TIM is taken, so the server offers TIM2, which the game takes as the player's nickname.
		EmulatorHarness.waitForDialog(1, hs[11] + " TIM2");
		EmulatorHarness.press(FIRE);
		message();
		EmulatorHarness.waitForDialog(4);
		assertEquals("TIM2", Mid.nickname);
		assertEquals("TIM2", ownRow().name);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
	}

	@Test
	public void b_timedTable() {
		// Command 25 opens the timed table, titled with string 25.
		choose(25);
		message();
		PromptScreen ranking = EmulatorHarness.waitForDialog(4);
		assertEquals(MainCanvas.strings[25], new String((char[]) EmulatorHarness.get(ranking, "title")));
		assertEquals("TIM2", ownRow().name);
		// server.best(2, ...) gives zeros since no score has been sent to table 2 yet.
		assertArrayEquals(new long[] { 0, 0 }, server.best(2, "TIM2"));
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
	}

	@Test
	public void c_gameOverScoreIsSent() {
		GameWorld.score = 4321;
		GameWorld.level = 3;
		// skipNext makes opening the table send the game-over score first; the server then holds
		// 4321 at level 3 in table 1 and skipNext is cleared.
		MainCanvas.skipNext = true;
		choose(24);
		message();
		EmulatorHarness.waitForDialog(4);
		assertEquals(4321, ownRow().score);
		assertArrayEquals(new long[] { 4321, 3 }, server.best(1, "TIM2"));
		assertFalse(MainCanvas.skipNext);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
	}

	@Test
	public void d_challengeListRankingAndClosedOne() throws ReflectiveOperationException {
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(0);
		// Command 66 opens the challenge list: row 0 has id -1 and title string 73, while the rows
		// after it show a period with " - " in it.
		choose(66);
		message();
		EmulatorHarness.waitForDialog(5);
		ListItem[] items = MainCanvas.listItems;
		assertEquals(-1, items[0].id);
		assertEquals(MainCanvas.strings[73], items[0].title);
		assertTrue(items[1].period.indexOf(" - ") > 0);
		assertEquals(MainCanvas.strings[72] + " 1", items[1].details);
		assertTrue(items[2].period.indexOf(" - ") > 0);
		// the current one is open: its ranking
		EmulatorHarness.press(FIRE);
		message();
		EmulatorHarness.waitForDialog(7);
		HighScore own = MainCanvas.onlineScores[0];
		assertEquals("TIM2", own.name);
		assertEquals(4321, own.score);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForDialog(5);
		// the next one is not open yet
		EmulatorHarness.press(EmulatorHarness.DOWN, FIRE);
		message();
		EmulatorHarness.waitForDialog(0, hs[12]);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(5);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(0);
		// a week later challenge 1 has ended: it is the last one and keeps its ranking
		Field start = ScoreServer.class.getDeclaredField("firstStart");
		start.setAccessible(true);
		// Moving the server's first start back one week ends challenge 1, which then opens the
		// list as id 1; UP then FIRE opens its ranking, still holding the score sent earlier.
		start.setLong(server, start.getLong(server) - 7 * 24 * 3600000L);
		choose(66);
		message();
		EmulatorHarness.waitForDialog(5);
		assertEquals(1, MainCanvas.listItems[0].id);
		EmulatorHarness.press(EmulatorHarness.UP, FIRE);
		message();
		EmulatorHarness.waitForDialog(7);
		assertEquals("TIM2", MainCanvas.onlineScores[0].name);
		assertEquals(4321, MainCanvas.onlineScores[0].score);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForDialog(5);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(0);
	}

	@Test
	public void e_serverDownShowsErrorAndGameGoesOn() throws IOException {
		server.stop();
		// With the server stopped, asking for scores shows hs[7] and hs[14] joined, and BACK
		// returns to menu 6 while the game keeps running.
		choose(12);
		EmulatorHarness.waitForMenu(6);
		choose(24);
		EmulatorHarness.waitForDialog(1, hs[7] + ". " + hs[14]);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
		assertTrue(MainCanvas.running);
		server.start();
	}

	@Test
	public void f_accountKeptAfterRestart() {
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(0);
		// Command 16 shows a dialog closed by FIRE before the game is restarted.
		choose(16);
		EmulatorHarness.waitForDialog(1);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.restart();
		EmulatorHarness.waitForMenu(4);
		EmulatorHarness.press(EmulatorHarness.DOWN, FIRE);
		EmulatorHarness.waitForMenu(0);
		choose(12);
		EmulatorHarness.waitForMenu(6);
		choose(24);
		// no connect question: straight to the server message
		message();
		EmulatorHarness.waitForDialog(4);
		assertEquals("TIM2", ownRow().name);
		assertEquals(4321, ownRow().score);
	}
}

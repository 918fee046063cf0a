import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The statuses that MainCanvas.handleFailure handles, as the stand-in sends them; 3 (nickname
 * taken) is in OnlineScoresTest a_, 5 (no ranking) in d_.
 */
public class StatusTest {

	static final int FIRE = EmulatorHarness.FIRE, BACK = EmulatorHarness.SOFT_RIGHT;

	static String[] hs;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		OnlineScoresTest.startServerAndGame();
		hs = MainCanvas.highscoreStrings;
		OnlineScoresTest.choose(12);
		EmulatorHarness.waitForMenu(6);
	}

	@Before
	public void signOut() {
		Mid.nickname = Mid.password = Mid.sessionKey = "";
	}

	/** Highscores, single player, through the registration dialogs with this account and PIN. */
	static void registerInGame(String account, String pin) {
		// The account and PIN are typed into the prompts the game shows while signed out, and FIRE
		// then sends them.
		OnlineScoresTest.choose(24);
		EmulatorHarness.waitForDialog(1, hs[2]);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(1, hs[20]);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(3, hs[24]);
		EmulatorHarness.type(account);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(8, hs[25]);
		EmulatorHarness.type(pin);
		EmulatorHarness.press(FIRE);
	}

	@Test
	public void status1WrongPin() throws IOException {
		// BOX is registered with PIN 10, so signing in with PIN 1 fails with hs[9] and leaves the
		// game signed out.
		OnlineScoresTest.register("BOX", "10", "TIM");
		signOut();
		registerInGame("BOX", "1");
		EmulatorHarness.waitForDialog(0, hs[9]);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForMenu(6);
		assertEquals("", Mid.nickname);
	}

	@Test
	public void status2NicknameNotAllowedAsksAgain() {
		registerInGame("CAT", "1");
		EmulatorHarness.waitForDialog(3, hs[5]);
		// The server turns down "AB" with hs[10] and the game asks for a nickname again; BACK
		// there cancels.
		EmulatorHarness.type("AB");
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(0, hs[10]);
		EmulatorHarness.press(FIRE);
		EmulatorHarness.waitForDialog(3, hs[5]);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
	}

	@Test
	public void status4WelcomeBack() throws IOException {
		OnlineScoresTest.register("DOG", "10", "REX");
		signOut();
		registerInGame("DOG", "10");
		// The right PIN for an existing account is greeted with hs[13] and the nickname, and the
		// game takes over REX.
		EmulatorHarness.waitForDialog(0, hs[13] + " REX");
		EmulatorHarness.press(FIRE);
		assertEquals("REX", Mid.nickname);
		OnlineScoresTest.message();
		EmulatorHarness.waitForDialog(4);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
	}

	@Test
	public void status6ErrorCode() throws IOException {
		OnlineScoresTest.register("EMU", "1", "EMU");
		// Asking as another game makes the server answer with error code 2, shown before hs[7] and
		// hs[14].
		Mid.gameId = "other";
		try {
			OnlineScoresTest.choose(24);
			OnlineScoresTest.message();
			EmulatorHarness.waitForDialog(1, "2: " + hs[7] + ". " + hs[14]);
			EmulatorHarness.press(BACK);
			EmulatorHarness.waitForMenu(6);
		} finally {
			// The game id is set back even when the test fails, so later tests ask for "bubbles".
			Mid.gameId = "bubbles";
		}
	}

	@Test
	public void status13UnknownSessionSignsOut() throws IOException {
		OnlineScoresTest.register("FOX", "1", "FOX");
		// a new stand-in knows no session
		OnlineScoresTest.server.stop();
		// A newly started server has no session for FOX, so the game shows hs[21] and clears the
		// nickname and session key.
		OnlineScoresTest.startServer();
		OnlineScoresTest.choose(24);
		OnlineScoresTest.message();
		EmulatorHarness.waitForDialog(1, hs[21] + ". " + hs[14]);
		EmulatorHarness.press(BACK);
		EmulatorHarness.waitForMenu(6);
		assertEquals("", Mid.nickname);
		assertEquals("", Mid.sessionKey);
	}
}

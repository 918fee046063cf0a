/*
 * JUnit runs these tests by name in one emulator, and each test starts from the state the one
 * before it left. The MIDlet is started once in startGame. a leaves it on the main menu. g and i
 * end it, and h and j start it again through EmulatorHarness.restart, with its record stores kept.
 * The tests drive the game only with key codes, and read its state from statics and, by
 * reflection, from private fields.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The screens outside the game, in one run of the MIDlet that is ended and started again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

	/**
	 * Main-menu rows as chooseRow counts them; EXIT is the last row, which b reaches by moving
	 * down.
	 */
	static final int OPTIONS = 2, MORE_GAMES = 4, HELP = 5, ABOUT = 6, EXIT = 7;

	static final List<String> platformRequests = new ArrayList<String>();

	@BeforeClass
	public static void startGame() {
		// The emulator reports a platformRequest as a message with this prefix; the URL after the
		// first ": " is kept so that g can look for the download URL.
		Message.addListener((level, title, text, error) -> {
			if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
				platformRequests.add(text.substring(text.indexOf(": ") + 2));
			}
		});
		EmulatorHarness.start();
	}

	/**
	 * Waiting for the overlay to go keeps the next key press from landing in the closing dialog.
	 */
	static void closeDialog() {
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitFor("the dialog to close", () -> MainCanvas.overlay == null);
	}

	@Test
	public void a_firstStartConfirmsThenAsksLanguageAndSound() {
		PromptScreen confirmation = EmulatorHarness.waitForDialog(1);
		assertEquals(MainCanvas.highscoreStrings[19], EmulatorHarness.dialogText(confirmation));
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(3);
		// DOWN moves to row 1, German, so the strings are reloaded and the sound question comes in
		// German.
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(4);
		assertEquals(1, Mid.language);
		assertEquals("Ton an?", MainCanvas.strings[4]);
		// Row 1 of the sound menu answers no, which leaves soundOn false.
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(0);
		assertFalse(Mid.soundOn);
	}

	@Test
	public void b_mainMenuMovesScrollsSelectsAndGoesBack() {
		// The digit keys '8' and '2' move the selection too: the test expects row 3 here, then row
		// 2 after '2'.
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.DOWN, '8');
		assertEquals(3, EmulatorHarness.menuSelected());
		EmulatorHarness.press('2');
		assertEquals(2, EmulatorHarness.menuSelected());
		// Five downs from row 2 reach row 7; the list has to scroll to show it, so menuTop must
		// grow past 0.
		for (int i = 0; i < 5; i++) {
			EmulatorHarness.press(EmulatorHarness.DOWN);
		}
		assertEquals(EXIT, EmulatorHarness.menuSelected());
		assertTrue("scrolled down", (Integer) EmulatorHarness.get(Mid.canvas, "menuTop") > 0);
		EmulatorHarness.chooseRow(OPTIONS);
		EmulatorHarness.waitForMenu(2);
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitForMenu(0);
		// Coming back from a submenu keeps the row that opened it selected.
		assertEquals(OPTIONS, EmulatorHarness.menuSelected());
	}

	@Test
	public void c_optionsSwitchSoundAndLanguage() {
		EmulatorHarness.chooseRow(OPTIONS);
		EmulatorHarness.waitForMenu(2);
		// Row 0 of the options opens the sound menu; its first row turns sound on.
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(4);
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(2);
		assertTrue(Mid.soundOn);
		// Row 1 of the options opens the language menu, and UP picks row 0, English.
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(3);
		EmulatorHarness.press(EmulatorHarness.UP, EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(2);
		assertEquals(0, Mid.language);
		assertEquals("Options", MainCanvas.strings[2]);
		// Half a second with sound on shows that the loop keeps running.
		EmulatorHarness.sleep(500);
		assertTrue("the loop goes on with sound on", MainCanvas.running);
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitForMenu(0);
	}

	@Test
	public void d_helpShowsFourPagesAndTheLongOneScrolls() {
		EmulatorHarness.chooseRow(HELP);
		EmulatorHarness.waitForMenu(5);
		// The third page (i == 2) is long, so it is shown in mode 6 and can scroll.
		String[] pages = { MainCanvas.strings[28], MainCanvas.strings[29], MainCanvas.strings[45], MainCanvas.highscoreStrings[17] };
		for (int i = 0; i < pages.length; i++) {
			EmulatorHarness.press(EmulatorHarness.FIRE);
			PromptScreen page = EmulatorHarness.waitForDialog(i == 2 ? 6 : 0);
			assertEquals(pages[i], EmulatorHarness.dialogText(page));
			if (i == 2) {
				// DOWN is held rather than tapped so the page scrolls while the key stays down.
				Mid.canvas.keyPressed(EmulatorHarness.DOWN);
				EmulatorHarness.sleep(800);
				Mid.canvas.keyReleased(EmulatorHarness.DOWN);
				assertTrue("scrolled", (Integer) EmulatorHarness.get(page, "scrollOffset") > 0);
			}
			closeDialog();
			// DOWN moves to the next help row before the next page is opened.
			EmulatorHarness.press(EmulatorHarness.DOWN);
		}
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitForMenu(0);
	}

	@Test
	public void e_aboutShowsTheVersion() {
		EmulatorHarness.chooseRow(ABOUT);
		String about = EmulatorHarness.dialogText(EmulatorHarness.waitForDialog(0));
		// The About text must include the MIDlet-Version that Mid.jad gives.
		assertTrue(about, about.contains("1.0.0"));
		closeDialog();
	}

	/** Sets the display size as the emulator's Resize does. */
	static void resize(int width, int height) {
		// The display rectangle is changed in place and then sizeChanged is sent, as a user resize
		// would do.
		Rectangle display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
		display.width = width;
		display.height = height;
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	@Test
	public void f_landscapeShowsTheRotateNoticeUntilPortrait() {
		try {
			resize(320, 240);
			EmulatorHarness.waitFor("the rotate notice", () -> MainCanvas.popup != null && MainCanvas.popup.mode == 9);
		} finally {
			// Portrait is restored even when the wait fails, so later tests still run at 240x320.
			resize(240, 320);
		}
		EmulatorHarness.waitFor("the notice to close", () -> MainCanvas.popup == null);
		int selected = EmulatorHarness.menuSelected();
		EmulatorHarness.press(EmulatorHarness.UP);
		assertEquals(selected - 1, EmulatorHarness.menuSelected());
	}

	@Test
	public void g_moreGamesNamesTheInfoUrlOrOpensTheDownload() {
		// Without the download, More Games shows the info URL in capitals; with it, accepting the
		// prompt ends the MIDlet and asks the device to open downloadUrl.
		Mid.downloadEnabled = false;
		EmulatorHarness.chooseRow(MORE_GAMES);
		String info = EmulatorHarness.dialogText(EmulatorHarness.waitForDialog(0));
		assertTrue(info, info.contains(Mid.infoUrl.toUpperCase()));
		closeDialog();
		EmulatorHarness.waitForMenu(0);
		Mid.downloadEnabled = true;
		EmulatorHarness.chooseRow(MORE_GAMES);
		EmulatorHarness.waitForDialog(1);
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitFor("the MIDlet to end", () -> !MainCanvas.running);
		EmulatorHarness.waitFor("the platform request", () -> platformRequests.contains(Mid.downloadUrl));
	}

	@Test
	public void h_laterStartsKeepLanguageAndConfirmation() throws Exception {
		// The settings saved by Mid.run come back as c left them. The confirmation record exists,
		// so the start goes straight to the sound menu with no dialog.
		EmulatorHarness.restart();
		EmulatorHarness.waitForMenu(4);
		assertEquals(0, Mid.language);
		assertTrue(Mid.soundOn);
		assertNull("no confirmation asked", MainCanvas.overlay);
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(0);
	}

	@Test
	public void i_exitAsksAndEndsTheMidlet() {
		EmulatorHarness.chooseRow(EXIT);
		PromptScreen ask = EmulatorHarness.waitForDialog(1);
		assertEquals(MainCanvas.strings[40], EmulatorHarness.dialogText(ask));
		// SOFT_RIGHT declines the exit; FIRE then accepts it and stops the loop, which is what j's
		// restart waits for.
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitForMenu(0);
		EmulatorHarness.chooseRow(EXIT);
		EmulatorHarness.waitForDialog(1);
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitFor("the MIDlet to end", () -> !MainCanvas.running);
	}

	@Test
	public void j_decliningTheFirstStartConfirmationEndsTheMidlet() throws Exception {
		// With the confirmation record gone, the next start asks again.
		RecordStore.deleteRecordStore("confirmation");
		// and a start without the custom logo goes on to the confirmation
		Path jad = Files.createTempFile("nologo", ".jad");
		jad.toFile().deleteOnExit();
		// A copy of Mid.jad without its Custom-Logo lines is put into the emulator's propertiesJad
		// field, so the restart reads that copy.
		Files.write(jad, Files.readAllLines(Paths.get("Mid.jad")).stream().filter(line -> !line.startsWith("Custom-Logo")).collect(Collectors.toList()));
		EmulatorHarness.set(MIDletBridge.getMicroEmulator(), "propertiesJad", jad.toUri().toString());
		EmulatorHarness.restart();
		PromptScreen confirmation = EmulatorHarness.waitForDialog(1);
		assertEquals(MainCanvas.highscoreStrings[19], EmulatorHarness.dialogText(confirmation));
		// Declining the first-start confirmation ends the MIDlet.
		EmulatorHarness.press(EmulatorHarness.SOFT_RIGHT);
		EmulatorHarness.waitFor("the MIDlet to end", () -> !MainCanvas.running);
	}
}

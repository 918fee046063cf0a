import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {

	@BeforeClass
	public static void startGame() {
		EmulatorHarness.start();
	}

	@Test
	public void firstStartConfirmsChoosesLanguageAndAsksForSound() {
		PromptScreen confirmation = EmulatorHarness.waitForDialog(1);
		assertEquals(MainCanvas.highscoreStrings[19], EmulatorHarness.dialogText(confirmation));
		EmulatorHarness.press(EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(3);
		EmulatorHarness.press(EmulatorHarness.DOWN, EmulatorHarness.FIRE);
		EmulatorHarness.waitForMenu(4);
		assertEquals(1, Mid.language);
		assertEquals("Ton an?", MainCanvas.strings[4]);
	}
}

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator as the README's start command does (Mid.jad, a
 * 240x320 display) and drives it with key codes as the emulator's keyboard sends them.
 */
public final class EmulatorHarness {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private EmulatorHarness() {
	}

	/** Starts the MIDlet, its record stores in memory, and waits until its loop runs. */
	static void start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "Mid.jad", "Mid" });
		waitFor("the canvas loop", () -> Mid.canvas != null && MainCanvas.running);
	}

	/** Starts the MIDlet and takes its first start to the main menu: confirmed, English, no sound. */
	static void startToMainMenu() {
		start();
		waitForDialog(1);
		press(FIRE);
		waitForMenu(3);
		press(FIRE);
		waitForMenu(4);
		press(DOWN, FIRE);
		waitForMenu(0);
	}

	/**
	 * Starts the MIDlet again in the same emulator, keeping its record stores; the statics that
	 * a new process would start with are set back first.
	 */
	static void restart() {
		waitFor("the MIDlet to end", () -> !MainCanvas.running);
		sleep(300);
		Mid.canvas = null;
		Mid.language = -1;
		Mid.soundOn = false;
		Mid.confirmed = false;
		Mid.nickname = "";
		Mid.password = "";
		Mid.sessionKey = "";
		set(MainCanvas.class, "logoStage", 0);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the canvas loop", () -> Mid.canvas != null && MainCanvas.running);
	}

	/** Presses and releases a key, then gives the loops time to read it. */
	static void press(int keyCode) {
		Mid.canvas.keyPressed(keyCode);
		sleep(60);
		Mid.canvas.keyReleased(keyCode);
		sleep(120);
	}

	static void press(int... keyCodes) {
		for (int key : keyCodes) {
			press(key);
		}
	}

	/** The selected row of the menu shown. */
	static int menuSelected() {
		return (Integer) get(Mid.canvas, "menuSelected");
	}

	/** Moves the selection of the menu shown to the given row and selects it. */
	static void chooseRow(int row) {
		for (int i = 0; i < 8 && menuSelected() != row; i++) {
			press(menuSelected() < row ? DOWN : UP);
		}
		org.junit.Assert.assertEquals(row, menuSelected());
		press(FIRE);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition) {
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Waits for the start-up to reach the given menu, answering nothing on the way. */
	static void waitForMenu(int menuId) {
		waitFor("menu " + menuId, () -> MainCanvas.state == 1 && MainCanvas.overlay == null && (Byte) get(MainCanvas.class, "menuId") == menuId);
	}

	/** Waits until a dialog of the given PromptScreen mode is shown. */
	static PromptScreen waitForDialog(int mode) {
		waitFor("dialog mode " + mode, () -> MainCanvas.overlay != null && MainCanvas.overlay.mode == mode);
		sleep(100);
		return MainCanvas.overlay;
	}

	/** Waits until a dialog of the given PromptScreen mode shows the given text. */
	static PromptScreen waitForDialog(int mode, String text) {
		waitFor("dialog mode " + mode + ": " + text, () -> {
			PromptScreen dialog = MainCanvas.overlay;
			return dialog != null && dialog.mode == mode && dialogText(dialog).equals(text);
		});
		sleep(100);
		return MainCanvas.overlay;
	}

	/** Types text with multi-tap as TextInput's key map gives it, pausing before a key typed just before. */
	static void type(String text) {
		char[][] keyMap = (char[][]) get(MainCanvas.keyInput, "keyMap");
		int last = -1;
		for (char c : text.toCharArray()) {
			for (int key = 0; key < keyMap.length; key++) {
				int taps = new String(keyMap[key]).indexOf(c) + 1;
				if (taps > 0) {
					if (key == last) {
						sleep(1100);
					}
					for (int i = 0; i < taps; i++) {
						press('0' + key);
					}
					last = key;
					break;
				}
			}
		}
	}

	/** The text a dialog shows. */
	static String dialogText(PromptScreen dialog) {
		return new String((char[]) get(dialog, "text"));
	}

	/** A private field of the game, static when target is a Class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Sets a private field, static when target is a Class. */
	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	private static Field field(Object target, String name) throws ReflectiveOperationException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: reads its settings, shows MainCanvas and runs the canvas loop on its own thread;
 * the MIDlet ends when that loop ends.
 */
public final class Mid extends MIDlet implements Runnable {

	public static Mid instance;

	public static MainCanvas canvas;

	/** Index into languageCodes, -1 until a language has been chosen. */
	public static int language = -1;

	public static String[] languageCodes = { "en", "de" };

	public static String[] languageNames = { "English", "Deutsch" };

	/** Rows of the language menu, one per language. */
	public static short[] languageMenu = { 0, 1 };

	public static boolean soundOn = false;

	/** True when the player has to accept the first-start confirmation. */
	public static boolean askConfirmation;

	public static boolean confirmed = false;

	/** Online high-score account. */
	public static String nickname = "";
	public static String password = "";
	public static String sessionKey = "";
	public static String pendingNickname = "";

	/** MIDlet settings, read from the JAD or manifest. */
	public static String version;
	public static String gameId;
	public static boolean downloadEnabled;
	public static String downloadUrl;
	public static String infoUrl;
	public static boolean cheatsEnabled;
	public static boolean customLogo;

	public Mid() {
		instance = this;
	}

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		version = getAppProperty("MIDlet-Version");
		gameId = getAppProperty("Game-Id");
		downloadUrl = getAppProperty("Download-URL");
		infoUrl = getAppProperty("Info-URL");
		downloadEnabled = "true".equals(getAppProperty("Download-Enabled"));
		cheatsEnabled = "true".equals(getAppProperty("Cheats-Enabled"));
		customLogo = "true".equals(getAppProperty("Custom-Logo"));
		askConfirmation = "true".equals(getAppProperty("Ask-Confirmation"));
		byte[] data = readRecord("settings");
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				language = in.readInt();
				soundOn = in.readBoolean();
				nickname = in.readUTF();
				password = in.readUTF();
				sessionKey = in.readUTF();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		canvas = new MainCanvas(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		MainCanvas.running = false;
	}

	/** Runs the canvas loop; when it ends (Exit, or a declined confirmation) the MIDlet ends. */
	public void run() {
		canvas.run();
		saveSettings();
		notifyDestroyed();
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(language);
			out.writeBoolean(soundOn);
			out.writeUTF(nickname);
			out.writeUTF(password);
			out.writeUTF(sessionKey);
			writeRecord("settings", bytes.toByteArray());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void loadConfirmation() {
		confirmed = readRecord("confirmation") != null;
	}

	public static void saveConfirmation() {
		if (confirmed) {
			writeRecord("confirmation", new byte[] { 1 });
		}
	}

	/** Returns the only record of the named store, or null when there is none. */
	static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** A string on the wire: its length in two bytes, then its UTF-8 bytes. */
	public static byte[] encodeString(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(s == null ? "" : s);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes.toByteArray();
	}

	/** Reads a string written by encodeString; an empty string when the stream ends first. */
	public static String readString(InputStream in) {
		try {
			return new DataInputStream(in).readUTF();
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * Turns a key code into the character the loops read: '\0' left soft key, '\u0001' right
	 * soft key, '\u0002' fire, '\u0003' left, '\u0004' right, '\u0005' up, '\u0006' down, '\t'
	 * clear, '\b' for anything else.
	 */
	public static char keyChar(int keyCode) {
		switch (keyCode) {
		case -6:
			return '\0';
		case -7:
			return '\u0001';
		case -5:
			return '\u0002';
		case -3:
			return '\u0003';
		case -4:
			return '\u0004';
		case -1:
			return '\u0005';
		case -2:
			return '\u0006';
		case -8:
			return '\t';
		}
		return '\b';
	}
}

/*
 * Compares byte for byte what the game writes for the network with what DataOutputStream writes:
 * the string encoding both ways and the layout of a score request.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The bytes the game puts on the wire and reads from it. */
public class WireFormatTest {

	@Test
	public void stringsAreLengthAndUtf8BothWays() {
		byte[] bytes = Mid.encodeString("Zo\u00eb");
		assertArrayEquals(new byte[] { 0, 4, 'Z', 'o', (byte) 0xc3, (byte) 0xab }, bytes);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		assertEquals("Zo\u00eb", Mid.readString(in));
		// Once the stream is used up, readString returns an empty string.
		assertEquals("an ended stream reads as empty", "", Mid.readString(in));
	}

	@Test
	public void scoreRequestCarriesSessionGameAndScore() throws Exception {
		Mid.sessionKey = "K1";
		Mid.gameId = "bubbles";
		Mid.version = "1.0.0";
		NetTask.setSession(7L, 1, 2, 3);
		GameWorld.score = 4321;
		GameWorld.level = 3;
		// writeRequest is not public, so it is called by reflection with request type 1 and the
		// flag false.
		Method writeRequest = MainCanvas.class.getDeclaredMethod("writeRequest", byte.class, DataOutputStream.class, boolean.class);
		writeRequest.setAccessible(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeRequest.invoke(null, (byte) 1, new DataOutputStream(bytes), false);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		// The expected bytes: type, session key, the long and three ints given to setSession, byte
		// 5, game id, version, then score and level.
		out.writeByte(1);
		out.writeUTF("K1");
		out.writeLong(7L);
		out.writeInt(1);
		out.writeInt(2);
		out.writeInt(3);
		out.writeByte(5);
		out.writeUTF("bubbles");
		out.writeUTF("1.0.0");
		out.writeInt(4321);
		out.writeInt(3);
		assertArrayEquals(expected.toByteArray(), bytes.toByteArray());
	}
}

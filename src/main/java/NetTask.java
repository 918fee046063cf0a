import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One exchange with the high-score server, run on its own thread while PromptScreen shows the
 * waiting screen. It posts the task type and then the type's bytes to the Score-Server-URL of the
 * JAD; the answer is a status byte (0 success) and then the body that response holds.
 *
 * Types: 0 score submission and rankings, 4 the message list (both as MainCanvas.writeRequest
 * wrote them into request), 3 registration (nickname and password, written here), 2 the chosen
 * nickname (its bytes in request; the session key is put before it here).
 */
public final class NetTask implements Runnable {
	public ByteArrayOutputStream request;
	public ByteArrayInputStream response;
	public HttpConnection connection;
	/** -1 until the server has answered. */
	public int status = -1;
	private int type;

	/** The key the server gave at registration, as the session block sends it. */
	private static String sessionKey = "";
	/** The game session, set when a new game starts and sent as it is. */
	private static long sessionId;
	private static int sessionA;
	private static int sessionB;
	private static int sessionC;

	public NetTask(int type, ByteArrayOutputStream request) {
		this.type = type;
		this.request = request;
	}

	public void run() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(type);
			if (type == 3) {
				out.write(Mid.encodeString(Mid.nickname));
				out.write(Mid.encodeString(Mid.password));
			} else if (type == 2) {
				out.write(Mid.encodeString(Mid.sessionKey));
				out.write(Mid.encodeString(new String(request.toByteArray())));
			} else {
				out.write(request.toByteArray());
			}
			connection = (HttpConnection) Connector.open(Mid.instance.getAppProperty("Score-Server-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream os = connection.openOutputStream();
			os.write(bytes.toByteArray());
			os.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return;
			}
			InputStream is = connection.openInputStream();
			bytes.reset();
			byte[] buffer = new byte[512];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			is.close();
			byte[] body = bytes.toByteArray();
			if (body.length == 0) {
				return;
			}
			response = new ByteArrayInputStream(body, 1, body.length - 1);
			// a registration hands the session key before the rest of its answer
			if (type == 3 && (body[0] == 0 || body[0] == 4)) {
				Mid.sessionKey = Mid.readString(response);
			}
			// the server does not know the key: forget it, so that the next registration asks again
			if (body[0] == 13) {
				Mid.sessionKey = "";
			}
			status = body[0];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Called when a new game starts. */
	static void setSession(long id, int a, int b, int c) {
		sessionId = id;
		sessionA = a;
		sessionB = b;
		sessionC = c;
	}

	/** Takes the key the player has now. */
	static void refreshSession() {
		sessionKey = Mid.sessionKey;
	}

	/** The session block: the key, then the game session. */
	static void writeSession(DataOutputStream out) throws IOException {
		out.write(Mid.encodeString(sessionKey));
		out.writeLong(sessionId);
		out.writeInt(sessionA);
		out.writeInt(sessionB);
		out.writeInt(sessionC);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

// SKELETON: filled in by the online high-score work
public final class NetTask implements Runnable {
	public ByteArrayOutputStream request;
	public ByteArrayInputStream response;
	public HttpConnection connection;
	public int status = -1;
	private int type;

	public NetTask(int type, ByteArrayOutputStream request) {
		this.type = type;
		this.request = request;
	}

	public void run() {
	}

	static void setSession(long id, int a, int b, int c) {
	}

	static void refreshSession() {
	}

	static void writeSession(DataOutputStream out) throws IOException {
	}
}

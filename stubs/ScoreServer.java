/*
 * STAND-IN for the game's online high-score server. It is not that server and holds none of its
 * code: it was written from what the client sends and reads (NetTask, MainCanvas.writeRequest and
 * the readers in MainCanvas), for trying the online menus and for the tests. Plain Java on the
 * JDK's own HTTP server, everything in memory, listening on the loopback address only.
 *
 * Start:  java stubs/ScoreServer.java [port [challenge-minutes]]   (port 8642, challenges of 7 days)
 * The game reaches it through Score-Server-URL in Mid.jad: http://localhost:8642/score
 *
 * Every request is one POST: the NetTask type byte, then that type's fields. Every answer is a
 * status byte, then that status's fields. Strings are writeUTF strings (Mid.encodeString).
 *   type 3 register:  nickname (account name), password
 *       0 key                 a new account (or one without nickname yet): choose a nickname next
 *       4 key, nickname       an existing player with the right password
 *       1                     wrong password
 *   type 2 nickname:  key, nickname
 *       0                     taken on
 *       2                     not allowed (3 to 14 letters or digits)
 *       3 suggestion          taken by another player
 *   type 4 messages:  byte 5, byte first (from 1), byte count
 *       0 byte n, n strings
 *   type 0 scores:    byte code (1 single, 2 timed, 3 challenge list, 4 challenge ranking),
 *                     [int challenge id if 4], session block (key, long, int, int, int),
 *                     [byte top rows unless 3], game id, version, [int score, int level unless 3]
 *       code 1, 2:  0 byte n, [int own rank (0 none), n x (int rank, name, 3 bytes country,
 *                   long score, int level)]   - the top rows, then the player's row if below them
 *       code 3:     0, 3 x (next, current, last challenge): int id (-1: none), or int id, long start,
 *                   long end, period from, period to, leader, int players
 *       code 4:     0 as code 1 without the levels (an ended challenge: its final ranking); 5 when
 *                   the challenge has not started or has no scores yet
 *   types 2 and 0: 13 when the session key is unknown. Any type: 6 and a byte (1 unknown request,
 *   2 unknown game, 3 malformed request) when the request cannot be served.
 * A player's best score counts in each table; asking for a table gives the player a row there, 0
 * until a score above 0 comes. Single-player scores and those sent with a challenge ranking
 * request count for the challenge open at the time. Challenges follow each other from the start
 * of the server; the country of a player is that of this machine's locale ("---" when it has none).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ScoreServer {

	static final int OK = 0, WRONG_PASSWORD = 1, NOT_ALLOWED = 2, TAKEN = 3, WELCOME_BACK = 4,
			NO_RANKING = 5, ERROR = 6, UNKNOWN_SESSION = 13;
	static final int UNKNOWN_REQUEST = 1, UNKNOWN_GAME = 2, MALFORMED = 3;

	static final class Player {
		String account, password, key, nickname, country;

		String name() {
			return nickname != null ? nickname : account;
		}
	}

	static final class Entry {
		Player player;
		long score;
		int level;
		long time;
	}

	private final int port;
	private final String game;
	private final long challengeLength;
	private final long firstStart;
	private HttpServer http;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Player> accounts = new HashMap<>();
	private final Map<String, Player> sessions = new HashMap<>();
	/** Best entry of each player: tables 1 (single) and 2 (timed). */
	private final Map<Integer, Map<Player, Entry>> tables = new HashMap<>();
	/** Best entry of each player in each challenge, by challenge id. */
	private final Map<Integer, Map<Player, Entry>> challenges = new HashMap<>();

	public ScoreServer(int port, String game, long challengeLength) {
		this.port = port;
		this.game = game;
		this.challengeLength = challengeLength;
		long now = System.currentTimeMillis();
		firstStart = now - now % 60000;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		long minutes = args.length > 1 ? Long.parseLong(args[1]) : 7 * 24 * 60;
		new ScoreServer(port, "bubbles", minutes * 60000).start();
		System.out.println("High-score stand-in on http://localhost:" + port + "/score");
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/score", this::handle);
		http.start();
	}

	/** Stops listening; what it holds stays for the next start. */
	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
			answer = answer(in);
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized byte[] answer(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			int type = in.readByte();
			if (type == 3) {
				register(in.readUTF(), in.readUTF(), out);
			} else if (type == 2) {
				chooseNickname(in.readUTF(), in.readUTF(), out);
			} else if (type == 4) {
				messages(in, out);
			} else if (type == 0) {
				scores(in, out);
			} else {
				error(out, UNKNOWN_REQUEST);
			}
		} catch (IOException ex) {
			// too short, or a string that is not UTF-8
			bytes.reset();
			error(out, MALFORMED);
		}
		return bytes.toByteArray();
	}

	private static void error(DataOutputStream out, int code) throws IOException {
		out.writeByte(ERROR);
		out.writeByte(code);
	}

	private void register(String account, String password, DataOutputStream out) throws IOException {
		account = account.toUpperCase();
		if (account.length() == 0 || account.length() > 14 || password.length() == 0) {
			error(out, MALFORMED);
			return;
		}
		Player player = accounts.get(account);
		if (player == null) {
			player = new Player();
			player.account = account;
			player.password = password;
			player.key = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
			// on loopback the player sits at this machine: its country is the player's
			player.country = country(Locale.getDefault());
			accounts.put(account, player);
			sessions.put(player.key, player);
		} else if (!player.password.equals(password)) {
			out.writeByte(WRONG_PASSWORD);
			return;
		}
		out.writeByte(player.nickname == null ? OK : WELCOME_BACK);
		out.writeUTF(player.key);
		if (player.nickname != null) {
			out.writeUTF(player.nickname);
		}
	}

	private static String country(Locale locale) {
		try {
			String country = locale.getISO3Country();
			return country.length() == 3 ? country : "---";
		} catch (RuntimeException ex) {
			return "---";
		}
	}

	private void chooseNickname(String key, String nickname, DataOutputStream out) throws IOException {
		Player player = sessions.get(key);
		if (player == null) {
			out.writeByte(UNKNOWN_SESSION);
			return;
		}
		nickname = nickname.toUpperCase();
		boolean allowed = nickname.length() >= 3 && nickname.length() <= 14;
		for (int i = 0; i < nickname.length(); i++) {
			allowed &= Character.isLetterOrDigit(nickname.charAt(i));
		}
		if (!allowed) {
			out.writeByte(NOT_ALLOWED);
		} else if (taken(nickname, player)) {
			String suggestion;
			int n = 2;
			do {
				String number = String.valueOf(n++);
				suggestion = nickname.substring(0, Math.min(nickname.length(), 14 - number.length())) + number;
			} while (taken(suggestion, player));
			out.writeByte(TAKEN);
			out.writeUTF(suggestion);
		} else {
			player.nickname = nickname;
			out.writeByte(OK);
		}
	}

	private boolean taken(String name, Player asking) {
		for (Player player : accounts.values()) {
			if (player != asking && player.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private void messages(DataInputStream in, DataOutputStream out) throws IOException {
		if (in.readByte() != 5) {
			error(out, UNKNOWN_REQUEST);
			return;
		}
		int first = in.readByte();
		int count = in.readByte();
		int id = current();
		List<String> messages = new ArrayList<>();
		messages.add("Challenge " + id + " runs until " + format(start(id + 1)) + ".^Players so far: "
				+ challenge(id).size());
		List<String> part = messages.subList(Math.min(Math.max(first - 1, 0), messages.size()),
				Math.min(Math.max(first - 1 + count, 0), messages.size()));
		out.writeByte(OK);
		out.writeByte(part.size());
		for (String message : part) {
			out.writeUTF(message);
		}
	}

	private void scores(DataInputStream in, DataOutputStream out) throws IOException {
		int code = in.readByte();
		if (code < 1 || code > 4) {
			error(out, UNKNOWN_REQUEST);
			return;
		}
		int challengeId = code == 4 ? in.readInt() : 0;
		String key = in.readUTF();
		// the game session that follows the key is read and not used here
		in.readLong();
		in.readInt();
		in.readInt();
		in.readInt();
		int top = code != 3 ? Math.min(in.readByte(), 100) : 0;
		String gameId = in.readUTF();
		in.readUTF();
		int score = 0;
		int level = 0;
		if (code != 3) {
			score = in.readInt();
			level = in.readInt();
		}
		Player player = sessions.get(key);
		if (player == null) {
			out.writeByte(UNKNOWN_SESSION);
			return;
		}
		if (!game.equals(gameId)) {
			error(out, UNKNOWN_GAME);
			return;
		}
		long now = System.currentTimeMillis();
		if (code == 1 || code == 2) {
			Map<Player, Entry> table = tables.computeIfAbsent(code, k -> new HashMap<>());
			// the player has a row once they have looked, with 0 until they send a score
			if (score > 0 || !table.containsKey(player)) {
				submit(table, player, score, level, now);
			}
			if (code == 1 && score > 0) {
				submit(challenge(current()), player, score, level, now);
			}
			out.writeByte(OK);
			writeRanking(out, table, player, top, true);
		} else if (code == 3) {
			out.writeByte(OK);
			int id = current();
			for (int i = id + 1; i >= id - 1; i--) {
				if (i < 1) {
					out.writeInt(-1);
					continue;
				}
				List<Entry> ranking = sorted(challenge(i));
				out.writeInt(i);
				out.writeLong(start(i));
				out.writeLong(start(i + 1) - 1);
				out.writeUTF(format(start(i)));
				out.writeUTF(format(start(i + 1)));
				out.writeUTF(ranking.isEmpty() ? "" : ranking.get(0).player.name());
				out.writeInt(ranking.size());
			}
		} else if (now < start(challengeId)) {
			out.writeByte(NO_RANKING);
		} else {
			// an ended challenge keeps its final ranking and takes no more scores
			if (score > 0 && now < start(challengeId + 1)) {
				submit(challenge(challengeId), player, score, level, now);
			}
			if (challenge(challengeId).isEmpty()) {
				out.writeByte(NO_RANKING);
				return;
			}
			out.writeByte(OK);
			writeRanking(out, challenge(challengeId), player, top, false);
		}
	}

	/** The best score and its level of the named player in table 1 or 2, null when there is none. */
	public synchronized long[] best(int table, String name) {
		for (Entry entry : tables.computeIfAbsent(table, k -> new HashMap<>()).values()) {
			if (entry.player.name().equals(name)) {
				return new long[] { entry.score, entry.level };
			}
		}
		return null;
	}

	private static void submit(Map<Player, Entry> table, Player player, int score, int level, long now) {
		Entry entry = table.get(player);
		if (entry == null || score > entry.score) {
			entry = new Entry();
			entry.player = player;
			entry.score = score;
			entry.level = level;
			entry.time = now;
			table.put(player, entry);
		}
	}

	private static List<Entry> sorted(Map<Player, Entry> table) {
		List<Entry> list = new ArrayList<>(table.values());
		Collections.sort(list, (a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.time, b.time));
		return list;
	}

	/** The top rows, then the player's own row when it is below them. */
	private static void writeRanking(DataOutputStream out, Map<Player, Entry> table, Player player, int top,
			boolean levels) throws IOException {
		List<Entry> list = sorted(table);
		int own = list.indexOf(table.get(player));
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < list.size() && i < top; i++) {
			rows.add(i);
		}
		if (own >= top) {
			rows.add(own);
		}
		out.writeByte(rows.size());
		if (rows.isEmpty()) {
			return;
		}
		out.writeInt(own + 1);
		for (int i : rows) {
			Entry entry = list.get(i);
			out.writeInt(i + 1);
			out.writeUTF(entry.player.name());
			out.write(entry.player.country.getBytes("US-ASCII"));
			out.writeLong(entry.score);
			if (levels) {
				out.writeInt(entry.level);
			}
		}
	}

	private Map<Player, Entry> challenge(int id) {
		return challenges.computeIfAbsent(id, k -> new HashMap<>());
	}

	private int current() {
		return (int) ((System.currentTimeMillis() - firstStart) / challengeLength) + 1;
	}

	private long start(int id) {
		return firstStart + (id - 1) * challengeLength;
	}

	private static String format(long time) {
		return new SimpleDateFormat("dd.MM. HH:mm").format(new Date(time));
	}
}

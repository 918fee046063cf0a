// SKELETON: filled in by the gameplay work
public final class GameWorld {
	static int[] path = { 20, 40, 220, 40, 220, 160, 20, 160, 20, 280, 120, 280 };
	static int pathLength = 6 * 14;
	static int pathProgress;
	static Actor firstActor;
	static Actor current;
	static int level = -1;
	static int score;
	static int lives;
	static int gameMode;
	static int characterIndex;
	static int targetCount;
	static int clearedCount;
	static int targetScore;
	static int timeLimit;
	static long timeStart;
	static long shakeUntil;
	static long tornadoUntil;
	static boolean curtainVisible;
	static int curtainTop;
	static int curtainBottom;
	static boolean replayMusic;
	static boolean initialized;
	static boolean starting;

	int aimX;
	int aimY;
	int cursorCharacter;
	int characterId;
	int coinCount;
	int[] coinPositions = new int[0];
	long[] coinTimers = new long[0];
	int[] explosionPoints = new int[0];
	int finalCount;
	String messageText;
	int messageX;
	int messageY;
	int messageWidth;
	int[] popupX = new int[5];
	int[] popupY = new int[5];
	StringBuffer[] popupText = new StringBuffer[5];
	int bonusX;
	int bonusY;
	StringBuffer bonusText = new StringBuffer();
	int[][][] particles = new int[0][][];
	int[] particleTypes = new int[0];
	int touchState;

	static int interpolate(int a, int b, long t0, long t1, long t) {
		return (int) (a + (b - a) * (t - t0) / (t1 - t0));
	}

	static long fromFixed(int value, int bits) {
		return value >> bits;
	}

	static int sqrt(int n) {
		return (int) Math.sqrt(n);
	}

	static void clear() {
	}

	static void resetGame() {
	}

	static void loadSavedGame() {
	}

	static void pause() {
	}

	static void resume() {
	}

	void handleInput() {
	}

	void update() {
	}
}

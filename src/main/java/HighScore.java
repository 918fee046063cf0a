// SKELETON
public final class HighScore {
	public int rank;
	public String name;
	public String country;
	public long score;

	public HighScore(MainCanvas canvas) {
	}
}

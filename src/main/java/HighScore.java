/** A row of an online ranking, as MainCanvas.readRankings and readOnlineRanks read it. */
public final class HighScore {
	public int rank;
	public String name;
	/** Three letters. */
	public String country;
	public long score;

	public HighScore(MainCanvas canvas) {
	}
}

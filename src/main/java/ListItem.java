// SKELETON
public final class ListItem {
	public int id;
	public String title;
	public String period;
	public String details;

	public ListItem(MainCanvas canvas) {
	}
}

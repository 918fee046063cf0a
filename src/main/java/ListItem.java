/** A row of the online challenge list (last, current, next), as MainCanvas.loadListItems fills it. */
public final class ListItem {
	/** The challenge id, -1 when there is no such challenge. */
	public int id;
	public String title;
	/** Its time window as text. */
	public String period;
	public String details;

	public ListItem(MainCanvas canvas) {
	}
}

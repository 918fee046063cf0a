/** A server message, shown before an online exchange. */
public final class Message {
	public String text;

	public Message(MainCanvas canvas) {
	}
}

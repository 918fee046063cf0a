// SKELETON
public final class Message {
	public String text;

	public Message(MainCanvas canvas) {
	}
}

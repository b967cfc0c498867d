/*
 * Sends the portal's "send to a friend" text message on its own thread. validate takes the request
 * code, address and text from the data array, then starts run. run reports 1 on success or 2 on
 * any failure via setChoice on the MenuScreen at that request code.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/* Screen 2 of SpriteCanvas: sends the portal's "send to a friend" SMS in the background and reports to the requesting screen */
public final class SmsScreen extends PortalScreen implements Runnable {

	private int requestCode;
	private String address;
	private String text;

	public final boolean validate(Object[] data) {
		requestCode = ((Integer) data[0]).intValue();
		address = (String) data[1];
		text = (String) data[2];
		new Thread(this).start();
		return true;
	}

	public final void run() {
		// Stays 2 if any step throws.
		int choice = 2;
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			choice = 1;
		} catch (Throwable e) {
		} finally {
			// Close errors are ignored so that the result is still reported.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		((MenuScreen) SpriteCanvas.instance.getScreen(requestCode)).setChoice(choice);
	}

	public final boolean isReady() {
		return true;
	}

	public final void reset() {
	}
}

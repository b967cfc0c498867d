/*
 * Base of the screens that SpriteCanvas hosts: each subclass must validate data, reset and report
 * readiness. The update, paint, key and command hooks do nothing by default, and usesCanvas is
 * false.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/* A screen that SpriteCanvas shows or runs (MenuScreen, UrlScreen, SmsScreen) */
public abstract class PortalScreen {

	protected byte state;

	public abstract boolean validate(Object[] data);

	public abstract void reset();

	public abstract boolean isReady();

	public boolean usesCanvas() {
		return false;
	}

	public void update() {
	}

	public void paint(Graphics g) {
	}

	public void keyPressed(int key) {
	}

	public void keyRepeated(int key) {
	}

	public void keyReleased(int key) {
	}

	public void commandAction(Command c) {
	}
}

/*
 * On each timer tick, repaints the shared canvas and waits for that paint; skips the tick while no
 * canvas is set.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class FrameTask extends TimerTask {

	public static MainCanvas canvas;
	public static Timer timer;
	public static FrameTask task;

	public void run() {
		MainCanvas c = canvas;
		if (c != null) {
			try {
				c.repaint();
				c.serviceRepaints();
			} catch (Throwable t) {
			}
		}
	}
}

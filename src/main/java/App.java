/*
 * Boots the MIDlet. The first start shows a new MainCanvas, gives it to FrameTask and runs
 * FrameTask on a shared Timer every 60 ms. Later starts resume the canvas, and pauses pause it.
 * exit tears the app down.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet implements Screen {

	public static App instance;
	private MainCanvas screen;

	protected void startApp() {		
		if (instance == null) {		
			instance = this;
			screen = new MainCanvas();		
			Display.getDisplay(instance).setCurrent(screen);
			FrameTask.canvas = screen;
			
			if (FrameTask.timer == null) {
				FrameTask.timer = new Timer();
			}
			
			if (FrameTask.task == null) {
				FrameTask.task = new FrameTask();
			}
			// The task starts with no delay. The timer and task are reused if FrameTask already
			// holds them.
			FrameTask.timer.schedule(FrameTask.task, 0, 60);
		}
		else {
			screen.resumeGame();
		}		
	}

	protected void pauseApp() {		
		screen.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {}
	
	public static void exit(String url) {
		if (instance != null) {
			Cleanup.releaseAll();
			try {			
				instance.destroyApp(true);
				if (url != null) {
					instance.platformRequest(url);
				}
			} catch (Exception e){
				//ignore
			} finally {
				// Runs in finally so the MIDlet ends even when destroyApp or platformRequest
				// throws.
				instance.notifyDestroyed();
			}
			// Clearing instance makes a second exit call do nothing.
			instance = null;
		}
	}
}

import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test harness: MicroEmulator's own MIDP/CLDC implementation, headless, with the shipped
 * trial JAD's properties and RMS in memory. init() creates the MIDlet (App.instance) without
 * starting the game; boot() runs App.startApp as the host would. Each test class runs in its own JVM.
 */
public class Emu extends App {

	/** Starts the host once; extra "Key: value" lines are appended to the shipped JAD. */
	public static synchronized void init(String[] extraJadLines) throws Exception {
		// Only the first call starts the host. Later calls, extra lines included, change nothing.
		if (App.instance != null) {
			return;
		}
		File jad = File.createTempFile("racer", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("racer.jad").toPath()), "UTF-8"));
		for (int i = 0; extraJadLines != null && i < extraJadLines.length; i++) {
			out.write(extraJadLines[i] + "\n");
		}
		out.close();
		// The system class loader makes the MIDlet's classes the same ones the tests read through
		// statics and reflection.
		Headless.main(new String[] {"--appclassloader", "system", "Emu", "--propertiesjad", jad.getPath()});
		// Waits up to 10 s for startApp() below to publish the instance, without failing if it
		// never does.
		for (int i = 0; App.instance == null && i < 200; i++) {
			Thread.sleep(50);
		}
	}

	public static void init() throws Exception {
		init(null);
	}

	/** The stand-in server of stubs/ (a process) on a free port, which it returns once the server answers. */
	public static Process server;

	public static int startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is closed again so the server can bind
		// it.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		// Launches the server from source with this JVM's java; its output goes to
		// target/stubserver.log.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/StubServer.java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/stubserver.log")).start();
		// Polls every 100 ms and throws the last connection error after 300 failures, about 30 s.
		for (int i = 0; ; i++) {
			try {
				new java.net.Socket("localhost", port).close();
				return port;
			} catch (Exception e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** App.startApp as the host calls it: the game starts and its frame timer runs. */
	public static void boot() {
		Emu app = (Emu) App.instance;
		// App.startApp runs with App.instance null, as on a first start.
		App.instance = null;
		app.startGame();
	}

	private void startGame() {
		super.startApp();
	}

	/**
	 * The host's call only sets a 240×320 display and publishes the instance; the game starts in
	 * boot().
	 */
	protected void startApp() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		App.instance = this;
	}
}

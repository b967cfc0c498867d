/*
 * A worker thread that sleeps until requestAction posts a request, then either calls menu.onShow
 * (request 4) or downloads one file from the server over HTTP GET and gives the decoded value to
 * the menu. Requests 0, 1 and 2 fetch the catalogue, an entry's details and an entry's image. The
 * outcome goes back through menu.pendingPhase and menu.pendingValue: 0 success, 1 failure, 2 empty
 * details. Only one request is waiting at a time. terminate and skipRequested cut a transfer
 * short. contentLength, bytesRead and idleTicks show its progress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* MenuScreen's worker: the local load and the portal server requests (catalogue, entry details, entry image) */
public final class MenuThread extends Thread {

	/**
	 * The request being fetched, or -1 while idle; it is static, so it can be read without the
	 * thread.
	 */
	public static int result = -1;

	public Object[] task;
	public boolean running = true;
	public int idleTicks;
	public boolean skipRequested;
	public int contentLength;
	public int bytesRead;

	private final MenuScreen menu;
	private byte action = -1;
	private String token;
	private String url;
	private String label;
	private HttpConnection connection;

	public MenuThread(MenuScreen menu) {
		this.menu = menu;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * A request that the thread has not taken yet is overwritten, because there is a single slot.
	 */
	public final synchronized void requestAction(byte action, Object[] entry) {
		this.action = action;
		task = entry;
		notify();
	}

	/**
	 * Closing the connection from the calling thread unblocks a read inside download, and notify
	 * wakes a waiting loop so it sees running is false.
	 */
	public final synchronized void terminate() {
		running = false;
		skipRequested = true;
		action = -1;
		task = null;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
		notify();
	}

	public final void run() {
		while (running) {
			byte request;
			Object[] entry;
			synchronized (this) {
				if (action < 0) {
					try {
						// After a wake-up, continue checks running and action again, so terminate
						// or a spurious wake-up goes back through the loop test.
						wait();
					} catch (InterruptedException e) {
					}
					continue;
				}
				request = action;
				entry = task;
				action = -1;
				task = null;
			}
			// Request 4 runs onShow on this thread, with no download and no pending result.
			if (request == 4) {
				menu.onShow();
				continue;
			}
			menu.pendingPhase = -1;
			menu.pendingValue = -1;
			skipRequested = false;
			contentLength = 0;
			bytesRead = 0;
			// Refreshed here and after each chunk that is read, so it marks recent network
			// activity.
			idleTicks = 20000;
			result = request;
			if (request == 2) {
				menu.showProgress = true;
			}
			// Starts at 1 so that an exception thrown by fetch reports a failure.
			byte value = 1;
			try {
				value = fetch(request, entry);
			} catch (Throwable e) {
			}
			result = -1;
			// An aborted request posts nothing, except an image request, which posts failure (1).
			if (!running || (skipRequested && request != 2)) {
				continue;
			}
			menu.pendingPhase = request;
			menu.pendingValue = skipRequested ? 1 : value;
		}
	}

	private byte fetch(byte request, Object[] entry) throws Exception {
		if (url == null) {
			return 1;
		}
		// For example, with entry[0] = 7, request 1 fetches detail_7.bin and request 2 fetches
		// image_7.bin.
		String path = request == 0 ? "catalogue.bin" : (request == 1 ? "detail_" : "image_") + entry[0] + ".bin";
		byte[] data = download(url + "/" + path + "?token=" + token + "&label=" + label + "&lang=" + SpriteCanvas.language);
		if (data == null) {
			return 1;
		}
		Object value = SpriteCanvas.readValue(new DataInputStream(new ByteArrayInputStream(data)));
		if (request == 2) {
			if (!(value instanceof byte[])) {
				return 1;
			}
			entry[5] = value;
			return 0;
		}
		if (request == 1) {
			// A null or empty detail value gives 2; any other value is stored in entry[2].
			if (value == null || "".equals(value)) {
				return 2;
			}
			entry[2] = value;
			return 0;
		}
		// The catalogue reply must be a four-element array; any other shape throws, and run then
		// posts 1.
		Object[] reply = (Object[]) value;
		menu.mergeEntries((Object[]) reply[0], (Object[]) reply[1], (String) reply[2], (Object[]) reply[3]);
		return 0;
	}

	private byte[] download(String address) throws Exception {
		InputStream is = null;
		try {
			connection = (HttpConnection) Connector.open(address);
			connection.setRequestMethod(HttpConnection.GET);
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			contentLength = (int) connection.getLength();
			is = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Reading stops as soon as skipRequested is set, and a skipped download returns null,
			// which fetch reports as 1.
			while (!skipRequested && (n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
				bytesRead += n;
				idleTicks = 20000;
			}
			return skipRequested ? null : out.toByteArray();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
			// Cleared so that terminate does not close a finished connection again.
			connection = null;
		}
	}
}

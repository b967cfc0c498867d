/*
 * Keeps the player's name and server-issued code in a record store and sends each ranking request
 * as an HTTP GET on its own thread. Every send increases serial; the thread keeps its own id and
 * compares it with serial before it stores the connection and again before it applies the reply. A
 * cancel or a newer request therefore makes the older reply vanish without any pending action. A
 * registration reply sets and saves the code, list replies become results, and a submit reports
 * only its status.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/* Online ranking over HTTP. The server URL is the JAD property NAMCO-HISCORE-URL; replies are plain text
   (register: the code; lists: one "position<TAB>name<TAB>score" line per entry). Results go to
   MainCanvas.setPendingAction: 1 success, 2 connection failure, 3 server error. */
public final class RankingClient {

	private static final String STORE = "ranking";

	private String name = "";
	private String code = "";
	private RankEntry[] results = new RankEntry[0];
	private HttpConnection connection;
	private int serial;
	private boolean busy;

	/**
	 * Name and code come from record 1; when there is no store, both stay empty.
	 */
	public RankingClient(MainCanvas canvas) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			name = in.readUTF();
			code = in.readUTF();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static boolean isAvailable() {
		String url = MainCanvas.getProperty("NAMCO-HISCORE-URL");
		return url != null && url.trim().length() > 0;
	}

	public void register() {
		send("/register?code=" + encode(code) + "&name=" + encode(name), 0);
	}

	public void requestScores(int type, String category, String param, int best, int max) {
		send("/top?type=" + type + "&cat=" + encode(category) + "&param=" + encode(param) + "&best=" + best + "&max=" + max, 2);
	}

	public void requestFriendScores(String category, String filter) {
		send("/friends?code=" + encode(code) + "&cat=" + encode(category) + "&filter=" + encode(filter), 2);
	}

	/**
	 * Without a code, the call registers instead, sends no score and returns 1; it returns 0 when
	 * the score was sent.
	 */
	public int submitScore(int time, String category, String param) {
		if (code.length() == 0) {
			register();
			return 1;
		}
		send("/submit?code=" + encode(code) + "&name=" + encode(name) + "&time=" + time + "&cat=" + encode(category) + "&param=" + encode(param), 1);
		return 0;
	}

	public RankEntry[] getResults() {
		return results;
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Increasing serial makes any fetch in flight drop its outcome, and closing the connection
	 * unblocks its read.
	 */
	public synchronized void cancel() {
		serial++;
		busy = false;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
		connection = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.trim();
		save();
	}

	public String getCode() {
		return code;
	}

	/**
	 * With forget, the stored identity is deleted as well; otherwise only the request is
	 * cancelled.
	 */
	public void reset(boolean forget) {
		cancel();
		if (forget) {
			name = "";
			code = "";
			try {
				RecordStore.deleteRecordStore(STORE);
			} catch (Exception e) {
			}
		}
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(code);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A single record: it is added on the first save and overwritten after that.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private synchronized void send(final String query, final int kind) {
		// Kind 0 is register, 1 submit and 2 a list; the id ties the thread to this request.
		final int id = ++serial;
		busy = true;
		new Thread() {
			public void run() {
				fetch(id, MainCanvas.getProperty("NAMCO-HISCORE-URL").trim() + query, kind);
			}
		}.start();
	}

	private void fetch(int id, String url, int kind) {
		// Starts at 2, so any exception reports a connection failure.
		int result = 2;
		String reply = null;
		HttpConnection http = null;
		InputStream in = null;
		try {
			http = (HttpConnection) Connector.open(url);
			// If a cancel came while the connection was opening, the thread closes it and leaves
			// without a result.
			synchronized (this) {
				if (id != serial) {
					http.close();
					return;
				}
				connection = http;
			}
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				result = 3;
			} else {
				in = http.openInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1) {
					bytes.write(b);
				}
				reply = new String(bytes.toByteArray(), "UTF-8");
				result = 1;
			}
		} catch (Exception e) {
		}
		try {
			if (in != null) {
				in.close();
			}
			if (http != null) {
				http.close();
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			// A stale request changes nothing and posts no action.
			if (id != serial) {
				return;
			}
			connection = null;
			if (result == 1) {
				if (kind == 0) {
					code = reply.trim();
					save();
				} else if (kind == 2) {
					results = parse(reply);
				}
			}
			busy = false;
		}
		MainCanvas.setPendingAction(result);
	}

	/**
	 * One entry per line: the position is the text before the first tab, the name everything
	 * between the first and last tabs, and the score the rest, trimmed. For example "3\tAB\t12345"
	 * gives 3, AB, 12345. Lines with fewer than two tabs or bad numbers are skipped.
	 */
	private static RankEntry[] parse(String reply) {
		Vector entries = new Vector();
		int start = 0;
		while (start < reply.length()) {
			int end = reply.indexOf('\n', start);
			if (end < 0) {
				end = reply.length();
			}
			String line = reply.substring(start, end);
			int firstTab = line.indexOf('\t');
			int lastTab = line.lastIndexOf('\t');
			if (firstTab > 0 && lastTab > firstTab) {
				try {
					RankEntry entry = new RankEntry();
					entry.position = Integer.parseInt(line.substring(0, firstTab));
					entry.name = line.substring(firstTab + 1, lastTab);
					entry.score = Integer.parseInt(line.substring(lastTab + 1).trim());
					entries.addElement(entry);
				} catch (NumberFormatException e) {
				}
			}
			start = end + 1;
		}
		RankEntry[] list = new RankEntry[entries.size()];
		entries.copyInto(list);
		return list;
	}

	/**
	 * Every UTF-8 byte except ASCII letters and digits becomes %XX: a space gives %20 and é gives
	 * %C3%A9.
	 */
	private static String encode(String text) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xff;
				if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
					out.append((char) c);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return out.toString();
	}
}

/*
 * STAND-IN for the game's online servers, which cannot be had:
 *  - the online ranking server at the JAD property NAMCO-HISCORE-URL (RankingClient talks to it), under /rank/...
 *  - the portal catalogue server ("More games", MenuThread), under /portal/...
 * Run: java stubs/StubServer.java [port (18080)] [dir holding stubs/portal (the working directory)]
 * Data is kept in memory while it runs.
 *
 * Ranking, plain text over GET (or POST with the same query string), UTF-8, categories and params matched as
 * SQL LIKE patterns ('%' any text, '_' one character):
 *   /rank/register?code=&name=           -> the player's code (a new one when code is empty)
 *   /rank/submit?code=&name=&time=&cat=&param=  -> "OK"; keeps the player's best time per category
 *   (a code the server does not know, e.g. from before a restart, is taken as a new player by both calls)
 *   /rank/top?type=&cat=&param=&best=&max=      -> lines "position<TAB>name<TAB>time", fastest first;
 *                                                  best=1 keeps one (the best) line per player
 *   /rank/friends?code=&cat=&filter=     -> the same lines for the player's friends only (one per friend)
 *   /rank/friend?code=&friend=           -> "OK"; makes the two players friends (no game call; for trying friends lists)
 * (type and filter are what RankingClient's callers pass as such; their meaning is unknown and the stand-in ignores them)
 * Portal: /portal/<path> answers the bytes of stubs/portal/<path> (404 if missing).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class StubServer {

	private static final Map<String, String> players = new HashMap<>();
	private static final Map<String, String[]> scores = new LinkedHashMap<>();
	private static final Map<String, Set<String>> friends = new HashMap<>();
	private static File portal;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		portal = new File(args.length > 1 ? args[1] : ".", "stubs/portal").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/rank/", StubServer::rank);
		server.createContext("/portal/", StubServer::portal);
		server.start();
		System.out.println("StubServer on http://localhost:" + port + "/rank and /portal/ (files " + portal + ")");
	}

	private static synchronized void rank(HttpExchange ex) throws java.io.IOException {
		Map<String, String> q = query(ex);
		String path = ex.getRequestURI().getPath().substring(6);
		String code = q.getOrDefault("code", "");
		String name = q.getOrDefault("name", "").replaceAll("[\t\r\n]", " ").trim();
		String reply;
		if (path.equals("register")) {
			if (code.length() == 0) {
				do {
					code = String.valueOf(100000 + (int) (Math.random() * 900000));
				} while (players.containsKey(code));
			}
			players.putIfAbsent(code, "");
			if (name.length() > 0) {
				players.put(code, name);
			}
			reply = code;
		} else if (path.equals("submit")) {
			players.putIfAbsent(code, "");
			if (name.length() > 0) {
				players.put(code, name);
			}
			String key = code + "\n" + q.get("cat");
			String[] old = scores.get(key);
			int time = Integer.parseInt(q.get("time"));
			if (old == null || time < Integer.parseInt(old[3])) {
				scores.remove(key);
				scores.put(key, new String[] {code, q.get("cat"), q.getOrDefault("param", ""), String.valueOf(time)});
			}
			reply = "OK";
		} else if (path.equals("top")) {
			reply = list(q.get("cat"), q.getOrDefault("param", "%"), "1".equals(q.get("best")), null, Integer.parseInt(q.getOrDefault("max", "50")));
		} else if (path.equals("friends")) {
			reply = list(q.get("cat"), "%", true, friends.getOrDefault(code, new HashSet<>()), Integer.MAX_VALUE);
		} else if (path.equals("friend")) {
			friends.computeIfAbsent(code, k -> new HashSet<>()).add(q.get("friend"));
			friends.computeIfAbsent(q.get("friend"), k -> new HashSet<>()).add(code);
			reply = "OK";
		} else {
			answer(ex, 404, "no such call".getBytes(), "text/plain");
			return;
		}
		answer(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private static String list(String cat, String param, boolean perPlayer, Set<String> only, int max) {
		Pattern catPattern = like(cat);
		Pattern paramPattern = like(param);
		Map<String, String[]> rows = new LinkedHashMap<>();
		for (String[] s : scores.values()) {
			if ((only == null || only.contains(s[0])) && catPattern.matcher(s[1]).matches() && paramPattern.matcher(s[2]).matches()) {
				String key = perPlayer ? s[0] : s[0] + "\n" + s[1];
				String[] old = rows.get(key);
				if (old == null || Integer.parseInt(s[3]) < Integer.parseInt(old[3])) {
					rows.put(key, s);
				}
			}
		}
		List<String[]> sorted = new ArrayList<>(rows.values());
		sorted.sort((a, b) -> Integer.parseInt(a[3]) - Integer.parseInt(b[3]));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < sorted.size() && i < max; i++) {
			out.append(i + 1).append('\t').append(players.get(sorted.get(i)[0])).append('\t').append(sorted.get(i)[3]).append('\n');
		}
		return out.toString();
	}

	private static Pattern like(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : (pattern == null ? "%" : pattern).toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	private static Map<String, String> query(HttpExchange ex) throws java.io.IOException {
		String raw = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			raw = raw == null || body.isEmpty() ? (raw == null ? body : raw) : raw + "&" + body;
		}
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void portal(HttpExchange ex) throws java.io.IOException {
		File file = new File(portal, ex.getRequestURI().getPath().substring(8)).getCanonicalFile();
		if (!file.getPath().startsWith(portal.getPath() + File.separator) || !file.isFile()) {
			answer(ex, 404, "not found".getBytes(), "text/plain");
			return;
		}
		String type = Files.probeContentType(file.toPath());
		answer(ex, 200, Files.readAllBytes(file.toPath()), type == null ? "application/octet-stream" : type);
	}

	private static void answer(HttpExchange ex, int status, byte[] body, String type) throws java.io.IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

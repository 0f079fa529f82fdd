// Stand-in for the game's highscore server, which cannot be had: it answers ScoreClient's
// register, submit and query requests from what it was sent, kept in memory, on 127.0.0.1 only.
// Start: java stubs/ScoreServer.java [port]   (default 8080; the game reaches it as its HTTP proxy)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	/** One client: the number it registered as, its name, its best score and its kills. */
	static final class Player {
		int number;
		String name = "";
		long score = -1;
		long kills;
	}

	private final Map<String, Player> players = new HashMap<>();
	/** Clients with a score, best first; equal scores keep the order they came in. */
	private final List<Player> ranking = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", scores::handle);
		server.start();
		System.out.println("Score server stand-in on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String answer;
		synchronized (this) {
			answer = answer(query);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(exchange.getRequestURI() + " -> " + answer.replace('\n', ' '));
	}

	private String answer(Map<String, String> query) {
		String id = query.get("clientid");
		if (id == null) {
			return "0\nNO CLIENT ID\n";
		}
		Player player = players.get(id);
		if (player == null) {
			player = new Player();
			player.number = players.size() + 1;
			players.put(id, player);
		}
		if (query.containsKey("name")) {
			String name = query.get("name");
			for (Map.Entry<String, Player> other : players.entrySet()) {
				if (!other.getKey().equals(id) && other.getValue().name.equals(name)) {
					return "-1\n";
				}
			}
			player.name = name;
			return player.number + "\n";
		}
		if (query.containsKey("score")) {
			long score = Long.parseLong(query.get("score"));
			if (query.containsKey("kills")) {
				player.kills += Long.parseLong(query.get("kills"));
			}
			if (score > player.score) {
				player.score = score;
				ranking.remove(player);
				int at = 0;
				while (at < ranking.size() && ranking.get(at).score >= score) {
					at++;
				}
				ranking.add(at, player);
			}
		}
		if (ranking.isEmpty()) {
			return "0\nNO SCORES YET\n";
		}
		StringBuilder text = new StringBuilder();
		int rows = Math.min(10, ranking.size());
		text.append(rows).append('\n');
		for (int i = 0; i < rows; i++) {
			Player row = ranking.get(i);
			text.append(i + 1).append('\n').append(row.name).append('\n').append(row.score).append('\n');
		}
		int rank = ranking.indexOf(player);
		if (rank < rows) {
			text.append("0\n");
		} else {
			text.append("1\n").append(rank + 1).append('\n').append(player.name).append('\n').append(player.score)
					.append('\n');
		}
		return text.toString();
	}

	/** Splits a raw query at '&' and '=', and decodes %XX alone: a '+' stays a '+'. */
	private static Map<String, String> parse(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null) {
			return query;
		}
		for (String pair : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), decode(pair.substring(equals + 1)));
			}
		}
		return query;
	}

	private static String decode(String text) {
		byte[] bytes = new byte[text.length()];
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '%' && i + 2 < text.length()) {
				bytes[length++] = (byte) Integer.parseInt(text.substring(i + 1, i + 3), 16);
				i += 2;
			} else {
				bytes[length++] = (byte) c;
			}
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}

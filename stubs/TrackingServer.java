// Replacement for the tracking server's REST API, which can't be had here. It serves the app and
// RestApiTest on 127.0.0.1 under /track-web/api/, from a plain-text data file read on every request:
//
//   java stubs/TrackingServer.java DATA_FILE PORT
//
// Data file: one entry a line, fields split by white space, the last field of account and vehicle
// lines running to the end of the line; '#' starts a comment. Vehicles, inputs and states belong to
// the account above them.
//   account ACCOUNT_ID USERNAME PASSWORD NAME
//   vehicle VEHICLE_ID PLATE NAME                    (PLATE "-" for none)
//   input VEHICLE_ID KEY MAX_VALUE TYPE              (an input interpretation, such as IGN)
//   state VEHICLE_ID ACQUIRED LATITUDE LONGITUDE SPEED ODOMETER CURRENT_DISTANCE VALID [KEY=VALUE ...]
//                                                    (the latest state; ACQUIRED in epoch ms)
// Every request needs HTTP Basic credentials of an account, except ?function=authenticate, which
// takes them from its username and password parameters; without them, or with wrong ones, the
// answer is 401 with a Basic challenge and an empty body. Lists of one element are sent as a single
// object, as the app expects of the server.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {
	private static final String BASE = "/track-web/api/";

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext(BASE, exchange -> {
			try {
				handle(exchange, Files.readAllLines(data, StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				e.printStackTrace();
				send(exchange, 500, "");
			}
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + BASE);
	}

	private static void handle(HttpExchange exchange, List<String> lines) throws IOException {
		String user = null, password = null;
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			if (colon >= 0) {
				user = pair.substring(0, colon);
				password = pair.substring(colon + 1);
			}
		}
		String action = exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		boolean authenticate = action.isEmpty() && "authenticate".equals(query.get("function"));
		if (authenticate) {
			user = query.get("username");
			password = query.get("password");
		}
		List<String[]> account = accountLines(lines, user, password);
		if (account == null) {
			unauthorized(exchange);
			return;
		}
		String[] head = account.get(0);
		if (action.equals("vehicles")) {
			send(exchange, 200, "{\"vehicles\":" + vehicles(account) + "}");
		} else if (action.equals("locations/json")) {
			send(exchange, 200, "{\"states\":" + states(account) + "}");
		} else if (authenticate) {
			send(exchange, 200, "{\"account\":{\"accountId\":" + head[1] + ",\"name\":" + quote(head[4]) + "}}");
		} else {
			send(exchange, 404, "");
		}
	}

	/** The lines of the account with these credentials, its own line first; null when none has them. */
	private static List<String[]> accountLines(List<String> lines, String user, String password) {
		List<String[]> result = null;
		for (String line : lines) {
			int hash = line.indexOf('#');
			String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (text.isEmpty()) {
				continue;
			}
			String kind = text.split("\\s+", 2)[0];
			int limit = kind.equals("account") ? 5 : kind.equals("vehicle") ? 4 : 0;
			String[] fields = text.split("\\s+", limit);
			if (kind.equals("account")) {
				if (result != null) {
					break;
				}
				if (fields[2].equals(user) && fields[3].equals(password)) {
					result = new ArrayList<String[]>();
					result.add(fields);
				}
			} else if (result != null) {
				result.add(fields);
			}
		}
		return result;
	}

	private static String vehicles(List<String[]> account) {
		List<String> vehicles = new ArrayList<String>();
		for (String[] v : account) {
			if (!v[0].equals("vehicle")) {
				continue;
			}
			List<String> inputs = new ArrayList<String>();
			for (String[] i : account) {
				if (i[0].equals("input") && i[1].equals(v[1])) {
					inputs.add("{\"key\":" + quote(i[2]) + ",\"maxValue\":" + i[3] + ",\"type\":" + quote(i[4])
							+ ",\"vehicleId\":" + i[1] + "}");
				}
			}
			vehicles.add("{\"vehicleId\":" + v[1] + ",\"name\":" + quote(v[3]) + ",\"plateNumber\":"
					+ quote(v[2].equals("-") ? "" : v[2]) + (inputs.isEmpty() ? "" : ",\"interpretations\":" + list(inputs))
					+ "}");
		}
		return "[" + String.join(",", vehicles) + "]";
	}

	private static String states(List<String[]> account) {
		List<String> states = new ArrayList<String>();
		for (String[] s : account) {
			if (!s[0].equals("state")) {
				continue;
			}
			List<String> values = new ArrayList<String>();
			for (int i = 9; i < s.length; i++) {
				String[] pair = s[i].split("=", 2);
				values.add("{\"key\":" + quote(pair[0]) + ",\"value\":" + quote(pair[1]) + "}");
			}
			states.add("{\"vehicleId\":" + s[1] + ",\"acquired\":" + s[2] + ",\"latitude\":" + s[3]
					+ ",\"longitude\":" + s[4] + ",\"speed\":" + s[5] + ",\"odometer\":" + s[6]
					+ ",\"currentDistance\":" + s[7] + ",\"valid\":" + Boolean.parseBoolean(s[8])
					+ (values.isEmpty() ? "" : ",\"inputValues\":{\"inputValue\":" + list(values) + "}") + "}");
		}
		return "[" + String.join(",", states) + "]";
	}

	private static String list(List<String> items) {
		return items.size() == 1 ? items.get(0) : "[" + String.join(",", items) + "]";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String part : rawQuery.split("&")) {
				String[] pair = part.split("=", 2);
				result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
		}
		return result;
	}

	private static void unauthorized(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tracking\"");
		send(exchange, 401, "");
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * A stand-in for the push server, which can't be had here: a small HTTP server on loopback that
 * answers the library's two requests from the data file beside it (push_data.txt), the way
 * ValviZoNotificationThread reads them. Start it with
 *     java stubs/PushServerStub.java [port] [data file]
 * and name http://127.0.0.1:PORT/index.php? as <server_url> in the private config "PushService".
 */
package com.valvizo.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServerStub {

	private static final String[] NOTIFICATION_FIELDS = { "p", "t", "s", "u", "i", "c" };

	private final List<String[]> entries = new ArrayList<String[]>();

	public PushServerStub(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) entries.add(line.split("\\|", -1));
		}
	}

	// Serves on the loopback address; port 0 takes a free one. Returns the port.
	public int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	// I2: the time strategy and the skus. I1: the plain entries above the request's l and the
	// weekly ones above its w. Anything else fails with r=1.
	String answer(URI uri) {
		Map<String, String> query = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		System.out.println("push server stub: " + uri.getPath() + " " + query);
		if (!uri.getPath().endsWith("/index.php")) return "{\"r\":1}";
		if ("I2".equals(query.get("req"))) {
			return "{\"r\":0,\"d\":{\"tml\":[" + list("time", Integer.MIN_VALUE, "l", "d") + "],\"sl\":["
					+ list("sku", Integer.MIN_VALUE, "si", "pn") + "]}}";
		}
		if ("I1".equals(query.get("req"))) {
			return "{\"r\":0,\"d\":{\"nl\":[" + list("nl", index(query.get("l")), NOTIFICATION_FIELDS)
					+ "],\"wnl\":[" + list("wnl", index(query.get("w")), NOTIFICATION_FIELDS) + "]}}";
		}
		return "{\"r\":1}";
	}

	private static int index(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// The entries of one kind whose first field is above the given index, as JSON objects.
	private String list(String kind, int above, String... names) {
		StringBuilder json = new StringBuilder();
		for (String[] entry : entries) {
			if (!entry[0].equals(kind) || Integer.parseInt(entry[1]) <= above) continue;
			json.append(json.length() > 0 ? ",{" : "{");
			for (int i = 0; i < names.length; i++) {
				String value = entry[i + 1].replace("\\", "\\\\").replace("\"", "\\\"");
				json.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":\"").append(value).append('"');
			}
			json.append('}');
		}
		return json.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = new PushServerStub(args.length > 1 ? args[1] : "stubs/push_data.txt")
				.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("push server stub at http://127.0.0.1:" + port + "/index.php?");
	}
}

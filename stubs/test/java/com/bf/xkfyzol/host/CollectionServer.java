package com.bf.xkfyzol.host;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small working replacement for the analytics collection server, on loopback (JDK HttpServer).
 * Every request is a POST signed with the Shield scheme; one with a wrong key or signature gets 401.
 * <ul>
 * <li>/addr (JSON): answers {"enable": true, "report_addr": ".../report"}, or {"enable": false}
 * for the app id it was told to refuse.</li>
 * <li>/blacklist (JSON): answers the JSON file it was given, or {}.</li>
 * <li>/report (MessagePack pack set): decodes it with msgpack-core, prints it as JSON and keeps it
 * in {@link #reports}.</li>
 * </ul>
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=com.bf.xkfyzol.host.CollectionServer
 * -Dexec.args="PORT KEY SECRET [BLACKLIST_JSON_FILE] [REFUSED_APP_ID]"
 */
public class CollectionServer {
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final String requestKey;
	private final String requestSecret;
	private final String blacklist;
	private final String refusedAppId;

	public CollectionServer(int port, String requestKey, String requestSecret, String blacklist, String refusedAppId)
			throws IOException {
		this.requestKey = requestKey;
		this.requestSecret = requestSecret;
		this.blacklist = blacklist == null ? "{}" : blacklist;
		this.refusedAppId = refusedAppId;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws Exception {
		String blacklist = args.length > 3 ? new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8) : null;
		new CollectionServer(Integer.parseInt(args[0]), args[1], args[2], blacklist, args.length > 4 ? args[4] : null).start();
		System.out.println("collection server on 127.0.0.1:" + args[0]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (!signed(exchange.getRequestHeaders().getFirst("Authorization"), path, body)) {
				System.out.println("collection server: refused " + path + ", bad signature");
				answer(exchange, 401, "{\"error\":\"signature\"}");
			} else if (path.equals("/addr")) {
				String appId = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
						.get("app_id").getAsString();
				boolean refused = appId.equals(refusedAppId);
				answer(exchange, 200, refused ? "{\"enable\":false}"
						: "{\"enable\":true,\"report_addr\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/report\"}");
			} else if (path.equals("/blacklist")) {
				answer(exchange, 200, blacklist);
			} else if (path.equals("/report")) {
				MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(body);
				String json = unpacker.unpackValue().toJson();
				reports.add(json);
				System.out.println("collection server: report " + json);
				answer(exchange, 200, "{\"ok\":true}");
			} else {
				answer(exchange, 404, "{}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer(exchange, 400, "{}");
		}
	}

	/**
	 * The header is the URL-encoded "Shield RequestKey=..,RequestTime=..,Nonce=..,Signature=..";
	 * the signature is the hex HMAC-SHA256, under the secret, of "Shield", key, time, nonce, "POST",
	 * path, "" and Base64(hex SHA-256 of the body), one per line.
	 */
	private boolean signed(String header, String path, byte[] body) throws Exception {
		if (header == null) {
			return false;
		}
		String decoded = URLDecoder.decode(header, "UTF-8");
		if (!decoded.startsWith("Shield ")) {
			return false;
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : decoded.substring(7).split(",")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				fields.put(field.substring(0, eq), field.substring(eq + 1));
			}
		}
		String bodyHash = Base64.getEncoder().encodeToString(
				hex(MessageDigest.getInstance("SHA-256").digest(body)).getBytes(StandardCharsets.UTF_8));
		String text = String.join("\n", "Shield", requestKey, fields.get("RequestTime"), fields.get("Nonce"), "POST",
				path, "", bodyHash);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(requestSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return requestKey.equals(fields.get("RequestKey"))
				&& hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).equals(fields.get("Signature"));
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

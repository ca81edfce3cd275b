/*
 * Part of the stand-in servers in stubs/ (see StubServers): the plain HTTP side that both share.
 * It listens on 127.0.0.1, splits the path into URL-decoded segments and answers JSON text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

public abstract class JsonServer {
	private final HttpServer http;

	protected JsonServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Answers the request: a JSON object, or the bytes of a file when it returns a Path. */
	protected abstract Object answer(String imei, String[] path, String body) throws Exception;

	static JSONObject response(String response) throws Exception {
		return new JSONObject().put("response", response);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
			String[] path = new String[raw.length];
			for (int i = 0; i < raw.length; i++)
				path[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object answer;
			synchronized (this) {
				answer = answer(exchange.getRequestHeaders().getFirst("imei"), path, body);
			}
			if (answer instanceof Path) {
				out = Files.readAllBytes((Path) answer);
				type = "application/octet-stream";
			} else {
				out = answer.toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, out.length);
		} catch (Exception ex) {
			out = ex.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(404, out.length);
		}
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}

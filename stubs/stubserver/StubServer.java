package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's servers on this machine: serves the files of a folder (GET) and stands in
 * for the push registry, where a PUT with HTTP Basic credentials stores its body under its path
 * and answers 200 with it, a GET of that path returns it, and a PUT without credentials gets 401.
 *
 * Run alone: java -cp target/classes stubserver.StubServer PORT FOLDER
 */
public class StubServer implements HttpHandler {

	private final HttpServer server;
	private final File root;
	private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();

	public StubServer(int port, File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("PUT".equals(method)) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !authorization.startsWith("Basic ")) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"registry\"");
				respond(exchange, 401, "text/plain", "credentials required".getBytes("UTF-8"));
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			stored.put(path, body);
			respond(exchange, 200, "application/json", body);
		} else if ("GET".equals(method)) {
			byte[] body = stored.get(path);
			File file = new File(root, path);
			if (body == null && !path.contains("..") && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
			if (body == null) {
				respond(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			} else {
				respond(exchange, 200, contentType(path), body);
			}
		} else {
			respond(exchange, 405, "text/plain", "method not allowed".getBytes("UTF-8"));
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".json")) {
			return "application/json";
		} else if (path.endsWith(".png")) {
			return "image/png";
		} else if (path.endsWith(".jpg")) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File root = new File(args.length > 1 ? args[1] : ".");
		StubServer stub = new StubServer(port, root);
		stub.start();
		System.out.println("Stub server on http://127.0.0.1:" + stub.getPort() + "/ serving " + root.getAbsolutePath());
	}
}

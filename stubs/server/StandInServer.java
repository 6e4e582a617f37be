// Stand-in for the game's servers, which can't be had here: a small HTTP server on 127.0.0.1.
// A multipart POST plays the upload server: it stores the form's files and answers 200 with a
// JSON object of the playerId and the stored file names, or 400 when the form holds no file.
// A PUT plays the OSS bucket named at start, reached through the JVM's HTTP proxy setting: an
// object put into that bucket is stored and answered 200; any other bucket gets OSS's 404
// NoSuchBucket XML error.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HttpHandler on a free loopback port routes requests by method; stored uploads and objects
 * stay in memory, are read back through getUpload and getObject, and last until stop.
 */
public class StandInServer implements HttpHandler {
	private static final Charset BYTES = Charset.forName("ISO-8859-1");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final HttpServer server;
	private final String bucket;
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();

	public StandInServer(String bucket) throws IOException {
		this.bucket = bucket;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public byte[] getUpload(String fileName) {
		return uploads.get(fileName);
	}

	public byte[] getObject(String objectKey) {
		return objects.get(objectKey);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		try {
			if ("PUT".equals(exchange.getRequestMethod())) {
				putObject(exchange, body);
			} else if ("POST".equals(exchange.getRequestMethod())) {
				upload(exchange, body);
			} else {
				answer(exchange, 405, "text/plain", "method not allowed");
			}
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", e.toString());
		}
	}

	private void putObject(HttpExchange exchange, byte[] body) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		String requested = host.split("\\.")[0];
		String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		exchange.getResponseHeaders().set("x-oss-request-id", requestId);
		if (!bucket.equals(requested)) {
			answer(exchange, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>"
					+ "<Code>NoSuchBucket</Code><Message>The specified bucket does not exist.</Message>"
					+ "<RequestId>" + requestId + "</RequestId><HostId>" + host + "</HostId>"
					+ "<BucketName>" + requested + "</BucketName></Error>");
			return;
		}
		objects.put(exchange.getRequestURI().getPath().substring(1), body);
		// The ETag is the hex of Arrays.hashCode of the body, not the MD5 digest of the content
		// that OSS returns for a simple put, and no Authorization header is checked as OSS would
		// check it.
		exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
		answer(exchange, 200, "text/plain", "");
	}

	private void upload(HttpExchange exchange, byte[] body) throws Exception {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		JSONObject received = new JSONObject();
		JSONArray files = new JSONArray();
		if (boundary.find()) {
			Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
			for (String part : new String(body, BYTES).split("--" + Pattern.quote(boundary.group(1)))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				if (headersEnd < 0) {
					continue;
				}
				Matcher name = disposition.matcher(new String(part.substring(0, headersEnd).getBytes(BYTES), UTF8));
				String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
				if (!name.find()) {
					continue;
				}
				if (name.group(2) != null) {
					uploads.put(name.group(2), content.getBytes(BYTES));
					files.put(name.group(2));
				} else {
					received.put(name.group(1), new String(content.getBytes(BYTES), UTF8));
				}
			}
		}
		if (files.length() == 0) {
			answer(exchange, 400, "application/json", "{\"error\":\"no file\"}");
			return;
		}
		received.put("files", files);
		answer(exchange, 200, "application/json", received.toString());
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

/*
 * Stand-in for the SDK's ad service, which cannot be had here. A small HTTPS server on this
 * machine that answers the paths the SDK calls, in the shapes it parses. The SDK's host names are
 * pointed at 127.0.0.1 by the JVM's hosts file (-Djdk.net.hosts.file), and its certificate is the
 * one in the trust store that the build makes (-Djavax.net.ssl.trustStore). Tests and the example
 * start and stop it themselves.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	public static final String BASE = "https://api.adserver.example";
	/** Each impression earns this much of the currency. */
	public static final long REWARD_PER_IMPRESSION = 5;

	/** The campaign type of the ads served ("TPA" among them). */
	public static volatile String campaignType = "CPM";
	/** Markup served as the ad's HTML component, or null for an image ad. */
	public static volatile String html;
	/** When set, the connection is lost partway through each creative. */
	public static volatile boolean cutCreatives;

	/** The path and query of every request received, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static final Map<String, Long> totals = new ConcurrentHashMap<String, Long>();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", AdServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static synchronized void reset() {
		requests.clear();
		totals.clear();
		campaignType = "CPM";
		html = null;
		cutCreatives = false;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query != null ? "?" + query : ""));
		Map<String, String> params = parse(query);

		if (path.equals("/api/v2/ad")) {
			String user = params.get("appId") + "/" + params.get("userId");
			StringBuilder images = new StringBuilder();
			for (String density : new String[] { "ldpi", "mdpi", "hdpi", "xhdpi" }) {
				images.append(images.length() > 0 ? "," : "").append('"').append(density)
						.append("\":{\"url\":\"").append(BASE).append("/creatives/ad_").append(density).append(".png\"}");
			}
			String body = "{\"status\":\"success\",\"type\":" + quote(campaignType)
					+ ",\"components\":{\"images\":{" + images + "}"
					+ ",\"beacons\":[" + quote(BASE + "/impression?user=" + user) + "]"
					+ ",\"tracking_url\":" + quote(BASE + "/click?user=" + user)
					+ ",\"html\":" + quote(html) + "}"
					+ ",\"destination\":{\"url\":" + quote(BASE + "/landing") + "}}";
			send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/creatives/") && cutCreatives) {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(creative(), 0, 100);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		} else if (path.startsWith("/creatives/")) {
			send(exchange, 200, "image/png", creative());
		} else if (path.equals("/impression")) {
			String[] user = params.get("user").split("/", 2);
			long total = totals.merge(params.get("user"), REWARD_PER_IMPRESSION, Long::sum);
			String body = "{\"appid\":" + quote(user[0]) + ",\"userid\":" + quote(user[1])
					+ ",\"virtualcurrencyname\":\"coin\",\"totalamountearned\":" + total + "}";
			send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/click") || path.equals("/landing")
				|| path.equals("/api/v2/custom_content_impression") || path.equals("/api/v2/custom_content_click")) {
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A small solid placeholder creative, drawn as a PNG. */
	private static byte[] creative() throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, 0xD05A28);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

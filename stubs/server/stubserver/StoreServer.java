// Stand-in for the store's web API and its update server, which can't be had: a small HTTPS server over the data in
// stubs/server/store.json. The app reaches it as its HTTPS proxy: each CONNECT is tunnelled to the server's own TLS
// endpoint, whose certificate (made with the JDK's keytool at start) names the hosts it stands in for, so it routes on
// the path alone: the JSON routes under /index.php/api/, solid-colour PNGs for image paths (*-WxH.png), and for APK
// paths the bytes of the app's size, with Range requests honoured. Run alone: java stubserver.StoreServer [port] [data file].
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
	private static final String API = "/index.php/api/";
	private static final Pattern IMAGE = Pattern.compile(".*-(\\d+)x(\\d+)\\.png");
	private static final int CHUNK = 8192;
	/** the hosts of the app's API; the data's own hosts (pictures, APKs) are read from the data file */
	private static final List<String> API_HOSTS = Arrays.asList("appstore.example", "catalog.example", "store.example",
			"store.palapps.example", "update.example");
	private static final Pattern HOST = Pattern.compile("https?://([^/\"]+)");
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private final Gson gson = new Gson();
	private final JsonObject data;
	private final HttpsServer https;
	private final ServerSocket proxy;
	private final Path keys;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/** the server's certificate, for a client to trust as a phone trusts an installed one */
	public final KeyStore certificate;
	/** the Range header of each APK request, in order ("" for none) */
	public final List<String> apkRanges = Collections.synchronizedList(new ArrayList<String>());
	/** when a test sets it, every API route answers 200 with this body, as a broken server would */
	public volatile String brokenApi;

	public StoreServer(int port, String dataFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		data = gson.fromJson(text, JsonObject.class);
		Set<String> hosts = new LinkedHashSet<String>(API_HOSTS);
		for (Matcher host = HOST.matcher(text); host.find();) {
			hosts.add(host.group(1));
		}
		SSLContext tls;
		keys = keytool(hosts);
		try (InputStream in = Files.newInputStream(keys)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(store, PASSWORD);
			tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			certificate = KeyStore.getInstance("PKCS12");
			certificate.load(null, null);
			certificate.setCertificateEntry("store", store.getCertificate("store"));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.setExecutor(threads);
		https.createContext("/", exchange -> {
			try {
				route(exchange);
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		https.start();
		proxy = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		new Thread(this::accept, "store-server-proxy").start();
	}

	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		https.stop(0);
		threads.shutdownNow();
	}

	/** a key pair with a self-signed certificate for these hosts, made by the JDK's keytool in a new folder */
	private static Path keytool(Set<String> hosts) throws IOException {
		Path folder = Files.createTempDirectory("store-server");
		Path file = folder.resolve("store.p12");
		folder.toFile().deleteOnExit();
		file.toFile().deleteOnExit();
		StringBuilder names = new StringBuilder("SAN=");
		for (String host : hosts) {
			names.append(names.length() > 4 ? ",dns:" : "dns:").append(host);
		}
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=store stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
				"-keystore", file.toString(), "-storepass", new String(PASSWORD)).redirectErrorStream(true).start();
		String output = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
		try {
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		return file;
	}

	private void accept() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				threads.execute(() -> tunnel(client));
			} catch (IOException e) {
				return; // closed by stop()
			}
		}
	}

	/** answers the app's CONNECT, then carries the bytes both ways between it and the TLS endpoint */
	private void tunnel(Socket client) {
		try (Socket app = client; Socket server = new Socket("localhost", https.getAddress().getPort())) {
			StringBuilder head = new StringBuilder();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = app.getInputStream().read()) != -1;) {
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				app.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			threads.execute(() -> pipe(server, app));
			pipe(app, server);
		} catch (IOException e) {
			// the app or the endpoint went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[CHUNK];
		try {
			for (int n; (n = from.getInputStream().read(buffer)) != -1;) {
				to.getOutputStream().write(buffer, 0, n);
				to.getOutputStream().flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private void route(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String broken = brokenApi;
		if (path.startsWith(API) && broken != null) {
			send(exchange, 200, "text/html", broken.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith(API)) {
			JsonElement answer = api(path.substring(API.length()).split("/"), exchange);
			if (answer == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		Matcher image = IMAGE.matcher(path);
		if (image.matches()) {
			send(exchange, 200, "image/png", png(path, Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2))));
			return;
		}
		int size = apkSize(path);
		if (size < 0) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			sendApk(exchange, apk(path, size));
		}
	}

	private JsonElement api(String[] p, HttpExchange exchange) throws IOException {
		switch (p[0]) {
		case "apps":
			if (p.length == 1) {
				return data.get("apps");
			}
			if (p.length >= 3 && p[1].equals("key")) {
				return version(p[2]);
			}
			if (p.length >= 3 && (p[1].equals("classid") || p[1].equals("ageid"))) {
				String field = p[1].equals("classid") ? "ClassId" : "AgeId";
				int limit = p.length >= 5 && p[3].equals("limit") ? Integer.parseInt(p[4]) : Integer.MAX_VALUE;
				JsonArray found = new JsonArray();
				for (JsonElement app : data.getAsJsonArray("apps")) {
					if (found.size() < limit && app.getAsJsonObject().get(field).getAsString().equals(p[2])) {
						found.add(app);
					}
				}
				return found;
			}
			return null;
		case "ages":
		case "carousels":
			return data.get(p[0]);
		case "screenshots":
			JsonArray shots = new JsonArray();
			for (JsonElement shot : data.getAsJsonArray("screenshots")) {
				if (shot.getAsJsonObject().get("App_Id").getAsString().equals(p[2])) {
					shots.add(shot);
				}
			}
			return shots;
		case "apps_downloads_add":
			String form = new String(readAll(exchange), StandardCharsets.UTF_8);
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				if (pair[0].equals("appid") && pair.length == 2) {
					JsonObject app = app(URLDecoder.decode(pair[1], "UTF-8"));
					if (app != null) {
						synchronized (data) {
							app.addProperty("DownloadTimes", app.get("DownloadTimes").getAsInt() + 1);
						}
						return app.get("DownloadTimes");
					}
				}
			}
			return null;
		default:
			return null;
		}
	}

	private JsonObject app(String id) {
		for (JsonElement app : data.getAsJsonArray("apps")) {
			if (app.getAsJsonObject().get("Id").getAsString().equals(id)) {
				return app.getAsJsonObject();
			}
		}
		return null;
	}

	/** the update record of this key, with the MD5 of the APK that it points to */
	private JsonElement version(String key) {
		JsonObject update = data.getAsJsonObject("updates").getAsJsonObject(key);
		if (update == null) {
			return null;
		}
		JsonObject version = update.deepCopy();
		String path = URI.create(version.get("apkPath").getAsString()).getPath();
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(apk(path, apkSize(path)))) {
				hex.append(String.format("%02x", b));
			}
			version.addProperty("MD5", hex.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return version;
	}

	/** the size in bytes of the APK at this path: an app's Apk_Size or an update's apkSize, in KB; -1 if none */
	private int apkSize(String path) {
		for (JsonElement app : data.getAsJsonArray("apps")) {
			JsonObject a = app.getAsJsonObject();
			if (URI.create(a.get("Apk_Path").getAsString()).getPath().equals(path)) {
				return a.get("Apk_Size").getAsInt() * 1024;
			}
		}
		for (java.util.Map.Entry<String, JsonElement> update : data.getAsJsonObject("updates").entrySet()) {
			JsonObject u = update.getValue().getAsJsonObject();
			if (URI.create(u.get("apkPath").getAsString()).getPath().equals(path)) {
				return u.get("apkSize").getAsInt() * 1024;
			}
		}
		return -1;
	}

	/** the same bytes for the same path every time */
	public static byte[] apk(String path, int size) {
		byte[] bytes = new byte[size];
		int seed = path.hashCode();
		for (int i = 0; i < size; i++) {
			seed = seed * 1103515245 + 12345;
			bytes[i] = (byte) (seed >>> 16);
		}
		return bytes;
	}

	private static byte[] png(String path, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** sends the APK from the requested offset in chunks, a little at a time as a network would */
	private void sendApk(HttpExchange exchange, byte[] apk) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		apkRanges.add(range == null ? "" : range);
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			// Only the start of the range is read, so bytes=0-99 still gets every byte from 0 to
			// the end; a server keeping to the HTTP Range standard would send just those 100
			// bytes.
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from >= apk.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
				send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		// Any Range header gets 206, even one not starting with bytes=, which then gets the whole
		// file with no Content-Range; a standard HTTP server ignores a range it cannot read and
		// answers 200.
		exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int at = from; at < apk.length; at += CHUNK) {
				out.write(apk, at, Math.min(CHUNK, apk.length - at));
				out.flush();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		return readAll(exchange.getRequestBody());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[CHUNK];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		StoreServer server = new StoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/server/store.json");
		System.out.println("store server on localhost:" + server.getPort()
				+ " (point the app at it with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + server.getPort()
				+ "); its certificate is in " + server.keys + " (alias store, password " + new String(PASSWORD) + ")");
	}
}

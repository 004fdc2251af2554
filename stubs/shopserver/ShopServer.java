package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the shop's server, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers the app's /app/NAME.action calls from its own seed data (stubs/shopserver/seed.json, or
 * the file named by the system property shop.seed) and its in-memory state, and serves the files
 * its replies point at: images as generated solid-colour PNGs, book files in the reader's text
 * format, other files as plain placeholders. Started by the tests (start(0)) or on its own:
 * java -cp CLASSPATH shopserver.ShopServer [PORT].
 */
public class ShopServer {
	private final HttpServer http;
	private volatile Shop shop;

	private ShopServer(HttpServer http, Map<String, Object> seed) {
		this.http = http;
		this.shop = new Shop(seed, "http://127.0.0.1:" + http.getAddress().getPort());
	}

	/** Loads the seed data and starts the server on the port (0: a free one). */
	public static ShopServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			final ShopServer server = new ShopServer(http, loadSeed());
			http.createContext("/", ex -> server.handle(ex));
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "shopserver");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return shop.baseUrl;
	}

	/** The seed's settings (the app's current version, study rules, ...), for an operator or a test to change. */
	public Map<String, Object> settings() {
		return shop.settings;
	}

	/** Forgets every change that calls made: the data is the seed's again. */
	public void reset() {
		try {
			shop = new Shop(loadSeed(), shop.baseUrl);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws InterruptedException {
		ShopServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(server.baseUrl());
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> loadSeed() throws IOException {
		String name = System.getProperty("shop.seed", "stubs/shopserver/seed.json");
		InputStream in = new File(name).exists() ? Files.newInputStream(new File(name).toPath())
				: ShopServer.class.getResourceAsStream("/shopserver/seed.json");
		if (in == null) {
			throw new IOException("seed data not found: " + name);
		}
		try {
			return (Map<String, Object>) new JSONDeserializer<Object>().deserialize(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Matcher m = Pattern.compile("/app/(\\w+)\\.action").matcher(path);
			if (m.matches()) {
				Map<String, String> params = new HashMap<String, String>();
				parseForm(ex.getRequestURI().getRawQuery(), params);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				byte[] body = readAll(ex.getRequestBody());
				if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
					parseForm(new String(body, StandardCharsets.UTF_8), params);
				}
				Map<String, Object> reply;
				synchronized (shop) {
					reply = shop.call(m.group(1), params);
				}
				System.out.println("[shopserver] " + m.group(1) + " -> " + reply.get("err_msg"));
				send(ex, 200, "application/json; charset=UTF-8", new JSONSerializer().deepSerialize(reply).getBytes(StandardCharsets.UTF_8));
			} else {
				serveFile(ex, path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Files: those the shop keeps (Shop.files), images, book files (/upload/book/ID.ext, /upload/ebook/ID[_free].ext), and placeholders for the rest. */
	private void serveFile(HttpExchange ex, String path) throws IOException {
		String file = path.substring(path.lastIndexOf('/') + 1);
		String base = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
		String ext = file.substring(base.length()).toLowerCase();
		byte[] data;
		String type;
		synchronized (shop) {
			data = shop.files.get(path);
		}
		if (data != null) {
			send(ex, 200, ext.matches("\\.(html|jsp)") ? "text/html; charset=UTF-8" : "image/jpeg", data);
			return;
		}
		if (ext.matches("\\.(png|jpg|jpeg|gif)")) {
			data = png(90, 120, 0x404040 | (path.hashCode() & 0xbfbfbf));
			type = "image/png";
		} else if (path.startsWith("/upload/book/") || path.startsWith("/upload/ebook/")) {
			String text;
			synchronized (shop) {
				text = ReadingActions.bookFile(shop, base);
			}
			if (text == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "no such book".getBytes(StandardCharsets.UTF_8));
				return;
			}
			data = text.getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		} else {
			data = ("placeholder for " + path + "\n").getBytes(StandardCharsets.UTF_8);
			type = "application/octet-stream";
		}
		// Ranges of the form bytes=START-END (the app's downloader asks for these).
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches()) {
			int from = Math.min(Integer.parseInt(range.group(1)), data.length);
			int to = range.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(range.group(2)), data.length - 1);
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(data, from, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, type, part);
		} else {
			send(ex, 200, type, data);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** A solid-colour RGB PNG, written by hand (no java.awt under Robolectric). */
	static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] head = ByteBuffer.allocate(8).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).array();
		CRC32 crc = new CRC32();
		crc.update(head, 4, 4);
		crc.update(data, 0, data.length);
		out.write(head, 0, 8);
		out.write(data, 0, data.length);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}
}

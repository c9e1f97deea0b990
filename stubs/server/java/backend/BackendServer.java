package backend;

import com.rsa.fips.ProviderLocator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend (R.string.RAS_URL, IMG_URL, MANUAL_URL_*, PRIVACY_POLICY_URL,
 * STORE_URL, all http://127.0.0.1:18080/...) and the CT-KIP provisioning service (/ctkip): one HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) whose state comes from a data file.
 * <p>
 * Command line: {@code BackendServer [PORT [DATA_FILE [KEY=VALUE...]]]} serves (defaults 18080 and
 * stubs/server/data.properties; KEY=VALUE adds to or overrides the data file);
 * {@code BackendServer link SERVICEID USERID [DATA_FILE]} prints a user's deep link. In process:
 * {@code start(port, dataFile, settings...)}, {@code stop()}, {@code store()},
 * {@code deepLink(serviceId, userId)}.
 */
public final class BackendServer {

	private final HttpServer http;
	private final ExecutorService executor;
	private final Store store;
	private final RasHandler ras;
	private final StaticPages pages;
	private final CtkipHandler ctkip;

	private BackendServer(int port, Path dataFile, String... settings) throws IOException {
		store = Store.load(dataFile, settings);
		ras = new RasHandler(store, StandInKeys.read(store.keysFile, "tsInfoCipherKey"));
		pages = new StaticPages(store.dataDir);
		ctkip = new CtkipHandler(store);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::serve);
	}

	/**
	 * Starts a server on 127.0.0.1:port (0 = any free port) with the state of the data file, plus
	 * settings "key=value" in the data file's form.
	 */
	public static BackendServer start(int port, Path dataFile, String... settings) throws IOException {
		BackendServer server = new BackendServer(port, dataFile, settings);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The live state: services, users, tokens, transactions. */
	public Store store() {
		return store;
	}

	/** The deep link (otpa://token?param=...) that registers the user's token. */
	public String deepLink(String serviceId, String userId) throws Exception {
		return DeepLink.link(StandInKeys.read(store.keysFile, "initParamCipherKey"), serviceId, userId);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "text/html; charset=UTF-8";
		try {
			if (path.equals("/ras")) {
				Map<String, String> p = form(ex.getRequestURI().getRawQuery());
				p.putAll(form(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1")));
				body = ras.handle(p, ex.getRequestHeaders().getFirst("User-Agent"));
				type = "text/plain; charset=Shift_JIS";
			} else if (path.equals("/ctkip")) {
				body = ctkip.handle(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				type = "text/xml; charset=UTF-8";
			} else if (path.startsWith("/img/")) {
				body = pages.image(path);
				type = "image/png";
			} else {
				body = pages.page(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Decodes Shift-JIS URL-encoded name=value pairs. */
	static Map<String, String> form(String raw) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return p;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "Shift_JIS"), URLDecoder.decode(pair.substring(eq + 1), "Shift_JIS"));
			}
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		// the SDK's algorithm-4 classes ask the provider "JsafeJCE" for AES; install it as the SDK does (in-process,
		// the app's own SDK installs it, after loading the module as it does on Android)
		if (Security.getProvider("JsafeJCE") == null) {
			Security.addProvider(ProviderLocator.createProvider());
		}
		if (args.length >= 3 && args[0].equals("link")) {
			Path data = Paths.get(args.length > 3 ? args[3] : "stubs/server/data.properties");
			Store store = Store.load(data);
			System.out.println(DeepLink.link(StandInKeys.read(store.keysFile, "initParamCipherKey"), args[1], args[2]));
			return;
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.properties");
		BackendServer server = start(port, data, java.util.Arrays.copyOfRange(args, Math.min(2, args.length), args.length));
		System.out.println("backend stand-in on http://127.0.0.1:" + server.port() + "/ (" + data + ")");
	}
}

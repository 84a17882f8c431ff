/*
 * Serves account files over HTTP on the loopback address, and also over HTTPS when a key store is
 * configured, with handle routing each request by its path: /cloud/xml goes to Api, while file
 * downloads, streams, thumbnails and /s/ links read files through Store, and two paths on one host
 * answer promotion-message registration and polling. Each request is first parsed into a Req,
 * where query parameters win over body fields of the same name and the sid comes from the sid
 * parameter or else the spacesid cookie. Every access to Store, from the daemon pool's request
 * threads and from public methods such as putFile, share and addPromotion, is synchronized on the
 * store object, while file bytes are streamed after that lock is released. After holdDownloads,
 * ranged /cloud/filedownload replies longer than 64 KiB pause after their first 64 KiB until
 * releaseDownloads or a 60-second timeout; stop shuts down both servers and the pool.
 */
package localcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's cloud server (and its promotion-message server): the XML API on
 * /cloud/xml, file downloads, thumbnails, media streams and public share links, over HTTP and
 * HTTPS on 127.0.0.1. Accounts come from stubs/server/accounts.txt; each account's files are
 * kept under dataDir/email/SPACE/CLOUD and /SPACE/TRASH.
 */
public final class LocalCloudServer implements HttpHandler {
	private static final String XML = "text/xml; charset=UTF-8";

	/** A folder-share invitation; state NA (waiting), A (accepted) or R (rejected), permission R or RW. */
	public static final class Share {
		public String id, owner, path, invitee, permission, state, message, created, updated, accessed;
	}

	/** A public share link of an item, with the addresses it was mailed to. */
	public static final class Link {
		public String code, owner, path, password, url;
		public int accesscount;
		public final List<String> mailed = new ArrayList<String>();
	}

	/** One request: parameters from the query, then the form or multipart body; the file part of an upload. */
	static final class Req {
		final HttpExchange ex;
		final Map<String, String> params = new HashMap<String, String>();
		byte[] file = new byte[0];
		String fileName, sid, base;

		Req(HttpExchange ex) {
			this.ex = ex;
		}

		String p(String name) {
			return params.get(name);
		}

		int i(String name, int def) {
			return (int) l(name, def);
		}

		long l(String name, long def) {
			try {
				return Long.parseLong(params.get(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}
	}

	private Store store;
	private Api api;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private volatile CountDownLatch held;

	/**
	 * Starts the server on 127.0.0.1, ports 80 and 443 unless the system properties
	 * localcloud.http.port and localcloud.https.port say otherwise. HTTPS uses the PKCS12 key
	 * store named by javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword.
	 */
	public static LocalCloudServer start(Path dataDir) throws IOException {
		LocalCloudServer s = new LocalCloudServer();
		s.store = new Store(dataDir.toFile(), new File("stubs/server/accounts.txt"));
		s.api = new Api(s.store);
		s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "localcloud");
				t.setDaemon(true);
				return t;
			}
		});
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("localcloud.http.port", 80)), 50);
		s.http.createContext("/", s);
		s.http.setExecutor(s.pool);
		s.http.start();
		String keys = System.getProperty("javax.net.ssl.trustStore");
		if (keys != null) {
			try {
				char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(keys);
				try {
					ks.load(in, password);
				} finally {
					in.close();
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, password);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("localcloud.https.port", 443)), 50);
				s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				s.https.createContext("/", s);
				s.https.setExecutor(s.pool);
				s.https.start();
			} catch (GeneralSecurityException e) {
				s.stop();
				throw new IOException(e);
			}
		}
		return s;
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
		pool.shutdownNow();
	}

	/** A slow network for watching a transfer: each ranged download stops after its first 64 KiB until released. */
	public void holdDownloads() {
		held = new CountDownLatch(1);
	}

	public void releaseDownloads() {
		CountDownLatch h = held;
		held = null;
		if (h != null) {
			h.countDown();
		}
	}

	/** Stores a file (or, for null data, a folder) in an account, e.g. path "/SPACE/CLOUD/a/b.jpg". */
	public void putFile(String email, String path, byte[] data) throws IOException {
		putFile(email, path, data, System.currentTimeMillis());
	}

	public void putFile(String email, String path, byte[] data, long lastModified) throws IOException {
		synchronized (store) {
			File f = store.account(email).file(path);
			if (data == null) {
				f.mkdirs();
			} else {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), data);
			}
			f.setLastModified(lastModified);
		}
	}

	/** Stores a file of size bytes, all zero, without writing them (a sparse file). */
	public void putFile(String email, String path, long size) throws IOException {
		putFile(email, path, new byte[0]);
		synchronized (store) {
			RandomAccessFile f = new RandomAccessFile(store.account(email).file(path), "rw");
			try {
				f.setLength(size);
			} finally {
				f.close();
			}
		}
	}

	/** Removes a file or folder from an account, as another of its devices would. */
	public void delete(String email, String path) {
		synchronized (store) {
			Store.delete(store.account(email).file(path));
			store.moved(store.account(email), path, null);
		}
	}

	/** The stored bytes of a file, or null when there is no such file. */
	public byte[] readFile(String email, String path) throws IOException {
		synchronized (store) {
			File f = store.account(email).file(path);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
	}

	public boolean exists(String email, String path) {
		synchronized (store) {
			return store.account(email).file(path).exists();
		}
	}

	/** An account's nickname as the server keeps it. */
	public String nickname(String email) {
		synchronized (store) {
			return store.account(email).nickname;
		}
	}

	/** An account's profile photo, or null when it has none. */
	public byte[] photo(String email) throws IOException {
		synchronized (store) {
			File f = store.account(email).photo();
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
	}

	/** Adds a login message; category is nonfrequentuser or emergency, dates yyyyMMddhhmmss. */
	public void addMarketingMessage(String category, String id, String startdate, String enddate, String url, String eurl, String closeurl) {
		synchronized (store) {
			store.marketing.add(new String[] {category, id, startdate, enddate, url, eurl, closeurl});
		}
	}

	/** Sets what clientversion answers; the rest comes from the data file. */
	public void setClientVersion(String version, String effective, String forceupgrade) {
		synchronized (store) {
			store.version[0] = version;
			store.version[1] = effective;
			store.version[2] = forceupgrade;
		}
	}

	/** Adds a message for the promotion-message poll; each registered device gets it once. */
	public void addPromotion(String message) {
		synchronized (store) {
			store.promotions.add(message);
		}
	}

	/** All folder-share invitations, in the order they were made. */
	public List<Share> shares() {
		synchronized (store) {
			return new ArrayList<Share>(store.shares);
		}
	}

	/** An owner invites another account to a folder, as invitefoldershare does: it waits (NA). */
	public Share invite(String owner, String path, String invitee, String permission) {
		synchronized (store) {
			Share s = share(owner, path, invitee, permission);
			s.state = "NA";
			s.accessed = null;
			return s;
		}
	}

	/** Shares an owner's folder with an invitee who has accepted it (friends now); permission R or RW. */
	public Share share(String owner, String path, String invitee, String permission) {
		synchronized (store) {
			Share s = new Share();
			s.id = "S" + (++store.next);
			s.owner = owner.toLowerCase();
			s.path = path;
			s.invitee = invitee.toLowerCase();
			s.permission = permission;
			s.state = "A";
			s.created = s.updated = s.accessed = Store.date(System.currentTimeMillis());
			store.shares.add(s);
			if (store.account(s.invitee) != null) {
				befriend(s.owner, s.invitee);
			}
			return s;
		}
	}

	/** Makes two accounts each other's cloud friends. */
	public void befriend(String a, String b) {
		synchronized (store) {
			store.account(a).friends.add(b);
			store.account(b).friends.add(a);
		}
	}

	/** An account's cloud friends (e-mail addresses). */
	public List<String> friends(String email) {
		synchronized (store) {
			return new ArrayList<String>(store.account(email).friends);
		}
	}

	/** The share link of an owner's item, or null. */
	public Link link(String email, String path) {
		synchronized (store) {
			for (Link l : store.links) {
				if (l.owner.equalsIgnoreCase(email) && l.path.equals(path)) {
					return l;
				}
			}
			return null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = parse(ex);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/cloud/xml")) {
				send(ex, 200, XML, api.call(r));
			} else if (path.equals("/cloud/filedownload")) {
				File f;
				synchronized (store) {
					Store.Account u = store.sessions.get(r.sid);
					Store.Node n = u == null ? null : store.resolve(u, r.p("path"));
					f = n == null || n.dir() ? null : n.file();
					if (u == null) {
						send(ex, 401, "text/plain", new byte[0]);
						return;
					}
				}
				if (f == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					sendFile(ex, f, "application/octet-stream", held);
				}
			} else if (path.equals("/cloud/thumbnail")) {
				thumbnail(r);
			} else if (path.equals("/cloud/stream")) {
				File f;
				synchronized (store) {
					Store.Account o = store.byUid(r.p("uid"));
					f = o == null || r.p("path") == null ? null : o.file(r.p("path"));
				}
				if (f == null || !f.isFile()) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					String type = URLConnection.guessContentTypeFromName(f.getName());
					sendFile(ex, f, type == null ? "application/octet-stream" : type);
				}
			} else if (path.startsWith("/s/")) {
				publicLink(r, path.substring(3));
			} else if (r.base.endsWith("://notify.example") && (path.endsWith("/UserRegister.php") || path.endsWith("/AndroidPollPromotionMsg.php"))) {
				send(ex, 200, XML, notification(r, path.endsWith("/UserRegister.php")));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			if (!(e instanceof IOException)) {
				e.printStackTrace();
			}
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException ignored) {
				// the reply had already begun
			}
		} finally {
			ex.close();
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		form(r, ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(ex.getRequestBody(), body, Long.MAX_VALUE);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && m.find()) {
			multipart(r, body.toByteArray(), "--" + m.group(1));
		} else {
			form(r, body.toString("UTF-8"));
		}
		r.sid = r.p("sid");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		m = Pattern.compile("spacesid=([^;\\s]+)").matcher(String.valueOf(cookie));
		if (r.sid == null && m.find()) {
			r.sid = m.group(1);
		}
		r.base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
		return r;
	}

	private static void form(Req r, String s) throws IOException {
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (!r.params.containsKey(name)) {
					r.params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
	}

	/** Fields go to the parameters; the file is the part named file, else the first part with a filename. */
	private static void multipart(Req r, byte[] body, String delimiter) {
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
		boolean found = false;
		for (int i = Store.indexOf(body, delimiter, 0); i >= 0;) {
			int head = i + delimiter.length() + 2;
			int data = Store.indexOf(body, "\r\n\r\n", head);
			if (head > body.length || body[head - 2] == '-' || data < 0) {
				break;
			}
			int end = Store.indexOf(body, "\r\n" + delimiter, data + 4);
			end = end < 0 ? body.length : end;
			String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
			Matcher n = name.matcher(headers), f = fileName.matcher(headers);
			String field = n.find() ? n.group(1) : "";
			byte[] value = Arrays.copyOfRange(body, data + 4, end);
			if (!f.find()) {
				if (!r.params.containsKey(field)) {
					r.params.put(field, new String(value, StandardCharsets.UTF_8));
				}
			} else if (!found && (r.fileName == null || field.equals("file"))) {
				r.file = value;
				r.fileName = f.group(1);
				found = field.equals("file");
			}
			i = end < body.length ? end + 2 : -1;
		}
	}

	private static void copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[65536];
		for (int k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) {
			out.write(buf, 0, k);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** Sends a file, or with a Range header ("bytes=N", "bytes=N-" or "bytes=N-M") the part asked for, as 206. */
	private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
		sendFile(ex, f, type, null);
	}

	private static void sendFile(HttpExchange ex, File f, String type, CountDownLatch hold) throws IOException {
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", -1);
			from = Long.parseLong(se[0].trim());
			to = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(to, Long.parseLong(se[1].trim())) : to;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = Math.max(0, to - from + 1);
		ex.sendResponseHeaders(range != null ? 206 : 200, n == 0 || ex.getRequestMethod().equals("HEAD") ? -1 : n);
		if (n > 0 && !ex.getRequestMethod().equals("HEAD")) {
			InputStream in = new FileInputStream(f);
			try {
				in.skip(from);
				if (hold != null && range != null && n > 65536) {
					copy(in, ex.getResponseBody(), 65536);
					ex.getResponseBody().flush();
					n -= 65536;
					try {
						hold.await(60, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				copy(in, ex.getResponseBody(), n);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * An item's thumbnail, or with no path the account's photo, at most s pixels on its longest
	 * edge (square=true: a centred square). Pictures are scaled with ImageIO; other items, and
	 * accounts without a photo, get a small generated image.
	 */
	private void thumbnail(Req r) throws IOException {
		File f;
		String type;
		synchronized (store) {
			Store.Account o = store.byUid(r.p("uid"));
			f = o == null ? null : r.p("path") == null ? o.photo() : o.file(r.p("path"));
			type = r.p("path") == null ? "PHOTO" : Store.typeOf(r.p("path"));
		}
		if (f == null || r.p("path") != null && !f.isFile()) {
			send(r.ex, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage src = type.equals("PHOTO") && f.isFile() ? ImageIO.read(f) : null;
		if (src == null) {
			src = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = src.createGraphics();
			g.setColor(new Color(type.hashCode() & 0x7f7f7f));
			g.fillRect(0, 0, 64, 64);
			g.setColor(Color.WHITE);
			g.fillOval(16, 16, 32, 32);
			g.dispose();
		}
		int w = src.getWidth(), h = src.getHeight(), x = 0, y = 0, s = r.i("s", 120);
		if ("true".equals(r.p("square"))) {
			x = (w - Math.min(w, h)) / 2;
			y = (h - Math.min(w, h)) / 2;
			w = h = Math.min(w, h);
		}
		double k = Math.min(1.0, s / (double) Math.max(w, h));
		BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), x, y, x + w, y + h, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", b);
		send(r.ex, 200, "image/jpeg", b.toByteArray());
	}

	/** /s/code: the linked file, or a folder's listing; a link with a password needs ?pass=. */
	private void publicLink(Req r, String code) throws IOException {
		File f = null;
		synchronized (store) {
			for (Link l : store.links) {
				if (l.code.equals(code)) {
					if (l.password != null && !l.password.equals(r.p("pass"))) {
						send(r.ex, 403, "text/plain", "password required".getBytes(StandardCharsets.UTF_8));
						return;
					}
					l.accesscount++;
					f = store.account(l.owner).file(l.path);
				}
			}
		}
		if (f == null) {
			send(r.ex, 404, "text/plain", new byte[0]);
		} else if (f.isDirectory()) {
			String[] names = f.list();
			Arrays.sort(names);
			send(r.ex, 200, "text/plain; charset=UTF-8", String.join("\n", names).getBytes(StandardCharsets.UTF_8));
		} else {
			sendFile(r.ex, f, "application/octet-stream");
		}
	}

	/**
	 * The promotion-message server, on its own host name notify.example: UserRegister registers a
	 * device (IMEI), the poll gives each message once.
	 */
	private byte[] notification(Req r, boolean register) {
		synchronized (store) {
			String imei = r.p("IMEI"), result, message = null;
			Integer sent = imei == null ? null : store.devices.get(imei);
			if (imei == null || imei.isEmpty()) {
				result = "0x4";
			} else if (register) {
				store.devices.put(imei, sent == null ? 0 : sent);
				result = "1";
			} else if (sent == null) {
				result = "0x3";
			} else if (sent >= store.promotions.size()) {
				result = "0x6";
			} else {
				message = store.promotions.get(sent);
				store.devices.put(imei, sent + 1);
				result = "1";
			}
			return new Xml("Response").el("Result", result).el("Message", message).bytes();
		}
	}
}

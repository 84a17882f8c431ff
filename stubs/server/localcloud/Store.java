package localcloud;

import com.obmemex.android.uhub.Constants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of the local cloud server: accounts, sessions, the files each account stores under
 * dataDir/email/SPACE/..., folder shares, share links and the tags kept per item.
 */
final class Store {
	static final String CLOUD = "/SPACE/CLOUD";
	static final String TRASH = "/SPACE/TRASH";
	static final String SHARE_ROOT = Constants.BASE_SHARE_PATH;
	static final String SHARE_NAME = SHARE_ROOT.substring(CLOUD.length() + 1);
	/** Node kinds besides a plain file or folder (0). PARTIAL is a folder on the way to a shared folder. */
	static final int ROOT = 1, SHARER = 2, PARTIAL = 3;
	private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,"
			+ "New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks,Soundtrack").split(",");
	private static final int[] MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
	private static final int[] MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

	static final class Account {
		String id, email, password, nickname, state, frequent, version;
		long quota;
		boolean disclaimer;
		File dir;
		final Set<String> friends = new LinkedHashSet<String>();
		final Set<String> tokens = new LinkedHashSet<String>();
		/** Linked PCs: id, name, mac address, create date. */
		final List<String[]> spaces = new ArrayList<String[]>();

		File file(String path) {
			return new File(dir, path.substring(1));
		}

		File photo() {
			return new File(dir, "USERPHOTO");
		}
	}

	/** A file, folder or share-tree entry as one account sees it. */
	static final class Node {
		final Account owner;
		final String path;
		final String view;
		final String access;
		final int kind;

		Node(Account owner, String path, String view, String access, int kind) {
			this.owner = owner;
			this.path = path;
			this.view = view;
			this.access = access;
			this.kind = kind;
		}

		File file() {
			return owner.file(path);
		}

		boolean dir() {
			return kind != 0 || file().isDirectory();
		}

		String name() {
			return kind == SHARER ? owner.nickname : view.substring(view.lastIndexOf('/') + 1);
		}
	}

	static final class Meta {
		String id, type;
		String[] tags;
	}

	final File dataDir;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Account> sessions = new HashMap<String, Account>();
	final List<LocalCloudServer.Share> shares = new ArrayList<LocalCloudServer.Share>();
	final List<LocalCloudServer.Link> links = new ArrayList<LocalCloudServer.Link>();
	/** category, id, startdate, enddate, url, eurl, closeurl */
	final List<String[]> marketing = new ArrayList<String[]>();
	final List<String> promotions = new ArrayList<String>();
	/** Registered device IMEI to the number of promotions it has been sent. */
	final Map<String, Integer> devices = new HashMap<String, Integer>();
	/** Item key (email|path) to its id, kept media type and audio tags; ids map back to keys. */
	final Map<String, Meta> metas = new HashMap<String, Meta>();
	final Map<String, String> ids = new HashMap<String, String>();
	/** Uploads in progress: item key to the file the parts are written into. */
	final Map<String, File> uploads = new HashMap<String, File>();
	/** version, effective, forceupgrade, url, eurl, suspendinterval */
	String[] version;
	long fileSizeMax;
	int next;

	Store(File dataDir, File accountsFile) throws IOException {
		this.dataDir = dataDir;
		for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f[0].equals("clientversion")) {
				version = Arrays.copyOfRange(f, 1, 7);
			} else if (f[0].equals("uploaditemfilesizemax")) {
				fileSizeMax = Long.parseLong(f[1]);
			} else if (f[0].equals("space")) {
				accounts.get(f[1]).spaces.add(new String[] {"P" + (++next), f[2], f[3], date(System.currentTimeMillis())});
			} else {
				Account a = new Account();
				a.id = "U" + (accounts.size() + 1);
				a.email = f[0].toLowerCase();
				a.password = f[1];
				a.nickname = f[2];
				a.quota = Long.parseLong(f[3]);
				a.state = f[4];
				a.frequent = f[5];
				a.dir = new File(dataDir, a.email);
				a.file(CLOUD).mkdirs();
				a.file(TRASH).mkdirs();
				accounts.put(a.email, a);
			}
		}
	}

	static String date(long t) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t));
	}

	static boolean under(String p, String dir) {
		return p.equals(dir) || p.startsWith(dir + "/");
	}

	Account account(String email) {
		return email == null ? null : accounts.get(email.toLowerCase());
	}

	Account byUid(String uid) {
		for (Account a : accounts.values()) {
			if (a.id.equals(uid)) {
				return a;
			}
		}
		return null;
	}

	/** The viewer's logical path of a folder in the owner's storage. */
	static String view(Account v, Account o, String path) {
		return o == v ? path : SHARE_ROOT + "/" + o.email + path.substring(CLOUD.length());
	}

	List<LocalCloudServer.Share> accepted(Account o, Account v) {
		List<LocalCloudServer.Share> out = new ArrayList<LocalCloudServer.Share>();
		for (LocalCloudServer.Share s : shares) {
			if ((o == null || s.owner.equals(o.email)) && s.invitee.equals(v.email) && "A".equals(s.state)) {
				out.add(s);
			}
		}
		return out;
	}

	Node resolve(Account v, String view) {
		if (view == null) {
			return null;
		}
		if (view.equals(SHARE_ROOT)) {
			return new Node(v, null, view, "R", ROOT);
		}
		if (view.startsWith(SHARE_ROOT + "/")) {
			String rest = view.substring(SHARE_ROOT.length() + 1);
			int i = rest.indexOf('/');
			Account o = account(i < 0 ? rest : rest.substring(0, i));
			String p = CLOUD + (i < 0 ? "" : rest.substring(i));
			if (o == null || !o.file(p).exists()) {
				return null;
			}
			LocalCloudServer.Share best = null;
			for (LocalCloudServer.Share s : accepted(o, v)) {
				if (under(p, s.path) && (best == null || "RW".equals(s.permission))) {
					best = s;
				}
			}
			if (best != null) {
				return new Node(o, p, view, best.permission, 0);
			}
			for (LocalCloudServer.Share s : accepted(o, v)) {
				if (s.path.startsWith(p + "/")) {
					return new Node(o, p, view, "R", i < 0 ? SHARER : PARTIAL);
				}
			}
			return null;
		}
		if (!(under(view, CLOUD) || under(view, TRASH)) || !v.file(view).exists()) {
			return null;
		}
		return new Node(v, view, view, "RWD", 0);
	}

	/** The item with this id, as the viewer may see it, or null. */
	Node byId(Account v, String id) {
		String k = ids.get(id);
		if (k == null) {
			return null;
		}
		Account o = account(k.substring(0, k.indexOf('|')));
		String p = k.substring(k.indexOf('|') + 1);
		return resolve(v, o == v || !under(p, CLOUD) ? p : view(v, o, p));
	}

	List<Node> children(Account v, Node n, boolean shares) {
		List<Node> out = new ArrayList<Node>();
		List<String> seen = new ArrayList<String>();
		if (n.kind == ROOT) {
			for (LocalCloudServer.Share s : accepted(null, v)) {
				if (!seen.contains(s.owner)) {
					seen.add(s.owner);
					add(out, resolve(v, SHARE_ROOT + "/" + s.owner));
				}
			}
		} else if (n.kind != 0) {
			for (LocalCloudServer.Share s : accepted(n.owner, v)) {
				if (s.path.startsWith(n.path + "/")) {
					String seg = s.path.substring(n.path.length() + 1);
					seg = seg.indexOf('/') < 0 ? seg : seg.substring(0, seg.indexOf('/'));
					if (!seen.contains(seg)) {
						seen.add(seg);
						add(out, resolve(v, n.view + "/" + seg));
					}
				}
			}
		} else if (n.dir()) {
			if (shares && n.view.equals(CLOUD)) {
				out.add(resolve(v, SHARE_ROOT));
			}
			String[] names = n.file().list();
			Arrays.sort(names);
			for (String name : names) {
				if (!(n.path.equals(CLOUD) && name.equals(SHARE_NAME))) {
					out.add(new Node(n.owner, n.path + "/" + name, n.view + "/" + name, n.access, 0));
				}
			}
		}
		return out;
	}

	private static void add(List<Node> out, Node n) {
		if (n != null) {
			out.add(n);
		}
	}

	/** Every file below n (and every real folder when dirs is set). */
	void walk(Account v, Node n, boolean shares, boolean dirs, List<Node> out) {
		for (Node c : children(v, n, shares)) {
			if (c.dir()) {
				if (dirs && c.kind == 0) {
					out.add(c);
				}
				walk(v, c, shares, dirs, out);
			} else {
				out.add(c);
			}
		}
	}

	Meta meta(Account o, String path) {
		String k = o.email + "|" + path;
		Meta m = metas.get(k);
		if (m == null) {
			m = new Meta();
			m.id = "I" + (++next);
			metas.put(k, m);
			ids.put(m.id, k);
		}
		return m;
	}

	String id(Node n) {
		return meta(n.owner, n.kind == ROOT ? SHARE_ROOT : n.path).id;
	}

	static String typeOf(String name) {
		int dot = name.lastIndexOf('.');
		String e = " " + name.substring(dot + 1).toLowerCase() + " ";
		if (dot < 0) {
			return "FILE";
		} else if (" jpg jpeg png gif bmp ".contains(e)) {
			return "PHOTO";
		} else if (" mp4 m4v 3gp mov avi wmv mkv mpg mpeg flv webm ".contains(e)) {
			return "VIDEO";
		} else if (" mp3 m4a aac wav wma ogg flac amr mid ".contains(e)) {
			return "AUDIO";
		}
		return "FILE";
	}

	/** FOLDER, or the type of the file's extension; a media file renamed without one keeps its type. */
	String type(Node n) {
		if (n.dir()) {
			return "FOLDER";
		}
		String t = typeOf(n.path);
		Meta m = metas.get(n.owner.email + "|" + n.path);
		return t.equals("FILE") && m != null && m.type != null ? m.type : t;
	}

	/** Tells the ids, tags, shares and links of an item and everything below it that it moved, or was deleted (to null). */
	void moved(Account o, String from, String to) {
		String pre = o.email + "|" + from;
		for (String k : new ArrayList<String>(metas.keySet())) {
			if (k.equals(pre) || k.startsWith(pre + "/")) {
				Meta m = metas.remove(k);
				if (to == null) {
					ids.remove(m.id);
				} else {
					String nk = o.email + "|" + to + k.substring(pre.length());
					metas.put(nk, m);
					ids.put(m.id, nk);
				}
			}
		}
		for (Iterator<LocalCloudServer.Share> it = shares.iterator(); it.hasNext();) {
			LocalCloudServer.Share s = it.next();
			if (s.owner.equals(o.email) && under(s.path, from)) {
				if (to == null) {
					it.remove();
				} else {
					s.path = to + s.path.substring(from.length());
				}
			}
		}
		for (Iterator<LocalCloudServer.Link> it = links.iterator(); it.hasNext();) {
			LocalCloudServer.Link l = it.next();
			if (l.owner.equals(o.email) && under(l.path, from)) {
				if (to == null) {
					it.remove();
				} else {
					l.path = to + l.path.substring(from.length());
				}
			}
		}
	}

	static long size(File f) {
		long s = f.length();
		if (f.isDirectory()) {
			s = 0;
			for (File c : f.listFiles()) {
				s += size(c);
			}
		}
		return s;
	}

	/** Bytes stored by the account, trash included. */
	long usage(Account a) {
		return size(a.file("/SPACE"));
	}

	static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}

	/** title, artist, album, genre, year: the tags set by updateaudio, else the file's ID3v1 tag, else defaults. */
	String[] tags(Node n) {
		Meta m = metas.get(n.owner.email + "|" + n.path);
		if (m != null && m.tags != null) {
			return m.tags;
		}
		String name = n.name();
		String[] t = {name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name, "Unknown Artist", "Unknown Album", "Unknown", null};
		byte[] b = read(n.file(), Math.max(0, n.file().length() - 128), 128);
		if (b.length == 128 && b[0] == 'T' && b[1] == 'A' && b[2] == 'G') {
			int[] at = {3, 33, 63, -1, 93};
			int[] len = {30, 30, 30, 0, 4};
			for (int i = 0; i < 5; i++) {
				String s = i == 3 ? "" : new String(b, at[i], len[i], StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
				t[i] = s.isEmpty() ? t[i] : s;
			}
			t[3] = (b[127] & 0xff) < GENRES.length ? GENRES[b[127] & 0xff] : t[3];
		}
		return t;
	}

	/** Duration in seconds and bit rate in kbit/s from the first MPEG audio layer III frame header, or null. */
	static long[] mp3(File f) {
		byte[] b = read(f, 0, 10);
		if (b.length == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			b = read(f, 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f)), 4);
		}
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xe6) == 0xe2) {
			int kbps = ((b[1] & 0x18) == 0x18 ? MPEG1 : MPEG2)[(b[2] & 0xf0) >> 4];
			if (kbps > 0) {
				return new long[] {f.length() * 8 / (kbps * 1000L), kbps};
			}
		}
		return null;
	}

	/** Duration in seconds, width, height and whether H.264 and AAC tracks are there, from an MP4 file's boxes, or null. */
	static long[] mp4(File f) {
		byte[] b = read(f, 0, 8 << 20);
		int i = indexOf(b, "mvhd", 0);
		if (i < 0) {
			b = read(f, Math.max(0, f.length() - (8 << 20)), 8 << 20);
			i = indexOf(b, "mvhd", 0);
		}
		if (i < 0 || i + 36 > b.length) {
			return null;
		}
		long scale = b[i + 4] == 1 ? u32(b, i + 24) : u32(b, i + 16);
		long dur = b[i + 4] == 1 ? u32(b, i + 32) | u32(b, i + 28) << 32 : u32(b, i + 20);
		long w = 0, h = 0;
		for (int j = indexOf(b, "tkhd", 0); j > 0 && w == 0; j = indexOf(b, "tkhd", j + 4)) {
			long end = j - 4 + u32(b, j - 4);
			if (end <= b.length) {
				w = u32(b, (int) end - 8) >> 16;
				h = u32(b, (int) end - 4) >> 16;
			}
		}
		return new long[] {scale == 0 ? 0 : dur / scale, w, h, indexOf(b, "avc1", 0) >= 0 ? 1 : 0, indexOf(b, "mp4a", 0) >= 0 ? 1 : 0};
	}

	static int indexOf(byte[] b, String s, int from) {
		byte[] n = s.getBytes(StandardCharsets.ISO_8859_1);
		outer:
		for (int i = from; i <= b.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) {
				if (b[i + j] != n[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static long u32(byte[] b, int i) {
		return (b[i] & 0xffL) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}

	static byte[] read(File f, long at, int len) {
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				byte[] b = new byte[(int) Math.max(0, Math.min(len, raf.length() - at))];
				raf.seek(at);
				raf.readFully(b);
				return b;
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return new byte[0];
		}
	}
}

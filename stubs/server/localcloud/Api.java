/*
 * Answers the act= operations of the local cloud server from the shared Store, returning each
 * reply as a spaceapi XML document built with Xml. call holds the store's lock for the whole
 * request, serves authen, marketingmessage and clientversion without a session, looks up the
 * session account for all others and dispatches on act, passing quick-share acts to quickShare and
 * all the rest to folderShare. Listings run a chain: parent or walk picks nodes, only and sort
 * filter and order them, rows attaches media metadata, and list pages the rows and writes them
 * through item. Public links live in st.links and folder invitations in st.shares, whose state is
 * NA pending, A accepted or R rejected.
 */
package localcloud;

import localcloud.LocalCloudServer.Link;
import localcloud.LocalCloudServer.Req;
import localcloud.LocalCloudServer.Share;
import localcloud.Store.Account;
import localcloud.Store.Node;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The act= operations of /cloud/xml. Every reply is a spaceapi document computed from the store.
 */
final class Api {
	/**
	 * The store every operation reads and changes; call synchronizes on it so only one request at
	 * a time sees and edits it.
	 */
	private final Store st;

	Api(Store st) {
		this.st = st;
	}

	/** A list entry: an item and, when md is set, its metadata element (id from the item, else id). */
	private static final class Row {
		final Node n;
		final String id;
		final Object[] md;

		Row(Node n, String id, Object... md) {
			this.n = n;
			this.id = id;
			this.md = md.length == 0 ? null : md;
		}
	}

	byte[] call(Req r) throws IOException {
		synchronized (st) {
			// String.valueOf turns a missing act into the text null, which no branch matches, so a
			// signed-in caller ends at folderShare's UNKNOWN ACTION.
			String act = String.valueOf(r.p("act"));
			if (act.equals("authen")) {
				return authen(r);
			} else if (act.equals("marketingmessage")) {
				String[] m = null;
				for (String[] c : st.marketing) {
					// Every entry is checked and the last one whose category matches wins; none
					// gives a bare success.
					m = c[0].equals(r.p("category")) ? c : m;
				}
				Xml x = ok(r);
				if (m != null) {
					x.open("marketingmessage").el("id", m[1]).el("startdate", m[2]).el("enddate", m[3]).el("category", m[0])
							.el("url", m[4]).el("eurl", m[5]).el("closeurl", m[6]).close("marketingmessage");
				}
				return x.bytes();
			} else if (act.equals("clientversion")) {
				return version(ok(r), "clientversion", st.version[0]).bytes();
			}
			// Every act below this needs a session id known to the store; an unknown or missing
			// one gives 50021.
			Account u = st.sessions.get(r.sid);
			if (u == null) {
				return fail(r, 50021, "SESSION NOT FOUND");
			}
			if (act.equals("usersummary")) {
				Xml x = user(ok(r), r, u);
				// The class description is the quota in whole megabytes by integer division: a
				// quota of 5368709120 bytes reads 5120 MB.
				return counts(x.open("usermetadata"), u).close("usermetadata").open("userclass").el("classid", "C1")
						.el("description", u.quota / 1048576 + " MB").el("storagequota", u.quota).el("ldapattribute", "")
						.close("userclass").bytes();
			} else if (act.equals("sendclientversion")) {
				u.version = r.p("version");
				return version(ok(r), "version", st.version[0]).bytes();
			} else if (act.equals("uploaditemfilesizemax")) {
				return ok(r).el("uploaditemfilesizemax", st.fileSizeMax).bytes();
			} else if (act.equals("updateuser")) {
				// Nicknames over 40 characters are refused with 50701 and leave the old one.
				if (String.valueOf(r.p("nickname")).length() > 40) {
					return fail(r, 50701, "NICKNAME TOO LONG");
				}
				u.nickname = r.p("nickname");
				return ok(r).bytes();
			} else if (act.equals("spacelist")) {
				Xml x = ok(r).open("spacelist").el("total", u.spaces.size()).el("start", 0).el("count", u.spaces.size())
						.el("orderby", "name").el("orderdir", "A").open("list");
				for (String[] s : u.spaces) {
					x.open("cloudspace").el("name", s[1]).el("id", s[0]).el("channel", "pc").el("status", "ACTIVE").el("userid", u.id)
							.el("createdate", s[3]).el("updatedate", s[3]).el("lastonlinedate", s[3]).el("macaddress", s[2])
							.el("presentstatus", "OFFLINE").close("cloudspace");
				}
				return x.close("list").close("spacelist").bytes();
			} else if (act.equals("deletespace")) {
				for (Iterator<String[]> it = u.spaces.iterator(); it.hasNext();) {
					if (it.next()[0].equals(r.p("spaceid"))) {
						it.remove();
						return ok(r).bytes();
					}
				}
				return fail(r, 50205, "SPACE NOT FOUND");
			} else if (act.equals("updatedevicemapping")) {
				// The token goes to the account found for userid, or to the caller's own when
				// there is none.
				Account a = st.account(r.p("userid"));
				(a == null ? u : a).tokens.add(r.p("token"));
				return ok(r).bytes();
			} else if (act.equals("deletedevicemapping") || act.equals("deletedevicetoken")) {
				boolean found = false;
				for (Account a : st.accounts.values()) {
					// deletedevicetoken drops the token from every account; deletedevicemapping
					// only from the caller and the userid account. Success needs at least one
					// removal.
					if (act.equals("deletedevicetoken") || a == u || a == st.account(r.p("userid"))) {
						found |= a.tokens.remove(r.p("token"));
					}
				}
				return found ? ok(r).bytes() : fail(r, 50205, "TOKEN NOT FOUND");
			} else if (act.equals("sharedisclaimercheck")) {
				// The same flag gates genquicksharelink, so no link can be made until
				// acceptsharedisclaimer has run.
				return u.disclaimer ? ok(r).bytes() : fail(r, 50012, "SHARE DISCLAIMER NOT ACCEPTED");
			} else if (act.equals("acceptsharedisclaimer")) {
				u.disclaimer = true;
				return ok(r).bytes();
			} else if (act.equals("uploaduserphotoautoconfirm")) {
				Files.write(u.photo().toPath(), r.file);
				return ok(r).bytes();
			} else if (act.equals("deleteuserphoto")) {
				return u.photo().delete() ? ok(r).bytes() : fail(r, 50205, "PHOTO NOT FOUND");
			} else if (act.equals("uploaditem") || act.equals("uploadshareitem")) {
				return upload(r, u, act.equals("uploadshareitem"));
			} else if (act.equals("itemlist") || act.equals("shareitemlist")) {
				Node p = parent(r, u);
				if (p == null || !p.dir()) {
					return fail(r, 50201, "PARENT PATH NOT FOUND");
				}
				// Direct children only, folders first in the sort; the share variants pass true to
				// st.children.
				return list(r, "itemlist", "list", null, null, rows(sort(st.children(u, p, act.startsWith("share")), r, true), r, false));
			} else if (act.equals("searchitem")) {
				List<Node> found = new ArrayList<Node>();
				// Searches every item below Store.CLOUD, folders and shared items included, by
				// case-insensitive substring of the name; a missing keyword searches for the text
				// null.
				for (Node n : walk(u, st.resolve(u, Store.CLOUD), true, true)) {
					if (n.name().toLowerCase().contains(String.valueOf(r.p("keyword")).toLowerCase())) {
						found.add(n);
					}
				}
				return list(r, "itemlist", "list", null, null, rows(sort(found, r, true), r, false));
			} else if (act.equals("imagelist") || act.equals("shareimagelist")) {
				return images(r, u, act.startsWith("share"));
			} else if (act.equals("videolist") || act.equalsIgnoreCase("sharevideolist")) {
				Node p = parent(r, u);
				if (p == null) {
					return fail(r, 50201, "PARENT PATH NOT FOUND");
				}
				// Videos anywhere below the parent, not only its children, ordered without folders
				// first and with their metadata.
				return list(r, "videolist", "clouditemlist", "metadatavideolist", "metadatavideo",
						rows(sort(only(walk(u, p, act.startsWith("share"), false), "VIDEO"), r, false), r, true));
			} else if (act.equals("audiolist2") || act.equals("shareaudiolist")) {
				return audios(r, u, act.startsWith("share"));
			} else if (act.endsWith("listbyfolder")) {
				Node p = parent(r, u);
				if (p == null) {
					return fail(r, 50201, "PARENT PATH NOT FOUND");
				}
				// The act name picks the media type; folders are kept alongside the items of that
				// type.
				String type = act.contains("video") ? "VIDEO" : "AUDIO";
				List<Node> l = new ArrayList<Node>();
				for (Node n : st.children(u, p, act.startsWith("share"))) {
					if (n.dir() || st.type(n).equals(type)) {
						l.add(n);
					}
				}
				return list(r, "itemlist", "clouditemlist", type.equals("VIDEO") ? "metadatavideolist" : "metadataaudiolist",
						type.equals("VIDEO") ? "metadatavideo" : "metadataaudio", rows(sort(l, r, true), r, true));
			} else if (act.equals("videostreamlist")) {
				return streams(r, u);
			} else if (act.equals("iteminfo") || act.equals("folderinfo")) {
				Node n = st.resolve(u, r.p("path"));
				if (n == null) {
					return fail(r, 50202, "ITEM NOT FOUND");
				}
				Xml x = item(ok(r), r, n, null).open("metadata");
				String type = st.type(n);
				// For a folder, or any item asked for with folderinfo, totalsizeoffile adds the
				// file lengths from a walk without folders, starting from the item's own length
				// when it is a file: files of 3 and 5 bytes in a folder give 8.
				if (n.dir() || act.equals("folderinfo")) {
					long size = n.dir() ? 0 : n.file().length();
					for (Node c : walk(u, n, false, false)) {
						size += c.file().length();
					}
					x.el("totalsizeoffile", size);
				} else if (type.equals("VIDEO") || type.equals("AUDIO")) {
					Object[] md = type.equals("VIDEO") ? video(r, n) : audio(r, n, true);
					for (int i = 0; i < md.length; i += 2) {
						x.el((String) md[i], md[i + 1]);
					}
				}
				return x.close("metadata").bytes();
			} else if (act.equals("createfolder")) {
				return createFolder(r, u);
			} else if (act.equals("updateitem")) {
				return rename(r, u);
			} else if (act.equals("deleteitem")) {
				return delete(r, u);
			} else if (act.equals("updateaudio")) {
				Node n = st.resolve(u, r.p("path"));
				if (n == null) {
					return fail(r, 50205, "ITEM NOT FOUND");
				}
				// Tags may be edited only on audio with W access, shared audio included; the
				// change goes to the owner's metadata record.
				if (!st.type(n).equals("AUDIO") || !n.access.contains("W")) {
					return fail(r, -1, "PERMISSION DENIED");
				}
				// A copy, so tags not sent keep their values; only title, artist, album and genre
				// can change, and the year at index 4 is kept.
				String[] t = st.tags(n).clone();
				String[] keys = {"title", "artist", "album", "genre"};
				for (int i = 0; i < keys.length; i++) {
					t[i] = r.p(keys[i]) == null ? t[i] : r.p(keys[i]);
				}
				st.meta(n.owner, n.path).tags = t;
				return ok(r).bytes();
			} else if (act.endsWith("quickshare") || act.endsWith("quickshareinfo") || act.equals("genquicksharelink")) {
				return quickShare(r, u, act);
			}
			return folderShare(r, u, act);
		}
	}

	/**
	 * Every reply starts with an actionresult that echoes act; ok returns the open document so
	 * callers can append their payload before bytes.
	 */
	private Xml result(Req r, int code, String message) {
		return new Xml("spaceapi").open("actionresult").el("resultcode", code).el("message", message).el("action", r.p("act"))
				.close("actionresult");
	}

	private Xml ok(Req r) {
		return result(r, 0, "SUCCESS");
	}

	private byte[] fail(Req r, int code, String message) {
		return result(r, code, message).bytes();
	}

	private static String now() {
		return Store.date(System.currentTimeMillis());
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private byte[] authen(Req r) {
		Account a = st.account(r.p("email"));
		// Checks in this order: unknown email 50004, wrong password 50001, state other than active
		// 50002.
		if (a == null) {
			return fail(r, 50004, "USER NOT REGISTERED");
		} else if (!a.password.equals(r.p("password"))) {
			return fail(r, 50001, "INVALID PASSWORD");
		} else if (!a.state.equals("active")) {
			return fail(r, 50002, "ACCOUNT NOT ACTIVATED");
		}
		// The session id is a random UUID without dashes, 32 hex digits, mapped to the account in
		// st.sessions.
		String sid = UUID.randomUUID().toString().replace("-", "");
		st.sessions.put(sid, a);
		Xml x = ok(r).open("session").el("id", sid).el("userid", a.id).el("createdate", now()).el("updatedate", now())
				.el("channel", r.p("channel")).el("ipaddress", r.ex.getRemoteAddress().getAddress().getHostAddress()).close("session");
		return user(x, r, a).bytes();
	}

	private Xml version(Xml x, String tag, String version) {
		String[] v = st.version;
		return x.open(tag).el("version", version).el("effective", v[1]).el("forceupgrade", v[2]).el("url", v[3]).el("eurl", v[4])
				.el("suspendinterval", v[5]).close(tag);
	}

	/**
	 * The thumbnail URL only when the account has a photo file; otherwise an empty string.
	 */
	private String photo(Req r, Account a) {
		return a.photo().isFile() ? r.base + "/cloud/thumbnail?uid=" + a.id : "";
	}

	private Xml user(Xml x, Req r, Account a) {
		x.open("user").el("id", a.id).el("firstname", "").el("lastname", "").el("nickname", a.nickname).el("classid", "C1")
				.el("email", a.email).el("storageusage", st.usage(a)).el("homepath", Store.CLOUD).el("frequent", a.frequent)
				.el("photopathencodedurl", photo(r, a));
		return counts(x.open("metadata"), a).close("metadata").close("user");
	}

	private Xml counts(Xml x, Account a) {
		// c[i] counts nodes whose st.type is the i-th name (FOLDER, the empty type, VIDEO, AUDIO,
		// PHOTO, FILE), written as nooffolder through noofdocument, so st.type must give one of
		// these six. The walk covers the user's own tree below Store.CLOUD, folders included,
		// shares excluded.
		int[] c = new int[6];
		List<String> types = Arrays.asList("FOLDER", "", "VIDEO", "AUDIO", "PHOTO", "FILE");
		for (Node n : walk(a, st.resolve(a, Store.CLOUD), false, true)) {
			int i = types.indexOf(st.type(n));
			c[i]++;
		}
		return x.el("nooffolder", c[0]).el("nooffile", c[1]).el("noofvideo", c[2]).el("noofaudio", c[3]).el("noofimage", c[4])
				.el("noofdocument", c[5]).el("userid", a.id);
	}

	private List<Node> walk(Account u, Node n, boolean shares, boolean dirs) {
		List<Node> out = new ArrayList<Node>();
		st.walk(u, n, shares, dirs, out);
		return out;
	}

	private List<Node> only(List<Node> l, String type) {
		List<Node> out = new ArrayList<Node>();
		for (Node n : l) {
			if (st.type(n).equals(type)) {
				out.add(n);
			}
		}
		return out;
	}

	/** The parentpath node; without one, /SPACE/CLOUD, or the share root for the shared-only music tab. */
	private Node parent(Req r, Account u) {
		String p = r.p("parentpath");
		return st.resolve(u, p != null ? p : "share".equals(r.p("tabname")) ? Store.SHARE_ROOT : Store.CLOUD);
	}

	private static long time(Node n) {
		// The share root has no file of its own, so its time is that of the owner's Store.CLOUD
		// folder.
		return (n.kind == Store.ROOT ? n.owner.file(Store.CLOUD) : n.file()).lastModified();
	}

	private static String day(Node n) {
		// Eight digits, year, month and day, in the default time zone; shootingmonth groups use
		// the first six.
		return new SimpleDateFormat("yyyyMMdd").format(new Date(time(n)));
	}

	/** Sorts by orderby (name or createDate) and orderdir (A or D); the share root comes first. */
	private List<Node> sort(List<Node> l, Req r, final boolean foldersFirst) {
		// The share root sorts first and, with foldersFirst, folders before files, whatever the
		// direction; dir flips only the final name or date comparison. Names compare ignoring
		// case, so ascending puts A.txt before b.txt. The list is sorted in place and returned.
		final boolean byDate = "createDate".equalsIgnoreCase(r.p("orderby"));
		final int dir = "D".equalsIgnoreCase(r.p("orderdir")) ? -1 : 1;
		Collections.sort(l, new Comparator<Node>() {
			@Override
			public int compare(Node a, Node b) {
				if (a.kind == Store.ROOT || b.kind == Store.ROOT) {
					return a.kind == Store.ROOT ? -1 : 1;
				} else if (foldersFirst && a.dir() != b.dir()) {
					return a.dir() ? -1 : 1;
				}
				return dir * (byDate ? Long.compare(time(a), time(b)) : a.name().compareToIgnoreCase(b.name()));
			}
		});
		return l;
	}

	/** One row per item, with the metadata of its media type when md is set. */
	private List<Row> rows(List<Node> l, Req r, boolean md) throws IOException {
		List<Row> rows = new ArrayList<Row>();
		for (Node n : l) {
			// Without md every row gets an empty pair list, which Row turns into null; photos get
			// only their shooting day.
			String type = md ? st.type(n) : "";
			rows.add(new Row(n, null, type.equals("VIDEO") ? video(r, n) : type.equals("AUDIO") ? audio(r, n, false)
					: type.equals("PHOTO") ? new Object[] {"shootingdate", day(n)} : new Object[0]));
		}
		return rows;
	}

	private String thumb(Req r, Node n, String type) throws IOException {
		// A sharer node shows its account's photo; folders have no thumbnail; other items are
		// addressed by owner id and URL-encoded real path.
		if (n.kind == Store.SHARER) {
			return r.base + "/cloud/thumbnail?uid=" + n.owner.id;
		}
		return type.equals("FOLDER") ? null : r.base + "/cloud/thumbnail?uid=" + n.owner.id + "&path=" + enc(n.path);
	}

	private String stream(Req r, Node n) throws IOException {
		return r.base + "/cloud/stream?uid=" + n.owner.id + "&path=" + enc(n.path);
	}

	private Link link(Node n) {
		for (Link l : st.links) {
			// Matched by owner email and real path; the share root never has a public link.
			if (n.kind != Store.ROOT && l.owner.equals(n.owner.email) && l.path.equals(n.path)) {
				return l;
			}
		}
		return null;
	}

	private List<Share> sharesOf(Account o, String path) {
		List<Share> out = new ArrayList<Share>();
		for (Share s : st.shares) {
			if (s.owner.equals(o.email) && s.path.equals(path)) {
				out.add(s);
			}
		}
		return out;
	}

	private Xml item(Xml x, Req r, Node n, String status) throws IOException {
		String id = st.id(n), type = st.type(n);
		boolean shared = false;
		// groupsharestate is Y when any invitation to the path is not rejected, so pending ones
		// count.
		for (Share s : n.kind == Store.ROOT ? new ArrayList<Share>() : sharesOf(n.owner, n.path)) {
			shared |= !s.state.equals("R");
		}
		String d = Store.date(time(n));
		return x.open("clouditem", "id", id).el("id", id).el("name", n.kind == Store.ROOT ? Store.SHARE_NAME : n.name())
				.el("status", status != null ? status : type.equals("VIDEO") ? "Y" : "ACTIVE").el("mediatype", type)
				.el("structuraltype", n.dir() ? "FOLDER" : "FILE").el("logicalpath", n.view)
				.el("hierarchylevel", n.view.split("/").length - 3).el("filesize", n.dir() ? 0 : n.file().length())
				.el("availability", "YES").el("accesslevel", n.access).el("sharestate", link(n) != null ? "Y" : "N")
				.el("groupsharestate", shared ? "Y" : "N").el("createdate", d).el("updatedate", d).el("userid", n.owner.id)
				.el("email", n.owner.email).el("usernickname", n.owner.nickname).el("thumbnailencodedurl", thumb(r, n, type))
				.el("audiostreamencodedurl", type.equals("AUDIO") ? stream(r, n) : null).close("clouditem");
	}

	private byte[] list(Req r, String listTag, String itemsTag, String mdListTag, String mdTag, List<Row> rows) throws IOException {
		// start is clamped to the total and a count of zero or less means all rows: 25 rows with
		// start 20 and count 10 give rows 20 to 24 and count 5.
		int total = rows.size(), start = Math.min(r.i("start", 0), total), count = r.i("count", 0);
		List<Row> page = rows.subList(start, count <= 0 ? total : Math.min(total, start + count));
		Xml x = ok(r).open(listTag).el("total", total).el("start", start).el("count", page.size())
				.el("orderby", r.p("orderby") == null ? "name" : r.p("orderby"))
				.el("orderdir", r.p("orderdir") == null ? "A" : r.p("orderdir")).open(itemsTag);
		for (Row w : page) {
			// Group rows have no node and add only a metadata element, keyed by their own id.
			if (w.n != null) {
				item(x, r, w.n, null);
			}
		}
		x.close(itemsTag);
		if (mdListTag != null) {
			x.open(mdListTag);
			for (Row w : page) {
				if (w.md != null) {
					x.open(mdTag, "id", w.n != null ? st.id(w.n) : w.id);
					for (int i = 0; i < w.md.length; i += 2) {
						x.el((String) w.md[i], w.md[i + 1]);
					}
					x.close(mdTag);
				}
			}
			x.close(mdListTag);
		}
		return x.close(listTag).bytes();
	}

	private Object[] video(Req r, Node n) throws IOException {
		// Store.mp4 gives duration, width, height and codec flags (1 meaning H.264, 1 meaning
		// AAC), or null; zero sizes and missing values are written as null. vbitrate is bytes
		// times 8 over 1000 over duration: 1000000 bytes over 10 gives 800. The title drops the
		// extension unless the only dot starts the name.
		long[] m = Store.mp4(n.file());
		String name = n.name();
		return new Object[] {"duration", m == null ? null : m[0], "width", m == null || m[1] == 0 ? null : m[1],
				"height", m == null || m[2] == 0 ? null : m[2], "title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name,
				"vcodec", m != null && m[3] == 1 ? "H.264" : null, "acodec", m != null && m[4] == 1 ? "AAC" : null,
				"vbitrate", m == null || m[0] == 0 ? null : n.file().length() * 8 / 1000 / m[0],
				"thumbnailencodedurl", thumb(r, n, "VIDEO"), "status", "Y"};
	}

	private Object[] audio(Req r, Node n, boolean info) throws IOException {
		// Tag indexes are title, artist, album, genre, year; the artist also fills albumartist.
		// iteminfo (info true) writes yearofrelease and frontcoverencodedurl, lists write
		// yearoFrelease and thumbnailencodedurl.
		String[] t = st.tags(n);
		long[] m = Store.mp3(n.file());
		return new Object[] {"duration", m == null ? null : m[0], "title", t[0], "artist", t[1], "albumartist", t[1],
				"album", t[2], "genre", t[3], info ? "yearofrelease" : "yearoFrelease", t[4], "bitrate", m == null ? null : m[1],
				info ? "frontcoverencodedurl" : "thumbnailencodedurl", thumb(r, n, "AUDIO")};
	}

	/** imagelist: groupby folder (the default), allphotos, shooting with or without date, shootingmonth. */
	private byte[] images(Req r, Account u, boolean share) throws IOException {
		Node p = parent(r, u);
		if (p == null) {
			return fail(r, 50201, "PARENT PATH NOT FOUND");
		}
		String g = String.valueOf(r.p("groupby"));
		// Any other groupby, or none, lists the parent's direct children that are folders or
		// photos; the other groupings take photos anywhere below it.
		if (!g.equals("allphotos") && !g.equals("shooting") && !g.equals("shootingmonth")) {
			List<Node> l = new ArrayList<Node>();
			for (Node n : st.children(u, p, share)) {
				if (n.dir() || st.type(n).equals("PHOTO")) {
					l.add(n);
				}
			}
			return list(r, "itemlist", "clouditemlist", "metadataphotolist", "metadataphoto", rows(sort(l, r, true), r, true));
		}
		List<Node> l = sort(only(walk(u, p, share, false), "PHOTO"), r, false);
		List<Row> rows = new ArrayList<Row>();
		String date = r.p("date");
		// allphotos lists every photo; shooting with a date lists only that day's photos, each
		// with its day.
		if (g.equals("allphotos") || date != null && g.equals("shooting")) {
			for (Node n : l) {
				if (g.equals("allphotos") || day(n).equals(date)) {
					rows.add(new Row(n, null, "shootingdate", day(n)));
				}
			}
		} else {
			// one entry per day (or month): its newest photo as the cover, and the number of photos
			Map<String, List<Node>> groups = new TreeMap<String, List<Node>>();
			for (Node n : l) {
				// The TreeMap keeps group keys in ascending order: two photos on one day and one
				// on another give two rows with counts 2 and 1. Descending order reverses the
				// groups afterwards.
				String k = g.equals("shooting") ? day(n) : day(n).substring(0, 6);
				if (!groups.containsKey(k)) {
					groups.put(k, new ArrayList<Node>());
				}
				groups.get(k).add(n);
			}
			for (List<Node> group : groups.values()) {
				Node cover = group.get(0);
				for (Node n : group) {
					// The cover is the newest photo in the group by file time; a tie keeps the
					// earlier one in sort order.
					cover = time(n) > time(cover) ? n : cover;
				}
				rows.add(new Row(cover, null, "shootingdate", day(cover), "count", group.size()));
			}
			if ("D".equalsIgnoreCase(r.p("orderdir"))) {
				Collections.reverse(rows);
			}
		}
		return list(r, "itemlist", "clouditemlist", "metadataphotolist", "metadataphoto", rows);
	}

	/**
	 * audiolist2: the tracks matching the artist, album and genre filters, or their groups. Without
	 * allsong, an album filter gives tracks, an artist filter albums, a genre filter artists, and no
	 * filter the groups named by groupby.
	 */
	private byte[] audios(Req r, Account u, boolean share) throws IOException {
		Node p = parent(r, u);
		if (p == null) {
			return fail(r, 50201, "PARENT PATH NOT FOUND");
		}
		String[] keys = {"title", "artist", "album", "genre"};
		List<Node> l = new ArrayList<Node>();
		for (Node n : only(walk(u, p, share, false), "AUDIO")) {
			String[] t = st.tags(n);
			boolean match = true;
			for (int i = 1; i < keys.length; i++) {
				// Title is never filtered; artist, album and genre must each match exactly when
				// sent.
				match &= r.p(keys[i]) == null || r.p(keys[i]).equals(t[i]);
			}
			if (match) {
				l.add(n);
			}
		}
		String g = String.valueOf(r.p("groupby"));
		// allsong, groupby alltracks or an album filter give tracks; otherwise an artist filter
		// gives albums, a genre filter artists, and with neither the groupby value itself names
		// the level.
		String level = "true".equals(r.p("allsong")) || g.equals("alltracks") || r.p("album") != null ? "title"
				: r.p("artist") != null ? "album" : r.p("genre") != null ? "artist" : g;
		int k = Arrays.asList(keys).indexOf(level);
		// title (index 0) or a groupby not among the keys (-1) gives the plain track list.
		if (k <= 0) {
			return list(r, "audiolist", "clouditemlist", "metadataaudiolist", "metadataaudio", rows(sort(l, r, false), r, true));
		}
		// Names differing only in case share a group, keyed by the first spelling met.
		Map<String, List<Node>> groups = new TreeMap<String, List<Node>>(String.CASE_INSENSITIVE_ORDER);
		for (Node n : sort(l, r, false)) {
			String name = st.tags(n)[k];
			if (!groups.containsKey(name)) {
				groups.put(name, new ArrayList<Node>());
			}
			groups.get(name).add(n);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Map.Entry<String, List<Node>> e : groups.entrySet()) {
			Node first = e.getValue().get(0);
			// Group ids are level:name, such as album:X; the artist is given for album groups
			// only, from the group's first track, whose cover also serves as the group's
			// thumbnail.
			rows.add(new Row(null, level + ":" + e.getKey(), level, e.getKey(), "artist", k == 2 ? st.tags(first)[1] : null,
					"count", e.getValue().size(), "thumbnailencodedurl", thumb(r, first, "AUDIO")));
		}
		return list(r, "audiolist", "clouditemlist", "metadataaudiolist", "metadataaudio", rows);
	}

	/** videostreamlist: the video and its AOS_P and AOS_P_WIFI streams, both the stored bytes. */
	private byte[] streams(Req r, Account u) throws IOException {
		Node n = st.resolve(u, r.p("path"));
		if (n == null || !st.type(n).equals("VIDEO")) {
			return fail(r, 50202, "ITEM NOT FOUND");
		}
		long[] m = Store.mp4(n.file());
		String url = stream(r, n);
		Xml x = ok(r).open("metadatavideostreamlist").el("total", 1).el("start", 0).el("count", 1).open("clouditemlist");
		item(x, r, n, null).close("clouditemlist").open("metadatavideostreamlist");
		// Both formats point at the same stored bytes, told apart only by the format parameter.
		for (String f : new String[] {"AOS_P", "AOS_P_WIFI"}) {
			x.open("metadatavideostream", "id", st.id(n), "formatid", f).el("formatid", f).el("path", n.view).el("status", "Y")
					.el("width", m == null || m[1] == 0 ? null : m[1]).el("height", m == null || m[2] == 0 ? null : m[2])
					.el("vcodec", m != null && m[3] == 1 ? "H.264" : null).el("acodec", m != null && m[4] == 1 ? "AAC" : null)
					.el("vbitrate", m == null || m[0] == 0 ? null : n.file().length() * 8 / 1000 / m[0])
					.el("videostream", url + "&format=" + f).el("videostreamencodedurl", url + "&format=" + f).close("metadatavideostream");
		}
		// One close for the inner metadatavideostreamlist opened after the item list and one for
		// the outer one of the same name.
		return x.close("metadatavideostreamlist").close("metadatavideostreamlist").bytes();
	}

	/** Uploads: parts of partsize written at (partno-1)*floor(filesize/totalpart); the last part stores the file. */
	private byte[] upload(Req r, Account u, boolean share) throws IOException {
		// For share uploads the path parameter carries the target folder's id; own uploads give a
		// path, defaulting to Store.CLOUD.
		Node d = share ? st.byId(u, r.p("path")) : st.resolve(u, r.p("path") == null ? Store.CLOUD : r.p("path"));
		if (d == null || !d.dir()) {
			return fail(r, 50201, "PARENT PATH NOT FOUND");
		} else if (d.kind != 0 || !d.access.contains("W")) {
			return fail(r, -1, "PERMISSION DENIED");
		}
		String name = r.p("filename") != null ? r.p("filename") : r.fileName;
		long size = r.l("filesize", r.file.length);
		int no = r.i("partno", 1), total = Math.max(1, r.i("totalpart", 1));
		String path = d.path + "/" + name, key = d.owner.email + "|" + path;
		File target = d.owner.file(path);
		// The quota check counts the final size and discounts a file being replaced: usage 90 of
		// 100 with a 20-byte file replaced by 25 bytes gives 95 and passes.
		if (st.usage(d.owner) - (target.isFile() ? target.length() : 0) + size > d.owner.quota) {
			return fail(r, 50304, "STORAGE QUOTA EXCEEDED");
		}
		// Parts of one upload share a temp file keyed by owner and real path; its name comes from
		// st.next, the counter that also numbers share ids.
		File tmp = st.uploads.get(key);
		if (tmp == null) {
			tmp = new File(st.dataDir, ".uploads/" + (++st.next));
			tmp.getParentFile().mkdirs();
			st.uploads.put(key, tmp);
		}
		RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
		try {
			// partoffset, when sent, is one-based; otherwise part n starts at (n-1) times
			// floor(size/totalpart): size 10 in 3 parts puts part 2 at 3 and part 3 at 6. The last
			// part then sets the final length.
			raf.seek(r.l("partoffset", 0) > 0 ? r.l("partoffset", 0) - 1 : (no - 1) * (size / total));
			raf.write(r.file);
			if (no >= total) {
				raf.setLength(size);
			}
		} finally {
			raf.close();
		}
		Xml x = ok(r);
		if (no >= total) {
			st.uploads.remove(key);
			// The finished file replaces any existing one and its stored tags are cleared; the
			// reply describes the new item.
			Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			st.meta(d.owner, path).tags = null;
			item(x, r, st.resolve(u, d.view + "/" + name), "ACTIVE");
		}
		return x.bytes();
	}

	private static boolean valid(String name) {
		// Names with any of these characters, or blank after trimming, are refused.
		for (char c : "\\/:*?\"<>|".toCharArray()) {
			if (name.indexOf(c) >= 0) {
				return false;
			}
		}
		return !name.trim().isEmpty();
	}

	private byte[] createFolder(Req r, Account u) {
		String path = String.valueOf(r.p("path"));
		// The path splits at its last slash: /SPACE/CLOUD/trip/new gives parent /SPACE/CLOUD/trip
		// and name new; a path without a slash has an empty parent path.
		String name = path.substring(path.lastIndexOf('/') + 1);
		Node p = st.resolve(u, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
		// Checks run name, parent, existing item, then permission; the folder is made in the
		// parent owner's storage, so in a writable shared folder it belongs to the owner.
		if (!valid(name)) {
			return fail(r, 50222, "INVALID CHARACTER");
		} else if (p == null) {
			return fail(r, 50201, "PARENT PATH NOT FOUND");
		} else if (st.resolve(u, path) != null) {
			return fail(r, 50204, "FOLDER EXISTS");
		} else if (p.kind != 0 || !p.access.contains("W")) {
			return fail(r, -1, "PERMISSION DENIED");
		}
		p.owner.file(p.path + "/" + name).mkdir();
		return ok(r).bytes();
	}

	private byte[] rename(Req r, Account u) {
		Node n = st.resolve(u, r.p("path"));
		String name = String.valueOf(r.p("name"));
		if (n == null) {
			return fail(r, 50205, "ITEM NOT FOUND");
		} else if (!valid(name)) {
			return fail(r, 50222, "INVALID CHARACTER");
		}
		Node parent = st.resolve(u, n.view.substring(0, n.view.lastIndexOf('/')));
		// The item and its parent must be kind 0 nodes, the item with W access and a real path
		// below Store.CLOUD.
		if (n.kind != 0 || parent == null || parent.kind != 0 || !n.access.contains("W") || !Store.under(n.path, Store.CLOUD)) {
			return fail(r, -1, "PERMISSION DENIED");
		}
		// A rename stays in the same folder; the same name succeeds without change, and a taken
		// name or the share root's path gives 50204.
		String to = n.path.substring(0, n.path.lastIndexOf('/') + 1) + name;
		if (to.equals(n.path)) {
			return ok(r).bytes();
		} else if (n.owner.file(to).exists() || to.equals(Store.SHARE_ROOT)) {
			return fail(r, 50204, "NAME EXISTS");
		}
		String type = st.type(n);
		n.file().renameTo(n.owner.file(to));
		st.moved(n.owner, n.path, to);
		// A file renamed to a name typeOf calls FILE keeps its old media type in its metadata, so
		// a video stays a video.
		if (!type.equals("FOLDER") && Store.typeOf(name).equals("FILE")) {
			st.meta(n.owner, to).type = type;
		}
		return ok(r).bytes();
	}

	/** Own items go to /SPACE/TRASH (or are deleted from it); under the share root, a shared folder or sharer is left. */
	private byte[] delete(Req r, Account u) {
		Node n = st.resolve(u, r.p("path"));
		if (n == null) {
			return fail(r, 50205, "ITEM NOT FOUND");
		} else if (n.kind == Store.ROOT || n.path.equals(Store.CLOUD) && n.owner == u || n.path.equals(Store.TRASH)) {
			return fail(r, -1, "PERMISSION DENIED");
		}
		if (n.owner != u) {
			boolean left = false;
			// Deleting someone else's item first removes every accepted invitation from its owner
			// to the caller whose folder lies at or below the item; only when there is none is a
			// writable shared item deleted for real.
			for (Iterator<Share> it = st.shares.iterator(); it.hasNext();) {
				Share s = it.next();
				if (s.owner.equals(n.owner.email) && s.invitee.equals(u.email) && s.state.equals("A") && Store.under(s.path, n.path)) {
					it.remove();
					left = true;
				}
			}
			if (left) {
				return ok(r).bytes();
			} else if (!n.access.contains("W")) {
				return fail(r, -1, "PERMISSION DENIED");
			}
		}
		File f = n.file();
		// Items already in trash are deleted for good; others move to the owner's trash, numbered
		// on a clash: a second a.txt becomes a.txt (1), a third a.txt (2).
		if (Store.under(n.path, Store.TRASH)) {
			Store.delete(f);
		} else {
			File t = n.owner.file(Store.TRASH + "/" + f.getName());
			for (int i = 1; t.exists(); i++) {
				t = n.owner.file(Store.TRASH + "/" + f.getName() + " (" + i + ")");
			}
			f.renameTo(t);
		}
		st.moved(n.owner, n.path, null);
		return ok(r).bytes();
	}

	private Xml shareItem(Xml x, Node n, Link l) {
		// A link without password shows N and an empty password; the same URL serves as tinyurl
		// and redirecturl.
		return x.open("shareitem").el("itemid", st.id(n)).el("passwordprotect", l.password == null ? "N" : "Y")
				.el("publicpassword", l.password == null ? "" : l.password).el("tinyurl", l.url).el("redirecturl", l.url)
				.el("accesscount", l.accesscount).close("shareitem");
	}

	private byte[] quickShare(Req r, Account u, String act) {
		Node n = st.resolve(u, r.p("path"));
		if (n == null) {
			return fail(r, 50202, "ITEM NOT FOUND");
		}
		Link l = link(n);
		if (act.equals("genquicksharelink")) {
			// genquicksharelink checks in order: kind 0 node, accepted disclaimer, no link yet
			// (50406). The code is the first 8 characters of a random UUID and the URL is
			// base/s/code; every other act needs an existing link, else 50402.
			if (n.kind != 0) {
				return fail(r, -1, "PERMISSION DENIED");
			} else if (!u.disclaimer) {
				return fail(r, 50012, "SHARE DISCLAIMER NOT ACCEPTED");
			} else if (l != null) {
				return fail(r, 50406, "SHARE ITEM EXIST");
			}
			l = new Link();
			l.code = UUID.randomUUID().toString().substring(0, 8);
			l.owner = n.owner.email;
			l.path = n.path;
			l.url = r.base + "/s/" + l.code;
			st.links.add(l);
			return shareItem(ok(r), n, l).bytes();
		} else if (l == null) {
			return fail(r, 50402, "SHARE NOT FOUND");
		} else if (act.equals("removequickshare")) {
			st.links.remove(l);
			return ok(r).bytes();
		} else if (act.equals("addpassquickshare")) {
			String pass = r.p("pass");
			// One to three characters are refused; a missing or empty pass clears the password;
			// anything else, the text null included, is stored.
			if (pass != null && !pass.isEmpty() && pass.length() < 4) {
				return fail(r, -1, "SHARE PASSWORD TOO SHORT");
			}
			l.password = pass == null || pass.isEmpty() ? null : pass;
		} else if (act.equals("emailquickshare")) {
			// Recipients are comma separated and only recorded in the link's mailed list.
			for (String to : String.valueOf(r.p("recipient")).split(",")) {
				l.mailed.add(to.trim());
			}
			return ok(r).bytes();
		}
		return shareItem(ok(r), n, l).bytes();
	}

	private Xml share(Xml x, Req r, String tag, Share s) {
		// An invitee without an account has null ids, an empty photo URL and the email as
		// nickname; both access dates are the time of the last acceptance.
		Account o = st.account(s.owner), i = st.account(s.invitee);
		return x.open(tag).el("id", s.id).el("state", s.state).el("permission", s.permission).el("createdate", s.created)
				.el("updatedate", s.updated).el("userid", i == null ? null : i.id).el("shareeemail", s.invitee).el("ownerid", o.id)
				.el("itemid", st.meta(o, s.path).id).el("firstaccessdate", s.accessed).el("lastaccessdate", s.accessed)
				.el("nickname", i == null ? s.invitee : i.nickname).el("sharee", i == null ? null : i.id)
				.el("photopathencodedurl", i == null ? "" : photo(r, i)).close(tag);
	}

	private byte[] shareList(Req r, List<Share> l) {
		Xml x = ok(r).open("shareitemlist").el("total", l.size()).el("start", 0).el("count", l.size()).el("orderby", "createdate")
				.el("orderdir", "A").open("sharelist");
		for (Share s : l) {
			share(x, r, "cloudresourceshare", s);
		}
		return x.close("sharelist").close("shareitemlist").bytes();
	}

	private Share shareById(String id) {
		for (Share s : st.shares) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	private byte[] folderShare(Req r, Account u, String act) throws IOException {
		if (act.equals("retrievefriendlist")) {
			List<Account> friends = new ArrayList<Account>();
			for (String e : u.friends) {
				friends.add(st.account(e));
			}
			Xml x = ok(r).open("friendlist").el("total", friends.size()).el("start", 0).el("count", friends.size())
					.el("orderby", "nickname").el("orderdir", "A").open("list");
			for (Account a : friends) {
				x.open("cloudfriendlist").el("id", a.id).el("uid", u.id).el("frienduid", a.id).el("nickname", a.nickname)
						.el("email", a.email).el("photopathencodedurl", photo(r, a)).close("cloudfriendlist");
			}
			return x.close("list").close("friendlist").bytes();
		} else if (act.equals("deletefavoritefriend")) {
			Account a = st.byUid(r.p("friendid"));
			return a != null && u.friends.remove(a.email) ? ok(r).bytes() : fail(r, 50205, "FRIEND NOT FOUND");
		} else if (act.equals("retrievesharerequest")) {
			List<Share> l = new ArrayList<Share>();
			for (Share s : st.shares) {
				if (s.invitee.equals(u.email) && s.state.equals("NA")) {
					l.add(s);
				}
			}
			Xml x = ok(r).open("sharerlist").el("total", l.size()).open("list");
			for (Share s : l) {
				Account o = st.account(s.owner);
				x.open("cloudsharer").el("userid", o.id).el("email", o.email).el("nickname", o.nickname)
						.el("photourl", r.base + "/cloud/thumbnail?uid=" + o.id).el("shareid", s.id).el("shareresource", s.path)
						.close("cloudsharer");
			}
			return x.close("list").close("sharerlist").bytes();
		} else if (act.equals("acceptfoldershare") || act.equals("acceptbulkfoldershare")) {
			List<Share> l = new ArrayList<Share>();
			for (Share s : st.shares) {
				// acceptbulkfoldershare takes all of the caller's pending invitations and ignores
				// shareid; the single form takes the one with that id in any state.
				if (s.invitee.equals(u.email) && (act.equals("acceptbulkfoldershare") ? s.state.equals("NA") : s.id.equals(r.p("shareid")))) {
					l.add(s);
				}
			}
			if (act.equals("acceptfoldershare") && l.isEmpty()) {
				return fail(r, 50402, "SHARE NOT EXIST");
			}
			for (Share s : l) {
				// status a, in any case, accepts; anything else, or none, rejects; only acceptance
				// sets the access date.
				s.state = "a".equalsIgnoreCase(r.p("status")) ? "A" : "R";
				s.updated = now();
				s.accessed = s.state.equals("A") ? s.updated : s.accessed;
			}
			Xml x = ok(r);
			// The single form answers with the updated invitation, the bulk form with bare
			// success.
			return (act.equals("acceptfoldershare") ? share(x, r, "shareitem", l.get(0)) : x).bytes();
		} else if (act.equals("retrievesharelist")) {
			Node n = st.byId(u, r.p("itemid"));
			if (n == null || n.kind == Store.ROOT) {
				return fail(r, 50205, "ITEM NOT FOUND");
			}
			// the folder's members, then those of each shared folder above it
			Xml x = ok(r).open("sharearraylist").open("list");
			// Climbs one folder at a time while the path is longer than Store.CLOUD: for
			// /SPACE/CLOUD/a/b it checks that path and then /SPACE/CLOUD/a, each level with
			// invitations forming a sharelist with its path as the caller sees it.
			for (String p = n.path; p.length() > Store.CLOUD.length(); p = p.substring(0, p.lastIndexOf('/'))) {
				List<Share> l = sharesOf(n.owner, p);
				if (!l.isEmpty()) {
					x.open("sharelist");
					for (Share s : l) {
						share(x, r, "cloudresourceshare", s);
					}
					x.close("sharelist").el("total", l.size()).el("folderpath", Store.view(u, n.owner, p));
				}
			}
			return x.close("list").close("sharearraylist").bytes();
		} else if (act.equals("reinvitefoldershare")) {
			Share s = shareById(r.p("shareid"));
			if (s == null || !s.owner.equals(u.email)) {
				return fail(r, 50402, "SHARE NOT EXIST");
			}
			s.state = "NA";
			s.message = r.p("message");
			s.updated = now();
			return shareList(r, Collections.singletonList(s));
		}
		if (!Arrays.asList("invitefoldershare", "deleteshare", "unsharefolder", "updateshare").contains(act)) {
			return fail(r, -1, "UNKNOWN ACTION");
		}
		Node n = r.p("itemid") != null ? st.byId(u, r.p("itemid")) : st.resolve(u, r.p("path"));
		if (n == null || !n.dir()) {
			return fail(r, 50205, "ITEM NOT FOUND");
		} else if (n.owner != u || n.kind != 0 || !n.path.startsWith(Store.CLOUD + "/")) {
			return fail(r, -1, "PERMISSION DENIED");
		}
		List<Share> l = sharesOf(u, n.path);
		if (act.equals("invitefoldershare")) {
			List<String[]> to = new ArrayList<String[]>();
			if ("batch".equals(r.p("mode"))) {
				to.add(new String[] {r.p("email"), r.p("permission")});
			} else {
				// emaillist is email,permission entries joined by semicolons; entries without a
				// comma are skipped. batch mode takes one email and permission.
				for (String e : String.valueOf(r.p("emaillist")).split(";")) {
					if (e.contains(",")) {
						to.add(e.split(","));
					}
				}
			}
			List<Share> out = new ArrayList<Share>();
			for (String[] e : to) {
				String email = e[0].trim().toLowerCase();
				if (email.equals(u.email)) {
					// Inviting oneself fails at once; invitations made earlier in the same list
					// stay.
					return fail(r, 50403, "CANNOT SHARE WITH YOURSELF");
				}
				Share s = null;
				for (Share t : l) {
					// An existing invitation to the same email is reused; an accepted one stays
					// accepted, others return to pending, and the permission is RW only when asked
					// for, else R.
					s = t.invitee.equals(email) ? t : s;
				}
				if (s == null) {
					s = new Share();
					s.id = "S" + (++st.next);
					s.owner = u.email;
					s.path = n.path;
					s.invitee = email;
					s.created = now();
					st.shares.add(s);
				}
				s.state = "A".equals(s.state) ? "A" : "NA";
				s.permission = "RW".equalsIgnoreCase(e[1].trim()) ? "RW" : "R";
				s.message = r.p("message");
				s.updated = now();
				out.add(s);
				Account i = st.account(email);
				// Invitee and owner become each other's friends when the invitee has an account.
				if (i != null) {
					u.friends.add(i.email);
					i.friends.add(u.email);
				}
			}
			return shareList(r, out);
		} else if (act.equals("deleteshare") || act.equals("unsharefolder")) {
			boolean found = false;
			for (Share s : l) {
				// unsharefolder removes all invitations to the folder; deleteshare only those for
				// email, ignoring case.
				if (act.equals("unsharefolder") || s.invitee.equalsIgnoreCase(String.valueOf(r.p("email")))) {
					found |= st.shares.remove(s);
				}
			}
			return found ? ok(r).bytes() : fail(r, 50205, "SHARE NOT FOUND");
		} else {
			for (Share s : l) {
				if (s.invitee.equalsIgnoreCase(String.valueOf(r.p("email")))) {
					s.permission = "RW".equalsIgnoreCase(r.p("permission")) ? "RW" : "R";
					s.updated = now();
					return share(ok(r), r, "shareitem", s).bytes();
				}
			}
		}
		return fail(r, 50205, "SHARE NOT FOUND");
	}
}

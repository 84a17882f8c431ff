/*
 * Stands in for the media content provider. install registers it under the "media" authority and
 * mounts storage; put writes real files. Every query rescans external storage, so it sees files
 * written since the last query. It builds one row per matching file for the requested table, sorts
 * by the sort order's first word, and returns only the projected columns. getType, insert, delete
 * and update return null or 0 and change nothing.
 */
package com.obmemex.android.uhub.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Host: the device's media store. Storage is mounted, and the "media" provider answers the image,
 * video and audio tables with one row per real, non-empty file on external storage, as a media
 * scan would give: ids, paths, folder buckets, dates; audio titles from the file names and albums
 * from their folders (files carry no tags here). Thumbnail and album-art tables are empty.
 */
public class MediaStoreRows extends ContentProvider {

	/**
	 * Extensions are lower-cased before lookup, so "A.JPG" counts as an image.
	 */
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov");
	private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "wma", "amr", "mid");

	/** Mounts external storage (with free space) and registers the provider; returns the storage root. */
	public static File install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");
		// a card of 1 GB in 4 KB blocks, half of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
		return Environment.getExternalStorageDirectory();
	}

	/** Stores a file on external storage, e.g. "DCIM/Camera/a.jpg". */
	public static File put(String path, byte[] data, long lastModified) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		// The modification time is set after writing, because writing resets it to now; date_added
		// is derived from it.
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), data);
		f.setLastModified(lastModified);
		return f;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> seg = uri.getPathSegments();
		String table = seg.size() > 2 ? seg.get(1) + "/" + seg.get(2) : "";
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		List<File> files = new ArrayList<File>();
		scan(Environment.getExternalStorageDirectory(), files);
		// Sorting by path keeps _id stable across queries. _id counts all scanned files, not one
		// table's, so ids can skip: a.jpg, b.mp3, c.jpg give images 1 and 3.
		files.sort(Comparator.comparing(File::getPath));
		Map<String, Integer> albums = new HashMap<String, Integer>();
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			String dir = f.getParentFile().getName();
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("_id", i + 1);
			row.put("_data", f.getPath());
			if (table.equals("images/media") && IMAGE.contains(ext) || table.equals("video/media") && VIDEO.contains(ext)) {
				// The bucket is the hash of the lower-cased parent path; the display name is the
				// folder's name only.
				row.put("bucket_id", f.getParent().toLowerCase(Locale.US).hashCode());
				row.put("bucket_display_name", dir);
				// Milliseconds are divided by 1000, because date_added is in seconds.
				row.put("date_added", f.lastModified() / 1000);
				rows.add(row);
			} else if (table.equals("audio/media") && AUDIO.contains(ext)) {
				// Album ids are 1-based, in order of each folder name's first appearance by path.
				// Folders with the same name in different places share one album.
				if (!albums.containsKey(dir)) {
					albums.put(dir, albums.size() + 1);
				}
				row.put("title", name.substring(0, name.lastIndexOf('.')));
				row.put("artist", "<unknown>");
				row.put("album", dir);
				row.put("album_id", albums.get(dir));
				rows.add(row);
			}
		}
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			// Only the first word names the column, and "desc" anywhere in the order reverses it.
			// _id and date_added compare as numbers; other columns compare as strings, with a
			// missing value as "null".
			final String key = sortOrder.trim().split(" ")[0];
			Comparator<Map<String, Object>> c = Comparator.comparing(r -> String.valueOf(r.get(key)));
			if (key.equals("date_added") || key.equals("_id")) {
				c = Comparator.comparing(r -> ((Number) r.get(key)).longValue());
			}
			rows.sort(sortOrder.toLowerCase(Locale.US).contains("desc") ? c.reversed() : c);
		}
		// projection must not be null; columns the row lacks come back null.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static void scan(File dir, List<File> out) {
		File[] list = dir.listFiles();
		// listFiles returns null for a missing or unreadable folder, which is treated as empty.
		// Zero-length files are never listed.
		for (File f : list == null ? new File[0] : list) {
			if (f.isDirectory()) {
				scan(f, out);
			} else if (f.length() > 0) {
				out.add(f);
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

/*
 * Collects photos, videos and audio from the Android media store and returns them as MediaItem
 * lists. getPhotoAndVideoList fills one id-keyed map in three steps: video rows, then their
 * thumbnails, then image rows. It then flattens the map and sorts it newest first, and
 * getBucketList can regroup that list by folder bucket. getAudioList filters audio rows by file
 * extension, attaches album art through getAudioThumbnailList, and sorts by file name. The
 * remaining helpers read the transfer count from shared preferences.
 */
package com.obmemex.android.uhub.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import com.obmemex.android.uhub.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MediaUtils {
	private static MediaUtils instance = null;

	public static final String IMAGE_IN = "image";
	public static final String IMAGE_EX = "image_ex";
	public static final String VIDEO_IN = "video";
	public static final String VIDEO_EX = "video_ex";
	public static final String IMAGE_THUMBNAIL_IN = "image_thumbnail";
	public static final String IMAGE_THUMBNAIL_EX = "image_thumbnail_ex";

	public static final String VIDEO = "VIDEO";
	public static final String IMAGE = "IMAGE";
	public static final String AUDIO = "AUDIO";
	// Added to video ids so they don't collide with image ids in the same map: every video key is
	// negative, every image id is not
	public static final int offset = Integer.MIN_VALUE;
	/**
	 * Matched with endsWith against the whole path and case-sensitively, so "song.MP3" is not
	 * treated as music.
	 */
	private static String[] music = { "m4a", "mp3", "aac" };

	private MediaUtils() {
	}

	public static MediaUtils getInstance() {
		if (instance == null) {
			instance = new MediaUtils();
		}
		return instance;
	}

	/**
	 * Column order matters: queryImageList reads index 0 to 4 as id, path, bucket id, bucket name
	 * and date added, and the thumbnail queries read index 0 and 1 as owner id and path. Any other
	 * type string returns null.
	 */
	private static String[] getProjection(String mediatype) {
		String[] projection = null;
		if (mediatype.equals(IMAGE_IN) || mediatype.equals(IMAGE_EX)) {
			projection = new String[] { Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_ADDED };
		} else if (mediatype.equals(IMAGE_THUMBNAIL_IN) || mediatype.equals(IMAGE_THUMBNAIL_EX)) {
			projection = new String[] { Thumbnails.IMAGE_ID, Thumbnails.DATA };
		} else if (mediatype.equals(VIDEO_IN) || mediatype.equals(VIDEO_EX)) {
			projection = new String[] { Video.Media._ID, Video.Media.DATA, Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME, Video.Media.DATE_ADDED };
		}
		return projection;
	}

	/**
	 * Returns null for a type string not listed here, such as AUDIO.
	 */
	private static Uri getUri(String mediatype) {
		Uri uri = null;
		if (mediatype.equals(IMAGE_IN)) {
			uri = Media.INTERNAL_CONTENT_URI;
		} else if (mediatype.equals(IMAGE_EX)) {
			uri = Media.EXTERNAL_CONTENT_URI;
		} else if (mediatype.equals(IMAGE_THUMBNAIL_IN)) {
			uri = Thumbnails.INTERNAL_CONTENT_URI;
		} else if (mediatype.equals(IMAGE_THUMBNAIL_EX)) {
			uri = Thumbnails.EXTERNAL_CONTENT_URI;
		} else if (mediatype.equals(VIDEO_EX)) {
			uri = Video.Media.EXTERNAL_CONTENT_URI;
		} else if (mediatype.equals(VIDEO_IN)) {
			uri = Video.Media.INTERNAL_CONTENT_URI;
		}
		return uri;
	}

	/**
	 * Orders newest first by comparing createdate as text, which matches numeric order only when
	 * both strings have the same number of digits.
	 */
	private static Comparator<MediaItem> comparator = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem s1, MediaItem s2) {
			return s2.createdate.compareTo(s1.createdate);
		}
	};

	/**
	 * Only updates items already in the map, so it must run after the video rows have been loaded.
	 * A thumbnail whose file is missing leaves the item's own path as its thumbnail.
	 */
	public static void queryVideoThumbnailList(Context context, Map<Integer, MediaItem> pathsMap) {
		Uri tUri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] tProjection = {
				Video.Thumbnails.VIDEO_ID,
				Video.Thumbnails.DATA
		};
		Cursor cursor = context.getContentResolver().query(tUri,
				tProjection, null,
				null, null);
		// An empty result skips the loop and just closes the cursor.
		if(cursor.moveToFirst())
		{
			MediaItem tmp;
			int _id = cursor.getColumnIndex(tProjection[0]);
			int path_id = cursor.getColumnIndex(tProjection[1]);
			int id = 0;
			String path = "";
			File tmpFile = null;
			do {
				// Applies the same shift as queryImageList, so video id 42 becomes key
				// -2147483606 here too.
				id = (int)cursor.getInt(_id) + offset;
				tmp = pathsMap.get(id);
				if(tmp != null )
				{
					path = cursor.getString(path_id);
					tmpFile = new File(path);
					if(tmpFile.exists()){
						tmp.thumbnailencodedurl = path;
						LogCat.d("tmp.thumbnailencodedurl = "+tmp.thumbnailencodedurl);
						pathsMap.put(id,tmp);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Looks up raw ids and changes only IMAGE items, so video entries under shifted keys are never
	 * touched. Rows are sorted by thumbnail path, and when several rows share an image id the last
	 * one read wins.
	 */
	public static Map<Integer, MediaItem> queryThumbnailList(Context context, String[] projection, Uri uri, Map<Integer, MediaItem> pathsMap) {
		Cursor cursor = context.getContentResolver().query(uri, projection, "", null, projection[1]);
		int id = 0;
		String path = "";
		if (cursor.moveToFirst()) {
			int _id = cursor.getColumnIndex(projection[0]);
			int pathid = cursor.getColumnIndex(projection[1]);
			MediaItem tmp;
			do {
				id = cursor.getInt(_id);
				path = cursor.getString(pathid);
				tmp = pathsMap.get(id);
				if (tmp != null && IMAGE.equals(tmp.mediatype)) {
					tmp.thumbnailencodedurl = path;
					pathsMap.put(id, tmp);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pathsMap;
	}

	/**
	 * Videos are loaded first so that queryVideoThumbnailList has entries to update. Images keep
	 * their own file path as thumbnail because no image-thumbnail query runs here.
	 */
	public static ArrayList<MediaItem> getPhotoAndVideoList(Context context) {
		Long.valueOf(System.currentTimeMillis());
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		Map<Integer, MediaItem> pathsMap = new HashMap<Integer, MediaItem>();
		queryImageList(context, getProjection(VIDEO_EX), getUri(VIDEO_EX), VIDEO, pathsMap);
		queryVideoThumbnailList(context, pathsMap);
		queryImageList(context, getProjection(IMAGE_EX), getUri(IMAGE_EX), IMAGE, pathsMap);
		// Video keys are negative and image ids are not, so loading images never overwrites a
		// video entry.
		items.addAll(pathsMap.values());
		Collections.sort(items, comparator);
		return items;
	}

	/**
	 * Groups items by bucket_id, keeping each item's input order within its group. Every group is
	 * created with one item, so get(0) in the sort and in the log never runs on an empty list.
	 */
	public static ArrayList<ArrayList<MediaItem>> getBucketList(ArrayList<MediaItem> items) {
		int size = items.size();
		MediaItem tmp;
		Map<Long, ArrayList<MediaItem>> bucketsMap = new HashMap<Long, ArrayList<MediaItem>>();
		ArrayList<ArrayList<MediaItem>> buLists = new ArrayList<ArrayList<MediaItem>>();
		ArrayList<MediaItem> tmpItems = null;
		for (int i = 0; i < size; i++) {
			tmp = items.get(i);
			// Records the item's index in the flat input list, so a grouped item can be mapped
			// back to it.
			tmp.position = i;
			if (bucketsMap.containsKey(tmp.bucket_id)) {
				bucketsMap.get(tmp.bucket_id).add(tmp);
			} else {
				tmpItems = new ArrayList<MediaItem>();
				tmpItems.add(tmp);
				bucketsMap.put(tmp.bucket_id, tmpItems);
			}
		}
		buLists.addAll(bucketsMap.values());
		Collections.sort(buLists, comparatorBucket);
		for (ArrayList<MediaItem> tmps : buLists) {
			LogCat.d("tmps name = " + tmps.get(0).bucket_name);
		}
		return buLists;
	}

	/**
	 * Sorts groups by the bucket name of their first item, ignoring case, with a null name treated
	 * as an empty string so it sorts first.
	 */
	private static Comparator<ArrayList<MediaItem>> comparatorBucket = new Comparator<ArrayList<MediaItem>>() {

		@Override
		public int compare(ArrayList<MediaItem> s1, ArrayList<MediaItem> s2) {
			return StringUtils.defaultString(s1.get(0).bucket_name).compareToIgnoreCase(StringUtils.defaultString(s2.get(0).bucket_name));
		}
	};

	public static Map<Integer, MediaItem> queryImageList(Context context, Map<Integer, MediaItem> pathsMap) {
		return queryImageList(context, getProjection(IMAGE_EX), getUri(IMAGE_EX), IMAGE, pathsMap);
	}

	/**
	 * Builds one MediaItem per usable row and puts it under its id, or under its shifted id for
	 * VIDEO. A row whose id is already in the map replaces that entry.
	 */
	public static Map<Integer, MediaItem> queryImageList(Context context, String[] projection, Uri uri, String mediatype, Map<Integer, MediaItem> pathsMap) {
		// Rows come newest first by the fifth projection column, the date added.
		Cursor cursor = context.getContentResolver().query(uri, projection, "", null, projection[4] + " desc ");
		String path = "";
		int id = 0;
		if (cursor.moveToFirst()) {
			int _id = cursor.getColumnIndex(projection[0]);
			int pathid = cursor.getColumnIndex(projection[1]);
			int bucket_id = cursor.getColumnIndex(projection[2]);
			int bucket_name_id = cursor.getColumnIndex(projection[3]);
			int date_id = cursor.getColumnIndex(projection[4]);
			long bucket = 0;
			String bucketName = "";
			MediaItem tmp;
			File tmpFile = null;
			long date;
			do {
				path = cursor.getString(pathid);
				id = cursor.getInt(_id);
				bucket = cursor.getLong(bucket_id);
				bucketName = cursor.getString(bucket_name_id);
				date = cursor.getLong(date_id);
				if (VIDEO.equals(mediatype)) {
					// Shifts video ids so video id 7 becomes key -2147483641 and stays apart from
					// every image id.
					id += offset;
				}
				tmpFile = path != null ? new File(path) : null;
				// Skips rows with no path, a missing file or a zero-length file; the check below
				// also drops hidden files whose name starts with a dot.
				if ((path != null && tmpFile.exists()) && (tmpFile.length() > 0)) {
					if (!tmpFile.getName().startsWith(".")) {
						tmp = new MediaItem();
						tmp.id = String.valueOf(id);
						tmp.logicalpath = path;
						tmp.bucket_id = bucket;
						tmp.mediatype = mediatype;
						tmp.bucket_name = bucketName;
						tmp.mediatype = mediatype;
						tmp.createdate = String.valueOf(date);
						LogCat.d("tmp.logicalpath = " + tmp.logicalpath);
						// Starts as the file itself; queryVideoThumbnailList may later replace it
						// for videos.
						tmp.thumbnailencodedurl = path;
						pathsMap.put(id, tmp);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return pathsMap;
	}

	/**
	 * Keeps only rows whose file exists, is non-empty, is not hidden and ends with one of the
	 * music extensions. It then fills album art and sorts by file name.
	 */
	public static ArrayList<MediaItem> getAudioList(Context context) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Audio.Media.DATA, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM, Audio.Media.ALBUM_ID, };
		Cursor cursor = context.getContentResolver().query(uri, projection, "", null, projection[0]);
		if (cursor.moveToFirst()) {
			int path_id = cursor.getColumnIndex(projection[0]);
			int title_id = cursor.getColumnIndex(projection[1]);
			int artist_id = cursor.getColumnIndex(projection[2]);
			int album_id = cursor.getColumnIndex(projection[3]);
			int album_id_id = cursor.getColumnIndex(projection[4]);
			MediaItem tmp;
			File tmpFile = null;
			boolean flag = false;
			do {
				tmp = new MediaItem();
				tmp.logicalpath = cursor.getString(path_id);
				tmpFile = tmp.logicalpath != null ? new File(tmp.logicalpath) : null;
				flag = false;
				if (tmp.logicalpath != null) {
					// Checks the full path, not the file name; the name is checked separately
					// below.
					if (tmp.logicalpath != null && !tmp.logicalpath.startsWith(".")) {
						for (String str : music) {
							if (tmp.logicalpath.endsWith(str)) {
								flag = true;
								break;
							}
						}
					}
					if (tmpFile.exists() && (tmpFile.length() > 0) && flag) {
						if (!tmpFile.getName().trim().startsWith(".")) {
							tmp.title = cursor.getString(title_id);
							tmp.name = tmpFile.getName();
							tmp.artist = cursor.getString(artist_id);
							tmp.album = cursor.getString(album_id);
							tmp.album_id = cursor.getInt(album_id_id);
							tmp.mediatype = AUDIO;
							items.add(tmp);
						}
					}
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		// Album art is attached before sorting; either order would give the same items, because
		// sorting only moves references.
		getAudioThumbnailList(context, items);
		Collections.sort(items, comparatorMusic);
		return items;

	}

	/**
	 * For every album row with a non-blank art path, copies that path onto each item with the same
	 * album_id. Items with no matching album keep a null thumbnail.
	 */
	public static ArrayList<MediaItem> getAudioThumbnailList(Context context, ArrayList<MediaItem> items) {
		Uri uri = Audio.Albums.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Audio.Albums._ID, Audio.Albums.ALBUM_ART };
		Cursor cursor = context.getContentResolver().query(uri, projection, "", null, projection[0]);
		int album_id = 0;
		String thumbnai = "";
		int size = items.size();
		if (cursor.moveToFirst()) {
			int album_id_id = cursor.getColumnIndex(projection[0]);
			int thumbnai_id = cursor.getColumnIndex(projection[1]);
			MediaItem tmp;
			do {
				album_id = cursor.getInt(album_id_id);
				thumbnai = cursor.getString(thumbnai_id);
				LogCat.d("thumbnai = " + thumbnai + " album_id = " + album_id);
				if (!StringUtils.isBlank(thumbnai)) {
					for (int i = 0; i < size; i++) {
						tmp = items.get(i);
						if (tmp.album_id == album_id) {
							tmp.thumbnailencodedurl = thumbnai;
							items.set(i, tmp);
						}
					}
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	/**
	 * Compares the file names set when each item was added, case-sensitively, so "B.mp3" sorts
	 * before "a.mp3".
	 */
	private static Comparator<MediaItem> comparatorMusic = new Comparator<MediaItem>() {

		@Override
		public int compare(MediaItem s1, MediaItem s2) {
			return s1.name.compareTo(s2.name);
		}
	};

	/**
	 * Reads "setting_load_count" from the app's private preferences file, defaulting to 3 when the
	 * key is absent.
	 */
	public static int getMaxUploadCount(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences("com.obmemex.android.uhub_preferences", Activity.MODE_PRIVATE);
		int count = mySharedPreferences.getInt("setting_load_count", 3);
		LogCat.d("count = " + count);
		return count;
	}

	/**
	 * Reads the same key and default as getMaxUploadCount, so both counts always match.
	 */
	public static int getMaxDownloadCount(Context context) {
		SharedPreferences mySharedPreferences = context.getSharedPreferences("com.obmemex.android.uhub_preferences", Activity.MODE_PRIVATE);
		int count = mySharedPreferences.getInt("setting_load_count", 3);
		return count;
	}
}

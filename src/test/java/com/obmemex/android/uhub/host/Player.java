/*
 * Sets up the device for music tests and resets the music player's static state; device() must run
 * before a test opens the music screens. The media player gets a duration only for URLs whose
 * first bytes, fetched over HTTP by playable, look like MPEG audio; other sources get no media
 * info. mp3 builds tagged files, and the list helpers build each row through the adapter, matching
 * rows by their visible texts.
 */
package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.AdapterView;

import com.obmemex.android.uhub.BaseListActivity;
import com.obmemex.android.uhub.MusicMockService;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.MusicPlayerActivity;

import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Host: the device's part for the music screens. The network is Wi-Fi, external storage is
 * mounted, and the media player knows every stream the local server hands out (a track of
 * DURATION ms, prepared at once). Also the player's static state, which a device loses with the
 * process, is cleared between tests.
 */
public final class Player {
	/**
	 * Used as the track length in ms for the media player, and also as the byte length of the
	 * files mp3 builds.
	 */
	public static final int DURATION = 180000;

	private Player() {
	}

	public static void device() {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 20 blocks in all, with half of them free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// Called for each data source the player is given. The URL comes from the DataSource's
		// private dataSource field, and a second MediaInfo argument of 0 means no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> playable(String.valueOf(Host.field(source, "dataSource")))
				? new ShadowMediaPlayer.MediaInfo(DURATION, 0) : null);
		if (MusicPlayerActivity.mMediaPlayer != null) {
			// Any player left from an earlier test is released before the static reference is
			// dropped. The shuffle and cache maps are cleared too, since they are static and
			// outlive a test.
			MusicPlayerActivity.mMediaPlayer.release();
		}
		MusicPlayerActivity.mMediaPlayer = null;
		MusicPlayerActivity.itemList = null;
		MusicPlayerActivity.index = -1;
		MusicPlayerActivity.total = -1;
		MusicPlayerActivity.isShared = false;
		MusicPlayerActivity.nowPlayingId = null;
		MusicMockService.rememberShuffleMap.clear();
		CacheManager.getCacheMap().clear();
	}

	/** Whether the stream at url starts as MPEG audio does (a frame sync or an ID3 tag), as a device's decoder would tell. */
	static boolean playable(String url) {
		try {
			java.net.URLConnection c = new java.net.URL(url).openConnection();
			// Only three bytes are requested. If the server ignores Range, readNBytes still reads
			// just three and the stream is closed.
			c.setRequestProperty("Range", "bytes=0-2");
			byte[] b = new byte[3];
			try (java.io.InputStream in = c.getInputStream()) {
				int n = in.readNBytes(b, 0, 3);
				// Fewer than three bytes, or an IOException such as a refused connection, counts
				// as not playable.
				return n == 3 && ((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0 || b[0] == 'I' && b[1] == 'D' && b[2] == '3');
			}
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/** The URL or path a media player was handed. */
	public static String source(android.media.MediaPlayer mp) {
		return String.valueOf(Host.field(shadowOf(mp).getDataSource(), "dataSource"));
	}

	/** An MP3 file of DURATION: an 8 kbit/s frame header, silence, and an ID3v1 tag (genre: its ID3 number). */
	public static byte[] mp3(String title, String artist, String album, int genre) {
		byte[] b = new byte[DURATION];
		b[0] = (byte) 0xff;
		b[1] = (byte) 0xf3;
		b[2] = (byte) 0x10;
		// The ID3v1 tag takes the last 128 bytes: "TAG", then title, artist and album in 30-byte
		// slots at offsets 3, 33 and 63. Longer texts are cut to 30 bytes, shorter ones stay
		// zero-padded, and characters outside Latin-1 become '?'.
		int t = b.length - 128;
		b[t] = 'T';
		b[t + 1] = 'A';
		b[t + 2] = 'G';
		String[] tags = {title, artist, album};
		for (int i = 0; i < 3; i++) {
			byte[] s = tags[i].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(s, 0, b, t + 3 + 30 * i, Math.min(30, s.length));
		}
		b[b.length - 1] = (byte) genre;
		return b;
	}

	/** The texts of a list's rows (header rows included), one string per row. */
	public static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// One fresh view per adapter position, rows off screen included, with row texts joined by
		// "|".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(i == 0 ? "" : "|").append(texts(list.getAdapter().getView(i, null, list)));
		}
		return b.toString();
	}

	/** Taps the first row whose visible texts contain text; a clickable row takes the tap itself, as on a device. */
	public static void tap(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				tap(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	public static void tap(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		// A clickable row takes the tap through its own click listener; otherwise the list's
		// item-click path is used.
		if (row.isClickable()) {
			row.performClick();
		} else {
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
		}
		Host.frame();
	}

	/** Opens the row menu of the row showing text (a long press) and taps the entry label. */
	public static void menu(BaseListActivity page, String text, String label) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				// The context menu hook is called directly with a null menu. The app then shows a
				// dialog, and the entry is tapped in that dialog's list by its text.
				page.onCreateContextMenu(null, row, new AdapterView.AdapterContextMenuInfo(row, i, i));
				tap((ListView) Host.dialog().findViewById(R.id.listview), label);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	/** Taps the button labelled text in a view tree (e.g. a dialog's window). */
	public static boolean press(View v, String text) {
		// Searches depth-first and stops at the first Button whose own visibility is VISIBLE and
		// whose text matches exactly; ancestors' visibility is not checked.
		if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE) {
			v.performClick();
			Host.frame();
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (press(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The visible texts of a view tree, joined by spaces. */
	public static String texts(View v) {
		// A hidden or gone view adds nothing. Any TextView, Buttons included, gives its own text
		// without descending, and a space is added only between non-empty parts: "A", "", "B" give
		// "A B".
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = texts(((ViewGroup) v).getChildAt(i));
				b.append(b.length() > 0 && !s.isEmpty() ? " " : "").append(s);
			}
		}
		return b.toString();
	}
}

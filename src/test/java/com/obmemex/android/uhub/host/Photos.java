/*
 * Helpers for tests of the photo screens. View helpers lay out the whole window at 720 by 1280 so
 * list cells exist, find views by walking the tree for visible text, and deliver clicks, long
 * presses or stepped touch streams, then advance Host's looper. api signs in and posts to the
 * server as another account would, and jpeg builds real image bytes for MediaStoreRows.put.
 */
package com.obmemex.android.uhub.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obmemex.android.uhub.R;

/** Host helpers for the photo screens: what a user taps, and what other accounts do on the server. */
public final class Photos {

	private Photos() {
	}

	/** Signs in as email and sends one act= request over the wire; returns the reply. */
	public static String api(String email, String password, String... kv) throws Exception {
		// The first <id> element of the sign-in reply is used as the session id. If none matches,
		// m.group throws IllegalStateException.
		String login = post("act", "authen", "email", email, "password", password, "channel", "android");
		Matcher m = Pattern.compile("<id>([^<]+)</id>").matcher(login);
		m.find();
		// sid and channel are appended after the caller's pairs, e.g. kv {"act","x"} posts
		// act=x&sid=…&channel=android.
		String[] all = new String[kv.length + 4];
		System.arraycopy(kv, 0, all, 0, kv.length);
		all[kv.length] = "sid";
		all[kv.length + 1] = m.group(1);
		all[kv.length + 2] = "channel";
		all[kv.length + 3] = "android";
		return post(all);
	}

	private static String post(String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		// kv must hold name/value pairs; an odd count throws. Names go in as they are, and only
		// values are URL-encoded as UTF-8.
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/cloud/xml").openConnection();
		// Enabling output makes the form a POST body. An error status makes getInputStream throw
		// instead of returning a reply.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				o.write(buf, 0, n);
			}
		}
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Taps the tab labelled label of a tab screen. */
	public static void tab(Activity tabs, int label) {
		String text = tabs.getString(label);
		for (View v : views(tabs.getWindow().getDecorView())) {
			// A view must have the tab_title id and the label's text to match; views with that id
			// are assumed to be TextViews.
			if (v.getId() == R.id.tab_title && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no tab " + text);
	}

	/** Every view under root, depth first. */
	public static List<View> views(View root) {
		List<View> out = new ArrayList<View>();
		out.add(root);
		if (root instanceof ViewGroup) {
			// Pre-order: each parent comes before its children.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out;
	}

	/** The visible view showing text under root, or null. */
	public static View text(View root, String text) {
		for (View v : views(root)) {
			// isShown requires the view and all its ancestors to be visible.
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** The cell (a direct child) of a list or grid that shows text. */
	public static View cell(ViewGroup list, String text) {
		layout(list);
		View v = text(list, text);
		// The climb stops at the list's direct child, so the whole cell is returned rather than
		// the TextView inside it.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** Long-presses a cell of a list or grid as a user does (the cell is laid out first). */
	public static void longPress(AbsListView list, int position) {
		layout(list);
		// Children exist only for visible positions, so the index is relative to the first visible
		// one; a position off screen gives no cell.
		View cell = list.getChildAt(position - list.getFirstVisiblePosition());
		cell.performLongClick();
		Host.frame();
	}

	/** Taps a cell of a list or grid. */
	public static void tap(AdapterView<?> list, int position) {
		layout(list);
		View cell = list.getChildAt(position - list.getFirstVisiblePosition());
		// Goes to the list's item-click listener, with the adapter's id for that position.
		list.performItemClick(cell, position, list.getAdapter().getItemId(position));
		Host.frame();
	}

	/** Lays a list out at the window's size, so that its cells exist. */
	public static void layout(View v) {
		View root = v.getRootView();
		// The root view is measured and laid out, not only the list, so every view in the window
		// gets a size.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
	}

	/** The rows of the showing context dialog. */
	public static List<String> rows() {
		ListView rows = (ListView) Host.dialog().findViewById(R.id.listview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			layout(rows);
			// Each position gets a fresh view from the adapter, so rows off screen are included;
			// the label is read from the row's tag.
			out.add(String.valueOf(rows.getAdapter().getView(i, null, rows).getTag()));
		}
		return out;
	}

	/** Picks the row labelled label in the showing context dialog. */
	public static void row(int label) {
		Dialog d = Host.dialog();
		ListView rows = (ListView) d.findViewById(R.id.listview);
		String text = d.getContext().getString(label);
		layout(rows);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text.equals(rows.getChildAt(i).getTag())) {
				// Only laid-out children are searched, and the child index is passed as both
				// position and id.
				rows.performItemClick(rows.getChildAt(i), i, i);
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** A finger down at x,y, moved by dx pixels in steps, then lifted. */
	public static void touch(View v, float x, float y, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 10 ms apart, each a tenth of dx further; dx -300 moves to x-30, x-60, …,
		// x-300. dx 0 sends no moves.
		for (int i = 1; i <= 10 && dx != 0; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
		// 500 ms of settling lets scrolls, flings and page changes finish.
		Host.settle(500);
	}

	/** A horizontal swipe across the middle of v (negative dx: to the left, the next page). */
	public static void swipe(View v, float dx) {
		// The start is offset by half of dx so the swipe is centred. Width 720 and dx -400 start
		// at x 560 and end at 160.
		touch(v, v.getWidth() / 2f - dx / 2, v.getHeight() / 2f, dx);
	}

	/** A real JPEG picture of w x h pixels in one colour, as a camera would store it. */
	public static byte[] jpeg(int w, int h, int rgb) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The position of the row showing text in a list. */
	public static int position(AdapterView<?> list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), text) != null) {
				// The child index is converted back to an adapter position.
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The cell of a month grid showing day d of the month shown (not a padding day), or null. */
	public static View day(GridView days, int d) {
		layout(days);
		boolean in = false;
		for (int i = 0; i < days.getChildCount(); i++) {
			String t = ((TextView) days.getChildAt(i)).getText().toString();
			in |= t.equals("1");
			if (in && t.equals(String.valueOf(d))) {
				return days.getChildAt(i);
			}
		}
		return null;
	}

	/** A finger put down at x,y and moved by dx,dy in steps before it is lifted. */
	public static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves, 10 ms apart, each a fifth of dx and dy; the lift comes at 60 ms, then 300 ms
		// of settling.
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		Host.settle(300);
	}
}

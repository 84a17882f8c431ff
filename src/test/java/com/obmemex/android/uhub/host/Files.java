/*
 * Drives the app's file-list screens as a finger would, through views and the action bar's menu
 * rather than the app's logic. A row is read by building the view for its adapter position at a
 * fixed width and taking the first visible text in it. A row name becomes a list position again by
 * adding the header count, and tap, menu and longPress all work that way. Most actions end with
 * Host.frame() before control returns to the test.
 */
package com.obmemex.android.uhub.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.ActionbarActivity;
import com.obmemex.android.uhub.SpaceFilesActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * Host: what a user's finger does on the file lists of a tab host: reads the rows a list shows,
 * taps and long-presses them, picks an entry of a row menu or of the action bar's overflow.
 */
public final class Files {

	private Files() {
	}

	/** The page on top of the tab host's stack, once its list has loaded or failed to (waits up to 20 s). */
	public static SpaceFilesActivity top(Activity tab) {
		SpaceFilesActivity[] page = new SpaceFilesActivity[1];
		// Polls until Host.page finds a SpaceFilesActivity on the tab and its progress view no
		// longer shows a load in progress.
		Host.waitFor(() -> (page[0] = Host.page(tab, SpaceFilesActivity.class)) != null && !loading(page[0]));
		return page[0];
	}

	private static boolean loading(SpaceFilesActivity page) {
		View progress = page.findViewById(android.R.id.progress);
		// A visible progress view that shows the tap-retry text counts as a failed load, which is
		// finished; any other visible text means the list is still loading.
		return progress.getVisibility() == View.VISIBLE
				&& !progress.getContext().getString(com.obmemex.android.uhub.R.string.txt_tap_retry)
						.equals(((TextView) progress).getText().toString());
	}

	public static ListView list(Activity page) {
		return (ListView) page.findViewById(android.R.id.list);
	}

	/** The text a page shows in one of its views. */
	public static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The names the list shows, headers and the load-more footer left out. */
	public static List<String> rows(Activity page) {
		ListView list = list(page);
		List<String> names = new ArrayList<>();
		// Rows sit from the header count up to the count minus the footers: with 1 header, 5 items
		// and 1 footer, the count is 7 and names come from positions 1 to 5.
		int first = list.getHeaderViewsCount(), end = list.getCount() - list.getFooterViewsCount();
		for (int i = first; i < end; i++) {
			names.add(name(row(list, i)));
		}
		return names;
	}

	/** The view of a list position as the list would show it. */
	private static View row(ListView list, int position) {
		// A fresh view with no convertView, measured exactly 480 wide and as tall as it needs,
		// then laid out as a shown row would be.
		View v = list.getAdapter().getView(position, null, list);
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, 480, v.getMeasuredHeight());
		return v;
	}

	/** The first text shown in a row: a folder's or a file's name. */
	private static String name(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String s = name(((ViewGroup) v).getChildAt(i));
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	private static int position(Activity page, String name) {
		List<String> names = rows(page);
		int i = names.indexOf(name);
		if (i < 0) {
			throw new AssertionError(name + " is not in " + names);
		}
		// Adding the header count turns an index in rows() into an adapter position; for duplicate
		// names the first match wins.
		return i + list(page).getHeaderViewsCount();
	}

	/** Taps the row that shows name. */
	public static void tap(Activity page, String name) {
		ListView list = list(page);
		int p = position(page, name);
		// The clicked view is a newly built row, not the list's own child, and the item id comes
		// from the adapter at that position.
		list.performItemClick(row(list, p), p, list.getItemIdAtPosition(p));
		Host.frame();
	}

	/** Taps the list's header row at index (the up row, or the sharer above it inside a share). */
	public static void tapHeader(Activity page, int index) {
		ListView list = list(page);
		// Header views sit at adapter positions 0 up to the header count minus one, so index is
		// also their position.
		list.getAdapter().getView(index, null, list).performClick();
		Host.frame();
	}

	/** Long-presses the row that shows name, picks label in the row menu that opens and returns the menu's entries. */
	public static List<String> longPress(Activity page, String name, String label) {
		List<String> entries = menu(page, name);
		choose(Host.dialog(), label);
		return entries;
	}

	/** Long-presses the row that shows name and returns the entries of the row menu it opens (none: no menu). */
	public static List<String> menu(Activity page, String name) {
		ListView list = list(page);
		int p = position(page, name);
		// Scrolling to the row first gives it a child view; its child index is the position minus
		// the first visible position.
		list.setSelection(p);
		Host.waitFor(() -> list.getChildAt(p - list.getFirstVisiblePosition()) != null);
		// Clearing the dialog record makes getLatestDialog below return only a dialog that this
		// long press opened.
		ShadowDialog.reset();
		list.getChildAt(p - list.getFirstVisiblePosition()).performLongClick();
		Host.frame();
		Dialog menu = ShadowDialog.getLatestDialog();
		// A press that opens no dialog, or one that closes at once, gives an empty list.
		return menu != null && menu.isShowing() ? entries(menu) : new ArrayList<String>();
	}

	/** The entries of the menu dialog showing now. */
	public static List<String> entries(Dialog dialog) {
		ListView lv = (ListView) dialog.findViewById(com.obmemex.android.uhub.R.id.listview);
		// A tall exact height lays the entries out as children, so child i is entry i as long as
		// the entries fit in that height.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(((TextView) lv.getChildAt(i).findViewById(com.obmemex.android.uhub.R.id.menu_title)).getText().toString());
		}
		return out;
	}

	/** Taps the entry labelled label in a menu dialog. */
	public static void choose(Dialog dialog, String label) {
		ListView lv = (ListView) dialog.findViewById(com.obmemex.android.uhub.R.id.listview);
		int i = entries(dialog).indexOf(label);
		if (i < 0) {
			throw new AssertionError(label + " is not in " + entries(dialog));
		}
		lv.performItemClick(lv.getChildAt(i), i, i);
		Host.frame();
	}

	/** Opens the action bar's overflow (More) and taps its item id. */
	public static void more(ActionbarActivity tab, int id) {
		Menu menu = (Menu) Host.field(tab, "menu");
		MenuItem more = menu.findItem(20001);
		// The overflow item is selected first, as a tap on More would, before its submenu item is
		// looked up and tapped.
		tab.onOptionsItemSelected(more);
		MenuItem item = more.getSubMenu().findItem(id);
		if (item == null || !item.isVisible()) {
			throw new AssertionError("the overflow shows no item " + id);
		}
		tab.onOptionsItemSelected(item);
		Host.frame();
	}

	/** Whether the action bar shows item id, in the bar or in the overflow. */
	public static boolean shows(ActionbarActivity tab, int id) {
		Menu menu = (Menu) Host.field(tab, "menu");
		MenuItem item = menu.findItem(id);
		return item != null && item.isVisible();
	}

	/** Types text into the action bar's search field and submits it from the keyboard. */
	public static void search(ActionbarActivity tab, String text) {
		Menu menu = (Menu) Host.field(tab, "menu");
		MenuItem item = menu.findItem(com.obmemex.android.uhub.R.id.menu_search);
		item.expandActionView();
		EditText edit = (EditText) item.getActionView().findViewById(com.obmemex.android.uhub.R.id.searchEdit);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.frame();
	}

	/** Presses the device's Back key on an activity. */
	public static void back(Activity a) {
		// A full press sends both events, because an activity handles Back on the key-up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.frame();
	}

	/** A mounted memory card with about 2 GB free. */
	public static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	/** Taps the action bar's Up (home) button. */
	public static void up(ActionbarActivity tab) {
		// A stand-alone menu item with id android.R.id.home, passed straight to
		// onOptionsItemSelected as the action bar would pass it.
		MenuItem home = new com.actionbarsherlock.internal.view.menu.ActionMenuItem(tab, 0, android.R.id.home, 0, 0, "");
		tab.onOptionsItemSelected(home);
		Host.frame();
	}

	/** What the system does with an activity that has finished: pauses, stops and destroys it. */
	public static void close(Activity a) {
		// Only an activity that has called finish() is torn down; the lifecycle calls then run in
		// the system's order.
		if (!a.isFinishing()) {
			throw new AssertionError(a + " has not finished");
		}
		android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnStop(a);
		in.callActivityOnDestroy(a);
		Host.frame();
	}
}

package com.obmemex.android.uhub.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.DashBoardTabsActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SpaceFilesActivity;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;

import org.robolectric.util.ReflectionHelpers;

/** Host: a user's taps on the file list and the share screens' lists. */
public final class Sharing {

	private Sharing() {
	}

	/** Opens All files from the ring and waits for the list of /SPACE/CLOUD. */
	public static SpaceFilesActivity files(DashBoardTabsActivity home) {
		Activity tab = Host.section(home, R.string.all_files);
		Host.waitFor(() -> rows(Host.page(tab, SpaceFilesActivity.class)) > 0);
		return Host.page(tab, SpaceFilesActivity.class);
	}

	private static int rows(SpaceFilesActivity list) {
		ItemListResponse resp = list == null ? null : ReflectionHelpers.getField(list, "resp");
		return resp == null || resp.items == null ? 0 : resp.items.size();
	}

	/** The list's row of the item called name. */
	public static Item item(Activity list, String name) {
		ItemListResponse resp = ReflectionHelpers.getField(list, "resp");
		for (Item i : resp.items) {
			if (name.equals(i.name)) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The action-bar menu item with this id, as a tap on it hands it to onOptionsItemSelected. */
	public static com.actionbarsherlock.view.MenuItem menuItem(int id) {
		return (com.actionbarsherlock.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(Sharing.class.getClassLoader(),
				new Class<?>[] {com.actionbarsherlock.view.MenuItem.class},
				(proxy, m, args) -> m.getName().equals("getItemId") ? id : m.getReturnType() == boolean.class ? false : null);
	}

	/** Closes an activity as the system does once it finished: it is destroyed. */
	public static void close(Activity a) {
		if (a != null && !a.isDestroyed()) {
			a.finish();
			androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
		}
	}

	/** Whether the list's loaded rows hold an item called name. */
	public static boolean has(Activity list, String name) {
		ItemListResponse resp = ReflectionHelpers.getField(list, "resp");
		if (resp != null && resp.items != null) {
			for (Item i : resp.items) {
				if (name.equals(i.name)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the folder row called name and returns the list page it opens, loaded. */
	public static SpaceFilesActivity open(SpaceFilesActivity list, String name) {
		ItemListResponse resp = ReflectionHelpers.getField(list, "resp");
		ListView lv = ReflectionHelpers.getField(list, "listView");
		int pos = resp.items.indexOf(item(list, name)) + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Activity group = list.getParent();
		Host.waitFor(() -> Host.page(group, SpaceFilesActivity.class) != list && rows(Host.page(group, SpaceFilesActivity.class)) > 0);
		return Host.page(group, SpaceFilesActivity.class);
	}

	/** Long-presses the row called name and taps the menu row titled label. */
	public static void menu(Activity list, String name, int label) {
		ItemListResponse resp = ReflectionHelpers.getField(list, "resp");
		ListView lv = ReflectionHelpers.getField(list, "listView");
		int pos = resp.items.indexOf(item(list, name)) + lv.getHeaderViewsCount();
		View row = lv.getAdapter().getView(pos, null, lv);
		list.onCreateContextMenu(null, row, new AdapterView.AdapterContextMenuInfo(row, pos, pos));
		tap(Host.dialog(), list.getString(label));
	}

	/** Taps the row showing text in a dialog's list (R.id.listview). */
	public static void tap(Dialog dialog, String text) {
		ListView lv = (ListView) dialog.findViewById(R.id.listview);
		tap(lv, text);
	}

	/** Taps the row of a list that shows text somewhere. */
	public static void tap(ListView lv, String text) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			if (shows(row, text)) {
				lv.performItemClick(row, i, a.getItemId(i));
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The non-empty texts a row shows, in order, joined by "|". */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		texts(v, b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(b.length() > 0 ? "|" : "").append(((TextView) v).getText());
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), b);
			}
		}
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView) {
			return text.equals(((TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (shows(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}

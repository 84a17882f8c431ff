/*
 * Builds the movie section as tabs of TheaterActivity and TheaterShareActivity screens and lets
 * the user change how the list is sorted. onCreate reads the shared item, path and view type from
 * the intent before super.onCreate, and addActivities builds the tabs from these fields. The
 * "folder" view type gets one all-videos tab rooted at the cloud folder; any other gets all, owned
 * and shared tabs. A sort change goes through SortByDialog, is saved in preferences and restarts
 * this activity with the new view type, and results for two other request codes go to the visible
 * theater tab.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.dialog.SortByDialog;
import com.obmemex.android.uhub.model.Item;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class VideoTabsActivity extends NavigationActivity {

	/**
	 * path may be null, and sharerItem stays null when no "data" extra is given.
	 */
	String path;
	String viewType;
	Item sharerItem;
	
	private static final int REQUEST_CODE_SORTBY = 10011;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Serializable item = getIntent().getSerializableExtra("data");
		if (item != null) {
			sharerItem = (Item) item;
		}
		path = getIntent().getStringExtra("path");
		viewType = getIntent().getStringExtra("viewType");
		super.onCreate(savedInstanceState);
	}

	@Override
	void addActivities() {
		setActionbarTitle(R.string.movie);
		// A blank view type falls back to the saved list selection, or "date" if none is saved.
		if (StringUtils.isBlank(viewType)) {
			viewType = sp.getString(
					"com.obmemex.android.videolist.selection",
					"date");
		}
		// Compared ignoring case; the folder layout has one tab rooted at "/SPACE/CLOUD" and
		// carries the shared item.
		if ("folder".equalsIgnoreCase(viewType)) {
			Intent intent = new Intent(this, TheaterActivity.class);
			intent.putExtra("path", "/SPACE/CLOUD");
			intent.putExtra("viewType", viewType);
			intent.putExtra("_VIEW_LOCATION", 0);
			intent.putExtra("data", sharerItem);
			addActivityGroup(
					this,
					TheaterActivity.class,
					intent,
					getString(R.string.txt_all_video),
					null 
					);
		} else {
			Intent intent = new Intent(this, TheaterActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("viewType", viewType);
			intent.putExtra("_VIEW_LOCATION", 0);
			addActivityGroup(
					this,
					TheaterActivity.class,
					intent,
					getString(R.string.txt_all_video),
					null
					);

			// Same path and view type as the first tab; only _VIEW_LOCATION differs.
			intent = new Intent(this, TheaterActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("viewType", viewType);
			intent.putExtra("_VIEW_LOCATION", 1);
			addActivityGroup(
					this,
					TheaterActivity.class,
					intent,
					getString(R.string.txt_owned_video),
					null
					);

			intent = new Intent(this, TheaterShareActivity.class);
			// The shared tab defaults to the uHub Share folder when path is null; with no shared
			// item it also forces the "folder" view type and replaces any path with that folder.
			if(path == null)  {
				intent.putExtra("path", "/SPACE/CLOUD/uHub Share");
			} else {
				intent.putExtra("path", path);
			}
			if (sharerItem != null) {
				intent.putExtra("data", sharerItem);
				intent.putExtra("viewType", viewType);
			} else {
				intent.putExtra("viewType",
						"folder");
				intent.putExtra("path", "/SPACE/CLOUD/uHub Share");
			}
			intent.putExtra("_VIEW_LOCATION", 2);
			addActivityGroup(
					this,
					TheaterShareActivity.class,
					intent,
					getString(R.string.txt_shared_video),
					null 
					);
		}
	}

	/**
	 * on create menu
	 */
	@Override
	protected void onCreateMenu(Menu menu) {
		SubMenu subMenu = (SubMenu) menu.findItem(20001).getSubMenu();
		subMenu.add(0, R.id.menu_refresh, 0,
				R.string.nav_refresh).setIcon(R.drawable.popup_action_icon_refresh);;
		subMenu.add(0, R.id.menu_view, 0, R.string.nav_view).setIcon(R.drawable.popup_action_icon_view);;
		if (mViewLists.size() < 3) {
			subMenu.add(0, R.string.nav_newfolder, 0,
					R.string.nav_newfolder).setIcon(R.drawable.popup_action_icon_add_folder);;
		}
		// Order 1 places Home after the entries added with order 0.
		subMenu.add(0, R.string.nav_home, 1, R.string.nav_home)
		        .setIcon(R.drawable.popup_action_icon_home);
	}

	@Override
	public void initcurrentType() {
		currentPageType = "tab_index";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the view entry is handled here; every item, this one included, still reaches the
		// base class.
		switch (item.getItemId()) {
		case R.id.menu_view:
			sortByView();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SORTBY:
			if(resultCode == Activity.RESULT_OK) {
				// The dialog returns the chosen label text, which getSortBySelection maps back to
				// "name", "date" or "folder".
				String seletcViewType = data.getStringExtra("selectedViewType");
				String selection = getSortBySelection(seletcViewType);
				// Saved so a later launch without a viewType extra uses this choice.
				sp.edit().putString("com.obmemex.android.videolist.selection", selection).commit();
				
				Activity activity = getCurrentActivityInstance();
				// The path and shared item come from the visible tab, which must be a
				// BaseListActivity for these casts to hold.
				String path = ((BaseListActivity)activity).path;
				
				Intent intent = new Intent(this, VideoTabsActivity.class);
				intent.putExtra("viewType", selection);
				intent.putExtra("path", path);
				// In folder view the activity's own shared item is forwarded; otherwise the
				// visible tab's is.
				if("folder".equalsIgnoreCase(viewType)) {
					intent.putExtra("data", sharerItem);
				} else {
					Item sharerItem_ = ((BaseListActivity)activity).sharerItem;
					intent.putExtra("data", sharerItem_);
				}
				// Starting a fresh instance rebuilds the tabs for the new sort mode, and finish
				// removes the old one.
				startActivity(intent);
				finish();
			}
			break;
		// These codes are forwarded only when the visible tab is a TheaterActivity; otherwise they
		// are dropped.
		case 11001:
		case 11003:
			if(getCurrentActivityInstance() instanceof TheaterActivity) {
				TheaterActivity currentInstance = (TheaterActivity) getCurrentActivityInstance();
				currentInstance.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}
	
	private String convertResourceToString(int resId) {
    	return getString(resId);
	}
	
	public void sortByView() {
		// Tab 0 is a TheaterActivity in both layouts built by addActivities, so the cast matches
		// them.
		TheaterActivity currentInstance = (TheaterActivity)getCurrentActivityInstanceByTab(0);
		String currentTyep = currentInstance.viewType;
			
        Intent intent = new Intent(this, SortByDialog.class);
        intent.putExtra("listDatas", getSortByData());
        intent.putExtra("selectedViewType", getCurrentSelectView(currentTyep));
        startActivityForResult(intent, REQUEST_CODE_SORTBY);
	}
	
	public String getCurrentSelectView(String viewType) {
    	// A null or unknown view type falls back to the file-name label.
    	String selectView = convertResourceToString(R.string.txt_sortby_Filename);
		if("name".equals(viewType)) {
			selectView = convertResourceToString(R.string.txt_sortby_Filename);
		} else if("date".equals(viewType)) {
			selectView = convertResourceToString(R.string.txt_sortby_Creation_Date);
		} else if("folder".equals(viewType)) {
			selectView = convertResourceToString(R.string.txt_sortby_Folder);
		}
		
		return selectView;
    }
	
	/**
	 * The dialog result is matched by label text, so these labels must match the ones used by
	 * getCurrentSelectView and getSortBySelection.
	 */
	private ArrayList<String> getSortByData() {
		ArrayList<String> listDatas = new ArrayList<String>();
		listDatas.add(convertResourceToString(R.string.txt_sortby_Filename));
		listDatas.add(convertResourceToString(R.string.txt_sortby_Creation_Date));
		listDatas.add(convertResourceToString(R.string.txt_sortby_Folder));
		
		return listDatas;
	}
    
	private String getSortBySelection(String selectName) {
		// Labels are compared in the current locale's text; an unmatched label, null included,
		// gives "name".
		String selection = "name";
		if(convertResourceToString(R.string.txt_sortby_Filename).equals(selectName)) {
			selection = "name";
		} else if(convertResourceToString(R.string.txt_sortby_Creation_Date).equals(selectName)) {
			selection = "date";
		} else if(convertResourceToString(R.string.txt_sortby_Folder).equals(selectName)) {
			selection = "folder";
		}
		
		return selection;
	}
}

/*
 * Builds the jukebox tabs from a viewType taken from the intent, or else from a saved preference
 * with "album" as the default. A "folder" view gets only the all-music tab; any other view also
 * gets the owned and shared tabs. The View menu item opens SortByDialog. The label the user picks
 * is mapped back to a viewType, saved, and this activity restarts itself with it. The tab callback
 * keeps the View item present on every page but page 2.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.dialog.SortByDialog;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Music Tabs
 */
public class MusicTabsActivity extends NavigationActivity {
	/**
	 * Identifies the SortByDialog result in onActivityResult.
	 */
	private static final int REQUEST_CODE_SORTBY = 10011;
	private Menu mMenu;
	String viewType; // 'alltracks', 'album', 'artist', 'genre', 'folder'
		
	/**
	 * Runs on each tab change and edits the overflow submenu in place; page 2 is the third tab,
	 * the shared list, which gets no View item.
	 */
	TabSelectedCallback tabSelectedCallback = new TabSelectedCallback() {
		@Override
		public void onTabSelected(int tag) {
			if(mMenu != null){
				// 20001 is the overflow item whose submenu onCreateMenu fills.
				MenuItem more = mMenu.findItem(20001);
				if(more != null){
					SubMenu subMenu = more.getSubMenu();
					if (MusicTabsActivity.this.getCurrentPage() != 2) {
						MenuItem item = subMenu.findItem(R.id.menu_view);
						// Re-adds the View item only when it is absent, so switching tabs never
						// duplicates it.
						if(item == null){
							item = subMenu.add(0, R.id.menu_view, 0, R.string.nav_view)
							.setIcon(R.drawable.popup_action_icon_view);
						}
					}else{
						subMenu.removeItem(R.id.menu_view);
					}
				}
			}
		}
	};

	@Override
	void addActivities() {
		setActionbarTitle(R.string.jukebox);
		
		getIntent().getStringExtra("path");
		
		viewType = getIntent().getStringExtra("viewType"); // 'alltracks', 'album', 'artist', 'genre', 'folder'
		
		// isBlank also covers null and whitespace, so a missing extra falls back to the saved
		// choice.
		if(StringUtils.isBlank(viewType)){
			viewType = sp.getString(
					"com.obmemex.android.musiclist.selection",
					"album");
		}
		
		// Both branches build the same first tab; folder mode stops there, while other views add
		// owned and shared tabs.
		if("folder".equalsIgnoreCase(viewType)){
			Intent intent = new Intent(this, JukeboxAllFilesActivity.class);
			intent.putExtra("viewType", viewType);
			intent.putExtra("_VIEW_LOCATION", 0);
			addActivityGroup(this,
					JukeboxAllFilesActivity.class, intent,
					getString(R.string.txt_all_music), null);
		}else{	
			Intent intent = new Intent(this, JukeboxAllFilesActivity.class);
			intent.putExtra("viewType", viewType);
			intent.putExtra("_VIEW_LOCATION", 0);
			addActivityGroup(this,
					JukeboxAllFilesActivity.class, intent,
					getString(R.string.txt_all_music), null);
					
			Intent intent2 = new Intent(this, JukeboxActivity.class);
			intent2.putExtra("viewType", viewType);
			intent2.putExtra("_VIEW_LOCATION", 0);	
			addActivityGroup(this,
					JukeboxActivity.class, intent2,
					getString(R.string.txt_owned_music), null);
			
			Intent intent3 = new Intent(this, JukeboxShareActivity.class);
			// The shared tab always lists all tracks under a fixed path, whatever viewType was
			// chosen.
			intent3.putExtra("viewType", "alltracks"); 
			intent3.putExtra("path", "/SPACE/CLOUD/uHub Share"); 
			intent3.putExtra("_VIEW_LOCATION", 2);
			addActivityGroup(this, JukeboxShareActivity.class,
					intent3, getString(R.string.txt_shared_music), null);
		}
	}

	@Override
	public void initcurrentType() {
		currentPageType = ("tab_index");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setTabCallback(tabSelectedCallback);
	}
	
	@Override
	protected void onCreateMenu(Menu menu) {
		SubMenu subMenu = menu.findItem(20001).getSubMenu();
		subMenu.add(0, R.id.menu_refresh, 0, R.string.nav_refresh).setIcon(R.drawable.popup_action_icon_refresh);
		subMenu.add(0, R.id.menu_view, 0, R.string.nav_view).setIcon(R.drawable.popup_action_icon_view);
		// The new-folder entry is added only when mViewLists holds fewer than three entries.
		if(mViewLists.size() < 3)
		subMenu.add(0, R.string.nav_newfolder, 0, R.string.nav_newfolder).setIcon(R.drawable.popup_action_icon_add_folder);
		subMenu.add(0, R.string.nav_home, 1, R.string.nav_home).setIcon(R.drawable.popup_action_icon_home);
		mMenu = menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		// Opens the sort dialog, then still lets the superclass see the item.
		case R.id.menu_view:
            sortByView();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These codes are forwarded only when the current page is a JukeboxAllFilesActivity; on
		// any other page they are dropped.
		switch (requestCode) {
		case 0:
		case 11001:
		case 11003:
			if(getCurrentActivityInstance() instanceof JukeboxAllFilesActivity){				
				((JukeboxAllFilesActivity)getCurrentActivityInstance()).onActivityResult(requestCode, resultCode, data);
			}
			break;
		case REQUEST_CODE_SORTBY: // viewType
			if (resultCode == RESULT_OK) {
				// Maps the chosen label back to a viewType, saves it as the next default, then
				// starts a fresh instance with it as an extra and finishes this one.
				String selectedViewType = data.getStringExtra("selectedViewType");
				selectedViewType = getSortBySelection(selectedViewType);
				
				sp.edit().putString("com.obmemex.android.musiclist.selection", selectedViewType).commit();
				
				Intent intent = new Intent(this, MusicTabsActivity.class);
				intent.putExtra("viewType", selectedViewType);
				startActivity(intent);
				finish();
			}
			break;
		}
	}
	
	private String convertResourceToString(int resourceId) {
		return getString(resourceId);
	}
	
	public void sortByView() {
        // Reads the current view from tab 0, which addActivities always fills with a
        // JukeboxAllFilesActivity in both branches.
        String currentTyep = ((JukeboxAllFilesActivity) getCurrentActivityInstanceByTab(0)).viewType;

        Intent intent = new Intent(this, SortByDialog.class);
        intent.putExtra("listDatas", getSortByData());
        intent.putExtra("selectedViewType", getCurrentSelectView(currentTyep));
        startActivityForResult(intent, REQUEST_CODE_SORTBY);
    }
	
	/**
	 * Label order shown in the dialog; getSortBySelection and getCurrentSelectView map these same
	 * labels.
	 */
	private ArrayList<String> getSortByData() {
		ArrayList<String> data = new ArrayList<String>();
		data.add(convertResourceToString(R.string.txt_sortby_Song_Name));
		data.add(convertResourceToString(R.string.txt_sortby_Album));
		data.add(convertResourceToString(R.string.txt_sortby_Artist));
		data.add(convertResourceToString(R.string.txt_sortby_Genre));
		data.add(convertResourceToString(R.string.txt_sortby_Folder));
		return data;
	}
	
	/**
	 * Compares against localized labels, e.g. the Artist label gives "artist"; an unknown or null
	 * label falls back to "alltracks".
	 */
	private String getSortBySelection(String selectName) {
		String result;
		if (convertResourceToString(R.string.txt_sortby_Song_Name).equals(selectName)) {
			result = "alltracks";
		} else if (convertResourceToString(R.string.txt_sortby_Album).equals(selectName)) {
			result = "album";
		} else if (convertResourceToString(R.string.txt_sortby_Artist).equals(selectName)) {
			result = "artist";
		} else if (convertResourceToString(R.string.txt_sortby_Genre).equals(selectName)) {
			result = "genre";
		} else if (convertResourceToString(R.string.txt_sortby_Folder).equals(selectName)) {
			result = "folder";
		} else {
			result = "alltracks";
		}
		return result;
	}
	
	/**
	 * The inverse mapping; a null or unknown viewType selects the Song Name label.
	 */
	private String getCurrentSelectView(String viewType) {
		String result = convertResourceToString(R.string.txt_sortby_Song_Name);
		if ("alltracks".equals(viewType)) {
			result = convertResourceToString(R.string.txt_sortby_Song_Name);
		} else if ("album".equals(viewType)) {
			result = convertResourceToString(R.string.txt_sortby_Album);
		} else if ("artist".equals(viewType)) {
			result = convertResourceToString(R.string.txt_sortby_Artist);
		} else if ("genre".equals(viewType)) {
			result = convertResourceToString(R.string.txt_sortby_Genre);
		} else if ("folder".equals(viewType)) {
			result = convertResourceToString(R.string.txt_sortby_Folder);
		}
		return result;
	}
}

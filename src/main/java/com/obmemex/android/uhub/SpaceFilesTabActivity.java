/*
 * Hosts SpaceFilesActivity as the all-files tab, passing allFiles=true and the incoming "path"
 * extra through to it, and labels the group with the all-files string. Its menu adds refresh, home
 * and new-folder entries, in that order, to submenu 20001.
 */
package com.obmemex.android.uhub;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;

public class SpaceFilesTabActivity extends NavigationActivity {

	@Override
	void addActivities() {
		setActionbarTitle(R.string.all_files);
		Intent i = new Intent(this, SpaceFilesActivity.class);
		i.putExtra("allFiles", true);
		i.putExtra("path", getIntent().getStringExtra("path"));
		addActivityGroup(this,SpaceFilesActivity.class,i,getResources().getString(R.string.all_files),null);
	}
	@Override
	protected void onCreateMenu(Menu menu) {
		SubMenu menu1 = menu.findItem(20001).getSubMenu();
		
		menu1.add(0, R.id.menu_refresh, 0, R.string.nav_refresh).setIcon(R.drawable.popup_action_icon_refresh);
		menu1.add(0, R.string.nav_home, 1, R.string.nav_home).setIcon(R.drawable.popup_action_icon_home);
		menu1.add(0, R.string.nav_newfolder, 2, R.string.nav_newfolder).setIcon(R.drawable.popup_action_icon_add_folder);
	}
}

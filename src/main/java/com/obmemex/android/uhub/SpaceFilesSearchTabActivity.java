/*
 * Hosts SpaceFilesActivity as a search-results tab, forwarding the "search_keyword" extra and
 * titling the action bar with the localized search label and the quoted keyword. Its menu hides
 * upload and search and adds refresh and home to submenu 20001. A canceled result for request
 * 10001 closes this screen.
 */
package com.obmemex.android.uhub;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;

public class SpaceFilesSearchTabActivity extends NavigationActivity {

	@Override
	void addActivities() {
		Intent i = new Intent(this, SpaceFilesActivity.class);
		String searchKey = getIntent().getStringExtra(
				"search_keyword");
		String title = getResources().getString(R.string.search);
		// With the keyword cat the title reads Search:"cat"; a missing extra shows as "null"
		// inside the quotes.
		setActionbarTitle(title + ":\"" + searchKey + "\"");
		i.putExtra("search_keyword", searchKey);
		addActivityGroup(this, SpaceFilesActivity.class, i, "", null);
	}

	@Override
	protected void onCreateMenu(Menu menu) {
		menu.findItem(R.id.menu_upload).setVisible(false);
		menu.findItem(R.id.menu_search).setVisible(false);

		SubMenu menu1 = menu.findItem(20001)
				.getSubMenu();

		menu1.add(0, R.id.menu_refresh, 0, R.string.nav_refresh).setIcon(
				R.drawable.popup_action_icon_refresh);
		menu1.add(0, R.string.nav_home, 1, R.string.nav_home).setIcon(
				R.drawable.popup_action_icon_home);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// There is no break here, so control falls into default, which only breaks; every result
		// still reaches the superclass afterwards.
		case 10001:
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Hosts the settings screen inside the navigation frame without the view pager. It forwards its
 * path, viewType and action to an intent for SettingNewActivity and embeds that activity's view in
 * a separate container. The menu hook hides the settings entry and adds a home entry, and activity
 * results are passed on to the embedded settings instance.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;

public class SettingTabActivity extends NavigationActivity{
	
	private LinearLayout goneLinear;

	@Override
	void addActivities() {
		setActionbarTitle(R.string.app_name);
		String path = getIntent().getStringExtra("path");
		String viewType = getIntent().getStringExtra("viewType");
		String action = getIntent().getAction();
		
		Intent intent = new Intent(this,SettingNewActivity.class);
		intent.putExtra("path",path);
		intent.putExtra("viewType",viewType);
		intent.setAction(action);
		// The pager is hidden and gone_linear shown so that only the embedded settings view is
		// visible.
		mViewPager.setVisibility(View.GONE);
		goneLinear = (LinearLayout) findViewById(R.id.gone_linear);
		View v = activityToView(this, SettingNewActivity.class, intent,  null);
		goneLinear.addView(v);
		goneLinear.setVisibility(View.VISIBLE);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	@Override
	protected void onCreateMenu(Menu menu){
		SubMenu item = menu.findItem(20001).getSubMenu();
		if(item.findItem(R.id.menu_setting)!= null){
			item.findItem(R.id.menu_setting).setVisible(false);
		}
		// Checking first keeps a repeated menu build from adding a second home entry.
		if(item.findItem(R.string.nav_home)==null){
			item.add(Menu.NONE, R.string.nav_home,  1, R.string.nav_home).setIcon(R.drawable.popup_action_icon_home);
		}
	}
	
	/**
	 * Results sent to this host go to its action-bar upload chooser and are passed on to the
	 * embedded settings screen. The cast holds because addActivities only ever adds
	 * SettingNewActivity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SettingNewActivity setting = (SettingNewActivity) getCurrentActivityInstance();
		setting.onActivityResult(requestCode, resultCode, data);
	}

}

/*
 * Gives BaseActivity screens a shared set of menu actions: dashboard, search, upload chooser,
 * refresh, settings, view switching and new-folder entry. The same actions are reachable from a
 * selected menu item or from a Handler message whose what holds the menu id. onCreateOptionsMenu
 * inflates nothing and returns true, and subclasses supply refresh and view handling through
 * abstract hooks. The Handler returned by getHandler lets other code trigger these actions by
 * sending a message.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupWindow;

import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.LogCat;

abstract class BaseNavBarActivity extends BaseActivity {

	PopupWindow pop;

	public Activity activityGroup = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_view: {
			handleMenuView();
			break;
		}
		case R.id.menu_dashboard: {
			Intent i = new Intent(this, DashBoardTabsActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instance and drops the
			// activities above it instead of stacking another copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;
		}
		case R.id.menu_search: {
			// 统计搜索
			new AnalyticsUtils(this, "Search").autoTrack();
			this.displaySearchBar();
			break;
		}
		case R.id.menu_upload: {
			// 统计上传
			new AnalyticsUtils(this, "Upload").autoTrack();
			this.handlerChooser();
			break;
		}
		case R.id.menu_refresh: {
			handleMenuRefresh();
			break;
		}

		case R.id.menu_setting: {
			Intent i = new Intent(this, SettingTabActivity.class);
			// With CLEAR_TOP alone, an existing settings instance is finished and recreated rather
			// than reused.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					);
			this.startActivity(i);
			break;
		}
		// The new-folder item is matched against a string resource id, so the item must be given
		// that value as its id.
		case R.string.nav_newfolder: {
			this.inputNewFolderName(this);
			break;
		}
		default:
			break;
		}
		// Every item, handled or not, still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	abstract protected void handleMenuRefresh();

	abstract protected void handleMenuView();

	/**
	 * 命名新文件夹
	 */
	public void inputNewFolderName(Context context) {
	}

	/**
	 * Empty default; subclasses may override it.
	 */
	protected void hiddenMenuView(Menu menu) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The bar opens only if it is not already showing, and returning true keeps the search
			// key from reaching super.onKeyDown.
			if (pop == null || !pop.isShowing())
				this.displaySearchBar();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back dismisses the popup and still falls through to super, so the normal back action
			// goes ahead.
			if (pop != null)
				pop.dismiss();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so the
	 * actions run on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the menu id; ids that match no case are ignored.
			int id = msg.what;
			switch (id) {
			case R.id.menu_search: {
				// 统计搜索
				new AnalyticsUtils(BaseNavBarActivity.this, "Search")
						.autoTrack();
				BaseNavBarActivity.this.displaySearchBar();
				break;
			}
			case R.id.menu_upload: {
				// 统计上传
				new AnalyticsUtils(BaseNavBarActivity.this, "Upload")
						.autoTrack();
				BaseNavBarActivity.this.handlerChooser();
				break;
			}
			case R.id.menu_dashboard: {
				Intent i = new Intent(BaseNavBarActivity.this,
						DashBoardTabsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				BaseNavBarActivity.this.startActivity(i);
				break;
			}

			case R.id.menu_setting: {
				Intent i = new Intent(BaseNavBarActivity.this,
						SettingTabActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BaseNavBarActivity.this.startActivity(i);
				break;
			}
			case R.string.nav_newfolder:
				BaseNavBarActivity.this
						.inputNewFolderName(BaseNavBarActivity.this);
				break;
			case R.id.menu_view:
				handleMenuView();
				break;
			case R.id.menu_refresh: {
				LogCat.d("int menu_refresh");
				handleMenuRefresh();
				break;
			}

			}
		}

	};

	public Handler getHandler() {
		return mHandler;
	}

	public void setActivityGroup(Activity group) {
		this.activityGroup = group;
	}
}

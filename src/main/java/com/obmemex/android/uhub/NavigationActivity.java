/*
 * Hosts several child activities as swipeable pages of one ViewPager. Each child is started
 * through a LocalActivityManager and its window's decor view becomes a page, with a custom row of
 * tab text views kept in step with the pager. Subclasses fill the pages in addActivities by
 * calling addActivity or addActivityGroup. Each call registers a manager id in classMap under the
 * page index, adds a tab tagged with that index and appends the view, so the three collections
 * share one index. The back key, the home-up button and a tap on the already-shown tab walk back
 * through the stack of a SubActivityGroup page, finishing the host when nothing is left. The host
 * also creates folders, forwards menu, search and activity results to the visible child, and saves
 * the selected page in sp under the class name plus currentPageType.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.SilenceServerTask;
import com.obmemex.android.uhub.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses must implement addActivities and may override initcurrentType to set currentPageType,
 * which turns on saving and restoring of the selected page.
 */
abstract class NavigationActivity extends ActionbarActivity {
	public static final String TAG = "NavigationActivity";

	/**
	 * Pages in display order; a page's position here equals its tab tag and its classMap key, and
	 * getTabCount returns this size.
	 */
	protected ArrayList<View> mViewLists;
	protected ViewPager mViewPager;
	protected ViewAdapter viewAdapter;
	protected LocalActivityManager mLocalActivityManager;
	/**
	 * Maps page index to the id used with mLocalActivityManager, built as the target class name
	 * followed by the map size at registration, e.g. the second page wrapping SubActivityGroup
	 * gets that class name followed by "1".
	 */
	protected HashMap<Integer, String> classMap;
	protected ActionBar actionBar;
	protected ArrayList<Tab> tabs;
	/**
	 * Text views of the custom tab row, in the same order as tabs; the selected look is toggled on
	 * these views.
	 */
	ArrayList<TextView> tabis;
	protected TabListener tabListener;
	private static final int REQUEST_CODE_SORTBY = 10011;
	TabSelectedCallback tabCallback;

	IcsLinearLayout mTabLayout;
	/**
	 * Left empty, page saving in onDestroy and restoring in initTabIndex are both skipped.
	 */
	protected String currentPageType = "";

	public interface TabSelectedCallback {
		public void onTabSelected(int tab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: the manager must exist before addActivities starts children,
		// initViewPager creates actionBar and tabListener that addActivity uses, and initData
		// creates the lists it appends to.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.navigations);

		mTabLayout = (IcsLinearLayout) findViewById(R.id.tab_layout);
		mTabLayout.setBackgroundColor(getResources().getColor(R.color.grey_333));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initActivityManager(savedInstanceState);
		initViewPager();
		initData();

		addActivities();
		// Home-up pops one folder level in list pages. A blank path finishes the host, and so does
		// reaching the base path, which is the share folder on page index 2 and "/SPACE/CLOUD"
		// elsewhere. E.g. "/SPACE/CLOUD/Photos" on page 0 opens "/SPACE/CLOUD"; a path outside the
		// base does nothing.
		enabledHome(new HomeCallback() {
			@Override
			public void homeUpClick() {
				Activity activity = getCurrentActivityInstance();
				if (activity instanceof BaseListActivity) {
					BaseListActivity baseListActivity = ((BaseListActivity) activity);
					if (StringUtils.isBlank(baseListActivity.path)) {
						finish();
					} else {
						String basePath = "";
						if (mViewPager.getCurrentItem() == 2) {
							basePath = "/SPACE/CLOUD/uHub Share";
						} else
							basePath = "/SPACE/CLOUD";
						if (baseListActivity.path.equals(basePath)) {
							finish();
						} else if (baseListActivity.path.contains(basePath)) {

							turnUpActivity(baseListActivity, baseListActivity.path, basePath);
						}
					}
				} else
					finish();
			}
		});
		// The adapter is attached only when a page exists, and the tab row is made visible only
		// for two or more pages.
		if (mViewLists.size() > 0) {
			mViewPager.setAdapter(viewAdapter);
			if (mViewLists.size() > 1)
				mTabLayout.setVisibility(View.VISIBLE);
		}

		// Runs before initTabIndex so that a subclass's currentPageType is already set when the
		// saved page is looked up.
		initcurrentType();

		initTabIndex();
		// Installs the handler that makes a tap on the already-shown tab return its page to the
		// root.
		setTapTabCallBack(tap);
	}

	abstract void addActivities();

	private void initData() {

		mViewLists = new ArrayList<View>();
		viewAdapter = new ViewAdapter(mViewLists);
		classMap = new HashMap<Integer, String>();
		tabs = new ArrayList<ActionBar.Tab>();
		tabis = new ArrayList<TextView>();
	}

	protected void initTabIndex() {
		getCurrentActivityInstanceByTab(0);
		if (currentPageType.length() > 0 && getTabCount() > 1) {

			// The key is the class name plus page type, written by onDestroy and by a sort result;
			// with nothing stored, the default "1" opens the second page.
			String pageIndex = sp.getString(getClassName() + currentPageType, "1");
			LogCat.d("currentPageType = " + currentPageType + " " + pageIndex);
			setCurrentPage(Integer.valueOf(pageIndex));
		}
	}

	public void initcurrentType() {

	}

	private void initViewPager() {
		actionBar = getSupportActionBar();
		tabListener = new TabListener();
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setOnPageChangeListener(new PageChangeListener());
		// Runs before any adapter is attached; the page actually shown is chosen later by
		// initTabIndex.
		mViewPager.setCurrentItem(0);

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {

			// A swipe goes through the same listener as a tap, so tabCallback hears about it, and
			// the custom tab row is then highlighted to match.
			tabListener.onTabSelected(tabs.get(pos), null);
			selectTab(pos);
			Activity activity = getCurrentActivityInstance();
			// The contact-selection page reloads its contact map whenever it becomes the shown
			// page.
			if (activity instanceof FolderShareSelectContactActivity) {
				((FolderShareSelectContactActivity) activity).refreshContactMap();
			}

		}
	}

	public class TabListener implements ActionBar.TabListener {
		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// The tag is the page index given in addActivity, so it doubles as the pager position.
			int tag = (Integer) tab.getTag();
			mViewPager.setCurrentItem(tag);
			if (tabCallback != null)
				tabCallback.onTabSelected(tag);

		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {

		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {

		}
	}

	/**
	 * Writes the same field as setTabSelectedCallback; the last call wins.
	 */
	public void setTabCallback(TabSelectedCallback c) {
		tabCallback = c;
	}

	void setCurrentPage(int tab) {
		mViewPager.setCurrentItem(tab);
	}

	private void initActivityManager(Bundle savedInstanceState) {
		// Single mode lets only one child activity be resumed at a time; the saved state is passed
		// on so children can restore.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);

	}

	public void addActivity(Activity parent, Class<?> target, String title, Bundle savedInstanceState) {
		View wd = activityToView(parent, target, savedInstanceState);
		if (wd != null) {
			// The tag is read before the view is appended, so it equals the new page's index.
			// addTab also runs before the append, so only the very first page sees an empty list
			// and starts selected. A null view adds neither tab nor page.
			Tab tab = actionBar.newTab().setText(title).setTag(mViewLists.size()).setTabListener(tabListener);
			addTab(tab);
			mViewLists.add(wd);
		}
	}

	public void addActivity(Activity parent, Class<?> target, Intent intent, String title, Bundle savedInstanceState) {
		View wd = activityToView(parent, target, intent, savedInstanceState);
		if (wd != null) {
			Tab tab = actionBar.newTab().setText(title).setTag(mViewLists.size()).setTabListener(tabListener);
			addTab(tab);
			mViewLists.add(wd);
		}
	}

	public void addActivityGroup(Activity parent, Class<?> target, String title, Bundle savedInstanceState) {
		// The page is a SubActivityGroup whose intent carries the real target class under "Class".
		Intent intent = new Intent(parent, SubActivityGroup.class);
		intent.putExtra("Class", target);
		addActivity(parent, SubActivityGroup.class, intent, title, savedInstanceState);
	}

	public void addActivityGroup(Activity parent, Class<?> target, Intent i, String title, Bundle savedInstanceState) {
		Intent intent = new Intent(parent, SubActivityGroup.class);
		intent.putExtra("Class", target);
		// The caller's own intent rides inside the group's intent under "intent".
		intent.putExtra("intent", i);
		addActivity(parent, SubActivityGroup.class, intent, title, savedInstanceState);
	}

	protected View activityToView(Activity parent, Class<?> target, Bundle savedInstanceState) {
		Intent intent = new Intent(parent, target);
		return activityToView(parent, target, intent, savedInstanceState);
	}

	protected View activityToView(Activity parent, Class<?> target, Intent intent, Bundle savedInstanceState) {
		// The parent's intent is replaced by the child's before the child is started.
		parent.setIntent(intent);
		// The key is classMap.size() before the put, which equals the index the page will get when
		// it is added.
		String name = target.getName() + classMap.size();
		if (!classMap.containsValue(name)) {
			LogCat.d("PCCW_uHub", "NavigationActivity activityToView " + target.getName());
			classMap.put(classMap.size(), name);
		}
		// Starting through the manager with a fixed id lets later lookups by classMap value find
		// this child.
		Window w = mLocalActivityManager.startActivity(name, intent);
		View decorView = null;
		if (w != null) {
			decorView = w.getDecorView();
		}

		// The embedded decor view is made clickable and focusable, and FOCUS_AFTER_DESCENDANTS
		// lets its children take focus first so their input works inside the pager.
		if (decorView != null) {
			decorView.setVisibility(View.VISIBLE);
			decorView.setClickable(true);
			decorView.setFocusable(true);
			decorView.setFocusableInTouchMode(true);

			((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}

		return decorView;
	}

	protected void setTabTitle(int position, String title) {
		Tab tab = actionBar.getTabAt(position);
		if (tab != null) {
			tab.setText(title);
		}
	}

	int getCurrentPage() {
		return mViewPager.getCurrentItem();
	}

	String getTabTitle(int id) {
		Tab tab = actionBar.getTabAt(id);
		if (tab != null) {
			return tab.getText().toString();
		} else
			return null;
	}

	public void setTabSelectedCallback(TabSelectedCallback c) {
		tabCallback = c;
	}

	public interface TapTabCallBack {
		void onTapTab(int index);
	}

	TapTabCallBack tapTabCallBack;

	public void setTapTabCallBack(TapTabCallBack tapTabCallBack) {
		this.tapTabCallBack = tapTabCallBack;
	}

	@Override
	protected Activity getCurrentActivityInstance() {
		// For a group page the visible child is the top of its stack, the last id in activityIds;
		// the group must hold at least one id.
		int index = mViewPager.getCurrentItem();
		Activity activity = mLocalActivityManager.getActivity(classMap.get(index));

		if (activity instanceof SubActivityGroup) {
			Activity curActivity = activity;
			LogCat.d("PCCW_uHub", "NavigationActivity getCurrentActivityInstance " + curActivity.getClass().getName());
			int lastOne = ((SubActivityGroup) activity).activityIds.size() - 1;

			String activityId = ((SubActivityGroup) activity).activityIds.get(lastOne);
			activity = ((SubActivityGroup) activity).localActivityManager.getActivity(activityId);
		}

		LogCat.d("PCCW_uHub", "NavigationActivity " + (activity != null));
		return activity;
	}

	/**
	 * Same lookup as getCurrentActivityInstance but for a given page index, whatever page is
	 * shown.
	 */
	protected Activity getCurrentActivityInstanceByTab(int tab) {
		Activity activity = mLocalActivityManager.getActivity(classMap.get(tab));

		if (activity instanceof SubActivityGroup) {
			Activity curActivity = activity;
			LogCat.d("PCCW_uHub", "NavigationActivity getCurrentActivityInstance " + curActivity.getClass().getName());
			int lastOne = ((SubActivityGroup) activity).activityIds.size() - 1;

			String activityId = ((SubActivityGroup) activity).activityIds.get(lastOne);
			activity = ((SubActivityGroup) activity).localActivityManager.getActivity(activityId);
		}

		LogCat.d("PCCW_uHub", "NavigationActivity " + (activity != null));
		return activity;
	}

	@Override
	protected void onResume() {
		// Children are resumed along with the host.
		mLocalActivityManager.dispatchResume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		mLocalActivityManager.dispatchStop();
		LogCat.d("PCCW_uHub", "NavigationActivity onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Any exception while destroying children is ignored so that the page save and
			// super.onDestroy still run.
			mLocalActivityManager.dispatchDestroy(true);
		} catch (Exception e) {

		}
		Log.d("PCCW_uHub", "NavigationActivityViewpagerActivity destroy");
		// Stores the current page index as a string under the same key initTabIndex reads.
		if (currentPageType.length() > 0 && getTabCount() > 1) {
			sp.edit().putString(getClassName() + currentPageType, String.valueOf(getCurrentPage())).commit();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean res = false;
		// Only the first down event of the back key is taken; it is consumed here and handed to
		// turnBack instead of default handling. Repeats and other keys pass on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Log.d("PCCW_uHub", "NavigationActivity dispatchKeyEvent");
			turnBack();
			res = true;
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	/**
	 * 返回上一个activity
	 */
	public void turnBack() {
		turnBack(0);
	}

	/**
	 * Type 0 pops one level and finishes the host at the root; type 1 pops the whole stack down to
	 * its root and does nothing at the root. E.g. with 4 ids, type 0 shows ids[2] and destroys
	 * ids[3], while type 1 shows ids[0] and destroys ids[3], ids[2] and ids[1].
	 */
	public void turnBack(int type) {
		int index = mViewPager.getCurrentItem();
		Activity activity = mLocalActivityManager.getActivity(classMap.get(index));
		LogCat.d("PCCW_uHub", "NavigationActivity back " + index);
		if (activity instanceof SubActivityGroup) {
			SubActivityGroup sub = (SubActivityGroup) activity;
			ArrayList<String> ids = sub.activityIds;
			index = ids.size();
			LogCat.d("PCCW_uHub", "NavigationActivity " + index);
			int count = 0;
			if (type == 0) {

				count = 1;
			} else if (type == 1) {
				count = index - 1;
			}
			if (index > 1) {

				// The target is restarted with its own intent under its existing id, and its decor
				// view replaces whatever the group's container held.
				Activity subactivity = sub.localActivityManager.getActivity(ids.get(index - count - 1));

				LogCat.d("PCCW_uHub", "NavigationActivity " + (subactivity == null));
				Window w = sub.localActivityManager.startActivity(ids.get(index - count - 1), subactivity.getIntent());
				View v = w.getDecorView();

				// Focus is moved onto the newly shown view so key events reach it.
				v.clearFocus();
				v.requestFocus();
				sub.container.removeAllViews();
				sub.container.addView(v);
				// Removal runs from the top of the stack down, destroying each popped child.
				while (count > 0) {

					String removeId = ids.get(index - 1);
					ids.remove(index - 1);
					sub.localActivityManager.destroyActivity(removeId, true);
					count--;
					index--;
				}

			} else if (type == 0)

				finish();

		} else {
			// Pages not wrapped in a group have no stack, so the host finishes for either type.
			finish();
		}

	}

	/**
	 * Each tab is an inflated item whose inner layout is added to mTabLayout with zero width and
	 * weight 1, so all tabs share the row equally.
	 */
	protected void addTab(ActionBar.Tab tab, boolean setSelected) {
		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_item_layout, null);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.tab_layout);
		tabs.add(tab);
		Object tv = v.findViewById(R.id.tab_title);
		tabis.add((TextView) tv);
		((TextView) tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tapTabCallBack != null) {
					// The tap callback runs before the page switches, so it can still compare the
					// tapped index with the page shown before the tap.
					tapTabCallBack.onTapTab((Integer) tab.getTag());

				}
				tabListener.onTabSelected(tab, null);
				for (TextView temptv : tabis) {
					if (temptv != tv) {
						temptv.setSelected(false);
					}
					else
						temptv.setSelected(true);
				}
			}

		});
		((TextView) tv).setText(tab.getText());
		((TextView) tv).setSelected(setSelected);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ll.setLayoutParams(lp);

		mTabLayout.addView(ll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * The first tab starts selected because mViewLists is still empty when it is added.
	 */
	void addTab(ActionBar.Tab tab) {
		boolean selected = false;
		if (mViewLists.size() == 0)
			selected = true;
		addTab(tab, selected);
	}

	/**
	 * Only updates the highlight of the custom tab row; the pager is not moved.
	 */
	protected void selectTab(int tabIndex) {

		Object tv = tabis.get(tabIndex);
		for (TextView temptv : tabis) {
			if (temptv != tv) {
				temptv.setSelected(false);
			}
			else
				temptv.setSelected(true);
		}

	}

	protected void turnUpActivity(BaseListActivity baseListActivity, String tempPath, String basePath) {
		int index = mViewPager.getCurrentItem();
		
			// The broadcast prefix is mapped onto the space prefix, and the last segment is cut
			// when the path goes below the base, e.g. "/SPACE/CLOUD/A/B" with base "/SPACE/CLOUD"
			// becomes "/SPACE/CLOUD/A".
			tempPath= tempPath.replace("/BROADCAST/CLOUD", "/SPACE/CLOUD");
			if (tempPath.contains(basePath)&&(tempPath.replace(basePath, "").length()>0))
				tempPath=tempPath.substring(0, tempPath.lastIndexOf("/"));
		// The child's own intent is changed and pushed again, so the new list keeps the other
		// extras that intent already carries.
		final Intent intent = baseListActivity.getIntent();
		if (baseListActivity.path.contains("/SPACE/CLOUD/uHub Share/"))

			;
		intent.putExtra("sharer_item", baseListActivity.sharerItem);
		// Gallery lists take their view location from GalleryTabActivity.viewLocation at the page
		// index; others get the page index itself.
		if ((getCurrentActivityInstance() instanceof GalleryFilesActivity))
			intent.putExtra("_VIEW_LOCATION", GalleryTabActivity.viewLocation[index]);
		else
			intent.putExtra("_VIEW_LOCATION", index);

		intent.putExtra("path", tempPath);
		intent.putExtra("viewType", "folder");
		if (baseListActivity.activityGroup != null) {

			((SubActivityGroup) baseListActivity.activityGroup).addActivity(null, intent);
		}
	}

	/**
	 * Counts pages, not action bar tabs; a failed addActivity adds neither.
	 */
	protected int getTabCount() {
		return mViewLists.size();
	}

	@Override
	public void inputNewFolderName(final Context context) {
		// The visible child must be a BaseListActivity, or this cast throws.
		BaseListActivity activity = (BaseListActivity) getCurrentActivityInstance();

		String p = activity.getPath();

		// The view type comes from the host's intent. A blank value counts as "folder", and a
		// blank path in folder view falls back to "/SPACE/CLOUD".
		String viewType = getIntent().getStringExtra("viewType");

		if (StringUtils.isBlank(viewType))
			viewType = "folder";

		if ("folder".equals(viewType) && StringUtils.isBlank(p)) {
			p = "/SPACE/CLOUD";
		}
		final String url = p;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_folder);

		final EditText edittext = (EditText) dialog.findViewById(R.id.create_folder_edit);
		TextView tv = (TextView) dialog.findViewById(R.id.create_folder_title);
		tv.setText(R.string.homepcactivity_create_folder);
		Button yes = (Button) dialog.findViewById(R.id.accept);
		Button no = (Button) dialog.findViewById(R.id.decline);
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean bl = false;
				String newFolderName = String.valueOf(edittext.getText());
				// Name and parent are kept in fields before validation because handleMenuRefresh
				// builds the new folder's path from them after the server call.
				uploadFolderName = newFolderName;
				uploadFolderParent = url;
				// An invalid or blank name shows the error line and leaves the dialog open for
				// another try.
				if (StringUtils.isNotBlank(newFolderName) && FileUtils.validateRemoteFolderName(newFolderName)) {
					createFolder(url + "/" + newFolderName, newFolderName, context);
					bl = true;
				} else {
					TextView wrong = (TextView) dialog.findViewById(R.id.create_folder_wrong);
					wrong.setText(R.string.homepcactivity_dialog_wrong);
					wrong.setVisibility(View.VISIBLE);
				}
				if (bl)
					dialog.dismiss();
			}

		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * A progress dialog stays up for the server call and is cancelled on success and on failure.
	 */
	private void createFolder(final String path, String folderName, final Context context) {
		final ProgressDialog progressDialog =

		ProgressDialog.show(context, null, getResources().getString(R.string.processing));

		new SilenceServerTask(NavigationActivity.this) {

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				Integer result = SpaceService.getInstance().createFolder(path);
				return result;
			}

			@Override
			protected void doSuccess(Object result) {
				// A non-zero integer result is an error: 50204 shows the folder-exists message and
				// any other value the invalid-character message. Zero or a non-integer refreshes
				// the list.
				if (result != null && result instanceof Integer && ((Integer) result).intValue() != 0) {

					if (((Integer) result).intValue() == 50204)
						ToastUtil.textToastShowLong(context, R.string.message_folder_exist);
					else
						ToastUtil.textToastShowLong(context, R.string.txt_update_name_invalid_charcter);
				} else {
					handleMenuRefresh(context);
				}
				closeDiolog();
			}

			@Override
			protected void doFailed(Object result) {

				closeDiolog();
			}

			protected void closeDiolog() {
				if (progressDialog != null)
					progressDialog.cancel();
			}
		}.execute();

	}

	private String uploadFolderName;
	private String uploadFolderParent;

	/**
	 * Refreshes the current list, then opens the new folder in the same group, e.g. parent
	 * "/SPACE/CLOUD" and name "Docs" open "/SPACE/CLOUD/Docs".
	 */
	protected void handleMenuRefresh(Context context) {
		BaseListActivity currentListActivity = (BaseListActivity) getCurrentActivityInstance();
		currentListActivity.handleMenuRefresh();

		String path = currentListActivity.getPath();
		if (StringUtils.isBlank(path))
			path = uploadFolderParent;
		path = path + "/" + uploadFolderName;

		// The new page uses the same list class as the current one, with SpaceFilesActivity as the
		// default; the checks run in order, so a later match overrides an earlier one.
		@SuppressWarnings("rawtypes")
		Class intentClass = SpaceFilesActivity.class;
		if (currentListActivity instanceof GalleryFilesActivity) {
			intentClass = GalleryFilesActivity.class;
		}
		if (currentListActivity instanceof JukeboxAllFilesActivity) {
			intentClass = JukeboxAllFilesActivity.class;
		}

		if (currentListActivity instanceof TheaterActivity) {
			intentClass = TheaterActivity.class;

		}

		final Intent intent = new Intent(context, intentClass);
		intent.putExtra("path", path);
		intent.putExtra("viewType", "folder");
		if (currentListActivity.activityGroup != null) {
			((SubActivityGroup) currentListActivity.activityGroup).addActivity(intentClass, intent);
		}

	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		SubMenu subMenu = item.getSubMenu();
		Activity listActvity = getCurrentActivityInstance();
		// For menu item 20001 the new-folder entry is hidden inside the share tree and shown
		// elsewhere. Non-list children and null paths leave it untouched.
		if (item.getItemId() == 20001) {
			if (!(listActvity instanceof BaseListActivity))
				return super.onOptionsItemSelected(item);
			String path = ((BaseListActivity) listActvity).path;
			if (path == null)
				return super.onOptionsItemSelected(item);

			MenuItem newFolderItem = subMenu.findItem(R.string.nav_newfolder);
			if (newFolderItem != null) {

				if (path.contains("/SPACE/CLOUD/uHub Share"))
					newFolderItem.setVisible(false);
				else
					newFolderItem.setVisible(true);
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSearchSubmit(String searchText) {
		// A blank query is ignored; otherwise the search screen opens for a result with request
		// code 10001.
		if (!StringUtils.isBlank(searchText)) {
			Activity activity = getCurrentActivityInstance();
			if (activity instanceof BaseListActivity) {
				setResult(RESULT_CANCELED);
			}
			Intent i = new Intent(this, SpaceFilesSearchTabActivity.class);
			i.putExtra("search_keyword", searchText);

			startActivityForResult(i, 10001);
		}

	}

	/**
	 * Tapping the already-shown tab calls turnBack(1), which pops a group page's stack to its
	 * root.
	 */
	TapTabCallBack tap = new TapTabCallBack() {

		@Override
		public void onTapTab(int index) {
			if (index == getCurrentPage()) {
				turnBack(1);
			}
		}

	};

	@Override
	protected void refresh(String path) {
		LogCat.d("refresh path =" + path);
		if (getCurrentActivityInstance() instanceof BaseListActivity) {
			BaseListActivity activity = (BaseListActivity) getCurrentActivityInstance();

			String viewType = activity.viewType;
			LogCat.d("viewType = " + viewType);

				SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager.getActivity(classMap.get(0));
			for (String activityId : activityGroup.activityIds) {
					BaseListActivity activity1 = (BaseListActivity) activityGroup.localActivityManager.getActivity(activityId);
				if (viewType != null && viewType.equals("folder")) {
					if (activity1.path.equals(path)) {
						activity1.handleMenuRefresh();

					}
				}

				
			}
			
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 11001 falls through to 11003, so both results are handed to the visible child.
		switch (requestCode) {
		case 11001:

		case 11003:

			BaseNavBarActivity activity1 = (BaseNavBarActivity) getCurrentActivityInstance();

			activity1.onActivityResult(requestCode, resultCode, data);
			break;

		case 0:
			if (resultCode == RESULT_OK) {
				LogCat.d("REQUEST_EDIT");
				if (getCurrentActivityInstance() instanceof BaseListActivity) {
					BaseListActivity sfa = (BaseListActivity) getCurrentActivityInstance();
					// The selected item's old logical path is read before the child handles the
					// edit result, which may change it.
					String oldPath = sfa.resp.items.get(sfa.selectedItemIndex).logicalpath;
					sfa.onActivityResult(requestCode, resultCode, data);

					data.putExtra("oldPath", oldPath);
					// Every other activity in every page's group gets the result as request 23004
					// with "oldPath" added; each page must be a SubActivityGroup for this cast.
					for (int i = 0; i < classMap.size(); i++) {
						SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager.getActivity(classMap.get(i));
						LogCat.d("activityGroup.activityIds size = " + activityGroup.activityIds.size());
						for (String activityId : activityGroup.activityIds) {
							BaseNavBarActivity activity = (BaseNavBarActivity) activityGroup.localActivityManager.getActivity(activityId);
							if (sfa != activity)
								activity.onActivityResult(23004, resultCode, data);
						}
					}

				}
			}
			break;
		case REQUEST_CODE_SORTBY:
			// A successful sort saves the current page under the same key initTabIndex reads, but
			// only when there is more than one page.
			if (resultCode == RESULT_OK && getTabCount() > 1) {
				LogCat.d("onActivityResult currentPageType = " + currentPageType + " " + getCurrentPage());
				sp.edit().putString(getClassName() + currentPageType, String.valueOf(getCurrentPage())).commit();
			}
			break;

		}
		// The superclass sees every result, including those already forwarded to children.
		super.onActivityResult(requestCode, resultCode, data);
	}

}

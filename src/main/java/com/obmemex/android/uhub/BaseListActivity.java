/*
 * Provides the shared base for paged item-list screens. onCreate finds the standard list views and
 * runs the first loadData. loadData asks the subclass for request parameters, adds start/count
 * paging, fetches a page on a background server task and appends it to resp. onDataLoadComplete
 * then advances the paging counters, updates the status bar and load-more footer, and builds or
 * refreshes an adapter that reads resp.items directly. Scrolling to the bottom, footer taps and
 * status-bar taps request the next page, while reload and handleMenuRefresh reset paging to the
 * first page. onActivityResult applies item changes left in CacheManager by other screens, and a
 * dialog built from parallel title/icon lists serves as the per-item context menu.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.SilenceServerTask;

import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply request parameters, row views, the context-menu action handler and the dialog
 * context. This class owns the paging state and the wiring between the list and its adapter.
 */
public abstract class BaseListActivity extends BaseNavBarActivity
		implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Codes returned by getMenuCaseIndex for a tapped context-menu row; -1 there means no title
	 * matched.
	 */
	protected static final int MENU_PLAY = 0;
	protected static final int MENU_INFO = 1;
	protected static final int MENU_DELETE = 2;
	protected static final int MENU_DOWNLOAD = 3;
	protected static final int MENU_SHARE = 4;
	protected static final int MENU_GROUP_SHARE = 5;
	protected static final int MENU_LEAVE_FOLDER = 6;
	protected static final int MENU_OPEN = 7;

	protected static final String FOLDER = "FOLDER";
	protected static final String PHOTO = "PHOTO";
	protected static final String FILE = "FILE";
	protected static final String VIDEO = "VIDEO";
	protected static final String AUDIO = "AUDIO";
	/**
	 * Request codes dispatched in onActivityResult, which also handles the literal 23004 for
	 * folder-path changes.
	 */
	public static final int REQUEST_EDIT = 0;
	public static final int REQUEST_SHARE = 11001;
	public static final int REQUEST_VIEW = 11002;
	public static final int REQUEST_GROUP_SHARE = 11003;

	/**
	 * Its name titles the context-menu dialog and is passed to clickContextMenuItem when a row is
	 * tapped.
	 */
	protected Item selectedItem;
	/**
	 * Taken from the "init_item" intent extra or fetched by loadItem; resumeUploadBtn reads its
	 * accesslevel to decide whether upload and new-folder menu items show.
	 */
	public Item initItem;
	/**
	 * setHead uses it to show this item's name in place of its email in the header text.
	 */
	public Item sharerItem;
	protected TextView emptyView;
	protected View loadingDataView;
	/**
	 * Accumulates every loaded page: items from each page are appended to one list, while start,
	 * count and total come from the latest page.
	 */
	protected ItemListResponse resp;
	/**
	 * Position in resp.items of the item being acted on; -1 means none, and REQUEST_EDIT results
	 * are then ignored.
	 */
	public int selectedItemIndex = -1;
	/**
	 * Set while a page request is in flight; loadData, reload, onClick and handleMenuRefresh all
	 * do nothing while it is true.
	 */
	protected boolean isLoading;
	protected TextView folderBar;
	/**
	 * Items still on the server after the loaded pages. It starts at 1 so the first loadData
	 * passes its "> 0" guard, and 1 together with start 0 selects the generic load-more label.
	 */
	protected int remaingItemCount = 1;
	protected View statusBar;

	protected View loadMoreDataItem;
	/**
	 * Records that the footer was added, so it is added once and removed only if present.
	 */
	protected boolean loadMoreDataItemAppended;
	/**
	 * onScroll requests a page only while this is true; a failed request clears it so scrolling
	 * stops retrying until the user taps.
	 */
	public boolean isLoadMoreEnable = true;
	protected AnimationDrawable loadMoreDataAnim;
	protected AnimationDrawable gridAnimation;
	protected Animation gridAnim;

	protected ProgressBar listLoadingProgress;
	protected ProgressBar loadingProgress;
	
	protected ImageView loadMoreDataIconView;
	protected TextView loadMoreDataTextView;
	protected AbsListView listView;
	protected Context currentListContext;
	protected BaseAdapter listAdapter;
	/**
	 * Offset of the next page to request; onDataLoadComplete advances it by each page's returned
	 * count.
	 */
	public int start;
	/**
	 * Page size sent with each request; 0 turns off the paging bookkeeping and scroll listener
	 * setup in onDataLoadComplete.
	 */
	protected int count = 20;
	/**
	 * True only around the first loadData in onCreate, which then delays its status-bar update by
	 * 50 ms instead of posting it at once.
	 */
	private boolean isOnCreate = false;
	/**
	 * Set by loadData and consumed by onDataLoadComplete so start advances once per completed
	 * request.
	 */
	private boolean isLoadDataPerformed = false;
	/**
	 * When true the central loading text stays hidden and the empty view shows the no-photo
	 * message.
	 */
	protected boolean isLoadPhoto = false;
	protected boolean isShowSearchItem = true;

	/**
	 * Parallel lists: the entry at index i of each describes the same context-menu row.
	 */
	protected List<Integer> iconArray;
	protected List<String> titleArray;
	
	/**
	 * These titles double as row tags, so getMenuCaseIndex matches on them to recover the action.
	 */
	protected String deleteText;
	protected String downloadText;
	protected String fileInfoText;
	protected String groupshareText;
	protected String linkshareText;
	protected String playText;
	protected String leavefolderText;
	protected String openText;
	
	protected Integer deleteIcon;
	protected Integer downloadIcon;
	protected Integer fileInfoIcon;
	protected Integer groupshareIcon;
	protected Integer linkshareIcon;
	protected Integer playIcon;
	protected Integer leavefolderIcon;
	protected Integer openIcon;

	protected String viewType;
	protected String fileName=null;
	public String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initContextMenuIcon();
		// Everything below runs only when the inherited isShareRequestActivity flag is false;
		// otherwise no views are bound and nothing loads.
		if (!isShareRequestActivity) {

			// Subclass layouts must provide these standard ids, because later code dereferences
			// these views without null checks.
			listView = (AbsListView) findViewById(android.R.id.list);
			emptyView = (TextView) findViewById(android.R.id.empty);
			loadingDataView = findViewById(android.R.id.progress);
			folderBar = (TextView) findViewById(R.id.folder_bar);

			// Passing listView as parent with attachToRoot false gives the footer proper layout
			// params without attaching it; onDataLoadComplete adds it later.
			loadMoreDataItem = getLayoutInflater().inflate(
					R.layout.load_more_item, listView, false);

			loadMoreDataTextView = (TextView) loadMoreDataItem
					.findViewById(R.id.text);
			listLoadingProgress = (ProgressBar) loadMoreDataItem
					.findViewById(R.id.iconProgress);
			initItem = (Item) getIntent().getSerializableExtra("init_item");

			// Taps on the footer and status bar reach onClick, which starts the next page load.
			loadMoreDataItem.setOnClickListener(this);
			statusBar =  findViewById(R.id.status_bar);
			if (statusBar != null) {
				statusBar.setOnClickListener(this);
				loadingProgress = (ProgressBar)statusBar.findViewById(R.id.loadingProgress);
				gridAnim = loadingProgress.getAnimation();
			}

			initBeforeLoadData();

			// Photo lists keep the central loading view hidden and prepare the no-photo empty text
			// instead.
			if (!isLoadPhoto)
				loadingDataView.setVisibility(View.VISIBLE);
			else
				emptyView.setText(getResources().getText(
						R.string.msg_no_photo));
			((TextView) loadingDataView).setText(getResources().getText(
					R.string.homepcactivity_loading_data));

			// isOnCreate is true only during this call so loadData can delay its status-bar update
			// while the activity is still being created.
			isOnCreate = true;
			loadData();
			isOnCreate = false;
			emptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			emptyView.setTextSize(17);
			// A screen opened on a path under the share root without an init item fetches that
			// item so resumeUploadBtn can apply its access level.
			if(path != null && path.contains("/SPACE/CLOUD/uHub Share") && initItem == null){
				loadItem(path);
			}
		}
	}

	/**
	 * Fetches item info for path on a background task; on resultcode 0 it stores the item as
	 * initItem and re-evaluates upload menu visibility, and any other result code leaves initItem
	 * unchanged.
	 */
	protected void loadItem(final String path){
		new AsyncServerTask(this){
			@Override
			protected void doSuccess(Object result) {
				ResponseContext<ItemResponse> respctx = (ResponseContext<ItemResponse>) result;
				
				if (respctx.resp.actionresult.resultcode == 0) {
					initItem = respctx.resp.item;
					resumeUploadBtn();
				}
			}
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return ItemService.getInstance().getItemInfo(path, "");
			}
		}.execute();
	}

	/**
	 * Fills each context-menu title with its matching icon; the add*Menu methods append these
	 * pairs.
	 */
	protected void initContextMenuIcon(){
		fileInfoText = getString(R.string.spacefiles_info);
		groupshareText = getString(R.string.txt_folder_info_group_share);
		linkshareText = getString(R.string.txt_folder_info_share_url);
		deleteText = getString(R.string.spacefiles_delete);
		playText = getString(R.string.play);
		leavefolderText = getString(R.string.group_share_rightchoose_action_leavefolder);
		downloadText = getString(R.string.spacefiles_down);
		openText = getString(R.string.spacefiles_open);

		fileInfoIcon = R.drawable.contextmenu_file;
		groupshareIcon = R.drawable.contextmenu_groupshare;
		linkshareIcon = R.drawable.contextmenu_linkshare;
		deleteIcon = R.drawable.contextmenu_delete;
		playIcon = R.drawable.popup_action_icon_play;
		leavefolderIcon = R.drawable.popup_action_icon_leave_folder;
		downloadIcon = R.drawable.popup_action_icon_download;
		openIcon = R.drawable.popup_action_icon_open;
	}

	/**
	 * Empty hook for subclasses, run after views are bound and before the first loadData.
	 */
	protected void initBeforeLoadData() {

	}

	/**
	 * Resets all paging state and drops the adapter, so the next onDataLoadComplete builds a new
	 * one over a fresh first page; ignored while a load is in flight.
	 */
	protected void reload() {
		if (!isLoading) {
			if (!isLoadPhoto)
				loadingDataView.setVisibility(View.VISIBLE);
			((TextView) loadingDataView).setText(getResources().getText(
					R.string.homepcactivity_loading_data));
			resp = null;
			listView.setAdapter(null);
			remaingItemCount = 1;
			isLoadMoreEnable = true;
			loadMoreDataItemAppended = false;
			start = 0;
			listAdapter = null;
			loadData();
		}
	}

	/**
	 * Requests the page at start. The guard skips the call while a request runs or when nothing
	 * remains.
	 */
	protected void loadData() {
		LogCat.d("loadData");
		if (!isLoading && remaingItemCount > 0) {
			isLoading = true;
			isLoadDataPerformed = true;
			if (statusBar != null) {
				String s;
				// Label example: before any page, remaingItemCount is 1 and start is 0, so the
				// generic load-more text shows; otherwise the text carries the count, e.g. 25
				// more.
				if (remaingItemCount == 1 && start == 0) {
					s = getResources().getString(R.string.txt_load_more);
				} else {
					s = String.format(getResources().getString(
							R.string.txt_more_item), remaingItemCount);
				}
				final String str = s;
				Runnable mUpdateUITimerTask = new Runnable() {
					public void run() {
						((TextView) statusBar.findViewById(R.id.text_status))
								.setText(str);
						statusBar.setVisibility(View.VISIBLE);
						loadingProgress.setVisibility(View.VISIBLE);
					}
				};

				// The Handler binds to the calling thread's looper, so the status-bar change runs
				// in a later message rather than inside this call.
				Handler mHandler = new Handler();
				if (!isOnCreate) {
					mHandler.post(mUpdateUITimerTask);
				} else {
					mHandler.postDelayed(mUpdateUITimerTask, 50);
				}
			}
			// A null result means no server request: a plain thread waits 2 seconds, resets the
			// loading flags and posts onDataLoadComplete through the inherited handler.
			Object[] requestParms = getRequestParms();
			if (requestParms != null) {
				// Subclass parameters come first, then paging pairs; with start 20 and count 20
				// the list ends with "start", 20, "count", 20.
				ArrayList<Object> params = new ArrayList<Object>(20);
				params.addAll(Arrays.asList(requestParms));
				params.add("start");
				params.add(start);
				params.add("count");
				params.add(count);
				// only a ListView can carry the footer view
				if (listView instanceof ListView
						&& ((ListView) listView).getFooterViewsCount() != 0) {
					listLoadingProgress.setVisibility(View.VISIBLE);
				}
				// The request side runs preLoad then getData with the same list, which arrives as
				// params[0] because execute receives the list as one argument.
				new SilenceServerTask(this) {
					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException {
						preLoad((ArrayList<Object>) params[0]);
						return getData((ArrayList<Object>) params[0]);
					}

					@Override
					protected void doSuccess(Object result) {
						ItemListResponse respT = (ItemListResponse) result;
						// Later pages append to the existing list, and then the list moves onto
						// the new response. Example: page one returns 20 of 45 items and page two
						// returns 20 more, so resp holds 40 items with start 20, count 20 and
						// total 45.
						if (resp == null) {
							resp = respT;
							Log.d("BaseListActivity", "list="
									+ resp.items.size());
						} else {
							resp.items.addAll(respT.items);
							respT.items = resp.items;
							resp = respT;
						}

						// This runs while isLoading is still true, so any loadData triggered
						// during the UI update is ignored.
						onDataLoadComplete();
						listLoadingProgress.setVisibility(View.GONE);
						isLoadMoreEnable = true;
						isLoading = false;
					}
					
					@Override
					protected void doFailed(Object result) {
						((TextView) loadingDataView).setText(getResources()
								.getString(R.string.txt_tap_retry));
						loadMoreDataTextView.setText(getResources().getString(
								R.string.txt_tap_retry));
						loadingDataView.setOnClickListener(BaseListActivity.this);
						isLoading = false;
						listLoadingProgress.setVisibility(View.GONE);
						if(statusBar != null){
							Runnable statusBarUITask = new Runnable() {
								public void run() {
									loadingProgress.setVisibility(View.GONE);
									((TextView)statusBar.findViewById(R.id.text_status)).setText(R.string.photo_load_retry);
									statusBar.setVisibility(View.VISIBLE);
								}
							};
							Handler statusBarHandler = new Handler();
							statusBarHandler.post(statusBarUITask);
						}
						isLoadMoreEnable = false;
					}
				}.execute(params);
			} else {
				new Thread() {
					public void run() {
						try {
							sleep(2000);
						} catch (InterruptedException e) {
							Log.e("PCCW_uHub", "", e);
						}
						isLoading = false;
						isLoadMoreEnable = true;
						listLoadingProgress.setVisibility(View.GONE);
						handler.post(new Runnable() {
							public void run() {
								onDataLoadComplete();
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Empty hook run on the request side just before getData, with the same parameter list.
	 */
	protected void preLoad(ArrayList<Object> arrayList)
			throws BusinessException {
	}

	/**
	 * Default page fetch; subclasses override it to fetch from another source. The result must be
	 * an ItemListResponse, since doSuccess casts it.
	 */
	protected Object getData(ArrayList<Object> arrayList)
			throws BusinessException {
		return SpaceService.getInstance().fetchList(arrayList);
	}

	protected void onDataLoadComplete() {
		// Hides the loading indicators and shows the empty view only when the accumulated list has
		// no items.
		loadingDataView.setVisibility(View.GONE);
		loadMoreDataItem.setVisibility(View.VISIBLE);
		if (emptyView != null) {
			if (resp.items.size() > 0) {
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		if (count != 0) {
			if (isLoadDataPerformed) {
				isLoadDataPerformed = false;
				// Advances start once per request. Example: start 0 and a returned count of 20
				// make the next request start at 20.
				start += resp.count;
			}
			// Example: total 45, start 20, count 20 leaves 5, so the footer reads as 5 more; a
			// result of 0 or less removes the footer and hides the status bar.
			remaingItemCount = resp.total - resp.start - resp.count;
			if (remaingItemCount > 0) {
				if (statusBar != null) {
					String s;
					if (remaingItemCount == 1 && start == 0) {
						s = getResources().getString(R.string.txt_load_more);
					} else {
						s = String.format(getResources().getString(
								R.string.txt_more_item), remaingItemCount);
					}
					final String str = s;
					Runnable mUpdateUITimerTask = new Runnable() {
						public void run() {
							((TextView) statusBar.findViewById(R.id.text_status))
									.setText(str);
							statusBar.setVisibility(View.VISIBLE);
							loadingProgress.setVisibility(View.GONE);
						}
					};
					Handler mHandler = new Handler();
					mHandler.post(mUpdateUITimerTask);
				}
				loadMoreDataTextView.setText(String.format(getResources()
						.getString(R.string.txt_more_item), remaingItemCount));
				// The footer is added once; only a ListView supports footers, so other list types
				// get no footer.
				if (!loadMoreDataItemAppended) {
					// only a ListView can carry the footer view
					if (listView instanceof ListView) {
						((ListView) listView).addFooterView(loadMoreDataItem);
					}
					loadMoreDataItemAppended = true;
				}
			} else {
				if (statusBar != null) {
					statusBar.setVisibility(View.GONE);
					loadingProgress.setVisibility(View.GONE);
				}
				if (loadMoreDataItemAppended && listView instanceof ListView) {
					((ListView) listView).removeFooterView(loadMoreDataItem);
				}
				listView.setOnScrollListener(null);
			}
		}
		// The adapter is created once and reads resp live, so appended pages appear after
		// notifyDataSetChanged without a new adapter.
		if (listAdapter == null) {
			listView.setAdapter(listAdapter = new BaseAdapter() {
				public View getView(int position, View convertView,
						ViewGroup parent) {
					return bindListItemView(position, convertView, parent);
				}

				public long getItemId(int i) {
					return i;
				}

				public Object getItem(int i) {
					return resp.items.get(i);
				}

				public int getCount() {
					return resp.items.size();
				}
			});
			listView.setOnItemClickListener(this);
			listView.setOnCreateContextMenuListener(this);
			if (count != 0)
				listView.setOnScrollListener(this);
		} else {
			if (count != 0)
				listView.setOnScrollListener(this);
			listAdapter.notifyDataSetChanged();
			listView.setOnScrollListener(this);
		}
	}

	/**
	 * Builds the row view for resp.items at position; the adapter calls it for every row.
	 */
	protected abstract View bindListItemView(int position, View convertView,
			ViewGroup parent);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Item tmpItem = null;

		switch (requestCode) {
		case REQUEST_EDIT:

			if (resultCode == RESULT_OK) {
				if (selectedItemIndex != -1) {
					tmpItem = resp.items.get(selectedItemIndex);

					boolean flag = CacheManager.getCacheMap().containsKey(
							"TransparentActivity");
					Item resultItem = (Item) CacheManager.getCacheMap().get(
							tmpItem.id);
					// An item under the share root that lost its group-share state is removed from
					// the list rather than updated.
					if (tmpItem.logicalpath
							.startsWith("/SPACE/CLOUD/uHub Share")
							&& flag
							&& (Integer) CacheManager.getCacheMap().get(
									"TransparentActivity") == 0) {
						if (!resultItem.groupsharestate) {
							resp.items.remove(tmpItem);
							listAdapter.notifyDataSetChanged();
						}
						break;
					}
					LogCat.d(tmpItem.sharestate + "  share state");
					LogCat.d(flag + "  flag");
					// An item returned in the intent's "data" extra replaces the listed one only
					// when the ids match.
					if (flag
							&& data.getSerializableExtra("data") != null) {
						Item resultItem1 = (Item) data
								.getSerializableExtra("data");

						LogCat.d("resultItem.name = " + resultItem1.name);

						if (tmpItem.id.equals(resultItem1.id)) {
							tmpItem = resultItem1;
						}

					}
					resp.items.set(selectedItemIndex, tmpItem);
					listAdapter.notifyDataSetChanged();
				} else {
					return;
				}
			}
			break;
		// Copies only sharestate from the cached item onto the listed item.
		case REQUEST_SHARE:// share
			tmpItem = resp.items.get(selectedItemIndex);
			LogCat.d("REQUEST_SHARE=" + tmpItem.name);
			if (CacheManager.getCacheMap().get("TransparentActivity") != null
					&& (Integer) CacheManager.getCacheMap().get(
							"TransparentActivity") == 0) {
				if (CacheManager.getCacheMap().get(tmpItem.id) != null) {
					Item resultItem = (Item) CacheManager.getCacheMap().get(
							tmpItem.id);
					tmpItem.sharestate = resultItem.sharestate;
				}
				resp.items.set(selectedItemIndex, tmpItem);
				listAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_VIEW:// view
			// An index left under "itemt_index" overrides the selection and is consumed, so the
			// update lands on that position.
			if (CacheManager.getCacheMap().containsKey("itemt_index")) {
				selectedItemIndex = (Integer) CacheManager.getCacheMap().get(
						"itemt_index");
				CacheManager.getCacheMap().remove("itemt_index");
			}
			tmpItem = resp.items.get(selectedItemIndex);
			LogCat.d("REQUEST_VIEW=" + tmpItem.name);
			if (CacheManager.getCacheMap().get("TransparentActivity") != null
					&& (Integer) CacheManager.getCacheMap().get(
							"TransparentActivity") == 0) {
				if (CacheManager.getCacheMap().get(tmpItem.id) != null) {
					Item resultItem = (Item) CacheManager.getCacheMap().get(
							tmpItem.id);
					tmpItem.sharestate = resultItem.sharestate;
				}
				resp.items.set(selectedItemIndex, tmpItem);
				listAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_GROUP_SHARE:// group share
			tmpItem = resp.items.get(selectedItemIndex);
			LogCat.d("REQUEST_GROUP_SHARE=" + tmpItem.name);
			boolean flag = CacheManager.getCacheMap().containsKey(
					"TransparentActivity");
			// Group-share changes under the share root remove the item; elsewhere only
			// groupsharestate is copied.
			if (tmpItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")
					&& flag
					&& (Integer) CacheManager.getCacheMap().get(
							"TransparentActivity") == 0) {
				resp.items.remove(tmpItem);
				listAdapter.notifyDataSetChanged();
				break;
			}
			else if (flag
					&& (Integer) CacheManager.getCacheMap().get(
							"TransparentActivity") == 0) {
				if (CacheManager.getCacheMap().get(tmpItem.id) != null) {
					Item resultItem = (Item) CacheManager.getCacheMap().get(
							tmpItem.id);
					tmpItem.groupsharestate = resultItem.groupsharestate;
				}
				resp.items.set(selectedItemIndex, tmpItem);
				listAdapter.notifyDataSetChanged();
			}
			break;

		// Handles a renamed folder. If the current path lies inside it, the path, folder bar and
		// every item path change; example: path /SPACE/CLOUD/A/B, old /SPACE/CLOUD/A and new
		// /SPACE/CLOUD/C give /SPACE/CLOUD/C/B and a bar text of /C/B. If the renamed folder lies
		// below the current path, only the matching item is renamed.
		case 23004: { // folder path changed
			final String oldPath = data.getStringExtra("oldPath");
			final Item item = (Item) data.getSerializableExtra("data");

			if (oldPath == null || path == null) {
				break;
			}

			if (item == null) {
				return;
			}

			final String newPath = item.logicalpath;

			LogCat.d("item.oldPath = " + oldPath);
			LogCat.d("item.path = " + path);
			LogCat.d("item.newPath = " + newPath);
			if (path != null) {

				if (path.contains(oldPath)) {
					path = path.replace(oldPath, newPath);
					folderBar.setText(path.replace("/SPACE/CLOUD", "/").replace("//", "/"));

					for (final Item temp : resp.items) {
						temp.logicalpath = temp.logicalpath.replace(oldPath,
								newPath);

						// for photo
						if (temp.thumbnailencodedurl != null) {
							// Stream URLs carry the path without the /SPACE/CLOUD prefix in
							// URL-encoded form, so the encoded old segment is swapped for the
							// encoded new one.
							final String oldParentName = oldPath.replace(
									"/SPACE/CLOUD", "");
							final String parentName = newPath.replace(
									"/SPACE/CLOUD", "");
							LogCat.d("oldParentName = " + oldParentName);
							LogCat.d("parentName = " + parentName);
							temp.thumbnailencodedurl = temp.thumbnailencodedurl
									.replace(URLEncoder.encode(oldParentName),
											URLEncoder.encode(parentName));
						}

						// for audio
						if (temp.audiostreamencodedurl != null) {
							final String oldParentName = oldPath.replace(
									"/SPACE/CLOUD", "");
							final String parentName = newPath.replace(
									"/SPACE/CLOUD", "");
							LogCat.d("oldParentName = " + oldParentName);
							LogCat.d("parentName = " + parentName);
							temp.audiostreamencodedurl = temp.audiostreamencodedurl
									.replace(URLEncoder.encode(oldParentName),
											URLEncoder.encode(parentName));
						}
					}
				} else if (oldPath.contains(path)) {
					for (final Item temp : resp.items) {
						if (oldPath.equals(temp.logicalpath)) {
							temp.logicalpath = newPath;
							temp.name = item.name;
							listAdapter.notifyDataSetChanged();
						}

					}
				}
			}
			break;
		}
		}
		// Runs for every case that breaks out of the switch, so stale flags and cached items do
		// not affect the next result.
		CacheManager.getCacheMap().remove("TransparentActivity");
		if(tmpItem != null)
			CacheManager.getCacheMap().remove(tmpItem.id);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == loadingDataView || v == loadMoreDataItem || v == statusBar) {
			if (v == loadingDataView) {
				if (!isLoadPhoto)
					loadingDataView.setVisibility(View.VISIBLE);
				((TextView) loadingDataView).setText(getResources().getText(
						R.string.homepcactivity_loading_data));
			}
			if (!isLoading)
				loadData();
		}
	}

	/**
	 * Returning null skips the server call, and loadData then just reruns onDataLoadComplete after
	 * a 2-second wait.
	 */
	protected abstract Object[] getRequestParms();

	/**
	 * Receives the tapped dialog row, whose tag is its title (see getMenuCaseIndex), and the
	 * selected item's name.
	 */
	protected abstract void clickContextMenuItem(View view, final String item_name);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Bottom detection example: first 15, visible 5 and total 20 trigger a load; the footer
		// counts in the total. Once nothing remains, loadData's remaining-count guard stops
		// further requests.
		if (view == listView) {
			LogCat.d("PCCW_uHub", "meet load more, firstVisibleItem="
					+ firstVisibleItem + " visibleItemCount="
					+ visibleItemCount + " totalItemCount=" + totalItemCount);
			if (totalItemCount != 0
					&& firstVisibleItem + visibleItemCount == totalItemCount
					&& isLoadMoreEnable) {
				loadData();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void handleMenuRefresh() {
		if (!isLoading) {
			if (resp != null && resp.items != null) {
				resp.items.clear();
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
				if (!isLoadPhoto)
					loadingDataView.setVisibility(View.VISIBLE);
				((TextView) loadingDataView).setText(getResources().getText(
						R.string.homepcactivity_loading_data));
				start = 0;
				
				// only a ListView can carry the footer view
				if (loadMoreDataItemAppended
						&& listView instanceof ListView
						&& listView != null && loadMoreDataItem != null) {
					((ListView) listView).removeFooterView(loadMoreDataItem);
				}
				remaingItemCount = 1;
				loadMoreDataItemAppended = false;
				loadMoreDataItem.setVisibility(View.GONE);
				listAdapter.notifyDataSetChanged();
				loadData();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false while loading keeps the options menu from showing.
		return isLoading ? false : super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// A pending chooser request is consumed before super.onResume, and any leftover result
		// flag is dropped so onActivityResult logic cannot reuse it.
		boolean flag = CacheManager.getCacheMap().containsKey("popup_file_chooser");
		if (flag) {
			CacheManager.getCacheMap().remove("popup_file_chooser");
			handlerChooser();
		}
		if (CacheManager.getCacheMap().containsKey("TransparentActivity"))
			CacheManager.getCacheMap().remove("TransparentActivity");
		super.onResume();
		resumeUploadBtn();

	}

	protected void resumeUploadBtn() {
		// Inside its tab container this activity sits two levels under the ActionbarActivity that
		// owns the action bar menu; run on its own it has no parent and no such menu.
		if (getParent() != null && getParent().getParent() instanceof ActionbarActivity) {
			com.actionbarsherlock.view.Menu menu = ((ActionbarActivity) getParent().getParent()).menu;
			if (menu != null && menu.findItem(R.id.menu_upload) != null) {
				// Matches the share root or one level below it: "/SPACE/CLOUD/X
				// Share/y".split("/") gives 5 parts, counting the leading empty string. There,
				// upload visibility depends on the current host activity and page. Outside the
				// share root, a read-only initItem (accesslevel "R") hides upload and new-folder.
				if (path != null
						&& (path.equalsIgnoreCase("/SPACE/CLOUD/uHub Share") 
							|| path.startsWith("/SPACE/CLOUD/uHub Share") && path.split("/").length == 5)) {
					if (((NavigationActivity) getParent().getParent()).getCurrentActivityInstance() instanceof JukeboxAllFilesActivity) {
						JukeboxAllFilesActivity activity = (JukeboxAllFilesActivity) ((NavigationActivity) getParent()
								.getParent()).getCurrentActivityInstance();
						if (activity.viewType.equals("folder")) {
							menu.findItem(R.id.menu_upload).setVisible(false);
						} else {
							menu.findItem(R.id.menu_upload).setVisible(true);
						}
					} else if (((NavigationActivity) getParent().getParent()).getCurrentActivityInstance() instanceof JukeboxActivity
							|| ((NavigationActivity) getParent().getParent()).getCurrentActivityInstance() instanceof TheaterActivity) {
						if (((NavigationActivity) getParent().getParent()).getCurrentPage() == 2) {
							menu.findItem(R.id.menu_upload).setVisible(false);
						} else {
							menu.findItem(R.id.menu_upload).setVisible(true);
						}
					} else {
						menu.findItem(R.id.menu_upload).setVisible(false);
					}
				} else if (initItem != null) {
					if (!initItem.accesslevel.equalsIgnoreCase("R")) {
						setItemVisible(true, menu);
					} else {
						setItemVisible(false, menu);
					}
				} else {
					setItemVisible(true, menu);
				}
			}

			if (menu != null && menu.findItem(R.id.menu_search) != null) {
				// Hiding search also hides upload.
				if (isShowSearchItem) {
					menu.findItem(R.id.menu_search).setVisible(true);
				} else {
					menu.findItem(R.id.menu_search).setVisible(false);
					menu.findItem(R.id.menu_upload).setVisible(false);
				}

			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws rows on return to the activity, since cached items may have changed while it was
		// stopped.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True only redraws the current rows; false reloads from the first page through
	 * handleMenuRefresh.
	 */
	public void refreshListView(boolean b) {
		if (b) {

			listAdapter.notifyDataSetChanged();
			
		} else {
			handleMenuRefresh();
		}
	}

	/**
	 * Closes this screen; tempPath does not affect the result.
	 */
	public void turnUpActivity(final String tempPath) {
		finish();
	}

	public String getPath() {
		return path;
	}

	public int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Holds the icon and title views of one context-menu row.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	/**
	 * Only data and context are kept; each row is inflated from share_menu_item and filled from
	 * the map keys "icon" and "title".
	 */
	class ContextMenuAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ViewHolder holder;

		List<Map<String, Object>> data;

		public ContextMenuAdapter(Context context, List data, int resource,
				String[] from, int[] to) {
			this.data = data;
			this.context = context;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {

				inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.share_menu_item, null);
			}

			// One holder is shared by all rows and its fields are reassigned on every call, so it
			// carries no per-row state.
			if (holder == null)
				holder = new ViewHolder();

			convertView.findViewById(R.id.menu_icon).setVisibility(View.GONE);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.context_menu_icon);
			holder.title = (TextView) convertView.findViewById(R.id.menu_title);

			Integer iconRes = (Integer) data.get(position).get("icon");
			String titleStr = (String) data.get(position).get("title");
			holder.icon.setBackgroundResource(iconRes);
			holder.icon.setVisibility(View.VISIBLE);
			holder.title.setText(titleStr);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			// The title becomes the row tag, which getMenuCaseIndex compares against the menu
			// texts.
			convertView.setTag(titleStr);
			return convertView;
		}
	}

	protected abstract Context getCurrentListContext();

	/**
	 * Shows the context menu as a dialog owned by the parent activity, so it needs a parent to
	 * run. Dialog size comes from the longer screen side; for 1280x720 the width is 640 and the
	 * height 426.
	 */
	protected void alertContextMenu() {
		cleanContextMenuList();

		final Dialog dialog = new Dialog(getParent(), R.style.CustomDialog);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		dialogWindow.setGravity(Gravity.CENTER);
		int width = getScreenWidth();
		int height = getScreenHeight();
		if (width > height) {
			lp.width = width / 2; // 宽度
			lp.height = (int) (width / 3);
		} else {
			lp.width = height / 2; // 宽度
			lp.height = (int) (height / 3);
		}

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.share_via);

		TextView title = (TextView) dialog.findViewById(R.id.confirm_title);
		title.setText(this.selectedItem.name);
		title.setTextColor(Color.rgb(255, 136, 4));

		final ListView lv = (ListView) dialog.findViewById(R.id.listview);
		BaseAdapter adapter = new ContextMenuAdapter(getCurrentListContext(),
				initAdapterListValue(titleArray, iconArray),
				R.layout.share_message_listview,
				new String[] { "icon", "title" }, new int[] { R.id.menu_icon,
						R.id.menu_title });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismisses first, then passes the tapped row view so the subclass can read its
				// tag.
				dialog.dismiss();
				clickContextMenuItem(view, selectedItem.name);
			}

		});
		dialog.show();
	}

	/**
	 * Reads the titleArray and iconArray fields rather than its parameters; it iterates by title
	 * count, so iconArray must be at least as long.
	 */
	protected List<Map<String, Object>> initAdapterListValue(
			List<String> title, List<Integer> icon) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < titleArray.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", iconArray.get(i));
			map.put("title", titleArray.get(i));
			list.add(map);
		}
		return list;
	}

	/**
	 * First match wins. Example: a tag equal to deleteText returns MENU_DELETE (2); a tag matching
	 * no text returns -1.
	 */
	protected int getMenuCaseIndex(View view) {
		String itemTag = view.getTag().toString();
		return itemTag.equals(deleteText) ? MENU_DELETE : itemTag
				.equals(linkshareText) ? MENU_SHARE : itemTag
				.equals(playText) ? MENU_PLAY : itemTag
				.equals(groupshareText) ? MENU_GROUP_SHARE : itemTag
				.equals(fileInfoText) ? MENU_INFO : itemTag
				.equals(downloadText) ? MENU_DOWNLOAD : itemTag
				.equals(leavefolderText) ? MENU_LEAVE_FOLDER : itemTag
				.equals(openText) ? MENU_OPEN : -1;
	}

	/**
	 * Starts fresh, empty title and icon lists, so entries from a previous dialog do not carry
	 * over.
	 */
	protected void cleanContextMenuList() {
		titleArray = null;
		iconArray = null;
		titleArray = new ArrayList();
		iconArray = new ArrayList();
	}

	/**
	 * Each add method appends a title and its icon together, keeping both lists aligned.
	 */
	protected void addPlayMenu() {
		titleArray.add(this.playText);
		iconArray.add(this.playIcon);
	}
	protected void addInfoMenu() {
		titleArray.add(this.fileInfoText);
		iconArray.add(this.fileInfoIcon);

	}
	
	protected void addDeleteMenu() {
		titleArray.add(this.deleteText);
		iconArray.add(this.deleteIcon);
	}

	protected void addDownloadMenu() {
		titleArray.add(this.downloadText);
		iconArray.add(this.downloadIcon);
	}
	
	protected void addShareMenu(){
		titleArray.add(this.linkshareText);
		iconArray.add(this.linkshareIcon);
	}
	
	protected void addGroupShareMenu(){
		titleArray.add(this.groupshareText);
		iconArray.add(this.groupshareIcon);
	}
	
	protected void addLeavefolderMenu(){
		titleArray.add(this.leavefolderText);
		iconArray.add(this.leavefolderIcon);
	}
	
	protected void addOpenMenu(){
		titleArray.add(this.openText);
		iconArray.add(this.openIcon);
	}

	/**
	 * Replaces the item's email with its name in the folder bar text; does nothing if item or
	 * folder bar is null.
	 */
	void replaceEmail(Item item) {
		if (item != null && folderBar != null) {
			String temp = folderBar.getText().toString();
			LogCat.d("replaceEmail before " + temp + " email = " + item.email);
			temp = temp.replace(item.email, item.name);
			LogCat.d("replaceEmail " + temp);
			folderBar.setText(temp);
		}

	}

	/**
	 * Sets the visibility of the upload item and the new-folder entry, each only if the menu
	 * contains it.
	 */
	void setItemVisible(boolean b, com.actionbarsherlock.view.Menu menu) {

		MenuItem menuItem = menu.findItem(R.id.menu_upload);
		if (menuItem != null) {
			menuItem.setVisible(b);
		}

		menuItem = menu.findItem(R.string.nav_newfolder);
		if (menuItem != null) {
			menuItem.setVisible(b);
		}
	}

	/**
	 * Shows the parent folder's name. Example: /SPACE/CLOUD/Docs shows Home, and /SPACE/CLOUD/A/B
	 * shows A. A 6-part path such as /SPACE/CLOUD/X Share/email/f has the sharer's email as its
	 * parent, which is replaced by the sharer's name. path must contain "/", or substring gets
	 * index -1 and throws.
	 */
	void setHead(View upHead, String path) {
		TextView folderName = (TextView) upHead.findViewById(R.id.folder_name);

		LogCat.d("path = " + path);
		if ("/SPACE/CLOUD".equals(path.substring(0, path.lastIndexOf("/")))) {
			folderName.setText(R.string.txt_Home);
		} else {

			String temp = path.substring(0, path.lastIndexOf("/"));
			temp = temp.substring(temp.lastIndexOf("/") + 1);

			if (temp.equals("uHub Share")) {
				temp = getResources().getString(R.string.text_uhub_share);
			}
			if (path.split("/").length == 6 && sharerItem != null) {
				temp = temp.replace(sharerItem.email, sharerItem.name);
			} 
			folderName.setText(temp);
		}
	}
}

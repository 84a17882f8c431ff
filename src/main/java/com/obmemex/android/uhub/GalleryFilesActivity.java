/*
 * Shows one cloud folder as a list: it builds the request from the current path and action, lets
 * BaseListActivity load pages into resp.items, and binds each Item as a folder row or as a file
 * row with a type icon or a loaded thumbnail. Tapping a folder pushes another instance of this
 * screen with the child path into the SubActivityGroup, and tapping a file passes the folder's
 * files to ImageViewerActivity through its static fields. Long-press actions are chosen in
 * initAdapterListValue and run from onContextItemSelected or clickContextMenuItem, all reading
 * selectedItemIndex and selectedItem set just before. Scrolling to the end loads the next page,
 * and onDestroy saves the path so a later launch without one reopens it.
 */
package com.obmemex.android.uhub;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.FileItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.SendRequestUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Show the file in the path
 */
public class GalleryFilesActivity extends BaseListActivity {

	/**
	 * Registered in onCreate for the gallery folder action and unregistered in onDestroy, so both
	 * calls must stay paired.
	 */
	private BroadcastReceiver br;

	/**
	 * the id of controls in gallery
	 */
	private int id = 0;
	/**
	 * Grid list that loadImage lays out and that image_onclick hands to the viewer;
	 * handleMenuRefresh clears it.
	 */
	private List<Item> imageFileList = new ArrayList<Item>();
	public int imagesize = 1;
	/**
	 * loadImage sets it to the size of the list it just laid out; onResume also resets it.
	 */
	private int loadedCount;// after content is clean will reset 0
	/**
	 * Logical path of the last file laid out by loadImage, which deleteImage sends to the server.
	 */
	private String imagePath = null;
	/**
	 * Set by onScroll only while the last row is visible and the base class allows more loading;
	 * checked when scrolling stops to start the next page.
	 */
	private boolean isScrollToEnd = false;
	/**
	 * True from onPause until the next onResume.
	 */
	private boolean isBroughtToBackend = false;
	/**
	 * Latest first visible position reported by onScroll, copied into judgeEndItem when a page
	 * load starts at the end.
	 */
	private int firstVisibleItem = 0;
	/**
	 * Stays -1 until a page is loaded from the end. If the list still starts at the same row when
	 * data arrives, onDataLoadComplete nudges it down: first visible row 12 when loading starts,
	 * still 12 on completion, so it scrolls 70 px.
	 */
	private int judgeEndItem = -1;
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * the url for the request.
	 */
	private String action = "imagelist";

	/**
	 * URLs of thumbnails already queued; it is passed to each ImageThreadPoolExecutor task running
	 * on pool threads, which is why it is wrapped as synchronized.
	 */
	private Set<String> taskSet;

	/**
	 * Two core threads, five at most, and a queue of 20; when the queue is full the oldest waiting
	 * task is dropped, so the latest requested thumbnails win. Shut down in onPause and rebuilt in
	 * onResume.
	 */
	private ThreadPoolExecutor threadPool;

	/**
	 * Handed to the thumbnail tasks; its handler collapses repeated messages of the same kind.
	 */
	private Handler notifyAdapterHandler;

	/**
	 * Thumbnail grid, added once as a list footer the first time loadImage has items.
	 */
	private TableLayout tableYout;
	/**
	 * Current grid row and the last image view created; deleteImage removes that view from that
	 * row.
	 */
	private TableRow tableRow;
	private ImageView imageView;
	/**
	 * True only when the path is exactly the share root; rows then show sharer avatars and emails,
	 * and long press shows no menu.
	 */
	boolean isFriendList;
	private SharedPreferences sp;
	/**
	 * From the intent; it picks the request action and keys the saved folder preference.
	 */
	private String viewLocation;
	private View header;
	private View upView;
	/**
	 * Lets addHeaderView add its header rows only on the first successful load.
	 */
	private boolean firstLoad;
	BitmapManager imageManager;
	Bitmap defaultImage;
	private static final String PHOTO = "PHOTO";
	private static final String AUDIO = "AUDIO";
	private static final String VIDEO = "VIDEO";
	private static final String FOLDER = "FOLDER";
	private static final String FILE = "FILE";
	/**
	 * The view location is appended to this key, so each location remembers its own last folder.
	 */
	private static final String IMAGE_VIEW_SELECTION_SUBFOLDER = "IMAGE_VIEW_SELECTION_PATH";
	/**
	 * Thumbnail edge in pixels for 65 dp on this screen's density.
	 */
	int size65;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the first load so addHeaderView will build the header rows.
		firstLoad = true;
		size65 = ConverterUtil.getDensitySize(this, 65);
		// May be absent; the fallback below then supplies a folder.
		path = getIntent().getStringExtra("path");
		//if from friend list
		sharerItem = (Item) getIntent().getSerializableExtra("sharer_item");
		viewLocation = getIntent().getStringExtra("_VIEW_LOCATION");
		// The first entry of GalleryTabActivity.viewLocation switches the request from imagelist
		// to shareimagelist.
		if (GalleryTabActivity.viewLocation[0].equals(viewLocation)) {
			action = "shareimagelist";
		}
		sp = getSharedPreferences("com.obmemex.android.uhub", 0);
		// A blank or missing path falls back to the folder that onDestroy saved for this view
		// location, or to /SPACE/CLOUD when none was saved.
		if (StringUtils.isBlank(path) || path == null) {
			path = FolderPreferencesUtil.get(sp, IMAGE_VIEW_SELECTION_SUBFOLDER + viewLocation, "/SPACE/CLOUD");
		}
		// Orientation and screen size are only logged here; the grid width is measured again in
		// loadImage.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("GalleryFilesActivity", "1111111");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = dm.heightPixels;
			int width = dm.widthPixels;
			Log.d("GalleryFilesActivity", "height=" + height + ",width=" + width);
		}
		// defaultImage stands in for sharer avatars, while the placeholder shows in file rows
		// until a thumbnail arrives.
		imageManager = BitmapManager.INSTANCE;
		defaultImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_pic_default);
		imageManager.setPlaceholder(BitmapFactory.decodeResource(this.getResources(), R.drawable.all_file_picture));
		// Only an exact match counts; subfolders of the share root are not friend lists.
		if (path.equals("/SPACE/CLOUD/uHub Share")) {
			isFriendList = true;
		} else {
			isFriendList = false;
		}
		// folderBar is used only after super.onCreate returns.
		super.onCreate(savedInstanceState);
		folderBar.setVisibility(View.VISIBLE);
		String receivedFiles = this.getResources().getString(R.string.text_uhub_share);
		String temp = path;
		// Display path: the share prefix gets its localized label, then /SPACE/CLOUD becomes a
		// slash and double slashes collapse. /SPACE/CLOUD/uHub Share/docs becomes /<label>/docs,
		// and /SPACE/CLOUD becomes /.
		if (temp.startsWith("/SPACE/CLOUD/uHub Share")) {
			temp = temp.replace("/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/" + receivedFiles);
		}
		folderBar.setText(temp.replace("/SPACE/CLOUD", "/").replace("//", "/"));
		//replace the email
		replaceEmail(sharerItem);

		// Pool for thumbnail downloads; onResume rebuilds it the same way after onPause shuts it
		// down.
		threadPool = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
				new DiscardOldestPolicy());
		notifyAdapterHandler = new GallerydapterHandler();
		// Initial capacity of 50 URLs; the set grows past that as needed.
		taskSet = Collections.synchronizedSet(new HashSet<String>(50));

		// The static XImageView.intentAction is set to the same action, so the last instance
		// created decides what all image views broadcast.
		br = new GalleryLoadMoreBroadcastReciever(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.gallery.folder");
		this.registerReceiver(br, filter);
		XImageView.intentAction = "com.obmemex.android.uhub.gallery.folder";
	}

	@Override
	protected View bindListItemView(int position, View convertView, ViewGroup parent) {
		FileItemHolder holder = null;
		Item item = (Item) listAdapter.getItem(position);
		// Trimmed and upper-cased once so the type checks below ignore case and spaces.
		String structuraltype = item.structuraltype.trim().toUpperCase();
		// Recycled rows keep their holder in the view tag; holder.item is updated on every bind
		// because a reused view now shows another position.
		if (convertView == null) {
			convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_enter,
					null);
			holder = new FileItemHolder();
			holder.folder_item = (LinearLayout) convertView.findViewById(R.id.folder);
			holder.folder_name = (TextView) convertView.findViewById(R.id.folder_name);
			holder.all_file_item = (LinearLayout) convertView.findViewById(R.id.all_file);
			holder.file_all_name = (TextView) convertView.findViewById(R.id.file_all_name);
			holder.dimensional_size = (TextView) convertView.findViewById(R.id.dimensional_size);
			holder.all_file_image = (ImageView) convertView.findViewById(R.id.all_file_image);
			holder.percent_for_all_file = (TextView) convertView.findViewById(R.id.percent_for_all_file);
			holder.item = item;
			convertView.setTag(holder);
		} else {
			holder = (FileItemHolder) convertView.getTag();
			holder.item = item;
		}

		// Folder and file rows share one layout but use different ids for the button, info area
		// and share icon, so these holder fields are looked up again on each bind in case a reused
		// view changed type.
		if (FOLDER.equalsIgnoreCase(structuraltype)) {
			holder.image_folder = (ImageView) convertView.findViewById(R.id.image_folder);
			holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button2);
			holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area2);
			holder.file_share_image = (ImageView) convertView.findViewById(R.id.folder_item_share_status_ico);
		} else {
			holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
			holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area);
			holder.file_share_image = (ImageView) convertView.findViewById(R.id.file_item_share_status_ico);
		}
		// The share root row is renamed to the localized share label and hides its info area.
		if (item.logicalpath.equals("/SPACE/CLOUD/uHub Share")) {
			item.name = getString(R.string.text_uhub_share);
			//this is for uhub share,But the info area is invisible
			holder.info_area.setVisibility(View.GONE);
		} else {
			holder.info_area.setVisibility(View.VISIBLE);
		}

		if (structuraltype.equals(FOLDER)) {
			holder.folder_item.setVisibility(View.VISIBLE);
			holder.all_file_item.setVisibility(View.GONE);
			holder.folder_name.setText(item.name);
			if (item.logicalpath.equals("/SPACE/CLOUD/uHub Share")) {
				holder.image_folder.setImageResource(R.drawable.file_icon_share);
			} else {
				holder.image_folder.setImageResource(R.drawable.file_icon_folder);
			}
			// Inside a share subfolder, folders use the share icon and keep the access-level view;
			// elsewhere that view is hidden.
			if (path.startsWith("/SPACE/CLOUD/uHub Share/")) {
				holder.folder_accesslevel = (ImageView) convertView
						.findViewById(R.id.folder_item_accesslevel_readwrite);
				holder.image_folder.setImageResource(R.drawable.file_icon_share);
			} else {
				convertView.findViewById(R.id.folder_item_accesslevel_readwrite).setVisibility(View.GONE);
			}
		}
		// Only FILE rows are filled here; other structural types keep whatever the recycled view
		// showed.
		if (structuraltype.equals(FILE)) {
			holder.folder_item.setVisibility(View.GONE);
			holder.all_file_item.setVisibility(View.VISIBLE);
			holder.file_all_name.setText(item.name);
			holder.dimensional_size.setText(FileUtils.getInstance().showExactFileSize(item.filesize));
			String mediatype = item.mediatype.trim().toUpperCase();

			if (mediatype.equals(VIDEO)) {
				holder.all_file_image.setImageResource(R.drawable.all_file_film);
			} else if (mediatype.equals(AUDIO)) {
				holder.all_file_image.setImageResource(R.drawable.all_file_song);
			} else if (mediatype.equals(PHOTO)) {
				// Square 65-pixel thumbnail request built from the item's encoded thumbnail URL
				// plus the session id and channel.
				String url = item.thumbnailencodedurl + "&s=65&square=true";
				url = url + "&sid=" + SpaceService.getInstance().sid + "&channel=" + SpaceService.channel;
				imageManager.loadBitmap(url, holder.all_file_image, size65, size65);
			} else {
				holder.all_file_image.setImageResource(R.drawable.all_file_files);
			}
		}
		// The row position goes on the button and info area; particular turns a tap on either into
		// a long click.
		holder.file_image_button.setTag(position);
		holder.file_image_button.setOnTouchListener(null);
		holder.file_image_button.setOnClickListener(particular);
		if (holder.info_area != null) {
			holder.info_area.setTag(position);
			holder.info_area.setOnTouchListener(null);
			holder.info_area.setOnClickListener(particular);
		}
		//for share status
		if (item.sharestate && item.groupsharestate) {
			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.indicator_groupurl);
		} else if (item.sharestate && !item.groupsharestate) {
			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.indicator_url);
		} else if (!item.sharestate && item.groupsharestate) {
			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.share_out_indicator);
		} else {
			holder.file_share_image.setVisibility(View.GONE);
		}
		//if is share list
		if (isFriendList) {
			holder.image_folder = (ImageView) convertView.findViewById(R.id.image_folder);
			holder.image_folder.setImageDrawable(this.getResources().getDrawable(R.drawable.profile_pic_default));
			if (item.thumbnailencodedurl != null) {
				imageManager.loadBitmap(item.thumbnailencodedurl, holder.image_folder, size65, size65, defaultImage);
			}
			holder.info_area.setVisibility(View.GONE);
			holder.email = (TextView) convertView.findViewById(R.id.email);

			if (!StringUtils.isBlank(item.email)) {
				holder.email.setText(item.email);
				holder.email.setVisibility(View.VISIBLE);
			} else {
				holder.email.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Pending messages with the same what are dropped as each one is handled, so a burst of
	 * notices is handled once.
	 */
	private class GallerydapterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			removeMessages(msg.what);
		}
	}

	/**
	 * Used to open the file_item detail when onclick
	 * 
	 * @param selectedIndex
	 */
	private void openDetailActivity(int selectedIndex) {

		// selectedItemIndex and selectedItem are shared with the menu handlers and dialogs that
		// act on the chosen item.
		selectedItemIndex = selectedIndex;
		Item item = resp.items.get(selectedItemIndex);
		selectedItem = item;

		openItemInfo(item);
	}

	/**
	 * Used to process the activity result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The viewer got its own list of this folder's files; those it deleted leave this list too.
		if (requestCode == REQUEST_VIEW && ImageViewerActivity.itemList != null) {
			// Iterates a copy so items can be removed from resp.items during the loop; folder rows
			// are always kept.
			for (Item item : new ArrayList<Item>(resp.items)) {
				if (item.structuraltype.equals(FILE) && !ImageViewerActivity.itemList.contains(item)) {
					resp.items.remove(item);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDataLoadComplete() {
		// Result code 50201 makes the screen fall back to the root folder. resetStatus clears
		// isLoading and stops the loading animations before the reload starts. A failure at the
		// root itself is not reloaded.
		if (resp.actionresult.resultcode == 50201) {
			// atRoot must be read before path is overwritten.
			boolean atRoot = "/SPACE/CLOUD".equals(path);
			path = "/SPACE/CLOUD";
			folderBar.setText(path.replace("/SPACE/CLOUD", "/").replace("//", "/"));
			resetStatus();
			if (!atRoot) {
				loadData();
			}
		} else {
			// The header rows are added only once, after the first successful load.
			if (((ListView) listView).getHeaderViewsCount() == 0) {
				addHeaderView();
			}
			if (judgeEndItem == firstVisibleItem) {
				listView.smoothScrollBy(70, 1000);
			}
			Log.d("GalleryFilesActivity", "count=" + resp.count + ",total=" + resp.total + ",start=" + resp.start
					+ ",size=" + resp.items.size());
			ArrayList<Item> items = (ArrayList<Item>) resp.items;
			// The load-more footer is taken off before the base class handles the new page.
			if (loadMoreDataItemAppended && listView instanceof ListView) {
				((ListView) listView).removeFooterView(loadMoreDataItem);
			}
			loadMoreDataItemAppended = false;
			super.onDataLoadComplete();
			// Static flag shared with the image views: 120 on the server with 50 loaded gives
			// false, 50 of 50 gives true.
			if (resp.total > resp.items.size()) {
				XImageView.isAllLoaded = false;
			} else {
				XImageView.isAllLoaded = true;
			}
		}
	}

	/**
	 * add header view include backup and parent folder
	 */
	private void addHeaderView() {
		// Share subfolders get a sharer header row above the up row; any folder below /SPACE/CLOUD
		// gets the up row.
		if (path.startsWith("/SPACE/CLOUD/uHub Share/") && firstLoad) {
			header = LayoutInflater.from(GalleryFilesActivity.this).inflate(R.layout.folder_item, null);
			header.setBackgroundResource(R.color.grey_aaa);
			ImageView image = (ImageView) header.findViewById(R.id.image_folder);
			TextView name = (TextView) header.findViewById(R.id.folder_name);
			image.setImageResource(R.drawable.profile_pic_default);
			//at this time the sharer item is not set
			if (sharerItem == null) {
				name.setText(R.string.homepcactivity_loading_data);
				loadShareUserItem();
			} else {
				refreshHeadView();
			}
			((ListView) listView).addHeaderView(header);
		}
		if (!path.equals("/SPACE/CLOUD") && firstLoad) {
			upView = LayoutInflater.from(GalleryFilesActivity.this).inflate(R.layout.folder_item, null);
			upView.setBackgroundResource(R.drawable.item_backgound);
			ImageView imageFolder = (ImageView) upView.findViewById(R.id.image_folder);
			TextView view = (TextView) upView.findViewById(R.id.folder_name);
			imageFolder.setImageResource(R.drawable.file_icon_up);
			setHead(upView, path);
			upView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tempPath = path;
					// Dropping the last segment gives the parent, e.g. /SPACE/CLOUD/Photos/Trip
					// opens /SPACE/CLOUD/Photos as a new instance pushed onto the group.
					tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));

					Intent intent = new Intent(GalleryFilesActivity.this, GalleryFilesActivity.class);
					intent.putExtra("path", tempPath);
					intent.putExtra("viewType", "folder");
					intent.putExtra("_VIEW_LOCATION", viewLocation);
					if (activityGroup != null) {
						((SubActivityGroup) activityGroup).addActivity(GalleryFilesActivity.class, intent);
					}
				}
			});
			((ListView) listView).addHeaderView(upView);
		}
		// Cleared even when no header was added, so later loads never add headers.
		firstLoad = false;
	}

	/**
	 * refresh head view when share item is reset
	 * only executed in share folder
	 */
	private void refreshHeadView() {
		// Requires header to be inflated and sharerItem set; the email view stays as the layout
		// left it when the email is blank.
		ImageView image = (ImageView) header.findViewById(R.id.image_folder);
		TextView name = (TextView) header.findViewById(R.id.folder_name);
		TextView email = (TextView) header.findViewById(R.id.email);
		name.setText(sharerItem.name);
		if (!StringUtils.isBlank(sharerItem.email)) {
			email.setText(sharerItem.email);
			email.setVisibility(View.VISIBLE);
		}
		if (((Item) sharerItem).thumbnailencodedurl != null) {
			imageManager.loadBitmap(((Item) sharerItem).thumbnailencodedurl, image, size65, size65, defaultImage);
		}
	}

	/**
	 * just use when path startwith /SPACE/CLOUD/uhub Share and sharerItem is null
	 * get the shareowner item 
	 */
	void loadShareUserItem() {
		// Lists the share root with the same action, sorted by name; the first item whose logical
		// path is a prefix of the current path is taken as the sharer.
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays
				.asList(new Object[] { "act", action, "parentpath", "/SPACE/CLOUD/uHub Share", "orderby", "name" }));
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				ItemListResponse itemsListResponse = (ItemListResponse) result;
				if (itemsListResponse.actionresult.isSuccess()) {
					for (Item item : itemsListResponse.items) {
						if (path.startsWith(item.logicalpath)) {
							sharerItem = item;
							replaceEmail(sharerItem);
							//refresh up head
							setHead(upView, path);
							break;
						}
					}
					// The header is refreshed only when a matching sharer was found.
					if (sharerItem != null) {
						refreshHeadView();
					}
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Object doSeverRequest(Object... paramsList) throws BusinessException, SocketException {
				// The parameter list passed to execute arrives here as the first argument.
				return SpaceService.getInstance().fetchList((ArrayList<Object>) paramsList[0]);
			}
		}.execute(params);
	}

	/**
	 * Puts both loading views into tap-to-retry state, routes taps on loadingDataView to this
	 * activity, clears the loading flags and stops load-more.
	 */
	void resetStatus() {
		((TextView) loadingDataView).setText(this.getResources().getString(R.string.txt_tap_retry));
		loadMoreDataTextView.setText(this.getResources().getString(R.string.txt_tap_retry));
		loadingDataView.setOnClickListener(this);
		isLoading = false;
		listLoadingProgress.setVisibility(View.GONE);
		if (statusBar != null)
			loadingProgress.setVisibility(View.GONE);
		isLoadMoreEnable = false;
	}

	/**
	 * load image from the server by the given url of every image
	 * @param imageFileList
	 */
	private void loadImage(List<Item> imageFileList) {
		// Builds a table of thumbnails in a footer with widthPixels / 75 columns, e.g. 720 px wide
		// gives 9. Every call clears the table and lays out the whole list again.
		if (imageFileList.size() == 0) {
			return;
		}
		if (tableYout == null) {

			tableYout = (TableLayout) getLayoutInflater().inflate(R.layout.gallery_table, listView, false);
			((ListView) listView).addFooterView(tableYout);
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				image_count = dm.widthPixels / 75;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				image_count = dm.widthPixels / 75;
			}
		}
		tableYout.removeAllViews();
		int i = loadedCount;
		// The loop starts again from 0, so loadedCount ends as the list size.
		for (i = 0; i < imageFileList.size(); i++) {
			if (imageFileList.get(i).structuraltype.equals(FILE)) {
				Item item = imageFileList.get(i);
				String thumbUrl = item.thumbnailencodedurl;
				// Rows break on the list index i, which also counts folder entries that get no
				// cell.
				if (i % image_count == 0) {
					tableRow = new TableRow(this);
					tableYout.addView(tableRow);
				}
				imageView = new ImageView(this);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				// The default picture is decoded once at one fifth of its size and shared through
				// CacheManager under /photo.
				if (!CacheManager.getCacheMap().containsKey("/photo")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 5;
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.file, options);
					CacheManager.getCacheMap().put("/photo", bitmap);
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageBitmap((Bitmap) CacheManager.getCacheMap().get("/photo"));//default photo
				}
				imageView.setId(id);
				imageView.setPadding(3, 3, 3, 3);
				// Cells are 78 by 78 pixels with 3 pixels of padding.
				imageView.setLayoutParams(new LayoutParams(78, 78));
				imageView.setTag(i);
				tableRow.addView(imageView);
				id++;
				imagePath = imageFileList.get(i).logicalpath;
				imageView.setOnClickListener(image_onclick);

				// A cached bitmap is shown at once; otherwise the URL is recorded and a pool task
				// loads it into this view.
				if (CacheManager.getCacheMap().containsKey(thumbUrl)) {
					imageView.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(thumbUrl));
				} else {
					if (!taskSet.contains(thumbUrl)) {
						taskSet.add(thumbUrl);
					}
					threadPool.execute(new ImageThreadPoolExecutor(thumbUrl, notifyAdapterHandler, taskSet, "gallery",
							imageView, item.id));
				}
			}
		}
		loadedCount = i;
	}

	/***
	 * function used to delete the image after load the image
	 */
	private void deleteImage() {

		// Deletes the file at imagePath and, on success, removes the last created image view from
		// the current row.
		new BlockingServerTask(this) {
			@Override
			protected Object doSeverRequest(Object... paramsList) throws BusinessException {
				SpaceService.getInstance().deleteFile(imagePath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				tableRow.removeView(imageView);
			}
		}.execute();
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.main_list;
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.title_gallery);
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return "View";
	}

	@Override
	protected void onTitleButtonClick() {
	}

	@Override
	protected void onDestroy() {
		// The current path is saved under this view location, and onCreate reads it back when no
		// path is given.
		this.unregisterReceiver(br);
		FolderPreferencesUtil.save(sp, IMAGE_VIEW_SELECTION_SUBFOLDER + viewLocation, path);
		super.onDestroy();
		// Interrupts running thumbnail tasks and drops the queued ones.
		threadPool.shutdownNow();
	}

	/**
	 * Used to open the file
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int positionIndex, long index) {
		// Header rows carry no FileItemHolder tag, so taps on them are ignored here.
		FileItemHolder holder = (FileItemHolder) view.getTag();
		if (holder != null) {
			Item item = holder.item;
			if (item != null) {
				if (item.structuraltype.equals(FOLDER)) {

					if (activityGroup != null && activityGroup instanceof SubActivityGroup) {
						SubActivityGroup subGroup = (SubActivityGroup) activityGroup;
						Intent inFolder = new Intent(GalleryFilesActivity.this, GalleryFilesActivity.class);
						inFolder.putExtra("path", item.logicalpath);
						inFolder.putExtra("viewType", "folder");
						inFolder.putExtra("_VIEW_LOCATION", viewLocation);
						// At the share root the tapped folder is itself the sharer; deeper down
						// the current sharer is passed on with the tapped item.
						if (isFriendList) {
							//if path=/SPACE/CLOUD/uHub Share,the sender is the item itself,if a sub folder,sender is parent
							inFolder.putExtra("sharer_item", item);
						}else{
						// if in folder the share item in the file item is this current share item
							inFolder.putExtra("sharer_item", sharerItem);
							inFolder.putExtra("init_item",item);
						}
						subGroup.addActivity(GalleryFilesActivity.class, inFolder);
					}

				} else {
					// The position comes from the button tag, not positionIndex, because
					// positionIndex also counts header rows.
					selectedItemIndex = (Integer) holder.file_image_button.getTag();
					openItem(selectedItemIndex);
				}
			}
		}
	}

	// view the image in ImageViewActivity
	private void openItem(int position) {
		// The viewer reads its list and start index from static fields, so these are set before it
		// starts: the files of this folder, without its folder rows. It is started from the
		// grandparent activity with request code 11002.
		ImageViewerActivity.itemList = new ArrayList<Item>();
		for (Item item : resp.items) {
			if (item.structuraltype.equals(FILE)) {
				if (item == resp.items.get(position)) {
					ImageViewerActivity.index = ImageViewerActivity.itemList.size();
				}
				ImageViewerActivity.itemList.add(item);
			}
		}
		this.getParent().getParent()
				.startActivityForResult(new Intent(this, ImageViewerActivity.class), 11002);
	}

	//将监听放到按钮上
	private OnClickListener particular = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only views tagged with a position are turned into long clicks.
			Object obj = v.getTag();
			if (obj instanceof Integer) {
				v.performLongClick();
			}
		}
	};

	/**
	 * add the contextmenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Header rows shift list positions: with two headers, position 5 is resp.items index 3,
		// and taps on headers open no menu.
		int offset = ((ListView) listView).getHeaderViewsCount();
		if (info.position < offset) {
			return;
		}
		selectedItemIndex = info.position - offset;
		selectedItem = resp.items.get(selectedItemIndex);
		fileName = selectedItem.name;
		// Rows of the share root list and the share root itself get no menu.
		if (isFriendList || "/SPACE/CLOUD/uHub Share".equalsIgnoreCase(selectedItem.logicalpath)) {
			return;
		}
		alertContextMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Dialog dialog;
		// Cases 1 to 5 and the leave-folder string id choose the action; delete returns at once,
		// the others also call the superclass.
		switch (item.getItemId()) {
		case 1:// item info
			Item file_item = resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			openItemInfo(file_item);
			break;
		case 2:// delete file
			dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.spacefiles_delete)
					.setMessage(
							FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName,
									GalleryFilesActivity.this))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface d, int whichButton) {
							deleteSpace(selectedItem.logicalpath);
						}
					}).setNegativeButton(android.R.string.no, null).create();
			dialog.show();
			return true;
		case 3:// download file
			DownloadUtils.performDownload(this, (ListView) listView, listAdapter, selectedItemIndex);
			break;
		case 4://share
			Item file_item_share = resp.items.get(selectedItemIndex);
			selectedItem = file_item_share;
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			this.getParent().getParent().startActivityForResult(tempIntent, 11001);
			break;
		case 5://group share manage
			Item file_item_group_share = resp.items.get(selectedItemIndex);
			selectedItem = file_item_group_share;
			tempIntent = new Intent(this, FolderShareManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", file_item_group_share);
			tempIntent.putExtras(bundle);
			this.getParent().getParent().startActivityForResult(tempIntent, 11003);
			break;
		case R.string.group_share_rightchoose_action_leavefolder:
			selectedItem = resp.items.get(selectedItemIndex);
			showLeaveFolderDialog();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * show leave folder dialog
	 */
	private void showLeaveFolderDialog() {
		// The dialog is created with the parent activity as its context.
		CustomDialog dialog = new CustomDialog(getParent());
		dialog.setTitle(R.string.confirm);
		dialog.setDialogMessage(R.string.group_share_rightchoose_action_leavefolder_alert_content, 0);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				leaveFolder();
				dialog.cancel();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/**
	 * leave a folder
	 */
	private void leaveFolder() {
		new BlockingServerTask(this) {
			@SuppressWarnings("unchecked")
			@Override
			protected void doSuccess(Object result) {
				ResponseContext<Response> reCtx = (ResponseContext<Response>) result;
				// The item is removed from the list only on result code 0; selectedItem is read
				// when the task runs, so it must not change while the request is pending.
				if (reCtx.resp.actionresult.resultcode == 0) {
					resp.items.remove(selectedItem);
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Object doSeverRequest(Object... paramsList) throws BusinessException, SocketException {
				return SendRequestUtil.sendForLeaveFolder(selectedItem.logicalpath);
			}
		}.execute();
	}

	/**
	 * open item info
	 * 
	 * @param selectedItem2
	 */
	private void openItemInfo(Item selectedItem2) {
		// Photos open FileInfoActivity and folders open FolderInfoActivity; other files open
		// nothing. Both start from the grandparent activity with request code 0.
		if (PHOTO.equalsIgnoreCase(selectedItem2.mediatype)) {
			Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", selectedItem2);
			this.getParent().getParent().startActivityForResult(intent, 0);
		} else if (FOLDER.equalsIgnoreCase(selectedItem2.structuraltype)) {
			Intent intent = new Intent(this, FolderInfoActivity.class);
			intent.putExtra("data", selectedItem2);
			this.getParent().getParent().startActivityForResult(intent, 0);
		}
	}

	/**
	 * function used to delete file/folder from the SPACE
	 * 
	 * @param logicalpath
	 *            is the url of file/folder
	 */
	private void deleteSpace(final String logicalpath) {

		// Runs with the parent activity as its context; on success selectedItem, not the path
		// argument, is removed from the list.
		new BlockingServerTask(this.getParent()) {

			@Override
			protected Object doSeverRequest(Object... paramsList) throws BusinessException {
				SpaceService.getInstance().deleteFile(logicalpath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Grid column count, measured the first time loadImage builds the table.
	 */
	private int image_count;

	@Override
	protected Object[] getRequestParms() {
		// Key and value pairs for the list request; results are grouped by folder under the
		// current path.
		return new Object[] { "act", action, "groupby", "folder", "parentpath", path };
	}

	@Override
	protected void handleMenuView() {
		// Opens the view selection screen for the gallery and closes this one.
		Intent handIntent = new Intent();
		handIntent.setClass(GalleryFilesActivity.this, ViewSelectionActivity.class);
		handIntent.putExtra("selection_type", "gallery");
		startActivity(handIntent);
		finish();
	}

	@Override
	protected void handleMenuRefresh() {

		// Ignored while a load is running. Otherwise the grid, lists and paging counters are
		// cleared and remaingItemCount is set to 1 before loadData fetches the first page.
		if (isLoading) {
			return;
		}
		((ListView) listView).removeFooterView(loadMoreDataItem);
		if (tableYout != null) {
			tableYout.removeAllViews();
		}
		imageFileList.clear();
		resp.items.clear();
		loadingDataView.setVisibility(View.VISIBLE);
		((TextView) loadingDataView).setText(getResources().getText(R.string.homepcactivity_loading_data));
		start = 0;
		loadedCount = 0;
		remaingItemCount = 1;
		loadMoreDataItemAppended = false;

		listAdapter.notifyDataSetChanged();
		loadData();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// E.g. first visible 10 plus 8 visible equals total 18, so the last row is on screen.
		this.firstVisibleItem = firstVisibleItem;
		if (view == listView) {
			if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount
					&& isLoadMoreEnable == true) {
				isScrollToEnd = true;
			} else {
				isScrollToEnd = false;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:

			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// The next page is fetched only after the list comes to rest at the end.
			if (isScrollToEnd) {
				loadData();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending thumbnail loads stop while hidden; onResume builds a new pool.
		threadPool.shutdownNow();
		isBroughtToBackend = true;
	}

	@Override
	protected void onResume() {

		// Set before super.onResume; the pool is rebuilt only once the old one has fully
		// terminated.
		loadedCount = 0;
		isBroughtToBackend = false;
		super.onResume();
		if (threadPool.isTerminated()) {
			threadPool = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
					new DiscardOldestPolicy());
		}

	}

	/**
	 * remembers the scroll position when more data is loaded after scrolling to the end
	 */
	@Override
	protected void loadData() {
		// Only loads started from the end of the list record the position that onDataLoadComplete
		// compares.
		if (isScrollToEnd) {
			judgeEndItem = firstVisibleItem;
		}
		super.loadData();
	}

	public String getLocationPath(String userName, String path) {
		// Plain concatenation of the session user name, userName and path, with no separators
		// added.
		return SpaceService.getInstance().username + userName + path;
	}

	public boolean getOptionMenuRight(String path, String accessLevel) {
		boolean flag;
		// Only R, in any case, is read-only; null and every other level allow the menu entry.
		if ("R".equalsIgnoreCase(accessLevel)) {
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	protected void clickContextMenuItem(View view, String fName) {

		int viewIndex = getMenuCaseIndex(view);
		Dialog dialog;
		switch (viewIndex) {
		case 1:// item info
			Item file_item = resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			openItemInfo(file_item);
			break;
		case 2:// delete file
			dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.spacefiles_delete)
					.setMessage(
							FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fName,
									GalleryFilesActivity.this))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface d, int whichButton) {
							deleteSpace(selectedItem.logicalpath);
						}
					}).setNegativeButton(android.R.string.no, null).create();
			dialog.show();
			break;
		case 3:// download file
			DownloadUtils.performDownload(this, (ListView) listView, listAdapter, selectedItemIndex);
			break;
		case 4:// share
			Item file_item_share = resp.items.get(selectedItemIndex);
			selectedItem = file_item_share;
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			this.getParent().getParent().startActivityForResult(tempIntent, 11001);
			break;
		case 5:// group share manage
			Item file_item_group_share = resp.items.get(selectedItemIndex);
			selectedItem = file_item_group_share;
			tempIntent = new Intent(this, FolderShareManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", file_item_group_share);
			tempIntent.putExtras(bundle);
			this.getParent().getParent().startActivityForResult(tempIntent, 11003);
			break;
		case 6:// leave folder
			selectedItem = resp.items.get(selectedItemIndex);
			showLeaveFolderDialog();
			break;
		case 7:// open file
			openItem(selectedItemIndex);
			break;
		default:
			break;
		}
	}

	@Override
	protected Context getCurrentListContext() {
		return this;
	}

	@Override
	protected List<Map<String, Object>> initAdapterListValue(List<String> title, List<Integer> icon) {
		// Folders with RW or RWD outside share subfolders get share, group share and delete. Under
		// the share root, the current path decides: /SPACE/CLOUD/uHub Share/bob splits into 5
		// parts, giving leave folder; deeper paths give delete unless read-only.
		if (selectedItem.structuraltype.equals(FOLDER)) {
			if (("RW".equals(selectedItem.accesslevel) || "RWD".equals(selectedItem.accesslevel))
					&& !path.startsWith("/SPACE/CLOUD/uHub Share/")) {
				addShareMenu();
				addGroupShareMenu();
				addDeleteMenu();
			}
			if (selectedItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")
					&& selectedItem.mediatype.equals("FOLDER")) {
				String[] paths = path.split("/");
				if (paths.length < 6) {
					addLeavefolderMenu();
				} else if (getOptionMenuRight(selectedItem.logicalpath, selectedItem.accesslevel)) {
					addDeleteMenu();
				}
			}
			addInfoMenu();
		} else {
			// Files always get open, download and info; share is added outside the share tree, and
			// delete unless the access level is R.
			addOpenMenu();
			if (!selectedItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")) {
				addShareMenu();
			}
			addDownloadMenu();
			if (!selectedItem.accesslevel.equals("R")) {
				addDeleteMenu();
			}
			addInfoMenu();
		}

		// The entries added above are collected by the superclass into the menu rows.
		return super.initAdapterListValue(title, icon);
	}

	/*
	 * gallery image click event listener
	 */
	private OnClickListener image_onclick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the loadImage loop index, which indexes imageFileList, so the viewer gets
			// that list and start index through its static fields.
			selectedItemIndex = (Integer) v.getTag();
			ImageViewerActivity.index = selectedItemIndex;
			ImageViewerActivity.itemList = imageFileList;
			GalleryFilesActivity.this.getParent().getParent()
					.startActivityForResult(new Intent(GalleryFilesActivity.this, ImageViewerActivity.class), 11002);
		}
	};

}

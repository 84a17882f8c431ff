/*
 * Shows a paged grid of photo thumbnails from the space service, built on BaseListActivity, which
 * this class feeds with request parameters, grid cells and a load-complete hook. onCreate picks
 * the request action and parent path from the launching intent before the base class starts. More
 * pages load through loadData, either when scrolling stops at the end of the grid or when the
 * registered broadcast arrives. A long press selects an item and builds a menu whose entries open,
 * share, download, delete or show info for that one selected item.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class GalleryAllPhotos extends BaseListActivity implements
		AbsListView.OnScrollListener {
	/**
	 * Request code for the image viewer; onActivityResult refreshes the grid when a result with
	 * this code comes back.
	 */
	public static final int GALLERY_ALL_REQUEST_CODE = 10002;
	private static final String IMAGE_CACHE_DIR = "images";
    private static final String CENTS = "100%";
	/**
	 * Registered in onCreate and unregistered first thing in onDestroy.
	 */
	private BroadcastReceiver br;
	private Set<String> taskSet;
	/**
	 * Shut down in onPause and rebuilt in onResume once it has terminated.
	 */
	private ThreadPoolExecutor thread;

	private String viewLocation;
	private BitmapManager imageManager;
	/**
	 * Makes initFriendView run only after the first completed load.
	 */
	private boolean isFirst;
	private Item shareItem;
	private Handler notifyAdapterHandler;
	private String path;
	private int size78;
	private int size65;
	private int size20;

	// Image Loader
	protected ImageLoader imageLoader;
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// count is the page size, and initFriendView also sends it as the count parameter.
		isLoadPhoto = true;
		count = 50;

		this.imageLoader = ImageLoader.getInstance();

		viewLocation = getIntent().getStringExtra("_VIEW_LOCATION");
		// Only viewLocation[1] keeps the field default "imagelist"; every other location asks for
		// shared images.
		if (!viewLocation.equals(GalleryTabActivity.viewLocation[1])) {
			action = "shareimagelist";
		}
		path = getIntent().getStringExtra("path");
		imageManager = BitmapManager.INSTANCE;

		shareItem = (Item) getIntent().getSerializableExtra("sharer_item");
		// A blank or missing path falls back to the cloud root.
		if (StringUtils.isBlank(path) || path == null) {
			path = "/SPACE/CLOUD";
		}

		// The placeholder is used while loading, for an empty URI and on failure; RGB_565 stores 2
		// bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.my_photos_bg)
				.showImageForEmptyUri(R.drawable.my_photos_bg)
				.showImageOnFail(R.drawable.my_photos_bg).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		size78 = ConverterUtil.getDensitySize(GalleryAllPhotos.this, 78);
		size65 = ConverterUtil.getDensitySize(GalleryAllPhotos.this, 65);
		size20 = ConverterUtil.getDensitySize(GalleryAllPhotos.this, 20);
		isFirst = true;
		drawable = getResources().getDrawable(R.drawable.my_photos_bg);
		// The fields above are set before super.onCreate, so any hook that the base class calls
		// during its own onCreate already sees them.
		super.onCreate(savedInstanceState);
		// Core 2, maximum 5 threads and a 20-slot queue; once all are full, the oldest queued task
		// is dropped to make room for a new one.
		thread = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue(20),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		notifyAdapterHandler = new GallerydapterHandler();
		taskSet = Collections.synchronizedSet(new HashSet<String>(100));
		br = new GalleryLoadMoreBroadcastReciever(GalleryAllPhotos.this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.gallery.all");
		registerReceiver(br, filter);
		// Sets XImageView's static action to the same string the receiver above filters on.
		XImageView.intentAction = "com.obmemex.android.uhub.gallery.all";

	}

	/**
	 * Fits as many columns as whole thumbnail cells fit the screen width. Example: width 720,
	 * thumbnail 100 and spacing 8 give 720 / 108 = 6 columns (integer division), so size = 720 / 6
	 * - 16 = 104. When not even one cell fits, size and the column count are left unchanged.
	 */
	private void countSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ww = metrics.widthPixels;
		wh = metrics.heightPixels;

		int image_thumbnail_size = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		int image_thumbnail_spacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		int numColumns = (int) Math.floor(ww
				/ (image_thumbnail_size + image_thumbnail_spacing));
		if (numColumns > 0) {
			size = (ww / numColumns) - (image_thumbnail_spacing * 2);

			((GridView) listView).setNumColumns(numColumns);
		}
	}

	/**
	 * Width changes on rotation, so the columns and the cell size are recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		countSize();
	}

	/**
	 * Reuses convertView when given. The placeholder is set before the async load so a recycled
	 * cell never keeps showing the previous item's image.
	 */
	@Override
	protected View bindListItemView(final int position, View convertView,
			ViewGroup parent) {
		Item item = (Item) listAdapter.getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.gallery_item, null);
		}

		ImageView image = (ImageView) convertView.findViewById(R.id.imageItem);
		ImageView ico = (ImageView) convertView.findViewById(R.id.receiveIco);

		image.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, size));
		image.setImageDrawable(drawable);
		
		// The thumbnail URL gets the cell size, square cropping, the channel and the session id
		// appended, e.g. "...&s=104&square=true&channel=...&sid=...".
		if (item.thumbnailencodedurl != null) {
			String path = new StringBuilder(item.thumbnailencodedurl)
					.append("&s=")
					.append(size).append("&square=true")
					.append("&channel=").append(SpaceService.channel)
					.append("&sid=").append(SpaceService.getInstance().sid)
					.toString();

			imageLoader.displayImage(path, image, options);
		}


		// The receive icon appears only in viewLocation[0], and only for items owned by another
		// user.
		if (viewLocation.equals(GalleryTabActivity.viewLocation[0])
				&& !SpaceService.getInstance().user.id.equals(item.userid)) {
			ico.setVisibility(View.VISIBLE);
		} else {
			ico.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	protected void preLoad(ArrayList<Object> arrayList)
			throws BusinessException {
		super.preLoad(arrayList);

	}

	@SuppressLint("NewApi")
	@Override
	protected void onDataLoadComplete() {
		// The cell size is computed lazily on the first completed load, while size is still 0.
		if (size <= 0) {
			countSize();
		}


		super.onDataLoadComplete();

		if (viewLocation.equals(GalleryTabActivity.viewLocation[2]) && isFirst) {
			initFriendView();
			isFirst = false;
		}

		// judgeEndItem starts at -1, so this only matches after a scroll-triggered load with the
		// grid not moved since. It then scrolls two rows' height over 1000 ms to reveal the new
		// items.
		if (judgeEndItem == firstVisibleItem) {
			listView.smoothScrollBy(size * 2, 1000);
		}

		isScrollToEnd = false;

		// Marks everything as loaded once the items held reach the server's reported total.
		if (resp.total > resp.items.size()) {
			XImageView.isAllLoaded = false;
		} else {
			XImageView.isAllLoaded = true;
		}
	}

	/**
	 * Shows the sharer header. When no sharer item came with the intent, it looks one up in the
	 * share folder on a background task, then fills the name, email and a size65 square avatar on
	 * success.
	 */
	public void initFriendView() {
		LinearLayout folderLayout = (LinearLayout) findViewById(R.id.folder);
		folderLayout.setVisibility(View.VISIBLE);
		final ImageView image = (ImageView) findViewById(R.id.image_folder);
		final TextView name = (TextView) findViewById(R.id.folder_name);
		final TextView email = (TextView) findViewById(R.id.email);

		new AsyncServerTask(GalleryAllPhotos.this) {

			@Override
			protected void doSuccess(Object result) {
				if (shareItem != null) {

					name.setText(shareItem.name);
					email.setText(shareItem.email);
					if (shareItem.thumbnailencodedurl != null
							&& !"".equals(shareItem.thumbnailencodedurl)) {
						imageManager.loadBitmap(shareItem.thumbnailencodedurl,
								image, size65, size65, BitmapFactory
										.decodeResource(getResources(),
												R.drawable.profile_pic_default));
					}
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				if (shareItem == null) {
					Object[] requestParms = getRequestParms();
					ItemListResponse response = null;
					if (requestParms != null) {

						// The last request parameter is the path value, so this points the query
						// at the share folder instead.
						requestParms[requestParms.length - 1] = "/SPACE/CLOUD/uHub Share";

						ArrayList array = new ArrayList(20);

						array.addAll(Arrays.asList(requestParms));

						array.add("start");
						array.add(start);
						array.add("count");
						array.add(count);

						response = SpaceService.getInstance().fetchList(array);
					}
					if (response != null) {
						List<Item> items = response.items;
						for (int i = 0; i < items.size(); i++) {
							// The first share entry whose logical path is a prefix of this
							// screen's path is taken as the sharer.
							if (path.startsWith(items.get(i).logicalpath)) {
								shareItem = items.get(i);
								return null;
							}
						}
					}
				}
				return null;
			}

		}.execute();

	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.space_gallery_allphotos;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return "View";
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.gallery_photos);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {

	}

	/**
	 * Set by onScroll while the last row is visible and more can load; read when scrolling stops.
	 */
	private boolean isScrollToEnd = false;
	private int firstVisibleItem = 0;
	/**
	 * Holds firstVisibleItem at the moment of a scroll-triggered load, so onDataLoadComplete can
	 * tell whether the grid has moved since.
	 */
	private int judgeEndItem = -1;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		// Example: first 40, visible 10, total 50 means the end is reached.
		if ((totalItemCount != 0) && (firstVisibleItem + visibleItemCount == totalItemCount)
				&& isLoadMoreEnable) {
			isScrollToEnd = true;
		} else {
			isScrollToEnd = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Loads only once scrolling comes to rest at the end, never during a fling.
			if (isScrollToEnd) {
				loadData();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}

	@Override
	protected void loadData() {
		// Only scroll-triggered loads record the position; a broadcast-triggered load away from
		// the end leaves judgeEndItem as it was.
		if (isScrollToEnd) {
			judgeEndItem = firstVisibleItem;
		}
		super.loadData();
	}

	private String imagePath = null;

	private int wh;

	private int ww;

	private int size;

	private Drawable drawable;

	private String action = "imagelist";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openItem(position);
	}

	/**
	 * Opens the item at the given position in the image viewer.
	 * 
	 * @param position
	 */
	private void openItem(int position) {
		// The viewer receives the position and the loaded items through its static fields, not
		// through intent extras.
		ImageViewerActivity.index = position;
		ImageViewerActivity.itemList = resp.items;
		Intent i = new Intent(GalleryAllPhotos.this, ImageViewerActivity.class);
		// Launched through the grandparent activity, using GALLERY_ALL_REQUEST_CODE.
		getParent().getParent().startActivityForResult(i,
				GALLERY_ALL_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestcode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestcode, resultCode, intent);
		if (requestcode == GALLERY_ALL_REQUEST_CODE) {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = acm.position;
		// Records the pressed item for the menu handlers. Positions outside the loaded items open
		// no menu.
		selectedItemIndex = position;

		if (selectedItemIndex < resp.items.size()) {
			Item item = resp.items.get(position);
			selectedItem = item;
			imagePath = item.logicalpath;
			fileName = item.name;

			alertContextMenu();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Ids: 1 info, 2 delete after confirmation, 3 download, 4 share, 7 open.
		switch (item.getItemId()) {
		case 1:
			Intent infoIntent = new Intent(this, FileInfoActivity.class);
			infoIntent.putExtra("data", selectedItem);

			this.startActivity(infoIntent);
			break;
		case 2:
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.gallery_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fileName, GalleryAllPhotos.this))
					.setPositiveButton(R.string.gallery_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteImage();
								}
							})
					.setNegativeButton(R.string.gallery_no, null).create();
			dialog.show();
			break;
		case 3:
			performDownload(selectedItem);
			break;
		case 4:
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			this.startActivity(tempIntent);
			break;
		case 7:
			openItem(selectedItemIndex);
			break;
		}

		return isLoadMoreEnable;
	}

	/**
	 * Deletes the selected image on the server.
	 */
	private void deleteImage() {
		new BlockingServerTask(getParent()) {
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().deleteFile(imagePath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				Toast.makeText(GalleryAllPhotos.this,
						getResources().getString(R.string.msg_delete_success),
						Toast.LENGTH_SHORT).show();
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();

	}

	/**
	 * Requires an SD card, free space strictly larger than the file (1000 free for a 1000-byte
	 * file is refused), and a progress state of 0; any other state shows the not-yet-complete
	 * toast.
	 */
	private void performDownload(Item item) {
		if (FileUtils.getInstance().checkSDCardExist()) {

			if ((FileUtils.getInstance().sdcardAvail() - item.filesize) > 0) {

				int state = ProgressUtils.getInstance()
						.getProgressState();
				LogCat.d("performDownload State=" + state);

				if (state == 0) {
					LogCat.d("Start State="
							+ ProgressUtils.getInstance().getProgressState());

					Intent intent = new Intent(this,
							SelectDowloadDestinationActivity.class);
					intent.putExtra("data", item);
					startActivity(intent);
				} else {
					ToastUtil.textToastShowLong(this,
							R.string.txt_download_not_yet_complete);
				}
			} else {
				Toast.makeText(this, R.string.sdcard_not_enough,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.sdcard_exist, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected Object[] getRequestParms() {
		// Flat key/value pairs. The path must stay last because initFriendView overwrites the last
		// element.
		return new Object[] { "act", action, "groupby", "allphotos", "orderby",
				"createDate", "orderdir", "D", "parentpath", path };
	}

	/**
	 * handle the Menu View
	 * 
	 */
	@Override
	protected void handleMenuView() {
		// Replaces this screen with the view selection screen for the gallery.
		Intent handIntent = new Intent();
		handIntent.setClass(this, ViewSelectionActivity.class);
		handIntent.putExtra("selection_type", "gallery");
		startActivity(handIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(br);
		super.onDestroy();
		if (DeviceChecker.isQ10()) {
			imageLoader.clearMemoryCache();
		}
		// shutdownNow interrupts running tasks and drops queued ones.
		thread.shutdownNow();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Background work stops while paused; onResume rebuilds the pool.
		thread.shutdownNow();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a pause the pool is terminated, so a fresh one is made and the grid redrawn.
		if (thread.isTerminated()) {
			thread = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS,
					new ArrayBlockingQueue(20),
					new ThreadPoolExecutor.DiscardOldestPolicy());
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Redraws the grid, then drops any still-queued messages with the same what, so a burst of
	 * them causes one redraw.
	 */
	private class GallerydapterHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			listAdapter.notifyDataSetChanged();
			removeMessages(msg.what);
		}

	}

	@Override
	protected void clickContextMenuItem(View view, String fName) {

		// Same actions as onContextItemSelected, except that the delete confirmation names fName
		// as passed in.
		int viewIndex = getMenuCaseIndex(view);
		switch (viewIndex) {
		case 1:
			Intent infoIntent = new Intent(this, FileInfoActivity.class);
			infoIntent.putExtra("data", selectedItem);

			this.startActivity(infoIntent);
			break;
		case 2:
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.gallery_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fName, GalleryAllPhotos.this))
					.setPositiveButton(R.string.gallery_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteImage();
								}
							})
					.setNegativeButton(R.string.gallery_no, null).create();
			dialog.show();
			break;
		case 3:
			performDownload(selectedItem);
			break;
		case 4:
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			this.startActivity(tempIntent);
			break;
		case 7:
			openItem(selectedItemIndex);
			break;
		}
	}

	@Override
	protected Context getCurrentListContext() {
		return this;
	}

	@Override
	protected List<Map<String, Object>> initAdapterListValue(
			List<String> title, List<Integer> icon) {

		// Open, download and info are always added. Share appears only outside viewLocation[2] for
		// the owner's own items, and delete only with access level RW or RWD.
		addOpenMenu();
		if (!viewLocation.equals(GalleryTabActivity.viewLocation[2])) {
			if (SpaceService.getInstance().user.id.equals(selectedItem.userid))
				addShareMenu();
		}

		addDownloadMenu();
		if ("RW".equals(selectedItem.accesslevel)
				|| "RWD".equals(selectedItem.accesslevel)) {
			addDeleteMenu();
		}
		addInfoMenu();
		return super.initAdapterListValue(title, icon);
	}
}

/*
 * Lists what others have shared under the fixed root "/SPACE/CLOUD/uHub Share". At that root each
 * row is a sharer; below it the rows are one sharer's folders and files, with a header row that
 * leads back up. onCreate sets up the path, bitmap loaders, download thread pool and broadcast
 * receiver. The base list activity then requests pages using getRequestParms, builds rows through
 * bindListItemView and calls onDataLoadComplete after each load. Tapping a folder pushes a new
 * screen into the SubActivityGroup with the folder's logicalpath, and tapping a file opens
 * ImageViewerActivity through its static index and itemList fields. The download pool is shut down
 * in onPause and rebuilt in onResume, and the current path is saved in onDestroy.
 */
package com.obmemex.android.uhub;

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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obmemex.android.uhub.model.FileItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Shows the sharers and the folders and files they shared.
 */
@SuppressWarnings("deprecation")
public class GallerySharedActivity extends BaseListActivity {

	/**
	 * Running view id handed to each thumbnail ImageView built in loadImage; it only grows and is
	 * never reset here.
	 */
	private int id = 0;
	/**
	 * List handed to ImageViewerActivity when a footer thumbnail is tapped; handleMenuRefresh
	 * empties it.
	 */
	private List<Item> imageFileList = new ArrayList<Item>();
	/**
	 * Compared against the trimmed, upper-cased mediatype or structuraltype of an Item.
	 */
	private static final String PHOTO = "PHOTO";
	private static final String FOLDER = "FOLDER";
	private static final String FILE = "FILE";

	public int imagesize = 1;
	/**
	 * Set to the logicalpath of the last item placed by loadImage; deleteImage deletes this path.
	 */
	private String imagePath = null;
	/**
	 * Set by onScroll and read by onScrollStateChanged and loadData, so loading more only starts
	 * once the list rests at its end.
	 */
	private boolean isScrollToEnd = false;

	/**
	 * True between onPause and onResume.
	 */
	private boolean isBroughtToBackend = false;
	/**
	 * Latest first visible position from onScroll; loadData copies it into judgeEndItem so
	 * onDataLoadComplete can tell whether the user has scrolled since.
	 */
	private int firstVisibleItem = 0;

	// Threads Pool
	private ThreadPoolExecutor threadPool;

	/**
	 * Number of items walked by the last loadImage pass; reset to 0 by a refresh and by onResume.
	 */
	private int loadedCount;
	/**
	 * Records the Map key of multiple threads, ensure that only one thread for
	 * each picture Download
	 */
	private Set<String> taskSet;
	/**
	 * Handler given to every thumbnail download task.
	 */
	private Handler notifyAdapterHandler;

	/**
	 * Footer grid of thumbnails, built on the first loadImage call that has items and reused
	 * afterwards.
	 */
	private TableLayout tableYout;

	/**
	 * Last row and last image view made by loadImage; deleteImage removes that image view from
	 * that row.
	 */
	private TableRow tableRow;
	private ImageView imageView;

	/**
	 * Thumbnails per footer row, worked out from the screen width in loadImage.
	 */
	private int image_count;

	/**
	 * Parent path sent to the server as "parentpath"; it also decides whether this screen is the
	 * sharers list.
	 */
	private String path;
	private String basePath;

	/** The broadcast. */
	private BroadcastReceiver br;
	/**
	 * Header row showing the current sharer; tapping it moves one level up.
	 */
	private View upView;
	/**
	 * Sharer whose content is shown, taken from the intent; in the sharers list a tapped sharer
	 * replaces it before it is passed down.
	 */
	private Item sharerItem;
	/**
	 * Only the value "date" changes behavior: folder taps then target CalendarActivity and update
	 * the tab title.
	 */
	private String currentView;// view type, by the tab host.
	/**
	 * Set from outside through setRefreshTabTitleListener and used only when a folder is opened in
	 * the date view.
	 */
	private GalleryTabActivity.RefreshTabTitleListener refreshTabTitleListener;

	/**
	 * Prefix of the preference key; viewLocation is appended so each location keeps its own last
	 * path.
	 */
	private static final String IMAGE_VIEW_SELECTION_SUBFOLDER = "IMAGE_VIEW_SELECTION_PATH";
	private SharedPreferences sp;

	/**
	 * Keeps the sharer header from being built more than once per activity.
	 */
	private boolean firstLoad;
	private String viewLocation;
	private String viewType;
	/**
	 * Sent as the "act" request parameter.
	 */
	private String action = "shareimagelist";
	/**
	 * True only when path equals basePath, i.e. the rows are sharers rather than a sharer's
	 * folders.
	 */
	private boolean isSharersList = false;

	/**
	 * Pixel size that ConverterUtil.getDensitySize returns for 65; it is the width and height of
	 * every row thumbnail and profile picture.
	 */
	int size65;

	/* (non-Javadoc)
	 * @see com.obmemex.android.uhub.BaseListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fields the row binding and loading depend on are set here, before super.onCreate runs.
		firstLoad = true;
		size65 = ConverterUtil.getDensitySize(this, 65);

		// Missing extras come back as null; the path falls back to the root below.
		path = getIntent().getStringExtra("path");
		currentView = getIntent().getStringExtra("com.obmemex.android.photolist.current_view_type");
		basePath = "/SPACE/CLOUD/uHub Share";
		viewLocation = getIntent().getStringExtra("_VIEW_LOCATION");
		sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);
		/**
		 * path base path by selection view
		 */
		if (StringUtils.isBlank(path) || path == null) {

			// isBlank is also true for null, empty and whitespace-only strings, so each of these
			// opens the sharers root.
			path = basePath;
		}

		// Neither orientation branch changes any state; they only write logs.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			Log.d("GalleryFilesActivity", "1111111");

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int height = dm.heightPixels;
			int width = dm.widthPixels;

			Log.d("GalleryFilesActivity", "height=" + height + ",width=" + width);

		}

		// init the bitmap manager
		imageManager = BitmapManager.INSTANCE;
		// BitmapManager is a shared single instance, so this placeholder applies to every screen
		// that uses it.
		imageManager.setPlaceholder(BitmapFactory.decodeResource(
				getResources(), R.drawable.all_file_picture));

		// default bitmap
		profile = BitmapFactory.decodeResource(getResources(),
				R.drawable.profile_pic_default);

		super.onCreate(savedInstanceState);
		folderBar.setVisibility(View.GONE);

		// create thread pool
		threadPool = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(20),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		// add handler
		notifyAdapterHandler = new GallerydapterHandler();

		// init the task set for downlaoding
		taskSet = Collections.synchronizedSet(new HashSet<String>(50));

		// register a broadcast reciever for load image
		br = new GalleryLoadMoreBroadcastReciever(this);
		// The receiver listens for the gallery folder action and is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.gallery.folder");
		this.registerReceiver(br, filter);

		// intentAction is a static field, so the last GallerySharedActivity created sets it for
		// every XImageView.
		XImageView.intentAction = "com.obmemex.android.uhub.gallery.folder";

		// Worked out after the blank-path fallback, so a missing path also counts as the sharers
		// list.
		isSharersList = path.equals(basePath);
		// At the root this extra can be null; the header, which reads it, is only built when
		// isSharersList is false.
		sharerItem = (Item) getIntent().getSerializableExtra("sharer_item");

	}

	/**
	 * Drops any further queued messages with the same what when one arrives, so a burst of
	 * download notices is handled once.
	 */
	private class GallerydapterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			removeMessages(msg.what);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#bindListItemView(int, android.view
	 * .View, android.view.ViewGroup)
	 */
	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {

		// trim() is called on structuraltype without a null check, so every Item must carry a
		// structural type.
		Item item = (Item) listAdapter.getItem(position);
		String structuraltype = item.structuraltype.trim().toUpperCase();
		FileItemHolder holder;

		// View-holder pattern: a new row is inflated once and its child views are cached in the
		// tag; a recycled row only gets its item updated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_enter, null);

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

		// Folder rows and file rows use different button, info-area and share-icon ids. They are
		// looked up again on every bind because a recycled row may have shown the other kind.
		if (FOLDER.equalsIgnoreCase(structuraltype)) {
			holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button2);
			holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area2);
			holder.file_share_image = (ImageView) convertView.findViewById(R.id.folder_item_share_status_ico);

			// a sharer is shown with the sharer's profile picture
			if (isSharersList) {
				// The default picture is set before the async load so a recycled row never keeps
				// the previous sharer's photo, and rows without a URL keep the default.
				holder.image_folder = (ImageView) convertView.findViewById(R.id.image_folder);
				holder.image_folder.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic_default));
				if (item.thumbnailencodedurl != null) {
					imageManager.loadBitmap(item.thumbnailencodedurl,
							holder.image_folder, size65, size65, profile);
				}
			}
		} else {
			holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
			holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area);
			holder.file_share_image = (ImageView) convertView.findViewById(R.id.file_item_share_status_ico);
		}
		// Shown again on every bind because the sharers-list branch below hides it.
		holder.info_area.setVisibility(View.VISIBLE);

		// A structuraltype that is neither FOLDER nor FILE changes neither layout, so the row
		// keeps whatever visibility its last use left.
		if (structuraltype.equals(FOLDER)) {
			holder.folder_item.setVisibility(View.VISIBLE);
			holder.all_file_item.setVisibility(View.GONE);
			holder.folder_name.setText(item.name);
		}

		if (structuraltype.equals(FILE)) {
			holder.folder_item.setVisibility(View.GONE);
			holder.all_file_item.setVisibility(View.VISIBLE);
			holder.file_all_name.setText(item.name);
			TextView dimensional_size = holder.dimensional_size;
			FileUtils.getInstance();
			dimensional_size.setText(FileUtils.showExactFileSize(item.filesize));

			// Photos load a 65-pixel square thumbnail. Options and session are appended with '&',
			// so a URL ending in "?id=7" becomes
			// "?id=7&s=65&square=true&sid=<sid>&channel=<channel>". Other files get the generic
			// file icon.
			if (item.mediatype.trim().toUpperCase().equals(PHOTO)) {
				String url = item.thumbnailencodedurl + "&s=65&square=true"
						+ "&sid=" + SpaceService.getInstance().sid
						+ "&channel=" + SpaceService.channel;
				imageManager.loadBitmap(url, holder.all_file_image, size65,
						size65);
			} else {
				holder.all_file_image.setImageResource(R.drawable.all_file_files);
			}
		}

		// The adapter position is stored as the tag so the shared particular listener can find the
		// item. Listeners are set on every bind because rows are recycled.
		holder.file_image_button.setTag(Integer.valueOf(position));
		holder.file_image_button.setOnTouchListener(null);
		holder.file_image_button.setOnClickListener(particular);
		if (holder.info_area != null) {
			holder.info_area.setTag(Integer.valueOf(position));
			holder.info_area.setOnTouchListener(null);
			holder.info_area.setOnClickListener(particular);
		}

		// Sharer rows have no info button; the email line appears only when the sharer has a
		// non-empty email.
		if (isSharersList) {
			holder.info_area.setVisibility(View.GONE);
			holder.email = (TextView) convertView.findViewById(R.id.email);
			if (item.email != null && !"".equals(item.email)) {
				holder.email.setText(item.email);
				holder.email.setVisibility(View.VISIBLE);
			} else {
				holder.email.setVisibility(View.GONE);
			}
		}

		// The share icon follows the item's sharestate on every bind, so a recycled row never
		// keeps a stale icon.
		if (item.sharestate) {
			holder.file_share_image.setVisibility(View.VISIBLE);
		} else {
			holder.file_share_image.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Opens the info pane of the item whose position is in the view's tag.
	 */
	private View.OnClickListener particular = new View.OnClickListener() {

		public void onClick(View v) {

			// Any tag other than an Integer is ignored.
			Object obj = v.getTag();
			/* the tag holds the item position. */
			if (obj instanceof Integer) {

				final int idx = ((Integer) obj).intValue();

				openDetailActivity(idx);

			}
		}
	};

	/**
	 * open Detail Activity
	 * 
	 * @param idx
	 */
	private void openDetailActivity(int idx) {
		// The selection goes into the base-class fields that later context actions and deleteSpace
		// read.
		selectedItemIndex = idx;

		Item item = (Item) resp.items.get(selectedItemIndex);
		selectedItem = item;
		openItemInfo((Item) item);
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#onActivityResult(int, int,
	 * android.content.Intent) */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#onDataLoadComplete() */
	@Override
	protected void onDataLoadComplete() {
		// The header needs sharerItem, so it is added only below the root, and only on the first
		// completed load.
		if (!isSharersList && firstLoad) {
			firstLoad = false;
			setListViewHeader();
		}
		// judgeEndItem starts at -1 and is set only by loadData when the list was scrolled to the
		// end. If the first visible row has not moved since then, the list scrolls 70 pixels over
		// 1000 ms so the new rows come into view.
		if (judgeEndItem == firstVisibleItem) {
			listView.smoothScrollBy(70, 1000);
		}
		ArrayList<Item> items = (ArrayList<Item>) resp.items;

		// The load-more footer is removed before the base class handles the loaded data, and the
		// flag is cleared so it can be added again.
		if (loadMoreDataItemAppended && listView instanceof ListView) {
			((ListView) listView).removeFooterView(loadMoreDataItem);

		}

		loadMoreDataItemAppended = false;
		super.onDataLoadComplete();

		// Tells XImageView whether more pages remain: a total of 120 with 50 loaded items gives
		// false, and 50 of 50 gives true.
		if (resp.total > resp.items.size()) {
			XImageView.isAllLoaded = false;
		} else {
			XImageView.isAllLoaded = true;
		}
	}

	/**
	 * Turns the loading views into tap-to-retry with this activity as the click handler. Clearing
	 * isLoadMoreEnable stops onScroll from marking the end, so scrolling cannot start another
	 * load.
	 */
	void resetStatus() {
		((TextView) loadingDataView).setText(getResources().getString(
				R.string.txt_tap_retry));
		loadMoreDataTextView.setText(getResources().getString(
				R.string.txt_tap_retry));
		loadingDataView.setOnClickListener(this);
		isLoading = false;
		loadingProgress.setVisibility(View.GONE);
		if (statusBar != null) {
			gridAnimation.stop();
		}
		isLoadMoreEnable = false;
	}

	// load image
	private void loadImage(List<Item> imageFileList) {

		// An empty list leaves any existing grid untouched.
		if (imageFileList.size() == 0) {
			return;
		}

		// The grid is created once and added as a list footer. Both orientations use 75 pixels per
		// cell, so a 720-pixel-wide screen gives 9 per row.
		if (tableYout == null) {

			tableYout = (TableLayout) getLayoutInflater().inflate(
					R.layout.gallery_table, listView, false);
			((ListView) listView).addFooterView(tableYout);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				image_count = dm.widthPixels / 75;

			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				image_count = dm.widthPixels / 75;
			}
		}

		// The grid is rebuilt from scratch on each call.
		tableYout.removeAllViews();
		int loadedCount = this.loadedCount;

		int i = 0;
		for (i = 0; i < imageFileList.size(); i++) {

			if (imageFileList.get(i).structuraltype.equals(FILE)) {
				Item item = imageFileList.get(i);
				String thumbnailUrl = item.thumbnailencodedurl;

				// i counts every item, not only files, so a new row starts at each multiple of
				// image_count in the full list. With 9 per row, rows start at i = 0, 9 and 18, and
				// non-file items leave gaps.
				if (i % image_count == 0) {

					tableRow = new TableRow(this);
					tableYout.addView(tableRow);

				}

				imageView = new ImageView(this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// The placeholder is decoded once with inSampleSize 5 and kept in the shared cache
				// under "/photo"; it shows until the real thumbnail arrives.
				if (CacheManager.getCacheMap().containsKey("/photo")) {

					imageView.setImageBitmap((Bitmap) CacheManager.getCacheMap()
							.get("/photo"));

				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 5;
					Bitmap bm = BitmapFactory
							.decodeResource(getResources(), R.drawable.file,
									options);
					CacheManager.getCacheMap().put("/photo", bm);
					imageView.setImageBitmap(bm);
				}

				imageView.setId(id);
				imageView.setPadding(3, 3, 3, 3);
				imageView.setLayoutParams(new TableRow.LayoutParams(78, 78));
				// The tag is the index into imageFileList that image_onclick passes to the viewer.
				imageView.setTag(Integer.valueOf(i));

				tableRow.addView(imageView);

				id++;

				imagePath = imageFileList.get(i).logicalpath;

				imageView.setOnClickListener(image_onclick);

				// A cached thumbnail is shown at once. Otherwise the URL goes into the shared task
				// set and a download task for this image view is queued on the pool.
				if (CacheManager.getCacheMap().containsKey(thumbnailUrl)) {
					imageView.setImageBitmap((Bitmap) CacheManager
							.getCacheMap().get(thumbnailUrl));
				} else {
					if (!taskSet.contains(thumbnailUrl)) {
						taskSet.add(thumbnailUrl);
					}

					threadPool.execute(new ImageThreadPoolExecutor(
							thumbnailUrl, notifyAdapterHandler, taskSet,
							"gallery", imageView, item.id));
				}
			}

		}
		// After the loop i equals the list size, so this records how many items were walked.
		this.loadedCount = i;
	}

	private View.OnClickListener image_onclick = new View.OnClickListener() {

		public void onClick(View v) {
			// ImageViewerActivity reads its start index and list from static fields. The activity
			// two levels up starts it with request code 11002, so that activity receives the
			// result.
			selectedItemIndex = (Integer) v.getTag();
			ImageViewerActivity.index = selectedItemIndex;
			ImageViewerActivity.itemList = imageFileList;
			getParent()
					.getParent()
					.startActivityForResult(
							new Intent(GallerySharedActivity.this,
									ImageViewerActivity.class), 11002);
		}

	};

	/**
	 * Set list view header
	 */
	private void setListViewHeader() {
		// Builds the sharer row shown above the list: the sharer's name, email and profile
		// picture, or the default picture when no thumbnail URL is set.
		upView = LayoutInflater.from(this).inflate(R.layout.folder_item, null);

		upView.setBackgroundResource(R.drawable.item_backgound);
		ImageView image_folder = (ImageView) upView
				.findViewById(R.id.image_folder);
		TextView name_folder = (TextView) upView.findViewById(R.id.folder_name);
		name_folder.setText(sharerItem.name);

		image_folder.setImageResource(R.drawable.profile_pic_default);
		if (!StringUtils.isBlank(sharerItem.thumbnailencodedurl)) {
			imageManager.loadBitmap(((Item) sharerItem).thumbnailencodedurl,
					image_folder, size65, size65, profile);

		}
		TextView tex = (TextView) upView.findViewById(R.id.email);
		tex.setText(sharerItem.email);
		tex.setVisibility(View.VISIBLE);

		upView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going up drops the last path segment, but only when the path lies below
				// basePath. "/SPACE/CLOUD/uHub Share/x/y" becomes "/SPACE/CLOUD/uHub Share/x",
				// while basePath itself stays unchanged.
				String tempPath = path;

				if (tempPath.contains(basePath)
						&& tempPath.replace(basePath, "").length() > 0) {
					tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
				}

				Intent intent = new Intent(GallerySharedActivity.this,
						GallerySharedActivity.class);
				intent.putExtra("sharer_item", sharerItem);
				intent.putExtra("path", tempPath);
				intent.putExtra("viewType", "folder");
				intent.putExtra("_VIEW_LOCATION", viewLocation);
				// Without an activity group the tap does nothing.
				if (activityGroup != null) {
					((SubActivityGroup) activityGroup).addActivity(
							GallerySharedActivity.class, intent);
				}
			}
		});
		// The check keeps a second header from being added to the list.
		if (((ListView) listView).getHeaderViewsCount() == 0) {
			((ListView) listView).addHeaderView(upView);
		}

	}

	private void deleteImage() {

		// Deletes the file at imagePath on the server in a BlockingServerTask; only after success
		// is the last thumbnail removed from the last grid row.
		new BlockingServerTask(GallerySharedActivity.this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService service = SpaceService.getInstance();

				service.deleteFile(imagePath);

				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				tableRow.removeView(imageView);

			}

		}.execute();

		return;

	}

	/** Returns the main layout. */
	protected int getMainLayoutID() {
		return R.layout.main_list;
	}

	/** Hides the title button. */
	protected boolean isTitleBtnVisable() {
		return false;
	}

	/** Returns the string shown in the title. */
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.title_gallery);
	}

	/** Returns the view button text. */
	protected CharSequence getTitleButtonText() {
		return "View";
	}

	/** No-op. */
	protected void onTitleButtonClick() {

	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#onItemClick(android.widget.Adapter
	 * View, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		// Rows carry a FileItemHolder in their tag; a row without an item is ignored.
		FileItemHolder fileItemHolder = (FileItemHolder) v.getTag();
		Item item = fileItemHolder.item;
		if (null == item) {
			return;
		}
		// A folder tap opens only when the parent is a SubActivityGroup. The intent targets
		// CalendarActivity in the date view and GalleryAllPhotos otherwise, and carries the
		// folder's logicalpath as the new path.
		if (item.structuraltype.equals(FOLDER)) {
			if (activityGroup != null && activityGroup instanceof SubActivityGroup) {
				SubActivityGroup subGroup = (SubActivityGroup) activityGroup;
				Intent inFolder = new Intent();

				boolean flag = false;
				if (null != currentView && "date".equals(currentView)) {
					inFolder.setClass(this, CalendarActivity.class);
					flag = true;
				} else {
					inFolder.setClass(this, GalleryAllPhotos.class);
				}

				// In the sharers list the tapped row is the sharer, so it becomes the sharer
				// passed to every deeper level.
				if (isSharersList) {
					sharerItem = item;
				}

				inFolder.putExtra("sharer_item", sharerItem);
				inFolder.putExtra("path", item.logicalpath);
				inFolder.putExtra("viewType", "folder");
				inFolder.putExtra("_VIEW_LOCATION", viewLocation);
				subGroup.addActivity(GallerySharedActivity.class, inFolder);

				if (flag && refreshTabTitleListener != null) {
					refreshTabTitleListener.showCustomViewOrNot(true);
					refreshTabTitleListener.bindListeners();
				}
			}

		} else {
			// A file tap reads its position from the row button's tag and opens the viewer over
			// all loaded items with request code 11002.
			selectedItemIndex = (Integer) fileItemHolder.file_image_button
					.getTag();
			ImageViewerActivity.index = selectedItemIndex;
			ImageViewerActivity.itemList = resp.items;
			getParent().getParent().startActivityForResult(
					new Intent(this, ImageViewerActivity.class), 11002);
		}
	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#onCreateContextMenu(android.view
	 * .ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// List positions count header rows, so they are subtracted: with one header, a long press
		// at position 3 selects item 2, and a press on the header opens no menu.
		int offset = ((ListView) listView).getHeaderViewsCount();

		if (info.position < offset) {
			return;
		}
		selectedItemIndex = info.position - offset;
		selectedItem = (Item) resp.items.get(selectedItemIndex);
		fileName = selectedItem.name;

		// No context menu is offered at the sharers root.
		if (!"/SPACE/CLOUD/uHub Share".equals(path)) {
			alertContextMenu();
		}
	}

	/* (non-Javadoc) [
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#onContextItemSelected(android.view
	 * .MenuItem)
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// Menu ids: 1 is info, 2 is delete and 4 is share. Delete returns true at once after
		// showing its dialog; the other cases fall through to the base class.
		switch (item.getItemId()) {

		case 1:// info
		{
			Item file_item = (Item) resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			openItemInfo(file_item);
		}
			break;

		case 2:// delete
		{
			final Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.spacefiles_delete)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fileName, this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteSpace(selectedItem.logicalpath);
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();
			dialog.show();

			return true;
		}

		case 4: // share
		{
			Item file_item = (Item) resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			// Folders are shared through FolderShareManageActivity under the "foderitem" key.
			// Files go to ShareActivity, started from two levels up with request code 11001.
			if (selectedItem.structuraltype.equals("FOLDER")) {
				Intent tempIntent = new Intent(GallerySharedActivity.this,
						FolderShareManageActivity.class);
				Bundle mbundle = new Bundle();
				mbundle.putSerializable("foderitem", file_item);
				tempIntent.putExtras(mbundle);
				startActivity(tempIntent);
			} else {
				Intent tempIntent = new Intent(GallerySharedActivity.this,
						ShareActivity.class);
				tempIntent.putExtra("data", selectedItem);
				getParent().getParent().startActivityForResult(tempIntent,
						11001);
			}

		}
			break;

		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Open FileItemInfo or FolderInfo pane
	 * 
	 * @param item
	 */
	private void openItemInfo(Item item) {
		// The photo check comes first; an item that is neither a photo nor a folder opens nothing.
		if (PHOTO.equalsIgnoreCase(item.mediatype)) {
			Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);

		} else if (FOLDER.equalsIgnoreCase(item.structuraltype)) {
			Intent intent = new Intent(this, FolderInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
		}
	}

	/**
	 * delete space by input path.
	 * 
	 * @param logicalpath
	 */
	private void deleteSpace(final String logicalpath) {

		// Deletes on the server in a BlockingServerTask tied to the parent activity. On success
		// the list drops selectedItem as it is at that moment and redraws.
		new BlockingServerTask(getParent()) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService service = SpaceService.getInstance();
				service.deleteFile(logicalpath);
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
	 * return requese params.
	 */
	protected Object[] getRequestParms() {
		// Flat key/value pairs: act=shareimagelist, groupby=folder and parentpath set to the
		// current path.
		return new Object[] { "act", action, "groupby", "folder",
				"parentpath", path };
	}

	/**
	 * back to the list of view selection.
	 */
	protected void handleMenuView() {

		// Goes back to the gallery view selection and finishes this screen, so it is not left on
		// the stack.
		Intent handIntent = new Intent();
		handIntent.setClass(this, ViewSelectionActivity.class);
		handIntent.putExtra("selection_type", "gallery");

		startActivity(handIntent);

		this.finish();

	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#handleMenuRefresh()
	 */
	protected void handleMenuRefresh() {
		// A refresh is ignored while a load is running. Otherwise it clears the footer, grid and
		// items, shows the loading text, resets the paging counters, and reloads from the first
		// page.
		if (!isLoading) {
			((ListView) listView).removeFooterView(loadMoreDataItem);
			if (tableYout != null) {
				tableYout.removeAllViews();
			}

			imageFileList.clear();
			resp.items.clear();
			loadingDataView.setVisibility(View.VISIBLE);

			((TextView) loadingDataView).setText(getResources().getText(
					R.string.homepcactivity_loading_data));

			start = 0;
			loadedCount = 0;
			remaingItemCount = 1;
			loadMoreDataItemAppended = false;
			listAdapter.notifyDataSetChanged();

			loadData();
		}
	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#onScroll(android.widget.AbsListView
	 * , int, int, int)
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Stored on every scroll event, including events from views other than the list.
		this.firstVisibleItem = firstVisibleItem;

		if (view == listView) {

			// The end is reached when the last visible row is the last row: first 40, visible 10,
			// total 50 marks it. It is only marked while load-more is enabled.
			if (totalItemCount != 0
					&& firstVisibleItem + visibleItemCount == totalItemCount
					&& isLoadMoreEnable) {
				isScrollToEnd = true;
			} else {
				isScrollToEnd = false;
			}

		}
	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#onScrollStateChanged(android.widget
	 * .AbsListView, int)
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// scrolling has been stopped
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Loading starts only when scrolling comes to rest at the end, not on each scroll
			// event.
			if (isScrollToEnd) {
				loadData();
			}
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#onDestroy()
	 */
	protected void onDestroy() {

		// The current path is saved under the key for this view location, and the receiver
		// registered in onCreate is removed.
		unregisterReceiver(br);
		FolderPreferencesUtil.save(sp, IMAGE_VIEW_SELECTION_SUBFOLDER
				+ viewLocation, path);
		super.onDestroy();

		// shutdownNow interrupts running downloads and discards queued ones.
		threadPool.shutdownNow();

	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#onPause()
	 */
	protected void onPause() {
		super.onPause();

		// The pool stops with the screen; onResume builds a new one.
		threadPool.shutdownNow();

		isBroughtToBackend = true;
	}

	/*
	 * (non-Javadoc) [
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#onResume()
	 */
	protected void onResume() {
		// The loaded count is reset before the base class resumes.
		loadedCount = 0;
		isBroughtToBackend = false;
		super.onResume();

		// the pool is shut down in onPause, so build a new one
		if (threadPool.isTerminated()) {
			// A new pool with the same settings as in onCreate: 2 core threads and at most 5,
			// extra threads idle out after 10 seconds, and the queue holds 20 tasks. When the
			// queue is full, the oldest queued download is dropped for the new one.
			threadPool = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(20),
					new ThreadPoolExecutor.DiscardOldestPolicy());
			// Runs the load-complete handling again, so the footer, scroll and all-loaded flags
			// match the current items.
			onDataLoadComplete();
		}
	}

	/**
	 * Position of the first visible row when a scroll-triggered load began; -1 until such a load
	 * happens.
	 */
	private int judgeEndItem = -1;

	/* (non-Javadoc)
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#loadData() */
	@Override
	protected void loadData() {
		// The position is only recorded for loads started by reaching the end of the list, not for
		// refreshes.
		if (isScrollToEnd) {
			judgeEndItem = firstVisibleItem;
		}
		super.loadData();
	}

	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * Shared BitmapManager instance, set in onCreate and used for every row thumbnail and the
	 * header picture.
	 */
	BitmapManager imageManager;

	/**
	 * Default profile bitmap passed to loadBitmap for sharer pictures.
	 */
	private Bitmap profile;

	/**
	 * Joins the three strings with no separator added: section "/a" and path "/b" give username +
	 * "/a/b".
	 */
	public String getLocationPath(String section, String path) {
		return SpaceService.getInstance().username + section + path;
	}

	public void setRefreshTabTitleListener(
			GalleryTabActivity.RefreshTabTitleListener listener) {
		this.refreshTabTitleListener = listener;
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#clickContextMenuItem(android.view
	 * .View, java.lang.String) */
	@Override
	protected void clickContextMenuItem(View view, String fName) {
		// getMenuCaseIndex maps the tapped menu view to the same ids as onContextItemSelected: 1
		// info, 2 delete, 4 share. The delete prompt uses the name passed in rather than the
		// fileName field.
		int viewIndex = getMenuCaseIndex(view);
		switch (viewIndex) {
		case 1:// info
		{
			Item file_item = (Item) resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			openItemInfo(file_item);
		}
			break;
		case 2:// delete
		{
			final Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.spacefiles_delete)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fName, this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteSpace(selectedItem.logicalpath);
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();
			dialog.show();
			break;
		}
		case 4:
		// share
		{
			Item file_item = (Item) resp.items.get(selectedItemIndex);
			selectedItem = file_item;
			if (selectedItem.structuraltype.equals("FOLDER")) {
				Intent tempIntent = new Intent(GallerySharedActivity.this,
						FolderShareManageActivity.class);
				Bundle mbundle = new Bundle();
				mbundle.putSerializable("foderitem", file_item);
				tempIntent.putExtras(mbundle);
				startActivity(tempIntent);
			} else {
				Intent tempIntent = new Intent(GallerySharedActivity.this,
						ShareActivity.class);
				tempIntent.putExtra("data", selectedItem);
				getParent().getParent().startActivityForResult(tempIntent,
						11001);
			}

		}
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * 
	 * @see com.obmemex.android.uhub.BaseListActivity#getCurrentListContext() */

	@Override
	protected Context getCurrentListContext() {
		return this;
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.obmemex.android.uhub.BaseListActivity#initAdapterListValue(java.util.List,
	 * java.util.List) */
	@Override
	protected List<Map<String, Object>> initAdapterListValue(
			List<String> valueList, List<Integer> idxList) {

		// The menu is built for the item chosen in onCreateContextMenu. Folders get info, plus
		// delete as the comment below allows; files get delete, info and share, added in that
		// order.
		if (selectedItem.structuraltype.equals("FOLDER")) {
			addInfoMenu();
			// only folders with write access can be deleted
			if ("RW".equals(selectedItem.accesslevel)
					|| "RWD".equals(selectedItem.accesslevel)) {
				addDeleteMenu();
			}
		} else {
			addDeleteMenu();
			addInfoMenu();
			addShareMenu();
		}

		// The base class builds the adapter rows from the menu entries added above.
		return super.initAdapterListValue(valueList, idxList);
	}
}

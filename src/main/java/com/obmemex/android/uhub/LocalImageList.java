/*
 * Shows a grid of local media for picking uploads, either one cell per album (bucket) or one cell
 * per media item, chosen by the "typeName" intent extra. In list mode the items come in the
 * intent; in album mode they come later through setData. Both paths post INIT_DATA, so init builds
 * the adapter, thumbnail fetcher and grid on the main thread after onCreate has bound its views.
 * The isSelected flags mirror the selection held by the grandparent LocalImageTabActivity, matched
 * by logicalpath: checkbox changes are pushed there, and refreshData and refreshDatas bring
 * changes back in. Before a selection is accepted, FileUtils.checkUpload is run against
 * availableSize, and a true result makes the code undo the toggle.
 */
package com.obmemex.android.uhub;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.android.uhub.gallery.ImageCache;
import com.obmemex.android.uhub.gallery.ImageFetcher;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalImageList extends FragmentActivity implements IBaseLocal {

	GridView mGridView;
	public static final String ALBUM_IMAGE = "album_image";
	public static final String LIST_IMAGE = "list_image";
	/**
	 * One flag per grid cell: per bucket in album mode, per item in list mode; the adapter's cell
	 * count is its length.
	 */
	private boolean[] isSelected = null;
	private String type = null;
	private ImageGridFragment imageGridFragment = null;
	/**
	 * Remaining upload allowance passed to FileUtils.checkUpload; stays -1 when the "upload_avail"
	 * extra is absent.
	 */
	long availableSize = -1;

	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Maps each index in the image-only list handed to the viewer back to its index in items, so
	 * viewer results can be applied to isSelected.
	 */
	private ArrayList<Integer> realPositions = new ArrayList<Integer>();
	private ArrayList<Boolean> isImageSelected = new ArrayList<Boolean>();
	/**
	 * Request code for the image viewer started from showPictrue.
	 */
	private int SELECT_IMAGE = 5;

	protected CheckBox checkBoxSelected;
	protected TextView tvSelected;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	public static final int UPDATE = 112;
	public static final int INIT_DATA = 113;
	private static final String TAG = "ImageGridActivity";
	/**
	 * Set only in album mode; each inner list is one album, and its first element supplies the
	 * cover and album name.
	 */
	private ArrayList<ArrayList<MediaItem>> buckets;
	/**
	 * In list mode the shown items; in album mode every bucket's items flattened into one list.
	 */
	private List<MediaItem> items;
	private LayoutInflater layoutInflater;
	/**
	 * Square cell edge in pixels, computed by countSize and used for every thumbnail's layout.
	 */
	private int size;
	private int ww, wh;
	private View temp;
	private boolean first = true;
	private int firstPosition = 0;
	private int lastPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Thumbnail options for the shared ImageLoader; RGB_565 stores 2 bytes per pixel instead
		// of 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.cross50)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_grid_fragment);
		type = getIntent().getStringExtra("typeName");
		// Any typeName other than the two constants is rejected with a RuntimeException.
		if (!type.equals(ALBUM_IMAGE) && !type.equals(LIST_IMAGE)) {
			throw new RuntimeException("You must specify a type: ALBUM_IMAGE | LIST_IMAGE");
		}
		availableSize = getIntent().getLongExtra("upload_avail", -1L);

		// Only list mode gets its data here; an album screen keeps items null until setData runs.
		items = (List<MediaItem>) getIntent().getSerializableExtra("data");
		// if type is list_image and data is not null, init isSelected from the
		// already selected files
		if (items != null && type.equals(LIST_IMAGE)) {
			ArrayList<MediaItem> selectedItems = (ArrayList<MediaItem>) getIntent().getSerializableExtra(
					"file_selected");
			// initItems fills isSelected first, because initDatas then stores that same array
			// instead of allocating a blank one.
			initItems(selectedItems);

			initDatas(items, isSelected);

		}
		tvSelected = (TextView) findViewById(R.id.selected_items);
		checkBoxSelected = (CheckBox) findViewById(R.id.cb_selected_all);
		checkBoxSelected.setChecked(false);
		// Select-all toggle: if the whole set may be uploaded it flips every item here between
		// selected and not in the root, otherwise it unticks itself.
		checkBoxSelected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkBoxSelected.isChecked();

				// Tests the union of this screen's items and the root's current selection, so the
				// check covers the state after a select-all.
				boolean result = FileUtils.checkUpload(LocalImageList.this, getWillingUploadItem(),
						availableSize, 0);
				if (result) {
					checkBoxSelected.setChecked(false);
				} else{
					// When everything is already selected the click deselects all items; otherwise
					// it selects all of them.
					if(checkIfSelectedAll()){
						getRootActivity().refreshDatas((ArrayList<MediaItem>) items, false);
					}else{
						getRootActivity().refreshDatas((ArrayList<MediaItem>) items, true);
					}
					if(mAdapter!=null){
						mAdapter.notifyDataSetChanged();	
					}
					notifyDataSetChange();
				}

			}
		});

		// Runs before INIT_DATA is handled; with isSelected still null in album mode,
		// checkIfSelectedAll returns false and the box stays unticked.
		notifyDataSetChange();
	}
	/**
	 * Returns every item on this screen plus each root-selected item not already present, compared
	 * by logicalpath.
	 */
	private ArrayList<MediaItem> getWillingUploadItem(){
		ArrayList<MediaItem> tmpItems = new ArrayList<MediaItem>();
		tmpItems.addAll(items);
		for(MediaItem item:getRootActivity().getSelectedItems()){
			if(!isContained(tmpItems, item)){
				tmpItems.add(item);
			}
		}
		return tmpItems;
	}
	/**
	 * Writes the root's selected count into the header text and ticks select-all only when every
	 * cell counts as selected.
	 */
	private void notifyDataSetChange() {
		String text = String.format(getString(R.string.selected_items),getRootActivity().getSelectedItems().size());
		tvSelected.setText(text);

		checkBoxSelected.setChecked(checkIfSelectedAll());



	}

	/**
	 * Allocates one false flag per item.
	 */
	void initBoolean(int size) {
		isSelected = new boolean[size];
		for (int i = 0; i < size; i++) {
			isSelected[i] = false;
		}
	}

	/**
	 * Sets the flag of each item whose logicalpath matches an already selected item; only the
	 * first match in items is marked, and the work grows as items times selectedItems.
	 */
	private void initItems(ArrayList<MediaItem> selectedItems) {
		int size = items.size();
		initBoolean(size);
		LogCat.d("selectedItems size = " + selectedItems.size());
		for (MediaItem item : selectedItems) {
			LogCat.d("item.logicalpath = " + item.logicalpath);
			for (int i = 0; i < items.size(); i++) {
				MediaItem tmp = items.get(i);
				if (tmp.logicalpath.equals(item.logicalpath)) {
					LogCat.d("item.logicalpath selected = " + item.logicalpath + " pisition = "
							+ i);
					isSelected[i] = true;
					break;
				}
			}
		}

	}

	/**
	 * Needs init to have run, since mImageFetcher is created there.
	 */
	public void clearCache() {
		mImageFetcher.clearMemoryCache();
	}

	/**
	 * Runs from mHandler on INIT_DATA; every call builds a fresh adapter and ImageFetcher and
	 * attaches them to the grid.
	 */
	private void init() {
		LogCat.d("init " + type);
		mAdapter = new ImageAdapter(this);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);

		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setIsThumbs(true);
		mImageFetcher.setImageSize(120, 120);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		layoutInflater = LayoutInflater.from(this);
		mGridView = (GridView) findViewById(R.id.gridView);

		mGridView.setHorizontalSpacing(5);
		mGridView.setVerticalSpacing(5);
		mGridView.setBackgroundResource(R.drawable.bg);
		mGridView.setSelector(R.drawable.select_backgroup);
		// countSize calls notifyDataSetChanged, so it must come after mAdapter is created above.
		countSize();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pausing the fetcher while the grid flings keeps decoding off the scroll; any
				// other state, idle or touch scroll, resumes it.
				if (scrollState == SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

		});
	}

	/**
	 * Recomputes columns and cell size for the new screen width, for example after rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		countSize();
	}

	/**
	 * Needs mGridView and mAdapter from init. Example: width 720, thumbnail 100 and spacing 2 give
	 * 720 / 102 = 7 columns and a cell size of 720 / 7 - 4 = 98.
	 */
	private void countSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ww = metrics.widthPixels;
		wh = metrics.heightPixels;
		int image_thumbnail_size = (int) getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		int image_thumbnail_spacing = (int) getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		// Integer division already truncates, so Math.floor changes nothing; a screen narrower
		// than one cell gives 0 and leaves the grid untouched.
		int numColumns = (int) Math.floor(ww / (image_thumbnail_size + image_thumbnail_spacing));
		if (numColumns > 0) {
			size = ww / numColumns - image_thumbnail_spacing * 2;
			mGridView.setNumColumns(numColumns);
			mAdapter.notifyDataSetChanged();
			LogCat.d("size = " + size);
		}
	}

	void loadData() {

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Applies one item's new state from the root; in list mode the grid redraws only if the flag
	 * actually changed.
	 */
	@Override
	public void refreshData(MediaItem data, boolean isChecked) {
		if (data != null) {
			boolean flag = false;
			if (type.equals(LIST_IMAGE)) {
				int size = items.size();
				for (int i = 0; i < size; i++) {

					if (items.get(i).logicalpath.equals(data.logicalpath)) {
						if (isSelected[i] !=isChecked) {
							isSelected[i] = isChecked;
							flag = true;
						}
						break;
					}

				}
			}
			// Album cells always redraw, since their ticks are recomputed from the root's
			// selection in getAlbumView.
			if (flag||type.equals(ALBUM_IMAGE)) {
				mAdapter.notifyDataSetChanged();
			}
			notifyDataSetChange();

		}

	}

	/**
	 * The type parameter, not the field, picks how the raw list is read: a list of buckets or a
	 * flat item list.
	 */
	@Override
	public void setData(ArrayList data, String type) {
		if (type.equals(ALBUM_IMAGE)) {
			initBuckets(data);
		} else if (type.equals(LIST_IMAGE)) {
			initDatas(data);
		}

	}

	/**
	 * Sizes isSelected by album count, not item count, while items gets every item of every album.
	 */
	private void initBuckets(ArrayList<ArrayList<MediaItem>> datas) {
		buckets = datas;
		
		isSelected = new boolean[datas.size()];
		items = new ArrayList<MediaItem>();
		for (int i = 0; i < datas.size(); i++) {
			items.addAll(datas.get(i));
		}
		mHandler.sendEmptyMessage(INIT_DATA);

	}

	/**
	 * Starts list mode with nothing selected.
	 */
	private void initDatas(List<MediaItem> datas) {
		isSelected = new boolean[datas.size()];
		initDatas(datas, isSelected);
	}

	/**
	 * Posting instead of calling init lets this run from onCreate before the header views are
	 * bound.
	 */
	private void initDatas(List<MediaItem> datas, boolean[] isSelect) {
		items = datas;
		isSelected = isSelect;
		mHandler.sendEmptyMessage(INIT_DATA);
	}

	/**
	 * Created during construction on the main thread, so init always runs on the UI thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case INIT_DATA:
				init();
				break;
			}

		};
	};

	/**
	 * Opens an album as a nested list-mode screen inside the SubActivityGroup parent, passing its
	 * items, the remaining allowance and the root's current selection.
	 */
	public void addActivity(ArrayList<MediaItem> datas) {
		LogCat.d("getParent() = " + getParent());
		SubActivityGroup sub = (SubActivityGroup) getParent();
		Intent i = new Intent(getApplicationContext(), LocalImageList.class);
		i.putExtra("data", datas);
		i.putExtra("typeName", LIST_IMAGE);
		i.putExtra("upload_avail", availableSize);
		i.putExtra("file_selected", ((LocalImageTabActivity) getParent().getParent()).selectedItems);

		sub.addActivity(LocalImageList.class, i);
		getRootActivity().notifyDataSetChange();
	}

	@Override
	protected void onResumeFragments() {
		LogCat.d("onResumeFragments");
		super.onResumeFragments();
	}

	/**
	 * Sets the flag of every listed item found here by logicalpath; items not shown on this screen
	 * are ignored. Album mode only refreshes the header.
	 */
	@Override
	public void refreshDatas(ArrayList<MediaItem> datas, boolean isSelect) {
		LogCat.d("refreshDatas imagelist");
		if (type.equals(LIST_IMAGE)) {
			for (MediaItem data : datas) {
				LogCat.d("refreshDatas item  = " + data.logicalpath + " , isSelected2 = "
						+ isSelect);
				int size = items.size();
				for (int j = 0; j < size; j++) {

					if (items.get(j).logicalpath.equals(data.logicalpath)) {
						if (isSelected[j] != isSelect) {
							isSelected[j] = isSelect;
						}
						break;
					}

				}
			}
			mAdapter.notifyDataSetChanged();
		}

		notifyDataSetChange();
	}

	@Override
	public void setAvailableSize(long availableSize) {
		this.availableSize = availableSize;
		LogCat.d("local imagelist availableSize = " + availableSize);

	}

	/**
	 * Returns every item shown, not just checked ones: all buckets' contents in album mode, all of
	 * items in list mode.
	 */
	@Override
	public ArrayList<MediaItem> getSelectedItems() {
		ArrayList<MediaItem> resultItems = new ArrayList<MediaItem>();
		if (ALBUM_IMAGE.equals((type))) {
			for (int i = 0; i < buckets.size(); i++) {
				resultItems.addAll(buckets.get(i));
			}
			return resultItems;
		} else if (LIST_IMAGE.equals(type)) {

			resultItems.addAll(items);

		}

		return resultItems;
	}

	boolean checkCanUpload() {
		return checkCanUpload(null);

	}

	/**
	 * Builds the would-be selection and returns checkUpload's verdict; callers treat true as
	 * refusal and undo their toggle.
	 */
	boolean checkCanUpload(MediaItem tryItem) {

		ArrayList<MediaItem> tmpItems = new ArrayList<MediaItem>();

		// Album mode: the contents of checked albums merged with the root's selection, without
		// duplicates by logicalpath.
		if (!LIST_IMAGE.equals(type)) {
			int size = buckets.size();
			for (int i = 0; i < size; i++) {
				if (isSelected[i]) {
					tmpItems.addAll(buckets.get(i));
				}
			}
			for(MediaItem item:getRootActivity().getSelectedItems()){
				if(!isContained(tmpItems, item)){
					tmpItems.add(item);
				}
			}



		} else {
			// List mode relies on the root's selection plus the candidate item, since this
			// screen's own flags mirror the root.
			tmpItems.addAll(getRootActivity().getSelectedItems());

			if(tryItem!=null&&!isContained(tmpItems, tryItem)){
				tmpItems.add(tryItem);

			}
		}

		return FileUtils.checkUpload(LocalImageList.this, tmpItems, availableSize, 0);
	}

	/**
	 * Compares the viewer's returned flags with this screen's: items newly ticked in the viewer
	 * are selected in the root and items unticked there are deselected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (LIST_IMAGE.equals(type)) {
			ArrayList<MediaItem> itemList = new ArrayList<MediaItem>();
			ArrayList<MediaItem> delItemList = new ArrayList<MediaItem>();
			// Only this result code carries viewer flags; with any other code both lists stay
			// empty and the two refreshDatas calls change nothing.
			if (resultCode == 0x147B) {
				Boolean[] isSelected = ImageViewerActivity.isSelected.toArray(new Boolean[1]);
				for (int i = 0; i < isSelected.length; i++) {
					// Viewer index i refers to the i-th image, which realPositions turns back into
					// an index in items.
					int position = realPositions.get(i);
					if (isSelected[i]
							&& !this.isSelected[position]) {
						itemList.add(items.get(position));
						LogCat.d("logicalpath = " + items.get(position).logicalpath);
						
					}else if(!isSelected[i]&&this.isSelected[position]){
						delItemList.add(items.get(position));
					}

				}

			}
			getRootActivity().refreshDatas(itemList, true);
			getRootActivity().refreshDatas(delItemList, false);

		}
	}

	/**
	 * Opens the viewer on the image-only subset of items and turns the grid position into an index
	 * within that subset.
	 */
	private void showPictrue(String url, int position) {

		realPositions.clear();
		isImageSelected.clear();
		Item item = new Item();
		item.accesslevel = "r";
		item.logicalpath = url;
		item.thumbnailencodedurl = url;
		ArrayList<Item> itemList = new ArrayList<Item>();
		boolean needUpdatePosition = true;
		for (int i = 0; i < items.size(); i++) {
			if ("IMAGE".equals(items.get(i).mediatype)) {
				itemList.add(items.get(i));
				realPositions.add(i);
				isImageSelected.add(isSelected[i]);
				
			}
			// Example: items VIDEO, IMAGE, IMAGE with position 2; at i = 2 realPositions holds 1
			// and 2, so the viewer index becomes 1.
			if(i==position&&needUpdatePosition){
				position = realPositions.size()-1;
				needUpdatePosition = false;
			}

		}
		// Starts the viewer only when the converted index falls inside the image list.
		if(itemList.size()>position){

			// The list, flags, start index and allowance go through static fields of
			// ImageViewerActivity rather than the intent.
			ImageViewerActivity.index = position;
			ImageViewerActivity.itemList = itemList;
			ImageViewerActivity.isSelected = isImageSelected;
			ImageViewerActivity.availableSize = availableSize;
			Intent i = new Intent(LocalImageList.this, ImageViewerActivity.class);
			i.putExtra("hide_panel", true);
			i.putExtra("file_selected", true);
			ArrayList<MediaItem> tmpItems = new ArrayList<MediaItem>();
			tmpItems.addAll(getRootActivity().getSelectedItems());
			ImageViewerActivity.selectedAllItems = tmpItems;
			// Started from the root activity, so the result is delivered to it first.
			getRootActivity().startActivityForResult(i, SELECT_IMAGE);
		}
	}

	/**
	 * True when every item of the album is in the root's selection by logicalpath; an empty album
	 * counts as selected.
	 */
	private boolean albumSelectChecked(ArrayList<MediaItem> items) {
		boolean flag = true;
		ArrayList<MediaItem> tmpItems = getRootActivity().selectedItems;
		for (MediaItem item : items) {
			if (!isContained(tmpItems, item)) {
				flag = false;
				break;
			}
		}

		return flag;
	}

	/**
	 * The direct parent is the SubActivityGroup used in addActivity; the tab activity holding the
	 * shared selection sits one level above it.
	 */
	public LocalImageTabActivity getRootActivity() {

		return (LocalImageTabActivity) getParent().getParent();
	}

	/**
	 * Linear scan comparing logicalpath only, so two objects with the same path count as the same
	 * item.
	 */
	private boolean isContained(ArrayList<MediaItem> tmpData, MediaItem data) {
		for (MediaItem item : tmpData) {
			if (item.logicalpath.equals(data.logicalpath)) {
				return true;

			}
		}

		return false;

	}

	/**
	 * Cached child views of an album cell, kept in the cell's tag so recycled views skip
	 * findViewById.
	 */
	class AlbumHolder {
		RelativeLayout relativeLayout;
		LinearLayout tableLayout;
		TextView albumName, alnumSize;
		ImageView imageView, bg;
		CheckBox checkBox;
	}

	/**
	 * Serves both modes from the same item_albums layout, picking the cell builder from type.
	 */
	private class ImageAdapter extends BaseAdapter {

		boolean isLoading = false;

		public ImageAdapter(Context context) {

			mContext = context;

		}

		@Override
		public int getCount() {

			// One cell per flag: the album count in album mode, the item count in list mode.
			return isSelected.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (type.equals(LIST_IMAGE)) {
				return getImageView(convertView, position);
			} else if (type.equals(ALBUM_IMAGE)) {
				return getAlbumView(convertView, position);
			}
			return null;
		}

		/**
		 * Needs a non-empty bucket at position, since the first item supplies the cover thumbnail
		 * and album name.
		 */
		View getAlbumView(View convertView, final int position) {

			AlbumHolder viewHolder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_albums, null);
				viewHolder = new AlbumHolder();

				LogCat.d("position = " + position);

				viewHolder.relativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout);

				viewHolder.tableLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout);

				viewHolder.albumName = (TextView) convertView.findViewById(R.id.album_name);
				viewHolder.alnumSize = (TextView) convertView.findViewById(R.id.album_nums);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.album_selected);

				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.album_iamgeview0);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AlbumHolder) convertView.getTag();
			}
			final MediaItem item = buckets.get(position).get(0);
			viewHolder.albumName.setText(item.bucket_name);
			viewHolder.alnumSize.setText(String.valueOf(buckets.get(position).size()));
			final AlbumHolder holder = viewHolder;
			// Listeners are reattached on each bind because recycled views would otherwise keep
			// the position of an earlier cell.
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is flipped first so checkCanUpload sees the album as checked; a
					// refusal unticks the box and flips it back, otherwise the whole album is sent
					// to the root.
					isSelected[position] = !isSelected[position];
					if (checkCanUpload()) {
						holder.checkBox.setChecked(false);
						isSelected[position] = isSelected[position] ? false : true;
					} else {
						getRootActivity().refreshDatas(buckets.get(position), isSelected[position]);
					}
				}

			});
			// The tick is recomputed from the root's selection on each bind, so an album shows
			// checked only when all its items are selected.
			boolean checked = albumSelectChecked(buckets.get(position));
			isSelected[position] = checked;
			viewHolder.checkBox.setChecked(isSelected[position]);
			int count = Math.min(buckets.get(position).size(), 1);
			viewHolder.imageView.setTag(buckets.get(position).get(0).mediatype);
			mImageFetcher.loadImage(item.thumbnailencodedurl, viewHolder.imageView);


			viewHolder.tableLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,size));
			viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			
			// Tapping an album outside its checkbox opens its items in a nested list screen.
			viewHolder.tableLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LogCat.d("position = " + position);
					addActivity(buckets.get(position));
				}
			});
			return convertView;
		}

		/**
		 * Builds an item cell: a black background, the album info hidden, a video overlay for
		 * VIDEO items and the bg overlay shown while the item is selected.
		 */
		View getImageView(View convertView, final int position) {
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_albums, null);
				viewHolder = new ViewHolder();
				LogCat.d("position = " + position);
				viewHolder.tableLayout = (LinearLayout) convertView.findViewById(R.id.ll_movie);
				viewHolder.relativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.relativeLayout);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.image_selected);
				convertView.findViewById(R.id.alnum_info).setVisibility(View.GONE);
				viewHolder.relativeLayout.setBackgroundResource(R.color.black);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.album_iamgeview0);
				viewHolder.bg = (ImageView) convertView.findViewById(R.id.ll_bg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final MediaItem item = items.get(position);
			final ViewHolder holder = viewHolder;
			// Flips the flag, asks checkCanUpload with this item as the candidate, then either
			// reverts and unticks or reports the new state to the root; the overlay follows the
			// final flag.
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSelected[position] = !isSelected[position];

					if (checkCanUpload(items.get(position))) {
						holder.checkBox.setChecked(false);
						isSelected[position] = isSelected[position] ? false : true;
					} else {
						getRootActivity().refreshData(items.get(position), isSelected[position]);
					}
					setIamgeViewVisible(holder.bg, isSelected[position]);

				}
			});
			// Tapping the cell opens images in the viewer and hands videos to an external app;
			// other media types do nothing.
			viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ("IMAGE".equals(item.mediatype)) {
						showPictrue(item.logicalpath, position);
					} else if ("VIDEO".equals(item.mediatype)) {
						openOtherFile(item.logicalpath);
					}
				}
			});
			viewHolder.checkBox.setVisibility(View.VISIBLE);
			viewHolder.checkBox.setChecked(isSelected[position]);
			viewHolder.imageView.setTag(item.mediatype);
			viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams(size,size));

			viewHolder.imageView.setTag(item.mediatype);
			// Videos are fitted whole with the overlay shown; images are cropped to fill the
			// square cell.
			if ("VIDEO".equals(item.mediatype)) {
				LogCat.d("VIDEO name = " + item.name);
				viewHolder.tableLayout.setVisibility(View.VISIBLE);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				viewHolder.tableLayout.setVisibility(View.GONE);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// The selection overlay is restored on each bind, since a recycled view may still show
			// another item's state.
			setIamgeViewVisible(viewHolder.bg, isSelected[position]);
			mImageFetcher.loadImage(item.thumbnailencodedurl, viewHolder.imageView);

			return convertView;
		}

		private final Context mContext;

	}

	/**
	 * GONE rather than INVISIBLE, so a hidden overlay takes no layout space.
	 */
	private void setIamgeViewVisible(View view, boolean checked) {

		if (checked) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void onImageItemClick(View v, final int position) {
		LogCat.d("onItem===Click v = ,position = " + position + " "
				+ items.get(position).logicalpath);

		final ViewHolder viewHolder = (ViewHolder) v.getTag();
		viewHolder.relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				isSelected[position] = !isSelected[position];

				LogCat.d("is selected = " + isSelected[position]);

				if (checkCanUpload()) {
					isSelected[position] = isSelected[position] ? false : true;
				} else {
					mAdapter.notifyDataSetChanged();
					getRootActivity().refreshData(items.get(position), isSelected[position]);

				}
				viewHolder.bg.setVisibility(isSelected[position] ? View.VISIBLE : View.GONE);
				LogCat.d("af is selected = " + isSelected[position]);
			}
		});

		viewHolder.bg.setVisibility(isSelected[position] ? View.VISIBLE : View.GONE);

	}

	class ViewHolder {
		RelativeLayout relativeLayout;
		LinearLayout tableLayout;
		ImageView imageView, bg;
		CheckBox checkBox;

	}

	void setCheckBoxImage(ImageView imageView, boolean isChecked) {
		imageView.setBackgroundResource(isChecked ? R.drawable.check_box_on
				: R.drawable.check_box_off);

	}

	/**
	 * Null or empty flags count as not all selected. Album mode checks each album against the
	 * root's selection; list mode reads the local flags.
	 */
	@Override
	public boolean checkIfSelectedAll() {
		if (isSelected == null || isSelected.length == 0) {
			return false;
		}

		for (int i = 0; i < isSelected.length; i++) {
			boolean b = ALBUM_IMAGE.equals(type) ? albumSelectChecked(buckets.get(i)) : isSelected[i];
			if (!b) {
				return false;
			}
		}

		return true;
	}

	private static final String scheme = "file://";// 文件路径
	private static final int imageNum = 1;
	protected DisplayImageOptions options;

	/**
	 * Opens a file with an external viewer, guessing its MIME type from the extension.
	 */
	protected void openOtherFile(String filePath) {
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String extension = null;
		if (filePath.lastIndexOf(".") == -1) {
			extension = "unkown";

		} else {
			// Example: "/sdcard/DCIM/clip.MP4" yields "mp4"; Locale.ROOT keeps lowercasing
			// independent of the device language.
			extension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
		}

		String mimeType = mtm.getMimeTypeFromExtension(extension);

		File file = new File(filePath);
		Uri uriPath = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uriPath, mimeType);
		// Needed when the intent is started from a context outside an activity task; harmless from
		// an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);

		} catch (ActivityNotFoundException e) {
			ToastUtil.textToastShowLong(LocalImageList.this, R.string.unknown_file_type);
		}
	}

	/**
	 * Clears the shared ImageLoader memory cache only when DeviceChecker.isQ10 is true.
	 */
	@Override
	protected void onDestroy() {
		if(DeviceChecker.isQ10()){
			imageLoader.clearMemoryCache();
		}
		super.onDestroy();
	}
}

/*
 * Lists shared videos and folders through the base list activity, using request parameters built
 * from a view type ("date", "name" or "folder") and the current path. Both values are restored
 * from and saved to shared preferences under keys that end with the page position passed in the
 * intent. bindListItemView renders each row, shows status thumbnails, fetches missing thumbnails
 * in the background into the shared cache and redraws the list. Taps play a video or push a new
 * instance of this activity for a subfolder onto the activity group, and the info button opens a
 * context menu to play, show info, delete, download or share the selection. In folder mode, a
 * failed load falls back to the share root and reloads.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MoveItemHolder;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConvertType;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TheaterShareActivity extends BaseListActivity {

	/**
	 * Intent extra key for the page position; the position is appended to each preference key so
	 * every page keeps its own view type and folder.
	 */
	public final static String CURRENT_PAGE = "_VIEW_LOCATION";

	/**
	 * URLs of thumbnails whose download is under way; it is synchronized because the background
	 * request adds to it and the completion callback removes from it.
	 */
	private List<String> fetchingList;

	public String viewType;

	/**
	 * True when the application's languageType is 0; it picks between the two drawable sets for
	 * the error and transcoding thumbnails.
	 */
	private boolean isEN = true;

	private View upView; // for display the share item
	/**
	 * Edge length in pixels for 65 density-independent units, computed once in onCreate and used
	 * for folder pictures.
	 */
	private int size65;
	/**
	 * Set in onCreate and cleared after the first completed load, so setHeaderView runs only once.
	 */
	private boolean firstLoad;

	/**
	 * Only holds the button of the row bound most recently; each bind overwrites it.
	 */
	private Button button;

	/**
	 * Logical path of the item the context menu was last built for; deleteTheater sends this path
	 * to the server.
	 */
	private String logicalpath;

	private SharedPreferences sp;

	/**
	 * Page position from CURRENT_PAGE, 0 when the extra is absent.
	 */
	private int mPositon;

	/**
	 * Swaps the info icon on press and release; for a row area it changes the image_button inside
	 * it instead. Returning false lets the click listener still fire.
	 */
	private View.OnTouchListener detailed = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int eventaction = event.getAction();
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:// show the pressed info icon
				if (v instanceof Button) {
					v.setBackgroundResource(R.drawable.btn_info_selector);
				} else {
					View btn = v.findViewById(R.id.image_button);
					if (btn != null) {
						btn.setBackgroundResource(R.drawable.btn_info_selector);
					}
				}

				break;

			case MotionEvent.ACTION_UP:// change back to defined info icon.
				if (v instanceof Button) {
					v.setBackgroundResource(R.drawable.info);
				} else {
					View btn = v.findViewById(R.id.image_button);
					if (btn != null) {
						btn.setBackgroundResource(R.drawable.info);
					}
				}

				break;

			default:
				break;
			}
			return false;
		}

	};

	/**
	 * Makes the tapped row's item the selection, then fires a long click so the context menu opens
	 * for that item.
	 */
	private View.OnClickListener particular = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag is the Integer position set in bindListItemView; unboxing fails if no tag
			// was set.
			int index = (Integer) v.getTag();

			selectedItemIndex = index ;
			Item item = resp.items.get(selectedItemIndex);
			selectedItem = item ;
			v.performLongClick();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The placeholder is set before any row can ask BitmapManager for a picture.
		BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(this.getResources(), R.drawable.profile_pic_default));

		firstLoad = true;
		size65 = ConverterUtil.getDensitySize(this, 65);
		path = getIntent().getStringExtra("path");
		sharerItem = (Item) getIntent().getSerializableExtra("data");
		mPositon = getIntent().getIntExtra(CURRENT_PAGE, 0);
		fetchingList = Collections.synchronizedList(new ArrayList<String>());

		viewType = getIntent().getStringExtra("viewType");

		sp = this.getSharedPreferences("com.obmemex.android.uhub",
				Context.MODE_PRIVATE);

		// retrieve saved type and folder from preference
		if (org.apache.commons.lang.StringUtils.isBlank(viewType)) {
			// Without an explicit view type, the saved one for this page is used, and "date" when
			// none was saved.
			viewType = sp.getString("com.obmemex.android.videolist.selection"
					+ mPositon, "date");
		}

		// Only folder mode restores a saved folder; with none saved, it opens at the share root.
		if ("folder".equals(viewType)) {
			if (org.apache.commons.lang.StringUtils.isBlank(path) || path == null) {
				path = sp.getString(
						"com.obmemex.android.videolist.selection.subfolder"
								+ mPositon, "/SPACE/CLOUD/uHub Share");
			}
		}
		// Saves the current path for this page on every create, so a later folder-mode launch of
		// this page reopens the same folder.
		sp.edit()
				.putString(
						"com.obmemex.android.videolist.selection.subfolder"
								+ mPositon,
						path).commit();

		isEN = ((SpaceApplication) this.getApplicationContext()).languageType == 0;

		// viewType, path and the preferences are set before the base onCreate runs, since
		// getRequestParms and bindListItemView read them.
		super.onCreate(savedInstanceState);

		// emptyView is only usable after the base onCreate has run.
		emptyView.setText(this.getResources().getText(R.string.no_movie));

	}

	@Override
	protected void handleMenuRefresh() {
		super.handleMenuRefresh();
	}

	@Override
	protected int getMainLayoutID() {

		return R.layout.main_list;
	}

	@Override
	protected CharSequence getTitleButtonText() {

		return this.getResources().getText(R.string.first_menu_item_text);
	}

	@Override
	protected CharSequence getTitleText() {

		return this.getResources().getText(R.string.title_theater);
	}

	@Override
	protected boolean isTitleBtnVisable() {

		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	/**
	 * Builds one row. A row whose thumbnail URL is not in the cache is always inflated fresh
	 * instead of reused, so a recycled view never shows another item's picture while the fetch
	 * runs. The holder keeps the button, info area and share icon chosen when the row was
	 * inflated.
	 */
	@Override
	protected View bindListItemView(final int position, View convertView,
			ViewGroup parent) {

		boolean exist = true;
		boolean isFile = false;

		MovieItem item = (MovieItem) listAdapter.getItem(position);

		if (!CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)) {
			convertView = null;
		}

		MoveItemHolder holder = null;

		if (convertView == null) {

			convertView = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.movie_item, null);

			holder = new MoveItemHolder();

			holder.folder_item = (LinearLayout) convertView
					.findViewById(R.id.folder);
			holder.folder_name = (TextView) convertView
					.findViewById(R.id.folder_name);
			holder.image_folder = (ImageView) convertView
					.findViewById(R.id.image_folder);

			holder.move_item = (LinearLayout) convertView
					.findViewById(R.id.file);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.thumbnail_mark = (ImageView) convertView
					.findViewById(R.id.thumbnail_mark);
			holder.move_name = (TextView) convertView.findViewById(R.id.name);
			holder.duration = (TextView) convertView
					.findViewById(R.id.duration);

			// Folder rows use the second button and info area and show the owner's email; file
			// rows use the first set.
			if ("FOLDER".equals(item.mediatype)) {
				holder.move_image_button = (Button) convertView
						.findViewById(R.id.file_image_button2);
				holder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area2);
				TextView emailtv = (TextView) convertView
						.findViewById(R.id.email);
				emailtv.setVisibility(View.VISIBLE);
				emailtv.setText(item.email);
				holder.file_share_image = (ImageView) convertView
						.findViewById(R.id.folder_item_share_status_ico);
			} else {
				holder.move_image_button = (Button) convertView
						.findViewById(R.id.image_button);
				holder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area);
				holder.file_share_image = (ImageView) convertView
						.findViewById(R.id.file_item_share_status_ico);
			}

			holder.info_area.setVisibility(View.VISIBLE);
			holder.item = item;

			convertView.setTag(holder);

		} else {

			holder = (MoveItemHolder) convertView.getTag();
			holder.item = item;
		}

		// toggle between folder and file view
		if ("folder".equals(viewType)) {
			// In folder mode a FOLDER item shows the folder block, and at the share root its info
			// area is hidden and its thumbnail loaded as the folder picture; every other case
			// renders as a file.
			if ("FOLDER"
					.equals(item.mediatype)) {
				holder.folder_item.setVisibility(View.VISIBLE);
				holder.move_item.setVisibility(View.GONE);

				holder.folder_name.setText(item.name);

				if ("/SPACE/CLOUD/uHub Share"
						.equalsIgnoreCase(path)) {
					holder.info_area.setVisibility(View.GONE);
					BitmapManager.INSTANCE.loadBitmap(((Item) item).thumbnailencodedurl,
							holder.image_folder, size65, size65);
				}
			} else {
				isFile = true;
			}
		} else {
			isFile = true;
		}

		if (isFile) { // render as file

			if (item.status == null || item.status.equals("F")) {// if the video status is error,
				// error image is needed here
				holder.thumbnail.setImageResource(isEN ? R.drawable.movie_thumbnail_error
						: R.drawable.movie_thumbnail_error_cn);

			} else if (item.status.equals("Y")) {
				// With status "Y", a cached bitmap is shown directly, and the downloaded mark
				// appears when a local copy exists as either a theater or a file download.
				if (CacheManager.getCacheMap().containsKey(
						item.thumbnailencodedurl)) {
					Log.d("PCCW_uHub", "Theater get cache thumbnail.");
					holder.thumbnail.setImageBitmap((Bitmap) CacheManager.getCacheMap()
							.get(item.thumbnailencodedurl));
					exist = DownloadUtils.isLocalTheaterExists(item.logicalpath)
							|| DownloadUtils.isLocalFileExists(item.logicalpath);
					if (exist) {
						holder.thumbnail_mark.setVisibility(View.VISIBLE);
					} else {
						holder.thumbnail_mark.setVisibility(View.GONE);
					}

				} else {

					if (item.thumbnailencodedurl != null) {
					}

					// Fetches the thumbnail in the background with the row position and URL as
					// parameters. On success the bitmap is cached under the URL of the item now at
					// that position, and notifyDataSetChanged rebinds the row, which then takes
					// the cached branch.
					new AsyncServerTask(this) {

						int position;
						String thumbnailencodedurl;

						@Override
						protected void doSuccess(Object result) {
							if (result != null) {
								// A null result means the URL was already being fetched, so the
								// list entry is left for the task that owns it.
								fetchingList.remove(thumbnailencodedurl);
								Bitmap bitMap = (Bitmap) result;
								CacheManager
										.getCacheMap()
										.put(((MovieItem) listAdapter
												.getItem(position)).thumbnailencodedurl,
												bitMap);
								listAdapter.notifyDataSetChanged();
							}
						}

						@Override
						protected Object doSeverRequest(Object... params)
								throws BusinessException {

							position = ((Integer) params[0]).intValue();
							thumbnailencodedurl = (String) params[1];

							// skip thumbnails that are already being fetched
							if (!fetchingList
									.contains(thumbnailencodedurl)) {
								fetchingList.add(thumbnailencodedurl);

								// getImageData reads the cache file named by the item id or
								// downloads the bytes, and decodeByteArray turns them into the
								// bitmap.
								byte[] bb = getImageData(thumbnailencodedurl,
										item.id);
								Bitmap myBitmap = BitmapFactory.decodeByteArray(
										bb, 0, bb.length);
								return myBitmap;
							}
							return null;
						}
					}.execute(position, item.thumbnailencodedurl);
				}
			} else if (item.status.equals("T") || item.status.equals("N")) {
				// if the video status is transcoding, transcoding image is
				// needed here
				holder.thumbnail.setImageResource(isEN ? R.drawable.movie_thumbnail_transcoding
						: R.drawable.movie_thumbnail_transcoding_cn);
			}

			holder.folder_item.setVisibility(View.GONE);
			holder.move_item.setVisibility(View.VISIBLE);

			// The title is preferred, and the name is used when the title is blank; a missing
			// duration is formatted as "0".
			holder.move_name
					.setText(org.apache.commons.lang.StringUtils
							.isBlank(item.title) ? item.name : item.title);
			holder.duration.setText(ConverterUtil.humanTime(
					(item.duration == null ? "0" : item.duration), ConvertType.MOVIE));

		}

		// Two share flags pick the icon: both set gives the group URL indicator, only sharestate
		// gives the URL indicator, only groupsharestate gives the share-out indicator, and neither
		// hides the icon.
		if(item.sharestate && item.groupsharestate){

			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.indicator_groupurl);

		} else if(item.sharestate && !item.groupsharestate){

			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.indicator_url);

		} else if(!item.sharestate && item.groupsharestate){

			holder.file_share_image.setVisibility(View.VISIBLE);
			holder.file_share_image.setImageResource(R.drawable.share_out_indicator);

		} else {

			holder.file_share_image.setVisibility(View.GONE);

		}

		// The position is tagged on both the info area and the button so the particular listener
		// can find the item.
		holder.info_area.setTag(Integer.valueOf(position));
		holder.info_area.setOnTouchListener(detailed);
		holder.info_area.setOnClickListener(particular);

		button = holder.move_image_button;
		button.setTag(Integer.valueOf(position));
		button.setOnTouchListener(detailed);
		button.setOnClickListener(particular);

		return convertView;
	}

	@Override
	protected void onDestroy() {
		// In folder mode the path is saved again, which also keeps a fallback to the share root
		// made by onDataLoadComplete.
		if ("folder".equals(viewType)) {
			sp.edit()
					.putString(
							"com.obmemex.android.videolist.selection.subfolder"
									+ mPositon,
							path).commit();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// List positions include header rows, so the index into resp.items subtracts them; with
		// the sharer header shown, position 3 becomes index 2.
		int offset = ((ListView) listView).getHeaderViewsCount();

		if (view.getTag() != null) {
			MovieItem item = ((MoveItemHolder) view.getTag()).item;
			if (item != null) {
				selectedItemIndex = position - offset;
				if (selectedItemIndex <= resp.items.size()) {

					if ("folder".equals(viewType))
					{
						// A VIDEO item plays only when its status is set and is not "F", "T" or
						// "N"; any other media type opens as a subfolder.
						if (item.mediatype.equals("VIDEO")) {
							// Video
							if (item.status != null
									&& !item.status.equals("F")
									&& !item.status.equals("T")
									&& !item.status.equals("N")) {
								playVideo();
							}
						} else {
							// Folder
							Intent intent = new Intent(this,
									TheaterShareActivity.class);
							// At the share root, the tapped folder becomes the header item for the
							// child screen; deeper screens pass the same item on, so the header
							// keeps showing the top shared folder.
							if (path.equals("/SPACE/CLOUD/uHub Share")) {
								intent.putExtra("data", item);
							} else {
								intent.putExtra("data", sharerItem);

							}
							intent.putExtra("path", item.logicalpath);
							intent.putExtra(
									CURRENT_PAGE,
									mPositon);
							intent.putExtra("viewType",
									"folder");
							if (activityGroup == null) {
								activityGroup = this;
							}
							((SubActivityGroup) activityGroup).addActivity(
									TheaterShareActivity.class, intent);
						}
					} else {
						if (item.status != null
								&& !item.status.equals("F")
								&& !item.status.equals("T")
								&& !item.status.equals("N")) {
							playVideo();
						}
					}

				}
			}
		}

	}

	/**
	 * Computes the item index from the menu position minus header rows and ignores positions
	 * outside resp.items. No menu is offered for the share root itself or for items listed
	 * directly in it. Otherwise fileName is kept for the delete prompt and alertContextMenu shows
	 * the choices.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int offset = ((ListView) listView).getHeaderViewsCount();

		int position = info.position - offset;

		selectedItemIndex = position;

		if (selectedItemIndex >= 0 && selectedItemIndex < resp.items.size()) {
			MovieItem item = (MovieItem) (selectedItem = (MovieItem) (resp.items
					.get(position)));

			if ("/SPACE/CLOUD/uHub Share"
					.equalsIgnoreCase(selectedItem.logicalpath)
					|| "/SPACE/CLOUD/uHub Share"
							.equals(path)) {
				return;
			}
			selectedItem = (MovieItem) resp.items.get(position);
			fileName = selectedItem.name;

			alertContextMenu();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item ids 0, 1, 2 and 4 map to play, info, delete and share.
		switch (item.getItemId()) {
		case 0: // play
			playVideo();
			break;
		case 1: // info
			openItemInfo(selectedItem);
			break;
		case 2: // delete

			// Deleting runs only after the user confirms in the dialog; choosing no just closes
			// it.
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.theater_title)
					.setMessage(
							FileUtils
									.getConfirmString(
											R.string.spacefiles_common_delete_confirm,
											fileName, this))
					.setPositiveButton(R.string.theater_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteTheater();
								}
							}).setNegativeButton(R.string.theater_no, null)
					.create();

			dialog.show();

			break;
		case 4: // share
			// Folders open FolderShareManageActivity with the item under "foderitem"; files start
			// ShareActivity from the grandparent activity with request code 11001.
			if (selectedItem.structuraltype.equals("FOLDER")) {
				Intent tempIntent = new Intent(this,
						FolderShareManageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("foderitem", selectedItem);
				tempIntent.putExtras(bundle);
				startActivity(tempIntent);
			} else {
				Intent tempIntent = new Intent(this, ShareActivity.class);
				tempIntent.putExtra("data", selectedItem);
				this.getParent()
						.getParent()
						.startActivityForResult(tempIntent,
								11001);
			}
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	// play video

	private void playVideo() {
		boolean whichway = false;
		MovieItem item = (MovieItem) resp.items.get(selectedItemIndex);
		// Status "Y" checks for a theater download, and other statuses check for a file download.
		if (item.status.equals("Y")) {
			whichway = true;
		}

		boolean is3GEnable = getSharedPreferences(
				"com.obmemex.android.uhub",
				Context.MODE_PRIVATE).getBoolean(
				"Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);

		if (!is3GEnable) {
			if (!NetworkStatusHelper.getInstance().isWifiConnected(this)
					&& !NetworkStatusHelper.getInstance().isMobileConnected(
							this)) {
				warningForUnconnection();
				return;
			}
			if (!NetworkStatusHelper.getInstance().isWifiConnected(this)) {
				Log.d("PCCW_uHub", "path = " + item.logicalpath);
				if (whichway) {
					if (!DownloadUtils
							.isLocalTheaterExists(item.logicalpath)) {
						showCellularWarning();
						return;
					}
				} else {
					if (!DownloadUtils.isLocalFileExists(item.logicalpath)) {
						showCellularWarning();
						return;
					}
				}

			}

		}

		Intent intent = new Intent(this, VideoPlayerActivity.class);

		// The player receives the list and index through static fields before it starts, and
		// lastPos 0 starts playback from the beginning.
		VideoPlayerActivity.itemList = resp.items;
		VideoPlayerActivity.index = selectedItemIndex;
		VideoPlayerActivity.lastPos = 0;

		startActivity(intent);
	}

	// delete video
	private void deleteTheater() {

		// Runs the delete through a blocking task on the parent activity; on success it removes
		// selectedItem from the list and redraws. logicalpath and selectedItem are both set from
		// the same context-menu selection.
		new BlockingServerTask(this.getParent()) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {

				// logicalpath is set when the context menu is built for a file or folder.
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
	 * Returns flat key-value pairs. Folder mode at the share root asks for sharevideolistbyfolder
	 * by name ascending; "date" asks for sharevideolist by createDate descending; every other
	 * case, including folder mode below the root, asks for sharevideolist by name ascending for
	 * the current path.
	 */
	@Override
	protected Object[] getRequestParms() {

		if ("folder".equals(viewType)
				&& path.equals("/SPACE/CLOUD/uHub Share")) {
			return new Object[] { "act",
					"sharevideolistbyfolder",
					"parentpath", path,
					"orderby",
					"name", // by name
					"orderdir",
					"A", };

		} else if ("date".equals(viewType)) {
			return new Object[] {
					"act",
					"sharevideolist",

					"orderby",
					"createDate", // by create date
					"orderdir",
					"D",
					"parentpath", path, };
		} else {
			return new Object[] {
					"act",
					"sharevideolist",
					"orderby",
					"name", // by name
					"orderdir",
					"A",
					"parentpath", path, };

		}

	}

	@Override
	protected void handleMenuView() {

		Intent intent = new Intent(this, ViewSelectionActivity.class);
		intent.putExtra("selection_type",
				"theatre");

		startActivity(intent);

		finish();
	}

	@Override
	protected void onDataLoadComplete() {
		// fall back to the share root when the folder can't be loaded
		if ("folder".equals(viewType)
				&& !"/SPACE/CLOUD/uHub Share".equals(path)
				&& (resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1)) {
			path = "/SPACE/CLOUD/uHub Share";
			resetStatus();
			loadData();
		} else {
			// The header is added after the first completed load only, so reloads never add it
			// twice.
			if (firstLoad) {
				firstLoad = false;
				setHeaderView();
			}
			super.onDataLoadComplete();
		}
	}

	@Override
	protected void loadData() {

		super.loadData();
	}

	/**
	 * Prepares the list for a fresh load: retry text on the loading views, the loading view made
	 * clickable, the sharer header removed, progress and animation stopped, and load-more
	 * disabled.
	 */
	private void resetStatus() {
		((TextView) loadingDataView).setText(getResources().getString(
				R.string.txt_tap_retry));
		loadMoreDataTextView
				.setText(getResources().getString(R.string.txt_tap_retry));
		loadingDataView.setOnClickListener(this);
		isLoading = false;
		if (listView != null && ((ListView) listView).getHeaderViewsCount() > 0) {
			if (upView != null)
				((ListView) listView).removeHeaderView(upView);
		}
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.GONE);
		}
		if (statusBar != null)
			gridAnimation.stop();

		isLoadMoreEnable = false;
	}

	/**
	 * Returns thumbnail bytes for a URL, with fileName as the cache key. When no cache file
	 * exists, the bytes are downloaded and saved under fileName. Otherwise the whole cache file is
	 * read, and if the read fails the bytes are downloaded again without being saved.
	 */
	public byte[] getImageData(String filePath, String fileName) {

		byte[] bb = null;

		if (!FileUtils.getInstance().isCacheFileExist(filePath)) {

			bb = SpaceService.getInstance().downloadThumbnailAlbum(filePath);

			FileUtils.getInstance().saveLPicToCache(fileName, bb);

		} else {

			try {
				FileInputStream fis = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
				// The buffer is sized from the file's channel size, and readFully fills it
				// completely or throws.
				bb = new byte[(int) fis.getChannel().size()];
				new DataInputStream(fis).readFully(bb);
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				bb = null;
			}
			if (bb == null) {
				bb = SpaceService.getInstance().downloadThumbnailAlbum(filePath);
			}
		}

		return bb;
	}

	/**
	 * Switches the view type and saves it for this page; folder mode restarts at "/SPACE/CLOUD".
	 * The refresh then reloads with the new request parameters.
	 */
	public void reSortBy(String viewType) {
		this.viewType = viewType;

		if ("folder".equals(viewType)) {
			path = "/SPACE/CLOUD";
		}

		sp.edit()
				.putString("com.obmemex.android.videolist.selection" + mPositon,
						viewType).commit();

		handleMenuRefresh();
	}

	/**
	 * Folders open FolderInfoActivity and other items VideoInfoActivity, started from the
	 * grandparent activity.
	 */
	private void openItemInfo(Item selectedItem) {
		Intent intent;
		if ("FOLDER"
				.equalsIgnoreCase(selectedItem.structuraltype)) {
			intent = new Intent(this, FolderInfoActivity.class);
		} else {
			intent = new Intent(this, VideoInfoActivity.class);
		}
		intent.putExtra("data", selectedItem);
		this.getParent()
				.getParent()
				.startActivityForResult(intent,
						0);
	}

	private void setHeaderView() {

		// The header shows only below the share root: a path of the root plus "/a" leaves "/a"
		// (length 2), so the header is added with the shared folder's name, email and picture.
		if (path.replace("/SPACE/CLOUD/uHub Share", "").length() > 0) {
			Item item = sharerItem;

			upView = LayoutInflater.from(this).inflate(R.layout.folder_item,
					null);
			upView.setBackgroundResource(R.color.grey_aaa);
			upView.setClickable(false);

			ImageView folderImage = (ImageView) upView
					.findViewById(R.id.image_folder);
			TextView name = (TextView) upView.findViewById(R.id.folder_name);
			TextView email = (TextView) upView.findViewById(R.id.email);
			email.setVisibility(View.VISIBLE);
			name.setText(item.name);
			email.setText(item.email);

			BitmapManager.INSTANCE.loadBitmap(item.thumbnailencodedurl,
					folderImage, size65, size65);

			((ListView) listView).addHeaderView(upView);
		}

	}

	@Override
	protected void clickContextMenuItem(View convertView, String fName) {
		// Maps the tapped menu row to a case index and runs the same actions as
		// onContextItemSelected, plus download (3) through DownloadUtils for the current selection
		// index.
		int viewIndex = getMenuCaseIndex(convertView);
		switch (viewIndex) {
		case 0: // play
			playVideo();
			break;

		case 1: // info
			openItemInfo(selectedItem);
			break;

		case 2: // delete
			Dialog dialog1 = new AlertDialog.Builder(this.getParent())
					.setTitle(R.string.theater_title)
					.setMessage(
							FileUtils
									.getConfirmString(
											R.string.spacefiles_common_delete_confirm,
											fName, this))
					.setPositiveButton(R.string.theater_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteTheater();
								}
							}).setNegativeButton(R.string.theater_no, null)
					.create();
			dialog1.show();
			break;
		case 3: // download
			DownloadUtils.performDownload(this, (ListView) listView, listAdapter,
					selectedItemIndex);
			break;

		case 4: // share
			if (selectedItem.structuraltype.equals("FOLDER")) {
				Intent tempIntent = new Intent(this,
						FolderShareManageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("foderitem", selectedItem);
				tempIntent.putExtras(bundle);
				startActivity(tempIntent);
			} else {
				Intent tempIntent = new Intent(this, ShareActivity.class);
				tempIntent.putExtra("data", selectedItem);
				this.getParent()
						.getParent()
						.startActivityForResult(tempIntent,
								11001);
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected Context getCurrentListContext() {
		return this;
	}

	/**
	 * Adds menu entries for selectedItem before the base builds the list, and records its
	 * logicalpath for deleteTheater. Folders get info, and also delete when access is "RW" or
	 * "RWD", plus group share outside the share root's subtree. Files get download, then delete
	 * depending on their access level, then info.
	 */
	@Override
	protected List<Map<String, Object>> initAdapterListValue(
			List<String> titleArray, List<Integer> iconArray) {
		if("folder".
				equalsIgnoreCase(selectedItem.mediatype)){
			//if is a folder
			logicalpath = selectedItem.logicalpath;
			addInfoMenu();

			if("RW".equals(selectedItem.accesslevel) || "RWD".equals(selectedItem.accesslevel)){
				addDeleteMenu();
				if (!path.startsWith("/SPACE/CLOUD/uHub Share/")) {
					addGroupShareMenu();
				}

			}


		} else {
			//if is a file
			logicalpath = selectedItem.logicalpath;
			addDownloadMenu();
			
			if(!"R".endsWith(selectedItem.accesslevel)){
				addDeleteMenu();
			}
			
			addInfoMenu();

		}
		
		return super.initAdapterListValue(titleArray, iconArray);	
	}
}

/*
 * Shows the upload or download queue chosen by the state_load extra as one list: a header row, the
 * unfinished transfers, a second header, then the finished ones, all read from the DataBaseUtils
 * store. A store callback posts messages to the handler, which reloads the lists, moves one record
 * into the finished list, or redraws a single visible row whose progress has grown. Each row's
 * first button retries, pauses, aborts or opens a file according to the record's isPause state,
 * and the delete button removes the record from the store and the list. Completed files open in
 * the image, video or music player activities through their static item lists, or through a system
 * VIEW intent.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.model.UploadItem;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.io.File;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoadingFilesActivity extends Activity {

	/**
	 * Request code for starting SettingTabActivity from the cellular warning dialog;
	 * onActivityResult only passes results to the superclass.
	 */
	public static final int CELLULAR_REQUEST = 5;
	public static final String IMAGE = "IMAGE";
	protected static final String SHAREPHOTO = "SHAREPHOTO";
	/**
	 * Media type strings compared against Item.mediatype; FILE is also the type passed to the
	 * first server lookup in openFileDirectory.
	 */
	protected static final String PHOTO = "PHOTO";
	protected static final String AUDIO = "AUDIO";
	protected static final String VIDEO = "VIDEO";
	protected static final String FILE = "FILE";
	protected static final String FOLDER = "FOLDER";

	protected ImageLoader imageLoader;

	DisplayImageOptions options;

	/**
	 * Transfer direction from the state_load extra: 1 lists uploads, 2 downloads; initData leaves
	 * out records whose loadStatus differs.
	 */
	int status = 0;
	/**
	 * String resource shown in the size column of waiting rows, picked by init from status.
	 */
	int waitingMessageId = 0;
	/**
	 * Last scroll state reported by the list's scroll listener.
	 */
	int mScrollState = 0;
	ListView lv;
	FilesAdapter filesAdapter;
	/**
	 * Unfinished records; their order fixes adapter rows 1 to size.
	 */
	private ArrayList<FileInfo> fileInfos;
	/**
	 * Finished records (isPause 3), shown after the second header row.
	 */
	private ArrayList<FileInfo> fileInfoFinishs;

	protected static final int UPDATE_CURRENTSIZE = 334;
	protected static final int UPDATE_DATA = 556;

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled there
	 * and the lists change only on the UI thread.
	 */
	Handler hanlder = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {

			case UPDATE_DATA:
				// The id from dataChange; -1 asks for a full reload of both lists.
				long tmpid = (Long) msg.obj;
				int tmpi = 0;
				boolean needRefresh = false;
				if (tmpid == -1) {
					initData();
					needRefresh = true;
				} else {

					// The fresh store copy replaces the list entry while it is unfinished; once it
					// reaches state 3 or full size, the old list object is marked 3 and moved to
					// the finished list. An id not in fileInfos changes nothing and triggers no
					// redraw.
					FileInfo info = DataBaseUtils.getInstance(
							LoadingFilesActivity.this).query(tmpid);
					for (int i = 0, size = fileInfos.size(); i < size; i++) {
						FileInfo tmp = fileInfos.get(i);

						if (tmp.id != tmpid) {
							continue;
						}

						if (info.isPause != 3 && info.currentSize != info.totalSize) {
							LogCat.d("up/downloading file name = " + tmp.name);

							fileInfos.set(i, info);
						} else {
							tmp.isPause = 3;
							// Removing inside the loop works only because the loop breaks right
							// after.
							fileInfos.remove(i);
							fileInfoFinishs.add(tmp);
						}
						tmpi = i;
						needRefresh = true;
						break;
					}
				}

				if (needRefresh) {
					filesAdapter.notifyDataSetChanged();
				}
				break;
			case UPDATE_CURRENTSIZE:
				long currentsize = (Long) msg.obj;
				// arg1 holds the id narrowed to int by fileChange; only entries in state 2
				// (loading) are updated.
				int id = msg.arg1;
				int position = 0;
				for (FileInfo fi : fileInfos) {
					if (fi.id == id && fi.isPause == 2) {

						// only refresh once progress moved by more than 1%
						if ((currentsize - fi.currentSize) * 100 > fi.totalSize) {
							// Example: totalSize 1,000,000 with 100,000 stored; a report of
							// 105,000 gives 500,000, not above the total, so it is skipped;
							// 115,000 gives 1,500,000 and is stored. Skipped reports leave
							// currentSize unchanged, so the gap keeps growing until it passes 1%.
							fi.currentSize = currentsize;
						} else {
							break;
						}

						// position is the index in fileInfos; only that one row is rebound instead
						// of the whole list.
						if (needToUpdateView(position)) {
							LogCat.d("currentsize = " + currentsize);
							updateViewByPosition(position);
						}
						break;
					}
					position++;
				}
				break;
			}
			super.dispatchMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_list);

		status = this.getIntent().getIntExtra("state_load", 0);
		// The placeholder picture shows while loading, for empty URIs and on failure; images are
		// cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.all_file_picture)
				.showImageForEmptyUri(R.drawable.all_file_picture)
				.showImageOnFail(R.drawable.all_file_picture).cacheInMemory()
				.cacheOnDisc().bitmapConfig(
						Bitmap.Config.RGB_565).build();

		imageLoader = ImageLoader.getInstance();
		// Must run before the adapter is set, because getCount reads both lists.
		init();
		lv = (ListView) findViewById(android.R.id.list);
		filesAdapter = new FilesAdapter();
		lv.setAdapter(filesAdapter);

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
	}

	/**
	 * Replaces both lists with fresh ones built from every stored record. A record counts as
	 * finished when its state is 3 or its currentSize equals totalSize, so one with both sizes 0
	 * also lands in the finished list; its state is set to 3 only in memory.
	 */
	private void initData() {
		fileInfos = new ArrayList<FileInfo>();
		fileInfoFinishs = new ArrayList<FileInfo>();
		ArrayList<FileInfo> tmps = DataBaseUtils.getInstance(this).queryAll();
		for (FileInfo info : tmps) {
			if (info.loadStatus == status) {
				if (info.isPause == 3 || info.currentSize == info.totalSize) {
					info.isPause = 3;
					fileInfoFinishs.add(info);
				} else {
					fileInfos.add(info);
				}
			}
		}
	}

	/**
	 * Chooses the waiting text, loads the lists, then registers the store callback that feeds the
	 * handler.
	 */
	private void init() {
		if (status == 2) {
			waitingMessageId = R.string.load_waiting_download;
		} else {
			waitingMessageId = R.string.load_waiting_upload;
		}
		initData();

		DataBaseUtils.getInstance(this).addCallBack(
				new DataBaseUtils.CallBack() {
					@Override
					public void dataChange(long id) {

						// Both callbacks only post messages, leaving all list and view work to the
						// handler.
						Message m = Message.obtain();
						m.what = UPDATE_DATA;
						m.obj = id;
						hanlder.sendMessage(m);
					}

					@Override
					public void fileChange(long id, long currentsize) {
						Message m = Message.obtain();
						m.what = UPDATE_CURRENTSIZE;
						m.obj = currentsize;
						// arg1 is an int, so the long id is narrowed here.
						m.arg1 = (int) id;
						hanlder.sendMessage(m);
					}

				});

	}

	@Override
	protected void onDestroy() {
		// Paired with the addCallBack made in init.
		DataBaseUtils.getInstance(this).removeCallBack();
		if (DeviceChecker.isQ10()) {
			imageLoader.clearMemoryCache();
		}
		super.onDestroy();
	}

	/**
	 * The row for data index p is p+1, so this is true when the first visible row is at or above
	 * it. Rows below the screen also pass; updateViewByPosition drops them when getChildAt returns
	 * null.
	 */
	boolean needToUpdateView(int position) {
		int firstVisiblePosition = lv.getFirstVisiblePosition();
		if (firstVisiblePosition < position + 2) {
			return true;
		}
		return false;
	}

	/**
	 * position is an adapter row. With n unfinished records, rows 1..n map to fileInfos[row-1],
	 * row n+1 is a header, and later rows map to fileInfoFinishs[row-n-2]; e.g. n=3, row 5 gives
	 * finished index 0. Header rows never get here, because getView returns a title view for them.
	 */
	private void bindListItemView(final Holder holder, int position) {
		FileInfo fi;
		if (position <= fileInfos.size()) {
			fi = fileInfos.get(position - 1);
		} else {
			fi = fileInfoFinishs.get(position - fileInfos.size() - 2);
		}
		Item item = (Item) fi.item;

		if (PHOTO.equals(item.mediatype)) {
			// Resetting to the placeholder first keeps a recycled row from showing the previous
			// picture while the new one loads.
			holder.fileImage.setImageResource(R.drawable.all_file_picture);

			// Uploads show the local source file; downloads show the server thumbnail at the size
			// passed to getUrl.
			if (status == 1) {
				setImageViewOfUploadedPhoto(holder.fileImage, fi.srcpath);
			} else {
				setImageViewOfDownloadedPhoto(
						holder.fileImage,
						SpaceService.getInstance().getUrl(
								item.thumbnailencodedurl,
								48));
			}
		} else if (VIDEO.equals(item.mediatype)) {
			holder.fileImage.setImageResource(R.drawable.all_file_film);
		} else if (AUDIO.equals(item.mediatype)) {
			holder.fileImage.setImageResource(R.drawable.all_file_song);
		} else {
			holder.fileImage.setImageResource(R.drawable.all_file_files);
		}

		int state = fi.isPause;
		holder.fileName.setText(fi.name);
		LogCat.d("state = " + state);
		// isPause values used here: 0 waiting, 1 aborted, 2 loading, 3 completed, 4 failed.
		switch (state) {
		case 0: // waiting for load
			holder.fileSize.setText(waitingMessageId);

			holder.progressBar.setVisibility(View.GONE);
			holder.filePercent.setText("");
			holder.btnPause.setText(R.string.load_abort);
			holder.fileSize.setTextColor(Color.WHITE);
			break;
		case 1: // abort
		case 4:
			if (state == 1) {

				// Example: 250 of 1000 bytes gives 25, and the upload or download pattern from
				// getLoadStatePrefix formats "25%" into the text.
				int value = (int) (fi.currentSize * 100 / fi.totalSize);
				String text = getString(R.string.load_aborted);
				text += String.format(getLoadStatePrefix(fi.loadStatus),
						String.valueOf(value) + "%");
				holder.fileSize.setText(text);
			} else {

				// A failed transfer shows its percent only when some bytes moved; 0% is left off.
				int value = (int) (fi.currentSize * 100 / fi.totalSize);
				String text = getString(R.string.load_failed);
				if (value > 0) {
					text += String.format(getLoadStatePrefix(fi.loadStatus),
							String.valueOf(value) + "%");
				}
				holder.fileSize.setText(text);
			}

			holder.progressBar.setVisibility(View.GONE);
			holder.btnPause.setText(R.string.load_retry);
			holder.fileSize.setTextColor(Color.RED);
			holder.filePercent.setText("");
			break;
		case 2: // loading
			holder.fileSize.setText(formetFileSize(fi.totalSize));
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.btnPause.setText(R.string.load_abort);

			setLoadPercent(fi, holder);

			holder.fileSize.setTextColor(Color.WHITE);
			break;
		case 3: // completed
			holder.fileSize.setText(formetFileSize(fi.totalSize));
			holder.progressBar.setVisibility(View.GONE);
			holder.btnPause.setText(R.string.load_open);
			String strStatus;
			if (status == 2) {
				strStatus = getString(R.string.down_label);
			} else {
				strStatus = getString(R.string.uloading);
			}
			// matches needs the whole label to be ASCII letters (or empty). Such labels get a
			// space after the completed text; others are joined directly.
			if (strStatus.matches("^[a-zA-Z]*")) {
				strStatus = " " + strStatus;
			}
			holder.filePercent.setText(getString(R.string.load_completed)
					+ strStatus);
			holder.fileSize.setTextColor(Color.WHITE);
			break;
		default:
			break;
		}

		// The listeners capture this record object and read isPause when clicked, so the action
		// follows the current state even if the row was not redrawn.
		final FileInfo info1 = fi;
		holder.btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int s = info1.isPause;
				LogCat.d("state = " + s);
				switch (s) {
				case 1: // abort
				case 4: // fail
					// Retry starts a new BackGroundLoadService: downloads by item and destination
					// path, uploads by the single source path plus the upload item's alias path
					// and item id.
					if (info1.loadStatus == 2) {
						BackGroundLoadService backGroundLoadService = new BackGroundLoadService(
								getApplicationContext());
						backGroundLoadService.onStart((Item) info1.item,
								info1.destpath, false);
					} else if (info1.loadStatus == 1) {
						BackGroundLoadService backGroundLoadService = new BackGroundLoadService(
								getApplicationContext());
						ArrayList<String> filepaths = new ArrayList<String>();
						filepaths.add(info1.srcpath);
						UploadItem item = (UploadItem) info1.item;
						backGroundLoadService.onStart(filepaths, info1.destpath,
								item.aliasPath, item.itemId);
					}
					break;

				case 2: // loading
					pauseLoadThread(info1);
					break;

				case 0: // waiting for load
					// A waiting record is written to state 1, the aborted state, in the store.
					DataBaseUtils.getInstance(getApplicationContext())
							.updateFileState((int) info1.id, 1);
					break;

				case 3: // completed
					// Downloads open the local copy at destpath/name; uploads look up the server
					// file at destpath/name and use srcpath as the local copy.
					if (info1.loadStatus == 2) {
						openFile((Item) info1.item, info1.destpath
								+ File.separator + info1.name);
					} else if (info1.loadStatus == 1) {
						openFileDirectory(((Item) info1.item).mediatype,
								info1.destpath + File.separator + info1.name,
								info1.srcpath);
					}
					break;
				default:
					break;
				}
			}
		});

		holder.btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A running transfer is paused first, then its record is deleted.
				if (info1.isPause == 2) {
					pauseLoadThread(info1);
				}
				DataBaseUtils.getInstance(getApplicationContext()).delById(
						info1.id);
				// position is the row captured at bind time, mapped back with the same offsets
				// used at the top of this method; notifyDataSetChanged rebinds the visible rows,
				// so the captured rows stay in step after each removal.
				if (position > fileInfos.size() + 1) {
					fileInfoFinishs.remove(position - 2 - fileInfos.size());
				} else {
					fileInfos.remove(position - 1);
				}
				ProgressUtils.getInstance().updateloadNumbers(
						getApplicationContext(), false);
				filesAdapter.notifyDataSetChanged();
			}

		});

	}

	private void updateViewByPosition(int position) {
		// convert the data index into a list row, skipping the header rows
		int i = position + 1;
		// Rows past the unfinished list also skip the second header.
		if (i > fileInfos.size()) {
			i = i + 1;
		}
		if (i < 0 || i >= fileInfos.size() + fileInfoFinishs.size() + 2) {
			return;
		}
		int visiblePos = lv.getFirstVisiblePosition();
		// getChildAt counts from the first visible row, so an off-screen row gives null; a
		// TextView child is a header row with no Holder.
		View view = lv.getChildAt(i - visiblePos);
		if (view == null || view instanceof TextView) {
			return;
		}

		Holder holder = (Holder) view.getTag();

		bindListItemView(holder, i);
	}

	private void setImageViewOfDownloadedPhoto(final ImageView imageView,
			String srcpath) {
		imageLoader.displayImage(srcpath, imageView, options);
	}

	private void setImageViewOfUploadedPhoto(final ImageView imageView,
			String srcpath) {
		// The local path is turned into a file URI for the image loader.
		imageLoader.displayImage("file://" + srcpath, imageView, options);
	}

	/**
	 * Writes state 0, the waiting state, for the record.
	 */
	private void updateFileStateById(long id) {
		DataBaseUtils.getInstance(getApplicationContext()).updateFileState(id,
				0);
	}

	/**
	 * Only a loading record with a nonzero size updates the percent text and bar; otherwise both
	 * keep their old content and 0 is returned.
	 */
	private int setLoadPercent(FileInfo fi, Holder holder) {
		int value = 0;
		if (fi.totalSize != 0 && fi.isPause == 2) {
			value = (int) (fi.currentSize * 100 / fi.totalSize);
			holder.filePercent
					.setText(String.valueOf(value) + "%");
			holder.progressBar.setProgress(value);
		}
		return value;
	}

	private void pauseLoadThread(FileInfo fi) {

		// Broadcasts the record's id and direction under LOAD_ACTION, plus the loadState code
		// 3343, to whichever receiver handles pausing.
		Intent intent = new Intent();
		intent.putExtra("loadState", 3343);
		intent.putExtra("state_load", fi.loadStatus);
		intent.putExtra("id", fi.id);
		intent.setAction("com.obmemex.android.uhub.LOAD_ACTION");
		sendBroadcast(intent);
	}

	void openFileDirectory(String mediaType, String path, String realPath) {
		// The mediatype field is set by doSeverRequest and read in doSuccess, carrying the
		// server's type from the request to the result handling.
		new BlockingServerTask(getParent()) {
			String mediatype = "";

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					if (AUDIO.equalsIgnoreCase(mediatype)) {
						ItemListResponse respT = (ItemListResponse) result;
						if (respT != null && mediatype.equals(AUDIO)) {

							// The audio list is searched for the entry whose logicalpath equals
							// the requested server path; no match plays nothing.
							for (int i = 0; i < respT.items.size(); i++) {
								JukeboxItem playItem = (JukeboxItem) respT.items.get(i);
								if (playItem.logicalpath
										.equals(path)) {
									playMusic(playItem);
									return;
								}
							}

						}
					} else {
						@SuppressWarnings("unchecked")
						ResponseContext<ItemResponse> itemResponse = (ResponseContext<ItemResponse>) result;
						// For other types the result is the second getItemInfo response; a nonzero
						// result code opens nothing.
						if (itemResponse.resp.actionresult.resultcode == 0) {
							Item item = itemResponse.resp.item;
							LogCat.d("mediaType = " + item.mediatype);
							if (item.mediatype.equalsIgnoreCase(PHOTO)) {
								openUploadPhoto(item, realPath);
							} else if (item.mediatype.equalsIgnoreCase(VIDEO)) {
								openUploadedVideo(item);
							} else {
								openOtherFile(realPath, item);
							}
						}
					}
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				Object o;
				// The server file is looked up first; a nonzero result code returns null, which
				// doSuccess ignores.
				ResponseContext<ItemResponse> itemResponse = ItemService
						.getInstance().getItemInfo(path, FILE);
				if (itemResponse.resp.actionresult.resultcode == 0) {

					Item item = itemResponse.resp.item;
					mediatype = item.mediatype;
					LogCat.d("mediatype = " + mediatype);

					if (AUDIO.equalsIgnoreCase(item.mediatype)) {
						// For audio, fetches the shared track list: the getParms pairs, followed
						// by start 0 and count 0 as key/value pairs.
						ArrayList<Object> param = new ArrayList<Object>(20);
						param.addAll(Arrays.asList(getParms(item.mediatype)));
						param.add("start");
						param.add(0);
						param.add("count");
						param.add(0);

						o = SpaceService.getInstance()
								.fetchList(param);
					} else {
						// Other types are looked up again by their own logical path and media
						// type.
						o = ItemService.getInstance().getItemInfo(
								item.logicalpath, item.mediatype);
					}
				} else {
					o = null;
				}

				return o;
			}
		}.execute();
	}

	/**
	 * The player reads its one-item list and start index from static fields, so they are set
	 * before it starts. This overload is chosen for the JukeboxItem argument.
	 */
	private void playMusic(JukeboxItem playItem) {
		Intent i = new Intent(LoadingFilesActivity.this,
				MusicPlayerActivity.class);
		i.putExtra("shuffle_music_player", false);
		MusicPlayerActivity.index = 0;
		ArrayList<Item> playList = new ArrayList<Item>();
		playList.add(playItem);
		MusicPlayerActivity.itemList = playList;
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Show cellular warning.
	 * 
	 */
	protected void showCellularWarning() {
		// Negative closes the dialog and also finishes when the runtime class's simple name is
		// MusicPlayerActivity; neutral opens settings with CELLULAR_REQUEST. The dialog sets no
		// positive button.
		final String className = this.getClass().getSimpleName();
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
				case DialogInterface.BUTTON_POSITIVE:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					if (className.equals("MusicPlayerActivity")) {
						finish();
					}
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					Intent intent = new Intent();
					intent.setClass(LoadingFilesActivity.this,
							SettingTabActivity.class);
					startActivityForResult(intent, CELLULAR_REQUEST);
					break;
				default:
					break;
				}
			}
		};

		new AlertDialog.Builder(getParent())
				.setMessage(
						getResources().getString(
								R.string.message_cellular_warning))
				.setTitle(
						getResources().getString(
								R.string.message_cellular_warning_title))
				.setNegativeButton(R.string.settingactivity_dialog_cancel,
						clickListener).setNeutralButton(
						R.string.btn_name_to_options, clickListener).create()
				.show();
	}

	private void openUploadedVideo(Item item) {
		// The item must be a MovieItem, or the cast throws.
		MovieItem selectItem = (MovieItem) item;

		selectItem.logicalpath = item.logicalpath;
		LogCat.d("NetworkStatusHelper.getInstance().isWifiConnected(this) = "
				+ NetworkStatusHelper.getInstance().isWifiConnected(this));
		// Video plays only on Wi-Fi unless the Enable_Cellular_Data preference (default from
		// Constants) allows mobile data; otherwise the warning is shown.
		if (getSharedPreferences(
				"com.obmemex.android.uhub",
				MODE_PRIVATE).getBoolean(
				"Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE) == false
				&& NetworkStatusHelper.getInstance().isWifiConnected(this) == false) {
			this.showCellularWarning();
		} else {
			Log.d("PCCW_uHub", "==========SpaceFilesActivity======PlayVideo");
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			ArrayList<Item> playList = new ArrayList<Item>();
			playList.add(selectItem);
			// Static hand-off of a one-item list, starting at index 0 and position 0.
			VideoPlayerActivity.itemList = playList;
			VideoPlayerActivity.index = 0;
			VideoPlayerActivity.lastPos = 0;
			startActivity(intent);
		}
	}

	/**
	 * Uses the local copy's path as the image URL; showPictrue opens the viewer only when that
	 * field is non-null.
	 */
	private void openUploadPhoto(Item item, String path) {
		item.thumbnailencodedurl = path;
		showPictrue(item);
	}

	/**
	 * Returns request parameters as alternating keys and values.
	 */
	private Object[] getParms(String mediaType) {
		Object[] objects;
		if (AUDIO.equals(mediaType)) {
			objects = new Object[4];
			objects[0] = "act";
			objects[1] = "shareaudiolist";
			objects[2] = "groupby";
			objects[3] = "alltracks";
		} else {
			objects = new Object[2];
			objects[0] = "act";
			objects[1] = "iteminfo";
		}
		return objects;
	}

	/**
	 * Thresholds are 1024, 1024² and 1024³. "#.00" always prints two decimals and drops a leading
	 * zero: 1536 gives "1.50KB", 500 gives "500.00B", 0 gives ".00B". The decimal separator
	 * follows the default locale.
	 */
	public String formetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "GB";
		}
		return fileSizeString;
	}

	void openFile(Item item, final String path) {

		item.thumbnailencodedurl = path;
		File f = new File(path);
		// A missing local file shows a toast and opens nothing.
		if (!f.exists()) {
			ToastUtil.textToast(getApplicationContext(), R.string.file_not_found,
					Toast.LENGTH_SHORT);
			return;
		}
		String mediaType;
		if (item == null) {
			LogCat.d("item==null");
			return;
		}
		mediaType = item.mediatype;
		// logicalpath is replaced by the local path, so openOtherFile takes the extension from the
		// local file name.
		item.logicalpath = path;
		LogCat.d("path=" + path);
		LogCat.d("item.logicalpath=" + item.logicalpath);
		if (mediaType.equals(PHOTO)) {
			item.thumbnailencodedurl = path;
			showPictrue(item);
		} else {
			openOtherFile(path, item);
		}
	}

	protected void openOtherFile(String path, Item item) {
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String mimeType;
		String extension;
		// Whether an extension exists is judged on path, but the text comes from item.logicalpath.
		// openFile makes the two equal; from openFileDirectory they are the server and local
		// paths. "Report.PDF" gives "pdf". MimeTypeMap returns null for an unknown extension, so
		// the intent then carries no type.
		if (path.lastIndexOf(".") == -1) {
			extension = "unkown";
		} else {
			extension = item.logicalpath.substring(item.logicalpath
					.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
		}
		mimeType = mtm.getMimeTypeFromExtension(extension);
		File file = new File(path);
		Uri uriPath = Uri.fromFile(file);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(uriPath, mimeType);
		// If no app handles the intent, a toast reports an unknown file type.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.textToastShowLong(this, R.string.unknown_file_type);
		}
	}

	private void playMusic(Item playItem) {
		Intent i = new Intent(LoadingFilesActivity.this,
				MusicPlayerActivity.class);
		i.putExtra("shuffle_music_player", false);
		// Unlike the JukeboxItem overload, this one adds NEW_TASK and marks the file as local.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("isLocalFile", true);
		MusicPlayerActivity.index = 0;
		ArrayList<Item> playList = new ArrayList<Item>();
		playList.add(playItem);
		MusicPlayerActivity.itemList = playList;
		startActivity(i);
	}

	private void showPictrue(Item item) {
		showPictrue(item, false);
	}

	/**
	 * Builds a one-item list (index 0) for the viewer's static fields, sets the XImageView loaded
	 * flag, and asks the viewer to hide its panel.
	 */
	private void showPictrue(Item item, boolean isLocalImageSelected) {
		if (item.thumbnailencodedurl != null) {
			ArrayList<Item> itemList = new ArrayList<Item>();
			itemList.add(item);
			ImageViewerActivity.index = itemList.indexOf(item);
			ImageViewerActivity.itemList = itemList;
			XImageView.isAllLoaded = true;

			Intent i = new Intent(this, ImageViewerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("hide_panel", true);
			i.putExtra("file_selected", isLocalImageSelected);
			startActivity(i);
		}
	}

	/**
	 * Returns a format pattern whose placeholder takes the percent text; null for any state other
	 * than 1 and 2.
	 */
	private String getLoadStatePrefix(int state) {
		String string = null;
		switch (state) {
		case 1:
			string = getString(R.string.load_up_state_prefix);
			break;
		case 2:
			string = getString(R.string.load_down_state_prefix);
			break;
		default:
			break;
		}
		return string;
	}

	class FilesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Both header rows are counted even when the lists are empty.
			return fileInfos.size() + fileInfoFinishs.size() + 2;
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
		public boolean isEnabled(int position) {
			boolean enabled = true;
			// The two header rows are disabled; getView uses this to tell them apart.
			if (position == 0 || position == fileInfos.size() + 1) {
				enabled = false;
			} else {
				enabled = super.isEnabled(position);
			}
			return enabled;
		}

		/**
		 * Header 0 shows the number of unfinished transfers, and the other header shows the upload
		 * or download label; a new TextView is built on each call.
		 */
		TextView getTitleView(int position) {
			TextView tv = new TextView(getApplicationContext());
			tv.setText(String.valueOf(position));
			tv.setTextColor(Color.WHITE);
			tv.setTextSize(18f);
			String message;
			if (position == 0) {
				if (status == 1) {
					message = getString(R.string.load_uploading,
							String.valueOf(fileInfos.size()));
				} else {
					message = getString(R.string.load_downloading,
							String.valueOf(fileInfos.size()));
				}
			} else {
				if (status == 1) {
					message = getString(R.string.load_upload);
				} else {
					message = getString(R.string.load_download);
				}
			}
			tv.setText(message);
			return tv;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (!isEnabled(position)) {
				return getTitleView(position);
			}

			Holder holder = null;
			// Recycled header TextViews have no Holder, so a fresh item layout is inflated instead
			// of reusing them.
			if (view == null || view instanceof TextView) {
				holder = new Holder();
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.load_item, null);
				holder.fileName = (TextView) view
						.findViewById(R.id.file_name);
				holder.fileSize = (TextView) view
						.findViewById(R.id.file_size);
				holder.filePercent = (TextView) view
						.findViewById(R.id.file_percent);
				holder.btnPause = (Button) view.findViewById(R.id.pause);
				holder.btnDel = (Button) view.findViewById(R.id.del);
				holder.progressBar = (ProgressBar) view
						.findViewById(R.id.progressBar);
				holder.fileImage = (ImageView) view.findViewById(R.id.file_image);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			bindListItemView(holder, position);
			return view;
		}

	}

	/**
	 * Child views of one item row, kept as the row's tag so rebinding skips findViewById.
	 */
	class Holder {
		public TextView fileName;

		public TextView fileSize;

		public TextView filePercent;

		public ProgressBar progressBar;

		public Button btnPause;

		public Button btnDel;

		public ImageView fileImage;
	}

}

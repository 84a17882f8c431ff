/*
 * Lists music from the remote space service in one of five views (album, artist, genre, all tracks
 * or folder), picked from intent extras or, when none is given, from the selection saved in shared
 * preferences for the current page position. getRequestParms turns the view and the album, artist,
 * genre and type filters into the key/value request for the list, and onDataLoadComplete and
 * bindListItemView turn the response into rows, fetching thumbnails in the background into
 * CacheManager's shared map. Tapping a row either pushes another JukeboxActivity with narrower
 * extras onto the SubActivityGroup, or hands resp.items to MusicPlayerActivity through its static
 * fields. A broadcast receiver and the static id and index fields keep the now-playing marker in
 * step with the player, and the row's info button or a long press opens play, info, delete,
 * download and share actions.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.AlbumItemHolder;
import com.obmemex.android.uhub.model.ArtistItemHolder;
import com.obmemex.android.uhub.model.FolderItemHolder;
import com.obmemex.android.uhub.model.GenreItemHolder;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.TracksItemHolder;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConvertType;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Show the jukebox items list
 */
public class JukeboxActivity extends BaseListActivity {

	/**
	 * Key prefix under which onDestroy saves the current path, suffixed with the page position,
	 * e.g. "music.view.selection.subfolder2" for position 2.
	 */
	private static final String MUSIC_VIEW_SELECTION_SUBFOLDER = "music.view.selection.subfolder";
	/**
	 * Message code posted by showOneAlbumSong and read by handler to open the artist's albums or
	 * tracks.
	 */
	private static final int OPEN_ALBUM = 100;
	private String albumName;
	private String artistName;
	private String genreName;
	/**
	 * Null unless the intent sets it; in the alltracks view it selects the "allsong" request
	 * variants ("genre", "album" or any other value).
	 */
	private String typeName = null;
	/**
	 * One of "album", "artist", "genre", "alltracks" or "folder"; an unknown value gets the tracks
	 * row layout in bindListItemView and the album request in getRequestParms.
	 */
	public String viewType;
	/**
	 * Set by reSortBy to "album" for the artist view and "alltracks" for the album view, and
	 * passed on by the linearLayout listener.
	 */
	private String subViewType;
	private String logicalpath;
	/**
	 * Thumbnail sizes in pixels for this screen's density: 90dp for album art fetched through
	 * getImageData, 65dp for track art.
	 */
	int size90;
	int size65;
	private SharedPreferences sp;
	/**
	 * True only while the last row of an alltracks list is on screen and more data may be loaded;
	 * onScrollStateChanged loads the next part when scrolling stops with this set.
	 */
	private boolean isScrollToEnd = false;
	/**
	 * Intent extra carrying the page position; the position also suffixes the preference keys.
	 */
	public static final String CURRENT_PAGE = "_VIEW_LOCATION";
	/**
	 * Static copies of the player's now-playing id and index, shared by every instance of this
	 * screen; onCreate refreshes them from MusicPlayerActivity and the broadcast receiver
	 * overwrites them. An index of -1 or a null id means no row is marked.
	 */
	private static String id = MusicPlayerActivity.nowPlayingId;
	public static int index = MusicPlayerActivity.index;
	/**
	 * Overwritten on every bind of a track row, so it holds the now-playing button of the last row
	 * bound.
	 */
	private ImageView nowPlayingButton;
	private BroadcastReceiver br;
	/**
	 * Page position from the CURRENT_PAGE extra, 0 by default; passed to every child screen and
	 * used in both preference keys.
	 */
	private int mPositon = 0;
	/**
	 * Header row created by setListViewHeader; resetStatus and reSortBy remove it from the list.
	 */
	private View headView;
	private Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		size90 = ConverterUtil.getDensitySize(this, 90);
		size65 = ConverterUtil.getDensitySize(this, 65);

		// All filters come from the extras of the intent that pushed this screen; missing ones
		// stay null, which getRequestParms treats as "no filter".
		path = getIntent().getStringExtra("path");
		mPositon = getIntent().getIntExtra(CURRENT_PAGE, 0);
		albumName = getIntent().getStringExtra("albumName");
		artistName = getIntent().getStringExtra("artistName");
		genreName = getIntent().getStringExtra("genreName");
		typeName = getIntent().getStringExtra("typeName");
		viewType = getIntent().getStringExtra("viewType");
		subViewType = getIntent().getStringExtra("subViewType");
		sp = getSharedPreferences("com.obmemex.android.uhub",
				MODE_PRIVATE);

		// The static initializers above ran once when the class loaded, so the player's current
		// values are copied again for each new screen.
		index = MusicPlayerActivity.index;
		id = MusicPlayerActivity.nowPlayingId;

		// Without a view type the screen reuses the saved selection for this page, e.g. position 0
		// reads "com.obmemex.android.musiclist.selection0", and falls back to "album".
		if (StringUtils.isBlank(viewType)) {
			viewType = sp.getString("com.obmemex.android.musiclist.selection" + mPositon,
					"album");
		}

		// The inherited count is zeroed for every view except alltracks, which is the only paged
		// view.
		if (!"alltracks".equals(viewType)) {
			count = 0;
		}

		if ("folder".equals(viewType) && !StringUtils.isBlank(path)) {
		}

		// Folder view keeps the path read from the intent. Any other view, or a folder view
		// without a path, starts at the cloud root when super.onCreate runs.
		if (!"folder".equals(viewType) || StringUtils.isBlank(path)) {
			path = "/SPACE/CLOUD";
		}
		super.onCreate(savedInstanceState);

		// Listens for the player's broadcast to move the now-playing marker; onDestroy unregisters
		// it.
		br = new MusicPlayingBroadReciever();
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.obmemex.android.uhub.music.player");
		registerReceiver(br, filter);

	}

	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {

		// Rows are bound from the adapter's item at this position, not from resp.items.
		JukeboxItem item = (JukeboxItem) listAdapter.getItem(position);

		// A recycled row is thrown away while its thumbnail is not yet cached, because the
		// download below writes its bitmap into the captured row view. Items without a thumbnail
		// never hit the cache either, since the key becomes "nullalbum" or "nulltrack", so they
		// always get a fresh row.
		if ("album".equals(viewType)) {
			if (!CacheManager.getCacheMap().containsKey(
					item.thumbnailencodedurl + "album")) {
				convertView = null;
			}
		} else if ("alltracks".equals(viewType)) {
			if (!CacheManager.getCacheMap().containsKey(
					item.thumbnailencodedurl + "track")) {
				convertView = null;
			}
		}

		// The holder type follows the view type: album, artist and genre have their own layouts,
		// and folder and every other view use the tracks layout.
		FolderItemHolder holder;
		if (convertView == null) {

			if ("album".equals(viewType)) {
				convertView = getLayoutInflater().inflate(R.layout.jukebox_item,
						parent, false);
				AlbumItemHolder albumHolder = new AlbumItemHolder();
				albumHolder.folder_item = (LinearLayout) convertView
						.findViewById(R.id.folder);
				albumHolder.folder_name = (TextView) convertView
						.findViewById(R.id.folder_name);
				albumHolder.jubox = (LinearLayout) convertView
						.findViewById(R.id.jubox);
				albumHolder.jubox_album_mag = (ImageView) convertView
						.findViewById(R.id.jubox_album_mag);
				albumHolder.jubox_name = (TextView) convertView
						.findViewById(R.id.jubox_name);
				albumHolder.jubox_duration = (TextView) convertView
						.findViewById(R.id.jubox_duration);
				holder = albumHolder;
			} else if ("artist".equals(viewType)) {
				convertView = getLayoutInflater().inflate(
						R.layout.jukebox_artist_item, parent, false);
				ArtistItemHolder artistHolder = new ArtistItemHolder();
				artistHolder.folder_item = (LinearLayout) convertView
						.findViewById(R.id.folder);
				artistHolder.folder_name = (TextView) convertView
						.findViewById(R.id.folder_name);
				artistHolder.jubox_artist = (LinearLayout) convertView
						.findViewById(R.id.jubox_artist);
				artistHolder.jubox_artist_thumbnail = (ImageView) convertView
						.findViewById(R.id.jubox_artist_thumbnail);
				artistHolder.jubox_artist_name = (TextView) convertView
						.findViewById(R.id.jubox_artist_name);
				holder = artistHolder;
			} else if ("genre".equals(viewType)) {
				convertView = getLayoutInflater().inflate(
						R.layout.jukebox_genre, parent, false);
				GenreItemHolder genreHolder = new GenreItemHolder();
				genreHolder.genre_name = (TextView) convertView
						.findViewById(R.id.genre_name);
				holder = genreHolder;
			} else {
				convertView = getLayoutInflater().inflate(
						R.layout.jukebox_all_tracks, parent, false);
				TracksItemHolder tracksHolder = new TracksItemHolder();
				tracksHolder.folder_item = (LinearLayout) convertView
						.findViewById(R.id.folder);
				tracksHolder.folder_name = (TextView) convertView
						.findViewById(R.id.folder_name);
				tracksHolder.jubox_all_tracks = (LinearLayout) convertView
						.findViewById(R.id.jubox_all_tracks);
				tracksHolder.jubox_all_tracks_mag = (ImageView) convertView
						.findViewById(R.id.jubox_all_tracks_mag);
				tracksHolder.jubox_all_name = (TextView) convertView
						.findViewById(R.id.jubox_all_name);
				tracksHolder.jubox_all_duration = (TextView) convertView
						.findViewById(R.id.jubox_all_duration);
				tracksHolder.nowplaying_button = (ImageView) convertView
						.findViewById(R.id.nowplaying_button);
				tracksHolder.download_misic_market = (ImageView) convertView
						.findViewById(R.id.download_misic_market);
				tracksHolder.file_share_image = (ImageView) convertView
						.findViewById(R.id.file_item_share_status_ico);
				holder = tracksHolder;
			}
			// The holder is kept on the row view so a reused row is cast back to the same holder
			// type below, which holds while viewType matches the view type the row was inflated
			// for.
			convertView.setTag(holder);

		} else {
			holder = (FolderItemHolder) convertView.getTag();
		}

		// set data
		if ("album".equals(viewType)) {
			// The artist line is hidden when the screen has no artistName extra, i.e. the
			// top-level album list.
			if (artistName == null) {
				convertView.findViewById(R.id.jukebox_item_artist_linear)
						.setVisibility(View.GONE);
			}
			AlbumItemHolder albumHolder = (AlbumItemHolder) holder;
			albumHolder.item = item;
			final String thum = item.thumbnailencodedurl;
			albumHolder.folder_item.setVisibility(View.GONE);
			albumHolder.jubox.setVisibility(View.VISIBLE);
			albumHolder.jubox_name.setText(item.album);
			albumHolder.jubox_duration.setText(item.artist);

			// A cached bitmap is shown at once; otherwise getImageData fetches the 90dp image off
			// the main thread, and the success step decodes it, caches it under the URL plus
			// "album", shows it and refreshes the list, after which rows can be recycled again.
			if (thum != null) {
				if (!CacheManager.getCacheMap().containsKey(
						thum + "album")) {
					final View view = convertView;
					(new AsyncServerTask(this) {
						private byte[] imageDate = null;

						@Override
						protected void doSuccess(Object result) {
							Bitmap bitMap = BitmapFactory.decodeByteArray(
									imageDate, 0, imageDate.length);
							CacheManager.getCacheMap().put(thum + "album",
									bitMap);
							((ImageView) view
									.findViewById(R.id.jubox_album_mag))
									.setImageBitmap(bitMap);
							listAdapter.notifyDataSetChanged();
						}

						@Override
						protected Object doSeverRequest(Object... params)
								throws BusinessException {
							// The item id is the file name used for the on-disk thumbnail cache.
							imageDate = getImageData(thum, item.id);
							return null;
						}
					}).execute();

				} else {
					albumHolder.jubox_album_mag.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(thum + "album"));
				}

			} else {
				albumHolder.jubox_album_mag
						.setImageResource(R.drawable.icon_jukebox_thumbnail_defult);
			}

		} else if ("artist".equals(viewType)) {

			ArtistItemHolder artistHolder = (ArtistItemHolder) holder;
			artistHolder.item = item;
			artistHolder.folder_item.setVisibility(View.GONE);
			artistHolder.jubox_artist.setVisibility(View.VISIBLE);
			artistHolder.jubox_artist_name.setText(item.artist + "  [" + item.count
					+ "]");

		} else if ("genre".equals(viewType)) {

			GenreItemHolder genreHolder = (GenreItemHolder) holder;
			genreHolder.item = item;
			genreHolder.genre_name.setText(item.genre);

		} else {

			TracksItemHolder tracksHolder = (TracksItemHolder) holder;
			tracksHolder.item = item;

			// In folder view an entry without a title is a subfolder; it shows the second info
			// area and button and only its name.
			if ("folder".equals(viewType) && item.title == null) { // folder item
				tracksHolder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area2);
				tracksHolder.image_button = (Button) convertView
						.findViewById(R.id.file_image_button2);
				tracksHolder.info_area.setVisibility(View.VISIBLE);

				tracksHolder.folder_item.setVisibility(View.VISIBLE);
				tracksHolder.jubox_all_tracks.setVisibility(View.GONE);
				tracksHolder.folder_name.setText(item.name);
			} else {
				tracksHolder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area);
				tracksHolder.image_button = (Button) convertView
						.findViewById(R.id.image_button);
				tracksHolder.folder_item.setVisibility(View.GONE);
				tracksHolder.jubox_all_tracks.setVisibility(View.VISIBLE);
				tracksHolder.jubox_all_name.setText(item.title);
				// Duration text stays empty when the item has no duration; otherwise humanTime
				// formats it for music.
				String durStr = "";
				if (!StringUtils.isBlank(item.duration)) {
					durStr = ConverterUtil.humanTime(item.duration,
							ConvertType.MUSIC);
				}
				tracksHolder.folder_item.setVisibility(View.GONE);
				tracksHolder.jubox_all_tracks.setVisibility(View.VISIBLE);
				tracksHolder.jubox_all_name.setText(item.title);
				tracksHolder.jubox_all_duration.setText(durStr);

				final String thum = item.thumbnailencodedurl;
				if (thum != null) {
					if (!CacheManager.getCacheMap().containsKey(
							thum + "track")) {
						final View view = convertView;
						(new AsyncServerTask(this) {
							private byte[] imageDate = null;

							@Override
							protected void doSuccess(Object result) {
								Bitmap bitMap = BitmapFactory.decodeByteArray(
										imageDate, 0, imageDate.length);
								CacheManager.getCacheMap().put(
										thum + "track", bitMap);
								((ImageView) view
										.findViewById(R.id.jubox_all_tracks_mag))
										.setImageBitmap(bitMap);
								listAdapter.notifyDataSetChanged();
							}

							@Override
							protected Object doSeverRequest(Object... params)
									throws BusinessException {
								// Track thumbnails are downloaded at 65dp straight from the
								// service, without the disk cache that getImageData uses.
								imageDate = SpaceService
										.getInstance()
										.downloadThumbnail(thum,
												String.valueOf(size65));
								return null;
							}
						}).execute();
					} else {
						tracksHolder.jubox_all_tracks_mag.setImageBitmap((Bitmap) CacheManager
								.getCacheMap().get(thum + "track"));
					}

				} else {
					tracksHolder.jubox_all_tracks_mag
							.setImageResource(R.drawable.all_file_song);
				}
				// The marker is recomputed on each bind from the static id and index, e.g. id
				// "abc" marks only the row whose item.id is "abc"; with index -1 or no id every
				// row is unmarked.
				item.isNowPlaying = false;
				if (index != -1 && id != null) {
					if (id.equals(item.id)) {
						item.isNowPlaying = true;
					} else {
						item.isNowPlaying = false;
					}
				}
				nowPlayingButton = tracksHolder.nowplaying_button;
				if (nowPlayingButton != null) {

					if (item.isNowPlaying) {
						nowPlayingButton.setVisibility(View.VISIBLE);
					} else {
						nowPlayingButton.setVisibility(View.GONE);
					}

					nowPlayingButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the player screen with the "restart_music_player" extra set to
							// false.
							Intent intent = new Intent(JukeboxActivity.this,
									MusicPlayerActivity.class);
							intent.putExtra(
									"restart_music_player",
									false);
							startActivity(intent);
						}
					});

					// Swaps the pressed and normal images by hand; returning false lets the click
					// listener above still fire.
					nowPlayingButton.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View view, MotionEvent event) {
							final int eventaction = event.getAction();
							
								switch (eventaction) {

								case MotionEvent.ACTION_DOWN:

									((ImageView) view)
											.setImageResource(R.drawable.now_playing2);
									break;
								case MotionEvent.ACTION_UP:
									((ImageView) view)
											.setImageResource(R.drawable.now_playing);
									break;
								}
							
							return false;
						}
					});
				}

			}

			// The info button and info area carry the row position as their tag; particular reads
			// it as an index into resp.items, and detailed swaps the button background while
			// pressed.
			button = tracksHolder.image_button;

			if (button != null) {
				button.setTag(position);
				button.setOnTouchListener(detailed);
				button.setOnClickListener(particular);
			}
			View clickArea = tracksHolder.info_area;
			if (clickArea != null) {
				clickArea.setTag(position);
				clickArea.setOnTouchListener(detailed);
				clickArea.setOnClickListener(particular);
			}
			// show share indicator

			if (item.sharestate && item.groupsharestate) {
				tracksHolder.file_share_image.setVisibility(View.VISIBLE);
				tracksHolder.file_share_image
						.setImageResource(R.drawable.indicator_groupurl);
			} else if (item.sharestate && !item.groupsharestate) {
				tracksHolder.file_share_image.setVisibility(View.VISIBLE);
				tracksHolder.file_share_image
						.setImageResource(R.drawable.indicator_url);
			} else if (!item.sharestate && item.groupsharestate) {
				tracksHolder.file_share_image.setVisibility(View.VISIBLE);
				tracksHolder.file_share_image
						.setImageResource(R.drawable.share_out_indicator);
			} else {
				tracksHolder.file_share_image.setVisibility(View.GONE);

			}
		}

		return convertView;
	}

	private void openItemInfo(JukeboxItem juke) {
		Intent i;

		// Items whose structural type is "FOLDER", in any case, open the folder info screen; all
		// others open the music info screen.
		if ("FOLDER".equalsIgnoreCase(juke.structuraltype)) {
			i = new Intent(this, FolderInfoActivity.class);
		} else {
			i = new Intent(this, MusicInfoActivity.class);
		}
		i.putExtra("selection_type", "jukebox");
		i.putExtra("data", juke);

		// Started from the grandparent activity, the outer of two nested activity groups, with
		// request code 0.
		getParent().getParent().startActivityForResult(i, 0);

	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.main_list;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return "View";
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.title_jukebox);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Only the alltracks list pages; e.g. first visible 20 plus 10 visible rows equal a total
		// of 30, so the end is reached if more can be loaded.
		if (view == listView) {

			if ("alltracks".equals(viewType)) {

				if (totalItemCount != 0
						&& (firstVisibleItem + visibleItemCount) == totalItemCount
						&& isLoadMoreEnable) {

					isScrollToEnd = true;
				} else {

					isScrollToEnd = false;
				}
			}

		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Loading waits for the scroll to stop at the end rather than firing on every scroll
			// event.
			if (isScrollToEnd) {
				if ("alltracks".equals(viewType)) {
					loadData();
				}

			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
		// Header rows shift list positions, so the offset is removed to index resp.items; with one
		// header, list position 3 becomes index 2.
		int offset = ((ListView) listView).getHeaderViewsCount();

		JukeboxItem item;

		// The item comes from the tapped row's holder, whose type matches the current view type.
		if ("album".equals(viewType)) {
			AlbumItemHolder holder = (AlbumItemHolder) view.getTag();
			item = holder.item;
		} else if ("artist".equals(viewType)) {
			ArtistItemHolder holder = (ArtistItemHolder) view.getTag();
			item = holder.item;
		} else if ("genre".equals(viewType)) {
			GenreItemHolder holder = (GenreItemHolder) view.getTag();
			item = holder.item;
		} else {
			TracksItemHolder holder = (TracksItemHolder) view.getTag();
			item = holder.item;
		}
		selectedItem = item;
		selectedItemIndex = index - offset;

		if (item != null) {
			final Intent intent = new Intent(this, JukeboxActivity.class);
			// Folder view pushes a subfolder screen with the name appended to the path, or plays
			// an audio file; genre opens its artists, album opens its tracks, artist goes through
			// showOneAlbumSong, and alltracks plays the tapped track.
			if ("folder".equals(viewType)) {
				if (item.title == null) {

					intent.putExtra(CURRENT_PAGE, mPositon);
					intent.putExtra("path", path + "/" + item.name);
					intent.putExtra("viewType", "folder");
					if (activityGroup == null)
						activityGroup = this;

					((SubActivityGroup) activityGroup).addActivity(
							JukeboxActivity.class, intent);
				} else {
					// Only entries whose media type is exactly "AUDIO" play; other files do
					// nothing on tap.
					if (item.mediatype.equals("AUDIO")) {
						playMusic(false);
					}
				}

			} else if ("genre".equals(viewType)) {
				intent.putExtra("viewType", "artist");
				intent.putExtra("genreName", item.genre);
				if (activityGroup == null)
					activityGroup = this;
				((SubActivityGroup) activityGroup).addActivity(
						JukeboxActivity.class, intent);

			} else if ("album".equals(viewType)) {
				intent.putExtra("viewType", "alltracks");
				intent.putExtra("artistName", item.artist);
				intent.putExtra("albumName", item.album);
				if (activityGroup == null)
					activityGroup = this;

				((SubActivityGroup) activityGroup).addActivity(
						JukeboxActivity.class, intent);

			} else if ("artist".equals(viewType)) {

				showOneAlbumSong(item);

			} else if ("alltracks".equals(viewType)) {

				playMusic(false);

			}
		}

	}

	/**
	 * Asks the service for the artist's album list before choosing the next screen, so an artist
	 * with a single album goes straight to its tracks.
	 */
	private void showOneAlbumSong(final JukeboxItem item) {

		Object[] requestParms;
		requestParms = new Object[] { "act", "audiolist2", "groupby",
				"artist", "artist", (String) item.artist };

		// The request is the artist filter followed by "start" with the inherited start value and
		// "count" 0.
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(requestParms));
		params.add("start");
		params.add(start);
		params.add("count");
		params.add(0);

		new BlockingServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				// The same parameter list goes to preLoad first and then to fetchList.
				preLoad((ArrayList<Object>) params[0]);
				return SpaceService.getInstance().fetchList(
						(ArrayList<Object>) params[0]);

			}

			@Override
			protected void doSuccess(Object result) {
				ItemListResponse respT = (ItemListResponse) result;
				Message msg = new Message();
				msg.what = OPEN_ALBUM;

				// Only a single-entry answer copies its album onto the item; with several albums
				// the item keeps whatever album it already had.
				if (respT.items.size() == 1) {
					item.album = ((JukeboxItem) respT.items.get(0)).album;
				}
				Bundle data = new Bundle();
				data.putSerializable("item", item);
				msg.setData(data);
				// Navigation is done by handler from the OPEN_ALBUM message rather than inside the
				// task.
				handler.sendMessage(msg);

			}

		}.execute(params);
	}

	/**
	 * Created as a field with the no-argument constructor, so it handles messages on the thread
	 * that built the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (OPEN_ALBUM == msg.what) {

				JukeboxItem item = (JukeboxItem) msg.getData()
						.get("item");
				Intent intent = new Intent(JukeboxActivity.this,
						JukeboxActivity.class);
				intent.putExtra("artistName", item.artist);
				intent.putExtra(CURRENT_PAGE, mPositon);
				// A known album opens that album's tracks; otherwise the artist's albums open,
				// keeping this screen's genre filter.
				if (item.album != null) { // one album
					intent.putExtra("viewType", "alltracks");
					intent.putExtra("albumName", item.album);
				} else {
					intent.putExtra("viewType", "album");
					intent.putExtra("genreName", genreName);
				}
				if (activityGroup == null)
					activityGroup = JukeboxActivity.this;
				((SubActivityGroup) activityGroup).addActivity(
						JukeboxActivity.class, intent);
			}
		}
	};

	/**
	 * Starts the player on the shuffled or selected track of resp.items, after checking whether
	 * the current network allows streaming.
	 */
	private void playMusic(boolean isShuffle) {
		int currentIndex;
		if (isShuffle) {
			if (resp.items.size() == 0) {
				return;
			}
			// A random index in 0 to size-1, e.g. 5 items and random 0.73 give floor(3.65) = 3.
			currentIndex = (int) Math.floor((resp.items.size() * Math
					.random()));
	
		} else {
			currentIndex = selectedItemIndex;
		}
		

		SharedPreferences sp = getSharedPreferences(
				"com.obmemex.android.uhub", MODE_PRIVATE);

		boolean isCancelled;

		// When cellular data is disabled: no network shows a warning; Wi-Fi always proceeds;
		// mobile-only proceeds only for a non-shuffle play whose file is already stored locally,
		// and otherwise shows the cellular warning.
		if (!sp.getBoolean("Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {

			if (!NetworkStatusHelper.getInstance()
					.isWifiConnected(JukeboxActivity.this)
					&& !NetworkStatusHelper.getInstance().isMobileConnected(
							JukeboxActivity.this)) {
				warningForUnconnection();
				return;
			}
			if (NetworkStatusHelper.getInstance().isWifiConnected(
					JukeboxActivity.this)) {
				isCancelled = false;
			} else {

				JukeboxItem currentItem= (JukeboxItem)resp.items.get(currentIndex);
				isCancelled = (isShuffle || (!DownloadUtils
						.isLocalFileExists(currentItem.logicalpath)));
				if (isCancelled) {
					showCellularWarning();
					return;
				}

			}
		} 
		{
			if (resp.items != null) {
				Intent i = new Intent(this, MusicPlayerActivity.class);
				i.putExtra("shuffle_music_player", isShuffle);
				i.putExtra("typeName", typeName);
				i.putExtra("albumName", albumName);
				i.putExtra("artistName", artistName);
				i.putExtra("genreName", genreName);
				// The player reads the list and starting position from these static fields, so
				// they are set before the activity starts.
				MusicPlayerActivity.total = resp.items.size();
				MusicPlayerActivity.index = currentIndex;
				MusicPlayerActivity.itemList = resp.items;
				MusicPlayerActivity.isShared = false;
				startActivity(i);
			}
		}

	}

	/**
	 * In folder view, result codes 50201 and -1 send the list back to the cloud root, show
	 * tap-to-retry and reload, unless the root itself failed. Any other result is shown.
	 */
	@Override
	protected void onDataLoadComplete() {

		if ("folder".equals(viewType)
				&& (resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1)) {

			// The root test is taken before path is reset, so a failure at the root itself stops
			// at the retry prompt instead of loading the same root again.
			boolean atRoot = "/SPACE/CLOUD".equals(path);
			path = "/SPACE/CLOUD";

			resetStatus();
			if (!atRoot) {
				loadData();
			}
		} else {

			// The old adapter is detached and dropped before the new response is handed on.
			if (listAdapter != null) {
				((ListView) listView).setAdapter(null);
				listAdapter = null;
			}
			// The header is added only when the list has none, so repeated loads do not stack
			// headers.
			if (((ListView) listView).getHeaderViewsCount() <= 0) {
				setListViewHeader();
			}

			// An album list holding one album whose count is 1 is replaced: this screen is
			// finished in the group and that album's track list is pushed in its place.
			if ("album".equals(viewType) && resp.items.size() == 1) {
				JukeboxItem item = (JukeboxItem) resp.items.get(0);
				if (item.count == 1) {
					Intent intent = new Intent(JukeboxActivity.this,
							JukeboxActivity.class);
					intent.putExtra("viewType", "alltracks");
					intent.putExtra("artistName", item.artist);
					intent.putExtra("albumName", item.album);
					((SubActivityGroup) activityGroup).finishLastActivity();
					((SubActivityGroup) activityGroup).addActivity(
							JukeboxActivity.class, intent);
				}

			}

			// Views other than alltracks are complete in one answer, so total and count become the
			// item count, e.g. 12 albums give total = count = 12; alltracks keeps the server's
			// values.
			if (!"alltracks".equals(viewType)) {
				resp.total = resp.count = resp.items.size();
			}
			super.onDataLoadComplete();
			if ("alltracks".equals(viewType)) {

				// Cleared after each load so the next idle scroll does not load again until the
				// end is reached anew.
				isScrollToEnd = false;
			}
		}
	}

	/**
	 * Puts the list in its tap-to-retry state: both loading texts change, a tap on the loading
	 * view reaches this activity's click handler, the header and progress go away, and loading
	 * more is disabled.
	 */
	private void resetStatus() {

		((TextView) loadingDataView).setText(getResources().getString(
				R.string.txt_tap_retry));

		loadMoreDataTextView.setText(getResources().getString(
				R.string.txt_tap_retry));
		loadingDataView.setOnClickListener(this);
		isLoading = false;

		if (listView != null && ((ListView) listView).getHeaderViewsCount() > 0
				&& headView != null) {
			((ListView) listView).removeHeaderView(headView);
		}

		loadingProgress.setVisibility(View.GONE);
		// The animation is stopped only when a status bar exists.
		if (statusBar != null) {
			gridAnimation.stop();
		}

		isLoadMoreEnable = false;
	}

	private void setListViewHeader() {

		// Folder view gets an "Up" row; the other views get a label naming the current sort.
		if ("folder".equals(viewType)) {
			headView = LayoutInflater.from(this).inflate(R.layout.folder_item,
					null);
			headView.setBackgroundResource(R.drawable.item_backgound);
			((ImageView) headView.findViewById(R.id.image_folder))
					.setImageResource(R.drawable.file_icon_up);
			((TextView) headView.findViewById(R.id.folder_name)).setText(R.string.txt_Up);
			headView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The parent path drops the last segment, e.g. "/SPACE/CLOUD/Music/Rock"
					// becomes "/SPACE/CLOUD/Music"; "/SPACE/CLOUD" itself and paths outside it
					// stay unchanged.
					String tempPath = path;
					if (tempPath.contains("/SPACE/CLOUD")) {
						if (tempPath.replace("/SPACE/CLOUD", "").length() > 0) {
							tempPath = tempPath.substring(0,
									tempPath.lastIndexOf("/"));
						}

					}
					Intent intent = new Intent(JukeboxActivity.this,
							JukeboxActivity.class);
					intent.putExtra("path", tempPath);
					intent.putExtra("viewType", "folder");
					intent.putExtra(CURRENT_PAGE, mPositon);
					if (activityGroup == null) {
						activityGroup = JukeboxActivity.this;
					}

					((SubActivityGroup) activityGroup).addActivity(
							JukeboxActivity.class, intent);

				}

			});
			// At the cloud root the Up row is built but not added.
			if (!path.equals("/SPACE/CLOUD")) {
				((ListView) listView).addHeaderView(headView);
			}

		} else {
			headView = (LinearLayout) getLayoutInflater().inflate(
					R.layout.jukebox_head_type, listView, false);
			TextView headTv = (TextView) headView.findViewById(R.id.head);
			headView.setClickable(true);

			if ("album".equals(viewType)) {
				headTv.setText(R.string.txt_sortby_Album);
			} else if ("artist".equals(viewType)) {
				headTv.setText(R.string.txt_sortby_Artist);
			} else if ("alltracks".equals(viewType)) {
				headTv.setText(R.string.txt_sortby_Song_Name);
			} else if ("genre".equals(viewType)) {
				headTv.setText(R.string.txt_sortby_Genre);
			}
			((ListView) listView).addHeaderView(headView);

		}
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Header rows are subtracted so the index matches resp.items; presses on a header or past
		// the end leave the selection and show no menu.
		int offset = ((ListView) listView).getHeaderViewsCount();
		int position = info.position - offset;
		selectedItemIndex = position;
	
		if (selectedItemIndex >= 0 && selectedItemIndex < resp.items.size()) {
			selectedItem = (JukeboxItem) resp.items.get(position);
			JukeboxItem item = (JukeboxItem) selectedItem;
			fileName = selectedItem.name;
			// Album and artist rows get no menu; the others open the custom menu built by
			// initAdapterListValue.
			if (!"album".equals(viewType) && !"artist".equals(viewType)){
				 alertContextMenu();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Menu ids 0 to 4 are play, info, delete, download and share; delete returns at once,
		// every other case then passes the item to the base class.
		switch (item.getItemId()) {
		case 0:
			// Entry 0 plays the selected row.
			playMusic(false);
			break;
		case 1:
			JukeboxItem juke = (JukeboxItem) resp.items
					.get(selectedItemIndex);
			selectedItem = juke;

			openItemInfo(juke);
			break;

		case 2: // delete								
			// logicalpath was set from the selected item when the menu was built, and deletePath
			// removes that path.
			Log.d("JukeboxActivity", "to delete logicalpath=" + logicalpath);
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.jukebox_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fileName, this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deletePath();
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();
			dialog.show();
			return true;
		case 3: // download
			DownloadUtils.performDownload(this, (ListView) listView,
					listAdapter, selectedItemIndex);
			break;
		case 4: // add share
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			// The share screen is started from the outer activity group with request code 11001.
			getParent().getParent().startActivityForResult(tempIntent,
					11001);
			break;

		}
		result = super.onContextItemSelected(item);
		return result;
	}

	/**
	 * Deletes logicalpath on the service, then removes selectedItem from resp.items and refreshes
	 * the rows; nothing changes locally if the request fails.
	 */
	private void deletePath() {
		(new BlockingServerTask(getParent()) {
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().deleteFile(logicalpath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}
		}).execute();
	}

	/**
	 * Builds the request as flat key/value pairs; e.g. the artist view with genre "Jazz" gives
	 * act=audiolist2, groupby=genre, genre=Jazz.
	 */
	@Override
	protected Object[] getRequestParms() {
		Object[] requestParms;
		if ("artist".equals(viewType)) {
			if (genreName == null) {
				requestParms = new Object[] { "act", "audiolist2", "groupby",
						"artist" };
			} else {
				requestParms = new Object[] { "act", "audiolist2", "groupby",
						"genre", "genre", genreName };

			}
		} else if ("alltracks".equals(viewType)) {
			// Without a type, the album and artist filters choose the query: no album lists all
			// tracks, album with artist lists that artist's album, album alone groups by album.
			if (typeName == null) {
				if (albumName == null) {

					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "alltracks" };
				} else if ((albumName != null)
						&& (artistName != null)) {
					// all songs of the given artist and album
					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "artist", "artist", artistName, "album",
							albumName };

				} else {

					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "album", "album", albumName };
				}
			} else if (typeName.equals("genre")) {

				requestParms = new Object[] { "act", "audiolist2", "groupby",
						"genre", "genre", genreName, "allsong", "true" };

			} else {
				// Type "album" asks for every song of one artist within a genre; any other type
				// except "genre" asks for every song of the artist.
				if (typeName.equals("album")) {
					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "genre", "genre", genreName, "artist",
							artistName, "allsong", "true" };

				} else {
					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "artist", "artist", artistName,
							"allsong", "true" };

				}
			}
		} else if ("genre".equals(viewType)) {
			requestParms = new Object[] { "act", "audiolist2", "groupby",
					"genre" };
		} else if ("folder".equals(viewType)) {
			// Folder view lists audio under the current path instead of grouping.
			requestParms = new Object[] { "act", "audiolistbyfolder",
					"parentpath", path };
		} else {
			// Album view, and any unknown view: no artist lists all albums, an artist alone lists
			// that artist's albums, and artist with genre lists the artist's albums within that
			// genre.
			if (artistName == null) {
				requestParms = new Object[] { "act", "audiolist2", "groupby",
						"album" };
			} else {
				if (genreName == null) {
					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "artist", "artist", artistName };
				} else {
					requestParms = new Object[] { "act", "audiolist2",
							"groupby", "genre", "artist", artistName, "genre",
							genreName };
				}

			}
		}
		return requestParms;
	}

	@Override
	protected void handleMenuView() {
		// The view choice is made in ViewSelectionActivity; reSortBy applies it to this screen.
		Intent i = new Intent(this, ViewSelectionActivity.class);
		i.putExtra("selection_type", "jukebox");
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		// The path is saved for this page on every destroy; non-folder views store "/SPACE/CLOUD".
		sp.edit()
				.putString(MUSIC_VIEW_SELECTION_SUBFOLDER + mPositon, path)
				.commit();
		unregisterReceiver(br);
		super.onDestroy();
	}

	/**
	 * @param filePath  filePath 
	 * @param fileName  fileName of Image 
	 * @return byte[] image data
	 */
	public byte[] getImageData(String filePath, String fileName) {
		
		// Returns album-art bytes at 90dp: downloads and saves them to the disk cache when
		// filePath is not cached; otherwise reads the whole file cached under fileName,
		// downloading again if that read fails. The result is null when both the read and the
		// download give nothing.
		byte[] imageData = null;

		if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
			imageData = SpaceService.getInstance().downloadThumbnail(filePath,
					String.valueOf(size90));

			FileUtils.getInstance().saveLPicToCache(fileName, imageData);
		} else {
			try {
				FileInputStream in = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
				imageData = new byte[(int) in.getChannel().size()];
				new DataInputStream(in).readFully(imageData);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				imageData = null;
			}
			if (imageData == null) {
				imageData = SpaceService.getInstance().downloadThumbnail(filePath,
						String.valueOf(size90));
			}

		}
		return imageData;
	}
	
	public void reSortBy(String viewType) {

		// The artist, album and genre filters are left as they are; only the view type, path and
		// subViewType change.
		this.viewType = viewType;
		((ListView) listView).removeHeaderView(headView);

		if ("folder".equals(viewType)) {
			path = "/SPACE/CLOUD";
		} else if ("artist".equals(viewType)) {
			subViewType ="album";
		} else if ("album".equals(viewType)) {
			subViewType ="alltracks";

		}

		// Saved under the same page key that onCreate reads, so the choice applies the next time
		// this page opens without a view type.
		sp.edit()
				.putString("com.obmemex.android.musiclist.selection" + mPositon, viewType)
				.commit();
		handleMenuRefresh();
	}

	@Override
	protected void clickContextMenuItem( View v,String fName) {
		// Same actions as onContextItemSelected, chosen by the index of the tapped entry in the
		// custom menu; here delete shows fName and continues with break.
		int viewIndex = getMenuCaseIndex(v);
        
		switch (viewIndex) {
		case 0:
			playMusic(false);
			break;
		case 1:
			JukeboxItem juke = (JukeboxItem) resp.items
					.get(selectedItemIndex);
			selectedItem = juke;

			openItemInfo(juke);
			break;

		case 2: // delete								
			LogCat.d("JukeboxActivity", "to delete logicalpath=" + logicalpath);
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.jukebox_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fName, this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deletePath();
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();
			dialog.show();
			
			break;
		case 3: // download
			DownloadUtils.performDownload(this, (ListView) listView,
					listAdapter, selectedItemIndex);
			break;
		case 4: // add share
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", selectedItem);
			getParent().getParent().startActivityForResult(tempIntent,
					11001);
			break;

		}
		
		
	}

	@Override
	protected Context getCurrentListContext() {

		return this;
	}
	@Override
	protected List<Map<String, Object>> initAdapterListValue(List<String> title, List<Integer> icon) {
		
		// Entries are added only for alltracks and folder views; alltracks gets share, download,
		// delete and info, subfolders delete and info, and files play, delete, info and share.
		// logicalpath is set here for a later delete.
		if ("alltracks".equals(viewType)){
			logicalpath=selectedItem.logicalpath;
			addShareMenu();
			addDownloadMenu();									
			addDeleteMenu();			
			addInfoMenu();
		}
		else if ("folder".equals(viewType)) {		
            if (selectedItem.isFolder){
            	logicalpath=selectedItem.logicalpath;			
    			addDeleteMenu();			
    			addInfoMenu();            	
            }else {
            	logicalpath=selectedItem.logicalpath;
            	addPlayMenu();
    			addDeleteMenu();			
    			addInfoMenu();
    			addShareMenu();
            }	
		      
			
		}		
		return super.initAdapterListValue(title, icon);
	}

	private View.OnClickListener linearLayout = new View.OnClickListener() {
		public void onClick(View arg0) {
			Intent intent = new Intent(JukeboxActivity.this,
					JukeboxActivity.class);
			intent.putExtra(JukeboxActivity.CURRENT_PAGE, mPositon);
			if ("artist".equals(viewType)) {

				if (subViewType.equals("album")) {
					intent.putExtra("viewType", "album");
					intent.putExtra("subViewType", subViewType);
				} else {
					intent.putExtra("viewType", "alltracks");
					intent.putExtra("genreName", genreName);
					intent.putExtra("typeName", "genre");

				}
			} else if ("album".equals(viewType)) {

				if (subViewType.equals("alltracks")) {
					intent.putExtra("viewType", "alltracks");
				} else {
					if (genreName == null) {
						intent.putExtra("viewType", "alltracks");
						intent.putExtra("artistName", artistName);
						intent.putExtra("typeName", "artist");
					} else {
						intent.putExtra("viewType", "alltracks");
						intent.putExtra("genreName", genreName);
						intent.putExtra("artistName", artistName);
						intent.putExtra("typeName", "album");
					}

				}

			}

			if (activityGroup == null) {
				activityGroup = JukeboxActivity.this;
			}
			((SubActivityGroup) activityGroup).addActivity(
					JukeboxActivity.class, intent);
		}
	};

	/**
	 * Applies the player's now-playing broadcast to every item in the adapter and redraws the
	 * list.
	 */
	private class MusicPlayingBroadReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			id = intent.getStringExtra("now_playing_music_id");
			// The index comes from the "now_playing_music_name" extra and defaults to 0 when
			// absent.
			index = intent.getIntExtra("now_playing_music_name",0);

			if (listAdapter != null) {
				int count = listAdapter.getCount();

				// With a valid id and index only the item whose id matches is marked; otherwise
				// every item is cleared.
				if (index != -1 && id != null) {
					for (int i = 0; i < count; i++) {
						JukeboxItem item = (JukeboxItem) listAdapter.getItem(i);
						if (item != null) {
							if (item.id != null && item.id.equals(id)) {
								item.isNowPlaying = true;
							} else {
								item.isNowPlaying = false;
							}
						}
					}
				} else {
					for (int i = 0; i < count; i++) {
						JukeboxItem item = (JukeboxItem) listAdapter.getItem(i);
						if (item != null) {
							item.isNowPlaying = false;
						}
					}
				}
				listAdapter.notifyDataSetChanged();
			}

		}

	}
	
	private View.OnClickListener layouts = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			playMusic(true);
		}
	};

	/**
	 * Shows the pressed background on the info button while touched, whether the touch lands on
	 * the button or on the area holding it; returning false lets the click reach particular.
	 */
	private View.OnTouchListener detailed = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {

			final int eventaction = event.getAction();
			
			switch (eventaction) {

			case MotionEvent.ACTION_DOWN:

				if (view instanceof Button) {
					view.setBackgroundResource(R.drawable.btn_info_selector);
				} else {
					View btn = view.findViewById(R.id.image_button);
					if (btn != null) {
						view.findViewById(R.id.image_button)
								.setBackgroundResource(
										R.drawable.btn_info_selector);
					}
				}
				break;
			case MotionEvent.ACTION_UP:

				if (view instanceof Button) {
					view.setBackgroundResource(R.drawable.info);
				} else {
					View btn = view.findViewById(R.id.image_button);
					if (btn != null) {
						view.findViewById(R.id.image_button)
								.setBackgroundResource(R.drawable.info);
					}
				}
				break;
			}
			return false;
		}
	};
	
	private View.OnClickListener particular = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the row position from bindListItemView, used directly as the index
			// into resp.items.
			selectedItemIndex = (Integer) v.getTag();
			JukeboxItem juke = (JukeboxItem) resp.items
					.get(selectedItemIndex);
			selectedItem = juke;
			// The long click on the tapped view follows the selection, which is set first.
			v.performLongClick();

		}
	};
}

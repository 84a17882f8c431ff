/*
 * Shows the user's shared audio as a list grouped by album, artist, genre, all tracks or folder.
 * Opening a row pushes another instance of this activity onto the SubActivityGroup, with the next
 * viewType and its filters passed as intent extras. onCreate reads those extras, falling back to
 * the last choice saved in SharedPreferences under the page position, and getRequestParms turns
 * them into the server request. bindListItemView then renders each row with a holder chosen by
 * viewType and caches thumbnails in CacheManager. Playing hands the loaded list and a start index
 * to MusicPlayerActivity through its static fields, while a broadcast receiver keeps the
 * now-playing marker current. Context-menu actions read selectedItemIndex, which onItemClick or
 * onCreateContextMenu must set first.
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
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.AlbumItemHolder;
import com.obmemex.android.uhub.model.ArtistItemHolder;
import com.obmemex.android.uhub.model.FolderItemHolder;
import com.obmemex.android.uhub.model.GenreItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.TracksItemHolder;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConvertType;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.SendRequestUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * List page for the jukebox; one instance per level of drill-down, each with its own viewType,
 * filters and path.
 */
public class JukeboxAllFilesActivity extends BaseListActivity {

	/**
	 * Chooses which filter set an alltracks request uses in getRequestParms: null, "genre",
	 * "album", or any other value, which is treated as an artist filter.
	 */
	private String typeName = null;
	private String genreName;
	private String artistName;
	private String albumName;
	private Button button;
	private BroadcastReceiver br;
	/**
	 * Set by onScroll when the last row is visible and load-more is enabled, then read when
	 * scrolling stops to decide whether to fetch the next page.
	 */
	private boolean isScrollToEnd = false;
	private SharedPreferences sp;
	/**
	 * Static copy of the player's current track id, shared by every instance in the stack;
	 * onCreate refreshes it and the broadcast receiver updates it.
	 */
	private static String id = MusicPlayerActivity.nowPlayingId;
	/**
	 * Static copy of the player's current index; rows are marked only while this is not -1 and id
	 * is not null.
	 */
	public static int index = MusicPlayerActivity.index;
	private ImageView nowPlayingButton;
	private String subViewType;
	/**
	 * Preference key prefix for the last folder path; mPositon is appended so each page remembers
	 * its own folder.
	 */
	public static final String MUSIC_VIEW_SELECTION_SUBFOLDER = "music.view.selection.subfolder";
	/**
	 * Intent extra key that passes mPositon down to child instances, so they read and write the
	 * same preference keys.
	 */
	public static final String CURRENT_PAGE = "_VIEW_LOCATION";
	/**
	 * Page position from the intent, default 0, used as the suffix of every preference key this
	 * class writes.
	 */
	private int mPositon = 0;
	/**
	 * Also holds the sort-label header in non-folder views; resetStatus and reSortBy remove
	 * whichever header it holds.
	 */
	private View headView; // folder show path head view.
	/**
	 * Sharer header shown above rows inside a shared subtree; built once by addHeaderView and
	 * filled later by initHeadView when the sharer arrives.
	 */
	View header;
	private String logicalpath;
	/**
	 * Message code that showOneAlbumSong posts to handler once it knows how many albums an artist
	 * has.
	 */
	private static final int OPEN_ALBUM = 100;
	/**
	 * Runs on the thread that built the activity and opens the next level for an artist row. A
	 * known album goes straight to that album's tracks; otherwise it goes to the artist's album
	 * list, keeping the genre filter.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (OPEN_ALBUM == msg.what) {
				JukeboxItem item = (JukeboxItem) msg.getData().get("item");

				Intent intent = new Intent(JukeboxAllFilesActivity.this,
						JukeboxAllFilesActivity.class);
				intent.putExtra("artistName", item.artist);
				intent.putExtra(CURRENT_PAGE, mPositon);
				if (item.album != null) {
					intent.putExtra("viewType", "alltracks");
					intent.putExtra("albumName", item.album);

				} else {
					intent.putExtra("viewType", "album");
					intent.putExtra("genreName", genreName);

				}
				if (activityGroup == null) {
					activityGroup = JukeboxAllFilesActivity.this;
				}
				((SubActivityGroup) activityGroup).addActivity(
						JukeboxAllFilesActivity.class, intent);

			}
		}
	};
	/**
	 * True only when the folder view is exactly the share root; rows there are sharers, shown with
	 * avatar and email.
	 */
	boolean isFriendList;

	/**
	 * Opens the "everything below" level. In artist view it goes to the album list or to every
	 * track of the genre, depending on subViewType. In album view it goes to all tracks, filtered
	 * by artist and, when set, by genre.
	 */
	private View.OnClickListener linearLayout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(JukeboxAllFilesActivity.this,
					JukeboxAllFilesActivity.class);
			intent.putExtra(CURRENT_PAGE, mPositon);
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

				} else if (genreName == null) {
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
			if (activityGroup == null) {
				activityGroup = JukeboxAllFilesActivity.this;
			}
			((SubActivityGroup) activityGroup).addActivity(
					JukeboxAllFilesActivity.class, intent);

		}
	};
	/**
	 * Starts playback in shuffle mode from a random row of the loaded list.
	 */
	private View.OnClickListener layouts = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playMusic(true);
		}
	};
	/**
	 * Avatar placeholder, decoded only when the folder view opens at the share root; also handed
	 * to BitmapManager as its placeholder.
	 */
	Bitmap defaultImage;
	Bitmap defaultJukeBoxImage;
	BitmapManager imageManager;
	/**
	 * Pixel sizes for 65 dp and 90 dp. The 65 size is for track thumbnails and avatars; the 90
	 * size is for album art fetched through getImageData.
	 */
	int size65;
	int size90;

	/**
	 * Swaps the info button's background while it is pressed and restores it on release. It
	 * returns false so the click still reaches the particular listener.
	 */
	private View.OnTouchListener detailed = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			int eventaction = event.getAction();

			switch (eventaction) {

			case MotionEvent.ACTION_DOWN:

				if (view instanceof Button) {

					view.setBackgroundResource(R.drawable.btn_info_selector);
				} else {

					// When the touched view is a row's info area rather than the button, the
					// button inside it is found and restyled instead.
					View btn = view.findViewById(R.id.image_button);

					if (btn != null)
						btn.setBackgroundResource(R.drawable.btn_info_selector);

				}

				break;

			case MotionEvent.ACTION_UP:
				if (view instanceof Button) {
					view.setBackgroundResource(R.drawable.info);

				} else {

					View btn = view.findViewById(R.id.image_button);

					if (btn != null)
						btn.setBackgroundResource(R.drawable.info);

				}
				break;
			}

			return false;
		}
	};
	/**
	 * Opens the context menu for the tapped button or info area; both carry the row position as
	 * their tag.
	 */
	private View.OnClickListener particular = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			v.showContextMenu();

		}
	};
	/**
	 * Lets addHeaderView build the sharer header only on the first load of this instance.
	 */
	boolean firstLoad;

	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {

		JukeboxItem item = (JukeboxItem) listAdapter.getItem(position);

		// A recycled row is dropped when this item's thumbnail is not cached yet, so a freshly
		// inflated view receives the async image. Cache keys are the thumbnail URL plus "album" or
		// "track", matching the keys written below.
		if ("album".equals(viewType)) {
			if (CacheManager.getCacheMap().containsKey(
					item.thumbnailencodedurl + "album") == false) {
				convertView = null;
			}
		} else if ("alltracks".equals(viewType)) {
			if (CacheManager.getCacheMap().containsKey(
					item.thumbnailencodedurl + "track") == false) {
				convertView = null;
			}
		}

		// The holder type follows viewType: album, artist and genre have their own, and every
		// other view, meaning alltracks and folder, uses TracksItemHolder. The cast from the tag
		// relies on each holder being a FolderItemHolder.
		FolderItemHolder holder;

		// assign holder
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
				convertView = getLayoutInflater().inflate(R.layout.jukebox_genre,
						parent, false);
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
				tracksHolder.folder_accesslevel = (ImageView) convertView
						.findViewById(R.id.folder_item_accesslevel_readwrite);

				holder = tracksHolder;
			}
			// The holder is kept on the row so reuse skips the findViewById calls and onItemClick
			// can read the row's item from the tag.
			convertView.setTag(holder);

		} else {
			holder = (FolderItemHolder) convertView.getTag();
		}

		if ("album".equals(viewType)) {
			// The artist line is hidden when the page has no artist filter.
			if (artistName == null) {
				convertView.findViewById(R.id.jukebox_item_artist_linear)
						.setVisibility(android.view.View.GONE);
			}

			final AlbumItemHolder albumHolder = (AlbumItemHolder) holder;
			albumHolder.item = item;
			final String thum = item.thumbnailencodedurl;
			albumHolder.folder_item.setVisibility(android.view.View.GONE);
			albumHolder.jubox.setVisibility(android.view.View.VISIBLE);
			albumHolder.jubox_name.setText(item.album);
			albumHolder.jubox_duration.setText(item.artist);
			// Album art is loaded only when the item has a thumbnail URL; otherwise the default
			// thumbnail is shown.
			if (thum != null) {
				if (CacheManager.getCacheMap().containsKey(thum + "album") == false) {
					final View view = convertView;
					// The request fetches the image bytes off the main flow. doSuccess decodes
					// them, caches the bitmap under the URL plus "album", sets it on the captured
					// row, and calls notifyDataSetChanged so later binds take the cached bitmap.
					new AsyncServerTask(this) {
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

							// getImageData asks for the 90-pixel size and uses the item id as the
							// file name of the local picture cache.
							imageDate = getImageData(thum, item.id);
							return null;
						}

					}.execute();

				} else
					albumHolder.jubox_album_mag.setImageBitmap((Bitmap) CacheManager
							.getCacheMap().get(thum + "album"));

			} else
				albumHolder.jubox_album_mag
						.setImageResource(R.drawable.icon_jukebox_thumbnail_defult);

		} else if ("artist".equals(viewType)) {
			ArtistItemHolder artistHolder = (ArtistItemHolder) holder;
			artistHolder.item = item;
			artistHolder.folder_item.setVisibility(android.view.View.GONE);
			artistHolder.jubox_artist
					.setVisibility(android.view.View.VISIBLE);
			// Shows the artist with its track count, e.g. artist "X" with count 12 gives "X
			// [12]".
			artistHolder.jubox_artist_name.setText(new StringBuilder().append(
					item.artist).append("  [").append(item.count).append("]")
					.toString());

		} else if ("genre".equals(viewType)) {
			GenreItemHolder genreHolder = (GenreItemHolder) holder;
			genreHolder.item = item;
			genreHolder.genre_name.setText(item.genre);

		} else {
			TracksItemHolder tracksHolder = (TracksItemHolder) holder;
			tracksHolder.item = item;
			// Only FOLDER rows in folder view use the folder part of the layout; tracks, including
			// audio inside folders, use the track part.
			if ("folder".equals(viewType) && item.mediatype.equals("FOLDER")) {

				tracksHolder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area2);
				tracksHolder.image_button = (Button) convertView
						.findViewById(R.id.file_image_button2);

				// The share root folder itself gets no info area, so it cannot open the item menu.
				if (!item.logicalpath.equals("/SPACE/CLOUD/uHub Share"))
					tracksHolder.info_area.setVisibility(android.view.View.VISIBLE);
				else
					tracksHolder.info_area.setVisibility(android.view.View.GONE);

				tracksHolder.folder_item.setVisibility(android.view.View.VISIBLE);
				tracksHolder.jubox_all_tracks
						.setVisibility(android.view.View.GONE);
				tracksHolder.folder_name.setText(item.name);
				tracksHolder.file_share_image = (ImageView) convertView
						.findViewById(R.id.folder_item_share_status_ico);
				tracksHolder.image_folder = (ImageView) convertView
						.findViewById(R.id.image_folder);

				// Inside a shared subtree every folder shows the share icon; elsewhere only the
				// share root row does.
				if (path.contains("/SPACE/CLOUD/uHub Share/")) {

					tracksHolder.image_folder
							.setImageResource(R.drawable.file_icon_share);

				} else {

					if (tracksHolder.folder_accesslevel != null) {
						tracksHolder.folder_accesslevel
								.setVisibility(android.view.View.GONE);
					}
					if (item.logicalpath.equals("/SPACE/CLOUD/uHub Share"))
						tracksHolder.image_folder
								.setImageResource(R.drawable.file_icon_share);
					else
						tracksHolder.image_folder
								.setImageResource(R.drawable.file_icon_folder);
				}

				// At the share root each row is a sharer. The folder icon is replaced by the
				// default avatar and then by the loaded picture, the info area is hidden, and the
				// email is shown only when non-blank.
				if (isFriendList) {
					tracksHolder.image_folder = (ImageView) convertView
							.findViewById(R.id.image_folder);
					tracksHolder.image_folder
							.setImageDrawable(getResources().getDrawable(
									R.drawable.profile_pic_default));

					if (item.thumbnailencodedurl != null) {
						imageManager.loadBitmap(item.thumbnailencodedurl,
								tracksHolder.image_folder, size65, size65,
								defaultImage);
					}
					tracksHolder.info_area.setVisibility(View.GONE);
					tracksHolder.email = (TextView) convertView
							.findViewById(R.id.email);
					if (!StringUtils.isBlank(item.email)) {
						tracksHolder.email.setText(item.email);
						tracksHolder.email.setVisibility(android.view.View.VISIBLE);
					} else {
						tracksHolder.email.setVisibility(android.view.View.GONE);
					}
				}

			} else {

				// Track rows use info_area and image_button, whereas folder rows use the
				// info_area2 and file_image_button2 variants.
				tracksHolder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area);

				tracksHolder.image_button = (Button) convertView
						.findViewById(R.id.image_button);
				tracksHolder.folder_item.setVisibility(android.view.View.GONE);
				tracksHolder.jubox_all_tracks
						.setVisibility(android.view.View.VISIBLE);
				tracksHolder.jubox_all_name.setText(item.name);
				String durStr = "";

				// In every view but folder, the received-file icon marks items whose path lies
				// under the share root.
				if (!"folder".equals(viewType)) {

					if (tracksHolder.file_receive_ico == null)
						tracksHolder.file_receive_ico = (ImageView) convertView
								.findViewById(R.id.file_item_receive_ico);

					if (item.logicalpath.startsWith("/SPACE/CLOUD/uHub Share"))
						tracksHolder.file_receive_ico.setVisibility(android.view.View.VISIBLE);
					else
						tracksHolder.file_receive_ico.setVisibility(android.view.View.GONE);

				}
				// Blank durations leave the duration text empty; other values are formatted by
				// ConverterUtil.humanTime as music time.
				if (!StringUtils.isBlank(item.duration)) {
					durStr = ConverterUtil
							.humanTime(item.duration, ConvertType.MUSIC);
				}
				tracksHolder.folder_item.setVisibility(android.view.View.GONE);
				tracksHolder.jubox_all_tracks
						.setVisibility(android.view.View.VISIBLE);
				tracksHolder.jubox_all_name.setText(item.name);
				tracksHolder.jubox_all_duration.setText(durStr);

				final String thum = item.thumbnailencodedurl;

				// The song icon is set first, so a reused row does not keep a previous item's art
				// while the new thumbnail loads.
				tracksHolder.jubox_all_tracks_mag
						.setImageResource(R.drawable.all_file_song);
				if (thum != null) {

					if (CacheManager.getCacheMap().containsKey(
							thum + "track") == false) {
						final View view = convertView;
						new AsyncServerTask(this) {
							private byte[] imageDate = null;

							@Override
							protected void doSuccess(Object result) {
								Bitmap bitMap = BitmapFactory
										.decodeByteArray(imageDate, 0,
												imageDate.length);
								CacheManager.getCacheMap().put(thum + "track",
										bitMap);

								((ImageView) view
										.findViewById(R.id.jubox_all_tracks_mag))
										.setImageBitmap(bitMap);
								listAdapter.notifyDataSetChanged();
							}

							@Override
							protected Object doSeverRequest(Object... params)
									throws BusinessException {
								// Track thumbnails are downloaded at the 65-pixel size straight
								// from SpaceService, without the file cache used by getImageData.
								imageDate = SpaceService.getInstance()
										.downloadThumbnail(thum,
												size65 + "");
								return null;
							}

						}.execute();

					} else {
						tracksHolder.jubox_all_tracks_mag
								.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(
										thum + "track"));
					}

				} else {
					tracksHolder.jubox_all_tracks_mag
							.setImageResource(R.drawable.all_file_song);
				}

				// The now-playing flag is recomputed from the static id on every bind, so the
				// marker follows the latest broadcast.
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
					// Tapping the marker brings up the player with restart_music_player set to
					// false.
					nowPlayingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									JukeboxAllFilesActivity.this,
									MusicPlayerActivity.class);
							intent.putExtra("restart_music_player", false);
							startActivity(intent);
						}
					});
					nowPlayingButton.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View view, MotionEvent event) {
							int eventaction = event.getAction();

							switch (eventaction) {
							// User touch the button
							case MotionEvent.ACTION_DOWN:
								((ImageView) view)
										.setImageResource(R.drawable.now_playing2);
								break;

							// User let go button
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
			// Both the button and the info area carry the row position and share the same touch
			// and click listeners.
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
			// Share indicator: link and group share gives the group-link icon, link only gives the
			// link icon, group only gives the share-out icon, and neither hides it.
			if (item.sharestate == true && item.groupsharestate == true) {
				tracksHolder.file_share_image
						.setVisibility(android.view.View.VISIBLE);

				tracksHolder.file_share_image
						.setImageResource(R.drawable.indicator_groupurl);

			} else if (item.sharestate == true
					&& item.groupsharestate == false) {
				tracksHolder.file_share_image
						.setVisibility(android.view.View.VISIBLE);

				tracksHolder.file_share_image
						.setImageResource(R.drawable.indicator_url);

			} else if (item.sharestate == false
					&& item.groupsharestate == true) {
				tracksHolder.file_share_image
						.setVisibility(android.view.View.VISIBLE);

				tracksHolder.file_share_image
						.setImageResource(R.drawable.share_out_indicator);

			} else {
				tracksHolder.file_share_image
						.setVisibility(android.view.View.GONE);
			}

		}
		return convertView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Sizes and every intent extra are read before super.onCreate is called.
		size90 = ConverterUtil.getDensitySize(JukeboxAllFilesActivity.this,
				90);
		size65 = ConverterUtil.getDensitySize(JukeboxAllFilesActivity.this,
				65);
		firstLoad = true;
		this.path = getIntent().getStringExtra("path");
		this.mPositon = getIntent().getIntExtra(CURRENT_PAGE, 0);
		this.albumName = getIntent().getStringExtra("albumName");
		this.artistName = getIntent().getStringExtra("artistName");
		this.genreName = getIntent().getStringExtra("genreName");
		this.typeName = getIntent().getStringExtra("typeName");
		this.viewType = getIntent().getStringExtra("viewType");
		LogCat.d("music viewType = " + viewType);
		sharerItem = (Item) getIntent().getSerializableExtra("sharer_item");
		this.subViewType = getIntent().getStringExtra("subViewType");
		this.sp = getSharedPreferences("com.obmemex.android.uhub", 0);
		// Refreshes the static playing state from the player so rows bound on this page mark the
		// current track.
		index = MusicPlayerActivity.index;
		id = MusicPlayerActivity.nowPlayingId;

		// A blank viewType falls back to the last grouping saved for this page by reSortBy,
		// defaulting to "album".
		if (StringUtils.isBlank(this.viewType)) {
			this.viewType = this.sp.getString(
					"com.obmemex.android.musiclist.selection" + this.mPositon, "album");
		}
		// Only alltracks and folder keep the inherited count; every other grouping sets it to 0.
		if (!"alltracks".equals(this.viewType) && !"folder".equals(this.viewType)) {
			count = 0;
		}

		imageManager = BitmapManager.INSTANCE;
		if ("folder".equals(this.viewType)) {

			// A folder view opened without a path resumes the last folder saved for this page, or
			// the cloud root.
			if (StringUtils.isBlank(this.path) || (this.path == null)) {
				this.path = this.sp.getString(MUSIC_VIEW_SELECTION_SUBFOLDER
						+ this.mPositon, "/SPACE/CLOUD");
			}

			// Exactly the share root switches rows to sharer mode and prepares the avatar
			// placeholder; any other folder prepares the song image.
			if (path.equals("/SPACE/CLOUD/uHub Share")) {
				isFriendList = true;
				defaultImage = BitmapFactory.decodeResource(getResources(),
						R.drawable.profile_pic_default);
				imageManager.setPlaceholder(defaultImage);
			} else {
				isFriendList = false;
				defaultJukeBoxImage = BitmapFactory.decodeResource(
						getResources(), R.drawable.all_file_song);
			}
		}
		// Saves the current path for this page under the subfolder key; onDestroy saves it again.
		this.sp.edit()
				.putString(MUSIC_VIEW_SELECTION_SUBFOLDER + this.mPositon,
						this.path).commit();
		super.onCreate(savedInstanceState);
		if ("folder".equals(viewType)) {
			this.folderBar.setVisibility(android.view.View.VISIBLE);
			// Builds the folder bar text: the share prefix is replaced by its localized name, then
			// the cloud root is collapsed to "/". For example, "/SPACE/CLOUD/X/A" becomes "//X/A"
			// and then "/X/A".
			String receivedFiles = getResources().getString(
					R.string.text_uhub_share);

			String temp = path;
			if (temp.startsWith("/SPACE/CLOUD/uHub Share")) {
				temp = temp.replace("/SPACE/CLOUD/uHub Share",
						"/SPACE/CLOUD/" + receivedFiles);
			}
			this.folderBar.setText(temp.replace("/SPACE/CLOUD", "/")
					.replace("//", "/"));
		}
		replaceEmail(sharerItem);
		// Registered for the player's broadcast here and unregistered in onDestroy, so each live
		// page marks the playing track.
		br = new MusicPlayingBroadReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.music.player");
		registerReceiver(br, filter);
	}

	/**
	 * Folders open FolderInfoActivity and everything else opens MusicInfoActivity. Both are
	 * started from the grandparent activity with request code 0.
	 */
	private void openItemInfo(JukeboxItem juke) {
		Intent i = null;
		if ("FOLDER".equalsIgnoreCase(juke.structuraltype)) {
			i = new Intent(this, FolderInfoActivity.class);

		} else {
			i = new Intent(this, MusicInfoActivity.class);
		}
		i.putExtra("selection_type", "jukebox");
		i.putExtra("data", juke);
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
		return this.getResources().getText((R.string.title_jukebox));
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {

	}

	/**
	 * Flags the end of the list in paged views only. For example, first row 10 with 8 visible and
	 * 18 in total gives 10+8=18, so the flag is set, provided load-more is enabled.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view == this.listView) {
			if (("alltracks".equals(this.viewType) || "folder"
					.equals(this.viewType))) {
				if ((totalItemCount != 0)
						&& ((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& isLoadMoreEnable) {
					isScrollToEnd = true;

				} else
					isScrollToEnd = false;
			}
		}

	}

	/**
	 * The next page is fetched only when scrolling comes to rest with the end flag set, rather
	 * than on every scroll event.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if ((isScrollToEnd == true)
					&& ("alltracks".equals(viewType) || "folder"
							.equals(this.viewType))) {

				loadData();

			}
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long rowId) {
		// List positions include header rows, so the header count is subtracted. With one header,
		// tapping position 3 gives selectedItemIndex 2, matching resp.items.
		int offset = ((ListView) this.listView).getHeaderViewsCount();

		JukeboxItem item;
		if ("album".equals(this.viewType)) {
			item = ((AlbumItemHolder) view.getTag()).item;
		} else if ("artist".equals(this.viewType)) {
			item = ((ArtistItemHolder) view.getTag()).item;
		} else if ("genre".equals(this.viewType)) {
			item = ((GenreItemHolder) view.getTag()).item;
		} else {
			item = ((TracksItemHolder) view.getTag()).item;
		}

		this.selectedItem = item;
		this.selectedItemIndex = index - offset;

		// A header row gives a negative index and is ignored.
		if (this.selectedItemIndex < 0 || item == null)
			return;

		Intent intent = new Intent(this, JukeboxAllFilesActivity.class);
		if ("folder".equals(this.viewType)) {

			// Opening a subfolder passes the sharer on. At the share root the tapped row is the
			// sharer itself; deeper down the current sharer is forwarded, together with the tapped
			// folder as init_item.
			if (item.mediatype.equals("FOLDER")) {

				intent.putExtra(CURRENT_PAGE, this.mPositon);
				intent.putExtra("path", item.logicalpath);
				intent.putExtra("viewType", "folder");
				if (isFriendList)
					intent.putExtra("sharer_item", item);
				else {
					intent.putExtra("sharer_item", sharerItem);
					intent.putExtra("init_item", item);
				}

				if (this.activityGroup == null)
					this.activityGroup = this;

				((SubActivityGroup) this.activityGroup).addActivity(
						JukeboxAllFilesActivity.class, intent);
			} else if (item.mediatype.equals("AUDIO"))
				this.playMusic(false);

		}
		
		else if ("genre".equals(this.viewType)) {
			intent.putExtra("viewType", "artist");
			intent.putExtra("genreName", item.genre);

			if (this.activityGroup == null)
				this.activityGroup = this;

			((SubActivityGroup) this.activityGroup).addActivity(
					JukeboxAllFilesActivity.class, intent);
		}

		else if ("album".equals(this.viewType)) {

			intent.putExtra("viewType", "alltracks");
			intent.putExtra("artistName", item.artist);
			intent.putExtra("albumName", item.album);

			if (this.activityGroup == null)
				this.activityGroup = this;

			((SubActivityGroup) this.activityGroup).addActivity(
					JukeboxAllFilesActivity.class, intent);
		}
		
		else if ("artist".equals(this.viewType)) {
			// Artist rows first ask the server how many albums the artist has; see
			// showOneAlbumSong.
			this.showOneAlbumSong(item);
		}
		
		else if ("alltracks".equals(this.viewType)) {
			this.playMusic(false);
		}

	}

	/**
	 * Requests the artist grouping with count 0 from the current start. When exactly one album
	 * comes back, its name is stored on the item so the handler opens its tracks directly. Any
	 * other result count opens the album list. The result is posted through handler as an
	 * OPEN_ALBUM message.
	 */
	private void showOneAlbumSong(final JukeboxItem item) {
		Object requestParms[] = { "act", "shareaudiolist", "groupby", "artist",
				"artist", item.artist };
		final ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(requestParms));
		params.add("start");
		params.add(start);

		params.add("count");
		params.add(0);

		new BlockingServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				preLoad((ArrayList<Object>) params[0]);

				return SpaceService.getInstance().fetchList(
						(ArrayList<Object>) params[0]);
			}

			@Override
			protected void doSuccess(Object result) {
				ItemListResponse respT = (ItemListResponse) result;

				Message msg = new Message();
				msg.what = OPEN_ALBUM;

				if (respT.items.size() == 1) {
					item.album = ((JukeboxItem) respT.items.get(0)).album;

				}

				Bundle data = new Bundle();
				data.putSerializable("item", item);
				msg.setData(data);
				handler.sendMessage(msg);

			}

		}.execute(params);

	}

	/**
	 * Picks the start index: shuffle draws a random row, e.g. 5 items gives floor(random*5) in
	 * 0..4, and an empty list returns. Otherwise it plays selectedItemIndex.
	 */
	private void playMusic(boolean isShuffle) {
		int currentIndex;
		if (isShuffle) {
			if (resp.items.size() == 0)
				return;
			currentIndex = (int) Math.floor(Math.random() * resp.items.size());
		} else
			currentIndex = this.selectedItemIndex;
		// Network check applies only when cellular data is turned off in settings. With no
		// connection at all a warning is shown. On mobile data alone, shuffle always warns, and a
		// normal play warns only when the chosen file is not already stored locally.
		if (!getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean(
				"Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {
			if (!NetworkStatusHelper.getInstance().isWifiConnected(this)
					&& !NetworkStatusHelper.getInstance().isMobileConnected(
							this)) {
				warningForUnconnection();
				return;
			} else if (!NetworkStatusHelper.getInstance().isWifiConnected(this)) {
				JukeboxItem currentItem = (JukeboxItem) resp.items
						.get(currentIndex);
				if (isShuffle
						|| !DownloadUtils
								.isLocalFileExists(currentItem.logicalpath)) {
					showCellularWarning();
					return;
				}
			}
		}
		if (resp.items != null) {
			Intent i = new Intent(this, MusicPlayerActivity.class);
			i.putExtra("shuffle_music_player", isShuffle);
			i.putExtra("typeName", this.typeName);
			i.putExtra("albumName", this.albumName);
			i.putExtra("artistName", this.artistName);
			i.putExtra("genreName", this.genreName);
			// The player reads its list, size and start index from these static fields, so they
			// must be set before the activity starts.
			MusicPlayerActivity.total = resp.items.size();
			MusicPlayerActivity.index = currentIndex;
			MusicPlayerActivity.itemList = resp.items;
			MusicPlayerActivity.isShared = true;
			startActivity(i);
		}
	}

	@Override
	protected void onDataLoadComplete() {
		// In folder view, either of these result codes sends the page back to the cloud root and
		// reloads, unless the root itself failed. The return skips the rest of the completion
		// handling.
		if (("folder".equals(viewType))
				&& (((resp.actionresult.resultcode == 50201)) || (resp.actionresult.resultcode == -1))) {
			boolean atRoot = "/SPACE/CLOUD".equals(path);
			path = "/SPACE/CLOUD";
			this.folderBar.setText(path.replace("/SPACE/CLOUD", "/")
					.replace("//", "/"));
			resetStatus();
			if (!atRoot)
				loadData();
			return;
		}

		// Header rows are added here, after data arrives: the sharer header first, then the up-row
		// or sort label when the list has no header yet.
		addHeaderView();
		if (((ListView) listView).getHeaderViewsCount() <= 0) {
			setListViewHeader();
		}
		// An album page holding a single album whose count is 1 replaces itself with that album's
		// track list: the group finishes this page and pushes the new one.
		if ((("album".equals(viewType)) && (resp.items.size() == 1))) {
			JukeboxItem item = (JukeboxItem) resp.items.get(0);
			if (item.count == 1) {
				Intent intent = new Intent(JukeboxAllFilesActivity.this,
						JukeboxAllFilesActivity.class);
				intent.putExtra("viewType", "alltracks");
				intent.putExtra("artistName", item.artist);
				intent.putExtra("albumName", item.album);
				((SubActivityGroup) activityGroup).finishLastActivity();
				((SubActivityGroup) activityGroup).addActivity(
						JukeboxAllFilesActivity.class, intent);
			}
		}
		// Grouped views are not paged, so total and count are set to what arrived; e.g. 7 albums
		// gives total 7 and count 7.
		if (!("alltracks".equals(viewType)) && !("folder".equals(viewType))) {
			resp.total = resp.count = resp.items.size();
		}

		// At the cloud root the first row is shown under the localized share name.
		if ("folder".equals(viewType) && resp.items.size() > 0
				&& path.equals("/SPACE/CLOUD")) {
			Item uhubItem = resp.items.get(0);
			uhubItem.name = uhubItem.name.replace(uhubItem.name, getResources()
					.getString(R.string.text_uhub_share));
		}
		super.onDataLoadComplete();

		// The flag is cleared so the next page loads only after the user scrolls to the end again.
		if ("alltracks".equals(viewType) || "folder".equals(viewType)) {
			isScrollToEnd = false;
		}
	}

	/**
	 * The sharer header appears only inside a shared subtree and only on the first load. Without a
	 * known sharer it shows a loading text, and loadShareUserItem fills it later through
	 * initHeadView.
	 */
	private void addHeaderView() {
		if ("folder".equals(viewType)
				&& path.startsWith("/SPACE/CLOUD/uHub Share/")
				&& firstLoad) {
			firstLoad = false;
			header = LayoutInflater.from(this).inflate(R.layout.folder_item,
					null);
			header.setBackgroundResource(R.color.grey_aaa);
			ImageView image = (ImageView) header
					.findViewById(R.id.image_folder);
			TextView name = (TextView) header.findViewById(R.id.folder_name);
			TextView email = (TextView) header.findViewById(R.id.email);
			image.setImageResource(R.drawable.profile_pic_default);
			header.setOnClickListener(null);
			if (sharerItem == null) {
				name.setText(R.string.homepcactivity_loading_data);
				loadShareUserItem();
			} else {
				name.setText(sharerItem.name);
				email.setText(sharerItem.email);
				if (sharerItem.thumbnailencodedurl != null) {
					imageManager.loadBitmap(sharerItem.thumbnailencodedurl,
							image, size65, size65, defaultImage);
				}
			}
			if (((ListView) listView).getHeaderViewsCount() <= 0) {
				((ListView) listView).addHeaderView(header);
				setListViewHeader();
			}
		}
	}

	/**
	 * Puts the page into a retry state: both loading views read "tap to retry", the up header is
	 * removed, the progress animation stops and load-more is disabled.
	 */
	private void resetStatus() {
		((TextView) loadingDataView).setText(getResources().getString(
				R.string.txt_tap_retry));
		this.loadMoreDataTextView.setText(getResources().getString(
				R.string.txt_tap_retry));
		loadingDataView.setOnClickListener(this);
		isLoading = false;
		if ((listView != null) && (((ListView) listView).getHeaderViewsCount() > 0) && headView != null) {
			((ListView) listView).removeHeaderView(headView);
		}
		if (statusBar != null) {
			gridAnimation.stop();
			loadingProgress.setVisibility(android.view.View.GONE);
		}
		isLoadMoreEnable = false;
	}

	/**
	 * Below the cloud root the folder view gets an up-row; grouped views get a label naming the
	 * current sort.
	 */
	private void setListViewHeader() {
		if (("folder".equals(this.viewType)) && !this.path.equals("/SPACE/CLOUD")) {
			headView = LayoutInflater.from(this).inflate(
					R.layout.folder_item, null);
			headView.setBackgroundResource(R.drawable.item_backgound);
			((ImageView) headView.findViewById(R.id.image_folder))
					.setImageResource(R.drawable.file_icon_up);
			setHead(headView, path);

			((ListView) listView).addHeaderView(headView);
			LogCat.d("add head view");
			headView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// go up one level, but not above "/SPACE/CLOUD"
					String tempPath = path;
					// Climbs one level, for example "/SPACE/CLOUD/Music/Rock" to
					// "/SPACE/CLOUD/Music". At "/SPACE/CLOUD" nothing remains after removing the
					// root, so the path is kept.
					if (tempPath.contains("/SPACE/CLOUD")
							&& tempPath.replace("/SPACE/CLOUD", "")
									.length() > 0)
						tempPath = tempPath.substring(0,
								tempPath.lastIndexOf("/"));

					Intent intent = new Intent(JukeboxAllFilesActivity.this,
							JukeboxAllFilesActivity.class);
					intent.putExtra("path", tempPath);
					intent.putExtra("viewType", "folder");
					intent.putExtra(CURRENT_PAGE,
							JukeboxAllFilesActivity.this.mPositon);
					if (activityGroup == null) {
						activityGroup = JukeboxAllFilesActivity.this;

					}
					((SubActivityGroup) activityGroup).addActivity(
							JukeboxAllFilesActivity.class, intent);
				}
			});
		} else if (!("folder".equals(viewType))) {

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
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Converts the menu position into an index into resp.items by removing header rows, and
		// stores it for the menu actions.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int offset = ((ListView) this.listView).getHeaderViewsCount();
		int position = info.position - offset;
		this.selectedItemIndex = position;

		if (this.selectedItemIndex >= 0 && this.selectedItemIndex < resp.items.size()) {
			JukeboxItem jukeItem;
			this.selectedItem = (jukeItem = (JukeboxItem) resp.items
					.get(position));
			// fileName is used later in the delete confirmation text.
			this.fileName = this.selectedItem.name;

			// Album and artist rows get no menu; nor do the share root or any row inside it in
			// folder view.
			if (("album".equals(viewType)) || ("artist".equals(viewType))) {
				return;
			}

			if ("folder".equals(viewType)) {
				if (jukeItem.logicalpath.equals("/SPACE/CLOUD/uHub Share")
						|| path.equals("/SPACE/CLOUD/uHub Share"))
					return;
			}

			this.alertContextMenu();

		}
	}

	/**
	 * The result depends only on accessLevel: exactly "R" gives false, and any other value, null
	 * included, gives true.
	 */
	public boolean getOptionMenuRight(final String path,
			final String accessLevel) {

		if ("R".equals(accessLevel)) {
			return false;

		} else {
			return true;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		JukeboxItem juke;
		boolean result = false;
		// Ids 0 to 4 are fixed menu slots, and the two shared-folder actions use their string
		// resource ids. Only delete sets result, so every other choice is also passed to the
		// superclass.
		switch (item.getItemId()) {
		case 0: // play
			playMusic(false);
			break;
		case 1: // info
			this.selectedItem = (juke = (JukeboxItem) resp.items
					.get(this.selectedItemIndex));
			openItemInfo(juke);
			break;

		case 2: // delete

			Log.d("JukeboxAllFilesActivity", "to delete logicalpath="
					+ this.logicalpath);
			// The dialog is built on the parent activity. Confirming runs deletePath on the
			// logicalpath stored when the menu was built.
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.jukebox_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fileName, JukeboxAllFilesActivity.this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deletePath();
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();

			dialog.show();

			result = true;
			break;

		case 3: // download
			DownloadUtils.performDownload(JukeboxAllFilesActivity.this,
					(ListView) this.listView, this.listAdapter, this.selectedItemIndex);
			break;
		case 4: { // share
			Intent tempIntent = new Intent(JukeboxAllFilesActivity.this,
					ShareActivity.class);
			tempIntent.putExtra("data", this.selectedItem);
			getParent().getParent().startActivityForResult(tempIntent,
					11001);
		}
			break;
		case R.string.txt_folder_info_group_share: {
			Item file_item = resp.items.get(selectedItemIndex);
			this.selectedItem = file_item;
			Intent intent1 = new Intent(JukeboxAllFilesActivity.this,
					FolderShareManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", file_item);
			intent1.putExtras(bundle);
			getParent().getParent().startActivityForResult(intent1,
					11003);
		}
			break;

		case R.string.group_share_rightchoose_action_leavefolder: {
			this.selectedItem = resp.items.get(selectedItemIndex);
			showLeaveFolderDialog();
		}
			break;

		}

		if (!result) {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Asks for confirmation before leaving a shared folder; only the positive button calls
	 * leaveFolder.
	 */
	private void showLeaveFolderDialog() {

		CustomDialog dialog = new CustomDialog(getParent());

		dialog.setTitle(R.string.confirm);

		dialog.setDialogMessage(
				R.string.group_share_rightchoose_action_leavefolder_alert_content,
				0);

		dialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						leaveFolder();
						dialog.cancel();
					}
				});

		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		dialog.show();

	}

	/**
	 * Sends the leave request for selectedItem's path. The row is removed from the list only when
	 * the server returns result code 0.
	 */
	private void leaveFolder() {

		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				ResponseContext<Response> reCtx = (ResponseContext<Response>) result;

				if (reCtx.resp.actionresult.resultcode == 0) {
					resp.items.remove(selectedItem);
					listAdapter.notifyDataSetChanged();
				}

			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {

				return SendRequestUtil.sendForLeaveFolder(
						selectedItem.logicalpath);
			}

		}.execute();
	}

	/**
	 * Deletes logicalpath, which initAdapterListValue stores when the menu is built, then drops
	 * selectedItem from the loaded list and redraws.
	 */
	private void deletePath() {
		new BlockingServerTask(getParent()) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().deleteFile(
						JukeboxAllFilesActivity.this.logicalpath);

				return null;
			}

			@Override
			protected void doSuccess(Object result) {

				JukeboxAllFilesActivity.this.resp.items
						.remove(JukeboxAllFilesActivity.this.selectedItem);
				JukeboxAllFilesActivity.this.listAdapter
						.notifyDataSetChanged();

			}
		}.execute();

	}

	/**
	 * Builds the request as flat key-value pairs, e.g. {"act","shareaudiolist","groupby","genre"}
	 * for the genre view. Artist view groups all artists, or groups by genre when a genre filter
	 * is set.
	 */
	@Override
	protected Object[] getRequestParms() {
		Object requestParms[] = {};

		if ("artist".equals(this.viewType)) {
			if (this.genreName == null) {
				Object[] params = { "act", "shareaudiolist", "groupby",
						"artist" };
				requestParms = params;
			} else {
				Object[] params = { "act", "shareaudiolist", "groupby",
						"genre", "genre", genreName };
				requestParms = params;
			}
			return requestParms;
		}
		if ("alltracks".equals(this.viewType)) {
			// Without typeName, alltracks is narrowed by album and optionally artist. With
			// typeName it asks for allsong under a genre, a genre and artist, or an artist alone.
			if (this.typeName == null) {
				if (this.albumName == null) {

					Object[] params = { "act", "shareaudiolist", "groupby",
							"alltracks" };
					requestParms = params;

				} else if (this.albumName != null && this.artistName != null) {
					Object[] params = { "act", "shareaudiolist", "groupby",
							"artist", "artist", artistName, "album", albumName };
					requestParms = params;

				} else {
					Object[] params = { "act", "shareaudiolist", "groupby",
							"album", "album", albumName };
					requestParms = params;
				}
				return requestParms;

			} else {
				if (typeName.equals("genre")) {
					Object[] params = { "act", "shareaudiolist", "groupby",
							"genre", "genre", genreName, "allsong", "true" };
					requestParms = params;
				} else if (typeName.equals("album")) {
					Object[] params = { "act", "shareaudiolist", "groupby",
							"genre", "genre", genreName, "artist", artistName,
							"allsong", "true" };
					requestParms = params;
				} else {
					Object[] params = { "act", "shareaudiolist", "groupby",
							"artist", "artist", artistName, "allsong", "true" };
					requestParms = params;

				}
				return requestParms;
			}
		}
		if ("genre".equals(this.viewType)) {
			Object[] params = { "act", "shareaudiolist", "groupby", "genre" };
			requestParms = params;
			return requestParms;
		}
		// Folder view lists audio under the current path. Any other viewType, album included,
		// groups albums, narrowed by artist and then by genre when those filters are set.
		if ("folder".equals(this.viewType)) {

			Object[] params = { "act", "shareaudiolistbyfolder", "parentpath",
					path };
			requestParms = params;

		} else {
			if (this.artistName == null) {

				Object[] params = { "act", "shareaudiolist", "groupby",
						"album" };
				requestParms = params;

			} else if (this.genreName == null) {
				Object[] params = { "act", "shareaudiolist", "groupby",
						"artist", "artist", artistName };
				requestParms = params;
			} else {
				Object[] params = { "act", "shareaudiolist", "groupby",
						"genre", "artist", artistName, "genre", genreName };
				requestParms = params;
			}
		}
		return requestParms;
	}

	/**
	 * The View menu opens ViewSelectionActivity in jukebox mode.
	 */
	@Override
	protected void handleMenuView() {
		Intent i = new Intent(this, ViewSelectionActivity.class);
		i.putExtra("selection_type", "jukebox");
		startActivity(i);
	}

	/**
	 * Receives the player's broadcast with the current track id and index, updates the static
	 * copies, and re-marks every loaded row. An index of -1 or a missing id clears all marks.
	 */
	private class MusicPlayingBroadReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			id = intent.getStringExtra("now_playing_music_id");
			// A missing extra reads as index 0, so only an explicit -1 counts as no current track.
			index = intent.getIntExtra("now_playing_music_name", 0);
			if (listAdapter != null) {
				int count = listAdapter.getCount();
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

	@Override
	protected void onDestroy() {
		// Saves the current folder for this page before unregistering the receiver.
		this.sp.edit()
				.putString(MUSIC_VIEW_SELECTION_SUBFOLDER + this.mPositon,
						this.path).commit();
		unregisterReceiver(br);
		super.onDestroy();
	}

	/**
	 * When no cache file exists for the URL, downloads at the 90-pixel size and stores the bytes
	 * under fileName. Otherwise reads the whole cached file for fileName, and a missing file falls
	 * back to a download that is not saved again.
	 */
	public byte[] getImageData(String path, String fileName) {
		byte[] imageData = null;
		if (!FileUtils.getInstance().isCacheFileExist(path)) {// not cached
			imageData = SpaceService.getInstance().downloadThumbnail(path,
					String.valueOf(size90));
			FileUtils.getInstance().saveLPicToCache(fileName, imageData);
		} else {// cached
			FileInputStream fileStream;
			try {
				fileStream = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
				imageData = new byte[fileStream.available()];
				fileStream.read(imageData);
				fileStream.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				imageData = SpaceService.getInstance().downloadThumbnail(path,
						String.valueOf(size90));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return imageData;
	}

	/**
	 * Switches the grouping in place. The current header is removed, folder mode restarts at the
	 * cloud root, and artist or album set the level their "all" row opens. The choice is saved
	 * under the key onCreate falls back to, and the list is refreshed.
	 */
	public void reSortBy(String viewType) {
		 this.viewType = viewType;
		 ((ListView)listView).removeHeaderView(headView);

		 if("folder".equals(viewType))
		 {
			 this.path = "/SPACE/CLOUD";
		 }
		 else if ("artist".equals(this.viewType)) {
		 this.subViewType = "album";
		 }else if ("album".equals(this.viewType)) {
		 this.subViewType = "alltracks";
		 }
			
		 this.sp.edit()
		 .putString("com.obmemex.android.musiclist.selection" + this.mPositon,
		 viewType).commit();
		 this.handleMenuRefresh();
	}

	@Override
	protected Context getCurrentListContext() {
		return JukeboxAllFilesActivity.this;
	}

	/**
	 * Fetches the share root, ordered by name, and takes the first entry whose path is a prefix of
	 * the current path as the sharer. For example, "/SPACE/CLOUD/uHub Share/u1/docs" matches
	 * "/SPACE/CLOUD/uHub Share/u1".
	 */
	void loadShareUserItem() {
		ArrayList<Object> params = null;
		params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(new String[] { "act", "shareitemlist",
				"parentpath", "/SPACE/CLOUD/uHub Share", "orderby", "name" }));

		new AsyncServerTask(JukeboxAllFilesActivity.this) {

			@Override
			protected void doSuccess(Object result) {
				ItemListResponse itemsListResponse = (ItemListResponse) result;
				if (itemsListResponse.actionresult.isSuccess()) {
					for (Item item : itemsListResponse.items) {
						if (path.startsWith(item.logicalpath)) {
							sharerItem = item;
							replaceEmail(sharerItem);
							setHead(headView, path);
							break;
						}
					}
					if (sharerItem != null)
						initHeadView();
				}
		
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				ArrayList<Object> parames = (ArrayList<Object>) params[0];
				return SpaceService.getInstance().fetchList(parames);
			}
		}.execute(params);

	}
	
	/**
	 * Fills the header built by addHeaderView with the sharer's picture, name and, when non-blank,
	 * email; it needs header and sharerItem to be set.
	 */
	private void initHeadView() {
		ImageView userImage = (ImageView)  header
				.findViewById(R.id.image_folder);
		TextView userName= (TextView)  header
				.findViewById(R.id.folder_name);
		userImage.setImageResource(R.drawable.profile_pic_default);
		if (!StringUtils.isBlank(sharerItem.thumbnailencodedurl)) {
			imageManager.loadBitmap(sharerItem.thumbnailencodedurl, userImage, size65, size65,
					defaultImage);
		}
		userName.setText(sharerItem.name);
		
		 TextView userEmail=(TextView) header.findViewById(R.id.email);
         if(!StringUtils.isBlank(sharerItem.email)){
             userEmail.setText(sharerItem.email);
             userEmail.setVisibility(android.view.View.VISIBLE);
         }
	}

	/**
	 * Same actions as onContextItemSelected, but indexed 0 to 6 by the slot of the tapped menu
	 * view, with group share at 5 and leave folder at 6.
	 */
	@Override
	protected void clickContextMenuItem(View view, String fName) {
		int viewIndex = getMenuCaseIndex(view);
		switch (viewIndex) {
		case 0: // play
			playMusic(false);
			break;
		case 1: // info
			JukeboxItem juke;
			this.selectedItem = (juke = (JukeboxItem) resp.items
					.get(this.selectedItemIndex));
			openItemInfo(juke);
			break;
		case 2: // delete
			Log.d("JukeboxAllFilesActivity", "to delete logicalpath="
					+ this.logicalpath);
			Dialog dialog = new AlertDialog.Builder(getParent())
					.setTitle(R.string.jukebox_title)
					.setMessage(
							FileUtils.getConfirmString(
									R.string.spacefiles_common_delete_confirm,
									fName, JukeboxAllFilesActivity.this))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deletePath();
								}
							}).setNegativeButton(android.R.string.no, null)
					.create();
			dialog.show();
			break;
		case 3: // download
			DownloadUtils.performDownload(JukeboxAllFilesActivity.this,
					(ListView) this.listView, this.listAdapter, selectedItemIndex);
			break;
		case 4: // share
			Intent tempIntent = new Intent(JukeboxAllFilesActivity.this,
					ShareActivity.class);
			tempIntent.putExtra("data", this.selectedItem);
			getParent().getParent().startActivityForResult(tempIntent,
					11001);
			break;
		case 5: // group share
			Item file_item = resp.items.get(selectedItemIndex);
			this.selectedItem = file_item;
			Intent intent = new Intent(JukeboxAllFilesActivity.this,
					FolderShareManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", file_item);
			intent.putExtras(bundle);
			getParent().getParent().startActivityForResult(intent,
					11003);
			break;
		case 6: // leave folder
			this.selectedItem = resp.items.get(selectedItemIndex);
			showLeaveFolderDialog();
			break;
		}
	}

	 /**
	  * Builds the menu for selectedItem and also stores its logicalpath for deletePath. Track
	  * pages offer share and delete only with "W" access; download and info are always offered.
	  * Views other than alltracks and folder add nothing here.
	  */
	 @Override
	 protected List<Map<String, Object>> initAdapterListValue(List<String>
	 titleArray, List<Integer> iconArray) {
		 
	 if("alltracks".equals(viewType))
	 {
		 logicalpath=selectedItem.logicalpath;
		 
		 if (selectedItem.accesslevel.contains("W")) {
			 addShareMenu();
		 }
			addDownloadMenu();
			if (selectedItem.accesslevel.contains("W")) {
				addDeleteMenu();
			}
			addInfoMenu();
	}
	 else if("folder".equals(viewType))
	 {
		// Folders outside the shared tree get share, group share and delete. Info is added
		// everywhere except at the share root.
		if (selectedItem.mediatype.equals("FOLDER")) {
			logicalpath = selectedItem.logicalpath;
			if (!path.contains("/SPACE/CLOUD/uHub Share")) {
				addShareMenu();
				addGroupShareMenu();
				addDeleteMenu();
			}

			if (!path.equals("/SPACE/CLOUD/uHub Share")) {
				if (selectedItem.logicalpath
						.startsWith("/SPACE/CLOUD/uHub Share")
						&& selectedItem.mediatype.equals("FOLDER")) {
					// Shallow shared folders offer leave, deeper ones delete. "/SPACE/CLOUD/uHub
					// Share/u1" splits into 5 parts, so it offers leave; "/SPACE/CLOUD/uHub
					// Share/u1/docs" splits into 6, so it offers delete unless read-only.
					if (path.split("/").length < 6) {
						addLeavefolderMenu();
					} else if (getOptionMenuRight(selectedItem.logicalpath,
							selectedItem.accesslevel)) {
						addDeleteMenu();
					}
				}
				addInfoMenu();
			}

		}

		else {
			// Files in folder view get share unless they are under the shared tree, delete unless
			// read-only, and always download and info.
			logicalpath = selectedItem.logicalpath;
			if (!selectedItem.logicalpath
					.startsWith("/SPACE/CLOUD/uHub Share")) {

				addShareMenu();

			}
			addDownloadMenu();
			if (!selectedItem.accesslevel.equals("R")) {
				addDeleteMenu();

			}
			addInfoMenu();
		}
	 }
	 
	 
		return super.initAdapterListValue(titleArray, iconArray);
	 } 
	
}

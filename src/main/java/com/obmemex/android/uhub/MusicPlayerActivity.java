/*
 * Plays a list of audio tracks with MediaPlayer, either local files or streamed URLs, and drives
 * the playback controls, a status-bar notification and broadcasts naming the current track.
 * onCreate filters the static itemList down to FILE entries in realItemList and saves or restores
 * shuffle and repeat settings in MusicMockService.rememberShuffleMap. playVideo then builds a new
 * player on the handler; onPrepared starts it along with a once-per-second refresh thread. next
 * and pre either step index and call switchToPlay or, when shuffling, fetch one random track from
 * the server through getShuffleList. The player, index and list are static, so a reopened screen
 * with restart_music_player false reattaches to music that is still playing, while phone-call and
 * connectivity listeners pause it.
 */
package com.obmemex.android.uhub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.NetworkException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MusicPlayerActivity extends BaseActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "MusicPlayerActivity";
	/**
	 * Repeat-mode values held in repeatMode: onClick cycles NONE, MODE_REPEAT, MODE_REPEAT_SINGLE
	 * and back to NONE, and onCompletion picks what plays next from them.
	 */
	private static final int NONE = 0;
	private static final int MODE_REPEAT = 1;
	private static final int MODE_REPEAT_SINGLE = 2;
	private View panel;
	private ImageButton playButton;
	private TextView timeTv, durationTv;
	private SeekBar progressBar;
	private ImageButton ffBtn, rewBtn, preBtn, nextBtn, repeatBtn, shuffleBtn;
	private TextView musicNameTv, musicIndexTv, musicArtistTv, musicAlbumTv;
	private ImageView albumCoverIv;
	/**
	 * Cover image bytes kept in memory when writing them to the file cache failed;
	 * loadImageFromCache decodes them only for the current track, and doCleanUp drops them.
	 */
	private byte[] coverBytes;

	/**
	 * Set by the caller before launch and may hold non-FILE entries, which onCreate skips; if it
	 * is null, onCreate shows an error toast and finishes.
	 */
	public static List<Item> itemList;
	/**
	 * Static so a reopened screen finds the running player, and volatile because the refresh
	 * thread reads it; playVideo assigns a new instance for each track and releaseMediaPlayer sets
	 * it to null.
	 */
	public static volatile MediaPlayer mMediaPlayer;
	/**
	 * Set in onDestroy; the refresh thread checks it on each pass and exits its loop.
	 */
	private volatile boolean isDestoryed;

	/**
	 * Snapshot copy of realItemList taken in onCreate.
	 */
	private ArrayList<JukeboxItem> orginalItemList;
	/**
	 * Playable FILE items in list order, or, while shuffling, a single fetched item at position 0.
	 */
	private List<JukeboxItem> realItemList;

	/**
	 * Position of the current track in realItemList. The caller sets it as a position in itemList,
	 * which onCreate maps; getRandomIndex overwrites it with a server offset before a shuffle
	 * fetch, after which it is reset to 0.
	 */
	public static int index = -1;
	/**
	 * Upper bound for the random shuffle offset, set by the caller; getRandomIndex draws from 0 to
	 * total - 1.
	 */
	public static int total = -1;
	/**
	 * Selects the shareaudiolist action instead of audiolist2 in getRequestParms.
	 */
	public static boolean isShared = false;

	private boolean isResume;
	/**
	 * True after a setup error or after playback ends with repeat off; the next play click then
	 * rebuilds the player through switchToPlay.
	 */
	private boolean isVideoLoadFailed;
	/**
	 * Created at most once per activity instance, in startUIUpdateThread.
	 */
	private Thread uiUpdateThread;

	private String path;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Set in onPrepared and cleared by doCleanUp; it gates seeking, buffering progress, the pause
	 * logic and the call listener.
	 */
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean mIsSurfaceCreated;
	/**
	 * Player position in ms at the last refresh; onProgressChanged measures drags against it.
	 */
	private int lastProgress;
	/**
	 * Created on the main thread, so the runnables posted to it run there and may touch the views.
	 */
	private Handler handler = new Handler();

	private boolean isShuffle;
	private boolean isLocalFile = false;
	private String albumName;
	private String artistName;
	private String genreName;
	private String typeName;
	private NetworkStateReceiver networkStateReceiver;
	private boolean isPaused;
	public boolean isPausedByCall;
	/**
	 * Static so a new instance can unregister the listener left by an earlier one before
	 * registering its own.
	 */
	private static MusicPlayerPhoneStateListener phoneStateListener;
	/**
	 * Cleared when the user pauses or a network check fails; onCompletion advances to another
	 * track only while it is true.
	 */
	private boolean canPlayed = true;
	/**
	 * Starts as MODE_REPEAT.
	 */
	private int repeatMode =1;
	public static final int MUSIC_PLAYER_NOTIFY_ID = 66677899;
	/**
	 * Id of the track last broadcast by triggerNextPlayBroadcast or clearNowPlaying.
	 */
	public static String nowPlayingId;

	@Override
	public void onCreate(Bundle icicle) {
		new AnalyticsUtils(MusicPlayerActivity.this, "MusicPlayback")
				.autoTrack();
		super.onCreate(icicle);
		// rememberShuffleMap, a static map on MusicMockService, carries shuffle and repeat state
		// between instances of this screen.
		startService(new Intent(MusicPlayerActivity.this,
				MusicMockService.class));
		titleBarView.setVisibility(View.GONE);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mIsSurfaceCreated = true;
		playButton = (ImageButton) findViewById(R.id.play_btn);
		playButton.setOnClickListener(this);
		panel = findViewById(R.id.panel);
		panel.setOnClickListener(this);
		timeTv = (TextView) findViewById(R.id.time);
		durationTv = (TextView) findViewById(R.id.duration);
		progressBar = (SeekBar) findViewById(R.id.progress);
		progressBar.setOnSeekBarChangeListener(this);
		ffBtn = (ImageButton) findViewById(R.id.ff);
		ffBtn.setOnClickListener(this);
		rewBtn = (ImageButton) findViewById(R.id.rew);
		rewBtn.setOnClickListener(this);
		preBtn = (ImageButton) findViewById(R.id.pre);
		preBtn.setOnClickListener(this);
		nextBtn = (ImageButton) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);
		repeatBtn = (ImageButton) findViewById(R.id.repeat);
		repeatBtn.setOnClickListener(this);
		shuffleBtn= (ImageButton) findViewById(R.id.shuffle);
		shuffleBtn.setOnClickListener(this);
		musicNameTv = (TextView) findViewById(R.id.music_name);
		musicIndexTv = (TextView) findViewById(R.id.music_index);
		albumCoverIv = (ImageView) findViewById(R.id.album_cover);
		musicArtistTv = (TextView) findViewById(R.id.music_artist);
		musicAlbumTv = (TextView) findViewById(R.id.music_album);

		// Defaults to true; the notification intent passes false so that tapping it reattaches to
		// the running player instead of starting over.
		boolean isRestart = getIntent().getBooleanExtra(
				"restart_music_player", true);
		isShuffle = getIntent().getBooleanExtra("shuffle_music_player", false);
		albumName = getIntent().getStringExtra("albumName");
		artistName = getIntent().getStringExtra("artistName");
		genreName = getIntent().getStringExtra("genreName");
		typeName = getIntent().getStringExtra("typeName");
		isLocalFile = getIntent().getBooleanExtra("isLocalFile",
				false);
		int nextCurrent = 0;

		if (itemList != null) {
			realItemList = new ArrayList<JukeboxItem>(itemList.size());
			// i walks itemList and j counts the FILE items already seen, so nextCurrent ends as
			// the FILE-list position of the item at index. Example: itemList [folder, song A, song
			// B] with index 2 gives nextCurrent 1.
			for (int i = 0, j = 0; i < itemList.size(); i++) {
				if (!isShuffle && i == index) {
					nextCurrent = j;
				}

				if ("FILE".equals(itemList.get(i).structuraltype)) {
					realItemList.add((JukeboxItem) itemList.get(i));
					j++;
				}
			}

			Log.d(TAG, "MusicPlayerActivity isRestart" + isRestart);
			// Reattach path: shuffle and repeat come from the map, which the restart branch below
			// fills; the casts expect those keys to be present.
			if (!isRestart) {

				isShuffle = (Boolean) MusicMockService.rememberShuffleMap
						.get("isShuffle");
				repeatMode = (Integer) MusicMockService.rememberShuffleMap
						.get("repeatMode");

				if (isShuffle) {
					albumName = (String) MusicMockService.rememberShuffleMap
							.get("albumName");
					artistName = (String) MusicMockService.rememberShuffleMap
							.get("artistName");
					genreName = (String) MusicMockService.rememberShuffleMap
							.get("genreName");
					typeName = (String) MusicMockService.rememberShuffleMap
							.get("typeName");
					// While shuffling, the list becomes the single remembered item at position 0.
					realItemList.clear();
					realItemList
							.add((JukeboxItem) MusicMockService.rememberShuffleMap
									.get("realItem"));
					nextCurrent = 0;
				}

			} else {
				// Prev and next stay disabled until startVideoPlayback enables them once the new
				// track is prepared.
				enablePreNext(false);
				if (isShuffle) {
					MusicMockService.rememberShuffleMap.put("albumName",
							albumName);
					MusicMockService.rememberShuffleMap.put("artistName",
							artistName);
					MusicMockService.rememberShuffleMap.put("genreName",
							genreName);
					MusicMockService.rememberShuffleMap.put("typeName",
							typeName);
				}
				MusicMockService.rememberShuffleMap.put("isShuffle", isShuffle);
				MusicMockService.rememberShuffleMap.put("repeatMode",
						repeatMode);
				// Stores the starting item so a later reattach in shuffle mode can show it.
				MusicMockService.rememberShuffleMap.put("realItem",
					realItemList.get(nextCurrent));
			}

			orginalItemList = new ArrayList<JukeboxItem>(realItemList);

			// The else belongs to the inner if: on restart, shuffling fetches a random track,
			// which plays through getShuffleList's switchToPlay, otherwise index becomes the
			// FILE-list position.
			if (isRestart)
				if (isShuffle)
					getShuffleList();
				else
					index = nextCurrent;

			if (isRestart) {
				if (!isShuffle)
					playVideo();
			} else {
				// The static player from an earlier instance is still alive. It is marked ready,
				// its times are refreshed and its callbacks are pointed at this instance, so
				// completion and buffering events reach the new screen.
				if (mMediaPlayer != null) {
					mIsVideoReadyToBePlayed = true;
					changePlayTimeViews();
					startUIUpdateThread();
					mMediaPlayer.setOnBufferingUpdateListener(this);
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnPreparedListener(this);
				}
				if (realItemList != null)
					updateUI();
			}

			updateReatModeBtnUI();
			updateShuffleBtnUI();

			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Drops the listener an earlier instance registered, so calls do not fire two
			// handlers.
			if (phoneStateListener != null) {
				manager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_NONE);
			}
			phoneStateListener = new MusicPlayerPhoneStateListener();
			manager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

			isPaused = false;

			// Unregistered in onDestroy.
			networkStateReceiver = new NetworkStateReceiver(this);
			registerReceiver(networkStateReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));

		} else {
			// No list to play, so the screen closes at once.
			Toast.makeText(this, R.string.async_service_task_error_title,
					Toast.LENGTH_LONG).show();
			finish();
		}

	}

	private void updateShuffleBtnUI() {
		if(isShuffle){
		shuffleBtn.setImageResource(R.drawable.shuffle);
		}else{
			shuffleBtn.setImageResource(R.drawable.shuffle_diable);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 5 steps index back one and calls next, which steps it forward again, so the
		// same track reloads: index 3 goes to 2 and back to 3. At index 0 there is no decrement,
		// so next moves on to 1. While shuffling, next fetches a random track instead.
		if (requestCode == 5) {
			if (index > 0)
				index--;
			next();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the track at index. Streams first launch an asynchronous reachability probe. The
	 * method then either refuses on a cellular-only connection or tears down the old player,
	 * updates the screen and notification and posts player creation to the handler, and it ends by
	 * broadcasting the now-playing id.
	 */
	private void playVideo() {

		LogCat.d("playVideo");
		if (!isLocalFile) {
			checknetWork();
		}

		// Refuses when cellular data is turned off in preferences, only mobile is connected and
		// the track is not downloaded. Playback state is cleared, and then a paused screen
		// relaunches itself and finishes, while a visible one shows the cellular warning.
		if (!getSharedPreferences("com.obmemex.android.uhub",
				MODE_PRIVATE).getBoolean(
				"Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)
				&& NetworkStatusHelper.getInstance().isMobileConnected(
						MusicPlayerActivity.this)
				&& !NetworkStatusHelper.getInstance().isWifiConnected(
						MusicPlayerActivity.this)
				&& !DownloadUtils.isLocalFileExists(realItemList.get(index).logicalpath)) {
			clearNowPlaying();
			clearNotify();
			if (isPaused) {
				startActivity(new Intent(MusicPlayerActivity.this,
						MusicPlayerActivity.class));
				finish();
			} else {
				showCellularWarning();
			}
		} else {
			// Clears the ready flag and the old player before a new one is built, so stale
			// callbacks and seeks are ignored.
			doCleanUp();
			releaseMediaPlayer();
			progressBar.setSecondaryProgress(0);
			progressBar.setProgress(0);

			try {


				JukeboxItem item = realItemList.get(index);
				String mLogicalpath = item.logicalpath;
				if (isLocalFile) {
					LogCat.d("isLocalFile");
					path = mLogicalpath;
				} else {
					// Streams play from a download URL built from the item's encoded audio URL;
					// local files play straight from logicalpath.
					path = SpaceService.getInstance().genDownloadPath(
							item.audiostreamencodedurl);

					LogCat.d("audiostreamencodedurl="
							+ item.audiostreamencodedurl);

					LogCat.d("audiostreamencodedurl path=" + path);
				}

				if (path == "") {
					Toast.makeText(
							MusicPlayerActivity.this,
							"Please edit MediaPlayerDemo_Video "
									+ "Activity, "
									+ "and set the path variable to your media file path."
									+ " Your media file must be stored on sdcard.",
							Toast.LENGTH_LONG).show();

				}

				if (realItemList != null) {
					JukeboxItem jukeboxItem = updateUI();
					Log.d(TAG, "play the " + index + " :" + jukeboxItem.name);
				}

				sendNotify();

				// Player creation runs on the main thread after playVideo returns; mMediaPlayer is
				// assigned first so the other methods see the new instance while it prepares.
				handler.post(new Runnable() {
					public void run() {
						try {

							mMediaPlayer = new MediaPlayer();
							MediaPlayer mp = mMediaPlayer;
							mp.reset();

							// A local file is prepared synchronously from its descriptor, and the
							// buffer bar is filled because the whole file is on hand.
							if (isLocalFile) {
								LogCat.d("path=" + path);
								File file = new File(path);
								FileInputStream fis = new FileInputStream(file);
								mp.setDataSource(fis.getFD());
								mp.prepare();
								progressBar.setSecondaryProgress(progressBar
										.getMax());
							} else {
								mp.setDataSource(MusicPlayerActivity.this, Uri
										.parse(path));
								// A stream prepares in the background; onPrepared, registered just
								// below, starts playback.
								mp.prepareAsync();
							}

							mp.setOnBufferingUpdateListener(MusicPlayerActivity.this);
							mp.setOnCompletionListener(MusicPlayerActivity.this);
							mp.setOnPreparedListener(MusicPlayerActivity.this);
							mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

						} catch (Exception e) {
							Log.e(TAG, "error: " + e.getMessage(), e);
							handler.post(new Runnable() {
								public void run() {
									isVideoLoadFailed = true;
									clearNotify();
									playButton.setImageResource(R.drawable.play);
								}
							});
						}
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "error: " + e.getMessage(), e);
				isVideoLoadFailed = true;
				clearNotify();
				playButton.setImageResource(R.drawable.play);
			}

			// Follows the try block, so the broadcast is sent whether or not setup succeeded.
			triggerNextPlayBroadcast();
		}

	}

	/**
	 * Fills title, 1-based position (index 0 of 5 shows 1/5), album and artist, with blanks shown
	 * as Unknown. The cover starts as the default image and then takes a cached bitmap; if none is
	 * found, a background thread downloads the 320 size, caches it and reloads it on the main
	 * thread.
	 */
	private JukeboxItem updateUI() {
		JukeboxItem jukeboxItem = realItemList.get(index);
		String songTitle = jukeboxItem.title;
		musicNameTv.setText(notNullString(songTitle));
		musicIndexTv.setText(String.format("%d/%d", index + 1,
				realItemList.size()));

		musicAlbumTv.setText(notNullString(jukeboxItem.album));
		musicArtistTv.setText(notNullString(jukeboxItem.artist));

		albumCoverIv.setImageResource(R.drawable.album_cover);

		if (StringUtils.isNotBlank(jukeboxItem.thumbnailencodedurl)) {
			Bitmap bm = loadImageFromCache(jukeboxItem.id);
			if (bm != null) {
				albumCoverIv.setImageBitmap(bm);
			} else {
				albumCoverIv.setImageResource(R.drawable.album_cover);
				new Thread() {
					@Override
					public void run() {
						try {
							byte[] bmBytes = SpaceService.getInstance()
									.downloadBigPic(
											jukeboxItem.thumbnailencodedurl,
											"320");
							saveImageToCache(jukeboxItem.id, bmBytes);
							handler.post(new Runnable() {
								public void run() {
									Bitmap bm = loadImageFromCache(jukeboxItem.id);
									if (bm != null) {
										albumCoverIv.setImageBitmap(bm);
									}
								}
							});
						} catch (Exception e) {

						}
					}
				}.start();
			}
		}
		return jukeboxItem;
	}

	/**
	 * Returns null for local files. With an SD card it reads the file cache, which may start an
	 * asynchronous download and return null. Without one it starts a network download that sets
	 * the view itself and returns null; on an exception it falls back to coverBytes when they
	 * belong to the current track.
	 */
	private Bitmap loadImageFromCache(final String id) {
		if (isLocalFile) {
			return null;
		}
		// With a single item the only valid position is 0, so index is forced there before the
		// lookup.
		if (realItemList.size() == 1) {
			index = 0;
		}
		final JukeboxItem jukeboxItem = realItemList.get(index);
		Bitmap bitmap = null;
		try {
			if (FileUtils.getInstance().checkSDCardExist()) {
				bitmap = loadImageFromFileCache(id, jukeboxItem);
			} else {
				loadImageFromNetwork(id, jukeboxItem);
			}
		} catch (Exception e) {
			if (id.equals(realItemList.get(index).id) && coverBytes != null) {
				bitmap = BitmapFactory.decodeByteArray(coverBytes, 0,
						coverBytes.length);
			}
		}

		return bitmap;
	}

	private void loadImageFromNetwork(final String id, final JukeboxItem jukeboxItem)
			throws Exception {
		if (jukeboxItem.thumbnailencodedurl != null) {
			new AsyncServerTask(MusicPlayerActivity.this) {

				private byte[] imageDate = null;

				@Override
				protected void doSuccess(Object result) {

					Bitmap bitMap = BitmapFactory.decodeByteArray(imageDate,
							0, imageDate.length);
					canPlayed = true;
					albumCoverIv.setImageBitmap(bitMap);

				}

				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException {
					imageDate = SpaceService.getInstance().downloadBigPic(
							jukeboxItem.thumbnailencodedurl,
							"320");
					return null;
				}

				@Override
				protected void doNetworkException(
						NetworkException networkException) {
					// A network failure while fetching the cover also pauses playback and clears
					// the notification, in the same way as checknetWork.
					canPlayed = false;
					if (mMediaPlayer != null)
						mMediaPlayer.pause();
					canPlayed = false;
					clearNotify();
					playButton.setImageResource(R.drawable.play);
					clearNowPlaying();
					super.doNetworkException(networkException);
				}

			}.execute();
		}
	}

	/**
	 * An undecodable cache file is deleted so a later call downloads it again. A missing file
	 * starts an asynchronous download that saves and shows the image, while this call returns
	 * null.
	 */
	private Bitmap loadImageFromFileCache(final String id, final JukeboxItem jukeboxItem)
			throws Exception {
		Bitmap bitmap = null;
		File f = FileUtils.getInstance().getCacheFile(id);

		if (f.exists()) {
			bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
			if (bitmap == null) {
				f.delete();
			}
		} else {

			if (jukeboxItem.thumbnailencodedurl != null) {
				new AsyncServerTask(MusicPlayerActivity.this) {

					private byte[] imageDate = null;

					@Override
					protected void doSuccess(Object result) {
						Bitmap bitMap = BitmapFactory.decodeByteArray(
								imageDate, 0, imageDate.length);
						saveImageToCache(id, imageDate);
						albumCoverIv.setImageBitmap(bitMap);

					}

					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException {
						imageDate = SpaceService.getInstance().downloadBigPic(
								jukeboxItem.thumbnailencodedurl,
								"320");
						return null;
					}

				}.execute();
			}
		}

		return bitmap;
	}

	private void saveImageToCache(String id, byte[] bytes) {
		try {
			File f = FileUtils.getInstance().getCacheFile(id);
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// When the cache write fails, the bytes are kept in memory, but only for the track now
			// playing.
			if (id.equals(realItemList.get(index).id)) {
				coverBytes = bytes;
			}
		}
	}

	private CharSequence notNullString(String str) {
		return StringUtils.isBlank(str) ? "Unknown" : str;
	}

	/**
	 * Publishes the position to JukeboxActivity.index and the title to the application, then posts
	 * a notification with a custom layout. Tapping it opens this screen with restart_music_player
	 * false, and reusing MUSIC_PLAYER_NOTIFY_ID replaces any earlier notification.
	 */
	private void sendNotify() {
		if (realItemList != null) {
			JukeboxActivity.index = index;
			String songTitle = realItemList.get(index).title;
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			SpaceApplication spaceApplication = (SpaceApplication) this
					.getApplicationContext();
			spaceApplication.playingSong = songTitle;
			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(this.getPackageName(),
					R.layout.notification_music);
			notification.flags = Notification.FLAG_INSISTENT;
			Intent notificationIntent = new Intent(this,
					MusicPlayerActivity.class);
			notificationIntent.putExtra("restart_music_player", false);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.contentIntent = contentIntent;
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			contentView.setTextViewText(R.id.song_name, songTitle);
			notification.contentView = contentView;

			nm.notify(MUSIC_PLAYER_NOTIFY_ID, notification);
		}
	}

	/**
	 * Counterpart of sendNotify: empties playingSong and removes the notification with the same
	 * id.
	 */
	private void clearNotify() {
		LogCat.i("clearNotify");
		SpaceApplication spaceApplication = (SpaceApplication) this
				.getApplicationContext();
		spaceApplication.playingSong = "";
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(MUSIC_PLAYER_NOTIFY_ID);
	}

	private void changePlayTimeViews() {
		MediaPlayer mp = mMediaPlayer;
		if (mp != null) {
			timeTv.setText(humanTime(mp.getCurrentPosition()));
			durationTv.setText(humanTime(mp.getDuration()));
			// The seek bar range is the duration in ms, so bar values and player positions need no
			// conversion.
			progressBar.setMax(mp.getDuration());
			progressBar.setProgress(mp.getCurrentPosition());
			lastProgress = mp.getCurrentPosition();
		}
	}

	/**
	 * Example: 125000 ms is 125 s and gives 02:05. Minutes are not split into hours, so 3725000
	 * gives 62:05.
	 */
	private String humanTime(int t) {
		int i = t / 1000;
		int minute = i / 60;
		int second = i % 60;
		return String.format("%02d:%02d", minute, second);
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		Log.d(TAG, "onBufferingUpdate percent:" + percent);

		if (mIsVideoReadyToBePlayed) {
			// Scales the percentage to the bar range: a max of 200000 at 40% gives 80000.
			progressBar.setSecondaryProgress(progressBar.getMax() * percent
					/ 100);
		}

	}

	public void onCompletion(MediaPlayer mp) {
		// Repeat off and not shuffling stops and resets, so a play click rebuilds the track.
		// Single repeat reloads the same index. Any other case, including shuffle with repeat off,
		// advances with next only while canPlayed holds, and a one-item list also requires the
		// player to be ready.
		if (repeatMode==NONE&&!isShuffle) {
			releaseMediaPlayer();
			doCleanUp();
			clearNotify();
			clearNowPlaying();
			isVideoLoadFailed = true;
			playButton.setImageResource(R.drawable.play);
		} else if (repeatMode==MODE_REPEAT_SINGLE) {
			LogCat.d("onCompletion===========");
			switchToPlay();

		} else {
			if (realItemList.size() == 1) {
				if (mIsVideoReadyToBePlayed && canPlayed) {
					next();
				}
			} else if (canPlayed) {
				next();
			}
		}
		
	}

	/**
	 * Resets state, releases the player, shows the pause icon and reloads the current index
	 * through playVideo; callers set index first.
	 */
	private void switchToPlay() {
		new AnalyticsUtils(MusicPlayerActivity.this, "MusicPlayback")
				.autoTrack();
		isResume = false;
		doCleanUp();
		releaseMediaPlayer();
		playButton.setImageResource(R.drawable.pause);
		LogCat.d("switchToPlay");
		playVideo();
	}

	/**
	 * Starts playback, which enables prev and next; startUIUpdateThread does nothing if this
	 * instance's thread already exists.
	 */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;

		if (mIsVideoReadyToBePlayed ) {
			Log.d(TAG, "onPrepared isResume:" + isResume);
			startVideoPlayback();
		}

		startUIUpdateThread();
	}

	/**
	 * Background loop: once a second, if the player is playing, it posts changePlayTimeViews to
	 * the main thread. A null player throws inside the try and is caught, so the loop keeps
	 * sleeping and checking until isDestoryed is set.
	 */
	private void startUIUpdateThread() {
		if (this.uiUpdateThread == null) {
			this.uiUpdateThread = new Thread() {
				public void run() {
					while (true) {
						if (isDestoryed) {
							Log.d(TAG, "end update ui thread");
							break;
						}
						MediaPlayer mp = getMMediaPlayer();
						try {
							if (mp.isPlaying()) {
								handler.post(new Runnable() {
									public void run() {
										changePlayTimeViews();
									}
								});
							}

						} catch (Exception e) {

						} finally {
							try {
								sleep(1000);
							} catch (InterruptedException e) {

							}
						}
					}
				}
			};
			this.uiUpdateThread.start();
		}

	}

	protected MediaPlayer getMMediaPlayer() {

		return mMediaPlayer;
	}

	@Override
	protected void onResume() {
		LogCat.i("onResume");
		super.onResume();
		// Restores the notification for a track that is still playing when the screen comes back.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying() && mIsVideoReadyToBePlayed) {
				sendNotify();
			}
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged ,mIsSurfaceCreated:"
				+ mIsSurfaceCreated + " hasFocus:" + hasFocus);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause isResume = true");
		// Stays true until the next onCreate; the cellular checks use it to choose relaunching
		// over showing a warning.
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered but the call listener is kept; the next onCreate removes
		// it.
		super.onDestroy();
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
		isDestoryed = true;
		try {
			// A playing player is left running, so music continues after the screen closes and a
			// reattach can reuse it. Only a prepared player that is not playing is released, and a
			// null player is caught and logged.
			if (mIsVideoReadyToBePlayed && !mMediaPlayer.isPlaying()) {
				releaseMediaPlayer();
				doCleanUp();
			}
		} catch (Exception e) {
			Log.e("PCCW_uHub", e.toString());
		}
	}

	/**
	 * Resets the time labels and bar before releasing, so the screen never shows a stale position.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			timeTv.setText("00:00");
			durationTv.setText("00:00");
			progressBar.setMax(0);
			progressBar.setProgress(0);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		isVideoLoadFailed = false;
		coverBytes = null;
	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		mMediaPlayer.start();
		enablePreNext(true);


	}

	public void onClick(View view) {
		// After a failed load, play retries here and then falls through to the normal handling
		// below; switchToPlay has already released the player, so the later play branch is
		// skipped. Next and previous need no retry: their normal handling loads another track.
		if (isVideoLoadFailed) {
			if (view == playButton) {
				playButton.setImageResource(R.drawable.pause);
				sendNotify();
				switchToPlay();
			}
		}
		if (view == playButton) {
			if (mMediaPlayer != null) {
				if (mMediaPlayer != null) {
					// Pauses when playing or still preparing; otherwise resumes the prepared
					// player and restores the notification.
					if (mMediaPlayer.isPlaying() || !mIsVideoReadyToBePlayed) {
						mMediaPlayer.pause();
						canPlayed = false;
						clearNotify();
						playButton.setImageResource(R.drawable.play);
						clearNowPlaying();
					} else {
						canPlayed = true;
						startVideoPlayback();
						sendNotify();
						playButton.setImageResource(R.drawable.pause);
					}
				}
			}
		} else if (view == ffBtn && mMediaPlayer != null) {
			ff();
		} else if (view == rewBtn && mMediaPlayer != null) {
			rew();
		} else if (view == nextBtn) {
			Log.d(TAG, "MusicPlayerActivity nextBtn");
			// Disabling prev and next until the new track is prepared blocks repeated taps while
			// it loads.
			next();
			enablePreNext(false);
		} else if (view == preBtn) {
			Log.d(TAG, "MusicPlayerActivity preBtn");
			pre();
			enablePreNext(false);
		}else if (view == repeatBtn) {
			switch (repeatMode) {
				case NONE:
					repeatMode=MODE_REPEAT;
					// Single repeat sets player looping so the track repeats inside the player;
					// the other modes clear it.
					if (mMediaPlayer != null) mMediaPlayer.setLooping(false);
					break;
				case MODE_REPEAT:
					repeatMode=MODE_REPEAT_SINGLE;
					if (mMediaPlayer != null) mMediaPlayer.setLooping(true);
					break;
				case MODE_REPEAT_SINGLE:
					if (mMediaPlayer != null) mMediaPlayer.setLooping(false);
					repeatMode=NONE;
				default:

					break;
			}
			// Saved so a reattached screen restores the same mode.
			MusicMockService.rememberShuffleMap.put("repeatMode",repeatMode);
			updateReatModeBtnUI();
		} else if (view == shuffleBtn) {
			// Turning shuffle on switches to the remembered single item; turning it off rebuilds
			// the full ordered list. The current track keeps playing in both cases.
			isShuffle=!isShuffle;
			MusicMockService.rememberShuffleMap.put("isShuffle",isShuffle);

			if(isShuffle)
			{
				set2ShuffleOrderPlay();
			}else{

				set2RestoreOrderPlay();

			}
			updateShuffleBtnUI();

		}

	}

	/**
	 * Restores the shuffle query fields and the remembered item from the map, leaving a one-item
	 * list at index 0.
	 */
	private void set2ShuffleOrderPlay() {
		if (isShuffle) {
			albumName = (String)MusicMockService.rememberShuffleMap.get("albumName");
			artistName = (String)MusicMockService.rememberShuffleMap.get("artistName");
			genreName = (String)MusicMockService.rememberShuffleMap.get("genreName");
			typeName = (String)MusicMockService.rememberShuffleMap.get("typeName");
			realItemList.clear();
			realItemList.add((JukeboxItem)MusicMockService.rememberShuffleMap.get("realItem"));
			index = 0;
		}
	}
	/**
	 * Rebuilds the FILE list from itemList and finds the current track by title to set index; with
	 * duplicate titles the last match wins. Example: itemList [folder, A, B] with current track B
	 * gives i 2, j 1 and index 1.
	 */
	private void set2RestoreOrderPlay() {
		JukeboxItem currentItem = realItemList.get(0);
		LogCat.d("currentItem.title="+currentItem.title);
		realItemList.clear();
		int nextCurrent=index;

		for(int i =0,j = 0;i<itemList.size();i++) {
			if (currentItem.title.equals(((JukeboxItem)itemList.get(i)).title))
				nextCurrent=j;
			if ("FILE".equals((itemList.get(i)).structuraltype)) {
				realItemList.add((JukeboxItem) itemList.get(i));
				j++;
			}
		}
		index=nextCurrent;
	}

	private void updateReatModeBtnUI() {
		switch (repeatMode) {
			case NONE:
				repeatBtn.setImageResource(R.drawable.loop_disable);
				break;
			case MODE_REPEAT:
				repeatBtn.setImageResource(R.drawable.loop);
				break;
			case MODE_REPEAT_SINGLE:
				repeatBtn.setImageResource(R.drawable.loop_single);
			default:

				break;
		}
	}

	/**
	 * Wraps backward, so index 0 in a list of 4 becomes 3. While shuffling, another random track
	 * is fetched instead.
	 */
	private void pre() {
		if (isShuffle) {
			getShuffleList();
		} else {
			if (realItemList != null) {
				index = index - 1;
				if (index < 0) {
					index = realItemList.size() - 1;
				}
			}

			LogCat.d("pre");
			switchToPlay();
		}
	}

	private void next() {
		if (isShuffle) {
			getShuffleList();
		} else {
			if (realItemList != null) {
				// Wraps forward: index 3 in a list of 4 becomes 0.
				index = (index + 1) % realItemList.size();
			}
			LogCat.d("next");
			switchToPlay();
		}

	}

	private void triggerNextPlayBroadcast() {
		// The size check keeps an out-of-range index from failing the lookup.
		if (realItemList.size() > index) {
			String id = realItemList.get(index).id;
			nowPlayingId = id;
			Intent intent = new Intent();
			intent.setAction("com.obmemex.android.uhub.music.player");
			intent.putExtra("now_playing_music_name", index);
			intent.putExtra("now_playing_music_id", id);
			sendBroadcast(intent);
		}
	}

	/**
	 * Sends the same action as triggerNextPlayBroadcast with position -1, which tells receivers
	 * that nothing is playing, and resets JukeboxActivity.index to match.
	 */
	private void clearNowPlaying() {
		String id = realItemList.get(index).id;
		nowPlayingId = id;
		Intent intent = new Intent();
		intent.setAction("com.obmemex.android.uhub.music.player");
		intent.putExtra("now_playing_music_name", -1);
		JukeboxActivity.index = -1;
		intent.putExtra("now_playing_music_id", id);
		sendBroadcast(intent);
	}

	private void rew() {
		Log.d(TAG, "rew ");
		int p = mMediaPlayer.getCurrentPosition() - 5000;
		// Clamped at the start: at 3000 ms a rewind seeks to 0.
		if (p < 0) {
			p = 0;
		}
		mMediaPlayer.seekTo(p);
		changePlayTimeViews();
	}

	private void ff() {
		int p = mMediaPlayer.getCurrentPosition() + 5000;
		// Skips seeking past the end: at 178000 of 180000 ms, 183000 is past the duration and
		// nothing happens.
		if (p <= mMediaPlayer.getDuration()) {
			mMediaPlayer.seekTo(p);
			changePlayTimeViews();
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			// Only user drags count, and jumps under 5 s from the last refresh are ignored. With
			// lastProgress 60000, a drag to 63000 is ignored and one to 66000 seeks.
			if (Math.abs(progress - lastProgress) >= 5000) {
				if (mMediaPlayer != null && mIsVideoReadyToBePlayed) {
					mMediaPlayer.seekTo(progress);
				}
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected int getMainLayoutID() {
		int layoutId;
		if (DeviceChecker.isEye(android.os.Build.MODEL)) {
		}
		// The landscape layout is used only when landscape orientation was requested.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			layoutId = R.layout.music_player_landscape;
		} else {
			layoutId = R.layout.music_player;
		}
		return layoutId;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected CharSequence getTitleText() {

		return "SPACE";
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	private void getRandomIndex() {
		// Example: total 50 and a random value of 0.37 give floor(18.5), which is 18.
		index = (int) Math.floor(total * Math.random());
	}

	/**
	 * Builds key/value pairs for fetchList. A shuffle request without typeName asks for all tracks
	 * when albumName is null, otherwise for artist and album when both are set, otherwise for
	 * album alone. With a type it groups by genre, by genre plus artist for album, or by artist,
	 * and each shuffle request asks for one item at offset index; non-shuffle requests ask for all
	 * tracks without paging.
	 */
	private Object[] getRequestParms(boolean isShuffle) {

		String action;

		if (isShared) {
			action = "shareaudiolist";
		} else {
			action = "audiolist2";
		}

		return isShuffle ? typeName == null ? albumName == null ? new Object[] {
				"act", action, "groupby", "alltracks", "start", index,
				"count", 1 }
				: albumName != null && artistName != null ? new Object[] {
						"act", action, "groupby", "artist", "artist",
						artistName, "album", albumName, "start", index,
						"count", 1 } : new Object[] { "act", action, "groupby",
						"album", "album", albumName, "start", index, "count", 1 }
				: typeName.equals("genre") ? new Object[] { "act", action,
						"groupby", "genre", "genre", genreName, "allsong",
						"true", "start", index, "count", 1 } : typeName
						.equals("album") ? new Object[] { "act", action,
						"groupby", "genre", "genre", genreName, "artist",
						artistName, "allsong", "true", "start", index,
						"count", 1 } : new Object[] { "act", action, "groupby",
						"artist", "artist", artistName, "allsong", "true",
						"start", index, "count", 1 }
				: new Object[] { "act", action, "groupby", "alltracks" };
	}


	/**
	 * Prevents overlapping shuffle fetches; cleared on success or failure.
	 */
	private boolean isLoading = false;

	/**
	 * Stops the current player, picks a random offset and fetches one item. On success the list
	 * becomes that item at index 0, it is remembered for reattaching, and it plays through
	 * switchToPlay.
	 */
	private void getShuffleList() {
		if (isLoading) {
			return;
		}
		isResume = false;
		doCleanUp();
		releaseMediaPlayer();
		progressBar.setSecondaryProgress(0);
		progressBar.setProgress(0);
		getRandomIndex();
		ArrayList<Object> params = new ArrayList<Object>(20);
		// The whole parameter list is passed as one argument, which doSeverRequest reads back as
		// params[0].
		params.addAll(Arrays.asList(getRequestParms(true)));
		isLoading = true;
		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {

				ItemListResponse respT = (ItemListResponse) result;

				realItemList.clear();
				realItemList.add((JukeboxItem) respT.items.get(0));
				MusicMockService.rememberShuffleMap.put("realItem", (JukeboxItem) respT.items.get(0));
				index = 0;
				LogCat.d("getShuffleList");
				switchToPlay();
				isLoading = false;
				LogCat.d("getShuffleList" + realItemList.size());

			}

			@Override
			protected void doFailed(Object result) {
				isLoading = false;
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return SpaceService.getInstance().fetchList(
						(ArrayList) params[0]);
			}

		}.execute(params);
	}

	void enablePreNext(boolean enabled) {
		preBtn.setEnabled(enabled);
		nextBtn.setEnabled(enabled);
		if (enabled) {
			preBtn.setImageDrawable(getResources().getDrawable(R.drawable.prev));
			nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.next));
		} else {
			preBtn.setImageDrawable(getResources().getDrawable(R.drawable.prev_disabled));
			nextBtn.setImageDrawable(getResources().getDrawable(R.drawable.next_disabled));
		}
	}

	/**
	 * Pauses on ringing or off-hook if playing and records that in isPausedByCall. On idle it
	 * resumes only a pause this listener caused, and errors such as a null player are swallowed.
	 */
	private class MusicPlayerPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				try {
					if (isPausedByCall) {
						isPausedByCall = false;
						startVideoPlayback();
					}
				} catch (Exception e) {

				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					if (mIsVideoReadyToBePlayed && mMediaPlayer.isPlaying()) {
						mMediaPlayer.pause();
						isPausedByCall = true;
					}
				} catch (Exception e) {

				}
				break;
			}
		}
	};

	/**
	 * Asynchronous probe that requests the first item's info: success sets canPlayed, and a
	 * network exception pauses playback and clears the notification and now-playing state.
	 * playVideo continues without waiting for it.
	 */
	void checknetWork() {
		new AsyncServerTask(MusicPlayerActivity.this) {

			@Override
			protected void doSuccess(Object result) {

				canPlayed = true;

			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return itemList != null ? ItemService.getInstance()
						.retrieveItemInfo(itemList.get(0).logicalpath) : null;
			}

			@Override
			protected void doNetworkException(NetworkException networkException) {
				canPlayed = false;
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
					canPlayed = false;
					clearNotify();
					playButton.setImageResource(R.drawable.play);
					clearNowPlaying();
				}
				super.doNetworkException(networkException);
			}

		}.execute();
	}

	/**
	 * On each connectivity change it applies the same cellular rule as playVideo. It pauses a
	 * player that is playing or still preparing, then relaunches the screen if it is paused or
	 * shows the warning if it is visible.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		private Context ctx;

		public NetworkStateReceiver(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!getSharedPreferences("com.obmemex.android.uhub",
					MODE_PRIVATE).getBoolean(
					"Enable_Cellular_Data",
					Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)
					&& NetworkStatusHelper.getInstance().isMobileConnected(
							ctx)
					&& !NetworkStatusHelper.getInstance().isWifiConnected(ctx)
					&& !DownloadUtils.isLocalFileExists(realItemList.get(index).logicalpath)) {
				if (mMediaPlayer != null) {
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying()
								|| !mIsVideoReadyToBePlayed) {
							mMediaPlayer.pause();
							canPlayed = false;
							clearNotify();
							playButton.setImageResource(R.drawable.play);
							clearNowPlaying();
						}
					}
				}
				if (isPaused) {
					startActivity(new Intent(ctx, MusicPlayerActivity.class));
					finish();
				} else {
					showCellularWarning();
				}

			}
		}

	}

}

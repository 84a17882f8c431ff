/*
 * Plays one video from the shared static playlist on a SurfaceView. The source is either a locally
 * downloaded copy or a stream URL fetched from the server, and a control panel appears when the
 * video is tapped. Playback is started by surfaceCreated, or by the first focus gain after a
 * resume: playVideo picks the source, prepareMedia builds a MediaPlayer and prepares it
 * asynchronously, and whichever of onPrepared and onVideoSizeChanged sees both readiness flags set
 * starts it. The position is kept per user and video in a serialized map, in a file named after
 * today's date; onPause writes it, the first prepare reads it back through readObject, and
 * onCompletion removes it. A background thread refreshes the labels and seek bar each second
 * during playback, and a connectivity receiver pauses playback and warns when cellular data is
 * disallowed and the item has no local copy.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.model.VideoItem;
import com.obmemex.android.uhub.model.VideoStreamData;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is its own player, surface, click and seek-bar listener, so every callback runs on
 * this one instance and shares the flags and fields below.
 */
public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "VideoPlayer";

    /**
     * Comes from the launching intent's "isLocalFile" extra. When true and no downloaded copy
     * exists, playVideo uses the item's logical path directly as a file path.
     */
    private boolean isLocalFile = false;

    private NetworkStateReceiver networkStateReceiver;

    /**
     * Position of the current entry in itemList. It is static, so it is set before launch and kept
     * across instances; pre, next and onCompletion move it.
     */
    public static int index;

    /**
     * Shared playlist. playVideo does nothing while it is null, and entries are cast to MovieItem,
     * so the entry at index has to be one.
     */
    public static List<Item> itemList;

    /**
     * Milliseconds captured in onPause and sought to by every prepare after the first one.
     * switchToPlay sets it to 0 so that a newly chosen item starts at its beginning.
     */
    public static int lastPos;

    /**
     * Request code used when the cellular warning opens the settings tab with
     * startActivityForResult.
     */
    public static final int CELLULAR_REQUEST = 5;



    /**
     * True between surfaceCreated and surfaceDestroyed. onWindowFocusChanged restarts playback
     * only while it is set, because the player displays into this surface.
     */
    private boolean mIsSurfaceCreated;
    /**
     * This flag and the next must both be true before startVideoPlayback runs. onPrepared sets
     * readiness, onVideoSizeChanged sets the size, and doCleanUp clears both.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;

    /**
     * Set by onVideoSizeChanged, then overwritten by resetVideoSize with the size fitted to the
     * screen from the item's own width and height.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private SurfaceView mPreview;
    private SurfaceHolder holder;

    private ImageButton playButton;
    private ImageButton ffBtn;
    private ImageButton rewBtn;
    private ImageButton preBtn;
    private ImageButton nextBtn;

    /**
     * Media source handed to prepareMedia. It starts as aPath and switchToPlay toggles it, but
     * playVideo replaces it with a local file path or the stream URL whenever itemList is set.
     */
    private String path;
    /**
     * username, songtitle, playtime and status mirror the fields of the saved-position record;
     * saveFile fills them before writing and readObject fills them when reading.
     */
    private String songtitle;
    private int playtime;
    private View panel;
    private SeekBar progressBar;
    private TextView timeTv;
    private TextView durationTv;
    /** media player for play video file */
    public MediaPlayer mMediaPlayer;
    /**
     * Refresher started by onPrepared only while this is null. doCleanUp drops the reference so
     * the next prepare starts a new one; the old thread ends by itself once it sees a null player.
     */
    private Thread uiUpdateThread;
    /**
     * Set in onPause and cleared in switchToPlay. While set, prepareMedia marks the size as known
     * right away, and a focus gain restores the pause icon and shows the panel.
     */
    private boolean isResume;
    /**
     * Set in onCreate and onResume, and cleared in surfaceCreated and after every focus change.
     * Playback is therefore started once, either by surfaceCreated or by the first focus gain
     * while the surface already exists.
     */
    private boolean isResumedFromOff;
    /**
     * Main-thread handler that runs the panel auto-hide and the refreshes posted from the
     * background thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by the first press on the previous button and cleared 1000 ms later by
     * resetDoubleClickFlag. A second press inside that window moves to the previous item instead
     * of rewinding.
     */
    private boolean isDoubleClicked = false;
    private Handler doubleHandler = new Handler();

    /**
     * True until the first prepare that starts playback. That prepare restores the saved record
     * through readObject; later prepares seek to lastPos.
     */
    private boolean isFirstTimeLoad = true;

    private String username;
    private int status = 0;

    /**
     * Preference key holding the quality choice. THREEG and WIFI are the keys looked up in the
     * fetched item's streamDataMap.
     */
    private static final String KEY = "setting_video_quality";
    private static final String THREEG = "AOS_P";
    private static final String WIFI = "AOS_P_WIFI";

    /**
     * Shown by prepareMedia while the player prepares. It is cancelled in onPrepared and dismissed
     * in onPause and before a restart triggered by focus.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Language index read in initLanguage: 0 selects English, 1 Traditional Chinese, and any other
     * value keeps the current locale.
     */
    public Integer idx;
    /**
     * False only for the first changePlayTimeViews call. Each later call posts a message that
     * frees sensor rotation 2 s later.
     */
    private boolean isChangeOrientation = false;

    /**
     * These four streams are opened and closed inside one getMap call.
     */
    private File mFile = null;
    private FileOutputStream mFileOutputStream = null;
    private FileInputStream mFileInputStream = null;
    private ObjectOutputStream mObjectOutputStream = null;
    private ObjectInputStream mObjectInputStream = null;
    /**
     * Today's saved-position map, loaded in onCreate through getMap, which also creates the file
     * if needed.
     */
    HashMap<String, Object> mMap = null;

    /**
     * Initial sources given to path and toggled by switchToPlay; playVideo overwrites path before
     * preparing whenever itemList is set.
     */
    private static final String aPath = "file:///sdcard/show.mp4";
    private static final String bPath = "file:///sdcard/show3.mp4";

    /**
     * Built on first use by showCellularWarning and reused, so repeated connectivity broadcasts
     * show the same dialog instead of stacking new ones.
     */
    private AlertDialog cellularWarningDlg = null;

    /**
     * Copied from the item's thumbnailencodedurl and used inside the saved-record keys. It is
     * distinct from SpaceService's sid, which playVideo appends to stream URLs.
     */
    private String sid;

    /**
     * Orientation and locale are set before super.onCreate and setContentView, so the inflated
     * layout already uses them. The method then wires every control to this activity, releases any
     * player left in MusicPlayerActivity, and registers the connectivity receiver that onDestroy
     * unregisters. Playback itself starts later, from the surface or focus callbacks.
     */
    @Override
    public void onCreate(Bundle icicle) {
        new AnalyticsUtils(this, "MoviePlayback").autoTrack();

        setVideoInitalScreen();

        Log.v(TAG, "onCreate called");
        initLanguage();
        super.onCreate(icicle);
        // Reads today's position file, creating it and writing an empty map when it is new or too
        // short.
        mMap = getMap();
        // Window features have to be requested before content is added, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen is skipped only for the one product name compared here.
        if (!"BLACKBERRY".equalsIgnoreCase(Build.PRODUCT)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mediaplayer_2);

        // Lets the volume keys adjust the music stream, the same stream prepareMedia assigns to
        // the player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        this.mIsSurfaceCreated = false;
        this.mPreview = (SurfaceView) findViewById(R.id.surface);
        this.holder = mPreview.getHolder();
        this.holder.addCallback(this);
        // Push-buffer surfaces are what MediaPlayer needs on older platform levels; newer levels
        // ignore this setting.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.mPreview.setOnClickListener(this);
        this.playButton = (ImageButton) findViewById(R.id.play_btn);
        this.playButton.setOnClickListener(this);
        this.panel = findViewById(R.id.panel);
        this.panel.setOnClickListener(this);
        this.timeTv = (TextView) findViewById(R.id.time);
        this.durationTv = (TextView) findViewById(R.id.duration);
        this.progressBar = (SeekBar) findViewById(R.id.progress);
        this.progressBar.setOnSeekBarChangeListener(this);
        this.ffBtn = (ImageButton) findViewById(R.id.ff);
        this.ffBtn.setOnClickListener(this);
        this.rewBtn = (ImageButton) findViewById(R.id.rew);
        this.rewBtn.setOnClickListener(this);
        this.preBtn = (ImageButton) findViewById(R.id.pre);
        this.preBtn.setOnClickListener(this);
        this.nextBtn = (ImageButton) findViewById(R.id.next);
        this.nextBtn.setOnClickListener(this);
        path = aPath;
        isFirstTimeLoad = true;
        isResumedFromOff = true;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted under this fixed id, if there is one.
        nm.cancel(66677899);
        // Releases the player held in MusicPlayerActivity's static field so two players do not run
        // at once, and resets JukeboxActivity.index to -1.
        if (MusicPlayerActivity.mMediaPlayer != null) {
            MusicPlayerActivity.mMediaPlayer.release();
            JukeboxActivity.index = -1;
            MusicPlayerActivity.mMediaPlayer = null;
        }
        this.isLocalFile = getIntent()
                .getBooleanExtra("isLocalFile", false);
        // Registered for connectivity changes so that switching to mobile data during playback can
        // pause the player and show a warning.
        this.networkStateReceiver = new NetworkStateReceiver(this);
        registerReceiver(this.networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Requests the sensor landscape orientation when the item is wider than tall (1280x720) and
     * sensor portrait otherwise (720x1280, or a square). Nothing changes while itemList is null.
     * changePlayTimeViews later frees rotation again.
     */
    private void setVideoInitalScreen() {
        if (itemList != null && itemList.get(index) != null) {
            MovieItem mi = (MovieItem) itemList.get(index);
            if (mi.width > mi.height)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Releases the previous player, resets the flags and bars, then picks a source for the entry
     * at index. It uses a downloaded theater copy, else a plain download, else the logical path
     * itself when isLocalFile is set. Otherwise it asks the server for the item's stream list and
     * plays the encoded URL stored under the quality key. Nothing happens while itemList is null.
     */
    @SuppressWarnings({ "deprecation", "serial" })
    private void playVideo() {
        Log.v(TAG, "playVideo called");

        SharedPreferences shared = getSharedPreferences("com.obmemex.android.uhub_preferences",
                Context.MODE_PRIVATE);

        // "0" = choose by connection, "1" = wifi quality, "2" = 3G quality
        String quality = shared.getString(KEY, "0");
        // Stays null if the preference holds any value other than "0", "1" or "2"; that null is
        // then passed on to the server task as the lookup key.
        String key = null;
        if ("0".equals(quality)) {
            if (NetworkStatusHelper.getInstance().isWifiConnected(this)) {
                key = WIFI;
            } else {
                key = THREEG;
            }
        } else if ("1".equals(quality)) {
            key = WIFI;
        } else if ("2".equals(quality)) {
            key = THREEG;
        }

        // check if itemList is null
        if (itemList != null) {
            final String logicPath = itemList.get(index).logicalpath;
            // The old player is released and the readiness flags cleared before a new player is
            // built, so the new source has to report readiness from scratch.
            releaseMediaPlayer();
            doCleanUp();
            progressBar.setSecondaryProgress(0);
            progressBar.setProgress(0);
            // Theater copies win over plain downloads; the first one that exists decides the save
            // path under the download directory.
            boolean isTheaterExist = DownloadUtils
                    .isLocalTheaterExists(logicPath);
            boolean isFileExist = DownloadUtils.isLocalFileExists(logicPath);
            if (isTheaterExist || isFileExist || this.isLocalFile) {
                File file = null;
                if (isTheaterExist) {
                    file = new File(FileUtils.getInstance().getDownloadDir(),
                            DownloadUtils.getSavePathForVideo(logicPath));
                } else if (isFileExist) {
                    file = new File(FileUtils.getInstance().getDownloadDir(),
                            DownloadUtils.getSavePathViaLogicPath(logicPath));
                } else if (this.isLocalFile) {
                    file = new File(logicPath);
                    // A file on the device needs no buffering, so the secondary (buffered) part of
                    // the bar is filled at once.
                    progressBar.setSecondaryProgress(progressBar.getMax());
                }
                // Local sources do not wait for onVideoSizeChanged: onPrepared can start playback
                // as soon as it arrives.
                this.mIsVideoSizeKnown = true;
                this.path = file.getPath();
                prepareMedia(this.path);
            } else {
                // fetch the encoded stream url from the server
                final ArrayList<Object> video_params = new ArrayList<Object>(10) {
                    {
                        add("act");
                        add("videostreamlist");
                        add("path");
                        add(logicPath);
                    }
                };

                // The quality key passed to execute arrives as params[0] in doSeverRequest and is
                // kept in the task's own field, so doSuccess looks up the key chosen when the
                // request began.
                new AsyncServerTask(this) {
                    String key = null;

                    @Override
                    protected void doSuccess(Object result) {
                        ItemListResponse response = (ItemListResponse) result;
                        // Only the first returned item is used; its streamDataMap is looked up by
                        // the stored quality key.
                        VideoStreamData stream = ((VideoItem) response.items
                                .get(0)).streamDataMap.get(key);
                        if (stream == null
                                || StringUtils.isBlank(stream.videostreamencodedurl)) {
                            alertPlayerError();
                        } else {
                            // play video using the resource
                            VideoPlayerActivity.this.path = stream.videostreamencodedurl
                                    + "&sid="
                                    + SpaceService.getInstance().sid
                                    + "&channel=" + SpaceService.channel;

                            // Starts preparing the stream URL with "&sid=" and "&channel=" added
                            // from SpaceService.
                            prepareMedia(VideoPlayerActivity.this.path);
                        }
                    }

                    @Override
                    protected void doFailed(Object result) {
                        alertPlayerError();
                    }

                    @Override
                    protected Object doSeverRequest(Object... params)
                            throws BusinessException, SocketException {
                        key = (String) params[0];
                        ItemListResponse response = SpaceService.getInstance()
                                .fetchList(video_params);
                        return response;
                    }
                }.execute(key);
            }
        }
    }

    /**
     * Seeks the new player to the position saved today for this user and video. Keys are login
     * name + sid + field name, e.g. login "u" and sid "s" read "usplaytime". The seek only happens
     * when the stored user and title match the current ones and the stored status is "0". When
     * getMap returns null it returns without seeking.
     */
    private void readObject() {
        Log.v(TAG, "readObject called");
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(new Date());
        Map<String, Object> map = getMap();
        if (map == null) {
            return;
        }

        MovieItem item = (MovieItem) itemList.get(index);
        this.sid = item.thumbnailencodedurl;

        String loginName = SpaceService.getInstance().username;
        username = (String) map.get(loginName + sid + "username");
        String time = String.valueOf(map.get(loginName + sid + "playtime"));
        songtitle = (String) map.get(loginName + sid + "songtitle");
        String status = String.valueOf(map.get(loginName + sid + "status"));
        Log.d("VideoPlayerActivity", "username2=" + username + ",playtime2=" + time
                + ",songtitle2=" + songtitle + ",status=" + status + ",date="
                + date + ",sid=" + sid);
        if (username != null || songtitle != null) {
            if (username.equals(SpaceService.getInstance().username)
                    && songtitle.equals(item.name) && status.equals("0")) {
                Log.d("VideoPlayerActivity", "seekTo");
                mMediaPlayer.seekTo(Integer.parseInt(time));
            }
        }
    }

    /**
     * Copies the player's position and duration into both labels and the seek bar. The bar's max
     * is the duration in ms, so progress values are seek positions. Every call after the first
     * also posts message 1, which frees sensor rotation 2 s later. Exceptions raised by the player
     * are caught and printed.
     */
    private void changePlayTimeViews() {
        if (isChangeOrientation) {
            Message msg = new Message();
            msg.what = 1;
            screenHandler.sendMessage(msg);
        }
        isChangeOrientation = true;
        Log.v(TAG, "changePlayTimeViews called");
        try {
            if (mMediaPlayer != null) {
                this.timeTv.setText(humanTime(mMediaPlayer
                        .getCurrentPosition()));
                this.durationTv
                        .setText(humanTime(mMediaPlayer.getDuration()));
                this.progressBar.setMax(mMediaPlayer.getDuration());
                this.progressBar.setProgress(mMediaPlayer
                        .getCurrentPosition());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Created on the main thread, so the delayed orientation change runs on the UI thread. Each
     * message schedules the same switch to free sensor rotation.
     */
    Handler screenHandler = new Handler() {
        @Override
        public void handleMessage(Message mess) {
            if (mess.what == 1) {
                screenHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }, 2000);
            }

        }
    };

    /**
     * Formats milliseconds as two-digit minutes and seconds, with no hour field: 3,725,000 ms
     * gives 3725 s, which is 62 min 5 s, shown as "62:05".
     */
    private String humanTime(int time) {
        int seconds = time / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Called to indicate the video player has processed enough data beyond
     * that point.
     */
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate
     * (android.media.MediaPlayer, int)
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Turns the buffered percentage into seek-bar units, e.g. max 600000 and 25 % give
        // secondary progress 150000. Updates are ignored until the player is prepared.
        if (mIsVideoReadyToBePlayed) {
            progressBar.setSecondaryProgress((progressBar.getMax() * percent)
                    / 100);
        }
    }

    /**
     * Deletes today's saved position for this video so it reopens from the start. index then
     * advances to the next entry whose structuraltype is "FILE", stopping on the last index when
     * the end is reached. The player is released and the activity finishes; because index is
     * static, the next launch sees the new value.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion called");
        Log.v(TAG, "onCompletion called");
        removeSavedRecord();

        if (mIsVideoReadyToBePlayed) {
            if (itemList != null) {
                do {
                    index++;
                    if (index >= itemList.size()) {
                        index--;
                        break;
                    }
                } while (!"FILE"
                        .equals(itemList.get(index).structuraltype));
            }
            Log.v("VideoPlayerActivity", "onVideoSizeChanged called");

        }
        doCleanUp();

        releaseMediaPlayer();
        finish();
    }

    /**
     * Shows a loading dialog with no title and keeps it so that onPrepared, onPause and
     * onWindowFocusChanged can close it.
     */
    private void showProgressDialog() {
        progressDialog = ProgressDialog.show(
                this,
                null,
                getResources().getString(
                        R.string.homepcactivity_loading_data));
    }

    /**
     * Plays the entry that pre or next has just selected. If cellular data is disabled in
     * preferences, Wi-Fi is off and the item has no local copy, it shows a warning and returns
     * with index already moved. Status "Y" checks the theater copy; any other status checks the
     * plain download. Otherwise it resets lastPos to 0 so the new item starts at its beginning,
     * then calls playVideo.
     */
    private void switchToPlay() {
        Log.v(TAG, "switchToPlay called");

        if (!this.getSharedPreferences("com.obmemex.android.uhub",
                Context.MODE_PRIVATE).getBoolean(
                "Enable_Cellular_Data",
                Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {
            if (!NetworkStatusHelper.getInstance()
                    .isWifiConnected(this)) {
                boolean whichway = false;
                MovieItem item = (MovieItem) itemList.get(index);
                if (item.status.equals("Y")) {
                    whichway = true;
                }
                if (whichway ? !DownloadUtils
                        .isLocalTheaterExists(item.logicalpath)
                        : !DownloadUtils
                                .isLocalFileExists(item.logicalpath)) {

                    new AlertDialog.Builder(this)
                            .setMessage(
                                    getResources()
                                            .getString(
                                                    R.string.message_cellular_warning))
                            .setTitle(
                                    getResources()
                                            .getString(
                                                    R.string.message_cellular_warning_title))
                            .create().show();
                    return;
                }
            }
        }

        // Clearing isResume stops prepareMedia from marking the size as known by itself for this
        // new item.
        isResume = false;
        doCleanUp();
        releaseMediaPlayer();
        // Shows the pause icon in advance, since the new item starts automatically once it is
        // prepared.
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        lastPos = 0;
        if (path == aPath) {
            path = bPath;
        } else {
            path = aPath;
        }

        playVideo();
    }

    /**
     * Called to indicate the video player has completed to process the video
     * metadata.
     */
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged
     * (android.media.MediaPlayer, int, int)
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged");
        Log.v(TAG, "onVideoSizeChanged called");
        Log.e(TAG, " width(" + width + ") or height(" + height + ")");
        // MediaPlayer reports 0 when there is no video or the size is not yet known, so such
        // reports are ignored and playback keeps waiting for a real size.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height("
                    + height + ")");
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // When this runs after onPrepared, playback starts here without any seek: neither the
        // saved record nor lastPos is applied on this path.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    /**
     * Called when the video player is ready for playback.
     */
    /*
     * (non-Javadoc)
     * 
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.
     * media.MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared called");
        Log.v(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        try {
            // Any exception from cancelling is printed and ignored, so the rest of the prepare
            // handling still runs.
            progressDialog.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "onPrepared called  mIsVideoReadyToBePlayed="
                + mIsVideoReadyToBePlayed + " mIsVideoSizeKnown="
                + mIsVideoSizeKnown);
        // Starts only if the size is already known; otherwise onVideoSizeChanged starts playback
        // later.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            Log.d(TAG, "onPrepared isResume:" + isResume);
            Log.d(TAG, "onPrepared called  isResume=" + isResume
                    + " lastPos=" + lastPos);
            startVideoPlayback();
            // The seek comes after start. The first load restores the saved record, and later
            // loads return to the lastPos captured in onPause.
            if (isFirstTimeLoad) {
                readObject();
                isFirstTimeLoad = false;
            } else {
                mediaPlayer.seekTo(lastPos);
            }
        }
        // Runs even when playback has not started yet, so the duration and the bar's max are set
        // as early as possible.
        changePlayTimeViews();

        // Polls once a second and posts the refresh to the main thread, since views may only be
        // changed there. It ends when getMMediaPlayer returns null, which happens after
        // releaseMediaPlayer.
        if (uiUpdateThread == null) {
            uiUpdateThread = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        MediaPlayer mp = getMMediaPlayer();
                        if (mp == null) {
                            Log.d(TAG, "end update ui thread");
                            return;
                        }
                        try {
                            // isPlaying can throw for a player in a bad state. The exception is
                            // swallowed, and the loop sleeps and checks again.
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
            uiUpdateThread.start();
        }

        // Hides the panel 5 s after preparation unless an interaction resets the timer.
        handler.postDelayed(hidePanelTask, 5000);
    }

    protected MediaPlayer getMMediaPlayer() {
        return mMediaPlayer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
     * SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j,
            int k) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.
     * SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Only the flag is cleared here; the player itself is released in onPause.
        this.mIsSurfaceCreated = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // The player needs this surface to display into, so playback starts here. Clearing
        // isResumedFromOff keeps the following focus gain from starting it a second time.
        this.mIsSurfaceCreated = true;
        isResumedFromOff = false;
        playVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the return so that a focus gain with the surface already present restarts playback
        // in onWindowFocusChanged.
        isResumedFromOff = true;
        mIsVideoSizeKnown = true;
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart called");
        super.onStart();
    }

    /**
     * onWindowFocusChanged
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged called");
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged ,mIsSurfaceCreated:"
                + mIsSurfaceCreated + " hasFocus:" + hasFocus
                + " isResumedFromOff:" + isResumedFromOff);
        // Restarts playback only on the first focus gain after onCreate or onResume, and only
        // while the surface exists, i.e. when surfaceCreated did not already do it.
        if (hasFocus && isResumedFromOff && mIsSurfaceCreated) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            playVideo();
        }
        // After a pause, every focus gain shows the panel with the pause icon, since the restarted
        // video plays on its own.
        if (hasFocus && isResume) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            showPanel();
        }
        isResumedFromOff = false;
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause called");
        super.onPause();
        if (mMediaPlayer != null) {
            // Captures the position so a later prepare in this instance can seek back to it.
            lastPos = mMediaPlayer.getCurrentPosition();
            Log.d(TAG, "onPause isResume = true");
            final int currentPosition = mMediaPlayer.getCurrentPosition();
            // A video paused exactly at its end is saved as 0, and save then stores no record. The
            // file is written on a new thread.
            if (currentPosition != mMediaPlayer.getDuration()) {
                new Thread(new Runnable() {
                    public void run() {
                        saveFile(currentPosition);
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        saveFile(0);
                    }
                }).start();
            }
        }
        // Releasing the player also ends the UI refresher on its next pass; isResume tells the
        // next start that this is a return from pause.
        releaseMediaPlayer();
        doCleanUp();
        isResume = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the thread started by onPause. It gathers the user, the position, the title, status
     * 0 and the item's thumbnailencodedurl as sid, and passes them to save with today's yyyyMMdd
     * date.
     */
    private void saveFile(int currentPosition) {
        Log.v(TAG, "onSaveFile called -- position:" + currentPosition);
        MovieItem item = (MovieItem) itemList.get(index);
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(new Date());
        username = SpaceService.getInstance().username;
        playtime = currentPosition;
        songtitle = item.name;
        status = 0;
        this.sid = item.thumbnailencodedurl;
        Log.d("VideoPlayerActivity", "username=" + username + ",playtime=" + playtime
                + ",songtitle=" + songtitle + ",status=" + status + ",date="
                + date + ",sid=" + sid);
        VideoPlayerActivity.save(username, playtime, songtitle, date, status,
                sid);
    }

    /**
     * Rewrites today's "<yyyyMMdd>.txt" map. It reads the existing map when the file already
     * existed, drops this user and sid's five entries, adds fresh ones unless playtime is 0, and
     * writes the whole map back. Keys are username + sid + field, so "u" and "s" store the
     * position under "usplaytime". If the read fails, the exception is printed and the file is
     * rewritten with only this record.
     */
    @SuppressWarnings("unchecked")
    private static void save(String username, int playtime, String songtitle,
            String date, int status, String sid) {
        Log.v(TAG, "save called");
        FileInputStream fis = null;
        ObjectInputStream objectInputStream = null;
        FileOutputStream outStream = null;
        ObjectOutputStream objStrema = null;
        HashMap<String, Object> map = new HashMap<String, Object>();
        File file = FileUtils.getInstance().getFileFromData(date + ".txt");

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                try {
                    fis = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(fis);
                    map = (HashMap<String, Object>) objectInputStream
                            .readObject();
                    if (map.containsKey(username + sid + "username")) {
                        map.remove(username + sid + "username");
                        map.remove(username + sid + "playtime");
                        map.remove(username + sid + "songtitle");
                        map.remove(username + sid + "date");
                        map.remove(username + sid + "status");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null)
                            fis.close();
                        if (objectInputStream != null)
                            objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (objectInputStream != null)
                        objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A position of 0 leaves the entries removed, so the next open of this video starts at the
        // beginning.
        if (playtime != 0) {
            map.put(username + sid + "username", username);
            map.put(username + sid + "playtime", playtime);
            map.put(username + sid + "songtitle", songtitle);
            map.put(username + sid + "date", date);
            map.put(username + sid + "status", status);
        }
        try {
            try {
                // The file is truncated and the whole map written again on each save.
                outStream = new FileOutputStream(file);
                objStrema = new ObjectOutputStream(outStream);
                objStrema.writeObject(map);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outStream != null)
                        outStream.close();
                    if (objStrema != null)
                        objStrema.close();
                } catch (IOException e) {

                }
            }
        } finally {
            try {
                if (outStream != null)
                    outStream.close();
                if (objStrema != null)
                    objStrema.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * onDestroy
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy called");
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The player is released, FileUtils' cleanExpiredPositionCache runs, and the receiver
        // registered in onCreate is unregistered.
        releaseMediaPlayer();
        FileUtils.getInstance().cleanExpiredPositionCache();
        doCleanUp();

        if (this.networkStateReceiver != null)
            unregisterReceiver(this.networkStateReceiver);
    }

    /**
     * Releases and nulls the player; the null is what makes the UI refresher end. Once the field
     * is null, further calls do nothing.
     */
    private void releaseMediaPlayer() {
        Log.v(TAG, "releaseMediaPlayer called");
        if (mMediaPlayer != null) {
            synchronized (mMediaPlayer) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Resets size and readiness, so a new player has to report prepare (and size, unless it is
     * marked known) before playback starts. Dropping the thread reference lets onPrepared start a
     * fresh refresher.
     */
    private void doCleanUp() {
        Log.v(TAG, "doCleanUp called");
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        uiUpdateThread = null;
    }

    /**
     * Fits the item's width and height into the screen minus 2 px, keeping the aspect ratio, and
     * applies the result to the SurfaceView. A 1080x1920 screen (ratio 0.5625) is narrower than a
     * 1280x720 video (1.78), so width becomes 1078 and height 720/1280×1078, which is 606. In the
     * other case the height is the limit.
     */
    private void resetVideoSize() {
        MovieItem item = (MovieItem) itemList.get(index);
        mVideoWidth = item.width;
        mVideoHeight = item.height;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        @SuppressWarnings("deprecation")
        int w = display.getWidth();
        @SuppressWarnings("deprecation")
        int h = display.getHeight();

        if ((w * 1.0f) / h < (mVideoWidth * 1.0f) / mVideoHeight) {
            mVideoHeight = (int) (mVideoHeight / (mVideoWidth * 1.0f) * (w - 2));
            mVideoWidth = w - 2;
        } else {
            mVideoWidth = (int) (mVideoWidth * 1.0f / mVideoHeight * (h - 2));
            mVideoHeight = h - 2;
        }
        ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
        lp.width = mVideoWidth;
        lp.height = mVideoHeight;
        mPreview.setLayoutParams(lp);
    }

    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback called");
        // The view is sized before start so the first frames already appear at the fitted size.
        resetVideoSize();
        mMediaPlayer.start();
    }

    @Override
    public void onClick(View v) {
        // A tap on the video toggles the panel, and a tap on the panel restarts its 5 s timer.
        // Both then reach the button checks below and match none of them.
        if (v == this.mPreview) {
            if (this.panel.isShown()) {
                this.panel.setVisibility(View.GONE);
            } else {
                showPanel();
            }
        } else if (v == this.panel) {
            delayHidePanelTask();
        } else if ((this.mMediaPlayer == null) || !this.mIsVideoReadyToBePlayed) {
            return;
        }

        if (v == this.playButton) {
            if ((this.mMediaPlayer != null) && this.mMediaPlayer.isPlaying()) {
                this.mMediaPlayer.pause();
                this.playButton
                        .setImageResource(android.R.drawable.ic_media_play);
            } else {
                this.mMediaPlayer.start();
                this.playButton
                        .setImageResource(android.R.drawable.ic_media_pause);
            }
            delayHidePanelTask();
        } else if (v == this.ffBtn) {
            ff();
            delayHidePanelTask();
        } else if (v == this.rewBtn) {
            rew();
            delayHidePanelTask();
        } else if (v == this.nextBtn) {
            next();
            delayHidePanelTask();
        } else if (v == this.preBtn) {
            // The first press rewinds to 0 and arms a 1 s window; a second press inside that
            // window calls pre.
            if (isDoubleClicked) {
                pre();
            } else {
                isDoubleClicked = true;
                this.mMediaPlayer.seekTo(0);
            }
            delayHidePanelTask();
            doubleHandler.postDelayed(resetDoubleClickFlag, 1000);
        }
    }

    /**
     * Drops this user's five entries for the current item from today's map and writes the map
     * back. It does nothing when today's file is missing. If the read fails, the map written back
     * is empty.
     */
    @SuppressWarnings("unchecked")
    private void removeSavedRecord() {
        Log.v(TAG, "removeSavedRecord called");
        MovieItem item = (MovieItem) itemList.get(index);
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(new Date());
        String un = SpaceService.getInstance().username;

        this.sid = item.thumbnailencodedurl;

        FileInputStream fis = null;
        ObjectInputStream objectInputStream = null;
        FileOutputStream outStream = null;
        ObjectOutputStream objStrema = null;
        HashMap<String, Object> map = new HashMap<String, Object>();
        File file = FileUtils.getInstance().getFileFromData(date + ".txt");

        if (file.exists()) {
            try {
                try {
                    fis = new FileInputStream(file);
                    objectInputStream = new ObjectInputStream(fis);
                    map = (HashMap<String, Object>) objectInputStream
                            .readObject();
                    if (map.containsKey(un + sid + "username")) {

                        map.remove(un + sid + "username");
                        map.remove(un + sid + "playtime");
                        map.remove(un + sid + "songtitle");
                        map.remove(un + sid + "date");
                        map.remove(un + sid + "status");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null)
                            fis.close();
                        if (objectInputStream != null)
                            objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } finally {
                try {
                    if (fis != null)
                        fis.close();
                    if (objectInputStream != null)
                        objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                try {
                    outStream = new FileOutputStream(file);
                    objStrema = new ObjectOutputStream(outStream);
                    objStrema.writeObject(map);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (outStream != null)
                            outStream.close();
                        if (objStrema != null)
                            objStrema.close();
                    } catch (IOException e) {

                    }
                }
            } finally {
                try {
                    if (outStream != null)
                        outStream.close();
                    if (objStrema != null)
                        objStrema.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Steps backwards to the previous entry whose structuraltype is "FILE", wrapping from 0 to the
     * last index (with 5 entries, 0 goes to 4), then plays it. The loop stops only on a "FILE"
     * entry, so the list needs at least one.
     */
    private void pre() {
        if (itemList != null) {
            do {
                index--;
                if (index < 0) {
                    index = itemList.size() - 1;
                }
            } while (!"FILE"
                    .equals(itemList.get(index).structuraltype));
        }
        switchToPlay();
    }

    private void next() {
        if (itemList != null) {
            do {
                // The modulo wraps forward: with 5 entries, index 4 goes to 0. As in pre, the loop
                // needs at least one "FILE" entry to stop.
                index = (index + 1) % itemList.size();
            } while (!"FILE"
                    .equals(itemList.get(index).structuraltype));
        }
        switchToPlay();
    }

    /**
     * Shows the panel and schedules it to hide after 5 s.
     */
    private void showPanel() {
        this.panel.setVisibility(View.VISIBLE);
        this.handler.postDelayed(hidePanelTask, 5000);
    }

    /**
     * The pending hide is removed before a new one is posted, so the panel stays for 5 s after the
     * latest interaction.
     */
    private void delayHidePanelTask() {
        this.handler.removeCallbacks(hidePanelTask);
        this.handler.postDelayed(hidePanelTask, 5000);
    }

    private void rew() {
        Log.d(TAG, "rew ");
        // Goes back 5000 ms, clamped at 0: a position of 3200 ms seeks to 0.
        int p = this.mMediaPlayer.getCurrentPosition() - 5000;
        if (p < 0) {
            p = 0;
        }
        this.mMediaPlayer.seekTo(p);
        changePlayTimeViews();
    }

    private void ff() {
        int p = this.mMediaPlayer.getCurrentPosition() + 5000;
        // Goes forward only when the target is within the duration: at 58000 of 60000 ms nothing
        // happens, because 63000 is past the end.
        if (p <= this.mMediaPlayer.getDuration()) {
            this.mMediaPlayer.seekTo(p);
            changePlayTimeViews();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // setProgress calls from changePlayTimeViews arrive with fromUser false, so only user
        // drags cause a seek.
        if (fromUser
                && (this.mMediaPlayer != null) && this.mIsVideoReadyToBePlayed) {
            this.mMediaPlayer.seekTo(progress);
            delayHidePanelTask();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Reads the language preference as an integer string and sets the locale of the app resources
     * before any view is inflated.
     */
    private void initLanguage() {
        SharedPreferences sf = getSharedPreferences("com.obmemex.android.uhub_preferences",
                MODE_PRIVATE);
        String defaultValue = sf.getString("setting_language", "0");

        Log.d("PCCW_uHub", "defaultValue = " + defaultValue);

        idx = Integer.parseInt(defaultValue);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        if (idx == 0) {
            config.locale = Locale.ENGLISH;
        } else if (idx == 1) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        }
        resources.updateConfiguration(config, null);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called for configuration changes the activity handles without being recreated; it refits
        // the view to the new screen size.
        this.resetVideoSize();
    }

    /**
     * Builds a new player for the URI, attaches the surface, shows the loading dialog and prepares
     * asynchronously; onPrepared and onVideoSizeChanged continue the start. Listeners set after
     * prepareAsync still catch every event, because the player delivers events through the looper
     * of the thread that created it, and that thread is busy running this method. Any exception
     * shows the error dialog.
     */
    private void prepareMedia(String filePath) {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, Uri.parse(filePath));
            mMediaPlayer.setDisplay(this.holder);
            showProgressDialog();
            // After a pause the size is treated as known, so onPrepared can start playback and
            // seek to lastPos without waiting for a size report.
            if (isResume) {
                mIsVideoSizeKnown = true;
            }
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnBufferingUpdateListener(VideoPlayerActivity.this);
            mMediaPlayer.setOnCompletionListener(VideoPlayerActivity.this);
            mMediaPlayer.setOnPreparedListener(VideoPlayerActivity.this);
            mMediaPlayer
                    .setOnVideoSizeChangedListener(VideoPlayerActivity.this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            alertPlayerError();
        }
    }

    /**
     * Releases the player and resets the flags before finishing the activity.
     */
    private void finishPlayer() {
        releaseMediaPlayer();
        doCleanUp();
        finish();
        playButton.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Shows a dialog that cannot be cancelled; its only button puts 0 under "TransparentActivity"
     * in CacheManager's map and closes the player. If the dialog cannot be shown, the player is
     * closed at once.
     */
    private void alertPlayerError() {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setPositiveButton(R.string.theater_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    CacheManager.getCacheMap()
                                            .put(
                                                    "TransparentActivity",
                                                    0);
                                    finishPlayer();
                                }
                            }).create();
            alertDialog.setTitle(R.string.video_error_title);
            alertDialog.setMessage(getResources().getText(
                    R.string.video_error_content));
            alertDialog.show();
        } catch (Exception ex) {
            Log.e(TAG, "error: " + ex.getMessage(), ex);
            finishPlayer();
        }
    }



    /**
     * Connectivity receiver registered in onCreate. It acts only when cellular data is disabled in
     * preferences, the device is on mobile data without Wi-Fi, and the current item has no local
     * copy. The local-copy test is the same as in switchToPlay: status "Y" checks the theater
     * copy, any other status the plain download.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        private Context ctx;

        /**
         * @params ctx
         */
        public NetworkStateReceiver(Context ctx) {
            this.ctx = ctx;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!VideoPlayerActivity.this.getSharedPreferences(
                    "com.obmemex.android.uhub", Context.MODE_PRIVATE).getBoolean(
                    "Enable_Cellular_Data",
                    Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {
                if (NetworkStatusHelper.getInstance()
                        .isMobileConnected(this.ctx)
                        && !NetworkStatusHelper.getInstance().isWifiConnected(
                                this.ctx)) {
                    boolean whichway = false;
                    MovieItem item = (MovieItem) itemList.get(index);
                    if (item.status.equals("Y")) {
                        whichway = true;
                    }

                    if (whichway ? !DownloadUtils
                            .isLocalTheaterExists(item.logicalpath)
                            : !DownloadUtils
                                    .isLocalFileExists(item.logicalpath)) {
                        LogCat.d("whichway " + whichway);

                        // Pauses a running video and shows the play icon before the warning, so
                        // nothing streams over mobile data while the dialog is up.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            playButton
                                    .setImageResource(android.R.drawable.ic_media_play);
                        }
                        showCellularWarning();
                    }
                }
            }
        }
    }
    
    /**
     * Shows the single cellular warning dialog, building it the first time it is needed. It cannot
     * be cancelled: the neutral button opens the settings tab with CELLULAR_REQUEST, and the
     * negative button closes the activity.
     */
    protected void showCellularWarning() {
        if (cellularWarningDlg == null) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL: {
                        Intent intent = new Intent();
                        intent.setClass(VideoPlayerActivity.this,
                                SettingTabActivity.class);
                        startActivityForResult(intent, CELLULAR_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialog.cancel();
                        finish();
                        break;
                    }
                    default:
                        break;
                    }
                }
            };

            cellularWarningDlg = new AlertDialog.Builder(this)
                    .setMessage(
                            getResources().getString(
                                    R.string.message_cellular_warning))
                    .setTitle(
                            getResources().getString(
                                    R.string.message_cellular_warning_title))
                    .setNegativeButton(R.string.settingactivity_dialog_cancel,
                            clickListener)
                    .setNeutralButton(R.string.btn_name_to_options,
                            clickListener).create();
            cellularWarningDlg.setCancelable(false);
        }
        cellularWarningDlg.show();
    }


    /**
     * Posted 1000 ms after each press on the previous button to close the double-press window.
     */
    private Runnable resetDoubleClickFlag = new Runnable() {
        @Override
        public void run() {
            isDoubleClicked = false;
        }
    };

    /**
     * Posted on handler by showPanel, delayHidePanelTask and onPrepared; it only hides the panel.
     */
    private Runnable hidePanelTask = new Runnable() {
        @Override
        public void run() {
            panel.setVisibility(View.GONE);
        }

    };

    /**
     * Returns today's saved-position map from "<yyyyMMdd>.txt", creating the file if it is
     * missing. A new or shorter file is below the 10-byte check, so an empty map is written to it
     * and returned. Otherwise the map is deserialized, and any read error is printed and leaves
     * the result null, which readObject treats as no record. Each of the four streams is closed
     * before returning.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> getMap() {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String d = df.format(new Date());
        HashMap<String, Object> map = null;
        mFile = FileUtils.getInstance().getFileFromData(d + ".txt");
        if (!mFile.exists()) {
            try {
                mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (mFile.length() < 10) {
            try {
                mFileOutputStream = new FileOutputStream(mFile);
                mObjectOutputStream = new ObjectOutputStream(mFileOutputStream);
                map = new HashMap<String, Object>();
                mObjectOutputStream.writeObject(map);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mFileInputStream = new FileInputStream(mFile);
                mObjectInputStream = new ObjectInputStream(mFileInputStream);
                map = (HashMap<String, Object>) mObjectInputStream
                        .readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (mObjectOutputStream != null) {
            try {
                mObjectOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mObjectInputStream != null) {
            try {
                mObjectInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;

    }


}

/*
 * Shows a music list in one of five views (album, artist, genre, all tracks or folder) and lets
 * the user drill down, play, share, download or delete entries. The view type and filters come
 * from intent extras; a blank view type falls back to a per-page preference. Each drill-down
 * pushes a fresh instance of this same activity into the SubActivityGroup, with new extras. Rows
 * are bound per view type, and album and track thumbnails are loaded asynchronously into
 * CacheManager. Playback hands the loaded list to MusicPlayerActivity through its static fields. A
 * broadcast receiver keeps the static now-playing id and index in step with the player, so the
 * rows can mark the current track.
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
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.TracksItemHolder;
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
 * The activity for managing music
 * 
 */
public class JukeboxShareActivity extends BaseListActivity {

    /**
     * Prefix for the preference key that remembers the folder path of each page; the page position
     * mPositon is appended to it. It is read in onCreate when no path extra is given, and written
     * in both onCreate and onDestroy.
     */
    public static final String MUSIC_VIEW_SELECTION_SUBFOLDER = "music.view.selection.subfolder";

    /**
     * Intent extra key that carries the page position to each pushed child instance, so children
     * read and write the same per-page preference keys as their parent.
     */
    public static final String CURRENT_PAGE = "_VIEW_LOCATION";

    /**
     * Message code that showOneAlbumSong posts to handler once it knows whether the artist has a
     * single album.
     */
    private static final int OPEN_ALBUM = 100;

    /**
     * Static, so every instance shares one copy of the now-playing track id. It is copied from
     * MusicPlayerActivity when the class loads and again in each onCreate, and the broadcast
     * receiver overwrites it.
     */
    private static String id = MusicPlayerActivity.nowPlayingId;
    /**
     * Now-playing index shared by all instances. The value -1 is treated as "nothing playing" both
     * in bindListItemView and in the receiver.
     */
    public static int index = MusicPlayerActivity.index;

    private BroadcastReceiver br;

    private Button button;

    private String typeName = null;

    private String albumName;

    private String artistName;
    private String genreName;
    /**
     * Set by onScroll in the alltracks view only, and consumed in onScrollStateChanged to fetch
     * the next page once scrolling stops. It is cleared again after each load completes.
     */
    private boolean isScrollToEnd = false;

    /**
     * Expected to be "album", "artist", "genre", "alltracks" or "folder". bindListItemView treats
     * any value other than the first three as the track/folder layout.
     */
    public String viewType;

    private SharedPreferences sp;

    /**
     * Second-level choice that the linearLayout listener reads in the artist and album views. It
     * is set from the extra or by reSortBy.
     */
    private String subViewType;

    /**
     * Points at the now-playing icon of whichever track row was bound last, because each track
     * bind overwrites it.
     */
    private ImageView nowPlayingButton;

    /**
     * Avatar placeholder, decoded only when the folder view is at the shared root. It is also
     * registered as the placeholder of the shared BitmapManager instance.
     */
    Bitmap defaultImage;

    Bitmap defaultJukeBoxImage;

    boolean firstLoad;

    View header;

    BitmapManager imageManager;

    /**
     * True only when the folder path equals the shared root exactly. It switches folder rows to
     * avatar and email display and makes the tapped item itself the sharer passed to children.
     */
    boolean isFriendList;

    /**
     * Logical path of the item the context menu was built for, set in initAdapterListValue. The
     * delete actions rely on it, so the menu must be built before delete runs.
     */
    private String logicalpath;

    /**
     * Pixel size for 65 density-independent units, computed in onCreate. Track thumbnails and
     * friend avatars are requested at this size.
     */
    int size65;

    /**
     * Pixel size for 90 density-independent units, used by getImageData for album thumbnails.
     */
    int size90;

    /**
     * Page position from the CURRENT_PAGE extra, 0 when absent. It is appended to the preference
     * keys and forwarded to every child this activity opens.
     */
    private int mPositon = 0;

    /**
     * Created during field initialisation, so the no-argument Handler binds to the looper of the
     * thread that builds the activity. OPEN_ALBUM messages therefore open the next view on that
     * thread, after the blocking request has finished.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (OPEN_ALBUM == msg.what) {
                JukeboxItem item = ((JukeboxItem) msg.getData().get("item"));
                Intent intent = new Intent(JukeboxShareActivity.this, JukeboxShareActivity.class);
                intent.putExtra("artistName", item.artist);
                intent.putExtra(CURRENT_PAGE, mPositon);

                // An album found by showOneAlbumSong goes straight to that album's tracks. Without
                // one, the view opens the artist's albums, narrowed by the current genre.
                if (item.album != null) {
                    intent.putExtra("viewType", "alltracks");
                    intent.putExtra("albumName", item.album);
                } else {
                    intent.putExtra("viewType", "album");
                    intent.putExtra("genreName", genreName);
                }

                // With no enclosing group, this activity itself is used as the group, so the cast
                // below targets this instance.
                if (activityGroup == null) {
                    activityGroup = JukeboxShareActivity.this;
                }
                ((SubActivityGroup) activityGroup).addActivity(
                        JukeboxShareActivity.class, intent);
            }
        };
    };

    /**
     * Builds the next level from the current view type and subViewType. In the artist view,
     * "album" opens the album view and anything else opens the genre's tracks. In the album view,
     * "alltracks" opens all tracks, no genre opens the artist's tracks, and a genre opens the
     * tracks for genre plus artist. Other view types push an intent carrying only the page
     * position.
     */
    private View.OnClickListener linearLayout = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(JukeboxShareActivity.this, JukeboxShareActivity.class);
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
                activityGroup = JukeboxShareActivity.this;
            }
            ((SubActivityGroup) activityGroup).addActivity(
                    JukeboxShareActivity.class, intent);
        }
    };

    /**
     * Starts shuffled playback over the whole loaded list, starting from a random entry.
     */
    private View.OnClickListener layouts = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            playMusic(true);
        }
    };

    // Swaps the info button background while it is pressed
    private View.OnTouchListener detailed = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int eventaction = event.getAction();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN: {
                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.btn_info_selector);
                        break;
                    }
                    View btn = view.findViewById(R.id.image_button);
                    if (btn != null) {
                        btn.setBackgroundResource(R.drawable.btn_info_selector);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (view instanceof Button) {
                        view.setBackgroundResource(R.drawable.info);
                        break;
                    }
                    View btn = view.findViewById(R.id.image_button);
                    if (btn != null) {
                        btn.setBackgroundResource(R.drawable.info);
                    }
                    break;
                }
            }
            return false;
        }
    };

    /**
     * Handles a tap on a row's info button or info area. The view's tag holds the row position set
     * in bindListItemView, and that position is used directly as an index into resp.items.
     */
    private View.OnClickListener particular = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectedItemIndex = (Integer) v.getTag();
            JukeboxItem juke = (JukeboxItem) resp.items.get(selectedItemIndex);
            selectedItem = juke;
            // The selection is stored first, then a long click is triggered on the same view, so
            // the long-press handling runs with this item already chosen.
            v.performLongClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pixel sizes, extras and preferences are all set here before super.onCreate is
        // called; the receiver is registered only after it.
        size90 = ConverterUtil.getDensitySize(this, 90);

        size65 = ConverterUtil.getDensitySize(this, 65);
        firstLoad = true;

        path = getIntent().getStringExtra("path");
        mPositon = getIntent().getIntExtra(CURRENT_PAGE, 0);
        albumName = getIntent().getStringExtra("albumName");
        artistName = getIntent().getStringExtra("artistName");
        genreName = getIntent().getStringExtra("genreName");
        typeName = getIntent().getStringExtra("typeName");

        viewType = getIntent().getStringExtra("viewType");
        subViewType = getIntent().getStringExtra("subViewType");
        sp = getSharedPreferences("com.obmemex.android.uhub",
                Context.MODE_PRIVATE);
        // Refreshes the static now-playing state, because the player may have changed it since the
        // class was first loaded.
        index = MusicPlayerActivity.index;
        id = MusicPlayerActivity.nowPlayingId;
        // A blank viewType falls back to the last choice saved for this page position, or "album"
        // by default. For example, with mPositon 2 the key is
        // "com.obmemex.android.musiclist.selection2".
        if (StringUtils.isBlank(viewType)) {
            viewType = sp.getString(
                    "com.obmemex.android.musiclist.selection" + mPositon, "album");
        }

        // Every view except alltracks resets the inherited count to zero; only alltracks keeps the
        // inherited value.
        if (!"alltracks".equals(viewType)) {
            count = 0;
        }
        imageManager = BitmapManager.INSTANCE;
        // The folder view falls back to the saved path for this page, or "/SPACE/CLOUD" when none
        // is saved. It then decides between friend-list and normal folder mode from the path.
        if ("folder".equals(viewType)) {

            if (StringUtils.isBlank(path) || path == null) {
                path = sp.getString(MUSIC_VIEW_SELECTION_SUBFOLDER
                        + mPositon, "/SPACE/CLOUD");
            }

            // Only an exact match with the shared root counts as the friend list; folders below
            // that root are shown in normal mode.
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
        // The path is written for every view type, not just folder. A later folder view on this
        // page with a blank path reads back whatever was stored here.
        sp.edit().putString(MUSIC_VIEW_SELECTION_SUBFOLDER + mPositon, path)
                .commit();
        super.onCreate(savedInstanceState);

        // Listens for the player's now-playing broadcast. The receiver is unregistered in
        // onDestroy.
        br = new MusicPlayingBroadReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obmemex.android.uhub.music.player");
        registerReceiver(br, filter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#bindListItemView(int, android.view
     * .View, android.view.ViewGroup)
     */
    @Override
    protected View bindListItemView(
            int position, View convertView, ViewGroup parent) {
        // The item comes from the adapter at this position. The row layout and holder type both
        // depend on viewType.
        JukeboxItem item = (JukeboxItem) listAdapter.getItem(position);

        // When the row's thumbnail is not yet cached, the recycled view is dropped and a fresh one
        // is inflated. The view that the async thumbnail task captures below is then not shared
        // with another row. Cache keys are the thumbnail URL plus a suffix; for example, URL "t1"
        // becomes "t1album" or "t1track".
        if ("album".equals(viewType)) {
            if (!CacheManager.getCacheMap().containsKey(
                    item.thumbnailencodedurl + "album")) {
                convertView = null;
            }
        } else {
            if ("alltracks".equals(viewType)) {
                if (!CacheManager.getCacheMap().containsKey(
                        item.thumbnailencodedurl + "track")) {
                    convertView = null;
                }
            }
        }

        // Each layout gets its own holder subtype, stored as the view's tag. onItemClick later
        // casts that tag back by viewType to find the item.
        FolderItemHolder holder;
        if (convertView == null) {
            if ("album".equals(viewType)) {
                convertView = getLayoutInflater().inflate(
                        R.layout.jukebox_item, parent, false);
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
            } else {
                if ("artist".equals(viewType)) {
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
                } else {
                    if ("genre".equals(viewType)) {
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

                        tracksHolder.folder_accesslevel = (ImageView) convertView
                                .findViewById(R.id.folder_item_accesslevel_readwrite);
                        holder = tracksHolder;
                    }
                }
            }
            convertView.setTag(holder);
        } else {
            holder = (FolderItemHolder) convertView.getTag();
        }
        // Album rows hide the artist line when no artistName filter is set, then show album and
        // artist names and the album art.
        if ("album".equals(viewType)) {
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
            // A cached bitmap is set directly. Otherwise a task fetches the bytes through
            // getImageData, then decodes, caches and sets the image on the captured view.
            // notifyDataSetChanged makes the next bind find the cache entry, so the fetch is not
            // repeated.
            if (thum != null) {
                if (!CacheManager.getCacheMap().containsKey(thum + "album")) {
                    final View view = convertView;
                    new AsyncServerTask(this) {
                        private byte[] imageDate = null;

                        @Override
                        protected void doSuccess(Object result) {
                            Bitmap bitMap = BitmapFactory.decodeByteArray(
                                    imageDate, 0, imageDate.length);
                            CacheManager.getCacheMap().put(thum + "album",
                                    bitMap);
                            ImageView imageView = (ImageView) view
                                    .findViewById(R.id.jubox_album_mag);
                            imageView.setImageBitmap(bitMap);
                            listAdapter.notifyDataSetChanged();
                        }

                        @Override
                        protected Object
                                doSeverRequest(Object... params)
                                        throws BusinessException {
                            imageDate = JukeboxShareActivity.this.getImageData(thum, item.id);
                            return null;
                        }
                    }.execute();
                } else {
                    albumHolder.jubox_album_mag
                            .setImageBitmap((Bitmap) CacheManager
                                    .getCacheMap().get(thum + "album"));
                }
            } else {
                albumHolder.jubox_album_mag
                        .setImageResource(R.drawable.icon_jukebox_thumbnail_defult);
            }

        } else {
            if ("artist".equals(viewType)) {
                ArtistItemHolder artistHolder = (ArtistItemHolder) holder;
                artistHolder.item = item;
                artistHolder.folder_item.setVisibility(View.GONE);
                artistHolder.jubox_artist.setVisibility(View.VISIBLE);
                // The artist name is followed by the item count in brackets, for example "Artist
                // [12]".
                artistHolder.jubox_artist_name
                        .setText(item.artist + "  [" + item.count + "]");
            } else if ("genre".equals(viewType)) {
                GenreItemHolder genreHolder = (GenreItemHolder) holder;
                genreHolder.item = item;
                genreHolder.genre_name.setText(item.genre);
            } else {
                TracksItemHolder tracksHolder = (TracksItemHolder) holder;
                tracksHolder.item = item;
                // Folder entries in the folder view use alternate ids for the info area and
                // button, and take their share icon from the folder part of the layout instead of
                // the file part.
                if ("folder".equals(viewType)
                        && item.mediatype.equals("FOLDER")) {
                    tracksHolder.info_area = (LinearLayout) convertView
                            .findViewById(R.id.info_area2);
                    tracksHolder.image_button = (Button) convertView
                            .findViewById(R.id.file_image_button2);

                    tracksHolder.info_area.setVisibility(View.VISIBLE);
                    tracksHolder.folder_item.setVisibility(View.VISIBLE);
                    tracksHolder.jubox_all_tracks.setVisibility(View.GONE);
                    tracksHolder.folder_name.setText(item.name);
                    tracksHolder.file_share_image = (ImageView) convertView
                            .findViewById(R.id.folder_item_share_status_ico);

                    // Inside the shared tree, the folder gets the shared-folder icon. Access level
                    // "RW" or "RWD" shows the read-write indicator; any other level hides the
                    // indicator.
                    if (path.contains("/SPACE/CLOUD/uHub Share/")) {
                        tracksHolder.image_folder = (ImageView) convertView
                                .findViewById(R.id.image_folder);
                        tracksHolder.image_folder
                                .setImageResource(R.drawable.file_icon_share);
                        tracksHolder.folder_accesslevel
                                .setVisibility(View.VISIBLE);
                        if (item.accesslevel.equals("RW")
                                || item.accesslevel.equals("RWD")) {
                            tracksHolder.folder_accesslevel
                                    .setImageResource(R.drawable.indicator_readwrite);
                        } else {
                            tracksHolder.folder_accesslevel
                                    .setImageResource(R.drawable.share_in_indicator);
                            tracksHolder.folder_accesslevel
                                    .setVisibility(View.GONE);
                        }
                    } else {
                        if (tracksHolder.folder_accesslevel != null) {
                            tracksHolder.folder_accesslevel
                                    .setVisibility(View.GONE);
                        }
                    }
                    // In friend mode each folder is a person: a default avatar is shown until
                    // BitmapManager delivers the thumbnail at size65. The info area is hidden, so
                    // these rows get no info button, and the email is shown only when it is not
                    // blank.
                    if (isFriendList) {
                        tracksHolder.image_folder = (ImageView) convertView
                                .findViewById(R.id.image_folder);
                        tracksHolder.image_folder.setImageDrawable(
                                getResources().getDrawable(
                                R.drawable.profile_pic_default));

                        if (item.thumbnailencodedurl != null) {
                            imageManager.loadBitmap(
                                    item.thumbnailencodedurl,
                                    tracksHolder.image_folder,
                                    size65, size65, defaultImage);
                        }
                        tracksHolder.info_area.setVisibility(View.GONE);
                        tracksHolder.email = (TextView) convertView
                                .findViewById(R.id.email);
                        if (!StringUtils.isBlank(item.email)) {
                            tracksHolder.email.setText(item.email);
                            tracksHolder.email
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Track rows and non-folder entries use the standard info area and button ids.
                    tracksHolder.info_area = (LinearLayout) convertView
                            .findViewById(R.id.info_area);
                    tracksHolder.image_button = (Button) convertView
                            .findViewById(R.id.image_button);

                    tracksHolder.folder_item.setVisibility(View.GONE);
                    tracksHolder.jubox_all_tracks.setVisibility(View.VISIBLE);
                    tracksHolder.jubox_all_name.setText(item.name);
                    // The duration stays empty when the item has no duration; otherwise
                    // ConverterUtil formats it for music.
                    String durStr = "";
                    if (!StringUtils.isBlank(item.duration)) {
                        durStr = ConverterUtil.humanTime(item.duration,
                                ConvertType.MUSIC);
                    }

                    tracksHolder.folder_item.setVisibility(View.GONE);
                    tracksHolder.jubox_all_tracks.setVisibility(View.VISIBLE);
                    tracksHolder.jubox_all_name.setText(item.name);
                    tracksHolder.jubox_all_duration.setText(durStr);

                    // The default song icon is set before the cache check, so a recycled row never
                    // keeps the previous track's art while the new one loads.
                    final String thum = item.thumbnailencodedurl;
                    tracksHolder.jubox_all_tracks_mag
                            .setImageResource(R.drawable.all_file_song);
                    if (thum != null) {
                        if (!CacheManager.getCacheMap().containsKey(
                                thum + "track")) {

                            final View view = convertView;

                            new AsyncServerTask(this) {
                                private byte[] imageDate = null;

                                @Override
                                protected void doSuccess(Object result) {

                                    Bitmap bitMap = BitmapFactory
                                            .decodeByteArray(imageDate, 0,
                                                    imageDate.length);
                                    CacheManager.getCacheMap().put(
                                            thum + "track", bitMap);
                                    ImageView imageView = (ImageView) view
                                            .findViewById(R.id.jubox_all_tracks_mag);
                                    imageView.setImageBitmap(bitMap);
                                    listAdapter.notifyDataSetChanged();
                                }

                                @Override
                                protected Object
                                        doSeverRequest(Object... params)
                                                throws BusinessException {
                                    // Track thumbnails are downloaded directly at size65 and go
                                    // only to the in-memory cache, unlike album art, which goes
                                    // through the file cache in getImageData.
                                    imageDate = SpaceService.getInstance()
                                            .downloadThumbnail(thum,
                                                    String.valueOf(size65));
                                    return null;
                                }
                            }.execute();
                        } else {
                            tracksHolder.jubox_all_tracks_mag
                                    .setImageBitmap((Bitmap) CacheManager
                                            .getCacheMap().get(
                                                    thum + "track"));
                        }
                    } else {

                        tracksHolder.jubox_all_tracks_mag
                                .setImageResource(R.drawable.all_file_song);
                    }

                    // A row is marked as playing only when an index other than -1 and a non-null
                    // id are known and the id equals the item's id; every other case clears the
                    // mark.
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

                        // Tapping the now-playing icon reopens the player with
                        // "restart_music_player" set to false.
                        nowPlayingButton
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(
                                                JukeboxShareActivity.this,
                                                MusicPlayerActivity.class);
                                        intent.putExtra(
                                                "restart_music_player",
                                                false);
                                        startActivity(intent);
                                    }
                                });

                        // Swaps the icon image while it is pressed. Returning false lets the click
                        // listener still fire.
                        nowPlayingButton.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                int eventaction = event.getAction();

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

                // The row position is stored as a tag on both the info button and the info area,
                // so the shared listeners can find the item without knowing the row.
                button = tracksHolder.image_button;
                if (button != null) {

                    button.setTag(Integer.valueOf(position));
                    button.setOnTouchListener(detailed);
                    button.setOnClickListener(particular);
                }

                View clickArea = tracksHolder.info_area;
                if (clickArea != null) {
                    clickArea.setTag(Integer.valueOf(position));
                    clickArea.setOnTouchListener(detailed);
                    clickArea.setOnClickListener(particular);
                }

                // Picks the share indicator from two flags: both set shows the group-link icon,
                // only sharestate shows the link icon, only groupsharestate shows the share-out
                // icon, and neither hides it.
                if (item.sharestate && item.groupsharestate) {
                    tracksHolder.file_share_image
                            .setVisibility(View.VISIBLE);
                    tracksHolder.file_share_image
                            .setImageResource(R.drawable.indicator_groupurl);
                } else if (item.sharestate && !item.groupsharestate) {
                    tracksHolder.file_share_image
                            .setVisibility(View.VISIBLE);
                    tracksHolder.file_share_image
                            .setImageResource(R.drawable.indicator_url);
                } else if (!item.sharestate && item.groupsharestate) {
                    tracksHolder.file_share_image
                            .setVisibility(View.VISIBLE);
                    tracksHolder.file_share_image
                            .setImageResource(R.drawable.share_out_indicator);
                } else {
                    tracksHolder.file_share_image
                            .setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Folders, matched on structuraltype case-insensitively, open folder info; everything else
     * opens music info. The grandparent activity starts it with request code 0, so the result is
     * delivered there.
     */
    private void openItemInfo(JukeboxItem juke) {
        Intent i;
        if ("FOLDER".equalsIgnoreCase(juke.structuraltype)) {
            i = new Intent(this, FolderInfoActivity.class);
        } else {
            i = new Intent(this, MusicInfoActivity.class);
        }
        i.putExtra("selection_type", "jukebox");
        i.putExtra("data", juke);
        getParent().getParent().startActivityForResult(i, 0);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#getMainLayoutID()
     */
    @Override
    protected int getMainLayoutID() {
        return R.layout.main_list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#getTitleButtonText()
     */
    @Override
    protected CharSequence getTitleButtonText() {
        return "View";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#getTitleText()
     */
    @Override
    protected CharSequence getTitleText() {
        return getResources().getText(R.string.title_jukebox);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#isTitleBtnVisable()
     */
    @Override
    protected boolean isTitleBtnVisable() {
        // The title button is hidden for this list, which is why onTitleButtonClick does nothing.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obmemex.android.uhub.BaseListActivity#onTitleButtonClick()
     */
    @Override
    protected void onTitleButtonClick() {
        // No click action
    }

    /**
     * Only the alltracks view pages. The flag is set when the last row is visible and loading more
     * is enabled; for example, first 15, visible 5 and total 20 gives 15 + 5 = 20, which sets it.
     * An empty list never sets it.
     */
    @Override
    public void onScroll(AbsListView view,
            int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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

    /**
     * When scrolling stops with the end reached, loadData fetches the next page.
     * onDataLoadComplete clears the flag after the load.
     */
    @Override
    public void onScrollStateChanged(AbsListView view,
            int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                if (isScrollToEnd) {
                    if ("alltracks".equals(viewType)) {
                        loadData();
                    }
                }

                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @seeandroid.widget.AdapterView.OnItemClickListener#onItemClick(android.
     * widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int index, long id) {
        // Header rows shift adapter positions, so the header count is subtracted. A tap on a
        // header gives a negative index and is ignored below.
        int offset = ((ListView) listView).getHeaderViewsCount();
        JukeboxItem item = null;
        if ("album".equals(viewType)) {
            item = ((AlbumItemHolder) view.getTag()).item;
        } else {
            if ("artist".equals(viewType)) {
                item = ((ArtistItemHolder) view.getTag()).item;
            } else if ("genre".equals(viewType)) {
                item = ((GenreItemHolder) view.getTag()).item;
            } else {
                item = ((TracksItemHolder) view.getTag()).item;
            }
        }
        selectedItem = item;
        selectedItemIndex = index - offset;

        if (selectedItemIndex >= 0) {
            if (item == null) {
                return;
            }

            // A subfolder is pushed with its logical path in the folder view. In friend mode the
            // tapped person becomes the sharer; deeper down, the sharer received from the parent
            // is passed on.
            Intent intent = new Intent(this, JukeboxShareActivity.class);
            if ("folder".equals(viewType)) {
                if (item.mediatype.equals("FOLDER")) {
                    intent.putExtra(CURRENT_PAGE, mPositon);
                    intent.putExtra("path", item.logicalpath);
                    intent.putExtra("viewType", "folder");
                    if (isFriendList) {
                        intent.putExtra("sharer_item", item);
                    } else {
                        intent.putExtra("sharer_item", sharerItem);
                    }
                    if (activityGroup == null) {
                        activityGroup = this;
                    }
                    ((SubActivityGroup) activityGroup).addActivity(
                            JukeboxShareActivity.class, intent);
                } else if (item.mediatype.equals("AUDIO")) {
                    playMusic(false);
                }
            } else if ("genre".equals(viewType)) {
                intent.putExtra("viewType", "artist");
                intent.putExtra("genreName", item.genre);
                if (activityGroup == null) {
                    activityGroup = this;
                }
                ((SubActivityGroup) activityGroup).addActivity(
                        JukeboxShareActivity.class, intent);
            } else if ("album".equals(viewType)) {
                intent.putExtra("viewType", "alltracks");
                intent.putExtra("artistName", item.artist);
                intent.putExtra("albumName", item.album);
                if (activityGroup == null) {
                    activityGroup = this;
                }
                ((SubActivityGroup) activityGroup).addActivity(
                        JukeboxShareActivity.class, intent);
            } else if ("artist".equals(viewType)) {
                showOneAlbumSong(item);
            } else if ("alltracks".equals(viewType)) {
                playMusic(false);
            }
        }
    }

    /**
     * Requests the artist's entries grouped by artist, with the inherited start offset and a count
     * of 0. The result decides through handler which view opens next.
     */
    private void showOneAlbumSong(final JukeboxItem item) {
        Object[] requestParms = {"act", "audiolist2", "groupby", "artist",
                "artist", item.artist };
        ArrayList<Object> params = new ArrayList<Object>(20);
        params.addAll(Arrays.asList(requestParms));
        params.add("start");
        params.add(Integer.valueOf(start));
        params.add("count");
        params.add(Integer.valueOf(0));

        new BlockingServerTask(this) {
            @Override
            protected Object
                    doSeverRequest(Object... params) throws BusinessException {
                // preLoad is given the same parameter list before the fetch, and the fetch uses
                // that list.
                preLoad((ArrayList<Object>) params[0]);

                return SpaceService.getInstance().fetchList(
                        (ArrayList<Object>) params[0]);
            }

            @Override
            protected void doSuccess(Object result) {
                ItemListResponse respT = (ItemListResponse) result;
                Message msg = new Message();
                msg.what = OPEN_ALBUM;
                // When exactly one entry comes back, its album is written onto the tapped item, so
                // handler opens that album's tracks. The item in the current list is changed in
                // place.
                if (respT.items.size() == 1) {
                    item.album = ((JukeboxItem) respT.items.get(0)).album;
                }
                Bundle data = new Bundle();
                data.putSerializable("item", item);
                msg.setData(data);
                JukeboxShareActivity.this.handler.sendMessage(msg);
            }
        }.execute(params);

    }

    /**
     * Plays the selected track, or a random one when shuffling
     */
    private void playMusic(boolean isShuffle) {
        int currentIndex;
        // Shuffle picks a uniform index in range; for example, 10 items with random 0.73 gives
        // floor(7.3) = 7. An empty list returns without playing. Without shuffle, the current
        // selection is used.
        if (isShuffle) {
            if (resp.items.size() == 0) {
                return;
            }
            currentIndex = (int) Math.floor(resp.items.size() * Math.random());
        } else {
            currentIndex = selectedItemIndex;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.obmemex.android.uhub", Context.MODE_PRIVATE);
        boolean canPlay = true;
        // With cellular data disabled in settings: no connection at all shows a warning. Mobile
        // without Wi-Fi plays only a selected, non-shuffled track whose file already exists
        // locally; shuffle is always refused on mobile.
        if (!prefs.getBoolean("Enable_Cellular_Data",
                Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {
            if (!NetworkStatusHelper.getInstance().isWifiConnected(this)
                    && !NetworkStatusHelper.getInstance().isMobileConnected(
                            this)) {
                warningForUnconnection();
                return;
            }
            if (!NetworkStatusHelper.getInstance().isWifiConnected(this)) {
                JukeboxItem currentItem = (JukeboxItem) resp.items.get(currentIndex);
                if (!isShuffle
                        && DownloadUtils.isLocalFileExists(currentItem.logicalpath)) {
                    canPlay = true;
                } else {
                    canPlay = false;
                }
                if (!canPlay) {
                    showCellularWarning();
                    return;
                }
            }
        }
        // The player reads the list, its size and the start index from its static fields, so these
        // must be set before startActivity.
        if (resp.items != null) {
            Intent i = new Intent(this, MusicPlayerActivity.class);
            i.putExtra("shuffle_music_player", isShuffle);
            i.putExtra("typeName", typeName);
            i.putExtra("albumName", albumName);
            i.putExtra("artistName", artistName);
            i.putExtra("genreName", genreName);
            MusicPlayerActivity.total = resp.items.size();
            MusicPlayerActivity.index = currentIndex;
            MusicPlayerActivity.itemList = resp.items;
            MusicPlayerActivity.isShared = true;
            startActivity(i);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obmemex.android.uhub.BaseListActivity#onDataLoadComplete()
     */
    @Override
    protected void onDataLoadComplete() {
        // For the folder view, either of these result codes makes it fall back to the root folder
        // and reload it, unless the root itself failed.
        if ("folder".equals(viewType)
                && (resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1)) {
            resetStatus();
            if (!"/SPACE/CLOUD".equals(path)) {
                path = "/SPACE/CLOUD";
                loadData();
            }
            return;
        }
        // The old adapter is detached and dropped before the base class handles the new response.
        if (listAdapter != null) {
            ((ListView) listView).setAdapter(null);
            listAdapter = null;
        }
        if ("album".equals(viewType)) {

            // An album view holding a single album with a single item replaces itself with that
            // album's track list: the current activity is finished and the track view is pushed.
            if (resp.items.size() == 1) {
                JukeboxItem item = (JukeboxItem) resp.items.get(0);
                if (item.count == 1) {
                    Intent intent = new Intent(this, JukeboxShareActivity.class);
                    intent.putExtra("viewType", "alltracks");
                    intent.putExtra("artistName", item.artist);
                    intent.putExtra("albumName", item.album);
                    ((SubActivityGroup) activityGroup).finishLastActivity();
                    ((SubActivityGroup) activityGroup).addActivity(
                            JukeboxShareActivity.class, intent);
                }
            }
        }

        // Views without paging report the whole list as both total and count, so the loaded list
        // counts as complete.
        if (!"alltracks".equals(viewType)) {
            resp.total = resp.count = resp.items.size();
        }
        super.onDataLoadComplete();
        if ("alltracks".equals(viewType)) {
            isScrollToEnd = false;
        }

    }

    /**
     * Turns both loading texts into tap-to-retry and routes taps on the loading view to this
     * activity's click handler. It then stops the progress indicators and turns off further
     * paging.
     */
    private void resetStatus() {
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

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // item with header view
        int offset = ((ListView) listView).getHeaderViewsCount();
        // The menu position also includes header rows, so the header count is removed before
        // indexing resp.items. Positions outside the list leave without a menu.
        int position = info.position - offset;
        selectedItemIndex = position;
        if (selectedItemIndex < 0 || selectedItemIndex >= resp.items.size()) {
            return;
        }

        selectedItem = (JukeboxItem) resp.items.get(selectedItemIndex);

        fileName = selectedItem.name;
        // The album and artist views offer no item menu; every other view shows the custom menu
        // through alertContextMenu.
        if (!"album".equals(viewType)) {
            if (!"artist".equals(viewType)) {
                alertContextMenu();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0, 1, 2 and 4 plus the group-share string id are handled. Delete returns true
        // at once; the other cases fall through to the base class.
        switch (item.getItemId()) {
            case 0:
                // Plays the selected track.
                playMusic(false);
                break;
            case 1:// Info
                JukeboxItem juke = (JukeboxItem) resp.items.get(selectedItemIndex);
                selectedItem = juke;
                openItemInfo(juke);
                break;
            case 2:
                Log.d("JukeboxShareActivity",
                        "to delete logicalpath=" + logicalpath);

                // The confirmation dialog uses the parent activity as its context. Only the
                // positive button deletes, and the negative button just closes the dialog.
                Dialog dialog = new AlertDialog.Builder(getParent())
                        .setTitle(R.string.jukebox_title)
                        .setMessage(
                            FileUtils
                                .getConfirmString(
                                    R.string.spacefiles_common_delete_confirm,
                                    fileName, JukeboxShareActivity.this))
                .setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void
                        onClick(DialogInterface dialog, int whichButton) {
                            deletePath();

                        }
                    })
                .setNegativeButton(android.R.string.no, null)
                .create();
                dialog.show();
                return true;
            case 4:
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                // Share is started from the grandparent activity with request code 11001, so the
                // result is delivered there rather than here.
                getParent().getParent().startActivityForResult(tempIntent,
                        11001);
                break;
            case R.string.txt_folder_info_group_share:
                Item file_item = resp.items.get(selectedItemIndex);
                selectedItem = file_item;
                Intent intent1 = new Intent(this,
                        FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", file_item);
                intent1.putExtras(bundle);
                startActivity(intent1);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes the file at logicalpath on the server. On success it removes the selected item from
     * the loaded list and redraws, with no reload.
     */
    private void deletePath() {
        new BlockingServerTask(getParent()) {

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
        }.execute();

    }

    @Override
    protected Object[] getRequestParms() {
        // The same shared audio list request is returned whatever the current view type is.
        return new Object[]{"act", "shareaudiolist", "groupby", "alltracks",
                "tabname", "share",};
    }

    @Override
    protected void handleMenuView() {
        Intent i = new Intent(this, ViewSelectionActivity.class);
        i.putExtra("selection_type", "jukebox");
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // Saves the current folder path for this page again, so a path changed after onCreate (by
        // reSortBy or the fallback to the root) is remembered. The receiver is unregistered before
        // the base class tears down.
        sp.edit()
                .putString(MUSIC_VIEW_SELECTION_SUBFOLDER + mPositon, path)
                .commit();
        unregisterReceiver(br);
        super.onDestroy();
    }

    public byte[] getImageData(String filePath, String fileName) {
        byte[] imageData = null;
        // The thumbnail is downloaded at size90 when the cache has no file for filePath, and
        // is then saved under fileName. It is also downloaded when the cached file cannot be read.
        if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
            // download image buffer
            imageData = SpaceService.getInstance().downloadThumbnail(filePath,
                    String.valueOf(size90));

            FileUtils.getInstance().saveLPicToCache(fileName, imageData);
        } else {

            // Reads the cached file into a buffer sized by available(). readFully either fills the
            // buffer completely or throws.
            try {
                FileInputStream in = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
                try {
                    imageData = new byte[in.available()];
                    new DataInputStream(in).readFully(imageData);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // A missing file leaves the data null, and an IO error sets it to null, so both
                // cases end in the download below.
                e.printStackTrace();
            } catch (IOException e) {
                imageData = null;
                e.printStackTrace();
            }
        }
        if (imageData == null) {
            imageData = SpaceService.getInstance().downloadThumbnail(filePath,
                    String.valueOf(size90));
        }

        return imageData;
    }

    /**
     * Switches the view type in place. The folder view restarts at "/SPACE/CLOUD", and the artist
     * and album views set their second level. The choice is saved for this page before the list is
     * refreshed.
     */
    public void reSortBy(String viewType) {
        this.viewType = viewType;

        if ("folder".equals(viewType)) {
            path = "/SPACE/CLOUD";
        } else if ("artist".equals(viewType)) {
            subViewType = "album";
        } else if ("album".equals(viewType)) {
            subViewType = "alltracks";
        }

        sp.edit()
                .putString("com.obmemex.android.musiclist.selection" + mPositon,
                        viewType).commit();
        handleMenuRefresh();

    }

    @Override
    protected void clickContextMenuItem(View view, String fName) {
        // getMenuCaseIndex maps the tapped menu view to a case number: 0 play, 1 info, 2 delete, 3
        // download, 4 share, 5 group share.
        int viewIndex = getMenuCaseIndex(view);

        switch (viewIndex) {
            case 0:
                playMusic(false);

                break;
            case 1:
                JukeboxItem juke = (JukeboxItem) resp.items.get(selectedItemIndex);
                selectedItem = juke;
                openItemInfo(juke);
                break;
            case 2:
                LogCat.d("JukeboxShareActivity",
                        "to delete logicalpath=" + logicalpath);

                Dialog dialog = new AlertDialog.Builder(getParent())
                        .setTitle(R.string.jukebox_title)
                        .setMessage(
                            FileUtils
                                .getConfirmString(
                                    R.string.spacefiles_common_delete_confirm,
                                    fName, JukeboxShareActivity.this))
                .setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void
                        onClick(DialogInterface dialog, int whichButton) {
                            deletePath();

                        }
                    })
                .setNegativeButton(android.R.string.no, null)
                .create();
                dialog.show();
                break;
            case 3: // Download
                // The download helper gets the list, its adapter and the selected index, so it can
                // update that row itself.
                DownloadUtils.performDownload(this, (ListView) listView,
                        listAdapter, selectedItemIndex);
                break;
            case 4: // Share
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                getParent().getParent().startActivityForResult(tempIntent,
                        11001);
                break;
            case 5: // uHub Group Share
                Item file_item = resp.items.get(selectedItemIndex);
                selectedItem = file_item;
                Intent intent1 = new Intent(this,
                        FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", file_item);
                intent1.putExtras(bundle);
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected Context getCurrentListContext() {
        return this;
    }

    @Override
    protected List<Map<String, Object>> initAdapterListValue(
            List<String> titleArray, List<Integer> iconArray) {
        // All-tracks entries get download, delete only when the access level contains "W", and
        // info. logicalpath is set here so a later delete targets this item.
        if ("alltracks".equals(viewType)) {
            logicalpath = selectedItem.logicalpath;

            addDownloadMenu();
            if (selectedItem.accesslevel.contains("W")) {
                addDeleteMenu();
            }
            addInfoMenu();
        } else if ("folder".equals(viewType)) {
            // In the folder view, delete is offered when the access level contains "W". Folders
            // get info except at the shared root, and share and group share only outside the
            // shared tree.
            if (selectedItem.accesslevel.contains("W")) {
                addDeleteMenu();
            }
            if (selectedItem.isFolder) {
                logicalpath = selectedItem.logicalpath;

                if (!path.equals("/SPACE/CLOUD/uHub Share")) {
                    addInfoMenu();
                }
                if (!path.contains("/SPACE/CLOUD/uHub Share")) {
                    addShareMenu();
                    addGroupShareMenu();
                }
            } else {
                // Files get share unless they lie under the shared tree, then download, delete
                // when the level is anything but exactly "R", and info. Other view types add no
                // entries here.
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

    /**
     * Updates the static now-playing id and index from each player broadcast, then re-marks every
     * loaded item. An index of -1 or a missing id clears every mark. notifyDataSetChanged redraws
     * the rows, which also recompute the mark from the same static values.
     */
    private class MusicPlayingBroadReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            id = intent.getStringExtra("now_playing_music_id");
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
}

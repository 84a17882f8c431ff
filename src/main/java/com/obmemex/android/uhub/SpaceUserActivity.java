/*
 * Shows one cloud folder, or a list of search results, and sends each tap, long press or
 * popup-menu pick to folder navigation, media playback, an info page, download, share or delete.
 * The base list activity loads the listing into resp using getRequestParms, binds rows through
 * bindListItemView and calls onDataLoadComplete. This class adds an "Up" header row and, when a
 * folder listing fails, falls back to the cloud root. Thumbnails load in the background: the
 * two-argument loadData and loadImage put bitmaps into the shared CacheManager map, keyed by
 * thumbnail url, and call notifyDataSetChanged so the next bind finds them. Playback and info
 * requests go through the three-argument loadData, which fetches a media list and matches the
 * tapped item by id; playItem, respT, selectedItem and selectedItemIndex are written by these
 * callbacks and read later. The folder shown in each tab is restored from shared preferences in
 * onCreate and saved in onDestroy.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.FileItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SpaceUserActivity extends BaseListActivity {
    /**
     * Built in onDataLoadComplete for search results only, holding the formatted "N results for
     * keyword" text shown in folderBar.
     */
    private StringBuffer result;
    /**
     * Set in onCreate when the search_keyword extra is non-blank; it switches the request
     * parameters, the title, the header text and how a tapped folder is opened.
     */
    private boolean isSearchResult;
    private String keyword;

    private static final String TAG = "SpaceUserActivity";
    private ProgressDialog progress;
    /**
     * Holds the most recent media list fetched by either loadData overload; each fetch replaces
     * it, and playMusic reads its size.
     */
    private ItemListResponse respT;
    /**
     * The entry from respT that the playback lookup reached; playVideo casts it to MovieItem and
     * playMusic reads its logicalpath.
     */
    private Item playItem;
    /**
     * Set on long press from the pressed item; deleteSpace deletes this path, so it must match
     * selectedItem when delete is confirmed.
     */
    private String logicalpath;
    /**
     * Target pixel size for video thumbnails in zoomImg (120 by 80); movieWidth is also converted
     * to a density size and sent as the video thumbnail request size.
     */
    private static final int movieWidth = 120;
    private static final int movieHeight = 80;
    private static final String PHOTO = "PHOTO";
    private static final String AUDIO = "AUDIO";
    private static final String FILE = "FILE";
    private static final String VIDEO = "VIDEO";
    private static final String FOLDER = "FOLDER";
    /**
     * Text of a row's percent view that performDownload takes to mean the file is already fully
     * downloaded.
     */
    private static final String CENTS = "100%";
    /**
     * Used both as the intent extra carrying the tab id and as the prefix of the preference key
     * for the tab's last folder, e.g. tab 2 gives "FILE_VIEW_SELECTION_SUBFOLDER2", and no tab
     * extra gives the suffix "-1".
     */
    public static final String FILE_VIEW_SELECTION_SUBFOLDER = "FILE_VIEW_SELECTION_SUBFOLDER";

    /**
     * Folder being listed, in "/SPACE/CLOUD..." form; folderBar shows it with that prefix replaced
     * by "/".
     */
    private String path;
    private SharedPreferences sp;
    /**
     * Defaults to "folder"; only that value enables restoring the saved folder in onCreate and
     * adding the Up header.
     */
    private String viewType;
    /**
     * Synchronized in onCreate because loadImage checks and adds ids on a background thread while
     * doSuccess removes them; an id present here makes a later loadImage for the same item skip
     * the download.
     */
    private List<String> fetchingList; // ids of items whose thumbnails are
                                       // being fetched

    /** image caching **/
    private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

    public Boolean isFinished = false;
    /**
     * True when the application's languageType is 0; picks the English placeholder thumbnails
     * instead of the _cn ones.
     */
    private boolean isEN = true;

    private Button button;

    private View headView = null; // "Up" header row

    /**
     * Stays -1 when no tab extra is given; passed on to child folders so they save and restore
     * under the same preference key.
     */
    int tabId = -1; // to record tab id

    /**
     * Density-scaled pixel sizes sent as the thumbnail request size: size120 for videos, size65
     * for everything else.
     */
    int size120, size65;

    /** highlights the info button while it is pressed **/
    private View.OnTouchListener detailed = new View.OnTouchListener() {
        // Swaps the info button background on press and release. A Button changes its own
        // background; any other view, such as an info area, changes the file_image_button found
        // inside it.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (view instanceof Button) {
                    view.setBackgroundResource(R.drawable.info_select);
                    break;
                }
                View btn = view.findViewById(R.id.file_image_button);
                if (btn != null)
                    btn.setBackgroundResource(R.drawable.info_select);
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (view instanceof Button) {
                    view.setBackgroundResource(R.drawable.info);
                    break;
                }
                View btn = view.findViewById(R.id.file_image_button);
                if (btn != null)
                    btn.setBackgroundResource(R.drawable.info);
                break;
            }
            default:
                break;
            }
            // Returning false leaves the touch unconsumed, so the `particular` click listener on
            // the same view still receives the click.
            return false;
        }
    };

    /** opens the info page of the item at the clicked position **/
    private View.OnClickListener particular = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position stored in bindListItemView, used directly as the
            // index into resp.items.
            selectedItemIndex = (Integer) v.getTag();
            Item item = resp.items.get(selectedItemIndex);
            selectedItem = item;
            openItemInfo(item);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Computed before super.onCreate so the sizes are ready for any thumbnail request made
        // while rows are bound.
        size120 = ConverterUtil.getDensitySize(this, movieWidth);
        size65 = ConverterUtil.getDensitySize(this, 65);
        // Clears a leftover TransparentActivity flag so this new screen's first onResume does not
        // refresh or redraw because of an earlier signal.
        if (CacheManager.getCacheMap().containsKey("TransparentActivity")) {
            CacheManager.getCacheMap().remove("TransparentActivity");
        }
        keyword = getIntent().getStringExtra("search_keyword");
        tabId = getIntent().getIntExtra(FILE_VIEW_SELECTION_SUBFOLDER, -1);

        if (StringUtils.isNotBlank(keyword))
            isSearchResult = true;
        path = getIntent().getStringExtra("path");

        // destPath is inherited; it falls back to the cloud root when no path extra was passed.
        destPath = (path == null ? "/SPACE/CLOUD" : path);

        sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);
        viewType = getIntent().getStringExtra("viewType");
        if (StringUtils.isBlank(viewType))
            viewType = "folder";

        // In folder view with no path extra, the last folder saved for this tab is restored, with
        // the cloud root as default.
        if ("folder".equals(viewType) && (StringUtils.isBlank(path) || path == null))
            path = FolderPreferencesUtil.get(sp, FILE_VIEW_SELECTION_SUBFOLDER + String.valueOf(tabId), "/SPACE/CLOUD");
       
        LogCat.d("PCCW_uHub", "SpaceUserActivity" + "oncrated tabid " + tabId + " " + path);
        // path, keyword and viewType are settled before super.onCreate so any override the base
        // class calls during creation, such as getRequestParms, already sees them; folderBar is
        // used only after it.
        super.onCreate(savedInstanceState);
        if (!isSearchResult) {
            folderBar.setVisibility(View.VISIBLE);
            // Example: "/SPACE/CLOUD/Docs" becomes "//Docs" and then "/Docs"; the root
            // "/SPACE/CLOUD" becomes "/".
            folderBar.setText(path.replace("/SPACE/CLOUD", "/").replace("//", "/"));
        } else {
            // Search results hide both upload controls; any exception from the lookup, such as a
            // missing view, is ignored.
            try {
                ((View) findViewById(R.id.upload)).setVisibility(View.GONE);
                ((View) findViewById(R.id.upload_ll)).setVisibility(View.GONE);
            } catch (Exception e) {
            }

        }
        // Read once here, so a language change takes effect only in newly created screens.
        isEN = ((SpaceApplication) getApplicationContext()).languageType == 0;
        // Created here, after super.onCreate, and used by loadImage when thumbnails load.
        fetchingList = Collections.synchronizedList(new ArrayList<String>());
    }

    /** check whether the file exists locally and show the download indicator **/
    private void foundExists(String type, final String path, final FileItemHolder holder) {
        // Checks in the background whether the file for path exists locally. If it does, a 16 by
        // 16 download indicator is shown to the right of the percent text; if not, the percent
        // text is hidden. The drawable is kept in imageCache through a soft reference keyed by
        // path.
        new AsyncServerTask(SpaceUserActivity.this) {
            @Override
            protected void doSuccess(Object result) {
                if ((Boolean) result) {
                    Drawable img = null;
                    // A SoftReference can be cleared by the garbage collector, so a present key
                    // with a null referent reloads the drawable and stores it again.
                    if (imageCache.containsKey(path)) {
                        if (imageCache.get(path).get() != null) {
                            img = (Drawable) imageCache.get(path).get();
                        } else {
                            img = getResources().getDrawable(R.drawable.download_indicator);
                            imageCache.put(path, new SoftReference<Drawable>(img));
                        }
                    } else {
                        img = getResources().getDrawable(R.drawable.download_indicator);
                        imageCache.put(path, new SoftReference<Drawable>(img));
                    }
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so they
                    // are set first.
                    img.setBounds(0, 0, 16, 16);
                    holder.percent_for_all_file.setVisibility(View.VISIBLE);
                    holder.percent_for_all_file.setCompoundDrawables(null, null, img, null);
                } else {
                    holder.percent_for_all_file.setVisibility(View.GONE);
                }
            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException {
                return DownloadUtils.isLocalFileExists(path);
            }
        }.execute();
    }

    /**
     * Uses the holder pattern: a new row inflates file_enter and stores a FileItemHolder in its
     * tag, while a recycled row reuses that holder and only swaps in the new item. A row shows a
     * cached thumbnail from CacheManager when its url is present; otherwise it shows a placeholder
     * and starts a fetch, which calls notifyDataSetChanged so the row is bound again with the
     * bitmap. Returns null when the adapter has no item at this position.
     */
    @Override
    protected View bindListItemView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Item item = (Item) listAdapter.getItem(position);
        if (item != null) {
            FileItemHolder holder;
            // Trimmed and upper-cased so, for example, " folder" matches "FOLDER".
            String structuraltype = item.structuraltype.trim().toUpperCase();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.file_enter, null);
                holder = new FileItemHolder();
                holder.folder_item = (LinearLayout) convertView.findViewById(R.id.folder);
                holder.folder_name = (TextView) convertView.findViewById(R.id.folder_name);
                holder.all_file_item = (LinearLayout) convertView.findViewById(R.id.all_file);
                holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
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
            // info_area, the info button and the share icon are looked up again on every bind
            // because a recycled row may last have shown the other kind of item; folders use
            // info_area2 and file_image_button2.
            if ("FOLDER".equalsIgnoreCase(structuraltype)) {
                holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area2);
                holder.info_area.setVisibility(View.VISIBLE);
                holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button2);
                holder.file_share_image = (ImageView) convertView.findViewById(R.id.folder_item_share_status_ico);
            } else {
                holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area);
                holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
                holder.file_share_image = (ImageView) convertView.findViewById(R.id.file_item_share_status_ico);
            }

            // Set visible on every bind because a recycled row's button may have been hidden.
            holder.file_image_button.setVisibility(View.VISIBLE);

            if (structuraltype.equals("FOLDER")) {// cloud folder
                holder.folder_item.setVisibility(View.VISIBLE);
                holder.all_file_item.setVisibility(View.GONE);
                holder.folder_name.setText(item.name);
            }
            if (structuraltype.equals("FILE")) {// cloud file

                holder.folder_item.setVisibility(View.GONE);
                holder.all_file_item.setVisibility(View.VISIBLE);
                holder.file_all_name.setText(item.name);
                holder.dimensional_size.setText(FileUtils.getInstance().showExactFileSize(item.filesize));
                // Trimmed and upper-cased to choose the icon: VIDEO, AUDIO and PHOTO get
                // thumbnails, and any other value gets the generic file icon.
                String mediatype = item.mediatype.trim().toUpperCase();

                if (mediatype.equals(VIDEO)) {// video

                    // The default movie icon is set before any lookup so a recycled row does not
                    // keep another item's thumbnail while this one loads.
                    holder.all_file_image.setBackgroundColor(0x0);
                    holder.all_file_image.setImageResource(R.drawable.icon_movie_thumbnail_default);
                    LogCat.d("PCCW_uHub", "SpaceUserActivity name=" + item.name + item.thumbnailencodedurl);

                    // A null url, or one containing "channel=web&id=", goes through
                    // loadData(VIDEO), which fetches the video list to get the real url and
                    // transcoding status; any other url is used directly from the cache or through
                    // loadImage.
                    if (item.thumbnailencodedurl == null || item.thumbnailencodedurl.contains("channel=web&id=")) {
                        loadData(item, VIDEO);
                    } else {

                        if (CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)) {
                            // Video thumbnails are drawn on an opaque black background, unlike the
                            // transparent one used for other types.
                            holder.all_file_image.setBackgroundColor(0xFF000000);
                            holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(item.thumbnailencodedurl));
                        } else {
                            loadImage(item);
                        }
                    }
                    
                } else if (mediatype.equals(AUDIO)) {// song
                    // This local path is the thumbnail url, not the folder path field. Audio rows
                    // use a cached bitmap, or call loadData(AUDIO), which resolves the url and
                    // then caches a bitmap.
                    String path = item.thumbnailencodedurl;
                    holder.all_file_image.setBackgroundColor(0x0);
                    holder.all_file_image.setImageResource(R.drawable.all_file_song);
                    if (CacheManager.getCacheMap().containsKey(path)) {

                        holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(path));

                    } else {// set specific image and get audio specific info

                        loadData(item, AUDIO);
                    }

                } else if (mediatype.equals(PHOTO)) {// image

                    // Photo thumbnails use the listing's url directly, with the picture icon shown
                    // until loadImage caches the bitmap.
                    holder.all_file_image.setBackgroundColor(0x0);
                    String path = item.thumbnailencodedurl;// image url
                    if (CacheManager.getCacheMap().containsKey(path)) {
                        holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(path));
                    } else {// set specific image and get transcode image
                        holder.all_file_image.setImageResource(R.drawable.all_file_picture);
                        loadImage(item);
                    }

                } else {// file

                    holder.all_file_image.setBackgroundColor(0x0);
                    holder.all_file_image.setImageResource(R.drawable.all_file_files);

                }

            }

            // The position tag and both listeners are attached again on every bind, so a recycled
            // row opens the info page for its current item.
            holder.file_image_button.setTag(position);
            holder.file_image_button.setOnTouchListener(detailed);
            holder.file_image_button.setOnClickListener(particular);
            if (holder.info_area != null) {
                holder.info_area.setTag(position);
                holder.info_area.setOnTouchListener(detailed);
                holder.info_area.setOnClickListener(particular);
            }

            // The share icon set here is whichever one matches this row's kind, folder or file.
            if (item.sharestate)
                holder.file_share_image.setVisibility(View.VISIBLE);
            else
                holder.file_share_image.setVisibility(View.GONE);

            view = convertView;
        }

        // Null when the adapter returned no item for this position.
        return view;
    }

    /**
     * In search mode, folderBar shows the result count and keyword. In folder mode, a listing that
     * succeeds gets the Up header before the base class completes the load.
     */
    @Override
    protected void onDataLoadComplete() {

        LogCat.d("PCCW_uHub", "SpaceUserActivity ActionResult.RESULT_CODE_SESSION_NOT_FOUND=" + resp.actionresult.resultcode);
        if (isSearchResult) {
            // resp.total is the count the server reports, which is used even if fewer items came
            // back.
            int i = resp.total;
            result = new StringBuffer();
            // The format string receives the count and then the keyword, e.g. 12 and "cat".
            result.append(String.format(getResources().getString(R.string.msg_search_result), i, keyword));
            folderBar.setVisibility(View.VISIBLE);
            folderBar.setText(result);
            
            Log.d("PCCW_uHub", "---------------------" + resp.items.toString());
        } else {
            // Below the root, result code 50201 or -1 is treated as "folder no longer exists". The view falls back
            // to the cloud root and reloads. The early return skips super.onDataLoadComplete for
            // the failed listing, so the base class only completes the reload. Because path is now
            // the root, onDestroy saves the root for this tab.
            if ((resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1) && !"/SPACE/CLOUD".equals(path)) {
                /** path not exists **/
                path = "/SPACE/CLOUD";
                folderBar.setText(path.replace("/SPACE/CLOUD", "/").replace("//", "/"));
                resetStatus();
                loadData();
                return;
            } else
                setListViewHeader();
        }
        // Runs after the header is added, so the base class completes the load with the header
        // already in place.
        super.onDataLoadComplete();
    }

    /***
     * handler path not exists or ERROR code
     */
    void resetStatus() {
        ((TextView) loadingDataView).setText(getResources().getString(R.string.txt_tap_retry));
        // Turns the loading row into a tap-to-retry control whose message includes the current
        // path. It also stops both animations, disables load-more, clears isLoading and removes
        // the Up header.
        String toast = getResources().getString(R.string.path_not_exit);
        toast = String.format(toast, path);
        loadMoreDataTextView.setText(toast);
        // The activity itself handles the retry tap, through the click handler it inherits.
        loadingDataView.setOnClickListener(this);
        isLoading = false;
        // The header is removed only when the list has one, so the root listing after the fallback
        // has no Up row.
        if (listView != null && (((ListView) listView).getHeaderViewsCount() > 0))
            ((ListView) listView).removeHeaderView(headView);
        loadMoreDataAnim.stop();
        if (statusBar != null)
            gridAnimation.stop();
        isLoadMoreEnable = false;
    }

    @Override
    protected int getMainLayoutID() {
        return R.layout.main_list;
    }

    @Override
    protected CharSequence getTitleButtonText() {
        return null;
    }

    /**
     * Search results and folder views get different title strings.
     */
    @Override
    protected CharSequence getTitleText() {
        return isSearchResult ? getResources().getText(R.string.searchpage_title) : getResources()
                .getText(R.string.all_files);
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
    }

    @Override
    protected void onTitleButtonClick() {
    }

    /*** on item click, startActivity or play video/music or open file ***/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The item is taken from the row holder's tag, so it does not depend on the index
        // adjustment below.
        Item item = ((FileItemHolder) view.getTag()).item;
        // index counts the "Up" header row; resp.items and the adapter do not, as in the long press.
        index = index - ((ListView) listView).getHeaderViewsCount();
        selectedItem = item;
        selectedItemIndex = index;
        // A folder opens a new SpaceUserActivity for its logicalpath, carrying the tab id so the
        // child saves and restores under the same preference key.
        if (item.structuraltype.equals("FOLDER")) {
            Intent inFolder = new Intent(this, SpaceUserActivity.class);
            inFolder.putExtra("path", item.logicalpath);
            Log.d("PCCW_uHub", "\ufffd\ufffd\ufffd\ufffd=======\ufffd\ufffd " + path + "/" + item.name);
            inFolder.putExtra("viewType", "folder");
            if (tabId != -1) {
                inFolder.putExtra(FILE_VIEW_SELECTION_SUBFOLDER, tabId);
            }
            // Search results start a separate activity, while folder views push the child into the
            // tab's SubActivityGroup so it stays inside the tab.
            if (isSearchResult) {
                startActivity(inFolder);
            } else {
                ((SubActivityGroup) activityGroup).addActivity(SpaceUserActivity.class, inFolder);
            }
        } else {

            // Anything that is not a folder is opened by media type.
            openItem(item, index);

        }
    }

    /**
     * Audio, video and photo go to loadData with an empty validation, which means play or view.
     * Any other media type, including FILE, goes to openFile. The comparison is exact, with no
     * trimming.
     */
    private void openItem(Item item, int index) {
        String filesName = item.mediatype;
        if (filesName.equals(AUDIO) || filesName.equals(VIDEO)) {
            loadData(item, filesName, "");
        } else if (PHOTO.equals(filesName)) {
            loadData(item, filesName, "");
        } else {
            openFile(item, index);
        }
    }

    /**
     * Plays the matched video. Status "F" returns with no message; status "Y" makes the local
     * check look for the theater copy instead of the plain file copy.
     */
    private void playVideo() {
        boolean whichway = false;
        MovieItem selectItem = (MovieItem) playItem;

        if (selectItem.status.equals("F")) {
            return;
        }
        if (selectItem.status.equals("Y")) {
            whichway = true;
        }

        boolean isEnableAvail = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE).getBoolean("Enable_Cellular_Data",
                Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
        // With cellular data disabled and no Wi-Fi, a video without a local copy shows a warning
        // instead of playing.
        if (!isEnableAvail) {
            boolean isWifiAvail = NetworkStatusHelper.getInstance().isWifiConnected(SpaceUserActivity.this);
            if (!isWifiAvail) {// 2G/3G Network
                boolean isLocalExists = whichway ? DownloadUtils.isLocalTheaterExists(selectItem.logicalpath)
                        : DownloadUtils.isLocalFileExists(selectItem.logicalpath);
                if (!isLocalExists) {
                    showCellularWarning();
                    return;
                }
            }
        }
        Log.d("PCCW_uHub", "==========SpaceUserActivity======PlayVideo");
        Intent intent = new Intent(SpaceUserActivity.this, VideoPlayerActivity.class);
        ArrayList<Item> playList = new ArrayList<Item>();
        playList.add(selectItem);
        // The player is set up through its static fields before startActivity, with a one-item
        // list, index 0 and start position 0.
        VideoPlayerActivity.itemList = playList;
        VideoPlayerActivity.index = 0;
        VideoPlayerActivity.lastPos = 0;
        startActivity(intent);

    }

    /**
     * The validation string selects the flow: "" means play or view, and mediaType plus item.id
     * means open the info page, e.g. PHOTO and id "42" give "PHOTO42". Photo viewing and FILE or
     * PHOTO info pages are handled locally; every other case fetches a media list and matches the
     * item by id.
     */
    private void loadData(final Item item, final String mediaType, final String validation) {
        // When this activity is nested two levels deep in parent activities, the progress dialog
        // belongs to the outermost one; otherwise it belongs to this activity.
        progress = ProgressDialog.show(getParent() != null && getParent().getParent() != null ? getParent().getParent() : this, "",
                getResources().getText(R.string.processing), false);

        // load all photos
        if (mediaType.equals(PHOTO) && validation.equals("")) {
            // The viewer gets every PHOTO item in the current listing, matched case-insensitively,
            // and starts at the tapped item's index in that list.
            ArrayList<Item> itemList = new ArrayList<Item>();
            for (Item tempItem : resp.items) {
                if (PHOTO.equalsIgnoreCase(tempItem.mediatype)) {
                    itemList.add(tempItem);
                }
            }

            Log.d("PCCW_uHub", "----- count=" + itemList.size() + "/ itemList.indexOf(item)=" + itemList.indexOf(item));
            // These static fields are set before startActivity so the viewer reads them when it
            // starts.
            ImageViewerActivity.index = itemList.indexOf(item);
            ImageViewerActivity.itemList = itemList;
            XImageView.isAllLoaded = true;
            progress.dismiss();
            startActivity(new Intent(this, ImageViewerActivity.class));
            return;
        }

        // FILE and PHOTO info pages need no server fetch; the item is passed as the "data" extra.
        if ((mediaType.equals(FILE) || mediaType.equals(PHOTO)) && validation.equals(mediaType + item.id)) {
            progress.dismiss();
            Intent intent = new Intent(this, FileInfoActivity.class);
            intent.putExtra("data", item);
            (getParent() != null && getParent().getParent() != null ? getParent().getParent() : this)
                    .startActivityForResult(intent, 0);
        } else {

            // obtain play list
            ArrayList<Object> params = new ArrayList<Object>(20);
            // getParms returns key/value pairs, e.g. VIDEO gives "act","videolist"; start and
            // count are both appended as 0.
            params.addAll(Arrays.asList(getParms(mediaType)));
            params.add("start");
            params.add(0);
            params.add("count");
            params.add(0);

            new AsyncServerTask(SpaceUserActivity.this) {

                @Override
                protected Object doSeverRequest(Object... params) throws BusinessException {
                    // execute was given the whole ArrayList as one argument, so it arrives as
                    // params[0].
                    return SpaceService.getInstance().fetchList((ArrayList) params[0]);
                }

                @Override
                protected void doSuccess(Object result) {
                    // Replaces any list an earlier fetch left here, including one from the
                    // two-argument loadData.
                    respT = (ItemListResponse) result;

                    String itemId = item.id;
                    progress.dismiss();
                    // Remains false when respT is null or no id matches; for VIDEO that leads to
                    // the error dialog below, while for AUDIO nothing is shown.
                    boolean handlable = false;
                    if (respT != null) {
                        if (mediaType.equals(AUDIO) && validation.equals("")) {
                            // Each entry is assigned to playItem before it is compared, so when no
                            // id matches, playItem holds the last entry. selectedItemIndex becomes
                            // the index in the fetched list, not in resp.items.
                            for (int i = 0; i < respT.items.size(); i++) {
                                playItem = (JukeboxItem) respT.items.get(i);
                                if (itemId.equals(playItem.id)) {
                                    selectedItemIndex = i;
                                    handlable = true;
                                    playMusic(false);
                                    break;
                                }

                            }

                        } else if (mediaType.equals(VIDEO) && validation.equals("")) {

                            // Same lookup as for audio, but each entry is cast to MovieItem and a
                            // match calls playVideo.
                            for (int i = 0; i < respT.items.size(); i++) {
                                playItem = (MovieItem) respT.items.get(i);
                                if (itemId.equals(playItem.id)) {
                                    selectedItemIndex = i;
                                    handlable = true;
                                    playVideo();
                                    break;
                                }

                            }

                        } else if (mediaType.equals(AUDIO) && validation.equals(mediaType + item.id)) {
                            // Audio info is opened with the matching entry from the fetched list,
                            // which is a JukeboxItem, with selection_type "jukebox".
                            for (int i = 0; i < respT.items.size(); i++) {
                                JukeboxItem jItem = (JukeboxItem) respT.items.get(i);
                                if (itemId.equals(jItem.id)) {
                                    handlable = true;
                                    Intent intent = new Intent(SpaceUserActivity.this, MusicInfoActivity.class);
                                    intent.putExtra("selection_type", "jukebox");
                                    intent.putExtra("data", jItem);
                                    (getParent() != null && getParent().getParent() != null ? getParent().getParent() : SpaceUserActivity.this)
                                            .startActivityForResult(intent, 0);
                                    break;
                                }

                            }

                        } else if (mediaType.equals(VIDEO) && validation.equals(mediaType + item.id)) {
                            for (int i = 0; i < respT.items.size(); i++) {
                                MovieItem jItem = (MovieItem) respT.items.get(i);
                                if (itemId.equals(jItem.id)) {
                                    handlable = true;
                                    Intent intent = new Intent(SpaceUserActivity.this, VideoInfoActivity.class);
                                    intent.putExtra("data", jItem);
                                    (getParent() != null && getParent().getParent() != null ? getParent().getParent() : SpaceUserActivity.this)
                                            .startActivityForResult(intent, 0);
                                    break;
                                }

                            }

                        }
                    }
                    // Any exception while building or showing the dialog is ignored.
                    if (!handlable && mediaType.equals(VIDEO)) {
                        try {
                            AlertDialog alertDialog = new AlertDialog.Builder(SpaceUserActivity.this).setCancelable(false)
                                    .setPositiveButton(R.string.theater_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refreshing also sets isRefreshed, so the reload does
                                            // not add the Up header again.
                                            handleMenuRefresh();
                                        }
                                    }).create();
                            alertDialog.setTitle(R.string.video_error_title);
                            alertDialog.setMessage(getResources().getText(R.string.video_error_content));
                            alertDialog.show();
                        } catch (Exception e) {
                        }
                    }
                }
            }.execute(params);

        }

    }

    /**
     * Fetches the media list to resolve the item's thumbnail url (and, for
     * videos, the transcoding status), then loads or caches its thumbnail.
     **/
    private void loadData(final Item item, final String mediaType) {
        // Runs from bindListItemView with no progress dialog and no start or count pairs. It
        // writes the resolved url, and for videos the status, into the item itself, so later binds
        // take the direct cache or loadImage branch.
        LogCat.d("PCCW_uHub", "SpaceUserActivity loadData,mediaType=" + mediaType);
        ArrayList<Object> params = new ArrayList<Object>(20);
        params.addAll(Arrays.asList(getParms(mediaType)));
        new AsyncServerTask(SpaceUserActivity.this) {

            @Override
            protected void doSuccess(Object result) {
                // A null result, such as a failed fetch, leaves the row with its placeholder.
                if (result != null) {
                    respT = (ItemListResponse) result;
                    LogCat.d("PCCW_uHub", "SpaceUserActivity doSuccess");
                    String itemId = item.id;
                    if (respT != null) {

                        // Video status decides the thumbnail: a null url stops; a cached url only
                        // redraws; a null status or "F" caches the error image; "T" or "N" caches
                        // the transcoding image; "Y" fetches the real thumbnail; any other status
                        // does nothing.
                        if (mediaType.equals(VIDEO)) {
                            for (int i = 0; i < respT.items.size(); i++) {
                                MovieItem jItem = (MovieItem) respT.items.get(i);
                                if (itemId.equals(jItem.id)) {
                                    ((Item) item).thumbnailencodedurl = jItem.thumbnailencodedurl;

                                    ((Item) item).status = jItem.status;
                                    LogCat.d("PCCW_uHub", "SpaceUserActivity status=" + ((Item) item).status + " name=" + jItem.name);
                                    LogCat.d("PCCW_uHub", "SpaceUserActivity status thumbnailencodedurl=" + ((Item) item).thumbnailencodedurl);
                                    if (((Item) item).thumbnailencodedurl == null) {
                                        break;
                                    }
                                    if (CacheManager.getCacheMap().containsKey(((Item) item).thumbnailencodedurl)) {
                                        listAdapter.notifyDataSetChanged();
                                        break;
                                    }

                                    // The placeholder is cached under the real url, so later binds
                                    // take the cache branch and do not fetch again.
                                    if (((Item) item).status == null || ((Item) item).status.equals("F")) {
                                        CacheManager.getCacheMap().put(((Item) item).thumbnailencodedurl,
                                                BitmapFactory.decodeResource(getResources(),
                                                        isEN ? R.drawable.movie_thumbnail_error : R.drawable.movie_thumbnail_error_cn));// default
                                        // image
                                        listAdapter.notifyDataSetChanged();
                                        break;
                                    } else if (((Item) item).status.equals("T") || ((Item) item).status.equals("N")) {

                                        CacheManager.getCacheMap().put(((Item) item).thumbnailencodedurl,
                                                BitmapFactory.decodeResource(getResources(),
                                                        isEN ? R.drawable.movie_thumbnail_transcoding : R.drawable.movie_thumbnail_transcoding_cn));

                                        listAdapter.notifyDataSetChanged();

                                        break;

                                    } else {
                                        // Only status "Y" downloads an actual thumbnail.
                                        if (((Item) item).status.equals("Y")) {
                                            loadImage(item);
                                        }
                                        break;
                                    }

                                }
                            }

                        }
                        // Audio lookup: copies the url from the matching JukeboxItem, redraws if
                        // it is cached, caches the default song icon if the url is null, and
                        // otherwise fetches the image.
                        if (mediaType.equals(AUDIO)) {

                            for (int i = 0; i < respT.items.size(); i++) {
                                JukeboxItem jItem = (JukeboxItem) respT.items.get(i);
                                if (itemId.equals(jItem.id)) {
                                    ((Item) item).thumbnailencodedurl = jItem.thumbnailencodedurl;

                                    String path = ((Item) item).thumbnailencodedurl;

                                    if (CacheManager.getCacheMap().containsKey(path)) {

                                        listAdapter.notifyDataSetChanged();

                                    } else {

                                        // This check happens only after the cache lookup above,
                                        // which also uses the url as its key.
                                        if (((Item) item).thumbnailencodedurl == null) {

                                            CacheManager.getCacheMap().put(
                                                    path,
                                                    BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                                            R.drawable.all_file_song));
                                        } else {
                                            loadImage(item);
                                        }
                                    }
                                    break;

                                }

                            }

                        }
                    }

                }

            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                // The request list was given to execute as one argument, so it is params[0].
                return SpaceService.getInstance().fetchList((ArrayList) params[0]);
            }
        }.execute(params);

    }

    /**
     * fetch image data in background
     */
    private void loadImage(final Item item) {

        // The task is given the application context, not the activity. The thumbnail url is passed
        // as the single execute argument.
        new AsyncServerTask(getApplicationContext()) {

            // Filled from params[0] in the background step.
            String thumbnailencodedurl;
            int position;

            @Override
            protected void doSuccess(Object result) {
                if (result != null) {
                    // The id is removed only for a non-null bitmap. When the background step skips
                    // because the id is already listed, the result is null and the id stays for
                    // the fetch already in progress; a decode that yields null also leaves it
                    // listed, so later calls for that item skip.
                    fetchingList.remove(item.id);
                    Bitmap bitMap = (Bitmap) result;

                    // Keyed by the item's current url, the same key bindListItemView and loadData
                    // look up.
                    CacheManager.getCacheMap().put(((Item) item).thumbnailencodedurl, bitMap);

                    listAdapter.notifyDataSetChanged();

                }

            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException {
                thumbnailencodedurl = (String) params[0];

                Bitmap bitMap = null;

                // An id already in fetchingList means another fetch for this item is in progress,
                // so null is returned and nothing is cached.
                if (fetchingList.contains(item.id)) {
                    // already fetching, to skip!
                } else {
                    fetchingList.add(item.id);
                    byte[] data = getImageData(thumbnailencodedurl, item.id, item.mediatype);
                    bitMap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    // Only videos are scaled to movieWidth by movieHeight; other thumbnails keep
                    // the size the server sent.
                    if (item.mediatype.equals("VIDEO"))
                        bitMap = zoomImg(bitMap);
                }

                return bitMap;
            }
        }.execute(item.thumbnailencodedurl);

    }

    /** scale image to the movie thumbnail size **/
    public static Bitmap zoomImg(Bitmap bm) {
        // get the width and height of cache picture
        int width = bm.getWidth();
        // Scales the bitmap to exactly movieWidth by movieHeight pixels, with separate factors for
        // each axis, so the aspect ratio is not kept.
        int height = bm.getHeight();
        // new width and height
        float scaleWidth = (float) movieWidth / width;
        // Example: a 240x160 source gives factors 0.5 and 0.5; a 320x180 source gives 0.375 and
        // about 0.444; both end up 120x80.
        float scaleHeight = (float) movieHeight / height;
        // get matrix
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // get new bitmap
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }

    /**
     * Returns the key/value request pairs for a media type, or null for any other type.
     */
    private Object[] getParms(String mediaType) {
        Object[] objects = null;
        if (mediaType.equals(AUDIO)) {
            objects = new Object[] { "act", "audiolist2", "groupby", "alltracks" };
        } else if (mediaType.equals(VIDEO)) {
            objects = new Object[] { "act", "videolist" };
        } else if (mediaType.equals(PHOTO)) {
            objects = new Object[] { "act", "imageiteminfo" };
        } else if (mediaType.equals(FILE)) {
            objects = new Object[] { "act", "iteminfo" };
        }
        return objects;
    }

    /**
     * Plays the matched track with the same cellular check as playVideo: no Wi-Fi and no local
     * copy shows the warning.
     */
    private void playMusic(boolean isShuffle) {
        boolean isEnableAvail = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE).getBoolean("Enable_Cellular_Data",
                Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
        if (!isEnableAvail) {
            boolean isWifiAvail = NetworkStatusHelper.getInstance().isWifiConnected(SpaceUserActivity.this);
            if (!isWifiAvail) {// 2G/3G Network
                boolean isLocalExists = DownloadUtils.isLocalFileExists(playItem.logicalpath);
                if (!isLocalExists) {
                    showCellularWarning();
                    return;
                }
            }
        }

        Intent i = new Intent(this, MusicPlayerActivity.class);
        i.putExtra("shuffle_music_player", isShuffle);
        if (isShuffle) {
            // For a list of n items, floor(n * random) falls between 0 and n-1; this class calls
            // playMusic only with false, so the index is set to 0.
            MusicPlayerActivity.index = (int) Math.floor(respT.items.size() * Math.random());
        } else {
            MusicPlayerActivity.index = 0;
        }
        ArrayList<Item> playList = new ArrayList<Item>();
        playList.add((Item) playItem);
        MusicPlayerActivity.itemList = playList;
        startActivity(i);
    }

    /**
     * Long press on an item: remember the selection and show the popup menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // Handles a long press by storing the pressed item and showing the custom popup from
        // alertContextMenu instead of filling the ContextMenu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // info.position counts the Up header; with the header present, row 3 becomes resp.items
        // index 2.
        position = position - ((ListView) listView).getHeaderViewsCount();
        selectedItemIndex = position;
        LogCat.d("PCCW_uHub", "SpaceUserActivity position=" + position);
        // A negative index means the header itself was long-pressed; selectedItemIndex is still
        // set to that negative value before returning.
        if (position < 0) {
            return;
        }
        Item miItem = (Item) resp.items.get(position);
        selectedItem = miItem;
        // logicalpath and fileName are set together with selectedItem because delete reads all
        // three.
        logicalpath = miItem.logicalpath;
        fileName = miItem.name;
        alertContextMenu();
    }

    /**
     * The menu item ids are 0 open, 1 info, 2 delete, 3 download and 4 share; the position is
     * adjusted for the header in the same way as on long press.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        position = position - ((ListView) listView).getHeaderViewsCount();
        selectedItemIndex = position;

        switch (item.getItemId()) {
        case 2: {
            // The confirmation uses the parent activity as context and shows the fileName stored
            // on long press; yes runs deleteSpace.
            Dialog dialog = new AlertDialog.Builder(getParent())
                    .setTitle(R.string.spacefiles_delete)
                    .setMessage(
                            FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName, this))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteSpace();
                        }
                    }).setNegativeButton(android.R.string.no, null).create();
            dialog.show();

            // Delete returns directly; the other ids fall through to the base handler.
            return true;
        }
        case 0: {
            openItem(selectedItem, position);
            break;
        }
        case 3: {
            performDownload(position, false);
            break;
        }
        case 1: {
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;
            openItemInfo(file_item);
            break;
        }
        case 4: {
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;

            // Folders open FolderShareManageActivity with the item under the "foderitem" key;
            // files open ShareActivity for result 11001 through the outermost parent activity.
            if (selectedItem.structuraltype.equals(FOLDER)) {
                Intent tempIntent = new Intent(this, FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", file_item);
                tempIntent.putExtras(bundle);
                startActivity(tempIntent);
            } else {
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                (getParent() != null && getParent().getParent() != null ? getParent().getParent() : this)
                        .startActivityForResult(tempIntent, 11001);
            }

            break;
        }
        }
        return super.onContextItemSelected(item);

    }

    /**
     * Opens the info page for an item. For the four media types, loadData is called with
     * validation type plus id, e.g. "VIDEO7".
     */
    private void openItemInfo(Item item) {
        String filesName = item.mediatype.trim().toUpperCase();
        if (filesName.equals(VIDEO) || filesName.equals(AUDIO) || filesName.equals(PHOTO) || filesName.equals(FILE)) {
            loadData(item, filesName, filesName + item.id);
        } else if ("FOLDER".equalsIgnoreCase(filesName)) {
            Intent intent = new Intent(this, FolderInfoActivity.class);
            intent.putExtra("data", item);
            (getParent() != null && getParent().getParent() != null ? getParent().getParent() : this)
                    .startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(this, FileInfoActivity.class);
            intent.putExtra("data", item);
            (getParent() != null && getParent().getParent() != null ? getParent().getParent() : this)
                    .startActivityForResult(intent, 0);
        }
    }

    /**
     * Runs as a BlockingServerTask on the parent activity. On success the item is removed from
     * resp.items by equality with selectedItem and the list is redrawn.
     */
    private void deleteSpace() {

        new BlockingServerTask(getParent()) {

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException {
                SpaceService.getInstance().deleteFile(logicalpath);
                return null;
            }

            @Override
            protected void doSuccess(Object result) {
                // The listing is updated locally instead of being reloaded from the server.
                resp.items.remove(selectedItem);
                listAdapter.notifyDataSetChanged();
            }
        }.execute();

    }

    /**
     * Search asks for searchitem with the keyword; folder view asks for shareitemlist under path;
     * both are sorted by name.
     */
    @Override
    protected Object[] getRequestParms() {
        if (isSearchResult) {
            return new Object[] { "act", "searchitem", "keyword", keyword, "orderby", "name" };
        }
        return new Object[] { "act", "shareitemlist", "parentpath", path, "orderby", "name" };

    }

    /** refresh or redraw the list when coming back from the transparent activity **/
    @Override
    protected void onResume() {
        // super.onResume runs first; after that, a stored TransparentActivity flag is acted on
        // once.
        super.onResume();
        boolean flag = CacheManager.getCacheMap().containsKey("TransparentActivity");
        if (flag) {
            // The flag holds an Integer: 0 reloads the whole listing, and any other value only
            // redraws the rows.
            if ((Integer) CacheManager.getCacheMap().get("TransparentActivity") == 0) {
                handleMenuRefresh();
            } else {
                listAdapter.notifyDataSetChanged();
            }
            // Removed so that later resumes do not act on the same signal again.
            CacheManager.getCacheMap().remove("TransparentActivity");
        }

    }

    @Override
    protected void hiddenMenuView(Menu menu) {
        // Hides the first options-menu item on this screen.
        menu.getItem(0).setVisible(false);
    }

    @Override
    protected void handleMenuView() {
    }

    /**
     * Opens a file that is already downloaded with an external viewer. Otherwise it starts a
     * download when the extension maps to a MIME type, and otherwise it shows "unknown file type".
     */
    private void openFile(Item item, int index) {
        boolean isFileExist = DownloadUtils.isLocalFileExists(item.logicalpath);
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        
        // The extension is the text after the last "."; "docs/Report.PDF" gives "pdf". With no
        // dot, lastIndexOf gives -1 and the whole lower-cased path is used.
        String extension = item.logicalpath.substring(item.logicalpath.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        
        // Null when the extension has no known MIME type, which also makes hasMimeType below
        // false.
        String mimeType = mtm.getMimeTypeFromExtension(extension);

        // The local copy is found under the download directory at the save path derived from the
        // item's logical path.
        if (isFileExist) {
            File file = new File(FileUtils.getInstance().getDownloadDir(), DownloadUtils.getSavePathViaLogicPath(item.logicalpath));
            Uri uriPath = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriPath, mimeType);
            // CLEAR_TOP is set on the viewer intent; if no app handles the type,
            // ActivityNotFoundException is caught and a toast is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(SpaceUserActivity.this, getString(R.string.unknown_file_type), Toast.LENGTH_LONG).show();
            }
        } else if (mtm.hasMimeType(mimeType)) {
            // Files that are not yet downloaded but have a known type go through the normal
            // download flow.
            performDownload(index, true);
        } else {
            Toast.makeText(SpaceUserActivity.this, getString(R.string.unknown_file_type), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Before downloading, checks that the SD card exists, that the row does not already show
     * "100%", that there is enough free space, and that the progress slot is free; each failed
     * check shows a toast instead.
     */
    private void performDownload(int position, boolean isView) {
        if (FileUtils.getInstance().checkSDCardExist()) {
            // The adapter position is turned into a child index of the visible rows: position 5
            // with one header and first visible position 2 gives child 4. A row that is off screen
            // gives null and an empty status.
            View view = listView.getChildAt(position + ((ListView) listView).getHeaderViewsCount()
                    - ((ListView) listView).getFirstVisiblePosition());
            String status = view == null ? "" : String.valueOf(((TextView) view.findViewById(R.id.percent_for_all_file)).getText());
            // A visible row showing "100%" means the file is already downloaded.
            if (status.equals(CENTS)) {
                Toast.makeText(this, R.string.spacefiles_file_is_down, Toast.LENGTH_LONG).show();
                return;
            }

            Item fileItem = (Item) listAdapter.getItem(position);
            // Free space must be strictly greater than the file size; equal size counts as not
            // enough.
            if (((FileUtils.getInstance().sdcardAvail() - fileItem.filesize) > 0)) {
                // A state of 0 from startProgress lets the destination picker open; any other
                // value shows the "not yet complete" toast.
                int state = ProgressUtils.getInstance().startProgress(this, 2);
                LogCat.d("performDownload State=" + state);
                if (state == 0) {
                    LogCat.d("Start State=" + ProgressUtils.getInstance().getProgressState());
                    Intent intent = new Intent(this, SelectDowloadDestinationActivity.class);
                    intent.putExtra("data", fileItem);
                    startActivity(intent);
                } else {
                    ToastUtil.textToastShowLong(this, R.string.txt_download_not_yet_complete);
                }
            } else {
                Toast.makeText(this, R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.sdcard_exist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns thumbnail bytes. The cache is checked by url, but the bytes are saved and read by
     * the item id passed as fileName. Videos request size120 and other types size65.
     */
    public byte[] getImageData(final String filePath, final String fileName, final String mediatype) {
        byte[] imageData = null;
        // On a cache miss the bytes are downloaded and then saved under the item id for the next
        // call.
        if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
            if (mediatype.equals("VIDEO"))
                imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(size120));
            else
                imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(size65));
            // Saved before returning, so the next call can read the file and avoid the download.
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
            // A missing file or a failed read leaves imageData null, and the bytes are downloaded
            // again with the same size rule.
            if (imageData == null) {
                imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(mediatype.equals("VIDEO") ? size120 : size65));
            }
        }
        return imageData;
    }

    /**
     * Adds the "Up" header row that opens the parent folder.
     */
    private void setListViewHeader() {

        // Only folder view builds the header. It is inflated again on each call, but added only
        // when the list has no header, the folder is below the root and no refresh has happened.
        if ("folder".equals(viewType)) {
            headView = LayoutInflater.from(this).inflate(R.layout.folder_item, null);
            headView.setBackgroundResource(R.drawable.item_backgound);

            ((ImageView) headView.findViewById(R.id.image_folder)).setImageResource(R.drawable.file_icon_up);
            ((TextView) headView.findViewById(R.id.folder_name)).setText(R.string.txt_Up);
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parent path is the text before the last "/": "/SPACE/CLOUD/A/B" becomes
                    // "/SPACE/CLOUD/A", and "/SPACE/CLOUD/A" becomes "/SPACE/CLOUD".
                    String tempPath = path;
                    // At the root, removing the prefix leaves "", so the path stays at the root.
                    if (tempPath.contains("/SPACE/CLOUD") && tempPath.replace("/SPACE/CLOUD", "").length() > 0)
                        tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
                    Intent intent = new Intent(SpaceUserActivity.this, SpaceUserActivity.class);
                    intent.putExtra("path", tempPath);
                    intent.putExtra("viewType", "folder");
                    // The parent folder opens only inside a tab group; with no activityGroup the
                    // tap does nothing.
                    if (activityGroup != null) {
                        if (tabId != -1) {
                            intent.putExtra(FILE_VIEW_SELECTION_SUBFOLDER, tabId);
                        }
                        ((SubActivityGroup) activityGroup).addActivity(SpaceUserActivity.class, intent);
                    }
                }
            });
            // Once isRefreshed is set, the header is not added by later loads.
            if (!path.equals("/SPACE/CLOUD") && !isRefreshed) {
                if (((ListView) listView).getHeaderViewsCount() == 0)
                    ((ListView) listView).addHeaderView(headView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogCat.d("PCCW_uHub", "SpaceUserActivity onDestroy path=" + path + " tabd=" + tabId);
        LogCat.d("PCCW_uHub", "SpaceUserActivity" + "onDestroy tabid " + tabId + " " + path);
        // The current path, which is the root after a failed-listing fallback, is saved under this
        // tab's key; with no tab, the key ends in "-1".
        FolderPreferencesUtil.save(sp, FILE_VIEW_SELECTION_SUBFOLDER + String.valueOf(tabId), path);
        super.onDestroy();
    }

    /** once refreshed, the "Up" header is not added again **/
    boolean isRefreshed = false;

    @Override
    protected void handleMenuRefresh() {
        // Set before super so that the reload's onDataLoadComplete does not add the Up header
        // again.
        isRefreshed = true;
        super.handleMenuRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String newPath, oldPath;
        // Request 23004 returns the old path in "oldPath" and the updated item in "data"; super
        // runs for every request code.
        switch (requestCode) {
        case 23004:

            oldPath = data.getStringExtra("oldPath");
            Item item = (Item) data.getSerializableExtra("data");
            newPath = item.logicalpath;
            // When the current folder lies under the renamed one, the path, the folder bar and
            // each item's logicalpath are rewritten by substring replace: "/SPACE/CLOUD/A/C" with
            // "A" renamed to "B" becomes "/SPACE/CLOUD/B/C".
            if (path.contains(oldPath)) {
                path = path.replace(oldPath, newPath);
                folderBar.setText(path.replace("/SPACE/CLOUD", "/").replace("//", "/"));
                for (Item temp : resp.items) {
                    temp.logicalpath = temp.logicalpath.replace(oldPath, newPath);
                }
            } else if (oldPath.contains(path)) {
                // When the renamed item lies inside this folder, only the entry whose path equals
                // oldPath takes the new path and name, and the rows are redrawn.
                for (Item temp : resp.items) {
                    if (temp.logicalpath.equals(oldPath)) {
                        temp.logicalpath = newPath;
                        temp.name = item.name;
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*** handles a selection from the popup menu ***/
    @Override
    protected void clickContextMenuItem(View view, String fName) {
        // Handles a pick from the custom popup, using the same ids as onContextItemSelected but
        // relying on selectedItem and selectedItemIndex stored on long press.
        int viewIndex = getMenuCaseIndex(view);

        switch (viewIndex) {
        case 2: {
            Dialog dialog = new AlertDialog.Builder(getParent())
                    .setTitle(R.string.spacefiles_delete)
                    .setMessage(
                            FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fName, this))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteSpace();
                        }
                    }).setNegativeButton(android.R.string.no, null).create();
            dialog.show();

            // Unlike onContextItemSelected, no case here calls a base handler.
            break;
        }
        case 0: {
            openItem(selectedItem, selectedItemIndex);

            break;

        }
        case 3: {
            performDownload(selectedItemIndex, false);

            break;
        }
        case 1: {
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;
            openItemInfo(file_item);
            break;
        }
        case 4: {
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;

            if (selectedItem.structuraltype.equals(FOLDER)) {
                Intent tempIntent = new Intent(this, FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", file_item);
                tempIntent.putExtras(bundle);
                startActivity(tempIntent);
            } else {
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                (getParent() != null && getParent().getParent() != null ? getParent().getParent() : this)
                        .startActivityForResult(tempIntent, 11001);
            }
            break;
        }
        }

    }

    /**
     * The popup menu is built with this activity as its context.
     */
    @Override
    protected Context getCurrentListContext() {
        return this;
    }

    @Override
    protected List<Map<String, Object>> initAdapterListValue(List<String> titleArray, List<Integer> iconArray) {

        // Builds the popup from selectedItem, which must be set before alertContextMenu runs:
        // folders get share and delete; other items get play, delete, download, info and share,
        // added in that order.
        if (selectedItem.structuraltype.equals(FOLDER)) {
            addShareMenu();
            addDeleteMenu();
        } else {
            addPlayMenu();
            addDeleteMenu();
            addDownloadMenu();
            addInfoMenu();
            addShareMenu();
        }
        // The base class builds the list values after the menu entries are added.
        return super.initAdapterListValue(titleArray, iconArray);
    }
}

/*
 * Shows the user's videos fetched from the server, either as a flat list sorted by date or name or
 * as a folder tree to browse, with a special mode for the share root where each row is a person
 * who shared content. onCreate reads the intent and the per-tab preferences before the base class
 * starts. getRequestParms picks the server query, and bindListItemView draws each row, fetching
 * missing thumbnails in the background into CacheManager's map. Moving into or up a folder pushes
 * a new TheaterActivity onto the SubActivityGroup. The row menu is built in initAdapterListValue,
 * and its actions run through clickContextMenuItem or onContextItemSelected using selectedItem and
 * selectedItemIndex.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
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
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.MoveItemHolder;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.model.Response;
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

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TheaterActivity extends BaseListActivity {

    /**
     * Intent extra key for the tab position; the position read from it is appended to each
     * preference key below, so every tab keeps its own view type and subfolder.
     */
    public static final String CURRENT_PAGE = "_VIEW_LOCATION";
    /**
     * Copied from selectedItem each time the row menu is built and read later by deleteTheater, so
     * the path deleted is the one the menu was opened for.
     */
    private String logicalpath;
    /**
     * The "up" row header, built by setHeaderView and removed by handleMenuRefresh and
     * resetStatus.
     */
    private View upView;
    private int mPositon;
    /**
     * Set in onCreate and cleared by addHeaderView, so the sharer header is inflated at most once
     * per instance.
     */
    private boolean firstLoad;
    /**
     * Thumbnail URLs whose download is in progress. It is added to in the task's request step and
     * removed in its success step, which is why onCreate wraps it as a synchronized list.
     */
    private List<String> fetchingList;
    private SharedPreferences sp;
    private Button button;
    /**
     * Chooses between the English placeholder images and the localized ones for the error and
     * transcoding thumbnails.
     */
    private boolean isEN = true;
    BitmapManager imageManager;
    Bitmap defaultImage;
    /**
     * True only when the path is exactly the share root: rows then show avatars and emails, the
     * info area is hidden and onCreateContextMenu offers no menu.
     */
    boolean isFriendList;
    /**
     * 65 scaled by ConverterUtil.getDensitySize, used as both width and height when avatars are
     * loaded. It is assigned only in friend-list mode.
     */
    int size65;
    /**
     * Sharer header row inflated by addHeaderView, whose name, email and avatar initHeadView fills
     * once the sharer is known.
     */
    private View header;

    // Highlights the info button while it is pressed
    private View.OnTouchListener detailed = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch on the Button itself swaps its own background, and a touch on any other view
            // swaps the background of its image_button child if it has one. ACTION_DOWN shows the
            // selector and ACTION_UP restores the plain info image.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (v instanceof Button) {
                    v.setBackgroundResource(R.drawable.btn_info_selector);
                    break;
                }
                View infoButton = v.findViewById(R.id.image_button);
                if (infoButton != null) {
                    infoButton.setBackgroundResource(R.drawable.btn_info_selector);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (v instanceof Button) {
                    v.setBackgroundResource(R.drawable.info);
                    break;
                }
                View infoButton = v.findViewById(R.id.image_button);
                if (infoButton != null) {
                    infoButton.setBackgroundResource(R.drawable.info);
                }
                break;
            }
            default:
                break;
            }
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs after the background swap.
            return false;
        }
    };

    // Opens the context menu for the clicked row
    private View.OnClickListener particular = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.performLongClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be true before the first load so addHeaderView can add the sharer header once.
        firstLoad = true;
        path = getIntent().getStringExtra("path");
        mPositon = getIntent().getIntExtra(CURRENT_PAGE, 0);
        fetchingList = Collections.synchronizedList(new ArrayList<String>());
        viewType = getIntent().getStringExtra("viewType");
        sp = getSharedPreferences("com.obmemex.android.uhub", 0);
        sharerItem = (Item) getIntent().getSerializableExtra("sharer_item");
        // With no view type in the intent, the last selection saved for this tab is used, and
        // "date" if none was saved.
        if (StringUtils.isBlank(viewType)) {
            viewType = sp.getString("com.obmemex.android.videolist.selection"
                    + mPositon, "date");
        }

        // A folder view opened without a path resumes the subfolder saved for this tab, and falls
        // back to the root "/SPACE/CLOUD".
        if ("folder".equals(viewType)) {
            if (StringUtils.isBlank(path) || path == null) {
                path = sp.getString(
                        "com.obmemex.android.videolist.selection.subfolder"
                        + mPositon, "/SPACE/CLOUD");
            }
        }
        // Saves the current path at once so this tab reopens here; onDestroy saves it again in
        // folder mode.
        sp.edit().putString("com.obmemex.android.videolist.selection.subfolder"
                + mPositon, path).commit();
        // isEN is true only when the application's languageType is 0.
        isEN = ((SpaceApplication) getApplicationContext()).languageType == 0;
        imageManager = BitmapManager.INSTANCE;
        imageManager.setPlaceholder(BitmapFactory.decodeResource(
                getResources(), R.drawable.all_file_picture));
        // Only the exact share root path turns on friend-list mode; the avatar size and default
        // avatar are prepared here for loadBitmap.
        if ("/SPACE/CLOUD/uHub Share".equals(path)) {
            isFriendList = true;
            size65 = ConverterUtil.getDensitySize(this, 65);
            defaultImage = BitmapFactory.decodeResource(getResources(),
                    R.drawable.profile_pic_default);
        } else {
            isFriendList = false;
        }
        // The fields above are set before the base class is created; folderBar and emptyView are
        // used only after this call.
        super.onCreate(savedInstanceState);
        if ("folder".equals(viewType)) {
            folderBar.setVisibility(View.VISIBLE);
            // Builds the breadcrumb. The share root prefix is first swapped for the localized
            // share label, then "/SPACE/CLOUD" becomes "/" and the doubled slash is collapsed; for
            // example "/SPACE/CLOUD/Movies/Kids" becomes "//Movies/Kids" and then "/Movies/Kids",
            // and the root itself shows as "/".
            String receivedFiles = this.getResources().getString(
                    R.string.text_uhub_share);
            String temp = path;
            if (temp.startsWith("/SPACE/CLOUD/uHub Share")) {
                temp = temp.replace(
                        "/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/"
                        + receivedFiles);
            }
            folderBar.setText(temp.replace(
                    "/SPACE/CLOUD", "/")
                    .replace("//", "/"));
        }
        this.replaceEmail(sharerItem);
        emptyView.setText(getResources().getText(R.string.no_movie));
    }

    @Override
    protected void handleMenuRefresh() {
        super.handleMenuRefresh();
        // True when the path has nothing after either root prefix, which is exactly the opposite
        // of setHeaderView's test. For example "/SPACE/CLOUD" loses the up row, while
        // "/SPACE/CLOUD/Movies" keeps it.
        if ("folder".equals(viewType)
                && path != null
                && ((!path.contains("/BROADCAST/CLOUD") || path
                .replace("/BROADCAST/CLOUD",
                        "").length() <= 0)
                && (!path.contains("/SPACE/CLOUD") || path
                .replace("/SPACE/CLOUD",
                        "").length() <= 0))) {
            ((ListView) listView).removeHeaderView(upView);
        }
        // Date and name views are flat lists, so they never keep an up row.
        if ("date".equals(viewType) || "name".equals(viewType)) {
            ((ListView) listView).removeHeaderView(upView);
        }
    }

    @Override
    protected int getMainLayoutID() {
        return R.layout.main_list;
    }

    @Override
    protected CharSequence getTitleButtonText() {
        return getResources().getText(R.string.first_menu_item_text);
    }

    @Override
    protected CharSequence getTitleText() {
        return getResources().getText(R.string.title_theater);
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
    }

    /**
     * Has no action; isTitleBtnVisable reports the title button as hidden.
     */
    @Override
    protected void onTitleButtonClick() {
    }

    /**
     * Binds one row. The movie_item layout holds both a folder section and a file section, and
     * only one is made visible. Folders in the folder view use the folder section; every other
     * item is handled as a file, with a thumbnail chosen by its status.
     */
    @Override
    protected View bindListItemView(final int position, View convertView,
            ViewGroup parent) {
        boolean isFile = false;
        final MovieItem item = (MovieItem) listAdapter.getItem(position);
        final LinearLayout info_area;
        // A recycled view is dropped whenever this row's thumbnail URL is not cached yet, so such
        // rows always get a freshly inflated view. Once the thumbnail is cached and the list is
        // rebound, the view can be reused.
        if (!CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)) {
            convertView = null;
        }

        MoveItemHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.movie_item, null);
            holder = new MoveItemHolder();
            holder.folder_item = (LinearLayout) convertView
                    .findViewById(R.id.folder);
            holder.folder_name = (TextView) convertView
                    .findViewById(R.id.folder_name);
            holder.move_item = (LinearLayout) convertView
                    .findViewById(R.id.file);
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.move_name = (TextView) convertView.findViewById(R.id.name);
            holder.duration = (TextView) convertView
                    .findViewById(R.id.duration);
            // Folder and file rows use different ids for the button, the info area and the share
            // icon. These are picked here from the item's kind when the view is first built.
            if ("FOLDER".equals(item.mediatype)) {
                holder.image_folder = (ImageView) convertView
                        .findViewById(R.id.image_folder);

                holder.move_image_button = (Button) convertView
                        .findViewById(R.id.file_image_button2);
                holder.info_area = (LinearLayout) convertView
                        .findViewById(R.id.info_area2);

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
            // The info area is hidden for items with no logical path and for the share root entry
            // itself, so neither gets the menu button.
            if (null != item.logicalpath
                    && !item.logicalpath
                    .equals("/SPACE/CLOUD/uHub Share")) {
                holder.info_area.setVisibility(View.VISIBLE);
            } else {
                holder.info_area.setVisibility(View.GONE);
            }
            holder.item = item;
            convertView.setTag(holder);
        } else {
            // A reused holder keeps the child references from when it was first built; only its
            // item changes. That is why the button and info area are looked up again further down
            // for the row's actual kind.
            holder = (MoveItemHolder) convertView.getTag();
            holder.item = item;
        }

        if ("folder".equals(viewType)) {

            if ("FOLDER".equals(item.mediatype)) {
                holder.folder_item.setVisibility(View.VISIBLE);
                holder.move_item.setVisibility(View.GONE);
                holder.folder_name.setText(item.name);
                // Inside the share root's subtree, folders show the share icon and the
                // access-level view is kept on the holder. Elsewhere the access-level view is
                // hidden, and only the share root entry itself gets the share icon.
                if (path
                        .startsWith("/SPACE/CLOUD/uHub Share/")) {
                    holder.folder_accesslevel = (ImageView) convertView
                            .findViewById(R.id.folder_item_accesslevel_readwrite);
                    holder.image_folder
                            .setImageResource(R.drawable.file_icon_share);

                } else {
                    convertView
                            .findViewById(
                                    R.id.folder_item_accesslevel_readwrite)
                                    .setVisibility(View.GONE);
                    if (item.logicalpath
                            .equals("/SPACE/CLOUD/uHub Share")) {
                        holder.image_folder
                                .setImageResource(R.drawable.file_icon_share);
                    } else {
                        holder.image_folder
                                .setImageResource(R.drawable.file_icon_folder);
                    }

                }
                // Friend-list rows show the default avatar first and then load the sharer's
                // picture when it has a URL. The email line is shown only when non-blank.
                if (isFriendList) {
                    holder.image_folder = (ImageView) convertView
                            .findViewById(R.id.image_folder);
                    holder.image_folder.setImageDrawable(getResources()
                            .getDrawable(R.drawable.profile_pic_default));
                    if (((Item) item).thumbnailencodedurl != null) {
                        imageManager.loadBitmap(
                                ((Item) item).thumbnailencodedurl,
                                holder.image_folder, size65, size65,
                                defaultImage);
                    }
                    holder.info_area.setVisibility(View.GONE);
                    holder.email = (TextView) convertView
                            .findViewById(R.id.email);
                    if (!StringUtils.isBlank(item.email)) {
                        holder.email.setText(item.email);
                        holder.email.setVisibility(View.VISIBLE);
                    } else {
                        holder.email.setVisibility(View.GONE);
                    }

                }
            } else {
                // Non-folder items in the folder view fall through to the file layout.
                isFile = true;
            }

        } else {
            // Every item in the date and name views is drawn as a file.
            isFile = true;
        }
        if (isFile) {
            holder.move_image_button = (Button) convertView
                    .findViewById(R.id.image_button);
            holder.info_area = (LinearLayout) convertView
                    .findViewById(R.id.info_area);

            // set recive_ico status
            if (!"folder".equals(viewType)) {
                if (null == holder.file_receive_ico) {
                    holder.file_receive_ico = (ImageView) convertView
                            .findViewById(R.id.file_item_receive_ico);
                }

                if (item.logicalpath
                        .startsWith("/SPACE/CLOUD/uHub Share")) {
                    holder.file_receive_ico.setVisibility(View.VISIBLE);
                } else {
                    holder.file_receive_ico.setVisibility(View.GONE);
                }
            }

            // Status mapping: null or "F" shows the error image, "T" or "N" the transcoding image,
            // and "Y" the real thumbnail. Any other value leaves the image view as it was.
            if (item.status == null || item.status.equals("F")) {
                holder.thumbnail.setImageResource(isEN
                        ? R.drawable.movie_thumbnail_error
                        : R.drawable.movie_thumbnail_error_cn);
            } else if (item.status.equals("T") || item.status.equals("N")) {
                holder.thumbnail.setImageResource(isEN
                        ? R.drawable.movie_thumbnail_transcoding
                        : R.drawable.movie_thumbnail_transcoding_cn);
            } else if (item.status.equals("Y")) {
                // if this thumbnail loaded successfully before,
                // use cache in the cache map

                if (CacheManager.getCacheMap().containsKey(
                        item.thumbnailencodedurl)) {
                    holder.thumbnail.setImageBitmap((Bitmap) CacheManager.getCacheMap()
                            .get(item.thumbnailencodedurl));
                } else { // load the thumbnail from server by a thread
                    // The background step skips a URL already in fetchingList and returns null, so
                    // the success step does nothing. Otherwise it marks the URL as in progress,
                    // gets the bytes through getImageData keyed by item.id, and decodes them.
                    if (item.thumbnailencodedurl != null) {
                        new AsyncServerTask(this) {
                            // Set from the execute arguments in the request step and read back in
                            // the success step.
                            String thumbnailencodedurl;
                            int position;
                            @Override
                            protected void doSuccess(Object result) {
                                if (result != null) {
                                    fetchingList.remove(thumbnailencodedurl);
                                    Bitmap bitMap = (Bitmap) result;
                                    // Caches the bitmap under the URL of the adapter item at the
                                    // captured position. notifyDataSetChanged then rebinds, and
                                    // the rebind finds the cache hit at the check above.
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
                                    this.position = (Integer) params[0];
                                    this.thumbnailencodedurl = (String) params[1];
                                    Bitmap bitmap = null;
                                    byte[] imageData = null;
                                    if (fetchingList
                                            .contains(thumbnailencodedurl)) {
                                        return bitmap;
                                    } else {
                                        fetchingList.add(thumbnailencodedurl);
                                    }
                                    // item.id is the cache file name, while the URL is what is
                                    // checked and downloaded.
                                    imageData = getImageData(
                                            thumbnailencodedurl, item.id);
                                    bitmap = BitmapFactory.decodeByteArray(
                                            imageData, 0, imageData.length);
                                    return bitmap;
                            }

                        }.execute(position, item.thumbnailencodedurl);
                    }
                }
            }

            // Shows the file section; the title wins over the file name when it is not blank.
            holder.folder_item.setVisibility(View.GONE);
            holder.move_item.setVisibility(View.VISIBLE);
            holder.move_name
                    .setText(StringUtils.isBlank(item.title) ? item.name
                            : item.title);
            // A missing duration is formatted as "0".
            holder.duration.setText(ConverterUtil.humanTime(
                    (item.duration == null ? "0" : item.duration),
                    ConvertType.MOVIE));
        } else {
            // Folder rows in the folder view use the second button and info area ids, for the same
            // reason as the file branch above.
            holder.move_image_button = (Button) convertView
                    .findViewById(R.id.file_image_button2);
            holder.info_area = (LinearLayout) convertView
                    .findViewById(R.id.info_area2);
        }

        // Share indicator: both flags show the group URL icon, sharestate alone shows the URL
        // icon, groupsharestate alone shows the share-out icon, and neither hides it.
        if (item.sharestate && item.groupsharestate) {
            holder.file_share_image.setVisibility(View.VISIBLE);
            holder.file_share_image
                    .setImageResource(R.drawable.indicator_groupurl);
        } else if (item.sharestate && !item.groupsharestate) {
            holder.file_share_image.setVisibility(View.VISIBLE);
            holder.file_share_image.setImageResource(R.drawable.indicator_url);
        } else if (!item.sharestate && item.groupsharestate) {
            holder.file_share_image.setVisibility(View.VISIBLE);
            holder.file_share_image
                    .setImageResource(R.drawable.share_out_indicator);
        } else {
            holder.file_share_image.setVisibility(View.GONE);
        }

        // The row position is stored as the tag on the info area and on the button, and both get
        // the listener that forwards clicks to a long click.
        info_area = holder.info_area;
        info_area.setTag(position);
        info_area.setOnClickListener(particular);

        // The button field ends up holding the button of the row bound most recently.
        button = holder.move_image_button;
        button.setTag(position);
        button.setOnClickListener(particular);

        return convertView;
    }

    @Override
    protected void onDestroy() {
        // Saves the folder the user was in, so reopening this tab in folder view resumes there.
        if ("folder".equals(viewType)) {
            sp.edit().putString(
                    "com.obmemex.android.videolist.selection.subfolder" + mPositon,
                    path).commit();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
        // Header rows (the sharer header and the up row) shift list positions, so their count is
        // subtracted; with one header, list position 3 is item index 2.
        int offset = ((ListView) listView).getHeaderViewsCount();
        // Header views carry no MoveItemHolder tag, so taps on them are ignored here; they have
        // their own click listeners.
        MoveItemHolder holder = (MoveItemHolder) view.getTag();
        final MovieItem item = holder == null ? null : holder.item;
        if (item != null) {
            selectedItemIndex = i - offset;
            if (selectedItemIndex <= resp.items.size()) {
                if ("folder".equals(viewType)) {
                    // A video plays only when its status is non-null and not "F", "T" or "N", for
                    // example "Y".
                    if (item.mediatype.equals("VIDEO")) {
                        if ((item.status != null && !item.status.equals("F") && !item.status.equals("T")) && !item.status.equals("N")) {
                            playVideo();
                        }
                    } else {
                        // Any non-video item in the folder view opens a new instance on that
                        // item's path, pushed onto the activity group. In friend-list mode the
                        // tapped person becomes the sharer for the header; otherwise the current
                        // sharer is passed on along with the tapped item.
                        Intent intent = new Intent(this, TheaterActivity.class);
                        intent.putExtra("path", item.logicalpath);
                        intent.putExtra(CURRENT_PAGE, mPositon);
                        intent.putExtra("viewType", "folder");
                        if (isFriendList) {
                            intent.putExtra("sharer_item", item);
                        } else {
                            intent.putExtra("sharer_item", sharerItem);
                            intent.putExtra("init_item", item);
                        }
                        // With no enclosing group this activity is used as the group, which is
                        // then cast to SubActivityGroup.
                        if (activityGroup == null) {
                            activityGroup = this;
                        }
                        ((SubActivityGroup) activityGroup).addActivity(
                                TheaterActivity.class, intent);
                    }
                } else {
                    if ((item.status != null && !item.status.equals("F") && !item.status.equals("T")) && !item.status.equals("N")) {
                        playVideo();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int offset = ((ListView) listView).getHeaderViewsCount();
        // Removes the header offset. A header row gives a negative index and gets no menu, and
        // friend-list rows never get one.
        int position = info.position - offset;
        selectedItemIndex = position;

        if (position >= 0 && selectedItemIndex < resp.items.size() && !isFriendList) {
            // Stores the chosen item and its name for whichever menu action runs next.
            selectedItem = (MovieItem) resp.items.get(position);
            fileName = selectedItem.name;
            alertContextMenu();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Ids 0 to 5 match the cases in clickContextMenuItem: play, info, delete, download, share
        // link and folder sharing.
        case 0:
            playVideo();
            break;
        case 1:
            openItemInfo(selectedItem);
            break;
        case 2:
            // Deletion runs only after the user confirms in this dialog; "No" just closes it.
            Dialog dialog = new AlertDialog.Builder(getParent())
                    .setTitle(R.string.theater_title)
                    .setMessage(
                            FileUtils.getConfirmString(
                                    R.string.spacefiles_common_delete_confirm,
                                    fileName, this))
                    .setPositiveButton(R.string.theater_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    deleteTheater();
                                }
                            }).setNegativeButton(R.string.theater_no, null)
                    .create();
            dialog.show();
            break;
        case 3:
            DownloadUtils.performDownload(this, (ListView) listView, listAdapter,
                    selectedItemIndex);
            break;
        case 4:
            Intent tempIntent = new Intent(this, ShareActivity.class);
            tempIntent.putExtra("data", selectedItem);
            // Started from the grandparent activity, which therefore receives the result for
            // request code 11001.
            getParent().getParent().startActivityForResult(tempIntent, 11001);
            break;
        case 5:
            // Reloads selectedItem from the list at selectedItemIndex before opening folder-share
            // management.
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;

            tempIntent = new Intent(this, FolderShareManageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("foderitem", file_item);
            tempIntent.putExtras(bundle);
            getParent().getParent().startActivityForResult(tempIntent, 11003);
            break;
        // The leave-folder action is identified by its string resource id instead of a small
        // index.
        case R.string.group_share_rightchoose_action_leavefolder:
            selectedItem = resp.items.get(selectedItemIndex);
            showLeaveFolderDialog();
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Confirming runs leaveFolder; both buttons close the dialog.
     */
    private void showLeaveFolderDialog() {
        CustomDialog dialog = new CustomDialog(getParent());
        dialog.setTitle(R.string.confirm);
        dialog.setDialogMessage(
                R.string.group_share_rightchoose_action_leavefolder_alert_content,
                0);

        dialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        leaveFolder();
                        dialog.cancel();
                    }
                });

        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    private void leaveFolder() {
        // Sends the leave request for selectedItem's path in a blocking task. Only result code 0
        // removes the row; any other code leaves the list unchanged.
        new BlockingServerTask(this) {
            @Override
            protected void doSuccess(Object result) {
                @SuppressWarnings("unchecked")
                ResponseContext<Response> reCtx = (ResponseContext<Response>) result;
                if (reCtx.resp.actionresult.resultcode == 0) {
                    resp.items.remove(selectedItem);
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException, SocketException {
                return SendRequestUtil.sendForLeaveFolder(selectedItem.logicalpath);
            }

        }.execute();
    }

    private void playVideo() {
        // Status "Y" selects the local theater copy check; any other status checks for the plain
        // local file.
        boolean whichway = false;

        final MovieItem item = (MovieItem) resp.items.get(selectedItemIndex);
        if (item.status.equals("Y")) {
            whichway = true;
        }
        // Checks run only when cellular data is turned off in preferences. No network shows a
        // warning; mobile data alone is allowed only when a local copy exists; Wi-Fi goes straight
        // to playback.
        if (!getSharedPreferences("com.obmemex.android.uhub",
                Activity.MODE_PRIVATE).getBoolean(
                        "Enable_Cellular_Data",
                        Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)) {
            if (!NetworkStatusHelper.getInstance().isWifiConnected(this)
                    && !NetworkStatusHelper.getInstance()
                            .isMobileConnected(this)) {
                warningForUnconnection();
                return;
            } else if (!NetworkStatusHelper.getInstance().isWifiConnected(this)) {
                Log.d("PCCW_uHub", "path = "
                        + item.logicalpath);
                if (whichway) {
                    if (!DownloadUtils.isLocalTheaterExists(item.logicalpath)) {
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
        // The whole list and the index reach the player through static fields instead of intent
        // extras, and lastPos is reset to 0 each time.
        VideoPlayerActivity.itemList = resp.items;
        VideoPlayerActivity.index = selectedItemIndex;
        VideoPlayerActivity.lastPos = 0;
        startActivity(intent);
    }

    /**
     * Deletes the path held in logicalpath, which initAdapterListValue sets when the row menu is
     * built.
     */
    private void deleteTheater() {
        new BlockingServerTask((Activity) getParent()) {
            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException {
                // Deletes the path that was copied when the menu was built, not
                // selectedItem.logicalpath read now.
                SpaceService.getInstance().deleteFile(logicalpath);
                return null;
            }

            @Override
            protected void doSuccess(Object result) {
                // selectedItem is the item whose path was copied into logicalpath, so the row
                // removed matches the deleted path.
                resp.items.remove(selectedItem);
                listAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected Object[] getRequestParms() {
        Object[] os = null;
        if ("folder".equals(viewType)) {
            os = new Object[] { "act", "sharevideolistbyfolder", "parentpath",
                    path, "orderby", "name", "orderdir", "A" };
        } else {
            String action;
            if (mPositon == 0) {
                action = "sharevideolist";
            } else {
                action = "videolist";
            }
            LogCat.d("action = " + action);
            if ("date".equals(viewType)) {
                os = new Object[] { "act", action, "orderby", "createDate",
                        "orderdir", "D", "parentpath",
                        "/SPACE/CLOUD" };
            } else {
                os = new Object[] {"act", action,
                        "orderby", "name",  "orderdir", "A",
                        "parentpath", "/SPACE/CLOUD" };
            }

        }

        return os;
    }

    @Override
    protected void handleMenuView() {
        // Opens the view selection screen for the theatre list and finishes this activity.
        Intent i = new Intent(this, ViewSelectionActivity.class);
        i.putExtra("selection_type", "theatre");
        startActivity(i);
        finish();
    }

    @Override
    protected void onDataLoadComplete() {
        // In folder mode, result codes 50201 and -1 send the screen back to the root and reload,
        // unless it is already at the root.
        // resetStatus clears the "up" row first so it is rebuilt for the new path.
        if ("folder".equals(viewType)
                && (resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1)) {
            // Without this check, a root request answering with one of these codes would reload
            // itself again and again. At the root the screen is only reset, and this branch skips
            // the base completion handling.
            boolean atRoot = "/SPACE/CLOUD".equals(path);
            path = "/SPACE/CLOUD";
            resetStatus();
            if (!atRoot) {
                loadData();
            }
        } else {
            LogCat.d("total = " + resp.items.size());
            // In the folder view's root listing the first entry is shown under the localized share
            // label.
            if ((resp.items.size() > 0) && "folder".equals(viewType) && "/SPACE/CLOUD".equals(path)) {
                Item uhubItem = resp.items.get(0);
                uhubItem.name = getResources().getString(
                        R.string.text_uhub_share);
            }
            // Headers are added only while none exist, so repeated loads do not stack them. The
            // sharer header is added before the up row, so it appears above it.
            if (((ListView) listView).getHeaderViewsCount() == 0) {
                addHeaderView();
                setHeaderView();
            }
            super.onDataLoadComplete();
        }
    }

    private void addHeaderView() {
        // Only folder views below the share root (the trailing slash excludes the root itself) get
        // the sharer header, and only once per instance. An unknown sharer shows loading text
        // until loadShareUserItem finds it.
        if ("folder".equals(viewType)
                && path.startsWith("/SPACE/CLOUD/uHub Share/") && firstLoad) {
            firstLoad = false;
            header = LayoutInflater.from(this).inflate(
                    R.layout.folder_item, null);
            header.setBackgroundResource(R.color.grey_aaa);
            ImageView image = (ImageView) header
                    .findViewById(R.id.image_folder);
            TextView name = (TextView) header.findViewById(R.id.folder_name);
            TextView email = (TextView) header.findViewById(R.id.email);
            image.setImageResource(R.drawable.profile_pic_default);
            if (sharerItem == null) {
                name.setText(R.string.homepcactivity_loading_data);
                loadShareUserItem();
            } else {
                name.setText(sharerItem.name);
                if (!StringUtils.isBlank(sharerItem.email)) {
                    email.setText(sharerItem.email);
                    email.setVisibility(View.VISIBLE);
                }
                if (((Item) sharerItem).thumbnailencodedurl != null) {
                    imageManager.loadBitmap(
                            ((Item) sharerItem).thumbnailencodedurl, image,
                            size65, size65, defaultImage);
                }
            }
            ((ListView) listView).addHeaderView(header);
        }
    }

    @Override
    protected void loadData() {
        // Adds nothing to the base load.
        super.loadData();
    }

    /**
     * Puts the list into a tap-to-retry state after a failed folder load: this activity becomes
     * the retry click handler, loading and load-more are turned off, the progress view is hidden
     * and the up row is removed.
     */
    private void resetStatus() {
        ((TextView) loadingDataView).setText(getResources().getString(R.string.txt_tap_retry));
        loadMoreDataTextView.setText(getResources().getString(R.string.txt_tap_retry));
        loadingDataView.setOnClickListener(this);
        isLoading = false;
        if (listView != null && ((ListView) listView).getHeaderViewsCount() > 0
                && upView != null) {
            LogCat.d("resetStatus");
            ((ListView) listView).removeHeaderView(upView);
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (statusBar != null) {
            gridAnimation.stop();
        }
        isLoadMoreEnable = false;

    }

    /**
     * The cache is checked by filePath but read and written by fileName. On a miss the thumbnail
     * is downloaded and saved. On a hit the whole cache file is read into an array sized from its
     * channel, and if that fails the thumbnail is downloaded again without being saved.
     */
    public byte[] getImageData(String filePath, String fileName) {
        byte[] imageData = null;
        if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
            imageData = SpaceService.getInstance()
                    .downloadThumbnailAlbum(filePath);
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
                imageData = SpaceService.getInstance()
                        .downloadThumbnailAlbum(filePath);
            }
        }
        return imageData;
    }

    public void reSortBy(String viewType) {
        // Switching to the folder view always restarts at the root. The new type is saved for this
        // tab, and the list is refreshed through handleMenuRefresh.
        this.viewType = viewType;
        if ("folder".equals(viewType)) {
            path = "/SPACE/CLOUD";
        }
        sp.edit()
        .putString("com.obmemex.android.videolist.selection" + mPositon,
                viewType).commit();
        handleMenuRefresh();
    }

    private void openItemInfo(Item selectedItem) {
        Intent i;
        // A FOLDER structural type (case ignored) opens folder info and anything else opens video
        // info; either is started from the grandparent with request code 0.
        if ("FOLDER".equalsIgnoreCase(selectedItem.structuraltype)) {
            i = new Intent(this, FolderInfoActivity.class);
        } else {
            i = new Intent(this, VideoInfoActivity.class);
        }
        i.putExtra("data", selectedItem);
        getParent().getParent().startActivityForResult(i, 0);
    }

    private void setHeaderView() {
        // Adds the up row only when the folder view's path goes below a root prefix; for example
        // "/SPACE/CLOUD/Movies" gets one and "/SPACE/CLOUD" does not.
        if ("folder".equals(viewType)
                && ((path.contains("/BROADCAST/CLOUD") && path
                        .replace("/BROADCAST/CLOUD",
                                "").length() > 0)
                || (path.contains("/SPACE/CLOUD") && path
                        .replace("/SPACE/CLOUD",
                                "").length() > 0))) {
            upView = LayoutInflater.from(TheaterActivity.this).inflate(
                    R.layout.folder_item, null);
            upView.setBackgroundResource(R.drawable.item_backgound);
            ((ImageView) upView.findViewById(R.id.image_folder))
                    .setImageResource(R.drawable.file_icon_up);
            setHead(upView, path);
            upView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The broadcast root is mapped onto the space root, then the last segment is
                    // cut if the path is below the root. For example "/SPACE/CLOUD/Movies/Kids"
                    // becomes "/SPACE/CLOUD/Movies", and "/BROADCAST/CLOUD/x" becomes
                    // "/SPACE/CLOUD". The parent opens as a new instance with no sharer passed.
                    String tempPath = path.replace(
                            "/BROADCAST/CLOUD",
                            "/SPACE/CLOUD");
                    if (tempPath.contains("/SPACE/CLOUD")
                            && tempPath.replace("/SPACE/CLOUD",
                                    "").length() > 0) {
                        tempPath = tempPath.substring(0,
                                tempPath.lastIndexOf("/"));
                    }
                    Intent intent = new Intent(TheaterActivity.this,
                            TheaterActivity.class);
                    intent.putExtra("path", tempPath);
                    intent.putExtra("viewType", "folder");
                    intent.putExtra(CURRENT_PAGE, mPositon);
                    if (activityGroup == null) {
                        activityGroup = TheaterActivity.this;
                    }
                    ((SubActivityGroup) activityGroup).addActivity(
                            TheaterActivity.class, intent);
                }

            });
            ((ListView) listView).addHeaderView(upView);
        }
    }

    /**
     * Lists the share root by name and takes the first entry whose path is a prefix of the current
     * path as the sharer. If none matches, the header keeps its loading text. The parameter list
     * is passed as one argument and cast back in the request step.
     */
    void loadShareUserItem() {
        ArrayList<Object> params = new ArrayList<Object>(20);
        params.addAll(Arrays.asList("act", "shareitemlist", "parentpath",
                "/SPACE/CLOUD/uHub Share", "orderby",
                "name"));
        new AsyncServerTask(this) {

            @Override
            protected void doSuccess(Object result) {
                ItemListResponse itemsListResponse = (ItemListResponse) result;
                if (((ItemListResponse) itemsListResponse).actionresult
                        .isSuccess()) {
                    for (Item item : itemsListResponse.items) {
                        if (path.startsWith(item.logicalpath)) {
                            sharerItem = item;
                            replaceEmail(sharerItem);
                            setHead(upView, path);
                            break;
                        }
                    }
                    if (sharerItem != null) {
                        initHeadView();
                    }
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException, SocketException {
                return SpaceService.getInstance().fetchList(
                        (ArrayList<Object>) params[0]);
            }

        }.execute(params);
    }

    /**
     * Needs the header inflated by addHeaderView, its only caller's caller. Shows the default
     * avatar until the sharer's picture loads, and the email only when non-blank.
     */
    private void initHeadView() {
        ImageView userImage = (ImageView) header.findViewById(R.id.image_folder);
        TextView userName = (TextView) header.findViewById(R.id.folder_name);

        userImage.setImageResource(R.drawable.profile_pic_default);

        if (!StringUtils.isBlank(((Item) sharerItem).thumbnailencodedurl)) {
            imageManager.loadBitmap(((Item) sharerItem).thumbnailencodedurl,
                    userImage, size65, size65, defaultImage);
        }
        userName.setText(sharerItem.name);

        TextView userEmail = (TextView) header.findViewById(R.id.email);
        if (!StringUtils.isBlank(sharerItem.email)) {
            userEmail.setText(sharerItem.email);
            userEmail.setVisibility(View.VISIBLE);
        }
    }

    public boolean getOptionMenuRight(String path, String accessLevel) {
        // Returns false only for access level "R" (case ignored); null or any other level gives
        // true.
        if ("R".equalsIgnoreCase(accessLevel)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void clickContextMenuItem(View v, String fName) {
        // The tapped menu view is mapped to an index by getMenuCaseIndex. Cases 0 to 5 do the same
        // as in onContextItemSelected, and case 6 asks to leave the shared folder. The delete
        // prompt uses the name passed in.
        final int viewIndex = getMenuCaseIndex(v);

        switch (viewIndex) {
        case 0:
            playVideo();
            break;
        case 1:
            openItemInfo(selectedItem);
            break;
        case 2:
            Dialog dialog = new AlertDialog.Builder(getParent())
                    .setTitle(R.string.theater_title)
                    .setMessage(
                            FileUtils.getConfirmString(
                                    R.string.spacefiles_common_delete_confirm, fName, this))
                    .setPositiveButton(R.string.theater_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    deleteTheater();
                                }
                            }).setNegativeButton(R.string.theater_no, null)
                    .create();
            dialog.show();
            break;
        case 3:
            DownloadUtils.performDownload(this, (ListView) listView, listAdapter,
                    selectedItemIndex);
            break;
        case 4:
            Intent tempIntent = new Intent(this, ShareActivity.class);
            tempIntent.putExtra("data", selectedItem);
            getParent().getParent().startActivityForResult(tempIntent, 11001);
            break;
        case 5:
            Item file_item = (Item) resp.items.get(selectedItemIndex);
            selectedItem = file_item;
            tempIntent = new Intent(this, FolderShareManageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("foderitem", file_item);
            tempIntent.putExtras(bundle);
            getParent().getParent().startActivityForResult(tempIntent, 11003);
            break;
        case 6:
            selectedItem = resp.items.get(selectedItemIndex);
            showLeaveFolderDialog();
        default:
            break;
        }
    }

    @Override
    protected Context getCurrentListContext() {
        return this;
    }

    @Override
    protected List<Map<String, Object>> initAdapterListValue(
            List<String> displaynameArray, List<Integer> imageIDArray) {
        // Snapshot of the path for deleteTheater, taken whenever the menu is built.
        logicalpath = selectedItem.logicalpath;
        // Folders outside the share subtree with "RW" or "RWD" access get share, group share and
        // delete. Under the share root, path split on "/" has a leading empty part, so a sharer's
        // folder like root plus "/bob" gives 5 parts and offers leave-folder, while deeper paths
        // (6 or more) offer delete unless access is "R". Info is always added.
        if ("FOLDER".equalsIgnoreCase(selectedItem.mediatype)) {
            if (("RW".equals(selectedItem.accesslevel) || "RWD"
                    .equals(selectedItem.accesslevel))
                    && !path.startsWith("/SPACE/CLOUD/uHub Share/")) {
                addShareMenu();
                addGroupShareMenu();
                addDeleteMenu();
            }

            if ((selectedItem.logicalpath)
                    .startsWith("/SPACE/CLOUD/uHub Share")) {
                if ((path.split("/")).length < 6) {
                    addLeavefolderMenu();
                } else if (getOptionMenuRight(selectedItem.logicalpath,
                        selectedItem.accesslevel)) {

                    addDeleteMenu();
                }
            }
            addInfoMenu();
        } else {
            // Files get share only outside the share root, always get download, get delete unless
            // access is "R", and always get info.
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

        return super.initAdapterListValue(displaynameArray, imageIDArray);
    }
}

/*
 * Static helpers that turn a server-side logical path, usually rooted at "/SPACE/CLOUD", into
 * download URLs and local paths, and that drive downloads started from a list. The list variant of
 * performDownload checks storage and asks DataBaseUtils for a stored record by size and path. It
 * then either offers to resume that record through BackgroundDownloadService or sends the item to
 * SelectDowloadDestinationActivity. The two-argument performDownload instead fetches a renamed
 * copy into the temp download dir behind a progress dialog and opens it with openFile. Every URL
 * built here carries the session id held by the SpaceService singleton.
 */
package com.obmemex.android.uhub.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SelectDowloadDestinationActivity;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.VideoItem;
import com.obmemex.android.uhub.model.VideoStreamData;
import com.obmemex.android.uhub.service.BackgroundDownloadService;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.Downloader;
import com.obmemex.android.uhub.service.SpaceService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadUtils {
    final private static String CENTS = "100%";

    /**
     * Adds the "/SPACE/CLOUD" prefix when it is missing, so "/movies/a.avi" is queried as
     * "/SPACE/CLOUD/movies/a.avi". It then treats the first returned item as a VideoItem and reads
     * its "AOS_P_WIFI" stream. A URL comes back only when that stream exists and its status is
     * "Y"; a BusinessException, a missing stream or any other status gives null.
     */
    public static String getRealVideoDownloadPath(String logicpath) {
        StringBuilder path = new StringBuilder();

        if (!logicpath.startsWith("/SPACE/CLOUD")) {
            path.append("/SPACE/CLOUD").append(logicpath);
        } else {
            path.append(logicpath);
        }

        // The server expects alternating key and value entries, here act=videostreamlist and
        // path=<full path>.
        ArrayList<Object> params = new ArrayList<Object>(10);
        params.add("act");
        params.add("videostreamlist");
        params.add("path");
        params.add(path.toString());

        ItemListResponse itemList = null;
        try {
            itemList = SpaceService.getInstance().fetchList(
                    params);
        } catch (BusinessException e) {
            e.printStackTrace();
            return null;
        }

        VideoStreamData video = ((VideoItem) itemList.items.get(0)).streamDataMap
                .get("AOS_P_WIFI");
        if (video != null && video.status.equals("Y")) {
            return video.videostreamencodedurl + "&sid="
                    + SpaceService.getInstance().sid + "&channel="
                    + SpaceService.channel;
        }

        return null;
    }

    /**
     * The whole logical path is URL-encoded as one query value, so "/SPACE/CLOUD/a b.txt" becomes
     * "%2FSPACE%2FCLOUD%2Fa+b.txt". The result is null only if the UTF-8 encoding throws.
     */
    public static String getRealCommonDownloadPath(String logicpath) {

        String urlPrefix = SpaceService.API_HOST
                + "/cloud/filedownload?channel=android&path=";
        String downloadPath = null;

        try {
            downloadPath = urlPrefix + URLEncoder.encode(logicpath, "UTF-8")
                    + "&sid=" + SpaceService.getInstance().sid;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return downloadPath;
    }

    /**
     * Builds on the item's thumbnail URL, adding s=1280 plus sid and channel. Every addition
     * starts with "&", so the thumbnail URL must already contain a query string.
     */
    public static String getRealImageDownloadPath(Item item) {
        StringBuilder downloadPath = new StringBuilder();

        downloadPath.append(item.thumbnailencodedurl).append("&s=1280")
                .append("&sid=").append(SpaceService.getInstance().sid)
                .append("&channel=").append(SpaceService.channel);

        return downloadPath.toString();
    }

    /**
     * Looks for the .mp4 name that getSavePathForVideo derives, placed under the download dir,
     * rather than for the original file name.
     */
    public static boolean isLocalTheaterExists(String logicpath) {
        boolean flag = false;
        String realPath = getSavePathForVideo(logicpath);
        String filePath = FileUtils.getInstance().getDownloadDir() + realPath;
        File file = new File(filePath);
        if (file.exists()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Paths no longer than the 12-character "/SPACE/CLOUD" give false. Longer ones lose their
     * first 12 characters, and a leading slash is ensured. For example, "/SPACE/CLOUD/docs/a.pdf"
     * is checked as downloadDir + "/docs/a.pdf".
     */
    public static boolean isLocalFileExists(String logicpath) {
        boolean flag = false;
        if (logicpath.length() > "/SPACE/CLOUD".length()) {
            String realPath = logicpath.substring(("/SPACE/CLOUD")
                    .length());
            String filePath = FileUtils.getInstance().getDownloadDir();
            if (!realPath.startsWith("/")) {
                realPath = "/" + realPath;
            }
            filePath = filePath + realPath;
            File file = new File(filePath);
            if (file.exists()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Cuts to the last segment only when the stripped path starts with "/". So
     * "/SPACE/CLOUD/docs/a.pdf" gives "a.pdf", while "./docs/a.pdf" gives "docs/a.pdf" unchanged.
     */
    public static String getNameViaLogicPath(String logicPath) {
        String path = getSavePathViaLogicPath(logicPath);
        if (path.startsWith("/")) {
            path = path.substring(path.lastIndexOf('/') + 1);
        }
        return path;
    }

    /**
     * Swaps the text after the last dot for ".mp4", so "/SPACE/CLOUD/m/clip.avi" gives
     * "/m/clip.mp4". A path with no dot gets one appended first, so "/m/clip" also becomes
     * "/m/clip.mp4".
     */
    public static String getSavePathForVideo(String logicPath) {
        String realPath = logicPath;
        if (realPath.startsWith("/SPACE/CLOUD")) {
            realPath = realPath.substring(("/SPACE/CLOUD")
                    .length());
        }
        if (realPath.lastIndexOf('.') == -1) {
            realPath = realPath + ".";
        }

        return realPath.substring(0, realPath.lastIndexOf('.')) + ".mp4";
    }

    /**
     * Strips either the "/SPACE/CLOUD" prefix or a leading "./"; any other path is returned as
     * given.
     */
    public static String getSavePathViaLogicPath(final String logicPath) {
        String path = "";
        final String ROOT = "./";
        if (logicPath.startsWith("/SPACE/CLOUD")) {
            path = logicPath.substring(("/SPACE/CLOUD").length());
        }
        else if (logicPath.startsWith(ROOT)) {
            path = logicPath.substring(ROOT.length());
        }
        else {
            path = logicPath;
        }
        return path;
    }

    /**
     * Needs an SD card, otherwise a toast is shown. The item at position is looked up in the
     * adapter, so position counts adapter rows and excludes list headers.
     */
    public static void performDownload(final Activity activity,
            ListView listView, BaseAdapter listAdapter, final int position) {

        if (FileUtils.getInstance().checkSDCardExist()) {
            listView.getChildAt(listView
                    .getHeaderViewsCount() + position);
            final Item mItem = (Item) listAdapter.getItem(position);
            // get current download state
            long id = DataBaseUtils.getInstance(activity).check(mItem.filesize,
                    mItem.logicalpath);
            // A result of -1 means no download of this size and path is stored, so the user picks
            // a destination from scratch.
            if (id == -1) {
                selectedDestination(activity, mItem);
            } else {
                final FileInfo fileInfo = DataBaseUtils.getInstance(activity)
                        .query(id);
                // If the stored record cannot be read back, nothing further happens.
                if (fileInfo != null) {
                    // With a partial file left, Continue restarts the stored record in its old
                    // destination, while Cancel deletes the record and picks a new one.
                    final String savePath = fileInfo.destpath + File.separator
                            + mItem.name + Downloader.suffix;
                    File f = new File(savePath);
                    // Without the partial file there is nothing to resume, so a new destination is
                    // chosen; the stored record is not deleted on this branch.
                    if (f.exists()) {
                        showDialog(activity, mItem, id, fileInfo.destpath);
                    } else {
                        selectedDestination(activity, mItem);
                    }
                }
            }
        } else {
            Toast.makeText(activity, R.string.sdcard_exist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * savePath here is the record's destination directory, not a file path. The dialog is attached
     * to activity.getParent(), so the activity must be hosted inside a parent activity.
     */
    private static void showDialog(final Activity activity, final Item mItem,
            final long id, final String savePath) {
        CustomDialog dialog = new CustomDialog(activity.getParent());
        dialog.setTitle(R.string.notification_show_msg_title);
        dialog.setDialogMessage(R.string.dialog_continue_download, 0);
        dialog.setPositiveButton(R.string.text_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(activity,
                                BackgroundDownloadService.class);
                        // These extra keys must match what BackgroundDownloadService reads.
                        intent.putExtra("id", id);
                        intent.putExtra("data", mItem);
                        intent.putExtra("path", savePath);
                        activity.startService(intent);

                        dialog.cancel();
                    }
                });

        dialog.setNegativeButton(R.string.text_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Drops the record first, then removes the leftover "<base name>.tmp" in
                        // the old destination, so the next check finds no stale state.
                        DataBaseUtils.getInstance(activity).delById(id);
                        File tmp = new File(savePath + File.separator
                                + baseName(mItem.name) + ".tmp");
                        if (tmp.exists()) {
                            tmp.delete();
                        }

                        selectedDestination(activity, mItem);
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    /**
     * Free space must be strictly greater than the file size; 500 bytes free for a 500-byte file
     * counts as not enough. The destination picker opens only while ProgressUtils reports state 0;
     * any other state shows a toast telling the user the current download has not finished.
     */
    private static void selectedDestination(Activity activity, Item mItem) {
        if (FileUtils.getInstance().sdcardAvail()
                - mItem.filesize > 0) {
            int state = ProgressUtils.getInstance().getProgressState();
            LogCat.d("performDownload State=" + state);
            if (state == 0) {
                LogCat.d("Start State="
                        + ProgressUtils.getInstance().getProgressState());
                Intent intent = new Intent(activity,
                        SelectDowloadDestinationActivity.class);
                intent.putExtra("data", mItem);
                activity.startActivity(intent);

            } else {
                ToastUtil.textToastShowLong(activity,
                        R.string.txt_download_not_yet_complete);
            }
        } else {
            Toast.makeText(activity, R.string.sdcard_not_enough,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works on a clone so that renaming does not alter the caller's item. The clone is renamed to
     * "<id>_<base name>", so id 42 with name "docs/a.pdf" becomes "42_a.pdf". If cloning fails the
     * method returns without a message.
     */
    public static void performDownload(final Activity activity, final Item mItem) {

        final String savePath = FileUtils.getInstance().getTempDownloadDir();
        LogCat.d("mItem.name " + mItem.name);
        Item downloadItem;
		try {
			downloadItem = (Item) mItem.clone();
		} catch (CloneNotSupportedException e) {
			return;
		}
        downloadItem.name = downloadItem.id + "_" + baseName(downloadItem.name);
        LogCat.d("performDownload savePath = " + savePath);

        ProgressUtils.getInstance().showNotification(false);

        File f = getFile(downloadItem);
        // A file of exactly the expected size is reused and opened straight away. A file of any
        // other size is deleted so the download starts from scratch.
        if (f.exists() && f.length() == downloadItem.filesize) {
            openFile(downloadItem, activity);
            return;
        }
        if (f.exists()) {
            f.delete();
        }
        final Downloader downloader = new Downloader(activity, downloadItem, savePath);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.progress_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity.getParent())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the downloader task.
                    public void onCancel(DialogInterface dialog) {
                        downloader.cancelTask();
                    }
                }).show();
        new AsyncServerTask(activity.getParent()) {

            @Override
            protected void doSuccess(Object result) {
                // The file is opened only if it exists after the download step.
                if (getFile(downloadItem).exists())
                    openFile(downloadItem, activity);
            }

            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException, SocketException {
                downloader.onStartCommand();
                return null;
            }

            @Override
            protected void done(Object result) {

                dialog.dismiss();
            }
        }.execute();

    }

    /**
     * Shared by the existence check and openFile, so both resolve the same temp-dir path from the
     * item's base name.
     */
    public static File getFile(Item mItem) {
        File file = new File(FileUtils.getInstance().getTempDownloadDir(), baseName(mItem.name));
        return file;
    }

    /**
     * File.getName drops any directory parts, so a name cannot point into another directory. The
     * names "." and ".." become "_" and "__".
     */
    private static String baseName(String name) {
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return base.replace('.', '_');
        }
        return base;
    }

    /**
     * The MIME type comes from the extension of the logical path, not of the local file name. A
     * path without a dot makes the whole path the extension, which normally maps to a null type.
     * When no app handles the intent, a toast is shown instead of throwing.
     */
    public static void openFile(Item mItem, Context activity) {

        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String extension = mItem.logicalpath.substring(mItem.logicalpath
                .lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        String mimeType = mtm.getMimeTypeFromExtension(extension);

        File file = getFile(mItem);
        Uri uriPath = Uri.fromFile(file);
        LogCat.d("file path " + file.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriPath, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.unknown_file_type), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Takes the argument as a local file path and opens it directly, deriving the MIME type from
     * its extension in the same way.
     */
    public static void openFile(String logicalpath, Context activity) {

        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String extension = logicalpath.substring(logicalpath.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        String mimeType = mtm.getMimeTypeFromExtension(extension);

        File file = new File(logicalpath);
        Uri uriPath = Uri.fromFile(file);
        LogCat.d("file path " + file.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriPath, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.unknown_file_type), Toast.LENGTH_LONG)
                    .show();
        }
    }
}

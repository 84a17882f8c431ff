/*
 * Queues upload and download jobs as database rows through DataBaseUtils and starts background
 * services to run them. A download request checks for a matching row, then either inserts a new
 * row and starts BackgroundDownloadService or restarts it for the existing id. An upload request
 * skips files already known for the same name and destination, batch-inserts the rest and starts
 * BackgroundUploadInfoService for one id. onStartNext asks the database for the next queued row
 * after a finished one and starts the matching service, closing the database when none remains.
 * Extension tables filled in the constructor classify uploaded files by media type.
 */
package com.obmemex.android.uhub.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.obmemex.android.uhub.BackgroundUploadInfoService;
import com.obmemex.android.uhub.SpaceApplication;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.UploadItem;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;

import java.io.File;
import java.util.ArrayList;

public class BackGroundLoadService {

    /**
     * Media type labels stored on each UploadItem; FILE is the fallback when no extension table
     * matches.
     */
    protected static final String VIDEO = "VIDEO";
    protected static final String PHOTO = "PHOTO";
    protected static final String FILE = "FILE";
    protected static final String AUDIO = "AUDIO";
    public static final int MESS_URL_FAIL = 1101;
    public static final int MESS_START_DOWNLOAD = 1102;
    public static final int MESS_LOAD_PROGRESS = 1103;
    public static final int MESS_LOAD_FAIL = 1104;
    public static final int MESS_LOAD_SUCCESS = 1105;
    private String mVersion = "";
    private Context mContext;

    public BackGroundLoadService(Context context) {
        mContext = context;
        // The extension tables must be filled before any onStart call, because getMediatypeByName
        // iterates over them.
        onCreate();
    }

    private void onCreate() {
        LogCat.d("U onCreate");
        // Casts the application context, so the app must run under SpaceApplication or this throws
        // ClassCastException.
        mVersion = ((SpaceApplication) mContext.getApplicationContext()).version;
        // Extensions are upper case with a leading dot because formatMediatype upper-cases the
        // name and tests it with endsWith.
        photoTypes = new String[]{".BMP", ".GIF", ".JPG", ".PNG", ".TIF"};
        videoTypes = new String[]{".RM", ".RMVB", ".MP4", ".MKV", ".3GP", ".AVI", ".FLV", ".M4V", ".MOV", ".MPG", ".MPEG", ".RV", ".VOB", ".WMV", ".M2TS", ".MTS", ".TS"};
        audioTypes = new String[]{".M4A", ".MP3", ".AAC"};
    }

    // Returns -1 when a download was handled, 0 when no item was given.
    public int onStart(Item item, String savePath, boolean isTempFile) {
        LogCat.d("BackGroundLoadService onStart");
        if (item != null) {
            File mSaveLocalFile = new File(savePath, item.name);

            // check yields -1 when no row matches this item and save path, otherwise the id of the
            // existing row.
            long itemId = DataBaseUtils.getInstance(mContext).check(item, savePath);
            if (!isdownLoading(mContext)) {
                // A new item gets a fresh row, while a known one reuses its id so the same
                // download is not stored twice.
                if (itemId == -1) {
                    LogCat.d("new task");
                    startDownload(item, savePath, isTempFile);
                } else {
                    startDownloadService(itemId, item, savePath, isTempFile);
                }
            } else {
                // While another download runs, a new item is only stored with pause flag 0 so that
                // onStartNext can pick it up later; a known item is left as it is.
                if (itemId == -1) {
                    insertDownload(item, savePath, 0);
                }
            }
            // Counters are refreshed on every branch, including the queue-only one.
            ProgressUtils.getInstance().updateloadNumbers(mContext);

            return -1;
        }
        return 0;
    }

    /**
     * Queues each path in entries for upload to destPath, skipping paths that are missing, empty
     * or already stored for the same name and destination, then starts the upload service for at
     * most one id; it always returns 0.
     */
    public int onStart(ArrayList<String> entries, String destPath, String saveFilePath, String uuid) {
        LogCat.d("BackGroundLoadService onStart");
        long curtime = System.currentTimeMillis();

        long startid = -1;
        // Existing rows, matched by file name and destination path, keep the same upload from
        // being queued twice.
        ArrayList<FileInfo> infos = DataBaseUtils.getInstance(mContext).queryAllForCheck(1);
        ArrayList<Long> ids = null;
        ArrayList<UploadItem> items = new ArrayList<UploadItem>();
        ArrayList<Integer> ispauses = new ArrayList<Integer>();
        boolean isUploading = isupLoading(mContext);
        // ispause is never changed, so every new row in a batch gets the same pause flag 0.
        int ispause = 0;

        for (String filepath : entries) {

            File f = new File(filepath);
            long id = checkForUpload(infos, f.getName(), destPath);
            // The first already-stored file found while nothing is uploading becomes the start id;
            // setting isUploading stops later matches from replacing it.
            if (id >= 0 && !isUploading) {
                isUploading = true;
                startid = id;

            }
            LogCat.d("STATE = " + isUploading + " id = " + id + ",filepath = " + filepath + ", uploadpath = " + destPath);

            // Files that do not exist or have length 0 are dropped silently.
            if (id == -1 && f.exists() && f.length() > 0) {

                UploadItem item = new UploadItem(destPath, saveFilePath, uuid, filepath);
                item.name = f.getName();
                item.mediatype = getMediatypeByName(item.name);
                item.logicalpath = filepath;

                // The placeholder with id -2 lets a later entry of the same name in this call
                // match it; checkForUpload then returns -2, which is neither -1 nor non-negative,
                // so the repeat is neither queued nor chosen. Example: /a/x.jpg and /b/x.jpg to
                // "/d" queue only the first.
                FileInfo tmpInfo = new FileInfo();
                tmpInfo.name = item.name;
                tmpInfo.id = -2;
                tmpInfo.destpath = destPath;

                infos.add(tmpInfo);
                items.add(item);
                ispauses.add(ispause);
            }

        }
        ids = insertUploads(items, ispauses);
        // With no stored file chosen, the first newly inserted id is started, unless an upload is
        // already running.
        if (startid == -1 && ids.size() > 0 && !isupLoading(mContext)) {
            startid = ids.get(0);
        }
        if (startid != -1) {
            onStartUploadOneFile(startid);
        }

        ProgressUtils.getInstance().updateloadNumbers(mContext);

        return 0;
    }

    private String[] photoTypes;
    private String[] videoTypes;
    private String[] audioTypes;

    /**
     * Tries PHOTO, AUDIO, then VIDEO; once one matches, later calls pass it through, so the first
     * match wins. Example: "clip.mp4" becomes "CLIP.MP4", ends with ".MP4" and yields VIDEO; a
     * null name or "notes.txt" stays FILE.
     */
    private String getMediatypeByName(String name) {
        String mediatype = FILE;
        if (name != null) {
            mediatype = formatMediatype(name, PHOTO, mediatype);
            mediatype = formatMediatype(name, AUDIO, mediatype);
            mediatype = formatMediatype(name, VIDEO, mediatype);
        }
        return mediatype;
    }

    /**
     * Searches only while the result is still FILE; an earlier match is returned untouched.
     */
    private String formatMediatype(String name, String mediatype, String defaultmediatype) {
        if (FILE.equals(defaultmediatype)) {
            for (String m : getFormat(mediatype)) {
                if (name.toUpperCase().endsWith(m)) {
                    return mediatype;
                }
            }
        }
        return defaultmediatype;
    }

    /**
     * An unknown label gets an empty array, so formatMediatype falls back to its default.
     */
    private String[] getFormat(String mediatype) {
        String[] tmpfortmat;
        if (PHOTO.equals(mediatype)) {
            tmpfortmat = photoTypes;

        } else if (VIDEO.equals(mediatype)) {
            tmpfortmat = videoTypes;

        } else if (AUDIO.equals(mediatype)) {
            tmpfortmat = audioTypes;
        } else {
            tmpfortmat = new String[0];
        }
        return tmpfortmat;
    }

    public static boolean isupLoading(Context mContext) {
        return false;
    }

    public static boolean isdownLoading(Context mContext) {
        return false;
    }

    /**
     * Passing Integer.MAX_VALUE asks for every running service, so a match by fully qualified
     * class name is not cut off by a list limit.
     */
    private static boolean isServiceRunning(String className, Context mContext) {
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningServiceInfo runningService : am.getRunningServices(Integer.MAX_VALUE)) {
            LogCat.d("getClassName = " + runningService.service.getClassName());
            if (className.equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the first row with the same file name and destination path, or -1 when
     * either argument is null or nothing matches.
     */
    private long checkForUpload(ArrayList<FileInfo> infos, String filename, String uploadpath) {
        long id = -1;
        if (filename != null && uploadpath != null) {
            for (FileInfo info : infos) {
                if (filename.equals(info.name) && uploadpath.equals(info.destpath)) {
                    id = info.id;
                    break;
                }
            }
        }
        return id;
    }

    private void onStartUploadOneFile(long id) {
        startUploadService(id);
    }

    private long insertUpload(UploadItem item, int ispause) {
        File f = new File(item.filePath);
        long id = DataBaseUtils.getInstance(mContext).insert(item.filePath, item.uploadPath, 1, ispause, f.getName(), f.length(), item);
        return id;
    }

    /**
     * Builds parallel lists in which index i of each, including ispauses, describes items.get(i),
     * so items and ispauses must have the same length; an empty batch returns an empty list
     * without touching the database.
     */
    private ArrayList<Long> insertUploads(ArrayList<UploadItem> items, ArrayList<Integer> ispauses) {
        int size = items.size();
        ArrayList<String> srcpaths = new ArrayList<String>();
        ArrayList<String> destpaths = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Long> filesizes = new ArrayList<Long>();
        ArrayList<Long> ids = new ArrayList<Long>();

        if (size == 0) {
            return ids;
        }

        for (int i = 0; i < size; i++) {
            UploadItem item = items.get(i);
            int ispause = ispauses.get(i);
            File f = new File(item.filePath);

            srcpaths.add(item.filePath);
            destpaths.add(item.uploadPath);
            names.add(f.getName());
            filesizes.add(f.length());
        }
        ids = DataBaseUtils.getInstance(mContext).inserts(srcpaths, destpaths, 1, ispauses, names, filesizes, items);

        return ids;
    }

    /**
     * Only the row id is passed; the service has to read the rest of the job from the database.
     */
    private void startUploadService(long id) {
        Intent intent = new Intent(mContext, BackgroundUploadInfoService.class);
        intent.putExtra("id", id);
        mContext.startService(intent);

    }

    /**
     * Load state 2 marks the row as a download; the item's logical path is stored as the source.
     */
    private long insertDownload(Item item, String savePath, int ispause) {
        LogCat.d("item.logicalpath = " + item.logicalpath);
        long id = -1;

        id = DataBaseUtils.getInstance(mContext).insert(item.logicalpath, savePath, 2, ispause, item.name, item.filesize, item);
        return id;
    }

    // loadStatus 2 is a download, 1 an upload
    public void onStartNext(long id, int loadState) {
        FileInfo fileInfo = DataBaseUtils.getInstance(mContext).queryNext(id, loadState);
        LogCat.d("fileInfo.loadStatus = " + fileInfo.loadStatus + " " + loadState + " " + fileInfo.destpath);
        LogCat.d("lastid = " + id + " , id = " + fileInfo.id);
        if (fileInfo.id != -1) {
            if (fileInfo.loadStatus == 2 && !isdownLoading(mContext)) {
                startDownloadService(fileInfo.id, (Item) fileInfo.item, fileInfo.destpath, false);
            } else if (fileInfo.loadStatus == 1 && !isupLoading(mContext)) {
                startUploadService(fileInfo.id);
            }
        } else {
            DataBaseUtils.getInstance(mContext).close();
        }
    }

    public void startDownload(Item item, String savePath, boolean isTempFile) {
        // The row is stored with pause flag 2 before the service starts, so the service receives a
        // real row id.
        long id = insertDownload(item, savePath, 2);
        startDownloadService(id, item, savePath, isTempFile);
    }

    public void startDownloadService(long id, Item item, String savePath, boolean isTempFile) {
        // The intent carries the row id, the serialized item, the save path and load state 2, and
        // is built on the application context rather than the caller's.
        Intent intent = new Intent(mContext.getApplicationContext(), BackgroundDownloadService.class);
        intent.putExtra("id", id);
        intent.putExtra("data", item);
        intent.putExtra("path", savePath);
        intent.putExtra("loadState", 2);
        mContext.startService(intent);
    }

}

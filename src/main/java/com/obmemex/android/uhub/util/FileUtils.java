/*
 * Handles the app's on-device storage and its upload limits. A single shared instance builds
 * folders under the external storage root: cache, large-picture cache, downloads, hidden temp
 * downloads, message and playback. It also resolves, checks and deletes files by name inside those
 * folders. Static helpers format byte counts, delete folder trees, validate remote folder names,
 * and check upload selections against size, count and free-space limits, showing a CustomDialog
 * when a limit is hit. Each folder getter calls mkdirs on every call, so callers need no setup
 * step beyond external storage being mounted, which checkSDCardExist reports.
 */
package com.obmemex.android.uhub.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.service.SpaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Singleton class with file io methods
 *
 */
public class FileUtils {

    /**
     * base name of cache dir
     * BASE_PATH + CACHE
     */
    private static final String BASE_PATH = "";
    /**
     * Paths resolved against the external storage root; the three uHub entries share one uHub
     * parent folder, and the leading dot in TEMPDOWNLOADS makes that folder a hidden one.
     */
    private static final String CACHE = "uHub/uHub_cache";
    private static final String LPICCACHE = "uHub/uHub_cache_lpic";
    private static final String DOWNLOADS = "uHub/uHub_download";
    private static final String TEMPDOWNLOADS = "uHub/.uHub_download";
    /**
     * Unlike the uHub paths, these two folders sit directly under the external storage root.
     */
    private static final String MARKETMESSAGE = "message";
    private static final String PLAYBACK = "playback";

    protected FileUtils() {
    }

    /**
     * Created when the class loads, and never reassigned in this class, so getInstance returns
     * this same object every time without locking.
     */
    private static FileUtils instance = new FileUtils();

    /**
     * get the single instance
     *
     * @return the single instance
     */
    public static FileUtils getInstance() {
        return instance;
    }

    /**
     * Resolves BASE_PATH against the external storage root and tries to create it if absent; the
     * mkdir result is ignored, so the returned File may not exist if creation failed.
     */
    private File getBasePath() {

        File sdCardRoot = Environment.getExternalStorageDirectory();
        File basepath = new File(sdCardRoot, BASE_PATH);
        if (!basepath.exists()) {
            basepath.mkdir();
        }

        if (!basepath.isDirectory()) {
            basepath.mkdir();
        }

        return basepath;
    }

    /**
     * get the full name of cache dir
     *
     * @return return the full name of cache
     */
    public String getCacheDir() {
        // Uses mkdirs so the parent uHub folder is created too; creation errors are not reported,
        // and the same path string is returned either way.
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File cachePath = new File(sdCardRoot, CACHE);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }

        if (!cachePath.isDirectory()) {
            cachePath.mkdir();
        }
        return cachePath.getPath();
    }

    /**
     * Same create-on-demand pattern as getCacheDir, for the large-picture cache used by
     * saveLPicToCache and both isCacheFileExist checks.
     */
    private String getLPicCacheDir() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File cachePath = new File(sdCardRoot, LPICCACHE);
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }

        if (!cachePath.isDirectory()) {
            cachePath.mkdir();
        }
        return cachePath.getPath();
    }

    /**
     * Download folder that getDownloadedFile, both isDownFileExist checks and removeLocalFile
     * resolve names against.
     */
    public String getDownloadDir() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File downloadPath = new File(sdCardRoot, DOWNLOADS);
        if (!downloadPath.exists()) {
            downloadPath.mkdirs();
        }

        if (!downloadPath.isDirectory()) {
            downloadPath.mkdir();
        }
        return downloadPath.getPath();
    }

    /**
     * Hidden staging folder under uHub; delTempFolder removes it with its contents, and the next
     * call here creates it again.
     */
    public String getTempDownloadDir() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File downloadPath = new File(sdCardRoot, TEMPDOWNLOADS);
        if (!downloadPath.exists()) {
            downloadPath.mkdirs();
        }

        if (!downloadPath.isDirectory()) {
            downloadPath.mkdir();
        }
        return downloadPath.getPath();
    }
    
    /**
     * Uses mkdir, not mkdirs, so the folder is created only when its parent already exists; the
     * path is returned whether or not creation happened.
     */
    public String createNewDirectory(String path){
    	File downloadPath =new File(path);
    	if (!downloadPath.exists() && !downloadPath.isDirectory()) {
    		downloadPath.mkdir();
    	}
    	return downloadPath.getPath();
    }

    public String getMarketMessageCacheDir() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File messagePath = new File(sdCardRoot, MARKETMESSAGE);
        if (!messagePath.exists()) {
            messagePath.mkdirs();
        }

        if (!messagePath.isDirectory()) {
            messagePath.mkdir();
        }
        return messagePath.getPath();
    }

    public String getPlaybackPositionCacheDir() {
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File positionPath = new File(sdCardRoot, PLAYBACK);
        if (!positionPath.exists()) {
            positionPath.mkdirs();
        }

        if (!positionPath.isDirectory()) {
            positionPath.mkdir();
        }
        return positionPath.getPath();
    }

    /**
     * Resolves relativePath under getBasePath, which is created if missing; the file itself is not
     * created.
     */
    public File getFile(String relativePath) {
        return new File(getBasePath(), relativePath);
    }

    /**
     * get cache file
     *
     * @param fileName
     *         file name e.g. yum.3gp.full.3gp
     * @return
     */
    public File getCacheFile(String fileName) {
        // Only builds the path inside the cache folder; nothing is written, so callers must check
        // existence themselves.
        File newFile = new File(getCacheDir(), fileName);
        return newFile;
    }

    public File getLPicCacheFile(String fileName) {
        File newFile = new File(getLPicCacheDir(), fileName);
        return newFile;
    }

    public File getDownloadedFile(String fileName) {
        return new File(getDownloadDir(), fileName);
    }

    /**
     * Deletes only regular files at the top level of the cache folder: fileFileFilter skips
     * directories and the null directory filter stops the walk from descending, so subfolders and
     * their contents remain.
     */
    public void cleanCache() {
        File cachePath = new File(getCacheDir());
        Iterator<File> toBeDeleteFile = org.apache.commons.io.FileUtils.iterateFiles(cachePath,
                                                                                     FileFilterUtils.fileFileFilter(),
                                                                                     null);

        while (toBeDeleteFile.hasNext()) {
            File file = toBeDeleteFile.next();
            file.delete();
        }
    }

    public void cleanExpiredPositionCache() {
        // Walks the app's internal files directory, the same one getFileFromData writes into, so
        // any top-level file there older than the cutoff is removed, not only playback data.
        File playbackPositionPath = SpaceService.getInstance().ctx.getFilesDir();
        Calendar tmp = Calendar.getInstance(); // now
        // Subtracting the hour of day moves back to the midnight hour while keeping minutes and
        // seconds, so 15:40 on the 10th becomes 00:40 on the 10th, then 00:40 on the 8th after the
        // two-day step.
        int minusHour = 0 - tmp.get(Calendar.HOUR_OF_DAY);
        tmp.add(Calendar.HOUR, minusHour);
        tmp.add(Calendar.DAY_OF_MONTH, -2); // two days back
        // With acceptOlder true, files last modified at or before the cutoff are deleted. The null
        // directory filter keeps the walk to the top level of the app's files folder.
        Iterator<File> toBeDeleteFile = org.apache.commons.io.FileUtils.iterateFiles(playbackPositionPath,
                                                               FileFilterUtils.ageFileFilter(tmp.getTime(), true),
                                                               null);
        while (toBeDeleteFile.hasNext()) {
            File file = toBeDeleteFile.next();
            file.delete();
        }
    }

    public boolean isDownFileExist(Long length, String filename) {
        boolean exist = false;
        File localFile = null;
        localFile = new File(getDownloadDir(), filename);
        // A download counts as present only when the file exists and its size equals length
        // exactly, so a partly written file reads as absent; a null length throws
        // NullPointerException on unboxing once the file exists.
        if (localFile.exists() && localFile.length() == length) {
            exist = true;
        }
        return exist;
    }

    /**
     * Determine if a given name of file exists in download directory
     *
     * @param fileName
     *         determined file name
     * @return true if exists, otherwise return false
     */
    public boolean isDownFileExist(String fileName) {
        boolean exist = false;
        File localFile = null;
        localFile = new File(getDownloadDir(), fileName);
        // Directories and dot-prefixed hidden files are not counted, even when the name matches.
        if (localFile.exists() && !localFile.isHidden() && localFile.isFile()) {
            exist = true;
        }

        return exist;
    }

    public boolean isCacheFileExist(Long length, String filename) {
        boolean exist = false;
        File localFile = null;
        // Looks in the large-picture cache folder, not getCacheDir, with the same exact-size rule
        // as isDownFileExist(Long, String).
        localFile = new File(getLPicCacheDir(), filename);
        if (localFile.exists() && localFile.length() == length) {
            exist = true;
        }
        return exist;
    }

    /**
     * Determine if a given name of file exists in caches directory
     *
     * @param filename
     *         determined file name
     * @return true if exists, otherwise return false
     */
    public boolean isCacheFileExist(String filename) {
        boolean exist = false;
        File localFile = null;
        localFile = new File(getLPicCacheDir(), filename);
        if (localFile.exists() && !localFile.isHidden() && localFile.isFile()) {
            exist = true;
        }

        return exist;
    }

    /**
     * Determine if a given name of file exists in given directory
     *
     * @param filename
     *         determined file name
     * @return true if exists, otherwise return false
     */
    public boolean isFileExist(String dir, String filename) {
        File localFile = null;
        localFile = new File(dir, filename);
        // exists() is also true for a directory, unlike the download and cache checks above.
        return localFile.exists();
    }

    /**
     * Determine if a file exists at the given path
     *
     * @param fullPath
     *         determined file path
     * @return true if exists, otherwise return false
     */
    public boolean isFileExist(String fullPath) {
        File localFile = null;
        localFile = new File(fullPath);
        return localFile.exists();
    }

    public void removeLocalFile(String localPath) {
        String filePath = "";
        // A cloud path has its prefix swapped for the download folder, so /SPACE/CLOUD/a/b.jpg
        // maps to the download dir plus /a/b.jpg; any other path, such as /x.txt, is appended as
        // it is.
        if (localPath.startsWith("/SPACE/CLOUD")) {
            filePath = getDownloadDir() + localPath.substring("/SPACE/CLOUD".length());
        } else {
            filePath = getDownloadDir() + localPath;
        }
        File localFile = new File(filePath);
        // Only visible regular files are deleted; directories and dot-prefixed files are left, and
        // a failed delete is silent.
        if (localFile.exists() && !localFile.isHidden() && localFile.isFile()) {
            localFile.delete();
        }
    }

    public File getFileFromData(String name) {
        // Resolves against the app's internal files directory through the SpaceService context. A
        // missing file is created empty; if that throws, the stack trace is printed and the File
        // is still returned.
        File file = new File(SpaceService.getInstance().ctx.getFilesDir(), name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    public boolean checkSDCardExist() {
        boolean exist = false;
        String status = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            exist = true;
        }
        return exist;
    }

    public long sdcardAvail() {
        File sdcardDir = android.os.Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdcardDir.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Both factors are long, so the product does not overflow: 1,000,000 free blocks of 4096
        // bytes give 4,096,000,000 bytes.
        long leftSpace = availCount * blockSize;
        return leftSpace;
    }

    /**
     * getMaxSize by network
     * @param context
     * @param fileSize need be download file size
     * @return true if fileSize more then max size of allowed
     */
    public boolean isMoreThanMaxAllowedSize(Context context, long fileSize) {
        boolean more = false;
        long maxSize = 0;
        // Wi-Fi allows up to maxWifiFileSize (5 GB); any other state falls back to maxFileSize
        // (100 MB).
        if (NetworkStatusHelper.getInstance().isWifiConnected(context)) {
            maxSize = FileUtils.maxWifiFileSize;
        } else {
            maxSize = FileUtils.maxFileSize;
        }
        
        // The >= test means a file of exactly the limit, such as 104857600 bytes off Wi-Fi,
        // already counts as over.
        if (fileSize >= maxSize) {
            more = true;
        }
        return more;
    }

    /**
     * checks against the data connection limit
     * @param fileSize
     * @return
     */
    public boolean isMoreThanMaxAllowedSize(long fileSize) {
        boolean more = false;
        // Applies only the 100 MB data-connection limit, whatever the current connection is.
        if (fileSize >= FileUtils.maxFileSize) {
            more = true;
        }
        return more;
    }

    /**
     * Max file size allowed over data connection
     * 100 MB
     */
    public static final long maxFileSize = 100 * 1024 * 1024;
    /**
     * Max file size allowed over wifi connection
     * 5 GB
     */
    public static final long maxWifiFileSize = 5 * 1024L * 1024L * 1024L;
    /**
     * Max number of file allowed at any time
     * 
     */
    public static final int maxFileNum = 300;
    /**
     * Storage available, -1 until set
     */
    public static long availableSize = -1;

    /**
     * 获取精确的文件大小
     * exact value : KB   MB   GB
     * @param totalSize
     * @return
     */
    public static String showExactFileSize(long totalSize) {

        // The pattern always keeps two decimals, which removeDot00 then strips when both are zero.
        DecimalFormat decimalFormat = new DecimalFormat("######0.00");
        StringBuilder fileSizeBuilder = new StringBuilder();
        final long KB = 1024;
        // totalSize / KB is long division, so the sub-kilobyte remainder is dropped before the
        // double is used. 1536 bytes gives 1 and prints 1KB, anything under 1024 bytes prints 0KB,
        // and 1572864 bytes gives 1536, which passes 1024 and prints 1.50MB.
        double tmp = totalSize / KB;
        // Each step divides by 1024 once more, and GB is the largest unit, so 2048 GB prints as
        // 2048GB.
        if (tmp >= 1024) {
            tmp = tmp / 1024;
            if (tmp >= 1024) {
                tmp = tmp / 1024;
                fileSizeBuilder.append(removeDot00(decimalFormat.format(tmp))).append("GB");
            } else {
                fileSizeBuilder.append(removeDot00(decimalFormat.format(tmp))).append("MB");
            }
        } else {
            fileSizeBuilder.append(removeDot00(decimalFormat.format(tmp))).append("KB");
        }
        return fileSizeBuilder.toString();
    }

    public static String removeDot00(String str) {
        String result = str;
        String needRemove = ".00";
        if (str.contains(needRemove)) {

            // replace removes every occurrence, not only a trailing one; with the two-decimal
            // pattern from showExactFileSize only the tail can match, so 12.00 becomes 12 while
            // 1.50 stays.
            result = str.replace(needRemove, "");
        }
        return result;
    }

    public void saveLPicToCache(String imageName, byte[] bitmap) {
        try {
            File file = getLPicCacheFile(imageName);
            // FileOutputStream truncates an existing file, so a picture with the same name is
            // overwritten; any failure, including a missing folder or full storage, is only
            // logged.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmap);
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            Log.w("Example_App", "saveLImageToCache faild to write sd card", ex);
        }
    }

    /**
     * 删除temp文件夹
     */
    public static void delTempFolder() {
        // Builds the temp path directly rather than through getTempDownloadDir, which would create
        // the folder before it is deleted.
        File sdCardRoot = Environment.getExternalStorageDirectory();
        File downloadPath = new File(sdCardRoot, TEMPDOWNLOADS);
        delFolder(downloadPath.getPath());
    }

    /**
     * 删除文件夹
     */
    @SuppressWarnings("unused")
    public static void delFolder(String folderPath) {
        // Any exception from the recursive delete is swallowed, and the final delete succeeds only
        // if the folder ended up empty.
        try {
            delAllFile(folderPath); //删除完里面所有内容
            String filePath = folderPath;
            filePath = filePath.toString();
            File myFilePath = new File(filePath);
            myFilePath.delete(); //删除空文件夹
        } catch (Exception e) {

        }
    }

    /**
     * 删除文件夹下所有文件
     */
    public static boolean delAllFile(String path) {
        // Returns true only if at least one subdirectory was found and processed; a folder holding
        // only files, a missing path or a plain file returns false even when files were removed.
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // Avoids a doubled separator when path already ends with one.
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            // The subdirectory is cleared first because delFolder can remove it only once it is
            // empty.
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]); //先删除文件夹里面的文件
                delFolder(path + "/" + tempList[i]); //再删除空文件夹
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Checking remote directory name before creation
     *
     * @param name
     *         directory name
     * @return flag, true if it's validated, false if validated fail
     */
    public static boolean validateRemoteFolderName(String name) {
        // Rejects a name containing any of the nine characters \ / : * ? " < > |; every other name
        // passes, including an empty one.
        boolean validated = true;
        if (name.contains("\\")) {
            validated = false;
        }
        if (name.contains("/")) {
            validated = false;
        }
        if (name.contains(":")) {
            validated = false;
        }
        if (name.contains("*")) {
            validated = false;
        }
        if (name.contains("?")) {
            validated = false;
        }
        if (name.contains("\"")) {
            validated = false;
        }
        if (name.contains("<")) {
            validated = false;
        }
        if (name.contains(">")) {
            validated = false;
        }
        if (name.contains("|")) {
            validated = false;
        }

        return validated;
    }

    /**
     *
     * @param activity
     * @param fileSize one file
     * @return true if a limit is exceeded and a warning was shown
     */
    public static boolean checkUpload(Activity activity, long fileSize, long totalSize, int filesNum, long availableSize) {

        boolean result = false;
        // maxSize is the 5 GB value, since getMaxSize does not depend on the connection.
        long maxSize = FileUtils.getMaxSize(activity);
        // Checks run in order and stop at the first hit, so at most one dialog is shown: single
        // file size, then file count over 300, then total size, then total against availableSize.
        // Each comparison is strict, so a value equal to a limit passes.
        if (fileSize > maxSize) {
            showWarnigDialog(activity, R.string.text_file_too_big);
            result = true;

        } else if (filesNum > FileUtils.maxFileNum) {
            showWarnigDialog(activity, R.string.text_file_num_over);
            result = true;

        } else if (totalSize > maxSize) {
            showWarnigDialog(activity, R.string.text_file_too_big);
            result = true;

        } else if (totalSize > availableSize) {
            showWarnigDialog(activity, R.string.text_file_totalsize_too_big);
            result = true;
        }

        return result;
    }

    /**
     * check file upload is alert
     * @param activity
     * @param fileSize
     * @param handler
     * @param task
     */
    public static void checkUploadWithMoble(Activity activity, long fileSize, Handler handler, Runnable task) {
        LogCat.d("file length = " + fileSize + " NetworkStatusHelper.getInstance().isMobileConnected(activity) = " + NetworkStatusHelper.getInstance()
                .isMobileConnected(activity));
        // Only a mobile connection with more than 100 MB asks first; then the task runs only if
        // the user confirms, while every other case posts it to the handler at once.
        if (NetworkStatusHelper.getInstance().isMobileConnected(activity) && fileSize > FileUtils.maxFileSize) {
            String strSize = FileUtils.showExactFileSize(fileSize);
            // The size is shown as text from showExactFileSize, so 209715200 bytes appears as
            // 200MB.
            String message = activity.getString(R.string.text_warn_use_moble_network, strSize);

            showWarnigDialog(activity, message, handler, task);
        } else {
            handler.post(task);
        }
    }

    /**
     * @param activity
     * @param paths
     * @param availableSize
     * @return true if a limit is exceeded and a warning was shown
     */
    public static boolean checkUpload(Activity activity, ArrayList<String> paths, long availableSize) {
        long maxSize = FileUtils.getMaxSize(activity);
        long totalfilesize = 0;
        // Up to 300 paths are accepted; more shows the count warning before any file is read.
        if (paths.size() <= FileUtils.maxFileNum) {
            for (String path : paths) {
                File tmpFile = new File(path);
                // File.length returns 0 for a missing path, so such entries add nothing to the
                // total.
                long filesize = tmpFile.length();
                // Unlike the overload taking sizes, these comparisons use >=, and the running
                // total is checked after each file, so the loop returns on the first file that
                // brings the sum to the size limit or to availableSize.
                if (filesize >= maxSize) {
                    LogCat.d("filesize = " + filesize + " path = " + path);
                    showWarnigDialog(activity, R.string.text_file_too_big);
                    return true;
                }
                totalfilesize += filesize;
                if (totalfilesize >= maxSize) {
                    showWarnigDialog(activity, R.string.text_file_too_big);
                    LogCat.d("totalfilesize = " + totalfilesize);
                    return true;
                } else if (totalfilesize >= availableSize) {
                    LogCat.d("availableSize = " + availableSize + " path = " + path + " totalfilesize = " + totalfilesize);
                    showWarnigDialog(activity, R.string.text_file_totalsize_too_big);
                    return true;
                }

            }
        } else {
            showWarnigDialog(activity, R.string.text_file_num_over);
            return true;
        }
        return false;
    }

    public static boolean checkUpload(Activity activity, ArrayList<MediaItem> items, long availableSize, int selectFilesNum) {

        ArrayList<String> paths = new ArrayList<String>();
        // Only each item's logicalpath is used; sizes come from reading those paths in the
        // delegated check.
        for (MediaItem item : items) {
            paths.add(item.logicalpath);
        }

        return checkUpload(activity, paths, availableSize);

    }

    private static void showWarnigDialog(Activity activity, int resourceId) {
        Activity galleryActivity = activity;
        // For an activity embedded as a child, the dialog is attached to its parent activity
        // instead.
        if (activity.isChild()) {
            galleryActivity = activity.getParent();
        }
        CustomDialog dialog = new CustomDialog(galleryActivity);
        dialog.setTitle(R.string.copy2ClipboardNotice);

        String strGB = null;
        // Because getMaxSize always returns maxWifiFileSize, this picks 5GB; the label is the
        // single format argument of the resource string.
        if (FileUtils.getMaxSize(activity) == FileUtils.maxWifiFileSize) {
            strGB = "5GB";
        } else {
            strGB = "100MB";
        }
        String temp = String.format(activity.getString(resourceId), strGB);

        dialog.setDialogMessage(temp, 0);

        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private static void showWarnigDialog(Activity activity, String strWarnMessage, final Handler handler, final Runnable task) {
        Activity galleryActivity = activity;
        if (activity.isChild()) {
            galleryActivity = activity.getParent();
        }

        CustomDialog dialog = new CustomDialog(galleryActivity);
        dialog.setTitle(R.string.copy2ClipboardNotice);
        dialog.setDialogMessage(strWarnMessage, 0);

        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming posts the deferred task to the handler before dismissing; cancel only
                // dismisses, so the task is dropped.
                handler.post(task);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public static long getMaxSize(Activity activity) {
        // The activity argument is not read; every caller gets the 5 GB Wi-Fi limit regardless of
        // connection.
        long maxSize = FileUtils.maxWifiFileSize;
        return maxSize;
    }

    public static String getConfirmString(int resId, String fileName, Context context) {
        Resources res = context.getResources();
        // fileName is passed as the format argument to the string with id resId.
        String result = res.getString(resId, fileName);
        return result;
    }
}

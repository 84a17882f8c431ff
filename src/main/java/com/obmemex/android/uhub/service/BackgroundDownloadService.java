/*
 * Runs several file downloads at once in an Android service, each handled by a Downloader kept in
 * a map keyed by database row id. A start command registers a Downloader while below the
 * configured maximum, marks the row running and runs it on a background executor; when it ends the
 * entry is removed and BackGroundLoadService.onStartNext starts the next queued row. A broadcast
 * receiver handles cancel and pause actions, cancels the matching Downloaders, then trims or
 * refills the running set to the current maximum. onDestroy unregisters the receiver and cancels
 * whatever is still running.
 */
package com.obmemex.android.uhub.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.obmemex.android.uhub.SpaceApplication;
import com.obmemex.android.uhub.gallery.AsyncTask;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.MediaUtils;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.Timer;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class BackgroundDownloadService extends Service {
    long id;

    private boolean isPause = false;
    private LoadReceiver receiver;
    private Long mFileSize = 0l;
    private Long mDownloadFileSize = 0l;
    private int i = 0;
    private String mVersion = "";
    private Boolean isFinished = false;
    public final static int SUCEESS = 11;
    public final static int UNZIP_FAILD = 12;
    private final int CAPACITY = 50 * 1024;
    private Timer mTimer = null;
    private Item downloadItem = null;
    boolean isCancel = false;
    boolean cancelConfirm = false;
    /**
     * Insertion order matters: handlerThreadCount suspends the entries past the limit, which are
     * the most recently added.
     */
    private Map<Long, Downloader> downloaders = new LinkedHashMap<Long, Downloader>();
    /**
     * handlerThreadCount ignores a configured maximum outside 1 to 5.
     */
    private final static int MAX_COUNT = 5;
    private final static int MIN_COUNT = 1;
    private final static String VIDEO = "VIDEO";
    int latProgress = -1;
    private File mSaveLocalFile;
    private boolean isTempFile = false;
    private Item mItem;
    private String mSavePath;
    /**
     * Guards the size check and insert in onStartCommand; because tryLock is used, a command
     * arriving while the lock is held is dropped without changing its row state.
     */
    private ReentrantLock lock = new ReentrantLock();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mVersion = ((SpaceApplication) getApplicationContext()).version;
        receiver = new LoadReceiver();
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(receiver, new IntentFilter("com.obmemex.android.uhub.LOAD_ACTION"));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing id extra gives -1, and the command is then ignored.
            id = intent.getLongExtra("id", -1);
            mItem = (Item) intent.getSerializableExtra("data");
            mSavePath = intent.getStringExtra("path");
            LogCat.d("Service onStartCommand id = " + id + " downloaders.size() = " + downloaders.size());
            if (id != -1) {
                boolean canUpload = false;
                if (lock.tryLock()) {
                    try {
                        int count = MediaUtils.getMaxDownloadCount(this);
                        // Example: with a maximum of 3 and 3 running, the row is set to state 0
                        // and nothing starts.
                        if (downloaders.size() < count) {
                            Downloader downloader = new Downloader(getApplicationContext(), id);
                            downloaders.put(id, downloader);
                             canUpload=true;
                        } else {
                            DataBaseUtils.getInstance(this).updateFileState(id, 0);
                        }
                    } finally {
                        lock.unlock();
                    }
                     // The state update and the start run after the lock is released, so database
                     // and thread work are not done while holding it.
                     if (canUpload) {
                        DataBaseUtils.getInstance(this).updateFileState(id, 2);
                        startDownload(id);
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Calls startNext first, so another queued row may start at once; the Downloader then runs on
     * LOAD_THREAD_EXECUTOR, and done removes it and starts the next row while there is room.
     */
    private void startDownload(final long id) {
        LogCat.d("getApplicationContext() = " + getApplicationContext());
        LogCat.d("id = " + id);

        startNext(id);
        // Read once before the task runs; if the id is no longer mapped, doSeverRequest does
        // nothing.
        final Downloader downloader = downloaders.get(id);
        new AsyncServerTask(this) {

            @Override
            protected Object doSeverRequest(Object... objs) throws BusinessException, SocketException {
                if (downloader != null) {
                    downloader.onStartCommand();
                }
                return null;
            }

            @Override
            protected void done(Object result) {
                ProgressUtils.getInstance().stopProgress(BackgroundDownloadService.this.getApplicationContext());
                downloaders.remove(id);
                LogCat.d("Service onStopCommand id = " + id + " downloaders.size() = " + downloaders.size());
                if (canDownloadedNext()) {
                    startNext(id);
                }

            }

            @Override
            protected void doSuccess(Object result) {
            }

        }.executeOnExecutor(AsyncTask.LOAD_THREAD_EXECUTOR, "");

    }


    /**
     * Brings the running set to maxCount. Example: maxCount 2 with 4 running sets the rows at
     * positions 2 and 3 to state 0 and suspends them; below the limit, the next row after the
     * first key is started. Nothing happens when the map is empty.
     */
    private void handlerThreadCount(int maxCount) {
        java.util.Iterator<Long> it = null;
        Long tmpid = 0l;
        int currentCount = 0;
        currentCount = downloaders.size();

        if (maxCount >= MIN_COUNT && maxCount <= MAX_COUNT && currentCount > 0) {
            ArrayList<Downloader> arr = new ArrayList<Downloader>();
            arr.addAll(downloaders.values());

            if (currentCount > maxCount) {
                for (int i = maxCount; i < currentCount; i++) {
                    DataBaseUtils.getInstance(getApplicationContext()).updateFileState(arr.get(i).id, 0);
                    suspendedTask(arr.get(i));
                }
            } else if (currentCount < maxCount) {
                it = downloaders.keySet().iterator();
                if (it.hasNext()) {
                    tmpid = it.next();
                    startNext(tmpid);
                }
            }

        }
    }

    /**
     * True while the number of running Downloaders is below the count from
     * MediaUtils.getMaxUploadCount.
     */
    private boolean canDownloadedNext() {
        int count = MediaUtils.getMaxUploadCount(this);

        if (downloaders.size() < count) {
            return true;
        }
        return false;
    }

    /**
     * Load state 2 selects download rows for the next job.
     */
    private void startNext(long id) {
        BackGroundLoadService service = new BackGroundLoadService(getApplicationContext());
        service.onStartNext(id, 2);
    }

    /**
     * Broadcasts a media scan for the path, which is prefixed with the file scheme and so must be
     * absolute.
     */
    public void scanOneFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + path);
        intent.setData(uri);
        this.sendBroadcast(intent);
    }

    /**
     * This wrapper and the two below are null-safe because map lookups by id can return null.
     */
    private void cancelTask(Downloader downloader) {
        if (downloader != null) {
            downloader.cancelTask();
        }
    }


    private void waitingTask(Downloader downloader) {
        if (downloader != null) {
            downloader.waitingTask();
        }
    }


    private void suspendedTask(Downloader downloader) {
        if (downloader != null) {
            downloader.suspendedTask();
        }
    }

    private class LoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // loadState picks the action, state_load qualifies it and id selects the download; the
            // id defaults to 0.
            int loadState = intent.getIntExtra("loadState", 0);
            int status = intent.getIntExtra("state_load", 0);
            long compareid = intent.getLongExtra("id", 0);
            LogCat.d("loadState=" + loadState);

            Iterator<Long> it = null;
            Long tmpid = 0l;
            int maxCount = MediaUtils.getMaxDownloadCount(context);

            switch (loadState) {
                // Codes 3332 and -1 only set flags; 3343 acts only when state_load is 2, setting
                // isPause and cancelling downloads.
                case 3332:
                    isCancel = true;
                    break;
                case -1:
                    cancelConfirm = true;
                    break;
                case 3343:

                    if (status == 2) {
                        isPause = true;

                        // an id of -1 pauses every running download
                        if (compareid == -1) {
                            it = downloaders.keySet().iterator();
                            while (it.hasNext()) {
                                tmpid = it.next();
                                LogCat.d("pause file download id = " + tmpid);
                                cancelTask(downloaders.get(tmpid));
                            }
                        } else {
                            LogCat.d("pause file download id = " + compareid);
                            cancelTask(downloaders.get(compareid));
                        }
                    }
                    break;
            }
            // Runs after every broadcast, unknown codes included, so the running set is rebalanced
            // each time.
            handlerThreadCount(maxCount);
         }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);

        if (downloaders != null) {
            // Removing through the iterator empties the map while cancelling without a
            // ConcurrentModificationException.
            synchronized (downloaders) {
                java.util.Iterator<Long> it = downloaders.keySet().iterator();
                Long tmpid = 0l;
                while (it.hasNext()) {
                    tmpid = it.next();
                    LogCat.d("pause file download id = " + tmpid);
                    cancelTask(downloaders.get(tmpid));
                    it.remove();
                }
            }

        }

        if (mTmpDownloader != null) {
            synchronized (mTmpDownloader) {
                mTmpDownloader.cancelTask();
            }
        }

        super.onDestroy();
    }

    private Downloader mTmpDownloader = null;

}

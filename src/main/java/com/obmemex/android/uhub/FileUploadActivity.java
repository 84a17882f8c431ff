/*
 * Shows one local file named by the "filepath" extra, takes an upload destination through a "path"
 * extra (in onCreate or onNewIntent), and uploads the file there. The upload button checks size
 * and Wi-Fi limits, then checkFileExist asks the server about a same-named item, and
 * showProgressBarEvents runs UploadService on a background task and finishes the screen. Progress
 * comes in through a broadcast receiver and is passed on, like every other state change, as
 * numbered messages built by sendMsg for downHandler. bytesent, fileSize, closeTick and
 * progressDialog are shared between the UI thread, the receiver and the background tasks.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.NetworkException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UploadService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class FileUploadActivity extends BaseActivity {

    /**
     * Destinations are shown relative to this prefix: "/SPACE/CLOUD" displays as "/", and
     * "/SPACE/CLOUD/docs" as "/docs", because the first 12 characters are dropped whatever they
     * contain.
     */
    private static final String ROOT = "/SPACE/CLOUD";
    
    private TextView fileupload_filename;
    private TextView fileupload_filesize;
    private TextView fileupload_location;
    private TextView fileupload_filepath;
    private TextView fileupload_select_path;
    private Button fileupload_choose;

    private Button fileupload_rechoose;
    private Button fileupload_upload_now;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives only while the activity
     * exists.
     */
    private ProgressBroadcastReceiver br = new ProgressBroadcastReceiver();
    
    /**
     * The last byte count from a progress broadcast, compared against fileSize to tell partial
     * progress from completion.
     */
    private long bytesent = 0;
    /**
     * Seconds counted by showCloseTip; once nonzero, sendMsg attaches it to every message it
     * sends.
     */
    private int closeTick = 0;
    private long fileSize = 0L;
    
    private File file;
    private String logicpath;
    private ArrayList<String> fileList;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private DownHandler downHandler;
    
    /**
     * An upload whose result code equals this value is treated as refused for lack of storage.
     */
    public static final int RESULT_CODE_EXCEED_STORAGE = 50304;
    
    private boolean isProgressBarShown = false;

    @Override
    protected CharSequence getTitleText() {
        return getResources().getText(R.string.file_upload);
    }
    
    @Override
    protected CharSequence getTitleButtonText() {
        return null;
    }

    @Override
    protected void onTitleButtonClick() {
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
    }

    @Override
    protected int getMainLayoutID() {
        return R.layout.fileupload;
    }

    /**
     * The flag selects the payload: 0 carries fileSize, 1 carries bytesent, 5 carries the file
     * name; 2, 4, 6, 7 and -1 carry only the flag plus closeTick. Sizes are cast to int, so values
     * above 2,147,483,647 bytes do not fit.
     */
    private void sendMsg(int flag) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        if (flag == 0) {
            bundle.putInt("download file total size", (int) this.fileSize);
            message.setData(bundle);
        } else if (flag == 1) {
            bundle.putInt("download file size", (int) bytesent);
            message.setData(bundle);
        }
        // This is checked separately from the flag, so after the countdown starts even progress
        // messages carry the tick.
        if (closeTick != 0) {
            bundle.putInt("download close view", closeTick);
            message.setData(bundle);
        }
        if (flag == 5) {
            bundle.putString("com.obmemex.android.multifileselection.filename", file.getName());
            message.setData(bundle);
        }
        message.what = flag;
        downHandler.sendMessage(message);
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread. After a one-second wait it
     * sends flag 4 with closeTick 1, 2, 3 and 4, one second apart, about five seconds in total.
     */
    private void showCloseTip() {
        try {
            boolean over = false;
            Thread.sleep(1000);
            while (!over){
                closeTick++;
                sendMsg(4);
                if(closeTick >= 4)
                    over = true;
                Thread.sleep(1000);
            }
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Marker in the shared cache map. A finished upload removes it and onResume puts it back.
        if(!CacheManager.getCacheMap().containsKey("popup_file_chooser")){
            CacheManager.getCacheMap().put("popup_file_chooser", 0);
        }
        
        fileupload_filename = (TextView) findViewById(R.id.fileupload_filename);
        fileupload_filesize = (TextView) findViewById(R.id.fileupload_filesize);
        fileupload_location = (TextView) findViewById(R.id.fileupload_location);
        fileupload_filepath = (TextView) findViewById(R.id.fileupload_filepath);

        fileupload_select_path = (TextView) findViewById(R.id.fileupload_select_path);
        fileupload_choose = (Button) findViewById(R.id.fileupload_choose);
        fileupload_rechoose = (Button) findViewById(R.id.fileupload_rechoose);
        fileupload_upload_now = (Button) findViewById(R.id.fileupload_upload_now);
        
        fileupload_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FileUploadActivity.this, HomePCActivity.class);
                startActivity(intent);
            }
        });
        
        Intent intent = getIntent();

        // A blank "filepath" leaves file and logicpath unset; handleUpload then refuses with a
        // toast.
        logicpath = intent.getStringExtra("filepath");
        fileList = intent.getStringArrayListExtra("com.obmemex.android.selectedfiles");
        if (StringUtils.isNotBlank(logicpath)) {
            
            file = new File(logicpath);
            // File.length() returns 0 for a missing file, so such a file shows as zero size.
            fileSize = file.length();
            fileupload_filename.setText(file.getName());
    
            fileupload_filesize.setText(FileUtils.getInstance().showExactFileSize(fileSize));
            fileupload_location.setText("space");
            fileupload_filepath.setText(file.getPath());
            
        } else {
            Log.d("PCCW_uHub", "fileList----------------" + fileList);
        }

        // A "path" extra means a destination was already chosen when the screen was started.
        String path = getIntent().getStringExtra("path");

        if (path != null) {
            handleUpload(path);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obmemex.android.uhub.AllUploadsActivity.action");
        this.registerReceiver(this.br, filter);
        
        downHandler = new DownHandler(this);
        downHandler.is_upload = true;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike onCreate, a missing path is passed on here; isNotBlank(null) is false, so the
        // toast is shown.
        String destination = intent.getStringExtra("path");
        handleUpload(destination);
    }

    /**
     * Needs both a destination and a local file. The listeners are set again on each call, so the
     * upload button always uses the most recent path.
     */
    private void handleUpload(final String path) {
        if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(logicpath)) {
            fileupload_choose.setVisibility(View.GONE);
            fileupload_select_path.setVisibility(View.VISIBLE);

            fileupload_select_path.setText(path.equals(FileUploadActivity.ROOT) ? "/" : path.substring(FileUploadActivity.ROOT.length()));
            fileupload_rechoose.setVisibility(View.VISIBLE);
            fileupload_upload_now.setEnabled(true);

            fileupload_rechoose.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    Intent intent = new Intent(FileUploadActivity.this, HomePCActivity.class);
                    startActivity(intent);
                }
            });
            fileupload_upload_now.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // start progress bar
                    
                    boolean allowUpload = true;
                    // The dialog opens before the checks, so each refusal branch below must cancel
                    // it itself.
                    progressDialog = ProgressDialog.show(FileUploadActivity.this, null, getResources().getString(R.string.processing));
                    
                    double uploaditemfilesizemax = ((SpaceApplication)getApplicationContext()).uploaditemfilesizemax;
                    // Only files over the allowed size get the extra checks. Without Wi-Fi they
                    // are refused; with Wi-Fi they are still refused above uploaditemfilesizemax.
                    boolean sizeFlag = FileUtils.getInstance().isMoreThanMaxAllowedSize(FileUploadActivity.this, file.length());
                    
                    if(sizeFlag){
                        if(!NetworkStatusHelper.getInstance().isWifiConnected(FileUploadActivity.this)){
                            allowUpload = false;
                            
                            if ( progressDialog != null ) {
                                progressDialog.cancel();
                            }
                            showNoButtonDialog(R.string.upload_greater_than_20m_title, R.string.upload_greater_than_20m_msg);
                            
                        }else if(file.length() > uploaditemfilesizemax){
                            if ( progressDialog != null ) {
                                progressDialog.cancel();
                            }
                            String tempMsg;
                            String s;
                            double temp;
                            // The 1024.0 forces floating division. Example: 3,221,225,472 bytes
                            // gives 3072 MB, which is at least 1024, so the message shows "3.00
                            // GB".
                            temp = file.length() / (1024.0 * 1024);
                            
                            if(temp >= 1024){
                                temp = temp / 1024;
                                DecimalFormat df = new DecimalFormat("######0.00");
                                s = df.format(temp) + " GB";
                            }else{
                                DecimalFormat df = new DecimalFormat("######0.00");
                                s = df.format(temp) + " MB";
                            }
                            tempMsg = getString(R.string.upload_item_file_size_msg, file.getName(), s);
                            allowUpload = false;
                            showNoButtonDialog(getString(R.string.upload_greater_than_20m_title), tempMsg);
                        }
                    }
                    
                    // Reached with allowUpload still true only when neither refusal fired; the
                    // progress dialog stays open into the server check.
                    if(allowUpload)
                        checkFileExist(path);
                }
            });

        } else {
            Toast.makeText(FileUploadActivity.this, R.string.file_upload_toast, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Runs the existence check in the background and passes the destination on as its result, so
     * doSuccess knows where to upload.
     */
    private void checkFileExist(final String path) {
        new AsyncServerTask(FileUploadActivity.this) {
            StringBuffer reFileNames = new StringBuffer();

            @Override
            @SuppressWarnings("unchecked")
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                String url = params[0].toString();
                // The server item checked is the destination plus "/" plus the local file name.
                String fileLogicalPath = url + "/" + file.getName();
                if (ItemService.getInstance().checkItemExist(fileLogicalPath)) {
                    reFileNames.append(file.getName() + ",");
                }
                return url;
            }

            @Override
            protected void doSuccess(Object result) {
                final String logicalPath = result.toString();
                if (reFileNames.length() > 0) {
                    // Drops the trailing comma added after each name. Only one name can be added
                    // here, so the list holds at most one.
                    final String existFileNames = reFileNames.substring(0, reFileNames.length() - 1);
                    String msgString = String.format(getString(R.string.uploadfileinfo_file_exists), existFileNames);
                    new AlertDialog.Builder(ctx).setTitle(R.string.warning).setMessage(msgString)
                            .setPositiveButton(R.string.btn_reminder_ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Confirming uploads into the same destination despite the
                                    // name clash.
                                    showProgressBarEvents(logicalPath);
                                }
                            }).setNegativeButton(R.string.btn_reminder_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling closes both dialogs and uploads nothing.
                                    dialog.dismiss();
                                    if ( progressDialog != null ) {
                                        progressDialog.cancel();
                                    }
                                }
                            })
                            .create().show();
                } else {
                    showProgressBarEvents(logicalPath);
                }

            }
            
            @Override
            protected void doFailed(Object result) {
            	// Any failed check closes the progress dialog, so the screen is not left blocked.
            	super.doFailed(result);
            	if ( progressDialog != null ) {
            		progressDialog.cancel();
            	}
            }
        }.execute(path);
    }

    private void showProgressBarEvents(final String path) {
        AsyncServerTask asyncServerTask = new AsyncServerTask(this) {
            
            private boolean isNetworkExceptionShown = false;
            
            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
                boolean result = false;
                SpaceService service = SpaceService.getInstance();
                // Called before service.userclass and service.user are read in the quota check
                // below.
                service.fetchUserSummary();
                
                UploadService uploadService = new UploadService(file, path, FileUploadActivity.this);
                
                try {
                    // A failed prepare is only printed, and execution goes on to the quota check.
                    uploadService.prepare();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                
                // Free space is quota minus the trimmed, parsed usage, and it must be strictly
                // greater than the upload size. Example: quota 1000 with usage "400" leaves 600,
                // so an upload of 600 is refused and one of 599 proceeds.
                if ((service.userclass.storagequota - Double.parseDouble(service.user.storageusage.trim())) > uploadService.getUploadTotalSize()) {
                    // The total size and then the file name are sent before the transfer starts,
                    // so the handler has both before any progress arrives.
                    sendMsg(0);
                    sendMsg(5);
                    // The handler gets the progress dialog and the service gets the handler; this
                    // wiring must happen before upload().
                    downHandler.progressDialog = progressDialog;
                    uploadService.downHandler = downHandler;

                    try {
                        uploadService.upload();
                    } catch (SocketException se) {
                        // SocketException is rethrown so AsyncServerTask handles it. Other
                        // IOExceptions mark the transfer as failed (flag -1) and keep the screen
                        // open.
                        throw se;
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendMsg(-1);
                        return null;
                    }
                    
                    // A paused transfer gets code -1. That is not the storage code, so it counts
                    // as no error, and the check at 375 then keeps the screen open.
                    if (downHandler.isPause) {
                        uploadService.actionResult.resultcode = -1;
                    }
                    // Any result code other than RESULT_CODE_EXCEED_STORAGE counts as success.
                    if(uploadService.actionResult.resultcode != RESULT_CODE_EXCEED_STORAGE ){
                        result = true;
                    }else{
                        result = false;
                    }
                } else {
                    result = false;
                }
                
                if (result) {
                    if (!downHandler.isPause) {
                        // Runs the five-second countdown on this background thread before the
                        // cache changes and finish.
                        showCloseTip();
                        
						// Both branches end with "TransparentActivity" mapped to 0.
						if (!CacheManager.getCacheMap().containsKey("TransparentActivity")){
							CacheManager.getCacheMap().put("TransparentActivity", 0);
						}else{
							CacheManager.getCacheMap().remove("TransparentActivity");
							CacheManager.getCacheMap().put("TransparentActivity", 0);
						}
						
						if (CacheManager.getCacheMap().containsKey("popup_file_chooser")) {
	                    	CacheManager.getCacheMap().remove("popup_file_chooser");
						}
						
						// Called from the background thread once the countdown has finished.
						FileUploadActivity.this.finish();
                    }
                } else {
                    // The quota or storage refusal is shown on the UI thread because dialogs must
                    // be built there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showError();
                        }
                    });
                }
                
                // The result is always null; doSuccess only closes the progress dialog.
                return null;
            }
            
            @Override
            protected void doSuccess(Object result) {
                closeProgressDialog();
            }
            
            @Override
            protected void doFailed(Object result) {
                closeProgressDialog();
            }
            
            @Override
            protected void doNetworkException(NetworkException networkException) {
                // A network exception sends flag 7 and leaves the progress dialog open, unlike
                // success or failure.
                sendMsg(7);
            }
            
            // Exceptions from cancel are swallowed because the task may finish after the dialog or
            // activity is gone.
            private void closeProgressDialog () {
                try {
                    if ( progressDialog != null ) {
                        progressDialog.cancel();
                    }
                } catch (Exception e) {
                    // do nothing.
                }
            }
        };
        asyncServerTask.execute();
    }

    /**
     * Explains a storage refusal. OK dismisses it and, if the handler has a view, starts the
     * countdown on a new thread, since showCloseTip sleeps.
     */
    private void showError() {
        alertDialog = new AlertDialog.Builder(FileUploadActivity.this).setTitle(R.string.allUploadsActivity_dialog_title).setMessage(
                R.string.exceed_storage).create();

        alertDialog.setButton(getString(R.string.settingactivity_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                alertDialog.dismiss();
                if( downHandler.getDownLoadView() != null){
                    new Thread() {
                        public void run() {
                            showCloseTip();
                        }
                    }.start();
                }
            }
        });
        alertDialog.show();
    }
    
    private void showNoButtonDialog(int title, int msg) {
        showNoButtonDialog(getString(title), getString(msg));
    }
    
    /**
     * A single AlertDialog is reused: an open one is cancelled first, and a null title or message
     * leaves the previous text in place.
     */
    private void showNoButtonDialog(String title, String msg) {
        if (alertDialog == null)
            alertDialog = new AlertDialog.Builder(this).create();
        else {
            alertDialog.cancel();
        }
        if (title != null)
            alertDialog.setTitle(title);
        if (msg != null)
            alertDialog.setMessage(msg);
        alertDialog.show();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; it would throw if the receiver had not been
        // registered.
        this.unregisterReceiver(this.br);
    }

    /**
     * Turns upload broadcasts into handler messages. An "upload_error" extra sends flag 6, and a
     * missing byte count reads as 0.
     */
    private class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (intent.hasExtra("upload_error") ) {
                    sendMsg(6);
                } else {
                	bytesent = intent.getLongExtra("upload_bytesSent", 0);
            		// A count below fileSize sends progress; an exact match sends progress and
            		// then flag 2; a larger count sends nothing. Example: with fileSize 500, a
            		// count of 500 sends flags 1 and 2.
            		if (bytesent < fileSize) {
            			sendMsg(1);
            		} else if (bytesent == fileSize) {
                    	sendMsg(1);
                    	sendMsg(2);
                    }
                }
            }
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Puts back the marker that a finished upload removes, so it is present whenever this
        // screen is in front.
        if(!CacheManager.getCacheMap().containsKey("popup_file_chooser")){
            CacheManager.getCacheMap().put("popup_file_chooser", 0);
        }
	}
}

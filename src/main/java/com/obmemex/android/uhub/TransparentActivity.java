/*
 * Runs one file download behind an empty full-screen layout, using the item, open-after-download
 * flag and list position passed as intent extras. onCreate either shows a warning that finishes
 * the activity when dismissed, or calls download, which shows a progress dialog and runs the
 * request in an AsyncServerTask. On success it stores the position in the shared cache map and can
 * open the saved file in a viewer chosen by MIME type. Success and failure both end in
 * closeDialog.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.DownloadService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;

import java.io.File;
import java.util.Locale;

public class TransparentActivity extends Activity {
    private Item item = null;
    /**
     * When true, the downloaded file is opened in a viewer after doSuccess runs.
     */
    private boolean isView = false;
    private AlertDialog dialog;
    /**
     * Read from the intent only on the download path, and stored in the cache map once the
     * download has finished.
     */
    private int position;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is MATCH_PARENT for width and height, so the empty layout fills the screen.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setLayoutParams(lp);
 
        setTheme(R.style.Transparent);
 
        this.setContentView(lLayout);
        
        Intent intent = this.getIntent();

        item = (Item) intent.getSerializableExtra("download item");
        isView = intent.getBooleanExtra("download item then open the file", false);
        
        // With no item extra, no dialog or download is started.
        if (item != null) {
        	boolean flag = FileUtils.getInstance().isMoreThanMaxAllowedSize(item.filesize);
        	// Large files are only downloaded over Wi-Fi
        	flag = flag && !NetworkStatusHelper.getInstance().isWifiConnected(TransparentActivity.this);
        	if (flag) {
                dialog = new AlertDialog.Builder(TransparentActivity.this)
                .setTitle(R.string.download_greater_than_20m_title)
                .setMessage(R.string.download_greater_than_20m_msg)
                .create();
                dialog.show();
                // Any way of dismissing the warning finishes the activity, so no download follows
                // it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.cancel();
                        finish();
                    }
                });
            } else {
            	position = intent.getIntExtra("download position", 0);
            	download(item.logicalpath);
            }
        }
	}

	private void download(String urlPath) {
		DownHandler handler = new DownHandler(this);
		DownloadService downloadService = new DownloadService(handler);
		ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getResources().getString(R.string.processing));
		handler.progressDialog = progressDialog;
		handler.transparentActivity = this;
		new AsyncServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				DownloadService service = (DownloadService) params[0];
				service.setVersion(((SpaceApplication)getApplicationContext()).version);
	            service.download(DownloadUtils.getRealCommonDownloadPath(item.logicalpath), item);
	            // The service's isFinished flag becomes the result handed to doSuccess.
	            return service.isFinished;
			}

			@Override
			protected void doSuccess(Object result) {
				Boolean flag = (Boolean) result;
				// Only a finished download records the position, under the key
				// "TransparentActivity"; the unboxing needs a non-null Boolean result.
				if(flag) {
					CacheManager.getCacheMap().put("TransparentActivity", position);
				}
				if(isView) {
					MimeTypeMap singleton = MimeTypeMap.getSingleton();
			    	// The extension is the text after the last dot, lower-cased with Locale.ROOT
			    	// so the lookup does not depend on the device locale; e.g. "/a/Clip.MP4" gives
			    	// "mp4". With no dot, lastIndexOf returns -1 and the whole path is used.
			    	String ext = item.logicalpath.substring(item.logicalpath.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
			        // An extension MimeTypeMap does not know yields a null type, which is passed
			        // on unchanged.
			        String type = singleton.getMimeTypeFromExtension(ext);
			        
			        File file = new File(FileUtils.getInstance().getDownloadDir(), DownloadUtils.getSavePathViaLogicPath(item.logicalpath));
			        Uri path = Uri.fromFile(file);
			        Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setDataAndType(path, type);
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                // If no installed app can handle the file, a toast is shown instead of the
	                // exception escaping.
	                try {
	                    startActivity(intent);
	                } catch (ActivityNotFoundException e) {
	                    Toast.makeText(TransparentActivity.this, getString(R.string.unknown_file_type), Toast.LENGTH_LONG).show();
	                }
               }
				closeDialog();
			}

			@Override
			protected void doFailed(Object result) {
				closeDialog();
			}

			// Both outcomes end here: the activity finishes and the progress dialog, if any, is
			// cancelled.
			protected void closeDialog() {
				TransparentActivity.this.finish();
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		}.execute(downloadService);
	}
}

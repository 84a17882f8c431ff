/*
 * Handler that drives one progress dialog for a download or upload from messages posted by the
 * transfer code. A what=0 message builds the dialog and sets the total size; 1 updates progress,
 * 2, 3 and -1 change the title, 4 runs a close countdown, 5 changes the shown file name and 6
 * shows a network error. Messages are handled only while Wi-Fi or mobile data is connected;
 * otherwise the transfer is marked paused and the network error dialog is shown. isPause and
 * downLoadFileSize survive between dialogs, so the what=0 message of a resumed transfer restores
 * the earlier progress.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.util.FileUtils;

public class DownHandler extends Handler {
	private ProgressBar downloadBar;
	private TextView downloadedView;
	private TextView totalView;
	private TextView percentView;
	private TextView closeView;
	private TextView fileNameView;
	private Context context;
	private View view;
	private int fileSize;
	public boolean isPause = false;
	private String unknown;
	private AlertDialog.Builder downLoadView;
	private AlertDialog downLoadDialog;
	/**
	 * Read by initWholeView for the dialog icon and title, so it must be set before the what=0
	 * message arrives.
	 */
	public boolean is_upload = false;
	public TransparentActivity transparentActivity;
	public boolean is_multi_upload = false;
	/**
	 * Text the percent label shows at completion; comparing the label with it tells whether the
	 * transfer is finished.
	 */
	private String percent = "100%";
	public AlertDialog networkDialog;
	public ProgressDialog progressDialog;
	
	public DownHandler(Context context) {
		this.context = context;
	}

	public AlertDialog.Builder getDownLoadView() {
		return this.downLoadView;
	}

	/**
	 * Builds a fresh dialog each time; later message cases use these views, so a what=0 message
	 * must come before any other.
	 */
	private void initWholeView() {

		this.view = LayoutInflater.from(this.context).inflate(
				R.layout.download, null);
		this.downloadBar = (ProgressBar) this.view
				.findViewById(R.id.downloadbar);
		this.percentView = (TextView) this.view
				.findViewById(R.id.download_percent);
		this.downloadedView = (TextView) this.view
				.findViewById(R.id.downloaded);
		this.totalView = (TextView) this.view.findViewById(R.id.downloadtotal);
		this.closeView = (TextView) this.view.findViewById(R.id.download_close);
		this.view.findViewById(R.id.layout_uploading_file).setVisibility(
				View.VISIBLE);
		this.fileNameView = (TextView) this.view
				.findViewById(R.id.uploading_file);
		this.downLoadView = new AlertDialog.Builder(this.context);
		this.downLoadView
				.setIcon(this.is_upload == true ? android.R.drawable.stat_sys_upload
						: android.R.drawable.stat_sys_download);
		this.downLoadView.setTitle(this.is_upload == true ? R.string.nav_upload
				: R.string.downloading);
		this.downLoadView.setView(this.view);

		this.view.findViewById(R.id.download_delete).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// At 100% the delete button closes at once; before that it asks the user
						// to confirm cancelling.
						if (DownHandler.this.percent
								.equalsIgnoreCase(DownHandler.this.percentView
										.getText().toString())) {
							DownHandler.this.closeDialog();
						} else {
							DownHandler.this.cancelDialog();
						}
					}
				});
		this.downLoadDialog = this.downLoadView.create();
		this.downLoadDialog.setCancelable(false);

	}

	private void cancelDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
		if (this.is_upload) {
			dialog.setTitle(R.string.upload_cancel);
			dialog.setMessage(R.string.upload_cancel_confirm);
		} else {
			dialog.setTitle(R.string.down_cancel);
			dialog.setMessage(R.string.down_cancel_confirm);
		}
		
		dialog.setPositiveButton(R.string.allUploadsActivity_dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DownHandler.this.closeDialog();
					}
				});
		dialog.setNegativeButton(R.string.allUploadsActivity_dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	private void closeDialog() {
		this.downLoadDialog.setCancelable(true);
		this.downLoadDialog.dismiss();

		// reset flag
		if (this.percent.equalsIgnoreCase(this.percentView.getText().toString())) {
			this.isPause = false;
		} else {
			this.isPause = true;
		}
	}
	

	/**
	 * Bytes done so far, from the latest what=1 message; kept after the dialog closes so a resumed
	 * transfer can show it.
	 */
	public int downLoadFileSize;

	private void networkErrorDialog() {
			if (progressDialog != null) {
				progressDialog.cancel();
			
			}
			if (this.downLoadDialog != null)
				this.downLoadDialog.dismiss();			
			
			Log.d("PCCW_uHub", "GO TO PROGRESSDIALOG");
			// One network dialog is reused: an open one is cancelled before it is shown again, so
			// only one is ever on screen.
			if (networkDialog == null) {
				networkDialog = new AlertDialog.Builder(context).setCancelable(true).create();
			} else {
				networkDialog.cancel();
			}
			this.networkDialog.setTitle(context.getResources().getString(R.string.async_service_task_network_title));
			this.networkDialog.setMessage(context.getString(R.string.async_service_task_network_content));
			this.networkDialog.show();
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d("PCCW_uHub", "handleMessage fileSize = " + this.fileSize +" downLoadFileSize = " + this.downLoadFileSize +" is_debug_mode = false");

		if (NetworkStatusHelper.getInstance().isWifiConnected(this.context)
				|| NetworkStatusHelper.getInstance().isMobileConnected(
						this.context)) {
			switch (msg.what) {
			case 0:// first,init dialog content
				this.initWholeView();

				this.fileSize = msg.getData().getInt(
						"download file total size");
				this.downloadedView.setText("0KB");
				this.downloadBar.setMax(this.fileSize);

				// A resumed transfer gets its bar, byte count and percent back from
				// downLoadFileSize, and the paused flag is cleared.
				if (this.fileSize > 0) {
					if (!this.isPause) {
						this.percentView.setText("0%");
					} else {
						this.downloadBar.setProgress(this.downLoadFileSize);
						this.downloadedView.setText(FileUtils.getInstance()
										.showExactFileSize(this.downLoadFileSize));
						// Long arithmetic avoids int overflow: 30,000,000 of 60,000,000 bytes
						// gives 3,000,000,000 / 60,000,000 = 50%.
						int percent = (int) (this.downLoadFileSize * 100L / this.fileSize);
						this.percentView.setText(new StringBuilder(
								String.valueOf(Math.abs(percent))).append("%")
								.toString());
						this.isPause = false;
					}
					this.totalView.setText(FileUtils.getInstance()
									.showExactFileSize(this.fileSize));
				} else if (this.fileSize <= 0) {
					this.unknown = this.context.getResources().getString(
							R.string.unknown);
					this.downloadBar.setMax(100);
					this.percentView.setText(this.unknown);
					this.totalView.setText(this.unknown);
					this.downloadBar.setProgress(100);
				}
				if (this.downLoadDialog != null)
					this.downLoadDialog.show();
				break;
			case 1:// second, update the percentage
				this.downLoadFileSize = msg.getData().getInt(
						"download file size");
				if (this.fileSize > 0) {
					// Float division, then rounding: 1,005 of 2,000 bytes is 50.25, shown as 50%.
					float percent = this.downLoadFileSize * 100.0F
							/ this.fileSize;
					int p = Math.round(percent);
					this.downloadBar.setProgress(this.downLoadFileSize);
					this.percentView.setText(new StringBuilder(String.valueOf(
							Math.abs(p)).toString()).append("%").toString());
				}
				// The byte count is updated even when the total is unknown, so only the percent
				// and bar stay fixed.
				this.downloadedView.setText(FileUtils.getInstance().showExactFileSize(
						this.downLoadFileSize));
				break;
			case 2:// download Successful
				Log.d("PCCW_uHub", "Download file case 2");
				this.downLoadDialog.setTitle(R.string.down_done);
				break;
			case 3:// download stopped: cancelled or done
				Log.d("PCCW_uHub", "Download file case 3");
				// The title says cancelled unless the last reported size equals the total.
				this.downLoadDialog
						.setTitle(this.fileSize != this.downLoadFileSize ? R.string.down_task_cancel
								: R.string.down_done);
				break;
			case 4:// close view
				Log.d("PCCW_uHub", "Download file case 4");
				int p = msg.getData().getInt("download close view");
				// Values 1 to 3 show a three, two and one second countdown, and 4 closes the
				// dialog.
				if (p == 1) {
					this.closeView.setVisibility(View.VISIBLE);
					this.closeView.setText(R.string.three_seconds);
				} else if (p == 2) {
					this.closeView.setText(R.string.two_seconds);
				} else if (p == 3) {
					this.closeView.setText(R.string.one_second);
				} else if (p == 4) {
					this.downLoadDialog.dismiss();
				}
				break;
			case 5:// multiUpload change filename
				String fileName = msg
						.getData()
						.getString("com.obmemex.android.multifileselection.filename");
				this.fileNameView.setText(fileName);
				break;
			case -1:
				Log.d("PCCW_uHub", "Download file case -1");
				this.downLoadDialog.setTitle(R.string.down_error);
				break;
			case 6:
				this.networkErrorDialog();
				break;
			}
		} else {
			// Without connectivity the message is dropped; marking the transfer paused makes the
			// next what=0 message restore its progress.
			this.isPause = true;

			if (this.downLoadView != null) {
				downLoadView
						.setTitle(R.string.async_service_task_network_title);
			}
			
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			this.networkErrorDialog();
		}
		super.handleMessage(msg);
	}

}

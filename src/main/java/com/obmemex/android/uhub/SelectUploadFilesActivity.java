/*
 * Builds a two-tab upload picker: an SD card browser and a list of already-selected files, both
 * given the available upload size. A broadcast receiver on the app's RECEIVER action keeps
 * selectList up to date. It also pushes the selection back into every child via setData, or
 * navigates back, or hands off to FileUploadInfoActivity. The Next area and the finish broadcast
 * both forward the chosen paths together with destPath, which defaults to "/SPACE/CLOUD", and then
 * finish. The receiver is registered in addActivities and unregistered in onDestroy.
 */
package com.obmemex.android.uhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;

import java.util.ArrayList;

public class SelectUploadFilesActivity extends NavigationActivity implements IBaseLocal {
	
	/**
	 * Paths of the selected files. A selection broadcast replaces the whole list, and its size
	 * drives the label in notifyDataSetChange.
	 */
	private ArrayList<String> selectList;

	/**
	 * to turn on/off view 
	 */
	protected LinearLayout llSelected; 
	protected TextView tvSelectedItem;
	protected CheckBox cbSelectedAll;
	private Button netvigatorNextBtn ;
	
	private SelectBroadcastReceiver br = new SelectBroadcastReceiver();
	private String url;
    /**
     * Stays -1 when the launching intent has no "upload_avail" extra; the value is forwarded
     * unchanged to both child tabs.
     */
    private long availableSize=-1;
	@Override
	void addActivities() {
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obmemex.android.uhub.action.RECEIVER");
			// Android 13 added the export flag for runtime receivers; RECEIVER_NOT_EXPORTED limits
			// delivery to broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(br, filter);
			}
		}
		
		SDCardFilesActivity.reset();
		String path = getIntent().getStringExtra(SelectUploadFilesActivity.SDCARD_VALUE);
		
		Intent in1 = new Intent(this,SDCardFilesActivity.class);
		in1.putExtra("upload_avail", availableSize);
		in1.putExtra(SelectUploadFilesActivity.SDCARD_VALUE, path);
		addActivityGroup(this, SDCardFilesActivity.class,in1 , getString(R.string.upload_all),
                null);

		Intent in2 = new Intent(this,LocalSelectedItemsActivity.class);
		in2.putExtra("typeName", "FILE");
		in2.putExtra("upload_avail", availableSize);
		addActivityGroup(this, LocalSelectedItemsActivity.class,in2 ,getString(R.string.upload_selected) , null);
		clearHeadDivider();
		setActionbarTitle(R.string.nav_upload);
	}
	

	/**
	 * Extra key for the starting folder, read from this activity's intent and passed on to the SD
	 * card browser.
	 */
	public final static String SDCARD_VALUE="sdcard value";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// destPath and availableSize are assigned before super.onCreate, so they already hold the
		// intent values during the base class's own onCreate.
		destPath = getIntent().getStringExtra("upload_orgpath");
        availableSize = getIntent().getLongExtra("upload_avail", -1);
		if(destPath ==null ){
			destPath = "/SPACE/CLOUD";
		}
		super.onCreate(savedInstanceState);
		selectList = new ArrayList<String>();
		
		
		LinearLayout netvigatorNext = (LinearLayout) findViewById(R.id.netvigationNext);
		netvigatorNext.setVisibility(View.VISIBLE);
		netvigatorNext.setOnClickListener(onClickListener);
		netvigatorNext.setBackgroundResource(R.drawable.item_selector);
		
		netvigatorNextBtn = (Button) findViewById(R.id.netvigatorNextBtn);
		// The button is made non-clickable so taps reach the enclosing netvigationNext layout,
		// whose listener does the work.
		netvigatorNextBtn.setClickable(false);
		
		llSelected = (LinearLayout) findViewById(R.id.ll_selected);
		tvSelectedItem = (TextView)findViewById(R.id.selected_items);
		cbSelectedAll = (CheckBox)findViewById(R.id.cb_selected_all);
		cbSelectedAll.setVisibility(View.GONE);
		llSelected.setVisibility(View.VISIBLE);
		
		this.notifyDataSetChange();

		Handler hd=new Handler();
		// Runs 500 ms later, after onCreate has returned, and pushes availableSize to every child
		// activity.
		hd.postDelayed(new Runnable(){

			@Override
			public void run() {
				setAvailableSize(availableSize);
			}
			
		}, 500);
		// The home-up arrow and the back key, in dispatchKeyEvent, both route to turnBack.
		this.enabledHome(new HomeCallback() {
			@Override
			public void homeUpClick() {
				turnBack();
			}
		});
		
		this.setTabSelectedCallback(new TabSelectedCallback() {
			@Override
			public void onTabSelected(int tag) {
				// Switching tabs refreshes the "selected items" count label.
				notifyDataSetChange();
			}
		});
	}


	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			LogCat.d("");
			// An empty selection only shows a toast. Otherwise the paths are copied into a new
			// list so the extra does not share the field's list object.
			if(selectList.size()>=1){
				Intent handIntent = new Intent();
				handIntent.setClass(SelectUploadFilesActivity.this, FileUploadInfoActivity.class);
				ArrayList<String> items = new ArrayList<String>();
				for(String item:selectList){
					items.add(item);
				}
				if(items.size()>0){
					handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", items);
					handIntent.putExtra("path", destPath);
					startActivity(handIntent);
					// Finishing after the hand-off means back from the upload info screen does not
					// return here.
					SelectUploadFilesActivity.this.finish();
				}
			}else{
				ToastUtil.textToastShowLong(SelectUploadFilesActivity.this, R.string.allfilesactivity_toast1);
			}
			
			
		}
		
	};
	
	
	private void onCheckboxClick(){
    	boolean allChecked = cbSelectedAll.isChecked();
    	// Only unchecking does anything: it clears the selection, resets the label and pushes an
    	// empty list to every child.
    	if ( !allChecked ) {
    		selectList.clear();
    		this.notifyDataSetChange();
    		setData();//empty data
    	}
	}
	
	@Override
	protected void onCreateMenu(Menu menu) {
		menu.findItem(R.id.menu_upload).setVisible(false);
		menu.findItem(R.id.menu_search).setVisible(false);
	}
	
	@Override
	protected void onRestart() {
		// Forwards the lifecycle call to the SD card browser only when it is the current child,
		// before the base class runs.
		if(getCurrentActivityInstance()instanceof SDCardFilesActivity) {  
			((SDCardFilesActivity)getCurrentActivityInstance()).onRestart();
		}
		super.onRestart();
	}

    @Override
    protected void onResume() {
        if(getCurrentActivityInstance() instanceof SDCardFilesActivity) {
            ((SDCardFilesActivity)getCurrentActivityInstance()).onResume();
        }
        super.onResume();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in addActivities.
		unregisterReceiver(br);
	}

	private final class SelectBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The extras are tested in this order and only the first one present is handled.
			if (intent.hasExtra("upload_files_count")) {
				int count = intent.getIntExtra("upload_files_count", 0);

				String str = String
						.format(getString(R.string.txt_device_storage_title),
								count);

			} else if (intent.hasExtra("upload_files_back")) {
				turnBack();
			} else if (intent.hasExtra("upload_files_finish")) {

				doFinishOfSelection(intent);

			} else if (intent.hasExtra("com.obmemex.android.selectedfiles")
					) {
				// Replaces the list with the one carried by the broadcast, then updates the label
				// and pushes the new items into every child.
				selectList = intent.getStringArrayListExtra("com.obmemex.android.selectedfiles");
				url = intent.getStringExtra("upload_files_uri");

				notifyDataSetChange();
				String str = String
						.format(getString(R.string.txt_device_storage_title),
								selectList.size());

				setData();
			}

		}
	}

	/**
	 * Forwards the list carried by the broadcast rather than selectList, together with destPath,
	 * then closes this screen.
	 */
	public void doFinishOfSelection(Intent intent) {

		Intent handIntent = new Intent();
		handIntent.setClass(this, FileUploadInfoActivity.class);
		handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", intent.getStringArrayListExtra("com.obmemex.android.selectedfiles"));
		handIntent.putExtra("path", destPath);
		startActivity(handIntent);
		finish();
		

	}

	public void doFinishOfSelection() {

		// Does nothing when the selection is null or empty. Otherwise it sets RESULT_OK with the
		// paths but does not finish.
		if (null == selectList || selectList.size() == 0) {
			return;
		} else {
			Intent intent = new Intent(this, SelectUploadFilesActivity.class);
			intent.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectList);
			this.setResult(RESULT_OK, intent);
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first down event of the back key triggers turnBack. Returning true consumes
		// every key event, so none reach default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			turnBack();
		}
		return true;
	}

	@Override
	public void refreshData(MediaItem item, boolean isSelected) {
	}

	@Override
	public void refreshDatas(ArrayList<MediaItem> items,
			boolean isSelected) {
	}

	void notifyDataSetChange() {
		// With three paths selected, the selected_items format string receives 3.
		String format = String.format(getString(R.string.selected_items),selectList.size());
		tvSelectedItem.setText(format);
	}

	@Override
	public void setData(ArrayList items, String type) {
	}

	@SuppressWarnings("unchecked")
	void setData() {

		// Each tab entry is expected to be a SubActivityGroup, and every activity in its stack
		// must implement IBaseLocal for the cast to succeed. Each child gets its own list from
		// getItems.
		for (int i = 0; i < classMap.size(); i++) {

			SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager
					.getActivity(classMap.get(i));

			LogCat.d("activityGroup.activityIds size = "
					+ activityGroup.activityIds.size());

			for (String id : activityGroup.activityIds) {
				IBaseLocal defaultClose = (IBaseLocal) activityGroup.localActivityManager.getActivity(id);
				defaultClose.setData(getItems(),null);
			}

		}
	}

	/**
	 * Wraps each path in a MediaItem with only logicalpath set; an empty selection yields an empty
	 * list.
	 */
	ArrayList<MediaItem> getItems() {
		ArrayList<MediaItem> newitems = new ArrayList<MediaItem>();
		for (final String path : selectList) {
			MediaItem mediaItem = new MediaItem();
			mediaItem.logicalpath = path;
			LogCat.d("path = " + path);
			newitems.add(mediaItem);
		}
		LogCat.d("new items size = " + newitems.size());
		return newitems;
	}

	@Override
	public void setAvailableSize(long avail) {

		// Same traversal as setData, delivering the size to every child activity in every tab.
		for (int i = 0; i < classMap.size(); i++) {

			SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager
					.getActivity(classMap.get(i));

			LogCat.d("activityGroup.activityIds size = "
					+ activityGroup.activityIds.size());

			for (String id : activityGroup.activityIds) {
				IBaseLocal defaultClose = (IBaseLocal) activityGroup.localActivityManager.getActivity(id);
				defaultClose.setAvailableSize(avail);
			}

		}
	}

	void showWarningdialog() {

		// Confirm clears the selection through onCheckboxClick; cancel dismisses the dialog and
		// re-checks the box, leaving the selection intact.
		final CustomDialog warningDialog = new CustomDialog(this);
		warningDialog.setTitle(R.string.warning);
		warningDialog.setDialogMessage(R.string.selected_cancel_confirm, 0);
		
		
		warningDialog.setPositiveButton( R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCheckboxClick();
				dialog.dismiss();
			}
		});
		
		warningDialog.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cbSelectedAll.setChecked(true);
			}
		});
		
		warningDialog.show();

	}

	class OnCheckBoxListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean checkbox = cbSelectedAll.isChecked();
			LogCat.d("checkbox = " + checkbox);
			// On page 2, unchecking asks for confirmation first and checking does nothing. On
			// other pages the choice is applied at once.
			if (getCurrentPage() == 2) {
				if (!checkbox) {
					showWarningdialog();
				}
			} 
			else {
				onCheckboxClick();
			}

		}
	}

	@Override
	public ArrayList<MediaItem> getSelectedItems() {
		// Always returns a new empty list, and checkIfSelectedAll always returns false.
		return new ArrayList<MediaItem>();
	}


	@Override
	public boolean checkIfSelectedAll() {
		return false;
	}

	
}

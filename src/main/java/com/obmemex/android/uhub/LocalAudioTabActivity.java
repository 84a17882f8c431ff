/*
 * Runs the audio upload picker as three tabs (all audio, browse by folder, already selected) that
 * share one list of chosen file paths. Child lists report their choices by broadcast, which
 * replaces that list and pushes it back into every child through refreshDatas. The select-all
 * checkbox and the delete button merge the current tab's chosen items into the list or remove them
 * from it. After each change the counter and checkbox are recomputed. The done row hands the paths
 * and the destination folder to FileUploadInfoActivity and closes this screen.
 */
package com.obmemex.android.uhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class LocalAudioTabActivity extends NavigationActivity implements IBaseLocal{
	/**
	 * Intent extra key for a storage root path; the folder tab gets the external storage path
	 * under it.
	 */
	public static final String SDCARD_VALUE = "sdcard value";
	protected LinearLayout llSelected;
	protected TextView tvSelectedItem;
	protected CheckBox cbSelectedAll;
	/**
	 * Replaced wholesale by setData and only logged here.
	 */
	private ArrayList<MediaItem> allList;
	/**
	 * Absolute paths chosen across all tabs; merging in onCheckboxClick skips paths already
	 * present, so a path is added once.
	 */
	private ArrayList<String> selectList;
	private SelectBroadcastReceiver br = new SelectBroadcastReceiver();
	private String url;
    private Button btnDel;
	private Button netvigatorNextBtn;
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes; on mobile data, files larger than this are named in the
	 * warning.
	 */
	private final long maxMobleSize=100*1024*1024;
	/**
	 * Stays -1 when the caller sent no "upload_avail" extra; forwarded to each tab and to
	 * FileUtils.checkUpload.
	 */
	long availableSize=-1;
	 @Override
	 void addActivities() {
    	LocalAudioList.reset();
    	
    	String rootpath = getIntent().getStringExtra(SDCARD_VALUE);
    	Intent intent = new Intent(this, LocalAudioList.class);
    	intent=new Intent(this,LocalAudioList.class);
    	intent.putExtra("upload_avail",availableSize);
    	addActivityGroup(this,LocalAudioList.class, intent, getString(R.string.upload_all) , null);
    	// The folder tab starts at the external storage root, marked with isRootPath true.
    	intent.putExtra(SDCARD_VALUE, Environment.getExternalStorageDirectory().getPath());
    	intent.putExtra("upload_avail",availableSize);
    	intent.putExtra("isRootPath", true);
    	addActivityGroup(this,LocalAudioList.class, intent, getString(R.string.upload_folder) , null);

        Intent selectedIntent = new Intent(this, LocalSelectedItemsActivity.class);
        selectedIntent.putExtra("typeName", "AUDIO");
        selectedIntent.putExtra("upload_avail",availableSize);
        addActivityGroup(this, LocalSelectedItemsActivity.class, selectedIntent, getString(R.string.upload_selected), null);
    	setActionbarTitle(R.string.uploading);
	}
	 
	 @Override
	 protected void onCreateMenu(Menu menu)
	 {
        // Upload and search are hidden here because uploading is started from the done row
        // instead.
        menu.findItem(R.id.menu_upload).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
	 }

	 @Override
	 protected void onDestroy() {
		 // Balances the registration in onCreate so the receiver does not outlive the activity.
		 unregisterReceiver(br);
		 super.onDestroy();
	 }
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		allList = new ArrayList<MediaItem>();
		selectList=new ArrayList<String>();
		destPath=getIntent().getStringExtra("upload_orgpath");
		availableSize=getIntent().getLongExtra("upload_avail",-1);
		// Falls back to /SPACE/CLOUD; this destination is sent as "path" when the upload starts.
		if(destPath==null)
			destPath="/SPACE/CLOUD";

		super.onCreate(savedInstanceState);
		IntentFilter itFilter = new IntentFilter();
		itFilter.addAction("com.obmemex.android.uhub.action.RECEIVER");
		// From API 33 the not-exported flag keeps other apps' broadcasts from rewriting the
		// selection; older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(br, itFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(br, itFilter);
		}
		getSupportActionBar().setTitle(R.string.uloading);
		setTabCallback(new TabSelectedCallback() {

            @Override
            public void onTabSelected(int tag) {

               
            }
        });
		// The whole row triggers onDonePressed; the inner button is made non-clickable so taps
		// reach the row.
		LinearLayout view=(LinearLayout) findViewById(R.id.netvigationNext);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(onClickListener);
		view.setBackgroundResource(R.drawable.item_selector);
		netvigatorNextBtn = (Button) this.findViewById(R.id.netvigatorNextBtn);
		netvigatorNextBtn.setClickable(false);
		
		
		llSelected = (LinearLayout) this.findViewById(R.id.ll_selected);
		tvSelectedItem = (TextView) this.findViewById(R.id.selected_items);
		cbSelectedAll = (CheckBox) this.findViewById(R.id.cb_selected_all);
		cbSelectedAll.setChecked(false);
		// The same listener class serves the checkbox and the delete button; it branches on the
		// current page.
		cbSelectedAll.setOnClickListener(new OnCheckBoxListener());
        btnDel = (Button) this.findViewById(R.id.btn_del);
        btnDel.setOnClickListener(new OnCheckBoxListener());
		llSelected.setVisibility(View.VISIBLE);


		// Must run after the views above are found, since it writes to tvSelectedItem and
		// cbSelectedAll.
		notifyDataSetChange();
		enabledHome(new HomeCallback() {
            @Override
            public void homeUpClick() {
                turnBack();
            }
        });
		setTabSelectedCallback(new TabSelectedCallback() {
            @Override
            public void onTabSelected(int tag) {
                // Page 2 is the selected-items tab, where items can only be removed, so delete
                // replaces select-all.
                if (tag == 2) {
                    btnDel.setVisibility(View.VISIBLE);
                    cbSelectedAll.setVisibility(View.GONE);
                }else {
                    btnDel.setVisibility(View.GONE);
                    cbSelectedAll.setVisibility(View.VISIBLE);
                }
                notifyDataSetChange();
            }
        });	
	 }
	 
		View.OnClickListener onClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				LogCat.d("");
				onDonePressed();
			}
			
		};
		/**
		 * On the selected tab a non-empty selection asks for confirmation before removal, and an
		 * empty one just clears the box; on other tabs the merge or removal runs at once.
		 */
		class OnCheckBoxListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				boolean checkbox = cbSelectedAll.isChecked();
				LogCat.d("checkbox = " + checkbox);
				if(getCurrentPage() == 2 ) {
					if (selectList != null && selectList.size() > 0) {
						showWarningdialog();
					} else {
						cbSelectedAll.setChecked(false);
					}
				}else {
					onCheckboxClick();
				}
				
			}
		}
	private void onDonePressed() {
			// At least one path is required, otherwise a toast is shown and the screen stays open;
			// on success this activity finishes.
			if(selectList.size()>=1)
			{
				Intent handIntent= new Intent();
				handIntent.setClass(this, FileUploadInfoActivity.class);
				// A separate list is put in the intent, so later changes to selectList cannot
				// reach it.
				ArrayList<String> pathlist = new ArrayList<String>();
				for(String tmp : selectList){
					pathlist.add(tmp);
				}
				if(pathlist.size() > 0) {
					handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", pathlist);
					handIntent.putExtra("path", destPath);
					startActivity(handIntent);
					finish();
				}
			}
			else
			{
				ToastUtil.textToastShowLong(LocalAudioTabActivity.this,R.string.allfilesactivity_toast1);
			}
	}
	/**
	 * Pushes the current selection to every child list, then refreshes the counter.
	 */
	
	private void onViewPagerSelected() {
		ArrayList<MediaItem> newitems = stringsToItems();
		onViewPagerSelected(newitems,true);
	}

	private void onViewPagerSelected(boolean isSelected) {
		ArrayList<MediaItem> newitems = stringsToItems();
		onViewPagerSelected(newitems,isSelected);
	}
	/**
	 * Walks each tab's SubActivityGroup and every child activity inside it; each child must
	 * implement IBaseLocal or the cast throws. Ends by refreshing the counter.
	 */
	private void onViewPagerSelected(ArrayList<MediaItem> newitems,
			boolean isSelected) {
		for(MediaItem item:newitems)
		{
			LogCat.d("item = " + item.logicalpath);
		}
		for (int i = 0; i < classMap.size(); i++) {
			SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager.getActivity(classMap.get(i));
			LogCat.d("activityGroup.activityIds size = " + activityGroup.activityIds.size());
			for (String activityId : activityGroup.activityIds) {
				IBaseLocal activity = (IBaseLocal) activityGroup.localActivityManager.getActivity(activityId);
				activity.refreshDatas(newitems,isSelected);
			}
		}
		notifyDataSetChange();
	}

	/**
	 * Builds items with only mediatype "AUDIO" and logicalpath set; e.g. ["/a.mp3"] gives one item
	 * with those two fields.
	 */
	ArrayList<MediaItem> stringsToItems() {
		ArrayList<MediaItem> newitems = new ArrayList<MediaItem>();
		MediaItem tmp;
		
		for(String path : selectList){
			tmp = new MediaItem();
			tmp.mediatype = "AUDIO";
			tmp.logicalpath = path;
			LogCat.d("path = " + path);
			newitems.add(tmp);
		}
		return newitems;
	}
	@Override
	public void refreshData(MediaItem item, boolean isSelect) {
	}
	void setTitle() {
		LogCat.d("selectList.size() = " + selectList.size());
	}

	@Override
	public void setData(ArrayList list, String dName) {
		allList = list;
		LogCat.d("allList size = " + allList.size());
	}
	@Override
	public void refreshDatas(ArrayList<MediaItem> items, boolean isSelect) {
	}

	/**
	 * Confirm calls onCheckboxClick, which on page 2 takes the removal branch; cancel checks the
	 * box again to undo the tap.
	 */
	void showWarningdialog() {
		CustomDialog deleDialog = new CustomDialog(this);
		deleDialog.setTitle(R.string.warning);
		deleDialog.setDialogMessage(R.string.selected_cancel_confirm,
				0);
		deleDialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCheckboxClick();
						dialog.dismiss();
					}
				});
		deleDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cbSelectedAll.setChecked(true);
					}
				});
		deleDialog.show();
	}
	/**
	 * Files are checked for size only on a mobile connection; if none exceed maxMobleSize the
	 * upload starts without a dialog.
	 */
	void showWarningdialogAndConfirm() {
		String message = "";
		if(NetworkStatusHelper.getInstance().isMobileConnected(this))
		{
			for(String path:selectList)
			{
				File file = new File(path);
				if(file.length() > maxMobleSize ){
					message += file.getName()+ ",";
				} 
			}
		}
		if(message.length() > 0){
			// Drops the trailing comma, e.g. "a.mp3,b.mp3," becomes "a.mp3,b.mp3".
			message = message.substring(0,message.length()-1);
			CustomDialog deleDialog = new CustomDialog(this);
			deleDialog.setTitle(R.string.warning);
			String dailogStr = getString(R.string.text_warn_use_moble_network_file, message);
			deleDialog.setDialogMessage(dailogStr,
					0);
			deleDialog.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onDonePressed();
							dialog.dismiss();
						}
					});
			deleDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cbSelectedAll.setChecked(true);
						}
					});
			deleDialog.show();
		}else
		{
			onDonePressed();
		}
		
	}
	/**
	 * When checked outside page 2, the current tab's chosen paths are merged into a copy, e.g.
	 * selectList [a] and tab [a,b] give [a,b]. The copy is adopted only when FileUtils.checkUpload
	 * returns false; otherwise the box is unchecked and the selection is untouched. When
	 * unchecked, or on page 2, the tab's chosen paths are removed from selectList in place.
	 */
	private void onCheckboxClick() {
		boolean checkbox = cbSelectedAll.isChecked();
		if(checkbox && getCurrentPage() != 2){
			ArrayList<String> tmpList = new ArrayList<String>();
			tmpList.addAll(selectList);
			ArrayList<MediaItem> list = ((IBaseLocal)getCurrentActivityInstance()).getSelectedItems();
			for(MediaItem result:list){
				if(!tmpList.contains(result.logicalpath)){
					tmpList.add(result.logicalpath);
				}
			}
			boolean flag=FileUtils.checkUpload(this,tmpList ,availableSize);
			if (flag==false)
			{
				selectList = tmpList;
				onViewPagerSelected(checkbox);
			}
			else
			{
				cbSelectedAll.setChecked(false);
			}
			
		}else{
			ArrayList<MediaItem> list = ((IBaseLocal)getCurrentActivityInstance()).getSelectedItems();
			for(MediaItem result:list){
				LogCat.d("result.logicalpath = " + result.logicalpath);
				selectList.remove(result.logicalpath);
			}
			onViewPagerSelected(checkbox);
		}
	}

	/**
	 * The counter shows the list size; the checkbox mirrors the current tab's checkIfSelectedAll,
	 * so a tab whose items are all chosen shows it checked.
	 */
	void notifyDataSetChange() {
		String selectedItem = String.format(getString(R.string.selected_items),
				selectList.size());
		tvSelectedItem.setText(selectedItem);
		boolean checkbox = ((IBaseLocal)getCurrentActivityInstance()).checkIfSelectedAll();
		cbSelectedAll.setChecked(checkbox);
	}

	/**
	 * Forwards the value to every child with the same traversal as onViewPagerSelected; this
	 * activity's own availableSize field is not changed here.
	 */
	@Override
	public void setAvailableSize(long availableSize) {
		for (int i = 0; i < classMap.size(); i++) {
			SubActivityGroup activityGroup = (SubActivityGroup) mLocalActivityManager.getActivity(classMap.get(i));
			LogCat.d("activityGroup.activityIds size = " + activityGroup.activityIds.size());
			for (String activityId : activityGroup.activityIds) {
				IBaseLocal activity = (IBaseLocal) activityGroup.localActivityManager.getActivity(activityId);
				activity.setAvailableSize(availableSize);
			}
		}
		
	}
	@Override
	public ArrayList<MediaItem> getSelectedItems() {
		return stringsToItems();
	}
	@Override
	public boolean checkIfSelectedAll() {
		// This host itself never reports everything as selected.
		return false;
	}
	 /**
	  * Refreshes after a page change so the counter and checkbox match the tab now shown.
	  */
	 @Override
	    public void turnBack(int page){
	     	super.turnBack(page);
	     	notifyDataSetChange();
	     }
	private final class SelectBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("upload_files_count")) {
				int count = intent.getIntExtra("upload_files_count", 0);
				String text = String.format(
						getString(R.string.txt_device_storage_title), count);

			} else if (intent.hasExtra("upload_files_back")) {
				// A back request from a child steps this screen back.
				turnBack();
			} else if (intent.hasExtra("upload_files_finish")) {
				
			} else if (intent.hasExtra("com.obmemex.android.selectedfiles")) {
				// The broadcast's list replaces the shared one, then the no-argument
				// onViewPagerSelected pushes it to all tabs as selected.
				selectList = intent.getStringArrayListExtra("com.obmemex.android.selectedfiles");
				url = intent.getStringExtra("upload_files_uri");
				onViewPagerSelected();
			}
		}
	}
	

}

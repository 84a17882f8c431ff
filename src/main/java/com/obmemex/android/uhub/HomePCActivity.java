/*
 * Lets the user pick a destination folder in the remote space. It lists only the folders under one
 * path and sends the chosen location to FileUploadInfoActivity. The path and view type come from
 * intent extras and are settled before the base onCreate runs. Each move into a child or parent
 * folder pushes a new instance of this activity into the enclosing SubActivityGroup, so an
 * instance's own path never changes. Under the shared subtree, path depth decides whether a
 * selection is allowed and whether read-only entries are hidden. A sharer item is used to show a
 * display name in place of an email segment in the folder bar.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.SilenceServerTask;
import com.obmemex.android.uhub.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class HomePCActivity extends BaseListActivity {

	private String		viewType;
	private String		path;
	/**
	 * Root of the remote space. The folder bar shows paths relative to it and shows "/" when the
	 * path equals it.
	 */
	private static final String ROOT = "/SPACE/CLOUD";
	/** multi file selection (Multi File Upload) **/
	private boolean isFromMultiSelection = false;
	
	private Button createFolder_btn;
	private Button homepc_done;
	private LinearLayout confirmSelection;
	/**
	 * Folder picked in the list. While null, the current folder itself is the destination sent by
	 * onDoneButtonClick.
	 */
	private Item checkedItem;
	View upView;
	 /** to mark which line is selected. **/
    private int mIndex = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Drops the cached "popup_file_chooser" entry each time a picker screen is created.
		CacheManager.getCacheMap().remove("popup_file_chooser");
		sharerItem = (Item) getIntent().getSerializableExtra("sharer_item");
		path = getIntent().getStringExtra("path");
        /** multi file selection **/
		isFromMultiSelection = getIntent().getBooleanExtra("com.obmemex.android.multifileselection", false);
		viewType = getIntent().getStringExtra("viewType");
		// A blank view type becomes "folder", and only in that case does a blank path fall back to
		// ROOT, so later path operations have a value to work on.
		if (StringUtils.isBlank(viewType)) {
			viewType = "folder";
		}

		if ("folder".equals(viewType)) {
			
			if (StringUtils.isBlank(path)) {
				path = ROOT;
			}
		}
		
		// Called only after viewType and path are final, so everything the base class does during
		// creation sees the resolved path.
		super.onCreate(savedInstanceState);
		
		confirmSelection = (LinearLayout) findViewById(R.id.confirm_selection);
		confirmSelection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDoneButtonClick();
			}
		});
		
		//title
		if ("folder".equals(viewType)
				&& (!ROOT.equals(path))) {
			String upViewText = path.substring(0, path.lastIndexOf("/"));
			if (ROOT.equals(upViewText)) {
				upViewText = getString(R.string.txt_Home);
			} else {
				upViewText = upViewText.substring(upViewText.lastIndexOf("/") + 1);
				
			}

			// The parent-folder header row is added only below ROOT. For "/SPACE/CLOUD/A/B" the
			// parent is "/SPACE/CLOUD/A" and the label is "A"; for "/SPACE/CLOUD/A" the parent is
			// ROOT and the label is the Home string.
			upView = LayoutInflater.from(this).inflate(
					R.layout.folder_item, null);
			upView.setTag("upView");
			upView.setBackgroundResource(R.drawable.item_backgound);
			ImageView imageView = (ImageView) upView.findViewById(R.id.image_folder);
			imageView.setImageResource(R.drawable.file_icon_up);
			TextView upTitleText = (TextView) upView.findViewById(R.id.folder_name);
			if (ROOT.equals(path.substring(0, path.lastIndexOf("/")))) {
				upTitleText.setText(R.string.txt_Home);
			}else{
				String temp = path.substring(0, path.lastIndexOf("/"));
				temp = temp.substring(temp.lastIndexOf("/") + 1);
				
				if (temp.equals("uHub Share")) {
					temp = getResources().getString(R.string.text_uhub_share);
				}
				
				LogCat.d("sharerItem = " + (sharerItem != null));
				// Six parts after split means the parent is a sharer's folder. For example
				// "/SPACE/CLOUD/uHub Share/x/y" splits into "", SPACE, CLOUD, uHub Share, x, y.
				// The sharer's email in that label is then swapped for the sharer's name.
				if ((path.split("/").length == 6) && (sharerItem != null)) {
					temp = temp.replace(sharerItem.email, sharerItem.name);
				}
				
				upTitleText.setText(temp);
			}
			
			upView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This pushes the parent folder without changing this activity's own path.
					addActivity(path.substring(0, path.lastIndexOf("/")));
				}
			});

			((ListView)listView).addHeaderView(upView);
		}

		folderBar.setVisibility(View.VISIBLE);
		String tempPath = path;
		LogCat.d("HomePCActivity oncreate path = " + tempPath);
		// Deeper than the share root, the bar needs the sharer's name. If no sharer item was
		// passed in, the bar shows "/" until loadShareUserItem's async result calls replaceEmail.
		if (tempPath.startsWith("/SPACE/CLOUD/uHub Share" + "/")) {
			if (sharerItem == null) {
				loadShareUserItem();
				folderBar.setText("/");
			} else {
				replaceEmail(sharerItem);
			}
		} else {
			String uHubShareFolder = getResources().getString(R.string.text_uhub_share);
			if (tempPath.startsWith("/SPACE/CLOUD/uHub Share")) {
				tempPath = tempPath.replace("/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/" + uHubShareFolder);
			}
			// Example: "/SPACE/CLOUD/Docs" is shown as "/Docs".
			folderBar.setText(tempPath.equals(ROOT) ? "/" : tempPath.substring(ROOT.length()));
		}
		
		addWaringMsg();
		
		createFolder_btn = (Button) findViewById(R.id.create_folder);
		createFolder_btn.setVisibility(View.GONE);
		
		homepc_done = (Button) findViewById(R.id.homepc_done);
		homepc_done.setOnClickListener(this);
		// countNum adds to count and does not reset it, so it must run only once per instance.
		// With the share path, the share root gives 3 and a sharer's folder gives 4, and selection
		// is hidden at both.
		countNum();
		if (path.contains("/SPACE/CLOUD/uHub Share")) {
			if (count == 3 || count == 4)
				confirmSelection.setVisibility(View.GONE);
		} else
			confirmSelection.setVisibility(View.VISIBLE);
	}

	/**
	 * Carries the multi-selection flag and sharer item forward so the child screen keeps the same
	 * mode and name mapping. It assumes activityGroup is a SubActivityGroup.
	 */
	void addActivity(String path) {
		Intent intent = new Intent(this,
				HomePCActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("viewType",
				"folder");
		/** multi file selection **/
		intent.putExtra("com.obmemex.android.multifileselection", 
				isFromMultiSelection);
		intent.putExtra("sharer_item", sharerItem);
		((SubActivityGroup) activityGroup).addActivity(HomePCActivity.class, intent);
	}
	
	@Override
	void replaceEmail(Item sharerItem) {
		if ((sharerItem == null)||(folderBar == null)) {
			return;
		}
		// Builds the bar text from the sharer item's own logical path rather than this activity's
		// path. It localizes the share segment, then replaces the sharer's email with the sharer's
		// name.
		String tempPath2 = sharerItem.logicalpath;
		String uHubShareFolder = getResources().getString(R.string.text_uhub_share);
		if (tempPath2.startsWith("/SPACE/CLOUD/uHub Share")) {
			tempPath2 = tempPath2.replace("/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/" + uHubShareFolder);
		}
		LogCat.d("replaceEmail before " + tempPath2 + " email = " + sharerItem.email);
		tempPath2 = tempPath2.replace(sharerItem.email,sharerItem.name);
		
		LogCat.d("replaceEmail " + tempPath2);
		folderBar.setText(tempPath2.equals("/SPACE/CLOUD") ? "/" : tempPath2.substring("/SPACE/CLOUD".length()));
		
	}
	
	@Override
	public void onClick(View v) {
		// The Done button uses the same handler as the confirm bar, and the base class still
		// receives the click afterwards.
		if (v.getId() == homepc_done.getId()) {
			onDoneButtonClick();
		}
		super.onClick(v);
	}
	
	/**
	 * Adds a non-clickable header message at the share root and in a sharer's folder (five split
	 * parts, case-insensitive prefix), where no folder can be chosen. Like the up view, it counts
	 * toward the header offset in onItemClick.
	 */
	private void addWaringMsg(){
		String upPath = path.toLowerCase();
		String tempPath = "/SPACE/CLOUD/uHub Share".toLowerCase();
		
		//The logicalpath  is “/SPACE/CLOUD/uHub Share” 
		//OR (/SPACE/CLOUD/uHub Share/ email folder)
		if(path.equalsIgnoreCase("/SPACE/CLOUD/uHub Share") 
					|| ((path.split("/").length == 5) && upPath.startsWith(tempPath))){
			//looks like the guide character in up view, customize it with a new one.
			View  warningView = LayoutInflater.from(this).inflate(
					R.layout.folder_item, null);
			// Transparent background, no icon and no click handling, so the reused folder row
			// reads as plain text.
			warningView.setBackgroundResource(android.R.color.transparent);
			warningView.findViewById(R.id.image_folder).setVisibility(View.GONE);
			TextView upTitleText = (TextView) warningView.findViewById(R.id.folder_name);
			upTitleText.setText(R.string.txt_selectfolder_waring);
			warningView.setClickable(false);
			
			((ListView)listView).addHeaderView(warningView);
		}
	}
	
	/**
	 * The dialog stays open and shows the error text while the name is blank or fails
	 * FileUtils.validateRemoteFolderName. A valid name creates path + "/" + name and closes the
	 * dialog.
	 */
	public void inputNewFolderName() {
		final Dialog dialog = new Dialog(getParent());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_folder);
		final EditText edittext = (EditText) dialog.findViewById(R.id.create_folder_edit);
		TextView textView = (TextView) dialog.findViewById(R.id.create_folder_title);
		textView.setText(R.string.homepcactivity_create_folder);

		TextView view = (TextView) dialog.findViewById(R.id.create_folder_title);
		Button yes = (Button) dialog.findViewById(R.id.accept);
		Button no = (Button) dialog.findViewById(R.id.decline);
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String newFolderName = String.valueOf(edittext.getText());
				boolean ret = true;
				if (StringUtils.isNotBlank(newFolderName)
						&& FileUtils.validateRemoteFolderName(newFolderName)) {
					createFolder(path + "/" + newFolderName, newFolderName);
				} else {
					TextView wrongTextView = (TextView) dialog.findViewById(R.id.create_folder_wrong);
					wrongTextView.setText(R.string.homepcactivity_dialog_wrong);
					wrongTextView.setVisibility(View.VISIBLE);
					ret = false;
				}
				if (ret) {
					dialog.dismiss();
				}

			}
		});

		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show(); 
		
	}
	
	private void dismissDialog(DialogInterface dialog, boolean ynClose) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// overwrite the dialog's mShowing flag before dismissing it
			field.set(dialog, ynClose);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the create-folder menu item only where a new folder may be created.
	 */
	@Override
	protected void resumeUploadBtn() {
		// Acts only when the grandparent is an ActionbarActivity. The menu item is looked up by
		// using the string resource id as its item id.
		if (getParent().getParent() instanceof ActionbarActivity) {
			Menu menu = ((ActionbarActivity) getParent().getParent()).actionModeMenu;
			if (menu != null && menu.findItem(R.string.homepcactivity_create_folder) != null) {
				// Hidden at the share root and in sharer folders. Otherwise it is hidden when the
				// folder's access level is "R", and shown when the level is anything else or when
				// initItem is null.
				if (path != null && (path.equalsIgnoreCase("/SPACE/CLOUD/uHub Share")
						|| (path.startsWith("/SPACE/CLOUD/uHub Share") && path.split("/").length == 5))) {
					menu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
				} else if (initItem != null) {
					if (!initItem.accesslevel.equalsIgnoreCase("R")) {
						menu.findItem(R.string.homepcactivity_create_folder).setVisible(true);
					} else {
						menu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
					}
				} else {
					menu.findItem(R.string.homepcactivity_create_folder).setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Creates a remote folder at the given path.
	 */
	private void createFolder(final String path, String folderName) {
	
		// Shown on the parent activity. closeDiolog cancels it on both the success and the failure
		// path.
		final ProgressDialog progressDialog = ProgressDialog.show(getParent(), null, getResources()
				.getString(R.string.processing));

		new SilenceServerTask(getParent().getParent()) {

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				// The service returns an integer code. Zero gives no message, 50204 shows the
				// folder-exists message, and any other non-zero code shows the invalid-character
				// message.
				int result = SpaceService.getInstance().createFolder(path);
				return result;
			}

			@Override
			protected void doSuccess(Object result) {
			    handleMenuRefresh();
				if ((result != null) && (result instanceof Integer)
						&& ((Integer) result != 0)) {
					if ((Integer) result  == 50204) {
						ToastUtil.textToastShowLong(HomePCActivity.this.getApplicationContext(), R.string.message_folder_exist);
					} else {
						// show error Message.
						ToastUtil.textToastShowLong(HomePCActivity.this.getApplicationContext(), R.string.txt_update_name_invalid_charcter);
					}
				}
				// Opens the requested path whatever code came back, then closes the progress
				// dialog.
				addActivity(path);
				closeDiolog();
			}

			@Override
			protected void doFailed(Object result) {
				closeDiolog();
			}
			
			protected void closeDiolog() {
				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}
		}.execute();
	}

	/**
	 * Holds its dialog through a WeakReference so a queued message does not keep the dialog alive,
	 * which means mDialog.get() can be null by the time a message is handled.
	 */
	class ButtonHandler extends Handler {

		private WeakReference<DialogInterface> mDialog;

		public ButtonHandler(DialogInterface dialog) {

			mDialog = new WeakReference<DialogInterface>(dialog);

		}

		@Override
		public void handleMessage(Message msg) {
			// Only the three standard button codes are handled: msg.obj must be a
			// DialogInterface.OnClickListener, and any other what value is ignored.
			switch (msg.what) {

			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:

				((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
				break;

			}
		}
	}
	
	@Override
	protected View bindListItemView(final int i, View view, ViewGroup viewgroup) {
	    
		// Rows are recycled from convertView. The share root's name is overwritten with the
		// localized string directly on the adapter's Item, not on a copy.
		final Item item = (Item) listAdapter.getItem(i);
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.file_upload_item, viewgroup, false);
		}
		
		View views = (View) view.findViewById(R.id.home_folder);
		views.setVisibility(View.VISIBLE);
		
		if (item.logicalpath.equals("/SPACE/CLOUD/uHub Share")) {
		    item.name = getString(R.string.text_uhub_share);
		}
		
		
		TextView textview = (TextView) view.findViewById(R.id.file_upload_filename);
		textview.setText(item.name);
		
		// Tapping the round icon opens that folder as a new screen, while tapping the row only
		// selects it through onItemClick.
		ImageView onlineSearch = (ImageView) view.findViewById(R.id.radio_button);
		onlineSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(HomePCActivity.this,
						HomePCActivity.class);
				intent.putExtra("path", item.logicalpath);
				intent.putExtra("viewType",
						"folder");
				/** multi file selection **/
				intent.putExtra("com.obmemex.android.multifileselection", isFromMultiSelection);
				intent.putExtra("sharer_item", sharerItem);
				((SubActivityGroup) activityGroup)
						.addActivity(HomePCActivity.class, intent);
			}
		});
		
		//set click selected color.
		if (i == mIndex)
		{
			// Only the row at mIndex is grey. All other rows are reset to transparent, because
			// recycled views keep the colour they had before.
			view.setBackgroundColor(getResources().getColor(R.color.grey_aaa));
		}
		else{
			view.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return view;
	}
	
	@Override
	protected void onDataLoadComplete() {
		// Items are filtered in place in resp.items before the base class receives them. At a
		// count of 3 or more inside the shared subtree, entries without "RW" in their access level
		// are dropped, and files are then dropped everywhere.
		if ((count >= 3) && (path.contains("/SPACE/CLOUD/uHub Share"))) {
			Iterator<Item> it = resp.items.iterator();
			while (it.hasNext()) {
				Item item = it.next();
				if (!item.accesslevel.contains("RW")) {
					it.remove();
				}
			}
		}
		
		/** multi file selection (HomePCActivity only show folder) **/
		if (resp.items.size() > 0) {
			Iterator<Item> iterator = resp.items.iterator();
			while (iterator.hasNext()) {
				Item item = iterator.next();
				if (item.structuraltype.equals("FILE")) {
					iterator.remove();
				}
			}
		}
		/** multi file selection **/
		super.onDataLoadComplete();
		
		// The list is shown and the empty view hidden even when no folders are left after
		// filtering.
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		
	}
	
	@Override
	protected int getMainLayoutID() {
		return R.layout.spase_upload_list;
	}
	
	@Override
	protected CharSequence getTitleButtonText() {
		return "Done";
	}
	
	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.homepcactivity_title_text);
	}
	
	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}
	
	@Override
	protected void onTitleButtonClick() {

	}

	@Override
	protected void clickContextMenuItem(View aItemView, String intent) {
	}
	
	
	/** multi file selection **/
	int count = 0;
	/**
	 * Counts the "/" characters in path. For "/SPACE/CLOUD" it adds 2 to count.
	 */
	private void countNum() {
		String temp = path;
		while (temp.indexOf("/") != -1) {
			count++;
			temp = temp.substring(temp.indexOf("/") + 1);
		}
	}
	/** multi file selection **/
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Converts the list position into an adapter index by subtracting the header rows. With an
		// up view and a warning header, position 2 becomes index 0.
		if(!ROOT.equals(path)) {
			arg2 -= ((ListView)listView).getHeaderViewsCount();
		}
		// A negative index means a header was tapped. The up view handles its own click, so
		// nothing is selected here.
		if (arg2 < 0){
			return;
		}
		// The share root entry, and every row listed directly in the share root (count 3), cannot
		// be chosen: tapping one clears the selection and hides the confirm bar.
		Item item = (Item) listAdapter.getItem(arg2);
		/** multi file selection **/
		if(item.logicalpath.equalsIgnoreCase("/SPACE/CLOUD/uHub Share") 
										|| (path.contains("/SPACE/CLOUD/uHub Share") && count == 3)) {
			
			confirmSelection.setVisibility(View.GONE);
			checkedItem = null;
			return;
		}
		/** multi file selection **/
		mIndex = arg2;
		// Remembers both the highlighted index and the chosen item, then refreshes the list so
		// bindListItemView moves the grey background.
		checkedItem = (Item) listAdapter.getItem(arg2);
		confirmSelection.setVisibility(View.VISIBLE);
		listAdapter.notifyDataSetChanged();
	}
	
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// Opens path + "/" + name of the list's focused item. Unlike the other navigation
			// paths, no sharer item is passed here, and the key then goes to the base class.
			Item item = (Item) listView.getSelectedItem();
			if (item != null) {
				Intent intent = new Intent(this, HomePCActivity.class);
				intent.putExtra("path", path + "/"
						+ item.name);
				intent.putExtra("viewType",
						"folder");
				/** multi file selection **/
				intent.putExtra("com.obmemex.android.multifileselection", 
						isFromMultiSelection);
				((SubActivityGroup) activityGroup)
						.addActivity(HomePCActivity.class, intent);
			}
		
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected Object[] getRequestParms() {
		// Alternating key/value pairs that ask the server for the listing under the current path.
		return new Object[] { "act", "shareitemlist", "parentpath",
				path};
	}
	
	@Override
	protected void handleMenuView() {
		onDoneButtonClick();
	}

	private void onDoneButtonClick() {
		
		Intent intent;
		if (isFromMultiSelection){	// multi file selection single view Done Button
			
			intent = new Intent(this, FileUploadInfoActivity.class);
		} else {
			intent = new Intent(this, FileUploadInfoActivity.class);
		}

		// The destination is the current path, or the current path plus the checked folder's name
		// together with its id. A null checkedItem is still passed as "data".
		String logicalpath = path;
		if (checkedItem != null) {
			logicalpath += "/" + checkedItem.name;
			intent.putExtra("item_id", checkedItem.id);
			LogCat.d("HomePC item id " + checkedItem.id);
		}
		intent.putExtra("path", logicalpath);
		intent.putExtra("data", checkedItem);
		// With CLEAR_TOP and SINGLE_TOP, an existing FileUploadInfoActivity on the task stack
		// receives this intent and the activities above it are removed, so no second copy is
		// created. The intent is started from the grandparent activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LogCat.d(logicalpath);
		getParent().getParent().startActivity(intent);
	}
	
    
	/* (non-Javadoc)
	 * @see com.obmemex.android.uhub.BaseListActivity#getCurrentListContext()
	 */
	@Override
	protected Context getCurrentListContext() {
		return this;
	}
	
	/**
	 * Fetches the share root listing sorted by name. The whole ArrayList travels as params[0] to
	 * the background request. An unsuccessful action result leaves sharerItem unchanged.
	 */
	void loadShareUserItem() {
		LogCat.d("loadShareUserItem");
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(new Object[] { "act",
				"shareitemlist",
				"parentpath", "/SPACE/CLOUD/uHub Share",
				"orderby", "name" }));
		
		new AsyncServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
				ArrayList<Object> paramsList = (ArrayList<Object>) params[0];
				ItemListResponse response = SpaceService.getInstance().fetchList(paramsList);
				return response;
			}

			@Override
			protected void doSuccess(Object result) {

				ItemListResponse itemsListResponse = (ItemListResponse) result;
				if (itemsListResponse.actionresult.isSuccess()) {
					Iterator<Item> it = itemsListResponse.items.iterator();
					while (it.hasNext()) {
						Item item = it.next();
						// The first listed sharer folder whose logical path is a prefix of the
						// current path becomes sharerItem. The folder bar and header are then
						// rebuilt with its name.
						if (path.startsWith(item.logicalpath)){
							sharerItem = item;
							replaceEmail(sharerItem);
							setHead(upView, path);
							break;
						}
					}
				}

			}

		}.execute(params);
	}
	
}

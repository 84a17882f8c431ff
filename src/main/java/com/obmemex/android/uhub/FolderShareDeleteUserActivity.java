/*
 * An Android screen, run inside an action mode, that lists the users a folder item is shared with
 * and lets the user tick users and remove their shares. onCreate reads the item from the intent.
 * Each onResume reloads the share list on a BlockingServerTask, and initUI shows it through
 * ShareDeleteAdapter as a mixed list of String[] title rows and FolderShareUser rows. Row taps
 * keep deleteArrays and deleteMap in step, and getView reads deleteMap to redraw the check marks.
 * The delete action asks for confirmation, then alertDialog removes each share on the task and
 * recounts the titles; closing the action mode finishes the activity.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderShareUser;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.ArrayUtil;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DeviceChecker;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FolderShareDeleteUserActivity extends SherlockActivity {

	/**
	 * Rows for the adapter: String[] {path, count} title rows, each followed by its
	 * FolderShareUser rows.
	 */
	ArrayList<Object> datas = new ArrayList<Object>();
	Item initItem;
	TextView selectCount;
	private String folderUserCount;
	ShareDeleteAdapter listAdapter;
	/**
	 * Users ticked for deletion, in tap order; the click handler's contains checks keep duplicates
	 * out.
	 */
	ArrayList<FolderShareUser> deleteArrays = new ArrayList<FolderShareUser>();
	/**
	 * Rebuilt from deleteArrays after each tap and keyed by sharee email, so getView can look up a
	 * row's checked state.
	 */
	Map<String, FolderShareUser> deleteMap = new HashMap<String, FolderShareUser>();
	BitmapManager imageManager;
	/**
	 * 65 passed through ConverterUtil.getDensitySize, used as the width and height of each user
	 * photo.
	 */
	int size65;
	ListView listView;
	private Integer idx;
	/**
	 * Users shown in the latest confirmation dialog; the positive button reads them back from
	 * here.
	 */
	ArrayList<FolderShareUser> deleteUsers;	
	private ActionMode actionMode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	    // Orientation and language are set before super.onCreate and setContentView, so the layout
   	    // is inflated with the chosen locale.
   	    boolean isEye = DeviceChecker.isEye(((SpaceApplication) getApplicationContext()).model);
	   	 if (isEye) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 }
   	    initLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foldermanageshare);
        // Marks the sharing action as unfinished; alertDialog removes this key once a delete batch
        // succeeds.
        CacheManager.getCacheMap().put("GroupShareActionFinish", 0);
        Intent intent = getIntent();
        // The extra key is read as "foderitem"; the activity cannot start without it, because
        // getExtras() is dereferenced directly.
        initItem = (Item) intent.getExtras().get("foderitem");  
        imageManager   = BitmapManager.INSTANCE;
        size65 = ConverterUtil.getDensitySize(this,65);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on the first resume; the data is reloaded on every resume. Closing the action
        // mode finishes the activity, because onDestroyActionMode calls finish.
        if (actionMode == null) {
            actionMode = startActionMode(new AnActionModeOfEpicProportions());
        }
        // Runs after startActionMode, because the close button only exists once an action mode is
        // showing.
        customizeActionModeCloseButton();
        initData();
    }
    
    public void initData(){
    	// doSeverRequest fetches the list off the UI thread; doSuccess receives its return value
    	// and builds the screen.
    	new BlockingServerTask(this) {
			
			@Override
			protected void doSuccess(Object result) {
				datas = ArrayUtil.dataRevise((FolderShareResponse)result);
				initUI();
			}
			
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {
				FolderShareResponse response = null;
				// The three account exceptions are only printed, and the request then returns null
				// as the result.
				try {
					response = FolderSharingService.getList(initItem);
				} catch (UsernamePasswordNotCorrectException e) {
					e.printStackTrace();
				} catch (AccountNotActivatedException e) {
					e.printStackTrace();
				} catch (NotRegisteredException e) {
					e.printStackTrace();
				}
				return response;
			}
		}.execute();
    }
    
    public void initUI(){
    	// Creates the counter view first, because the click handler below writes to selectCount.
    	buildTextView();
    	listAdapter = new ShareDeleteAdapter(this, datas);
    	listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(listAdapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adpater, View convertView,
					int position, long id) {
				// The tag is the HolderView that getView attached to every row it built.
				if (convertView != null) {
					ShareDeleteAdapter.HolderView holder = (ShareDeleteAdapter.HolderView)convertView.getTag();
					if (!holder.isTitle) {
						ShareDeleteAdapter.HolderView holder2 = (ShareDeleteAdapter.HolderView)convertView.getTag();
						FolderShareUser folderSharePath = (FolderShareUser)listAdapter.getItem(position);
						// Rows from another path (isUpCat true) cannot be selected; getView also
						// hides their check box.
						if (!isUpCat(folderSharePath.path)) {
							if (holder2.needToBeDeleted.isChecked()) {
								holder2.needToBeDeleted.setChecked(false);
								if (deleteArrays.contains(folderSharePath)) {
									deleteArrays.remove(folderSharePath);
								}
							} else {
								holder2.needToBeDeleted.setChecked(true);
								if (!deleteArrays.contains(folderSharePath)) {
									deleteArrays.add(folderSharePath);
								}
							}
							// folderUserCount is a format string that takes the number of selected
							// users.
							selectCount.setText(String.format(folderUserCount, deleteArrays.size()));
							// Keeps deleteMap in step, so rows rebuilt by getView while scrolling
							// show the same ticks.
							refreshDeleteMap();
						}
					}
				}
			}
		});
    }
    
    public void buildTextView() {
    	folderUserCount = getString(R.string.folderUserCount);
    	// A new TextView is created on each load; the action mode's custom view is switched to it
    	// whenever the mode exists.
    	selectCount = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
		selectCount.setText(String.format(folderUserCount, deleteArrays.size()));
    	selectCount.setLayoutParams(params);
    	if (actionMode != null) {
    		actionMode.setCustomView(selectCount);
    	}
    }

    public void deleteUser(ArrayList<FolderShareUser> users) {
    	// An empty selection only shows a hint toast, and no dialog opens.
    	if(users.size()==0){
    		Toast.makeText(this, getString(R.string.group_share_delete_friend_tips), Toast.LENGTH_LONG).show();
    	}else{
    		deleteUsers = users;
    		String content = getDialogContent(users);
    		CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle(R.string.confirm);
			dialog.setDialogMessage(content,0);
	    	dialog.setDialogContentScroll(this, content.length());
	    	dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// alertDialog gets the list object before deleteArrays is replaced below, so
					// clearing the selection does not touch the batch being sent.
					alertDialog(deleteUsers);
					dialog.cancel();
					deleteArrays = new ArrayList<FolderShareUser>();
				}
			});	        		
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog.show();		
    	}
    }

    /**
     * Builds the confirmation text from the item name and the users, using the nickname and
     * falling back to the email when the nickname is null.
     */
    private String getDialogContent(ArrayList<FolderShareUser> userList) {
    	String fileName = initItem.name;
    	StringBuffer users = new StringBuffer("");
    	for (FolderShareUser user : userList) {
    		String nickname = user.getNickname();
    		if (nickname == null) {
    			nickname = user.getShareeemail();
    		}
    		users.append(nickname).append(" , ");
    	}
    	// Each name was followed by " , ", and cutting at the last comma drops the final one: "Ann
    	// , Bo , " becomes "Ann , Bo ". The list must not be empty, because lastIndexOf would
    	// return -1 and substring would throw; deleteUser checks for this.
    	String usersStr = users.substring(0, users.lastIndexOf(","));
    	String content = String.format(getString(R.string.group_share_dialog_confirm_delete_share), fileName, usersStr);
    	return content;
    }

    /**
     * Blocking network call, run from alertDialog's background task. It returns true only when a
     * response came back and its actionresult reports success.
     */
    public boolean sendDeleteRequest(String email) {
    	boolean flag = false;
    	Response response = null;
    	try {
			response = FolderSharingService.deleteShare(initItem,email);
		} catch (UsernamePasswordNotCorrectException e) {
			e.printStackTrace();
		} catch (AccountNotActivatedException e) {
			e.printStackTrace();
		} catch (NotRegisteredException e) {
			e.printStackTrace();
		}
    	if (response != null && response.actionresult.isSuccess()) {
    		flag = true;
    	}
    	return flag;
    }
    
    /**
     * Appends sample rows: two titles "path/path/path0" and "path/path/path1", each with count 3
     * and three users; j/2 is 1 only for j=2, so users 0 and 1 get "RW" and user 2 gets "R".
     */
    public ArrayList<Object> buildDatas(ArrayList<Object> datas){
    	for (int i = 0; i < 2; i++) {
    		String[] title = new String[]{"path/path/path"+i,String.valueOf(3)};
    		datas.add(title);
    		for (int j = 0; j < 3; j++) {
    			FolderShareUser user = new FolderShareUser();
    			user.setNickname("Tester "+j);
    			user.setShareeemail("tester"+j+"@mail.example");
    			user.setLastaccessdate("14/05/2012");
    			user.setPermission((j/2)==1?"R":"RW");
    			datas.add(user);
			}
    	}
    	return datas;
    }
    
    @SuppressWarnings("unchecked")
	private void alertDialog(ArrayList<FolderShareUser> users) {
		// This is the adapter's live list, the same object as datas; the background loop removes
		// rows from it in place.
		final ArrayList<Object> items = listAdapter.getItems();

		new BlockingServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				CacheManager.getCacheMap().remove("GroupShareActionFinish");
				ArrayList<Object> list = (ArrayList<Object>)result;
				// A single remaining row means no user rows are left under it, so the screen
				// closes.
				if(list.size()==1){
					finish();
				}else{
					// The ticked rows were removed, so the counter resets to 0.
					selectCount.setText(String.format(folderUserCount, 0));
					listAdapter.setItems(list);
					listAdapter.notifyDataSetChanged();
				}
				
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {				
				// The params order matches execute(users, items) below.
				ArrayList<FolderShareUser> userList = (ArrayList<FolderShareUser>) params[0];
				ArrayList<Object> itemList = (ArrayList<Object>) params[1];				
				for (FolderShareUser user : userList) {
					if (itemList.contains(user)) {
						// Only users whose delete succeeded are removed; failed ones stay listed,
						// and the count is recomputed from what remains.
						if(sendDeleteRequest(user.getShareeemail())) {
							itemList.remove(user);		
						}					
					}
				}
				return setNewListSize(itemList);
			}

			// Writes into slot 1 of each title row the number of user rows that follow it up to
			// the next title.
			private ArrayList<Object> setNewListSize(ArrayList<Object> list) {
				String[] itemString = null;
				for (Object item : list) {
					if (item instanceof String[]) {
						itemString = (String[])item;
						// Each title restarts at "0" and counts up for every user row until the
						// next title; [t1, u, u, t2] gives t1 "2" and t2 "0".
						itemString[1] = "0";
					} else if (itemString != null) {
						itemString[1] = String.valueOf(Integer.parseInt(itemString[1]) + 1);
					}
				}
				return list;
			}
		}.execute(users, items);
	}
    
    /**
     * Turns the mixed row list into views. Each call inflates a new view and ignores convertView,
     * so a row's state always comes from the data and deleteMap.
     */
    class ShareDeleteAdapter extends BaseAdapter {

		private Context ctx;
		private LayoutInflater inflater;
		private ArrayList<Object> items;
		
		public ShareDeleteAdapter(Context ctx, ArrayList<Object> items) {
			this.ctx = ctx;
			this.items = items;
			inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged.
		 */
		public void setItems(ArrayList<Object> items) {
			this.items = items;
		}
		
		public ArrayList<Object> getItems() {
			return this.items;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final HolderView holder = new HolderView();
			final Object item = items.get(position);
			if(item instanceof FolderShareUser){
				convertView = 
					inflater.inflate(R.layout.foldersharedeletelist, null);
				holder.isTitle = false;
				holder.friendName = (TextView)convertView.findViewById(R.id.friendName);
				holder.netvigatorAccount = (TextView)convertView.findViewById(R.id.netvigatorAccount);
				holder.accessTime = (TextView)convertView.findViewById(R.id.accessTime);
				holder.needToBeDeleted = (CheckBox)convertView.findViewById(R.id.needToBeDeleted);
				// The check box neither takes focus nor clicks, so taps reach the ListView's item
				// click listener, which toggles it there.
				holder.needToBeDeleted.setFocusable(false);
				holder.needToBeDeleted.setClickable(false);
				holder.friendImage = (ImageView)convertView.findViewById(R.id.friendImage);
				holder.dividerOrangeView = convertView.findViewById(R.id.foldersharelist_title);
				holder.dividerGreyView = convertView.findViewById(R.id.foldersharedeletelist_item);
			}else if(item instanceof String[]){
				convertView = 
					inflater.inflate(R.layout.foldersharelisttitle, null);
				holder.isTitle = true;
				holder.folderPathText = (TextView)convertView.findViewById(R.id.folderpathtext);
				holder.dividerOrangeView = convertView.findViewById(R.id.foldersharelist_title);
			}
			convertView.setTag(holder);
			if(!holder.isTitle){
				holder.dividerGreyView.setVisibility(android.view.View.VISIBLE);
				holder.dividerOrangeView.setVisibility(android.view.View.GONE);
				final FolderShareUser user = (FolderShareUser)item;
				// Shares that belong to another path show no check box.
				if(isUpCat(user.path)){
					holder.needToBeDeleted.setVisibility(android.view.View.GONE);
				}else{
					if (isDeleteUser(user.getShareeemail())) {
						holder.needToBeDeleted.setChecked(true);
					} else {
						holder.needToBeDeleted.setChecked(false);
					}
				}
				if(user.getNickname()!=null){
					holder.friendName.setText(user.getNickname());
				}else{
					holder.friendName.setText("");
				}
				if(user.getShareeemail()!=null){
					holder.netvigatorAccount.setText(user.getShareeemail());
				}else{
					holder.netvigatorAccount.setText("");
				}
				String lastAccessTxt = getString(R.string.lastAccessTime);
				// Access text order: last access time if a date is set, otherwise the accepted
				// text; state "NA" or "R" then overrides it with the waiting or rejected text.
				if(user.getLastaccessdate()!=null){
					holder.accessTime.setText(lastAccessTxt+getFormatTime(user.getLastaccessdate()));
				}else{
					holder.accessTime.setText(getResources().getString(R.string.txt_group_share_state_accept));
				}
				if (user.getState() != null) {
					if (user.getState().equals("NA")) {
						holder.accessTime.setText(getResources().getString(R.string.txt_group_share_state_waiting));
					} else if (user.getState().equals("R")) {
						holder.accessTime.setText(getResources().getString(R.string.txt_group_share_state_reject));
					}
				}
				// The photo loads only for a non-empty URL, scaled to size65 square, with the
				// default profile picture passed in as well.
				if(user.getPhotopathencodeurl()!=null && !"".equals(user.getPhotopathencodeurl())){
					imageManager.loadBitmap(user.getPhotopathencodeurl(),
							holder.friendImage, size65,
							size65, BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_default_dark));
				}
			}else{
				String[] array = (String[])item;
				if (array != null && array.length > 0) {
					holder.dividerOrangeView.setVisibility(android.view.View.VISIBLE);
					
					// Titles for other paths show only the count; the item's own path also shows
					// the item name.
					if (isUpCat(array[0])) {
						holder.folderPathText.setText(
								String.format(getString(R.string.txt_group_share_other_count_title),
									array[1]));
					} else {
						holder.folderPathText.setText(
								String.format(getString(R.string.txt_group_share_count_title),
										array[1], initItem.name));
					}
				}
			}
			return convertView;
		}

		final class HolderView {
			public boolean isTitle;
			public boolean isEditable;
			public TextView accessTime;
			public ImageView friendImage;
			public TextView folderPathText;
			public TextView friendName;
			public CheckBox needToBeDeleted;
			public TextView netvigatorAccount;
			public View dividerOrangeView;
			public View dividerGreyView;
		}
	}
    
	/**
	 * True when path differs from the item's logicalpath, and also for a null path, since
	 * equals(null) is false.
	 */
	public boolean isUpCat(String path){
		if(!initItem.logicalpath.equals(path)){
			return true;
		}
		return false;
	}
	
	/**
	 * Reorders a 14-character timestamp as characters 6-8, 4-6, 0-4, then 8-10:10-12, with a
	 * leading space; "20120514093000" gives " 14-05-2012 09:30". Any other length gives "".
	 */
	private String getFormatTime(String str){
		String formatTime = "";
		if (str.length() == 14) {
			formatTime = " " + str.substring(6, 8) + "-" + str.substring(4, 6) + "-"
					+ str.substring(0, 4) + " " + str.substring(8, 10) + ":"
					+ str.substring(10, 12);
		}
		return formatTime;
	}
	
	 /**
	  * Callback for the screen's action mode: a delete button, and the screen closes when the mode
	  * ends.
	  */
	 private final class AnActionModeOfEpicProportions implements
		ActionMode.Callback
	{
		 
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// On the first start selectCount is still null; buildTextView sets the custom view
			// later.
			mode.setCustomView(selectCount);
			// The drawable id doubles as the menu item id, which is what onActionItemClicked
			// switches on.
			menu.add(
				com.actionbarsherlock.view.Menu.NONE,
				R.drawable.ico_delete,
				com.actionbarsherlock.view.Menu.NONE,
				"").setIcon(R.drawable.ico_delete).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the action mode that nothing in the menu changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			finish();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			switch (item.getItemId())
			{
			case R.drawable.ico_delete:
				// Passes the current selection; deleteUser handles the empty case.
				deleteUser(deleteArrays);
				break;
			}
			return true;
		}
		
		/**
		 * Returns a listener that finishes the activity when clicked.
		 */
		public View.OnClickListener getCheckListener()
		{
			return new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			};
		}
	}

	private void customizeActionModeCloseButton() {
		// Looks up the platform's close button id first, then falls back to ActionBarSherlock's
		// own id.
		int identifier = Resources.getSystem().getIdentifier(
				"action_mode_close_button", "id", "android");
		View closeButton = this.findViewById(identifier);
		if (closeButton == null) {
			identifier = R.id.abs__action_mode_close_button;
			closeButton = this.findViewById(identifier);
		}
		if (closeButton != null) {
			// Expects a LinearLayout with the icon at index 0 and the title at index 1, and
			// replaces them with the back image and the cancel text.
			LinearLayout linearLayout = (LinearLayout) closeButton;
			View childView = linearLayout.getChildAt(0);
			if (childView != null) {
				ImageView icon = (ImageView) childView;
				icon.setImageResource(R.drawable.back);
			}
			childView = linearLayout.getChildAt(1);
			if (childView != null) {
				TextView title = (TextView) childView;
				title.setText(R.string.cancel);
			}
		}
	}
	
	 private void refreshDeleteMap() {
		// Builds a fresh map, not an edited one; if two selected users share an email, the later
		// one is kept.
		Map<String, FolderShareUser> map = new HashMap<String, FolderShareUser>();
		for (FolderShareUser item : deleteArrays) {
			map.put(item.getShareeemail(), item);
		}
		deleteMap = map;
	}

	private boolean isDeleteUser(String email) {
		// False when the map is empty or has no entry for the email.
		return deleteMap != null && !deleteMap.isEmpty() && deleteMap.get(email) != null;
	}
	
	private void initLanguage() {
		SharedPreferences syssp = getSharedPreferences(
				"com.obmemex.android.uhub_preferences", MODE_PRIVATE);
		// "-1" marks a language not yet chosen.
		String defaultValue = syssp.getString("setting_language", "-1");
		Log.d("PCCW_uHub", "defaultValue = " + defaultValue);
		Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();
		if (!defaultValue.endsWith("-1")) {
			// Non-numeric stored values would throw here. 0 selects English and 1 Traditional
			// Chinese; any other number leaves the locale as it is but still applies the
			// configuration.
			idx = Integer.parseInt(defaultValue);
			if (idx == 0) {
				config.locale = Locale.ENGLISH;
			} else if (idx == 1) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			resources.updateConfiguration(config, null);
		} else {
			// With no setting stored, the index is taken from the current locale (default 1) and
			// saved, and the locale itself is left unchanged.
			idx = 1;
			if (config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				idx = 0;
			} else if (config.locale.getLanguage().equals(
					Locale.TRADITIONAL_CHINESE.getLanguage())) {
				idx = 1;
			}
			// commit writes synchronously, so the setting is stored before this method returns.
			syssp.edit().putString("setting_language", idx.toString()).commit();
		}		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		// Applies the stored language again on a configuration change.
		initLanguage();
	}
}

/*
 * Abstract base screen that shows the details of one cloud item taken from the intent extra
 * "data": name, size, update date, display path, owner, share and local-copy indicators, with
 * rename, share, download and open actions. onCreate loads the item and derives an access level,
 * then setInit binds views and starts background lookups whose results come back through the
 * handler, and setView then fills the fields. Rename, share results and local-copy removal set
 * isModifiedFlag, which setEditResult turns into an activity result when the user leaves via back
 * or home. A "TransparentActivity" entry in CacheManager's shared map is set to 0, 1 or 3 as a
 * marker of what changed and is removed again in onResume.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.CloudFriendListResponse;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.EditorTextView;

import java.io.File;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Subclasses supply the layout id, thumbnail download, the open action and the parent class
 * checked by setEditResult; they may also override checkLocalFileExists to report real local
 * copies.
 */
public abstract class AbstractFileInfoClass extends ActionbarActivity{

	private ImageView mFileImageView;
	private ImageView mShareImageView;
	protected TextView mFileSize;
	private EditorTextView mFileName;
	protected TextView mFilePath;
	protected TextView mFileUpdateDate;
	private ImageView mDownloadImageView;
	
	/**
	 * Item being shown; loaded lazily by getItem and changed in place by rename and share results,
	 * so the same object is returned to the caller.
	 */
	protected Item mItem = null;
	/**
	 * Chooses the download or remove-local-copy menu title and the download indicator; the base
	 * checkLocalFileExists always sets it to false.
	 */
	private boolean mIsFileExist = false;
	/**
	 * Set by a successful rename, a share-state update or removal of the local copy; setEditResult
	 * only reports a result when it is true.
	 */
	protected boolean isModifiedFlag = false;
	/**
	 * Only read by setFileImageView to pick the folder icon instead of the generic file icon.
	 */
	protected boolean isFolderFlag = false;
	/**
	 * The "More" submenu, kept so changeMenu can retitle the download entry after the menu is
	 * built; null until onCreateMenu runs.
	 */
	protected SubMenu mSubMenu = null;
	/**
	 * Working copy of the item's access level, possibly forced to "r" in onCreate; it decides
	 * whether the name editor is enabled.
	 */
	protected String accesslevel = "";

	private TextView owner;

	private String emailTxt;

	private TextView email;

	/**
	 * Logical path captured before any rename so the caller can find the entry it originally
	 * listed.
	 */
	private String oldPath;

	private static final int REFRESH_OWNER = 3359;

	private static final int REFRESH_SHARE_PATH = 3500;

	/**
	 * Created with the activity, so messages from background tasks are handled on the UI thread
	 * where the views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_OWNER:
					// obj is the friend entry matching the item's owner, or null when no match was
					// found or the friend list could not be fetched.
					if(msg.obj != null) {
						CloudFriendItem item = (CloudFriendItem) msg.obj;
						owner.setText(item.nickname);
						email.setText(item.email);
					} else {
						owner.setText(R.string.ownerhavenonickname);
					}
					
					break;
				case REFRESH_SHARE_PATH:
					if(mFilePath != null) {
						String receivedFiles = getResources().getString(R.string.text_uhub_share);
						String temp = mItem.logicalpath;
						temp = temp.replace("/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/"+receivedFiles).replace("/SPACE/CLOUD", "/").replace("//", "/");
						String[] map = (String[]) msg.obj;
						temp =  temp.replace(map[0], map[1]);
						mFilePath.setText(temp);
					}
				default:
					break;
			}
		}
	};

	/**
	 * Media type names compared case-insensitively with the item's mediatype.
	 */
	private static final String AUDIO = "AUDIO";

	private static final String VIDEO = "VIDEO";

	private static final String PHOTO = "PHOTO";

	private static final String FOLDER = "FOLDER";

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setInit looks up views, and mItem must be loaded before
        // anything below reads it.
        setContentView(getResourceId());
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mItem = getItem();

        
        // Saved before any rename changes mItem.logicalpath.
        oldPath = mItem.logicalpath;
        
		String logicalPath = mItem.logicalpath;
		accesslevel = mItem.accesslevel;
		if(logicalPath.contains("/SPACE/CLOUD/uHub Share")) {
			logicalPath = logicalPath.replace("/SPACE/CLOUD/uHub Share/", "");
			// Items directly inside a sharer's folder are read-only
			if(logicalPath.indexOf("/") == logicalPath.lastIndexOf("/")) {
				accesslevel = "r";
			}
		}
        // The return value is ignored, so an override must set mIsFileExist itself before setView
        // reads it.
        checkLocalFileExists(mItem.logicalpath);
        setInit();
        setView();
    }

	/**
	 * Reads the Serializable "data" extra on the first call and caches it; a missing extra throws,
	 * so every subclass screen must be started with an item.
	 */
	protected Item getItem () {
		
		if(mItem == null){
			mItem = (Item)getIntent().getSerializableExtra("data");
		
			if(mItem == null){
				throw new RuntimeException ("Item is null,please set data item");
			
			}
			
		}	
		return mItem;
	}
	
	/**
	 * Null is ignored, so mItem is never reset to null once loaded.
	 */
	protected void setItem(Item item){
		
		if(item != null){
			mItem = item;
		}	
		
	}
	
	/**
	 * Binds the views, wires the rename editor and starts the display-path and owner lookups; must
	 * run after setContentView.
	 */
	protected void setInit(){
		
		mFileImageView  = (ImageView) findViewById(R.id.file_info_image_ic);
		
		mShareImageView  = (ImageView) findViewById(R.id.file_info_share_ic);
		
		mDownloadImageView  = (ImageView) findViewById(R.id.file_info_download_ic);
		
		mFileName       = (EditorTextView) findViewById(R.id.file_info_name);
		
		mFileSize       = (TextView) findViewById(R.id.file_info_Size);
		
		mFileUpdateDate = (TextView)findViewById(R.id.file_info_UpdateDate);
		
		mFilePath       = (TextView)findViewById(R.id.file_info_filepath);		
		
		mFileName.setDialogTitle(getString(R.string.txt_file_info_name));
		mFileName.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Checks the item's own access level from the server, not the derived field,
				// before opening the rename dialog.
				if(mItem.accesslevel != null && mItem.accesslevel.toLowerCase().contains("w")){
					mFileName.onClick(v);
				}	
			
			}
		});
		
		// Without "w" in the level (any case) the editor is disabled and its edit background
		// removed.
		if(!accesslevel.toLowerCase().contains("w")){

			mFileName.setEnableEditor(false);
			mFileName.setBackgroundDrawable(null);
		}	
		
		mFileName.setDialogListener(new EditorTextView.EditorTextViewOnClickListener() {
			
			public void onClick(View parentView, DialogInterface dialog, int which) {
				
				// -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm button renames; the
				// trimmed text is sent.
				if(-1 == which){
				
					String newName = ((EditorTextView)parentView).getText().toString().trim();
					updateName(newName);
				
				}	
				
			}
		});
		
		
		getResources().getString(R.string.text_uhub_share);
		String temp = mItem.logicalpath;
		// Items in the share tree show a pending text until the share root listing names the
		// folder the item lives in.
		if (temp.startsWith("/SPACE/CLOUD/uHub Share")) {
			 mFilePath.setText(R.string.pendingtxt);
				ArrayList<Object> pa = new ArrayList<Object>(20);
				// Request parameters as alternating key and value entries, passed as one list in
				// params[0].
				Object[] ob = new Object[] {"act", "shareitemlist", "parentpath", "/SPACE/CLOUD/uHub Share", "orderby", "name"};
				pa.addAll(Arrays.asList(ob));
				new AsyncServerTask(this) {
		
					@Override
					protected void doSuccess(Object result) {
						ItemListResponse itemsListResponse = (ItemListResponse) result;
						if (itemsListResponse.actionresult.isSuccess()) {
							Iterator<Item> iterator = itemsListResponse.items.iterator();
							while (iterator.hasNext()) {
								Item item = iterator.next();
									// The first listed share folder whose path is a prefix of the
									// item's path wins; if none matches no message is sent and the
									// pending text stays.
									if(mItem.logicalpath.startsWith(item.logicalpath)) {
										Message msg = new Message();
										String [] map = {item.email,item.name};
										msg.what = REFRESH_SHARE_PATH;
										msg.obj = map;
										handler.sendMessage(msg);
										return;
									}
								}
							
						}
					}
		
					@Override
					protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
						return SpaceService.getInstance().fetchList((ArrayList<Object>) params[0]);
					}}.execute(pa);
		} else {
			// Example: "/SPACE/CLOUD/Photos/a.jpg" becomes "//Photos/a.jpg" and then
			// "/Photos/a.jpg".
			temp =  temp.replace("/SPACE/CLOUD", "/").replace("//", "/");
			mFilePath.setText(temp);
		}

		// The owner row is shown only for non-folder items with an owner id that are either in the
		// share tree or belong to a user other than the signed-in one.
		if (mItem.userid != null
				&& !FOLDER.equalsIgnoreCase(mItem.mediatype)
				&& ((mItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share"))
				|| !SpaceService.getInstance().user.id.equals(mItem.userid))){
			
				findViewById(R.id.file_info_owner_row).setVisibility(View.VISIBLE);
				findViewById(R.id.line_after_owner).setVisibility(View.VISIBLE);
				owner = (TextView) findViewById(R.id.file_owner_name);
				email = (TextView) findViewById(R.id.file_owner_email);
				owner.setText(R.string.pendingtxt);
				email.setText(R.string.pendingtxt);
				if(mItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")) {
					String emailplace_holder = "/SPACE/CLOUD/uHub Share/";
					emailTxt = mItem.logicalpath.substring(emailplace_holder.length(), mItem.logicalpath.indexOf("/", emailplace_holder.length()));
					email.setText(emailTxt);
				}
				// The nickname is used directly only when both it and an email from the path are
				// known; items outside the share tree never set emailTxt, so they always fetch the
				// friend list.
				if (mItem.usernickname != null
						&& !"".equals(mItem.usernickname)
						&& emailTxt != null && !"".equals(emailTxt))
					owner.setText(mItem.usernickname);
				else
					new AsyncServerTask(this) {

					@Override
					protected void doSuccess(Object result) {
						Message msg=new Message();
						msg.what = REFRESH_OWNER;
						msg.obj = result;
						handler.sendMessage(msg);

					}

					@Override
					protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
						CloudFriendListResponse response = null;
						// Login, activation and registration failures are printed and leave
						// response null, which makes the handler show the no-nickname text.
						try {
							response = FolderSharingService
									.retrieveFriendList();
						} catch (UsernamePasswordNotCorrectException e) {
							e.printStackTrace();
						} catch (AccountNotActivatedException e) {
							e.printStackTrace();
						} catch (NotRegisteredException e) {
							e.printStackTrace();
						}
						if (response == null || response.items == null) {
							return null;
						}
						Iterator<CloudFriendItem> iterator = response.items.iterator();
						while (iterator.hasNext()) {
							CloudFriendItem item = iterator.next();
							// The owner is matched by comparing the item's userid with each
							// friend's frienduid.
							if(mItem.userid.equals(item.frienduid)){
								return item;
							}
						}
						return null;
					}
				}.execute();
			}
		}
		
	protected void setView(){
		// Passing a null bitmap makes setFileImageView pick a type icon and, for media, start a
		// thumbnail load.
		setFileNameTextView(mItem.name);
		setFileSizeTextView(mItem.filesize);
		setFileUpdateDate(mItem.updatedate);
		setFileImageView(null);
		setDownloadImageView(mIsFileExist);
		setShareImageView();
	}
	
	/**
	 * Base version always reports no local copy and resets mIsFileExist.
	 */
	protected boolean checkLocalFileExists(String fpath){
		mIsFileExist = false;
		return false;
	}	
	
	protected void updateName(final String newFileName) {
		
		// State is kept in fields of the task so doSuccess sees what the background request did;
		// -100 means no rename request was made.
		new BlockingServerTask(this){	
			boolean isNameModified = false;
			int resultCode = -100;
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				
				// An unchanged name sends nothing, so doSuccess only restores the displayed name.
				if(!mItem.name.equals(newFileName)){
				
					resultCode = SpaceService.getInstance().updateItemName(mItem.logicalpath, newFileName);
					// 0 is success; any other code is handled in doSuccess.
					if (resultCode == 0) {
						isNameModified = true;
					}
				
				}	
				
					return newFileName;
				
			}
			
			@Override			
			protected void doSuccess(Object o) {
				LogCat.d("doSuccess: " + CacheManager.getCacheMap().get("TransparentActivity"));
				if (isNameModified){
					mItem.name = String.valueOf(o);
					LogCat.d("abstract file name = " + mItem.name);
					
					// Replaces the last path segment, e.g. "/SPACE/CLOUD/Docs/old.txt" renamed to
					// "new.txt" becomes "/SPACE/CLOUD/Docs/new.txt".
					mItem.logicalpath = mItem.logicalpath.substring(0,mItem.logicalpath.lastIndexOf('/')) 
						+ File.separator + mItem.name;
					
					// Marker 1 records a rename in the shared cache map.
					CacheManager.getCacheMap().put("TransparentActivity", 1);
					setFileNameTextView(mItem.name);
					
					isModifiedFlag = true;
				}
				else{
					
					// The editor may hold the rejected text, so the stored name is shown again.
					setFileNameTextView(mItem.name);
					
					// 50204 and 50222 get the duplicate-name and invalid-character messages; other
					// codes show nothing extra.
					if (resultCode == 50204) {
						ToastUtil.textToastShowLong(getApplicationContext(), R.string.txt_update_name_duplicate);
					} else if (resultCode == 50222) {
						ToastUtil.textToastShowLong(getApplicationContext(), R.string.txt_update_name_invalid_charcter);
					}
				}	
			}

			@Override
			protected void doFailed(Object result) {

				ToastUtil.textToastShowLong(getApplicationContext(), R.string.txt_update_name_fail);
				
			}


			@Override
			protected void doBusinessException(BusinessException businessException) {
				// 50215 gets the locked-item rename alert; every other business error uses the
				// default handling.
				if (businessException.getResultcode() == 50215) {
					showAlertDialog(ctx.getResources().getString(R.string.rename_warning), ctx.getString(R.string.rename_delete_locked_error));
				} else {
					super.doBusinessException(businessException);
				}
			}
			
		}.execute();
	
	}
	
	@Override
	protected Activity getCurrentActivityInstance() {
		return this;
	}
	

	
    private static final int ID_LOGOUT    = 3;
	private static final int REQUEST_EDIT = 5000;

	@Override
    protected void onCreateMenu (final Menu menu) {

        menu.clear();


        if(SpaceService.getInstance().user.id.equals(mItem.userid)){
        	menu.add(Menu.NONE, R.string.shareTitle, Menu.NONE, R.string.shareTitle).setIcon(R.drawable.share)
        		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 20001, Menu.NONE, "More");
        mSubMenu = subMenu;
        subMenu.getItem().setIcon(R.drawable.more).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The same id serves both download and remove-local-copy, with the title chosen by
        // mIsFileExist.
        if (mIsFileExist) {
        	subMenu.add(Menu.NONE, R.string.down_label, Menu.NONE, R.string.remove_local_copy);
        } else {
        	subMenu.add(Menu.NONE, R.string.down_label, Menu.NONE , R.string.down_label).setIcon(R.drawable.popup_action_icon_download);
        }
        
        String mediatype = mItem.mediatype;
        // Open is offered for all types except photo and video.
        if (!"PHOTO".equalsIgnoreCase(mediatype) && !"VIDEO".equalsIgnoreCase(mediatype)) {
        	subMenu.add(Menu.NONE, R.string.spacefiles_open, Menu.NONE, R.string.spacefiles_open).setIcon(R.drawable.popup_action_icon_open);
    	}

        subMenu.add(Menu.NONE, R.id.menu_setting, Menu.NONE, R.string.nav_settings).setIcon(R.drawable.popup_action_icon_setting);
        subMenu.add(Menu.NONE, R.string.help, Menu.NONE, R.string.help).setIcon(R.drawable.ico_help);
        subMenu.add(Menu.NONE, ID_LOGOUT, Menu.NONE, R.string.settingactivity_logout).setIcon(R.drawable.popup_action_icon_logout);
        getItem();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home:
				setEditResult();
				finish();
				break;
			case R.id.menu_setting:
				Intent i = new Intent(this, SettingTabActivity.class);
				// CLEAR_TOP reuses a settings screen already in the back stack instead of adding
				// another.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				result = true;
				break;
			case R.string.down_label:
				
				if(mIsFileExist){
					removeDownLoadFile(mItem,this);
		        	}
		        else{
		        	downLoadFile(mItem);
		        	}	
				
				result = true;
				break;
			case R.string.spacefiles_open:
				openFile(mItem,mIsFileExist);
				result = true;
				break;
			case R.string.shareTitle:

				shareFile(mItem);
				result = true;
				break;
			case R.string.help:
				Intent intent = new Intent(this, OverflowActivity.class);
				intent.putExtra("context", getClass());
				intent.putExtra("help", true);
				intent.putExtra("data", mItem);
				startActivity(intent);
					
				break;
			default: {
				result = super.onOptionsItemSelected(item);
			}
		}		
		
		return result;
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		boolean flag = CacheManager.getCacheMap().containsKey ("TransparentActivity");
		if (flag) {
			CacheManager.getCacheMap().remove("TransparentActivity");
		}
	}

	protected abstract void openFile(Item item,
			 boolean isFileExist);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
		case REQUEST_SHARE :
			CacheManager.getCacheMap().containsKey ("TransparentActivity");
			// The share screen leaves the updated item in the shared cache under this item's id;
			// its share state is copied, marker 3 set and the indicator refreshed.
			if ( CacheManager.getCacheMap().get(mItem.id) != null) {
				Item resultItem = (Item) CacheManager.getCacheMap().get(mItem.id);
				CacheManager.getCacheMap().put("TransparentActivity", 3);
				mItem.sharestate = resultItem.sharestate;
				LogCat.d("mItem.sharestate = " + mItem.sharestate);
				setShareImageView();
				isModifiedFlag = true;
			}
			break;
		
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogCat.d("onKeyDown: " + CacheManager.getCacheMap().get("TransparentActivity"));
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setEditResult();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports only when something changed; marker 0 is added only if no marker exists, so 1 or 3
	 * are kept.
	 */
	void setEditResult() {
		if (isModifiedFlag) {
			if (!CacheManager.getCacheMap().containsKey ("TransparentActivity")) CacheManager.getCacheMap().put("TransparentActivity", 0);
			Class<?> cls = getBackParentClazz();
			// The item and its original path are returned only when the subclass names a parent
			// class; otherwise a bare RESULT_OK is set.
			if (cls != null) {
				Intent i = new Intent(this, getClass());
				i.putExtra("data", mItem);
				i.putExtra("oldPath", oldPath);
				setResult(RESULT_OK, i);
			} else {
				setResult(RESULT_OK); 
			}
		}
	}
	
	protected abstract Class<?> getBackParentClazz();

	protected static final int REQUEST_SHARE = 11001;

	/**
	 * Started for a result so onActivityResult can pick up the new share state under
	 * REQUEST_SHARE.
	 */
	protected void shareFile(Item item){
			Intent tempIntent = new Intent(this, ShareActivity.class);
			tempIntent.putExtra("data", item);
			startActivityForResult(tempIntent, REQUEST_SHARE);
		
	}
	
	/**
	 * After confirmation a blocking task deletes both the file at the logical path and the video
	 * save path for it, then re-checks the local copy and marks the item modified.
	 */
	protected void removeDownLoadFile(final Item item,final Context cxt){
		
		new AlertDialog.Builder(cxt).setTitle(R.string.spacefiles_delete).setMessage(R.string.remove_local_copy).setPositiveButton(R.string.allUploadsActivity_dialog_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						new BlockingServerTask(cxt) {
							
			                    @Override
			                    protected Object doSeverRequest(Object... params) throws BusinessException {
			                    	FileUtils.getInstance().removeLocalFile(item.logicalpath);
			                    	FileUtils.getInstance().removeLocalFile(DownloadUtils.getSavePathForVideo(item.logicalpath));
			                       return null;
			                    }
			                    @Override
			                 protected void doSuccess (Object result) {
									mIsFileExist = checkLocalFileExists(item.logicalpath);
									setDownloadImageView(mIsFileExist);
									isModifiedFlag = true;
			                 }
			             }.execute();
                    }
                }).setNegativeButton(R.string.allUploadsActivity_dialog_no, null).create().show();
		 
	}
	
	 /**
	  * Checks run in order: storage present, no local copy, enough free space, then the size limit
	  * on non-Wi-Fi, which shows a notice and stops. Free space must exceed the size strictly: 100
	  * available for a 100 size item gives 0 and the not-enough message.
	  */
	 protected void downLoadFile(final Item item){
	        if (!FileUtils.getInstance().checkSDCardExist()) {
	        	ToastUtil.textToastShowLong(this, R.string.sdcard_exist);
	            return;
	        }
	        
	        if (mIsFileExist) {
	            ToastUtil.textToastShowLong(this, "file exist!");
	            return;
	        }

	        if ((FileUtils.getInstance().sdcardAvail() - item.filesize) > 0) {
	            boolean sizeFlag = FileUtils.getInstance().isMoreThanMaxAllowedSize(this, item.filesize);
	            if (sizeFlag && !NetworkStatusHelper.getInstance().isWifiConnected(this)) {
	            	AlertDialog cellularNotice = new AlertDialog.Builder(this).
	            	setTitle(R.string.download_greater_than_20m_title).
	            	setMessage(R.string.download_greater_than_20m_msg).create();
	            	 
			         cellularNotice.show();
	                return;
	            }
				confirmDownload(item, this);
	        } else {
	        	
	        	ToastUtil.textToastShowLong(this, R.string.sdcard_not_enough);
	        }
	    }
	 
	 private void confirmDownload(final Item item, Context ctx) {
			new AlertDialog.Builder(ctx).
			setTitle(R.string.down_label).
			setMessage(R.string.down_confirm).
			setPositiveButton(R.string.allUploadsActivity_dialog_yes, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// State 0 means no transfer is running, so the destination picker may start;
					// otherwise the user is told to wait.
					int state = ProgressUtils.getInstance().getProgressState();
					if (state == 0) {
						Intent intent = new Intent(AbstractFileInfoClass.this, SelectDowloadDestinationActivity.class);
						intent.putExtra("data", item);
						startActivity(intent);
					} else {
						ToastUtil.textToastShowLong(AbstractFileInfoClass.this, R.string.txt_download_not_yet_complete);
					}
					
				}
			}).
			setNegativeButton(R.string.allUploadsActivity_dialog_no, null).
			create().
			show();
		}

	    /**
	     * Cancel closes the dialog and also finishes the screen only when the runtime class's
	     * simple name is "MusicPlayerActivity"; the neutral button opens settings.
	     */
	    protected void showCellularWarning() {
	    	
	    	final String className = ((Object)AbstractFileInfoClass.this).getClass().getSimpleName();
	    	
	         DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {
	                 switch (which) {
	                     case DialogInterface.BUTTON_NEGATIVE:
	                     	dialog.cancel();
	                     	if (className.equals("MusicPlayerActivity")) finish();
	                         break;
	                     case DialogInterface.BUTTON_NEUTRAL:
	                     	Intent intent = new Intent();
	                     	intent.setClass(AbstractFileInfoClass.this, SettingTabActivity.class);
	                     	startActivity(intent);
	                         break;
	                     }
	             }
	         };

	         AlertDialog.Builder b = new AlertDialog.Builder(this);
	         AlertDialog cellularNotice = b.setMessage(getResources().getString(R.string.message_cellular_warning)).
	        		 setTitle(getResources().getString(R.string.message_cellular_warning_title)).
	        		 setNegativeButton(R.string.settingactivity_dialog_cancel, clickListener).
	        		 setNeutralButton(R.string.btn_name_to_options, clickListener).
	        		 create();
	         
	         cellularNotice.show();
	    }
	    

	protected void setFileNameTextView(String text){
		
		// A null name clears the text but leaves the action bar title unchanged.
		if(text != null){
			mFileName.setText(text);
			setActionbarTitle(text);
		}else{
			mFileName.setText("");
		}	
	
	}
	
	protected void setReadOnlyFileNameTextView(boolean isReadOnly){
		
		mFileName.setEnableEditor(isReadOnly);
		
	}	
	
        /**
         * Converts "yyyyMMddHHmmss" to a 24-hour "yyyy/MM/dd HH:mm" and appends "am" for hours
         * below 12, else "pm", so 14:30 shows as "14:30pm"; a parse failure shows empty text, and
         * a null date shows createdate as is.
         */
        private void setFileUpdateDate (String updatedate) {
        String dateStr = "";
        if (updatedate != null) {
            SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            try {
                Date date = sdfFrom.parse(updatedate);
                dateStr = sdfTo.format(date);
                
                if(date.getHours() < 12) {
                    dateStr += "am";
                } else {
                    dateStr += "pm";
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mFileUpdateDate.setText(dateStr);
        } else {
            mFileUpdateDate.setText(mItem.createdate);
        }
    }
	protected void setFileSizeTextView(long filesize){
		
		mFileSize.setText(FileUtils.getInstance().showExactFileSize(filesize));
	}
	
	/**
	 * After toggling the indicator the menu title is synced, which does nothing before the menu
	 * exists.
	 */
	protected void setDownloadImageView(boolean isDownload){
	       if(isDownload){
	    	   mDownloadImageView.setVisibility(View.VISIBLE);
	           
	       }
	       else{
	    	   mDownloadImageView.setVisibility(View.GONE);
	       }
	   	changeMenu(mSubMenu);
	}
	
	/**
	 * Does nothing before onCreateMenu has created the submenu.
	 */
	private void changeMenu(SubMenu subMenu){
		if(subMenu != null){
			if(mSubMenu == null){
				mSubMenu = subMenu;
			}
			if(mIsFileExist){
				mSubMenu.findItem(R.string.down_label).setTitle(R.string.remove_local_copy);
			}else{
				mSubMenu.findItem(R.string.down_label).setTitle(R.string.down_label);
			}		
		}	
	}

	
	 protected void setShareImageView(){
		 
		 // Link and group share show the group link icon, group share alone the shared-out icon,
		 // link alone the link icon, and neither hides the indicator.
		 if(mItem.sharestate && mItem.groupsharestate){
			 mShareImageView.setImageResource(R.drawable.indicator_groupurl);
			 mShareImageView.setVisibility(View.VISIBLE);
		 }else if(!mItem.sharestate && mItem.groupsharestate){
			 mShareImageView.setImageResource(R.drawable.share_out_indicator);
			 mShareImageView.setVisibility(View.VISIBLE);
		 }else if(mItem.sharestate && !mItem.groupsharestate){
			 mShareImageView.setImageResource(R.drawable.indicator_url);
			 mShareImageView.setVisibility(View.VISIBLE);
		 }else{
			 mShareImageView.setVisibility(View.GONE);
		 }	
	 }
	 
	 
	protected void setFileImageView(Bitmap bitmap){
		
		String mediatype = mItem.mediatype;
		
		if(bitmap != null){
			mFileImageView.setImageBitmap(bitmap);
		}else if(PHOTO.equalsIgnoreCase(mediatype) || AUDIO.equalsIgnoreCase(mediatype) || VIDEO.equalsIgnoreCase(mediatype)){
			loadImage();
		}else {
			if(isFolderFlag){
				mFileImageView.setImageResource(R.drawable.file_icon_folder);
			}else{
				mFileImageView.setImageResource(R.drawable.all_files_100);
			}
		}	
			
	}
	
	
	private void loadImage(){
		// The type icon is set first so it stays when no thumbnail arrives.
		if(AUDIO.equalsIgnoreCase(mItem.mediatype)){
			mFileImageView.setImageResource(R.drawable.my_jukebox_100);
		}else if(VIDEO.equalsIgnoreCase(mItem.mediatype)){
			mFileImageView.setImageResource(R.drawable.my_theatre_100);
		}else {
			mFileImageView.setImageResource(R.drawable.my_gallery_100);
		}	
		
		new AsyncServerTask(this){
			@Override
			protected void doSuccess(Object result) {
				if(result != null)
				mFileImageView.setImageBitmap((Bitmap) result);
			}
			@Override
			protected Object doSeverRequest(Object... params)throws BusinessException, SocketException {
		            Bitmap  bmp = null;
		            Item tmpItem = (Item) params[0];
		            String  url = String.valueOf(tmpItem.thumbnailencodedurl);
		            // Video items are cast to MovieItem to read their own thumbnail URL, so a
		            // video item must be a MovieItem.
		            if (VIDEO.equalsIgnoreCase(tmpItem.mediatype)) {
		                url = String.valueOf(((MovieItem)tmpItem).thumbnailencodedurl);
		            }
		            LogCat.d("url " + url);
		            if(url != null){
		                // The bitmap cache keyed by URL is tried before the subclass's
		                // remoteGetImage; download errors are printed and leave the placeholder.
		                bmp = BitmapManager.INSTANCE.getBitmapFromCache(url);
		                if (bmp == null) {
		                	
		                	try {
								 bmp = remoteGetImage(url);
							} catch (Exception e) {
								e.printStackTrace();
							}
		                	
		                	if(bmp != null){
		                		// Only successful downloads are cached, so a failed URL is
		                		// requested again on the next load.
		                		BitmapManager.INSTANCE.setBitmapToCache(url, bmp);
		                	}	
		                } 
		            }
			
	                return bmp;
			}
		}.execute(mItem);
	}	
	
	protected abstract Bitmap remoteGetImage(String url);

	protected abstract int getResourceId();
	
}

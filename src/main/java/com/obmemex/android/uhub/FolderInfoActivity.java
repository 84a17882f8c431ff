/*
 * Shows details for a folder on the base file-info screen, with folder titles and a stock folder
 * icon, and fills in the folder's total size after a background server request. The action bar
 * offers link or group sharing, chosen by where the folder lives and its access level, plus a More
 * submenu. Choosing group share opens the share manager with request code 11002. Its outcome is
 * read back from the shared cache map, which either closes this screen with the folder as its
 * result or updates the folder's share state.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.model.FolderItem;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;

import java.net.SocketException;

public class FolderInfoActivity extends AbstractFileInfoClass{
	private TextView fileTitleView;
	private TextView fileNameTitleView;
	@Override
	protected Bitmap remoteGetImage(String uuid) {
		return BitmapFactory.decodeResource(getResources(), R.drawable.file_icon_folder);
	}

	@Override
	protected int getResourceId() {
		return R.layout.file_info;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag already holds while the base class sets up the
		// screen.
		isFolderFlag = true;
		super.onCreate(savedInstanceState);
		// Called after super.onCreate so the title views can be found in the layout set up there.
		setFolderView();
		new AsyncServerTask(FolderInfoActivity.this){
			@Override
			protected void doSuccess(Object result) {
				@SuppressWarnings("unchecked")
				ResponseContext<ItemResponse> respctx  = (ResponseContext<ItemResponse>) result;
				// A result code of 0 means success; on any other code the size field keeps its
				// current text. The item is cast to FolderItem, so getFolderInfo must answer with
				// a folder.
				if(respctx.resp.actionresult.resultcode == 0){
					Item itemResult = respctx.resp.item;
					FolderItem jItem = (FolderItem)itemResult;
					mFileSize.setText(FileUtils.getInstance().showExactFileSize(jItem.totalsizeoffile));
				}
			}
			@Override
			protected void doFailed(Object result) {
				super.doFailed(result);
			}
			
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				ItemService itemService = ItemService.getInstance();
				// The folder is looked up by mItem's logical path and media type.
				return itemService.getFolderInfo(mItem.logicalpath, mItem.mediatype);
			}
		}.execute();
	}
	
	@Override
	protected void openFile(Item item, boolean login) {
	}
	private void setFolderView(){
		fileTitleView = (TextView)findViewById(R.id.file_info_file_title);
		fileNameTitleView = (TextView)findViewById(R.id.file_info_fileName_title);
		fileTitleView.setText(R.string.txt_folder_info_title);
		fileNameTitleView.setText(R.string.txt_folder_info_name_title);
	}
	@Override
	protected void onCreateMenu(Menu menu) {
		// Cleared first so that rebuilding the menu does not stack duplicate entries.
		menu.clear();
		if (mItem != null) {
			// Folders at or below this path get one share button that uses the group-share id, so
			// onOptionsItemSelected treats it exactly like the group-share submenu entry.
			if (mItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")) {
				// 如果是“uHub Share”目录下的文件夹（包括子目录），改分享按钮为“群组分享”按钮
				menu.add(Menu.NONE, R.string.txt_folder_info_group_share, 0,
						R.string.share_text).setIcon(R.drawable.share)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				// Elsewhere only RW or RWD access adds the share submenu with link and group
				// options; any other level, null included, shows no share action.
				if ("RW".equals(mItem.accesslevel) || "RWD".equals(mItem.accesslevel)) {
					SubMenu shareMenu = menu.addSubMenu(Menu.NONE, 90539, 0, R.string.share_text);
					shareMenu.getItem().setIcon(R.drawable.share).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.add(Menu.NONE, R.string.txt_folder_info_share_url, 0, R.string.txt_folder_info_share_url).setIcon(R.drawable.contextmenu_linkshare);
					shareMenu.add(Menu.NONE, R.string.txt_folder_info_group_share, 0, R.string.txt_folder_info_group_share).setIcon(R.drawable.contextmenu_groupshare);
				}
			} 
		}
		SubMenu subMenu = menu.addSubMenu(getResources().getString(R.string.txt_more_menu));
		mSubMenu = subMenu;
		subMenu.getItem().setIcon(R.drawable.more)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		subMenu.add(Menu.NONE, R.id.menu_setting, 0, R.string.nav_settings)
		.setIcon(R.drawable.popup_action_icon_setting);
		subMenu.add(Menu.NONE, R.string.help, 0, R.string.help).setIcon(R.drawable.ico_help);
		// Settings and logout are not matched in onOptionsItemSelected here, so they go on to
		// super.
		subMenu.add(Menu.NONE, 3, 0, R.string.settingactivity_logout).setIcon(R.drawable.popup_action_icon_logout);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemCode = item.getItemId();
		switch (itemCode) {
		case R.string.txt_folder_info_share_url :
			// break leaves the switch, so super still receives this item after sharing.
			shareFile(mItem);
			break;
		case R.string.txt_folder_info_group_share:
			Intent tempIntent = new Intent(FolderInfoActivity.this, FolderShareManageActivity.class);
			Bundle bundle  = new Bundle();
			bundle.putSerializable("foderitem", getItem());
			tempIntent.putExtras(bundle);
			// Request code 11002 ties this launch to the matching case in onActivityResult.
			startActivityForResult(tempIntent, 11002);
			break;
		case R.string.help: {
			Intent overflowtIntent = new Intent(FolderInfoActivity.this, OverflowActivity.class);
			overflowtIntent.putExtra("context", FolderInfoActivity.this.getClass());
			overflowtIntent.putExtra("help", true);
			startActivity(overflowtIntent);
			// Returns false at once, so super never sees the help item.
			return false;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 11002:
			// The TransparentActivity key in the cache map gates both branches below, and the
			// folder's updated item is read from the cache under mItem.id.
			boolean flag = CacheManager.getCacheMap().containsKey("TransparentActivity");
			if (mItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")) {
				Item tmpItem = (Item) CacheManager.getCacheMap().get(mItem.id);
				// Inside uHub Share, if the cached item no longer has group sharing on, the folder
				// is returned with RESULT_OK and the screen closes; this break also skips super.
				if(tmpItem != null && !tmpItem.groupsharestate && flag){
				     Intent intent = new Intent();
			         intent.putExtra("data", mItem);
			         setResult(RESULT_OK, intent);
			         finish();
			         break;
				}
			}
			// Copies the cached share state onto mItem, redraws the share icon and sets the
			// modified flag; the key is reset to 0, not removed.
			if(flag){
				CacheManager.getCacheMap().put("TransparentActivity",0);
				Item resultItem = (Item) CacheManager.getCacheMap().get(mItem.id);
				mItem.groupsharestate = resultItem.groupsharestate;
				setShareImageView();
				isModifiedFlag = true;
			}
		// Case 11002 falls through to here unless it finished above, so super.onActivityResult
		// also runs for it.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected Class<?> getBackParentClazz() {
		return FolderInfoActivity.class;
	}
}

/*
 * Hosts a single HomePCActivity tab inside the navigation container and sets it up for choosing an
 * upload destination. The child receives the launching intent's path, its multi-file flag and a
 * view type that defaults to "folder". An action mode is opened whose only entry is create-folder.
 * The callback stores that menu in actionModeMenu before calling setCreateFolderIcon, which
 * decides from the current child list's path and its "init_item" extra whether the entry is shown.
 * Closing the action mode finishes the activity, and its close button is restyled as a back icon
 * with a cancel label.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obmemex.android.uhub.model.Item;

import org.apache.commons.lang.StringUtils;

/**
 * @desc will Upload to which place?
 * 
 */
public class SelectUploadDestination extends NavigationActivity {

	@Override
	void addActivities() {
		
		String path = getIntent().getStringExtra("path");
		boolean isMultFileUpload = getIntent().getBooleanExtra("com.obmemex.android.multifileselection", false);
		String viewType = getIntent().getStringExtra("viewType");
		// A null, empty or whitespace-only viewType falls back to "folder", so the child always
		// receives a non-blank value.
		if(StringUtils.isBlank(viewType))
		{	
			viewType = "folder";
		}
		Intent intent = new Intent(this, HomePCActivity.class);
		intent.putExtra("viewType", viewType);
		intent.putExtra("path", path);
		intent.putExtra("com.obmemex.android.multifileselection", isMultFileUpload);
		addActivityGroup(this, HomePCActivity.class, intent, "HomPC", null);
		
		// Starting the action mode runs onCreateActionMode, which assigns actionModeMenu;
		// setCreateFolderIcon depends on that field and so is only useful after this call.
		startActionMode(new AnActionModeOfEpicProportions()).setTitle(R.string.txt_select_upload_destination);
		
		clearHeadDivider();
		// Runs after startActionMode, so the close button it looks up has already been created.
		customizeActionModeCloseButton();
	}

	@Override
	protected void onCreateMenu(Menu menu) {
		// Clears the options menu, so the only visible action is the action-mode create-folder
		// item.
		menu.clear();
	}
	
	public void setCreateFolderIcon(){
		// findItem returns null when the menu lacks the item; in that case, or when the current
		// child is not a BaseListActivity, visibility is left unchanged.
		if(actionModeMenu.findItem(R.string.homepcactivity_create_folder)!=null
				&&getCurrentActivityInstance() instanceof BaseListActivity){
			// The item is hidden first, so any branch that does not set it again, such as the
			// loadItem branch, leaves it hidden.
			actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
			BaseListActivity activity=(BaseListActivity)getCurrentActivityInstance();
			// Hidden at the share root and one level below it: "/SPACE/CLOUD/uHub Share/x" splits
			// on "/" into "", "SPACE", "CLOUD", "uHub Share", "x", giving length 5, while
			// ".../x/y" gives 6 and falls through.
			if(activity.path!=null&&(activity.path.equalsIgnoreCase("/SPACE/CLOUD/uHub Share")||
                    (activity.path.startsWith("/SPACE/CLOUD/uHub Share")&&activity.path.split("/").length==5))){
				actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
			}else{
				if(activity.getIntent().getSerializableExtra("init_item")!=null){
					//it is share folder
					Item shareItem=(Item) activity.getIntent().getSerializableExtra("init_item");
					
					// Any access level other than "R", compared ignoring case, shows the item.
					if(!shareItem.accesslevel.equalsIgnoreCase("R")){
						actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(true);
					}else{
						actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
					}
				}else if(activity.path!=null&&activity.path.contains("/SPACE/CLOUD/uHub Share")){
					// Deeper paths under the share that lack an "init_item" extra call loadItem,
					// and the item stays hidden.
					loadItem(activity.path,888);
				}else{
					actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(true);
				}
			}
		}
	}
	
	/**
	 * @desc You can only cancel, don't ok.
	 *
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The string resource id doubles as the item id, which is what the findItem lookups
			// and the click handler compare against.
			menu.add(0,R.string.homepcactivity_create_folder,0,R.string.homepcactivity_create_folder).setIcon(R.drawable.ico_add_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			actionModeMenu=menu;
			setCreateFolderIcon();
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if(item.getItemId()==R.string.homepcactivity_create_folder){
				// Only a HomePCActivity child can create a folder; with any other child the click
				// is consumed and nothing happens.
				if ( getCurrentActivityInstance() instanceof HomePCActivity ) {
					HomePCActivity fact = (HomePCActivity) getCurrentActivityInstance();
					fact.inputNewFolderName();
				}	
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the action mode ends the whole activity.
			finish();
		}
		
	}
	
	private void customizeActionModeCloseButton() {
		
		// Locate the ActionBar close button.
		final int closeActionModeAndroidId =
			Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		final int closeActionModeSupportId =
			R.id.abs__action_mode_close_button;
		
		int closeActionModeId;
		View custom = findViewById(closeActionModeId=closeActionModeAndroidId);
		if ( custom ==null )
			custom = findViewById(closeActionModeId=closeActionModeSupportId);
		
		// Get the action bar close button.
		if (custom != null) {
			// Assumes the close button is a LinearLayout whose first child is an ImageView and
			// whose second child is a TextView.
			LinearLayout newview = (LinearLayout) custom;
			View left = null, right = null;
			
			// left icon
			if ( (left=newview.getChildAt(0)) != null ) {
				((ImageView)left).setImageResource(R.drawable.back);
			}
			
			// right text
			if ( (right=newview.getChildAt(1)) !=null ) {
				((TextView)right).setText(R.string.cancel);	
			}
		}
	}
	
	
}

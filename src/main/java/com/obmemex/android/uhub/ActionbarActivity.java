/*
 * Base for screens that share one action bar: it builds the common menu (upload, search, and a
 * more submenu with settings, help, downloads and logout), routes item clicks, and lets each
 * subclass add items through onCreateMenu. Uploads go through ChooserService; the destination is
 * taken from the current list page when upload is pressed and handed back in onActivityResult.
 * Upload visibility follows the current folder's access level, sometimes fetched in the background
 * and applied through handlerRefreshIcon. Each create and resume reapplies the stored language,
 * and a receiver registered in onCreate and unregistered in onDestroy triggers refresh(path).
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ChooserService;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.gcm.GCMServerUtil;
import com.obmemex.android.uhub.view.SearchView;

import java.net.SocketException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public abstract class ActionbarActivity extends SherlockActivity {

	/**
	 * App-private preferences; logout blanks the stored password here.
	 */
	protected SharedPreferences sp;
	protected static final int ID_LOGOUT = 3;
	protected static final int MENU_MORE = 20001;
	private HomeCallback callback;
	private Dialog logoutDialog;
	int ww;
	public static final String TAG = "ActionbarActivity";
	/**
	 * Menu given to onCreateOptionsMenu; setUploadIcon and handlerRefreshIcon look items up in it,
	 * so it must be set before they run.
	 */
	Menu menu;
	Menu actionModeMenu;
	/**
	 * Language index set by initLanguage: 0 for English, 1 for traditional Chinese.
	 */
	public Integer idx;
	public static final int REFRESH_DATA = 23004;
	private Context context;
	public static final int REQUEST_EDIT = 0;
	public static final int REQUEST_SHARE = 11001;
    public static final int REQUEST_GROUP_SHARE = 11002;
    protected static final int REFRESHUPLOADICON = 887;
    protected static final int REFRESHCREATEFOLDERICON = 888;
	
	private ChooserService mChooserService;
	ProcessReceiver receiver;

	/**
	 * Upload destination, captured when the upload item is selected and passed to the chooser
	 * again in onActivityResult.
	 */
	protected String destPath = null;

	/**
	 * Returns the concrete activity; its type decides upload visibility, the logout dialog owner
	 * and where unknown menu items are forwarded.
	 */
	protected abstract Activity getCurrentActivityInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Landscape is requested before super.onCreate when DeviceChecker.isEye matches the
		// application's model.
		boolean isEye = DeviceChecker.isEye(((SpaceApplication)getApplicationContext()).model);
	  	   if(isEye)
	  		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Window features must be requested before content is added, so this has to stay ahead of
		// any setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		LogCat.d("local image destPath = " + getIntent().getStringExtra("upload_orgpath") );
        mChooserService = new ChooserService(this);
        
		sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);
		context = getApplicationContext();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ww = metric.heightPixels;
		
		LogCat.d("PCCW_uHub", "ActionbarActivity ActionbarActivity oncreate");
		// Listens for progress broadcasts for the activity's whole life; onDestroy unregisters it,
		// so the two calls must stay paired.
		receiver = new ProcessReceiver();
		IntentFilter filter = new IntentFilter(
				"com.obmemex.ubub.progress");
		registerReceiver(receiver, filter);
		
		initLanguage();
	}

	@Override
	protected void onResume() {
		// Reapplied on each resume so a language changed in settings takes effect when returning
		// to this screen.
		initLanguage();
		super.onResume();
		checkPlayingMusic();
		setSupportProgressBarVisibility(false);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded with destPath so the chooser knows where the picked file goes.
		mChooserService.handlerActivityResult(requestCode, resultCode, data, mChooserService, destPath);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Common items are added before the subclass's own, so the subclass can see and adjust
		// them.
		initMenu(menu);
		onCreateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds the common menu items (upload, search and the "more" submenu);
	 * activities add their own items in onCreateMenu.
	 * 
	 * @param menu
	 */
	public void initMenu(final com.actionbarsherlock.view.Menu menu) {
		this.menu = menu;

		// upload button
		menu.add(0, R.id.menu_upload, 0, R.string.nav_upload)
		.setIcon(R.drawable.ico_upload)
		.setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// search button
		final SearchView v = new SearchView(context);
		final com.actionbarsherlock.view.MenuItem searchItem = menu.add(0,
				R.id.menu_search, 0, R.string.nav_search)
				.setIcon(R.drawable.ico_search)
				.setActionView(v)
				.setShowAsActionFlags(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// The search view receives the expand and collapse events of its own item.
		searchItem.setOnActionExpandListener(v);
		v.setOnSubmitClick(new SearchView.SubmitCallBack() {
			@Override
			public void onSubmitClick() {
				// The field is collapsed first, then the typed text is handed to onSearchSubmit.
				searchItem.collapseActionView();
				LogCat.d("PCCW_uHub",
						"ActionbarActivity getSearchText=" + v.getSearchText());
				onSearchSubmit(v.getSearchText());
			}
		});
		
		// Submenu items use their string resource id as item id, except logout, whose id 3 matches
		// ID_LOGOUT and the case 3 in onOptionsItemSelected.
		SubMenu subMenu =menu.addSubMenu(0, MENU_MORE, 0, R.string.txt_more_menu);
		subMenu.getItem().setIcon(R.drawable.more).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		//setting
		subMenu.add(0, R.id.menu_setting, 2, R.string.nav_settings).setIcon(R.drawable.popup_action_icon_setting);
		
		//help
		subMenu.add(0, R.string.help, 3,  R.string.help).setIcon(R.drawable.ico_help);
		//download
		subMenu.add(0, R.string.up_download, 4, R.string.up_download).setIcon(R.drawable.updown);
		//logout
		subMenu.add(0, 3, 5, R.string.settingactivity_logout)
				.setIcon(R.drawable.popup_action_icon_logout);
		
		setUploadIcon();
	}
	
	public void setUploadIcon(){
		// Only list pages are handled; on other pages the upload item keeps the visibility it was
		// added with.
		if(menu.findItem(R.id.menu_upload) != null && getCurrentActivityInstance() instanceof BaseListActivity){
			// Hidden first, so it stays hidden until a check below allows it or the background
			// lookup answers.
			menu.findItem(R.id.menu_upload).setVisible(false);
			BaseListActivity curActivity = ((BaseListActivity)getCurrentActivityInstance());
            // Hidden for the share root and its direct children: "/SPACE/CLOUD/uHub Share/A"
            // splits on "/" into 5 parts (an empty leading part, SPACE, CLOUD, uHub Share, A).
            if(curActivity.path != null && (curActivity.path.equalsIgnoreCase("/SPACE/CLOUD/uHub Share") || 
            		(curActivity.path.startsWith("/SPACE/CLOUD/uHub Share") && curActivity.path.split("/").length == 5)))
                menu.findItem(R.id.menu_upload).setVisible(false);
            else if(curActivity.getIntent().getSerializableExtra("init_item") != null){
            	// A page opened with an item in its intent uses that item's access level, where
            	// anything but "R" shows upload; deeper share paths without such an item ask the
            	// server, and every other path shows upload.
            	Item shareItem = (Item) curActivity.getIntent().getSerializableExtra("init_item");
            	if(!shareItem.accesslevel.equalsIgnoreCase("R"))
            		menu.findItem(R.id.menu_upload).setVisible(true);
            	else
            		menu.findItem(R.id.menu_upload).setVisible(false);
            }
            else if(curActivity.path != null && curActivity.path.contains("/SPACE/CLOUD/uHub Share"))
            	loadItem(curActivity.path, REFRESHUPLOADICON);
            else
            	menu.findItem(R.id.menu_upload).setVisible(true);
		}
	}
	
	/**
	 * Fetches item info for path off the main thread; on result code 0 it posts the item's access
	 * level with the given action code to handlerRefreshIcon, and any other code leaves the menu
	 * unchanged.
	 */
	protected void loadItem(final String path, final int action) {
		new AsyncServerTask(this) {
			@Override
			protected Object doSeverRequest(Object... arg0) throws BusinessException, SocketException {
				return ItemService.getInstance().getItemInfo(path, "");
			}
			
			@Override
			protected void doSuccess(Object result) {
				ResponseContext<ItemResponse> respctx= (ResponseContext<ItemResponse>)result;
	    		if (respctx.resp.actionresult.resultcode == 0) {
	    			Item itemResult= respctx.resp.item;
	    			Message msg = new Message();
					msg.what = action;
					msg.obj = itemResult.accesslevel;
					handlerRefreshIcon.sendMessage(msg);
	    		}
			}
		}.execute();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the activity, so menu updates posted by
	 * loadItem run there rather than on the worker.
	 */
	protected Handler handlerRefreshIcon = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFRESHUPLOADICON:
				// msg.obj is the access level; only "R" hides the item, so a null level shows it.
				if(!"R".equalsIgnoreCase((String)msg.obj))
    				menu.findItem(R.id.menu_upload).setVisible(true);
    			else
    				menu.findItem(R.id.menu_upload).setVisible(false);
				// falls through: the create folder item follows the same access level
			case REFRESHCREATEFOLDERICON:
				{
		    		// The create-folder item changes only when an action mode menu exists and
		    		// contains it.
		    		if(actionModeMenu != null){
		    			if(actionModeMenu.findItem(R.string.homepcactivity_create_folder) != null){
		    				if(!"R".equalsIgnoreCase((String)msg.obj))
		    					actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(true);
			    			else
			    				actionModeMenu.findItem(R.string.homepcactivity_create_folder).setVisible(false);
		    			}	    			
		    		}
				}
		    	break;
			default:
				break;
			}
		}
	};
	
	/**
	 * you can choose to override this method to intercept action bar event,
	 * otherwise you should call super
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Language is reapplied before any item opens a new screen or dialog.
		initLanguage();
		int id = item.getItemId();
		LogCat.d("PCCW_uHub", "ActionbarActivity " + id);
		switch (id) {
		// Home goes to the callback set by enabledHome, or closes the page when none is set.
		case android.R.id.home:
			LogCat.d("PCCW_uHub", "ActionbarActivity " + id);
			if (callback != null) {
				callback.homeUpClick();
			} else {
				finish();
			}
			break;
		case 3:

			// logout confirmation dialog
			Activity page = getCurrentActivityInstance();
			// The dialog belongs to the parent activity when the page is hosted inside one,
			// otherwise to the page itself.
			logoutDialog = new Dialog(page.getParent() != null ? page.getParent() : page,
					R.style.CustomDialog);
			logoutDialog.setContentView(R.layout.accept_share_dialog);

			TextView title = (TextView) logoutDialog
					.findViewById(R.id.dialogTitle);
			TextView content = (TextView) logoutDialog
					.findViewById(R.id.txtMessage);
			Button comfirmButton = (Button) logoutDialog
					.findViewById(R.id.accept);
			Button cancelButton = (Button) logoutDialog
					.findViewById(R.id.decline);

			title.setText(getString(R.string.settingactivity_logout));
			comfirmButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logoutDialog.dismiss();
					// Dismissed before logging out, because logout finishes this activity.
					logoutHandlerIntent();
				}
			});

			content.setText(R.string.settingactivity_logout_confirm);

			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logoutDialog.dismiss();
				}
			});

			comfirmButton.setText(getString(R.string.confirm));
			cancelButton.setText(getString(R.string.settingactivity_dialog_cancel));

			content.setVisibility(View.VISIBLE);
			comfirmButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);

			logoutDialog.show();

			break;
		case R.id.menu_setting:
			Intent i = new Intent(this, SettingTabActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.menu_view:
			break;
		case R.id.menu_upload:

			// List pages supply their current folder as destination; on other pages the previous
			// destPath is reused.
			if (getCurrentActivityInstance() instanceof BaseListActivity)
				destPath = ((BaseListActivity) getCurrentActivityInstance())
						.getPath();
			mChooserService.setDestPath(destPath);
			LogCat.d("destPath = " + destPath);
            mChooserService.handlerChooser();

			break;
		case R.string.nav_newfolder:
			inputNewFolderName(this);
			break;
		case R.id.menu_search:
			break;
		case R.string.nav_home:
			LogCat.d("PCCW_uHub", "ActionbarActivity ==========" + "R.string.nav_home");
			if(getCurrentActivityInstance() instanceof SettingNewActivity){
				settingTurnHome();
			}else{
				finish();
			}
			break;
		case R.string.help:
			i = new Intent(this, OverflowActivity.class);
			i.putExtra("context", this.getClass());
			i.putExtra("help", true);

			startActivity(i);
			break;
		case R.string.up_download:
			i = new Intent(this, LoadFilesTabActivity.class);
			i.putExtra("sdcard value", "/mnt/sdcard");
			startActivity(i);
			break;
		default:
			// Any other id, including items added by onCreateMenu, is sent as a message whose what
			// is that id to the navigation-bar page's handler; on other pages it is dropped.
			Message msg = new Message();
			msg.what = item.getItemId();
			if(getCurrentActivityInstance() instanceof BaseNavBarActivity)
				((BaseNavBarActivity)getCurrentActivityInstance()).getHandler().sendMessage(msg);
			break;
		}
		// Every item counts as handled, so the superclass is never asked.
		return true;
	}

	public void inputNewFolderName(Context context){
		
	}

	/**
	 * if the activity includes parent item, call the method to put back L.home
	 */
	public void enabledHome(HomeCallback homeCallback) {
		// The stored callback replaces finish() as the home-up action.
		callback = homeCallback;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void disabledHome() {
		callback = null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	public void removeMenuItems() {
		// Invalidating makes onCreateOptionsMenu run again, rebuilding the menu through initMenu
		// and onCreateMenu.
		getSherlock().dispatchInvalidateOptionsMenu();
	}

	abstract protected void onCreateMenu(Menu paramMenu);

	public void setActionbarTitle(String text) {
		this.getSupportActionBar().setTitle(text);
	}

	public void setActionbarTitle(int id) {
		this.getSupportActionBar().setTitle(id);
	}

	public String getActionbarTitle() {
		return this.getSupportActionBar().getTitle().toString();
	}

	protected void clearHeadDivider() {

	}

	public void setLogo(int id) {
		this.getSupportActionBar().setLogo(id);
	}

	protected void onSearchSubmit(String text) {
		// Null, empty or whitespace-only text opens nothing.
		if (!StringUtils.isBlank(text)) {
			Intent i = new Intent(this, SpaceFilesSearchTabActivity.class);
			i.putExtra("search_keyword", text);
			startActivity(i);
		}
	}

	public String getClassName() {
		return getClass().getName();
	}

	public interface HomeCallback {
		void homeUpClick();
	}
	
	private void logoutHandlerIntent(){
		
		// Logout runs in order: track the event, clear the cache map on a separate thread, blank
		// the saved password, bring the dashboard up with the logout action, unregister from push
		// messages, then finish.
		new AnalyticsUtils(this, "Logout").autoTrack();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				CacheManager.getCacheMap().clear();	
			}
		}).start();
		
		
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("password", "");
		edit.commit();
		
		Intent i = new Intent(this, DashBoardTabsActivity.class);

		i.setAction("com.obmemex.android.uhub.action.logout");
		// CLEAR_TOP with SINGLE_TOP removes activities above an existing dashboard and hands it
		// the intent instead of creating a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(i);
		
		GCMServerUtil.unregisterDevice(getApplicationContext());
		finish();
		// The shared player is stopped, released and cleared only while it is playing.
		if (MusicPlayerActivity.mMediaPlayer != null) {
			if (MusicPlayerActivity.mMediaPlayer.isPlaying()) {
				MusicPlayerActivity.mMediaPlayer.stop();
				MusicPlayerActivity.mMediaPlayer.release();
				MusicPlayerActivity.mMediaPlayer = null;
			}
		}
	}
	/**
	 * Applies the language stored under "setting_language" or, when it ends in "-1", derives one
	 * from the current locale and saves it. Example: with nothing stored and an English locale,
	 * idx becomes 0 and "0" is saved; the next call parses "0" and sets Locale.ENGLISH.
	 */
	private void initLanguage() {
		SharedPreferences syssp =
				getSharedPreferences("com.obmemex.android.uhub" + "_preferences", MODE_PRIVATE);
		String defaultValue = syssp.getString("setting_language", "-1");
		
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
			
		if (!defaultValue.endsWith("-1")) {
			// A stored value that is not a number makes parseInt throw.
			idx = Integer.parseInt(defaultValue);
			// Indices other than 0 or 1 leave the locale as is but still push the configuration.
			if (idx == 0) {
				config.locale = Locale.ENGLISH;
			} else if (idx == 1) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			resources.updateConfiguration(config, null);
		} else {
			// Any language other than English, including every Chinese locale, ends up as 1.
			idx = 1;
			if (config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				idx = 0;
			} else if (config.locale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
				idx = 1;
			}
			
			syssp.edit().putString(
					"setting_language", idx.toString()).commit();
		}
		
	}
	
	/**
	 * Calls refresh(path) only when the broadcast carries a non-blank "refresh" extra; path is
	 * null if its extra is absent.
	 */
	class ProcessReceiver extends BroadcastReceiver {
		private static final String TAG = "ProcessReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra("progress_state", 0);
			String str = intent.getStringExtra("refresh");
			if (!StringUtils.isBlank(str)) {
				String path = intent.getStringExtra("path");
				refresh(path);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	
	 /**
	  * With no shared player, clears the playing song, cancels its notification and stops
	  * MusicMockService, so no playback state remains after the player is gone.
	  */
	 private void checkPlayingMusic() {
		if (MusicPlayerActivity.mMediaPlayer == null) {
			((SpaceApplication)getApplicationContext()).playingSong = "";
			NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(66677899);
			stopService(new Intent(this, MusicMockService.class));
		}
	}
	 
	 /**
	  * Does nothing here; ProcessReceiver calls it so subclasses can override it.
	  */
	 protected void refresh(String path){
		
	 }
	 
	 /**
	  * Brings an existing dashboard to the front, clearing activities above it.
	  */
	 protected void settingTurnHome(){
	    	Intent tmpIntent = new Intent(this,DashBoardTabsActivity.class);
			tmpIntent.setFlags(	Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(tmpIntent);
	 }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		LogCat.d("event.getAction() = " + event.getAction());
	    // Menu key events are consumed here, both down and up, so the default menu handling never
	    // runs; only the up event clicks the view with id MENU_MORE, and only when such a view is
	    // found.
	    if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
	    	if(event.getAction() == 1){ //KeyEvent.ACTION_UP
	    		
	    		// open the "more" submenu with the hardware menu key
	    		View notificationView = findViewById(MENU_MORE);
	    	    if(notificationView!=null){
	    	    	notificationView.performClick();
	    	    }
	    	} 
	    }else{
	    	// All other keys take the normal path.
	    	result = super.dispatchKeyEvent(event);
	    }
	    
	   
	    return result;
	}
}

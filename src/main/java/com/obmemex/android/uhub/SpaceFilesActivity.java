/*
 * Lists the folders and files under one cloud path, or the locally filtered matches of a keyword
 * search, and handles taps and long-presses on the rows. onCreate reads the path, view type and
 * keyword from the launching intent before calling super.onCreate. getRequestParms then shapes the
 * listing request, and onDataLoadComplete filters or corrects the response before passing it to
 * the base class. bindListItemView starts background loads that put thumbnails into CacheManager's
 * shared map, keyed by thumbnail URL, and then refresh the adapter. The row chosen by a tap or
 * context menu is held in selectedItem and selectedItemIndex, which the open, info, delete,
 * download and share handlers then read.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.model.FileItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.SendRequestUtil;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Display a list of folders and files in the current path.<br>
 * Control actions for the listed content.<br>
 * Handle search result typology.
 */
public class SpaceFilesActivity extends BaseListActivity{
    
    /**
     * Logical path of the row last long-pressed, recorded in onCreateContextMenu together with
     * selectedItem; deleteSpace sends this path to the server and removes selectedItem from the
     * list, so both must come from the same long-press.
     */
    private String logicalpath;
    private static final String TAG="SpaceFilesActivity";  
    
    /**
     * Preference key under which onDestroy saves the current folder and onCreate restores it when
     * a folder view is opened without a path.
     */
    public static final String FILE_VIEW_SELECTION_SUBFOLDER="FILE_VIEW_SELECTION_SUBFOLDER";
    
    private SharedPreferences sp;    
    private boolean isSearchResult;
    private String keyword ;
    /**
     * Download indicator drawables keyed by path and held through soft references, so they may be
     * reclaimed; foundExists loads the drawable again when a reference has been cleared.
     */
    private Map<String,SoftReference<Drawable>> imageCache = new HashMap<String,SoftReference<Drawable>>();
    /**
     * Latest list returned by a photo or audio list request; setPhotosPath copies thumbnail URLs
     * from it into resp, and the audio branch of loadData searches it for the tapped track.
     */
    private ItemListResponse respT;
    
    private Button button ;
    private StringBuffer result;
    public Boolean isFinished=false;
    /**
     * Set in onCreate from the application's languageType (0 gives true); selects which of the two
     * placeholder bitmap variants loadData caches for video thumbnails.
     */
    private boolean isEN=true;
    /**
     * Compared with the text of a row's percent view in performDownload; equal text means the file
     * has already been downloaded.
     */
    private static final String CENTS = "100%";
    /**
     * Header row showing the sharer inside a shared folder; resetStatus removes it from the list.
     */
    private View headView=null;
    /**
     * Header row that navigates one folder up; headers shift adapter positions, so every click and
     * menu handler subtracts the header count.
     */
    private View upHead = null;
    protected static final String SHAREPHOTO = "SHAREPHOTO";
    private ProgressDialog progress;
    private Item playItem;
    /**
     * Target size in raw pixels for zoomImg; movieWidth also feeds the density-scaled size120.
     */
    private static final int movieHeight = 80;
    private static final int movieWidth = 120;
    
    /**
     * Density-scaled pixel sizes for 120 and 65, computed in onCreate and sent by getImageData as
     * the requested thumbnail size (size120 for video, size65 otherwise).
     */
    int size120;
    int size65;
    int tabId=0;
    
    /**
     * True when the current path is exactly the share root, whose rows are the people who share;
     * isSharesList is true anywhere below that root.
     */
    private boolean isSharersList = false;
    private boolean isSharesList = false;
    
    private String basePath;
    
    /**
     * Ids of items whose thumbnails loadImage is currently fetching, wrapped with
     * Collections.synchronizedList so each add, contains and remove call is synchronized.
     */
    private List<String> fetchingList;
    private String separator="%2F";
    /**
     * Set while one request for the photo list of the whole folder is running, so that binding
     * many photo rows without thumbnails starts only that one request.
     */
    private boolean isLoadingAlllPhotosPath = false;
    
    // highlights the info button while it is pressed
    private View.OnTouchListener detailed = new View.OnTouchListener() {
    	// For a row area rather than the button itself, the info button inside it is looked up and
    	// restyled. Returning false leaves the event unconsumed, so the click listener still
    	// receives the tap.
    	public boolean onTouch(View view, MotionEvent event) {
    		switch (event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			if (view instanceof Button) {
    				view.setBackgroundResource(R.drawable.info_select);
    			} else {
    				View btn = view.findViewById(R.id.file_image_button);
    				if (btn != null) {
    					btn.setBackgroundResource(R.drawable.info_select);
    				}
    			}
    			break;
    		case MotionEvent.ACTION_UP:
    			if (view instanceof Button) {
    				view.setBackgroundResource(R.drawable.info);
    			} else {
    				View btn = view.findViewById(R.id.file_image_button);
    				if (btn != null) {
    					btn.setBackgroundResource(R.drawable.info);
    				}
    			}
    			break;
    		default:
    			break;
    		}
    		return false;
    	}
    };
    
    /**
     * Tapping the info button or info area opens the row's context menu, which onCreateContextMenu
     * then fills.
     */
    private View.OnClickListener particular = new View.OnClickListener() {
    	public void onClick(View v) {
    		v.showContextMenu();
    	}
    };
    
    protected void onCreate(Bundle savedInstanceState) {    	
    	// Density-scaled thumbnail sizes, computed before any row is bound.
    	size120 = ConverterUtil.getDensitySize(this, movieWidth);
		size65 = ConverterUtil.getDensitySize(this, 65);
        
        // Drops any TransparentActivity flag left in the shared cache, so this instance's onResume
        // does not act on a value from an earlier screen.
        if(CacheManager.getCacheMap().containsKey("TransparentActivity")){
        	CacheManager.getCacheMap().remove("TransparentActivity");
        }
    		
        // A non-blank keyword switches the activity into search mode, which changes the title, the
        // request, the filtering in onDataLoadComplete and scrolling.
        keyword=getIntent().getStringExtra("search_keyword");
        if (StringUtils.isNotBlank(keyword)){
            isSearchResult = true;
            isShowSearchItem=false;
        }
        sp = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);        
        // A missing view type defaults to "folder", which enables the restore of the saved folder
        // below.
        viewType = getIntent().getStringExtra("viewType");
        if(StringUtils.isBlank(viewType)){
        	viewType = "folder";
        }

        this.path = getIntent().getStringExtra("path");
        // destPath falls back to the root when no path was passed, while path itself may still be
        // restored below.
        this.destPath=(path==null? "/SPACE/CLOUD": path);
        
        if("folder".equals(viewType)&&(StringUtils.isBlank(path)||path==null)){
        	// Restores the folder saved in onDestroy when a folder view is opened without a path;
        	// search results take the root, as they belong to no folder.
        	path = isSearchResult ? "/SPACE/CLOUD" : FolderPreferencesUtil.get(sp, FILE_VIEW_SELECTION_SUBFOLDER, "/SPACE/CLOUD");
        }
        
        // Exactly the share root lists sharers; any path containing it lists one sharer's items,
        // and the sharer item is carried along in the intent.
        if(path.equals("/SPACE/CLOUD/uHub Share")){
        	isSharersList = true;
        }else if(path.contains("/SPACE/CLOUD/uHub Share")){
        	isSharesList = true;
        	sharerItem = (Item)getIntent().getSerializableExtra("sharer_item");
        }
        LogCat.d("PCCW_uHub","SpaceFilesActivity path="+path);
        
        LogCat.d("PCCW_uHub", "SpaceFilesActivityoncrated tabid "+tabId+" "+path);

        // Root that is cut off the front of paths for display and that the up header never goes
        // above.
        this.basePath = "/SPACE/CLOUD";  
        
        if(isSearchResult){
        	count = 0;
        }
        super.onCreate(savedInstanceState);
        
        // Path bar text: the share root prefix is swapped for its localized label, then the root
        // is replaced by "/" and doubled slashes are collapsed, e.g. "/SPACE/CLOUD/a/b" becomes
        // "//a/b" and then "/a/b", and the root alone becomes "/". folderBar is only used after
        // super.onCreate.
        if(!isSearchResult){
        	folderBar.setVisibility(View.VISIBLE);
        	String receivedFiles = getResources().getString(R.string.text_uhub_share);
        	String temp=path;
        	if(temp.startsWith("/SPACE/CLOUD/uHub Share")){
        		temp=temp.replace("/SPACE/CLOUD/uHub Share", "/SPACE/CLOUD/"+receivedFiles);
        	}
        	
        	folderBar.setText(temp.replace(basePath, "/").replace("//", "/"));          	
        	
        	replaceEmail(sharerItem);
        }      
                
        isEN = ((SpaceApplication)getApplicationContext()).languageType==0;
        
        // Created here, at the end of onCreate, for use by loadImage.
        fetchingList = Collections.synchronizedList(new ArrayList<String>());
    }
    
    /**
     * Checks for a local copy of path and either shows a 16 by 16 indicator to the right of the
     * row's percent text or hides that text. doSuccess casts the result to the Boolean returned by
     * doSeverRequest.
     */
    private void foundExists(final String type, final String path, final FileItemHolder holder) {
		new AsyncServerTask(this) {			

			@Override
			protected void doSuccess(Object result) {
				if ((Boolean)result) {			
					Drawable img ;
					if(imageCache.containsKey(path)&&imageCache.get(path).get()!=null){						
						img = (Drawable)imageCache.get(path).get();						
					}else{
						img  = getResources().getDrawable(R.drawable.download_indicator);			            
						imageCache.put(path, new SoftReference<Drawable>(img));
					}
					img.setBounds(0, 0, 16, 16);
		            holder.percent_for_all_file.setVisibility(View.VISIBLE);
		            holder.percent_for_all_file.setCompoundDrawables(null, null, img, null);
				} else {
				            
		            holder.percent_for_all_file.setVisibility(View.GONE);
				}			

			}
			
			protected Object doSeverRequest(Object... params)throws BusinessException {
				return DownloadUtils.isLocalFileExists(path);	
			}
			
		}.execute();
	}
    /**
     * Builds or reuses a row whose layout holds both a folder section and a file section, and
     * shows one of them per item. The holder caches view lookups in the tag, but the info area,
     * info button and share icon are looked up again on every bind, because folders and files use
     * different copies of them. Thumbnails come from CacheManager when present; otherwise a
     * background load is started that fills the cache and refreshes the adapter, which binds the
     * row again from the cache.
     */
    @Override
    protected View bindListItemView(int position, View convertView, ViewGroup parent) {
    	Item item = (Item) listAdapter.getItem(position);
		if (item == null)
			return null;
		// Trimmed and upper-cased so that a value such as " folder " still matches "FOLDER" below.
		String structuraltype = item.structuraltype.trim().toUpperCase();
		FileItemHolder holder = null;
		// First use of a row view: inflate it and store all lookups in a FileItemHolder; reused
		// views only swap in the new item.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_enter, null);
			holder = new FileItemHolder();
			holder.folder_item = (LinearLayout) convertView
					.findViewById(R.id.folder);
			holder.folder_name = (TextView) convertView
					.findViewById(R.id.folder_name);
			holder.all_file_item = (LinearLayout) convertView
					.findViewById(R.id.all_file);
			holder.file_image_button = (Button) convertView
					.findViewById(R.id.file_image_button);
			holder.file_all_name = (TextView) convertView
					.findViewById(R.id.file_all_name);
			holder.dimensional_size = (TextView) convertView
					.findViewById(R.id.dimensional_size);
			holder.all_file_image = (ImageView) convertView
					.findViewById(R.id.all_file_image);
			holder.percent_for_all_file= (TextView) convertView
					.findViewById(R.id.percent_for_all_file);
			holder.image_folder = (ImageView) convertView
					.findViewById(R.id.image_folder);	
			
			holder.item=item;
			convertView.setTag(holder);
			
		} else {
			holder = (FileItemHolder) convertView.getTag();
			holder.item=item;
		}
		 
		// Folder rows use the second set of ids (info_area2, file_image_button2) and their own
		// share icon; file rows fall back to the first set below.
		if ("FOLDER".equalsIgnoreCase(structuraltype)) {
			holder.file_share_image=(ImageView) convertView.findViewById(R.id.folder_item_share_status_ico);
			holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area2);
			
			// The share root row hides its info area and share icon, so it offers no info button.
			if(!item.logicalpath.equals("/SPACE/CLOUD/uHub Share")){
				holder.info_area.setVisibility(View.VISIBLE);
			}else{
				holder.info_area.setVisibility(View.GONE);
				holder.file_share_image.setVisibility(View.GONE);
			}
			holder.file_image_button = (Button) convertView
					.findViewById(R.id.file_image_button2);
			holder.image_folder = (ImageView) convertView
					.findViewById(R.id.image_folder);	
			
			holder.folder_accesslevel  = (ImageView) convertView
					.findViewById(R.id.folder_item_accesslevel_readwrite);
			
		} else{
			
			holder.info_area= (LinearLayout) convertView.findViewById(R.id.info_area);
			holder.file_image_button = (Button) convertView
					.findViewById(R.id.file_image_button);
			holder.file_share_image=(ImageView) convertView.findViewById(R.id.file_item_share_status_ico);
		}
		holder.file_image_button.setVisibility(View.VISIBLE);

		if (structuraltype.equals("FOLDER")) {
			holder.folder_item.setVisibility(View.VISIBLE);
			holder.all_file_item.setVisibility(View.GONE);
			holder.folder_name.setText(item.name);
		}
		if (structuraltype.equals("FILE")) {
			holder.folder_item.setVisibility(View.GONE);
			holder.all_file_item.setVisibility(View.VISIBLE);
			holder.file_all_name.setText(item.name);
			holder.dimensional_size.setText(FileUtils.getInstance().showExactFileSize(item.filesize));
						
			// Media type picks the row icon and the way its thumbnail is found.
			String mediatype = item.mediatype.trim().toUpperCase();
			if (mediatype.equals("VIDEO")) {
				holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
				holder.all_file_image.setImageResource(R.drawable.icon_movie_thumbnail_default);
				LogCat.d("PCCW_uHub", "SpaceFilesActivity name="+item.name+item.thumbnailencodedurl);
				
				// A video without a thumbnail URL, or with one containing "channel=web&id=", first
				// has its item info fetched; that fetch replaces thumbnailencodedurl and status
				// and may then load the image.
				if (item.thumbnailencodedurl == null||item.thumbnailencodedurl.contains("channel=web&id=")) {					
					loadData(item,"VIDEO");		
				}else{
					if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)){
						// Cached video frames are drawn on black; all other icons use a
						// transparent background.
						holder.all_file_image.setBackgroundColor(Color.BLACK);
						holder.all_file_image.setImageBitmap((Bitmap)CacheManager.getCacheMap().get(item.thumbnailencodedurl));						
					}else{						
						loadImage(item);
					}
				}
			} else if (mediatype.equals("AUDIO")) {	
				
				// Audio rows show the cached cover when present; otherwise loadData asks for the
				// item info to learn the cover URL.
				String path=item.thumbnailencodedurl;
				
				holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
				holder.all_file_image.setImageResource(R.drawable.all_file_song);
				if(CacheManager.getCacheMap().containsKey(path)){
					holder.all_file_image.setImageBitmap((Bitmap)CacheManager.getCacheMap().get(path));	
				}else{				
					loadData(item,"AUDIO");
				}
				
			} else if (mediatype.equals("PHOTO")) {				
					
				holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
				String path=item.thumbnailencodedurl;					
				
				holder.all_file_image.setImageResource(R.drawable.all_file_picture);
				// A photo without a thumbnail URL triggers one request for the photo list of the
				// folder, unless such a request is already running.
				if(path ==null){
					if(!isLoadingAlllPhotosPath){
						loadData(item,"PHOTO");
					}
				}
				if(path !=null){
					if(CacheManager.getCacheMap().containsKey(path)){
						holder.all_file_image.setImageBitmap((Bitmap)CacheManager.getCacheMap().get(path));
					}else{
						loadImage(item);
					}
				}
				
			} else {
				holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
				holder.all_file_image.setImageResource(R.drawable.all_file_files);
			}			
		}	
		
		// The position tag lets the info controls be tied back to their row.
		holder.file_image_button.setTag(position);
		holder.file_image_button.setOnTouchListener(detailed);
		holder.file_image_button.setOnClickListener(particular);
		if (holder.info_area!=null){
			holder.info_area.setTag(position);
			holder.info_area.setOnTouchListener(detailed);
			holder.info_area.setOnClickListener(particular);			
		}
		// In the sharers list rows are people: the info area and share icon are hidden and the
		// sharer's email is shown only when it isn't blank.
		if(isSharersList){
			if(holder.info_area!=null){
				holder.file_share_image.setVisibility(View.GONE);
			}
			holder.info_area.setVisibility(View.GONE);
			holder.email = (TextView)convertView.findViewById(R.id.email);
			
			if(!StringUtils.isBlank(item.email)){
				holder.email.setText(item.email);
				holder.email.setVisibility(View.VISIBLE);	
			}else{
				holder.email.setVisibility(View.GONE);
			}
			
		}else if(holder.email!=null){
			holder.email.setVisibility(View.GONE);
		}
		// Outside the share tree the share icon reflects two flags: both set gives the group URL
		// icon, only sharestate the URL icon, only groupsharestate the share-out icon, neither
		// hides it.
		if(!item.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")){
			if(item.sharestate&&item.groupsharestate){
				holder.file_share_image.setVisibility(View.VISIBLE);
				holder.file_share_image.setImageResource(R.drawable.indicator_groupurl);			
			}else if(item.sharestate&&!item.groupsharestate){
				holder.file_share_image.setVisibility(View.VISIBLE);
				holder.file_share_image.setImageResource(R.drawable.indicator_url);
			}else if(!item.sharestate&&item.groupsharestate){
				holder.file_share_image.setVisibility(View.VISIBLE);			
				holder.file_share_image.setImageResource(R.drawable.share_out_indicator);
			}else{
				holder.file_share_image.setVisibility(View.GONE);
			}
		}
		// Folder icon: shared-folder icon for folders inside the share tree and for the share root
		// row, plain folder icon otherwise.
		if(isSharesList){
			if (structuraltype.equals("FOLDER")) {
				holder.image_folder.setImageResource(R.drawable.file_icon_share);
			}
		}else if(item.logicalpath.equals("/SPACE/CLOUD/uHub Share")){
			holder.image_folder.setImageResource(R.drawable.file_icon_share);
		}else{
			holder.image_folder.setImageResource(R.drawable.file_icon_folder);				
		}
		
		// Sharer rows start with the default profile picture and swap in the cached or loaded
		// thumbnail.
		if(isSharersList){					
			holder.image_folder.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic_default));
			
			if(item.thumbnailencodedurl!=null){
				if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)){
					holder.image_folder.setImageBitmap((Bitmap)CacheManager.getCacheMap().get(item.thumbnailencodedurl));	
				}else{
					loadImage(item);
				}
			}
			
		}
		return convertView;
    	
    }
  

	/**
	 * Adjusts resp before super.onDataLoadComplete passes it on. In search mode only items whose
	 * name contains the keyword, ignoring case, are kept; e.g. keyword "Rep" keeps "report.pdf"
	 * and "REPLY.txt". total and count are then rewritten to the number kept.
	 */
	@Override
    protected void onDataLoadComplete() {
		LogCat.d("PCCW_uHub","SpaceFilesActivity ActionResult.RESULT_CODE_SESSION_NOT_FOUND="+resp.actionresult.resultcode);
    	int i;
    	if(isSearchResult){
			ItemListResponse returnList = new ItemListResponse();
			String keywordLower = keyword.toLowerCase();
			for (Item item : resp.items) {
				String itemName = item.name.toLowerCase();
				if (itemName.contains(keywordLower) ) {
					returnList.items.add(item);
				}
			}		
			resp.items=returnList.items;
			resp.total=returnList.items.size();
			resp.count=resp.total;
			i=resp.total;
    		result = new StringBuffer();
            // The path bar shows the formatted result message with the match count and the
            // keyword.
            result.append(String.format(getResources().getString(R.string.msg_search_result), i, keyword));
            folderBar.setVisibility(View.VISIBLE);
            folderBar.setText(result);
            Log.d("PCCW_uHub","---------------------"+resp.items.toString());
                
        } else{
        	
        	LogCat.d("resp.actionresult.resultcode = " + resp.actionresult.resultcode);
        	// Result code 50201 or -1 on a non-root path switches to the root, shows the retry
        	// message and reloads, returning before super so the failed response is not displayed.
        	// The root check stops a failing root from reloading itself again and again.
        	if((resp.actionresult.resultcode == 50201|| resp.actionresult.resultcode==-1)&&	!path.equals("/SPACE/CLOUD")){        		
        		path=basePath;      
        		folderBar.setText(path.replace(basePath, "/").replace("//", "/"));
        		resetStatus();
        		loadData();//如果路径错误，回到根目录
        		return;
        	} else{
        		// Headers are added only once per list and never at the root, which therefore has
        		// no up row.
        		if((((ListView)listView).getHeaderViewsCount()==0)
        				&&!path.equals("/SPACE/CLOUD")){
               		setListViewHeader();   
        		}
        	
        		// At the root the first returned item is shown with the localized share label.
        		if(resp.items.size()>0&&path.equals("/SPACE/CLOUD")){
        			Item uhubItem = (Item)resp.items.get(0);
        			uhubItem.name = getResources().getString(R.string.text_uhub_share);
        		}
        	}
        }
        
        super.onDataLoadComplete();
    }
	/**
	 * Turns the loading view into a tap-to-retry view with the formatted path-not-found text,
	 * leaves both share modes since the path is now the root, removes the headers, stops the
	 * animations and disables loading more.
	 */
	void resetStatus(){
		((TextView) loadingDataView)
        .setText(getResources().getString(R.string.txt_tap_retry));
		String toast = getResources().getString(R.string.path_not_exit);
		toast = String.format(toast, path);
		loadMoreDataTextView.setText(toast);
		loadingDataView.setOnClickListener(this);
		isLoading = false;
		isSharersList=false;
		isSharesList=false;
		if(listView!=null&&((ListView)listView).getHeaderViewsCount()>0){
			if(headView!=null){
				((ListView)listView).removeHeaderView(headView);	 
			}
			if(upHead!=null){
				((ListView)listView).removeHeaderView(upHead);	
			}
    	}
		
		if(statusBar!=null){
        	gridAnimation.stop();
        	loadMoreDataAnim.stop();
        }
		isLoadMoreEnable = false;		
		
	}
    @Override
    protected int getMainLayoutID() {
        return R.layout.main_list;
    }

    @Override
    protected CharSequence getTitleButtonText() {
        return null;
    }

    @Override
    protected CharSequence getTitleText() {
        // Search mode shows the search title; every other view shows the all-files title.
        return isSearchResult? this.getResources().getText(R.string.searchpage_title):
            this.getResources().getText(R.string.all_files);
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
    }

    @Override
    protected void onTitleButtonClick() {
    }
    
    
    // on listview click action code
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        
    	// The tapped row's holder carries its item; the index is shifted by the header count, e.g.
    	// with a sharer header and an up header (2), row 3 is item 1.
    	Item item = ((FileItemHolder)view.getTag()).item ;
        
        selectedItem = item;
        int i = ((ListView)listView).getHeaderViewsCount();
       
                i = index-i;
        selectedItemIndex = i;        
                	
        // Folders open a new instance of this activity inside the activity group. From the sharers
        // list the tapped item is the sharer; inside a share, the current sharer is passed on
        // together with the folder.
        if (item.structuraltype.equals("FOLDER")) {
        	Intent inFolder = new Intent(this, SpaceFilesActivity.class);   
        	if(isSharersList){
        		inFolder.putExtra("sharer_item", item);
        	}else if(isSharesList){
        		inFolder.putExtra("sharer_item", sharerItem);
        		inFolder.putExtra("init_item", item);
        	}
        	inFolder.putExtra("path", item.logicalpath);   
        	Log.d("PCCW_uHub", "\ufffd\ufffd\ufffd\ufffd=======\ufffd\ufffd "+path+"/"+item.name);
            inFolder.putExtra("viewType", "folder");
            ((SubActivityGroup)activityGroup).addActivity(SpaceFilesActivity.class, inFolder);
        } else {
            openItem(item,i);
        }
        
    }    
    
    /**
     * Audio, video and photo items go through loadData with an empty validation, which means open
     * or play; other types are handed to the download flow in openFile.
     */
    private void openItem(Item item, int i) {
		String filesName = item.mediatype;
		LogCat.d("item.logicalpath = " + item.logicalpath);
		
		if (filesName.equals("AUDIO") 
				|| filesName.equals("VIDEO")) {

			loadData(item, filesName, "");

		} else if ("PHOTO".equals(filesName)) {
			loadData(item, filesName, "");
		} else {

			openFile(item, i);

		}

	}
    
    /**
     * Plays playItem, which loadData has just set. Status "F" does nothing. With status "Y" the
     * local check uses isLocalTheaterExists, and with any other status isLocalFileExists. When
     * cellular data is disabled and Wi-Fi is off, playback starts only if that local copy exists;
     * otherwise a warning is shown. The player receives a one-item list through its static fields,
     * starting at index 0 and position 0.
     */
    private void playVideo() {
		boolean whichway = false;
		MovieItem selectItem =(MovieItem)playItem;
		if (selectItem.status.equals("F")) {
			// nothing to play
		} else {
			if (selectItem.status.equals("Y")) {
				whichway = true;
			} 

			SharedPreferences settings = getSharedPreferences(
					"com.obmemex.android.uhub", Context.MODE_PRIVATE);
			boolean isEnableCellularData = settings
					.getBoolean(
							"Enable_Cellular_Data",
							Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);

			if (!isEnableCellularData
					&& !NetworkStatusHelper.getInstance().isWifiConnected(this)) {

				boolean isExito;
				if (whichway) {
					isExito = DownloadUtils.isLocalTheaterExists(selectItem.logicalpath);
				} else {
					isExito = DownloadUtils.isLocalFileExists(selectItem.logicalpath);
				}
				if (!isExito) {
					showCellularWarning();
				} else {
					Log.d("PCCW_uHub","==========SpaceFilesActivity======PlayVideo");
					Intent intent = new Intent(this,
							VideoPlayerActivity.class);

					ArrayList<Item> playList = new ArrayList<Item>();
					playList.add(selectItem);
					VideoPlayerActivity.itemList = playList;
					VideoPlayerActivity.index = 0;
					VideoPlayerActivity.lastPos = 0;

					startActivity(intent);
				}
			} else {
				Log.d("PCCW_uHub","==========SpaceFilesActivity======PlayVideo");
				Intent intent = new Intent(this, VideoPlayerActivity.class);
				ArrayList<Item> playList = new ArrayList<Item>();
				playList.add(selectItem);
				VideoPlayerActivity.itemList = playList;
				VideoPlayerActivity.index = 0;
				VideoPlayerActivity.lastPos = 0;

				startActivity(intent);
			}			
		}
	}

	/**
	 * Opens an item (validation "") or its info screen (validation equal to mediaType followed by
	 * item.id). The progress dialog is dismissed on every path: directly before the early returns
	 * and the info screen, and in doSuccess or doFailed for the request.
	 */
	private void loadData(final Item item , final String mediaType, final String validation){

		// The dialog is attached to the grandparent activity, the one that also starts the info
		// screens.
		progress = ProgressDialog.show(getParent().getParent(), "",
				getResources().getText(R.string.processing), false);
		// A photo that already has its thumbnail needs no request: the viewer receives the photo
		// rows of the current listing, and indexOf finds the tapped item because it is itself one
		// of those rows.
		if ((mediaType.equals("PHOTO") && validation.equals("") && item.thumbnailencodedurl!=null)) {
			ArrayList<Item> itemList = new ArrayList<Item>();
			for (Item tempItem : resp.items) {
				if ("PHOTO".equalsIgnoreCase(tempItem.mediatype)) {
					itemList.add(tempItem);
				}
			}
			Log.d("PCCW_uHub","-----"+" count="+itemList.size()+"/"+" itemList.indexOf(item)="+itemList.indexOf(item));
			ImageViewerActivity.index =itemList.indexOf(item);
			ImageViewerActivity.itemList = itemList;
			XImageView.isAllLoaded = true;
			progress.dismiss();
			startActivity(new Intent(this, ImageViewerActivity.class));
			return;
		}
		// Info for a file or photo, e.g. type "FILE" with id "42" and validation "FILE42", opens
		// FileInfoActivity directly without a request.
		if (((mediaType.equals("FILE")||mediaType.equals("PHOTO")) && validation
				.equals(mediaType + item.id))) {
			progress.dismiss();
			Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
		} else {
			// Request parameters, e.g. for audio: act shareaudiolist, groupby alltracks, then
			// start 0 and count 0.
			ArrayList<Object> params = new ArrayList<Object>(20);
			params.addAll(Arrays.asList(getParms(mediaType)));
			// A photo without a thumbnail asks instead for the photo list of its parent folder;
			// the parent is cut at the last slash, so "/SPACE/CLOUD/a/b.jpg" gives
			// "/SPACE/CLOUD/a".
			if (mediaType.equals("PHOTO") && item.thumbnailencodedurl==null) {
				params = new ArrayList<Object>(20);
				params.addAll(Arrays.asList(getParms("SHAREPHOTO")));
				params.add(
						item.logicalpath.substring(0, item.logicalpath
								.lastIndexOf("/")));
			}
			params.add("start");
			params.add(0);
			params.add("count");
			params.add(0);
			new AsyncServerTask(this) {

				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException {

					// Video asks for the item info of its path and ignores the parameters; every
					// other type fetches the list built above, passed as the only execute
					// argument.
					return mediaType.equalsIgnoreCase("VIDEO") ? ItemService
							.getInstance().getItemInfo(item.logicalpath,
									mediaType) : SpaceService.getInstance()
							.fetchList((ArrayList) params[0]);
				}

				@Override
				protected void doFailed(Object result) {
					progress.dismiss();
				}

				@Override
				protected void doSuccess(Object result) {
					progress.dismiss();
					if(result==null){
						LogCat.d("PCCW_uHub", "SpaceFilesActivity result=="+(result!=null));
					} else {

						// Set once the result leads to playback or an info screen; a video result
						// left unhandled brings up the error dialog below.
						boolean handlable = false;
						if (mediaType.equalsIgnoreCase("VIDEO")) {
							
							ResponseContext<ItemResponse> respctx = (ResponseContext<ItemResponse>)result;
							// A non-zero result code stops here, without playback or a dialog.
							if(respctx.resp.actionresult.resultcode!=0){
								return;
							}
							
							Item itemResult = (Item)respctx.resp.item;
							// An empty validation plays the video; the mediaType plus id form
							// opens VideoInfoActivity with the returned movie item.
							if (validation.equals("")) {								
								playItem = (MovieItem) itemResult;
								playItem.logicalpath = item.logicalpath;
								handlable = true;
								playVideo();
							} else if (validation.equals(mediaType + item.id)) {
								MovieItem jItem = (MovieItem) itemResult;
								handlable = true;
								Intent intent = new Intent(
										SpaceFilesActivity.this,
										VideoInfoActivity.class);
								intent.putExtra("data", jItem);
								SpaceFilesActivity.this.getParent().getParent().startActivityForResult(
										intent, 0);
							}
						}
						
						// Photo: thumbnails from the folder list are copied into resp, then the
						// viewer index is the tapped item's position among the photos of the
						// listing, matched by id.
						if (mediaType.equalsIgnoreCase("PHOTO")) {
							
							int index = 0;
							setPhotosPath(result);
							ArrayList<Item> itemList = new ArrayList<Item>();
							
							// An empty photo list opens nothing.
							if(respT.items.size()==0){
								return;
							}else{
								
								for (Item tempItem : resp.items) {
									if ("PHOTO".equalsIgnoreCase(tempItem.mediatype)) {
										itemList.add(tempItem);
										if (tempItem.id.equals(item.id)){
											index = itemList.size() - 1;
										}
									}
								}
							}
							ImageViewerActivity.index = index;
							ImageViewerActivity.itemList = itemList;
							XImageView.isAllLoaded = true;
							startActivity(new Intent(
									SpaceFilesActivity.this,
									ImageViewerActivity.class));
						}
						
						// Audio: the returned track list is searched for the tapped id. Opening
						// plays that track and records its index in the list; info opens
						// MusicInfoActivity for it.
						if (mediaType.equalsIgnoreCase("AUDIO")) {
							
							respT = (ItemListResponse) result;							
							String itemId = item.id;									
							
							if (respT != null) {								
								
								if (mediaType.equals("AUDIO")&&validation.equals("")) {
									for (int i = 0; i < respT.items.size(); i++) {
										playItem = (JukeboxItem)respT.items.get(i);																			
										if (itemId.equals(playItem.id)) {											
											selectedItemIndex = i;
											handlable = true;
											
											playMusic(false);
										
											break;
										}
									}
								} else if (mediaType.equals("AUDIO")&&validation.equals(mediaType + item.id)) {
									for (int i = 0; i < respT.items.size(); i++) {
										JukeboxItem jItem = (JukeboxItem) respT.items.get(i);
										if (itemId.equals(jItem.id)) {
											handlable = true;
											Intent intent = new Intent(
													SpaceFilesActivity.this,
													MusicInfoActivity.class);
												intent.putExtra("selection_type", "jukebox");	
											intent.putExtra("data", jItem);
											SpaceFilesActivity.this.getParent().getParent().startActivityForResult(intent,0);																					   
											 
											break;
										}
									}
								}
							}
						}			
						
						if (!handlable&&mediaType.equals("VIDEO")) {
							try{
								AlertDialog alertDialog = new AlertDialog.Builder(
										SpaceFilesActivity.this)
										.setCancelable(false)
										.setPositiveButton(
												R.string.theater_yes,
												new DialogInterface.OnClickListener() {

													public void onClick(
															DialogInterface dialog,
															int which) {
														handleMenuRefresh();
													}
												}).create();
								alertDialog
										.setTitle(R.string.video_error_title);
								alertDialog
										.setMessage(SpaceFilesActivity.this.getResources()
												.getText(
														R.string.video_error_content));
									alertDialog.show();
							} catch (Exception e) {

							}
						}
					}
				}

			}.execute(params);
		}
	}
    /**
     * Background enrichment for list rows, with no progress dialog: photos get their thumbnail
     * URLs from one folder-wide photo list, and videos and audio get item info that supplies the
     * thumbnail or cover URL.
     */
    private void loadData(final Item item , final String mediaType){

		LogCat.d("PCCW_uHub","SpaceFilesActivity loadData,mediaType="+mediaType);
		new AsyncServerTask(this){

			@Override
			protected void doSuccess(Object result) {
				
				
				if(result!=null){

					// Photo results are merged into resp, and the adapter is refreshed so the rows
					// bind again with their URLs.
					if (item.mediatype.equals("PHOTO")) {	
						setPhotosPath(result);
						listAdapter.notifyDataSetChanged();
						isLoadingAlllPhotosPath = false;
						
					}else{
						ResponseContext<ItemResponse> respctx = (ResponseContext<ItemResponse>)result;
						if(respctx.resp.actionresult.resultcode!=0){
							return;
						}
						Item itemResult= (Item)respctx.resp.item;
						LogCat.d("PCCW_uHub","SpaceFilesActivity doSuccess");
	
						String id = item.id;
						if (itemResult != null) {							
							
							if (mediaType.equals("VIDEO")
									&& itemResult instanceof MovieItem) {
								MovieItem jItem = (MovieItem) itemResult;
								// Thumbnail and status are copied onto the listed item itself, so
								// the next bind sees them.
								item.thumbnailencodedurl = jItem.thumbnailencodedurl;
								item.status = jItem.status;
								LogCat.d("PCCW_uHub","SpaceFilesActivity status=" + item.status+" name="+jItem.name);
								LogCat.d("PCCW_uHub","SpaceFilesActivity status thumbnailencodedurl=" + item.thumbnailencodedurl);
								if(item.thumbnailencodedurl == null)
									return;
								// Already cached: just refresh. Status "T" or "N" caches the
								// transcoding placeholder, "Y" loads the real frame, other
								// statuses other than "F" do nothing, and "F" or a null status
								// caches the error placeholder.
								if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)){
									listAdapter.notifyDataSetChanged();
								} else if(item.status != null&& !item.status.equals("F")){
									if (item.status.equals("T")
											|| item.status.equals("N")) {
										// The placeholder is cached under the thumbnail URL, so
										// the next bind finds that key and starts no further
										// request for this item.
										CacheManager.getCacheMap().put(item.thumbnailencodedurl, isEN?getBitmapById(R.drawable.movie_thumbnail_transcoding):getBitmapById(R.drawable.movie_thumbnail_transcoding_cn));
										listAdapter.notifyDataSetChanged();
									} else if (item.status.equals("Y")) {
										loadImage(item);
									}
								} else{
									CacheManager.getCacheMap().put(item.thumbnailencodedurl, isEN?getBitmapById(R.drawable.movie_thumbnail_error):getBitmapById(R.drawable.movie_thumbnail_error_cn));
									listAdapter.notifyDataSetChanged();
								} 
							} else if (mediaType.equals("AUDIO")
									&& itemResult instanceof JukeboxItem) {
								JukeboxItem jItem = (JukeboxItem) itemResult;
								// The audio cover URL becomes the row's thumbnail URL; without
								// one, the default song bitmap is cached under the key "AUDIO".
								item.thumbnailencodedurl = jItem.frontcoverencodedurl;
								if(item.thumbnailencodedurl==null){
									CacheManager.getCacheMap().put("AUDIO", BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.all_file_song));
								}else{
									loadImage(item);
								}
							}
						}
					}
				}
			}

			@Override
			protected void doFailed(Object result) {
				// A failed request clears the flag, so a later bind can try the folder photo list
				// again.
				isLoadingAlllPhotosPath = false;
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				Object o = null;
				if(mediaType.equals("PHOTO")){
					// The flag is set here and cleared in doSuccess for photo items or in
					// doFailed.
					isLoadingAlllPhotosPath = true;
					ArrayList<Object> param = new ArrayList<Object>(20);				
					param.addAll(Arrays.asList(getParms(SHAREPHOTO)));
					param.add(item.logicalpath.substring(0,item.logicalpath.lastIndexOf("/")));	
					param.add("start");
					param.add(0);
					param.add("count");
					param.add(0);
					o = SpaceService.getInstance().fetchList(param);//获取全部照片
				}else{
					o = ItemService.getInstance().getItemInfo(item.logicalpath,mediaType);
				}
				return o;
			}
			
		}.execute();
	}
    
    /**
     * Loads one thumbnail by URL into CacheManager and refreshes the adapter. Nothing happens when
     * the item has no URL.
     */
    private void loadImage(final Item item){
    	
    	if (item.thumbnailencodedurl!=null){    			
    		new AsyncServerTask(getApplicationContext()){

			int position;
			String thumbnailencodedurl;

			@Override
			protected void doSuccess(Object result) {
				if(result!=null){
					fetchingList.remove(item.id);
					Bitmap bitMap = (Bitmap)result;
					CacheManager.getCacheMap().put(item.thumbnailencodedurl, bitMap);
					listAdapter.notifyDataSetChanged();
				}
				
			}

			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				Bitmap bitMap = null;
				thumbnailencodedurl = (String) params[0];
				// An item whose id is already in fetchingList returns a null bitmap, and doSuccess
				// ignores it; the id is removed only after a non-null bitmap arrives.
				if (!fetchingList.contains(item.id)) {
					fetchingList.add(item.id);
					byte[] imageData = getImageData(thumbnailencodedurl,item.id,item.mediatype);
					bitMap = BitmapFactory.decodeByteArray(imageData,0,imageData.length);
					// Video frames are scaled to the fixed 120 by 80 pixel size.
					if (item.mediatype.equals("VIDEO")) {
						bitMap = zoomImg(bitMap);
					}
				}
				return bitMap;
			}

		}.execute(item.thumbnailencodedurl);   
    	}
	}

    /**
     * Scales a bitmap to exactly movieWidth by movieHeight pixels, with each axis scaled
     * separately: 240x160 gives 0.5 and 0.5, while 320x180 gives 0.375 and about 0.444, so the
     * aspect ratio is not kept.
     */
    public static Bitmap zoomImg(Bitmap bm) {
		// 获得图片的宽高  
        int width = bm.getWidth();  
        int height = bm.getHeight();  
        // 计算缩放比例  
        float scaleWidth = ((float) movieWidth) / width;  
        float scaleHeight = ((float) movieHeight) / height;  
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 得到新的图片  
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		return newbm;  
    }
    /**
     * Leading request parameters per media type or the SHAREPHOTO key; the SHAREPHOTO set ends
     * with the "parentpath" key, whose value the caller appends. Any other type yields null.
     */
    private Object[] getParms(String mediaType){
    	Object [] objects = null;
		if (mediaType.equals("AUDIO")) {

			objects = new Object[] { "act",
					"shareaudiolist",
					"groupby",
					"alltracks" };

		} else if (mediaType.equals("VIDEO")) {

			objects = new Object[] { "act", "sharevideolist" };

		} else if (mediaType.equals("PHOTO")) {

			objects = new Object[] { "act", "imageiteminfo" };

		}else if (mediaType.equals("FILE")) {

			objects = new Object[] { "act", "iteminfo"  };

		}else if (mediaType.equals(SHAREPHOTO)) {

			objects = new Object[] { "act", "shareimagelist",
					"groupby",
					"folder","parentpath"};
		
		}
		return objects;
    }
    
	/**
	 * Starts the music player with playItem as a one-item list. With cellular data disabled and no
	 * Wi-Fi it plays only a track that exists locally, and shows the warning otherwise.
	 */
	private void playMusic(boolean isShuffle) {

		SharedPreferences settings = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);
		boolean isEnableCellularData = settings.getBoolean("Enable_Cellular_Data",
				Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
		if (!isEnableCellularData
				&& !NetworkStatusHelper.getInstance().isWifiConnected(this)) {
			boolean isExito = DownloadUtils.isLocalFileExists(playItem.logicalpath);
			if (!isExito) {
				showCellularWarning();
				return;
			}
		}
		Intent i = new Intent(this, MusicPlayerActivity.class);
		i.putExtra("shuffle_music_player", isShuffle);
		if (isShuffle) {
			// The shuffle index is the floor of list size times a random fraction, e.g. 10 tracks
			// and 0.37 give 3; the only caller here passes false, which gives 0.
			MusicPlayerActivity.index = (int) Math.floor(respT.items.size()
					* Math.random());
		} else {
			MusicPlayerActivity.index = 0;
		}
		

		ArrayList<Item> playList = new ArrayList<Item>();
				playList.add(playItem);
		MusicPlayerActivity.itemList = playList;

		startActivity(i);
	}
	@Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
    	 // The menu position is shifted by the header count; header rows give negative values and
    	 // get no menu. The item, its path and its name are recorded for the handlers that run
    	 // after the menu choice.
    	 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	 int position = info.position;
    	 position = position - ((ListView)listView).getHeaderViewsCount();
    	 if (position >= 0){
    		 selectedItemIndex = position;
    		 LogCat.d("PCCW_uHub", "SpaceFilesActivity position="+position);
	    	 Item miItem = resp.items.get(position);
	    	 selectedItem = miItem;
	    	 logicalpath = miItem.logicalpath;
	    	 fileName = miItem.name;
	    	 // The share root row gets no menu, and rows listed directly inside the share root do
	    	 // not open alertContextMenu.
	    	 if (logicalpath.equals("/SPACE/CLOUD/uHub Share")){
	    		 return;
	    	 }
	    	 if (!"/SPACE/CLOUD/uHub Share".equals(path)) 
	    		 alertContextMenu();
    		 
    		 LogCat.d("miItem.accesslevel=" + miItem.accesslevel);
    	 }
    }
    
    /**
     * Only accessLevel decides: "R" gives false and any other value, null included, gives true.
     */
    public boolean getOptionMenuRight(String path,String accessLevel){
    	
 		if("R".equals(accessLevel)){
			return false;
		}else {
			return true;		
		}	
    }
    
	
	/**
	 * Handles the ids added to the context menu: 0 to 3 are open, info, delete and download; the
	 * share actions use their string resource ids. The index is shifted by the header count before
	 * use.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	   	int i = ((ListView)listView).getHeaderViewsCount();
	    int position = info.position-i;
	    this.selectedItemIndex = position;	    
	    
        switch (item.getItemId()){

        case 0:
        	openItem(selectedItem,position);
        	break;
        case 1:
        	
        	Item file_item = (Item) resp.items
			.get(selectedItemIndex);
	    	selectedItem=file_item;
	    	
        	openItemInfo(file_item);
            break;
        // Delete asks for confirmation, naming fileName from onCreateContextMenu, and returns true
        // without calling super.
        case 2:
        	AlertDialog dialog = new AlertDialog.Builder(getParent()).setTitle(R.string.spacefiles_delete).setMessage(
                    FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName, this)
            		)
    			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

    			            public void onClick(DialogInterface dialog, int whichButton) {
    			            	deleteSpace();
    			            }
    			        })
    			        .setNegativeButton(android.R.string.no, null)
    			        .create();
    			       dialog.show();
        	return true;
        	
        case 3:
        	// Download is started for the header-adjusted position in the adapter.
        	DownloadUtils.performDownload(this, (ListView)listView, listAdapter, position);
        	break;
        case R.string.group_share_rightchoose_action_leavefolder:	   	    	
	    	selectedItem = (Item) resp.items.get(selectedItemIndex);	    	
	    	showLeaveFolderDialog();
        	break;
        case R.string.txt_folder_info_share_url:
        	Item file_item02 = (Item) resp.items
			.get(selectedItemIndex);
	    	selectedItem=file_item02;
        	Intent tempIntent = new Intent(this,ShareActivity.class);   
			tempIntent.putExtra("data",selectedItem);	
			this.getParent().getParent().startActivityForResult(tempIntent, 11001);	
        	break;
        case R.string.txt_folder_info_group_share:
        	Item file_item03 = (Item)resp.items.get(selectedItemIndex);
	    	selectedItem=file_item03;
	        Intent intent = new Intent (this,FolderShareManageActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("foderitem", file_item03);
			intent.putExtras(bundle);
			this.getParent().getParent().startActivityForResult(intent, 11003);		    			
        	break;
        }
        return super.onContextItemSelected(item);
    }
	
	/**
	 * Confirm runs leaveFolder and closes the dialog; cancel only closes it.
	 */
	private void showLeaveFolderDialog(){
    	CustomDialog dialog = new CustomDialog(getParent());
        dialog.setDialogMessage(
        		R.string.group_share_rightchoose_action_leavefolder_alert_content
        		, 0);
    	dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	leaveFolder();
	            	dialog.cancel();
	            }
	        });
    	dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.cancel();
	            }
	        });
    	dialog.show();
    }
	
	private void leaveFolder(){
    	// Asks the server to leave the selected shared folder and, on result code 0, removes that
    	// item from the listing.
    	new BlockingServerTask(this){
			@Override
			protected void doSuccess(Object result) {
                ResponseContext<Response> reCtx = (ResponseContext<Response>)result;
            	
            	if (reCtx.resp.actionresult.resultcode == 0){
            		resp.items.remove(selectedItem);
            		listAdapter.notifyDataSetChanged();
            		
            	}
            	
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {	
				
				return SendRequestUtil.sendForLeaveFolder(selectedItem.logicalpath);

			}			
		}.execute();
	}
	/**
	 * According the item information, display detail information.
	 * @param item
	 */
	private void openItemInfo(final Item item) {
		// Trimmed and upper-cased before comparison. Media types reach loadData with the mediaType
		// plus id validation, so they open their info screens there; video and audio first fetch
		// their full item.
		String filesName = item.mediatype.trim().toUpperCase();
		
		if (filesName.equals("VIDEO") 
				|| filesName.equals("AUDIO") 
				|| filesName.equals("PHOTO")
				|| filesName.equals("FILE")) {
			loadData(item, filesName,filesName + item.id);
		} else if("FOLDER".equalsIgnoreCase(filesName)){
			Intent intent = new Intent(this, FolderInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
		}else {
			Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Deletes the path recorded by onCreateContextMenu and, on success, removes selectedItem from
	 * the listing and refreshes; a failure leaves the list unchanged.
	 */
	private void deleteSpace() {
        new BlockingServerTask(getParent()){

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().deleteFile(logicalpath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			protected void doFailed(Object result) {
			}
        	
		}.execute();
    }
	
	/**
	 * Search asks for items by keyword; a folder view lists the children of path; both are ordered
	 * by name.
	 */
	@Override
	protected Object[] getRequestParms() {
        return isSearchResult? 
                new Object[] {"act", "searchitem",
        "keyword", keyword,
        "orderby", "name"} : 
                    new Object[] {"act", "shareitemlist",
                    "parentpath", path,
                    "orderby", "name"};
    }
	
		
	/**
	 * A TransparentActivity value of 0 in the shared cache refreshes the data, any other value
	 * only redraws the rows; the flag is removed after use. A refresh then runs in every case.
	 */
	protected void onResume() {
		super.onResume();
		boolean flag = CacheManager.getCacheMap().containsKey("TransparentActivity");
		if(flag){
			if(((Integer)CacheManager.getCacheMap().get("TransparentActivity")).intValue()==0){
				//refresh data
				handleMenuRefresh();	
			}else {		
				listAdapter.notifyDataSetChanged();
			}
			CacheManager.getCacheMap().remove("TransparentActivity");			
		}
		handleMenuRefresh();
	}
	
	/**
	 * Hides the first option menu item.
	 */
	protected void hiddenMenuView(Menu menu){
		menu.getItem(0).setVisible(false);	
	}
	
	protected void handleMenuView() {
	}

	/**
	 * Non-media files go straight to the shared download flow.
	 */
	private void openFile(final Item item, int i	) {
		 DownloadUtils.performDownload(this, item);	
	}
	
	
	/**
	 * Checks before offering a download: an SD card must exist, the row's percent text must not be
	 * "100%", free space minus file size must be positive, and no other download may be in
	 * progress (state 0). The visible child is found as header count plus position minus first
	 * visible position, e.g. 2 + 5 - 3 gives child 4; a row that is off screen gives empty percent
	 * text.
	 */
	private void performDownload(int position, boolean isView) {
		if(FileUtils.getInstance().checkSDCardExist()){
			View view = listView.getChildAt(((ListView)listView).getHeaderViewsCount()+position
					- ((ListView)listView).getFirstVisiblePosition());
			String percent = String.valueOf(view==null?"" :((TextView)view.findViewById(R.id.percent_for_all_file)).getText());
			if (percent.equals(CENTS)) {
		    	Toast.makeText(this, R.string.spacefiles_file_is_down,
				      Toast.LENGTH_LONG).show();;
			} else {
				Item fileItem =  (Item) listAdapter.getItem(position);
				if(FileUtils.getInstance().sdcardAvail() - fileItem.filesize > 0){
					int state = ProgressUtils.getInstance().getProgressState();
					LogCat.d("performDownload State=" + state);
					if(state == 0){						
						LogCat.d("Start State=" + ProgressUtils.getInstance().getProgressState());
						
						Intent intent = new Intent(this, SelectDowloadDestinationActivity.class);
						intent.putExtra("data", fileItem);
						startActivity(intent);

					}else{
						ToastUtil.textToastShowLong(this,R.string.txt_download_not_yet_complete);						
					}
					
				}else{
		    		Toast.makeText(this, R.string.sdcard_not_enough,
				      Toast.LENGTH_LONG).show();;
				}
			}
		} else {
			Toast.makeText(this, R.string.sdcard_exist,
				      Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Returns thumbnail bytes: downloaded at the density-scaled size and saved to the cache under
	 * fileName when no cache file exists for filePath, otherwise read from the cache file. An
	 * unreadable cache file falls back to downloading again.
	 */
	public byte[] getImageData(final String filePath, final String fileName,
			final String mediatype) {
       byte[] imageData = null;
       if(!FileUtils.getInstance().isCacheFileExist(filePath)){
    	   if(mediatype.equals("VIDEO")){
    		   imageData = SpaceService.getInstance().downloadThumbnail(filePath,String.valueOf(size120));    		   
    	   }else{
    		   imageData = SpaceService.getInstance().downloadThumbnail(filePath,String.valueOf(size65));
    	   }
    	   FileUtils.getInstance().saveLPicToCache(fileName, imageData);
       } else{
    	   try {
			    FileInputStream in = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
			    // The array is sized from the file channel, and readFully fills it completely.
			    imageData = new byte[(int) in.getChannel().size()];
			    new DataInputStream(in).readFully(imageData);
			    in.close();
    	   } catch (FileNotFoundException e) {
    		   e.printStackTrace();
    	   } catch (IOException e) {
    		   e.printStackTrace();
    		   imageData = null;
    	   }
    	   if(imageData == null){
    		   imageData = SpaceService.getInstance().downloadThumbnail(filePath,String.valueOf(mediatype.equals("VIDEO") ? size120 : size65));
    	   }
       }
       return imageData;
	}
	
	/**
	 * Inside a sharer's folder, a disabled grey header shows the sharer, filled at once from
	 * sharerItem or loaded through loadShareUserItem. An up row is always added; it opens the
	 * parent of path, cut at the last slash, e.g. "/SPACE/CLOUD/a/b" gives "/SPACE/CLOUD/a", and
	 * the root stays the root.
	 */
	private void setListViewHeader(){

		headView = LayoutInflater.from(this).inflate(R.layout.folder_item,
				null);			
    	if("folder".equals(viewType)&&path.contains("/SPACE/CLOUD/uHub Share/")){		

			headView.setEnabled(false);
			
			LogCat.d("PCCW_uHub", "SpaceFilesActivity setListViewHeader");
			headView.setOnClickListener(null);
			headView.setBackgroundResource(R.color.grey_aaa);				
			((ListView)listView).addHeaderView(headView);
			
			if(sharerItem != null){
				initHeadView();
			}
			else{
				((ImageView)headView.findViewById(R.id.image_folder)).setImageResource(R.drawable.profile_pic_default);				
				((TextView)headView.findViewById(R.id.folder_name)).setText(R.string.homepcactivity_loading_data);
				loadShareUserItem();
			}
			
		}

		upHead = LayoutInflater.from(this).inflate(R.layout.folder_item,
				null);
		LogCat.d("PCCW_uHub", "SpaceFilesActivity setListViewHeader");		
		upHead.setBackgroundResource(R.drawable.item_backgound);		
		((ImageView)upHead.findViewById(R.id.image_folder)).setImageResource(R.drawable.file_icon_up);
		setHead(upHead,path);	
		upHead.setOnClickListener(new View.OnClickListener(){			
			public void onClick(View v) {
				String tempPath = path;
				if(tempPath.contains(basePath)&&tempPath.replace(basePath, "").length()>0){
					tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
				}
				Intent intent = new Intent(SpaceFilesActivity.this,SpaceFilesActivity.class);		    	
				intent.putExtra("path", tempPath);
		        intent.putExtra("viewType", "folder");				
				intent.putExtra("sharer_item", sharerItem);
				if(activityGroup != null)
					((SubActivityGroup)activityGroup).addActivity(SpaceFilesActivity.class, intent);									
			}				
		});		
		
		((ListView)listView).addHeaderView(upHead);
	}
	
	/**
	 * Fills the sharer header with name, picture (default first, then the thumbnail when its URL
	 * isn't blank) and email, which is shown only when not blank.
	 */
	void initHeadView(){
		ImageView userImage = (ImageView)headView.findViewById(R.id.image_folder);
		TextView userName = (TextView)headView.findViewById(R.id.folder_name);
		userImage.setImageResource(R.drawable.profile_pic_default);
		if(!StringUtils.isBlank(sharerItem.thumbnailencodedurl)){
			setImageViewByPath(userImage, sharerItem);
		}
		userName.setText(sharerItem.name);		
		TextView userEmail = (TextView)headView.findViewById(R.id.email);
		if(!StringUtils.isBlank(sharerItem.email)){
			userEmail.setText(sharerItem.email);	
			userEmail.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Saves the current folder for the next folder view opened without a path; search results save
     * nothing.
     */
    protected void onDestroy(){
    	
    	LogCat.d("PCCW_uHub", "SpaceFilesActivity onDestroy path="+path+" tabd="+tabId);
    	LogCat.d("PCCW_uHub", "SpaceFilesActivityonDestroy tabid "+tabId+" "+path);
    	if (!isSearchResult)
    		FolderPreferencesUtil.save(sp, FILE_VIEW_SELECTION_SUBFOLDER, path);      
    	super.onDestroy();
    }
    
    protected void handleMenuRefresh(){
    	super.handleMenuRefresh();
    }
    
    /**
     * Sets the image from CacheManager, or loads it, caches it under the item's URL, refreshes the
     * list and then sets it.
     */
    void setImageViewByPath(final ImageView iv,final Item item){
    		if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)){
    			iv.setImageBitmap((Bitmap)CacheManager.getCacheMap().get(item.thumbnailencodedurl));	
    		} else{
    			new AsyncServerTask(getApplicationContext()){
    				String thumbnailencodedurl;
    				protected void doSuccess(Object result) {
    					if(result!=null){
    						Bitmap bitMap = (Bitmap)result;
    						CacheManager.getCacheMap().put(item.thumbnailencodedurl, bitMap);
    						listAdapter.notifyDataSetChanged();
    						iv.setImageBitmap(bitMap);
    					}
    				}
    				protected Object doSeverRequest(Object... params)
    						throws BusinessException {
    					thumbnailencodedurl = (String) params[0];
    					byte[] imageData = getImageData(thumbnailencodedurl,item.id,item.mediatype);
    					Bitmap bitMap = BitmapFactory.decodeByteArray(imageData,0,imageData.length);
    					return bitMap;
    				}
    			}.execute(item.thumbnailencodedurl);   
    		}
    }    
	/**
	 * Decodes a raw drawable resource into a bitmap, used for the cached video placeholders; close
	 * errors are ignored.
	 */
	Bitmap getBitmapById(int id){
		InputStream is = this.getResources().openRawResource(id);
		BitmapDrawable  bmpDraw=new BitmapDrawable(is);
		Bitmap bmp=bmpDraw.getBitmap();    
		
		if(is!=null){
		    try {
				is.close();
			} catch (IOException e) {
			}
		}
		return bmp;
	}	
    
	/**
	 * Fetches the share root listing and takes as sharer the first entry whose logical path
	 * prefixes the current path; then updates the up header and the sharer header.
	 */
	void loadShareUserItem(){
		
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(new Object[] {"act", "shareitemlist",
                "parentpath",  "/SPACE/CLOUD/uHub Share",
                "orderby", "name"}));
		
		new AsyncServerTask(this){

			@Override
			protected void doSuccess(Object result) {
				ItemListResponse itemsListResponse = (ItemListResponse)result;
				if(itemsListResponse.actionresult.isSuccess()){					
					for(Item item:itemsListResponse.items){						
						if(path.startsWith(item.logicalpath)){
							sharerItem = item;	
							replaceEmail(sharerItem);
							setHead(upHead,path);
							break;
						}						
					}
					if(sharerItem != null)
						initHeadView();
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				return SpaceService.getInstance().fetchList((ArrayList)params[0]);
			}
			
		}.execute(params);
		
	}
	
	/**
	 * For each photo in resp, copies the thumbnail URL of the entry in respT with the same id,
	 * ignoring case; photos without a match are left as they are, and an empty respT changes
	 * nothing.
	 */
	private void setPhotosPath(Object result){
		respT = (ItemListResponse) result;
		
		
		if(respT.items.size()==0)return;
		
		for (int i = 0 ;i<resp.items.size();i++){
			Item temp = resp.items.get(i);				
			if(temp.mediatype.equals("PHOTO")){
				if(temp.mediatype.equals("PHOTO")){				
					for(int j = 0 ; j<respT.items.size();j++){
						Item temp2 = respT.items.get(j);
						if(temp.id.equalsIgnoreCase(temp2.id)){
							LogCat.d("PCCW_uHub", "SpaceFilesActivity tempItem2thumbnailencodedurl="+temp2.thumbnailencodedurl);
							temp.thumbnailencodedurl =  temp2.thumbnailencodedurl;
							resp.items.set(i, temp);
							break;
						}
					}
				}
			}		
		}
	}
	
	/**
	 * Menu choices by index from getMenuCaseIndex: 0 open, 1 info, 2 delete, 3 download, 4 URL
	 * share, 5 group share, 6 leave folder. All act on selectedItemIndex, and delete names fName.
	 */
	protected void clickContextMenuItem(View view,String fName){
		int viewIndex = getMenuCaseIndex(view);
		
		switch (viewIndex){
		
        case 0:
        	openItem(selectedItem,selectedItemIndex);
        	break;        	
        case 1:
        	
        	Item file_item = (Item) resp.items
			.get(selectedItemIndex);
	    	selectedItem=file_item;
	    	
        	openItemInfo(file_item);
            break;
        case 2:
        	AlertDialog dialog = new AlertDialog.Builder(getParent()).setTitle(R.string.spacefiles_delete).setMessage(
                    FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fName, this)
            		)
    			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

    			            public void onClick(DialogInterface dialog, int whichButton) {
    			            	deleteSpace();
    			            }
    			        })
    			        .setNegativeButton(android.R.string.no, null)
    			        .create();
    			       dialog.show();
        	break;
        	
        case 3:
        	DownloadUtils.performDownload(this, (ListView)listView, listAdapter, selectedItemIndex);
        	break;
        case 4:
        	Item file_item02 = (Item) resp.items
			.get(selectedItemIndex);
	    	selectedItem=file_item02;
        	Intent tempIntent = new Intent(this,ShareActivity.class);   
			tempIntent.putExtra("data",selectedItem);	
			this.getParent().getParent().startActivityForResult(tempIntent, 11001);	
        	break;
        case 5:
        	Item file_item03 = (Item)resp.items.get(selectedItemIndex);
	    	selectedItem=file_item03;
	        Intent intent = new Intent (this,FolderShareManageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("foderitem", file_item03);
			intent.putExtras(bundle);
			this.getParent().getParent().startActivityForResult(intent, 11003);		    			
        	break;
        case 6:
        	selectedItem = (Item) resp.items.get(selectedItemIndex);	    	
	    	showLeaveFolderDialog();
        	break;        
        }
	}
	@Override
	protected Context getCurrentListContext(){
		return this;
	}
	
	/**
	 * Adds menu entries for selectedItem before the base list is built; the sharers list gets
	 * none. Writable folders outside the share tree get share, group share and delete. Folders in
	 * the share tree get leave folder when path has fewer than six segments after splitting on "/"
	 * (the share root plus one folder splits into five, counting the leading empty part), and
	 * delete otherwise if writable. Files get share outside the share tree, download, delete
	 * unless read-only, and info.
	 */
	@Override
	protected List<Map<String, Object>> initAdapterListValue(List<String> titleArray, List<Integer> iconArray){
		if(!isSharersList){
			
			if(selectedItem.mediatype.equals("FOLDER")){
				if(selectedItem.accesslevel.contains("W")&&!selectedItem.logicalpath.contains("/SPACE/CLOUD/uHub Share")){
					addShareMenu(); //增加共享菜单项
					addGroupShareMenu();
					addDeleteMenu();
				}
				
				if(selectedItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")&&selectedItem.mediatype.equals("FOLDER")){
					// top-level shared folders can only be left, deeper ones deleted when writable
					if(path.split("/").length<6){
						addLeavefolderMenu();
					}else if(getOptionMenuRight(selectedItem.logicalpath,selectedItem.accesslevel)){
						addDeleteMenu(); //增加删除菜单项
					}
						
				}
				
				addInfoMenu();
				
			}else{
				if(!selectedItem.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")){
					addShareMenu(); //增加共享菜单项
				}			
				addDownloadMenu();
				if(!selectedItem.accesslevel.equals("R")){
					addDeleteMenu(); //增加删除菜单项
				}	
				
				addInfoMenu();
			}
		}
		return super.initAdapterListValue(titleArray, iconArray);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Search results skip the base class scroll handling.
		if(!isSearchResult){
			super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

}

/*
 * Shows one level of a cloud file tree, a keyword search result, or a list of sharers and their
 * shared folders, and lets the user open, inspect, download, delete and share entries. onCreate
 * reads the intent extras to pick a mode, a path and a basePath before the base list activity
 * starts. getRequestParms turns that mode into the list request, and onDataLoadComplete either
 * adds the Up or sharer header row or falls back to basePath. bindListItemView draws each row and
 * starts thumbnail work: loadData(item, type) fetches a media list to learn a thumbnail URL and
 * status, and loadImage downloads the picture through getImageData; both write into the shared
 * CacheManager map and call notifyDataSetChanged so the next bind finds the cached bitmap. Open
 * and info actions go through openItem, openItemInfo and the three-argument loadData, which hand
 * items to player and info activities partly through their static fields, and the current path is
 * saved per tab in onDestroy and read back in onCreate.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.FileItemHolder;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.io.DataInputStream;
import java.io.File;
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
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Each folder or share level is a separate instance pushed through the enclosing SubActivityGroup,
 * so navigation state travels in the intent extras and is not kept as a stack inside one instance.
 */
public class SpaceFilesShareActivity extends BaseListActivity {
	private static final String TAG                       = "SpaceFilesShareActivity";
	public static final String  FILE_VIEW_SELECTION_SUBFOLDER = "FILE_VIEW_SELECTION_SUBFOLDER";
	/**
	 * Path of the entry picked for the context menu; deleteSpace sends it to the server, so
	 * onCreateContextMenu must set it before a delete is confirmed.
	 */
	private String              logicalpath;
	/**
	 * Folder this instance lists and sends as parentpath; it is also the value written to
	 * preferences in onDestroy and rewritten by a rename in onActivityResult.
	 */
	private          String            path;
    /**
     * Search text from the intent; a non-blank value switches the instance into search mode.
     */
    private          String            keyword;
    /**
     * Defaults to "folder" in onCreate; only that view type restores a saved path and builds the
     * list header.
     */
    private          String            viewType;
    /**
     * Entry handed to the music or video player; set while scanning a fetched media list in
     * loadData.
     */
    private          Item              playItem;
    /**
     * Last media list fetched for playback, info or thumbnail lookup, kept apart from resp, which
     * holds the rows actually shown.
     */
    private          ItemListResponse respT;
    private          ProgressDialog    progress;
    private          Button            button;
    private          boolean           isSearchResult;
    /**
     * Per-path cache of the download indicator drawable used by foundExists; soft references let
     * the system reclaim the drawables, and a cleared reference is loaded again from resources.
     */
    private          Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
    public Boolean         isFinished                = false;
    /**
     * Text built for the search summary shown in the folder bar.
     */
    private StringBuffer   result;
    /**
     * True when the application language type is 0; picks which placeholder bitmap variants
     * loadData caches for videos.
     */
    private boolean        isEN                      = true;
    /**
     * Row added above the list for going up a level or showing the sharer; resetStatus removes it
     * again.
     */
    private View           headView                  = null;
    /**
     * Tab index from the intent, -1 when absent; forms part of the preference key for the saved
     * path and is forwarded when navigating.
     */
    int                             tabId = -1;

    /**
     * Mode flags set in onCreate: sharers list when share_keyword arrives with is_share true,
     * shares list when it arrives without it, and all-files when allFiles is set on a plain path.
     * The first two are never both true.
     */
    private boolean         isSharersList = false;
    private boolean         isSharesList = false;
    private boolean         isAllFilesList = false;
    /**
     * Owner whose shares are listed; supplies the header avatar, name and email in shares mode and
     * is passed on to deeper levels.
     */
    Item sharerItem ;
    /**
     * Ids of items whose thumbnail download is in progress, so loadImage does not start a second
     * download for the same item.
     */
    private List<String>    fetchingList;
    private SharedPreferences       sp;

    /**
     * Label text that performDownload reads as an already completed download.
     */
    private static final String CENTS = "100%";
    /**
     * Pixel size that zoomImg scales video thumbnails to; the width, scaled by screen density,
     * also becomes size120 for the download request.
     */
    private static final int movieWidth = 120;
    private static final int movieHeight = 80;
    /**
     * Density-scaled sizes requested from the server, size120 for videos and size65 for other
     * media; computed first in onCreate so they exist before any row binds.
     */
    int size120;
    int size65;
    
    /**
     * Root of the current mode, the share folder for share modes and the cloud root otherwise;
     * used to shorten the folder bar text, to stop the Up action and as the fallback path.
     */
    private String basePath ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	size120 = ConverterUtil.getDensitySize(SpaceFilesShareActivity.this, movieWidth);
    	size65 = ConverterUtil.getDensitySize(SpaceFilesShareActivity.this, 65);
    	
        // Drops a refresh flag left by an earlier screen so that only a later onResume reacts to a
        // flag set after this instance exists.
        if (CacheManager.getCacheMap().containsKey("TransparentActivity")){
			CacheManager.getCacheMap().remove("TransparentActivity");
		}
        
    	// A search keyword takes precedence in getRequestParms over every other mode.
    	keyword = getIntent().getStringExtra("search_keyword");
    	tabId = getIntent().getIntExtra(FILE_VIEW_SELECTION_SUBFOLDER, -1);
        if (StringUtils.isNotBlank(keyword)) {
            isSearchResult = true;
        }

        sp = getSharedPreferences(
				"com.obmemex.android.uhub", Context.MODE_PRIVATE);

        viewType = getIntent().getStringExtra("viewType");
        if(StringUtils.isBlank(viewType)){
        	viewType ="folder";
        }


        // A share_keyword extra selects one of the share modes and is itself the listed path;
        // without it the plain path extra is read.
        path = getIntent().getStringExtra("share_keyword");
        if(! StringUtils.isBlank(path)){
            isSharersList = getIntent().getBooleanExtra("is_share", false);
            if(!isSharersList){
                isSharesList = true;
                sharerItem =(Item) getIntent().getSerializableExtra("sharer_item");
            }
        }else {
            path = getIntent().getStringExtra("path");
            // destPath is inherited state; it falls back to the cloud root when no path extra
            // came.
            destPath = path == null ? "/SPACE/CLOUD" : path;
            isAllFilesList = getIntent().getBooleanExtra("allFiles", false);

            // load saved folder path
            if ("folder".equals(viewType) && (StringUtils.isBlank(path) || path == null)) {
                // The key appends the tab id, e.g. tab 2 gives FILE_VIEW_SELECTION_SUBFOLDER2, the
                // same key onDestroy writes, so each tab reopens its last folder; with nothing
                // saved the cloud root is used.
                path = FolderPreferencesUtil.get(sp, FILE_VIEW_SELECTION_SUBFOLDER + String.valueOf(tabId), "/SPACE/CLOUD");
            }
        }

        LogCat.d("PCCW_uHub", "SpaceFilesShareActivity path=" + path);
        LogCat.d("PCCW_uHub", "SpaceFilesShareActivityoncrated tabid "+tabId +" " + path);
        // All mode fields are set before super.onCreate, so any override the base class calls
        // while creating, such as getRequestParms, already sees the chosen mode and path.
        if(isSharersList || isSharesList){
            basePath = "/SPACE/CLOUD/uHub Share";
        } else {
            basePath = "/SPACE/CLOUD";
        }


		super.onCreate(savedInstanceState);

		// Search and share modes hide both upload controls, and any exception from that lookup is
		// swallowed; other modes show the folder bar instead.
		if (isSearchResult || isSharersList || isSharesList){
            try{
                findViewById(R.id.upload).setVisibility(View.GONE);
                findViewById(R.id.upload_ll).setVisibility(View.GONE);
            } catch (Exception e){

            }
		} else {
			folderBar.setVisibility(View.VISIBLE);
			// Shows path relative to basePath: /SPACE/CLOUD/Docs/A becomes //Docs/A after the
			// first replace and /Docs/A after the second, while basePath itself becomes /.
			folderBar.setText(path.replace(basePath, "/").replace("//", "/"));
		}

		isEN = ((SpaceApplication)getApplicationContext()).languageType == 0;
        // Wrapped in a synchronized list because loadImage adds ids in its request step and
        // removes them in its completion step.
        fetchingList = Collections.synchronizedList(new ArrayList<String>());
    }
	
	
    /**
     * Checks in a task whether the file at path is already downloaded; if so the download
     * indicator is shown at the right of the row's percent label, otherwise the label is hidden.
     */
    private void foundExists(String type,final String path, final FileItemHolder holder){
		new AsyncServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				if((Boolean) result){
					Drawable img;
					if(imageCache.containsKey(path) && imageCache.get(path).get() != null){
						img = imageCache.get(path).get();
					}else{
						img = getResources().getDrawable(R.drawable.download_indicator);
						imageCache.put(path, new SoftReference<Drawable>(img));
					}
					// setCompoundDrawables draws with the bounds already set on the drawable, so
					// they are set to 16 by 16 first; with empty bounds the icon would not appear.
					img.setBounds(0, 0, 16, 16);
					
					holder.percent_for_all_file.setVisibility(View.VISIBLE);
					holder.percent_for_all_file.setCompoundDrawables(null, null, img, null);
				}else{
					holder.percent_for_all_file.setVisibility(View.GONE);
				}
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				return DownloadUtils.isLocalFileExists(path);
			}
		}.execute();
	}

	/**
	 * Builds or reuses a row from R.layout.file_enter, which holds both a folder block and a file
	 * block; the row's type decides which block shows and which info button and share icon the
	 * holder points at. Thumbnails come from the CacheManager map when present; otherwise a
	 * placeholder is drawn and loadData or loadImage is started, whose completion refreshes the
	 * adapter so this method runs again and finds the bitmap. Returns null when the adapter has no
	 * item at position.
	 */
	@Override
	protected View bindListItemView(final int position, View convertView,
			ViewGroup parent) {
		View view = null;
		Item item = (Item) listAdapter.getItem(position);

		if (item != null) {
			// Trimmed and upper-cased so the comparisons below match whatever case or padding the
			// server sends.
			String structuraltype = item.structuraltype.trim().toUpperCase();
			if (convertView == null) {
				LayoutInflater l_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = l_Inflater.inflate(R.layout.file_enter, null);

				// View holder: the child views are looked up once per inflated row and kept in the
				// tag, and a reused row only gets its item replaced.
				FileItemHolder holder = new FileItemHolder();
				holder.folder_item =(LinearLayout) convertView.findViewById(R.id.folder);
				holder.folder_name = (TextView) convertView.findViewById(R.id.folder_name);
				holder.all_file_item =(LinearLayout) convertView.findViewById(R.id.all_file);
				holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
				holder.file_all_name =(TextView) convertView.findViewById(R.id.file_all_name);
				holder.dimensional_size =(TextView) convertView.findViewById(R.id.dimensional_size);
				holder.all_file_image =(ImageView) convertView.findViewById(R.id.all_file_image);
				holder.percent_for_all_file =(TextView) convertView.findViewById(R.id.percent_for_all_file);
				holder.item=item;

				convertView.setTag(holder);
			} else {
				FileItemHolder tag = (FileItemHolder) convertView.getTag();
				tag.item = item;
			}

			FileItemHolder holder = (FileItemHolder) convertView.getTag();

			// The holder's info area, info button and share icon are re-pointed on every bind
			// because a recycled row may switch between folder and file.
			if("FOLDER".equalsIgnoreCase(structuraltype)){
				holder.info_area = (LinearLayout) convertView.findViewById(R.id.info_area2);
				holder.info_area.setVisibility(View.VISIBLE);
                holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button2);
				holder.file_share_image = (ImageView) convertView.findViewById(R.id.folder_item_share_status_ico);

                // In the sharers list each folder row stands for a person, so the default profile
                // picture is shown and then replaced by the cached or downloaded avatar.
                if (isSharersList){
                     holder.image_folder = (ImageView) convertView.findViewById(R.id.image_folder);
                     holder.image_folder.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic_default));

                     if(item.thumbnailencodedurl != null){
                        if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)) {
                            holder.image_folder.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(item.thumbnailencodedurl));
                        } else {
                            loadImage(item);
                        }
                     }
                }

			} else {
				holder.info_area = (LinearLayout) convertView
						.findViewById(R.id.info_area);
                holder.file_image_button = (Button) convertView.findViewById(R.id.file_image_button);
				holder.file_share_image = (ImageView) convertView.findViewById(R.id.file_item_share_status_ico);
			}

			holder.file_image_button.setVisibility(View.VISIBLE);
			
			if(structuraltype.equals("FOLDER")){
				holder.folder_item.setVisibility(View.VISIBLE);
				holder.all_file_item.setVisibility(View.GONE);
				holder.folder_name.setText(item.name);
			} 

	        if (structuraltype.equals("FILE")){
	        	holder.folder_item.setVisibility(View.GONE);
	       	    holder.all_file_item.setVisibility(View.VISIBLE);
	    	    holder.file_all_name.setText(item.name);
	    	    holder.dimensional_size.setText(FileUtils.getInstance().showExactFileSize(item.filesize));
	        	// Media type picks the icon: videos, audio and photos get thumbnails, every other
	        	// type gets the generic file icon.
	        	String mediatype = item.mediatype.trim().toUpperCase();
	           if (mediatype.equals("VIDEO")){
					holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
	        	    holder.all_file_image.setImageResource(R.drawable.icon_movie_thumbnail_default);

				   String Url = item.thumbnailencodedurl  ;

				   LogCat.d("PCCW_uHub", "SpaceFilesShareActivity name="+item.name + item.thumbnailencodedurl );

				   // web channel thumbnails are resolved through the video list first
				   if (Url == null || Url.contains("channel=web&id="))
					{
						loadData(item, "VIDEO");
					}
				   else  if(CacheManager.getCacheMap().containsKey(Url)){
						holder.all_file_image.setBackgroundColor(Color.BLACK);
	        			holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(Url));
	        		}else{
	        			loadImage(item);
	        		}

				}else if (mediatype.equals("AUDIO")) {
					String Url = item.thumbnailencodedurl;
	        		
	        		holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
	        		holder.all_file_image.setImageResource(R.drawable.all_file_song);

	        		// Audio without a cached picture goes through loadData, which first learns the
	        		// thumbnail URL from the audio list, and not straight to loadImage.
	        		if (CacheManager.getCacheMap().containsKey(Url))
	        		{
	        			holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(Url));
	        		}
	        		else
	        		{
	        			loadData(item, "AUDIO");
	        		}
				}else if(mediatype.equals("PHOTO")){
					holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
					String Url = item.thumbnailencodedurl;

	        		if (CacheManager.getCacheMap().containsKey(Url))
	        		{
	        			holder.all_file_image.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(Url));
	        		}
	        		else
	        		{
	        			// Photos already carry a thumbnail URL, so a placeholder is shown while
	        			// the picture is downloaded directly.
	        			holder.all_file_image.setImageResource(R.drawable.all_file_picture);
	        			loadImage(item);
	        		}

				}else{
	        		holder.all_file_image.setBackgroundColor(Color.TRANSPARENT);
	        		holder.all_file_image.setImageResource(R.drawable.all_file_files);
	        	}
	        }
			
			// Both the info button and the info area carry the adapter position, which the
			// particular listener uses to index resp.items; the touch listener only swaps the
			// button background.
			holder.file_image_button.setTag(position);
			holder.file_image_button.setOnTouchListener(detailed);
			holder.file_image_button.setOnClickListener(particular);
			if (holder.info_area != null)
			{
				holder.info_area.setTag(position);
				holder.info_area.setOnTouchListener(detailed);
				holder.info_area.setOnClickListener(particular);
			}

            // Sharer rows hide the info controls and show the person's email only when one is set,
            // clearing the text so a recycled row does not keep an old address.
            if (isSharersList){
                holder.info_area.setVisibility(View.GONE);
                holder.email = (TextView) convertView.findViewById(R.id.email);
                if (!StringUtils.isBlank(item.email)){
                    holder.email.setText(item.email);
                    holder.email.setVisibility(View.VISIBLE);
                } else {
                    holder.email.setText("");
                    holder.email.setVisibility(View.GONE);
                }
            }

			// The share badge marks items this user has shared; items under the share root belong
			// to other people's shares and never get it.
			if(item.sharestate && !item.logicalpath.startsWith("/SPACE/CLOUD/uHub Share")){
				holder.file_share_image.setVisibility(View.VISIBLE);
			}else{
				holder.file_share_image.setVisibility(View.GONE);
			}

			view = convertView;
		}

		return view;
	}

	@Override
	protected void onDataLoadComplete() {
		LogCat.d("PCCW_uHub", "SpaceFilesShareActivity ActionResult.RESULT_CODE_SESSION_NOT_FOUND="+resp.actionresult.resultcode);

        if (isSearchResult) {
			int i = resp.total;
            result = new StringBuffer();
            // The format string receives the total count first and the keyword second, e.g. 12 and
            // "cat".
            result.append(String.format(getResources().getString(R.string.msg_search_result), i, keyword));
            folderBar.setVisibility(View.VISIBLE);
            folderBar.setText(result);
            Log.d("PCCW_uHub", "---------------------" + resp.items.toString());
		} else {
            // path no longer available: fall back to the base folder and reload
            if(resp.actionresult.resultcode == 50201 || resp.actionresult.resultcode == -1){
				// Recorded before path is overwritten, so a failure while already at basePath does
				// not start another identical load.
				boolean atBase = basePath.equals(path);
				path = basePath;
                folderBar.setText(path.replace(basePath, "/").replace("//", "/"));
                // Returning here skips super.onDataLoadComplete for the failed response; loadData
                // then reloads from basePath, unless the failed load was already at basePath.
                resetStatus();
                if (!atBase) {
                    loadData();
                }
                return;
            } else {
				setListViewHeader();
			}
		}
        super.onDataLoadComplete();

	}

    /**
     * Puts the list footer into a tap-to-retry state after a failed folder load: the loading view
     * gets a click listener, the message names the current path, the header row is removed, both
     * animations stop and paging is turned off. isLoading is cleared so the retry tap can start a
     * new load.
     */
    void resetStatus(){

        ((TextView) loadingDataView).setText(getResources().getString(R.string.txt_tap_retry));

        String toast = getResources().getString(R.string.path_not_exit);
        toast = String.format(toast, path);
        loadMoreDataTextView.setText(toast);

        loadingDataView.setOnClickListener(this);
        isLoading = false;

        if(listView != null && ((ListView)listView).getHeaderViewsCount()>0 ) {
            ((ListView) listView).removeHeaderView(headView);
        }

        loadMoreDataAnim.stop();
        if (statusBar != null)
        {
            // hide the loading icon
            gridAnimation.stop();
        }

        isLoadMoreEnable= false;
    }

	@Override
	protected int getMainLayoutID() {
		return R.layout.main_list;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	/**
	 * Search mode shows the search title; every other mode, the sharing ones included, shows the
	 * all-files title.
	 */
	@Override
	protected CharSequence getTitleText() {
		return isSearchResult ? getResources()
				.getText(R.string.searchpage_title) : getResources().getText(
				R.string.all_files);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	/**
	 * Folders open a new instance of this activity inside the SubActivityGroup with extras that
	 * keep the current mode; other entries go to openItem. The list index is shifted by the header
	 * count, so with the Up row present a tap on list position 3 becomes item index 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		Item item = ((FileItemHolder) view.getTag()).item;
		index -= ((ListView) listView).getHeaderViewsCount();
		selectedItem = item;
		selectedItemIndex = index;
		if (item.structuraltype.equals("FOLDER")) {
			Intent inFolder = new Intent(this, SpaceFilesShareActivity.class);
            // From the sharers list the tapped person becomes sharer_item and, with no is_share
            // extra, the next level is a shares list; inside a shares list the same sharer is
            // passed along.
            if(isSharersList){
                inFolder.putExtra("share_keyword", item.logicalpath);
                inFolder.putExtra("sharer_item", item);
            } else  if(isSharesList){
                    inFolder.putExtra("share_keyword", item.logicalpath);
                    inFolder.putExtra("sharer_item", sharerItem);
            }else{
                // Plain folder navigation forwards all-files mode and the tab id so the next level
                // sends the same kind of request and saves its path under the same tab key.
                if(isAllFilesList){
                    inFolder.putExtra("allFiles", true);
                }
                inFolder.putExtra("path", item.logicalpath);
                Log.d("PCCW_uHub", "\ufffd\ufffd\ufffd\ufffd=======\ufffd\ufffd " + path+ "/" + item.name);
                inFolder.putExtra("viewType", "folder");
                if(tabId != -1){
                    inFolder.putExtra(FILE_VIEW_SELECTION_SUBFOLDER, tabId);
                } 
            }
			((SubActivityGroup) activityGroup).addActivity(SpaceFilesShareActivity.class, inFolder);
		} else {
            openItem(item, index);
		}
	}

	/**
	 * Audio, video and photo entries are played or viewed through loadData with an empty
	 * validation string; everything else goes to openFile. The comparisons use the media type
	 * exactly as stored, without trimming or case folding.
	 */
	private void openItem(Item item, int index) {
		String filesName = item.mediatype;
        if (filesName.equals("AUDIO") || filesName.equals("VIDEO")){
            loadData(item, filesName, "");
        } else if("PHOTO".equals(filesName)){
        	loadData(item, filesName, "");
        } else {
            openFile(item, index);
        }
	}
	
	private void playVideo(){
		MovieItem selectItem = (MovieItem) playItem;
		// Status null or "F" stops silently. Status "Y" checks for a downloaded theater copy; other
		// statuses check for an ordinary local file.
		if(selectItem.status == null || selectItem.status.equals("F")){
			return;
		}
		
	      boolean whichway = false; // for online video
	      if (selectItem.status.equals("Y"))
	      {
	    	  whichway = true;  // for theater video
	      }
	      SharedPreferences sp = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);
	      boolean enableCellularAccess = sp.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
	      // When cellular data is disabled in preferences and the device is not on Wi-Fi, playback
	      // is allowed only if a local copy exists, theater or plain according to the status;
	      // otherwise a warning is shown and nothing starts.
	      if (!enableCellularAccess)
	      {  
	    	  boolean isWifi = NetworkStatusHelper.getInstance().isWifiConnected(this);
	    	  if (!isWifi)  // not wifi
	    	  {
	    		  boolean localfile = false;
	    		  if (whichway)
	    			  localfile = DownloadUtils.isLocalTheaterExists(selectItem.logicalpath);
	    		  else
	    		      localfile = DownloadUtils.isLocalFileExists(selectItem.logicalpath);
			      if (localfile == false)
			      {
			    	// error message - cellular access is not allowed, and there is no local video file
			    	  
			    	  showCellularWarning();
			    	  return;
			      }
	    	  }
	      }//else nothing to do, let player handle it

	      Log.d("PCCW_uHub", "==========SpaceFilesShareActivity======PlayVideo");

	      // The player reads its playlist and position from static fields, so they are set before
	      // startActivity: a one-item list, index 0 and lastPos 0 to start from the beginning.
	      Intent intent = new Intent(this, VideoPlayerActivity.class);
	      ArrayList<Item> playList = new ArrayList<Item>();    	  
	      playList.add(selectItem);
	      VideoPlayerActivity.itemList = playList;
	      VideoPlayerActivity.index = 0;
	      VideoPlayerActivity.lastPos = 0;
	      startActivity(intent);
	}
	
    /**
     * validation selects the action: an empty string means play or view, and mediaType plus item
     * id, such as VIDEO with id 42 giving "VIDEO42", means open the info screen. Photos to view
     * need no request, and file or photo info opens FileInfoActivity at once; all other cases
     * fetch the full media list and act on the entry whose id matches. The progress dialog is
     * dismissed in each direct branch and at the start of doSuccess.
     */
    private void loadData(final Item item, final String mediaType, final String validation){
    	// The dialog is attached to the grandparent activity, not to this embedded one.
    	progress = ProgressDialog.show(getParent().getParent(), "", getResources().getText(R.string.processing),false);
        if (mediaType.equals("PHOTO") && validation.equals(""))
        {
    		// Builds the viewer's list from the photos in the current listing; index is the tapped
    		// photo's place among them, or -1 if indexOf does not find it.
    		ArrayList<Item> itemList = new ArrayList<Item>();
    		for (Item tempItem: resp.items) {
    			if ("PHOTO".equalsIgnoreCase(tempItem.mediatype)) {
    				itemList.add(tempItem);
    			}
    		}
    		Log.d("PCCW_uHub", "----- count=" + itemList.size()+ "/ itemList.indexOf(item)=" + itemList.indexOf(item)); 
    		
    		ImageViewerActivity.index = itemList.indexOf(item);
    		ImageViewerActivity.itemList = itemList;
    		
    		XImageView.isAllLoaded = true;
    		
    		progress.dismiss();
    		startActivity(new Intent(this, ImageViewerActivity.class));
    	}else if((mediaType.equals("FILE")||mediaType.equals("PHOTO"))&&validation.equals(mediaType+item.id)){
    		progress.dismiss();
    		Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", item);
			// Info screens are started from the grandparent, so that activity receives their
			// result.
			getParent().getParent().startActivityForResult(intent, 0);
    	}else{
    		// Request arguments are the media list action from getParms plus start 0 and count 0,
    		// e.g. for audio: act, audiolist2, groupby, alltracks, start, 0, count, 0.
    		final ArrayList<Object> params = new ArrayList<Object>(20);
        	params.addAll(Arrays.asList(getParms(mediaType)));
        	params.add("start");
          	params.add(0);
      	    params.add("count");
          	params.add(0);

        new AsyncServerTask(this) {
            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException {
                return SpaceService.getInstance().fetchList((ArrayList<Object>) params[0]);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void doSuccess(Object result) {
            	// Scans the fetched list for the item's id. playItem is assigned on each pass of
            	// the play loops, so it ends as the match or, without one, as the last entry
            	// scanned; selectedItemIndex becomes the match's index in the fetched list, not in
            	// the visible one.
            	respT = (ItemListResponse) result;
        		String itemId = item.id;
        		int i;
        		
        		progress.dismiss();
        		boolean handlable = false;
				if (respT != null) {
					if (mediaType.equals("AUDIO") && validation.equals("")) {
						for (i = 0; i < respT.items.size(); i++) {
							playItem = ((JukeboxItem) respT.items.get(i));
							if (itemId.equals(playItem.id)) {
								selectedItemIndex = i;
								handlable = true;
								playMusic(false);
								break;
							}
						}
					}else if (mediaType.equals("VIDEO") && validation.equals("")) {						
						for (i = 0; i < respT.items.size(); i++) {
							playItem = ((MovieItem) respT.items.get(i));
							if (itemId.equals(playItem.id)) {
								selectedItemIndex = i;
								handlable = true;
								playVideo();
								break;
							}
						}
					} else if (mediaType.equals("AUDIO")
							&& validation.equals(mediaType + item.id)) {
						for (i = 0; i < respT.items.size(); i++) {

							JukeboxItem jItem = (JukeboxItem) respT.items.get(i);
							if (itemId.equals(jItem.id)) {
								handlable = true;
								Intent intent = new Intent(SpaceFilesShareActivity.this, MusicInfoActivity.class);
								intent.putExtra("selection_type", "jukebox");
								intent.putExtra("data", jItem);
								getParent().getParent().startActivityForResult(intent, 0);
								break;
							}
						}
					} else if (mediaType.equals("VIDEO")
							&& validation.equals(mediaType + item.id)) {
						for (i = 0; i < respT.items.size(); i++) {
							MovieItem jItem = (MovieItem) respT.items.get(i);
							if (itemId.equals(jItem.id)) {
								handlable = true;
								Intent intent = new Intent(SpaceFilesShareActivity.this,
										VideoInfoActivity.class);
								intent.putExtra("data", jItem);
								getParent().getParent().startActivityForResult(intent, 0);
								break;
							}
						}
					}
				}
				// Only a video with no matching entry gets an error dialog, whose button reloads
				// the list; an unmatched audio entry leaves nothing on screen.
				if (handlable == false && mediaType.equals("VIDEO"))
				{
					// Any exception while building or showing the dialog is swallowed so it does
					// not escape the task's callback.
					try 
				    	{
				    		
		        		AlertDialog alertDialog = new AlertDialog.Builder(SpaceFilesShareActivity.this).setCancelable(false)
		        				.setPositiveButton(R.string.theater_yes, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handleMenuRefresh();
									}
								}).create();
		        		
		        		alertDialog.setTitle(R.string.video_error_title);
		                alertDialog.setMessage(getResources().getText(R.string.video_error_content));
		                alertDialog.show();
				    	} catch (Exception e) {        		
				    	}
				}
            }
        }.execute(params);
    	}
  }	
    
    /**
     * Thumbnail lookup for rows whose picture URL is unknown or points at the web channel. It
     * fetches the whole video or audio list, finds the entry with the same id, copies its
     * thumbnail URL (and for video its status) onto the shown item, then refreshes from an
     * existing cache entry, stores a placeholder bitmap under the URL, or starts loadImage.
     * Storing placeholders in the cache means later binds find a hit and do not request the list
     * again.
     */
    private void loadData(final Item item,final String mediaType) {

    	LogCat.d("PCCW_uHub", "SpaceFilesShareActivity loadData,mediaType="+mediaType);
    	final ArrayList<Object> params = new ArrayList<Object>(20);
    	params.addAll(Arrays.asList(getParms(mediaType)));

    	new AsyncServerTask(this){

           @SuppressWarnings("unchecked")
           @Override
           protected void doSuccess(Object result) {
           	if(result!=null){
           		respT = (ItemListResponse) result;
           		
           		LogCat.d("PCCW_uHub", "SpaceFilesShareActivity doSuccess");
           	
           		String itemId = item.id;
         		int i;
         		if(respT!=null){
         			if (mediaType.equals("VIDEO")) {
                 		for (i = 0; i < respT.items.size(); i++) {
                 			MovieItem jItem = (MovieItem) respT.items.get(i);
                 			  if (itemId.equals(jItem.id)) {
                 				 ((Item) item).thumbnailencodedurl = jItem.thumbnailencodedurl;
                 				 ((Item) item).status = jItem.status;
                 				  LogCat.d("PCCW_uHub", "SpaceFilesShareActivity status=" + ((Item) item).status +" name=" + jItem.name);
                 				  LogCat.d("PCCW_uHub", "SpaceFilesShareActivity status thumbnailencodedurl=" + ((Item) item).thumbnailencodedurl);
                 				  // A video with no thumbnail URL ends the callback without
                 				  // touching the cache or the adapter.
                 				  if (((Item) item).thumbnailencodedurl == null)
                 					  return;
                 				  if (CacheManager.getCacheMap().containsKey(((Item) item).thumbnailencodedurl))
                 				  {
                 					 listAdapter.notifyDataSetChanged();
                     			     break;
                 				  }
                 				  else{
             
                 					 // Status null or F caches the error picture and T or N the
                 					 // transcoding picture, each in the variant picked by isEN;
                 					 // only Y downloads the real thumbnail, and any other status
                 					 // stops without caching.
                 					 if(((Item) item).status == null || ((Item) item).status.equals("F"))
 	                  				  {
 	                  					 CacheManager.getCacheMap().put(((Item) item).thumbnailencodedurl,isEN?getBitmapById(R.drawable.movie_thumbnail_error):getBitmapById(R.drawable.movie_thumbnail_error_cn));
 	                  					listAdapter.notifyDataSetChanged();
 	                  					 break;
 	                  				  }
                 					 else if(((Item) item).status.equals("T") || ((Item) item).status.equals("N"))
                 					 {
                 						CacheManager.getCacheMap().put(((Item) item).thumbnailencodedurl,isEN?getBitmapById(R.drawable.movie_thumbnail_transcoding):getBitmapById(R.drawable.movie_thumbnail_transcoding_cn));
                 						listAdapter.notifyDataSetChanged();
                 						break;
                 					 }else if (((Item) item).status.equals("Y")) {
                 						 loadImage(item);
                 					 }
                 					 break;
                 				  }
             
                 			  }
                 		}
         			}
         			
         			// For audio, a missing URL gets the song icon stored under that URL value
         			// without a row refresh, while a present, uncached URL starts loadImage.
         			if (mediaType.equals("AUDIO")) {
                 		for (i = 0; i < respT.items.size(); i++) {
                 			JukeboxItem jItem = (JukeboxItem) respT.items.get(i);
                 			  if (itemId.equals(jItem.id)) {
                 				 ((Item) item).thumbnailencodedurl = jItem.thumbnailencodedurl;
                 				String Url = ((Item) item).thumbnailencodedurl;
         	                  	 if (CacheManager.getCacheMap().containsKey(Url)){
         	                  		listAdapter.notifyDataSetChanged();
         	                  		return;
         	                  	 }else if(((Item) item).thumbnailencodedurl == null){
         	                  		CacheManager.getCacheMap().put(Url, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.all_file_song));
         	                  		return;
         	                  	 }else{
         	                  		loadImage(item);
         	                  	 }
                 				  break;
                 			  }
                 		} // End of for loop
        			}
        		}
           	}
        }

		@Override
		protected Object doSeverRequest(Object... params)
				throws BusinessException,SocketException {
			return SpaceService.getInstance().fetchList((ArrayList<Object>) params[0]);
		}

      }.execute(params);
    }
    
    /**
     * Downloads and caches one item's thumbnail. The request step returns null for items already
     * in fetchingList, which doSuccess ignores; otherwise it records the id, gets bytes through
     * getImageData, decodes them and scales video pictures with zoomImg. doSuccess clears the id,
     * stores the bitmap in the CacheManager map under the thumbnail URL and refreshes the adapter
     * so rows rebind from the cache. The task is built on the application context, not on this
     * activity.
     */
    private void loadImage(final Item item){
    	new AsyncServerTask(getApplicationContext()) {
             String thumbnailencodedurl;
			@Override
			protected void doSuccess(Object result) {
				if(result !=null){
					fetchingList.remove(item.id);
					Bitmap bitMap = (Bitmap) result;
					CacheManager.getCacheMap().put(item.thumbnailencodedurl, bitMap);
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				// The URL arrives as the execute argument, the value item.thumbnailencodedurl had
				// when loadImage was called.
				this.thumbnailencodedurl = (String) params[0];
				Bitmap bitMap = null;
				// skip items whose thumbnail is already being fetched
				if(fetchingList.contains(item.id)){
					return null;
				} else {
					fetchingList.add(item.id);
					byte[] imageData = getImageData(thumbnailencodedurl, item.id, item.mediatype);
					bitMap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					if (item.mediatype.equals("VIDEO")){
						bitMap = zoomImg(bitMap);
					}
					return bitMap;
				}
				
			}
        }.execute(item.thumbnailencodedurl);
    }

    /**
     * Scales any bitmap to exactly movieWidth by movieHeight pixels with filtering, using a
     * separate factor per axis, so the aspect ratio is not kept. Example: 240x160 scales by 0.5
     * and 0.5 to 120x80, and 300x100 scales by 0.4 and 0.8, also to 120x80.
     */
    public static Bitmap zoomImg(Bitmap bm) {
        // get bitmap width
        int width = bm.getWidth();
        // get bitmap height
        int height = bm.getHeight();
        // set width scale
        float scaleWidth = ((float) movieWidth) / width;
        // set height scale
        float scaleHeight = ((float) movieHeight) / height;
        // create matrix to scale picture
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // create new bitmap
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        return newbm;
    }
    
    /**
     * Maps a media type to the list action sent to the server: audio list, video list, photo info
     * or file info. Any other type yields null.
     */
    private Object[] getParms(String mediaType) {
    	Object[] objects = null ;
    	if (mediaType.equals("AUDIO")){
    		objects = new Object[]{"act",
            		"audiolist2","groupby","alltracks"};
		}else if (mediaType.equals("VIDEO")){
			objects =  new Object[]{"act",
		    		"videolist"};
		}else if(mediaType.equals("PHOTO")){
			objects = new Object[]{"act", "imageiteminfo"};
		}else if(mediaType.equals("FILE")){
			objects = new Object[]{"act", "iteminfo"};
		}
  		return objects;
	}
    
    private void playMusic(boolean isShuffle){
	      // start music player, start the playlist at the first song
	      // shuffle the playlist if necessary
	      SharedPreferences sp = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);
	      boolean enableCellularAccess = sp.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
	      // Same cellular rule as playVideo, checked against the plain local file of playItem
	      // only.
	      if (!enableCellularAccess)
	      {  
	    	  boolean isWifi = NetworkStatusHelper.getInstance().isWifiConnected(this);
	    	  if (!isWifi)  // not wifi
	    	  {
			      boolean localfile = DownloadUtils.isLocalFileExists(playItem.logicalpath);
			      if (localfile == false)
			      {
			    	// error message - cellular access is not allowed, and there is no local music file
			    	  
			    	  showCellularWarning();
			    	  return;
			      }
	    	  }
	      }//else nothing to do, let player handle it

	      Intent i = new Intent(this, MusicPlayerActivity.class);
	      i.putExtra("shuffle_music_player", isShuffle);
	      // loadData is the only caller and passes false, so index 0 points at the single entry in
	      // the playlist built below.
	      if (isShuffle) {
	    	  MusicPlayerActivity.index = (int)Math.floor(respT.items.size() * Math.random());
	      } else {
	    	  MusicPlayerActivity.index = 0;
	      }
	      ArrayList<Item> playList = new ArrayList<Item>();    	  
	      playList.add(playItem);
	      MusicPlayerActivity.itemList = playList;
	      startActivity(i);
    }
 		
    /**
     * Records the pressed entry as selectedItem and its path and name in logicalpath and fileName,
     * which the delete action later uses, then shows the custom menu. A negative position after
     * removing the header offset is the header row, so no menu opens for it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		position -= ((ListView)listView).getHeaderViewsCount();
		selectedItemIndex = position;
		LogCat.d("PCCW_uHub", "SpaceFilesShareActivity position="+position);
		if (position < 0)
			return;
		Item miItem = resp.items.get(position);
		selectedItem = miItem;
		logicalpath = miItem.logicalpath;
		fileName= miItem.name;
		alertContextMenu();
    }
    
    /**
     * Menu ids 0 to 4 mean open, info, delete, download and share. Delete asks for confirmation
     * and returns true at once; the other ids end by returning the base class result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = 
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        position -= ((ListView)listView).getHeaderViewsCount();
        selectedItemIndex = position;
		switch (item.getItemId()) {
		case 0:
			openItem(selectedItem, position);
			break;
		case 1:
			Item file_item = resp.items.get(selectedItemIndex);
	        selectedItem = file_item;
				openItemInfo(file_item);
			break;
		case 2:
			Dialog dialog =  new AlertDialog.Builder(getParent())
			.setTitle(R.string.spacefiles_delete)
			.setMessage(FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName, this))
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
			performDownload(position, false);
    		break;
    	case 4:
    		Item item_file = resp.items.get(selectedItemIndex);
            selectedItem = item_file;
            // Folders are shared through the folder share manager with the item under the key
            // foderitem; files go to ShareActivity through the grandparent with request code
            // 11001.
            if(selectedItem.structuraltype.equals("FOLDER")){
                Intent tempIntent = new Intent(this, FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", item_file);
                tempIntent.putExtras(bundle);
                startActivity(tempIntent);
            } else {
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                getParent().getParent().startActivityForResult(tempIntent, 11001);
            }
    		break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
    
    /**
     * Media and plain file types go through the three-argument loadData with validation set to
     * type plus id, which opens the matching info screen; folders open FolderInfoActivity and any
     * other type FileInfoActivity, both from the grandparent.
     */
    private void openItemInfo(Item item){
    	String filesName = item.mediatype.trim().toUpperCase();
    	
    	if (filesName.equals("VIDEO")||filesName.equals("AUDIO")||filesName.equals("PHOTO")||filesName.equals("FILE"))
    	{
    		loadData(item,filesName,filesName+item.id);
    	}else if("FOLDER".equalsIgnoreCase(filesName)){
    		Intent intent = new Intent(this, FolderInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
    	} else {
    		Intent intent = new Intent(this, FileInfoActivity.class);
			intent.putExtra("data", item);
			getParent().getParent().startActivityForResult(intent, 0);
    	}
    }
    
	/**
	 * Deletes logicalpath on the server in a blocking task and, on success, removes selectedItem
	 * from the shown list. Both fields must come from the same context-menu press, since the
	 * request uses one and the list update the other.
	 */
	private void deleteSpace(){ 
		new BlockingServerTask(getParent()) {
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				SpaceService.getInstance().deleteFile(logicalpath);
				return null;
			}
			@Override
			protected void doSuccess(Object result) {
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Search uses searchitem with the keyword; share and all-files modes use shareitemlist and
	 * other folders itemlist, both with path as parentpath. Each request sorts by name.
	 */
	@Override
	protected Object[] getRequestParms() {
		if(isSearchResult){
			return new Object[]{"act", "searchitem", "keyword", keyword,
					"orderby", "name"};
		} else if(isSharersList || isSharesList || isAllFilesList){
            return new Object[]{"act", "shareitemlist","parentpath", path, "orderby", "name"};
        } else {
			return new Object[]{"act", "itemlist","parentpath", path, "orderby", "name"};
		}
	}
	
	/**
	 * Another screen can leave a TransparentActivity value in the CacheManager map: 0 triggers a
	 * full reload, any other value only redraws the rows. The key is removed afterwards so it is
	 * handled once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		
		boolean flag =  CacheManager.getCacheMap().containsKey("TransparentActivity");
		if(flag){
			 if((Integer) CacheManager.getCacheMap().get("TransparentActivity") == 0){
		            handleMenuRefresh();  
		        } else {
		        	listAdapter.notifyDataSetChanged();
		        }
			 CacheManager.getCacheMap().remove("TransparentActivity");
		} 
	}

	/**
	 * Hides the first item of the options menu on this screen.
	 */
	@Override
	protected void hiddenMenuView(Menu menu) {

        menu.getItem(0).setVisible(false);

    }
	
	@Override
	protected void handleMenuView() {
	}
	

    /**
     * Opens a downloaded file with an external viewer, or starts a download when there is no local
     * copy. The extension is the text after the last dot, lower-cased, so Report.PDF gives pdf,
     * mapped to a MIME type through MimeTypeMap; a path with no dot uses the whole path as the
     * extension.
     */
    private void openFile(Item item, int index) {
        boolean isFileExist = DownloadUtils.isLocalFileExists(item.logicalpath);
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        String extension = item.logicalpath.substring(item.logicalpath.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
        String type = mtm.getMimeTypeFromExtension(extension);

        if (isFileExist) {
            File file = new File(FileUtils.getInstance().getDownloadDir(), DownloadUtils.getSavePathViaLogicPath(item.logicalpath));
            Uri uriPath = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriPath, type);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With no app registered for the type, a toast reports an unknown file type.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.unknown_file_type), Toast.LENGTH_LONG).show();
            }
        } else {
        	// A download is offered only when the extension maps to a type the platform knows.
        	if(mtm.hasMimeType(type)){
        		performDownload(index, true);
        	} else {
        		Toast.makeText(this, getString(R.string.unknown_file_type), Toast.LENGTH_LONG).show();
        	}
        }
    }

	/**
	 * Starts a download of the entry at position after three checks: an SD card exists, the row's
	 * percent label does not read 100%, and free card space exceeds the file size. It then asks
	 * ProgressUtils for its state and opens the destination picker only when that state is 0.
	 */
	private void performDownload(int position, boolean isView) {
		if(FileUtils.getInstance().checkSDCardExist()){
			View view;
			// getChildAt counts only the rows on screen, including the header, so the header count
			// is added to the adapter position and the first visible position is subtracted before
			// the row's percent label is read.
			view = listView.getChildAt(((ListView)listView).getHeaderViewsCount()+position
					- ((ListView)listView).getFirstVisiblePosition());
			// With one header row, position 5 and first visible position 3, child 3 is read; a row
			// scrolled off screen gives null and an empty label, which never counts as complete.
			String percent = String.valueOf((view==null)?"" :
				((TextView) view.findViewById(R.id.percent_for_all_file)).getText());
			if(percent.equals(CENTS)){
				Toast.makeText(this, R.string.spacefiles_file_is_down, Toast.LENGTH_LONG).show();
			} else {
				Item fileItem = (Item) listAdapter.getItem(position);
				// Free space minus filesize must be above zero, so a file exactly filling the free
				// space is refused.
				if(FileUtils.getInstance().sdcardAvail()-fileItem.filesize>0){
					int state = ProgressUtils.getInstance().getProgressState();
					LogCat.d("performDownload State=" + state);
					if (state == 0) {
						LogCat.d("Start State=" + ProgressUtils.getInstance().getProgressState());
						Intent intent = new Intent(this,SelectDowloadDestinationActivity.class);
						intent.putExtra("data", fileItem);
						startActivity(intent);
					} else {
						ToastUtil.textToastShowLong(this, R.string.txt_download_not_yet_complete);
					}	
					
				}else{
					Toast.makeText(this, R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
				}
			}
		}else{
			Toast.makeText(this, R.string.sdcard_exist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns thumbnail bytes for a URL, from the local picture cache when possible. Presence in
	 * the cache is checked by URL, while reading and saving use fileName, which callers pass as
	 * the item id. On a miss the server is asked for size120 for videos or size65 otherwise and
	 * the bytes are saved for next time; when reading the cached file fails, the thumbnail is
	 * downloaded again.
	 */
	public byte[] getImageData(String filePath, String fileName, String mediatype) {
		byte[] imageData = null;
		if (!FileUtils.getInstance().isCacheFileExist(filePath)) {
			if (mediatype.equals("VIDEO")) {
				imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(size120));
			} else {
				imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(size65));
			}
			FileUtils.getInstance().saveLPicToCache(fileName, imageData);
		} else {
			try {
				FileInputStream in = new FileInputStream(FileUtils.getInstance().getLPicCacheFile(fileName));
				// The buffer is sized from the file channel's size and filled completely by
				// readFully.
				imageData = new byte[(int) in.getChannel().size()];
				new DataInputStream(in).readFully(imageData);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				imageData = null;
			}
			if (imageData == null) {
				imageData = SpaceService.getInstance().downloadThumbnail(filePath, String.valueOf(mediatype.equals("VIDEO") ? size120 : size65));
			}
		}
		return imageData;
	}

    /**
     * Only the folder view type gets a header. In shares mode it shows the sharer's avatar, name
     * and email; otherwise it is an Up row. It is added only below basePath and only when the list
     * has no header yet, so reloads do not stack headers.
     */
    private void setListViewHeader(){
        if("folder".equals(viewType)){
            headView = LayoutInflater.from(this).inflate(R.layout.folder_item, null);
            LogCat.d("PCCW_uHub", "SpaceFilesShareActivity setListViewHeader");
            headView.setBackgroundResource(R.drawable.item_backgound);
            ImageView imageFolder = (ImageView) headView.findViewById(R.id.image_folder);
            TextView folderName = (TextView) headView.findViewById(R.id.folder_name);
            if(isSharesList){
                imageFolder.setImageResource(R.drawable.profile_pic_default);
                if (!StringUtils.isBlank(sharerItem.thumbnailencodedurl)){
                    setImageViewByPath(imageFolder, sharerItem);
                }
                folderName.setText(sharerItem.name);

                TextView email = (TextView) headView.findViewById(R.id.email);
                if(! StringUtils.isBlank(sharerItem.email)){
                    email.setText(sharerItem.email);
                    email.setVisibility(View.VISIBLE);
                }
            } else {
                imageFolder.setImageResource(R.drawable.file_icon_up);
                folderName.setText(R.string.txt_Up);
            }


            // header navigates one level up
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tempPath = path;
                    // Drops the last path segment while path is below basePath, e.g.
                    // /SPACE/CLOUD/Docs/A becomes /SPACE/CLOUD/Docs; at basePath the path is kept.
                    if (tempPath.contains(basePath) && tempPath.replace(basePath, "").length()> 0) {
                        tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
                    }
                    
                    Intent intent = new Intent(SpaceFilesShareActivity.this, SpaceFilesShareActivity.class);
                    // In share modes, reaching basePath sets is_share so the new instance lists
                    // sharers; the same sharer is passed either way. Up opens a new instance and
                    // does not finish this one.
                    if (isSharersList || isSharesList) {
                        intent.putExtra("share_keyword", tempPath);
                        intent.putExtra("sharer_item", sharerItem);
                        if (tempPath.equalsIgnoreCase(basePath)) {
                            intent.putExtra("is_share", true);
                        }
                    } else {
                        if (isAllFilesList) {
                            intent.putExtra("allFiles", true);
                        }
                        intent.putExtra("path", tempPath);
                        intent.putExtra("viewType", "folder");
                    }
                    
                    if (activityGroup != null) {
                        if (tabId != -1) {
                            intent.putExtra(FILE_VIEW_SELECTION_SUBFOLDER, tabId);
                        }
                        ((SubActivityGroup) activityGroup).addActivity(SpaceFilesShareActivity.class, intent);
                    }
                }
            });

            if(!path.equals(basePath) && ((ListView)listView).getHeaderViewsCount() == 0){
                ((ListView)listView).addHeaderView(headView);
            }
        }
    }
    
    /**
     * Swaps the info button background between pressed and normal images on touch down and up; for
     * an info area the button is looked up by id inside it. Returning false leaves the event to
     * the click listener.
     */
    private View.OnTouchListener detailed = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventaction = event.getAction();
			
			switch(eventaction){
			case MotionEvent.ACTION_DOWN:
				if (v instanceof Button)
				{
					v.setBackgroundResource(R.drawable.info_select);
					break;
				}
				// set the background to selected image
				View btn = v.findViewById(R.id.file_image_button);
				if (btn != null)
				{
					btn.setBackgroundResource(R.drawable.info_select);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v instanceof Button)
				{
				   v.setBackgroundResource(R.drawable.info);
				   break;
				}
				btn = v.findViewById(R.id.file_image_button);
				if (btn != null)
				{
					btn.setBackgroundResource(R.drawable.info);
				}
				// set the background to normal image
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
			
			return false;
		}
    };
	
	/**
	 * Reads the position tag set in bindListItemView, makes that entry the selection and opens its
	 * info screen.
	 */
	private View.OnClickListener particular = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			selectedItemIndex = (Integer) v.getTag();
			Item item = resp.items.get(selectedItemIndex);
			selectedItem = item; 
			openItemInfo(item);
		}
    	
    };

    /**
     * Saves path under the tab's key so a later folder-view instance for the same tab opens there.
     */
    @Override
    protected void onDestroy() {
        LogCat.d("PCCW_uHub", "SpaceFilesShareActivity onDestroy path=" + path +" tabd=" + tabId);
	    LogCat.d("PCCW_uHub", "SpaceFilesShareActivityonDestroy tabid "+tabId +" " + path);
        FolderPreferencesUtil.save(sp, FILE_VIEW_SELECTION_SUBFOLDER + String.valueOf(tabId), path);
        super.onDestroy();
    }

    @Override
    protected void handleMenuRefresh() {
        super.handleMenuRefresh();
    }

    /**
     * Request 23004 delivers a renamed item and its old path. If the listed folder lies inside the
     * renamed one, path, folder bar and every row path get the old prefix replaced, so old
     * /SPACE/CLOUD/A and new /SPACE/CLOUD/B turn /SPACE/CLOUD/A/x into /SPACE/CLOUD/B/x. If the
     * renamed entry lies inside this folder, its row gets the new path and name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
        case 23004 :
            // data must be non-null for this request code, since its extras are read directly.
            String oldPath = data.getStringExtra("oldPath");
            Item item = (Item) data.getSerializableExtra("data");
            String newPath = item.logicalpath;
            if(path.contains(oldPath)){
                path = path.replace(oldPath, newPath);
                folderBar.setText(path.replace(basePath, "/").replace("//", "/"));
                for(Item temp : resp.items){
                    temp.logicalpath = temp.logicalpath.replace(oldPath, newPath);
                }
                
            } else if(oldPath.contains(path)){
                for(Item temp : resp.items){
                    if(temp.logicalpath.equals(oldPath)){
                        temp.logicalpath = newPath;
                        temp.name = item.name;
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Shows an item's picture in the given image view, from the CacheManager map at once or after
     * a task downloads, decodes and caches it, also refreshing the adapter. Unlike loadImage it
     * neither checks fetchingList nor scales the bitmap.
     */
    void setImageViewByPath(final ImageView iv, final Item item) {
        if(CacheManager.getCacheMap().containsKey(item.thumbnailencodedurl)) {
            iv.setImageBitmap((Bitmap) CacheManager.getCacheMap().get(item.thumbnailencodedurl));
        } else {
            new AsyncServerTask(getApplicationContext()) {
                String thumbnailencodedurl;

                @Override
                protected void doSuccess(Object result) {
                    if (result != null) {
                        Bitmap bitMap = (Bitmap) result;
                        CacheManager.getCacheMap().put(item.thumbnailencodedurl, bitMap);
                        listAdapter.notifyDataSetChanged();
                        iv.setImageBitmap(bitMap);
                    }
                }

                @Override
                protected Object doSeverRequest(Object... params) throws BusinessException {
                    this.thumbnailencodedurl = (String) params[0];
                    byte[] imageData = getImageData(thumbnailencodedurl, item.id, item.mediatype);
                    Bitmap bitMap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    return bitMap;
                }
            }.execute(item.thumbnailencodedurl);
        }
    }

    /**
     * Decodes a drawable resource into a bitmap by reading its raw stream into a BitmapDrawable,
     * then closes the stream, ignoring a failure to close.
     */
    Bitmap getBitmapById(int id){
        InputStream is = getResources().openRawResource(id);
        BitmapDrawable bmpDraw = new BitmapDrawable(is);
        Bitmap bmp = bmpDraw.getBitmap();
        if(is!=null){
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return bmp;
    }
    
    /**
     * Handles the custom context menu with the same five actions as onContextItemSelected, working
     * from the selection recorded in onCreateContextMenu and the file name the menu passes in.
     */
    @Override
    protected void clickContextMenuItem(View view, String fName) {
		int viewIndex = getMenuCaseIndex(view);
		switch (viewIndex) {
		case 0:
			openItem(selectedItem, selectedItemIndex);
			break;
		case 1:
			Item file_item = resp.items.get(selectedItemIndex);
	        selectedItem = file_item;
			openItemInfo(file_item);
			break;
		case 2:
			Dialog dialog =  new AlertDialog.Builder(getParent())
			.setTitle(R.string.spacefiles_delete)
			.setMessage(FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fName, this))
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
			performDownload(selectedItemIndex, false);
    		break;
		case 4:
			Item item_file = resp.items.get(selectedItemIndex);
            selectedItem = item_file;
            if(selectedItem.structuraltype.equals("FOLDER")){
                Intent tempIntent = new Intent(this, FolderShareManageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("foderitem", item_file);
                tempIntent.putExtras(bundle);
                startActivity(tempIntent);
            } else {
                Intent tempIntent = new Intent(this, ShareActivity.class);
                tempIntent.putExtra("data", selectedItem);
                getParent().getParent().startActivityForResult(tempIntent, 11001);
            }
    		break;
		default:
			break;
		}
    }

	@Override
	protected Context getCurrentListContext() {
		return this;
	}
	

	/**
	 * Folders offer only delete; other entries get play, delete, download, info and share, added
	 * in that order before the base class builds the list.
	 */
	@Override
	protected List<Map<String, Object>> initAdapterListValue(List<String> argsTitle, List<Integer> argsIcon) {
		if (selectedItem.structuraltype.equals("FOLDER")) {
			addDeleteMenu();
    	}else{
    		addPlayMenu();
    		addDeleteMenu();
    		addDownloadMenu();
    		addInfoMenu();
    		addShareMenu();
    	}
		
		return super.initAdapterListValue(argsTitle, argsIcon);
	}
}

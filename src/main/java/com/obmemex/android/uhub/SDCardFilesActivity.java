/*
 * Lets the user browse storage roots and folders and pick files for upload, keeping the picked
 * paths in static state that every instance of the screen shares. onCreate reads the folder path
 * from the intent (null lists the mount roots). The first instance fetches the remaining cloud
 * quota before listing, and later instances list at once. readFilesFromSDCard loads entries on a
 * background task and binds an adapter that exposes rows in pages. Image and video rows get
 * thumbnails from GetThumbnailTask through a soft-reference cache, and the handler refreshes the
 * list when one arrives. Opening a folder or going up starts a new instance in the activity group,
 * and selection changes are broadcast on the RECEIVER action.
 */
package com.obmemex.android.uhub;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.gallery.AsyncTask;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.StorageUtil;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

public class SDCardFilesActivity extends BaseNavBarActivity  implements
		AdapterView.OnItemClickListener,AbsListView.OnScrollListener,IBaseLocal{
    /**
     * Message code posted by the thumbnail workers; currentHandler answers it by refreshing the
     * adapter so cached thumbnails replace placeholders.
     */
    public static final int MESSAGE_ICON_CHANGED = 1;
    /**
     * Prepended to a file path to build the upload_files_uri extra sent when selection is
     * finished.
     */
    private   static final String PREFIX = "file://";
	/**
	 * Intent extra key for the folder this instance lists; a missing or null value makes the
	 * instance list the mount roots.
	 */
	private static final String SDCARD_VALUE = "sdcard value";
	private static final String TOTAL_SIZE = "upload files size";
	/**
	 * Passed to the activity group as the view limit whenever this screen opens another instance.
	 */
	private static final int limitedSize = 5;  
	/**
	 * Thumbnail cache keyed by file name, not full path, holding soft references so the VM may
	 * reclaim bitmaps under memory pressure; a cleared or null reference counts as a miss.
	 */
	protected HashMap<String, SoftReference<Bitmap>> fileIcons;
	private TextView emptyView;
	/**
	 * Rows the adapter shows: root directories when path is null, otherwise the filtered and
	 * sorted children of path.
	 */
	protected File[] files;
	protected ListView listView;
	protected ProgressBar loadingProgress;
	protected TextView folderBar;
    /**
     * Selected file paths, static so the selection survives folder navigation between instances;
     * reset clears it and setData replaces it.
     */
    public  static ArrayList<String> selectedFileList = new ArrayList<String>();
    /**
     * Counts GetThumbnailTask constructions; it is only logged.
     */
    private static int taskCount = 0;
    private static final int taskCapacity = 20;
    /**
     * In-flight thumbnail tasks shared by all instances, bounded at taskCapacity; getBitmap
     * cancels the oldest to make room.
     */
    private static ArrayBlockingQueue<GetThumbnailTask> queue = new ArrayBlockingQueue<GetThumbnailTask>(taskCapacity);;
	protected BaseAdapter baseAdapter;
	/**
	 * Per-row check state sized to files after each load, indexed by adapter position.
	 */
	protected boolean[] selectItems;
	protected View loadMoreDataItem;
	private  boolean version_flag=false;
	private boolean isScrollToEnd;
	/**
	 * Number of rows the adapter exposes; starts at 20, grows by 15 on each idle scroll that
	 * reaches the end, and is capped at files.length.
	 */
	private int allowLoadCount = 20;
    Bitmap bmImage = null;
    Bitmap bmVideo = null;
    Bitmap bmFile = null;
    private Button btnDoneSelection;
    private ThumbnailLoader mThumbnailLoader ;
    private     View nextLayout;
    private  File file;
	/**
	 * Byte total of the selected files, kept in step with selectedFileList and passed to the
	 * upload check.
	 */
	private static long totalsize = 0;
	/**
	 * Count of selected files, passed to the upload check as the count after adding one more.
	 */
	private static int totalnums = 0;
	/**
	 * Remaining cloud space in bytes; -1 means not yet known, which makes onCreate fetch it before
	 * listing.
	 */
	private static long availableSize = -1;
	private long maxSize = 0;
	protected String path;
	/**
	 * Mounted storage roots; used to list the top level, detect root paths and shorten the folder
	 * bar text.
	 */
	ArrayList<String> rootList = new ArrayList<String>();
	
	/**
	 * Created during activity construction, so it is bound to the main thread's looper and
	 * refreshes the adapter on the UI thread.
	 */
	protected Handler currentHandler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case MESSAGE_ICON_CHANGED:
                if(baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
                break;
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null at the top level, where the mount roots are listed instead of a folder.
		path = getIntent().getStringExtra(SDCARD_VALUE);
		rootList=StorageUtil.getExternalMounts();
		LogCat.d("oncreate total size = "+totalsize/1024/1024+"MB");
		loadMoreDataItem = getLayoutInflater().inflate(R.layout.load_more_item,
				listView, false);
		loadingProgress = (ProgressBar) loadMoreDataItem
				.findViewById(R.id.iconProgress);
		loadingProgress.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(android.R.id.empty);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		String release = android.os.Build.VERSION.RELEASE;
		bmImage = BitmapFactory.decodeResource(getResources(), R.drawable.all_file_picture);
		bmVideo = BitmapFactory.decodeResource(getResources(), R.drawable.all_file_film);
		bmFile = BitmapFactory.decodeResource(getResources(), R.drawable.all_file_files);
		version_flag=true;
		nextLayout = findViewById(R.id.confirm_selection);
		nextLayout.setBackgroundColor(Color.BLACK);
		btnDoneSelection = (Button) findViewById(R.id.done_selection);
		btnDoneSelection.setOnClickListener(this);
		btnDoneSelection.setText(R.string.txt_Next);
		// Adds an "up" header row inside a folder. Its label is the parent folder's name, or the
		// storage label when path is itself a root. Example: "/storage/sdcard0/DCIM/Camera" gives
		// parent "/storage/sdcard0/DCIM", shown as "DCIM".
		if(shouldAddHeadView(path)){
			View upView = LayoutInflater.from(this).inflate(R.layout.folder_item, null);
			upView.setBackgroundResource(R.drawable.item_backgound);
			((ImageView)upView.findViewById(R.id.image_folder)).setImageResource(R.drawable.file_icon_up);
			TextView upText = (TextView) upView.findViewById(R.id.folder_name);
			String upViewText=path.substring(0,path.lastIndexOf("/"));
			if(android.os.Build.VERSION.SDK_INT<=15)
			Environment.getExternalStorageDirectory().getAbsolutePath();
			if(isRootPath(path))
				upViewText=getString(R.string.sdcard_lable);
			else
				upViewText=upViewText.substring(upViewText.lastIndexOf("/")+1);
			upText.setText(upViewText);
			upView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					back();
				}
			});
			listView.addHeaderView(upView);   			
		}
        // Listing waits for the quota: getAvailableSize calls readFilesFromSDCard only after a
        // successful fetch, so if the fetch yields -1 a toast appears and no rows load. Once the
        // static value is known, new instances list at once.
        if(availableSize == -1)
        {
        	getAvailableSize();
        }
        else
        {
    		readFilesFromSDCard();
        }
		folderBar = (TextView) findViewById(R.id.folder_bar);
		if(path!=null){
			folderBar.setVisibility(View.VISIBLE);
			// Shows the path with its storage prefix swapped for the storage label.
			folderBar.setText(replaceRoot(path));
		}
		enableNextButton();
	}
	protected  boolean shouldAddHeadView(String path){
		return path!=null;
	}
	/**
	 * True only when path equals a root exactly. The scan stops at the first root that path starts
	 * with, so root order matters. Example: roots ["/mnt/sdcard", "/mnt/ext"]; "/mnt/sdcard" gives
	 * true, while "/mnt/sdcard/DCIM" stops at the first root and gives false.
	 */
	protected  boolean isRootPath(String path){
		boolean isRootPath=false;
		for(String root:rootList){
			if(root.equals(path)){
				isRootPath=true;
				break;
			}
			if(path.startsWith(root))
				break;
		}
		return isRootPath;
	}
	/**
	 * Drops the last segment of each root and, on the first root whose shortened form prefixes
	 * path, replaces that prefix with the storage label. Example: root "/storage/sdcard0", path
	 * "/storage/sdcard0/DCIM" becomes label + "/sdcard0/DCIM". Null or unmatched paths give the
	 * bare label.
	 */
	protected  String replaceRoot(String path){
		if(path!=null){
			for(String file:rootList){
				file=file.substring(0,file.lastIndexOf("/"));
				if(path.startsWith(file)){
					path=path.replaceFirst(file,getString(R.string.sdcard_lable));
					return path;
				}
			}
			return getString(R.string.sdcard_lable);	
		}
		return getString(R.string.sdcard_lable);
	}
	/**
	 * Returns a cached thumbnail or null. On a miss it starts a background task and returns null,
	 * so the caller shows a placeholder until the handler signals a refresh. When 20 tasks are
	 * queued, the oldest is removed and cancelled first so the add cannot overflow the bounded
	 * queue.
	 */
	private synchronized Bitmap getBitmap(File file){
    	Bitmap bm = null;
        SoftReference<Bitmap> bitmapReferenceToLoad = fileIcons.get(file.getName());
        if(bitmapReferenceToLoad != null)
            bm = (Bitmap)bitmapReferenceToLoad.get();
        if(bm == null){
            if(queue.size() == taskCapacity)
                queue.poll().cancel(true);
            GetThumbnailTask getThumbnailTask = new GetThumbnailTask(file, fileIcons, currentHandler);
            queue.add(getThumbnailTask);
            getThumbnailTask.execute(new Object());
        }
    	return bm;
    }
	/**
	 * Opens another instance of getMyClass in the hosting activity group, in place of starting a
	 * separate activity.
	 */
	protected  void  addActivity(Intent  i){
		((SubActivityGroup) activityGroup).addActivityWithLimitedViewSize(
				getMyClass(), i,limitedSize);		
	}
	/**
	 * Opens the parent folder, or the roots listing (null path) when the current path is a root;
	 * does nothing at the top level.
	 */
	public void back(){
		if(path!=null) {
			Intent i = new Intent(this, getMyClass());
			String parentPath=path.substring(0,path.lastIndexOf("/"));
			i.putExtra(SDCARD_VALUE, isRootPath(path)?null:parentPath);
			addActivity(i);
			
		}
	}
	/**
	 * Re-sends the current selection when the screen comes back so the receiver stays in sync.
	 */
	public void onRestart(){
		super.onRestart();
		LogCat.d("onRestart");
		Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
        i.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectedFileList);
        sendBroadcast(i);
	}
	/**
	 * Also refreshes the Next button, since the shared selection may have changed in another
	 * instance.
	 */
	@Override
	protected void onResume() {
        Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
        i.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectedFileList);
        sendBroadcast(i);
        enableNextButton();
		super.onResume();
	}
	/**
	 * Runs on the background thread of readFilesFromSDCard and fills files. Hidden, dot-prefixed
	 * and unreadable entries are skipped. Roots keep rootList order and are not sorted. A null
	 * from listFiles becomes an empty array in sortFileArray.
	 */
	protected void onLoadData() {
		if (listView.getFooterViewsCount() < 0)
			listView.addFooterView(loadMoreDataItem);
		if (listView.getFooterViewsCount() > 0)
			loadingProgress.setVisibility(View.VISIBLE);
		File[] allFiles;
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File pathname) {
				return !pathname.isHidden() && !pathname.getName().startsWith(".")&&pathname.canRead();
			}
		};
		if(path==null){
			ArrayList<File> tmpsList = new ArrayList<File>();
			for(String root:rootList){
				tmpsList.add(new File(root));
			}
			files = tmpsList.toArray(new File[tmpsList.size()]);
		}else{
			File file = new File(path);
			allFiles= file.listFiles(fileFilter);
			files=sortFileArray(allFiles);
		}
		for(File tmp:files){
			LogCat.d("file path = "+tmp.getPath());
		}
		return;
	}

	/**
	 * Loads only when external storage reports MEDIA_MOUNTED; otherwise a toast appears and files
	 * stays unset.
	 */
	protected void readFilesFromSDCard() {
		String sdStatus = android.os.Environment.getExternalStorageState();
		if (sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) 
		{
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					onLoadData();
			        // Sized here, after files is set, so check states line up with positions on
			        // every reload.
			        selectItems = new boolean[files.length];
					return files;
				}
	
				@Override
				protected void onPostExecute(Object result) {
					if(emptyView!=null)
						System.gc();
					LogCat.d("PCCW_uHub",">>>>>>"+files.length);
					// The thumbnail cache is rebuilt on each non-empty load, so icons from an
					// earlier listing are dropped.
					if(files.length>0){
						fileIcons = new HashMap<String, SoftReference<Bitmap>>();
						emptyView.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.VISIBLE);
					}
					super.onPostExecute(result);
					// The adapter is created once; later loads only notify it, and it reads files
					// and allowLoadCount on every call.
					if (baseAdapter == null){	
						listView.setAdapter(baseAdapter = new BaseAdapter() {
							// Shows min(allowLoadCount, files.length) rows. Example with 57 files:
							// 20, then 35, 50 and 57 as the user scrolls.
							public int getCount() {
								return allowLoadCount < files.length ? allowLoadCount
										: files.length;
							}
	
							public Object getItem(int position) {
								return files[position];
							}
	
							public long getItemId(int position) {
								return position;
							}
							public View getView(int position, View convertView,
									ViewGroup parent) {
								LogCat.d("PCCW_uHub",">>>>>>"+"bindListItemView");
								return bindListItemView(position, convertView, parent);
							}
						});	
					}else
						baseAdapter.notifyDataSetChanged();
					if (listView.getFooterViewsCount() > 0)
						loadingProgress.setVisibility(View.GONE);
					// Once every entry is exposed there is nothing left to page in, so the loading
					// footer goes.
					if (allowLoadCount == files.length) {
						listView.removeFooterView(loadMoreDataItem);
					}
					// Publishes the selection after each load so the receiver sees the current
					// list.
					sendBroadcast();
				}
			}.execute();
		} else {
			Toast.makeText(this ,getResources().getString(R.string.sdcard_exist),Toast.LENGTH_LONG).show();
		}
		
	}
	public void sendBroadcast(){
		Intent intent=new Intent("com.obmemex.android.uhub.action.RECEIVER");
		intent.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectedFileList);
		sendBroadcast(intent);		
	}
	/**
	 * Header rows shift click positions, so the header count is subtracted before indexing files,
	 * and clicks at or past allowLoadCount are ignored. A missing file shows a toast, a folder
	 * opens a new instance, and a file toggles its selection. The clicked file is kept in the file
	 * field, which onClick later uses for upload_files_uri.
	 */
	public void onItemClick(AdapterView parent, View view, int clickedIndex,
			long id) {
		int position = clickedIndex -  listView.getHeaderViewsCount();
		if (position < allowLoadCount) {
			file = files[position];
            LogCat.d("file = "+file.getPath()+" position = "+position);		
			if(!file.exists()){
				String notFoundMessage=null;
				notFoundMessage =String.format(getResources().getString(R.string.path_not_exit),file.getPath());
				ToastUtil.textToastShowLong(this, notFoundMessage);
        	}else
			if (file.isDirectory()) {
				Intent i = new Intent(this, getMyClass() ); 
				i.putExtra(SDCARD_VALUE, file.getPath());
				addActivity(i);
			} else {
				// The row tag is a FileViewHolder here because bindListItemView gives every
				// non-directory row one.
				final FileViewHolder fileViewHolder = (FileViewHolder) view.getTag();
				// Deselect path: subtracts the file from the running totals and broadcasts both
				// the new count and the full list.
				if (selectedFileList.contains(file.getPath())) {
					selectedFileList.remove(file.getPath());
					totalsize-= file.length();
					totalnums--;
					fileViewHolder.checkBox.setChecked(false);
					selectItems[position] = false;
					Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
					i.putExtra("upload_files_count", selectedFileList.size());
					sendBroadcast(i);
					sendBroadcast();
				} else {
					// Select path: FileUtils.checkUploadWithMoble receives this runnable and the
					// handler and decides whether and when it runs. Inside, a false from
					// checkUpload, given the file size, new byte total, new count and available
					// space, selects the file; otherwise the box is unchecked.
					Runnable r = new Runnable()
					{
						
						@Override
						public void run()
						{
							 if(!FileUtils.checkUpload(SDCardFilesActivity.this, file.length(), 
				             		file.length()+totalsize, totalnums+1, availableSize)
				             )
				             {
				            
				            	// Re-checks membership because the list may have changed before
				            	// the runnable ran, so a path is never added twice.
				            	if (!selectedFileList.contains(file.getPath())) {
				            		fileViewHolder.checkBox.setChecked(true);
									selectItems[position] = true;
									selectedFileList.add(file.getPath());
									totalsize+=file.length();
									totalnums++;
									Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
									i.putExtra("upload_files_count", selectedFileList.size());
									sendBroadcast(i);
								}
				             }else{
				            	 fileViewHolder.checkBox.setChecked(false);
				             }
							 
				             enableNextButton();
				             Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
				             i.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectedFileList);
				             sendBroadcast(i);
							
						}
					};
					FileUtils.checkUploadWithMoble(SDCardFilesActivity.this, file.length(), currentHandler, r);
				}
			}
		}

	}
	/**
	 * Empty hook called after selection changes and on resume; subclasses may override it to
	 * enable or disable Next.
	 */
	protected void enableNextButton(){
	}
	
	/**
	 * Class started for folder navigation; a subclass overriding it keeps navigation inside that
	 * subclass.
	 */
	protected  Class  getMyClass(){
		return SDCardFilesActivity.class;
	}
	/**
	 * Folder rows are always inflated fresh, while file rows reuse convertView only when its tag
	 * is a FileViewHolder, since the list mixes both layouts. The checkbox ends up following
	 * selectedFileList. The extension is the text after the last dot, or the whole name when there
	 * is none. Example: "IMG_1.JPG" gives "JPG", which uses the image branch.
	 */
	private View bindListItemView(int position, View convertView,
			ViewGroup parent) {
		File file = files[position];
		String fileName = file.getName();
		file.getPath();
		getResources();

		if (file.isDirectory()){
			FolderViewHolder folderViewHolder;
			folderViewHolder = new FolderViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.folder_item,
					parent, false);
			LogCat.d("PCCW_uHub","Folder convertView --> null");
			folderViewHolder.folderIV = (ImageView) convertView
					.findViewById(R.id.image_folder);
			folderViewHolder.nameView = (TextView) convertView
					.findViewById(R.id.folder_name);
			convertView.setTag(folderViewHolder);
			
			folderViewHolder.folderIV.setVisibility(View.VISIBLE);
			folderViewHolder.nameView.setText(fileName);
		} else{
			FileViewHolder fileViewHolder;
            if(convertView != null && convertView.getTag() instanceof FileViewHolder)
            {
                fileViewHolder = (FileViewHolder)convertView.getTag();
      
            }else{
            	fileViewHolder = new FileViewHolder();
            	
            	   convertView = getLayoutInflater().inflate(R.layout.file_enter_new,
           				parent, false);
            	   LogCat.d("PCCW_uHub","File convertView --> null");
           		fileViewHolder.allFileLL = (LinearLayout) convertView
           				.findViewById(R.id.all_file);
           		fileViewHolder.nameView = (TextView) convertView
           				.findViewById(R.id.file_all_name);
           		fileViewHolder.sizeView = (TextView) convertView
           				.findViewById(R.id.dimensional_size);
           		fileViewHolder.iconIV = (ImageView) convertView
           				.findViewById(R.id.all_file_image);
           		fileViewHolder.iconIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
           		fileViewHolder.checkBox = (CheckBox) convertView
           				.findViewById(R.id.file_selection_checkbox);
            	
            	convertView.setTag(fileViewHolder);
            }
	
			fileViewHolder.checkBox.setChecked(selectItems[position]);
			if (selectedFileList.contains(file.getPath()))
				fileViewHolder.checkBox.setChecked(true);
			else
				fileViewHolder.checkBox.setChecked(false);
			fileViewHolder.checkBox.setVisibility(View.VISIBLE);
			fileViewHolder.allFileLL.setVisibility(View.VISIBLE);
			fileViewHolder.nameView.setText(fileName);
			fileViewHolder.sizeView.setText(FileUtils.getInstance().showExactFileSize(file
					.length()));
			// Matching ignores case, so "Song.MP3" uses the audio branch.
			String extendName = fileName.substring(fileName.lastIndexOf(".") + 1);

			if (extendName.equalsIgnoreCase("m4a")
					|| extendName.equalsIgnoreCase("mp3")
					|| extendName.equalsIgnoreCase("aac")) {
				setAudioImage(fileViewHolder.iconIV,position);
			} else if (extendName.equalsIgnoreCase("jpg")
					|| extendName.equalsIgnoreCase("png")
					|| extendName.equalsIgnoreCase("jpeg")
					|| extendName.equalsIgnoreCase("gif")
					|| extendName.equalsIgnoreCase("bmp")) {
				fileViewHolder.iconIV.setImageBitmap(getBitmap(file)==null?bmImage:getBitmap(file));
			} else if (extendName.equalsIgnoreCase("3GP")
					|| extendName.equalsIgnoreCase("AVI")
					|| extendName.equalsIgnoreCase("FLV")
					|| extendName.equalsIgnoreCase("RMVB")
					|| extendName.equalsIgnoreCase("MP4")
					|| extendName.equalsIgnoreCase("RM")
					|| extendName.equalsIgnoreCase("WMV")) {
		        if(getBitmap(file) == null)
		            fileViewHolder.iconIV.setImageBitmap(bmVideo);
		        else
		            fileViewHolder.iconIV.setImageBitmap(getBitmap(file));
			} else {
				fileViewHolder.iconIV.setImageBitmap(bmFile);
			}
		}

		return convertView;
	}
	/**
	 * Overridable hook for audio rows; this version ignores position and shows a fixed icon.
	 */
	protected  void setAudioImage(ImageView imageView,int position){
		imageView.setImageResource(R.drawable.all_file_song);
	}
	/**
	 * Decodes at one sixteenth of each dimension to limit memory, then crops to 30 by 30 pixels.
	 */
	@SuppressLint("NewApi")
	private Bitmap createImageThumbnail(String filePath) {
		final int THUMBNAIL_SIZE_WIDTH = 30;
		final int THUMBNAIL_SIZE_HEIGHT = 30;
		BitmapFactory.Options bitmapOptions= new BitmapFactory.Options();
		bitmapOptions.inSampleSize = 16;
		// options flags 3: scale up and recycle input
		return ThumbnailUtils.extractThumbnail(
						BitmapFactory.decodeFile(filePath,bitmapOptions),
						THUMBNAIL_SIZE_WIDTH, THUMBNAIL_SIZE_HEIGHT,
						3);		
	}
	
	/**
	 * ThumbnailUtils returns null when no frame can be extracted, which leaves the video
	 * placeholder in place.
	 */
	@SuppressLint("NewApi")
	private Bitmap createMediaThumbnail(String filePath) {
		// kind 3: micro thumbnail
		return ThumbnailUtils.createVideoThumbnail(filePath, 3);
	}
	/**
	 * Turns a null listing into an empty array, otherwise sorts in place with folders first and
	 * then names ignoring case. Example: ["b.txt", "Alpha/", "a.jpg"] becomes ["Alpha/", "a.jpg",
	 * "b.txt"].
	 */
	private File[] sortFileArray(File[] files) {
		if (files == null) {
			files = new File[0];
		} else {
			Comparator<File> comparator = new DirAlphaComparator();
			Arrays.sort(files, comparator);
		}
		return files;
	}
	class DirAlphaComparator implements Comparator<File> {
		public int compare(File filea, File fileb) {
			if (filea.isDirectory() && !fileb.isDirectory())
				return -1;
			else if (!filea.isDirectory() && fileb.isDirectory())
				return 1;
			else
				return filea.getName().compareToIgnoreCase(fileb.getName());
		}
	}

	/**
	 * Stored as the row tag so folder rows can be told apart from file rows on reuse.
	 */
	private static class FolderViewHolder {
		public ImageView folderIV;
		public TextView nameView;
	}

	private static class FileViewHolder {
		public CheckBox checkBox;
		public LinearLayout allFileLL;
		public TextView nameView;
		public TextView sizeView;
		public ImageView iconIV;
	}

	/**
	 * Hooks for the base navigation-bar screen: the list layout, a storage title and no title
	 * button.
	 */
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
		return getResources().getText(R.string.sdcard_lable);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}
	/**
	 * Sets the loader's cancel flag, which the thread checks before each file, then drops the
	 * reference.
	 */
	protected void onDestroy(){
		super.onDestroy();
		if(mThumbnailLoader != null)
        {
            mThumbnailLoader.cancel = true;
            mThumbnailLoader = null;
        }
	}
	
    /**
     * Thread that walks an array of files, builds image or video thumbnails when version_flag is
     * set, stores each under a name key, and posts MESSAGE_ICON_CHANGED after every file. Setting
     * cancel stops it before the next file and releases its arrays.
     */
    public class ThumbnailLoader extends Thread
    {
        File files[];
        HashMap<String, SoftReference<Bitmap>> icons;
        boolean cancel = false;  
        Handler handler;
        ThumbnailLoader(File files[], HashMap<String, SoftReference<Bitmap>> icons, Handler handler)
        {
            this.files = files;
            this.icons = icons;
            this.handler = handler;
        }

        public void run()
        {
            int count = files.length;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		    bitmapOptions.inSampleSize = 16;
		    String extendName;
            for(int x = 0; x < count; x++)
            {
                if(cancel)
                {
                    files = null;
                    icons = null;
                    break;
                }
                String fileName = files[x].getName();
				String path = files[x].getPath();
				Bitmap bitmap = null;
				extendName = fileName.substring(fileName.lastIndexOf(".") + 1);
				if(extendName.equalsIgnoreCase("jpg")
						|| extendName.equalsIgnoreCase("png")
						|| extendName.equalsIgnoreCase("jpeg")
						|| extendName.equalsIgnoreCase("gif")
						|| extendName.equalsIgnoreCase("bmp"))
				{
					if(version_flag)
                        bitmap = createImageThumbnail(path);
				}else if (extendName.equalsIgnoreCase("3GP")
				        || extendName.equalsIgnoreCase("AVI")
				        || extendName.equalsIgnoreCase("FLV")
				        || extendName.equalsIgnoreCase("RMVB")
				        || extendName.equalsIgnoreCase("MP4")
				        || extendName.equalsIgnoreCase("RM")
				        || extendName.equalsIgnoreCase("WMV"))
				{

                    if(version_flag)
                        bitmap = createMediaThumbnail(path);
				
				}
				icons.put(file.getName(), new SoftReference<Bitmap>(bitmap));
                Message msg = handler.obtainMessage(MESSAGE_ICON_CHANGED);
                msg.sendToTarget();
            }
        }

    }
    
    /**
     * Builds one file's thumbnail off the UI thread, picking image or video extraction by
     * extension; other types give null.
     */
    class GetThumbnailTask extends AsyncTask<Object, Object, Bitmap>
    {
        File file;
        HashMap<String, SoftReference<Bitmap>> icons;
        Handler handler;
        GetThumbnailTask(File file, HashMap<String, SoftReference<Bitmap>> icons, Handler handler)
        {
            super();
            // Incremented on creation; only logged.
            taskCount ++;
            LogCat.d("jay", ""+taskCount);
            this.file = file;
            this.icons = icons;
            this.handler = handler;
        }
        protected Bitmap doInBackground(Object... params)
        {
            String fileName = file.getName();
			String path = file.getPath();
			Bitmap bitmap = null;
			String extendName;
			extendName = fileName.substring(fileName.lastIndexOf(".") + 1);
			if(extendName.equalsIgnoreCase("jpg")
					|| extendName.equalsIgnoreCase("png")
					|| extendName.equalsIgnoreCase("jpeg")
					|| extendName.equalsIgnoreCase("gif")
					|| extendName.equalsIgnoreCase("bmp"))
			{
						bitmap = createImageThumbnail(path);
			}else if (extendName.equalsIgnoreCase("3GP")
			        || extendName.equalsIgnoreCase("AVI")
			        || extendName.equalsIgnoreCase("FLV")
			        || extendName.equalsIgnoreCase("RMVB")
			        || extendName.equalsIgnoreCase("MP4")
			        || extendName.equalsIgnoreCase("RM"))
			{

					bitmap = createMediaThumbnail(path);				
			}
            return bitmap;
        }

        /**
         * Runs on the UI thread: caches the result, including null, asks for a refresh only when a
         * bitmap was made, and leaves the shared queue so its capacity check stays accurate.
         */
        protected void onPostExecute(Bitmap result)
        {
            icons.put(file.getName(), new SoftReference(result));
            if(result != null)
            {
                Message msg = handler.obtainMessage(MESSAGE_ICON_CHANGED);
                msg.sendToTarget();
            }
            queue.remove(this);
            super.onPostExecute(result);
        }
    }
	
    @Override
    protected void handleMenuRefresh(){
    }
    @Override
    protected void handleMenuView(){
        
    }
    /**
     * Hides menu items 0, 2, 3 and 4 of the shared menu for this screen.
     */
    @Override
    protected void hiddenMenuView(Menu menu){
    	menu.getItem(0).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(3).setVisible(false);
        menu.getItem(4).setVisible(false);
    }
	
	public void onClick(View view) {
		// The base class handles its own buttons first; only the done_selection id is handled
		// below.
		super.onClick(view);
		// Finishing needs at least one selected file. upload_files_uri is built from the last
		// clicked file, or from the last selected file when none was clicked here.
		if (view.getId() == R.id.done_selection) {
			if(selectedFileList.size()==0)
				ToastUtil.textToastShowLong(SDCardFilesActivity.this, R.string.allfilesactivity_toast1);
			else{
				// The finish broadcast carries a true flag and the full path list along with the
				// uri.
				Intent i = new Intent("com.obmemex.android.uhub.action.RECEIVER");
				i.putExtra("upload_files_finish", true);
				i.putStringArrayListExtra("com.obmemex.android.selectedfiles", selectedFileList);
				i.putExtra("upload_files_uri", PREFIX+(file != null ? file.getPath()
						: selectedFileList.get(selectedFileList.size()-1)));
				sendBroadcast(i);
			}
		}
	}
	/**
	 * Sets isScrollToEnd to false only when the last item is visible and fewer content rows (items
	 * minus headers and footers) are exposed than files exist. Example: 1 header, 20 rows, 57
	 * files: 21 visible to the end and 20 < 57, so more rows can be paged in.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (totalItemCount != 0
				&& (firstVisibleItem + visibleItemCount == totalItemCount)
				&& files != null && (totalItemCount - listView.getHeaderViewsCount()
						- listView.getFooterViewsCount() < files.length))
			isScrollToEnd = false;
		else {
			isScrollToEnd = true;
		}
	}
	/**
	 * On reaching idle with rows left, exposes 15 more, capped at files.length. Example with 57
	 * files: 20, 35, 50, then 57, when the footer is removed.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			if (!isScrollToEnd) {
				loadingProgress.setVisibility(View.VISIBLE);
				allowLoadCount += 15;
				if (allowLoadCount > files.length)
					allowLoadCount = files.length;
				baseAdapter.notifyDataSetChanged();
				loadingProgress.setVisibility(View.GONE);
				if (allowLoadCount == files.length) {
					listView.removeFooterView(loadMoreDataItem);
				}
			}
			break;
		}
	}
	
	/**
	 * get the remain available size of cloud storage
	 */
	private void getAvailableSize(){
		new AsyncServerTask(SDCardFilesActivity.this) {
            protected void doSuccess(Object result) {
                if(result != null)
                {
                	LogCat.d("result = "+result);
                    long tmp = (Long)result;
                    if(tmp == -1)
                    {
                        Toast.makeText(SDCardFilesActivity.this.getApplicationContext(), R.string.async_service_task_network_title, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        availableSize = tmp;
                        LogCat.d("availableSize = "+availableSize/1024/1024+"MB");
                        readFilesFromSDCard();
                    }
                }
                return;
            }

            @Override
            protected Object doSeverRequest(Object... params)
            throws BusinessException, SocketException
            {
            	// Up to three attempts; any exception sets -1 and tries again, and the first
            	// success stops the loop.
            	final int RETRY_TIME = 3;
            	long result = -1;
    			for(int time=0;time<RETRY_TIME;time++){
	            	try {
	                    UserSummaryResponse response = SpaceService.getInstance().fetchUserSummary();
	                    // Quota minus usage in bytes; usage arrives as a string, so a parse
	                    // failure lands in the generic catch and counts as a failed attempt.
	                    result = (long)response.userclass.storagequota - Long.parseLong(response.user.storageusage);
	                    break;
	                } catch (BusinessException e) {
	                    result = -1;
	                }catch (Exception e)
	                {
	                    result = -1;
	                }
    			}
                return result;
            }
        }.execute();
	}
	/**
	 * Clears the shared selection state and the cached available size.
	 */
	public static void reset (){
		selectedFileList.clear();
		totalsize=0;
		totalnums=0;
		// Back to -1, so the next instance created fetches the quota again before listing.
		availableSize=-1;
	}
	@Override
	public void refreshData(MediaItem item, boolean isSelected) {

	}
	
	/**
	 * Replaces the current selection with the given media items.
	 */
	@Override
	public void setData(ArrayList object,String type) {
		// Byte total is recomputed from the files' current sizes on disk; a path with no file adds
		// 0, as File.length does. The type argument is not used.
		ArrayList<MediaItem> items = object;
		SDCardFilesActivity.selectedFileList.clear();
		totalsize=0;
		for(MediaItem item:items){
			File f = new File(item.logicalpath);
			totalsize+=f.length();
			selectedFileList.add(item.logicalpath);
		}
		totalnums=selectedFileList.size();
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
	}
	@Override
	public void refreshDatas(ArrayList<MediaItem> items, boolean isSelected) {
	}
	@Override
	public void setAvailableSize(long availableSize) {
		// Static, so every instance sees the value; anything other than -1 lets onCreate skip the
		// server fetch.
		SDCardFilesActivity.availableSize=availableSize;
	}
	@Override
	public ArrayList<MediaItem> getSelectedItems() {
		// Returns null here, which makes checkIfSelectedAll skip its membership loop.
		return null;
	}
	@Override
	public boolean checkIfSelectedAll() {
		boolean result = true;
        if (selectItems == null || selectItems.length == 0) {
        		LogCat.d("selectItems = null ");
                result = false;
        }
        ArrayList<MediaItem> currentSelected = result ? getSelectedItems() : null;
        if(currentSelected != null)
        {
            
            for(MediaItem tmp : currentSelected)
            {
            	LogCat.d("selectItems ! contain  = "+tmp.logicalpath);
                if(!selectedFileList.contains(tmp.logicalpath))
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
	}
}

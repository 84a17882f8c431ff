/*
 * Shows one shooting-date group of the user's own or shared photos as a thumbnail grid, and moves
 * between date groups by horizontal fling or by the previous and next buttons. onCreate picks the
 * list action and parent path from intent extras, starts an asynchronous fetch of the descending
 * date list into respMonth, and then hands loading to the base list activity. preLoad fetches the
 * date groups once into respT and either finds the index of the requested galleryDate or chooses
 * the last group, writing its date into the request arguments. swipe animates the grid out, shifts
 * cutrrentItemIndex and copies that group's date into galleryDate, so the reload that follows asks
 * getRequestParms for the new date. onDataLoadComplete sizes the grid cells, clears isSwitching so
 * another swipe can start, and sets XImageView.isAllLoaded. Long-pressing a photo builds a context
 * menu for it from its owner and access level, with open, share, download, delete and info
 * actions.
 */
package com.obmemex.android.uhub;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.PhotoItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class GalleryActivity extends BaseListActivity {
	
	/** Request code used when opening ImageViewerActivity */
	public final static int GALLERY_REQUEST_CODE = 10001;
	/**
	 * Set through setRefreshTabTitleListener and used only by sendShowRequest, which onDestroy
	 * calls with false.
	 */
	private GalleryTabActivity.RefreshTabTitleListener refreshTabTitleListener;
	
	/**
	 * Shooting date of the group being shown, read by getRequestParms; null makes preLoad choose
	 * the last group in respT. The date list's getView parses it as yyyyMMdd, so "20130715" is
	 * read as year 2013, month 07, day 15.
	 */
	public String galleryDate = null;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private BroadcastReceiver br;
	private TextView textDate;
	/**
	 * shooting date group currently shown.
	 */
	private PhotoItem cutrrentItem; 
	/**
	 * Every shooting-date group, fetched once in preLoad and reused on later loads because preLoad
	 * only fetches while it is null; cutrrentItemIndex indexes into its items.
	 */
	private ItemListResponse respT;
	/** shooting dates in descending order.  */
	public  ItemListResponse respMonth;  
	private ListView list;
	private int size78;

	/**
	 * Gate fling directions only; setupDataAndUIForNewIndex recomputes both from the index bounds.
	 * The button listener calls swipe directly, and swipe clamps the index itself.
	 */
	private boolean allowLeft = true;
	private boolean allowRight = true;
	/**
	 * Starts true and becomes false only when a swipe's in-animation ends; onContextItemSelected
	 * does nothing while it is true.
	 */
	private boolean isAnimating = true;
	/**
	 * Set by onScroll when the last row is visible and isLoadMoreEnable holds;
	 * onScrollStateChanged and loadData read it.
	 */
	private boolean isScrollToEnd = false;
	/**
	 * Set when a swipe starts and cleared in onDataLoadComplete, so a second swipe cannot begin
	 * until the new group has loaded.
	 */
	private boolean isSwitching;
	private int firstVisibleItem = 0;
	/**
	 * First visible position recorded when a load-more starts; -1 never equals a real position, so
	 * no scroll happens before the first load-more.
	 */
	private int judgeEndItem = -1;

	private Handler notifyAdapterHandler;  
	private static final int DIRECTION_LEFT = 1;     
	private static final int DIRECTION_RIGHT = 2;
	/**
	 * size is the pixel edge of one thumbnail cell, set by countSize and 0 until the first load
	 * completes; cutrrentItemIndex is -1 until a group is chosen.
	 */
	private int size,cutrrentItemIndex=-1;
	public String path;
	/**
	 * Sent as the "act" value; onCreate switches it to "shareimagelist" for any location other
	 * than viewLocation[1].
	 */
	private String action="imagelist";
	private String viewLocation;
	
	GestureDetector gestureDetector;
	/**
	 * Shut down on pause, on destroy and at the start of each swipe animation; onResume builds a
	 * new one once the old one has terminated.
	 */
	private ThreadPoolExecutor thread;     // thread pools
	private Set<String> taskSet;
	/**
	 * Logical path of the long-pressed photo, which deleteImage removes on the server.
	 */
	private String imagePath;
	private Button previousButton, nextButton;
	private TextView loadText;
	/**
	 * Length in milliseconds of both the out-animation on the grid and the in-animation on
	 * loadText.
	 */
	private static final int SWITH_ANIM_DURATION = 1000;
	/**
	 * Swaps in the pressed drawable on ACTION_DOWN and restores it on ACTION_UP; returning false
	 * leaves the event unconsumed so the button's click listener still fires.
	 */
	private View.OnTouchListener previous = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventaction = event.getAction();

			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.gallery_pre_photo_clicked);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.gallery_pre_photo);
				break;
			}
			return false;
		}
	};
	
	/**
	 * Same pressed-state swap as the previous-button listener, using the next-photo drawables.
	 */
	private View.OnTouchListener next = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventaction = event.getAction();
			
			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.gallery_next_photo_clicked);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.gallery_next_photo);
				break;
			}
			return false;
		}
	};

	/**
	 * Previous moves to the lower group index (DIRECTION_LEFT), next to the higher one
	 * (DIRECTION_RIGHT).
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.previousButton:
				swipe(DIRECTION_LEFT);
				break;
			case R.id.nextButton:
				swipe(DIRECTION_RIGHT);
				break;
			}
		}
	};
	
	
	/**
	 * path, action, viewLocation, galleryDate and isLoadPhoto are assigned before super.onCreate
	 * so that they are in place whenever the base class calls getRequestParms or preLoad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
		size78 = ConverterUtil.getDensitySize(this, 78);

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.my_photos_bg) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.my_photos_bg) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.my_photos_bg) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory() // 设置下载的图片是否缓存在内存中
				.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		super.count = 50;
		path = getIntent().getStringExtra("path");
		viewLocation = StringUtils.defaultString(getIntent().getStringExtra("_VIEW_LOCATION"), GalleryTabActivity.viewLocation[1]);
		// Without the "_VIEW_LOCATION" extra it lists the user's own images (viewLocation[1]).
		// Any location other than viewLocation[1] lists shared images, with the share folder as
		// the default path.
		if(!viewLocation.equals(GalleryTabActivity.viewLocation[1])) {
			action = "shareimagelist";
			// isBlank already covers null, so a missing or whitespace path falls back to the share
			// folder.
			if(StringUtils.isBlank(path) || path == null){
				path = "/SPACE/CLOUD/uHub Share";
			}
		}
		// Reached by the own-images case, or by any path still blank at this point; it falls back
		// to the cloud root.
		if(StringUtils.isBlank(path) || path == null){
			path = "/SPACE/CLOUD";
		}
		
		// Runs before super.onCreate and fills respMonth asynchronously; nothing in this class
		// waits for it.
		preLoadMonth() ;
		
		galleryDate = getIntent().getStringExtra("galleryDate");
		isLoadPhoto = true;
		super.onCreate(savedInstanceState);
		loadText =(TextView)findViewById(R.id.fake_loading_text);
		findViewById(R.id.date).setVisibility(View.GONE);
		
		// Two core threads, at most five, a 10-second keep-alive and a queue of 20. With five
		// tasks running and 20 queued, a 26th submission makes DiscardOldestPolicy drop the oldest
		// queued task and queue the new one.
		thread = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
				new ThreadPoolExecutor.DiscardOldestPolicy());        // 创建线程池

		notifyAdapterHandler = new GallerydapterHandler();
		taskSet = Collections.synchronizedSet(new HashSet<String>(50));
		
		listView.setAlwaysDrawnWithCacheEnabled(true);
		// Sends every touch on the grid through gestureDetector, so that horizontal flings can
		// change the date group.
		listView.setOnTouchListener(new SlideGridViewOnTouchListener());
		
		GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The threshold is a quarter of the screen width, for example 270 px on a 1080 px
				// screen. A right-to-left drag of at least that length goes to the next group and
				// a left-to-right drag to the previous one, each only if its allow flag is set.
				if (e1.getX() - e2.getX() >= dm.widthPixels / 4 && allowRight) { 
					swipe(DIRECTION_RIGHT);					
				}
				if (e2.getX() - e1.getX() >= dm.widthPixels / 4 && allowLeft) { 
					swipe(DIRECTION_LEFT);
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
		};
		gestureDetector = new GestureDetector(this, onGestureListener);
		
		// Registered here and unregistered in onDestroy. XImageView's static intentAction is set
		// to the same action string the filter listens for.
		br = new GalleryLoadMoreBroadcastReciever(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.gallery.shooting");
		registerReceiver(br, filter);
		XImageView.intentAction = "com.obmemex.android.uhub.gallery.shooting";
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}
	
	/**
	 * Hides the status bar, then starts the two animations unless a switch is already running. The
	 * in-animation's start callback stops the pool, moves the index and updates galleryDate. Its
	 * end callback calls reload, which requests the new date. isSwitching stays true until
	 * onDataLoadComplete.
	 */
	private void swipe(int direction){
		if(statusBar != null) {
			statusBar.setVisibility(View.GONE);
			
		}
		switch (direction) {
		case DIRECTION_LEFT:
			if(!isSwitching) {
				isSwitching = true;
				Animation inAni = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
				inAni.setDuration(SWITH_ANIM_DURATION);
				inAni.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						thread.shutdownNow();
						isAnimating = true;
						loadText.setVisibility(View.VISIBLE);
						// The index stops at 0 going left. Going right it stops at the last group:
						// with 3 groups at index 2, a right swipe keeps index 2 and reloads the
						// same date.
						if(cutrrentItemIndex > 0) {
							cutrrentItemIndex--;
						}
						setupDataAndUIForNewIndex();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						loadText.setVisibility(View.GONE);
						reload();
						isAnimating = false;
					}
				});
				Animation outAni = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				outAni.setDuration(SWITH_ANIM_DURATION);
				listView.startAnimation(outAni);
				loadText.startAnimation(inAni);
				
			}
			break;
		case DIRECTION_RIGHT:
			if(!isSwitching) {
				isSwitching = true;
				Animation aniin = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				aniin.setDuration(SWITH_ANIM_DURATION);
				aniin.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
						thread.shutdownNow();
						if(respT != null && cutrrentItemIndex < respT.items.size() - 1) {
							cutrrentItemIndex++;
						}
						loadText.setVisibility(View.VISIBLE);
						setupDataAndUIForNewIndex();
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						loadText.setVisibility(View.GONE);
						reload();
						isAnimating = false;
					}
				});
				loadText.startAnimation(aniin);
				
				Animation outani = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
				outani.setDuration(SWITH_ANIM_DURATION);
				listView.startAnimation(outani);
				
			}
			break;
		}
	}
	
	class SlideGridViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	}
	

	/**
	 * Takes the shooting date at cutrrentItemIndex as the date for the next request.
	 */
	private void setupDataAndUIForNewIndex() {
		// Acts only once an index other than -1 has been chosen that lies within respT.items. With
		// 5 groups, index 0 gives allowLeft false and allowRight true, and index 4 gives the
		// reverse.
		if ((respT != null || cutrrentItemIndex < 0) && respT.items.size() >= cutrrentItemIndex + 1 && cutrrentItemIndex != -1) {
				cutrrentItem = (PhotoItem) respT.items.get(cutrrentItemIndex);
				/** to notify getRequestParms()  */
				galleryDate = cutrrentItem.shootingdate;
			    allowLeft = cutrrentItemIndex > 0;
				allowRight = cutrrentItemIndex < respT.items.size() - 1;
		}
	}

	/**
	 * languageType 0 gives an English day-fullmonth-year pattern such as 15-July-2013. Any other
	 * value builds a year, month and day pattern with the unit suffixes from string resources, in
	 * the Chinese locale. A new SimpleDateFormat is built on every call.
	 */
	private String formatDate(Date date) {
		SpaceApplication applicationContext = (SpaceApplication) getApplicationContext();
		SimpleDateFormat sdf;
		if(((SpaceApplication) getApplicationContext()).languageType == 0){
			sdf = new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
		}else{
			sdf = new SimpleDateFormat("yyyy" + getResources().getString(R.string.txt_year) +
					"M" + getResources().getString(R.string.txt_month) + 
					"d" + getResources().getString(R.string.txt_day),
					Locale.CHINESE);
		}
		return sdf.format(date);
	}

	/**
	 * Calls fetchList only while respT is null, and discards its result: doSuccess reads respT
	 * directly. It shows the groups as a date list in a dialog. Picking a date restarts this
	 * activity with only the galleryDate extra and finishes the current one, so the new instance
	 * uses the default action and path.
	 */
	private void textOnClick() {
		final ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList("act", action, "groupby",
				"shooting", "parentpath", path));
		params.add("start");
		params.add(0);
		params.add("count");
		params.add(0);

		new BlockingServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				return respT == null ? SpaceService.getInstance().fetchList((ArrayList<Object>) params[0]) : null;
			}

			@Override
			protected void doSuccess(Object result) {
				// Inflated against the previous list only to get layout parameters; attachToRoot
				// is false, so nothing is added to it.
				list = (ListView) getLayoutInflater().inflate(R.layout.space_gallery_date, list, false);
				listAdapter=new BaseAdapter() {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if(convertView==null){
							convertView = getLayoutInflater().inflate(R.layout.allsong, parent, false);
						}
						PhotoItem im = (PhotoItem) listAdapter.getItem(position);
						Calendar cale = Calendar.getInstance(Locale.getDefault());
						String dateValue = im.shootingdate;
						// Takes characters 0-4 as the year, 4-6 as the month and 6-8 as the day.
						// The month is reduced by one because Calendar months start at 0, so
						// "20130715" becomes month index 6, July.
						cale.set(Integer.parseInt(dateValue.substring(0, 4)), Integer.parseInt(dateValue.substring(4, 6))-1, Integer.parseInt(dateValue.substring(6, 8)));
						Date date = cale.getTime();
						
						TextView self = (TextView) convertView.findViewById(R.id.all_song);
						self.setText(formatDate(date));
						convertView.setTag(im);
						return convertView;
					}

					@Override
					public long getItemId(int i) {
						return i;
					}

					@Override
					public Object getItem(int i) {
						return respT.items.get(i);
					}

					@Override
					public int getCount() {
						return respT.items.size();
					}
				};
				list.setAdapter(listAdapter);
				final AlertDialog alert = new AlertDialog.Builder(GalleryActivity.this)
								.setTitle(R.string.gallery_date)
								.setView(list)
								.create();
				alert.show();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						PhotoItem photoItem = (PhotoItem)respT.items.get(position);
						if(photoItem.shootingdate != null) {
							alert.cancel();
							Intent intent = new Intent(GalleryActivity.this, GalleryActivity.class);
							intent.putExtra("galleryDate", photoItem.shootingdate);
							GalleryActivity.this.startActivity(intent);
							GalleryActivity.this.finish();
						}
					}
				});
				
			}
		}.execute(params);

	}

	/**
	 * Binds one grid cell whose image height is the computed size. The thumbnail URL gets the
	 * size, a square flag, the channel and the session id appended, for example
	 * "&s=206&square=true&channel=…&sid=…". ImageLoader fetches it with the stub, fail and empty
	 * drawables from options.
	 */
	@Override
	protected View bindListItemView(int position, View convertView, ViewGroup parent) {
		
		final Item item = (Item) listAdapter.getItem(position);
		Log.d("GalleryActivity", "GalleryActivity thumbnailencodedurl=" + item.thumbnailencodedurl);
		if (convertView == null) {
			convertView = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_item, null);
		}
		
		ImageView image = (ImageView) convertView.findViewById(R.id.imageItem);
		ImageView ico =  (ImageView) convertView.findViewById(R.id.receiveIco);
		
		image.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
		// Without an encoded thumbnail URL no image load is started for this cell.
		if(item.thumbnailencodedurl != null) {
			String path = new StringBuilder(item.thumbnailencodedurl)
			.append("&s=").append(size).append("&square=true")
			.append("&channel=").append(SpaceService.channel)
			.append("&sid=").append(SpaceService.getInstance().sid).toString();
			imageLoader.displayImage(path, image, options);
		}
		// The receive icon appears only in viewLocation[0], and only for photos whose userid
		// differs from the signed-in user's id.
		if(viewLocation.equals(GalleryTabActivity.viewLocation[0]) 
				&& !SpaceService.getInstance().user.id.equals(item.userid)) {
			ico.setVisibility(View.VISIBLE);
		} else {
			ico.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	/**
	 * The cell size is computed lazily the first time, before super.onDataLoadComplete binds the
	 * cells that use it; then the group index is re-applied.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onDataLoadComplete() {
		if(size <= 0){
			countSize();
		}
		super.onDataLoadComplete();
		setupDataAndUIForNewIndex();
		// If a load-more finished while the first visible row is still the one recorded in
		// loadData, the grid scrolls by two cell heights over one second to reveal the new rows.
		if(judgeEndItem == firstVisibleItem) {
			listView.smoothScrollBy(size*2, 1000);
		}
		isSwitching = false;
		// Example: total 120 with 50 items loaded sets isAllLoaded false; once all 120 are loaded
		// it is true.
		if(resp.total > resp.items.size()) {
			XImageView.isAllLoaded = false;
		} else {
			XImageView.isAllLoaded = true;
		}
	}

	/**
	 * Each message refreshes the adapter and then drops any pending messages with the same what,
	 * so a burst of notifications collapses into fewer refreshes.
	 */
	private class GallerydapterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			removeMessages(msg.what);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openItem(position);
	}
	
	/**
	 * Records the long-pressed position, item, logical path and name, which the delete and other
	 * menu actions use, and then shows the menu. Positions beyond resp.items are ignored.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int position=info.position;
	    selectedItemIndex = position;
	    if (selectedItemIndex < resp.items.size()) {
			final Item item = (Item) resp.items.get(position);
			selectedItem = item;
			imagePath = item.logicalpath;
			fileName=item.name;
			alertContextMenu();
		} 
	}

	/**
	 * Hands the position and the loaded item list to ImageViewerActivity through its static fields
	 * rather than intent extras. It starts for a result so that onActivityResult refreshes the
	 * grid on return.
	 */
	private void openItem(int position) {
		ImageViewerActivity.index = position;
		ImageViewerActivity.itemList = resp.items;
		Intent intent = new Intent(GalleryActivity.this, ImageViewerActivity.class);
		startActivityForResult(intent, GALLERY_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GALLERY_REQUEST_CODE) {
			if(listAdapter!=null) {
				listAdapter.notifyDataSetChanged(); 
			}
		}
	}
	
	/**
	 * Ignored while a swipe animation is running. Menu id 2 asks for delete confirmation, and the
	 * return value is whatever isLoadMoreEnable holds.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(isAnimating) {
			return false ;
		}
		switch (item.getItemId()) {
		
		case 2:
			Dialog dia  = new AlertDialog.Builder(this).setTitle(
					R.string.gallery_title).setMessage(
					FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName,this))
					.setPositiveButton(R.string.gallery_yes,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									deleteImage();									
								}
							}).setNegativeButton(R.string.gallery_no, null).create();
			if(!isAnimating){
				dia.show();
			}
			break;
		}
		
		return isLoadMoreEnable;
		
	}
	
	/**
	 * Runs with the parent activity as the task's context and deletes by imagePath. On success it
	 * removes selectedItem from resp.items by equality and refreshes the grid.
	 */
	private void deleteImage() {
		new BlockingServerTask(this.getParent()) {
			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				SpaceService.getInstance().deleteFile(imagePath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				Toast.makeText(GalleryActivity.this,GalleryActivity.this.getResources().getString(R.string.msg_delete_success),Toast.LENGTH_SHORT).show();
				resp.items.remove(selectedItem);
				listAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
	
	

	@Override
	protected int getMainLayoutID() {
		return R.layout.space_gallery;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return "View";
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.title_gallery);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}
	
	/**
	 * The date value sits at index 5 (act, action, groupby, shooting, date, value). That is the
	 * slot preLoad overwrites with the chosen date when galleryDate is null.
	 */
	@Override
	protected Object[] getRequestParms() {
		if(galleryDate != null){
			return new Object[] {
					"act", action, "groupby", "shooting", 
					"date", galleryDate,
					"parentpath", path
					};
		}else{
			// Used only when galleryDate is null.
			return new Object[] {
					"act", action, "groupby", "shooting", 
					"date", "20014548",
					"parentpath", path
					};
		}
		
	}

	/**
	 * Runs before each load with the arguments built from getRequestParms. A null response throws
	 * BusinessException(-1, "") and aborts the load.
	 */
	@Override
	protected void preLoad(ArrayList<Object> requestArgs) throws BusinessException {
		/**
		 * Fetches the shooting dates; without a given date the last one is requested.
		 */
		final ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(
							"act", action, "groupby",
							"shooting", 
							"start", 0, "count", 0, 
							"parentpath", path));
		if (respT == null) {
			respT = SpaceService.getInstance().fetchList(params);
			if (respT == null) {
				throw new BusinessException(-1, "");
			}
			
			// A galleryDate with no matching group leaves cutrrentItemIndex at -1, so
			// setupDataAndUIForNewIndex will not change anything.
			if (galleryDate != null) {
				for (int i = 0; i < respT.items.size(); i++) {
					if (galleryDate.equals(((PhotoItem) respT.items.get(i)).shootingdate)) {
						cutrrentItemIndex = i;
						break;
					}
				}
			}
		}
		
		// Picks the last group, puts its date into requestArgs[5] so this first request uses it,
		// and posts the index update to the inherited handler instead of running it here.
		if (galleryDate == null && respT != null && respT.items != null && !respT.items.isEmpty()) {
			cutrrentItem = (PhotoItem) respT.items.get(respT.items.size()-1);
			cutrrentItemIndex = respT.items.size()-1;
			Log.d("GalleryActivity", "shootingdate ,preLoad" + cutrrentItem.shootingdate);
			requestArgs.set(5,  cutrrentItem.shootingdate);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setupDataAndUIForNewIndex();
				}
			});
		}
	}
	
	
	public void setRefreshTabTitleListener(GalleryTabActivity.RefreshTabTitleListener refreshTabTitleListener) {
		this.refreshTabTitleListener = refreshTabTitleListener;
	}
	
	
	
	/**
	 * Same request as preLoad with "orderdir" "D" added. It is fetched only while respMonth is
	 * null and stored from the task's background method; doSuccess does nothing.
	 */
	protected void preLoadMonth() {
		final ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(
				"act", action, "groupby",
				"shooting", 
				"start", 0, "count", 0, 
				"orderdir", "D",
				"parentpath", path));
		if (respMonth == null) {
			new AsyncServerTask(this) {
				@Override
				protected void doSuccess(Object result) {
					
				}
				@Override
				protected Object doSeverRequest(Object... param) throws BusinessException, SocketException {
					respMonth = SpaceService.getInstance().fetchList(params);
		
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Opens the view-selection screen in gallery mode and closes this one.
	 */
	@Override
	protected void handleMenuView() {
		Intent handIntent = new Intent() ;
		handIntent.setClass(this, ViewSelectionActivity.class);
		handIntent.putExtra("selection_type", "gallery");
		startActivity(handIntent);
		this.finish();
	}

	
	/**
	 * Unregisters the receiver from onCreate, stops the pool, and clears ImageLoader's memory
	 * cache only when DeviceChecker.isQ10() is true. It then tells the tab title listener to hide
	 * its custom view.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(br);
		super.onDestroy();
		thread.shutdownNow();
		if(DeviceChecker.isQ10()){
			imageLoader.clearMemoryCache();
		}
		sendShowRequest(false);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		thread.shutdownNow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pool is rebuilt only once the one stopped in onPause has terminated. The adapter is
		// then refreshed so visible cells bind again.
		if(thread.isTerminated()) {
			thread = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20),
					new ThreadPoolExecutor.DiscardOldestPolicy());
			listAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * firstVisibleItem is stored before the view check, so scrolls from any list update it.
	 * Example: 50 items, first visible 40, 10 visible gives 40 + 10 = 50, which counts as the end.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		if(view != listView) {
			return;
		}
		if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
			// 设置为开始滚动到列表底部
			if(isLoadMoreEnable) {
				isScrollToEnd = true;
			} else {
				isScrollToEnd	= false;
			}
		} else {
			// 设置为还没滚动到列表底部
			isScrollToEnd = false;
		}
	}
	
	/**
	 * Loading waits until scrolling has stopped at the end, so a fling through the bottom triggers
	 * at most one load when it settles.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// 如果是滚动到列表底部，加载下一页的数据
			if (isScrollToEnd) {
				loadData();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}
	/**
	 * Remembers where the grid stood when a scroll-to-end triggered the load, for the follow-up
	 * scroll in onDataLoadComplete.
	 */
	@Override
	protected void loadData() {
		if(isScrollToEnd) {
			judgeEndItem = firstVisibleItem;
		}
		super.loadData();
	}
	
	public void sendShowRequest(boolean isShowed) {
		if (refreshTabTitleListener != null) {
			refreshTabTitleListener.showCustomViewOrNot(isShowed);
			refreshTabTitleListener.bindListeners();
		}
	}

	
	
	/**
	 * Example: width 1080, thumbnail 200 and spacing 10 give 1080 / 210 = 5 columns and a size of
	 * 1080 / 5 - 10 = 206. If the screen is narrower than one thumbnail plus spacing, columns are
	 * 0 and size stays unchanged.
	 */
	private void countSize() {
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int ww = metrics.widthPixels;
		int hh = metrics.heightPixels;

		int image_thumbnail_size = (int)getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		int image_thumbnail_spacing = (int)getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		int numColumns = (int) Math.floor(ww/(image_thumbnail_size+image_thumbnail_spacing));
        
        if(numColumns > 0) {
			size = ww / numColumns - image_thumbnail_spacing;
        	((GridView)listView).setNumColumns(numColumns);
        }
        
		System.out.println("ww: "+metrics.widthPixels+",width: "+ ww + ", image_thumbnail_size: " + image_thumbnail_size + 
				           ", image_thumbnail_spacing: " + image_thumbnail_spacing + ", numColumns: " + numColumns + ", size: " + size);
	}
	/**
	 * Rotation changes the width, so the column count and cell size are recomputed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		countSize();
	}
	
	 /**
	  * Requires an SD card and free space strictly greater than the file size: 100 MB free for a
	  * 100 MB file leaves 0 and is refused. Only progress state 0 opens the destination picker;
	  * any other state shows the not-yet-complete toast.
	  */
	 private void performDownload(Item item)
	 {
	         if(FileUtils.getInstance().checkSDCardExist())
	         {
	                 if((FileUtils.getInstance().sdcardAvail()-item.filesize)>0)
	                 {
	                         int state=ProgressUtils.getInstance().getProgressState();
	                         LogCat.d("performDownload State="+state);
	                         if(state==0)
	                         {
	                                 LogCat.d("Start State="+ProgressUtils.getInstance().getProgressState());
	                                 Intent intent = new Intent(this,SelectDowloadDestinationActivity.class);
	                                 intent.putExtra("data", (Item)item);
	                                 startActivity(intent);
	                         }else{
	                                 ToastUtil.textToastShowLong(this, R.string.txt_download_not_yet_complete);
	                         }
	                 }else{
	                         Toast.makeText(this, R.string.sdcard_not_enough, Toast.LENGTH_LONG).show();
	                 }
	         }else{
	                 Toast.makeText(this, R.string.sdcard_exist, Toast.LENGTH_LONG).show();
	         }
	 }
	 
	/**
	 * Menu indices from getMenuCaseIndex map to 1 info, 2 delete confirmation (shown on the parent
	 * activity), 3 download, 4 share and 7 open. Other indices do nothing.
	 */
	@Override
	protected void clickContextMenuItem(View view,final String fName) {
		int viewIndex = getMenuCaseIndex(view);
		switch (viewIndex) {
		
		case 1:
			Intent infoIntent = new Intent(GalleryActivity.this,FileInfoActivity.class);
			infoIntent.putExtra("data", (Item)selectedItem);
			startActivity(infoIntent);
			break;
		case 2:
			    Dialog dia  = new AlertDialog.Builder(this.getParent()).setTitle(
				R.string.gallery_title).setMessage(
				FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm, fileName, this))
				.setPositiveButton(R.string.gallery_yes,
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								deleteImage();									
							}
						}).setNegativeButton(R.string.gallery_no, null).create();
		       dia.show();
			break;
		case 3:
			performDownload((Item)selectedItem);
			break;
		case 4:
			Intent tempIntent = new Intent(this,ShareActivity.class);
			tempIntent.putExtra("data", (Item)selectedItem);
			startActivity(tempIntent);
			break;			
		case 7:
			System.out.println("selectedItemIndex: "+selectedItemIndex);
			openItem(selectedItemIndex);
			break;
		}
	}

	@Override
	protected Context getCurrentListContext() {
		return this;
	}
	
	

	/**
	 * Builds the menu for selectedItem: open, download and info always. Share is added only
	 * outside viewLocation[2] and only when the signed-in user owns the item. Delete is added only
	 * for access level "RW" or "RWD".
	 */
	@Override
	protected List<Map<String, Object>> initAdapterListValue(List<String> title, List<Integer> icon) {
		addOpenMenu();

		if (!viewLocation.equals(GalleryTabActivity.viewLocation[2])) {
			if(SpaceService.getInstance().user.id.equals(selectedItem.userid)) {
				addShareMenu();
			}
		}

		addDownloadMenu();

		if("RW".equals(selectedItem.accesslevel) || "RWD".equals(selectedItem.accesslevel)){
			addDeleteMenu();
		}

		addInfoMenu();

		return super.initAdapterListValue(title, icon);
	}

}

/*
 * Shows a list of items full-screen in a ViewPager and offers a timed slideshow, sharing, deletion
 * and, in checkbox mode, ticking images for upload. onCreate reads the intent flags and wires the
 * buttons. It takes the static itemList, or three placeholder items if that list is empty, and
 * calls showImage with half the longer screen side. showImage builds the image fetcher, adapter
 * and page listeners, or shows a retry bar and an error dialog when offline. The slideshow runs by
 * posting playTask to one Handler every 4000 ms, and pause removes it. Static fields carry the
 * list, the start index, the selection state and the last page across screens.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.uhub.gallery.ImageCache;
import com.obmemex.android.uhub.gallery.ImageFetcher;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.ImageIndexStatusListener;
import com.obmemex.android.uhub.view.ImageViewPager;
import com.obmemex.android.uhub.view.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 图片浏览
 * 
 */
public class ImageViewerActivity extends FragmentActivity implements
		View.OnClickListener, ImageIndexStatusListener {

	/**
	 * 1024 * 1024 * 6 = 6,291,456 bytes.
	 */
	private static final int CWJ_HEAP_SIZE = 1024 * 1024 * 6;

	/**
	 * Directory name handed to ImageCacheParams in showImage.
	 */
	private static final String IMAGE_CACHE_DIR = "images";

	public static final String EXTRA_IMAGE = "extra_image";

	Animation myFadeInAnimation;
	Animation myFadeOutAnimation;

	/**
	 * True while the slideshow runs; set by the play button and the bar play view, cleared by
	 * pause.
	 */
	private boolean isPlaying;
	private Button playBtn, nextBtn, preBtn, zoomInBtn, zoomOutBtn;
	private View panel;
	private Handler handler = new Handler();
	/**
	 * Posted with a 5000 ms delay whenever the panel is shown or touched, so the panel hides
	 * itself.
	 */
	private Runnable hidePanelTask = new Runnable() {
		@Override
		public void run() {
			panel.setVisibility(View.GONE);
		}
	};

	private ImageFetcher mImageFetcher;

	private View viewBackBar;
	private View viewPlay;
	private View viewShare;
	private View viewDelete;
	private View loadingStatusBar, playStatusBar;
	private View temp;

	private ImageView viewPlayBtn;

	private List<View> views;

	/**
	 * Points at the same list object as the static itemList, so removing from one removes from
	 * both.
	 */
	private List<Item> its = null;

	private ImageView[] ivs = null;

	/**
	 * Indexed by page position and filled in by the adapter's getItem; an entry stays null until
	 * its page has been created.
	 */
	private ImageDetailFragment[] fragments = null;

	/**
	 * currentPage, cp and hasChange track a drag: cp is the page where the scroll began, and
	 * hasChange is set once the scroll reaches another page.
	 */
	private int currentPage = -1;

	private int cp = -1;

	private boolean hasChange = false;

	/**
	 * When true, the next onStatusUpdate starts the slideshow; pause clears it.
	 */
	private boolean isDelayPlay;
	
	/**
	 * From the "hide_panel" extra; when true, taps on the pager never open the panel.
	 */
	boolean hidePanel = false;
	
	public static List<Item> itemList;
	
	public static int index = 0;

	/**
	 * Parallel to itemList: entry i says whether item i is ticked in checkbox mode.
	 */
	public static ArrayList<Boolean> isSelected;

	/**
	 * The ticked items; checked against availableSize before a new item is added.
	 */
	public static ArrayList<MediaItem> selectedAllItems;
	
	private boolean isLocalImageSelected = false;
	
	private CheckBox imageSelected;
	
	private Item doDeleteItem;
	
	private boolean isDoDelete = false;
	
	private LayoutInflater layoutInflater;
	
	boolean scrollState = false;
	public static long availableSize = -1;

	/**
	 * Last selected page, restored by showImage when playStatusFlag is set.
	 */
	private static int playPosition = 0;
	/**
	 * Set when a page change finds no connection, so the retry reopens playPosition instead of
	 * index.
	 */
	private static boolean playStatusFlag = false;
	private AlertDialog alertDialog;
	
	
	/**
	 * Half the longer screen side, computed once in onCreate and reused by the retry taps.
	 */
	private static int len = -1;

	private Runnable resizeTask = new Runnable() {
		public void run() {
			resizeImageView();
		}
	};
	
	
	/**
	 * Advances the slideshow one page per run and reposts itself after 4000 ms. If the current
	 * image isn't loaded yet, it instead registers callBack, which reposts when the image is set.
	 */
	private Runnable playTask = new Runnable() {
		public void run() {
			LogCat.d("position playTask");
			final int position = mPager.getCurrentItem();
			// Guards against a position past the end after the list shrank.
			if(position < its.size()){
				LogCat.d("position = "+position);

					ImageDetailFragment fragment = fragments[position];
					// Wraps to the start: with 3 items, position 2 gives nextPosition 0 and
					// position 0 gives 1.
					final int nextPosition = (position == its.size() - 1) ? 0 : position + 1;
					LogCat.d("fragment = " + fragment + ", position =  " + position + " , nextPosition = " + nextPosition);
					final ImageDetailFragment fragmentNext = fragments[nextPosition];
					// Jumps without animation when either fragment or the current view is missing,
					// and on the wrap back to page 0.
					if (fragmentNext == null
							|| fragment == null
							|| fragment.getView() == null 
							|| nextPosition == 0) 
					{

						mPager.setCurrentItem(nextPosition, false);
						handler.postDelayed(playTask, 4000);

					} else if (fragment != null && fragment.isImageExist()) {
						// Keeps the current page faded out until the fade-in ends and clears this
						// flag.
						myFadeOutAnimation.setFillAfter(true);
						fragment.getView().startAnimation(myFadeOutAnimation);
						
						// The two Animation objects are shared across runs, so their listeners are
						// set again each time with this run's fragments.
						myFadeOutAnimation.setAnimationListener( new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) {

							}
							public void onAnimationRepeat(Animation animation) {

							}
							public void onAnimationEnd(Animation animation) {
								if (fragmentNext != null && fragmentNext.getView() != null)
									fragmentNext.getView().startAnimation(myFadeInAnimation);
							}
						});

						myFadeInAnimation.setAnimationListener( new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) {
								// Switches the page as the fade-in starts, so the page being faded
								// in is the one on screen.
								mPager.setCurrentItem(nextPosition, false);
							}

							public void onAnimationRepeat(Animation animation) {

							}

							public void onAnimationEnd(Animation animation) {
								myFadeOutAnimation.setFillAfter(false);
								
							}
						});
						handler.postDelayed(playTask, 4000);
					}
					else if(fragment != null){

						// continue the slideshow once the image has been set
						fragment.setImageCallBack(callBack);
					}
			}

		}

	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		// A window feature must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.imageviewr);
		
		//屏蔽滑动窗口
		hidePanel = getIntent().getBooleanExtra("hide_panel", false);
		// The "file_selected" extra turns on checkbox mode, which shows imageSelected and updates
		// isSelected and selectedAllItems.
		isLocalImageSelected = getIntent().getBooleanExtra("file_selected",false);
		
		
		panel = findViewById(R.id.panel);
		panel.setVisibility(View.GONE);

		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		preBtn = (Button) findViewById(R.id.pre);
		preBtn.setOnClickListener(this);

		zoomInBtn = (Button) findViewById(R.id.zoom_in);
		zoomInBtn.setOnClickListener(this);

		zoomOutBtn = (Button) findViewById(R.id.zoom_out);
		zoomOutBtn.setOnClickListener(this);

		playBtn = (Button) findViewById(R.id.play);
		playBtn.setOnClickListener(this);

		viewBackBar = findViewById(R.id.imageviewbackbar);
		viewBackBar.setOnClickListener(barListener);

		viewPlay = findViewById(R.id.imageviewplay);
		viewPlay.setOnClickListener(barListener);

		viewShare = findViewById(R.id.imageviewshare);
		viewShare.setOnClickListener(barListener);

		viewDelete = findViewById(R.id.imageviewdelete);
		viewDelete.setOnClickListener(barListener);

		viewPlayBtn = (ImageView) findViewById(R.id.imageviewplaybtn);

		loadingStatusBar = findViewById(R.id.image_load_status_bar);
		if (loadingStatusBar != null)
			loadingStatusBar.setOnClickListener(this);
		playStatusBar = findViewById(R.id.image_play_status_bar);
		if (playStatusBar != null) {
			playStatusBar.setVisibility(View.GONE);
			playStatusBar.setOnClickListener(this);
		}
		
		

		// Fade In
		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_fade_in);
		// Fade Out
		myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_fade_out);

		
		// Uses the static list if it has items; otherwise three placeholder items with the same
		// path, opened at index 1.
		if(itemList != null && itemList.size() != 0){
			its = itemList;
			
			
		}else{
			itemList = new ArrayList<Item>();
			Item i0 = new Item();
			i0.name = "file0";
			i0.logicalpath = "/SPACE/CLOUD/photo.png";
			i0.id = "0";
			i0.structuraltype="FILE";
			itemList.add(i0);
			Item i1 = new Item();
			i1.name = "file1";
			i1.logicalpath = "/SPACE/CLOUD/photo.png";
			i1.id = "1";
			i1.structuraltype="FILE";
			itemList.add(i1);
			Item i2 = new Item();
			i2.name = "file2";
			i2.logicalpath = "/SPACE/CLOUD/photo.png";
			i2.id = "2";
			i2.structuraltype="FILE";
			itemList.add(i2);
			
			its = itemList;
			index = 1;
		}
		LogCat.d("its.size = " + its.size());
        
		DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);   
		
		int heightPixels = dm.heightPixels;
		int widthPixels = dm.widthPixels;
		
		int len2;
		// The longer side, halved: a 720 x 1280 screen gives len1 = 1280 and len = 640.
		int len1 = heightPixels > widthPixels ? heightPixels : widthPixels ;
		
		len2 = len1/2;
		len = len2;
		showImage(len);
		
	}

	/**
	 * Sizes the fetcher by longest. With no connection it shows the tap-to-retry text and an error
	 * dialog and leaves the pager without an adapter. Otherwise it builds the cache, adapter,
	 * fragments array and all pager listeners. The retry taps call it again, so each call makes a
	 * new fetcher and adapter.
	 */
	private void showImage(int len){
		final int longest = len;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);
		// A quarter of the memory budget goes to the in-memory cache.
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(this, longest);
		boolean connectionStatus = mImageFetcher.getConnectionStatus(this);

		if (!connectionStatus) {
			TextView loadingStatusText = (TextView) loadingStatusBar
					.findViewById(R.id.image_text_status);
			loadingStatusText.setText(getResources().getString(
					R.string.txt_tap_retry));

			mPager = (ViewPager) findViewById(R.id.container);
			showError();
		}
		else{
			loadingStatusBar.setVisibility(View.GONE);
			playStatusBar.setVisibility(View.GONE);
			

			mImageFetcher.addImageCache(getSupportFragmentManager(),
					cacheParams);
			mImageFetcher.setImageFadeIn(false);

			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
					its.size());

			fragments = new ImageDetailFragment[mAdapter.getCount()];

			mPager = (ViewPager) findViewById(R.id.container);
			mPager.setVisibility(View.VISIBLE);
			mPager.setAdapter(mAdapter);
			mPager.setPageMargin(30);
			// Keeps one page on each side alive, so fragments hold the current page and its
			// neighbours.
			mPager.setOffscreenPageLimit(1);

			// 返回之前浏览的位置，而不是首位置。
			
			if(playStatusFlag){
				mPager.setCurrentItem(playPosition);
				playStatusFlag = false;
			}else{
				mPager.setCurrentItem(index);
			}
			
			// Items under the shared folder path get no share button.
			if(its.get(index).logicalpath.startsWith("/SPACE/CLOUD/uHub Share")){
				viewShare.setVisibility(View.GONE);
			}else{
				viewShare.setVisibility(View.VISIBLE);
			}

			((ImageViewPager) mPager).setOnViewPagerListener(onClickListener);

			mPager.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Looks up the image view inside the touched pager view.
					TouchImageView image = (TouchImageView) v
							.findViewById(R.id.imageview);
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {

						// A drag that crossed pages snaps back to cp on release, and the event is
						// consumed.
						if (hasChange == true) {
							mPager.setCurrentItem(cp);
							hasChange = false;
							currentPage = -1;
							return true;
						} else {
							hasChange = false;
							currentPage = -1;
						}
					}

					if (event.getAction() == MotionEvent.ACTION_MOVE
							|| event.getAction() == MotionEvent.ACTION_DOWN) {

						// Any finger down or move cancels the pending slideshow step.
						handler.removeCallbacks(playTask);
					}
					// While a page change is in progress, events go to the image view and the
					// pager doesn't get them.
					if (hasChange == true) {
						image.onTouchEvent(event);
						return true;
					} else
						return false;
				}
			});

			mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				// Hides the play status bar and resets the zoom of the page's image view, if that
				// page has been created.
				void reSet(int p) {
					playStatusBar.setVisibility(View.GONE);
					ImageDetailFragment f = fragments[p];
					if (f != null) {
						ImageView imageView = f.getImageView();
						if (imageView != null
								&& imageView instanceof TouchImageView)
							((TouchImageView) imageView).reSet();
					}
				}

				@Override
				public void onPageSelected(final int position) {
					// The upper bound is the pager's child view count, not the item count.
					int i = mPager.getChildCount();
					if (position - 1 >= 0)
						reSet(position - 1);
					reSet(position);
					
					if (position + 1 < i)
						reSet(position + 1);
					// 这里保存的是以后再次进入应该显示的图片浏览位置。
					playPosition = position;
					boolean connectionStatus = mImageFetcher
							.getConnectionStatus(ImageViewerActivity.this);
					// Without a connection the pager is hidden, the retry bar is shown and
					// playStatusFlag makes the retry return to this page.
					if (!connectionStatus) {
						mPager.setVisibility(View.INVISIBLE);
						playStatusBar.setVisibility(View.VISIBLE);
						TextView loadingStatusText = (TextView) playStatusBar
								.findViewById(R.id.image_play_text_status);
						loadingStatusText.setText(getResources().getString(
								R.string.txt_tap_retry));

						showError();
						playStatusFlag = true;
					}
					
					if(its.get(position).logicalpath.startsWith("/SPACE/CLOUD/uHub Share")){
						viewShare.setVisibility(View.GONE);
					}else{
						viewShare.setVisibility(View.VISIBLE);
					}
					
					// Keeps the checkbox in step with isSelected for the new page.
					if(isLocalImageSelected){
						imageSelected.setChecked(isSelected.get(position));
					}
					
					showDeleteButtonWithAccesslevel();
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// The first callback of a scroll records its starting page in both currentPage
					// and cp.
					if (currentPage == -1) {
						currentPage = position;
						cp = position;
					}
					if (position != currentPage)
						hasChange = true;
					currentPage = position;
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// State 0 is the idle state, which ends the drag tracking.
					if (state == 0) {
						currentPage = -1;
						hasChange = false;
					}
				}
			});
			
			imageSelected = (CheckBox)findViewById(R.id.image_selected);
			
			if(isLocalImageSelected){
				imageSelected.setVisibility(View.VISIBLE);
				imageSelected.setChecked(isSelected.get(index));
				imageSelected.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						final int position = mPager.getCurrentItem();
						boolean b = imageSelected.isChecked();
						if(b){
							
							ArrayList<MediaItem> tryItems = new ArrayList<MediaItem>();
							tryItems.addAll(selectedAllItems);
							tryItems.add((MediaItem) itemList.get(position));
							// Checks the selection with this item added. A true result rejects it:
							// the box is unticked and both lists stay unchanged. A false result
							// records the item as ticked.
							boolean result = FileUtils.checkUpload(ImageViewerActivity.this, tryItems, availableSize, 0);
							
							if(result){
								imageSelected.setChecked(false);
								
							}else{
								selectedAllItems.add((MediaItem) itemList.get(position));
								
								isSelected.set(position, true);
							}
							
						}else{
							// Unticking clears the flag and drops the first equal item from
							// selectedAllItems.
							isSelected.set(position, false);
							remove(selectedAllItems,(MediaItem) itemList.get(position));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Shows the delete view only when the current item's accesslevel contains "D"; accesslevel
	 * must not be null.
	 */
	private void showDeleteButtonWithAccesslevel(){
		Item i = itemList.get(mPager.getCurrentItem());
		if(i.accesslevel.contains("D")){
			findViewById(R.id.imageviewdelete).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.imageviewdelete).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Removes only the first element equal to mediaItem, then stops; no match leaves the list
	 * unchanged.
	 */
	private void remove(ArrayList<MediaItem> selectedItemList, MediaItem mediaItem) {
		int length = selectedItemList.size();
		for (int i = 0; i < length; i++) {
			if (mediaItem.equals(selectedItemList.get(i))) {
				selectedItemList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * True only if the list and item are non-null, the item has a non-blank logicalpath and an
	 * equal element exists.
	 */
	private boolean isContained(ArrayList<MediaItem> selectedItemList, MediaItem mediaItem) {
		if (null != selectedItemList && null != mediaItem
				&& !StringUtils.isBlank(mediaItem.logicalpath)) {
			for (MediaItem tmp : selectedItemList) {
				if (mediaItem.equals(tmp))
					return true;
			}
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cancels the pending slideshow step and re-lays out the pager 2000 ms after the rotation.
		handler.removeCallbacks(playTask);

		// resize the imageview after the orientation changes.
		handler.postDelayed(resizeTask, 2000);
	}

	private void resizeImageView() {
		// Setting the same page again and requesting layout makes the pager measure its pages
		// again for the new size.
		mPager.setCurrentItem(mPager.getCurrentItem());
		mPager.requestLayout();
	}

	/**
	 * The two status bars retry showImage with the stored len. Any click other than on the pager
	 * restarts the 5-second panel timer. The play button toggles the slideshow.
	 */
	@Override
	public void onClick(View v) {
		LogCat.d("onClick v = " + v);

		if (v == loadingStatusBar) {
			loadingStatusBar.setVisibility(View.VISIBLE);
			// retry once again
			
			showImage(len);
		}
		if (v == playStatusBar) {
			playStatusBar.setVisibility(View.VISIBLE);
			// retry once again
			
			showImage(len);
		}

		if (v == mPager) {
			return;
		}
		delayHidePanelTask();

		if (v == nextBtn) {}
		else if (v == preBtn) {}
		else if (v == zoomInBtn) {}
		else if (v == zoomOutBtn) {}
		else if (v == playBtn) {
			if (isPlaying) {
				pause();
			} else {
				// Starting the slideshow sets the pause icon and keeps the screen on before the
				// first step is posted.
				isPlaying = true;
				playBtn.setBackgroundResource(android.R.drawable.ic_media_pause);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				play();
			}
			
		}
		updateZoomBtnStatus();

	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// DPAD center or menu toggles the panel; opening it pauses the slideshow and schedules the
		// panel to hide.
		if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
				|| KeyEvent.KEYCODE_MENU == keyCode) {
			if (panel.getVisibility() == View.GONE) {
				
				showDeleteButtonWithAccesslevel();
				panel.setVisibility(View.VISIBLE);
				handler.postDelayed(hidePanelTask, 5000);

				pause();
				playBtn.setBackgroundResource(android.R.drawable.ic_media_play);
			} else {
				panel.setVisibility(View.GONE);
			}
		}

		// The key still goes to the default handling, so back and other keys behave as usual.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (panel.getVisibility() == View.GONE) {
			
		}
		return super.onKeyUp(keyCode, event);
	}

	private void updateZoomBtnStatus() {
		
	};

	private void pause() {
		isPlaying = false;
		isDelayPlay = false;
		viewPlayBtn.setImageResource(R.drawable.ico_slide_fr_fullscreen_photo);
		playBtn.setBackgroundResource(android.R.drawable.ic_media_play);
		handler.removeCallbacks(playTask);
		// setFlags with the inverted flag as value and the flag as mask clears just the
		// keep-screen-on bit.
		getWindow().setFlags(~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateZoomBtnStatus();

	}

	private void play() {
		panel.setVisibility(View.GONE);
		// The first step waits 4000 ms, and only when the pager has more than one child view.
		if (mPager.getChildCount() > 1)
			handler.postDelayed(playTask, 4000);
	}

	private void delayHidePanelTask() {
		// Removing before posting leaves a single pending hide, so the 5 seconds count from the
		// last click.
		handler.removeCallbacks(hidePanelTask);
		handler.postDelayed(hidePanelTask, 5000);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for a dialog or another screen, stops the slideshow.
		if (!hasFocus)
			pause();
	}

	private ImagePagerAdapter mAdapter;
	/**
	 * Used by playTask when an image wasn't ready; resumes the slideshow 4000 ms after the image
	 * is set.
	 */
	TouchImageView.SetImageCallBack callBack = new TouchImageView.SetImageCallBack() {

		public void setImageCallBack() {
			handler.postDelayed(playTask, 4000);
		}

	};
	private ViewPager mPager;

	/**
	 * The page count is fixed at construction, so a changed list needs a new adapter, as
	 * deleteImage does.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			
				ImageDetailFragment fragment = ImageDetailFragment
						.newInstance(
								its.get(position).thumbnailencodedurl
								, mPager);
			
				// Records each created fragment so playTask and reSet can reach it by position.
				fragments[position] = fragment;
			
			return fragment;
		}
		
	}
	
	/**
	 * Saves the item before removing it locally, because the list shrinks at once. It rebuilds the
	 * adapter for the new size and asks the server to delete the saved path in a
	 * BlockingServerTask. On success it sets RESULT_OK with isDoDelete. It finishes when no items
	 * remain.
	 */
	private void deleteImage(int index){
		doDeleteItem = itemList.get(index);
		
		its.remove(index);
		
		if(its.size() != 0){
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),its.size());
			mPager.setAdapter(mAdapter);
		}
		
		new BlockingServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().deleteFile(doDeleteItem.logicalpath);
				return null;
			}

			@Override
			protected void doSuccess(Object result) {
				isDoDelete = true;
				ImageViewerActivity.this.setResult(RESULT_OK, new Intent().putExtra("isDoDelete", isDoDelete));
				setResultForSelectedItems();
			}

			@Override
			protected void doFailed(Object result) {

			}
		}.execute();

		if(its.size() == 0){
			finish();
		}
		
	}

	/**
	 * Handles the top bar: back returns the selection result and closes, play toggles the
	 * slideshow, share checks rights, delete asks to confirm.
	 */
	private View.OnClickListener barListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.imageviewbackbar:
					setResultForSelectedItems();
					ImageViewerActivity.this.finish();
					break;
	
				case R.id.imageviewplay:
					if (!isPlaying) {
						isPlaying = true;
						viewPlayBtn
								.setImageResource(R.drawable.ico_pause_fr_fullscreen_photo);
						play();
					} else
						pause();
					break;
	
				case R.id.imageviewshare:
		
					int index = mPager.getCurrentItem();
					LogCat.d("its.get(index).accesslevel = "+its.get(index).accesslevel);
					// Sharing needs "W" in the item's accesslevel; otherwise a no-rights toast is
					// shown.
					if(its.get(index).accesslevel.contains("W")){
						Intent intent = new Intent();
						intent.setClass(ImageViewerActivity.this, ShareActivity.class);
						intent.putExtra("data", (Serializable)its.get(index));
						intent.putExtra("itemt_index", index);
						startActivity(intent);
					}else{
						ToastUtil.textToast(getApplicationContext(),
								R.string.txt_no_right_edit, Toast.LENGTH_LONG);
					}
					break;
	
				case R.id.imageviewdelete:
					AlertDialog dlg = new AlertDialog.Builder(ImageViewerActivity.this)
							.setTitle(R.string.gallery_title)
							.setMessage(FileUtils.getConfirmString(R.string.spacefiles_common_delete_confirm,
											its.get(
													mPager.getCurrentItem()).name, ImageViewerActivity.this))
							.setPositiveButton(R.string.gallery_yes,
									new DialogInterface.OnClickListener() {
		
										public void onClick(DialogInterface dialog,
												int whichButton) {
											int mNumber = mPager.getCurrentItem();
											deleteImage(mNumber);
											// After a removal, a deleted last page makes mNumber
											// equal the new size and the pager goes to page 0.
											// Example: 3 items, deleting index 2 leaves 2, so page
											// 0 is shown. Otherwise the same index now shows the
											// next item.
											if(mNumber==its.size()){
												mPager.setCurrentItem(0);
											}else{
												mPager.setCurrentItem(mNumber);
											}
										}
									}).setNegativeButton(R.string.gallery_no, null)
							.create();
		
					dlg.show();
					break;
			}
			
		}
		
		
	};
	
	/**
	 * Tap listener for the pager: opens the panel, unless hidePanel is set, with the right delete
	 * button and a 5-second hide, and pauses; otherwise hides the panel.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			LogCat.d("onClickListener");
			if (panel.getVisibility() == View.GONE && !hidePanel) {
				panel.setVisibility(View.VISIBLE);
				showDeleteButtonWithAccesslevel();
				handler.postDelayed(hidePanelTask, 5000);
				pause();
				playBtn.setBackgroundResource(android.R.drawable.ic_media_play);
			} else {
				panel.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onStatusUpdate(boolean leftStatus, boolean rightStatus) {
		// Starts a deferred slideshow once the pager reports its status, and only once.
		if (isDelayPlay) {
			isDelayPlay = false;
			play();
		}
	}

	private boolean isLocalFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Decodes in two passes: bounds only, then the pixels with a sample size, opening the stream
	 * again because the first pass consumed it. A width of 3000 gives 3000 / 1280 = 2, plus 1, so
	 * a sample size of 3; widths up to 1280 keep 1. A decoded bitmap is also written to the cache
	 * file as PNG, for which the quality value 90 is ignored. It returns null if the file is
	 * missing, decoding fails or the cache file can't be opened.
	 */
	private Bitmap loadImageFromLocal(String path, String fileName) {
		Bitmap bm = null;
		File file = new File(path);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.w("PCCW_uHub","loadImageFromLocal faild to read sd card",e);
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fs, null, options);
		int w = options.outWidth;
		options.inJustDecodeBounds = false;
		int be = 1;
		if (w > 1280) {
			be = (int) (w / 1280);
			be++;
		}
		options.inSampleSize = be;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.w("PCCW_uHub","loadImageFromLocal faild to read sd card",e);

			return null;
		}
		bm = BitmapFactory.decodeStream(fs, null, options);
		if (bm == null) {
			bm = null;
		} else {
			File fOut = FileUtils.getInstance().getCacheFile(fileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fOut);
				bm.compress(Bitmap.CompressFormat.PNG, 90, fos);
			} catch (FileNotFoundException e1) {
				bm = null;
			}
		}
		return bm;
	}

	/**
	 * True when <cacheDir>/<fileName>.jpg exists, the path getFile builds.
	 */
	private boolean fileExit(String fileName) {
		File temp = getFile(fileName);
		if (temp.exists()) {
			return true;
		}
		return false;
	}

	private File getFile(String fileName) {
		String path = this.getCacheDir() + File.separator + fileName
				+ ".jpg";
		return new File(path);
	}

	public ImageFetcher getImageFetcher() {
		ImageFetcher fetcher = null;
		fetcher = mImageFetcher;
		return fetcher;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the fetcher run its work again after onPause stopped it early.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		// Stops pending fetches early and writes the cache out while the screen is in the
		// background.
		mImageFetcher.flushCache();
	}

	@Override
	protected void onDestroy() {
		
		// In checkbox mode, the later setResultForSelectedItems call replaces this OK result and
		// its extra with code 5243 and no data.
		if(isDoDelete){
			setResult(RESULT_OK, new Intent().putExtra("isDoDelete", isDoDelete));
		}
		
		setResultForSelectedItems();
		super.onDestroy();

		// Closes the fetcher's cache after the activity's own teardown.
		mImageFetcher.closeCache();
	}
	
	/**
	 * In checkbox mode, sets the fixed result code 5243, which carries no Intent data.
	 */
	private void setResultForSelectedItems(){
		if (isLocalImageSelected) {
			setResult(5243);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only the first down event of a back press sets the result; repeats and the up event pass
		// through untouched.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&&event.getRepeatCount() == 0
				&&event.getAction() == KeyEvent.ACTION_DOWN ){
			setResultForSelectedItems();
			LogCat.d("dispatchKeyEvent = KEYCODE_BACK");
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void showError() {
		// Each call builds and shows a new cancelable network-error dialog.
		alertDialog = new AlertDialog.Builder(this).setCancelable(true).create();
		alertDialog.setTitle(R.string.async_service_task_network_title);
		alertDialog.setMessage(getString(R.string.async_service_task_network_content));
		alertDialog.show();

	}
}

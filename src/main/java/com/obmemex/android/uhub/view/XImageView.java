/*
 * A full-screen image viewer that shows the item at index of itemList, with the nearest
 * neighbouring file items placed one screen width off to each side so that dragging, flinging, the
 * D-pad or next/pre can slide one in. Each bitmap comes from a cache file, a downloaded local file
 * or a background fetch, and the bmLoading spinner stands in while a fetch runs; fetchingList
 * holds the ids in flight. initImage rebuilds the fit-to-screen scale and the matrices for the
 * current image and both neighbours. onDraw paints them and schedules a slide once a neighbour is
 * more than half revealed. startSlideAnimation then steps the matrix every 15 ms until the
 * neighbour lands, makes it current and calls initImage again.
 */
package com.obmemex.android.uhub.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obmemex.android.common.event.WrapMotionEvent;
import com.obmemex.android.uhub.ImageViewerActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.SilenceServerTask;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class XImageView extends View {
	/**
	 * Values for mode: DRAG is set on every press, and ZOOM only when a second finger lands more
	 * than 10 px from the first.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * When false, itemList may still grow: hasRight then broadcasts intentAction past the last
	 * item, and the spinner stands in for the image not yet listed.
	 */
	public static boolean isAllLoaded = true;

	public static String intentAction = "com.obmemex.android.uhub.gallery.all";

	private static final String TAG = "Touch";

	/**
	 * The only kind scheduleAnimtion records, and the value animationMode holds while a slide
	 * runs; 0 means idle in both fields.
	 */
	private static final int SLIDE = 1;

	/**
	 * Read once in init; neighbour prefetches in initImage start only when it is true.
	 */
	private boolean isSDCardExist = false;

	/**
	 * Spinner drawn in place of any image not yet available; it is compared by reference, so "bm
	 * == bmLoading" means the current image is still loading.
	 */
	private Bitmap bmLoading;
	/**
	 * Set only when writing the cache file failed, so loadImageFromCache can still decode the
	 * current image from memory once; that read clears it.
	 */
	private byte[] currentBmCache;

	private ImageIndexStatusListener imageIndexStatusListener;

	/**
	 * Nearest positions holding a "FILE" item. indexLeft is -1 when there is none; indexRight is
	 * -1 when there is none, or itemList.size() while more items are being requested.
	 */
	public int indexLeft, index, indexRight;

	public List<Item> itemList;

	Bitmap bm, bmLeft, bmRight;

	/**
	 * bw and bh are the pixel size of bm; ww and wh are the screen size from the display metrics.
	 */
	float bw, bh, wh, ww;

	public int MAXZOOMSCALE = 2;

	public int MINZOOMSCALE = 1;

	/**
	 * matrix places bm, matrixLeft and matrixRight place the neighbours, and the saved copies are
	 * snapshots taken at gesture start or in initBm that drags and slides are measured from.
	 */
	XMatrix matrix = new XMatrix();
	XMatrix matrixLeft = new XMatrix();
	XMatrix savedMatrixLeft = new XMatrix();
	XMatrix matrixRight = new XMatrix();
	XMatrix savedMatrixRight = new XMatrix();
	XMatrix savedMatrix = new XMatrix();

	// We can be in one of these 3 states
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the current spacing divided by it is the
	 * pinch factor.
	 */
	float oldDist = 1f;
	/**
	 * Fit-to-screen scale, capped at 1 so small images are never enlarged; tx and ty centre the
	 * image at that scale.
	 */
	float defaultScale = 0f;
	float tx = 0f, ty = 0f;

	/**
	 * Pixels per millisecond a drag must exceed at release to count as a fling.
	 */
	private static final float MIN_SPEED = 0.4f;
	private long startTime;

	/**
	 * Synchronized because download tasks add ids while the UI callbacks remove them; next, pre
	 * and the zoom buttons do nothing while frontItem is listed.
	 */
	private List<String> fetchingList;

	/**
	 * Slide requested by onDraw, started at the next release; scheduleAnimationData true means
	 * toward the left neighbour.
	 */
	private int scheduleAnimationMode;

	private boolean scheduleAnimationData;

	/**
	 * Set when a pinch would pass MAXZOOMSCALE; onTouchEvent then sets the scale to exactly that
	 * limit.
	 */
	boolean isZoomToMax = false;

	/**
	 * Handles messages posted by downloadBigPicWithProgress, whose obj is {item id, Double rate}.
	 * For the front item, a rate of 1 or more is clamped to 1 and any lower rate triggers a
	 * redraw.
	 */
	Handler picHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			Object[] obj = (Object[]) msg.obj;
			String id = (String) obj[0];
			// rate is stored for every message, before the type or id is checked.
			rate = (Double) obj[1];
			switch (type) {
			case 2121:
				if (frontItem.equals(id)) {
					if (rate >= 1) {
						rate = 1;
					} else {
						// refresh front bitmap
						setImageMatrix();
					}
				}
				break;
			default:
				break;
			}

		}
	};
	private double rate = 0;
	/**
	 * Id of the last current item whose fetch was started by initImage; "-1" until the first one.
	 */
	private String frontItem = "-1";

	int left = 0;
	int middle = 0;
	int right = 0;

	/**
	 * Set by fetchRemoteImage and cleared by its callbacks or when onDraw paints a real bitmap.
	 */
	public volatile boolean isLoading;
	/**
	 * Switches onDraw to the retry text and makes a tap retry the download instead of clicking.
	 */
	private volatile boolean isLoadFailed;
	private int loadingAniIndex = 0;
	/**
	 * Bound to the thread that constructs the view; runs the spinner redraws and the slide frames.
	 */
	private Handler handler = new Handler();

	/**
	 * Flags for the zoom buttons, read by the ListenZoomInAndZoomOut listener when refreshButton
	 * is called.
	 */
	public boolean isZoomOutDisabled;

	public boolean isZoomInDisabled;

	public XImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public XImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public XImageView(Context context) {
		super(context);
		init();

	}

	/**
	 * The spinner and screen size must be set before initImage, which compares against bmLoading
	 * and measures against ww and wh; initImage does nothing until itemList is assigned.
	 */
	private void init() {
		isSDCardExist = FileUtils.getInstance().checkSDCardExist();

		fetchingList = Collections.synchronizedList(new ArrayList<String>());
		Drawable tmp = getResources().getDrawable(R.drawable.spinner_white_48);
		bmLoading = ((BitmapDrawable) tmp).getBitmap();
		initScreen();
		initImage();
	}

	/**
	 * Requires the view's context to be an Activity, since it is cast to one to reach the window
	 * manager.
	 */
	public void initScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		ww = dm.widthPixels;
		wh = dm.heightPixels;
	}

	/**
	 * Decodes the cached file for id with a sample size that grows with file size: a 3.4 MB file
	 * gives round(3.4) * 2 = 6, while files up to 1.2 MB decode at full size. With no cache file
	 * or a read error, it falls back to the in-memory bytes, and only for the current item.
	 */
	private Bitmap loadImageFromCache(String id) {
		Bitmap bitmap = null;
		BitmapFactory.Options op = null;
		try {
			File f = FileUtils.getInstance().getCacheFile(id);
			if (f.exists()) {

				op = new BitmapFactory.Options();
				long fileLength = f.length();
				float fl = (fileLength * 1.0f) / 1024 / 1024;
				if (fl > 1.2) {
					op.inSampleSize = Math.round(fl) * 2;
				} else {
					op.inSampleSize = 1;
				}
				FileInputStream fis = new FileInputStream(f);
				bitmap = BitmapFactory
						.decodeStream(fis, null,
								op);
				fis.close();
				// An undecodable cache file is deleted and the failure flag raised, so onDraw
				// shows the retry text.
				if (bitmap == null) {
					// bitmap failed
					isLoadFailed = true;
					f.delete();
				}
				return bitmap;
			}

		} catch (Exception e) {
			Log.w("MediaViewer",
					"loadImageFromCache faild to read sd card", e);
		}
		// Reached when no cache file exists or reading it threw; currentBmCache is consumed on
		// first use, so a second call returns null.
		if (bitmap == null) {
			if (itemList.get(index).id.equals(id)) {
				if (currentBmCache == null) {
					bitmap = null;
				} else {
					byte[] tmp = currentBmCache;
					currentBmCache = null;
					bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
				}
			} else {
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Downsamples the downloaded bytes and writes them back as JPEG at quality 50; 2.6 MB gives
	 * inSampleSize round(2.6) = 3. Any failure, including null bytes, lands in the catch and keeps
	 * the bytes in currentBmCache instead.
	 */
	private void saveImageToCache(String id, byte[] bytes) {

		try {
			File f = FileUtils.getInstance().getCacheFile(id);
			BitmapFactory.Options op = null;
			op = new BitmapFactory.Options();
			float fl = (bytes.length * 1.0f) / 1024 / 1024;
			if (fl > 1.2) {
				op.inSampleSize = Math.round(fl);
			} else {
				op.inSampleSize = 1;
			}
			Bitmap bitmapConverted = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length, op);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmapConverted.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			if (bitmapConverted != null && !bitmapConverted.isRecycled()) {
				bitmapConverted.recycle();
			}
			byte[] bytesConverted = baos.toByteArray();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(bytesConverted);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.w("MediaViewer",
					"saveImageToCache faild to write sd card", e);
			currentBmCache = bytes;
		}

	}

	/**
	 * Starts a background download of item. The request adds the id to fetchingList, downloads it,
	 * writes it to the cache and returns the id. If the id is already listed, it returns null and
	 * both callbacks then do nothing, leaving the earlier task to finish.
	 */
	private void fetchRemoteImage(final Item item) {
		// Resetting these flags first makes onDraw show the spinner, not the retry text, while the
		// download runs.
		isLoading = true;
		currentBmCache = null;
		isLoadFailed = false;
		loadingAniIndex = 0;
		new SilenceServerTask(getContext()) {

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					// initImage reloads from the cache file just written, replacing the spinner
					// with the real bitmap.
					rate = 1;
					setImageMatrix();
					fetchingList.remove(result.toString());
					initImage();
					setImageMatrix();
					isLoading = false;
				}
			}

			@Override
			protected void doFailed(Object result) {
				if (result != null) {
					fetchingList.remove(result.toString());
					setImageMatrix();
					isLoading = false;
					isLoadFailed = true;

				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				Item item = (Item) params[0];
				if (fetchingList.contains(item.id)) {
				} else {
					fetchingList.add(item.id);
					byte[] bitmap = null;
					// Which download is used depends on the static ImageViewerActivity.itemList;
					// when it is null, a fixed address is downloaded without progress messages.
					if (ImageViewerActivity.itemList == null) {
						bitmap = (SpaceService.getInstance()
								.downloadBinary("http://203.0.113.10:7070"));
					} else {
						bitmap = (SpaceService.getInstance()
								.downloadBigPicWithProgress(
										item.thumbnailencodedurl, picHandler,
										item.filesize, item.id));
					}

					saveImageToCache(item.id, bitmap);
					return item.id;
				}
				return null;

			}
		}.execute(item);
	}

	/**
	 * Same download-and-cache flow as fetchRemoteImage, but without progress messages and without
	 * resetting the loading flags first; it measures elapsed times that nothing here reads.
	 */
	private void fetchRemoteImageForPreparation(final Item item) {
		new SilenceServerTask(getContext()) {
			long time = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				time = new Date().getTime();
			}

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					fetchingList.remove(result.toString());
					Log.d("Touch", "downloadBinary done");
					initImage();
					setImageMatrix();
					isLoading = false;
					time = new Date().getTime() - time;
				}
			}

			@Override
			protected void doFailed(Object result) {
				if (result != null) {
					fetchingList.remove(result.toString());
					setImageMatrix();
					isLoading = false;
					isLoadFailed = true;
				}
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				Item item = (Item) params[0];
				if (fetchingList.contains(item.id)) {
				} else {
					fetchingList.add(item.id);
					long startTime = new Date().getTime();
					byte[] bitmap = (SpaceService.getInstance()
							.downloadBigPic(item.thumbnailencodedurl));

					long costTime = new Date().getTime() - startTime;
					saveImageToCache(item.id, bitmap);
					return item.id;
				}
				return null;

			}
		}.execute(item);
	}

	/**
	 * Resolves a bitmap for position i in this order: the spinner past the end while more items
	 * are coming, or when the item has no logicalpath; then the cache file or a decode of the
	 * local download; otherwise the cache only. A null result becomes the spinner, which initImage
	 * takes as the cue to fetch.
	 */
	private Bitmap loadImageForIndex(int i) {
		Bitmap bitmap = null;
		int index = i;

		if (index > itemList.size() - 1 && !isAllLoaded) {
			bitmap = bmLoading;
		} else {
			Item item = itemList.get(index);
			if (item.logicalpath == null) {
				bitmap = bmLoading;
				return bitmap;
			}
			// When a downloaded copy exists, a cache file is preferred because loadImageFromLocal
			// writes one on its first decode.
			if (DownloadUtils.isLocalFileExists(item.logicalpath)) {
				File cacheFile = FileUtils.getInstance().getCacheFile(item.id);
				if (cacheFile.exists()) {
					bitmap = loadImageFromCache(item.id);
				} else {
					bitmap = loadImageFromLocal(item.logicalpath, item.id);
				}
			} else {
				bitmap = loadImageFromCache(item.id);
			}
			if (bitmap == null) {
				// show the loading spinner until the remote image arrives
				bitmap = bmLoading;
			}
		}
		return bitmap;
	}

	private Bitmap loadImageFromLocal(String logicalpath, String id) {
		Bitmap bitmap = null;
		InputStream bitmapIs = null;
		InputStream bitmapIs1 = null;
		String path = FileUtils.getInstance().getDownloadDir()
				+ DownloadUtils.getSavePathViaLogicPath(logicalpath);
		File f = new File(path);
		try {
			bitmapIs1 = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			Log.w("MediaViewer",
					"loadImageFromLocal faild to read sd card", e1);
			return null;
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		// 设置为true,decodeFile不分配空间，此时计算机的是原始图片的大小
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(bitmapIs1, null, op);
		closeQuietly(bitmapIs1);
		// The first pass reads only the bounds. Width 3000 gives inSampleSize 3000 / 1280 + 1 = 3,
		// and width 1280 or less is not sampled.
		int w = op.outWidth;
		op.inJustDecodeBounds = false;

		op.inSampleSize = 1;
		// 因为我们尚未得到控件的大小，随机定一个，如果大小超过此值变采图片
		final int maxSize = 1280;
		if (w > maxSize) {
			op.inSampleSize = w / maxSize + 1;
		}

		try {
			bitmapIs = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log.w("MediaViewer",
					"loadImageFromLocal faild to read sd card", e);
			return null;
		}
		bitmap = BitmapFactory.decodeStream(bitmapIs, null, op);
		closeQuietly(bitmapIs);
		// A decoded bitmap is also written to the cache as PNG, so later loads take the cache
		// path.
		if (bitmap == null) {
			// bitmap failed
			bitmap = null;
		} else {
			// save bitmap
			File fOut = FileUtils.getInstance().getCacheFile(id);

			try {
				FileOutputStream fos = new FileOutputStream(fOut);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				closeQuietly(fos);
			} catch (FileNotFoundException e) {
				// If the cache file cannot be opened, the decoded bitmap is dropped too, so the
				// caller shows the spinner.
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Logs close failures instead of throwing, so a failed close never aborts a decode.
	 */
	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			Log.w("MediaViewer", "close failed", e);
		}
	}

	/**
	 * Returns the nearest lower index whose structuraltype is "FILE", ignoring case and skipping
	 * other entries, or -1.
	 */
	private int hasLeft(int i) {
		for (int j = i - 1; j >= 0; j--) {
			if ("FILE".equalsIgnoreCase(itemList.get(j).structuraltype)) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Returns the nearest higher "FILE" index. With none found and more items pending, it
	 * broadcasts intentAction and returns itemList.size() as a placeholder: with 10 items and i =
	 * 9 the loop is skipped and 10 is returned.
	 */
	private int hasRight(int i) {
		int j;
		for (j = i + 1; j < itemList.size(); j++) {
			if ("FILE".equalsIgnoreCase(itemList.get(j).structuraltype)) {
				return j;
			}
		}
		if (j == itemList.size() && !isAllLoaded) {
			// j == itemList.size() -> all loaded data already displayed
			// send broadcast to load more data

			Intent intent = new Intent();
			intent.setAction(intentAction);
			getContext().sendBroadcast(intent);
			return j;
		}
		return -1;
	}

	/**
	 * Rebuilds the current image, its fit scale and both neighbours for index, tells the status
	 * listener which neighbours exist, and redraws.
	 */
	public void initImage() {
		isZoomInDisabled = false;
		// Fit-to-screen is the smallest zoom, so zoom-out starts disabled.
		isZoomOutDisabled = true;
		if (itemList != null && !itemList.isEmpty()) {
			Item item = itemList.get(index);

			bm = loadImageForIndex(index);

			// A fetch starts only when the current image is the spinner and the previous front
			// item is no longer downloading; the current item then becomes frontItem.
			if (bm == bmLoading && !fetchingList.contains(frontItem)
					&& index < itemList.size()) {
				frontItem = item.id;
				fetchRemoteImage(item);
			}
			bw = bm.getWidth();
			bh = bm.getHeight();

			// Fit example: on a 1080x1920 screen (ratio 0.5625), a 2000x1000 image (ratio 2.0)
			// fits by width, so defaultScale = 1080 / 2000 = 0.54, tx = 0 and ty = (1920 - 540) /
			// 2 = 690.
			if ((ww / wh) > (bw / bh)) {
				defaultScale = wh / bh;
			} else {
				defaultScale = ww / bw;
			}
			defaultScale = defaultScale < 1.0f ? defaultScale : 1.0f;
			tx = (ww - bw * defaultScale) / 2;
			ty = (wh - bh * defaultScale) / 2;

			initScale();

			indexLeft = hasLeft(index);
			if (indexLeft >= 0) {
				bmLeft = loadImageForIndex(indexLeft);
				if (bmLeft == bmLoading && isSDCardExist) {
					fetchRemoteImage(itemList.get(indexLeft));
				}
				initBm(bmLeft, true);
			} else {
				bmLeft = null;
			}
			indexRight = hasRight(index);
			// hasRight returns either -1 or an index of at least 1, so this excludes only the
			// no-neighbour case.
			if (indexRight > 0) {
				bmRight = loadImageForIndex(indexRight);
				// The placeholder index itemList.size() yields the spinner from loadImageForIndex
				// and never starts a fetch.
				if (bmRight == bmLoading && indexRight < itemList.size()
						&& isSDCardExist) {
					fetchRemoteImage(itemList.get(indexRight));
				}
				initBm(bmRight, false);
			} else {
				bmRight = null;
				if (index == itemList.size() - 1 && !isAllLoaded) {
					bmRight = bmLoading;
				}
			}
			// A spinner placeholder on the right counts as an existing neighbour here.
			if (imageIndexStatusListener != null) {
				imageIndexStatusListener.onStatusUpdate(bmLeft != null,
						bmRight != null);
			}
			setImageMatrix();
		}
	}

	/**
	 * Fits a neighbour like initImage does. When its fit scale is below 1, the field is replaced
	 * by a pre-scaled copy so its matrix only translates. A 2160x3840 image on a 1080x1920 screen
	 * becomes a 1080x1920 copy at offset (-1080, 0) on the left or (1080, 0) on the right.
	 */
	private void initBm(Bitmap bml, boolean isLeft) {
		if (bml != null) {
			float bwl = bml.getWidth();
			float bhl = bml.getHeight();
			float defaultScalel;
			float txl, tyl;
			if ((ww / wh) > (bwl / bhl)) {
				defaultScalel = wh / bhl;
			} else {
				defaultScalel = ww / bwl;
			}
			defaultScalel = defaultScalel < 1.0f ? defaultScalel : 1.0f;
			txl = (ww - bwl * defaultScalel) / 2;
			tyl = (wh - bhl * defaultScalel) / 2;

			if (defaultScalel < 1.0f) {
				Bitmap tmp = Bitmap.createScaledBitmap(bml,
						(int) (bwl * defaultScalel),
						(int) (bhl * defaultScalel), false);
				if (isLeft) {
					bmLeft = tmp;
				} else {
					bmRight = tmp;
				}

			}

			// The saved matrices are the rest positions that onDraw offsets from and that
			// startSlideAnimation measures progress against.
			if (isLeft) {
				matrixLeft.reset();
				matrixLeft.postTranslate(txl - ww, tyl);
				savedMatrixLeft.set(matrixLeft);
			} else {
				matrixRight.reset();
				matrixRight.postTranslate(ww + txl, tyl);
				savedMatrixRight.set(matrixRight);
			}
		}
	}

	/**
	 * Puts the current image back at the fit scale, centred, and marks it as not zoomed.
	 */
	private void initScale() {
		matrix.reset();
		matrix.setScale(defaultScale, defaultScale);
		matrix.postTranslate(tx, ty);
		isZoomed = false;
	}

	boolean isZoomed;
	float scaleOnZoom;
	float offsetX;
	float offsetY;

	public int animationMode = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		if (itemList != null) {
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			// Draws the retry text centred on screen; the matrix is overwritten with a plain scale
			// of 1 in this state.
			if (isLoadFailed) {
				// reading bm failed
				Paint paint = new Paint();
				matrix.setScale(1f, 1f);
				paint.setTextSize(38);
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.WHITE);
				String txt = getResources().getString(R.string.txt_tap_retry);
				float x = paint.measureText(txt) / 2;
				float y = wh / 2;
				float r = ww / 2;
				canvas.drawText(txt, r - x, y, paint);
			} else {

				// The rotation accumulates in matrix by 8 degrees about the screen centre per
				// frame, and each frame posts another redraw after 100 ms, so the spinner keeps
				// turning until a real bitmap replaces it.
				if (bm == bmLoading) {
					matrix.postRotate(8, ww / 2, wh / 2);
					canvas.drawBitmap(bm, matrix, null);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							setImageMatrix();
						}
					}, 100);
				} else {
					// A real bitmap is on screen, so any loading state and progress rate are
					// cleared.
					isLoading = false;

					rate = 0;
					float scaleX = matrix.getScaleX();
					float transX = matrix.getOffsetX();
					drawBm(canvas, bm, matrix);
					float transY = matrix.getOffsetY();

					// View offset相关
					if (mode != ZOOM) {
						// x is the left edge of the current image when centred at its scale, or 0
						// when it is wider than the screen. Example: width 1080 at scale 1 gives x
						// = 0; dragged 600 px right, the left neighbour moves 600 px from its rest
						// position, which is over 540 (half the screen), so a slide toward it is
						// scheduled.
						float x = (ww - bw * scaleX) / 2;
						if (x < 0) {
							x = 0;
						}
						// A scheduled slide is cleared every frame and set again only while the
						// reveal is still over half a screen, so dragging back cancels it.
						if (scheduleAnimationMode == SLIDE) {
							scheduleAnimationMode = 0;
						}
						if (bmLeft != null && transX > x) {
							matrixLeft.set(savedMatrixLeft);
							matrixLeft.postTranslate(transX - x, 0);
							drawBm(canvas, bmLeft, matrixLeft);
							if (animationMode == 0
									&& matrixLeft.getOffsetX()
											- savedMatrixLeft.getOffsetX() > ww / 2) {
								scheduleAnimtion(SLIDE, true);
							}

						} else if (bmRight != null
								&& ((bm.getWidth() * matrix.getScaleX()) + transX < ww)) {
							// right is the gap between the current image's right edge and the
							// screen edge; the right neighbour moves in by that gap minus x.
							float right = ww
									- ((bw * scaleX) + transX);
							if (right > x) {
								matrixRight.set(savedMatrixRight);
								matrixRight.postTranslate(x - right, 0);
								drawBm(canvas, bmRight, matrixRight);
								if (animationMode == 0
										&& savedMatrixRight.getOffsetX()
												- matrixRight.getOffsetX() > ww / 2) {
									scheduleAnimtion(SLIDE, false);
								}

							}
						}
					}
				}
			}
		}
	}

	private void drawBm(Canvas canvas, Bitmap image, XMatrix matrix) {

		canvas.drawBitmap(image, matrix, null);
	}

	/**
	 * Only records the request; handleEventUp or handleKeyUp starts the slide at the next release.
	 */
	private void scheduleAnimtion(int animationType, boolean data) {
		if (animationType == SLIDE) {
			scheduleAnimationMode = SLIDE;
			scheduleAnimationData = data;
		}

	}

	/**
	 * The D-pad arrows act like a 10 px drag step: each press snapshots the matrix and moves it 10
	 * px, dropping vertical movement when the scaled image fits the screen height. The centre key
	 * is consumed with no effect.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		float transX = 0;
		float transY = 0;

		if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {

		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				savedMatrix.set(matrix);
				start.set(0, 0);
				mode = DRAG;
				startTime = System.currentTimeMillis();
				transX = 0;
				transY = 10;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				savedMatrix.set(matrix);
				start.set(0, 0);
				mode = DRAG;
				startTime = System.currentTimeMillis();
				transX = 0;
				transY = -10;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				savedMatrix.set(matrix);
				start.set(0, 0);
				mode = DRAG;
				startTime = System.currentTimeMillis();
				transX = 10;
				transY = 0;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				savedMatrix.set(matrix);
				start.set(0, 0);
				mode = DRAG;
				startTime = System.currentTimeMillis();
				transX = -10;
				transY = 0;
				break;

			default:
				return super.onKeyDown(keyCode, event);
			}
			moveX += transX;
			moveY += transY;

			if (mode == DRAG) {
				matrix.set(savedMatrix);
				float scaleX = matrix.getScaleX();
				transX -= start.x;
				transY -= start.y;
				if (Math.abs(transX) > 10) {
					mode = DRAG;
				}
				if (bh * scaleX <= wh) {
					transY = 0;
				}
				matrix.postTranslate(transX, transY);
			}
			// The retry path needs a load failure, under a second since this press, and moveX,
			// which only LEFT presses raise, past half the screen height.
			long deltaTime = System.currentTimeMillis() - startTime;
			if (deltaTime < 1000 && mode != ZOOM && moveX > wh / 2
					&& isLoadFailed) {
				fetchRemoteImage(itemList.get(index));
			}
			setImageMatrix();

		}
		return true;
	}

	private float moveX, moveY;

	/**
	 * Releasing left or right finishes the key drag like a touch release, unless a slide is
	 * running or the spinner is shown; the accumulated movement is reset on every key release.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		moveX = 0;
		moveY = 0;

		switch (keyCode) {

		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (animationMode == 0 && bm != bmLoading) {
				handleKeyUp(true);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (animationMode == 0 && bm != bmLoading) {
				handleKeyUp(false);
			}
			break;

		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	private void handleKeyUp(boolean isToRight) {
		// With speed fixed at 0.1, under MIN_SPEED, key releases skip this fling branch and go on
		// to the scheduled-slide and snap steps below.
		if (mode == DRAG && matrix.getScaleX() <= defaultScale) {
			long currentTimeMillis = System.currentTimeMillis();
			float speed = 0.1f;

			if (speed > MIN_SPEED
					&& (isToRight && bmLeft != null || !isToRight
							&& bmRight != null)) {
				startSlideAnimation(isToRight);
				mode = NONE;
				return;
			}
		}
		if (scheduleAnimationMode != 0) {
			if (scheduleAnimationMode == SLIDE) {
				startSlideAnimation(scheduleAnimationData);
			}
			scheduleAnimationMode = 0;
			return;

		}

		// Below the fit scale, the image snaps back to fit; otherwise each axis is recentred when
		// at the default scale or smaller than the screen.
		if (matrix.getScaleX() < defaultScale) {
			initScale();
		} else {
			float scale = matrix.getScaleX();
			float x;
			float y;
			x = matrix.getOffsetX();
			y = matrix.getOffsetY();
			if (scale == defaultScale) {
				x = (ww - bw * scale) / 2;
			} else if (bw * scale < ww) {
				x = (ww - bw * scale) / 2;
			}
			if (scale == defaultScale) {
				y = (wh - bh * scale) / 2;
			} else if (bh * scale < wh) {
				y = (wh - bh * scale) / 2;
			}
			matrix.reset();
			matrix.setScale(scale, scale);
			matrix.postTranslate(x, y);

		}

		mode = NONE;
	}

	private PausePlayListener pauseListener;

	public void setPausePlayListener(PausePlayListener pausePlayListener) {
		this.pauseListener = pausePlayListener;
	}

	/**
	 * Notified at the start of every touch event, before the touch is handled.
	 */
	public interface PausePlayListener {
		public void doPause();

	}

	// touchListener
	@Override
	public boolean onTouchEvent(MotionEvent event1) {
		if (pauseListener  != null) {
			pauseListener.doPause();
		}
		// Touches are handled only when no slide is running and either a real image is shown or
		// the load failed, so tap-to-retry still works; otherwise the gesture mode is reset.
		WrapMotionEvent event = WrapMotionEvent.wrap(event1);
		// 是否在动画过程中
		if (animationMode == 0 && (bm != bmLoading || isLoadFailed)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				startTime = System.currentTimeMillis();
				break;
			// A tap is under one second, not a pinch, and less than 10 px of horizontal travel;
			// after a failed load it retries the download instead of clicking.
			case MotionEvent.ACTION_UP:
				long deltaTime = System.currentTimeMillis() - startTime;
				if (deltaTime < 1000 && mode != ZOOM
						&& Math.abs(event.getX() - start.x) < 10) {
					if (isLoadFailed) {
						// retry once
						fetchRemoteImage(itemList.get(index));
						setImageMatrix();
						handleEventUp(event);
						break;
					} else {
						// click
						if (onClickListener != null) {
							onClickListener.onClick(this);
						}

					}
				}
				handleEventUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// The drag offset is measured from the press point and applied to the saved
				// matrix, so it replaces the previous move step instead of adding to it.
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					float scaleX = matrix.getScaleX();
					float transX = event.getX() - start.x;
					float transY = event.getY() - start.y;
					if (Math.abs(transX) > 10) {
						mode = DRAG;
					}
					if (bh * scaleX <= wh) {
						transY = 0;
					}
					matrix.postTranslate(transX, transY);

				} else if (mode == ZOOM) {
					// The pinch factor is relative to the scale at pinch start: 0.5 with fingers
					// going from 200 to 300 px apart gives 0.75. Offsets scale about the screen
					// centre, so an offset of 100 on a 1080 px screen at factor 1.5 becomes 540 +
					// (100 - 540) * 1.5 = -120.
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						float scale = newDist / oldDist;
						isZoomed = true;
						float translateX;
						float translateY;
						// The zoom listener must be set before any pinch, as refreshButton is
						// called here without a null check.
						if (scaleOnZoom * scale > defaultScale) {
							isZoomOutDisabled = false;
							listener.refreshButton();
						}
						if (scaleOnZoom * scale <= defaultScale) {
							isZoomOutDisabled = true;
							listener.refreshButton();
						}

						// Past the limit the matrix stays at its saved state and the clamp after
						// the switch applies MAXZOOMSCALE.
						if (scaleOnZoom * scale > MAXZOOMSCALE && scale > 1) {
							// zoom overflows max scale, reset view
							isZoomInDisabled = true;
							listener.refreshButton();
							isZoomToMax = true;
						} else {
							if (scale < 1) {
								isZoomInDisabled = false;
								listener.refreshButton();
							}
							translateX = ww / 2 + (matrix.getOffsetX() - ww / 2)
									* scale;
							translateY = wh / 2 + (matrix.getOffsetY() - wh / 2)
									* scale;
							matrix.setScale(scaleOnZoom * scale, scaleOnZoom
									* scale);
							matrix.postTranslate(translateX, translateY);
							isZoomed = true;
						}
					}
				}
				break;
			// Fingers landing within 10 px of each other do not start a pinch.
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					scaleOnZoom = matrix.getScaleX();
					mode = ZOOM;
				}
				break;
			// Lifting one finger of a pinch runs the same snap-back as a full release.
			case MotionEvent.ACTION_POINTER_UP:
				handleEventUp(event);
				break;
			}
			// The clamp sets the scale to exactly MAXZOOMSCALE, scaling offsets about the screen
			// centre by MAXZOOMSCALE / scaleOnZoom to match.
			if (isZoomToMax) {
				isZoomToMax = false;
				System.out.println("out of max");
				float translateX = ww / 2 + MAXZOOMSCALE / scaleOnZoom
						* (matrix.getOffsetX() - ww / 2);
				float translateY = wh / 2 + (MAXZOOMSCALE / scaleOnZoom)
						* (matrix.getOffsetY() - wh / 2);
				matrix.setScale(MAXZOOMSCALE * 1, MAXZOOMSCALE * 1);
				matrix.postTranslate(translateX, translateY);

			} else {
				setImageMatrix();
			}
		} else {
			mode = NONE;
		}

		return true;
	}

	private OnClickListener onClickListener;

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * On release, a drag of over 50 px faster than MIN_SPEED slides toward the neighbour on that
	 * side if one exists; 300 px in 200 ms is 1.5 px/ms. A release in the same millisecond divides
	 * by zero, giving an infinite speed that counts as a fling.
	 */
	private void handleEventUp(WrapMotionEvent event) {
		boolean change = false;
		if (mode == DRAG) {
			long currentTimeMillis = System.currentTimeMillis();
			float speed = Math.abs(event.getX() - start.x)
					/ (currentTimeMillis - startTime);
			float moveX = Math.abs(event.getX() - start.x);
			if (moveX > 50 && speed > MIN_SPEED) {
				boolean isToRight;
				if (event.getX() < start.x) {
					// left
					isToRight = false;
					change = true;
				} else {
					// right
					isToRight = true;
					change = true;
				}
				if ((isToRight && bmLeft != null)
						|| (!isToRight && bmRight != null)) {
					if (change) {
						startSlideAnimation(isToRight);
						mode = NONE;
						return;
					}
				}
			}
		}
		// A slide scheduled by onDraw, with over half a neighbour revealed, starts here instead of
		// a snap-back.
		if (scheduleAnimationMode != 0) {
			if (scheduleAnimationMode == SLIDE) {
				startSlideAnimation(scheduleAnimationData);
			}
			scheduleAnimationMode = 0;
			return;
		}
		// At or below the fit scale the image resets. Otherwise, an axis wider than the screen has
		// a gap at one edge closed by aligning that edge, and an axis narrower than the screen is
		// recentred.
		if (matrix.getScaleX() <= defaultScale) {
			initScale();
		} else {
			float scale = matrix.getScaleX();
			float x;
			float y;
			x = matrix.getOffsetX();
			y = matrix.getOffsetY();
			if ((matrix.getScaleX() * bm.getWidth()) > ww) {
				if (matrix.getOffsetX() < ww / 2
						&& matrix.getOffsetX() > 0
						&& defaultScale != matrix.getScaleX()) {
					x = 0;
				} else if (matrix.getOffsetX()
						+ (matrix.getScaleX() * bm.getWidth()) < ww
						&& (matrix.getScaleX() * bm.getWidth())
								+ matrix.getOffsetX() > ww / 2
						&& defaultScale != matrix.getScaleX()) {
					x = ww - (matrix.getScaleX() * bm.getWidth());
				}
			} else {
				x = (ww - bw * scale) / 2;
			}
			if ((matrix.getScaleY() * bm.getHeight()) > wh) {
				if (matrix.getOffsetY() > 0) {
					y = 0;
				} else if (wh - (matrix.getScaleY() * bm.getHeight()) > matrix
						.getOffsetY()) {
					y = wh - (matrix.getScaleY() * bm.getHeight());
				}
			} else {
				y = (wh - bh * scale) / 2;
			}
			matrix.reset();
			matrix.setScale(scale, scale);
			matrix.postTranslate(x, y);

		}

		mode = NONE;
	}

	long st;

	/**
	 * Each frame runs 15 ms after the previous one. Once a neighbour has moved a full screen width
	 * from rest, within 5 px, that neighbour becomes current and initImage reloads everything.
	 * Otherwise the current image moves 15 px toward it, or 15 times the scale when zoomed, and
	 * the frame reposts itself.
	 */
	private void startSlideAnimation(final boolean isToRight) {
		if (st == 0) {
			st = System.currentTimeMillis();
		}
		st = System.currentTimeMillis();

		animationMode = SLIDE;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// onDraw moves the neighbour's matrix from the current image's offset, so this
				// check sees the progress made by earlier frames.
				if (isToRight) {
					// right
					if (matrixLeft.getOffsetX() + 5 >= savedMatrixLeft
							.getOffsetX() + ww) {
						animationMode = 0;
						index = indexLeft;
						initImage();
						setImageMatrix();
						st = 0;
						isZoomed = false;
						return;
					} else {
						Item item = itemList.get(index);
						// While sliding left, the bitmap on the other side is recycled, unless it
						// is the spinner, already recycled, or the current item is frontItem;
						// initImage loads it again when the slide ends.
						if (!frontItem.equals(item.id) && bmRight != null
								&& bmLoading != bmRight
								&& !bmRight.isRecycled()) {
							bmRight.recycle();
							right = 1;
						}
					}
				} else {
					// left
					if (matrixRight.getOffsetX() - 5 <= savedMatrixRight
							.getOffsetX() - ww) {
						// indexRight may be the placeholder itemList.size(), in which case index
						// stays put and initImage reloads the same item.
						animationMode = 0;
						if (indexRight < itemList.size()) {
							index = indexRight;
						}
						initImage();
						setImageMatrix();
						st = 0;
						isZoomed = false;
						return;
					} else {
						Item item = itemList.get(index);
						if (!frontItem.equals(item.id) && bmLeft != null
								&& bmLoading != bmLeft
								&& !bmLeft.isRecycled()) {
							bmLeft.recycle();
							left = 1;
						}
					}
				}
				float translate = 5.0f * 3;

				if (matrix.getScaleX() > defaultScale) {
					translate *= matrix.getScaleX();
				}
				// The last step is shortened so the neighbour lands exactly one screen width from
				// rest: 7 px left to go gives translate = 7.
				if (isToRight
						&& matrixLeft.getOffsetX() + translate >= savedMatrixLeft
								.getOffsetX() + ww) {
					translate = savedMatrixLeft.getOffsetX() + ww
							- matrixLeft.getOffsetX();
				} else if (!isToRight
						&& matrixRight.getOffsetX() - translate <= savedMatrixRight
								.getOffsetX() - ww) {
					translate = matrixRight.getOffsetX()
							- (savedMatrixRight.getOffsetX() - ww);

				}
				if (isToRight) {
					matrix.postTranslate(translate, 0);
				} else {
					matrix.postTranslate(0 - translate, 0);
				}
				setImageMatrix();
				startSlideAnimation(isToRight);
			}
		}, 15);

	}

	/**
	 * All drawing state lives in the matrices and bitmaps, so a redraw request is all that is
	 * needed.
	 */
	private void setImageMatrix() {
		invalidate();
	}

	/** Determine the space between the first two fingers */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x;
		float y;

		float scale = matrix.getScaleX();

		if (bw * scale < ww) {
			x = ww;
		} else {
			x = event.getX(0) + event.getX(1);
		}
		if (bh * scale < wh) {
			y = wh;
		} else {
			y = event.getY(0) + event.getY(1);
		}
		point.set(x / 2, y / 2);
	}

	/**
	 * Ignored while the front item is still downloading. At the fit scale it slides to the right
	 * neighbour; when zoomed it jumps there directly, only if indexRight is a real position.
	 */
	public void next() {
		if (!fetchingList.contains(frontItem)) {
			if (matrix.getScaleX() == defaultScale) {
				startSlideAnimation(false);
			} else {
				animationMode = 0;
				if (indexRight > 0 && indexRight < itemList.size()) {
					index = indexRight;
				}
				initImage();
				setImageMatrix();
				isZoomed = false;
			}
		}

	}

	/**
	 * Advances to the next file item, starting again from the first one after the last. It stops
	 * when hasRight returns the itemList.size() placeholder, which means more items were
	 * requested.
	 */
	public void sildeShowNext() {
		int r = hasRight(index);
		if(r<0){
			index = -1;
			r = hasRight(index);
		}
		if (r >= itemList.size()) {
			return;
		}
		index = r;
		initImage();
		setImageMatrix();
	}

	/**
	 * Mirror of next toward the left neighbour, jumping only when indexLeft is a real position.
	 */
	public void pre() {
		if (!fetchingList.contains(frontItem)) {
			if (matrix.getScaleX() == defaultScale) {
				startSlideAnimation(true);
			} else {
				animationMode = 0;
				if (indexLeft >= 0) {
					index = indexLeft;
				}
				initImage();
				setImageMatrix();
				isZoomed = false;
			}
		}

	}

	/**
	 * Zooms by 1.2 about the screen centre: at scale 1 and offset 0 on a 1080 px screen the new
	 * offset is 540 + (0 - 540) * 1.2 = -108. A step past MAXZOOMSCALE is refused and sets
	 * isZoomInDisabled instead.
	 */
	public void zoomIn() {
		if (!fetchingList.contains(frontItem)) {
			float scale = matrix.getScaleX() * 1.2f;
			if (scale > MAXZOOMSCALE) {
				isZoomInDisabled = true;
			} else {
				isZoomOutDisabled = false;
				float x = matrix.getOffsetX();
				float y = matrix.getOffsetY();
				if (bw * scale < ww) {
					float centeredX = (ww - bw * scale) / 2;
				}
				if (bh * scale < wh) {
					float centeredY = (wh - bh * scale) / 2;
				}
				matrix.reset();
				// zoom in, redraw bm
				float deltaXLeft = (x - ww / 2) * 1.2f;
				float translateX = ww / 2 + deltaXLeft;
				float deltaYTop = (y - wh / 2) * 1.2f;
				float translateY = wh / 2 + deltaYTop;
				matrix.setScale(scale, scale);
				matrix.postTranslate(translateX, translateY);
				setImageMatrix();

			}
		}
	}

	/**
	 * Zooms by 0.8 about the screen centre, refusing any step below defaultScale. On axes still
	 * wider than the screen, a gap at either edge is closed, so 1.0 becomes 0.8 with no border
	 * showing.
	 */
	public void zoomOut() {
		if (!fetchingList.contains(frontItem)) {
			float scale = matrix.getScaleX() * (1 - 0.2f);
			if (scale < defaultScale) {
				isZoomOutDisabled = true;
			} else {
				isZoomInDisabled = false;
				float translateX;
				float translateY;
				translateX = ww / 2 + (matrix.getOffsetX() - ww / 2)
						* (1 - 0.2f);
				translateY = wh / 2 + (matrix.getOffsetY() - wh / 2)
						* (1 - 0.2f);
				if ((bm.getWidth() * scale) > ww) {
					if (translateX > 0) {
						translateX = 0;
					} else if ((bm.getWidth() * scale) + translateX < ww) {
						translateX = ww - (bm.getWidth() * scale);
					}
				}
				if ((bm.getHeight() * scale) > wh) {
					if (translateY > 0) {
						translateY = 0;
					} else if ((bm.getHeight() * scale) + translateY < wh) {
						translateY = wh - (bm.getHeight() * scale);
					}
				}
				matrix.setScale(scale, scale);
				matrix.postTranslate(translateX, translateY);
				setImageMatrix();
			}
		}
	}

	public void setImageIndexStatusListener(ImageIndexStatusListener listener) {
		this.imageIndexStatusListener = listener;
	}

	private ListenZoomInAndZoomOut listener;

	public void setZoomInAndZoomOutListener(ListenZoomInAndZoomOut listener) {
		this.listener = listener;
	}

	/**
	 * Called whenever a pinch may have changed isZoomInDisabled or isZoomOutDisabled.
	 */
	public interface ListenZoomInAndZoomOut {
		public void refreshButton();
	}

	/**
	 * Recycles the current and neighbour bitmaps, leaving out the spinner because every load
	 * reuses that single resource bitmap.
	 */
	public void recycleAll() {
		if (bm != null && bm != bmLoading && !bm.isRecycled()) {
			bm.recycle();
		}
		if (bmLeft != null && bmLeft != bmLoading && !bmLeft.isRecycled()) {
			bmLeft.recycle();
		}
		if (bmRight != null && bmRight != bmLoading && !bmRight.isRecycled()) {
			bmRight.recycle();
		}
	}
}

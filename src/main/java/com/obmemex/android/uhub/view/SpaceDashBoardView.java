/*
 * Draws four app icons on an ellipse on a SurfaceView, lets the user spin them, and opens a
 * section of the app when the front icon is tapped. surfaceChanged stores the surface size and
 * calls initScreen. initScreen sets the ellipse radii, renders the background and ring once into
 * ringBm, sizes and places every Icon, and draws the first frame. Drags, flings and DPAD keys turn
 * every icon through round and roundWithAct, which recompute positions, sort the array so index 0
 * is the front icon, and redraw. Spin and snap animations repost Runnables on a Handler every 20
 * ms, and the shared aniMode field decides which chain may continue; a spin that slows to zero
 * ends in a snap.
 */
package com.obmemex.android.uhub.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.obmemex.android.uhub.BaseActivity;
import com.obmemex.android.uhub.GalleryTabActivity;
import com.obmemex.android.uhub.MusicTabsActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SettingTabActivity;
import com.obmemex.android.uhub.SpaceApplication;
import com.obmemex.android.uhub.SpaceFilesTabActivity;
import com.obmemex.android.uhub.VideoTabsActivity;
import com.obmemex.android.uhub.model.UserMetaData;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.ImageLoader;
import com.obmemex.android.uhub.util.LogCat;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Angles are in degrees: act 180 is the front at the bottom of the ellipse, 0 the back at the top,
 * 90 the right side and 270 the left.
 */
public class SpaceDashBoardView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * play app icons as an ellipse shape animation
     */
	private static final int DEFAULT_COUNT_TEXT_SIZE = 10;

    private static final int FRAME_PER_SECOND = 50;

    private static final int NONE = 0;

    private static final int ANI_MODE_ROUND_DECREASE = 1;

    private static final int ANI_MODE_ROUND = 2;

    /**
     * 1000 / 50 gives a 20 ms delay between posted animation steps.
     */
    private static final int MS_PER_CRYCLE = 1000 / FRAME_PER_SECOND;

    private Handler handler = new Handler();

    private boolean isSurfaceCreated;

    /**
     * Surface height and width in pixels, set by surfaceChanged before initScreen uses them.
     */
    private int wh;

    private int ww;

    private int centerX;

    private int centerY;

    /**
     * Squares of radiusX and radiusY used by computPostion; initScreen recomputes them whenever
     * the radii change.
     */
    private float apow;

    private float bpow;

    private float radiusX;

    private float radiusY;

    /**
     * Icon that doRoundTo is bringing to 180; null when no snap is running.
     */
    public Icon roundToTarget;

    /**
     * For a snap, a positive step in degrees per frame; for a decaying spin, a signed speed moved
     * 2 toward zero each frame.
     */
    private float roundSpeed;

    private SurfaceHolder surfaceHolder;

    /**
     * Display density, used to turn size units into pixels for label and badge text.
     */
    private float textScale;

    /**
     * Starts at 1.0, so the margins and offsets multiplied by it act as raw pixels.
     */
    private float screenScale = 1.0f;

    private Bitmap bg;

    private static final int ID_MOVIE = 0;

    private static final int ID_JUKEBOX = 1;

    private static final int ID_GALLERY = 2;

    private static final int ID_ALL_FILES = 3;

    private static final int ID_SEARCH = 4; // Actually impossible

    private static final int ID_SETTINGS = 5; // Actually impossible

    /**
     * Start angles put movies at the front, gallery on the right, all files at the back and music
     * on the left, so the front icon is already at index 0 before the first sort.
     */
    private Icon[] icons = new Icon[] {
            new Icon(R.drawable.my_videos, 180, R.string.movie, ID_MOVIE),
            new Icon(R.drawable.my_photos, 90, R.string.gallery, ID_GALLERY),
            new Icon(R.drawable.all_files, 0, R.string.all_files, ID_ALL_FILES),
            new Icon(R.drawable.my_musics, 270, R.string.jukebox, ID_JUKEBOX) };

    /**
     * Full-surface bitmap holding the background and ring; draw copies it first on every frame
     * instead of redrawing the background.
     */
    private Bitmap ringBm;

    /**
     * Set by checkLowScreen when display height is under 480 px; picks larger vertical offsets and
     * a different ring crop.
     */
    private boolean isLowScreen = true;

    /**
     * Ring drawable size, read by computPostion offsets, so initScreen records it before it
     * positions the icons.
     */
    private int ramWidth;

    private int ramHeight;

    /**
     * Loop position of the icon being computed; computPostion gives position 0 a larger portrait
     * offset, so each loop resets it before iterating.
     */
    private int iconsIndex = 0;

    private final Paint ditheredPaint = new Paint();

    private UserMetaData userMetaData;

    private boolean isEye = false;

    private boolean isLandscape = false;
    
    private boolean isPad = false;
    
    private boolean isMiddleInchce = false;

    /**
     * The application's device model decides whether the eye layout applies; init then sets up
     * paints and the surface callback.
     */
    public SpaceDashBoardView(Context context) {
        super(context);
        SpaceApplication SpaceApplication = (SpaceApplication) context.getApplicationContext();
        isEye = DeviceChecker.isEye(SpaceApplication.model);
        init();
    }

    public SpaceDashBoardView(Context context, AttributeSet attr) {
        super(context, attr);
        SpaceApplication SpaceApplication = (SpaceApplication) context.getApplicationContext();
        isEye = DeviceChecker.isEye(SpaceApplication.model);
        init();
    }

    /**
     * This constructor skips the model check, so isEye keeps its default false.
     */
    public SpaceDashBoardView(Context context, AttributeSet attr, int dsf) {
        super(context, attr, dsf);
        init();
    }

    /**
     * Both animation steps check aniMode first, so NONE makes the next posted step return without
     * moving anything.
     */
    protected void clearMyAnimation() {
        aniMode = NONE;
    }

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        // Horizontal scroll summed since the last extra step; onDown resets it.
        private int distance;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The first hit in array order wins; the array is sorted front first and draw paints
            // index 0 last, so overlapping icons resolve to the one on top.
            boolean handled = false;
            for (Icon icon : icons) {
                if (icon.isInside(e.getX(), e.getY())) {
                    onIconClick(icon);
                    handled = true;
                    break;
                }
            }
            return handled;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Every icon under the finger gets the press hook, which does nothing in this class.
            for (Icon icon : icons) {
                if (icon.isInside(e.getX(), e.getY())) {
                    onIconPress(icon);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {

            // Flipping the sign above the centre line makes the same horizontal drag turn the ring
            // opposite ways on the upper and lower halves.
            if (e2.getY() < centerY) {
                distanceX = -distanceX;
            }
            // Only a positive total above 10 adds a second round call in the same event; a
            // negative total is never reset here.
            distance += distanceX;
            if (distance > 10) {
                round(distanceX);
                distance = 0;
            }
            round(distanceX);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (e2.getY() < centerY) {
                velocityX = -velocityX;
            }
            // Converts px/s into degrees per frame: velocityX 2000 gives -2000 / 50 / 2 = -20,
            // which decays by 2 over 10 frames before the snap.
            startRoundAnimation(-velocityX / FRAME_PER_SECOND / 2f);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Any new touch stops a running spin or snap at its current angle.
            clearMyAnimation();
            distance = 0;
            return true;
        }
    };

    private GestureDetector gestureDetector = new GestureDetector(
            onGestureListener);

    protected void onIconPress(Icon icon) {
    }

    /**
     * Only the front icon opens its screen; tapping another rotates it to the front at 20 degrees
     * per frame. Each launch records an analytics start and stop before starting the activity from
     * the view's context.
     */
    protected void onIconClick(Icon icon) {
        if (icon == icons[0]) {
            int id = icon.id;
            AnalyticsUtils analyticsUtils = new AnalyticsUtils(getContext());
            if (id == ID_MOVIE) {
                analyticsUtils.startTrack("MyVideos");
                analyticsUtils.stopTrack();
                Intent handIntent = new Intent();
                handIntent.setClass(getContext(), VideoTabsActivity.class);
                getContext().startActivity(handIntent);

            } else if (id == ID_JUKEBOX) {
                analyticsUtils.startTrack("MyMusic");
                analyticsUtils.stopTrack();
                Intent handIntent = new Intent();
                handIntent.setClass(getContext(), MusicTabsActivity.class);
                // Music is the only screen started with an extra, selection_type set to jukebox.
                handIntent.putExtra("selection_type", "jukebox");
                getContext().startActivity(handIntent);
            } else if (id == ID_GALLERY) {
                analyticsUtils.startTrack("MyPhotos");
                analyticsUtils.stopTrack();
                Intent handIntent = new Intent();
                handIntent.setClass(getContext(), GalleryTabActivity.class);
                getContext().startActivity(handIntent);
            } else if (id == ID_ALL_FILES) {
                analyticsUtils.startTrack("AllFiles");
                analyticsUtils.stopTrack();
                Intent handIntent = new Intent();
                handIntent.setClass(getContext(), SpaceFilesTabActivity.class);
                getContext().startActivity(handIntent);
            } else if(id == ID_SETTINGS) {
            	Intent intent = new Intent(getContext(), SettingTabActivity.class);
            	getContext().startActivity(intent);
            } else if(id == ID_SEARCH) {
				((BaseActivity)getContext()).displaySearchBar();
			}

        } else {
            startRundToAnimation(icon, 20);
        }
    }

    /**
     * Runs the first step at once; doRoundTo then reposts itself every 20 ms until the target
     * reaches 180.
     */
    private void startRundToAnimation(Icon icon, int speed) {
        roundToTarget = icon;
        roundSpeed = speed;
        aniMode = ANI_MODE_ROUND;
        doRoundTo();
    }

    /**
     * Snap speed of 10 degrees per frame, used after a drag ends, a spin stops or an up event goes
     * unhandled.
     */
    private void startRundToAnimation(Icon icon) {
        startRundToAnimation(icon, 10);
    }

    /**
     * One dashboard entry: original and scaled bitmap, label, launch id and angle act, plus the
     * screen position computPostion derives from the angle.
     */
    private class Icon implements Comparable<Icon> {
        public Icon(int resourceId, int act, int textResId, int id) {
            this.resId = textResId;
            this.text = getResources().getString(textResId);
            this.id = id;
            // The drawable must be a BitmapDrawable, or the cast fails.
            bmOrg = ((BitmapDrawable) getResources().getDrawable(resourceId))
                    .getBitmap();
            this.act = act;
        }

        /**
         * Reloads the label only; htw keeps its earlier value.
         */
        public void refreshText() {
            text = getResources().getString(resId);
        }

        private Matrix matrix = new Matrix();

        /**
         * rawX and rawY are the ellipse point relative to the centre and feed only sorting; cx and
         * cy are the bitmap's top-centre on screen, bw and bh its scaled size.
         */
        private float rawX, rawY, cx, cy, bw, bh;

        private String text;

        /**
         * Half the label width, measured in computPostion only while still 0.
         */
        private float htw;

        private int id;

        /**
         * Degrees kept in 0..360 by updateAct; 180 is the front.
         */
        private int act;

        /**
         * act bent by updateAbsAct; it drives only rawX and rawY, so it changes draw order, not
         * where the icon is drawn.
         */
        private float absAct;

        private Bitmap bm;

        /**
         * Size factor from the angle, about 0.78 at the back up to about 1.74 at the front.
         */
        private float scale;

        private boolean isResized = false;

        private Bitmap bmOrg;

        private int resId;

        /**
         * Runs only once per Icon because isResized is set here. Later calls from initScreen, for
         * example after rotation, keep the first size. The width is 1/8 of the shorter surface
         * side and the aspect ratio is preserved, for example 720 gives 90 px.
         */
        public void resize() {
            if (!isResized) {
                int screemWidth;
                if (ww > wh) {
                    screemWidth = wh;
                } else {
                    screemWidth = ww;
                }

                bm = Bitmap.createScaledBitmap(
                        bmOrg,
                        (int) (screemWidth / 8f),
                        (int) (screemWidth / 8f * bmOrg.getHeight() / bmOrg
                                .getWidth()), true);
                isResized = true;
            }
        }

        /**
         * Does not set isResized, so a later resize still replaces this bitmap; computPostion uses
         * it when bm is still null.
         */
        public Bitmap initBm() {
            int screemWidth;
            if (ww > wh) {
                screemWidth = wh;
            } else {
                screemWidth = ww;
            }

            bm = Bitmap.createScaledBitmap(bmOrg, (int) (screemWidth / 8f),
                    (int) (screemWidth / 8f * bmOrg.getHeight()
                            / bmOrg.getWidth()), true);
            return bm;
        }

        /**
         * onTouchEvent top bottom do not have same speed, we need handle the
         * difference.
         */
        private void updateAbsAct() {

            // Moves angles halfway toward a nearby axis, e.g. act 200 gives 200 + 20 * 0.5 = 210,
            // act 135 gives 112.5 and act 30 gives 45, so they are pulled toward 90 and 270.
            absAct = act;

            if (act == 360 || act == 270 || act == 90 || act == 180) {
                // angles on the axes keep their value
            } else if (act < 270 && act > 90) {
                final float percent = 0.5f;
                if (act > 180) {
                    if (act > 225) {
                        absAct = act + (270 - act) * percent;
                    } else {
                        absAct = act + (act - 180) * percent;
                    }
                } else {
                    if (act > 135) {
                        absAct = act - (180 - act) * percent;
                    } else {
                        absAct = act - (act - 90) * percent;
                    }
                }
            } else {
                final float percent = 0.5f;
                if (act < 90) {
                    if (act > 45) {
                        absAct = act + (90 - act) * percent;
                    } else {
                        absAct = act + act * percent;
                    }
                } else {
                    if (act > 315) {
                        absAct = act - (360 - act) * percent;
                    } else {
                        absAct = act - (act - 270) * percent;
                    }
                }
            }
        }

        public void updateAct(int delta) {
            // Wraps once, e.g. 350 + 20 = 370 becomes 10; 360 itself is kept, and a delta beyond
            // one turn can leave act outside 0..360.
            act += delta;
            if (act > 360) {
                act -= 360;
            } else if (act < 0) {
                act += 360;
            }
        }

        public void computPostion() {
            updateAbsAct();
            // Intersects the ellipse x²/a² + y²/b² = 1 with x = y·tan θ, giving y = sqrt(a²b² /
            // (b²tan²θ + a²)); at 180 this is radiusY, the largest value, so the front icon sorts
            // first. Angles under 90 or over 270 then go above the centre, over 180 to the left.
            double radian = absAct * Math.PI / 180;
            double tanX = Math.tan(radian);
            // pow->power or square when pronunciation
            float y = (float) Math.sqrt((apow * bpow)
                    / (bpow * tanX * tanX + apow));
            if (absAct < 90 || absAct > 270) {
                y = -y;
            }

            float x = (float) Math.abs(tanX * y);
            if (absAct > 180) {
                x = -x;
            }
            rawX = x;
            rawY = y - 10;
            // sqrt(sin(act − 90°) + 1.5) · 1.1: act 180 gives sqrt(2.5) · 1.1 ≈ 1.74, act 90 or
            // 270 ≈ 1.35, act 0 ≈ 0.78.
            scale = (float) Math.sqrt((float) Math.sin(act * Math.PI / 180
                    - Math.PI / 2) + 1.5f) * 1.1f;

            // If bm is still null, e.g. a rotation before initScreen resized the icons, the
            // exception is caught and a scaled bitmap is built on the spot.
            try {
                bh = bm.getHeight() * scale;
                bw = bm.getWidth() * scale;
            } catch (NullPointerException e) {
                e.printStackTrace();
                LogCat.e("bm == null?", String.valueOf(bm == null));
                bm = initBm();
                bh = bm.getHeight() * scale;
                bw = bm.getWidth() * scale;
            }
            
            // Device class flags, status bar height and screen height are re-read on every
            // position update.
            countInches();
            int screenHeight = getScreenHeight();
            int offset = 0;
            float radiusYRatio = 1;
            int statBarHei = getStatusBarHeight();
            // Landscape offsets go by priority eye, pad, low screen, middle size; low-screen
            // landscape also doubles the vertical radius here.
            if (isLandscape) {
                if(isEye) {
                    offset = statBarHei / 10;
                } else if (isPad) {
                    offset = (-statBarHei) * 4 / 5;
                } else if(isLowScreen) {
                	offset = ramHeight / 7;
                    radiusYRatio = 2;
                } else if(isMiddleInchce){
                	offset = -statBarHei/2;
                	radiusYRatio = 0.85f;
               }
            } else {
                // In portrait, loop position 0 gets a fifth of the ring height on low or exactly
                // 480 px high screens; other low-screen icons get a tenth.
                if ((screenHeight == 480 || isLowScreen) && iconsIndex == 0) {
                    offset = ramHeight / 5;
                } else if (isLowScreen) {
                    offset = ramHeight / 10;
                }
            }
            // Screen position uses act, not absAct: cos and sin of act − 90° put 180 at bottom
            // centre, 90 right and 270 left; non-eye landscape uses half the horizontal radius,
            // others eight ninths.
            if(isLandscape && !isEye) {
                 cx = (float) (centerX + radiusX / 2 * Math.cos((act - 90) * Math.PI / 180));
            } else {
                cx = (float) (centerX + radiusX * 8 / 9 * Math.cos((act - 90) * Math.PI / 180));
            }
            // cy is the bitmap top: one scaled height above the ellipse point when scale exceeds
            // 1, otherwise scale times that height, which places small back icons lower. Non-eye
            // pads use four fifths of radiusY and ignore radiusYRatio.
            if (isPad && !isEye) {
                if (scale > 1) {
                    cy = (float) (centerY
                            + offset
                            + radiusY * 4 / 5f
                            * Math.sin((act - 90) * Math.PI / 180)) - bh;
                } else {
                    cy = (float) (centerY
                            + offset
                            + radiusY * 4 / 5f
                            * Math.sin((act - 90) * Math.PI / 180))
                            - bh * scale;
                }
            } else {
                if (scale > 1) {
                    cy = (float) (centerY
                            + offset
                            + radiusY
                            * radiusYRatio
                            * Math.sin((act - 90) * Math.PI / 180))
                            - bh;
                } else {
                    cy = (float) (centerY
                            + offset
                            + radiusY
                            * radiusYRatio
                            * Math.sin((act - 90) * Math.PI / 180))
                            - bh
                            * scale;
                }
            }

            if (htw == 0) {
                htw = textPaint.measureText(text) / 2;
            }
        }

        public void draw(Canvas canvas) {
            // Scales about the origin, then moves the top-centre to (cx, cy), the same rectangle
            // isInside tests.
            matrix.reset();
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - bw / 2, cy);
            canvas.drawBitmap(bm, matrix, null);
            // Badges need counts from updateUserMetaData; all files sums five counters, over 999
            // shows 999+, and zero or negative draws nothing.
            if (userMetaData != null) {
                int count = 0;
                switch (id) {
                case ID_MOVIE:
                    count = userMetaData.noofvideo;
                    break;
                case ID_JUKEBOX:
                    count = userMetaData.noofaudio;
                    break;
                case ID_GALLERY:
                    count = userMetaData.noofimage;
                    break;
                case ID_ALL_FILES:
                    count = userMetaData.nooffile + userMetaData.noofvideo
                            + userMetaData.noofaudio + userMetaData.noofimage
                            + userMetaData.noofdocument;
                    break;
                }
                if (count > 0) {
                    String countText;
                    if(count > 999){
                        countText = "999+";
                    } else {
                        countText = String.valueOf(count);
                    }
                    drawCount(canvas, countText);
                }
            }
        }

        private void drawCount(Canvas canvas, String countText) {
        	// With scale 1.74, density 2 and text factor 1: 10 · 1.74 = 17.4 becomes (int)(34.8 +
        	// 0.5) = 35 px. The outer textScale is the density; the local one is the large-screen
        	// factor.
        	float tSize = DEFAULT_COUNT_TEXT_SIZE * scale;
        	float textScale = getTextScale();
			tSize = (int) (SpaceDashBoardView.this.textScale * tSize + 0.5f) * textScale;
        	
			// countTextPaint is shared, so each badge sets its size before measuring.
			countTextPaint.setTextSize(tSize);
			
        	Rect bounds = new Rect();
            countTextPaint.getTextBounds(countText, 0, countText.length(), bounds);
            float len = countTextPaint.measureText(countText);
            // bounds.height() / 2 is integer division, e.g. 25 gives 12 and a circleSize of 21.6.
            // The badge is anchored at the icon's right edge, circleSize above its bottom.
            float circleSize = 1.8f * (bounds.height() / 2);
            float cX = cx + bw / 2;
            float cY = cy + bh - circleSize;
            // One character gets a round badge 2.6 · circleSize square; longer text gets a middle
            // piece as wide as the text and caps each three quarters of circleSize wide.
            if(countText.length() == 1){
                NinePatchDrawable bgRound = (NinePatchDrawable)getResources().getDrawable(R.drawable.bg_counter_round);
                bgRound.setBounds(Float.valueOf(cX - circleSize * 1.3f).intValue(), 
                        Float.valueOf(cY - circleSize * 1.3f).intValue(), 
                        Float.valueOf(cX + circleSize * 1.3f).intValue(), 
                        Float.valueOf(cY + circleSize * 1.3f).intValue());
                bgRound.draw(canvas);
            } else {
                NinePatchDrawable bgCounterLeft = (NinePatchDrawable)getResources().getDrawable(R.drawable.bg_counter_l);
                NinePatchDrawable bgCounterMid = (NinePatchDrawable)getResources().getDrawable(R.drawable.bg_counter_m);
                NinePatchDrawable bgCounterRight = (NinePatchDrawable)getResources().getDrawable(R.drawable.bg_counter_r);
                bgCounterMid.setBounds(Float.valueOf(cX - len / 2).intValue(), 
                        Float.valueOf(cY - circleSize).intValue(), 
                        Float.valueOf(cX + len / 2).intValue(), 
                        Float.valueOf(cY + circleSize).intValue());
                bgCounterMid.draw(canvas);
                bgCounterLeft.setBounds(Float.valueOf(cX - len / 2 - circleSize * 3 / 4).intValue(), 
                        Float.valueOf(cY - circleSize).intValue(), 
                        Float.valueOf(cX - len / 2).intValue(), 
                        Float.valueOf(cY + circleSize).intValue());
                bgCounterLeft.draw(canvas);
                bgCounterRight.setBounds(Float.valueOf(cX + len / 2).intValue(), 
                        Float.valueOf(cY - circleSize).intValue(), 
                        Float.valueOf(cX + len / 2 + circleSize * 3 / 4).intValue(), 
                        Float.valueOf(cY + circleSize).intValue());
                bgCounterRight.draw(canvas);
            }
            // Text starts half its width left of the anchor with its baseline half its height
            // below, centring it on the badge.
            canvas.drawText(
            		countText,
            		Float.valueOf(cX - len / 2).intValue(),
            		Float.valueOf(bounds.height() / 2 + cY).intValue(),
            		countTextPaint);
        }

        /**
         * Called only for icons[0]: centres the label with htw below the ellipse, 85 scaled px
         * under its lowest point, 10 px higher on eye devices, so a position pass must come first.
         */
        private void drawText(Canvas canvas) {
            float testScale = getTextScale();
            
            SpaceApplication spaceApplication = (SpaceApplication) getContext().getApplicationContext();
            boolean isEye = DeviceChecker.isEye(spaceApplication.model);
            if (isEye) {
                canvas.drawText(text, centerX - htw, centerY + radiusY - 10 + screenScale * 85,
                        textPaint);
            } else {
                canvas.drawText(text, centerX - htw,
                        centerY + radiusY + screenScale * 85, textPaint);
            }
        }

        /**
         * Descending rawY puts the icon nearest the bottom first; the int cast makes differences
         * under 1 px compare equal.
         */
        public int compareTo(Icon another) {
            return (int) (another.rawY - rawY);
        }

        /**
         * Uses the scaled bitmap rectangle from the last position pass; points on the edges are
         * outside.
         */
        public boolean isInside(float x, float y) {
            return x < cx + bw / 2 && x > cx - bw / 2 && y > cy && y < cy + bh;
        }
    }

    /**
     * Selects which posted chain may continue: NONE, the decaying spin or the snap to front.
     */
    private int aniMode = NONE;

    private Runnable doDecreaseSpeedRoundTask = new Runnable() {
        @Override
        public void run() {
            doDecreaseSpeedRound();
        }
    };

    private Runnable doRoundToTask = new Runnable() {
        @Override
        public void run() {
            doRoundTo();
        }
    };

    private Paint textPaint = new Paint();
    
    private Paint countTextPaint = new Paint();
    
    private Paint countCirclePaint = new Paint();

    /**
     * Truncates to an even whole number of degrees, e.g. 7.6 gives 6 and -5.9 gives -4, so speeds
     * below 2 in size move nothing.
     */
    protected void round(float x) {
        int act = (int) x / 2 * 2;
        roundWithAct(act);
    }
    
    /**
     * Sorting must follow the position pass because it compares the new rawY values.
     */
    private void roundWithAct(int act) {
    	iconsIndex = 0;
        for (Icon icon : icons) {
            icon.updateAct(act);
            icon.computPostion();
            iconsIndex++;
        }
        // 排序
        Arrays.sort(icons);
        draw();
    }

    /**
     * Also called from onScreenChanged; reads density, registers the surface callback and sets
     * label and badge paints.
     */
    private void init() {
    	checkLowScreen();
        textScale = getContext().getResources().getDisplayMetrics().density;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        textPaint.setColor(0xffff8800);
        // 18 units times density rounded down after adding 0.5, e.g. 36 px at density 2.
        textPaint.setTextSize((int) (18 * textScale + 0.5f));
        countTextPaint.setColor(Color.WHITE);

        countTextPaint.setTextSize(DEFAULT_COUNT_TEXT_SIZE);
        countCirclePaint.setStyle(Paint.Style.FILL);
        countCirclePaint.setColor(0xfff06023);
        ditheredPaint.setDither(true);
    }

    /**
     * Returns until surfaceChanged sets the flag. Icons are painted from last to first, so
     * icons[0], the front, covers the others.
     */
    public void draw() {
        if (!isSurfaceCreated)
            return;
        Canvas canvas = surfaceHolder.lockCanvas();
        
        canvas.drawBitmap(ringBm, 0, 0, ditheredPaint);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        icons[0].drawText(canvas);
        int len = icons.length;
        for (int k = len - 1; k >= 0; k--) {
            icons[k].draw(canvas);
        }

        surfaceHolder.unlockCanvasAndPost(canvas);
    }
    
	/**
	 * Returns null for a non-positive resource id.
	 */
	public Bitmap decodeFile(int resId){
		Bitmap b = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
        if(resId > 0) {
        	b = BitmapFactory.decodeResource(getResources(), resId, options);
        }
        return b;
    }

	public void recycleBg(){
		bg.recycle();
	}
	
	private void initIsLandscape() {
		isLandscape = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
	}
	
	/**
	 * Finds the internal status bar dimension by reflection and sizes it with this view's
	 * resources; any failure is logged and 0 returned.
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
		    @SuppressWarnings("rawtypes")
            Class clazz = Class.forName("com.android.internal.R$dimen");
		    Object object = clazz.newInstance();
		    @SuppressWarnings("unchecked")
            Field field = clazz.getField("status_bar_height");
		    int height = Integer.parseInt(field.get(object).toString());
		    statusBarHeight = getResources().getDimensionPixelSize(height);
		} catch(Exception e1) {
		    e1.printStackTrace();
		}
		return statusBarHeight;
	}
	
	/**
	 * Uses the current display height, so the result changes with orientation.
	 */
	private void checkLowScreen() {
        if(getScreenHeight() >= 480) {
        	isLowScreen = false;
        } else {
        	isLowScreen = true;
        }
    }
	
    /**
     * Needs ww and wh from surfaceChanged. Renders background and ring into ringBm, sizes and
     * places the icons, draws a frame and recycles the background bitmap.
     */
    private void initScreen() {
    	checkLowScreen();
    	initIsLandscape();
    	countInches();
        clearMyAnimation();
        ringBm = null;
        
        if (wh > ww) {
            // Portrait at 720 px wide: ww/5 is integer 144, so radiusX = (720 − 144) / 2 = 288 and
            // radiusY = 115.2.
            radiusX = (ww - ww/5*screenScale) / 2;
            radiusY = radiusX * 2/5;
            if(isEye) {
            	bg = decodeFile(R.drawable.dashboard_eye);
            } else {
            	bg = decodeFile(R.drawable.bg_home);
            }
        } else {
            // Landscape or square at 1280 by 720: radiusY = (720 − 50)/2 − 70 = 265, then two
            // thirds ≈ 176.7; radiusX = (1280 − 100)/2 = 590. Eye devices get 265 and 530 before
            // losing 35 each below.
            radiusY = (wh - 50 * screenScale) / 2 - 70 * screenScale;
            radiusX = (ww - 100 * screenScale) / 2;
            radiusY = radiusY * 2/3;
            if(isEye) {
            	radiusY = radiusY * 3/2;
            	radiusX = radiusY * 2;
            }
            if(isEye) {
            	bg = decodeFile(R.drawable.dashboard_eye);
            }else{
            	bg = ImageLoader.decodeSampledBitmapFromResource(getResources(),R.drawable.dashboard_eye,ww,wh);
            }
        }

        if(isEye) {
        	radiusX = radiusX - 35;
        	radiusY = radiusY - 35;
        }
        
        // Radii are final from here on, so the squares are taken now.
        apow = radiusX * radiusX;
        bpow = radiusY * radiusY;
        centerX = ww / 2;
        centerY = wh / 2;
        // Skips the top 20 background rows except on eye devices or low landscape screens; &&
        // binds before ||.
        Rect srcRect = new Rect(0, 20, bg.getWidth(), bg.getHeight());
        if(isEye || isLowScreen && isLandscape) {
             srcRect = new Rect(0, 0, bg.getWidth(), bg.getHeight());
        }
        
        // The body always breaks on its first pass: a full-colour bitmap, or a 16-bit one after an
        // OutOfMemoryError; an error from the fallback is not caught.
        while (true) {
        	try {
        		ringBm = Bitmap.createBitmap(ww, wh, Bitmap.Config.ARGB_8888);
        		break;
        	} catch (OutOfMemoryError e) {
        		System.gc();
        		ringBm = Bitmap.createBitmap(ww, wh, Bitmap.Config.RGB_565);
        		break;
        	}
        }
        Bitmap ring = ((BitmapDrawable) getResources().getDrawable(R.drawable.ring)).getBitmap();
        Canvas canvas = new Canvas(ringBm);
        Rect dstRect = new Rect(0, 0, ww, wh);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bg, srcRect, dstRect, ditheredPaint);
        int screenHeight = getScreenHeight();
        ramWidth = ring.getWidth();
        ramHeight = ring.getHeight();
        // The ring is stretched over the ellipse box plus 30 scaled px each side, top 10 px
        // inside, bottom 60 px below (18 in the pad branch); non-eye landscape sources reach a
        // third or two fifths beyond the bitmap's width.
        if(isEye) {
			canvas.drawBitmap(ring, new Rect(0, 0, ramWidth, ramHeight),
					new Rect(centerX - (int) radiusX - Math.round(screenScale * 30),
							 centerY - 8 - (int) radiusY + Math.round(screenScale * 18),
							 centerX + (int) radiusX + Math.round(screenScale * 30),
							 centerY + (int) radiusY + Math.round(screenScale * 60)), null);
        } else if(isLandscape && isMiddleInchce || isPad){
			canvas.drawBitmap(ring, new Rect(0 - ramWidth/3, 0, ramWidth + ramWidth/3, ramHeight),
					new Rect(centerX - (int) radiusX - Math.round(screenScale * 30),
							 centerY - 8 - (int) radiusY + Math.round(screenScale * 18),
							 centerX + (int) radiusX + Math.round(screenScale * 30),
							 centerY + (int) radiusY + Math.round(screenScale * 18)), null);
        } else if(isLandscape && !isLowScreen ){
			canvas.drawBitmap(ring, new Rect(0 - ramWidth/3, 0, ramWidth + ramWidth/3, ramHeight),
					new Rect(centerX - (int) radiusX - Math.round(screenScale * 30),
							 centerY - 8 - (int) radiusY + Math.round(screenScale * 18),
							 centerX + (int) radiusX + Math.round(screenScale * 30),
							 centerY + (int) radiusY + Math.round(screenScale * 60)), null);
        } else if(isLandscape) {
        	canvas.drawBitmap(ring, new Rect(0-ramWidth*2/5, 0, ramWidth+ramWidth*2/5, ramHeight), 
					new Rect(centerX - (int) radiusX - Math.round(screenScale * 30), 
							  centerY - 8 - (int) radiusY + Math.round(screenScale * 18), 
						      centerX + (int) radiusX + Math.round(screenScale * 30), 
							  centerY + (int) radiusY + Math.round(screenScale * 60)), null);
        } else if(isLowScreen) {
			canvas.drawBitmap(ring, new Rect(0 - ramWidth/20, 0, ramWidth + ramWidth / 20, ramHeight + screenHeight / 20), 
					 new Rect(centerX - (int) radiusX - Math.round(screenScale * 30), 
							 centerY - 8 - (int) radiusY + Math.round(screenScale * 18), 
							 centerX + (int) radiusX + Math.round(screenScale * 30), 
							 centerY + (int) radiusY + Math.round(screenScale * 60)), null);
        } else {
			canvas.drawBitmap(ring, new Rect(0, 0, ramWidth, ramHeight),
					new Rect(centerX - (int) radiusX - Math.round(screenScale * 30),
							 centerY - 8 - (int) radiusY + Math.round(screenScale * 18),
							 centerX + (int) radiusX + Math.round(screenScale * 30),
							 centerY + (int) radiusY + Math.round(screenScale * 60)), null);
		}
        // resize acts only once per icon, so later layouts keep the first bitmap size.
        iconsIndex = 0;
        for (Icon icon : icons) {
            icon.resize();
            icon.computPostion();
            iconsIndex++;
        }
        draw();
        // bg was copied into ringBm, so it is no longer drawn after this.
        bg.recycle();
        System.gc();
    }

    /**
     * Over 6 inches is pad, 4.7 up to under 6 middle size, anything else neither, including
     * exactly 6.0. Needs the context to be an Activity.
     */
    private void countInches(){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        
        double inches = getDeviceInches();
        
        if(inches > 6){
            isPad = true;
            isMiddleInchce = false;
        } else if(6 > inches && inches >= 4.7){
            isPad = false;
        	isMiddleInchce = true;
        } else {
        	isPad = false;
        	isMiddleInchce = false;
        }
      
        if(width < height) {
        	isPad = false;
        } else if(isEye) {
        	isPad = false;
        }

    }
    
    /**
     * Diagonal from pixels over dpi per axis, e.g. 1080 by 1920 at 440 dpi: sqrt(2.45² + 4.36²) ≈
     * 5.0 inches.
     */
    private double getDeviceInches(){
    	DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        double x = Math.sqrt(width/dm.xdpi*(width/dm.xdpi)+height/dm.ydpi*(height/dm.ydpi));
        return x;
    }
    
    /**
     * Same over-6-inch test as the pad check in countInches.
     */
    private boolean isChangeTextSize() {
        boolean isBig = false;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        double x = Math.sqrt(width/dm.xdpi*(width/dm.xdpi)+height/dm.ydpi*(height/dm.ydpi));
        if (x > 6) {
            isBig = true;
        } else {
            isBig = false;
        }
        return isBig;
    }

    /**
     * Above 6 inches text grows with diagonal / 4.5, e.g. 9 inches gives 2.0; otherwise 1.
     */
    private float getTextScale() {
        float testScale = 1;
        if (isChangeTextSize()) {
            double deviceInches = getDeviceInches();
            testScale = (float) deviceInches / 4.5f;
        }
        return testScale;        
    }
    
    /**
     * Setting the flag here, not in surfaceCreated, makes drawing wait for the size; every size
     * change rebuilds the whole layout.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        this.ww = width;
        this.wh = height;
        isSurfaceCreated = true;
        initScreen();
    }
    
    /**
     * onDown always consumes down events. An up event the detector leaves unhandled, such as a
     * drag ending without a fling, snaps the current front icon to 180.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean eaten = true;
        if (gestureDetector.onTouchEvent(event)) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            startRundToAnimation(icons[0]);
        } else {
            eaten = false;
        }
        return eaten;
    }

    /**
     * Runs the first frame at once; doDecreaseSpeedRound then reposts itself.
     */
    private void startRoundAnimation(float speed) {
        aniMode = ANI_MODE_ROUND_DECREASE;
        roundSpeed = speed;
        doDecreaseSpeedRound();
    }

    /**
     * A side key spins at 18 degrees per frame decaying 18, 16 … 2, a quarter turn of 90 degrees,
     * then snaps; the event still goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Activates the front icon.
            onIconClick(icons[0]);
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            startRoundAnimation(18);
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            startRoundAnimation(-18);
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The last step covers the exact remainder so it never overshoots, e.g. from 270 at speed 20:
     * four steps to 190, then −10. A target already at 180 stops at once.
     */
    private void doRoundTo() {
        if (aniMode != ANI_MODE_ROUND) {
            roundToTarget = null;
            return;
        }

        if (roundToTarget.act > 180) {
            if (roundToTarget.act - roundSpeed < 180) {
                roundWithAct(180 - roundToTarget.act);
            } else {
                roundWithAct(-((int) roundSpeed));
            }
        } else if (roundToTarget.act < 180) {
            if (roundToTarget.act + roundSpeed > 180) {
                roundWithAct(180 - roundToTarget.act);
            } else {
                roundWithAct((int) roundSpeed);
            }
        }

        if (roundToTarget.act == 180) {
            aniMode = NONE;
            roundToTarget = null;
        } else {
            handler.postDelayed(doRoundToTask, MS_PER_CRYCLE);
        }
    }

    /**
     * Applies the speed, moves it 2 toward zero clamped so it cannot change sign, and at zero
     * hands over to a snap of the new front icon.
     */
    private void doDecreaseSpeedRound() {
        if (aniMode != ANI_MODE_ROUND_DECREASE) {
            roundSpeed = 0;
            return;
        }
        round(roundSpeed);
        if (roundSpeed > 0) {
            roundSpeed -= 2;
            if (roundSpeed < 0) {
                roundSpeed = 0;
            }
        } else if (roundSpeed < 0) {
            roundSpeed += 2;
            if (roundSpeed > 0) {
                roundSpeed = 0;
            }
        }

        if (roundSpeed == 0) {
            aniMode = NONE;
            startRundToAnimation(icons[0]);
        } else {
            handler.postDelayed(doDecreaseSpeedRoundTask, MS_PER_CRYCLE);
        }
    }

    /**
     * Layout waits for surfaceChanged, which supplies the surface size.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        WindowManager mWm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
    }
    
    /**
     * Later draw calls return early until surfaceChanged runs again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.isSurfaceCreated = false;
        this.clearAnimation();
    }

    /**
     * Display metrics from resources follow the current orientation.
     */
    public int getScreenWidth(){
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
    
    public int getScreenHeight(){
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Badges change at once when the surface exists.
     */
    public void updateUserMetaData(UserMetaData userMetaData) {
        this.userMetaData = userMetaData;
        draw();
    }
    
    /**
     * Rereads eye mode, reruns init and rebuilds with the last stored surface size.
     */
    public void onScreenChanged(Context context) {
    	SpaceApplication SpaceApplication = (SpaceApplication) context.getApplicationContext();
        isEye = DeviceChecker.isEye(SpaceApplication.model);
    	init();
        initScreen();
    }
    
    /**
     * Nothing is redrawn until the next draw.
     */
    public void refreshText() {
        int len = icons.length;
        for (int k = len - 1; k >= 0; k--) {
            icons[k].refreshText();
        }
    }
}

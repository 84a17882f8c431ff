/*
 * Shows a month calendar of the photos in a cloud folder and lets the user move between months
 * with vertical swipes. onCreate picks the request action and folder path from the intent, builds
 * the first calendar page and starts background requests. The image list grouped by shooting day
 * becomes a date-to-photo map that each CalendarView page built here receives. Swipes and picker
 * messages replace the single page in the ViewFlipper with a new CalendarView for the target
 * month. Tapping a day that carries a photo opens GalleryActivity for that date inside the
 * activity group and updates the tab title through the registered listener.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.PhotoItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.view.calendar.CalendarView;
import com.obmemex.android.uhub.view.calendar.TitleAdapter;

import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CalendarActivity extends BaseNavBarActivity implements
        GestureDetector.OnGestureListener {

    /**
     * Message code for flipperHandler; the message object must be an int array of year, zero-based
     * month and day.
     */
    public static final int FLIPPER_REFRESH = 998;
    private ViewFlipper flipper = null;
    private GestureDetector gestureDetector = null;
    private CalendarView calV = null;
    private GridView gridView = null;
    private GridView titleView = null;
    private Drawable draw = null;
    /**
     * Months offset from the base month in year_c and month_c; each swipe changes it by one, and
     * pickerChooseDay resets it to zero.
     */
    private int jumpMonth = 0;
    private int jumpYear = 0;
    /**
     * Base date the calendar counts from: today at construction, then the last date chosen in the
     * picker.
     */
    private int year_c = 0;
    private int month_c = 0;
    private int day_c = 0;
    private String currentDate = "";
    private String galleryDate = null;
    private PhotoItem cutrrentItem;
    private int cutrrentItemIndex = -1;
    private String viewLocation;
    private String path;
    private String action = "imagelist";
    private ViewGroup eachView = null;
    private Item shareItem;
    private GalleryTabActivity.RefreshTabTitleListener refreshTabTitleListener;

    /**
     * Response of the list grouped by shooting month, filled by preLoadMonth in the background.
     */
    public ItemListResponse   respMonth;
    /**
     * Image list grouped by shooting day; preLoad fetches it only while it is null and reuses it
     * afterwards.
     */
    private ItemListResponse  respT;
    /**
     * Map from trimmed shooting date to photo, built from respT and handed to each new calendar
     * page.
     */
    private Map<String, PhotoItem> dates;

    /**
     * Created while the activity is constructed, so it runs on that thread's looper; it turns
     * picker choices into a page change.
     */
    public Handler flipperHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FLIPPER_REFRESH:
                int[] time = (int[]) msg.obj;
                pickerChooseDay(time[0], time[1], time[2]);
                break;
            default:
                break;
            }
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Splits today's date, formatted as year-month-day without leading zeros, into the three base
     * fields; the month here is one-based.
     */
    public CalendarActivity() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
        currentDate = sdf.format(date);

        year_c = Integer.parseInt(currentDate.split("-")[0]);
        month_c = Integer.parseInt(currentDate.split("-")[1]);
        day_c = Integer.parseInt(currentDate.split("-")[2]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent must carry _VIEW_LOCATION, because equals is called on it below without a
        // null check.
        viewLocation = this.getIntent().getStringExtra("_VIEW_LOCATION");
        path = this.getIntent().getStringExtra("path");
        // Any location other than entry 1 switches to the share list action and, when no path was
        // passed, to the share folder.
        if (!viewLocation.equals(GalleryTabActivity.viewLocation[1])) {
            action = "shareimagelist";
            if (StringUtils.isBlank(path) || path == null) {
                path = "/SPACE/CLOUD/uHub Share";
            }
        }
        // Entry 0 always uses the cloud root; the next check gives any other blank path the same
        // root.
        if (viewLocation.equals(GalleryTabActivity.viewLocation[0])) {
            path = "/SPACE/CLOUD";
        }
        if (StringUtils.isBlank(path) || path == null) {
            path = "/SPACE/CLOUD";
        }
        // Extras are read before super.onCreate, and the flipper is looked up only after it has
        // run.
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Emptied so the flipper holds exactly the one page added at the end of onCreate.
        flipper.removeAllViews();
        calV = new CalendarView(this, getResources(), jumpMonth, jumpYear,
                year_c, month_c, day_c);
        // Starts the month list request; it runs independently of the day list task below, so
        // neither waits for the other.
        preLoadMonth();

        /**
         * Loads the initial data in an async task and updates the calendar when finished.
         */
        new AsyncServerTask(this) {
            @Override
            protected void doSuccess(Object param) {
                // Runs after preLoad: the map is built from respT and handed to the page already
                // shown, which is then redrawn with the photos.
                dates = buildDates();
                calV.setDates(dates);
                calV.notifyDataSetChanged();
                if (refreshTabTitleListener != null) {
                    refreshTabTitleListener.refreshTime();
                }
            }

            @Override
            protected Object doSeverRequest(Object... params)
                    throws BusinessException, SocketException {
                // The argument is ignored by preLoad; a null server response there throws
                // BusinessException.
                preLoad(null);
                return null;
            }

        }.execute();
        // The page is built and added right away, so it shows no photos until the task's doSuccess
        // sets the dates.
        addHeader();
        addCalendar();
        flipper.addView(eachView, 0);
    }

    /**
     * Fills the sharer header only for location entry 2, using the Item passed as sharer_item;
     * nothing is filled when that extra is missing.
     */
    public void addHeader() {
        if (viewLocation.equals(GalleryTabActivity.viewLocation[2])) {
            shareItem = (Item) getIntent().getSerializableExtra(
                    "sharer_item");
            ImageView imageView = (ImageView) findViewById(R.id.image_folder);
            TextView name = (TextView) findViewById(R.id.folder_name);
            TextView email = (TextView) findViewById(R.id.email);
            if (shareItem != null) {
                this.findViewById(R.id.folder).setVisibility(View.VISIBLE);
                name.setText(shareItem.name);
                email.setText(shareItem.email);
                // Thumbnail edge of 65 density-independent units converted for this screen; the
                // default profile picture is passed to the loader as well.
                int size = ConverterUtil.getDensitySize(this, 65);
                if (shareItem.thumbnailencodedurl != null) {
                    BitmapManager imageManager = BitmapManager.INSTANCE;
                    imageManager.loadBitmap(shareItem.thumbnailencodedurl,
                            imageView, size, size, BitmapFactory
                                    .decodeResource(getResources(),
                                            R.drawable.profile_pic_default));
                }
            }
        }
    }

    /**
     * Vertical swipes longer than 120 pixels move one month; shorter or horizontal swipes change
     * nothing but still refresh the tab title. Each move builds a new CalendarView for the new
     * offset with the same dates map.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean flag = false;
        int gvFlag = 0;
        // e1 is where the finger went down: moving from y 500 to 300 gives 200, so the next month;
        // from 300 to 500 gives -200, so the previous one.
        if (e1.getY() - e2.getY() > 120) {// up
            jumpMonth++;
            calV = new CalendarView(this, getResources(), jumpMonth, jumpYear,
                    year_c, month_c, day_c);
            calV.setDates(dates);

            addCalendar();
            gvFlag++;
            // gvFlag is always 1 here, so the new page goes right after the current page at index
            // 0.
            flipper.addView(eachView, gvFlag);

            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_top_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_top_out));
            // With only two children, showNext and showPrevious both land on the new page;
            // removing index 0 then leaves the flipper with one page again.
            flipper.showNext();
            flipper.removeViewAt(0);
            flag = true;
        } else if (e1.getY() - e2.getY() < -120) {// down
            jumpMonth--;
            calV = new CalendarView(this, getResources(), jumpMonth, jumpYear,
                    year_c, month_c, day_c);
            calV.setDates(dates);

            addCalendar();
            gvFlag++;
            flipper.addView(eachView, gvFlag);

            flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_bottom_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.push_bottom_out));
            flipper.showPrevious();
            flipper.removeViewAt(0);
            flag = true;
        }
        // Runs after every fling so the title follows the month now shown.
        refreshTabTitle();
        return flag;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the activity go to the gesture detector, whose callbacks here act only on
        // flings.
        return this.gestureDetector.onTouchEvent(event);
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void addTextToTopTextView(TextView view) {
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Inflates a new flipper page with the week title row and the day grid.
     */
    private void addCalendar() {
        // Each call inflates a fresh page into eachView; the title and grid lookups search inside
        // it, so inflation must come first, and calV must already hold the page's CalendarView.
        eachView = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.calendareachflipper, null);
        addTitleView();
        titleView.setAdapter(new TitleAdapter(this));
        addGridView();
        gridView.setAdapter(calV);
    }

    /**
     * Sets up the day grid of the current flipper page.
     */
    private void addGridView() {
        WindowManager manager = this.getWindowManager();
        Display display = manager.getDefaultDisplay();
        int Width = display.getWidth();
        @SuppressWarnings("unused")
        int Height = display.getHeight();
        gridView = (GridView) eachView.findViewById(R.id.eachDay);
        gridView.setNumColumns(7);
        // Seven equal columns from the screen width with integer division; for example 720 pixels
        // gives 102 per column.
        gridView.setColumnWidth(Width / 7);
        gridView.setGravity(Gravity.CENTER_VERTICAL);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setVerticalSpacing(1);
        gridView.setHorizontalSpacing(1);
        gridView.setBackgroundResource(R.drawable.gridview_bk);
        // Grid touches are forwarded to the same detector so swipes also work over the day cells.
        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return CalendarActivity.this.gestureDetector.onTouchEvent(event);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (view != null) {
                    // Only cells whose view carries a PhotoItem tag react; taps on other cells do
                    // nothing.
                    Object tag = view.getTag();
                    if (tag != null) {
                        PhotoItem photoItem = (PhotoItem) tag;
                        // The shooting date is read below as eight digits: positions 0-3 year, 4-5
                        // month and 6-7 day for the tab title.
                        String gDate = photoItem.shootingdate;

                        final Intent intent = new Intent(
                                CalendarActivity.this, GalleryActivity.class);
                        intent.putExtra("galleryDate", gDate);
                        intent.putExtra("_VIEW_LOCATION", viewLocation);
                        intent.putExtra("path", path);
                        // Without an enclosing group the activity itself is used; either way the
                        // cast needs it to be a SubActivityGroup.
                        if (activityGroup == null) {
                            activityGroup = CalendarActivity.this;
                        }
                        SubActivityGroup subGroup = (SubActivityGroup) activityGroup;
                        subGroup.addActivity(GalleryActivity.class, intent);

                        if (refreshTabTitleListener != null) {
                            // onDestroy turns this custom view off again, but only when the
                            // location is entry 2.
                            refreshTabTitleListener.showCustomViewOrNot(true);
                            refreshTabTitleListener.refreshTabTitle(
                                    Integer.parseInt(gDate.substring(0, 4)),
                                    Integer.parseInt(gDate.substring(4, 6)),
                                    Integer.parseInt(gDate.substring(6, 8)));
                            refreshTabTitleListener.bindListeners();
                        }
                    }

                }

            }
        });
    }

    /**
     * Sets up the week title row of the current flipper page.
     */
    private void addTitleView() {
        WindowManager manager = this.getWindowManager();
        Display display = manager.getDefaultDisplay();
        int Width = display.getWidth();
        @SuppressWarnings("unused")
        int Height = display.getHeight();
        titleView = (GridView) eachView.findViewById(R.id.eachTitle);
        titleView.setNumColumns(7);
        titleView.setColumnWidth(Width / 7);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setSelector(new ColorDrawable(0));
        titleView.setVerticalSpacing(1);
        titleView.setHorizontalSpacing(1);
        titleView.setBackgroundResource(R.drawable.gridview_bk);
    }

    /**
     * Jumps to a picked date; month is zero-based, since the shown month minus one is compared
     * with it and month + 1 is passed on. Nothing happens when the picked year and month are
     * already shown.
     */
    public void pickerChooseDay(int year, int month, int day) {
        if (Integer.parseInt(calV.getShowYear()) != year
                || Integer.parseInt(calV.getShowMonth()) - 1 != month) {
            int gvFlag = 0;
            calV = new CalendarView(this, getResources(), year, month + 1, day);
            calV.setDates(dates);
            gvFlag++;
            addCalendar();
            flipper.addView(eachView, gvFlag);

            if (year == year_c) {
            }

            // Dates after the base month slide in from the top, others from the bottom: with year
            // equal to year_c, month 5 and month_c 4, 6 > 4 picks the top animation.
            if ((year == year_c && month + 1 > month_c) || year > year_c) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_top_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_top_out));
                flipper.showNext();
            } else {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_bottom_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.push_bottom_out));
                flipper.showPrevious();
            }
            // Removes the old page, then makes the picked date the new base with zero offsets so
            // later swipes count from it.
            flipper.removeViewAt(0);
            year_c = year;
            month_c = month + 1;
            day_c = day;
            jumpMonth = 0;
            jumpYear = 0;
        }
    }

    /**
     * Updates cutrrentItem and galleryDate from cutrrentItemIndex.
     */
    private void setupDataAndUIForNewIndex() {
        // Copies the item at cutrrentItemIndex and its shooting date only when the index lies
        // inside the list.
        if (respT != null || cutrrentItemIndex < 0) {
            if (respT.items.size() >= (cutrrentItemIndex + 1)
                    && cutrrentItemIndex != -1) {
                cutrrentItem = (PhotoItem) respT.items.get(cutrrentItemIndex);
                galleryDate = cutrrentItem.shootingdate;
            }
        }
    }

    /**
     * Binds the listener's controls and passes the year and month of the page now shown.
     */
    public void refreshTabTitle() {
        if (refreshTabTitleListener != null) {
            refreshTabTitleListener.bindListeners();
            refreshTabTitleListener.refreshTabTitle(Integer.parseInt(calV
                    .getShowYear()), Integer.parseInt(calV.getShowMonth()),
                    Integer.parseInt(calV.getShowMonth()));
        }
    }

    /**
     * The listener is optional; every use in this class checks it for null.
     */
    public void setRefreshTabTitleListener(
            GalleryTabActivity.RefreshTabTitleListener refreshTabTitleListener) {
        this.refreshTabTitleListener = refreshTabTitleListener;
    }

    private void modified(String gDate) {
    }

    /**
     * Fetches the image list grouped by shooting day on the calling background thread, then
     * chooses a current item.
     */
    protected void preLoad(ArrayList<Object> arrayList) throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>(20);
        // Request parameters as alternating keys and values: descending order, start and count 0,
        // under the chosen action and path.
        params.addAll(Arrays
                .asList(new Object[] { "act", action, "groupby", "shooting",
                        "start", (Integer) 0, "count", (Integer) 0, "orderdir",
                        "D", "parentpath", path }));
        // The request is sent only while respT is null; later calls reuse the stored response.
        if (respT == null) {
            respT = SpaceService.getInstance().fetchList(params);
            if (respT == null) {
                throw new BusinessException(-1, "");
            }

            // current selected position if supplied
            if (galleryDate != null) {
                // With a gallery date set, the first item whose shooting date matches it exactly
                // becomes current.
                for (int i = 0; i < respT.items.size(); i++) {
                    PhotoItem item = (PhotoItem) respT.items.get(i);
                    if (galleryDate.equals(item.shootingdate)) {
                        cutrrentItemIndex = i;
                        break;
                    }
                }
            }

        }

        // if no date selected, select the last one
        if (galleryDate == null && respT != null && respT.items != null
                && !respT.items.isEmpty()) {
            // Without a gallery date, the last item of a non-empty list becomes current; for
            // example five items give index 4.
            cutrrentItem = (PhotoItem) respT.items.get(respT.items.size() - 1);
            cutrrentItemIndex = respT.items.size() - 1;

            // Copying the item and its date into the fields is posted through handler instead of
            // being done on this thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupDataAndUIForNewIndex();

                }
            });
        }

    }

    // Preloads the month list in the background
    protected void preLoadMonth() {
        // Same request as preLoad, but grouped by shooting month.
        ArrayList<Object> params = new ArrayList<Object>(20);
        params.addAll(Arrays.asList(new Object[] { "act", action, "groupby",
                "shootingmonth", "start", (Integer) 0, "count", (Integer) 0,
                "orderdir", "D", "parentpath", path }));

        // Skipped once respMonth holds a response; doSuccess is empty, so the result is only
        // stored in the field.
        if(respMonth == null)
            new AsyncServerTask(this) {

            @Override
            protected void doSuccess(Object param) {

            }

            @Override
            protected Object doSeverRequest(Object... param)
                    throws BusinessException, SocketException {
                respMonth = SpaceService.getInstance().fetchList(params);
                return null;
            }

        }.execute();
    }

    /**
     * Returns an empty map when respT is null; items without a shooting date are skipped, and a
     * repeated date keeps the last item seen.
     */
    public Map<String, PhotoItem> buildDates() {
        Map<String, PhotoItem> query = new HashMap<String, PhotoItem>();
        if (respT != null) {
            for (int i = 0; i < respT.items.size(); i++) {
                PhotoItem item = (PhotoItem) respT.items.get(i);
                if (item.shootingdate == null) {
                    continue;
                }
                String shootingdate = item.shootingdate.trim();
                query.put(shootingdate, item);
            }
            return query;
        }

        return query;
    }

    @Override
    protected void handleMenuView() {
    }

    @Override
    protected void handleMenuRefresh() {
    }

    @Override
    protected void onTitleButtonClick() {
    }

    @Override
    protected boolean isTitleBtnVisable() {
        return false;
        
    }

    @Override
    protected CharSequence getTitleText() {
        return null;
        
    }

    @Override
    protected int getMainLayoutID() {
        return R.layout.calendarmainview;
    }

    @Override
    protected CharSequence getTitleButtonText() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // Undoes the showCustomViewOrNot(true) call made on a day click, but only for location
        // entry 2.
        if (viewLocation.equals(GalleryTabActivity.viewLocation[2])) {
            if (refreshTabTitleListener != null) {
                refreshTabTitleListener.showCustomViewOrNot(false);
            }
        }
        super.onDestroy();
    }
}

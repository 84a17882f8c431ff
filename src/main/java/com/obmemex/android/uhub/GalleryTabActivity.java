/*
 * Builds the gallery screen as a set of tabs hosting child activities, picking their class from a
 * view type ("photo", "date" or "folder") kept in shared preferences. Folder mode gets one tab;
 * the other modes get All, Owned and Shared tabs. The activity holds a selected year, zero-based
 * month and day, and shows them in an action-bar custom view above calendar and gallery children.
 * Children report date changes back through RefreshTabTitleListener, and the date is pushed to
 * calendar tabs as handler messages. Picking another view type in SortByDialog saves it and
 * restarts the activity, so the tabs are rebuilt from the stored type.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.dialog.CustomDialog;
import com.obmemex.android.uhub.dialog.SortByDialog;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.PhotoItem;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.LogCat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GalleryTabActivity extends NavigationActivity {
	public static final String SHOW_TIME_OR_NOT = "show_time_or_not";
	public static final String ACTION_NAME = "brocast_2_bind_listener";
	public static final String MMONTH = "mMonth";
	public static final String MYEAR = "mYear";
	/**
	 * Request code for SortByDialog, matched in onActivityResult to read the chosen view label.
	 */
	private static final int		REQUEST_CODE_SORTBY		= 10011;
	/**
	 * Used both as the argument of turnBack on home-up and as one of the result codes forwarded to
	 * GalleryFilesActivity.
	 */
	private static final int		REQUEST_EDIT		= 0;
	ActionBar actionBar;
	TextView calendarTime;
	int mYear;
	/**
	 * Zero-based month as returned by Calendar.MONTH, used directly as an index into Months.
	 */
	int mMonth;
	int mDay;
	View customView;
	private String currentType;
	/**
	 * Display labels in dialog order (All Photos, Shooting Date, Folder), passed to SortByDialog
	 * as its list.
	 */
	ArrayList<String> datas = new ArrayList<String>();
	/**
	 * Maps a display label back to its view type key; filled together with valueMap in buildTime.
	 */
	private Map<String, String> sortByDatas = new HashMap<String, String>();
	/**
	 * Inverse of sortByDatas: view type key to display label, used to preselect the current type
	 * in the dialog.
	 */
	private Map<String, String> valueMap = new HashMap<String, String>();
	private String shooting_date;
	private String folder;
	private SharedPreferences sp ;
	private String all_photo;
	/**
	 * Localized text placed right after the year in the Chinese formats of getMonth, getMonthDay
	 * and formatDate.
	 */
	private static String Years;
	private String[] viewTypesKey;
	/**
	 * Comma-separated month names split into an array indexed by the zero-based month, so it must
	 * hold twelve entries.
	 */
	private static String[] Months;
	private static String [] viewTabs = new String[3];
	/**
	 * Index order matches the tab order (0 all, 1 owned, 2 shared); sent as the "_VIEW_LOCATION"
	 * extra and indexed by getCurrentPage().
	 */
	public static String[] viewLocation = {
		"_all",
		"_owned",
		"_shared"};
	/**
	 * Reads the saved view type and adds the tab activities for it, then builds the action-bar
	 * date view; currentType is assigned only here.
	 */
	@Override
	void addActivities() {
		viewTypesKey = new String[]{ "com.obmemex.android.photolist.selection_all", "com.obmemex.android.photolist.selection_owned","com.obmemex.android.photolist.selection_shared"};
		all_photo = getString(R.string.txt_sortby_All_Photos);
		shooting_date = getString(R.string.txt_sortby_Shooting_Date);
		folder = getString(R.string.txt_sortby_Folder);
		viewTabs[0] = getString(R.string.txt_gallery_all);
		viewTabs[1] = getString(R.string.txt_gallery_owned);
		viewTabs[2] = getString(R.string.txt_gallery_shared);
		Months = getString(R.string.txt_months).split(",");
		Years = getString(R.string.txt_year);
		sp = getSharedPreferences("com.obmemex.android.uhub",MODE_PRIVATE);
		// Falls back to "photo" when no view type has been stored yet.
		currentType = FolderPreferencesUtil.get(sp, "com.obmemex.android.photolist.current_view_type", "photo");
		LogCat.d("currentType = "+currentType);
		// Folder mode shows a single All tab, so the action bar is switched to standard navigation
		// mode.
		if("folder".equals(currentType)){
			Intent intent1 = new Intent(this,getClazz(currentType));
			intent1.putExtra("_VIEW_LOCATION", viewLocation[0]);
			addActivityGroup(this,getClazz(currentType),intent1,viewTabs[0],null);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			buildTime();
		}else{
			Intent intent1 = new Intent(this,getClazz(currentType));
			intent1.putExtra("_VIEW_LOCATION", viewLocation[0]);
			Intent intent2 = new Intent(this,getClazz(currentType));
			intent2.putExtra("_VIEW_LOCATION", viewLocation[1]);
			// The Shared tab always hosts GallerySharedActivity and gets the view type as an extra
			// instead of a different class.
			Intent intent3 = new Intent(this,GallerySharedActivity.class);
			intent3.putExtra("com.obmemex.android.photolist.current_view_type", currentType);
			intent3.putExtra("_VIEW_LOCATION", viewLocation[2]);
	
			addActivityGroup(this,getClazz(currentType),intent1,viewTabs[0],null);
			addActivityGroup(this,getClazz(currentType),intent2,viewTabs[1],null);
			addActivityGroup(this,GallerySharedActivity.class,intent3,viewTabs[2],null);
			buildTime();
			// On a tab switch, shows the month title for a calendar child, the day title for a
			// gallery child, and the plain title otherwise.
			setTabSelectedCallback(new TabSelectedCallback() {
				
				@Override
				public void onTabSelected(int i) {
					if(getCurrentActivityInstanceByTab(i) instanceof CalendarActivity){
						showCustomViewEnable(actionBar, true);
						calendarTime.setText(getMonth());
					}else if(getCurrentActivityInstanceByTab(i) instanceof GalleryActivity){
						showCustomViewEnable(actionBar, true);
						calendarTime.setText(getMonthDay());
					}else{
						showCustomViewEnable(actionBar, false);
					}
				}
			});
		}
		
	}
	/**
	 * Home-up goes back through turnBack with REQUEST_EDIT (0); it is registered in onCreate only
	 * outside folder mode.
	 */
	ActionbarActivity.HomeCallback homeCallback  = new ActionbarActivity.HomeCallback() {
		@Override
		public void homeUpClick() {
			turnBack(REQUEST_EDIT);

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!"folder".equals(currentType)){
			enabledHome(homeCallback);
		}
		// In date mode, tapping the tab already shown calls turnBack(1) and, except on the Shared
		// tab (index 2), resets the date to today and pushes it to the calendar tabs.
		if("date".equals(currentType)){
			tap = new TapTabCallBack() {
				
				@Override
				public void onTapTab(int index) {
					if(index == getCurrentPage()){
						turnBack(1);
						if(2 != getCurrentPage()){
							Calendar c = Calendar.getInstance();
							mYear = c.get(Calendar.YEAR);
							mMonth = c.get(Calendar.MONTH);
							mDay = c.get(Calendar.DAY_OF_MONTH);
							sendRefreshMessagess();
						}
					}
				}
			};
			setTapTabCallBack(tap);
		}
		
	
	}
	
	@Override
	public void initcurrentType(){
		// Sets currentPageType to "tab_index".
		currentPageType = "tab_index";
	}
	
	/**
	 * Expects the menu to already contain item 20001 with a submenu; findItem would return null
	 * otherwise and the chained call would throw.
	 */
	@Override
	protected void onCreateMenu(Menu menu) {
		if(getCurrentActivityInstance() instanceof CalendarActivity){
			showCustomViewEnable(actionBar, true);
		}else{
			showCustomViewEnable(actionBar, false);
		}
		SubMenu subMenu = menu.findItem(20001).getSubMenu();
		subMenu.add(0, R.id.menu_refresh, 0, R.string.nav_refresh).setIcon(R.drawable.popup_action_icon_refresh);
		// The New Folder entry is added only while mViewLists has fewer than three entries.
		if(mViewLists.size() < 3){
			subMenu.add(0, R.string.nav_newfolder, 0, R.string.nav_newfolder).setIcon(R.drawable.popup_action_icon_add_folder);
		}
		// R.id.abs__action_bar is used as the item id of the View entry; onOptionsItemSelected
		// matches that id to open the view-type dialog.
		subMenu.add(0, R.id.abs__action_bar, 0, getString(R.string.nav_view)).setIcon(R.drawable.popup_action_icon_view);
		subMenu.add(0, R.string.nav_home, 1, R.string.nav_home).setIcon(R.drawable.popup_action_icon_home);
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the View entry is handled here; every item, including that one, is still passed to
		// the superclass.
		switch(item.getItemId()) {
			case R.id.abs__action_bar:
				showViewTypeChooseDialog();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}	
	/**
	 * Sends the label list and the label of the current type, which the dialog can use as its
	 * preselection.
	 */
	private void showViewTypeChooseDialog(){	
		Intent intent = new Intent(this, SortByDialog.class);
		intent.putExtra("listDatas", datas);
		intent.putExtra("selectedViewType", valueMap.get(currentType));
		startActivityForResult(intent, REQUEST_CODE_SORTBY);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_EDIT:
		case 11001:
		case 11002:
		case 11003:
			LogCat.d("REQUEST_EDIT");
			if(getCurrentActivityInstance() instanceof GalleryFilesActivity){
				((GalleryFilesActivity)getCurrentActivityInstance()).onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 10001:
			if(getCurrentActivityInstance() instanceof GalleryActivity){
				((GalleryActivity)getCurrentActivityInstance()).onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 10002:
			if(getCurrentActivityInstance() instanceof GalleryAllPhotos){
				((GalleryAllPhotos)getCurrentActivityInstance()).onActivityResult(requestCode, resultCode, data);
			}
			break;
		case REQUEST_CODE_SORTBY:
			if(resultCode == RESULT_OK){
				LogCat.d("REQUEST_CODE_SORTBY");
				// data is read without a null check, so a RESULT_OK reply must carry an Intent.
				String selectedView = data.getStringExtra("selectedViewType");
				
				// A label with no entry in sortByDatas leaves the view unchanged.
				if(sortByDatas.containsKey(selectedView))
				{		
					changeCurrentView(sortByDatas.get(selectedView));
				}
				
				
				
			}
			break;
	
		}
		
	}
	/**
	 * Installs the date title as the action-bar custom view, set to today, with a click handler
	 * that opens the date list. It then attaches the listener to the children and fills the three
	 * label tables.
	 */
	public void buildTime(){
		customView = getLayoutInflater().inflate(R.layout.calendarcustomview,null);
		actionBar = getSupportActionBar();
		actionBar.setCustomView(customView);
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		calendarTime = (TextView)customView.findViewById(R.id.customviewTitle);
		calendarTime.setText(getMonth());
		calendarTime.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		calendarTime.setHorizontallyScrolling(true);
		// A limit of -1 repeats the marquee without end; the focusable flags below let the
		// TextView take focus so the marquee can scroll.
		calendarTime.setMarqueeRepeatLimit(-1);
	    calendarTime.setFocusable(true);
	    calendarTime.setFocusableInTouchMode(true);
		calendarTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The date list opens only when the current child has a loaded respMonth:
				// month-only labels for a calendar child, labels with a day for a gallery child.
				ItemListResponse respT = null;
				Activity activity = getCurrentActivityInstance();
				if(activity instanceof CalendarActivity){
					respT = ((CalendarActivity)activity).respMonth;
					if (respT != null) {
						textOnClick(respT, false);
					}
				}else if(activity instanceof GalleryActivity){
					respT = ((GalleryActivity)activity).respMonth;
					if (respT != null) {
						textOnClick(respT, true);
					}
				}
				
			}
		});
		bindListener();
		datas.add(all_photo);
		sortByDatas.put(all_photo, "photo");
		valueMap.put("photo", all_photo);
		
		datas.add(shooting_date);
		sortByDatas.put(shooting_date, "date");
		valueMap.put("date", shooting_date);
		datas.add(folder);
		sortByDatas.put(folder, "folder");
		valueMap.put("folder", folder);
	}
	
	/**
	 * Handed to each child by bindListener; children report dates with a one-based month,
	 * converted here to the zero-based form kept in mMonth.
	 */
	RefreshTabTitleListener refreshTabTitleListener = new RefreshTabTitleListener(){

		@Override
		public void refreshTabTitle(int year, int month, int day) {
			// For example, month 3 becomes mMonth 2, which getMonth then reads as Months[2].
			setCustomTime(year, month - 1, day);
			
		}

		@Override
		public void showCustomViewOrNot(boolean isShowed) {
			showCustomViewEnable(actionBar, isShowed);
		}

		@Override
		public void bindListeners() {
			bindListener();
			
		}

		@Override
		public void refreshTime() {
			sendRefreshMessagess();
			
		}
	};
	
	
	public interface RefreshTabTitleListener{
		void refreshTabTitle(int year, int month, int day);
		void showCustomViewOrNot(boolean isShowed);
		void bindListeners();
		void refreshTime();
	}
	/**
	 * Checks tabs 0 to 2 and gives refreshTabTitleListener to each current child that is a
	 * calendar, gallery or shared activity; children of other classes are skipped.
	 */
	public void bindListener(){
		for(int i = 0; i < 3; i++){
			if(getCurrentActivityInstanceByTab(i) instanceof CalendarActivity){
				CalendarActivity calendar = (CalendarActivity)getCurrentActivityInstanceByTab(i);
				calendar.setRefreshTabTitleListener(refreshTabTitleListener);
			}else if(getCurrentActivityInstanceByTab(i) instanceof GalleryActivity){
				GalleryActivity gallery = (GalleryActivity)getCurrentActivityInstanceByTab(i);
				gallery.setRefreshTabTitleListener(refreshTabTitleListener);
			}else if(getCurrentActivityInstanceByTab(i) instanceof GallerySharedActivity){
				GallerySharedActivity shared = (GallerySharedActivity)getCurrentActivityInstanceByTab(i);
				shared.setRefreshTabTitleListener(refreshTabTitleListener);
			}
			
		}
	}
	/**
	 * Takes a zero-based month, updates the title in the form that fits the current child, then
	 * pushes the new date to all calendar tabs.
	 */
	private void setCustomTime(int year, int month, int day){
		mYear = year;
		mMonth = month;
		mDay = day;
		if(getCurrentActivityInstance() instanceof CalendarActivity){
			calendarTime.setText(getMonth());
		}else if(getCurrentActivityInstance() instanceof GalleryActivity){
			calendarTime.setText(getMonthDay());
		}
		sendRefreshMessagess();
		
		
	}

	// Asks every calendar tab to show the currently selected date
	private void sendRefreshMessagess() {
		// Each calendar tab gets its own Message (what 998, obj {year, zero-based month, day}),
		// since one Message cannot be queued twice at the same time.
		for(int i = 0; i < 3; i++){
			if(getCurrentActivityInstanceByTab(i) instanceof CalendarActivity){
				CalendarActivity calendar = (CalendarActivity)getCurrentActivityInstanceByTab(i);
				Message msg = new Message();
				msg.what = 998;
				msg.obj = new int[]{mYear, mMonth, mDay};
				calendar.flipperHandler.sendMessage(msg);
			}
        	
        }
	}

	
	/**
	 * The flag is forced to true whenever the current child is a calendar or gallery, so false
	 * hides the custom view only for other children. It relies on the custom view that buildTime
	 * set.
	 */
	private void showCustomViewEnable(ActionBar actionBar, boolean flag){
		if(getCurrentActivityInstance() instanceof CalendarActivity){
			calendarTime.setText(getMonth());
			flag = true;
		}else if(getCurrentActivityInstance() instanceof GalleryActivity){
			calendarTime.setText(getMonthDay());
			flag = true;
		}
		if(flag){
			actionBar.getCustomView().setVisibility(View.VISIBLE);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}else{
			actionBar.getCustomView().setVisibility(View.GONE);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			// With the custom view hidden, the plain gallery title is shown in its place.
			actionBar.setTitle(getString(R.string.title_gallery));
		}
		
	}
	/**
	 * Maps a view type key to the child activity class; any other key gives null.
	 */
	@SuppressWarnings("rawtypes")
	private  Class getClazz(String viewType){
		 Class destClazz = null; 
		if(viewType.equals("photo")){
	    	destClazz = GalleryAllPhotos.class;
	    }else if(viewType.equals("date")){
	    	destClazz = CalendarActivity.class;
	    }else if(viewType.equals("folder")){
	    	destClazz = GalleryFilesActivity.class;
   	 		
   	 	}
		
		return destClazz;
		
	}
	
	/**
	 * A different type is saved and this activity is restarted and finished, so addActivities
	 * rebuilds the tabs for it; choosing the current type does nothing.
	 */
	private void changeCurrentView(String viewType){
		getCurrentPage();
		if(!viewType.equals(currentType)){
			currentType = viewType;
			FolderPreferencesUtil.save(sp, "com.obmemex.android.photolist.current_view_type", viewType);
			Intent intent = new Intent(this, GalleryTabActivity.class);
			startActivity(intent); 
			finish();
		}
		
	}
	/**
	 * Replaces the top child of the current tab's group with the target class, opened with the
	 * current tab's location. The old id is read before it is removed from activityIds, and that
	 * activity is destroyed only after the new one is added.
	 */
	private void replaceTabActivity(Class target) {
		SubActivityGroup group = getCurrentActivityGroup();
		if (group != null) {
			Intent replaceIntent = new Intent(getApplicationContext(), target);
			replaceIntent.putExtra("_VIEW_LOCATION", viewLocation[getCurrentPage()]);
			String activityid = SubActivityGroup.class.cast(group).activityIds
					.get(SubActivityGroup.class.cast(group).activityIds.size() - 1);
			SubActivityGroup.class.cast(group).activityIds
					.remove(SubActivityGroup.class.cast(group).activityIds
							.size() - 1);
			SubActivityGroup.class.cast(group).addActivity(target,
					replaceIntent);
			SubActivityGroup.class.cast(group).localActivityManager
					.destroyActivity(activityid, true);
		}
	}
	/**
	 * Looks up the current pager item's tab activity through classMap and returns it only if it is
	 * a SubActivityGroup, else null.
	 */
	private SubActivityGroup getCurrentActivityGroup(){
		Activity activity = mLocalActivityManager.getActivity(classMap.get(mViewPager.getCurrentItem()));
		if(activity instanceof SubActivityGroup){
			activity =  (SubActivityGroup)activity;
		}else{
			activity = null;
		}
		return (SubActivityGroup)activity;
	}
	/**
	 * Same lookup as getCurrentActivityGroup, but for a given tab index.
	 */
	private SubActivityGroup getCurrentActivityGroupByTabId(int id){
		Activity activity = mLocalActivityManager.getActivity(classMap.get(id));
		if(activity instanceof SubActivityGroup){
			activity =  (SubActivityGroup)activity;
		}else{
			activity = null;
		}
		return (SubActivityGroup)activity;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new configuration on to the current child of every tab.
		for (int i = 0; i < getTabCount(); i++) {
			getCurrentActivityInstanceByTab(i).onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * getDisplayLanguage names only the language, so the first branch matches any Chinese locale
	 * and gives year, Years, then the month name; other locales give the month name, a space and
	 * the year.
	 */
	private String  getMonth(){
		String month;
		Configuration config = getResources().getConfiguration();
		if(config.locale.getDisplayLanguage().equals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage()) || config.locale.getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())){
			month = mYear +Years + Months[mMonth];
		}
		else{
			month = Months[mMonth] + " "+mYear;
		}
		
		return month;
		
	}
	
	/**
	 * Reads galleryDate as digits in yyyyMMdd order, needing at least eight characters. For
	 * example, "03" at positions 4 to 6 gives cMonth 2 (Months[2]) and "15" at 6 to 8 gives day
	 * 15; children that are not galleries fall back to getMonth.
	 */
	private String getMonthDay(){
		String month;
		if(getCurrentActivityInstance() instanceof GalleryActivity){
			String date = ((GalleryActivity)getCurrentActivityInstance()).galleryDate;
			int cYear = Integer.parseInt(date.substring(0, 4));
			int cMonth = Integer.parseInt(date.substring(4, 6)) - 1;
			int cDay = Integer.parseInt(date.substring(6, 8));
			Configuration config = getResources().getConfiguration();
			if(config.locale.getDisplayLanguage().equals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage()) || config.locale.getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())){
				month = cYear + Years + Months[cMonth] + cDay + getString(R.string.txt_day);
			}
			else{
				month = cDay  + " " + Months[cMonth] + " "+cYear;
			}
		}else{
			month = getMonth();
		}
		
		return month;
	}
	/**
	 * Shows a dialog listing the PhotoItems in respT, one shooting date per row, formatted with or
	 * without the day. Choosing a row moves the title and calendar tabs to that date.
	 */
	private void textOnClick(ItemListResponse respT, final boolean isNeedDay) {
		final CustomDialog alert = new CustomDialog(this);
		alert.setTitle(R.string.gallery_date);
		ListView view = (ListView) getLayoutInflater().inflate(R.layout.space_gallery_date, null, false);
		final ItemListResponse result = respT;		
		BaseAdapter listAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.allsong,parent, false);
				}
				PhotoItem pitem = (PhotoItem) getItem(position);
				Calendar cale = Calendar.getInstance(Locale.getDefault());
				String dateValue = pitem.shootingdate;
				// Rows without a shooting date show blank text and an empty tag; clicks on them
				// are ignored below.
				if (dateValue == null) {
					TextView txt = (TextView) convertView.findViewById(R.id.all_song);
					txt.setText("");
					convertView.setTag(null);
					return convertView;
				}
				// The yyyyMMdd string is parsed into the calendar with a zero-based month; the
				// time of day is left as now, which the date-only formats do not show.
				cale.set(Integer.parseInt(dateValue.substring(0, 4)),
						Integer.parseInt(dateValue.substring(4, 6)) - 1,
						Integer.parseInt(dateValue.substring(6, 8)));
				
				Date date = cale.getTime();
				String dateStr = formatDate(date, isNeedDay);
				TextView txt = (TextView) convertView.findViewById(R.id.all_song);
				txt.setText(dateStr);
				convertView.setTag(dateStr);
				return convertView;

			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return result.items.get(position);
			}

			@Override
			public int getCount() {
				return result.items.size();
			}

		};
		alert.setListAdapter(listAdapter);
		alert.setListOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View convertView, int position, long id) {
				final PhotoItem photoItem = (PhotoItem) result.items.get(position);

				// Closes the dialog, then for a gallery child pushes a new GalleryActivity for the
				// chosen date into its group, using the child itself as the group when it has
				// none.
				if (photoItem.shootingdate != null) {
					alert.cancel();
					String shootingdate = photoItem.shootingdate;
					
						if (getCurrentActivityInstance() instanceof GalleryActivity) {
							GalleryActivity activity = (GalleryActivity)getCurrentActivityInstance();
							Intent intent = new Intent(activity, GalleryActivity.class);
							intent.putExtra("galleryDate",shootingdate);
							intent.putExtra("_VIEW_LOCATION", viewLocation[getCurrentPage()]);
							intent.putExtra("path", activity.path);
							if(activity.activityGroup == null){
								activity.activityGroup = activity;
							}
							((SubActivityGroup)activity.activityGroup).addActivity(GalleryActivity.class, intent);
							
						}
						
						// Updates the stored date last, which also refreshes the title and the
						// calendar tabs.
						setCustomTime(Integer.parseInt(shootingdate.substring(0, 4)),
								Integer.parseInt(shootingdate.substring(4, 6)) - 1, 
								Integer.parseInt(shootingdate.substring(6, 8)));
					
				}
			
		}});
		alert.show();
	}
	/**
	 * With languageType 0, English full month names are used, such as "15-March-" followed by the
	 * year; otherwise the pattern is built from the localized year, month and day texts with
	 * numeric month and day.
	 */
	private String formatDate(Date date, boolean isNeedDay){
		SimpleDateFormat sdf;
		if(isNeedDay){
			if(((SpaceApplication)getApplicationContext()).languageType == 0){
	    		 sdf = new SimpleDateFormat("dd-MMMM-yyyy",Locale.ENGLISH);
	        }else{
	        	sdf = new SimpleDateFormat("yyyy" + Years + "M" + getResources().getString(R.string.txt_month) + "d" + getResources().getString(R.string.txt_day),Locale.CHINESE);
	        }
		}else{
			if(((SpaceApplication)getApplicationContext()).languageType == 0){
    		 sdf = new SimpleDateFormat("MMMM-yyyy",Locale.ENGLISH);
	        }else{
	        	sdf = new SimpleDateFormat("yyyy" + Years + "M" + getResources().getString(R.string.txt_month),Locale.CHINESE);
	        }
		}
    	
    	return sdf.format(date);
		
	}

}

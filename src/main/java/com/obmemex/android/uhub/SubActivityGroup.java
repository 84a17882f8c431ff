/*
 * Hosts a stack of child activities inside one FrameLayout and shows only the newest one's window.
 * onCreate reads the launching intent, and initView starts the first child from its "Class" extra,
 * using the nested "intent" extra when present. Each add starts a child under an id built from the
 * Intent class name and the current time in milliseconds. It records that id in activityIds, gives
 * BaseNavBarActivity children a reference to this group, and swaps the container's view.
 * finishLastActivity removes an id and destroys the matching child.
 */
package com.obmemex.android.uhub;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.obmemex.android.uhub.util.LogCat;

import java.util.ArrayList;

public class SubActivityGroup extends ActivityGroup {
	public static final String CLASS = "Class";
	public static final String INTENT = "intent";
	public static final String TAG = "SubActivityGroup";
	protected FrameLayout container;
	/**
	 * Ids are kept in start order, so index 0 is the oldest child and the last index is the
	 * newest.
	 */
	protected ArrayList<String> activityIds;
	protected Intent intent;
	LocalActivityManager localActivityManager;
	/**
	 * The application context is held statically so addActivity(Class) can build intents, which
	 * means that overload needs onCreate to have run first.
	 */
	static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent is read before super.onCreate, and initView relies on it.
		intent = this.getIntent();
		LogCat.d("PCCW_uHub", "SubActivityGroup onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subgroup);
		localActivityManager = getLocalActivityManager();
		container = (FrameLayout) findViewById(R.id.myactivitygroup);
		container.removeAllViews();
		activityIds = new ArrayList<String>();
		context = getApplicationContext();
		LogCat.d("PCCW_uHub", "SubActivityGroup " + (intent != null));
		initView();
	}

	public void initView() {
		if (intent != null) {
			Class<?> c = (Class<?>) intent.getSerializableExtra(CLASS);
			Intent i = intent.getParcelableExtra(INTENT);
			if (i != null) {
				addActivity(c, i);
			} else {
				LogCat.d("PCCW_uHub", "SubActivityGroup " + c.getName());
				addActivity(c);
			}
		}
	}
	
	@Override
	protected void onResume() {
		Log.d("PCCW_uHub", "SubActivityGroup onResume");
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("PCCW_uHub", "SubActivityGroup onDestroy");
		super.onDestroy();
	}


	/**
	 * Builds an intent with no extras for the class; initView uses this overload when no nested
	 * intent was supplied.
	 */
	public void addActivity(Class<?> taget) {
		Intent intent = new Intent(context, taget);
		addActivity(taget, intent);
	}

	public void addActivity(Class<?> taget, Intent intent) {

		String activityid = intent.getClass().toString()
				+ System.currentTimeMillis();
		activityIds.add(activityid);
		// startActivity returns the child's window, and its decor view is what gets attached
		// below.
		Window subActivity = localActivityManager.startActivity(activityid,
				intent);
		
		if (localActivityManager.getActivity(activityid) instanceof BaseNavBarActivity) {
			BaseNavBarActivity activity = (BaseNavBarActivity) localActivityManager.getActivity(activityid);
			activity.setIntent(intent);
			activity.setActivityGroup(this);
		}
		
		View view = subActivity.getDecorView();
		// Only the newest child's view stays attached; older children stay alive in
		// localActivityManager until they are finished.
		container.removeAllViews();
		container.addView(view);
	}

	/**
	 * Works like addActivity but first destroys the oldest child once the stack has reached size.
	 * For example, with size 3 and three ids, index 0 is dropped and the new child brings the
	 * count back to three. The condition also needs at least two ids, so with size 1 and one id
	 * nothing is dropped and the count becomes two.
	 */
	public void addActivityWithLimitedViewSize(Class<?> taget, Intent intent, int size) {
		// Drop the oldest activity once the limit is reached, keeping at least one
		if (activityIds.size() >= size && activityIds.size() >= 2) {
			LogCat.d("activityIds size = " + activityIds.size());
			finishLastActivity(0);
			System.gc();
		}
		String activityid = intent.getClass().toString()
				+ System.currentTimeMillis();
		activityIds.add(activityid);
		Window subActivity = localActivityManager.startActivity(activityid,
				intent);
		
		if (localActivityManager.getActivity(activityid) instanceof BaseNavBarActivity) {
			BaseNavBarActivity activity = (BaseNavBarActivity) localActivityManager.getActivity(activityid);
			activity.setIntent(intent);
			activity.setActivityGroup(this);
		}
		
		View view = subActivity.getDecorView();
		container.removeAllViews();
		container.addView(view);
	}
	
	/**
	 * Destroys the newest child but never the last one left: with a single id, index is 1 and
	 * nothing happens.
	 */
	public void finishLastActivity() {
		int index = activityIds.size();
		if (index > 1) {
			finishLastActivity(index - 1);
		}
	}
	
	/**
	 * There is no bounds check, so the caller must pass an existing index. The id is removed from
	 * the list before its child is destroyed with finish set to true.
	 */
	public void finishLastActivity(int index) {
		String removeId = activityIds.get(index);
		activityIds.remove(index);
		
		localActivityManager.destroyActivity(removeId, true);
	}

}

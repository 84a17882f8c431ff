/*
 * Keeps one shared stack of open activities, so any part of the app can reach the top one or
 * finish them all. pushActivity creates the stack on first use, so it must run before the other
 * methods, which read the field directly.
 */
package com.obmemex.android.uhub.model;

import android.app.Activity;
import android.content.Intent;

import java.util.Stack;

public class Activities {
    private static Activities activities = new Activities();
    public Stack<Activity> stack;
    public static Activities getInstance(){
        return activities;
    }
    public void popActivity (Activity activity) {
        if (null != activity) {
            activity.finish();
            stack.remove(activity);
        }
    }
    public Activity currentActivity() {
        // Stack.lastElement throws NoSuchElementException when the stack is empty.
        Activity activity   = stack.lastElement();
        return activity;
    }
    public void pushActivity(Activity activity){
        if(stack == null){
            stack = new Stack<Activity>();
        }
        stack.add(activity);
    }
    public void clearActivity(){
        while (!stack.isEmpty()) {
            Activity activity   = currentActivity();
            Intent intent = new Intent();
            intent.setClassName(activity.getPackageName(), activity.getClass().getName());
            // Only an activity whose class resolves through the package manager is finished and
            // removed.
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                popActivity(activity);
            }
        }
    }
}

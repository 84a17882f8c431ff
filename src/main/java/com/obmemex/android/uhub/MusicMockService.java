/*
 * A started, unbindable service whose destruction clears the app's playing-song text and cancels
 * the notification with id 66677899.
 */
package com.obmemex.android.uhub;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class MusicMockService extends Service {

	public static Map<String, Object> rememberShuffleMap = new HashMap<String, Object>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onDestroy() {
		
		clearNotificationBar();
		super.onDestroy();
	}

	private void clearNotificationBar(){
		((SpaceApplication)getApplicationContext()).playingSong="";
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(66677899);
	}

	
}
